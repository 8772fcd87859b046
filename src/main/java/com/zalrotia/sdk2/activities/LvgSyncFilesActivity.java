package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.fragments.starters.StartUploadFragments;

/**
 * Upload status screen opened from the uploading-files progress views: the files still waiting
 * to upload, and outside the self-service app (type 5) a second tab with the claims that have
 * such files.
 */
public class LvgSyncFilesActivity extends LvgToolbarActivity {

    /**
     * Tag of the claims tab's fragment in the container.
     */
    private static final String CLAIMS_TAG = "LvgClaimsUploadFragment";

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_sync_files_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        setTitle(R.string.nav_menu_upload);

        RadioGroup tabs = findViewById(R.id.sync_tabs);
        // Application type 5 shows only the file list, without tabs.
        tabs.setVisibility(ApplicationType.getApplicationType() == 5 ? View.GONE : View.VISIBLE);
        // Each tab switch replaces what the container holds, so only one tab's fragment is ever
        // shown.
        tabs.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.sync_tab_claims) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.sync_container, StartUploadFragments.newClaimsInstance(), CLAIMS_TAG)
                        .commit();
            } else {
                StartUploadFragments.startFiles(getSupportFragmentManager(), R.id.sync_container);
            }
        });

        // After recreation the fragment manager restores the shown fragment itself, and starting
        // the file list again would add it twice.
        if (savedInstanceState == null) {
            StartUploadFragments.startFiles(getSupportFragmentManager(), R.id.sync_container);
        }
    }
}
