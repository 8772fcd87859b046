/*
 * Screen that lists audio entries and shows a header for the one selected. It starts with a
 * built-in AudioEntity as the selection; tapping a row replaces it and rewrites the header, whose
 * fields are set only when the sdk_dual_pane resource is false.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.AudioViewAdapter;
import com.zalrotia.sdk2.model.AudioEntity;

public class LvgAudioViewActivity extends LvgToolbarActivity {

    private TextView claim_name;
    private TextView dateTv;
    private TextView progress;

    private AudioViewAdapter videoViewsAdapter;

    /**
     * Initial selection, whose header is shown before any row is tapped.
     */
    private AudioEntity
            playableVideo = new AudioEntity(0, "2000 1977", "12/01/2016 3:30 AM", "", "11:05", "http://www.obamadownloads.com/mp3s/change-speech.mp3", 100);

    /**
     * Opens this screen from the given activity with no extras.
     */
    public static void starter(AppCompatActivity parentActivity) {
        Intent calendarIntent;
        calendarIntent = new Intent(parentActivity, LvgAudioViewActivity.class);
        parentActivity.startActivity(calendarIntent);
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_audio_view_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();

        ListView listView = (ListView) findViewById(R.id.list_view);
        videoViewsAdapter = new AudioViewAdapter();
        listView.setAdapter(videoViewsAdapter);
        // The listener is a field initialised at construction, so it is already set when onCreate
        // attaches it.
        listView.setOnItemClickListener(videoItemListener);

        dateTv = (TextView) findViewById(R.id.date_tv);
        TextView claim = (TextView) findViewById(R.id.claimName);
        claim_name = (TextView) findViewById(R.id.customerN);
        TextView sync = (TextView) findViewById(R.id.sync_tv);
        progress = (TextView) findViewById(R.id.progress_txt);
        findViewById(R.id.close_view).setOnClickListener(v -> onBackPressed());

        // Applies the roman face to the body texts and the medium face to the claim name.
        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, progress, sync, claim, dateTv);
        TypefaceUtils.setTypeface(R.string.helveticaneue_medium, claim_name);
        setHeaderViewData(playableVideo);

    }

    private final AdapterView.OnItemClickListener videoItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long arg3) {
            // The row item comes from the adapter and is cast to AudioEntity.
            AudioEntity playableEntity = (AudioEntity) l.getItemAtPosition(position);
            // The list is notified of a change before the header changes so rows redraw against the new
            // selection.
            videoViewsAdapter.notifyDataSetChanged();

            playableVideo = playableEntity;

            setHeaderViewData(playableVideo);
         }
    };

    private void setHeaderViewData(AudioEntity playableEntity) {
        // In dual-pane layouts the header fields are left untouched. Otherwise a sync value of 100
        // is shown as "100%" and the claim number is prefixed with "Claim# ".
        if (!getResources().getBoolean(R.bool.sdk_dual_pane)) {
            dateTv.setText(playableEntity.getDate());
            claim_name.setText("Claim# " + playableEntity.getClaimNumber());
            progress.setText(playableEntity.getSyncPersent() + "%");
        }
    }
}
