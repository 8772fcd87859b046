/*
 * Shows the photos chosen for a report in a grid that the user can reorder by dragging,
 * horizontally as well as vertically. The order lives in the shared ReportPresenter singleton as
 * sortedPhotos. That list is built once from the selectedPhotos entries whose flag is true and is
 * reused by later builds of this screen. The column count is read in onCreate, before onCreateView
 * builds the grid, and each resume posts EventReportUpdate on the default EventBus.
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
import com.zalrotia.sdk2.adapters.ReportDragDropAdapter;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;
import com.zalrotia.sdk2.views.GridSpacingItemDecoration;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.ticket.photos.Photo;

public class ReportDragDropScreen extends Fragment implements ReportDragDropAdapter.Callback {

    private DragListView mDragListView;
    /**
     * Spacing passed to GridSpacingItemDecoration together with the column count.
     */
    private int defaultSpace = 2;
    private int imageColumnCount;
    private ReportPresenter presenter = ReportPresenter.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_select_screen, container, false);

        mDragListView = (DragListView) layout.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        View tvHeader = layout.findViewById(R.id.tvDragTitle);
        tvHeader.setVisibility(View.VISIBLE);

        mDragListView.setLayoutManager(new GridLayoutManager(getContext(), imageColumnCount));
        mDragListView.getRecyclerView().addItemDecoration(new GridSpacingItemDecoration(imageColumnCount, defaultSpace, true));
        mDragListView.setCanDragHorizontally(true);
        mDragListView.setCustomDragItem(null);
        setupListRecyclerView();
        return layout;
    }

    private void setupListRecyclerView() {
        // sortedPhotos is rebuilt only when it is null, so an existing order is kept as it is, and
        // a null flag counts as not selected. This step iterates selectedPhotos, so that list must
        // already be set, as ReportSelectPhotoScreen does.
        if (presenter.sortedPhotos == null) {
            presenter.sortedPhotos = new ArrayList<>();
            for (Pair<Photo, Boolean> pair : presenter.selectedPhotos) {
                if (pair.second != null && pair.second) {
                    presenter.sortedPhotos.add(pair.first);
                }

            }
        }
        ReportDragDropAdapter listAdapter = new ReportDragDropAdapter(presenter.sortedPhotos, R.layout.grid_item, this);
        mDragListView.setAdapter(listAdapter, false);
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

    /**
     * Falls back to the singleton if the field is null.
     */
    @Override
    public ReportPresenter getPresenter() {
        return presenter == null ? ReportPresenter.getInstance() : presenter;
    }
}
