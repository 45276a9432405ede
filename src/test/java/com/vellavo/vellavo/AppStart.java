/*
 * Drives the app end to end inside the test runner. The FCM and translation servers listen on
 * ports 18765 and 18766 for the whole run. Each activity a screen starts by explicit component is
 * built in turn. The last screen's view tree is then printed and drawn to a file. Both servers are
 * stopped in the finally block, so a screen that throws still frees the ports.
 */
package com.vellavo.vellavo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric, its host here. Starts the loopback stand-ins, launches
 * MainActivity, follows the screens it opens, prints the last screen's visible texts and saves a
 * PNG of it as target/screen.png. Run it with the README's start command; `mvn test` leaves it
 * out, as it is not named *Test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Every data source gets an empty media info, so a MediaPlayer any screen creates can be
        // prepared without real media behind it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        standin.FcmServer.start(18765);
        standin.TranslateServer.start(18766);
        try {
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // The walk ends when a screen starts nothing, or starts an implicit intent that has no
            // component to build.
            while (next != null && next.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                // One second of main-looper time lets the new screen's posted and delayed work
                // run, and that work may be what starts the next screen.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                next = shadowOf(screen).getNextStartedActivity();
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            View root = screen.getWindow().getDecorView();
            printTexts(root);
            // The picture uses a fixed 480 by 800 pixel frame: the decor view is measured exactly
            // to it and laid out at the origin before drawing.
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            standin.FcmServer.stop();
            standin.TranslateServer.stop();
        }
    }

    /**
     * Prints the text of every visible TextView, depth first. A view that is not VISIBLE hides its
     * whole subtree, and an empty EditText with a hint prints the hint in brackets instead.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text.length() == 0 && view instanceof EditText && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
