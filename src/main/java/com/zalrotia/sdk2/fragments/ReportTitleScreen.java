/*
 * Lets the user type a title for each report photo. onCreateView takes the presenter's sorted
 * photos, fills the presenter's photo data from them, and builds a new ReportTitleAdapter seeded
 * with any titles already stored. Edits come back through onTextChanged, which writes the title
 * into every reportPhotoData entry whose uuid hash matches. Focus changes scroll the list so the
 * focused field is not hidden below the list's visible bottom.
 */
package com.zalrotia.sdk2.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.adapters.ReportTitleAdapter;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;
import com.zalrotia.sdk2.utils.KeyboardUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.ticket.photos.Photo;
import restmodule.net.wrappers.ReportWrapper;

public class ReportTitleScreen extends Fragment implements
        ReportTitleAdapter.AdapterCallback {

    private ReportPresenter presenter = ReportPresenter.getInstance();
    private ArrayList<Photo> allPhotos;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        allPhotos = presenter.sortedPhotos;
        // Clearing the adapter forces makePhotosAdapter to build a new one that calls back into
        // this fragment, instead of reusing one from an earlier view.
        presenter.titleAdapter = null;
        presenter.fillPresenterPhotoData(allPhotos);

        View rootView = inflater.inflate(R.layout.fragment_title_screen, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));

        makePhotosAdapter();

        return rootView;
    }

    private void makePhotosAdapter() {
        if (presenter.titleAdapter == null) {
            presenter.titleAdapter = new ReportTitleAdapter(allPhotos, this);
        }
        // Copies the titles already held in reportPhotoData into the adapter's rows.
        presenter.titleAdapter.updateTitleForEach(presenter.reportPhotoData);
        recyclerView.setAdapter(presenter.titleAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume so that subscribers can refresh for this step.
        EventBus.getDefault().post(new EventReportUpdate());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onTextChanged(final String str, final String title) {
        if (presenter == null || presenter.reportPhotoData == null) { return; }
        // Only warns, and only while the activity is resumed; the long title is still stored by
        // the loop below.
        if (title != null && title.length() >= 648
                && getActivity() != null && Lifecycle.State.RESUMED == getActivity().getLifecycle().getCurrentState()) {
            KeyboardUtils.hideKeyboard((AppCompatActivity) getActivity());
            Toast.makeText(getActivity(), "Description is too long (maximum length is 650 characters)", Toast.LENGTH_LONG).show();
        }
        // Every entry with a matching hash is updated, and an unknown hash changes nothing.
        for (ReportWrapper.ReportPhotos photo : presenter.reportPhotoData) {
            if (photo.getUuidHash().equals(str)) {
                photo.setTitle(title);
            }
        }
    }

    private final Rect rectRecyclerView = new Rect();
    private final Rect rectEditText = new Rect();
    /**
     * Bound to the looper of the thread that creates the fragment, and used to debounce focus
     * changes.
     */
    private final Handler editTextHandler = new Handler();

    @Override
    public ReportPresenter getPresenter() {
        return presenter;
    }

    @Override
    public void onTextFieldFocusChanged(EditText editText, boolean hasFocus, int position) {
        // Only the last focus change within 500 ms is handled. The bottom gap is computed as in
        // this example: list bottom 1000, field top 950 and height 80 give 1000 - 1030 = -30, so
        // the list scrolls 30 px.
        editTextHandler.removeCallbacksAndMessages(null);
        editTextHandler.postDelayed(() -> {
            recyclerView.getGlobalVisibleRect(rectRecyclerView);
            int defaultMargin = editText.getMeasuredHeight();
            editText.getGlobalVisibleRect(rectEditText);
            int additionalSpace = rectRecyclerView.bottom - (rectEditText.top + defaultMargin);
            if (additionalSpace < 0) {
                int position1 = additionalSpace;
                recyclerView.smoothScrollBy(0, Math.abs(position1));
            }
        }, 500);
    }
}
