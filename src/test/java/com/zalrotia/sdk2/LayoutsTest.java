/*
 * Inflates every listed layout under the app theme and checks that each expected view id is
 * present and is an instance of the expected class. A separate test checks the agreement texts for
 * their link phrases. A final test checks that every string starting with "fonts/" names an asset
 * that opens, and that there are twelve such strings.
 */
package com.zalrotia.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The layouts of the sdk, camera2, ar and rsig screens inflate and hold each view their code looks
 * up, of the class it casts it to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    /**
     * Each row holds a layout name and a space-separated list of "id:Class" entries. An empty list
     * means the layout is only inflated. An entry with an empty id, such as ":ImageView", checks
     * the root view itself. A class name without a dot is resolved by viewClass; a dotted name is
     * loaded as written.
     */
    private static final String[][] LAYOUTS = {
            {"activity_ar", "ar_controls:View ar_fragment_container:FrameLayout btnBack:View timer_txt:TextView"
                    + " ar_clear_btn:View ar_focus_btn:View stream_btn:View snapshot_btn:View"},
            {"activity_backup", "btnBack:TextView btnStart:TextView btn_send_logs:View cancel_backup:TextView"
                    + " circleProgressBar:com.zalrotia.sdk.ui.CircleProgressBar title:TextView tvComplete:TextView"
                    + " tvPercentIcon:TextView tvProgressText:TextView"},
            {"activity_change_password", "btnBack:LinearLayout btnSend:Button etCurrentPassword:EditText"
                    + " etNewPassword:EditText etPasswordConfirmation:EditText tvBtnBack:TextView tvRequirements:TextView"},
            {"activity_debug", "btnOpenDatabase:View btnRawQuerySend:Button btnTestEmail:View etRawQuery:EditText"
                    + " toolbar:androidx.appcompat.widget.Toolbar tvOpenDatabaseTitle:TextView"},
            {"activity_disclaimer_rsig", "ivButtonNext:ImageView llButtonDone:LinearLayout llButtonNext:LinearLayout"
                    + " rlLicenceScreenOne:RelativeLayout rlLicenceScreenTwo:RelativeLayout tvButonDone:TextView"
                    + " tvButtonNext:TextView tvLicenceTextScreenOne:TextView tvLicenceTextScreenTwo:TextView"},
            {"activity_speedtest", "back_img:View back_txt:TextView bottom_green_panel:View bottom_orange_panel:View"
                    + " btnBack:View main_view:View result_txt:TextView start_btn:View start_btn_txt:TextView"
                    + " speed_test_view:com.zalrotia.sdk.activities.speedtest.SpeedTestProgressView"
                    + " status_result_txt:TextView status_txt:TextView test_complete:TextView test_network_con:TextView"},
            {"activity_splash", ""},
            {"activity_stream_base", "bnSyncFileOK:Button call_answer_box:View call_box:View call_decline_box:View"
                    + " checkin_box:RelativeLayout checkin_mode:androidx.appcompat.widget.SwitchCompat tvSyncCount:TextView"
                    + " tvSyncFileCounter:TextView vSyncFileAlert:View"
                    // LvgStreamBaseActivity
                    + " timer_txt:TextView demo_code_txt:TextView demo_code_box:View timer_box:View message_box:TextView"
                    + " snapshot:ImageView snapshotButtonFrameLayout:FrameLayout powered_by_zalrotia:TextView stream_btn:View"
                    + " stream_btn_img:ImageView snapshot_btn:View dummy_stream_btn:View dummy_snapshot_btn:View"
                    + " btnBack:LinearLayout torch:ImageView hang_up_box_base:View hang_up_box:View"
                    + " hang_up_box_with_torch:View hang_up_with_torch:View audio_status:ImageView back_img:ImageView"
                    + " back_txt:TextView left_rotate_screen:TextView right_rotate_screen:TextView"
                    + " rotate_screen_warning:TextView battery_warning:TextView hint_tv:TextView hint_box:View"
                    + " dialog_init:View left_menue_layout:View gauge_btn:View gauge:ImageView torch_box:View"
                    + " flash_light:View pitch_gauge_view:View pitch_gauge_description:TextView pitch_gauge_value:TextView"
                    + " pitch_gauge_value_decimal:TextView pitch_gauge_degree:TextView pitch_gauge_mode_group:RadioGroup"
                    + " pitch_gauge_mode_standard:RadioButton pitch_gauge_mode_metric:RadioButton view_pro2_top_bar:View"
                    + " view_pro3_top_bar:View measurement_box:View view_subscriber_top_bar:View"
                    + " rvSubscribers:androidx.recyclerview.widget.RecyclerView ivBaseSDK2SpeedTest:ImageView"
                    + " btnBaseSDK2Info:View speed_test_btn:ImageView info_btn:View tvSdk2CustomerName:TextView"
                    + " btnSdk3SpeedTest:ImageView tvSdk3CustomerName:TextView"
                    + " civSdk3ProfileAvatar:de.hdodenhof.circleimageview.CircleImageView vSeparator:View rlAvatar:View"
                    // LvgStreamDebugActivity
                    + " logs_box:View heartbeat:TextView heartbeat_status_result:TextView wifi_level:TextView"
                    + " stream_quality:TextView stream_status:TextView bitrate_value:TextView logs_list:ListView"
                    + " settings_box:View show_logs_btn:Button settings_btn:Button network:Spinner"
                    + " network_frequency_spinner:Spinner btnHeartbeatEnable:Button btnRestart:Button btnIncrease:Button"
                    + " btnDecrease:Button btnClose:Button btnOpenDebugActivity:Button"},
            {"activity_upload_files", "btnBack:ImageView lvFiles:ListView tvNoFiles:TextView"},
            {"custom_alert_view", "customAlertBottomButtonsBlock:LinearLayout customAlertButtonNegative:TextView"
                    + " customAlertButtonPositive:TextView customAlertMessage:TextView"
                    + " customAlertRoot:androidx.constraintlayout.widget.ConstraintLayout"
                    + " customAlertTextBlock:androidx.constraintlayout.widget.ConstraintLayout customAlertTitle:TextView"},
            {"custom_instruction_view", ""},
            {"fragment_camera2", "textureView:camera2.AutoFitTextureView"},
            {"info_window", "address_of_ticket:TextView customer_name:TextView number_of_ticket:TextView status_of_ticket:TextView"},
            {"item_ar_help_default", "btnBack:View btnExit:View btnGotIt:View btnNext:View item_ar_help_root:View"
                    + " ivPreview:ImageView pageNumberRoot:LinearLayout"
                    + " recyclerViewArTutorialHelpMessage:androidx.recyclerview.widget.RecyclerView tvTitle:TextView"},
            {"item_ar_help_message", "tvHelpMessage:TextView"},
            {"item_ar_help_message_page_number", ":ImageView"},
            {"item_guide_adapter", "icStepChecker:ImageView llCheckerRoot:LinearLayout stepMessage:TextView"},
            {"item_logs", "log_txt:TextView"},
            {"item_subscriber", "civSubscriber:de.hdodenhof.circleimageview.CircleImageView tvSubscriberName:TextView"},
            {"item_upload_files", "tvClaim:TextView tvDate:TextView tvProgress:TextView tvSize:TextView tvType:TextView"},
            {"new_auth_screen", "continue_btn:Button email_input:EditText rlPrivacyPolicy:RelativeLayout"
                    + " rlTermsAndConditions:RelativeLayout send:Button sign_in_txt:TextView sign_out_btn:Button title:EditText"
                    + " tvDebugFeatures:TextView tvPrivacyPolicy:TextView tvTermsAndConditions:TextView zalrotia_corp:TextView"},
            {"new_claim", "address_input:EditText btnBack:View city_input:EditText external_ticket_id_input:EditText"
                    + " first_name_input:EditText last_name_input:EditText policy_input:EditText"
                    + " source_tags_layout:LinearLayout source_tags_list_label:TextView source_tags_list:Spinner"
                    + " state_input:EditText submit_claim:Button title:TextView zip_input:EditText"},
            {"select_claim_item", "address_of_ticket:TextView customer_name:TextView number_of_ticket:TextView status_of_ticket:TextView"},
            {"view_ar_plane_finded", ""},
            {"view_ar_text", "textLabel:TextView"},
            {"view_ar_transparent_point", ""},
    };

    /**
     * Turns a short class name from the table into a class: a name with a dot is loaded as it
     * stands, "View" maps to android.view.View, and any other name is taken from android.widget,
     * so "TextView" becomes android.widget.TextView.
     */
    private static Class<?> viewClass(String name) throws ClassNotFoundException {
        if (name.contains(".")) {
            // A dotted name such as "camera2.AutoFitTextureView" must be a full class name on the
            // test classpath, or Class.forName throws and the test fails.
            return Class.forName(name);
        }
        return Class.forName(name.equals("View") ? "android.view.View" : "android.widget." + name);
    }

    @Test
    public void layoutsHoldTheViewsTheirCodeLooksUp() throws Exception {
        // Wrapping the application in AppTheme lets the theme attributes used by the layouts
        // resolve while they inflate.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        for (String[] layout : LAYOUTS) {
            // getIdentifier returns 0 when no layout has that name, and the layout name is the
            // assertion message.
            int layoutId = context.getResources().getIdentifier(layout[0], "layout", context.getPackageName());
            assertNotEquals(layout[0], 0, layoutId);
            List<String[]> views = new ArrayList<>();
            // Trimming and skipping empty entries lets an empty list, which split turns into one
            // empty string, add no views at all.
            for (String entry : layout[1].trim().split(" ")) {
                if (entry.isEmpty()) continue;
                // Splitting ":ImageView" gives an empty id in view[0] and the class in view[1].
                views.add(entry.split(":"));
            }
            // Inflating against a FrameLayout parent without attaching gives the root layout
            // parameters from that parent, while the unattached root is returned.
            View root = LayoutInflater.from(context).inflate(layoutId, new FrameLayout(context), false);
            for (String[] view : views) {
                // An empty id stands for the root view, so the class check applies to the layout's
                // top element.
                View found = view[0].isEmpty() ? root
                        : root.findViewById(context.getResources().getIdentifier(view[0], "id", context.getPackageName()));
                assertNotNull(layout[0] + " lacks " + view[0], found);
                // isInstance accepts subclasses, so an entry of View accepts any view, and the
                // message names the class that was actually found.
                assertTrue(layout[0] + ": " + view[0] + " is " + found.getClass().getName(),
                        viewClass(view[1]).isInstance(found));
            }
        }
    }

    /** The agreement screens turn these phrases of their texts into the links to the documents. */
    @Test
    public void agreementTextsHoldTheirLinkPhrases() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // A null parent is enough here, because only the text of the two views is read.
        View root = LayoutInflater.from(context).inflate(R.layout.activity_disclaimer_rsig, null);
        String one = ((TextView) root.findViewById(R.id.tvLicenceTextScreenOne)).getText().toString();
        String two = ((TextView) root.findViewById(R.id.tvLicenceTextScreenTwo)).getText().toString();
        assertTrue(one, one.contains("RSIG Privacy Policy") && one.contains("RSIG Terms and Conditions"));
        // The second screen is checked against the string resource instead of a literal, so a
        // change to that string is followed automatically.
        assertTrue(two, two.contains(context.getString(R.string.lvg_terms_and_conditions)) && two.contains("Privacy Policy"));
        String disclaimer = context.getString(R.string.sdk_disclaimer);
        // The SDK disclaimer string has to hold both phrases that get turned into links.
        assertTrue(disclaimer, disclaimer.contains("Terms of Service") && disclaimer.contains("Privacy Policy"));
    }

    /** Every font string names a file in the assets (Typeface.createFromAsset throws otherwise). */
    @Test
    public void fontStringsNameAssets() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int fonts = 0;
        // Reflection walks every string resource field; getInt(null) reads the static id, which
        // getString then resolves.
        for (java.lang.reflect.Field field : R.string.class.getFields()) {
            String path = context.getString(field.getInt(null));
            if (path.startsWith("fonts/")) {
                // AssetManager.open throws when the asset is missing, which fails the test; the
                // stream is closed straight away because only its existence matters.
                context.getAssets().open(path).close();
                fonts++;
            }
        }
        // The count pins the number of font strings, so adding or removing one means this number
        // has to change as well.
        assertEquals(12, fonts);
    }
}
