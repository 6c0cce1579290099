package com.quavevel.sealedprefs;

public final class ApiContract {
    /** JSON names of the key request, in the index order keyRequestFromPreferences fills them. */
    public static final String[] KEY_REQUEST_FIELDS = {
        "package", "version", "challenge", "expires_at", "session",
        "rooted", "fingerprint", "model", "android_id", "receipt"
    };

    private ApiContract() {}
}
