package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.fragments.LvgSettingsFragment;

/**
 * Settings screen of the drawer: hosts {@link LvgSettingsFragment} under the toolbar.
 */
public class LvgSettingsActivity extends LvgToolbarActivity {

    public static void starter(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, LvgSettingsActivity.class));
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_settings_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        setTitle(R.string.nav_menu_settings);

        // After a recreation the fragment manager has put the fragment back already.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, LvgSettingsFragment.newInstance())
                    .commit();
        }
    }
}
