package com.obdetra.app;

import android.app.Activity;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.DatingServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android would play it: starts the REST server stand-in, creates the
 * manifest's providers, opens the launcher activity with the real application, and saves what
 * the screen shows as a PNG. Kept out of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The server runs beside the phone; Android creates the providers before any activity.
     */
    static void hostParts() throws Exception {
        // The server starts first, so the app's first requests find it.
        DatingServer.start();
        // These authorities must match the manifest's, as Android would register them.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.obdetra.app.lifecycle-trojan");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.obdetra.app.firebaseinitprovider");
    }

    @Test
    public void start() throws Exception {
        hostParts();
        // The package's launch intent names the manifest's launcher, so this follows any change to
        // it.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.obdetra.app");
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // Posted work runs before the screen is drawn.
        shadowOf(getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The drawing is real only under NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ": " + png.getAbsolutePath());
    }
}
