// Stand-in for Google Play services (a sign-in service not served here): it grants every request at
// once with a fresh random access token, and remembers the tokens it issued until they are cleared,
// so that the Drive stand-in can accept those tokens alone.
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AuthorizationClient {
    private static final Set<String> ISSUED = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();

    AuthorizationClient() { }

    public static boolean issued(String token) { return ISSUED.contains(token); }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder("ya29.");
        for (byte b : bytes) token.append(String.format("%02x", b & 255));
        ISSUED.add(token.toString());
        List<String> scopes = new ArrayList<>();
        for (Scope scope : request.scopes) scopes.add(scope.getScopeUri());
        return Tasks.forResult(new AuthorizationResult(token.toString(), scopes));
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
        throw new IllegalStateException("The stand-in never asks for a confirmation");
    }

    public Task<Void> clearToken(ClearTokenRequest request) {
        ISSUED.remove(request.token);
        return Tasks.forResult(null);
    }
}
