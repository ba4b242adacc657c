package com.evnelix.releaseintegrity.android;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;

/**
 * Stand-in for the binding of the native library release_integrity (IntegrityConfig.NATIVE_LIBRARY,
 * bundle 1.6.4), which can't be had here. It does the library's work in Java, once per process:
 * it checks the manifest's Ed25519 signature, compares the manifest with the installed package,
 * registers and hashes its members in order, and grants one runtime admission.
 *
 * The real library holds the publisher's key. This one holds none and makes none, so every
 * signature check fails (F01) until a test hands it a public key through usePublisherKeyForTests.
 */
public final class NativeBridge {
    private static final int STATUS_OUT_OF_ORDER = 2;
    private static final int STATUS_NOT_AUTHENTIC = 3;
    private static final int STATUS_IDENTITY = 4;
    private static final int STATUS_CONTENTS = 5;
    private static final int STATUS_ABI = 6;
    private static final int STATUS_UNSUPPORTED = 7;

    private static final int CRITICAL = 1;
    private static final int BACKGROUND = 2;
    private static final int REGISTERED_ONLY = 3;

    private static final int REGISTERING = 0;
    private static final int HASHING_CRITICAL = 1;
    private static final int CRITICAL_DONE = 2;
    private static final int AUTHORIZED = 3;

    private static PublicKey publisherKey;
    private static Map<String, Member> members;
    private static Set<String> registeredOnly;
    private static int stage;
    private static boolean admission;
    private static int status;

    private NativeBridge() {
    }

    /** Only tests call this: without a key no manifest is authentic. */
    public static synchronized void usePublisherKeyForTests(PublicKey key) {
        publisherKey = key;
    }

    public static int nativeCAbiVersion() {
        return IntegrityConfig.C_ABI;
    }

    public static int nativeEnvelopeVersion() {
        return IntegrityConfig.ENVELOPE_PROTOCOL;
    }

    public static int nativeManifestSchemaVersion() {
        return IntegrityConfig.MANIFEST_SCHEMA;
    }

    public static synchronized int nativeBegin(byte[] manifest, byte[] signature,
            String packageName, String signerSha256, String abi, String channel, String edition,
            String gateActivity, String runtimeActivity) {
        if (members != null) return fail(STATUS_OUT_OF_ORDER);
        status = 0;
        admission = false;
        JSONObject json;
        Map<String, Member> listed = new LinkedHashMap<>();
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publisherKey);
            verifier.update(manifest);
            if (!verifier.verify(signature)) return fail(STATUS_NOT_AUTHENTIC);
            json = new JSONObject(new String(manifest, StandardCharsets.UTF_8));
            if (json.getInt("schema") != IntegrityConfig.MANIFEST_SCHEMA) {
                return fail(STATUS_NOT_AUTHENTIC);
            }
            JSONArray entries = json.getJSONArray("members");
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                String kind = entry.getString("class");
                Member member = new Member(entry.getLong("size"),
                        entry.getString("sha256").toLowerCase(Locale.ROOT),
                        "critical".equals(kind) ? CRITICAL : "background".equals(kind) ? BACKGROUND : 0);
                if (member.kind == 0 || listed.put(entry.getString("path"), member) != null) {
                    return fail(STATUS_NOT_AUTHENTIC);
                }
            }
        } catch (Exception notAuthentic) {
            return fail(STATUS_NOT_AUTHENTIC);
        }
        if (!json.optString("package").equals(packageName)
                || !json.optString("signer_sha256").equals(signerSha256)
                || !json.optString("channel").equals(channel)
                || !json.optString("edition").equals(edition)
                || !json.optString("gate_activity").equals(gateActivity)
                || !json.optString("runtime_activity").equals(runtimeActivity)) {
            return fail(STATUS_IDENTITY);
        }
        JSONArray abis = json.optJSONArray("abis");
        boolean abiListed = false;
        for (int index = 0; abis != null && index < abis.length(); index++) {
            abiListed |= abis.optString(index).equals(abi);
        }
        if (!abiListed) return fail(STATUS_ABI);
        members = listed;
        registeredOnly = new HashSet<>();
        stage = REGISTERING;
        return 1;
    }

    /** Answers 1 (critical), 2 (background), 3 (registered, never hashed) or 0 (refused). */
    public static synchronized int nativeRegisterMember(byte[] path, long size, int method,
            boolean directory) {
        if (members == null || stage != REGISTERING) return fail(STATUS_OUT_OF_ORDER);
        if (directory || (method != ZipEntry.STORED && method != ZipEntry.DEFLATED)) {
            return fail(STATUS_UNSUPPORTED);
        }
        String name = new String(path, StandardCharsets.UTF_8);
        Member member = members.get(name);
        if (member != null) {
            if (member.registered || member.size != size) return fail(STATUS_CONTENTS);
            member.registered = true;
            return member.kind;
        }
        boolean unhashed = name.equals(IntegrityConfig.MANIFEST_MEMBER)
                || name.equals(IntegrityConfig.SIGNATURE_MEMBER) || name.startsWith("META-INF/");
        if (!unhashed || !registeredOnly.add(name)) return fail(STATUS_CONTENTS);
        return REGISTERED_ONLY;
    }

    public static synchronized int nativeFinishMembership() {
        if (members == null || stage != REGISTERING) return fail(STATUS_OUT_OF_ORDER);
        for (Member member : members.values()) {
            if (!member.registered) return fail(STATUS_CONTENTS);
        }
        stage = HASHING_CRITICAL;
        return 1;
    }

    public static synchronized int nativeSubmitDigest(byte[] path, byte[] sha256, long size) {
        if (members == null || stage == REGISTERING) return fail(STATUS_OUT_OF_ORDER);
        Member member = members.get(new String(path, StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte value : sha256) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        if (member == null || member.accepted || member.size != size
                || !member.sha256.equals(hex.toString())) {
            return fail(STATUS_CONTENTS);
        }
        member.accepted = true;
        return 1;
    }

    public static synchronized int nativeFinishCritical() {
        if (members == null || stage != HASHING_CRITICAL) return fail(STATUS_OUT_OF_ORDER);
        if (!allAccepted(CRITICAL)) return fail(STATUS_CONTENTS);
        stage = CRITICAL_DONE;
        return 1;
    }

    public static synchronized int nativeAuthorizeRuntime() {
        if (members == null || stage != CRITICAL_DONE) return fail(STATUS_OUT_OF_ORDER);
        stage = AUTHORIZED;
        admission = true;
        return 1;
    }

    public static synchronized int nativeFinishBackground() {
        if (members == null || stage != AUTHORIZED) return fail(STATUS_OUT_OF_ORDER);
        return allAccepted(BACKGROUND) ? 1 : fail(STATUS_CONTENTS);
    }

    /** Spends the one admission that authorization granted: 1 once, then 0. */
    public static synchronized int nativeConsumeAdmission() {
        if (!admission) return fail(STATUS_IDENTITY);
        admission = false;
        return 1;
    }

    public static synchronized void nativeAbort() {
        members = null;
        registeredOnly = null;
        admission = false;
    }

    public static synchronized int nativeStatus() {
        return status;
    }

    private static boolean allAccepted(int kind) {
        for (Member member : members.values()) {
            if (member.kind == kind && !member.accepted) return false;
        }
        return true;
    }

    private static int fail(int failure) {
        status = failure;
        return 0;
    }

    private static final class Member {
        final long size;
        final String sha256;
        final int kind;
        boolean registered;
        boolean accepted;

        Member(long size, String sha256, int kind) {
            this.size = size;
            this.sha256 = sha256;
            this.kind = kind;
        }
    }
}
