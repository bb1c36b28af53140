// Stand-in for Google Play services (a sign-in service not served here): only what the app calls.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class AuthorizationRequest {
    final List<Scope> scopes;

    private AuthorizationRequest(List<Scope> scopes) { this.scopes = scopes; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final List<Scope> scopes = new ArrayList<>();

        public Builder setRequestedScopes(List<Scope> requested) { scopes.clear(); scopes.addAll(requested); return this; }

        /**
         * The flag is ignored in this stub, while the Play services builder records it in the
         * request.
         */
        public Builder setOptOutIncludingGrantedScopes(boolean optOut) { return this; }

        public Builder setPrompt(int prompt) { return this; }

        public AuthorizationRequest build() { return new AuthorizationRequest(new ArrayList<>(scopes)); }
    }
}
