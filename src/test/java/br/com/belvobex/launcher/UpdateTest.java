/*
 * Tests the update path and ApkProvider. The first test serves the sample site, accepts the
 * offered update and checks the installer intent: action, MIME type, read grant and a content URI
 * whose bytes equal the served APK. The second serves a mandatory update whose sha256 differs from
 * the file and checks that the dialog cannot be declined, a mismatch toast shows, the download is
 * deleted and no installer starts. The third calls the provider directly and checks that only a
 * real file in the updates folder is served, read-only, with deletion unsupported.
 */
package br.com.belvobex.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SiteStub;

public class UpdateTest extends AppTest {
    /**
     * Gives the second test an empty folder to serve as its site.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The update dialog appears only after an asynchronous version check, so this polls until
     * Robolectric records one and returns it.
     */
    private static AlertDialog awaitUpdateDialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerUpdateIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        startSite(SiteStub.SAMPLE);
        MainActivity screen = launch().get();
        AlertDialog dialog = awaitUpdateDialog();
        assertEquals("Nova versão 2.3.1", shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A one-element array lets the polling lambda keep the intent it took, since
        // getNextStartedActivity removes it from the queue and a captured local must be
        // effectively final.
        Intent[] installer = new Intent[1];
        await(() -> (installer[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals(ApkProvider.MIME, installer[0].getType());
        // Without the read grant the installer could not open the content URI.
        assertTrue((installer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri apk = installer[0].getData();
        assertEquals("content://br.com.belvobex.launcher.apk/updates/NovaCapital-231.apk", apk.toString());
        // Reading through the content resolver checks that the provider serves the downloaded file
        // byte for byte.
        try (InputStream in = screen.getContentResolver().openInputStream(apk)) {
            assertArrayEquals(Files.readAllBytes(new File(SiteStub.SAMPLE, "app/NovaCapital-231.apk").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void mandatoryUpdateWithAnotherHashIsDeletedAndNotInstalled() throws Exception {
        new File(folder.getRoot(), "app").mkdir();
        // min_version_code equals version_code, and the test expects this to make the update
        // mandatory; the sha256 does not match x.apk.
        Files.write(folder.getRoot().toPath().resolve("app/versao.json"), ("{\"launcher\": {\"version_code\": 300, "
                + "\"min_version_code\": 300, \"update_url\": \"/app/x.apk\", \"sha256\": \"" + "0".repeat(64) + "\"}}").getBytes());
        Files.write(folder.getRoot().toPath().resolve("app/x.apk"), new byte[] {1, 2, 3});
        startSite(folder.getRoot());
        MainActivity screen = launch().get();
        AlertDialog dialog = awaitUpdateDialog();
        // A mandatory update offers no way out: the dialog is not cancelable and its negative
        // button is hidden.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(() -> ShadowToast.getTextOfLatestToast().contains("não confere"));
        // The failed download must not remain in the updates folder under the name for version
        // 300.
        assertFalse(new File(ApkProvider.updatesDir(screen), NcLogic.apkFileName(300)).exists());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void apkProviderServesOnlyValidatedUpdatesReadOnly() throws Exception {
        File dir = ApkProvider.updatesDir(RuntimeEnvironment.getApplication());
        dir.mkdirs();
        File apk = new File(dir, "NovaCapital-5.apk");
        Files.write(apk.toPath(), new byte[] {1});
        // The secret file sits in the parent of the updates folder, outside what the provider may
        // serve.
        File secret = new File(dir.getParentFile(), "segredo.apk");
        Files.write(secret.toPath(), new byte[] {2});
        // A symbolic link inside the updates folder, named like an update, points at that secret
        // file.
        Files.createSymbolicLink(new File(dir, "Link-5.apk").toPath(), secret.toPath());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri updates = Uri.parse("content://br.com.belvobex.launcher.apk/updates");

        Uri valid = ApkProvider.uriFor(RuntimeEnvironment.getApplication(), apk);
        assertEquals(ApkProvider.MIME, resolver.getType(valid));
        // Column 0 is expected to hold the file name and column 1 its size, here one byte.
        try (Cursor row = resolver.query(valid, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("NovaCapital-5.apk", row.getString(0));
            assertEquals(1, row.getLong(1));
        }
        // Refused in turn: a name that climbs out of the folder, the symbolic link, a file that
        // does not exist, and a valid file name under an extra path segment.
        Uri[] refused = {
                updates.buildUpon().appendPath("../segredo.apk").build(),
                updates.buildUpon().appendPath("Link-5.apk").build(),
                updates.buildUpon().appendPath("NovaCapital-6.apk").build(),
                updates.buildUpon().appendPath("a").appendPath("NovaCapital-5.apk").build(),
        };
        for (Uri uri : refused) assertOpenRefused(resolver, uri, "r");
        // A refused URI also gets no MIME type and no cursor.
        assertNull(resolver.getType(refused[0]));
        assertNull(resolver.query(refused[0], null, null, null, null));
        // Even the valid file cannot be opened for writing.
        assertOpenRefused(resolver, valid, "w");
        assertOpenRefused(resolver, valid, "rw");
        // Deletion must throw UnsupportedOperationException, and the file must still exist
        // afterwards.
        try {
            resolver.delete(valid, null, null);
            fail("delete");
        } catch (UnsupportedOperationException expected) { }
        assertTrue(apk.exists());
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so it passes through the catch;
     * any other exception fails the test, with its text as the message.
     */
    private static void assertOpenRefused(ContentResolver resolver, Uri uri, String mode) {
        try {
            resolver.openFileDescriptor(uri, mode).close();
            fail(uri + " opened as " + mode);
        } catch (Exception expected) {
            assertTrue(expected.toString(), expected instanceof FileNotFoundException);
        }
    }
}
