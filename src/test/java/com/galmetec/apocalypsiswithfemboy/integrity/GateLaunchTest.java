/*
 * Drives the gate and the protected runtime through whole launches, with ReleasePackage installing
 * a signed package and reading the intents that activities start. A verified launch must pass the
 * launcher's extras and data to the runtime and admit it once. Opening the gate while the runtime
 * runs must only bring the runtime forward. Recreation must keep the session, while close ends it.
 * One test holds the gate's worker so that a background mismatch arrives after the runtime has
 * started.
 */
package com.galmetec.apocalypsiswithfemboy.integrity;

import static com.galmetec.apocalypsiswithfemboy.integrity.ReleasePackage.SUPPORT_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.evnelix.releaseintegrity.android.IntegrityConfig;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renpy.android.PythonSDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GateLaunchTest {
    /** Holds the gate's worker where background hashing begins until the test lets it go. */
    @Implements(Process.class)
    public static class ShadowHold extends ShadowProcess {
        /**
         * Both semaphores start with no permits. The worker releases REACHED and then blocks on
         * RELEASED, so the test learns when the worker has arrived and chooses when it goes on.
         */
        static final Semaphore REACHED = new Semaphore(0);
        static final Semaphore RELEASED = new Semaphore(0);

        @Implementation protected static void setThreadPriority(int priority) {
            // Any thread not named pt-package-reader returns at once, so only the gate's worker is
            // held.
            if (!"pt-package-reader".equals(Thread.currentThread().getName())) return;
            REACHED.release();
            RELEASED.acquireUninterruptibly();
        }
    }

    @Test public void verifiedLaunchStartsTheRuntimeOnce() throws Exception {
        ReleasePackage.install();
        Intent launch = ReleasePackage.launcher().putExtra("save", "slot 2")
                .setData(Uri.parse("game://continue"));
        ActivityController<ReleaseIntegrityGateActivity> gate = ReleasePackage.launch(launch);
        Intent runtime = ReleasePackage.next();
        assertEquals(IntegrityConfig.RUNTIME_ACTIVITY, runtime.getComponent().getClassName());
        assertEquals("slot 2", runtime.getStringExtra("save"));
        assertEquals(Uri.parse("game://continue"), runtime.getData());
        assertTrue(gate.get().isFinishing());
        ActivityController<ProtectedPythonSDLActivity> engine =
                Robolectric.buildActivity(ProtectedPythonSDLActivity.class, runtime).setup();
        assertSame(engine.get(), PythonSDLActivity.mActivity);

        // A second runtime built from the same intent after the first was admitted must be
        // refused. Only create() runs here, and the test expects recovery with F02.
        Robolectric.buildActivity(ProtectedPythonSDLActivity.class, runtime).create();
        Intent refused = ReleasePackage.next();
        assertEquals(IntegrityConfig.RECOVERY_ACTIVITY, refused.getComponent().getClassName());
        assertEquals("F02", refused.getStringExtra(SUPPORT_CODE));
        ReleasePackage.close(engine);
    }

    @Test public void gateOpenedWhileRuntimeRunsBringsItForward() throws Exception {
        ActivityController<ProtectedPythonSDLActivity> engine = ReleasePackage.launchRuntime();
        long sessions = ReleaseIntegrityGateActivity.lifecycleMetrics()[1];
        ActivityController<ReleaseIntegrityGateActivity> gate = Robolectric.buildActivity(
                ReleaseIntegrityGateActivity.class, ReleasePackage.launcher()).setup();
        // next() is read without awaitWorker, so the gate must start the forward intent during
        // setup itself.
        Intent forward = ReleasePackage.next();
        assertEquals(IntegrityConfig.RUNTIME_ACTIVITY, forward.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, forward.getFlags() & flags);
        assertTrue(gate.get().isFinishing());
        // Index 1 of the gate's metrics must stay put when the gate only forwards. The close test
        // expects the same index to rise on a launch that verifies again.
        assertEquals(sessions, ReleaseIntegrityGateActivity.lifecycleMetrics()[1]);
        ReleasePackage.close(engine);
    }

    @Test public void recreatedRuntimeClaimsItsOpenGeneration() throws Exception {
        ActivityController<ProtectedPythonSDLActivity> engine = ReleasePackage.launchRuntime();
        long[] before = ProtectedPythonSDLActivity.lifecycleMetrics();
        // recreate() rebuilds the activity as on a configuration change, so mActivity must point
        // at the new instance and the session carries over.
        engine.recreate();
        long[] after = ProtectedPythonSDLActivity.lifecycleMetrics();
        assertSame(engine.get(), PythonSDLActivity.mActivity);
        assertEquals(before[1], after[1]);
        assertEquals(before[3] + 1, after[3]);

        Bundle saved = new Bundle();
        engine.saveInstanceState(saved);
        ReleasePackage.close(engine);
        // The bundle was saved before close ended the session, so a runtime restored from it must
        // be refused with F02.
        Robolectric.buildActivity(ProtectedPythonSDLActivity.class, engine.getIntent())
                .create(saved);
        assertEquals("F02", ReleasePackage.next().getStringExtra(SUPPORT_CODE));
    }

    @Test public void closedRuntimeEndsTheSessionAndTheNextLaunchVerifiesAgain()
            throws Exception {
        ActivityController<ProtectedPythonSDLActivity> engine = ReleasePackage.launchRuntime();
        long[] gate = ReleaseIntegrityGateActivity.lifecycleMetrics();
        long closes = ProtectedPythonSDLActivity.lifecycleMetrics()[5];
        ReleasePackage.close(engine);
        assertEquals(closes + 1, ProtectedPythonSDLActivity.lifecycleMetrics()[5]);
        assertEquals(0L, ReleaseIntegrityGateActivity.lifecycleMetrics()[9]);
        assertEquals(0L, ReleaseIntegrityGateActivity.lifecycleMetrics()[12]);

        // After a close, the next launch must verify again, which raises index 1 of the gate's
        // metrics by one.
        ReleasePackage.launch(ReleasePackage.launcher());
        assertEquals(gate[1] + 1, ReleaseIntegrityGateActivity.lifecycleMetrics()[1]);
        ReleasePackage.close(Robolectric.buildActivity(
                ProtectedPythonSDLActivity.class, ReleasePackage.next()).setup());
        assertEquals(closes + 2, ProtectedPythonSDLActivity.lifecycleMetrics()[5]);
    }

    @Config(shadows = ShadowHold.class)
    @Test public void backgroundMismatchAfterTheLaunchOpensRecovery() throws Exception {
        // "our music" has the same 9 bytes as "the music", so the listed size still fits and only
        // the background member's SHA-256 differs.
        ReleasePackage.install(Build.SUPPORTED_ABIS[0], true, null, "our music");
        Robolectric.buildActivity(ReleaseIntegrityGateActivity.class, ReleasePackage.launcher())
                .setup();
        // tryAcquire gives up after 30 seconds, so a worker that never reaches the hold fails the
        // assertion instead of hanging the test.
        assertTrue(ShadowHold.REACHED.tryAcquire(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<ProtectedPythonSDLActivity> engine = Robolectric.buildActivity(
                ProtectedPythonSDLActivity.class, ReleasePackage.next()).setup();
        // The worker is released only once the runtime is running, so the mismatch arrives after
        // launch and must still open recovery with F03.
        ShadowHold.RELEASED.release();
        ReleasePackage.awaitWorker();
        Intent recovery = ReleasePackage.next();
        assertEquals(IntegrityConfig.RECOVERY_ACTIVITY, recovery.getComponent().getClassName());
        assertEquals("F03", recovery.getStringExtra(SUPPORT_CODE));
        ReleasePackage.close(engine);
    }
}
