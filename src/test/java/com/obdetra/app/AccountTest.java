/*
 * Robolectric tests of registration, login and presence, run through the real screens against the
 * test host's server. They fill form fields, click buttons and then check the screen that follows,
 * the shared Constants.USER, the cached preferences, FCM topic subscriptions and Firestore
 * documents. Failing forms are checked step by step, each fixing one error so that the next
 * validation message appears. The last test follows an activity through pause, stop and resume to
 * watch the user's online flag change.
 */
package com.obdetra.app;

import android.app.Activity;
import android.widget.EditText;

import com.google.firebase.firestore.FirebaseFirestore;
import com.obdetra.app.activity.LoginActivity;
import com.obdetra.app.activity.MenDrawerActivity;
import com.obdetra.app.activity.RegisterActivity;
import com.obdetra.app.activity.WomenDrawerActivity;
import com.obdetra.app.domain.User;
import com.obdetra.app.utils.Constants;
import com.sun.net.httpserver.HttpContext;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen opening, clicking, waiting, users, queries and the server come from Host.
 */
public class AccountTest extends Host {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Checks both that the toast matches and that no new screen was started, so a validation
     * failure cannot also navigate away.
     */
    private void assertToastAfter(Activity activity, int button, String toast) throws Exception {
        click(activity, button);
        // Waits for pending work before reading the latest toast, since server errors arrive in a
        // callback.
        settle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Reads the string set stored under "topics" in the preferences file
     * "com.google.firebase.messaging", treating a missing set as empty.
     */
    private Set<String> topics() {
        return app.getSharedPreferences("com.google.firebase.messaging", 0).getStringSet("topics", new HashSet<String>());
    }

    /**
     * True when any document in "notifications" has this topic.
     */
    private boolean notified(String topic) {
        return matches(FirebaseFirestore.getInstance().collection("notifications").whereEqualTo("topic", topic));
    }

    /**
     * Needs both the user id and online true, so a user's document that exists but is offline does
     * not count.
     */
    private boolean online(User user) {
        return matches(FirebaseFirestore.getInstance().collection("users").whereEqualTo("userid", user.getId()).whereEqualTo("online", true));
    }

    @Test
    public void registerCreatesTheManAndOpensHisHome() throws Exception {
        // Cleared first, so the next assertion proves that opening RegisterActivity itself sets
        // the base URL.
        Constants.BASE_URL = null;
        Activity register = open(RegisterActivity.class);
        assertEquals("http://localhost:8090/dating/v1/", Constants.BASE_URL);

        type(register, R.id.reg_etfullname, "Ravi");
        type(register, R.id.reg_etmobilenumber, "8000000001");
        type(register, R.id.reg_etpassword, "pw");
        click(register, R.id.chk_terms);
        click(register, R.id.reg_btnregister);
        settle();

        assertTrue(follow(register) instanceof MenDrawerActivity);
        assertTrue(register.isFinishing());
        assertEquals("Ravi", Constants.USER.getName());
        assertEquals("English", Constants.USER.getLanguage());
        // The cached JSON must hold the number just registered, which is what lets a later start
        // skip the login.
        assertTrue(app.getSharedPreferences("Obdetra", 0).getString(Constants.userInfo, "").contains("8000000001"));
        assertTrue(online(Constants.USER));
        // A man ends up subscribed to the "male" topic only and leaves a notification for "female"
        // but not for "male".
        assertEquals(new HashSet<>(Arrays.asList("male")), topics());
        assertTrue(notified("female"));
        assertFalse(notified("male"));
    }

    @Test
    public void registerChecksTheFormAndShowsTheServersError() throws Exception {
        // A woman is created first so her number is already taken on the server.
        User taken = user("Female");
        Activity register = open(RegisterActivity.class);
        type(register, R.id.reg_etfullname, "Asha");
        type(register, R.id.reg_etpassword, "pw");
        // Terms are checked before anything else, even while the mobile field is empty.
        assertToastAfter(register, R.id.reg_btnregister, "You need to accept terms and conditions");
        click(register, R.id.chk_terms);
        // With terms accepted, the empty mobile field gives the missing-fields message.
        assertToastAfter(register, R.id.reg_btnregister, "Enter fullname, mobile number and password");
        // Nine digits, so the number fails the length check before any request is made.
        type(register, R.id.reg_etmobilenumber, "800000000");
        assertToastAfter(register, R.id.reg_btnregister, "Enter valid mobile number");
        type(register, R.id.reg_etmobilenumber, taken.getMobilenumber());
        // A well-formed but taken number passes local checks, and the server's error message is
        // shown as the toast.
        assertToastAfter(register, R.id.reg_btnregister, "Mobile number already registered");
    }

    @Test
    public void cachedUserGoesStraightHome() throws Exception {
        User woman = user("Female");
        logIn(woman);
        // Only the cached preferences remain after this, so the user restored below must come from
        // them.
        Constants.USER = null;

        Activity register = open(RegisterActivity.class);

        // With a cached user, the register screen closes itself and opens her home without any
        // form input.
        assertTrue(register.isFinishing());
        assertEquals(woman.getId(), Constants.USER.getId());
        assertTrue(follow(register) instanceof WomenDrawerActivity);
        assertEquals(new HashSet<>(Arrays.asList("female")), topics());
        assertTrue(notified("male"));
    }

    @Test
    public void loginOpensHomeByGender() throws Exception {
        User woman = user("Female");
        Activity login = open(LoginActivity.class);
        type(login, R.id.lgn_etmobilenumber, woman.getMobilenumber());
        // Login succeeds with "secret" here, and a "Female" user lands on the women's screen.
        type(login, R.id.lgn_etpassword, "secret");
        click(login, R.id.chk_terms);
        click(login, R.id.lgn_btnlogin);
        settle();

        assertTrue(follow(login) instanceof WomenDrawerActivity);
        assertTrue(login.isFinishing());
        assertEquals(woman.getId(), Constants.USER.getId());
        assertTrue(online(woman));
        assertTrue(topics().contains("female"));
        assertTrue(notified("male"));
    }

    @Test
    public void loginChecksTheFormAndShowsTheServersError() throws Exception {
        User man = user("Male");
        Activity login = open(LoginActivity.class);
        type(login, R.id.lgn_etmobilenumber, man.getMobilenumber());
        type(login, R.id.lgn_etpassword, "wrong");
        // Terms are checked first, even though a number and password are filled in.
        assertToastAfter(login, R.id.lgn_btnlogin, "You need to accept terms and conditions");
        click(login, R.id.chk_terms);
        // A wrong password reaches the server, and its error message becomes the toast.
        assertToastAfter(login, R.id.lgn_btnlogin, "Invalid mobile number or password");
        // Makes the login path answer with an error body that is not the server's JSON, so
        // Utils.errorMessage falls back to the unreachable-server message.
        HttpContext gateway = gatewayError("users/login");
        try {
            assertToastAfter(login, R.id.lgn_btnlogin, "Unable to reach server. Try again later!!");
        } finally {
            // Removed in finally so the later steps, and other tests, do not hit the gateway
            // error.
            gateway.getServer().removeContext(gateway);
        }
        // Nine digits again, rejected locally with the password still filled in.
        type(login, R.id.lgn_etmobilenumber, "123456789");
        assertToastAfter(login, R.id.lgn_btnlogin, "Enter valid mobile number");
        type(login, R.id.lgn_etpassword, "");
        // With the password empty the missing-fields message wins over the invalid number, so
        // emptiness is checked before length.
        assertToastAfter(login, R.id.lgn_btnlogin, "Enter mobilnumber and password");
    }

    @Test
    public void presenceFollowsTheAppInAndOutOfTheForeground() throws Exception {
        User woman = user("Female");
        logIn(woman);
        Activity screen = open(LoginActivity.class);
        assertTrue(online(woman));

        // The controller drives the same activity through its lifecycle so presence can be watched
        // as it leaves and returns.
        ActivityController<?> controller = controller(screen);
        controller.pause().stop();
        // Lets the main looper run for one second of posted work before the offline flag is
        // checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(online(woman));

        // Returning to the foreground must set the online flag back to true.
        controller.start().resume();
        assertTrue(online(woman));
    }
}
