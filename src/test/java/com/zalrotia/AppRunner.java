package com.zalrotia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrotia.sdk.services.LvgFcmListenerService;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host: starts rsig or myClaim under Robolectric as a phone does (the manifest's providers,
 * the application, its launcher; install-time permissions, Google Play services), follows the
 * activities the code starts and plays the steps of the file named by the system property
 * {@code steps}, printing the screen after each step.
 * Not a test (the suite does not run it); see the README for the commands and the steps.
 */
@RunWith(AppRunner.Phone.class)
@Config(shadows = {PlayServices.Availability.class, PlayServices.InstanceId.class, PhoneCamera.Display.class, PhoneCamera.Device.class,
        PhoneCamera.Session.class, PhoneCamera.Frame.class, PhoneCamera.Recorder.class, PhoneCamera.Jpeg.class,
        PhoneScreen.Projections.class, PhoneScreen.Projection.class, PhoneScreen.Display.class, PhoneScreen.Encoder.class, PhoneScreen.Muxer.class})
public class AppRunner {

    /** Robolectric's runner, installing the manifest's content providers before Application.onCreate. */
    public static class Phone extends RobolectricTestRunner {
        /**
         * The sandbox's test environment, kept from beforeTest so afterTest can reach it.
         */
        private Object environment;

        public Phone(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
                throws Throwable {
            // Content providers must be switched on before super.beforeTest creates the
            // application; after it, Application.onCreate would run without them.
            environment = ((AndroidSandbox) sandbox).getTestEnvironment();
            installContentProviders(true);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }

        /** The sandbox is shared with the other test classes: they get it back as they found it. */
        @Override
        protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
            super.afterTest(method, bootstrappedMethod);
            installContentProviders(false);
        }

        private void installContentProviders(boolean install) {
            try {
                // Called by name, as the environment is only an Object here; a missing method ends
                // the run with IllegalStateException.
                environment.getClass().getMethod("setInstallContentProviders", boolean.class)
                        .invoke(environment, install);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A step that cannot be played (not the app's fault). */
    private static class StepError extends RuntimeException {
        StepError(String message) {
            super(message);
        }
    }

    /** An activity on the stack, its state, and the request code it was started with for its caller below. */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        /**
         * Below zero means no result is wanted: popFinished then delivers none.
         */
        final int requestCode;
        /**
         * Built with setup(), which takes the activity all the way to resumed.
         */
        String state = "resumed";

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }

        /**
         * Each step runs only from the state before it, so pause() and stop() may be called again
         * harmlessly.
         */
        void pause() {
            if (state.equals("resumed")) {
                controller.pause();
                state = "paused";
            }
        }

        void stop() {
            pause();
            if (state.equals("paused")) {
                controller.stop();
                state = "stopped";
            }
        }

        /** Brings it back on top; a result for it comes between onStart and onResume. */
        void resume(Runnable beforeResume) {
            // A stopped activity is restarted first, so onRestart and onStart run before the
            // result, as on a phone.
            if (state.equals("stopped")) {
                controller.restart();
                state = "paused";
            }
            // Runs even when the activity is already resumed, so a result can be delivered without
            // a state change.
            beforeResume.run();
            if (state.equals("paused")) {
                controller.resume().topActivityResumed(true);
                state = "resumed";
            }
        }

        /**
         * stop() pauses first, so the callbacks run in order from any state.
         */
        void destroy() {
            stop();
            controller.destroy();
        }
    }

    private final PrintStream out = System.out;
    private final Deque<Entry> stack = new ArrayDeque<>();
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;
    private Application app;
    // The last permission request answered; Robolectric keeps returning the last request, so this
    // tells a new one from one already granted.
    private Object grantedRequest;
    // Static as network() is static and shared with the tests: the network and proxies taken away,
    // kept until "on" gives them back.
    private static Network lostNetwork;
    private static NetworkInfo lostNetworkInfo;
    private static ProxySelector systemProxies;
    // Toasts already counted, so a screen prints a toast only when a new one came.
    private int toastsShown;
    /** The notifications already printed. */
    private final Set<Notification> notificationsShown = Collections.newSetFromMap(new IdentityHashMap<>());
    // Volatile: the default uncaught handler sets it from any thread; the runner's thread reads it
    // after each step.
    private volatile Throwable crash;
    /** The activity whose request for another app's content waits for a pick, and its request code. */
    private Entry picker;
    // Set together with picker; both only matter while picker is non-null.
    private int pickCode;
    private Intent pickIntent;
    /** How many matching views find() passes over before the one it returns (tap's Nth). */
    private int skip;

    /** rsig: the manifest's application and its MAIN/LAUNCHER activity. */
    @Test
    public void rsig() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // found.get(0): the first launcher activity of the package; with none, this throws
        // IndexOutOfBoundsException.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        launcher.setClassName(app, found.get(0).activityInfo.name);
        run(launcher);
    }

    /** myClaim: com.zalrotia.sdk2.App and the splash it configures. */
    @Test
    @Config(application = com.zalrotia.sdk2.App.class)
    public void myClaim() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The splash class comes from the app's configuration, which exists once App (see the
        // Config above) has been created.
        run(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, CommonSingleton.getInstance().getLvgConf().getSplashActivityClass()));
    }

    /** The platform's run-time permissions; a phone grants the app's other permissions when it installs it. */
    private static final List<String> RUNTIME_PERMISSIONS = Arrays.asList(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.SEND_SMS, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);

    private void run(Intent launcher) throws Exception {
        // Catches crashes on any thread, background work included; the check after each step turns
        // them into a failure.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        // Arrays.asList throws on a null array, so the manifest must request at least one
        // permission.
        List<String> installTime = new ArrayList<>(Arrays.asList(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions));
        // What is left is granted up front; run-time permissions wait for a "grant" step.
        installTime.removeAll(RUNTIME_PERMISSIONS);
        shadowOf(app).grantPermissions(installTime.toArray(new String[0]));
        // -Ddebuggable=true: a debug build, the application flagged debuggable
        if (Boolean.getBoolean("debuggable")) {
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        // free storage and a charged battery, as on a phone in use (the stream screen checks both)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the other apps' content it hands over, and its media store
        Robolectric.setupContentProvider(PhoneContent.Picked.class, PhoneContent.Picked.AUTHORITY);
        Robolectric.setupContentProvider(PhoneContent.Media.class, MediaStore.AUTHORITY);
        // Level 80 of scale 100 is 80% charged; a sticky broadcast, so receivers registered later
        // still get it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // and it plays sounds (the ringtone of an incoming call)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // its own id (the app names its audit and backup files by it) and do-not-disturb setting
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        // zen_mode 0: do-not-disturb off.
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 0);
        // and its back camera
        PhoneCamera.install(app);
        // NEW_TASK, as an activity started from the application context needs it.
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String steps = System.getProperty("steps");
        List<String> lines = new ArrayList<>();
        lines.add("start " + launcher.getComponent().getClassName());
        // Without a steps property, or with an empty one, only the launch runs.
        if (steps != null && !steps.isEmpty()) {
            lines.addAll(Files.readAllLines(Paths.get(steps)));
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            // Blank lines and lines starting with "#" are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                if (i == 0) {
                    app.startActivity(launcher);
                } else {
                    step(line);
                }
                settle();
            } catch (StepError e) {
                throw new AssertionError("step failed: " + line + ": " + e.getMessage());
            } catch (Throwable e) {
                crash = e;
            }
            // Checked after each step, so a crash on another thread during the step is caught here
            // too.
            if (crash != null) {
                out.println("CRASH");
                crash.printStackTrace(out);
                throw new AssertionError("the app crashed at: " + line, crash);
            }
            printScreen();
        }
    }

    private void step(String line) throws Exception {
        // Split once: the first word is the step, the rest its argument with its spaces, e.g.
        // "type name John Smith".
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap":
                tap(arg);
                break;
            case "type": {
                // The id name, then the text; "type NAME" alone empties the field.
                String[] idAndText = arg.split("\\s+", 2);
                View view = find(idAndText[0], false);
                ((TextView) view).setText(idAndText.length > 1 ? idAndText[1] : "");
                break;
            }
            case "enter": {
                // the keyboard's action key (search, send, done) on the field with that id name
                TextView field = (TextView) find(arg, false);
                // Only the action bits of imeOptions, e.g. IME_ACTION_SEARCH, without flags such
                // as IME_FLAG_NO_EXTRACT_UI.
                field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                break;
            }
            case "slide": {
                // a finger drags the slider with that id name to its end
                SeekBar seekBar = (SeekBar) find(arg, false);
                seekBar.setProgress(seekBar.getMax());
                break;
            }
            case "back":
                back();
                break;
            case "grant":
                grant();
                break;
            case "open":
                // A link opened from another app, VIEW with BROWSABLE as a browser sends it;
                // NEW_TASK since it starts from the application.
                app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arg))
                        .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "push":
                push(arg);
                break;
            case "location": {
                // "LAT,LNG", e.g. "location 40.7,-74.0".
                String[] latLng = arg.split(",");
                location(app, Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
                break;
            }
            case "network":
                // Anything but "on" takes the network away.
                network(app, arg.equals("on"));
                break;
            case "move": {
                // the phone carried level over the floor the AR stand-in sees (meters right, towards the screen's bottom)
                String[] by = arg.split(",");
                com.google.ar.core.Device.move(Float.parseFloat(by[0]), Float.parseFloat(by[1]));
                break;
            }
            case "wait":
                // Milliseconds, e.g. "wait 2500" runs 25 slices of 100 ms.
                waitFor(Long.parseLong(arg));
                break;
            case "pick":
                pick(arg);
                break;
            case "media":
                media(arg);
                break;
            case "notification":
                notification(arg);
                break;
            // Only prints the screen, as every step does.
            case "screen":
                break;
            default:
                throw new StepError("unknown step: " + line);
        }
    }

    /**
     * Answers the top activity's request for another app's content (a document picker, Google Photos,
     * a viewer's ACTION_GET_CONTENT) as that app does: these files' content URIs, one as the data,
     * more as clip data; no files cancels.
     */
    private void pick(String files) {
        // Only the activity on top may get the answer; once another activity covers it, pick
        // fails.
        if (picker == null || picker != stack.peek()) {
            throw new StepError("no request of the top activity for another app's content");
        }
        Entry entry = picker;
        // Cleared first, so each request is answered at most once.
        picker = null;
        Intent data = null;
        if (!files.isEmpty()) {
            data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ClipData clip = null;
            for (String name : files.split("\\s+")) {
                // Relative names resolve against the working directory.
                Uri uri = PhoneContent.Picked.add(new File(name).getAbsoluteFile());
                if (clip == null) {
                    clip = ClipData.newRawUri(null, uri);
                } else {
                    clip.addItem(new ClipData.Item(uri));
                }
            }
            // One file goes as the data, as a single pick returns it; two or more go only as clip
            // data.
            if (clip.getItemCount() == 1) {
                data.setData(clip.getItemAt(0).getUri());
            } else {
                data.setClipData(clip);
            }
        }
        // No files gives RESULT_CANCELED with no data, as when the user backs out.
        int result = data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // data was reassigned, so the lambda takes this effectively final copy.
        Intent answer = data;
        // The other app covered the activity, so it is stopped, then restarted with the result
        // before onResume.
        entry.stop();
        entry.resume(() -> shadowOf(entry.activity()).callOnActivityResult(pickCode, result, answer));
    }

    /** Puts photos and videos on the phone (DCIM/Camera) and into its media store, as its camera app does. */
    private void media(String files) throws Exception {
        // The public DCIM/Camera folder, made if missing.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        folder.mkdirs();
        for (String name : files.split("\\s+")) {
            File file = new File(folder, new File(name).getName());
            // Copied under its own name; a file of that name already there is replaced.
            Files.copy(Paths.get(name), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            String type = PhoneContent.mimeType(file);
            ContentValues row = new ContentValues();
            row.put(MediaStore.Files.FileColumns.DATA, file.getPath());
            // The title drops the last extension: "IMG_1.jpg" gives "IMG_1".
            row.put(MediaStore.Files.FileColumns.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
            row.put(MediaStore.Files.FileColumns.DISPLAY_NAME, file.getName());
            row.put(MediaStore.Files.FileColumns.SIZE, file.length());
            row.put(MediaStore.Files.FileColumns.MIME_TYPE, type);
            // A type that is neither video nor image gets MEDIA_TYPE_NONE.
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    : type.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
            // DATE_ADDED is in seconds since the epoch, hence the division by 1000.
            row.put(MediaStore.Files.FileColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
        }
    }

    /**
     * Taps the shown view with that id name, text or content description: the nearest clickable one
     * of it and its parents, or the list row it is in, as a finger does. "NAME 2": the second of them.
     */
    private void tap(String idOrText) {
        // A trailing number: "Save 2" gives the name "Save" and the index 2.
        Matcher nth = Pattern.compile("(.+) ([0-9]+)").matcher(idOrText);
        View view;
        try {
            // The whole text is tried first, so a view whose text really is "Page 2" wins over the
            // second "Page".
            view = find(idOrText, true);
        } catch (StepError noView) {
            if (!nth.matches()) {
                throw noView;
            }
            // "NAME 2" that no view shows whole: the second view of NAME
            skip = Integer.parseInt(nth.group(2)) - 1;
            // With skip set above, "NAME 2" passes over one match and returns the second.
            view = find(nth.group(1), true);
        }
        // Climbs to the nearest clickable ancestor; a row inside an AdapterView gets the list's
        // item click instead.
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                tapRow((AdapterView<?>) view.getParent(), view);
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The list's item click for that row (its header's and footer's too). */
    private void tapRow(AdapterView<?> list, View row) {
        // getPositionForView needs a direct child of the list, which the caller's parent check
        // ensures.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private void back() {
        List<Dialog> dialogs = shownDialogs();
        if (!dialogs.isEmpty()) {
            // The last shown dialog gets back first, as the topmost window.
            dialogs.get(dialogs.size() - 1).onBackPressed();
        } else if (!stack.isEmpty()) {
            // With no activity left, back does nothing.
            top().onBackPressed();
        }
    }

    /** Grants the top activity's pending permission request (or its request to capture the screen), as the system's dialog does. */
    private void grant() {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // top() above already failed on an empty stack, so picker is non-null here; a pending
        // screen capture request is answered with RESULT_OK.
        if (picker == stack.peek() && pickIntent.getComponent() != null && pickIntent.getComponent().equals(
                app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent())) {
            // "Start now" on the system's dialog, which only paused the activity
            Entry entry = picker;
            picker = null;
            entry.pause();
            entry.resume(() -> shadowOf(entry.activity()).callOnActivityResult(pickCode, Activity.RESULT_OK, new Intent()));
            return;
        }
        // Robolectric keeps returning the last request, so one already granted counts as none.
        if (request == null || request == grantedRequest) {
            throw new StepError("no permission request");
        }
        grantedRequest = request;
        // Granted on the application first, so checkSelfPermission in the callback already sees
        // them.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // All granted; the activity, which the dialog paused, gets the result before onResume.
        stack.peek().resume(() -> activity.onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, results));
    }

    /** Taps the shown notification whose title or text holds this text, as in the notification shade: its content intent is sent. */
    private void notification(String text) throws PendingIntent.CanceledException {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            // String.valueOf turns a missing title or text into "null", which only the text "null"
            // then matches.
            if (String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(text)
                    || String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
                // An auto-cancel notification leaves the shade when tapped, as on a phone.
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    manager.cancel(shown.getTag(), shown.getId());
                }
                // Sent after the cancel; an activity it starts appears at the next settle.
                notification.contentIntent.send();
                return;
            }
        }
        // Only the first matching notification is tapped.
        throw new StepError("no shown notification with " + text);
    }

    /** Delivers a data message ("key=value; key=value") to the app's messaging service, off the main thread. */
    private void push(String data) throws Exception {
        // Addressed as FCM addresses an app's own messages.
        RemoteMessage.Builder message = new RemoteMessage.Builder(app.getPackageName() + "@fcm.googleapis.com");
        for (String pair : data.split(";")) {
            // Split at the first "=" only, so values may hold "="; a key without "=" gets an empty
            // value.
            String[] keyValue = pair.trim().split("=", 2);
            message.addData(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        // A new service for each message, destroyed afterwards; settle() never starts this one.
        ServiceController<LvgFcmListenerService> service = Robolectric.buildService(LvgFcmListenerService.class).create();
        // On a phone onMessageReceived runs off the main thread; join waits, so its effects are
        // done before the screen prints.
        Thread worker = new Thread(() -> service.get().onMessageReceived(message.build()));
        worker.start();
        worker.join();
        service.destroy();
    }

    /** While the phone's network is off, each connection the app opens is refused (through a proxy where nothing listens). */
    private static class NoNetwork extends ProxySelector {
        @Override
        public List<Proxy> select(URI uri) {
            // Loopback port 0: nothing listens, so each connection is refused at once.
            SocketAddress nowhere = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
            // SOCKS for socket URIs, HTTP otherwise, as the connection asks for both.
            return Collections.singletonList(new Proxy("socket".equals(uri.getScheme()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP, nowhere));
        }

        /**
         * Nothing to record: failing is the point.
         */
        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    }

    /** The phone's location services on, and the phone at this place (the tests move it the same way). */
    public static void location(Application app, double latitude, double longitude) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The current time, as a new fix has.
        here.setTime(System.currentTimeMillis());
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers on, though the fix comes from the network one.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        location.simulateLocation(here);
    }

    /**
     * Takes the phone's network away (off) or gives it back (on), as the system does: the active
     * network, the connectivity broadcast and the registered network callbacks; while it is off the
     * app's connections fail (the tests take it away the same way).
     */
    public static void network(Application app, boolean on) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Off means no active NetworkInfo; asking for the state it is already in fails the step.
        if (on == (connectivity.getActiveNetworkInfo() != null)) {
            throw new StepError("the network is already " + (on ? "on" : "off"));
        }
        if (!on) {
            // Kept so that "on" hands back the same network and info.
            lostNetwork = connectivity.getActiveNetwork();
            lostNetworkInfo = connectivity.getActiveNetworkInfo();
        }
        NetworkInfo changed = lostNetworkInfo;
        shadowOf(connectivity).setActiveNetworkInfo(on ? changed : null);
        if (on) {
            // Restores the proxies saved when the network went off.
            ProxySelector.setDefault(systemProxies);
        } else {
            systemProxies = ProxySelector.getDefault();
            ProxySelector.setDefault(new NoNetwork());
        }
        // The same info goes out in both directions; EXTRA_NO_CONNECTIVITY tells which it is.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, changed)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, changed.getType())
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        // Iterates over a copy, so a callback may unregister itself while it is called.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            if (on) {
                callback.onAvailable(lostNetwork);
            } else {
                callback.onLost(lostNetwork);
            }
        }
    }

    /** Lets time pass: background work runs and the main looper runs what falls due. */
    private void waitFor(long millis) throws Exception {
        // Slices of 100 ms: "wait 250" gives 100, 100 and 50.
        for (long left = millis; left > 0; left -= 100) {
            long slice = Math.min(left, 100);
            // The real sleep lets background threads run; the looper's clock moves on by the same
            // slice.
            Thread.sleep(slice);
            ShadowLooper.idleMainLooper(slice, TimeUnit.MILLISECONDS);
            if (!stack.isEmpty()) {
                drawFrame(top().getWindow().getDecorView());
            }
            // Activities and services started during the slice are brought up before the next one.
            settle();
        }
    }

    /** What a frame's drawing does besides painting: each shown view's scroll moves on (a drawer slides open or shut). */
    private static void drawFrame(View view) {
        if (!view.isShown()) {
            return;
        }
        // computeScroll moves a Scroller one step, as a drawn frame would; hidden subtrees are
        // skipped since they are not drawn.
        view.computeScroll();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            drawFrame(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Runs the main looper, pops finished activities and starts the activities the code started. */
    private void settle() throws Exception {
        while (true) {
            // idle() runs what is due now without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            // Each change restarts the loop, since it can post more work or start more.
            if (popFinished()) {
                continue;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            if (next == null) {
                return;
            }
            start(next.intent, next.requestCode);
        }
    }

    /** Runs a service of the app the code started, as the system does: created once, then each start delivered. */
    private void startService(Intent intent) throws Exception {
        ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
        // A service of another app is only reported; the run goes on.
        if (resolved == null || !app.getPackageName().equals(resolved.serviceInfo.packageName)) {
            out.println("(no service of the app for " + intent + ")");
            return;
        }
        Class<? extends Service> type = Class.forName(resolved.serviceInfo.name).asSubclass(Service.class);
        ServiceController<? extends Service> service = services.get(type);
        // Created once per class; later starts reuse it, as the system keeps a running service.
        if (service == null) {
            service = Robolectric.buildService(type, intent).create();
            services.put(type, service);
        }
        // Start ids count up from 1 across all services.
        service.withIntent(intent).startCommand(0, ++serviceStarts);
    }

    private boolean popFinished() {
        // Any finishing entry, not only the top: one finished below gets no result, and the top
        // stays as it is.
        for (Iterator<Entry> it = stack.iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (!entry.activity().isFinishing()) {
                continue;
            }
            boolean wasTop = entry == stack.peek();
            // Paused before it is removed, so the one below resumes after it pauses, in the
            // system's order.
            entry.pause();
            it.remove();
            if (wasTop && !stack.isEmpty()) {
                // Result code and data are read before the entry is destroyed.
                ShadowActivity finished = shadowOf(entry.activity());
                Activity below = stack.peek().activity();
                stack.peek().resume(() -> {
                    // Only for a start with a request code, into the one below, between onStart
                    // and onResume.
                    if (entry.requestCode >= 0) {
                        shadowOf(below).callOnActivityResult(entry.requestCode,
                                finished.getResultCode(), finished.getResultIntent());
                    }
                });
            }
            entry.destroy();
            // One per call: the stack changed, so settle() runs the looper and looks again.
            return true;
        }
        return false;
    }

    /** Starts an activity of the app as the system does: the task flags, then the new one on top. */
    private void start(Intent intent, int requestCode) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // the system's permission dialog comes over the activity until "grant"
            stack.peek().pause();
            // The system's dialog counts as another window here; the caller is only paused.
            return;
        }
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        // Not the app's: a component in the app's own package but missing from the manifest throws
        // as on a phone; other apps are only reported.
        if (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName)) {
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                throw new ActivityNotFoundException("not in the manifest: " + intent.getComponent());
            }
            out.println("(another app is asked for " + intent + ")");
            // With a request code the caller waits for "pick" or "grant"; the latest such request
            // replaces an earlier one.
            if (requestCode >= 0) {
                picker = stack.peek();
                pickCode = requestCode;
                pickIntent = intent;
            }
            return;
        }
        Class<? extends Activity> type = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        int flags = intent.getFlags();
        List<Entry> cleared = new ArrayList<>();
        // CLEAR_TASK counts only with NEW_TASK, as on the platform: the whole stack goes.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            cleared.addAll(stack);
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // From the top down to the first activity of the same class, which is replaced too;
            // with none found nothing is cleared.
            for (Entry entry : stack) {
                cleared.add(entry);
                if (entry.activity().getClass() == type) {
                    break;
                }
            }
            if (cleared.isEmpty() || cleared.get(cleared.size() - 1).activity().getClass() != type) {
                cleared.clear();
            }
        }
        // The one below pauses before the new one is created, as the platform pauses before
        // launching.
        Entry below = stack.peek();
        if (below != null) {
            below.pause();
        }
        stack.removeAll(cleared);
        // The resolved class is set, so an implicit intent starts the same activity.
        intent.setClassName(app, type.getName());
        stack.push(new Entry(Robolectric.buildActivity(type, intent).setup(), requestCode));
        // The cleared ones are destroyed only after the new one is up.
        for (Entry entry : cleared) {
            entry.destroy();
        }
        // Stopped only if it stays and is not finishing; a finishing one is popped by the next
        // settle.
        if (below != null && !cleared.contains(below) && !below.activity().isFinishing()) {
            below.stop();
        }
    }

    private Activity top() {
        if (stack.isEmpty()) {
            throw new StepError("no activity is shown");
        }
        return stack.peek().activity();
    }

    /** The shown dialogs of the top activity, the last shown last. */
    private List<Dialog> shownDialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // Unwraps wrappers such as a themed context down to the activity, so a themed dialog
            // is still found.
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && !stack.isEmpty() && context == top()) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    /** The shown view with that id name (or text, when byText), in the dialogs first. */
    private View find(String idOrText, boolean byText) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = shownDialogs();
        // The last shown dialog first, the activity last: the topmost window wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            View view = find(root, idOrText, byText);
            if (view != null) {
                return view;
            }
        }
        // Reset when nothing matched; on a match the decrements have already brought it back to 0.
        skip = 0;
        throw new StepError("no shown view " + idOrText);
    }

    private View find(View view, String idOrText, boolean byText) {
        // A hidden view's whole subtree is left out.
        if (!view.isShown()) {
            return null;
        }
        // An id name always matches; text and content description only when byText (taps).
        if (idOrText.equals(idName(view))
                || byText && view instanceof TextView && idOrText.equals(((TextView) view).getText().toString())
                || byText && idOrText.equals(description(view))) {
            // Depth-first in child order; skip counts the matches passed over.
            if (skip == 0) {
                return view;
            }
            skip--;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), idOrText, byText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            // The entry name only, e.g. "save_button" for R.id.save_button, without the package.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    /** The view's content description, when it has one. */
    private static String description(View view) {
        CharSequence description = view.getContentDescription();
        // An empty description counts as none.
        return description == null || description.length() == 0 ? null : description.toString();
    }

    /** The top activity's class and shown views, its shown dialogs, a pending permission request, new notifications and toasts. */
    private void printScreen() {
        if (stack.isEmpty()) {
            out.println("== no activity: the app is closed");
            printNotifications();
            return;
        }
        Activity activity = top();
        out.println("== " + activity.getClass().getName());
        printViews(activity.getWindow().getDecorView(), "  ");
        for (Dialog dialog : shownDialogs()) {
            out.println("  == dialog " + dialog.getClass().getName());
            printViews(dialog.getWindow().getDecorView(), "    ");
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Printed on each screen until "grant" marks it answered.
        if (request != null && request != grantedRequest) {
            out.println("  == asks for permissions " + Arrays.toString(request.requestedPermissions));
        }
        printNotifications();
        // Only the latest toast is printed, even if several came in one step.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            out.println("  == toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
    }

    /** The notifications the app posted since the last screen (title and text). */
    private void printNotifications() {
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = shown.getNotification();
            // An identity set: a notification posted again as a new object is printed again.
            if (notificationsShown.add(notification)) {
                out.println("  == notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\": \""
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            }
        }
    }

    private void printViews(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String id = idName(view);
        String text = null;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text with a hint shows the hint; otherwise the text in quotes, even when
            // empty.
            text = textView.getText().length() > 0 || textView.getHint() == null
                    ? "\"" + textView.getText() + "\"" : "hint \"" + textView.getHint() + "\"";
        }
        // A length of 2 is just the two quotes, i.e. an empty TextView.
        if ((text == null || text.length() <= 2) && description(view) != null) {
            text = "desc \"" + description(view) + "\"";
        }
        // A view with neither an id nor text is not printed, and its children keep the parent's
        // indent.
        boolean printed = id != null || text != null && text.length() > 2;
        if (printed) {
            out.println(indent + (id != null ? id : "-") + " " + view.getClass().getSimpleName()
                    + (text != null ? " " + text : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), printed ? indent + "  " : indent);
            }
        }
    }
}
