/*
 * Shows the repair dialog for a support code or, when asked to reverify, waits for the previous
 * process to die and then relaunches the gate activity in a clean task. open and reverify start
 * this activity in a new cleared task, and onCreate then restores a saved terminal code, enters
 * the wait loop, or shows the dialog. Static state guarded by RECOVERY_LOCK records the active
 * recovery as a generation number plus a weak reference, so steps scheduled by a superseded
 * instance do nothing. FRESH_GATE_LAUNCHED lets only one recovery start the gate until a later
 * fresh-gate request resets it.
 */
package com.evnelix.releaseintegrity.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.galmetec.apocalypsiswithfemboy.integrity.ReleaseIntegrityRecovery;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class ReleaseIntegrityRecoveryActivity extends Activity {
    private static final String SUPPORT_CODE =
            "pt.integrity.support_code";
    private static final String TERMINAL_FAILURE =
            "pt.integrity.terminal_failure";
    private static final String FRESH_GATE =
            "pt.integrity.fresh_gate";
    private static final String OLD_PROCESS_ID =
            "pt.integrity.old_process_id";
    private static final String REENTRY_ATTEMPT =
            "pt.integrity.reentry_attempt";
    /**
     * The first check runs at once and 40 more follow at 50 ms intervals, so the old process gets
     * about two seconds to exit before the wait gives up with F06.
     */
    private static final long PROCESS_EXIT_CHECK_MILLIS = 50L;
    private static final int MAX_PROCESS_EXIT_CHECKS = 40;

    private static final Object RECOVERY_LOCK = new Object();
    private static final AtomicLong RECOVERY_SEQUENCE =
            new AtomicLong(0L);
    private static final AtomicBoolean FRESH_GATE_LAUNCHED =
            new AtomicBoolean(false);
    /**
     * currentRecovery and activeRecoveryGeneration identify the one instance allowed to act, and
     * the shown code reads and writes them only under RECOVERY_LOCK.
     */
    private static WeakReference<ReleaseIntegrityRecoveryActivity>
            currentRecovery = new WeakReference<>(null);
    private static long activeRecoveryGeneration;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * terminal is set once the instance has shown the dialog, handed off to the gate, or is being
     * destroyed. From then on ownsActiveRecovery is false and no poll step or gate launch
     * proceeds.
     */
    private final AtomicBoolean terminal = new AtomicBoolean(false);
    private AlertDialog ownedDialog;
    private Runnable pendingExitCheck;
    private String terminalFailureCode;
    private long ownedRecoveryGeneration;

    /**
     * Any code outside F01 to F06 is stored as F06 before the intent is sent.
     */
    static void open(Context context, String failureCode) {
        Intent intent = new Intent(
                context,
                ReleaseIntegrityRecoveryActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(SUPPORT_CODE, safeCode(failureCode));
        context.startActivity(intent);
    }

    /**
     * Carries the caller's pid so the new instance can wait for that process to exit, with
     * re-entry attempt 1. ProtectedPythonSDLActivity kills its own process right after calling
     * this, and that is what the wait in onCreate depends on.
     */
    static void reverify(Context context) {
        Intent intent = new Intent(
                context,
                ReleaseIntegrityRecoveryActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(FRESH_GATE, true);
        intent.putExtra(REENTRY_ATTEMPT, 1);
        intent.putExtra(OLD_PROCESS_ID, android.os.Process.myPid());
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean freshGate =
                intent != null
                        && intent.getBooleanExtra(FRESH_GATE, false);
        // The generation is claimed before any branch, so even a restored instance becomes the
        // active one and the pending checks of older instances stop.
        claimRecoveryGeneration(savedInstanceState, freshGate);

        // A saved terminal code means the dialog was already reached before recreation, so it is
        // shown again instead of restarting the wait and cannot lead to a second gate launch.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(TERMINAL_FAILURE)) {
            terminalFailureCode = safeCode(
                    savedInstanceState.getString(TERMINAL_FAILURE));
            showRecovery(terminalFailureCode);
            return;
        }

        if (freshGate) {
            int attempt = intent.getIntExtra(REENTRY_ATTEMPT, 0);
            int oldProcessId = intent.getIntExtra(OLD_PROCESS_ID, 0);
            // Example: attempt 1 with old pid 1234 in process 5678 starts the wait. The same
            // extras seen inside process 1234, a missing pid, or any other attempt number fall
            // through to F06.
            if (attempt == 1
                    && oldProcessId > 0
                    && oldProcessId != android.os.Process.myPid()) {
                waitForOldProcessExit(oldProcessId, attempt,
                        MAX_PROCESS_EXIT_CHECKS);
                return;
            }
            showRecovery("F06");
            return;
        }

        // An intent without a support code, or with an unknown one, ends up as F06 through
        // safeCode.
        String code = intent == null
                ? "F06"
                : safeCode(intent.getStringExtra(SUPPORT_CODE));
        showRecovery(code);
    }

    /**
     * Bumps the shared sequence, stores the result as both the owned and the active generation,
     * and points currentRecovery here. Doing this under the lock keeps that pair consistent for
     * ownsActiveRecovery.
     */
    private void claimRecoveryGeneration(Bundle savedInstanceState,
            boolean freshGate) {
        synchronized (RECOVERY_LOCK) {
            ReleaseIntegrityRecoveryActivity previous =
                    currentRecovery.get();
            // A new fresh-gate request resets the launch budget only when
            // no earlier recovery activity is still alive.
            if (freshGate
                    && savedInstanceState == null
                    && (previous == null
                        || previous.isFinishing()
                        || previous.isDestroyed())) {
                FRESH_GATE_LAUNCHED.set(false);
            }
            ownedRecoveryGeneration =
                    RECOVERY_SEQUENCE.incrementAndGet();
            activeRecoveryGeneration = ownedRecoveryGeneration;
            currentRecovery =
                    new WeakReference<>(this);
        }
    }

    /**
     * True only while this instance is not terminal, has claimed a generation, that generation is
     * still the newest, and currentRecovery still points here. Any later onCreate makes it false
     * for every earlier instance.
     */
    private boolean ownsActiveRecovery() {
        synchronized (RECOVERY_LOCK) {
            return !terminal.get()
                    && ownedRecoveryGeneration != 0L
                    && ownedRecoveryGeneration
                        == activeRecoveryGeneration
                    && currentRecovery.get() == this;
        }
    }

    /**
     * Each step rechecks ownership, launches the gate once the old process is gone, shows F06 when
     * the budget is spent, and otherwise reposts itself on the main looper with one fewer check.
     */
    private void waitForOldProcessExit(int oldProcessId,
            int attempt,
            int remainingChecks) {
        if (!ownsActiveRecovery()) {
            return;
        }
        if (oldProcessHasExited(oldProcessId)) {
            enterFreshGate(attempt);
            return;
        }
        if (remainingChecks <= 0) {
            showRecovery("F06");
            return;
        }
        // The posted Runnable compares the captured generation and rechecks ownership before
        // polling again, so a step that fires after another recovery took over does nothing.
        final long generation = ownedRecoveryGeneration;
        pendingExitCheck = new Runnable() {
            @Override public void run() {
                if (generation == ownedRecoveryGeneration
                        && ownsActiveRecovery()) {
                    waitForOldProcessExit(oldProcessId,
                            attempt,
                            remainingChecks - 1);
                }
            }
        };
        handler.postDelayed(pendingExitCheck,
                PROCESS_EXIT_CHECK_MILLIS);
    }

    /**
     * Os.kill with signal 0 sends nothing and only probes the pid: success means the pid still
     * exists, and ESRCH means no such process. Any other errno, such as EPERM, or any other
     * throwable counts as still running, so the wait goes on until its budget ends.
     */
    private static boolean oldProcessHasExited(int processId) {
        try {
            Os.kill(processId, 0);
            return false;
        } catch (ErrnoException exception) {
            return exception.errno == OsConstants.ESRCH;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * compareAndSet on FRESH_GATE_LAUNCHED lets only the first caller past this point.
     */
    private void enterFreshGate(int attempt) {
        if (!ownsActiveRecovery()) {
            return;
        }
        if (!FRESH_GATE_LAUNCHED.compareAndSet(false, true)) {
            // Another recovery already launched the fresh gate; this one
            // drops its callbacks and leaves without launching again.
            terminal.set(true);
            handler.removeCallbacksAndMessages(null);
            finishRecoveryTask();
            return;
        }
        // Pending poll steps are dropped before the launch so none can fire after the hand-off.
        handler.removeCallbacksAndMessages(null);
        Intent intent = new Intent();
        intent.setClassName(getPackageName(),
                IntegrityConfig.GATE_ACTIVITY);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // ProtectedPythonSDLActivity reads this same extra key and accepts only 0 or 1.
        intent.putExtra(REENTRY_ATTEMPT, attempt);
        try {
            startActivity(intent);
        } catch (Throwable failure) {
            // The launch budget is released only when no gate was started.
            FRESH_GATE_LAUNCHED.compareAndSet(true, false);
            terminalFailureCode = "F06";
            showRecovery(terminalFailureCode);
            return;
        }
        // The gate takes over; this activity removes its task.
        terminal.set(true);
        finishRecoveryTask();
    }

    /**
     * Marks the instance terminal, cancels polls, normalises the code and replaces any earlier
     * dialog with a new one. If building or showing the dialog throws, the task is removed and the
     * process is killed.
     */
    private void showRecovery(String failureCode) {
        terminal.set(true);
        handler.removeCallbacksAndMessages(null);
        terminalFailureCode = safeCode(failureCode);
        try {
            if (ownedDialog != null) {
                ownedDialog.dismiss();
            }
            ownedDialog = ReleaseIntegrityRecovery.show(
                    this, terminalFailureCode);
        } catch (Throwable ignored) {
            finishRecoveryTask();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * finishAndRemoveTask also takes the task out of recents. Plain finish is the fallback, and a
     * failure of that is swallowed.
     */
    private void finishRecoveryTask() {
        try {
            finishAndRemoveTask();
        } catch (Throwable ignored) {
            try {
                finish();
            } catch (Throwable ignoredAgain) {
            }
        }
    }

    /**
     * Only a terminal code is saved. A recovery that is still waiting keeps no state, so its
     * recreation takes onCreate's intent path again and, with saved state present, does not reset
     * the launch flag.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        if (terminalFailureCode != null) {
            outState.putString(
                    TERMINAL_FAILURE, safeCode(terminalFailureCode));
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * currentRecovery is cleared only if this instance is still the active one, so destroying a
     * superseded instance does not unregister its successor.
     */
    @Override protected void onDestroy() {
        terminal.set(true);
        handler.removeCallbacksAndMessages(null);
        pendingExitCheck = null;
        try {
            if (ownedDialog != null) {
                ownedDialog.dismiss();
                ownedDialog = null;
            }
        } finally {
            synchronized (RECOVERY_LOCK) {
                if (ownedRecoveryGeneration
                        == activeRecoveryGeneration
                        && currentRecovery.get() == this) {
                    currentRecovery.clear();
                }
            }
            super.onDestroy();
        }
    }

    /**
     * Allow-list of support codes. Null or any other value maps to F06, so only these six values
     * reach the dialog or the saved state.
     */
    private static String safeCode(String value) {
        if ("F01".equals(value)
                || "F02".equals(value)
                || "F03".equals(value)
                || "F04".equals(value)
                || "F05".equals(value)
                || "F06".equals(value)) {
            return value;
        }
        return "F06";
    }
}
