/*
 * Checks how the runtime and the recovery screen behave once the process that held the session is
 * gone. Process ids are set through ShadowProcess and Os.kill is shadowed, so a test decides when
 * the old process counts as ended. The recovery screen must wait for that before opening a fresh
 * gate. It must show F06 when the old process does not end or is its own.
 */
package com.galmetec.apocalypsiswithfemboy.integrity;

import static com.galmetec.apocalypsiswithfemboy.integrity.ReleasePackage.REENTRY_ATTEMPT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.evnelix.releaseintegrity.android.IntegrityConfig;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** Runs in a process that admitted nothing, as after the system killed the game's process. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessDeathTest.ShadowKill.class)
public class ProcessDeathTest {
    private static final int OLD_PROCESS = 100;
    private static final int RECOVERY_PROCESS = 200;

    /** Robolectric models one process: kill answers ESRCH for the ones a test ended. */
    @Implements(Os.class)
    public static class ShadowKill {
        /**
         * Any pid not in ENDED gets no error, as if the signal reached a live process. ESRCH is
         * the errno for a process that does not exist.
         */
        static final Set<Integer> ENDED = new HashSet<>();

        @Implementation protected static void kill(int pid, int signal) throws ErrnoException {
            if (ENDED.contains(pid)) throw new ErrnoException("kill", OsConstants.ESRCH);
        }
    }

    @Test public void restoredRuntimeReentersThroughRecoveryAndAFreshGate() throws Exception {
        ShadowProcess.setPid(OLD_PROCESS);
        Bundle saved = new Bundle();
        // Restoring with generation 1 in a process that admitted nothing must kill the current
        // process, pid 100, and start recovery.
        saved.putLong("pt.release_integrity.runtime_recreation_generation", 1L);
        Robolectric.buildActivity(ProtectedPythonSDLActivity.class, new Intent()).create(saved);
        assertTrue(ShadowProcess.wasKilled(OLD_PROCESS));
        Intent reverify = ReleasePackage.next();
        assertEquals(IntegrityConfig.RECOVERY_ACTIVITY, reverify.getComponent().getClassName());

        ShadowProcess.setPid(RECOVERY_PROCESS);
        ActivityController<ReleaseIntegrityRecoveryActivity> recovery =
                Robolectric.buildActivity(ReleaseIntegrityRecoveryActivity.class, reverify).setup();
        // For 200 ms pid 100 still answers kill, so nothing may start. Once it is marked ended,
        // the test expects the gate within another 50 ms, carrying reentry attempt 1.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNull(ReleasePackage.next());
        ShadowKill.ENDED.add(OLD_PROCESS);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Intent gate = ReleasePackage.next();
        assertEquals(IntegrityConfig.GATE_ACTIVITY, gate.getComponent().getClassName());
        assertEquals(1, gate.getIntExtra(REENTRY_ATTEMPT, 0));
        assertTrue(recovery.get().isFinishing());

        ReleasePackage.install();
        ReleasePackage.launch(gate);
        long[] before = ProtectedPythonSDLActivity.lifecycleMetrics();
        ActivityController<ProtectedPythonSDLActivity> engine = Robolectric.buildActivity(
                ProtectedPythonSDLActivity.class, ReleasePackage.next()).setup();
        long[] after = ProtectedPythonSDLActivity.lifecycleMetrics();
        // Re-entry ends in a normal verified launch, so admitting the runtime must raise indexes 9
        // and 10 of its metrics by one each.
        assertEquals(before[9] + 1, after[9]);
        assertEquals(before[10] + 1, after[10]);
        ReleasePackage.close(engine);
    }

    @Test public void recoveryGivesF06WhenTheOldProcessStaysOrIsItsOwn() {
        ShadowProcess.setPid(OLD_PROCESS);
        ReleaseIntegrityRecoveryActivity.reverify(RuntimeEnvironment.getApplication());
        Intent oldProcess = ReleasePackage.next();
        // The first intent is made while the pid is 100 and the second while it is 200. Both
        // screens then run as pid 200.
        ShadowProcess.setPid(RECOVERY_PROCESS);
        ReleaseIntegrityRecoveryActivity.reverify(RuntimeEnvironment.getApplication());
        Intent ownProcess = ReleasePackage.next();

        Robolectric.buildActivity(ReleaseIntegrityRecoveryActivity.class, oldProcess).setup();
        // Three seconds of idling, with pid 100 not added to ENDED by this test, must end in F06.
        // The screen made in its own process shows F06 without waiting, and neither screen may
        // start a gate.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ReleasePackage.assertDialog("Support code: F06");
        Robolectric.buildActivity(ReleaseIntegrityRecoveryActivity.class, ownProcess).setup();
        ReleasePackage.assertDialog("Support code: F06");
        assertNull(ReleasePackage.next());
    }
}
