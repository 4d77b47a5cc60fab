/*
 * Checks the splash screen's timed hand-off on Robolectric's main looper, whose clock moves only
 * when the test idles it. It then dumps what the login screen shows: its visible texts go to
 * standard output and its drawn view tree to target/login.png.
 */
package com.dravavik.ngv.senveera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravavik.ngv.senveera.Desktop.actSplachScreen;
import com.dravavik.ngv.senveera.user.actlogin;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.time.Duration;

/** Job 1, and the app's start: the splash opens the login screen after 2 s; its texts and picture are shown. */
public class SplashTest extends AppTest {
    @Test
    public void splashOpensLoginAfterTwoSeconds() throws Exception {
        actSplachScreen splash = Robolectric.buildActivity(actSplachScreen.class).setup().get();
        // Idling 1900 ms starts nothing; the next 100 ms reaches the 2 s mark, by which time the
        // splash has both started the login screen and begun finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(shadowOf(splash).getNextStartedActivity() == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        actlogin login = next(splash, actlogin.class);

        View root = login.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Login screen:\n" + texts);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/login.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(texts.length() > 0);
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped with its whole subtree,
     * and an empty text adds no line.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
