/*
 * Checks that a device registration refresh refused by the UpdateStandIn service ends as an
 * IOException with the message "HTTP 403". It then checks that the failure was recorded, so a
 * later DeviceControl.state call reports it as lastError and description() still treats the device
 * as unregistered.
 */
package ru.zalnerio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    @Before public void host() { Host.install(RuntimeEnvironment.getApplication()); }

    @Test public void refreshIsRefusedAndLandsInLastError() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Store store = new Store(ctx);
        // The service is stopped in the finally block, so it stops whether refresh throws as
        // expected or fail() runs.
        UpdateStandIn server = UpdateStandIn.start(ctx.getCacheDir());
        try {
            // distribution.json verifies against the release key, so the request reaches the service.
            DeviceControl.refresh(ctx, store, true);
            // Reached only if refresh returns normally; the expected path is the IOException
            // caught below.
            fail();
        } catch (IOException refused) {
            assertEquals("HTTP 403", refused.getMessage());
        } finally { server.stop(); }
        // The state is read after the service has stopped, so the lastError check passes only if
        // the failed refresh already stored the error.
        JSONObject state = DeviceControl.state(ctx, store);
        assertEquals("Служба устройства недоступна или ответ не прошёл проверку. Повторите позже; локальные данные сохранены.", state.getString("lastError"));
        assertEquals("Устройство ещё не зарегистрировано на сервере.", DeviceControl.description(state));
    }
}
