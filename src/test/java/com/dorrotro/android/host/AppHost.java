package com.dorrotro.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Does Android's part for the app under Robolectric, and nothing more: it starts the entry activity with an intent,
 * starts each activity the app starts (building it with its intent), hands each result back to the activity that
 * asked for it, binds the app's own services (Robolectric's real service binding), and lets the main looper and its
 * clock run while the app's background threads work.
 * <p>
 * Use it inside a Robolectric test (or through {@link Start}): {@code AppHost host = new AppHost();
 * host.start(intent); host.runUntilFinished(30000); host.resultCode(); host.resultData();}. A test acts on a screen
 * with {@link #onScreen(Class, Consumer)} (e.g. taps the PIN pad with {@link #tap(String)}).
 */
public final class AppHost {
    /**
     * One activity this host built. caller is the entry that gets this activity's result, or null
     * when nobody asked for one. resumed is true after setup() or resume() and false after
     * pause(). actedOn holds the texts that were visible when the screen action last ran.
     */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Intent intent;
        final Entry caller;
        boolean resumed;
        List<String> actedOn;

        Entry(ActivityController<? extends Activity> controller, Intent intent, Entry caller) {
            this.controller = controller;
            this.activity = controller.get();
            this.intent = intent;
            this.caller = caller;
        }
    }

    private final Application app;
    private final List<Entry> stack = new ArrayList<>();
    private final Map<Class<?>, Consumer<Activity>> screenActions = new HashMap<>();
    private final Set<String> log = new HashSet<>();
    private Entry entry;
    private boolean entryFinished;
    private int resultCode;
    private Intent resultData;
    private long clock;

    /** The package of the app that starts the entry activity (installed, signed, as a calling app is). */
    public static final String CALLER_PACKAGE = "com.dorrotro.android.host.caller";

    public AppHost() {
        // Binding an own service resolves it from the manifest, creates it and hands its binder over, as Android does.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        // Installed apps are signed: the app itself and the caller app
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        PackageInfo own = spm.getInternalMutablePackageInfo(app.getPackageName());
        // Signatures are filled in only when the package has none, so a package that is already
        // signed keeps its own.
        if (own != null && (own.signatures == null || own.signatures.length == 0)) {
            own.signatures = new Signature[] {signingCertificate(app.getPackageName())};
        }
        // The caller app is installed once. A second AppHost in the same test finds it already
        // installed and reuses it.
        if (spm.getInternalMutablePackageInfo(CALLER_PACKAGE) == null) {
            PackageInfo caller = new PackageInfo();
            caller.packageName = CALLER_PACKAGE;
            caller.applicationInfo = new ApplicationInfo();
            caller.applicationInfo.packageName = CALLER_PACKAGE;
            caller.applicationInfo.nonLocalizedLabel = "Caller";
            caller.signatures = new Signature[] {signingCertificate(CALLER_PACKAGE)};
            spm.installPackage(caller);
        }
    }

    /** Stands for the signing certificate of a package (its bytes are only hashed into facet IDs). */
    private static Signature signingCertificate(String packageName) {
        try {
            return new Signature(MessageDigest.getInstance("SHA-256")
                    .digest(("signing certificate of " + packageName).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this line is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** Delivers {@code intent} to the entry activity it names (explicitly or by its intent filter). */
    public Activity start(Intent intent) {
        // The looper clock starts at wall time. The first idle() then advances it only by the time
        // passed since start.
        clock = System.currentTimeMillis();
        entry = launch(intent, null);
        if (entry == null) {
            throw new IllegalArgumentException("no activity of the app handles " + intent);
        }
        return entry.activity;
    }

    /** Runs until the entry activity finishes or {@code timeoutMs} passes; true when it finished. */
    public boolean runUntilFinished(long timeoutMs) {
        // A quiet limit of Long.MAX_VALUE means the run never stops just because nothing happened.
        return run(timeoutMs, Long.MAX_VALUE);
    }

    /**
     * Runs until the entry activity finishes, {@code timeoutMs} passes, or nothing happened for {@code quietMs}
     * (the app waits on a screen); true when the entry activity finished.
     */
    public boolean run(long timeoutMs, long quietMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long lastProgress = System.currentTimeMillis();
        // Each round that makes progress resets the quiet timer. For example, with quietMs 5000
        // the run stops after 5 s with no step that did anything.
        while (!entryFinished && System.currentTimeMillis() < end) {
            if (step()) {
                lastProgress = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastProgress >= quietMs) {
                break;
            } else {
                // Rounds with no progress sleep briefly so the app's background threads get time
                // to work.
                sleep(20);
            }
        }
        return entryFinished;
    }

    /** Lets the main looper run what is due (its clock follows real time). */
    public void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long now = System.currentTimeMillis();
        // The looper clock only moves forward. It advances by the wall time that passed since the
        // last call, e.g. 300 ms gone gives idleFor(300), so delayed messages fire roughly when
        // they would on a device.
        if (now > clock) {
            main.idleFor(now - clock, TimeUnit.MILLISECONDS);
            clock = now;
        }
        main.idle();
    }

    /**
     * Runs {@code action} on an activity of {@code cls} when it is on top and the app is quiet, again each time
     * that screen shows other texts (e.g. a PIN pad that asks to confirm the PIN).
     */
    public <A extends Activity> void onScreen(Class<A> cls, Consumer<A> action) {
        // The key is the exact class. step() looks actions up by getClass(), so a subclass does
        // not match, and the action only ever receives an A.
        @SuppressWarnings("unchecked") Consumer<Activity> a = (Consumer<Activity>) action;
        screenActions.put(cls, a);
    }

    /** The activity on top, or null. */
    public Activity currentActivity() {
        Entry top = top();
        return top == null ? null : top.activity;
    }

    public boolean isFinished() {
        return entryFinished;
    }

    public int resultCode() {
        return resultCode;
    }

    public Intent resultData() {
        return resultData;
    }

    /** The texts the user sees on the top screen and its showing dialogs. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        for (View root : visibleRoots()) {
            collectTexts(root, texts);
        }
        return texts;
    }

    /** Clicks the shown view whose text (or content description) is {@code text}, then lets the looper run. */
    public void tap(String text) {
        View v = null;
        // Roots are searched in order: the top activity's window first, then the shown dialogs.
        // Within a root the search is depth-first, and the first match wins.
        for (View root : visibleRoots()) {
            v = findByText(root, text);
            if (v != null) {
                break;
            }
        }
        if (v == null) {
            throw new IllegalStateException("no shown view with text '" + text + "' on " + currentActivity()
                    + "; visible: " + visibleTexts());
        }
        v.performClick();
        idle();
    }

    /** Clicks the shown view with id {@code viewId}, then lets the looper run. */
    public void tap(int viewId) {
        for (View root : visibleRoots()) {
            View v = root.findViewById(viewId);
            // Unlike the text search, this one checks isShown() on the found view itself.
            if (v != null && v.isShown()) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new IllegalStateException("no shown view with id " + viewId + " on " + currentActivity());
    }

    /** The result (when the entry activity finished) or the screen the app waits on, as the start prints it. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        if (entryFinished) {
            sb.append("Finished: ").append(entry.activity.getClass().getSimpleName()).append('\n');
            sb.append("resultCode: ").append(resultCode).append(resultCode == Activity.RESULT_OK ? " (RESULT_OK)"
                    : resultCode == Activity.RESULT_CANCELED ? " (RESULT_CANCELED)" : "").append('\n');
            Bundle extras = resultData == null ? null : resultData.getExtras();
            if (extras != null) {
                // Keys are sorted so the printed result is the same from run to run.
                for (String key : new java.util.TreeSet<>(extras.keySet())) {
                    sb.append("extra ").append(key).append(" = ").append(extras.get(key)).append('\n');
                }
            }
        } else {
            Activity top = currentActivity();
            sb.append("Waiting on: ").append(top == null ? "(no activity)" : top.getClass().getName()).append('\n');
            for (String t : visibleTexts()) {
                sb.append("  text: ").append(t).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * The intent Android would deliver to the app's activity {@code component} (its class name, or the simple name
     * of an activity the manifest declares) with the extras of a JSON object: strings, booleans and numbers as such,
     * objects and arrays as their JSON text; the keys "@action", "@data" and "@type" set the intent's action, data
     * URI and MIME type.
     */
    public static Intent intent(String component, String extrasJson) {
        Application app = RuntimeEnvironment.getApplication();
        String name = component;
        try {
            ActivityInfo[] activities = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            // If no declared activity matches, the name is used as given. If several end with the
            // simple name, the last one listed wins.
            for (ActivityInfo a : activities) {
                // The "." prefix keeps "Foo" from matching "BarFoo".
                if (a.name.equals(component) || a.name.endsWith("." + component)) {
                    name = a.name;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent().setClassName(app.getPackageName(), name);
        // Null or blank text gives no extras. JSON that is not an object throws.
        JsonObject extras = extrasJson == null || extrasJson.trim().isEmpty() ? new JsonObject()
                : JsonParser.parseString(extrasJson).getAsJsonObject();
        String type = null;
        Uri data = null;
        for (Map.Entry<String, JsonElement> x : extras.entrySet()) {
            JsonElement v = x.getValue();
            String key = x.getKey();
            if (key.equals("@action")) {
                intent.setAction(v.getAsString());
            } else if (key.equals("@data")) {
                data = Uri.parse(v.getAsString());
            } else if (key.equals("@type")) {
                type = v.getAsString();
            } else if (!v.isJsonPrimitive()) {
                intent.putExtra(key, v.toString());
            } else if (v.getAsJsonPrimitive().isBoolean()) {
                intent.putExtra(key, v.getAsBoolean());
            } else if (v.getAsJsonPrimitive().isNumber()) {
                double d = v.getAsDouble();
                // Whole numbers within int range become int extras, other whole numbers become
                // long, and the rest become double. For example, 5 gives int 5, 3000000000 gives a
                // long, and 1.5 gives a double.
                if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) {
                    intent.putExtra(key, (int) d);
                } else if (d == Math.rint(d)) {
                    intent.putExtra(key, v.getAsLong());
                } else {
                    intent.putExtra(key, d);
                }
            } else {
                intent.putExtra(key, v.getAsString());
            }
        }
        // Both are set in one call because Intent.setData clears the type and setType clears the
        // data.
        if (data != null || type != null) {
            intent.setDataAndType(data, type);
        }
        return intent;
    }

    // ---- Android's part

    /** One round: run the looper, start what the app started, return results of what finished; true on progress. */
    private boolean step() {
        // Pending looper work counts as progress even if nothing else changes.
        boolean progressed = !shadowOf(Looper.getMainLooper()).isIdle();
        idle();
        ShadowActivity.IntentForResult started;
        while (entry != null && (started = shadowOf(entry.activity).getNextStartedActivityForResult()) != null) {
            Entry top = top();
            // startActivity records a request code of -1, so only starts for result get a caller.
            // The caller is taken to be the top entry at the moment the start is seen.
            launch(started.intent, started.requestCode >= 0 ? top : null);
            progressed = true;
            idle();
        }
        // This works on a copy because finish(e) removes e from the stack.
        for (Entry e : new ArrayList<>(stack)) {
            if (e.activity.isFinishing() || e.activity.isDestroyed()) {
                finish(e);
                progressed = true;
            }
        }
        Entry top = top();
        // When the top finishes, the entry below it is resumed here, once.
        if (top != null && !top.resumed && !top.activity.isFinishing()) {
            top.controller.resume();
            top.resumed = true;
            progressed = true;
        }
        if (!progressed && top != null) {
            Consumer<Activity> action = screenActions.get(top.activity.getClass());
            List<String> texts = action == null ? null : visibleTexts();
            // The action runs again only when the visible texts differ from those of its last run.
            // The same screen is not acted on twice in a row.
            if (action != null && !texts.equals(top.actedOn)) {
                action.accept(top.activity);
                top.actedOn = texts;
                progressed = true;
            }
        }
        return progressed;
    }

    private Entry launch(Intent intent, Entry caller) {
        PackageManager pm = app.getPackageManager();
        ResolveInfo ri = pm.resolveActivity(intent, 0);
        ActivityInfo info = ri == null ? null : ri.activityInfo;
        // The fallback applies only to explicit intents that name this app's own package.
        if (info == null && intent.getComponent() != null
                && app.getPackageName().equals(intent.getComponent().getPackageName())) {
            try {
                info = pm.getActivityInfo(intent.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                info = null;
            }
        }
        // Activities of other apps are never started. A caller that asked for a result gets
        // RESULT_CANCELED with no data at once.
        if (info == null || !app.getPackageName().equals(info.packageName)) {
            note("AppHost: no activity of the app for " + intent);
            if (caller != null) {
                shadowOf(caller.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
            return null;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(info.name, true, AppHost.class.getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("manifest names a missing activity " + info.name, e);
        }
        Entry top = top();
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        // A single-top start of the class already on top delivers onNewIntent to it. The existing
        // entry keeps its original caller.
        if (top != null && singleTop && top.activity.getClass() == cls && !top.activity.isFinishing()) {
            top.controller.newIntent(intent);
            return top;
        }
        // The previous top is paused before the new activity is built, as Android pauses the old
        // top before the new one resumes.
        if (top != null && top.resumed) {
            top.controller.pause();
            top.resumed = false;
        }
        // The activity gets a copy with the resolved component set. The Entry keeps the intent as
        // it was started, for receiveResult.
        Intent delivered = new Intent(intent);
        delivered.setComponent(new ComponentName(app.getPackageName(), info.name));
        Entry e = new Entry(Robolectric.buildActivity(cls, delivered), intent, caller);
        // entry is still null only for the first launch from start(). That activity sees the
        // caller app as its caller. Activities started without a result get no calling activity.
        if (entry == null) {
            // the entry activity is started for result by the caller app
            shadowOf(e.activity).setCallingPackage(CALLER_PACKAGE);
            shadowOf(e.activity).setCallingActivity(new ComponentName(CALLER_PACKAGE, CALLER_PACKAGE + ".MainActivity"));
        } else if (caller != null) {
            shadowOf(e.activity).setCallingPackage(app.getPackageName());
            shadowOf(e.activity).setCallingActivity(caller.activity.getComponentName());
        }
        stack.add(e);
        // setup() creates, starts and resumes the activity, which is why resumed is set to true.
        e.controller.setup();
        e.resumed = true;
        return e;
    }

    private void finish(Entry e) {
        stack.remove(e);
        ShadowActivity sa = shadowOf(e.activity);
        // The result is read before the activity is destroyed.
        int code = sa.getResultCode();
        Intent data = sa.getResultIntent();
        // An activity that is already destroyed is not driven through its lifecycle again.
        if (!e.activity.isDestroyed()) {
            if (e.resumed) {
                e.controller.pause();
            }
            e.controller.stop().destroy();
        }
        e.resumed = false;
        if (e == entry) {
            entryFinished = true;
            resultCode = code;
            resultData = data;
        } else if (e.caller != null && stack.contains(e.caller)) {
            sa = shadowOf(e.caller.activity);
            sa.receiveResult(e.intent, code, data);
        }
    }

    private Entry top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            // Finishing entries are skipped, so they stop being the top before finish() removes
            // them.
            if (!e.activity.isFinishing()) {
                return e;
            }
        }
        return null;
    }

    private List<View> visibleRoots() {
        List<View> roots = new ArrayList<>();
        Activity top = currentActivity();
        if (top != null && top.getWindow() != null) {
            roots.add(top.getWindow().getDecorView());
        }
        // Shown dialogs may belong to any activity. Those already dismissed are skipped by
        // isShowing().
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private static void collectTexts(View v, List<String> texts) {
        // Views that are invisible or gone hide their whole subtree. Empty texts are skipped.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                texts.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectTexts(g.getChildAt(i), texts);
            }
        }
    }

    private static View findByText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((v instanceof TextView && text.contentEquals(((TextView) v).getText()))
                || text.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void note(String s) {
        // Each message prints only once, although step() may hit the same case every round.
        if (log.add(s)) {
            System.out.println(s);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
