/*
 * Shows a dialog that cannot be cancelled, with a device-requirements message for F04 and a repair
 * message for any other code, where null becomes F06. Its only button and the BACK key both remove
 * the activity's task.
 */
package com.galmetec.apocalypsiswithfemboy.integrity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

public final class ReleaseIntegrityRecovery {
    private ReleaseIntegrityRecovery() {
    }

    /**
     * The dialog is returned so the caller can dismiss it before showing another one, as
     * ReleaseIntegrityRecoveryActivity does.
     */
    public static AlertDialog show(final Activity activity, String failureCode) {
        if (failureCode == null) {
            failureCode = "F06";
        }
        // Only the F04 text has its code written literally. Every other message appends the given
        // code, so an unknown string would appear as it is.
        String message = "F04".equals(failureCode)
                ? "This version can't run on this device. Please check the "
                + "system requirements or contact Lantern Works for help at "
                + "https://help.lanternworks.example.\n\nSupport code: F04"
                : "Some required game files couldn't be confirmed. "
                + "Please download a fresh official copy and install it again. "
                + "Help: https://help.lanternworks.example\n\n"
                + "Support code: " + failureCode + "\n\n"
                + "Your saves weren't changed.";

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Apocalypse with Femboy needs a quick repair")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Close Game",
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(
                                    DialogInterface dialogInterface,
                                    int which) {
                                close(activity);
                            }
                        })
                .create();
        // Touching outside does not dismiss; BACK closes the task.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialogInterface,
                    int keyCode,
                    KeyEvent event) {
                // Acting only on ACTION_UP makes one BACK press close once rather than on both key
                // down and key up.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction()
                            == KeyEvent.ACTION_UP) {
                    close(activity);
                }
                // All keys are consumed by the dialog.
                return true;
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Removes the whole task rather than just finishing the activity, so nothing of it stays in
     * recents.
     */
    private static void close(Activity activity) {
        activity.finishAndRemoveTask();
    }
}
