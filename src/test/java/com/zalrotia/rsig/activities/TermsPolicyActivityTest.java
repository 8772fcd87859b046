/*
 * Drives the agreement and document screens through Robolectric: open() builds and sets up each
 * screen and records its controller, and closeScreens later takes every recorded controller
 * through pause, stop and destroy. A link in agreement text is followed by clicking the
 * ClickableSpan under its phrase. The intent that starts is then fed to a new TermsPolicyActivity,
 * whose WebView's last loaded data is checked. The second test calls the WebView client's URL
 * override directly and reads the intents the screen started, including the permission request
 * that comes before a call.
 */
package com.zalrotia.rsig.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalrotia.rsig.ProvidersFirstApp;
import com.zalrotia.rsig.R;
import com.zalrotia.sdk.helpers.TermsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The agreement screens' links open the documents, and the documents' own links work. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProvidersFirstApp.class)
public class TermsPolicyActivityTest {

    /**
     * JUnit makes a new test instance for each test method, so this list holds only the running
     * test's screens.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Runs after each test, whether it passed or failed, so every screen open() built ends its
     * lifecycle.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * setup() takes the screen through create, start, post-create, resume and visible before it is
     * returned.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Clicks the first ClickableSpan at the first character of the phrase's first occurrence; the
     * text must be a Spanned with a span covering that character.
     */
    private static void tap(TextView text, String phrase) {
        Spanned spans = (Spanned) text.getText();
        int at = spans.toString().indexOf(phrase);
        spans.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(text);
    }

    /** The document the screen shows. */
    private static String shown(TermsPolicyActivity document) {
        // Only loadDataWithBaseURL calls are recorded here, so the screen must load its document
        // that way for this to find it.
        return shadowOf((WebView) document.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void agreementLinksOpenTheirDocuments() {
        InfoActivity info = open(InfoActivity.class, null);
        // The whole phrase is matched because indexOf takes the first occurrence.
        tap(info.findViewById(R.id.tvLicenceTextScreenOne), "RSIG Privacy Policy");
        // The intent the link started is reused as it is, so the extras the link sets are what the
        // document screen reads.
        TermsPolicyActivity privacy = open(TermsPolicyActivity.class, shadowOf(info).getNextStartedActivity());
        assertEquals(info.getString(R.string.rsig_privacy_policy), ((TextView) privacy.findViewById(R.id.title)).getText().toString());
        assertTrue(shown(privacy).contains("<h1>RSIG Privacy Policy</h1>"));

        // the second page's links open the vendor's documents
        tap(info.findViewById(R.id.tvLicenceTextScreenTwo), "Privacy Policy");
        TermsPolicyActivity vendorPrivacy = open(TermsPolicyActivity.class, shadowOf(info).getNextStartedActivity());
        // The document is compared whole against the raw resource as TermsHelper reads it, so the
        // screen must load that file without changing it.
        assertEquals(TermsHelper.getDataFromRawFile(R.raw.zalrotia_privacy_policy), shown(vendorPrivacy));
    }

    @Test
    public void documentLinksOpenTheTermsTheMailAppAndTheDialer() {
        TermsPolicyActivity document = open(TermsPolicyActivity.class,
                TermsPolicyActivity.getTermsPolicyIntent("Privacy", InfoActivity.RSIG_PRIVACY));
        WebView web = document.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A true return means the WebView does not load the link itself; the screen instead starts
        // one carrying the terms key as FILE_KEY.
        assertTrue(client.shouldOverrideUrlLoading(web, "sdk:rsig_term"));
        assertEquals(InfoActivity.RSIG_TERMS, shadowOf(document).getNextStartedActivity().getStringExtra("FILE_KEY"));
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:privacy@example.com"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(document).getNextStartedActivity().getAction());

        // a phone number asks for the call permission first, then calls
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+15550100177"));
        // The shadow records the permission request as a started activity with this action, the
        // value of PackageManager.ACTION_REQUEST_PERMISSIONS.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(document).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(document).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is made before the result arrives, so a permission check in the result handler
        // also sees it granted.
        shadowOf(document.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        document.onRequestPermissionsResult(TermsPolicyActivity.PERMISSIONS_REQUEST_PHONE_CALL,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(document).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550100177", call.getDataString());
    }
}
