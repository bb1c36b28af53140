// Host side, not product code: the start command. `mvn -q -B test -Dtest=AppRunner -Dsteps=<file>
// [-Dactivity=<Activity> '-Dextras=key=value;key2=value2']` starts the app in Robolectric the way a
// phone does (the manifest's launcher intent, or the named activity with string extras), follows
// the activities it starts, holds document requests until a `pick` step answers them, and plays
// the steps of the file, printing the screen after each. Its name is no *Test, so a plain
// `mvn test` leaves it out. Tests may drive it too: new AppRunner(), then step(...) and screen().
package ru.zalnerio.android;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.window.WindowOnBackInvokedDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppRunner {
    /** An activity on the back stack, or (controller null) a document request waiting for `pick`. */
    private static final class Frame {
        final ActivityController<? extends Activity> controller; final Intent intent; final int code;
        Frame(ActivityController<? extends Activity> controller, Intent intent, int code) { this.controller = controller; this.intent = intent; this.code = code; }
    }

    private final List<Frame> stack = new ArrayList<>();
    private int toasts;

    @Test public void run() throws Exception {
        String steps = System.getProperty("steps");
        if (steps == null) throw new IllegalArgumentException("Name a step file: -Dsteps=<file>");
        Host.install(RuntimeEnvironment.getApplication());
        String name = System.getProperty("activity", "");
        List<String> lines = new ArrayList<>();
        String extras = System.getProperty("extras", "");
        lines.add(name.isEmpty() ? "launch" : "start " + name + (extras.isEmpty() ? "" : " " + extras));
        for (String line : Files.readAllLines(new File(steps).toPath())) if (!line.isBlank() && !line.trim().startsWith("#")) lines.add(line.stripLeading().startsWith("clip ") ? line.stripLeading() : line.trim());
        for (int number = 0; number < lines.size(); number++) {
            System.out.println("== " + (number == 0 ? "" : "step " + number + ": ") + lines.get(number) + " ==");
            try {
                if (number == 0 && !name.isEmpty()) { start(name, extras.isEmpty() ? new String[0] : extras.split(";")); settle(false); }
                else step(lines.get(number));
            }
            catch (Throwable failed) { System.out.println("!! " + failed); throw failed; }
            finally { System.out.print(screen()); }
        }
    }

    /** Plays one step line; new steps are added to this switch. */
    public void step(String line) throws Exception {
        String word = line.split("\\s+", 2)[0], rest = line.substring(word.length()).trim();
        switch (word) {
            case "launch": open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()), -1); break;
            case "start": { String[] parts = rest.split("\\s+"); start(parts[0], Arrays.copyOfRange(parts, 1, parts.length)); break; }
            case "tap": case "long": touch(rest, word.equals("long")); break;
            case "type": type(rest.contains("=") ? rest.substring(0, rest.indexOf('=')).trim() : "", rest.contains("=") ? rest.substring(rest.indexOf('=') + 1).trim() : rest); break;
            case "back": back(); break;
            case "pick": pick(rest.split("\\s+")); break;
            case "wait": settle(true); break;
            case "shot": shot(new File(rest)); break;
            case "windows": { String[] parts = rest.split("\\s+"); WindowsStandIn.write(new JSONObject(new String(Files.readAllBytes(new File(parts[0]).toPath()), StandardCharsets.UTF_8)), new File(parts[1])); break; }
            case "drive": { String[] parts = rest.split("\\s+"); System.out.println("Drive folder id: " + DriveStandIn.start(new File(parts[0]), parts[1], parts[2]).folderId()); break; }
            case "updates": UpdateStandIn.start(new File(rest)); break;
            case "read": read(Uri.parse(rest)); break;
            case "job": job(); break;
            case "jobs": for (JobInfo job : ((JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
                System.out.println("Job " + job.getId() + ": every " + job.getIntervalMillis() / 60000 + " min, network " + (job.getNetworkType() == JobInfo.NETWORK_TYPE_UNMETERED ? "unmetered" : job.getNetworkType() == JobInfo.NETWORK_TYPE_ANY ? "any" : job.getNetworkType())); break;
            case "clip": RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("text", line.length() > word.length() ? line.substring(word.length() + 1) : "")); break;
            case "recreate": require(); top().controller.recreate(); break;
            default: throw new IllegalArgumentException("Unknown step: " + line);
        }
        settle(false);
    }

    /** Runs each job the app has scheduled once, as the system would when its conditions hold, and waits for it. */
    private void job() throws Exception {
        for (JobInfo job : ((JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            JobService service = (JobService) Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
            System.out.println("Job " + job.getId() + " started: " + service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, null, null, null)));
            for (long end = System.currentTimeMillis() + 300_000; !shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end; ) Thread.sleep(50);
            System.out.println("Job " + job.getId() + " finished, retry asked: " + shadowOf(service).getIsRescheduleNeeded());
        }
    }

    /** Reads a content Uri through the app's ContentResolver (the app's own provider answers), as the app it was sent to would. */
    private static void read(Uri uri) throws Exception {
        byte[] bytes;
        try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) { bytes = input.readAllBytes(); }
        System.out.println("Read " + uri + ": " + bytes.length + " bytes, SHA-256 " + SignedProtocol.hash(bytes));
    }

    /** Starts an activity of the app by its simple name, with string extras key=value. */
    private void start(String name, String[] extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity(name.contains(".") ? name : "ru.zalnerio.android." + name));
        for (String extra : extras) intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        open(intent, -1);
    }

    private static Class<? extends Activity> activity(String name) {
        try { return Class.forName(name).asSubclass(Activity.class); }
        catch (ClassNotFoundException missing) { throw new IllegalStateException(name + " is not in the build; start another one: -Dactivity=OutboxActivity"); }
    }

    private Frame top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1); }

    /** The activity on top (below a pending document request), or null once the app has closed. */
    public Activity activity() {
        for (int i = stack.size() - 1; i >= 0; i--) if (stack.get(i).controller != null) return stack.get(i).controller.get();
        return null;
    }

    private Activity require() {
        if (top() == null || top().controller == null) throw new AssertionError(top() == null ? "The app has closed" : "A document request waits: pick <file> or back");
        return activity();
    }

    /** Shows an activity the app (or a step) started, or holds a document request; other intents are only reported. */
    private void open(Intent intent, int code) {
        String action = String.valueOf(intent.getAction());
        boolean document = action.equals(Intent.ACTION_OPEN_DOCUMENT) || action.equals(Intent.ACTION_CREATE_DOCUMENT);
        if (intent.getComponent() == null && !document) {
            System.out.println("(started for another app, not followed: action " + action + ", uri " + intent.getData() + ", type " + intent.getType()
                    + ", read grant " + ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 ? "yes" : "no") + ")");
            return;
        }
        Frame below = top();
        if (below != null && below.controller != null) below.controller.pause();
        stack.add(new Frame(document ? null : Robolectric.buildActivity(activity(intent.getComponent().getClassName()), intent).setup(), intent, code));
        if (below != null && below.controller != null) below.controller.stop().saveInstanceState(new Bundle());
    }

    /** Removes a finished frame; if it was on top, the one below comes back and gets the result. */
    private void close(Frame frame, int result, Intent data) {
        boolean onTop = frame == top();
        if (onTop && frame.controller != null) frame.controller.pause();
        stack.remove(frame);
        Frame below = top();
        if (onTop && below != null && below.controller != null) {
            below.controller.restart();
            if (frame.code >= 0) shadowOf(below.controller.get()).callOnActivityResult(frame.code, result, data);
            below.controller.resume();
        }
        if (frame.controller != null) (onTop ? frame.controller.stop() : frame.controller).destroy();
    }

    /** Follows started and finished activities; true when something changed. */
    private boolean follow() {
        Activity current = activity();
        if (current == null) return false;
        ShadowActivity.IntentForResult next = shadowOf(current).getNextStartedActivityForResult();
        if (next != null) { open(next.intent, next.requestCode); return true; }
        for (Frame frame : stack) {
            if (frame.controller != null && frame.controller.get().isFinishing()) {
                ShadowActivity finished = shadowOf(frame.controller.get());
                close(frame, finished.getResultCode(), finished.getResultIntent());
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper and follows activities; with untilIdle, until the app's worker threads and the looper stay quiet
     *  (for some 10 checks: on a loaded machine a worker woken for a new task can still show getTask for tens of milliseconds). */
    private void settle(boolean untilIdle) throws InterruptedException {
        long end = System.currentTimeMillis() + 300_000;
        for (int quiet = 0; quiet < 10; ) {
            shadowMainLooper().idleFor(Duration.ofMillis(50));
            boolean moved = follow();
            if (!untilIdle) { if (moved) continue; return; }
            quiet = moved || busy() ? 0 : quiet + 1;
            if (System.currentTimeMillis() > end) throw new AssertionError("Background work still runs after 5 minutes");
            Thread.sleep(20);
        }
    }

    /** True while the main looper has work due or some executor thread runs a task. */
    private static boolean busy() {
        if (!shadowMainLooper().isIdle()) return true;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String frames = Arrays.toString(thread.getValue());
            if (thread.getKey() != Thread.currentThread() && frames.contains("ThreadPoolExecutor.runWorker") && !frames.contains("ThreadPoolExecutor.getTask")) return true;
        }
        return false;
    }

    /** The activity's windows, bottom first: its own, then its dialogs and popups. */
    public static List<View> windows(Activity activity) {
        List<View> out = new ArrayList<>();
        for (ViewRootImpl root : WindowManagerGlobal.getInstance().getRootViews(activity.getWindow().getAttributes().token))
            if (root.getView() != null && root.getView().isShown()) out.add(root.getView());
        // The activity's own window lies under its dialogs even when one was shown before it.
        if (out.remove(activity.getWindow().getDecorView())) out.add(0, activity.getWindow().getDecorView());
        return out;
    }

    private View window() {
        List<View> windows = windows(require());
        if (windows.isEmpty()) throw new AssertionError("No window is shown");
        return windows.get(windows.size() - 1);
    }

    /** The visible texts under a view, one a line: [button], [x] check box, ✎ hint: field. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out, true);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out, boolean shown) {
        if (shown && !view.isShown()) return;
        if (view instanceof TextView) {
            TextView field = (TextView) view;
            String value = field.getText().toString();
            if (view instanceof EditText) out.append("✎ ").append(field.getHint()).append(": ")
                    .append(field.getTransformationMethod() instanceof PasswordTransformationMethod ? "•".repeat(value.length()) : value).append('\n');
            else if (!value.isEmpty()) out.append(view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + value
                    : view instanceof Button ? "[" + value + "]" + (view.isEnabled() ? "" : " (off)") : value).append('\n');
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, shown);
    }

    /** What the phone shows: the top activity's windows and the toasts since the last call. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Frame top = top();
        if (top == null) out.append("-- the app has closed --\n");
        else if (top.controller == null) out.append("-- document request ").append(top.intent.getAction())
                .append(top.intent.hasExtra(Intent.EXTRA_TITLE) ? " " + top.intent.getStringExtra(Intent.EXTRA_TITLE) : "").append(": pick <file> or back --\n");
        else for (View root : windows(top.controller.get())) {
            int type = ((WindowManager.LayoutParams) root.getLayoutParams()).type;
            out.append("-- ").append(root == top.controller.get().getWindow().getDecorView() ? top.controller.get().getClass().getSimpleName()
                    : type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW ? "popup" : "dialog").append(" --\n").append(text(root));
        }
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) out.append("-- toast: ").append((Object) ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text")).append('\n');
        return out.toString();
    }

    /** A view or list row in the top window whose text equals, or else contains, the given text. */
    private void touch(String text, boolean hold) {
        View root = window();
        for (boolean exact : new boolean[] {true, false}) {
            Object[] hit = find(root, text, exact, hold);
            if (hit == null) continue;
            if (hit.length == 3) {
                AdapterView<?> list = (AdapterView<?>) hit[0]; View row = (View) hit[1]; int position = (Integer) hit[2];
                long id = list.getAdapter().getItemId(position);
                if (!hold) list.performItemClick(row, position, id);
                else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
                return;
            }
            View target = (View) hit[0];
            if (!target.isEnabled()) System.out.println("(" + text + " is off: nothing happens)");
            else if (hold) target.performLongClick();
            else target.performClick();
            return;
        }
        throw new AssertionError("Nothing to " + (hold ? "long-click" : "tap") + " on the screen: " + text);
    }

    /** The view itself or the nearest ancestor that takes the click. */
    private static View target(View view, boolean hold) {
        while (view != null && !(hold ? view.isLongClickable() : view.isClickable())) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    /** {view to click} or {list, row, position}, searched in drawing order; list rows out of sight included. */
    private static Object[] find(View view, String text, boolean exact, boolean hold) {
        if (!view.isShown()) return null;
        if (view instanceof AdapterView && !(view instanceof AbsSpinner)) {
            AdapterView<?> list = (AdapterView<?>) view; Adapter adapter = list.getAdapter();
            for (int position = 0; adapter != null && position < adapter.getCount(); position++) {
                int child = position - list.getFirstVisiblePosition();
                View row = child >= 0 && child < list.getChildCount() ? list.getChildAt(child) : adapter.getView(position, null, list);
                StringBuilder out = new StringBuilder();
                collect(row, out, false);
                if (matches(out.toString().trim(), text, exact)) return new Object[] {list, row, position};
            }
            return null;
        }
        if ((view instanceof TextView && matches(((TextView) view).getText().toString(), text, exact)
                || view.getContentDescription() != null && matches(view.getContentDescription().toString(), text, exact)) && target(view, hold) != null)
            return new Object[] {target(view, hold)};
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Object[] hit = find(((ViewGroup) view).getChildAt(i), text, exact, hold);
            if (hit != null) return hit;
        }
        return null;
    }

    private static boolean matches(String value, String text, boolean exact) { return exact ? value.equals(text) : value.contains(text); }

    private void type(String hint, String value) {
        View root = window();
        EditText field = null;
        for (boolean exact : new boolean[] {true, false}) if (field == null && !hint.isEmpty()) field = field(root, hint, exact);
        if (field == null && root.findFocus() instanceof EditText) field = (EditText) root.findFocus();
        if (field == null) throw new AssertionError("No field " + (hint.isEmpty() ? "has the focus" : "with the hint: " + hint));
        field.requestFocus();
        field.setText(value);
    }

    private static EditText field(View view, String hint, boolean exact) {
        if (!view.isShown()) return null;
        if (view instanceof EditText && ((EditText) view).getHint() != null && matches(((EditText) view).getHint().toString(), hint, exact)) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            // A field without a hint is named by the label shown right before it.
            View child = ((ViewGroup) view).getChildAt(i), next = ((ViewGroup) view).getChildAt(i + 1);
            if (child instanceof TextView && !(child instanceof EditText) && next instanceof EditText && next.isShown() && matches(((TextView) child).getText().toString(), hint, exact)) return (EditText) next;
            EditText found = field(child, hint, exact);
            if (found != null) return found;
        }
        return null;
    }

    /** Back goes to the top window: a document request is cancelled, a dialog or popup gets the key, an activity its back callback. */
    private void back() {
        Frame top = top();
        if (top == null) throw new AssertionError("The app has closed");
        if (top.controller == null) { close(top, Activity.RESULT_CANCELED, null); return; }
        View root = window();
        Activity activity = top.controller.get();
        if (root == activity.getWindow().getDecorView() && WindowOnBackInvokedDispatcher.isOnBackInvokedCallbackEnabled(activity)) {
            ((WindowOnBackInvokedDispatcher) activity.getOnBackInvokedDispatcher()).getTopCallback().onBackInvoked();
            return;
        }
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Answers the pending document request with file:// Uris, as a document picker does. */
    private void pick(String[] paths) throws Exception {
        Frame top = top();
        if (top == null || top.controller != null) throw new AssertionError("No document request waits");
        // A name with * picks every file of its folder that fits, as a multiple selection does.
        List<String> named = new ArrayList<>();
        for (String path : paths) {
            File given = new File(path).getAbsoluteFile();
            File[] fit = path.contains("*") ? given.getParentFile().listFiles((dir, name) -> name.matches(given.getName().replace(".", "\\.").replace("*", ".*"))) : new File[] {given};
            if (fit == null || fit.length == 0) throw new AssertionError("No such file: " + given);
            Arrays.sort(fit);
            for (File file : fit) named.add(file.getPath());
        }
        paths = named.toArray(new String[0]);
        boolean create = Intent.ACTION_CREATE_DOCUMENT.equals(top.intent.getAction());
        if (paths.length > 1 && (create || !top.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))) throw new AssertionError("This request takes one file");
        Intent data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ClipData clip = null;
        for (String path : paths) {
            File file = new File(path).getAbsoluteFile();
            if (create) { file.getParentFile().mkdirs(); new FileOutputStream(file).close(); }
            else if (!file.isFile()) throw new AssertionError("No such file: " + file);
            Uri uri = Uri.fromFile(file);
            // Robolectric opens file:// Uris through a ParcelFileDescriptor that needs java.io opened to
            // reflection; the picked files are given to the ContentResolver as plain file streams instead.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try { return new FileInputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); } });
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                try { return new FileOutputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); } });
            if (paths.length == 1) data.setData(uri);
            else if (clip == null) clip = new ClipData("documents", new String[] {"*/*"}, new ClipData.Item(uri));
            else clip.addItem(new ClipData.Item(uri));
        }
        if (clip != null) data.setClipData(clip);
        close(top, Activity.RESULT_OK, data);
    }

    /** A PNG of the top activity with its dialogs and popups drawn over it. */
    private void shot(File file) throws Exception {
        Activity activity = require();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows(activity)) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (root != decor && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            Rect at = new Rect();
            Gravity.apply(params.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), params.x, params.y, at);
            canvas.save();
            canvas.translate(root == decor ? 0 : at.left, root == decor ? 0 : at.top);
            root.draw(canvas);
            canvas.restore();
        }
        if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("(screenshot: " + file + ")");
    }
}
