package com.zalrotia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.services.UploadOfflineFileService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.activities.deeplink.LvgOpenLinkActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.LocalServer;
import restmodule.models.ticket.TicketDetailed;
import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Test support: the local server stand-in (started before the application, which reads
 * -Dzalrotia.server), and a customer signed in through the link it sends, opened in
 * LvgOpenLinkActivity as on a phone.
 */
public final class SignedInCustomer {
    /**
     * This holds static helpers only.
     */
    private SignedInCustomer() {
    }

    /**
     * Call from @BeforeClass: the application starts after it. One server serves the whole test
     * run, since the REST clients keep the address they were first made with.
     */
    public static synchronized void startServer() throws Exception {
        // The property marks a server already started in this JVM. synchronized keeps two test
        // classes from each starting one.
        if (System.getProperty("zalrotia.server") != null) {
            return;
        }
        // The outbox file is shared with the server's process by its path.
        Path outbox = Files.createTempFile("localserver-outbox", ".txt");
        // its own process: its TLS listener fails inside the test's sandbox (Conscrypt is the provider there)
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), LocalServer.class.getName(),
                "0", "stubs/localserver/claims.json", outbox.toString()).redirectErrorStream(true).start();
        // This ends the server's process with the JVM, so it does not outlive the test run.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        Matcher listening;
        // Its output is read line by line until the listening line appears. A null line means the
        // process ended first.
        do {
            String line = log.readLine();
            if (line == null) {
                throw new AssertionError("the local server did not start");
            }
            // group(1) is the base URL, including the port, that the REST clients will use.
            listening = Pattern.compile("listening on (http://localhost:\\d+)").matcher(line);
        } while (!listening.find());
        // the next line names its mail server: "LocalServer: SMTP with implicit TLS on localhost:PORT"
        String smtp = log.readLine();
        // Draining the rest of the output keeps the server from blocking on a full pipe, and its
        // log shows in the test output.
        new Thread(() -> log.lines().forEach(System.out::println)).start();
        System.setProperty("localserver.outbox", outbox.toString());
        System.setProperty("zalrotia.server", listening.group(1));
        // The part after the last space is "localhost:PORT".
        System.setProperty("zalrotia.smtp", smtp.substring(smtp.lastIndexOf(' ') + 1));
    }

    /** The lines of the local server's outbox: each link it sent and each mail its mail server received. */
    public static List<String> outbox() {
        try {
            // The whole file is read on each call. Its last line is the newest entry.
            return Files.readAllLines(Paths.get(System.getProperty("localserver.outbox")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Signs the customer (an e-mail address or phone number) in through a link the server sends; returns the claim with this ticket id. */
    public static Claims signIn(String email, int ticketId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a phone with its permissions granted, a charged battery and free, mounted storage
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Being sticky, this is what a registerReceiver(null, ACTION_BATTERY_CHANGED filter)
        // returns: 80 of a scale of 100, so 80%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Every permission the manifest requests is granted.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("zalrotia.server")
                + "/api/self_service/send_deeplink").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Zalrotia-Api-Token", "API_TOKEN_PLACEHOLDER_2");
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream body = post.getOutputStream()) {
            // %5B and %5D are "[" and "]" percent-encoded, giving the form field
            // customer[email_or_phone].
            body.write(("customer%5Bemail_or_phone%5D=" + URLEncoder.encode(email, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for its reply.
        if (post.getResponseCode() != 200) {
            throw new AssertionError("send_deeplink: " + post.getResponseCode());
        }
        List<String> sent = outbox();
        // The link just sent is taken to be the last line, so nothing else may write to the outbox
        // meanwhile.
        String line = sent.get(sent.size() - 1);
        String link = line.substring(line.indexOf("http"));

        // This is cleared first, so the wait below sees only the starts that follow the link.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(LvgOpenLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // the link screen hands on (starts the claims screens) once the session's settings are loaded too
        waitFor(() -> SessionPrefs.isSession() && Claims.getClaimById(ticketId) != null
                && shadowOf(app).peekNextStartedActivity() != null);
        // This looks the claim up again, now that the session has stored it.
        return Claims.getClaimById(ticketId);
    }

    /**
     * Opens the claim as the claim screen does before its live and call buttons work: its details
     * (kept on the device) and its settings from the server, and the claim selected. Returns the
     * details.
     */
    public static TicketDetailed openClaim(Claims claim) throws InterruptedException {
        // The reply comes back asynchronously; answer runs the main looper until it arrives.
        TicketDetailed details = answer(callback -> RestManager.getSelfServiceRestTicket().getSelfServiceTicketDetails(
                claim.getSession().toSession(), claim.getTicketId(), null, callback));
        CommonSingleton.getInstance().setServerSetting(answer(callback -> RestManager.getPublic().getSettings("ticket", claim.getTicketId(), callback)));
        // the details are kept under the claim's row, looked up by its ticket id
        Claims.setSelectCurrentTicketId(Claims.getClaimById(claim.getTicketId()).getId());
        return details;
    }

    /** The server's answer to a call of the app's REST client, once it comes; a refusal fails the test. */
    public static <T> T answer(Consumer<Callback<T>> call) throws InterruptedException {
        // A list carries the reply out of the callback, since a captured local must be effectively
        // final.
        List<T> answer = new ArrayList<>();
        call.accept(new Callback<T>() {
            @Override
            public void success(T reply, Response response) {
                answer.add(reply);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed call throws from the callback, which fails the test instead of leaving
                // waitFor to time out.
                throw new AssertionError(error);
            }
        });
        waitFor(() -> !answer.isEmpty());
        // Only the first reply is returned.
        return answer.get(0);
    }

    /**
     * This polls up to 50 times, 100 ms apart: about 5 s of sleeping plus the time openClaim's
     * server calls take. Each poll fetches the claim's details afresh.
     */
    public static void waitForVideoState(Claims claim, int videoId, String state) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            if (openClaim(claim).getVideos().stream().anyMatch(video -> video.getId() == videoId && state.equals(video.getState()))) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("video " + videoId + " not " + state + " on the server");
    }

    /**
     * The user's next step comes more than a second after the last start of the upload work, as
     * on a phone, so LvgUploadJobService.startImmediately's one-second guard lets it through.
     */
    public static void aSecondLater() throws ReflectiveOperationException {
        Field lastStartTime = LvgUploadJobService.class.getDeclaredField("lastStartTime");
        lastStartTime.setAccessible(true);
        // Pulling the recorded start back 1000 ms makes the elapsed time since it at least a
        // second.
        lastStartTime.setLong(null, lastStartTime.getLong(null) - 1000);
    }

    /** The upload work started again, as the app starts it for that reason a second on, and its service run until every file is up. */
    public static void uploadAll(String reason) throws Exception {
        // This must come before startImmediately, or the guard drops the start.
        aSecondLater();
        LvgUploadJobService.startImmediately(reason);
        ServiceController<UploadOfflineFileService> service = runStartedService(UploadOfflineFileService.class);
        try {
            // The service is destroyed even when the wait times out.
            waitFor(() -> UploadFiles.getTotalUploadingFile() == 0);
        } finally {
            service.destroy();
        }
    }

    /**
     * FileProvider keeps the folders of its roots once a process, so a later test's phone, with
     * folders of its own, starts from none, as a new process does.
     */
    public static void newFileProviderRoots() throws ReflectiveOperationException {
        // sCache is FileProvider's static map of authorities to their roots.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the service of that class the app started, as the system does; the caller destroys it. */
    public static <T extends Service> ServiceController<T> runStartedService(Class<T> type) {
        Intent started;
        do {
            // getNextStartedService consumes each intent, so starts of other services are passed
            // over and lost.
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started == null) {
                throw new AssertionError(type.getSimpleName() + " not started");
            }
        } while (started.getComponent() == null || !type.getName().equals(started.getComponent().getClassName()));
        // The command is started with flags 0 and start id 1.
        return Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    /**
     * The first activity the app starts from now on that the test wants, once the app starts it;
     * the starts before it are passed over.
     */
    public static Intent started(Predicate<Intent> wanted) throws InterruptedException {
        // An array carries the match out of the lambda.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // The loop stops at the first match. Intents it reads before that are consumed and
            // dropped.
            for (Intent next; found[0] == null
                    && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                found[0] = wanted.test(next) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The next start of one of these screens (starts of others are passed over). */
    public static Intent started(Class<?>... screens) throws InterruptedException {
        return started(intent -> intent.getComponent() != null && Arrays.stream(screens)
                .anyMatch(screen -> screen.getName().equals(intent.getComponent().getClassName())));
    }

    /** The next activity the app starts, whichever it is. */
    public static Intent nextStarted() throws InterruptedException {
        return started(intent -> true);
    }

    /** Runs the main looper until the condition holds (network replies come back on it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // That is at most 500 rounds of 20 ms, which is 10 s of sleeping, with the looper run on
        // each round.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last run of the looper and check come after the final sleep, so a reply that arrived
        // during it still counts.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met within 10 s");
        }
    }
}
