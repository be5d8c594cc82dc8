package com.branevel.aicam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.branevel.aicam.core.Session;
import com.branevel.aicam.stubs.Backend;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric plays the Android host. It starts the stand-in backend from stubs/ (or
 * takes -Dserver=URL), stores that address as the app's server setting, launches the manifest's
 * launcher activity with the manifest's App, runs the main looper and the background work until
 * the screen settles, then prints what is on screen and writes target/app-start.png.
 * Not part of the default test run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String server = System.getProperty("server", "");
        Session.setServerBase(server.isEmpty() ? Backend.start() : server);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== " + cls.getSimpleName() + " ==\n" + Views.texts(screen));
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==\n" + Views.texts(dialog.getWindow().getDecorView()));
            dialog.getWindow().getDecorView().draw(canvas);
        }
        File out = new File("target/app-start.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen written to " + out.getAbsolutePath());
        Backend.stop();
    }
}
