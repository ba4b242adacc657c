/*
 * Shows an integrity recovery dialog with a support code, or relaunches a gate activity once the
 * caller's old process has gone. open starts this screen with a code; reverify starts it with a
 * fresh-gate flag, attempt 1 and the caller's pid. onCreate claims a new generation under a static
 * lock. It then restores a saved code, or polls every 50 ms for the old pid to exit before
 * launching the gate once, or shows the dialog. The static generation, the weak owner reference
 * and the one-shot launch flag stop stale or recreated instances from acting.
 */
package com.galmetec.apocalypsiswithfemboy.integrity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class ReleaseIntegrityRecoveryActivity extends Activity {
    private static final String SUPPORT_CODE = "pt.integrity.support_code";
    private static final String TERMINAL_FAILURE = "pt.integrity.terminal_failure";
    private static final String FRESH_GATE = "pt.integrity.fresh_gate";
    private static final String REENTRY_ATTEMPT = "pt.integrity.reentry_attempt";
    private static final String OLD_PROCESS_ID = "pt.integrity.old_process_id";
    /**
     * With 40 delayed checks of 50 ms after the first immediate check, the wait is bounded at
     * about 2000 ms before F06 is shown.
     */
    private static final long PROCESS_EXIT_CHECK_MILLIS = 50L;
    private static final int MAX_PROCESS_EXIT_CHECKS = 40;
    private static final Object RECOVERY_LOCK = new Object();
    private static final AtomicLong RECOVERY_SEQUENCE = new AtomicLong(0L);
    /**
     * Set by the first enterFreshGate that wins compareAndSet; cleared only when a new fresh-gate
     * instance starts with no live predecessor, or when the launch throws.
     */
    private static final AtomicBoolean FRESH_GATE_LAUNCHED = new AtomicBoolean(false);
    private static WeakReference<ReleaseIntegrityRecoveryActivity> currentRecovery =
            new WeakReference<>(null);
    // Guarded by RECOVERY_LOCK with the weak ownership marker.
    private static long activeRecoveryGeneration = 0L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean terminal = new AtomicBoolean(false);
    /**
     * The sequence number this instance took; it stays active only until a later instance claims a
     * newer one.
     */
    private long ownedRecoveryGeneration;
    private String terminalFailureCode;
    private Runnable pendingExitCheck;
    private AlertDialog ownedDialog;

    static void open(Context context, String code) {
        Intent intent = new Intent(context, ReleaseIntegrityRecoveryActivity.class);
        // CLEAR_TASK removes every other activity in the task, so the recovery screen stands
        // alone.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(SUPPORT_CODE, safeCode(code));
        context.startActivity(intent);
    }

    static void reverify(Context context) {
        Intent intent = new Intent(context, ReleaseIntegrityRecoveryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(FRESH_GATE, true);
        intent.putExtra(REENTRY_ATTEMPT, 1);
        // The new instance waits for this pid to vanish; meeting the same pid means no new process
        // was started, which counts as failure.
        intent.putExtra(OLD_PROCESS_ID, Process.myPid());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean freshGate =
                intent != null && intent.getBooleanExtra(FRESH_GATE, false);
        // Claiming before any branch makes an earlier instance lose ownership at once, so its
        // queued checks stop at their next ownership test.
        claimRecoveryGeneration(savedInstanceState, freshGate);
        // A saved code wins over the intent, so recreation keeps showing the same code instead of
        // restarting the wait.
        if (savedInstanceState != null && savedInstanceState.containsKey(TERMINAL_FAILURE)) {
            terminalFailureCode = safeCode(savedInstanceState.getString(TERMINAL_FAILURE));
            showRecovery(terminalFailureCode);
            return;
        }
        if (freshGate) {
            int attempt = intent.getIntExtra(REENTRY_ATTEMPT, 0);
            int oldProcessId = intent.getIntExtra(OLD_PROCESS_ID, 0);
            // Missing extras give attempt 0 and pid 0, and both fall through to F06.
            if (attempt != 1 || oldProcessId <= 0 || oldProcessId == Process.myPid()) {
                showRecovery("F06");
                return;
            }
            waitForOldProcessExit(oldProcessId, attempt, MAX_PROCESS_EXIT_CHECKS);
            return;
        }
        showRecovery(intent == null ? "F06" : safeCode(intent.getStringExtra(SUPPORT_CODE)));
    }

    private void claimRecoveryGeneration(Bundle savedInstanceState, boolean freshGate) {
        // A recreation from saved instance state never re-arms the fresh gate launch.
        synchronized (RECOVERY_LOCK) {
            ReleaseIntegrityRecoveryActivity previous = currentRecovery.get();
            // If a live instance still exists, the flag is left set, so a second fresh-gate start
            // finishes quietly instead of launching twice.
            if (freshGate && savedInstanceState == null
                    && (previous == null || previous.isFinishing() || previous.isDestroyed())) {
                FRESH_GATE_LAUNCHED.set(false);
            }
            ownedRecoveryGeneration = RECOVERY_SEQUENCE.incrementAndGet();
            activeRecoveryGeneration = ownedRecoveryGeneration;
            currentRecovery = new WeakReference<>(this);
        }
    }

    private boolean ownsActiveRecovery() {
        synchronized (RECOVERY_LOCK) {
            // onDestroy clears the weak reference, so destroying an instance also revokes its
            // ownership here.
            return !terminal.get() && ownedRecoveryGeneration != 0L
                    && ownedRecoveryGeneration == activeRecoveryGeneration
                    && currentRecovery.get() == this;
        }
    }

    private void waitForOldProcessExit(int oldProcessId, int attempt, int checksRemaining) {
        if (!ownsActiveRecovery()) return;
        if (oldProcessHasExited(oldProcessId)) {
            enterFreshGate(attempt);
            return;
        }
        if (checksRemaining <= 0) {
            showRecovery("F06");
            return;
        }
        final long generation = ownedRecoveryGeneration;
        pendingExitCheck = new Runnable() {
            @Override
            public void run() {
                // Compares the generation captured when the check was posted, so a check that
                // outlives its generation does nothing.
                if (generation != ownedRecoveryGeneration) return;
                if (!ownsActiveRecovery()) return;
                // The count falls 40, 39 … 0. Once it reaches 0 with the pid still alive, the next
                // call shows F06.
                waitForOldProcessExit(oldProcessId, attempt, checksRemaining - 1);
            }
        };
        handler.postDelayed(pendingExitCheck, PROCESS_EXIT_CHECK_MILLIS);
    }

    private static boolean oldProcessHasExited(int oldProcessId) {
        try {
            // Signal 0 only tests whether the pid exists; a return without an exception means a
            // process with that pid is still there.
            Os.kill(oldProcessId, 0);
            return false;
        } catch (ErrnoException error) {
            // Only ESRCH means gone. EPERM or any other error counts as still running, so polling
            // continues.
            return error.errno == OsConstants.ESRCH;
        } catch (Throwable failure) {
            return false;
        }
    }

    private void enterFreshGate(int attempt) {
        if (!ownsActiveRecovery()) return;
        // Another instance already launched the gate, so this one marks itself terminal and closes
        // its task without launching.
        if (!FRESH_GATE_LAUNCHED.compareAndSet(false, true)) {
            terminal.set(true);
            handler.removeCallbacksAndMessages(null);
            finishRecoveryTask();
            return;
        }
        handler.removeCallbacksAndMessages(null);
        Intent intent = new Intent();
        // The gate class is named by string within the same package.
        intent.setClassName(getPackageName(),
                "com.galmetec.apocalypsiswithfemboy.integrity.ReleaseIntegrityGateActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(REENTRY_ATTEMPT, attempt);
        try {
            startActivity(intent);
        } catch (Throwable failure) {
            // Releasing the flag lets a later fresh-gate attempt launch. showRecovery marks this
            // instance terminal.
            FRESH_GATE_LAUNCHED.compareAndSet(true, false);
            terminalFailureCode = "F06";
            showRecovery(terminalFailureCode);
            return;
        }
        terminal.set(true);
        finishRecoveryTask();
    }

    private void showRecovery(String code) {
        // Setting terminal first makes ownsActiveRecovery false, so any queued exit check returns
        // without acting.
        terminal.set(true);
        handler.removeCallbacksAndMessages(null);
        terminalFailureCode = safeCode(code);
        try {
            // Dismissing the previous dialog stops dialogs from stacking when showRecovery runs
            // again on this instance.
            if (ownedDialog != null) ownedDialog.dismiss();
            ownedDialog = ReleaseIntegrityRecovery.show(this, terminalFailureCode);
        } catch (Throwable failure) {
            // If the recovery dialog cannot be shown, end the task and the process.
            finishRecoveryTask();
            Process.killProcess(Process.myPid());
        }
    }

    private void finishRecoveryTask() {
        try {
            // This also removes the task from recents. If it throws, a plain finish is tried and
            // its failure is swallowed.
            finishAndRemoveTask();
        } catch (Throwable primary) {
            try {
                finish();
            } catch (Throwable ignored) {
                // Ignored.
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // An instance that is still waiting saves nothing. On recreation it reads the intent and
        // waits again, but the saved state keeps the launch flag from being re-armed.
        if (terminalFailureCode != null) {
            outState.putString(TERMINAL_FAILURE, safeCode(terminalFailureCode));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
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
                // The reference is cleared only while this instance is still the owner, so a stale
                // instance never erases a newer owner's reference.
                if (ownedRecoveryGeneration == activeRecoveryGeneration
                        && currentRecovery.get() == this) {
                    currentRecovery.clear();
                }
            }
            super.onDestroy();
        }
    }

    private static String safeCode(String code) {
        // Null and every unknown value map to F06, so only these six codes ever reach the dialog
        // or the saved state.
        return "F01".equals(code) || "F02".equals(code) || "F03".equals(code)
                || "F04".equals(code) || "F05".equals(code) ? code : "F06";
    }
}
