/*
 * Shows a deprecated full-screen list of upload items from LvgUploadFileAdapter, with a "no files"
 * message when there are none. The list is refreshed on resume and on upload-info, upload-complete
 * and snapshot-upload-count events. Back opens StartSelectClaimActivity and closes this screen.
 */
package com.zalrotia.sdk.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.Model;
import com.zalrotia.sdk.activities.dummy.StartSelectClaimActivity;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.adapters.LvgUploadFileAdapter;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk2.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public class LvgUploadFilesActivity extends LvgBaseActivity {

    ImageView btnBack;
    TextView tvNoFiles;
    ListView lvFiles;

    /**
     * Created in init and asked for fresh data on every refresh.
     */
    private LvgUploadFileAdapter lvgUploadFileAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload_files);
        initViews();
        initListeners();
        init();
    }

    @Override
    protected void initViews() {
        btnBack = findViewById(R.id.btnBack);
        tvNoFiles = findViewById(R.id.tvNoFiles);
        lvFiles = findViewById(R.id.lvFiles);
    }

    @Override
    protected void init() {
        this.lvgUploadFileAdapter = new LvgUploadFileAdapter(getApplicationContext());
        this.lvFiles.setAdapter(lvgUploadFileAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // update can only hide the list, so each resume first shows the list again and then lets
        // update hide it if nothing is returned.
        showAdapter(true);

        update();
    }

    @Override
    protected void initListeners() {
        this.btnBack.setOnClickListener(new OnBtnBackClick());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploadInfo(EventUploadInfo event) {
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploadComplete(EventUploadComplete event) {
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI event) {
        // Only snapshot upload count changes refresh the list; other UI events are ignored.
        if (event.element == EventUpdateUI.UI.SNAPSHOT_UPLOAD_COUNT) {
            update();
        }
    }

    /**
     * Synchronized on the activity so overlapping refreshes run one at a time; a null or empty
     * result from the adapter shows the empty message.
     */
    public synchronized void update() {
        List<Model> list = this.lvgUploadFileAdapter.update(getApplicationContext());
        if (list == null || list.size() == 0) {
            showAdapter(false);
        }
    }

    private void showAdapter(boolean show) {
        this.lvFiles.setVisibility(show ? View.VISIBLE : View.GONE);
        this.tvNoFiles.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private class OnBtnBackClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The activity finishes after starting the next screen, so Back does not return to
            // this one.
            startActivity(StartSelectClaimActivity.getIntent(LvgUploadFilesActivity.this));
            finish();
        }
    }

    public static Intent getIntent(Context context) {
        return new Intent(context, LvgUploadFilesActivity.class);
    }
}
