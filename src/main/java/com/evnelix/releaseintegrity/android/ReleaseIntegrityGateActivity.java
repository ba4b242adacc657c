/*
 * Gates a protected runtime activity behind a check of the installed APK. On first creation the
 * activity opens a process-wide GateSession and starts a worker thread. The worker reads a
 * fixed-size signature and a bounded manifest from the APK's assets, passes them to NativeBridge
 * with the package name, signer digest and primary ABI, and registers every zip entry in unsigned
 * byte order. It then streams SHA-256 digests of critical members before authorizing launch, and
 * hashes background members afterwards. dispatchOutcome posts each outcome to whichever instance
 * is currently attached, and generation counters checked under SESSION_LOCK drop callbacks meant
 * for recreated or destroyed instances. Cancelled sessions are torn down once by
 * clearCancelledSession after the worker finishes, which may restart verification on the attached
 * gate.
 */
package com.evnelix.releaseintegrity.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ReleaseIntegrityGateActivity extends Activity {
    /**
     * A session starts RUNNING and the worker or startWorker moves it to READY or FAILED;
     * launchProtectedRuntime never resets it.
     */
    private static final int OUTCOME_RUNNING = 0;
    private static final int OUTCOME_READY = 1;
    private static final int OUTCOME_FAILED = 2;

    /**
     * Shared by every gate instance attached during one verification run; its atomic flags let the
     * worker, the UI thread and runtimeClosed each claim launch, recovery and teardown only once.
     */
    private static final class GateSession {
        final long generation;
        final AtomicBoolean cancelRequested = new AtomicBoolean(false);
        final AtomicBoolean launchClaimed = new AtomicBoolean(false);
        final AtomicBoolean teardownClaimed = new AtomicBoolean(false);
        final AtomicBoolean nativeAbortComplete = new AtomicBoolean(false);
        /**
         * Holds the attachment generation for which recovery was opened; 0 means none yet, since
         * ATTACHMENT_SEQUENCE hands out values starting at 1.
         */
        final AtomicLong recoveryAttachmentClaimed = new AtomicLong(0L);
        volatile int outcome = OUTCOME_RUNNING;
        /**
         * Stays F06 unless failSession stores a more specific code.
         */
        volatile String supportCode = "F06";
        volatile boolean workerDone;
        /**
         * Assigned before start() so the reference exists whenever the thread runs.
         */
        Thread worker;

        GateSession(long generation) { this.generation = generation; }
    }

    private static final class SessionCancelledException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Set just before the runtime activity is started; while true, new gate instances forward to
     * the runtime instead of verifying again.
     */
    private static final AtomicBoolean RUNTIME_ACTIVE = new AtomicBoolean(false);
    private static final Object SESSION_LOCK = new Object();
    private static final AtomicLong SESSION_SEQUENCE = new AtomicLong(0L);
    private static final AtomicLong ATTACHMENT_SEQUENCE = new AtomicLong(0L);
    private static final AtomicLong SESSIONS_STARTED = new AtomicLong(0L);
    private static final AtomicLong WORKERS_STARTED = new AtomicLong(0L);
    private static final AtomicLong WORKERS_COMPLETED = new AtomicLong(0L);
    private static final AtomicLong CALLBACKS_POSTED = new AtomicLong(0L);
    private static final AtomicLong CALLBACKS_DELIVERED = new AtomicLong(0L);
    private static final AtomicLong STALE_CALLBACKS_DROPPED = new AtomicLong(0L);
    private static final AtomicLong DUPLICATE_CALLBACKS_DROPPED = new AtomicLong(0L);
    private static final AtomicLong ACTIVITY_ATTACHMENTS = new AtomicLong(0L);
    /**
     * Read and replaced only under SESSION_LOCK; cleared by clearCancelledSession so the next
     * attach creates a fresh session.
     */
    private static GateSession activeSession;
    /**
     * Weak so a destroyed gate the framework has released is not kept alive by a pending callback.
     */
    private static WeakReference<ReleaseIntegrityGateActivity> currentGate =
        new WeakReference<>(null);
    private static long currentAttachmentGeneration;

    /**
     * Per-instance copies of the generations taken at attach time, compared against the static
     * ones to detect stale callbacks.
     */
    private long attachedSessionGeneration;
    private long attachedCallbackGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the runtime already launched, reorder it to the front rather than starting a second
        // verification.
        if (RUNTIME_ACTIVE.get()) {
            bringRuntimeForward();
            finish();
            return;
        }
        attachToProcessSession();
    }

    /**
     * Marks the runtime closed and cancels the current session; if its worker already finished,
     * teardown runs here, otherwise the worker's final step performs it.
     */
    static void runtimeClosed() {
        RUNTIME_ACTIVE.set(false);
        GateSession session;
        synchronized (SESSION_LOCK) {
            session = activeSession;
            if (session != null) session.cancelRequested.set(true);
        }
        if (session != null && session.workerDone) clearCancelledSession(session);
    }

    /**
     * Element order matches lifecycleMetricNames, whose first entry "version" corresponds to the
     * fixed 1; worker_alive is 1 only while a session exists whose worker has not set workerDone.
     */
    public static long[] lifecycleMetrics() {
        synchronized (SESSION_LOCK) {
            return new long[] {1, SESSIONS_STARTED.get(), WORKERS_STARTED.get(),
                WORKERS_COMPLETED.get(), CALLBACKS_POSTED.get(),
                CALLBACKS_DELIVERED.get(), STALE_CALLBACKS_DROPPED.get(),
                DUPLICATE_CALLBACKS_DROPPED.get(), ACTIVITY_ATTACHMENTS.get(),
                activeSession == null ? 0 : activeSession.generation,
                currentAttachmentGeneration,
                activeSession == null || activeSession.workerDone ? 0 : 1,
                RUNTIME_ACTIVE.get() ? 1 : 0};
        }
    }

    public static String[] lifecycleMetricNames() {
        return new String[] {"version", "sessions_started", "workers_started",
            "workers_completed", "callbacks_posted", "callbacks_delivered",
            "stale_callbacks_dropped", "duplicate_callbacks_dropped",
            "activity_attachments", "current_session_generation",
            "current_attachment_generation", "worker_alive", "runtime_active"};
    }

    /**
     * Reuses an existing session when an instance is recreated, or creates one; every call takes a
     * new attachment generation so callbacks captured for an earlier instance no longer match.
     */
    private void attachToProcessSession() {
        GateSession session;
        GateSession startedSession = null;
        synchronized (SESSION_LOCK) {
            session = activeSession;
            if (session == null) {
                session = new GateSession(SESSION_SEQUENCE.incrementAndGet());
                activeSession = session;
                startedSession = session;
                SESSIONS_STARTED.incrementAndGet();
            }
            currentGate = new WeakReference<>(this);
            currentAttachmentGeneration =
                ATTACHMENT_SEQUENCE.incrementAndGet();
            attachedSessionGeneration = session.generation;
            attachedCallbackGeneration = currentAttachmentGeneration;
            ACTIVITY_ATTACHMENTS.incrementAndGet();
        }
        // The worker starts outside the lock because it can reach failSession, which takes
        // SESSION_LOCK.
        if (startedSession != null) {
            startWorker(startedSession);
        }
        // Replays an outcome the worker reached before this instance attached, since that earlier
        // dispatch may have found no gate.
        if (!session.cancelRequested.get()) dispatchOutcome(session);
    }

    /**
     * If thread creation or start throws, the session is marked done and failed with F06, and
     * WORKERS_STARTED is not counted.
     */
    private void startWorker(GateSession session) {
        try {
            Thread worker = new Thread(
                new Runnable() {
                    @Override
                    public void run() { verifyAndLaunch(session); }
                },
                "pt-package-reader");
            worker.setDaemon(false);
            session.worker = worker;
            worker.start();
            WORKERS_STARTED.incrementAndGet();
        } catch (Throwable ignored) {
            session.workerDone = true;
            failSession(session, "F06");
        }
    }

    /**
     * Clears currentGate only if this instance is still the current attachment of the current
     * session, so an older instance destroyed after a newer one attached leaves the newer
     * reference intact.
     */
    @Override
    protected void onDestroy() {
        synchronized (SESSION_LOCK) {
            GateSession session = activeSession;
            if (currentGate.get() == this
                && attachedSessionGeneration
                    == (session == null ? 0 : session.generation)
                && attachedCallbackGeneration == currentAttachmentGeneration) {
                currentGate.clear();
            }
        }
        super.onDestroy();
    }

    /**
     * path holds the UTF-8 bytes of the entry name as passed to native code; classification is the
     * value nativeRegisterMember returns.
     */
    private static final class Member {
        final ZipEntry entry;
        final byte[] path;
        int classification;

        Member(ZipEntry entry) {
            this.entry = entry;
            this.path = entry.getName().getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Compares bytes as unsigned, so byte 0xC3 (195) sorts after 'z' (122) instead of before it as
     * signed -61 would; on a shared prefix the shorter path comes first, so "lib" precedes
     * "lib/x".
     */
    private static final Comparator<Member> UNSIGNED_PATH_ORDER =
        new Comparator<Member>() {
            @Override
            public int compare(Member left, Member right) {
                int count = Math.min(left.path.length, right.path.length);
                for (int i = 0; i < count; i++) {
                    int delta = (left.path[i] & 0xff) - (right.path[i] & 0xff);
                    if (delta != 0) return delta;
                }
                return left.path.length - right.path.length;
            }
        };

    private static final int MAX_MANIFEST_BYTES = 16 * 1024 * 1024;
    /**
     * readBounded is called with exactly set, so the signature must be precisely this many bytes.
     */
    private static final int MAX_SIGNATURE_BYTES = 64;
    /**
     * Members with any other non-zero classification are registered but never hashed here.
     */
    private static final int MEMBER_CRITICAL = 1;
    private static final int MEMBER_BACKGROUND = 2;
    /**
     * SINGLE_TOP with REORDER_TO_FRONT brings an existing runtime activity forward rather than
     * stacking a new one.
     */
    private void bringRuntimeForward() {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(),
            "com.galmetec.apocalypsiswithfemboy.integrity.ProtectedPythonSDLActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Runs on the worker thread; every failure path calls failSession before leaving, and
     * cancellation only stops work, leaving teardown to the common tail.
     */
    private void verifyAndLaunch(GateSession session) {
        // Every exit from the verification block falls through to the worker teardown below.
        verification:
        try (ZipFile apk = new ZipFile(getApplicationInfo().sourceDir)) {
            // Cancellation is polled between steps and inside hashing loops so a closed runtime or
            // shown recovery stops the worker promptly.
            throwIfCancelled(session);
            // A missing entry, bad size or I/O error throws here and reaches the Throwable
            // handler, which fails with F06.
            ZipEntry manifestEntry = requiredEntry(apk,
                "assets/pt-release-integrity/manifest.json");
            ZipEntry signatureEntry = requiredEntry(apk,
                "assets/pt-release-integrity/manifest.sig");
            byte[] manifest = readBounded(apk, manifestEntry,
                MAX_MANIFEST_BYTES, false);
            byte[] signature = readBounded(apk, signatureEntry,
                MAX_SIGNATURE_BYTES, true);
            throwIfCancelled(session);
            // Any ABI, envelope or schema version mismatch, or nativeBegin returning anything but
            // 1, fails with the code mapped from nativeStatus.
            if (NativeBridge.nativeCAbiVersion() != IntegrityConfig.C_ABI
                || NativeBridge.nativeEnvelopeVersion() != IntegrityConfig.ENVELOPE_PROTOCOL
                || NativeBridge.nativeManifestSchemaVersion() != IntegrityConfig.MANIFEST_SCHEMA
                || NativeBridge.nativeBegin(manifest, signature,
                    getPackageName(), signerSha256(), currentAbi(),
                    "android-public",
                    "full",
                    "com.galmetec.apocalypsiswithfemboy.integrity.ReleaseIntegrityGateActivity",
                    "com.galmetec.apocalypsiswithfemboy.integrity.ProtectedPythonSDLActivity") != 1) {
                failSession(session, statusCode(false));
                // Leaving the labelled try closes the ZipFile and continues to the worker
                // teardown.
                break verification;
            }
            // Sorted once so members are registered in the same order whatever the zip directory
            // order is.
            List<Member> members = enumerateOnce(apk);
            List<Member> critical = new ArrayList<>();
            List<Member> background = new ArrayList<>();
            for (Member member : members) {
                throwIfCancelled(session);
                // A negative size means the zip did not record one; only stored and deflated
                // members are accepted, otherwise F05.
                long size = member.entry.getSize();
                if (size < 0 || (member.entry.getMethod() != ZipEntry.STORED
                    && member.entry.getMethod() != ZipEntry.DEFLATED)) {
                    failSession(session, "F05");
                    break verification;
                }
                member.classification = NativeBridge.nativeRegisterMember(
                    member.path, size, member.entry.getMethod(),
                    member.entry.isDirectory());
                // A zero classification is native rejection of the member.
                if (member.classification == 0) {
                    failSession(session, statusCode(false));
                    break verification;
                }
                if (member.classification == MEMBER_CRITICAL) critical.add(member);
                if (member.classification == MEMBER_BACKGROUND) background.add(member);
            }
            if (NativeBridge.nativeFinishMembership() != 1) {
                failSession(session, statusCode(false));
                break verification;
            }
            // Short-circuits in order: critical hashes, then nativeFinishCritical, then
            // nativeAuthorizeRuntime; the first failure skips the rest.
            if (!hashMembers(apk, critical, session)
                || NativeBridge.nativeFinishCritical() != 1
                || NativeBridge.nativeAuthorizeRuntime() != 1) {
                failSession(session, statusCode(false));
                break verification;
            }
            // outcome must be READY before dispatchOutcome reads it, or the dispatch returns
            // without posting.
            session.outcome = OUTCOME_READY;
            dispatchOutcome(session);
            // Hashing after the launch is dispatched runs at background priority.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // The runtime is already authorized; the background result does not change the outcome.
            if (hashMembers(apk, background, session)) {
                NativeBridge.nativeFinishBackground();
            }
        } catch (SessionCancelledException ignored) {
        } catch (Throwable ignored) {
            // If failSession itself throws, the teardown bookkeeping still runs before the error
            // propagates.
            try { failSession(session, "F06"); }
            catch (Throwable terminalUnavailable) {
                session.workerDone = true;
                WORKERS_COMPLETED.incrementAndGet();
                if (session.cancelRequested.get()) clearCancelledSession(session);
                throw terminalUnavailable;
            }
        }
        // workerDone must be set before clearCancelledSession, which returns early while the
        // worker is still running.
        session.workerDone = true;
        WORKERS_COMPLETED.incrementAndGet();
        if (session.cancelRequested.get()) clearCancelledSession(session);
    }

    /**
     * Copies each entry from a single pass over apk.entries() and sorts them with
     * UNSIGNED_PATH_ORDER.
     */
    private List<Member> enumerateOnce(ZipFile apk) {
        ArrayList<Member> members = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = apk.entries();
        while (entries.hasMoreElements()) members.add(new Member(entries.nextElement()));
        Collections.sort(members, UNSIGNED_PATH_ORDER);
        return members;
    }

    /**
     * Reuses one 1 MiB buffer but starts a fresh digest per member; returns false on the first
     * length mismatch or rejected digest, and throws on cancellation.
     */
    private boolean hashMembers(ZipFile apk, List<Member> members, GateSession session)
        throws Exception {
        byte[] buffer = new byte[1024 * 1024];
        for (Member member : members) {
            throwIfCancelled(session);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long size = 0;
            try (InputStream input = apk.getInputStream(member.entry)) {
                while (true) {
                    throwIfCancelled(session);
                    int read = input.read(buffer);
                    if (read < 0) break;
                    // A zero-length read adds nothing, so the loop reads again.
                    if (read == 0) continue;
                    digest.update(buffer, 0, read);
                    size += read;
                }
            }
            // The streamed byte count must equal the declared size; a member declared as 100 bytes
            // that yields 90 fails the check.
            if (size != member.entry.getSize()) return false;
            if (NativeBridge.nativeSubmitDigest(member.path, digest.digest(), size) != 1) {
                return false;
            }
        }
        return true;
    }

    private static void throwIfCancelled(GateSession session)
        throws SessionCancelledException {
        if (session.cancelRequested.get()) throw new SessionCancelledException();
    }

    /**
     * Proceeds only for the still-active session with a finished worker and a cancel request;
     * teardownClaimed lets one caller among runtimeClosed, the worker and recovery perform
     * teardown.
     */
    private static void clearCancelledSession(GateSession session) {
        synchronized (SESSION_LOCK) {
            if (activeSession != session || !session.workerDone
                || !session.cancelRequested.get()) {
                return;
            }
            if (!session.teardownClaimed.compareAndSet(false, true)) return;
        }
        // Skipped when failSession already completed the native abort.
        if (!session.nativeAbortComplete.get()) {
            try {
                NativeBridge.nativeAbort();
                session.nativeAbortComplete.set(true);
            } catch (Throwable terminalUnavailable) {
                // If the native abort throws, the whole process is killed instead of continuing in
                // an unknown native state.
                Process.killProcess(Process.myPid());
                return;
            }
        }
        ReleaseIntegrityGateActivity gate = null;
        long attachment = 0L;
        synchronized (SESSION_LOCK) {
            // Rechecked because the lock was released during the abort.
            if (activeSession != session) return;
            activeSession = null;
            // A restart happens only when no runtime is active and recovery was not opened for the
            // current attachment; recovery opened on attachment 5 sets the claim to 5, so no
            // restart while 5 is current.
            if (!RUNTIME_ACTIVE.get()) {
                gate = currentGate.get();
                attachment = currentAttachmentGeneration;
                if (session.recoveryAttachmentClaimed.get() == attachment) {
                    gate = null;
                }
            }
        }
        if (gate != null) {
            gate.restartAfterCancelledSession(session.generation, attachment);
        }
    }

    /**
     * Runs on the UI thread and re-attaches only if this instance is still current, bound to the
     * cancelled session and not finishing; activeSession is null by then, so a new session and
     * worker start.
     */
    private void restartAfterCancelledSession(long sessionGeneration,
            long attachmentGeneration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (SESSION_LOCK) {
                    if (currentGate.get() != ReleaseIntegrityGateActivity.this
                        || currentAttachmentGeneration != attachmentGeneration
                        || attachedSessionGeneration != sessionGeneration
                        || isFinishing()
                        || isDestroyed()) {
                        STALE_CALLBACKS_DROPPED.incrementAndGet();
                        return;
                    }
                }
                attachToProcessSession();
            }
        });
    }

    /**
     * Reads the outcome once so the posted callback carries the value seen here; a missing gate
     * leaves the outcome in the session for the next attach to replay.
     */
    private static void dispatchOutcome(GateSession session) {
        final int outcome = session.outcome;
        if (outcome == OUTCOME_RUNNING || session.cancelRequested.get()) return;
        ReleaseIntegrityGateActivity gate;
        final long attachment;
        synchronized (SESSION_LOCK) {
            if (activeSession != session) return;
            gate = currentGate.get();
            attachment = currentAttachmentGeneration;
        }
        if (gate == null) return;
        CALLBACKS_POSTED.incrementAndGet();
        gate.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gate.deliverOutcome(session, attachment, outcome);
            }
        });
    }

    /**
     * Every generation and lifecycle check must pass under the lock before any delivery counter
     * changes.
     */
    private void deliverOutcome(GateSession session, long attachment,
            int outcome) {
        synchronized (SESSION_LOCK) {
            if (activeSession != session
                || session.generation != attachedSessionGeneration
                || currentGate.get() != this
                || currentAttachmentGeneration != attachment
                || attachedCallbackGeneration != attachment
                || isFinishing()
                || isDestroyed()) {
                STALE_CALLBACKS_DROPPED.incrementAndGet();
                return;
            }
        }
        CALLBACKS_DELIVERED.incrementAndGet();
        // Drops the callback if the session's outcome changed after posting.
        if (outcome != session.outcome) {
            STALE_CALLBACKS_DROPPED.incrementAndGet();
            return;
        }
        if (outcome == OUTCOME_READY) {
            // launchClaimed allows one launch per session even if several READY callbacks arrive.
            if (!session.launchClaimed.compareAndSet(false, true)) {
                DUPLICATE_CALLBACKS_DROPPED.incrementAndGet();
                return;
            }
            launchProtectedRuntime(session);
        } else if (outcome == OUTCOME_FAILED) {
            showTerminalRecovery(session, session.supportCode);
        }
    }

    /**
     * Copies the launching intent's extras and data onto the runtime intent.
     */
    private void launchProtectedRuntime(GateSession session) {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(),
            "com.galmetec.apocalypsiswithfemboy.integrity.ProtectedPythonSDLActivity");
        Intent launch = getIntent();
        if (launch != null) {
            if (launch.getExtras() != null) intent.putExtras(launch.getExtras());
            intent.setData(launch.getData());
        }
        try {
            // Set before startActivity so a gate created during the launch forwards instead of
            // verifying; on failure it is reset and the session cancelled before recovery opens.
            RUNTIME_ACTIVE.set(true);
            startActivity(intent);
            finish();
        } catch (Throwable ignored) {
            RUNTIME_ACTIVE.set(false);
            session.cancelRequested.set(true);
            showTerminalRecovery(session, "F06");
        }
    }

    /**
     * The support code is stored before the abort, and an abort that throws overrides it with F06;
     * outcome becomes FAILED only afterwards so the dispatch sees the final code.
     */
    private static void failSession(GateSession session, String supportCode) {
        session.supportCode = supportCode;
        try {
            NativeBridge.nativeAbort();
            session.nativeAbortComplete.set(true);
        } catch (Throwable ignored) {
            session.supportCode = "F06";
        }
        session.outcome = OUTCOME_FAILED;
        dispatchOutcome(session);
    }

    /**
     * getAndSet returns the previous claim, so a second call for the same attachment counts as a
     * duplicate; the session is cancelled before recovery opens.
     */
    private void showTerminalRecovery(GateSession session, String supportCode) {
        if (session.recoveryAttachmentClaimed.getAndSet(
            attachedCallbackGeneration) == attachedCallbackGeneration) {
            DUPLICATE_CALLBACKS_DROPPED.incrementAndGet();
            return;
        }
        session.cancelRequested.set(true);
        try {
            ReleaseIntegrityRecoveryActivity.open(this, supportCode);
        } catch (Throwable terminalUnavailable) {
            try {
                session.supportCode = "F06";
            } finally {
                try { finishAndRemoveTask(); }
                catch (Throwable ignored) { try { finish(); } catch (Throwable ignored2) { } }
                try {
                    if (session.workerDone) clearCancelledSession(session);
                } catch (Throwable ignored) {
                }
                Process.killProcess(Process.myPid());
            }
            return;
        }
        try { finishAndRemoveTask(); }
        catch (Throwable ignored) { try { finish(); } catch (Throwable ignored2) { } }
        // If the worker is still running, its own tail performs teardown because cancelRequested
        // is now set.
        try { if (session.workerDone) clearCancelledSession(session); }
        catch (Throwable ignored) { Process.killProcess(Process.myPid()); }
    }

    /**
     * With forceGeneric false, nativeStatus values 3 through 7 map to F01 through F05; any other
     * value, or a throwing call, yields F06.
     */
    private String statusCode(boolean forceGeneric) {
        if (forceGeneric) return "F06";
        try {
            switch (NativeBridge.nativeStatus()) {
                case 3: return "F01";
                case 4: return "F02";
                case 5: return "F03";
                case 6: return "F04";
                case 7: return "F05";
                default: return "F06";
            }
        } catch (Throwable terminalUnavailable) {
            return "F06";
        }
    }

    /**
     * Directory entries are rejected just like missing ones.
     */
    private ZipEntry requiredEntry(ZipFile apk, String path) throws Exception {
        ZipEntry entry = apk.getEntry(path);
        if (entry == null || entry.isDirectory()) throw new Exception("missing package member");
        return entry;
    }

    /**
     * The declared size must be 1 to maximum, and exactly maximum when exactly is set; counting
     * during the read catches a stream longer than declared, and the final check catches a shorter
     * one.
     */
    private byte[] readBounded(ZipFile apk, ZipEntry entry, int maximum,
            boolean exactly) throws Exception {
        long declared = entry.getSize();
        if (declared <= 0 || declared > maximum
            || (exactly && declared != maximum)) {
            throw new Exception("invalid package member size");
        }
        // The cast cannot overflow because declared is at most maximum, an int.
        ByteArrayOutputStream output = new ByteArrayOutputStream((int) declared);
        byte[] buffer = new byte[64 * 1024];
        int total = 0;
        try (InputStream input = apk.getInputStream(entry)) {
            while (true) {
                int read = input.read(buffer);
                if (read < 0) break;
                if (read == 0) continue;
                total += read;
                if (total > maximum) throw new Exception("package member is unbounded");
                output.write(buffer, 0, read);
            }
        }
        byte[] result = output.toByteArray();
        if (result.length != declared || (exactly && result.length != maximum)) {
            throw new Exception("package member length changed");
        }
        return result;
    }

    /**
     * The first supported ABI is the device's most preferred one.
     */
    private String currentAbi() throws Exception {
        if (Build.SUPPORTED_ABIS == null || Build.SUPPORTED_ABIS.length == 0) {
            throw new Exception("unsupported ABI");
        }
        return Build.SUPPORTED_ABIS[0];
    }

    /**
     * Uses signingInfo's APK content signers on Android P and later, and the older signatures
     * field before that; exactly one signer is required, and its certificate bytes are hashed to a
     * 64-character lowercase hex string.
     */
    private String signerSha256() throws Exception {
        PackageManager packages = getPackageManager();
        Signature[] signers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = packages.getPackageInfo(getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo == null || info.signingInfo.getApkContentsSigners() == null) {
                throw new Exception("missing signer");
            }
            signers = info.signingInfo.getApkContentsSigners();
        } else {
            PackageInfo info = packages.getPackageInfo(getPackageName(),
                PackageManager.GET_SIGNATURES);
            signers = info.signatures;
        }
        if (signers == null || signers.length != 1) throw new Exception("ambiguous signer");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
        StringBuilder output = new StringBuilder(digest.length * 2);
        // Masking with 0xff makes negative bytes format as two hex digits.
        for (byte value : digest) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }
}
