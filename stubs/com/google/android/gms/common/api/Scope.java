// Stand-in for Google Play services' Scope: an OAuth scope name, accepted and ignored by the local stand-ins.
package com.google.android.gms.common.api;

public final class Scope {
    /**
     * The URI is dropped here, while the real Scope keeps it.
     */
    public Scope(String scopeUri) {
    }
}
