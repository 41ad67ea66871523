package br.com.belvobex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.QueryStub;
import stubs.SiteStub;

/** Runs the app as Android starts it, with the stand-ins of its site and game server on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    SiteStub site;
    QueryStub query;

    /** As in a new process: no failures counted yet, and a media player that plays any source. */
    @Before
    public void newProcess() {
        CrashGuard.resetForTests();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @After
    public void stopStandIns() {
        if (site != null) site.close();
        if (query != null) query.close();
    }

    void startSite(File folder) throws Exception {
        site = new SiteStub(URI.create(NcLogic.SITE).getPort(), folder);
    }

    void startServer() throws Exception {
        query = new QueryStub(NcLogic.PORT, 37, 200, "Nova Capital RP");
    }

    /** The launcher intent of the package, resolved by the package manager, then started. */
    static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper until done holds, while the app's network threads work. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** The first text view under root whose text contains part, or null. */
    static TextView find(View root, String part) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return (TextView) root;
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), part);
            if (found != null) return found;
        }
        return null;
    }

    static TextView find(Activity screen, String part) {
        return find(screen.getWindow().getDecorView(), part);
    }

    static void click(Activity screen, String part) {
        TextView view = find(screen, part);
        assertNotNull("no view shows " + part, view);
        view.performClick();
    }
}
