package ru.zalnerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    Context ctx;
    File folder;
    UpdateStandIn server;

    @Before public void host() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Host.install(ctx);
        folder = new File(ctx.getCacheDir(), "stand-in");
        server = UpdateStandIn.start(folder);
    }

    @After public void down() { server.stop(); }

    /** Places an APK with the stand-in; the installed app is 1.0, versionCode 1 (the manifest). */
    File place(String channel, String version, long code, byte[] apk) throws Exception {
        File dir = new File(folder, channel);
        dir.mkdirs();
        Files.write(new File(dir, "update.properties").toPath(), ("versionCode=" + code + "\ncertificateSha256=" + "ab".repeat(32)
            + "\nnotes=Новое в " + version + "\n").getBytes(StandardCharsets.UTF_8));
        return Files.write(new File(dir, "ZalneRio-" + version + "-android.apk").toPath(), apk).toFile();
    }

    @Test public void checkFindsNewerBetaAndStableSameVersionAsNone() throws Exception {
        place("beta", "1.1", 2, new byte[] {1, 2, 3});
        place("stable", "1.0", 1, new byte[] {4, 5});
        AppUpdates beta = AppUpdates.check(ctx);
        assertEquals("1.1", beta.version);
        assertEquals("Новое в 1.1", beta.notes);
        assertTrue(AppUpdates.newer(ctx, beta));
        AppUpdates.prefs(ctx).edit().putString("channel", "stable").commit();
        AppUpdates stable = AppUpdates.check(ctx);
        assertEquals("1.0", stable.version);
        assertFalse(AppUpdates.newer(ctx, stable));
    }

    @Test public void downloadChecksSizeAndSha256ThenStopsAtPackageCheck() throws Exception {
        File apk = place("beta", "1.1", 2, "not really an apk".getBytes(StandardCharsets.UTF_8));
        AppUpdates update = AppUpdates.check(ctx);
        // Robolectric's package manager reads no package or signer from it: the code's own refusal.
        assertEquals("Пакет или подпись APK не совпадают с установленным приложением", failure(update));
        Files.write(apk.toPath(), "not really an APK".getBytes(StandardCharsets.UTF_8));
        assertEquals("SHA256 APK не совпадает", failure(update));
        Files.write(apk.toPath(), "longer than signed".getBytes(StandardCharsets.UTF_8));
        assertEquals("Размер APK не совпадает", failure(update));
        assertEquals(0, new File(ctx.getCacheDir(), "updates").list().length);
    }

    String failure(AppUpdates update) {
        try { update.download(ctx, new AtomicBoolean()); fail(); return null; } catch (Exception e) { return e.getMessage(); }
    }
}
