/*
 * Wraps a RecyclerView in an ExtendedPullToRefreshLayout and drives paging through one
 * OnRefreshListener. The reverse attribute picks the mode: normal lists pull from the top, while
 * reversed lists lay items out bottom-up and pull from the bottom. Only the trigger for the
 * matching edge is forwarded as onRefresh, and an EndlessScroll listener asks for more pages with
 * onLoadMore. refresh starts a full reload that hides the list behind a spinner. stopRefresh,
 * called when data arrives, restores the list, resets paging and hands the last-page flag to
 * stopLoadMore.
 */
package com.zalrotia.sdk2.views.pulltorefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.LvgBasePaginationAdapter;
import com.zalrotia.sdk2.views.pulltorefresh.listeners.OnRefreshListener;
import com.zalrotia.sdk2.views.pulltorefresh.listeners.OnRefreshTriggerListener;

public class LvgRefreshList extends FrameLayout implements OnRefreshTriggerListener {

    /**
     * Passed as the delay argument to the layout's stop calls in stopRefresh.
     */
    private static final long DELAY = 350;

    private RecyclerView recyclerView;
    private ExtendedPullToRefreshLayout pullToRefreshLayout;

    private OnRefreshListener refreshListener;
    private EndlessScrollListener scrollListener;
    private WrappedLinearLayoutManager layoutManager;

    private boolean reverse;

    private Animation rotation;

    /**
     * True between refresh and the next stopRefresh; only then does stopRefresh swap the spinner
     * back for the list.
     */
    private boolean hardRefresh;
    private ImageView lvgRefreshListInitRefresh;

    public LvgRefreshList(Context context) {
        super(context);
        init(null);
    }

    public LvgRefreshList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public LvgRefreshList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached and removed on detach, so each attach cycle holds a
        // single registration.
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public void onTopRefreshTriggered() {
        // In reverse mode the top edge is not a refresh edge, so its trigger is ignored; a null
        // listener also drops it.
        if (!reverse && refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    @Override
    public void onBottomRefreshTriggered() {
        if (reverse && refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    private void init(AttributeSet attrs) {
        // With the null attrs from the one-argument constructor, reverse keeps its false default.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.LvgRefreshList,
                0, 0);

        try {
            reverse = a.getBoolean(R.styleable.LvgRefreshList_reverse, false);
        } finally {
            // A TypedArray must be recycled after reading, even if the read throws.
            a.recycle();
        }

        rotation = AnimationUtils.loadAnimation(getContext(), R.anim.spinner_rotation);
        rotation.setRepeatCount(Animation.INFINITE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addView(inflate(getContext(), R.layout.layout_lvg_refresh_list, null), params);

        recyclerView = (RecyclerView) findViewById(R.id.lvgRefreshListRecylcerView);
        pullToRefreshLayout = (ExtendedPullToRefreshLayout) findViewById(R.id.lvgRefreshListExtendedLayout);
        lvgRefreshListInitRefresh = (ImageView) findViewById(R.id.lvgRefreshListInitRefresh);

        layoutManager = new WrappedLinearLayoutManager(getContext());

        // Reverse mode also enables auto load-more on the layout and puts the indicator at the
        // bottom.
        if (reverse) {
            layoutManager.setReverseLayout(true);
            pullToRefreshLayout.setAutoLoadMore(true);
            pullToRefreshLayout.addBottomRefreshView(new BottomSwipeRefreshLayout(getContext()));
        } else {
            pullToRefreshLayout.addTopRefreshView(new TopSwipeRefreshLayout(getContext()));
        }

        recyclerView.setLayoutManager(layoutManager);
        pullToRefreshLayout.setOnRefreshListener(this);

        // Created last, after the layout manager it reads positions from.
        scrollListener = new EndlessScroll(layoutManager);
    }

    public int getFirstVisiblePosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    public void setRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setAdapter(LvgBasePaginationAdapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    /**
     * Ends a refresh round; isLastPage says whether the page just loaded is the final one.
     */
    public void stopRefresh(boolean isLastPage) {
        if (hardRefresh) {
            hardRefresh = false;
            try {
                rotation.cancel();
            } catch (final Exception e) {
                Log.e("LvgRefreshList", "Animation canceled");
            }

            lvgRefreshListInitRefresh.setAnimation(null);
            lvgRefreshListInitRefresh.setVisibility(GONE);
            pullToRefreshLayout.setVisibility(VISIBLE);
        }

        // Zeroes previousTotal so that the next item count counts as new data.
        scrollListener.reset();

        if (reverse) {
            pullToRefreshLayout.stopLoadMore(true, DELAY);
        } else {
            pullToRefreshLayout.stopRefresh(true, DELAY);
        }

        // Precondition: an adapter must be set, since stopLoadMore uses it without a null check.
        stopLoadMore(isLastPage);
    }

    /**
     * When end is true, paging stops and the adapter's progress row is turned off. Otherwise the
     * threshold check runs at once against the current positions, so a short page can ask for the
     * next one without waiting for a scroll. The scroll offsets fill the dx and dy slots, which
     * the check itself does not read.
     */
    public void stopLoadMore(boolean end) {
        scrollListener.setEnd(end);
        LvgBasePaginationAdapter adapter = (LvgBasePaginationAdapter) recyclerView.getAdapter();
        adapter.setProgressEnabled(!end);
        if (!end) {
            scrollListener.onScrolled(recyclerView, recyclerView.getScrollX(), recyclerView.getScrollY());
        }
    }

    /**
     * Clears the adapter, blocks paging via setEnd(true) and shows the spinner in place of the
     * list; stopRefresh undoes this. If notifyListener is true and no listener is set, the
     * exception comes after the view has already switched to the spinner.
     */
    public void refresh(boolean notifyListener) {
        hardRefresh = true;

        // The instanceof test already fails on null, and adapters of other types are left
        // untouched.
        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof LvgBasePaginationAdapter) {
            ((LvgBasePaginationAdapter) recyclerView.getAdapter()).clear();
            ((LvgBasePaginationAdapter) recyclerView.getAdapter()).setProgressEnabled(false);
        }

        scrollListener.setEnd(true);
        lvgRefreshListInitRefresh.setVisibility(VISIBLE);
        pullToRefreshLayout.setVisibility(GONE);
        lvgRefreshListInitRefresh.startAnimation(rotation);

        if (notifyListener) {
            if (refreshListener == null) {
                throw new IllegalStateException("Call this method after setting the listener!");
            }

            refreshListener.onRefresh();
        }
    }

    private class EndlessScroll extends EndlessScrollListener {
        EndlessScroll(LinearLayoutManager layoutManager) {
            super(layoutManager);
        }

        @Override
        public void onLoadMore() {
            // Load-more requests are dropped while no listener is set.
            if (refreshListener != null) {
                refreshListener.onLoadMore();
            }
        }
    }

    /**
     * Layout manager that catches IndexOutOfBoundsException from a layout pass and logs it instead
     * of letting it propagate; the rest of that pass is skipped.
     */
    private static class WrappedLinearLayoutManager extends LinearLayoutManager {
        WrappedLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("LayoutManager", "IndexOutOfBoundsException in RecyclerView happens");
            }
        }
    }
}
