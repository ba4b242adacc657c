/*
 * Checks each way the gate refuses a package. Every case must start recovery with its support
 * code, finish the gate and show the support dialog. The dialog's Close Game button and the Back
 * key must end the task.
 */
package com.galmetec.apocalypsiswithfemboy.integrity;

import static com.galmetec.apocalypsiswithfemboy.integrity.ReleasePackage.SUPPORT_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

import com.evnelix.releaseintegrity.android.IntegrityConfig;
import com.evnelix.releaseintegrity.android.NativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RefusalTest {
    private static final String ABI = Build.SUPPORTED_ABIS[0];

    /**
     * Launches the gate on whatever package is installed, checks the recovery intent and that the
     * gate is finishing, then opens recovery and checks its dialog text. The returned controller
     * lets callers act on the screen.
     */
    private ActivityController<ReleaseIntegrityRecoveryActivity> refused(String code, String text)
            throws Exception {
        ActivityController<ReleaseIntegrityGateActivity> gate =
                ReleasePackage.launch(ReleasePackage.launcher());
        Intent recovery = ReleasePackage.next();
        assertEquals(IntegrityConfig.RECOVERY_ACTIVITY, recovery.getComponent().getClassName());
        assertEquals(code, recovery.getStringExtra(SUPPORT_CODE));
        assertTrue(gate.get().isFinishing());
        ActivityController<ReleaseIntegrityRecoveryActivity> screen =
                Robolectric.buildActivity(ReleaseIntegrityRecoveryActivity.class, recovery).setup();
        ReleasePackage.assertDialog(text);
        return screen;
    }

    @Test public void failingStepOpensRecoveryWithItsSupportCode() throws Exception {
        ReleasePackage.install();
        // A null key makes initVerify in NativeBridge throw, which its catch turns into a refusal,
        // and the test expects F01.
        NativeBridge.usePublisherKeyForTests(null);
        refused("F01", "Support code: F01");
        // "the tale!" has the same 9 bytes as "the story", so only its digest differs. "the longer
        // story" is 16 bytes and no longer matches the listed size. Both must give F03.
        ReleasePackage.install(ABI, true, "the tale!");
        refused("F03", "Support code: F03");
        ReleasePackage.install(ABI, true, "the longer story");
        refused("F03", "Support code: F03");
        // The manifest lists only mips, which the test takes as not this device's ABI. The dialog
        // then shows the unsupported-device message rather than a support code.
        ReleasePackage.install("mips", true, null);
        refused("F04", "This version can't run on this device.");
        ReleasePackage.install(ABI, false, null);
        refused("F06", "Support code: F06");
    }

    @Test public void closeGameAndBackOnKeyUpEndTheTask() throws Exception {
        ReleasePackage.install(ABI, false, null);
        ActivityController<ReleaseIntegrityRecoveryActivity> screen = refused("F06", "F06");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close Game", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted before isFinishing is read.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.get().isFinishing());

        screen = refused("F06", "F06");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Finishing must wait for the Back key's release: the down event alone leaves the screen
        // open.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.get().isFinishing());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.get().isFinishing());
    }

    @Test public void libraryRecoveryShowsTheSameSupportDialog() {
        // The library's own recovery activity is named in full to tell it from the app's class of
        // the same name, and it must show the same dialog for F05.
        Robolectric.buildActivity(
                com.evnelix.releaseintegrity.android.ReleaseIntegrityRecoveryActivity.class,
                new Intent().putExtra(SUPPORT_CODE, "F05")).setup();
        ReleasePackage.assertDialog("Support code: F05");
    }
}
