/*
 * Renders the launcher-style start for a person to look at rather than asserting anything. It
 * waits for the config to be stored, advances virtual time, pauses on the real clock so network
 * replies can arrive, then idles again to deliver them. It walks the decor view to print every
 * visible non-empty text and draws the same view into a bitmap saved as a PNG; native graphics
 * mode makes the drawing produce real pixels.
 */
package com.obnetia.xiaoquan;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/** The start: ACMain, as the launcher starts it, against the stub server; prints the texts on screen and saves a PNG. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ServerTest {

    @Test
    public void start() throws Exception {
        ACMain main = Robolectric.buildActivity(ACMain.class).setup().get();
        waitFor("app.config", () -> GlobalApplication.getInstance().getSqliteHelper().getValue("app_config", null) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Volley replies come back on real threads, so a real-time sleep is needed before the
        // following idle delivers them.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        print(root);
        // Bitmap.createBitmap rejects zero sizes, so a view that was never laid out still yields a
        // 1x1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/xiaoquan-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/xiaoquan-start.png");
    }

    /**
     * Depth-first walk in child order; a view that is not VISIBLE is skipped along with its whole
     * subtree, so hidden texts are never printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[screen] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
