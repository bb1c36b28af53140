package ru.zalnerio.android;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutboxActivityTest {
    @Before public void host() { Host.install(RuntimeEnvironment.getApplication()); }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    @Test public void emptyInstallShowsHint() {
        OutboxActivity activity = Robolectric.buildActivity(OutboxActivity.class).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        String screen = text(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Подключите Google и получите проверенную копию."));
    }
}
