/*
 * Plays Android's side for an app run in-process: launch or start builds a Host, registers the
 * chooser, share target and permission-prompt activities the app may start, and opens the first
 * activity. The idle method is the engine. It runs the main looper, then deliverServices,
 * deliverActivities and loadPages, repeating until 150 ms pass with nothing to do, and each user
 * action such as tap, menu, back or rotate ends with it. The nested Services shadow sends
 * startService and bind calls into the current Host's queues. deliverServices keeps one
 * ServiceController per class and destroys it once it is stopped and unbound. screen() renders the
 * top activity, its dialogs and menus, and any toasts or outgoing intents not yet reported, as
 * text; Session reads typed commands.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part, played by Robolectric, for the tests and for the README's start command: starts the
 * launcher that the manifest names and delivers what the system would deliver (started activities, started
 * and bound services, pending intents, the main looper, a WebView's page loads). {@link #main} prints each
 * screen and reads typed commands.
 */
public final class Host {
    /**
     * The Host built last; the Services shadow uses it only while its application is the running
     * test's, so a Host left from an earlier test is ignored.
     */
    private static Host current;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activity stack with the top at peek(); open pushes and deliverActivities pops a finishing
     * top.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * One controller per service class; create reuses it, so starts and binds reach the same
     * instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id of each class's latest startCommand; null records a stopService request, which
     * counts as stopped.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Bound connections keyed by identity, mapped to the service class; a class with any
     * connection left is never destroyed.
     */
    private final Map<ServiceConnection, Class<?>> connections = new IdentityHashMap<>();
    /**
     * A one-element array is a start request and {intent, null} a stop; the list is synchronized
     * because the shadow may add from whatever thread calls startService while idle drains it.
     */
    private final List<Intent[]> serviceRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Intents for activities outside the app's package, kept here rather than opened.
     */
    private final List<Intent> external = new ArrayList<>();
    /**
     * For each WebView, the "url reloads backs" state last handled, so each load is reported once.
     */
    private final Map<WebView, String> pages = new IdentityHashMap<>();
    private ContextMenu contextMenu;
    /**
     * The number of toasts screen() has already printed; externalShown does the same for external
     * intents.
     */
    private int toastsShown;
    private int externalShown;
    /**
     * Shared across all service classes and never reset, so the first start gets 1 and every later
     * start a larger id.
     */
    private int startId;

    private Host() {
        // Set first so the shadows can reach this Host during anything that follows.
        current = this;
        // A new process: no receivers are left over from an earlier run.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        // The device's decoder: every bundled (non-network) source plays as a 30 s track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The source's string is read by reflection; any source starting with "http", https
            // included, gets no media info.
            String s = ReflectionHelpers.getField(source, "dataSource");
            return s.startsWith("http") ? null : new ShadowMediaPlayer.MediaInfo(30_000, 0);
        });
        // Starting an activity that no app handles fails as on a device; the system's chooser is there,
        shadowOf(app).checkActivities(true);
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        // Implicit activity intents are resolved with CATEGORY_DEFAULT, so each filter registered
        // here carries it.
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, choose);
        // and a messaging app that takes shared text
        ComponentName messaging = new ComponentName("com.android.messaging", "com.android.messaging.ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messaging);
        IntentFilter share = IntentFilter.create(Intent.ACTION_SEND, "text/plain");
        share.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messaging, share);
        // Its shared storage is mounted,
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // and the system's permission prompt, where the user allows what the app asks for
        String controller = app.getPackageManager().getPermissionControllerPackageName();
        ComponentName prompt = new ComponentName(controller, controller + ".GrantPermissionsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(prompt);
        IntentFilter ask = new IntentFilter(REQUEST_PERMISSIONS);
        ask.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(prompt, ask);
    }

    /**
     * The action of a permission request, used both to register the prompt and to recognise its
     * intent.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** Starts the launcher activity that the manifest names. */
    public static Host launch() {
        Host host = new Host();
        // The intent for the manifest's MAIN/LAUNCHER activity, which is explicit, as open
        // requires.
        Intent main = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        host.open(main);
        // Idling before returning delivers whatever the first screen started, services included.
        host.idle();
        return host;
    }

    /** Starts this explicit activity intent, as the launcher would. */
    public static Host start(Intent intent) {
        Host host = new Host();
        // The intent must name its component, since activityClass loads the class from it.
        host.open(intent);
        host.idle();
        return host;
    }

    public Activity activity() {
        // Null once the stack is empty; Session ends on that.
        return activities.isEmpty() ? null : activities.peek().get();
    }

    public List<Intent> externalIntents() {
        return external;
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        // Null before any start or bind creates the service, and again once deliverServices has
        // destroyed it.
        return controller == null ? null : type.cast(controller.get());
    }

    /** Runs the main looper and delivers what Android would, until nothing is left to do. */
    public void idle() {
        // Wall-clock quiet time: every busy round resets it, so idle returns only 150 ms after the
        // last work, and the sleeps let other threads progress meanwhile.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 150) {
            boolean busy = false;
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                // Runs the looper tasks that are due without moving the device clock; idleFor
                // moves the clock.
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            busy |= deliverServices();
            busy |= deliverActivities();
            busy |= loadPages();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
                sleep(10);
            }
        }
    }

    /** Lets this much time pass on the device's clock. */
    public void idleFor(long millis) {
        // The clock moves in steps of at most 100 ms, with a full idle after each, so work a timer
        // triggers is delivered in between; 250 ms runs as 100, 100 and 50.
        for (long left = millis; left > 0; left -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(100, left), TimeUnit.MILLISECONDS);
            idle();
        }
    }

    public boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Idling first lets the condition see work already queued; the final check counts even
        // after the deadline.
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(20);
            idle();
        }
        return condition.getAsBoolean();
    }

    // ---- what the user does

    /** Clicks the view showing this text, or with this id ("#name"), or a link on the page shown. */
    public void tap(String target) {
        View view = find(target);
        if (view != null) {
            // Climbs from the matching view to the first ancestor with a click listener or
            // clickable flag, since text usually sits inside a clickable row.
            while (view != null && !view.hasOnClickListeners() && !view.isClickable()) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view == null) {
                throw new IllegalArgumentException("nothing to tap at " + target);
            }
            view.performClick();
        } else {
            // With no matching view, a link with this text on the top activity's WebView page is
            // followed.
            WebView web = first(WebView.class, root(activity()));
            String url = web == null ? null : link(web, target);
            if (url == null) {
                throw new IllegalArgumentException("no view or link shows " + target);
            }
            WebViewClient client = shadowOf(web).getWebViewClient();
            // As a WebView would, the client may take the URL itself; otherwise loadUrl records it
            // for loadPages to report.
            if (client == null || !client.shouldOverrideUrlLoading(web, request(url))) {
                web.loadUrl(url);
            }
        }
        idle();
    }

    /** Long-presses a list row: its context menu is built as the system builds it. */
    public void longPressRow(int position) {
        RecyclerView list = first(RecyclerView.class, root(activity()));
        // Scrolling, then measuring and laying out at the current size, binds the row so its view
        // holder can be found.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The row fills a menu built the way the system builds one; it is kept so screen lists it
        // and contextMenu picks from it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row.createContextMenu(menu);
        contextMenu = menu;
        idle();
    }

    public void contextMenu(String title) {
        MenuItem item = item(contextMenu, title);
        // The menu closes once an item is chosen, so it is cleared before the selection is
        // dispatched.
        contextMenu = null;
        activity().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        idle();
    }

    /** Picks an options-menu item, or an item of one of its submenus, by title. */
    public void menu(String title) {
        Activity activity = activity();
        Menu menu = optionsMenu(activity);
        // Prepared before selecting, so visibility and check marks match what the user would see.
        activity.onPrepareOptionsMenu(menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(menu, title));
        idle();
    }

    /** The back key, down and up, as the system dispatches it. */
    public void back() {
        // A dialog on top takes the key, as on a device.
        List<Dialog> shown = dialogs();
        // The last showing dialog is taken as the topmost.
        Window.Callback target = shown.isEmpty() ? activity() : shown.get(shown.size() - 1);
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Turns the device: the activity on top is made again from its saved state, as after a configuration change. */
    public void rotate() {
        Configuration config = new Configuration(app.getResources().getConfiguration());
        // Flips between the two orientations; any value other than landscape becomes landscape.
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // The system saves which managed dialogs show and shows them again on the new screen.
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(activity()), "dialogForId");
        List<Integer> showing = new ArrayList<>();
        dialogs.forEach((id, dialog) -> {
            if (dialog.isShowing()) {
                showing.add(id);
            }
            dialog.dismiss();
        });
        // The controller recreates the activity for the new configuration, so activity() then
        // returns the new instance, on which the saved dialogs are shown again.
        activities.peek().configurationChange(config).visible();
        showing.forEach(activity()::showDialog);
        idle();
    }

    public void screenshot(File png) throws Exception {
        View root = root(activity());
        // Bitmap.createBitmap rejects zero sizes, so a view that is not laid out still yields a
        // 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        for (Dialog dialog : dialogs()) {
            // Each dialog's window is drawn over the activity on the same canvas, from its
            // top-left corner.
            dialog.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The title and visible texts of the top activity, its dialogs, and the toasts shown since last asked. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = activity();
        if (activity == null) {
            return "(no activity)\n";
        }
        // The header line, for example "== Title (MainActivity)".
        out.append("== ").append(activity.getTitle()).append(" (").append(activity.getClass().getSimpleName()).append(")\n");
        texts(root(activity), out);
        Menu menu = optionsMenu(activity);
        if (menu != null && menu.size() > 0) {
            // shown as the user would see it on opening it
            activity.onPrepareOptionsMenu(menu);
            out.append("menu:");
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    out.append(" [").append(item.getTitle());
                    for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
                        // Submenu items follow ": " and are separated by " | ", with " (checked)"
                        // after a checked one.
                        out.append(j == 0 ? ": " : " | ").append(item.getSubMenu().getItem(j).getTitle())
                                .append(item.getSubMenu().getItem(j).isChecked() ? " (checked)" : "");
                    }
                    out.append("]");
                }
            }
            out.append('\n');
        }
        for (Dialog dialog : dialogs()) {
            out.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (contextMenu != null) {
            out.append("-- context menu\n");
            for (int i = 0; i < contextMenu.size(); i++) {
                out.append("[").append(contextMenu.getItem(i).getTitle()).append("]\n");
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // toastsShown advances as toasts are printed, so each toast appears in exactly one screen.
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The toast's text is read from its shadow by reflection.
            out.append("toast: ").append((String) ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text")).append('\n');
        }
        for (; externalShown < external.size(); externalShown++) {
            out.append("sent to another app: ").append(external.get(externalShown).toUri(0)).append('\n');
        }
        return out.toString();
    }

    // ---- what the system does

    /** The permission prompt: the user allows, and the answer goes back to the activity that asked. */
    private void allow(Intent request) {
        // Every permission asked for is granted.
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(app).grantPermissions(names);
        Activity asker = activity();
        // The request the activity started is read back for its request code.
        ShadowActivity.IntentForResult asked = shadowOf(asker).getNextStartedActivityForResult();
        // All zeros, which is PackageManager.PERMISSION_GRANTED for each name.
        int[] results = new int[names.length];
        asker.onRequestPermissionsResult(asked.requestCode, names, results);
        System.out.println("allowed: " + String.join(", ", names));
    }

    private void open(Intent intent) {
        ActivityController<? extends Activity> previous = activities.peek();
        if (previous != null) {
            // The old activity is paused before the new one is set up and only stopped afterwards,
            // with its state saved, the order Android uses.
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        if (previous != null) {
            previous.saveInstanceState(new android.os.Bundle()).stop();
        }
        activities.push(controller);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Only explicit intents work here: the class is loaded by the component's name.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean deliverActivities() {
        boolean busy = false;
        Intent intent;
        // Drains the activities started since the last round: the app's own are opened, permission
        // requests answered and the rest kept as external.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            busy = true;
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                open(intent);
            } else if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
                allow(intent);
            } else {
                external.add(intent);
            }
        }
        ActivityController<? extends Activity> top = activities.peek();
        // Only one finishing top is handled per call; reporting busy makes idle run again for the
        // next.
        if (top != null && top.get().isFinishing()) {
            busy = true;
            activities.pop();
            top.pause();
            ActivityController<? extends Activity> below = activities.peek();
            if (below != null) {
                // The activity below is restarted and resumed before the finishing one is stopped
                // and destroyed, as when returning to it.
                below.restart().resume().topActivityResumed(true);
            }
            top.stop().destroy();
        }
        return busy;
    }

    private boolean deliverServices() {
        boolean busy = false;
        // stopService calls show up in the shadow's stopped-service queue; queuing them behind the
        // pending starts keeps a stop after its start.
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
            serviceRequests.add(new Intent[] {stop, null});
        }
        while (!serviceRequests.isEmpty()) {
            busy = true;
            Intent[] request = serviceRequests.remove(0);
            Class<?> type = serviceClass(request[0]);
            if (request.length == 1) {
                ServiceController<? extends Service> controller = create(type, request[0]);
                // Each start gets a new id and becomes the class's latest, which a stopSelf id is
                // matched against below.
                int id = ++startId;
                lastStartIds.put(type, id);
                controller.withIntent(request[0]).startCommand(0, id);
            } else if (services.containsKey(type)) {
                // A stop for a running service marks it stopped; a stop for one not running is
                // dropped.
                lastStartIds.put(type, null);
            }
        }
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(type).get());
            Integer last = lastStartIds.get(type);
            // Robolectric's stopSelf(id) also marks the service stopped: an earlier id must not stop a later start
            boolean stopped = last == null || (shadow.getStopSelfId() != 0 ? shadow.getStopSelfId() == last : shadow.isStoppedBySelf())
                    || shadow.getStopSelfResultId() == last;
            // A stopped service that is still bound keeps running until its last connection
            // unbinds.
            if (stopped && !connections.containsValue(type)) {
                busy = true;
                services.remove(type).destroy();
                lastStartIds.remove(type);
            }
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> create(Class<?> type, Intent intent) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // Built and created only once per class; later starts and binds reuse the instance, so
            // onCreate runs once.
            controller = Robolectric.buildService((Class<? extends Service>) type, intent).create();
            services.put(type, controller);
        }
        return controller;
    }

    private Class<?> serviceClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            // An implicit service intent is resolved through the package manager.
            component = app.getPackageManager().resolveService(intent, 0).serviceInfo.getComponentName();
        }
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The WebView engine's part: a URL loaded is started and finished, or fails without a network. */
    private boolean loadPages() {
        boolean busy = false;
        for (ActivityController<? extends Activity> controller : activities) {
            WebView web = first(WebView.class, root(controller.get()));
            if (web == null) {
                continue;
            }
            // a new URL, a reload or a step back in the history
            String loaded = shadowOf(web).getLastLoadedUrl();
            // The key joins the URL, reload count and back count, so a change in any of them
            // counts as a new load.
            String state = loaded + " " + ReflectionHelpers.getField(shadowOf(web), "reloadInvocations")
                    + " " + shadowOf(web).getGoBackInvocations();
            if (loaded == null || state.equals(pages.get(web))) {
                continue;
            }
            busy = true;
            // A history entry is pushed only when the URL differs from the last state's, so a
            // reload or back to the same URL adds none.
            if (pages.get(web) == null || !pages.get(web).startsWith(loaded + " ")) {
                shadowOf(web).pushEntryToHistory(loaded);
            }
            pages.put(web, state);
            String url = web.getUrl();
            WebViewClient client = shadowOf(web).getWebViewClient();
            if (client == null) {
                continue;
            }
            // The client sees a start, an error only for an http(s) URL with no connected network,
            // and then the finish; file pages never fail.
            client.onPageStarted(web, url, null);
            NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (url.startsWith("http") && (network == null || !network.isConnected())) {
                client.onReceivedError(web, request(url), new WebResourceError() {
                    @Override
                    public int getErrorCode() {
                        return WebViewClient.ERROR_HOST_LOOKUP;
                    }

                    @Override
                    public CharSequence getDescription() {
                        return "net::ERR_INTERNET_DISCONNECTED";
                    }
                });
            }
            client.onPageFinished(web, url);
        }
        return busy;
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET made by a user gesture, with no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private String page(WebView web) {
        String url = web.getUrl();
        String prefix = "file:///android_asset/";
        if (url == null || !url.startsWith(prefix)) {
            return null;
        }
        // The asset path after /android_asset/ is opened; the \A delimiter reads the whole stream
        // as one token, and any failure gives null.
        try (InputStream in = app.getAssets().open(Uri.parse(url).getPath().substring("/android_asset/".length()))) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Group 1 is the href and group 2 the inner HTML; DOTALL lets the link text span lines and the
     * lazy match stops at the first </a>.
     */
    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private String link(WebView web, String text) {
        String html = page(web);
        Matcher m = LINK.matcher(html == null ? "" : html);
        while (m.find()) {
            if (plain(m.group(2)).equalsIgnoreCase(text)) {
                String href = m.group(1);
                String base = web.getUrl();
                return href.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? href : base.substring(0, base.lastIndexOf('/') + 1) + href;
            }
        }
        return null;
    }

    private static String plain(String html) {
        // Tags become spaces, &amp; becomes &, and whitespace runs collapse to one space.
        return html.replaceAll("(?s)<[^>]*>", " ").replaceAll("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    // ---- reading the screen

    private static View root(Activity activity) {
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are kept, each once.
            if (dialog.isShowing() && !shown.contains(dialog)) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    private View find(String target) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : dialogs()) {
            // Inserting at the front puts later dialogs first, so the topmost is searched first
            // and the activity last.
            roots.add(0, dialog.getWindow().getDecorView());
        }
        roots.add(root(activity()));
        for (View root : roots) {
            View view = find(root, target);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private View find(View view, String target) {
        // A hidden view is skipped along with its whole subtree.
        if (view == null || !view.isShown()) {
            return null;
        }
        // "#name" matches a resource entry name; other text matches a TextView's trimmed text,
        // ignoring case, and the search is depth-first with the first hit winning.
        if (target.startsWith("#") ? target.substring(1).equals(idName(view))
                : view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(target.trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), target);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String idName(View view) {
        try {
            // getResourceEntryName throws for an id that is not a resource, which counts as having
            // no name.
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void texts(View view, StringBuilder out) {
        if (view == null || !view.isShown()) {
            return;
        }
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // Each row becomes one line, prefixed by its adapter position, with its texts joined
            // by " | ", for example "#3 Title | Artist".
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                out.append('#').append(list.getChildAdapterPosition(list.getChildAt(i))).append(' ')
                        .append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
            return;
        }
        if (view instanceof WebView) {
            out.append("page: ").append(((WebView) view).getUrl()).append('\n');
            String html = page((WebView) view);
            if (html != null) {
                // Head, script and style are dropped, and each link becomes its own "[text]" line,
                // so tap can name it.
                String body = LINK.matcher(html.replaceAll("(?is)<(head|script|style)>.*?</\\1>", "")).replaceAll("<br>[$2]<br>");
                // Block tags end a line; lines that are empty as plain text are skipped.
                for (String line : body.split("(?i)<(br|p|div|li|h[1-6]|tr)\\b[^>]*>")) {
                    if (!plain(line).isEmpty()) {
                        out.append(plain(line)).append('\n');
                    }
                }
            }
            return;
        }
        if (view instanceof SeekBar) {
            out.append("seek ").append(((SeekBar) view).getProgress()).append('/').append(((SeekBar) view).getMax()).append('\n');
        } else if (view instanceof Button) {
            out.append('[').append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.append(text).append('\n');
            }
        } else if (view instanceof ImageView && view.isClickable() && idName(view) != null) {
            out.append("[#").append(idName(view)).append("]\n");
        }
        // The toolbar with the action_bar id is not descended into, so its contents are not listed
        // among the screen's texts.
        if (view instanceof ViewGroup && !(view instanceof Toolbar && view.getId() == android.support.v7.appcompat.R.id.action_bar)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static <T extends View> T first(Class<T> type, View view) {
        // Depth-first, pre-order; null when nothing matches or the view is null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(type, ((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Menu optionsMenu(Activity activity) {
        Toolbar bar = first(Toolbar.class, root(activity));
        // A Toolbar's menu is used when the screen has one; otherwise the shadow's options menu.
        return bar != null ? bar.getMenu() : shadowOf(activity).getOptionsMenu();
    }

    /** An item by title; "Parent/Child" names an item of a submenu where titles repeat. */
    private static MenuItem item(Menu menu, String title) {
        int slash = title.indexOf('/');
        // Only a slash after the first character splits, so a title starting with "/" is matched
        // literally.
        if (slash > 0) {
            return item(item(menu, title.substring(0, slash)).getSubMenu(), title.substring(slash + 1));
        }
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (String.valueOf(item.getTitle()).equalsIgnoreCase(title)) {
                return item;
            }
            // Submenus are searched after their parent item's own title; find turns a miss into
            // null so the search goes on.
            MenuItem inner = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
            if (inner != null) {
                return inner;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    private static MenuItem find(Menu menu, String title) {
        try {
            return item(menu, title);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than lost.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Android's service side, shared by every test (robolectric.properties names it): started services and
     * bound services reach one running instance per class through the {@link Host}.
     */
    @Implements(Instrumentation.class)
    public static class Services extends ShadowInstrumentation {
        private static Host host() {
            // The current Host applies only while its application is the running one.
            return current != null && current.app == RuntimeEnvironment.getApplication() ? current : null;
        }

        @Override
        protected ComponentName startService(Intent intent) {
            // The superclass still records the start; the Host additionally queues it as a
            // one-element start request.
            ComponentName name = super.startService(intent);
            if (host() != null) {
                host().serviceRequests.add(new Intent[] {intent});
            }
            return name;
        }

        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            if (host() != null) {
                // Recorded before binding, so deliverServices already sees the service as bound.
                host().connections.put(connection, host().serviceClass(intent));
            }
            return super.bindService(intent, connection, flags);
        }

        @Override
        protected void unbindService(ServiceConnection connection) {
            if (host() != null) {
                // Once removed, a service that is also stopped is destroyed on the next delivery.
                host().connections.remove(connection);
            }
            super.unbindService(connection);
        }

        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            Host host = host();
            if (host == null) {
                return super.getServiceConnectionDataWrapper(intent);
            }
            Class<?> type = host.serviceClass(intent);
            // The binder comes from the one shared instance's onBind, creating the service if no
            // start has yet.
            IBinder binder = host.create(type, intent).get().onBind(intent);
            return new ServiceConnectionDataWrapper(new ComponentName(host.app, type), binder);
        }
    }

    /** Android's managed dialogs: a removed dialog is dismissed too (Robolectric only forgets it). */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {
        @Override
        protected void removeDialog(int id) {
            // A removed dialog that exists is dismissed before it is forgotten.
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                dialog.dismiss();
            }
            super.removeDialog(id);
        }

        /** Android prepares a managed dialog each time it is shown; Robolectric only when it creates it. */
        @Override
        protected boolean showDialog(int id, android.os.Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                // onPrepareDialog is protected, so it is called by reflection on the real activity
                // before the shadow shows the dialog.
                ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                        ReflectionHelpers.ClassParameter.from(int.class, id), ReflectionHelpers.ClassParameter.from(Dialog.class, dialog),
                        ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }

    // ---- the start command

    /** Starts the app at its launcher, prints each screen and reads commands until the end of input. */
    public static void main(String[] args) {
        // Session runs under JUnit so that Robolectric sets up the Android environment; failures
        // are printed and the exit code is 0 only on success.
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The start command's session: one run of the app, driven from standard input. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            System.out.println("Commands: tap <text>|#<id>, long <row>, menu <title>, context <title>, back, "
                    + "wait <seconds>, shot <file.png>, screen. End of input ends the app.");
            Host host = launch();
            System.out.print(host.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                // Blank lines and lines starting with "//" are skipped, so a script of commands
                // can carry notes.
                if (line.isEmpty() || line.startsWith("//")) {
                    continue;
                }
                System.out.println("> " + line);
                String command = line.split("\\s+", 2)[0];
                String argument = line.length() > command.length() ? line.substring(command.length()).trim() : "";
                try {
                    switch (command) {
                        case "tap": host.tap(argument); break;
                        case "long": host.longPressRow(Integer.parseInt(argument)); break;
                        case "menu": host.menu(argument); break;
                        case "context": host.contextMenu(argument); break;
                        case "back": host.back(); break;
                        case "rotate": host.rotate(); break;
                        // Seconds become milliseconds, so "wait 1.5" idles for 1500 ms in 100 ms
                        // steps.
                        case "wait": host.idleFor((long) (Double.parseDouble(argument) * 1000)); break;
                        case "shot": host.screenshot(new File(argument)); System.out.println("saved " + argument); break;
                        case "screen": break;
                        // An unknown command skips the screen print.
                        default: System.out.println("unknown command: " + command); continue;
                    }
                } catch (RuntimeException e) {
                    // A failed command is reported and the session goes on with the next line.
                    System.out.println("cannot: " + e.getMessage());
                }
                // The session ends when the last activity has finished.
                if (host.activity() == null) {
                    System.out.println("(the app has closed)");
                    break;
                }
                System.out.print(host.screen());
            }
        }
    }
}
