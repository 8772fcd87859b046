/*
 * Drives the signed-in account screens (password reset, claim search, history and settings) under
 * Robolectric, each one opened from the Intent its caller started. setUp creates the manifest's
 * content providers and starts a loopback HttpServer. The server records every request as "METHOD
 * path?query body" and answers from the replies map. setUp then points Rest at that server and
 * stores a session. Tests open screens with setup or open, wait for background replies with
 * waitFor, and read results through request, dialog and message; tearDown closes every opened
 * screen and stops the server.
 */
package com.zalrotia.sdk2.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.zalrotia.sdk.activities.LvgAuthActivity;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.App;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.LvgSearchAdapter;
import com.zalrotia.sdk2.common.LvgHistory;
import com.zalrotia.sdk2.fragments.LvgSettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import restmodule.models.BaseModel;
import restmodule.models.Session;
import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.Ticket;
import restmodule.net.Rest;

/**
 * The account screens of the signed-in (myClaim) side, each opened the way its caller opens it,
 * against a small server on loopback that records the requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AccountScreensTest {

    private HttpServer server;
    /**
     * Written on the server's threads and read on the test thread, so a thread-safe list is used;
     * entries keep arrival order.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Canned JSON bodies keyed by "METHOD path"; a key with no entry is answered with "{}".
     */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Every controller built by setup, so that tearDown can close them all.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // as on a phone, the manifest's providers (Picasso's among them) start with the app
        Application app = RuntimeEnvironment.getApplication();
        // Each provider class named in the manifest is loaded and created with its own
        // ProviderInfo, so setUp fails if any class can't be loaded.
        for (ProviderInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(info.name)).create(info);
        }
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            // The request is logged before the reply is sent, so a test that sees the reply also
            // sees the record; a request with no query string logs as "?null".
            requests.add(key + "?" + exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] reply = replies.getOrDefault(key, "{}").getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // The tickets list is answered with an empty JSON array instead of the "{}" default.
        replies.put("GET /api/tickets", "[]");
        server.start();
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        // Both endpoints given to Rest point at the local server, so requests stay on loopback.
        Rest.updateEndPoint(url, url);

        // A saved session and a matching user make the screens open as signed in.
        Session session = BaseModel.fromJSON("{\"id\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\","
                + "\"email\":\"ann@example.com\",\"authentication_token\":\"t\"}", Session.class);
        SessionPrefs.saveSession(session);
        Users.updateUserBySession(session, "secret");
        // Default server settings are installed before any screen reads them.
        CommonSingleton.getInstance().setServerSetting(new LvgSettings());
    }

    /** The screens are stopped after the test, as leaving them would, so none stays on the bus. */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            // Pause, stop and destroy run in that order, the reverse of setup's path.
            controller.pause().stop().destroy();
        }
        // stop(0) shuts the server down at once, without waiting for open exchanges.
        server.stop(0);
    }

    private <T extends Activity> T setup(Class<T> type, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the screen's views are
        // ready to click.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of a 20 ms sleep, about 5 seconds in all. Each round idles the main
        // looper so replies posted from network threads are delivered, and the final assert fails
        // the test if the condition never holds.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String request(String start) {
        // Returns the first recorded request whose text starts with the prefix, or null if there
        // is none.
        return requests.stream().filter(r -> r.startsWith(start)).findFirst().orElse(null);
    }

    private static AlertDialog dialog(AppCompatActivity activity, String tag) {
        // Pending fragment transactions run first so that a dialog just shown under a tag can be
        // found; the method returns null while none is there, which waitFor polls on.
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private <T extends Activity> T open(Activity from, Class<T> type) {
        // getNextStartedActivity removes the Intent from the queue, so each call sees the next
        // start, and the new screen is built from that same Intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return setup(type, next);
    }

    private LvgMainActivity mainScreen() {
        LvgMainActivity main = setup(LvgMainActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every Intent the main screen started on its own, so the next open() sees only the
        // start the test triggers.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission screen and whatever else the claims screen starts by itself
        }
        return main;
    }

    @Test
    public void resetPasswordFromTheSignInScreenSendsTheEmail() throws Exception {
        replies.put("POST /api/password", "{\"notice\":\"Check your mail\"}");
        // The stored entered email is what the reset screen pre-fills, which the assertion below
        // checks.
        CommonSingleton.getInstance().getAppSetting().setEnteredEmail("ann");
        LvgBaseAuthActivity signIn = setup(LvgBaseAuthActivity.class, null);
        signIn.findViewById(R.id.back_to_sign_in).performClick();
        LvgResetPasswordActivity reset = open(signIn, LvgResetPasswordActivity.class);

        EditText email = reset.findViewById(R.id.email_input);
        assertEquals("ann", email.getText().toString());
        reset.findViewById(R.id.send).performClick();
        // "ann" is not a valid address, so sending shows this dialog and makes no request.
        AlertDialog invalid = dialog(reset, "LvgResetPasswordActivity");
        assertEquals(reset.getString(R.string.error_please_input_valid_email), message(invalid));
        invalid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        email.setText("ann@example.com");
        reset.findViewById(R.id.send).performClick();
        waitFor(() -> dialog(reset, "SuccessfulDialog") != null);
        // Worked record: a POST without a query logs "?null", and the form body is URL-encoded,
        // with [, ] and @ becoming %5B, %5D and %40.
        assertEquals("POST /api/password?null user%5Bemail%5D=ann%40example.com", request("POST /api/password"));
        // A single request in total shows that the invalid attempt sent nothing.
        assertEquals(1, requests.size());
        AlertDialog done = dialog(reset, "SuccessfulDialog");
        assertEquals("Check your mail", message(done));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The OK button on the success dialog closes the reset screen.
        assertTrue(reset.isFinishing());
    }

    @Test
    public void searchFindsClaimsOnTheServerAndKeepsTheOpenedOne() throws Exception {
        replies.put("GET /api/tickets/search", "[{\"id\":101,\"status\":100,\"claim_number\":\"C-101\","
                + "\"customer\":{\"first_name\":\"Bo\",\"last_name\":\"Ray\",\"address\":\"1 Main St\"}}]");
        LvgMainActivity main = mainScreen();
        shadowOf(main).clickMenuItem(R.id.action_search);
        LvgSearchActivity search = open(main, LvgSearchActivity.class);
        RecyclerView rows = search.findViewById(R.id.rvSearch);
        // Before any query is run, the result list is empty.
        assertEquals(0, rows.getAdapter().getItemCount());

        EditText query = search.findViewById(R.id.etSearch);
        query.setText("Ray");
        // The keyboard's search action starts the server query.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        // A GET has an empty body, so the record ends with a space.
        assertEquals("GET /api/tickets/search?search=Ray&permitted_to_me=true ", request("GET /api/tickets/search"));
        assertEquals(View.GONE, search.findViewById(R.id.tvNoResults).getVisibility());

        // The list is measured and laid out by hand so the RecyclerView binds child views that can
        // be read and clicked.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        assertEquals("Bo Ray", ((TextView) rows.getChildAt(0).findViewById(R.id.customer_name)).getText().toString());
        rows.getChildAt(0).performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(LvgClaimDetailActivity.class.getName(), detail.getComponent().getClassName());

        // A second search screen opened with no Intent lists the claim opened above, from history.
        LvgSearchActivity again = setup(LvgSearchActivity.class, null);
        RecyclerView history = again.findViewById(R.id.rvSearch);
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals(101, ((LvgSearchAdapter) history.getAdapter()).getItem(0).getTicketId());
    }

    @Test
    public void historyListsTheOpenedClaimsNewestFirst() throws Exception {
        // Each ticket is saved locally and then recorded in the claim history, 101 first and 102
        // second.
        for (int id : new int[]{101, 102}) {
            BaseModel.fromJSON("{\"id\":" + id + ",\"status\":100}", Ticket.class).toLocalModel(0).save();
            LvgHistory.updateHistory(RuntimeEnvironment.getApplication(), id, LvgHistory.Type.USER_CLAIM_HISTORY);
        }
        LvgMainActivity main = mainScreen();
        main.findViewById(R.id.history_btn).performClick();
        LvgHistoryActivity history = open(main, LvgHistoryActivity.class);

        ListView list = history.findViewById(R.id.lvHistory);
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: 102 was recorded last and sits at position 0.
        assertEquals(102, ((Claims) list.getAdapter().getItem(0)).getTicketId());
        // Clicking position 1, which holds ticket 101, opens its detail screen.
        list.performItemClick(null, 1, 1);
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(LvgClaimDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(View.GONE, history.findViewById(R.id.tvEmptyHistory).getVisibility());
    }

    @Test
    public void settingsFromTheDrawerHostTheSettingsFragment() {
        LvgMainActivity main = mainScreen();
        ListView drawer = main.findViewById(R.id.nav_list);
        // the header, then map, new claim, upload, history, settings
        drawer.performItemClick(null, drawer.getHeaderViewsCount() + 4, 0);
        LvgSettingsActivity settings = open(main, LvgSettingsActivity.class);
        // The settings screen hosts LvgSettingsFragment in its container, and the fragment's sync
        // switch is in the view tree.
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.settings_container) instanceof LvgSettingsFragment);
        assertNotNull(settings.findViewById(R.id.swSync));
    }
}
