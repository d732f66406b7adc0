package com.brirotor.myprogress;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.activity.WelcomeActivity;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.model.menu.MenuItem;
import androidx.core.content.FileProvider;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentProvider;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.mkmbase.utils.Utils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.StandInServer;

/**
 * Test and start helper: runs the app as a user does. It builds the manifest's launcher activity,
 * idles the main looper past the app's own delays, builds each activity the app starts, waits for
 * the app's AsyncTasks, and types into fields and presses buttons. With start() it first starts
 * the stand-in server in this JVM. Past the login it passes the welcome pages, opens the left
 * menu's entries and runs a provider's sync, as the tests do on the main screen.
 */
public final class AppRun {

    /** The stand-in server of this run (null when the app talks to one started elsewhere). */
    public final StandInServer server;
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    private static final AtomicInteger tasks = new AtomicInteger();
    private static final ExecutorService serial = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AsyncTask");
        t.setDaemon(true);
        return t;
    });

    private AppRun(StandInServer server) {
        this.server = server;
        // One app per run: the delegate and sync flag are process-wide, made again by the app.
        set(Delegate.class, "_inst", null);
        set(SyncDelegate.class, "_syncInProgress", false);
        forgetFileProviderRoots();
        // the device's id, which a phone has and the host leaves unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            tasks.incrementAndGet();
            serial.execute(() -> {
                try {
                    r.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    /**
     * A fresh app with the stand-in server started in this JVM on a free port. The app's lookup
     * address (config.xml ShortcodeLookupLocation) is routed to it through this JVM's proxy
     * setting, so that test JVMs running at once don't contend for that address's port.
     */
    public static AppRun start() throws Exception {
        StandInServer server = StandInServer.start(0);
        route(new URL(Utils.getConfigString(RuntimeEnvironment.getApplication(), "ShortcodeLookupLocation")), server.port());
        return new AppRun(server);
    }

    /** A fresh app that talks to a server started elsewhere (the start command). */
    public static AppRun withoutServer() {
        return new AppRun(null);
    }

    public void close() {
        refused = null;
        if (server != null) {
            server.stop();
        }
    }

    /** Makes the app's requests to addresses that start with the given one fail, as a dropped connection does. */
    public void refuse(String address) {
        refused = address;
    }

    /** Ends the app's activities, as when its process ends. */
    public void quit() {
        for (ActivityController<? extends Activity> c : shown) {
            c.pause().stop().destroy();
        }
        shown.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the manifest's launcher activity and follows the app until it settles. */
    public Activity launch() {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(main);
        return settle();
    }

    /** Recreates the activity showing, as the system does on a configuration change. */
    public Activity recreate() {
        shown.get(shown.size() - 1).recreate();
        return settle();
    }

    /** The activity showing now. */
    public Activity current() {
        return shown.get(shown.size() - 1).get();
    }

    /**
     * Runs the app until it rests: main looper work, each activity the app starts, its AsyncTasks,
     * and its delays, until 3 s of its clock pass with none of these. Returns the activity showing.
     */
    public Activity settle() {
        long end = System.currentTimeMillis() + 120000;
        for (int quiet = 0; quiet < 3000; ) {
            assertTrue("the app does not settle", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() != null) {
                    open(next);
                }
                quiet = 0;
            } else if (tasks.get() > 0) {
                sleep();
                quiet = 0;
            } else {
                // the progress dialog closes from its own thread 250 ms after its last hide
                sleep();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                quiet += 100;
            }
        }
        return current();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (!shown.isEmpty()) {
            ActivityController<? extends Activity> before = shown.get(shown.size() - 1);
            before.pause().stop();
            if (before.get().isFinishing()) {
                before.destroy();
                shown.remove(before);
            }
        }
        shown.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Types the location code and presses Connect, as a user does. */
    public Activity connect(String code) {
        type(R.id.locationField, code);
        return press(R.id.connect_button);
    }

    /** Types user name and password and presses Log in. */
    public Activity login(String username, String password) {
        type(R.id.loginUsername, username);
        type(R.id.loginPassword, password);
        return press(R.id.login_button);
    }

    /** Launches the app, connects with the data's location code and logs in. */
    public Activity signIn(String username, String password) {
        launch();
        connect("DEMO");
        return login(username, password);
    }

    /**
     * Signs in, allows storage when the welcome pages ask, presses Skip and taps the last page's
     * text, which finishes the welcome without a first sync. Returns the main screen.
     */
    public Activity signInAndSkipWelcome(String username, String password) {
        signIn(username, password);
        allowStorage();
        press(R.id.skip_btn);
        tappable(current().getWindow().getDecorView(), R.id.text).performClick();
        return settle();
    }

    /**
     * Allows storage, signs in and has the welcome pages finish at once, with or without the first
     * sync. Returns the main screen.
     */
    public Activity signInAndFinishWelcome(String username, String password, boolean firstSync) {
        allowStorage();
        ((WelcomeActivity) signIn(username, password)).done(firstSync);
        return settle();
    }

    /** The user allows the storage permissions the app asks for. */
    public static void allowStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The provider of the given class as the app delegate's setupContentProviders made it. */
    public static <T extends ContentProvider> T provider(Class<T> type) {
        for (ContentProvider p : Delegate.inst().getContentProviders()) {
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Selects the provider's entry in the left menu, as a tap on it does. Returns the activity showing. */
    public Activity openMenuEntry(ContentProvider provider) {
        MKMAppDelegate delegate = (MKMAppDelegate) Delegate.inst();
        MenuItem item = delegate.menuItemForProvider(provider);
        assertNotNull("not in the menu: " + provider.name(), item);
        delegate.menuItemSelected(item, (MainActivity) current());
        return settle();
    }

    /** Runs the provider's sync jobs in the app's SyncDelegate to the end, as a user-started sync does. */
    public void sync(ContentProvider provider) {
        Vector<ContentProvider> providers = new Vector<>();
        providers.add(provider);
        SyncDelegate sync = new SyncDelegate();
        sync.sync((SyncDelegate.SyncProgressDelegate) current(), providers, null, true);
        waitUntil(() -> !sync.isSyncInProgress());
        settle();
    }

    /** The shown view with the id that reacts to a tap (pages of a pager share ids). */
    public static View tappable(View v, int id) {
        if (v.getId() == id && v.isShown() && v.hasOnClickListeners()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = tappable(g.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void type(int id, String text) {
        ((EditText) current().findViewById(id)).setText(text);
    }

    public Activity press(int id) {
        View v = current().findViewById(id);
        assertTrue("not shown: " + current().getResources().getResourceEntryName(id), v.isShown());
        v.performClick();
        return settle();
    }

    /** The message of the dialog shown last, if it is still showing. */
    public static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    /** The messages of all dialogs still showing, oldest first. */
    public static List<String> messages() {
        List<String> all = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.isShowing() ? d.findViewById(android.R.id.message) : null;
            if (t != null) {
                all.add(t.getText().toString());
            }
        }
        return all;
    }

    /** Runs the main looper (where AsyncTask results land) until done holds. */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static ServerSocket tunnel;
    private static volatile int target;
    private static volatile String refused;

    /** Sends this JVM's connections to the lookup address through a tunnel to the given port. */
    private static synchronized void route(URL lookup, int port) throws IOException {
        target = port;
        if (tunnel != null) {
            return;
        }
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Proxy proxy = new Proxy(Proxy.Type.HTTP, tunnel.getLocalSocketAddress());
        // a port that nothing listens on: a proxy there refuses the connection
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Proxy refusing = new Proxy(Proxy.Type.HTTP, closed.getLocalSocketAddress());
        closed.close();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (refused != null && uri.toString().startsWith(refused)) {
                    return List.of(refusing);
                }
                boolean lookupHost = lookup.getHost().equals(uri.getHost()) && lookup.getPort() == uri.getPort();
                return List.of(lookupHost ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        daemon(() -> {
            while (true) {
                Socket in = tunnel.accept();
                daemon(() -> {
                    // the proxy's CONNECT request, then the bytes both ways
                    StringBuilder head = new StringBuilder();
                    while (!head.toString().endsWith("\r\n\r\n")) {
                        head.append((char) in.getInputStream().read());
                    }
                    Socket out = new Socket(InetAddress.getLoopbackAddress(), target);
                    in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    daemon(() -> out.getInputStream().transferTo(in.getOutputStream()));
                    in.getInputStream().transferTo(out.getOutputStream());
                });
            }
        });
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // the connection ended
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** FileProvider keeps the folders of the device it first saw; each test's device has new ones. */
    public static void forgetFileProviderRoots() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
