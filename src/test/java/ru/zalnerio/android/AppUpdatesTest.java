/*
 * Tests how the app checks for an update and downloads it, against a local update server kept in a
 * cache folder. Each test writes a channel's update.properties, then calls AppUpdates.check and
 * download on the result. One test reads the versions returned by the default channel and by the
 * stable channel. The other follows one update through a signer mismatch, a good download and two
 * kinds of tampered file.
 */
package ru.zalnerio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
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

    /**
     * The server is started over the same cache folder before each test and stopped after it.
     */
    @Before public void host() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Host.install(ctx);
        folder = new File(ctx.getCacheDir(), "stand-in");
        server = UpdateStandIn.start(folder);
    }

    @After public void down() { server.stop(); }

    /** Describes a package to the stand-in, which builds and signs it on the next check; the installed app is 1.0, versionCode 1 (the manifest). */
    File place(String channel, String version, long code, String signer) throws Exception {
        File dir = new File(folder, channel);
        dir.mkdirs();
        Files.write(new File(dir, "update.properties").toPath(), ("version=" + version + "\nversionCode=" + code + "\nsigner=" + signer
            + "\nnotes=Новое в " + version + "\n").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "ZalneRio-" + version + "-android.apk");
        // Any file from an earlier call is removed, so the returned path names only what the next
        // check builds.
        apk.delete();
        return apk;
    }

    @Test public void checkFindsNewerBetaAndStableSameVersionAsNone() throws Exception {
        // Beta carries versionCode 2, above the installed 1, so it counts as newer; stable's 1
        // equals it and does not.
        place("beta", "1.1", 2, "release");
        place("stable", "1.0", 1, "release");
        // The first check finds beta before any channel is set, so beta is the channel used when
        // none is stored.
        AppUpdates beta = AppUpdates.check(ctx);
        assertEquals("1.1", beta.version);
        assertEquals("Новое в 1.1", beta.notes);
        assertTrue(AppUpdates.newer(ctx, beta));
        AppUpdates.prefs(ctx).edit().putString("channel", "stable").commit();
        AppUpdates stable = AppUpdates.check(ctx);
        assertEquals("1.0", stable.version);
        assertFalse(AppUpdates.newer(ctx, stable));
    }

    @Test public void downloadChecksSizeSha256PackageAndSigner() throws Exception {
        File apk = place("beta", "1.1", 2, "other");
        // The mismatch with signer "other" surfaces only when download is called, not at check.
        assertEquals("Пакет или подпись APK не совпадают с установленным приложением", failure(AppUpdates.check(ctx)));
        place("beta", "1.1", 2, "release");
        AppUpdates update = AppUpdates.check(ctx);
        File downloaded = update.download(ctx, new AtomicBoolean());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded.toPath()));
        byte[] changed = Files.readAllBytes(apk.toPath());
        // Flipping one bit keeps the length, so the size check passes and the SHA256 check is the
        // one that fails.
        changed[0] ^= 1;
        Files.write(apk.toPath(), changed);
        assertEquals("SHA256 APK не совпадает", failure(update));
        // One extra byte changes the length, which the size check reports.
        Files.write(apk.toPath(), Arrays.copyOf(changed, changed.length + 1));
        assertEquals("Размер APK не совпадает", failure(update));
        // Both failed downloads leave nothing behind: only the one good file remains in the
        // updates folder.
        assertArrayEquals(new String[] {downloaded.getName()}, new File(ctx.getCacheDir(), "updates").list());
    }

    String failure(AppUpdates update) {
        // fail() throws an AssertionError, which is not an Exception, so a download that succeeds
        // escapes the catch and fails the test.
        try { update.download(ctx, new AtomicBoolean()); fail(); return null; } catch (Exception e) { return e.getMessage(); }
    }
}
