package ru.zalnerio.android;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void host() { Host.install(RuntimeEnvironment.getApplication()); }

    /** Lets the worker thread finish and the posted results run. */
    static void settle() {
        for (int i = 0; i < 200; i++) { ShadowLooper.idleMainLooper(); try { Thread.sleep(20); } catch (InterruptedException e) { return; } }
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    @Test public void localNotesAreListed() throws Exception {
        Store store = new Store(RuntimeEnvironment.getApplication());
        store.save(Store.fresh().put("Title", "Первая"));
        store.close();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        String screen = text(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Первая") && screen.contains("Записей: 1"));
    }
}
