/*
 * Tests the link sign-in flow against the local server, which is started once per class. Search
 * screens are driven by taps, and mailed links are read from the server's outbox and resolved
 * through the manifest. REST calls are also made directly to check what the server answers for a
 * session. Each test grants the app's permissions first and opens screens through open, so @After
 * can destroy them. Started screens are read through SignedInCustomer.nextStarted, and
 * asynchronous callbacks are awaited with waitFor.
 */
package com.zalrotia.sdk2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrotia.rsig.ProvidersFirstApp;
import com.zalrotia.sdk.SignedInCustomer;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.deeplink.LvgOpenLinkActivity;
import com.zalrotia.sdk2.common.Injection;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.RestError;
import restmodule.models.Session;
import restmodule.models.TicketsCount;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.notes.Note;
import restmodule.models.ticket.notes.NoteListRequest;
import restmodule.net.Rest;
import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The customer asks for a sign-in link on the search screen, the local server mails
 * it, and the link opened from the mail signs the customer in to their claims; then the server's
 * answers follow that session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProvidersFirstApp.class)
public class SignInTest {

    /**
     * Holds every controller built by open in this test; closeScreens destroys them in opening
     * order.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        SignedInCustomer.startServer();
    }

    /** The customer granted the app's permissions at its first start (else a link opens the permission screen first). */
    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Injection.injectPermissions());
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * The mode button is tapped before the text is set, so the field for that mode is the one
     * filled; the search button is tapped last.
     */
    private static void search(ActivitySearchScreen screen, int mode, int field, String text) {
        screen.findViewById(mode).performClick();
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(R.id.btSearch).performClick();
    }

    @Test
    public void emailSearchMailsTheLinkAndResendsIt() throws Exception {
        // A null intent lets Robolectric build the search screen with its default launch intent.
        ActivitySearchScreen search = open(ActivitySearchScreen.class, null);
        search(search, R.id.btnEmail, R.id.etEmail, "bob.ray@example.com");

        Intent found = SignedInCustomer.nextStarted();
        assertEquals(SearchResultsActivity.class.getName(), found.getComponent().getClassName());
        // The outbox size after the search is the baseline, and the last mail must be addressed to
        // the searched address.
        int mailed = SignedInCustomer.outbox().size();
        assertTrue(SignedInCustomer.outbox().get(mailed - 1).contains(" to bob.ray@example.com: "));
        SearchResultsActivity results = open(SearchResultsActivity.class, found);
        assertEquals("2 claims were found", ((TextView) results.findViewById(R.id.tvClaimsWereFound)).getText().toString());

        // Resend mails the link again: a toast confirms it, and the outbox grows by exactly one.
        results.findViewById(R.id.tvResend).performClick();
        SignedInCustomer.waitFor(() -> "Deep link was resent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mailed + 1, SignedInCustomer.outbox().size());
    }

    @Test
    public void phoneSearchTakesThePhonesCountryAndAnUnknownAddressFindsNothing() throws Exception {
        ActivitySearchScreen search = open(ActivitySearchScreen.class, null);
        // typed without the country code, which the picker takes from the phone (here the US)
        search(search, R.id.btnPhone, R.id.etPhone, "201 555 0123");
        // The phone search finds one claim; the same search screen is then reused in email mode
        // for an address the server does not know.
        Intent found = SignedInCustomer.nextStarted();
        assertEquals(SearchResultsActivity.class.getName(), found.getComponent().getClassName());
        SearchResultsActivity results = open(SearchResultsActivity.class, found);
        assertEquals("1 claim was found", ((TextView) results.findViewById(R.id.tvClaimsWereFound)).getText().toString());

        // An address with no claims starts the no-results screen instead of the results screen.
        search(search, R.id.btnEmail, R.id.etEmail, "nobody@example.com");
        assertEquals(SearchNoResultsActivity.class.getName(), SignedInCustomer.nextStarted().getComponent().getClassName());
    }

    @Test
    public void mailedLinkSignsTheCustomerInToTheirClaims() throws Exception {
        // The link is requested straight through the public API, and the answer's count of 2
        // matches the two claims checked below.
        TicketsCount count = SignedInCustomer.answer(callback -> RestManager.getPublic().sendDeepLink("bob.ray@example.com", callback));
        assertEquals(2, count.getTicketsCount());
        // Everything from the first "http" on the last outbox line is taken as the link, so the
        // line must end with the URL and contain no earlier "http".
        String line = SignedInCustomer.outbox().get(SignedInCustomer.outbox().size() - 1);

        // the mail app opens the link: the manifest's filter hands it to the link screen
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(line.indexOf("http"))))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks the manifest's filter before the link
        // screen is opened with the same intent.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(LvgOpenLinkActivity.class.getName(), handler.activityInfo.name);
        open(LvgOpenLinkActivity.class, view);

        // A known link signs the customer in and starts the claims list.
        assertEquals(LvgClaimsActivity.class.getName(), SignedInCustomer.nextStarted().getComponent().getClassName());
        Session session = SessionPrefs.getSession();
        assertEquals("bob.ray@example.com", session.getEmail());
        // Both of the customer's claims are stored as self-service claims that share the session's
        // auth key, and neither claim's session is expired.
        for (int ticketId : new int[]{101, 102}) {
            Claims claim = Claims.getClaimById(ticketId);
            assertTrue(claim.isSelfServiceFlow());
            assertEquals(session.getSelfServiceAuthKey(), claim.getSession().toSession().getSelfServiceAuthKey());
            assertFalse(claim.getSession().isExpired());
        }
        // A claim of another customer is not stored at all.
        assertNull(Claims.getClaimById(103));
        // the list's rows read the tenant from the settings loaded for the session
        assertEquals("RSIG Local", CommonSingleton.getInstance().getServerSetting().getTenantName());
    }

    @Test
    public void unknownLinkIsReportedAndLeadsBackToTheStart() throws Exception {
        // The link is built from the server base in the zalrotia.server system property, with a
        // code the server has not issued.
        LvgOpenLinkActivity link = open(LvgOpenLinkActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(System.getProperty("zalrotia.server") + "/l/0123456789abcdef")));
        SignedInCustomer.waitFor(() -> link.getSupportFragmentManager().findFragmentByTag("deeplink_request_failure") != null);
        AlertDialog alert = (AlertDialog) ((DialogFragment) link.getSupportFragmentManager()
                .findFragmentByTag("deeplink_request_failure")).getDialog();
        assertEquals(link.getString(R.string.lvg_link_failed),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // A failed link leaves no session saved.
        assertNull(SessionPrefs.getSession());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog leads to the splash screen class named in the app's configuration.
        assertEquals(CommonSingleton.getInstance().getLvgConf().getSplashActivityClass().getName(),
                SignedInCustomer.nextStarted().getComponent().getClassName());
    }

    @Test
    public void serverAnswersFollowTheSession() throws Exception {
        Claims claim = SignedInCustomer.signIn("bob.ray@example.com", 101);
        Session session = SessionPrefs.getSession();
        NoteListRequest request = new NoteListRequest();
        Note note = new Note();
        note.setContent("The kitchen photos are uploaded.");
        note.setCreatedAt(new java.util.Date());
        request.notes.add(note);
        // The note is created straight through the ticket API, so the details read next must end
        // with it.
        RestManager.getTicket().createBulkNote(claim.getTicketId(), request);

        // details returns a TicketDetailed on success and a RestError on refusal, hence the casts.
        TicketDetailed details = (TicketDetailed) details(session, 101);
        assertEquals("The kitchen photos are uploaded.", details.getNotes().get(details.getNotes().size() - 1).getContent());
        // another customer's claim, then a session the server never gave
        RestError refused = (RestError) details(session, 103);
        // The session is valid but the claim is not the customer's, so the server answers 403.
        assertEquals(403, refused.getErrorCode());
        // Both tokens are replaced and saved, and the same Session object is passed on. The
        // request therefore carries credentials the server never issued, and gets a 401 with its
        // sign-in message.
        session.setSelfServiceAuthToken("0000");
        session.setToken("0000");
        SessionPrefs.saveSession(session);
        refused = (RestError) details(session, 101);
        assertEquals(401, refused.getErrorCode());
        assertEquals("You need to sign in before continuing.", refused.getError());
    }

    /** The claim's details as the claim screen asks for them, or the error the app reads from the refusal. */
    private static Object details(Session session, int ticketId) throws InterruptedException {
        // A one-element array holds the answer, because the anonymous callback can only reach
        // effectively final variables.
        Object[] answer = new Object[1];
        RestManager.getSelfServiceRestTicket().getSelfServiceTicketDetails(session, ticketId, null, new Callback<TicketDetailed>() {
            @Override
            public void success(TicketDetailed ticketDetailed, Response response) {
                answer[0] = ticketDetailed;
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are converted with Rest.toRestError, the form in which the app reads
                // refusals, so callers can check the code and message.
                answer[0] = Rest.toRestError(error);
            }
        });
        // The callback runs asynchronously, so the method waits until either branch has stored an
        // answer.
        SignedInCustomer.waitFor(() -> answer[0] != null);
        assertNotNull(answer[0]);
        return answer[0];
    }
}
