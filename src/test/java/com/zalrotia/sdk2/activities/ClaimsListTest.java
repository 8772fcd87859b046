/*
 * Robolectric tests that drive the claims list, its agreement screens and a claim's own EULA
 * against a local server that SignedInCustomer starts once for the class. Each test signs a
 * customer in, then asks SignedInCustomer.started for the intent the app launched for a given
 * screen and builds that screen with open. open records every controller in opened, and
 * closeScreens tears them all down after the test. Stored state (terms acceptance, session expiry,
 * the current ticket id) is set or checked through the SDK's helpers and models.
 */
package com.zalrotia.sdk2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.rsig.ProvidersFirstApp;
import com.zalrotia.rsig.activities.InfoActivity;
import com.zalrotia.sdk.SignedInCustomer;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.LocalSession;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.utils.CustomEulaHelper;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A customer signed in to two claims agrees to the terms on the agreement screens,
 * then picks a claim from the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProvidersFirstApp.class)
public class ClaimsListTest {

    /**
     * Controllers of the screens the current test built, in the order it built them, so
     * closeScreens can destroy each one after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // A single server for the whole class, started before any test signs in.
        SignedInCustomer.startServer();
    }

    @Before
    public void grantPermissions() {
        // Grants the app's permissions before each test so no screen stops to request them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Injection.injectPermissions());
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Steps each screen back down the lifecycle that setup brought it up through.
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start and resume, so the returned screen is laid out and its views
        // can be found and clicked.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static void tapRow(LvgClaimsActivity list, int position) {
        RecyclerView rows = list.findViewById(R.id.rvClaims);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
        // must already be bound on screen.
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void agreementsThenTheListOpensTheTappedClaim() throws Exception {
        SignedInCustomer.signIn("bob.ray@example.com", 101);
        // the link leads to the claims list, which asks for the agreements first
        open(LvgClaimsActivity.class, SignedInCustomer.started(LvgClaimsActivity.class));
        // The list starts the agreement screen; the test builds it from the intent the app
        // started.
        InfoActivity info = open(InfoActivity.class, SignedInCustomer.started(InfoActivity.class));
        info.findViewById(com.zalrotia.rsig.R.id.llButtonNext).performClick();
        // Advancing the main looper one second lets the change that Next starts finish before the
        // first screen is checked as hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, info.findViewById(com.zalrotia.rsig.R.id.rlLicenceScreenOne).getVisibility());
        info.findViewById(com.zalrotia.rsig.R.id.llButtonDone).performClick();
        assertTrue(TermsHelper.isZalrotiaTermsAccepted());

        // Opened again once the terms are accepted, the list shows the claims instead of its
        // splash.
        LvgClaimsActivity list = open(LvgClaimsActivity.class, SignedInCustomer.started(LvgClaimsActivity.class));
        assertEquals(View.GONE, list.findViewById(R.id.ivSplash).getVisibility());
        RecyclerView rows = list.findViewById(R.id.rvClaims);
        assertEquals(2, rows.getAdapter().getItemCount());
        String name = ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvClaimName)).getText().toString();
        // The row order is not fixed, so the first row's name picks the id: "Claim #RS-1001" gives
        // 101, any other name gives 102.
        int ticketId = name.equals("Claim #RS-1001") ? 101 : 102;

        tapRow(list, 0);
        assertEquals(SelfServiceMainActivity.class.getName(), SignedInCustomer.started(SelfServiceMainActivity.class).getComponent().getClassName());
        // Tapping a row stores that claim's id as the current ticket before the claim screen
        // opens.
        assertEquals(Claims.getClaimById(ticketId).getId(), CommonSingleton.getInstance().getCurrentTicketId());
    }

    @Test
    public void claimWithAnExpiredSessionIsNotOpened() throws Exception {
        SignedInCustomer.signIn("bob.ray@example.com", 101);
        TermsHelper.setZalrotiaTermsAccepted();
        for (int ticketId : new int[]{101, 102}) {
            LocalSession session = Claims.getClaimById(ticketId).getSession();
            // Both claims' sessions expire 60,000 ms before now, so whichever claim is listed
            // first has an expired session.
            session.setSelfServiceAuthExpiredAt(new Date(System.currentTimeMillis() - 60_000));
            session.save();
        }
        LvgClaimsActivity list = open(LvgClaimsActivity.class, SignedInCustomer.started(LvgClaimsActivity.class));

        tapRow(list, 0);
        // Runs the pending fragment transaction so the alert the tap commits can be found by its
        // tag.
        list.getSupportFragmentManager().executePendingTransactions();
        DialogFragment alert = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("AlertSessionError");
        assertEquals(list.getString(R.string.deeplink_session_is_expired),
                ((TextView) ((AlertDialog) alert.getDialog()).findViewById(android.R.id.message)).getText().toString());
        // No screen was started, so the claim was not opened.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /**
     * A claim with its own EULA (terms agreed earlier): the claim screen asks for it
     * before it opens; its links open the documents (a PDF in the viewer, a page on the web).
     */
    @Test
    public void claimsOwnEulaIsAcceptedBeforeTheClaimOpens() throws Exception {
        SignedInCustomer.signIn("+12015550123", 103);
        // The general terms are already accepted, so only the claim's EULA is asked for.
        TermsHelper.setZalrotiaTermsAccepted();
        // the customer's only claim: the list opens it at once, and the claim screen asks for the EULA
        open(LvgClaimsActivity.class, SignedInCustomer.started(LvgClaimsActivity.class));
        // With a single claim the list starts the claim screen itself, which finishes at once and
        // hands over to the agreement and EULA screens.
        SelfServiceMainActivity claimScreen = open(SelfServiceMainActivity.class, SignedInCustomer.started(SelfServiceMainActivity.class));
        assertTrue(claimScreen.isFinishing());
        open(InfoActivity.class, SignedInCustomer.started(InfoActivity.class));
        LvgDisclaimerActivity eula = open(LvgDisclaimerActivity.class, SignedInCustomer.started(LvgDisclaimerActivity.class));
        TextView text = eula.findViewById(R.id.licence_txt);
        assertTrue(text.getText().toString().startsWith("Before you send photos or videos of this claim"));

        // The spans come in text order: the first leads to a PDF, the second to a web page.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        eula.linkClicked(links[0], "claim media terms", text);
        assertEquals(ExternalPdfViewActivity.class.getName(), shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
        eula.linkClicked(links[1], "privacy notice", text);
        Intent page = shadowOf(eula).getNextStartedActivity();
        assertEquals(LvgTermsPolicyActivity.class.getName(), page.getComponent().getClassName());
        // The web screen receives the tapped link's URL in its "WEB_URL" extra.
        assertEquals(links[1].getURL(), page.getStringExtra("WEB_URL"));

        eula.findViewById(R.id.agree_box).performClick();
        // Acceptance is recorded for this claim's id, and the claim screen is started again.
        assertTrue(CustomEulaHelper.isCustomEulaForClaimAccepted(Claims.getClaimById(103).getId()));
        assertEquals(SelfServiceMainActivity.class.getName(), SignedInCustomer.started(SelfServiceMainActivity.class).getComponent().getClassName());
    }
}
