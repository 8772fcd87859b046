/*
 * Shows every photo of the claim in a grid with dragging turned off, so the user can pick which
 * ones go into the report. The choices live in ReportPresenter.selectedPhotos as photo and flag
 * pairs. On first use the pairs are created from claimsPhotoList with every flag set to true, and
 * the adapter works on that shared list. ReportDragDropScreen and ReportOfflineScreen read these
 * flags later.
 */
package com.zalrotia.sdk2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.adapters.ReportSelectAdapter;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;
import com.zalrotia.sdk2.views.GridSpacingItemDecoration;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.ticket.photos.Photo;

public class ReportSelectPhotoScreen extends Fragment implements ReportSelectAdapter.Callback {

    private DragListView mDragListView;
    private int defaultSpace = 2;
    /**
     * Read from resources in onCreate, which runs before onCreateView uses the value for the grid
     * and its spacing.
     */
    private int imageColumnCount;
    private ReportPresenter presenter = ReportPresenter.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_select_screen, container, false);

        mDragListView = (DragListView) layout.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);

        mDragListView.setLayoutManager(new GridLayoutManager(getContext(), imageColumnCount));
        mDragListView.getRecyclerView().addItemDecoration(new GridSpacingItemDecoration(imageColumnCount, defaultSpace, true));
        mDragListView.setDragEnabled(false);
        mDragListView.setCustomDragItem(null);
        setupListRecyclerView();
        return layout;
    }

    private void setupListRecyclerView() {
        // The list is built only when it is null, so selections already held by the presenter
        // singleton are reused; claimsPhotoList must be set before the first build.
        if (presenter.selectedPhotos == null) {
            presenter.selectedPhotos = new ArrayList<>();
            for (Photo photo: presenter.claimsPhotoList) {
                presenter.selectedPhotos.add(new Pair<Photo, Boolean>(photo, true));
            }
        }
        ReportSelectAdapter listAdapter = new ReportSelectAdapter(presenter.selectedPhotos, R.layout.grid_item, this);
        // EventReportUpdate is posted once the adapter is set, and again on each resume.
        mDragListView.setAdapter(listAdapter, true);
        EventBus.getDefault().post(new EventReportUpdate());
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(new EventReportUpdate());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageColumnCount = getResources().getInteger(R.integer.file_gallery_column_count);
    }

    @Override
    public ReportPresenter getPresenter() {
        return presenter == null ? ReportPresenter.getInstance() : presenter;
    }
}
