/*
 * Builds a release package on disk for each install and points the application at it. The package
 * is a zip holding the members in MEMBERS, an Ed25519-signed JSON manifest listing their sizes and
 * SHA-256 digests, and a signing certificate whose digest the manifest records. Each install makes
 * a new key pair and hands its public half to NativeBridge. Tests then start the gate through
 * launch, wait for its worker with awaitWorker, read started intents with next, and check the
 * support dialog with assertDialog.
 */
package com.galmetec.apocalypsiswithfemboy.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Looper;

import com.evnelix.releaseintegrity.android.IntegrityConfig;
import com.evnelix.releaseintegrity.android.NativeBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: builds a signed release package, installs it, and drives the gate. */
final class ReleasePackage {
    static final String SUPPORT_CODE = "pt.integrity.support_code";
    static final String REENTRY_ATTEMPT = "pt.integrity.reentry_attempt";
    /**
     * These are the package's signing certificate bytes. The manifest stores their SHA-256 and
     * install sets them as the package's signature, so the two agree.
     */
    private static final byte[] CERTIFICATE = "release certificate".getBytes(StandardCharsets.UTF_8);
    /**
     * Each row holds the path, the class and the untampered contents. Sizes and digests in the
     * manifest are always taken from these contents.
     */
    private static final String[][] MEMBERS = {
        {"assets/game/script.rpyc", "critical", "the story"},
        {"assets/game/theme.ogg", "background", "the music"},
    };

    private ReleasePackage() {
    }

    /** Installs a package signed by a key that the native bridge trusts. */
    static void install(String abi, boolean withManifest, String tamperedStory) throws Exception {
        install(abi, withManifest, tamperedStory, null);
    }

    static void install(String abi, boolean withManifest, String tamperedStory,
            String tamperedMusic) throws Exception {
        // A fresh key per install means a package signed earlier no longer verifies once a later
        // install replaces the key.
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        NativeBridge.usePublisherKeyForTests(keys.getPublic());
        JSONArray members = new JSONArray();
        for (String[] member : MEMBERS) {
            // The manifest describes the untampered members, so contents replaced in the zip below
            // make the package disagree with it. For example, "the story" is listed as 9 bytes.
            byte[] data = member[2].getBytes(StandardCharsets.UTF_8);
            members.put(new JSONObject().put("path", member[0]).put("size", data.length)
                    .put("sha256", sha256(data)).put("class", member[1]));
        }
        byte[] manifest = new JSONObject().put("schema", IntegrityConfig.MANIFEST_SCHEMA)
                .put("package", IntegrityConfig.PACKAGE_ID).put("signer_sha256", sha256(CERTIFICATE))
                .put("channel", IntegrityConfig.CHANNEL).put("edition", IntegrityConfig.EDITION)
                .put("gate_activity", IntegrityConfig.GATE_ACTIVITY)
                .put("runtime_activity", IntegrityConfig.RUNTIME_ACTIVITY)
                .put("abis", new JSONArray().put(abi)).put("members", members)
                .toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(keys.getPrivate());
        signature.update(manifest);
        File file = File.createTempFile("release", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // CERT.SF lies under META-INF/, which NativeBridge.nativeRegisterMember accepts as
            // registered without a digest.
            put(zip, "META-INF/CERT.SF", "signature file");
            put(zip, MEMBERS[0][0], tamperedStory == null ? MEMBERS[0][2] : tamperedStory);
            put(zip, MEMBERS[1][0], tamperedMusic == null ? MEMBERS[1][2] : tamperedMusic);
            // Without the manifest and signature members the package has nothing to verify, and
            // RefusalTest expects F06 for that.
            if (withManifest) {
                put(zip, IntegrityConfig.MANIFEST_MEMBER, manifest);
                put(zip, IntegrityConfig.SIGNATURE_MEMBER, signature.sign());
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // sourceDir is replaced with the temp zip, and the package's signing info with
        // CERTIFICATE. A gate reading the installed package therefore sees this zip and this
        // signer.
        app.getApplicationInfo().sourceDir = file.getPath();
        SigningInfo signer = new SigningInfo();
        shadowOf(signer).setSignatures(
                new android.content.pm.Signature[] {new android.content.pm.Signature(CERTIFICATE)});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signingInfo = signer;
    }

    static void install() throws Exception {
        install(Build.SUPPORTED_ABIS[0], true, null);
    }

    /** Starts the gate, lets its worker finish and runs what it posted to the UI thread. */
    static ActivityController<ReleaseIntegrityGateActivity> launch(Intent intent)
            throws InterruptedException {
        ActivityController<ReleaseIntegrityGateActivity> gate =
                Robolectric.buildActivity(ReleaseIntegrityGateActivity.class, intent).setup();
        awaitWorker();
        return gate;
    }

    /** Waits for the gate's worker, then runs what it posted to the UI thread. */
    static void awaitWorker() throws InterruptedException {
        // Polls every 10 ms, for at most 30000 ms or about 3000 rounds, until index 11 of the
        // gate's metrics is 0. On timeout it goes on without failing. Either way it idles the main
        // looper so that posted work runs.
        for (int waited = 0; ReleaseIntegrityGateActivity.lifecycleMetrics()[11] != 0
                && waited < 30000; waited += 10) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(IntegrityConfig.PACKAGE_ID, IntegrityConfig.GATE_ACTIVITY);
    }

    /** Installs a release, launches it and starts the runtime that the gate asked for. */
    static ActivityController<ProtectedPythonSDLActivity> launchRuntime() throws Exception {
        install();
        launch(launcher());
        return Robolectric.buildActivity(ProtectedPythonSDLActivity.class, next()).setup();
    }

    static Intent next() {
        // Takes a started intent off Robolectric's record of the application's starts, or gives
        // null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Asserts that the support dialog shows, can't be cancelled and tells the given text. */
    static AlertDialog assertDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Apocalypse with Femboy needs a quick repair", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(text));
        return dialog;
    }

    static void close(ActivityController<? extends Activity> activity) {
        // finish() comes before pause, stop and destroy, so the activity is already finishing
        // while they run, unlike with recreate().
        activity.get().finish();
        activity.pause().stop().destroy();
    }

    private static void put(ZipOutputStream zip, String path, Object data) throws Exception {
        zip.putNextEntry(new ZipEntry(path));
        // Strings are written as UTF-8; any other value must be a byte array.
        zip.write(data instanceof String
                ? ((String) data).getBytes(StandardCharsets.UTF_8) : (byte[]) data);
        zip.closeEntry();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
            // & 0xff turns a byte such as -1 into 255, printed as ff. Each byte therefore gives
            // exactly two lowercase digits, matching the lowercase digests NativeBridge compares.
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }
}
