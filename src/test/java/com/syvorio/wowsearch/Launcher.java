package com.syvorio.wowsearch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host, Robolectric, against the stub server: WowSearchMain as a launcher intent would,
 * the main looper until the home page has loaded and the screen's delayed start (the core receiver and its
 * services) has run, then prints the texts the screen shows and writes a screenshot.
 * Not a test: `mvn test-compile exec:exec@launch` runs it (see README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Launcher extends AppTestCase {

    /**
     * JUnit runs the one test so that Robolectric's runner builds the host around it.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit code is 0 only when the launch passed. Each failure's trace is printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        final Activity main = startMain(null).get();
        View screen = main.getWindow().getDecorView();
        final ViewGroup home = homeBlocks(screen);
        // Waits until the home page has blocks, so the texts and the screenshot show the loaded
        // page.
        waitFor("the home page's blocks", () -> home.getChildCount() > 0);
        // the main screen's own delayed start: the core receiver and the services it starts
        startTheCore();
        System.out.println("Screen texts:");
        for (String text : WowSearchMainTest.texts(screen)) {
            if (!text.trim().isEmpty()) {
                System.out.println("  " + text);
            }
        }
        // At mdpi one dp is one pixel, so the configured qualifiers make this about 1280x800. The
        // native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The build.dir system property chooses the folder, with target as the default.
        File png = new File(System.getProperty("build.dir", "target"), "wowsearch-home.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
