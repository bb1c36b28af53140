/*
 * Requests read-only Google Drive authorization through Google Identity Services and checks what
 * was granted. request asks for the drive.readonly scope, and validate rejects a result with no
 * token, without that scope, or with any wider Drive scope. backgroundToken chains the two without
 * UI and fails when the user must act; invalidate clears a cached token.
 */
package ru.zalnerio.android;

import android.content.Context;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

final class DriveAuth {
    static Task<AuthorizationResult> request(Context context) {
        return request(context, false);
    }

    static Task<AuthorizationResult> request(Context context, boolean refresh) {
        AuthorizationRequest.Builder builder = AuthorizationRequest.builder()
            .setOptOutIncludingGrantedScopes(true)
            .setRequestedScopes(Collections.singletonList(
            new Scope("https://www.googleapis.com/auth/drive.readonly")));
        // Only the two-argument request with refresh true sets a prompt; the one-argument form
        // never does.
        if (refresh) builder.setPrompt(2);
        return Identity.getAuthorizationClient(context).authorize(builder.build());
    }

    static void validate(AuthorizationResult result) throws IOException {
        if (result.getAccessToken() == null
            || !result.getGrantedScopes().contains("https://www.googleapis.com/auth/drive.readonly"))
            throw new IOException("Право чтения Google Drive не предоставлено");
        // Rejects any granted Drive scope except drive.readonly and drive.metadata.readonly, so
        // drive.file also fails; scopes without the drive prefix pass.
        for (String scope : result.getGrantedScopes())
            if (scope.startsWith("https://www.googleapis.com/auth/drive")
                && !scope.equals("https://www.googleapis.com/auth/drive.readonly")
                && !scope.equals("https://www.googleapis.com/auth/drive.metadata.readonly"))
                throw new IOException("Google вернул лишние права Диска. Получение остановлено; Windows-доступ не отозван.");
    }

    static void invalidate(Context context, String token) {
        // Errors are swallowed, and the returned Task isn't awaited, so clearing may finish after
        // this returns.
        try {
            Identity.getAuthorizationClient(context).clearToken(
                ClearTokenRequest.builder().setToken(token).build());
        }
        catch (Exception ignored) {
        }
    }

    static String backgroundToken(Context context) throws Exception {
        // Blocks for up to 60 s; Tasks.await throws on timeout and when called on the main thread.
        AuthorizationResult result = Tasks.await(request(context), 60, TimeUnit.SECONDS);
        if (result.hasResolution())
            throw new IOException("Требуется подтверждение Google. Откройте настройки и подключитесь снова.");
        validate(result);
        return result.getAccessToken();
    }
}
