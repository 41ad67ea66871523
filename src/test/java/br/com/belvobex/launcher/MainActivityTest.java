/*
 * Drives MainActivity through Robolectric and checks the main screen's behaviour: launcher
 * resolution and layout, the play button with and without the Alyn package, the server status,
 * background music across the lifecycle, the crash record shown in "Sobre", and CrashGuard's
 * recovery rules. Tests that need the site or game server start them on loopback through the
 * AppTest helpers.
 */
package br.com.belvobex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SiteStub;

public class MainActivityTest extends AppTest {

    @Test
    public void startRunsNcAppAndShowsTheMainScreen() {
        MainActivity screen = launch().get();
        assertTrue(screen.getApplication() instanceof NcApp);
        assertEquals("Nova Capital", screen.getString(R.string.app_name));
        // The first child of the content frame is the column from MainActivity.column, and its
        // first child is the logo.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(root.getBackground());
        assertNotNull(((ImageView) root.getChildAt(0)).getDrawable());
        assertNotNull(find(screen, NcLogic.ADDRESS));
        assertNotNull(find(screen, "Sobre"));
    }

    @Test
    public void playDownloadsAlynUntilItIsInstalledThenOpensIt() {
        ActivityController<MainActivity> app = launch();
        click(app.get(), NcLogic.playLabel(NcLogic.Play.DOWNLOAD_ALYN));
        Intent web = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(NcLogic.ALYN_DOWNLOAD, web.getDataString());

        ComponentName alyn = new ComponentName(NcLogic.ALYN_PKG, NcLogic.ALYN_PKG + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering an activity with a MAIN/LAUNCHER filter makes getLaunchIntentForPackage
        // resolve for the Alyn package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(alyn);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(alyn, launcher);
        // The label is recomputed only in onResume, so a pause and resume is needed before the
        // "open" label appears.
        app.pause().resume();
        click(app.get(), NcLogic.playLabel(NcLogic.Play.OPEN_ALYN));
        assertEquals(alyn, shadowOf(app.get()).getNextStartedActivity().getComponent());
    }

    @Test
    public void statusShowsTheServersAnswerOrOffline() throws Exception {
        startServer();
        MainActivity online = launch().get();
        await(() -> find(online, "37/200") != null);
        assertNotNull(find(online, "Nova Capital RP"));

        // With the query server closed, the next launch gets no reply and shows "offline" after
        // the three-second socket timeout, inside await's ten seconds.
        query.close();
        query = null;
        MainActivity offline = launch().get();
        await(() -> find(offline, "offline") != null);
    }

    @Test
    public void musicStreamsTheSitesConfigFollowsTheLifecycleAndKeepsMute() throws Exception {
        startSite(SiteStub.SAMPLE);
        ActivityController<MainActivity> app = launch();
        BgMusic music = app.get().music;
        // Waits for the site's config to be applied, which selects the streamed source and its
        // title.
        await(() -> "site".equals(music.source));
        assertTrue(music.playerForTest().isPlaying());
        assertEquals("Tema de Nova Capital", music.siteTitle);
        app.pause();
        assertFalse(music.playerForTest().isPlaying());
        app.resume();
        assertTrue(music.playerForTest().isPlaying());

        // Muting stops playback at once; destroying the screen releases the player.
        click(app.get(), "Música: ligada");
        assertTrue(music.isMuted());
        assertFalse(music.playerForTest().isPlaying());
        app.pause().stop().destroy();
        assertNull(music.playerForTest());
        // A fresh screen starts muted and creates no player, so the mute state holds across
        // activities.
        MainActivity again = launch().get();
        assertNotNull(find(again, "Música: desligada"));
        assertNull(again.music.playerForTest());
    }

    @Test
    public void musicFallsBackToTheEmbeddedAudioWithoutTheSite() throws Exception {
        BgMusic music = launch().get().music;
        await(() -> "embutida".equals(music.source));
        assertTrue(music.isUsingRawForTest());
        assertTrue(music.playerForTest().isPlaying());
    }

    @Test
    public void backgroundFailureIsRecordedAbsorbedAndSentFromSobre() throws Exception {
        MainActivity screen = launch().get();
        // An uncaught exception in a named thread is expected to be written to CrashGuard.FILE
        // with the tag "fundo:" plus the thread name, without ending the test process.
        Thread failing = new Thread(() -> { throw new IllegalStateException("falha de teste"); }, "nc-teste");
        failing.start();
        failing.join();
        String saved = new String(Files.readAllBytes(new File(screen.getFilesDir(), CrashGuard.FILE).toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("fundo:nc-teste") && saved.contains("falha de teste"));

        click(screen, "Sobre");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(about).getMessage().toString();
        assertTrue(text.contains("v" + CrashGuard.VERSION) && text.contains("falha de teste"));
        // The click dispatches the share intent through the main looper, so it is run before the
        // intent is read.
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void crashGuardReopensTheScreenAfterALifecycleFailureAndGivesUpInABurst() {
        MainActivity screen = launch().get();
        RuntimeException click = new RuntimeException("clique");
        // A failure outside the lifecycle is absorbed without reopening any screen.
        assertTrue(CrashGuard.handleMainThrowable(click));
        assertNull(shadowOf(screen).getNextStartedActivity());

        RuntimeException resume = new RuntimeException("onResume");
        // A cause carrying an ActivityThread.performResumeActivity frame marks a lifecycle
        // failure, which restarts MainActivity with the extra "nc_recuperado" and finishes the
        // current one.
        resume.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("android.app.ActivityThread", "performResumeActivity", null, 1)});
        assertTrue(CrashGuard.handleMainThrowable(new RuntimeException(resume)));
        Intent reopened = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
        assertTrue(reopened.getBooleanExtra("nc_recuperado", false));
        assertTrue(screen.isFinishing());

        // The two failures above count as the first two, so these make five absorbed failures and
        // the sixth is refused, setting gaveUp.
        for (int i = 3; i <= 5; i++) assertTrue(CrashGuard.handleMainThrowable(click));
        assertFalse(CrashGuard.handleMainThrowable(click));
        assertTrue(CrashGuard.gaveUp);
    }
}
