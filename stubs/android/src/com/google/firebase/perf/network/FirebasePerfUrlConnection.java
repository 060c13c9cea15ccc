/*
 * Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection (firebase-perf).
 * Why: only firebase-perf 22.0.5 is served, which drags in newer AndroidX/Kotlin than this build
 * uses. Performance monitoring is analytics only, so the connection is passed through unchanged.
 * Written from the caller utils/DataHandler.kt (createBitmapFromUrl).
 */
package com.google.firebase.perf.network;

import java.net.URLConnection;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() { }

    /** Returns the given connection itself (no timing is recorded). */
    public static URLConnection instrument(URLConnection connection) { return connection; }
}
