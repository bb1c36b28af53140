/*
 * Runs DrivePull against DriveStandIn serving a folder that WindowsStandIn fills with a library
 * locked by the exchange password. Each test writes a Drive config through connect(), gets an
 * access token through DriveAuth, runs a pull and reads the result back through a WindowsMirror
 * from DrivePull.mirror. The cases are a first pull followed by a pull that downloads only the
 * added card, the scheduled DriveReceiveJob doing the same pull, and a wrong password that fails
 * with AEADBadTagException and receives nothing. Setup runs in order: Host.install, then the
 * Store, then the library is written before any test connects.
 */
package ru.zalnerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.AEADBadTagException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DrivePullTest {
    /**
     * PASSWORD is written into the library by library() and stored by connect(PASSWORD); any other
     * password in the config makes the pull fail. PNG is sent as the base64 body of the first
     * card's image/png file, which titles() reports as "+1".
     */
    static final String PASSWORD = "обмен-пароль-2026", PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    Context c; Store s; File folder; DriveStandIn drive;

    @Before public void host() throws Exception {
        c = RuntimeEnvironment.getApplication(); Host.install(c); s = new Store(c);
        // The permission id given to DriveStandIn is the same one connect() hashes with
        // DriveConfig.accountHash, so the stored accountHash and the Drive account agree.
        folder = Files.createTempDirectory("drive").toFile(); drive = DriveStandIn.start(folder, "perm-7", "reader@example.com");
        // The first library carries a catalog with one folder and one tag, and titles() asserts
        // that both reached the mirror after each pull.
        WindowsStandIn.write(library().put("catalog", new JSONArray().put(new JSONObject().put("Kind", "folder").put("Name", "Дом")).put(new JSONObject().put("Kind", "tag").put("Name", "важное"))), folder);
    }
    /**
     * Runs after every test, including failing ones, so each test starts with a new server and
     * store.
     */
    @After public void stop() { drive.stop(); s.close(); }

    /** The Windows library: two cards, one with an image, and any more cards given. */
    static JSONObject library(JSONObject... more) throws Exception {
        // The first card has a folder, a tag and one attached file. The second card has only a
        // title and text.
        JSONArray cards = new JSONArray().put(new JSONObject().put("Title", "Список покупок").put("Text", "хлеб").put("Folder", "Дом").put("Tags", new JSONArray().put("важное"))
                .put("Files", new JSONArray().put(new JSONObject().put("name", "dot.png").put("mime", "image/png").put("base64", PNG)))).put(new JSONObject().put("Title", "Пароль Wi-Fi").put("Text", "12345"));
        for (JSONObject card : more) cards.put(card);
        return new JSONObject().put("password", PASSWORD).put("cards", cards);
    }
    /** What the connect step writes. */
    JSONObject connect(String password) throws Exception {
        // Every call stores a new random connectionId, with auto switched on and the account label
        // from the Drive account.
        JSONObject config = new JSONObject().put("connected", true).put("connectionId", UUID.randomUUID().toString()).put("auto", true).put("accountHash", DriveConfig.accountHash("perm-7"))
                .put("accountLabel", "reader@example.com").put("folder", drive.folderId()).put("password", password);
        DriveConfig.write(c, s, config); return config;
    }
    /**
     * Waits up to 60 seconds for the authorization task and validates the result before its token
     * is used.
     */
    String token() throws Exception { AuthorizationResult granted = Tasks.await(DriveAuth.request(c, true), 60, TimeUnit.SECONDS); DriveAuth.validate(granted); return granted.getAccessToken(); }
    List<String> titles(JSONObject config) throws Exception {
        // Each title gets " +N" appended, where N is the number of Files on the card. The mirror
        // is closed in finally, even when a catalog assertion fails.
        WindowsMirror m = DrivePull.mirror(c, s, config); List<String> out = new ArrayList<>();
        try { JSONArray cards = m.current(() -> false); for (int i = 0; i < cards.length(); i++) out.add(cards.getJSONObject(i).getString("Title") + (cards.getJSONObject(i).has("Files") ? " +" + cards.getJSONObject(i).getJSONArray("Files").length() : ""));
            WindowsCatalog catalog = m.catalog(); assertTrue(catalog.folders.containsKey("Дом")); assertTrue(catalog.tags.containsKey("важное")); } finally { m.close(); }
        // The list is sorted so the expected strings do not depend on the order the mirror returns
        // cards in.
        java.util.Collections.sort(out); return out;
    }

    @Test public void pullReceivesCardsThenOnlyTheChange() throws Exception {
        JSONObject config = connect(PASSWORD);
        // The first pull over the two-card library returns 2, the number of cards received.
        assertEquals(2, DrivePull.run(c, s, config, token(), () -> { }));
        assertEquals("[Пароль Wi-Fi, Список покупок +1]", titles(config).toString());
        // The library is rewritten with a third card. The next pull returns 1, and the status
        // records lastSyncMode "changes" with one changed and one downloaded, so the two unchanged
        // cards are not downloaded again.
        WindowsStandIn.write(library(new JSONObject().put("Title", "Новая").put("Text", "после")), folder);
        assertEquals(1, DrivePull.run(c, s, config, token(), () -> { }));
        JSONObject status = DriveConfig.read(c, s);
        assertEquals("changes 1 1", status.getString("lastSyncMode") + " " + status.getInt("lastChanged") + " " + status.getInt("lastDownloaded"));
        assertEquals("[Новая, Пароль Wi-Fi, Список покупок +1]", titles(config).toString());
    }

    @Test public void scheduledJobPulls() throws Exception {
        JSONObject config = connect(PASSWORD);
        DriveReceiveJob.schedule(c, true);
        JobInfo job = ((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(DriveReceiveJob.ID);
        assertEquals(DriveReceiveJob.class.getName(), job.getService().getClassName());
        DriveReceiveJob service = Robolectric.buildService(DriveReceiveJob.class).create().get();
        // JobParameters is built by hand from the pending job's id and extras. Returning true from
        // onStartJob means the work goes on after the call returns.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, null, null, null)));
        // Polls every 50 ms, for up to 60 seconds, until the service reports the job finished.
        for (long end = System.currentTimeMillis() + 60000; !Shadows.shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end; ) Thread.sleep(50);
        // The stored lastError is the assertion message, so if the job asks to be rescheduled the
        // failure shows why.
        assertTrue(Shadows.shadowOf(service).getIsJobFinished()); assertFalse(DriveConfig.read(c, s).optString("lastError"), Shadows.shadowOf(service).getIsRescheduleNeeded());
        assertEquals("[Пароль Wi-Fi, Список покупок +1]", titles(config).toString());
    }

    @Test public void wrongPasswordReceivesNothing() throws Exception {
        JSONObject config = connect("чужой-пароль-обмена");
        // The library was locked with PASSWORD, so opening it with the config's different password
        // fails authentication.
        assertThrows(AEADBadTagException.class, () -> DrivePull.run(c, s, config, token(), () -> { }));
        // After the failed pull the mirror holds no cards.
        WindowsMirror m = DrivePull.mirror(c, s, config); try { assertEquals(0, m.current(() -> false).length()); } finally { m.close(); }
    }
}
