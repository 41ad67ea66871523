/*
 * Runs MainActivity as Android starts it, against the SiteStub and QueryStub servers on loopback,
 * waits until the screen is filled, prints its texts and saves it as a PNG. Then it opens
 * SkinsActivity from the intent the main screen started and captures that too. Configured at
 * 360x640 dp, xhdpi, so the bitmaps are 720x1280 pixels.
 */
package br.com.belvobex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.SiteStub;

/**
 * The start (not part of the test suite): the app as Android runs it, with the stand-ins up on
 * loopback; prints the texts on screen and draws it to target/screen.png, then opens Skins
 * (target/skins.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch extends AppTest {

    @Test
    public void start() throws Exception {
        startSite(SiteStub.SAMPLE);
        startServer();
        MainActivity screen = launch().get();
        // Waits for three things: the player count from the query, a music source other than
        // "nenhuma", and the update dialog from the site's manifest.
        await(() -> find(screen, "jogadores") != null && !"nenhuma".equals(screen.music.source)
                && ShadowDialog.getLatestDialog() != null);
        System.out.println("== " + screen.getApplication().getClass().getSimpleName() + " / " + screen.getClass().getSimpleName());
        show(screen, "target/screen.png");

        // Closes the update dialog so show does not paint it over the skins screen.
        ShadowDialog.getLatestDialog().dismiss();
        click(screen, "Skins");
        // Robolectric only records the started intent, so the skins activity is built from it by
        // hand.
        SkinsActivity skins = Robolectric.buildActivity(SkinsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        await(() -> find(skins, "Comprar no site") != null);
        // The images are posted from a network thread that await does not track, so a fixed pause
        // comes before running the queue.
        Thread.sleep(500);    // the item images, loaded off the main thread
        shadowOf(Looper.getMainLooper()).idle();
        show(skins, "target/skins.png");
    }

    static void show(Activity screen, String png) throws Exception {
        View root = screen.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("== diálogo");
            print(window);
            // Centres the dialog on the screen; a 600-pixel-wide dialog over a 720-pixel root is
            // drawn 60 pixels in.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + png);
    }

    private static void print(View view) {
        // Depth-first over visible views only, printing every non-empty text in layout order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
