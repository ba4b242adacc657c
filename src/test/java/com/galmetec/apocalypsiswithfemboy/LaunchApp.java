package com.galmetec.apocalypsiswithfemboy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.galmetec.apocalypsiswithfemboy.integrity.ReleaseIntegrityGateActivity;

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
            for (int waited = 0; ReleaseIntegrityGateActivity.lifecycleMetrics()[11] != 0
                    && waited < 30000; waited += 10) {
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle());
                System.out.println(shadowOf(dialog).getMessage());
            }
            next = shadowOf(app).getNextStartedActivity();
        }
    }
}
