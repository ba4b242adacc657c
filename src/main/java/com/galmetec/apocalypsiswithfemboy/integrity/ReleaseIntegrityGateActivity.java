/*
 * Checks the installed APK against a signed manifest on a worker thread, then either starts the
 * protected runtime activity or shows a recovery screen. One process-wide GateSession, guarded by
 * SESSION_LOCK, is shared by every gate instance. onCreate attaches to that session, and the first
 * attachment starts the worker. The worker passes the manifest, signature, signer digest and ABI
 * to native code, registers every zip entry in unsigned path order, hashes critical members, then
 * publishes an outcome. Outcomes reach the UI via dispatchOutcome and deliverOutcome, which drop
 * callbacks whose session or attachment generation has moved on; background members are hashed
 * after launch.
 */
package com.galmetec.apocalypsiswithfemboy.integrity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import com.evnelix.releaseintegrity.android.IntegrityConfig;
import com.evnelix.releaseintegrity.android.NativeBridge;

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

/**
 * A gate instance may be recreated or replaced while the worker runs, so all cross-thread
 * coordination lives in static fields rather than in the instance.
 */
@SuppressWarnings("deprecation")
public final class ReleaseIntegrityGateActivity extends Activity {
    /**
     * Values of GateSession.outcome; the worker moves it from RUNNING to READY or FAILED, and
     * READY can later become FAILED if background hashing fails.
     */
    private static final int OUTCOME_RUNNING = 0;
    private static final int OUTCOME_READY = 1;
    private static final int OUTCOME_FAILED = 2;
    /**
     * Classifications returned by nativeRegisterMember: critical members are hashed before launch,
     * background members after, and any other non-zero value is registered but never hashed.
     */
    private static final int MEMBER_CRITICAL = 1;
    private static final int MEMBER_BACKGROUND = 2;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes; a larger manifest entry is rejected before it is read.
     */
    private static final int MAX_MANIFEST_BYTES = 16 * 1024 * 1024;
    /**
     * readBounded is called with mustBeExact for the signature, so its entry must be exactly 64
     * bytes.
     */
    private static final int MAX_SIGNATURE_BYTES = 64;
    /**
     * Set just before the runtime activity is started; while it is true, a new gate forwards to
     * the runtime instead of verifying again.
     */
    private static final AtomicBoolean RUNTIME_ACTIVE = new AtomicBoolean(false);
    /**
     * Guards activeSession, currentGate and currentAttachmentGeneration, and the per-instance
     * attached generations whenever they are compared.
     */
    private static final Object SESSION_LOCK = new Object();
    /**
     * Both sequences pre-increment, so real generations start at 1 and 0 means "no session" or "no
     * attachment".
     */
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
     * Compares UTF-8 bytes as unsigned 0..255, so a byte of 0xC3 (195) sorts after 'z' (122)
     * instead of as -61; when one path is a prefix of the other, the shorter one comes first, so
     * "a" precedes "ab".
     */
    private static final Comparator<Member> UNSIGNED_PATH_ORDER = new Comparator<Member>() {
        public int compare(Member left, Member right) {
            int shared = Math.min(left.path.length, right.path.length);
            for (int index = 0; index < shared; index++) {
                int difference = (left.path[index] & 0xff) - (right.path[index] & 0xff);
                if (difference != 0) return difference;
            }
            return left.path.length - right.path.length;
        }
    };
    /**
     * The session every gate attaches to; it is null between teardown and the next attach.
     */
    private static GateSession activeSession;
    private static WeakReference<ReleaseIntegrityGateActivity> currentGate = new WeakReference<ReleaseIntegrityGateActivity>(null);
    /**
     * Bumped on every attach, so callbacks captured for an earlier attachment no longer match and
     * are counted as stale.
     */
    private static long currentAttachmentGeneration;
    private long attachedSessionGeneration;
    private long attachedCallbackGeneration;

    /**
     * If the runtime is already running, this gate only reorders it to the front and closes,
     * leaving the session untouched.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (RUNTIME_ACTIVE.get()) {
            bringRuntimeForward();
            finish();
            return;
        }
        attachToProcessSession();
    }

    /**
     * Clears the runtime flag and cancels the active session. If the worker has already finished,
     * teardown runs here; otherwise the worker's finally block runs it.
     */
    static void runtimeClosed() {
        RUNTIME_ACTIVE.set(false);
        GateSession retired;
        synchronized (SESSION_LOCK) {
            retired = activeSession;
            if (retired != null) retired.cancelRequested.set(true);
        }
        if (retired != null && retired.workerDone) clearCancelledSession(retired);
    }

    /**
     * Array positions match lifecycleMetricNames one to one; the leading 1 is the "version" entry.
     * The snapshot is taken under the lock so the session fields agree with each other.
     */
    public static long[] lifecycleMetrics() {
        synchronized (SESSION_LOCK) {
            long sessionGeneration = activeSession == null ? 0L : activeSession.generation;
            GateSession current = activeSession;
            long workerAlive = current == null || current.workerDone ? 0L : 1L;
            return new long[] {
                1L,
                SESSIONS_STARTED.get(), WORKERS_STARTED.get(), WORKERS_COMPLETED.get(),
                CALLBACKS_POSTED.get(), CALLBACKS_DELIVERED.get(),
                STALE_CALLBACKS_DROPPED.get(), DUPLICATE_CALLBACKS_DROPPED.get(),
                ACTIVITY_ATTACHMENTS.get(), sessionGeneration,
                currentAttachmentGeneration, workerAlive,
                RUNTIME_ACTIVE.get() ? 1L : 0L
            };
        }
    }

    /**
     * Keep this order in step with the array built by lifecycleMetrics.
     */
    public static String[] lifecycleMetricNames() {
        return new String[] {
            "version", "sessions_started", "workers_started", "workers_completed",
            "callbacks_posted", "callbacks_delivered", "stale_callbacks_dropped",
            "duplicate_callbacks_dropped", "activity_attachments",
            "current_session_generation", "current_attachment_generation",
            "worker_alive", "runtime_active"
        };
    }

    /**
     * Reuses the existing session or creates one; either way this instance becomes the current
     * gate with a fresh attachment generation.
     */
    private void attachToProcessSession() {
        GateSession session;
        boolean startedByThisActivity = false;
        synchronized (SESSION_LOCK) {
            if (activeSession == null) {
                activeSession = new GateSession(SESSION_SEQUENCE.incrementAndGet());
                startedByThisActivity = true;
                SESSIONS_STARTED.incrementAndGet();
            }
            session = activeSession;
            currentGate = new WeakReference<ReleaseIntegrityGateActivity>(this);
            currentAttachmentGeneration = ATTACHMENT_SEQUENCE.incrementAndGet();
            attachedSessionGeneration = session.generation;
            attachedCallbackGeneration = currentAttachmentGeneration;
            ACTIVITY_ATTACHMENTS.incrementAndGet();
        }
        // The worker is started outside the lock; only the instance that created the session
        // starts one.
        if (startedByThisActivity) startWorker(session);
        // A gate recreated after the worker has already finished picks up the READY or FAILED
        // outcome here, because the worker's own dispatch may have reached an older instance.
        if (!session.cancelRequested.get()) dispatchOutcome(session);
    }

    /**
     * Uses a non-daemon thread. If creating or starting it throws, the session is marked done
     * first, so a later teardown is not blocked, and then failed with F06.
     */
    private void startWorker(final GateSession session) {
        try {
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    verifyAndLaunch(session);
                }
            }, "pt-package-reader");
            worker.setDaemon(false);
            session.worker = worker;
            worker.start();
            WORKERS_STARTED.incrementAndGet();
        } catch (Throwable error) {
            session.workerDone = true;
            failSession(session, "F06");
        }
    }

    /**
     * Clears the current gate only if this instance still holds the latest attachment to the
     * latest session; a newer instance's registration is left alone.
     */
    @Override protected void onDestroy() {
        synchronized (SESSION_LOCK) {
            if (currentGate.get() == this
                && attachedSessionGeneration == (activeSession == null ? 0L : activeSession.generation)
                && attachedCallbackGeneration == currentAttachmentGeneration) {
                currentGate.clear();
            }
        }
        super.onDestroy();
    }

    /**
     * Reorder-to-front plus single-top resurfaces the existing runtime activity rather than
     * stacking another one.
     */
    private void bringRuntimeForward() {
        Intent runtime = new Intent();
        runtime.setClassName(getPackageName(), "com.galmetec.apocalypsiswithfemboy.integrity.ProtectedPythonSDLActivity");
        runtime.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(runtime);
    }

    /**
     * Runs on the worker thread. Any failure path calls failSession, and the finally block always
     * marks the worker done so cancelled sessions can be torn down.
     */
    private void verifyAndLaunch(GateSession session) {
        // Try-with-resources closes the APK on every exit, including cancellation.
        try (ZipFile apk = new ZipFile(getApplicationInfo().sourceDir)) {
            throwIfCancelled(session);
            ZipEntry manifestEntry = requiredEntry(apk, "assets/pt-release-integrity/manifest.json");
            ZipEntry signatureEntry = requiredEntry(apk, "assets/pt-release-integrity/manifest.sig");
            byte[] manifest = readBounded(apk, manifestEntry, MAX_MANIFEST_BYTES, false);
            byte[] signature = readBounded(apk, signatureEntry, MAX_SIGNATURE_BYTES, true);
            throwIfCancelled(session);
            // Any mismatch between native and Java protocol versions fails the session before
            // native verification begins.
            if (NativeBridge.nativeCAbiVersion() != IntegrityConfig.C_ABI
                || NativeBridge.nativeEnvelopeVersion() != IntegrityConfig.ENVELOPE_PROTOCOL
                || NativeBridge.nativeManifestSchemaVersion() != IntegrityConfig.MANIFEST_SCHEMA) {
                failSession(session, statusCode(false)); return;
            }
            // Native code receives the manifest, its signature, the package name, the signer
            // digest, the ABI and both activity names; any result other than 1 counts as
            // rejection.
            if (NativeBridge.nativeBegin(
                manifest, signature, getPackageName(), signerSha256(), currentAbi(),
                "android-public", "full",
                "com.galmetec.apocalypsiswithfemboy.integrity.ReleaseIntegrityGateActivity",
                "com.galmetec.apocalypsiswithfemboy.integrity.ProtectedPythonSDLActivity"
            ) != 1) { failSession(session, statusCode(false)); return; }

            List<Member> members = enumerateOnce(apk);
            List<Member> critical = new ArrayList<Member>();
            List<Member> background = new ArrayList<Member>();
            for (Member member : members) {
                throwIfCancelled(session);
                long size = member.entry.getSize();
                // A negative size means the central directory gives no size; that case, or any
                // method other than stored or deflated, fails with F05.
                if (size < 0L || (member.entry.getMethod() != ZipEntry.STORED
                    && member.entry.getMethod() != ZipEntry.DEFLATED)) {
                    failSession(session, "F05"); return;
                }
                member.classification = NativeBridge.nativeRegisterMember(
                    member.path, size, member.entry.getMethod(), member.entry.isDirectory()
                );
                // Classification 0 is a native rejection; registration continues only while every
                // member is accepted.
                if (member.classification == 0) { failSession(session, statusCode(false)); return; }
                if (member.classification == MEMBER_CRITICAL) critical.add(member);
                if (member.classification == MEMBER_BACKGROUND) background.add(member);
            }
            if (NativeBridge.nativeFinishMembership() != 1) { failSession(session, statusCode(false)); return; }
            // Critical members must be hashed and confirmed before the runtime is authorised, and
            // the short-circuit keeps that order.
            if (!hashMembers(apk, critical, session)
                || NativeBridge.nativeFinishCritical() != 1
                || NativeBridge.nativeAuthorizeRuntime() != 1) { failSession(session, statusCode(false)); return; }
            // The outcome is set before dispatch because dispatchOutcome reads session.outcome and
            // ignores RUNNING.
            session.outcome = OUTCOME_READY;
            dispatchOutcome(session);

            // The remaining members are hashed at background priority once
            // the runtime launch has been dispatched.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            if (!hashMembers(apk, background, session)
                || NativeBridge.nativeFinishBackground() != 1) {
                failSession(session, statusCode(false));
                // Once the runtime has launched no gate is left to show the failure, so recovery
                // opens from here.
                if (session.launchClaimed.get()) {
                    ReleaseIntegrityRecoveryActivity.open(getApplicationContext(), session.supportCode);
                }
            }
        } catch (SessionCancelledException cancelled) {
            // Completion and teardown are handled below.
        } catch (Throwable error) {
            // Covers missing or mis-sized package members, signer or ABI lookup errors and native
            // exceptions, all reported as F06.
            failSession(session, "F06");
        } finally {
            session.workerDone = true;
            WORKERS_COMPLETED.incrementAndGet();
            // If cancellation arrived while the worker ran, this is the teardown point that waits
            // for workerDone.
            if (session.cancelRequested.get()) clearCancelledSession(session);
        }
    }

    /**
     * Reads the central directory once and sorts it, so entries reach the native side in a fixed
     * byte order.
     */
    private List<Member> enumerateOnce(ZipFile apk) {
        ArrayList<Member> members = new ArrayList<Member>();
        Enumeration<? extends ZipEntry> entries = apk.entries();
        while (entries.hasMoreElements()) members.add(new Member(entries.nextElement()));
        Collections.sort(members, UNSIGNED_PATH_ORDER);
        return members;
    }

    /**
     * Reuses one 1 MiB buffer and creates a fresh digest for each member. Returns false on the
     * first mismatch, and cancellation is checked between reads.
     */
    private boolean hashMembers(ZipFile apk, List<Member> members, GateSession session)
        throws Exception {
        byte[] buffer = new byte[1024 * 1024];
        for (Member member : members) {
            throwIfCancelled(session);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long bytes = 0L;
            try (InputStream input = apk.getInputStream(member.entry)) {
                while (true) {
                    throwIfCancelled(session);
                    int read = input.read(buffer);
                    if (read < 0) break;
                    if (read == 0) continue;
                    digest.update(buffer, 0, read);
                    bytes += read;
                }
            }
            // The streamed length must equal the declared size; for example, an entry declaring 10
            // bytes that yields 9 fails before its digest is submitted.
            if (bytes != member.entry.getSize()
                || NativeBridge.nativeSubmitDigest(member.path, digest.digest(), bytes) != 1) {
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
     * Tears down only a session that is still active, has a finished worker and was cancelled;
     * teardownClaimed lets only one caller proceed.
     */
    private static void clearCancelledSession(GateSession session) {
        synchronized (SESSION_LOCK) {
            if (activeSession != session || !session.workerDone
                || !session.cancelRequested.get()) return;
            if (!session.teardownClaimed.compareAndSet(false, true)) return;
        }
        // Skipped when failSession already aborted native state successfully.
        if (!session.nativeAbortComplete.get()) {
            try {
                NativeBridge.nativeAbort();
                session.nativeAbortComplete.set(true);
            } catch (Throwable abortError) {
                // Native state could not be torn down; terminate the process.
                Process.killProcess(Process.myPid());
                return;
            }
        }
        ReleaseIntegrityGateActivity replacement = null;
        long replacementGeneration = 0L;
        synchronized (SESSION_LOCK) {
            // Rechecked because the lock was released during the native abort.
            if (activeSession != session) return;
            activeSession = null;
            if (!RUNTIME_ACTIVE.get()) {
                ReleaseIntegrityGateActivity candidate = currentGate.get();
                long attachment = currentAttachmentGeneration;
                // A replacement session is started only if no runtime is active and the current
                // attachment has not already shown terminal recovery.
                if (session.recoveryAttachmentClaimed.get() != attachment) {
                    replacement = candidate;
                    replacementGeneration = attachment;
                }
            }
        }
        if (replacement != null) {
            replacement.restartAfterCancelledSession(session.generation, replacementGeneration);
        }
    }

    /**
     * Posts to the UI thread and restarts only if this instance is still the current gate, on the
     * same attachment, attached to the cancelled session and not finishing.
     */
    private void restartAfterCancelledSession(
        final long cancelledSessionGeneration,
        final long attachmentGeneration
    ) {
        runOnUiThread(new Runnable() { public void run() {
            synchronized (SESSION_LOCK) {
                if (currentGate.get() != ReleaseIntegrityGateActivity.this
                    || currentAttachmentGeneration != attachmentGeneration
                    || attachedSessionGeneration != cancelledSessionGeneration
                    || isFinishing() || isDestroyed()) {
                    STALE_CALLBACKS_DROPPED.incrementAndGet();
                    return;
                }
            }
            // Start a fresh session for this still-current Activity.
            attachToProcessSession();
        } });
    }

    /**
     * Reads the outcome once so the posted callback carries a fixed value. If no gate is attached,
     * nothing is posted, and the next attach dispatches instead.
     */
    private static void dispatchOutcome(final GateSession session) {
        final int outcome = session.outcome;
        if (outcome == OUTCOME_RUNNING || session.cancelRequested.get()) return;
        final ReleaseIntegrityGateActivity gate;
        final long generation;
        synchronized (SESSION_LOCK) {
            if (activeSession != session) return;
            gate = currentGate.get();
            generation = currentAttachmentGeneration;
        }
        if (gate == null) return;
        CALLBACKS_POSTED.incrementAndGet();
        gate.runOnUiThread(new Runnable() { public void run() {
            gate.deliverOutcome(session, generation, outcome);
        } });
    }

    /**
     * Revalidates on the UI thread, since the session, attachment or activity state can change
     * between posting and running.
     */
    private void deliverOutcome(GateSession session, long generation, int outcome) {
        synchronized (SESSION_LOCK) {
            if (activeSession != session || session.generation != attachedSessionGeneration
                || currentGate.get() != this || currentAttachmentGeneration != generation
                || attachedCallbackGeneration != generation
                || isFinishing() || isDestroyed()) {
                STALE_CALLBACKS_DROPPED.incrementAndGet();
                return;
            }
        }
        CALLBACKS_DELIVERED.incrementAndGet();
        // The session may have moved from READY to FAILED after posting; the older callback is
        // then dropped in favour of the newer one.
        if (outcome != session.outcome) {
            STALE_CALLBACKS_DROPPED.incrementAndGet();
            return;
        }
        if (outcome == OUTCOME_READY) {
            // launchClaimed makes sure a session launches the runtime at most once, even across
            // several attachments.
            if (!session.launchClaimed.compareAndSet(false, true)) {
                DUPLICATE_CALLBACKS_DROPPED.incrementAndGet();
                return;
            }
            launchProtectedRuntime(session);
            return;
        }
        if (outcome == OUTCOME_FAILED) showTerminalRecovery(session, session.supportCode);
    }

    /**
     * Forwards the gate's launch extras and data to the runtime activity.
     */
    private void launchProtectedRuntime(final GateSession session) {
        Intent runtime = new Intent();
        runtime.setClassName(getPackageName(), "com.galmetec.apocalypsiswithfemboy.integrity.ProtectedPythonSDLActivity");
        Intent origin = getIntent();
        if (origin != null) {
            if (origin.getExtras() != null) runtime.putExtras(origin.getExtras());
            runtime.setData(origin.getData());
        }
        try {
            // Set before startActivity so a gate created during the launch forwards instead of
            // verifying again; if the start fails, the flag is cleared and the session is
            // cancelled.
            RUNTIME_ACTIVE.set(true);
            startActivity(runtime);
            finish();
        } catch (Throwable error) {
            RUNTIME_ACTIVE.set(false);
            session.cancelRequested.set(true);
            showTerminalRecovery(session, "F06");
        }
    }

    /**
     * Sets the support code first, replaces it with F06 if the native abort throws, then publishes
     * FAILED.
     */
    private static void failSession(GateSession session, String code) {
        session.supportCode = code;
        try {
            NativeBridge.nativeAbort();
            session.nativeAbortComplete.set(true);
        } catch (Throwable abortError) {
            session.supportCode = "F06";
        }
        session.outcome = OUTCOME_FAILED;
        dispatchOutcome(session);
    }

    /**
     * getAndSet on the attachment generation makes a second call for the same attachment count as
     * a duplicate.
     */
    private void showTerminalRecovery(GateSession session, String code) {
        long previous = session.recoveryAttachmentClaimed
            .getAndSet(attachedCallbackGeneration);
        if (previous == attachedCallbackGeneration) {
            DUPLICATE_CALLBACKS_DROPPED.incrementAndGet();
            return;
        }
        // Cancelling first keeps further dispatches from reaching this session while the gate
        // closes.
        session.cancelRequested.set(true);
        boolean recoveryOpened = false;
        try {
            ReleaseIntegrityRecoveryActivity.open(this, code);
            recoveryOpened = true;
        } catch (Throwable uiError) {
            session.supportCode = "F06";
        } finally {
            try {
                // Falls back to finish if removing the task throws.
                finishAndRemoveTask();
            } catch (Throwable taskError) {
                try { finish(); } catch (Throwable ignored) {}
            }
            try {
                // Tears down now if the worker has finished; otherwise the worker's finally block
                // does it.
                if (session.workerDone) clearCancelledSession(session);
            } catch (Throwable cleanupError) {
                recoveryOpened = false;
            }
            // Without a recovery screen or a clean teardown the process is terminated.
            if (!recoveryOpened) Process.killProcess(Process.myPid());
        }
    }

    /**
     * Maps native status 3 to 7 onto F01 to F05; anything else, or an exception, gives F06.
     */
    private String statusCode(boolean internal) {
        if (internal) return "F06";
        try {
            int status = NativeBridge.nativeStatus();
            if (status == 3) return "F01";
            if (status == 4) return "F02";
            if (status == 5) return "F03";
            if (status == 6) return "F04";
            if (status == 7) return "F05";
            return "F06";
        } catch (Throwable error) { return "F06"; }
    }

    /**
     * A missing entry, or one that is a directory, throws and so ends in the F06 path.
     */
    private ZipEntry requiredEntry(ZipFile apk, String name) throws Exception {
        ZipEntry entry = apk.getEntry(name);
        if (entry == null || entry.isDirectory()) throw new Exception("missing package member");
        return entry;
    }

    /**
     * Rejects unknown, zero or over-limit sizes before reading; with mustBeExact, a 63- or 65-byte
     * signature is refused.
     */
    private byte[] readBounded(
        ZipFile apk, ZipEntry entry, int limit, boolean mustBeExact
    ) throws Exception {
        long size = entry.getSize();
        if (size <= 0L || size > limit || (mustBeExact && size != limit)) {
            throw new Exception("invalid package member size");
        }
        // The cast cannot overflow because size is already at most limit, which is an int.
        ByteArrayOutputStream output = new ByteArrayOutputStream((int)size);
        byte[] buffer = new byte[64 * 1024];
        int total = 0;
        try (InputStream input = apk.getInputStream(entry)) {
            while (true) {
                int read = input.read(buffer);
                if (read < 0) break;
                if (read == 0) continue;
                total += read;
                // Stops reading past the limit even if the stream yields more bytes than the entry
                // declares.
                if (total > limit) throw new Exception("package member is unbounded");
                output.write(buffer, 0, read);
            }
        }
        byte[] result = output.toByteArray();
        // The number of bytes actually read must equal the declared size.
        if (result.length != size || (mustBeExact && result.length != limit)) {
            throw new Exception("package member length changed");
        }
        return result;
    }

    /**
     * Uses the device's most preferred ABI, which is the first entry.
     */
    private String currentAbi() throws Exception {
        if (Build.SUPPORTED_ABIS == null || Build.SUPPORTED_ABIS.length == 0) {
            throw new Exception("unsupported ABI");
        }
        return Build.SUPPORTED_ABIS[0];
    }

    /**
     * From Android P onward it reads the APK contents signers, and before that the legacy
     * signatures. Exactly one signer is required, and the result is 64 lower-case hex characters.
     */
    private String signerSha256() throws Exception {
        PackageManager manager = getPackageManager();
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = manager.getPackageInfo(
                getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES
            );
            if (info.signingInfo == null || info.signingInfo.getApkContentsSigners() == null) {
                throw new Exception("missing signer");
            }
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length != 1) throw new Exception("ambiguous signer");
        byte[] certificate = signatures[0].toByteArray();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    private static final class SessionCancelledException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Per-session state shared between the worker thread and UI-thread callbacks.
     */
    private static final class GateSession {
        final long generation;
        Thread worker;
        /**
         * Volatile because the worker writes it and the UI thread reads it when deciding whether
         * teardown may proceed.
         */
        volatile boolean workerDone;
        final AtomicBoolean cancelRequested = new AtomicBoolean(false);
        // Only one callback may launch the runtime for this session.
        final AtomicBoolean launchClaimed = new AtomicBoolean(false);
        // Only one caller may claim teardown of this session.
        final AtomicBoolean teardownClaimed = new AtomicBoolean(false);
        // Set once the native abort has completed for this session.
        final AtomicBoolean nativeAbortComplete = new AtomicBoolean(false);
        // Attachment generation that has already shown terminal recovery.
        final AtomicLong recoveryAttachmentClaimed = new AtomicLong(0L);
        /**
         * Volatile so that callbacks on other threads see the worker's latest outcome.
         */
        volatile int outcome = OUTCOME_RUNNING;
        /**
         * Defaults to F06 until failSession records a code.
         */
        volatile String supportCode = "F06";

        GateSession(long generation) { this.generation = generation; }
    }

    /**
     * Pairs a zip entry with its UTF-8 name bytes, used both for sorting and for native
     * registration.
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
}
