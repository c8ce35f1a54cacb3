/*
 * Runs the app once from start to finish with AppDriver: it signs in through the sign-in screens,
 * waits until no new screen has come for 8 s (at most 90 s), prints the class and visible texts of
 * the screen it settled on, and draws that screen's decor view into a PNG file.
 */
package com.calrazo.homedj;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (not part of the test run): starts the replacement servers, launches the app from its
 * launcher, signs in (-Duser, -Dpassword; default the demo user), follows the app to the screen it settles
 * on, prints that screen's texts and saves its picture as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver d = new AppDriver();
        // Without the system properties, the credentials fall back to Settings' demo user.
        String user = System.getProperty("user", Settings.GetDemoUser());
        String password = System.getProperty("password", Settings.GetDemoPassword());
        d.signInThroughScreens(user, password);
        Activity screen = d.settle(8000, 90000);
        View root = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        AppDriver.visibleTexts(root, texts);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String t : texts) System.out.println("  " + t);
        // Width and height are at least 1, because createBitmap rejects zero sizes, which a view
        // that was never laid out would report.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Picture: target/screen.png");
    }
}
