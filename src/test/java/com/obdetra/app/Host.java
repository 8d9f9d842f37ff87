package com.obdetra.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.obdetra.app.client.HttpClient;
import com.obdetra.app.domain.Balance;
import com.obdetra.app.domain.Transaction;
import com.obdetra.app.domain.User;
import com.obdetra.app.utils.Constants;
import com.obdetra.app.utils.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import server.DatingServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests, as Android and a phone would play it: the server stand-in, the
 * manifest's providers, activities opened and closed, and time let pass on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    /**
     * Static, so names and mobile numbers stay unique across all tests in a run. For example, user
     * 7 gets the number "9000000007".
     */
    private static int users;
    /**
     * Every screen opened through open(), closed after each test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    Application app;
    HttpClient server;

    @Before
    public void host() throws Exception {
        // Each test is a new process to the app, but Robolectric keeps the library's statics: the
        // lifecycle dispatcher must hook the new application as it did the first.
        Field initialized = Class.forName("android.arch.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
        // The server and providers must exist before the application is used.
        Start.hostParts();
        // An address already set is kept.
        if (Constants.BASE_URL == null) {
            Constants.BASE_URL = "http://localhost:8090/dating/v1/";
        }
        app = RuntimeEnvironment.getApplication();
        // Built on the app's own Retrofit instance, so settle() waits for the tests' requests too.
        server = HttpUtil.retrofit.create(HttpClient.class);
    }

    /**
     * Closes every screen, and lets the process lifecycle see the app go to the background.
     */
    @After
    public void closeAll() {
        for (ActivityController<?> controller : opened) {
            // Screens that finished themselves, or that a test destroyed, are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // One second of main-thread time, so the process lifecycle's delayed background report
        // runs before the next test.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    <T extends Activity> T open(Class<T> activity) {
        return open(new Intent(app, activity), activity);
    }

    <T extends Activity> T open(Intent intent, Class<T> activity) {
        // setup() takes the activity through create, start and resume, and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : opened) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        // Only screens opened through open() are found.
        return null;
    }

    /**
     * Opens the screen that the given one started.
     */
    Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return open(next, Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
    }

    /**
     * Runs the main thread until no request is out and nothing it posted waits.
     */
    static void settle() throws InterruptedException {
        // Up to 2000 rounds of 5 ms, about 10 s, before giving up.
        Dispatcher requests = ((OkHttpClient) HttpUtil.retrofit.callFactory()).dispatcher();
        for (int i = 0; i < 2000; i++) {
            if (requests.runningCallsCount() == 0) {
                shadowOf(getMainLooper()).idle();
                // Idling can run callbacks that send new requests, so the check runs again after
                // idling.
                if (requests.runningCallsCount() == 0) {
                    return;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("requests still out");
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    User user(String gender) throws Exception {
        users++;
        User user = new User();
        user.setName(gender + users);
        user.setMobilenumber(String.format("9%09d", users));
        user.setPassword("secret");
        user.setGender(gender);
        user.setLanguage("Hindi");
        // The server's copy, which carries the id the other calls need.
        return server.createUser(user).execute().body();
    }

    /**
     * What a successful login leaves behind.
     */
    void logIn(User user) {
        Constants.USER = user;
        // commit() writes at once, so a screen opened next reads the user.
        app.getSharedPreferences(app.getString(R.string.app_name), 0).edit()
                .putString(Constants.userInfo, new Gson().toJson(user)).commit();
    }

    /**
     * A completed payment of the amount, as a payment app would report it; returns the balance.
     */
    Balance pay(User man, float amount) throws Exception {
        Transaction transaction = new Transaction();
        transaction.setUserid(man.getId());
        transaction.setAmount(amount);
        transaction.setType("GPAY");
        Transaction created = server.createTransaction(transaction).execute().body();
        // Only a COMPLETED payment is credited as talk time.
        created.setStatus("COMPLETED");
        server.updateTransaction(created).execute();
        return Constants.balance = server.getBalance(man.getId()).execute().body();
    }

    /**
     * A gateway before the server answers the path with its own error page, until the context goes.
     */
    static HttpContext gatewayError(String path) throws Exception {
        Field field = DatingServer.class.getDeclaredField("server");
        field.setAccessible(true);
        // The server picks the longest matching path, so this context answers the path until it is
        // removed.
        return ((HttpServer) field.get(null)).createContext("/dating/v1/" + path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html>502 Bad Gateway</html>".getBytes();
                // The length given must equal the bytes written.
                exchange.sendResponseHeaders(502, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
    }

    static boolean matches(Query query) {
        final boolean[] found = new boolean[1];
        ListenerRegistration registration = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                found[0] = !value.isEmpty();
            }
        });
        // Delivers the listener's first snapshot before the listener is removed. Without an event
        // the result is false.
        shadowOf(getMainLooper()).idle();
        registration.remove();
        return found[0];
    }
}
