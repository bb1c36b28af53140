// Stand-in for Google Play services (a sign-in service not served here): a granted result, never a prompt.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import java.util.List;

public final class AuthorizationResult {
    private final String token;
    private final List<String> scopes;

    AuthorizationResult(String token, List<String> scopes) { this.token = token; this.scopes = scopes; }

    public String getAccessToken() { return token; }

    public List<String> getGrantedScopes() { return scopes; }

    public boolean hasResolution() { return false; }

    public PendingIntent getPendingIntent() { return null; }
}
