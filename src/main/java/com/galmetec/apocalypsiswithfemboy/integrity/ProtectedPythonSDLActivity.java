/*
 * Wraps the PythonSDLActivity engine activity so the engine starts only after a native admission,
 * or as the expected recreation of the admitted instance. A fresh start reads the re-entry attempt
 * and calls NativeBridge.nativeConsumeAdmission. A restored start must present the generation that
 * onSaveInstanceState recorded. A rejection opens ReleaseIntegrityRecoveryActivity and kills the
 * process before super.onCreate; a restore in a process that never admitted anything asks that
 * activity to reverify instead. Static fields under RUNTIME_LOCK hold the active generation, the
 * owner reference and the close flag, and onDestroy closes the runtime once and notifies the gate.
 */
package com.galmetec.apocalypsiswithfemboy.integrity;

import android.os.Bundle;

import com.evnelix.releaseintegrity.android.NativeBridge;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

import org.renpy.android.PythonSDLActivity;

public final class ProtectedPythonSDLActivity extends PythonSDLActivity {
    private static final String RECREATION_GENERATION =
            "pt.release_integrity.runtime_recreation_generation";
    private static final String REENTRY_ATTEMPT =
            "pt.integrity.reentry_attempt";

    private static final Object RUNTIME_LOCK = new Object();
    private static final AtomicLong RUNTIME_SEQUENCE = new AtomicLong(0L);
    /**
     * admissionPending holds the slot while a native admission call runs, so a concurrent fresh
     * start cannot begin another. activeRuntimeGeneration is zero when no runtime is open.
     */
    private static boolean admissionPending;
    private static long activeRuntimeGeneration;
    /**
     * recreationExpected is set when state is saved and consumed by the one restore that claims
     * it. runtimeCloseClaimed stops closeRuntimeOnce from acting twice for the same admitted
     * generation.
     */
    private static boolean recreationExpected;
    private static boolean runtimeCloseClaimed;
    private static final AtomicLong ADMISSION_ATTEMPTS =
            new AtomicLong(0L);
    private static final AtomicLong ADMISSION_SUCCESSES =
            new AtomicLong(0L);
    private static final AtomicLong RECREATIONS_CLAIMED =
            new AtomicLong(0L);
    private static final AtomicLong RECREATIONS_REJECTED =
            new AtomicLong(0L);
    private static final AtomicLong RUNTIME_CLOSES =
            new AtomicLong(0L);
    private static final AtomicLong FRESH_REENTRY_ADMISSIONS =
            new AtomicLong(0L);
    private static final AtomicLong FRESH_REENTRY_STABILIZED =
            new AtomicLong(0L);

    private static WeakReference<ProtectedPythonSDLActivity>
            currentRuntime = new WeakReference<>(null);
    /**
     * The generation this instance owns is zero if it never got one. The failure code stays F02
     * unless the native call throws, which switches it to F06.
     */
    private long ownedRuntimeGeneration;
    private int freshReentryAttempt;
    private String firstAdmissionFailureCode = "F02";

    @Override protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // An Activity recreation may enter only through a previously
            // opened generation; it never consumes a new admission.
            if (!claimExpectedRecreation(savedInstanceState)) {
                RECREATIONS_REJECTED.incrementAndGet();
                if (shouldReverifyAfterProcessDeath(savedInstanceState)) {
                    reverifyAfterProcessDeath();
                    return;
                }
                rejectBeforeEngine("F02");
                return;
            }
        } else if (!readFreshReentryAttempt() || !consumeFirstAdmission()) {
            rejectBeforeEngine(firstAdmissionFailureCode);
            return;
        }

        // If the engine's onCreate throws, the runtime just opened is closed, and the gate
        // notified, before the rejection kills the process.
        try {
            super.onCreate(savedInstanceState);
        } catch (Throwable ignored) {
            closeRuntimeOnce();
            rejectBeforeEngine("F06");
        }
    }

    private boolean readFreshReentryAttempt() {
        // A missing intent or extra counts as attempt 0.
        int attempt = getIntent() == null
                ? 0
                : getIntent().getIntExtra(REENTRY_ATTEMPT, 0);
        if (attempt == 0 || attempt == 1) {
            freshReentryAttempt = attempt;
            return true;
        }
        return false;
    }

    /**
     * The lock is released during the native call while admissionPending reserves the slot, and
     * the owner checks are repeated afterwards. A result of 1 is the only success. A success opens
     * a new generation and resets the recreation and close flags for it.
     */
    private boolean consumeFirstAdmission() {
        synchronized (RUNTIME_LOCK) {
            if (admissionPending
                    || activeRuntimeGeneration != 0L
                    || liveRuntimeOwner() != null) {
                return false;
            }
            admissionPending = true;
        }
        int result;
        try {
            ADMISSION_ATTEMPTS.incrementAndGet();
            result = NativeBridge.nativeConsumeAdmission();
        } catch (Throwable ignored) {
            synchronized (RUNTIME_LOCK) {
                admissionPending = false;
            }
            firstAdmissionFailureCode = "F06";
            return false;
        }
        synchronized (RUNTIME_LOCK) {
            admissionPending = false;
            if (result != 1
                    || activeRuntimeGeneration != 0L
                    || liveRuntimeOwner() != null) {
                return false;
            }
            // The counter starts at 0 and is incremented before use, so generations start at 1 and
            // zero can mean no runtime.
            ownedRuntimeGeneration = RUNTIME_SEQUENCE.incrementAndGet();
            activeRuntimeGeneration = ownedRuntimeGeneration;
            recreationExpected = false;
            runtimeCloseClaimed = false;
            currentRuntime = new WeakReference<>(this);
            ADMISSION_SUCCESSES.incrementAndGet();
            if (freshReentryAttempt == 1) {
                FRESH_REENTRY_ADMISSIONS.incrementAndGet();
            }
        }
        return true;
    }

    /**
     * A restore is accepted only if its saved generation is the active one, a recreation was
     * flagged, the runtime is not closed and no live instance owns it. Claiming clears
     * recreationExpected, so a second restore from the same bundle is refused. Example: a saved 3
     * against an active 3 succeeds once, while a stale bundle holding 2 fails.
     */
    private boolean claimExpectedRecreation(Bundle savedInstanceState) {
        long saved = savedInstanceState.getLong(RECREATION_GENERATION, 0L);
        int savedReentryAttempt =
                savedInstanceState.getInt(REENTRY_ATTEMPT, 0);
        if (saved == 0L
                || (savedReentryAttempt != 0
                    && savedReentryAttempt != 1)) {
            return false;
        }
        synchronized (RUNTIME_LOCK) {
            if (!recreationExpected
                    || runtimeCloseClaimed
                    || saved != activeRuntimeGeneration
                    || liveRuntimeOwner() != null) {
                return false;
            }
            recreationExpected = false;
            ownedRuntimeGeneration = saved;
            freshReentryAttempt = savedReentryAttempt;
            currentRuntime = new WeakReference<>(this);
            RECREATIONS_CLAIMED.incrementAndGet();
        }
        return true;
    }

    /**
     * Recognises a restore into a process with no history: the bundle carries a generation and
     * attempt 0, yet this process has opened no runtime and made no admission attempt. A bundle
     * saved with attempt 1 never qualifies and gets the plain F02 rejection.
     */
    private boolean shouldReverifyAfterProcessDeath(
            Bundle savedInstanceState) {
        long saved = savedInstanceState.getLong(RECREATION_GENERATION, 0L);
        int savedReentryAttempt =
                savedInstanceState.getInt(REENTRY_ATTEMPT, 0);
        if (saved == 0L || savedReentryAttempt != 0) {
            return false;
        }
        synchronized (RUNTIME_LOCK) {
            return activeRuntimeGeneration == 0L
                    && !admissionPending
                    && !recreationExpected
                    && !runtimeCloseClaimed
                    && liveRuntimeOwner() == null
                    && RUNTIME_SEQUENCE.get() == 0L
                    && ADMISSION_ATTEMPTS.get() == 0L
                    && ADMISSION_SUCCESSES.get() == 0L;
        }
    }

    private void reverifyAfterProcessDeath() {
        try {
            ReleaseIntegrityRecoveryActivity.reverify(this);
        } finally {
            // Restored without an admission in this process: end it before
            // the engine starts and let the recovery activity relaunch the gate.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * A finishing or destroyed instance no longer counts as owner, so a dying activity does not
     * block a new admission or restore.
     */
    private static ProtectedPythonSDLActivity liveRuntimeOwner() {
        ProtectedPythonSDLActivity current = currentRuntime.get();
        return current == null || current.isFinishing() || current.isDestroyed()
                ? null
                : current;
    }

    /**
     * Only the current, open, non-finishing owner writes the generation token and flags a
     * recreation. Any other instance saves no token, so its restore is rejected.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        synchronized (RUNTIME_LOCK) {
            if (currentRuntime.get() == this
                    && ownedRuntimeGeneration != 0L
                    && ownedRuntimeGeneration == activeRuntimeGeneration
                    && !runtimeCloseClaimed
                    && !isFinishing()) {
                recreationExpected = true;
                outState.putLong(
                        RECREATION_GENERATION, ownedRuntimeGeneration);
                outState.putInt(REENTRY_ATTEMPT, freshReentryAttempt);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        synchronized (RUNTIME_LOCK) {
            if (currentRuntime.get() == this
                    && ownedRuntimeGeneration != 0L
                    && ownedRuntimeGeneration == activeRuntimeGeneration
                    && !runtimeCloseClaimed
                    && freshReentryAttempt == 1) {
                // The first resume of the owning runtime ends the fresh
                // re-entry attempt.
                freshReentryAttempt = 0;
                FRESH_REENTRY_STABILIZED.incrementAndGet();
            }
        }
    }

    /**
     * The kill is in finally, so it happens even if starting the recovery activity throws.
     */
    private void rejectBeforeEngine(String failureCode) {
        try {
            ReleaseIntegrityRecoveryActivity.open(this, failureCode);
        } finally {
            // Without admission the process is ended so the engine never runs.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Acts only when this instance holds the active generation: it clears that generation and the
     * owner, sets the close flag so later calls do nothing, and notifies the gate outside the
     * lock.
     */
    private void closeRuntimeOnce() {
        boolean closedNow = false;
        synchronized (RUNTIME_LOCK) {
            if (ownedRuntimeGeneration != 0L
                    && ownedRuntimeGeneration == activeRuntimeGeneration
                    && !runtimeCloseClaimed) {
                runtimeCloseClaimed = true;
                recreationExpected = false;
                activeRuntimeGeneration = 0L;
                if (currentRuntime.get() == this) {
                    currentRuntime.clear();
                }
                closedNow = true;
            }
        }
        if (closedNow) {
            RUNTIME_CLOSES.incrementAndGet();
            ReleaseIntegrityGateActivity.runtimeClosed();
        }
    }

    @Override protected void onDestroy() {
        // isFinishing is captured before super.onDestroy runs.
        boolean finishing = isFinishing();
        try {
            super.onDestroy();
        } finally {
            boolean keepForRecreation = false;
            // The owner clears its reference and keeps the runtime open only if it is not
            // finishing and saved state announced a recreation. In every other case
            // closeRuntimeOnce runs, and it does nothing unless this instance still holds the
            // active generation.
            synchronized (RUNTIME_LOCK) {
                if (currentRuntime.get() == this
                        && ownedRuntimeGeneration
                            == activeRuntimeGeneration
                        && !runtimeCloseClaimed) {
                    currentRuntime.clear();
                    keepForRecreation =
                            !finishing && recreationExpected;
                }
            }
            if (!keepForRecreation) {
                // Unless a recreation with saved state is expected, this
                // destruction closes the runtime.
                closeRuntimeOnce();
            }
            // The engine's static activity reference is cleared only while it still points here,
            // so a newer instance keeps its own.
            if (PythonSDLActivity.mActivity == this) {
                PythonSDLActivity.mActivity = null;
            }
        }
    }

    /**
     * The snapshot is taken under the lock and lines up by index with lifecycleMetricNames, the
     * first entry being a format version of 2, so the two arrays must change together. The
     * owner-present entry counts any referenced instance, even one that is finishing.
     */
    public static long[] lifecycleMetrics() {
        synchronized (RUNTIME_LOCK) {
            ProtectedPythonSDLActivity current = currentRuntime.get();
            return new long[] {
                    2L,
                    ADMISSION_ATTEMPTS.get(),
                    ADMISSION_SUCCESSES.get(),
                    RECREATIONS_CLAIMED.get(),
                    RECREATIONS_REJECTED.get(),
                    RUNTIME_CLOSES.get(),
                    activeRuntimeGeneration,
                    current == null ? 0L : 1L,
                    recreationExpected ? 1L : 0L,
                    FRESH_REENTRY_ADMISSIONS.get(),
                    FRESH_REENTRY_STABILIZED.get(),
                    current == null ? 0L : current.freshReentryAttempt
            };
        }
    }

    public static String[] lifecycleMetricNames() {
        return new String[] {
                "version",
                "admission_attempts",
                "admission_successes",
                "recreations_claimed",
                "recreations_rejected",
                "runtime_closes",
                "active_runtime_generation",
                "runtime_owner_present",
                "recreation_expected",
                "fresh_reentry_admissions",
                "fresh_reentry_stabilized",
                "active_fresh_reentry_attempt"
        };
    }
}
