/*
 * Holds the fixed identifiers, native library names, manifest member paths, protocol and schema
 * numbers, and activity names used by the integrity checks as constants in a class that cannot be
 * instantiated. In the shown code, GATE_ACTIVITY is the value the recovery activity launches when
 * it re-enters the gate.
 */
package com.evnelix.releaseintegrity.android;

public final class IntegrityConfig {
    public static final String PACKAGE_ID = "com.galmetec.apocalypsiswithfemboy";
    public static final String PRODUCT_ID = "pout-honey.apocalypsis-with-femboy";
    public static final String EDITION = "full";
    public static final String CHANNEL = "android-public";
    public static final String NATIVE_LIBRARY = "release_integrity";
    /**
     * The basename is the short name wrapped in the lib prefix and .so suffix, which is the file
     * System.loadLibrary maps a short name to, so changing one requires changing the other.
     */
    public static final String NATIVE_LIBRARY_BASENAME = "librelease_integrity.so";
    public static final String NATIVE_BUNDLE_VERSION = "1.6.4";
    public static final String NATIVE_PROTOCOL_SHA256 = "10aa25e26b0c3e2b4c810a068d9493936b6a21b9920ec8d22d90cedf01df444a";
    public static final int C_ABI = 4;

    public static final String SIGNATURE_MEMBER =
            "assets/pt-release-integrity/manifest.sig";
    public static final String MANIFEST_MEMBER =
            "assets/pt-release-integrity/manifest.json";
    public static final int MANIFEST_SCHEMA = 2;

    public static final int ENVELOPE_PROTOCOL = 2;
    public static final int OVERLAY_PROTOCOL = 1;

    /**
     * The recovery activity passes GATE_ACTIVITY to Intent.setClassName, so a renamed gate class
     * is not caught at compile time and only fails when launched.
     */
    public static final String GATE_ACTIVITY =
            "com.galmetec.apocalypsiswithfemboy.integrity"
                    + ".ReleaseIntegrityGateActivity";

    public static final String RUNTIME_ACTIVITY =
            "com.galmetec.apocalypsiswithfemboy.integrity"
                    + ".ProtectedPythonSDLActivity";

    public static final String RECOVERY_ACTIVITY =
            "com.galmetec.apocalypsiswithfemboy.integrity"
                    + ".ReleaseIntegrityRecoveryActivity";

    public static final String RECOVERY_PROCESS =
            ":pt_integrity_recovery";

    private IntegrityConfig() {
    }
}
