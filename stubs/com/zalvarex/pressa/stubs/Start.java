/*
 * THE START: plays the host's part of launching the app here, where Robolectric is the phone. It
 * starts the stand-in server of stubs/ (which sets pressa.server to it), registers the MediaStore
 * stand-in, starts the activity that the manifest's launcher entry names on a phone-sized screen
 * in NATIVE graphics mode, and writes a PNG of that screen to target/start-home.png.
 * Run it with the README's start command; its name keeps plain `mvn test` from running it.
 */
package com.zalvarex.pressa.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class Start {

    @Test public void start() throws Exception {
        VideoServer server = VideoServer.start();
        MediaStoreProvider.register();
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> home =
            Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(home, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        File png = screenshot(a, new File("target/start-home.png"));
        System.out.println("The home screen (" + home.getSimpleName() + ") is drawn in " + png.getAbsolutePath());
        server.stop();
    }

    /** Draws the activity's whole window into a PNG. */
    public static File screenshot(Activity a, File png) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
