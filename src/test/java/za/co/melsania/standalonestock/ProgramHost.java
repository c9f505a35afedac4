/*
 * Hosts the app inside Robolectric for end-to-end tests and reports what the user sees. boot
 * resets the WorkManager and Firebase singletons and launches the loader. From then on, launch and
 * settle keep a back stack of activity controllers, with the starting activity held at the same
 * index in parents. They follow each started intent and each finishing activity until nothing
 * moves, and hand a finished activity's result to its parent. idle decides when background work
 * has ended, using RxJava counters fed by a schedule handler set up in the static block. The view,
 * dialog and database helpers read the resulting state, and stop tears everything down, newest
 * first.
 */
package za.co.melsania.standalonestock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import stubs.server.ApiServer;

/**
 * Robolectric as the app's host: boots the launcher activity, brings up every activity the program
 * starts as Android would (a result goes back to the activity that asked for it), and tells what
 * the user sees. The stand-in API server runs on this machine and the app is pointed at it by the
 * genesis.cloudhost setting.
 */
public class ProgramHost {
    /**
     * Controllers in start order, so the last entry is the top activity; launch and finish always
     * add or remove the same index here and in parents, keeping the two lists aligned.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The activity that started each stack entry, or null for the one boot launched; finish hands
     * the child's result to it.
     */
    private final List<Activity> parents = new ArrayList<>();
    /**
     * Keyed by service class so runServices creates each service once and gives later starts to
     * the same controller; insertion order is the order stop destroys them in.
     */
    public final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public ApiServer server;

    /**
     * Publishes the URL the server reports for itself rather than a fixed one, so the setting
     * follows whatever address start took; returns this so calls can chain.
     */
    public ProgramHost startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("genesis.cloudhost", server.url());
        return this;
    }

    /**
     * Walks from the top down so children are torn down before the activities that started them,
     * as a back stack unwinds.
     */
    public void stop() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                stack.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // an activity that failed to come up has nothing to tear down
            }
        }
        // Emptied so a later boot on the same host starts from a clean stack.
        stack.clear();
        for (ServiceController<? extends Service> service : services.values()) {
            try {
                service.destroy();
            } catch (RuntimeException ignored) {
                // a service that failed to start has nothing to tear down
            }
        }
        services.clear();
        // The server is only stopped if startServer ran on this host.
        if (server != null) ApiServer.stop();
    }

    /** The device's ANDROID_ID, which the app takes as its device id. */
    public static final String DEVICE_ID = "5A5A0000C0FFEE01";

    /**
     * What installing the app gives a device: the manifest's install-time permissions (Robolectric
     * grants none by itself) and an ANDROID_ID.
     */
    public static void installDevice() {
        // Only these normal permissions are granted; anything else the app asks for at run time
        // still goes through its own request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.NFC,
                Manifest.permission.FOREGROUND_SERVICE);
        // Written to the secure settings, so every later ANDROID_ID read in this test returns
        // DEVICE_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /** The device's network is up with internet (validated), or is gone. */
    public static void network(boolean up) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Starts with no capabilities at all, so network(false) leaves the active network
        // reporting neither internet nor validation.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (up) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Starts the process as Android would on an installed device: a fresh WorkManager and the manifest's Firebase start
     * provider (Robolectric runs no manifest provider by itself), then the launcher activity.
     */
    public Activity boot() {
        // Run on every boot, so a second boot in the same test still finds the permissions and
        // device id.
        installDevice();
        try {
            // Clears both static WorkManager singletons by reflection so the next lookup builds a
            // new instance for this boot instead of returning one from an earlier boot.
            for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
                Field field = Class.forName("androidx.work.impl.WorkManagerImpl").getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A missing field fails the boot outright rather than letting it run against a stale
            // WorkManager.
            throw new IllegalStateException(e);
        }
        // Clearing the Firebase instances first lets the init provider create the default app
        // again on a second boot in the same test.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "za.co.melsania.standalonestock.firebaseinitprovider");
        // The launcher has no parent, so nothing receives its result when it finishes.
        return launch(new Intent(RuntimeEnvironment.getApplication(), LoaderActivity.class), null);
    }

    @SuppressWarnings("unchecked")
    Activity launch(Intent intent, Activity parent) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Built with the intent itself, so the activity's getIntent is this intent and finish can
        // hand it back to the parent when passing on the result.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        parents.add(parent);
        // setup takes the activity through create, start and resume, then settle follows anything
        // those steps started or finished.
        controller.setup();
        settle();
        return top();
    }

    public Activity top() {
        // Null on an empty stack, for example after every activity has finished.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and follows every start and finish until the program rests. */
    public void settle() {
        // Each round makes at most one move, then rescans from the top, because a launch or finish
        // changes the stack and its indexes. The cap of 200 rounds stops an endless
        // start-and-finish cycle from hanging the test.
        for (int round = 0; round < 200; round++) {
            idle();
            boolean moved = false;
            for (int i = stack.size() - 1; i >= 0 && !moved; i--) {
                Activity activity = stack.get(i).get();
                ShadowActivity shadow = shadowOf(activity);
                // Robolectric hands each recorded start out once, so a start already launched is
                // not found again on the next round.
                Intent next = shadow.getNextStartedActivity();
                // An intent with no component, for example one meant for another app, is left
                // unlaunched.
                if (next != null && next.getComponent() != null) {
                    launch(next, activity);
                    moved = true;
                } else if (activity.isFinishing()) {
                    finish(i);
                    moved = true;
                }
            }
            // A full pass from top to bottom with nothing to follow means the program is at rest.
            if (!moved) return;
        }
    }

    /**
     * Runs the services the program has started as Android would: creates each once and hands it
     * every start (Robolectric keeps starts and stops apart, so their order is lost: a service
     * runs until the host stops). Tests of a service's work call it; the rest keep the program's
     * background services still.
     */
    @SuppressWarnings("unchecked")
    public boolean runServices() {
        // Drains Robolectric's queue of started services; each intent is taken out once, and the
        // loop ends when the queue is empty.
        boolean moved = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue; // a package-only service (a device's vendor service) is not on this device
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = services.get(cls);
                // A new service is created with the first intent that names it; later intents for
                // the same class only reach startCommand.
                if (service == null) services.put(cls, service = Robolectric.buildService(cls, intent).create());
                // The start id passed is the number of services known so far, not a per-service
                // count.
                service.withIntent(intent).startCommand(0, services.size());
                moved = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // True if any start was delivered, so a caller can repeat until the program starts no more
        // services.
        return moved;
    }

    /**
     * The controller and parent are removed at the same index so the two lists stay aligned.
     */
    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity parent = parents.remove(index);
        Activity child = controller.get();
        ShadowActivity shadow = shadowOf(child);
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            // a screen that finished in onCreate may not pass through every state
        }
        // No result goes to the launcher's null parent or to a parent that is itself finishing.
        if (parent != null && !parent.isFinishing()) {
            // Robolectric matches the child's starting intent to the parent's recorded request, so
            // onActivityResult gets that request code with the child's result code and data.
            shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
    }

    /**
     * Lets the main looper and the app's background work (RxJava io threads, plain threads) run
     * until both rest, for at most 20 seconds.
     */
    public static void idle() {
        // The loop ends only after five quiet checks in a row. That costs about 50 ms at 10 ms
        // each, and lets work that hands off to the main looper and back be seen. One busy check
        // resets the count to zero, and the 20-second deadline bounds the whole wait.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            boolean busy = backgroundBusy();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 20 : 10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Keeps the interrupt flag set for the caller and stops waiting.
                return;
            }
        }
        // One last pass runs whatever the final sleep let background threads post to the main
        // looper.
        ShadowLooper.idleMainLooper();
    }

    /** RxJava work scheduled and not yet started, and work running now (the app's background calls). */
    private static final AtomicInteger RX_PENDING = new AtomicInteger(), RX_RUNNING = new AtomicInteger();

    static {
        // Installed once when the class loads, before any test boots the app, so every task
        // scheduled through RxJava's schedulers is wrapped.
        RxJavaPlugins.setScheduleHandler(task -> {
            RX_PENDING.incrementAndGet();
            AtomicBoolean started = new AtomicBoolean();
            return () -> {
                // A periodic task runs the same wrapper many times; the flag makes only its first
                // run take it off the pending count.
                if (started.compareAndSet(false, true)) RX_PENDING.decrementAndGet();
                RX_RUNNING.incrementAndGet();
                try {
                    task.run();
                } finally {
                    // In finally so a task that throws still leaves the running count balanced.
                    RX_RUNNING.decrementAndGet();
                }
            };
        });
    }

    static boolean backgroundBusy() {
        if (RX_PENDING.get() > 0 || RX_RUNNING.get() > 0) return true;
        // Besides the counters, counts as busy any RxJava worker thread or default-named plain
        // thread that is runnable at this moment. Threads that are parked or waiting, such as idle
        // pool workers, do not hold idle up.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if ((name.startsWith("RxCached") || name.startsWith("RxComputation") || name.startsWith("RxNewThread")
                    || name.startsWith("Thread-")) && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** Closes every showing dialog, as the user would, and lets the program settle. */
    public void closeDialogs() {
        // Dismisses from the list dialogs() built, not the live record, so the walk is not
        // disturbed as dialogs close.
        for (Dialog dialog : dialogs()) dialog.dismiss();
        settle();
    }

    /** The rows of a query on one of the app's databases, each row's columns joined by "|". */
    public static List<String> rows(String db, String sql, String... args) {
        List<String> out = new ArrayList<>();
        // Opens the database file by path on each call and closes it in finally, so a query reads
        // the app's latest committed data.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(db).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try (Cursor c = d.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Columns are joined in select order with "|" between them. A row of SNACKS, an
                // empty stock code, Snacks, M and 5 becomes "SNACKS||Snacks|M|5". A NULL column
                // comes back from getString as null and is appended as the text "null".
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(c.getString(i));
                out.add(row.toString());
            }
        } finally {
            d.close();
        }
        return out;
    }

    /** The showing dialogs, newest last. */
    public static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        // Robolectric's list keeps dialogs after they are dismissed, so only those still showing
        // are kept, in the same order.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) shown.add(dialog);
        }
        return shown;
    }

    /** The visible view with this id: in the newest showing dialog that has it, else in the top activity. */
    public View find(int id) {
        List<Dialog> shown = dialogs();
        // Searches the newest dialog first, so a view id shared with the screen below resolves to
        // the dialog's copy.
        for (int i = shown.size() - 1; i >= 0; i--) {
            View view = shown.get(i).findViewById(id);
            if (view != null) return view;
        }
        return top().findViewById(id);
    }

    /** Clicks the view with this id as the user would, then lets the program settle. */
    public void click(int id) {
        View view = find(id);
        // The failure message carries the whole screen dump, showing where the flow stood when the
        // view was missing.
        if (view == null) throw new AssertionError("No view " + id + " on\n" + screen());
        // performClick runs the listener at once; whatever it posts or starts is carried out by
        // the settle that follows.
        view.performClick();
        settle();
    }

    /**
     * Sets the text directly with no key events and no settle, so text watchers run but anything
     * they post waits for the next settle or click.
     */
    public void type(int id, String text) {
        ((TextView) find(id)).setText(text);
    }

    /** The screen the user sees: the top activity, its visible texts and controls, and any dialog. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = top();
        out.append("Activity: ").append(activity == null ? "(none)" : activity.getClass().getName()).append('\n');
        if (activity != null) describe(activity.getWindow().getDecorView(), out, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs without a window are skipped; the rest are listed in the order they were
            // shown.
            if (dialog.isShowing() && dialog.getWindow() != null) {
                out.append("Dialog:\n");
                describe(dialog.getWindow().getDecorView(), out, "  ");
            }
        }
        return out.toString();
    }

    /**
     * Builds a flat dump: an invisible view is skipped with its whole subtree, and children are
     * written at the same indent as their group. The checks go from most to least specific.
     * EditText, CompoundButton and Button are all TextView kinds, and CompoundButton is a Button,
     * so each must be tested before the broader type. Empty plain texts are left out, and a
     * clickable non-group view without text shows as its class and id name.
     */
    static void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.append(indent).append("[input ").append(name(view)).append("] ")
                    .append(edit.getText()).append(edit.getHint() != null ? " (" + edit.getHint() + ")" : "").append('\n');
        } else if (view instanceof CompoundButton) {
            out.append(indent).append("[").append(((CompoundButton) view).isChecked() ? "x" : " ").append("] ")
                    .append(((CompoundButton) view).getText()).append('\n');
        } else if (view instanceof Button) {
            out.append(indent).append("[button ").append(name(view)).append("] ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        } else if (view.isClickable() && !(view instanceof ViewGroup)) {
            out.append(indent).append("[").append(view.getClass().getSimpleName()).append(' ').append(name(view)).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out, indent);
        }
    }

    static String name(View view) {
        try {
            // Gives the id's resource entry name, such as btnOk. A view with no id gets an empty
            // name, and an id the resources don't know throws a runtime exception that is turned
            // into an empty name.
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
