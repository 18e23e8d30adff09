/*
 * Runs the updater end to end against a stub service that offers version 7. Each test starts an
 * activity, lets the automatic check bring up its confirmation, dismisses it, and then drives a
 * manual check through the page bridge. The tests cover install through the FileProvider, the
 * detour to the unknown-sources setting when install permission is missing, deletion and
 * re-download of a file that fails its check, and refusal of update info for another package.
 */
package cn.zennomex.jieyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends WithService {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Override
    int offeredVersion() {
        // This is above the 6 that WithService offers, so the service has a newer build.
        return 7;
    }

    /** One external storage for the whole run, as a device keeps (FileProvider caches its root). */
    static final Path EXTERNAL = Path.of("target", "external-storage").toAbsolutePath();

    @Before
    public void open() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(EXTERNAL);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The automatic check at the start brings the same confirmation; it is closed here.
        await(() -> activity.updates.info != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    AlertDialog confirmationOfManualCheck() throws Exception {
        page(activity).checkUpdate();
        // The title carries the 1.4.0 version name the stub was given in WithService; waiting for
        // it tells this dialog apart from earlier ones.
        await(() -> "更新巴一根 · 1.4.0".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    Intent installerStarted() throws Exception {
        await(() -> activity.updates.state == UpdateInstaller.State.READY);
        // The install intent must be a content URI under the test build's FileProvider authority
        // with a read grant, so the installer can open the file without a file path.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content", started.getData().getScheme());
        assertEquals("cn.zennomex.jieyan.test.files", started.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return started;
    }

    @Test
    public void downloadsVerifiesAndInstallsThroughTheFileProvider() throws Exception {
        // Permission is granted up front, so no detour to the settings screen happens.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        confirmationOfManualCheck().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        installerStarted();
        // The saved file has the same length as the 300000-byte package the service serves.
        assertEquals(Files.size(apk), activity.updates.file.length());
    }

    @Test
    public void withoutInstallPermissionAsksForItThenInstallsOnReturn() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        confirmationOfManualCheck().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // waitingPermission shows the install is held back until the user returns from the
        // settings screen.
        await(() -> activity.updates.waitingPermission);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The package: URI names the test application id, so the setting opens for this app.
        assertEquals("package:cn.zennomex.jieyan.test", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Returning to the activity goes through onPause and onResume; with permission now
        // granted, the installer starts.
        controller.pause().resume();
        installerStarted();
    }

    @Test
    public void aFileThatFailsItsCheckIsDeletedAndCanBeFetchedAgain() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        AlertDialog confirmation = confirmationOfManualCheck();
        byte[] offered = Files.readAllBytes(apk);
        byte[] broken = offered.clone();
        // Flipping one bit after the confirmation appears keeps the size but changes the content,
        // so the downloaded file fails its check.
        broken[7] ^= 1;
        Files.write(apk, broken);
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> activity.updates.state == UpdateInstaller.State.FAILED);
        assertEquals("更新包校验失败，请重新下载", activity.updates.message);
        // A file that fails its check is deleted, and the progress dialog's positive button offers
        // a new download.
        assertFalse(activity.updates.file.exists());
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("重新下载", progress.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // The served file is put back before the retry, so the second download passes.
        Files.write(apk, offered);
        progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        installerStarted();
    }

    @Test
    public void updateInfoForAnotherPackageIsRefused() throws Exception {
        // The stub names a different package, so the check ends IDLE with a toast instead of
        // offering the update.
        service.packageName = "cn.example.other";
        page(activity).checkUpdate();
        await(() -> activity.updates.state == UpdateInstaller.State.IDLE);
        assertEquals("更新信息与巴一根不匹配", ShadowToast.getTextOfLatestToast());
    }
}
