/*
 * Starts OutboxActivity on a fresh install under Robolectric, after Host.install prepares the
 * application. It then drains the main looper so posted work runs, collects every text in the
 * window through AppRunner.text, and checks that the hint about connecting Google appears.
 */
package ru.zalnerio.android;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OutboxActivityTest {
    @Before public void host() { Host.install(RuntimeEnvironment.getApplication()); }

    @Test public void emptyInstallShowsHint() {
        OutboxActivity activity = Robolectric.buildActivity(OutboxActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        String screen = AppRunner.text(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Подключите Google и получите проверенную копию."));
    }
}
