/*
 * Walks the app's launch chain under Robolectric. It resolves the launcher activity through the
 * package manager, then repeatedly builds and sets up the activity named by the latest started
 * intent. After each one it waits for the gate's worker and prints any alert dialog that is
 * showing. It stops when no further activity was started.
 */
package com.galmetec.apocalypsiswithfemboy.integrity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric as the host: `mvn -B test -Dtest=LaunchApp`. It starts the
 * launcher activity, lets the gate's worker finish, then starts each activity the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(next, 0);
        next.setClassName(app.getPackageName(), launcher.activityInfo.name);
        while (next != null) {
            System.out.println("Starting " + next.getComponent().getClassName());
            Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                    next).setup();
            // awaitWorker also idles the main looper, so intents the gate posts from its worker
            // are started before the loop looks for the next one.
            ReleasePackage.awaitWorker();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle());
                System.out.println(shadowOf(dialog).getMessage());
            }
            next = shadowOf(app).getNextStartedActivity();
        }
    }
}
