/*
 * Pull-to-refresh container that places a header view above its content and a footer view below
 * it, and reveals either one by scrolling itself rather than by moving the children. Finger drags,
 * through onInterceptTouchEvent and onTouchEvent, and nested scrolls from the content, through the
 * NestedScrollingParent callbacks, both feed goToRefresh or goToLoad. Those methods scroll by half
 * the distance and set a RefreshStatus from how far the header or footer shows. On release,
 * resetScroll either animates back to rest or animates to the refreshing or loading position,
 * where the DOING status notifies the OnRefreshTriggerListener. Each status change is posted to
 * the default EventBus and passed to the header or footer listener. The caller ends a refresh or
 * load with stopRefresh or stopLoadMore, which animate back to zero.
 */
package com.zalrotia.sdk2.views.pulltorefresh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.NestedScrollingParent;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;

import com.zalrotia.sdk2.views.pulltorefresh.listeners.BottomRefreshListener;
import com.zalrotia.sdk2.views.pulltorefresh.listeners.OnRefreshTriggerListener;
import com.zalrotia.sdk2.views.pulltorefresh.listeners.TopRefreshListener;

import org.greenrobot.eventbus.EventBus;

/**
 * Scroll position carries the visual state: negative scrollY shows the header, and values above
 * bottomScroll show the footer. The refreshing and loading flags lock out touch and nested pulls
 * until the runnable posted by stopRefresh or stopLoadMore clears them.
 */
public class ExtendedPullToRefreshLayout extends ViewGroup implements NestedScrollingParent, NestedScrollingChild {
    /**
     * Finger or nested-scroll distance is multiplied by this, so a 40 px pull moves the view 20
     * px; onNestedPreScroll divides by it to undo a pull exactly.
     */
    private static final float DRAG_RATE = 0.5f;
    /**
     * Length in milliseconds of every slide run by performAnim.
     */
    private static final int ANIMATION_DURATION = 300;
    /**
     * currentStatus values that tell which edge the current gesture is pulling; goToRefresh and
     * goToLoad return early unless their own value is set.
     */
    private static final int STATE_REFRESH = 11;
    private static final int STATE_LOADMORE = 12;
    private static final int STATE_DEFAULT = -1;
    /**
     * Invalid pointer
     */
    private static final int INVALID_POINTER = -1;
    /**
     * Output arrays reused on every event when nested pre-scrolls and scrolls are forwarded to
     * this layout's own parent.
     */
    private final int[] parentScrollConsumed = new int[2];
    private final int[] parentOffsetInWindow = new int[2];
    private float touchSlop; // 触发移动事件的最小距离
    private float initialDownY; // 按下时的Y轴坐标
    private float initialMotionY; // 移动时Y轴坐标
    /**
     * Pointer whose Y is tracked; INVALID_POINTER after up or cancel, which makes an intercepted
     * move return false.
     */
    private int activePointerId;
    /**
     * 刷新前或者刷新后状态值，默认为-1
     * STATE_REFRESH:11，STATE_LOADMORE:12
     */
    private int currentStatus;
    /**
     * 包裹的刷新布局
     */
    private View topRefreshView;
    /**
     * 包裹的loadmore布局
     */
    private View bottomRefreshView;
    private BottomRefreshListener bottomRefreshListener;
    private TopRefreshListener topRefreshListener;
    /**
     * 顶部刷新布局的高度
     */
    private int headerHeight;
    /**
     * 加载更多布局的高度
     */
    private int footHeight;
    /**
     * 顶部刷新正在解析移动的y轴的累加值
     */
    private int totalUnconsumed;
    /**
     * 底部正在解析移动的累加值
     */
    private int totalUnconsumedLoadMore;
    /**
     * 拖拽状态
     */
    private boolean beingDragged;
    /**
     * 正在嵌套滚动
     */
    private boolean nestedScrollInProgress;
    /**
     * 刷新状态设置
     */
    private RefreshStatus refreshStatus = RefreshStatus.DEFAULT;
    /**
     * 自动加载数据
     */
    private boolean autoLoad;
    /**
     * 自动刷新
     */
    private boolean autoRefresh;
    /**
     * 刷新结果状态值，关系到UI改变回到临界值状态
     */
    private boolean refreshSuccess = false;
    private boolean loadSuccess = false;
    /**
     * 负责界面控制，如果为true，表示正在加载或者刷新
     */
    private boolean loading = false;
    private boolean refreshing = false;
    /**
     * 加载更多允许使能
     */
    private boolean loadEnable = true;
    /**
     * 刷新允许使能
     */
    private boolean refreshEnable = true;
    /**
     * 正在拖拽的view
     */
    private View targetView;
    /**
     * Scroll value at which the content's bottom lines up with this view's bottom, set in
     * onLayout; scrolling past it reveals the footer.
     */
    private int bottomScroll;
    /**
     * Receives onTopRefreshTriggered and onBottomRefreshTriggered when the status reaches
     * REFRESH_DOING or LOAD_DOING.
     */
    private OnRefreshTriggerListener listener;
    private OnChildScrollUpCallback childScrollUpCallback;
    /**
     * Created on the first stopRefresh and reused by later calls.
     */
    private Runnable refreshAction;
    /**
     * Posted by stopLoadMore: it starts the return slide and clears loading at once, so new pulls
     * are accepted while the footer is still moving back.
     */
    private final Runnable loadAction = new Runnable() {
        @Override
        public void run() {
            scrollToDefaultStatus(RefreshStatus.LOAD_COMPLETE);
            loading = false;
        }
    };
    /**
     * The parent helper records accepted nested axes; the child helper passes scrolls and flings
     * on to this layout's own nested parent.
     */
    private final NestedScrollingParentHelper nestedScrollingParentHelper = new NestedScrollingParentHelper(this);
    private final NestedScrollingChildHelper nestedScrollingChildHelper = new NestedScrollingChildHelper(this);

    public ExtendedPullToRefreshLayout(Context context) {
        this(context, null);
    }

    public ExtendedPullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentStatus = STATE_DEFAULT;
        // Nested scrolling is on by default so the layout can pass the content's scroll up to its
        // own parent.
        setNestedScrollingEnabled(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The content view may not exist yet, so the lookup is repeated in onFinishInflate,
        // onMeasure, onLayout and onInterceptTouchEvent until a child qualifies.
        ensureTarget();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling also switches off nested scrolling as a child; the touch handlers check
        // isEnabled separately.
        setNestedScrollingEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollingChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollingChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollingChildHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollingChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, @Nullable int[] offsetInWindow) {
        return nestedScrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, @Nullable int[] consumed, @Nullable int[] offsetInWindow) {
        return nestedScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // Pre-flings are not consumed here; they only go up to this layout's parent.
        return dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public int getNestedScrollAxes() {
        return nestedScrollingParentHelper.getNestedScrollAxes();
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        nestedScrollingParentHelper.onNestedScrollAccepted(child, target, axes);
        // Starts the matching nested scroll upward so onNestedPreScroll and onNestedScroll can
        // forward leftovers to the parent.
        startNestedScroll(axes & ViewCompat.SCROLL_AXIS_VERTICAL);
        // Pulled distances restart from zero for each nested gesture, and nestedScrollInProgress
        // makes the touch handlers stand aside until onStopNestedScroll.
        totalUnconsumed = 0;
        totalUnconsumedLoadMore = 0;
        nestedScrollInProgress = true;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // If we are in the middle of consuming, a scroll, then we want to move the spinner back up 并且consumed. dy表示上滚或者下滚的值
        // before allowing the list to scroll
        if (refreshEnable && topRefreshView != null && !refreshing) {
            if (currentStatus == STATE_REFRESH) {
                // Content is scrolling back up while the header is partly shown, so the pull is
                // undone before the content itself may scroll.
                if (dy > 0 && totalUnconsumed > 0) {
                    totalUnconsumed -= dy;
                    // When the accumulated pull runs out, dy is recomputed so the scroll lands
                    // exactly on zero: with scrollY -30, dy becomes 60 and goToRefresh(-60) calls
                    // scrollBy(0, 30).
                    if (totalUnconsumed <= 0) {
                        totalUnconsumed = 0;
                        dy = (int) (-getScrollY() / DRAG_RATE);
                    }
                    goToRefresh(-dy);
                    // Consumed dy才会移动view
                    consumed[1] = dy;
                }
            }
        }

        if (loadEnable && !loading && bottomRefreshView != null) {
            // Mirror case for the footer: a negative dy while the footer shows lowers
            // totalUnconsumedLoadMore, and goToLoad(dy) scrolls back toward bottomScroll by half
            // of dy.
            if (dy < 0 && getScrollY() >= bottomScroll && totalUnconsumedLoadMore > 0) {
                if (currentStatus == STATE_LOADMORE) {
                    totalUnconsumedLoadMore += dy;
                    goToLoad(dy);
                    // Consumed dy才会移动view
                    consumed[1] = dy;
                }
            }
        }

        // Now let our nested parent consume the leftovers
        final int[] parentConsumed = parentScrollConsumed;
        // Only what this layout did not consume is offered to the parent, and the parent's share
        // is added so the child sees the total.
        if (dispatchNestedPreScroll(dx - consumed[0], dy - consumed[1], parentConsumed, null)) {
            consumed[0] += parentConsumed[0];
            consumed[1] += parentConsumed[1];
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Dispatch up to the nested parent first
        dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, parentOffsetInWindow);
        // This is a bit of a hack. Nested scrolling works from the bottom up, and as we are
        // 如果dyUnconsumed为负数，并且我们的parentOffsetInWindow为正数，比如顶部的tabview滑出了我们的重绘范围，
        // 所以最后dy值会为负数，下面就可以进一步地 设置totalUnconsumed代替的refreshview
        // sometimes "blocked" by a nested scrolling child, we need to take the parent offset
        // here.
        final int dy = dyUnconsumed + parentOffsetInWindow[1];
        //向下偏移dy为负
        if (refreshEnable && topRefreshView != null) {
            // A downward pull at the top of the content grows totalUnconsumed; abs(dy) was just
            // added, so the count is positive and the status becomes STATE_REFRESH before
            // goToRefresh scrolls by half the pull.
            if (dy < 0 && !refreshing && !canChildScrollUp()) {
                totalUnconsumed += Math.abs(dy);
                if (currentStatus == STATE_DEFAULT || totalUnconsumed != 0) {
                    currentStatus = STATE_REFRESH;
                }
                goToRefresh(Math.abs(dy));
            }
        }

        //向上偏移dy为正
        if (loadEnable && (autoLoad || bottomRefreshView != null)) {
            // Footer pulls are taken only once the content is at its bottom, and they stop
            // accumulating past four footer heights; with a 100 px footer that limit is 400 px,
            // checked before each addition.
            if (getScrollY() >= bottomScroll && dy > 0 && !loading && totalUnconsumedLoadMore <= footHeight * 4) { //最大尺寸为4
                totalUnconsumedLoadMore += dy;
                if (currentStatus == STATE_DEFAULT || totalUnconsumedLoadMore != 0) {
                    currentStatus = STATE_LOADMORE;
                }
                goToLoad(dy);
            }
        }
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Any nested scroll with a vertical component is accepted; horizontal-only scrolls are
        // declined.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    /**
     * This is true only while the status is REFRESH_DOING. It does not look at the bottom load
     * states or at the refreshing flag.
     */
    public boolean isRefreshing() {
        return refreshStatus == RefreshStatus.REFRESH_DOING;
    }

    @Override
    public void onStopNestedScroll(View child) {
        nestedScrollingParentHelper.onStopNestedScroll(child);
        // Ending a nested scroll is handled like lifting the finger: resetScroll settles the
        // header or footer before the parent's nested scroll is stopped.
        nestedScrollInProgress = false;
        resetScroll();
        stopNestedScroll();
    }

    private void resetScroll() {
        // Picks the end state from the last status set by goToRefresh or goToLoad: BEFORE statuses
        // slide back to zero while emitting CANCEL, and AFTER statuses slide to the refreshing or
        // loading position.
        switch (refreshStatus) {
            case REFRESH_BEFORE:
                scrollToDefaultStatus(RefreshStatus.REFRESH_CANCEL);
                break;
            case REFRESH_AFTER:
                scrollToRefreshStatus();
                break;
            case LOAD_BEFORE:
                scrollToDefaultStatus(RefreshStatus.LOAD_CANCEL);
                break;
            case LOAD_AFTER:
                scrollToLoadStatus();
                break;
            default:
                // Any other status, including DOING or COMPLETE, only resets currentStatus and
                // leaves the scroll position alone.
                currentStatus = -1;
                break;
        }
        // Counters are cleared in every case so the next gesture starts from zero.
        totalUnconsumed = 0;
        totalUnconsumedLoadMore = 0;
    }

    public void setTopRefreshListener(TopRefreshListener topRefreshListener) {
        this.topRefreshListener = topRefreshListener;
    }

    public void setBottomRefreshListener(BottomRefreshListener bottomRefreshListener) {
        this.bottomRefreshListener = bottomRefreshListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ensureTarget();
    }

    public void addTopRefreshView(View view) {
        this.topRefreshView = view;
        // A header that implements TopRefreshListener becomes the listener, replacing one set
        // earlier through setTopRefreshListener.
        if (view instanceof TopRefreshListener) {
            this.topRefreshListener = (TopRefreshListener) view;
        }
        // Added at full width and its own height; onLayout places it above the padded top, hidden
        // until the layout scrolls to a negative Y.
        addView(topRefreshView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addBottomRefreshView(View view) {
        this.bottomRefreshView = view;
        // Same rule for the footer: if it implements BottomRefreshListener it replaces any
        // listener set before.
        if (view instanceof BottomRefreshListener) {
            this.bottomRefreshListener = (BottomRefreshListener) view;
        }
        addView(bottomRefreshView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children may be added after construction, so the content is looked up again; without it
        // no child is measured.
        if (targetView == null) {
            ensureTarget();
        }
        if (targetView == null) {
            return;
        }
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Header, footer and content are all measured against this layout's own specs.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * 当onMeasure执行方法体以完成后，重写该方法，对ViewGroup中child view进行layout布局
     * 基本摆放步骤：
     * 1、top，target，bottom.
     * 2、headerHeight
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //初始化targetView的starttop属性
        int targetStartTop = 0;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();

        int childWidth = width - paddingLeft - paddingRight;

        if (topRefreshView != null) {
            // Header spans from paddingTop minus its height to paddingTop, and headerHeight is
            // updated in the same call; a 120 px header with no padding spans -120 to 0 and is
            // fully shown at scrollY -120.
            topRefreshView.layout(paddingLeft,
                    paddingTop - (headerHeight = topRefreshView.getMeasuredHeight())
                    , childWidth + paddingLeft, paddingTop);
        }

        if (targetView == null) {
            ensureTarget();
        }
        if (targetView == null) return;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        // Content fills the padded area.
        targetView.layout(left, top,
                width - getPaddingLeft() - getPaddingRight() + left,
                height - getPaddingTop() - getPaddingBottom() + top);
        // targetStartTop becomes the content's measured height, and bottomScroll is that minus
        // this layout's height; 1000 px content in a 1000 px layout gives bottomScroll 0, with the
        // footer fully shown at scrollY equal to its height.
        targetStartTop += targetView.getMeasuredHeight();

        if (bottomRefreshView != null) {
            // Footer starts at the content's measured height and uses its own measured width from
            // x 0.
            footHeight = bottomRefreshView.getMeasuredHeight();
            bottomRefreshView.layout(0, targetStartTop,
                    bottomRefreshView.getMeasuredWidth(), targetStartTop + footHeight);
        }
        //bottomScroll != targetStartTop 这里的当targetView的heigth要大于getmeasureheight的高度
        bottomScroll = targetStartTop - getMeasuredHeight();
    }

    private void ensureTarget() {
        if (targetView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // The first child that is neither header nor footer becomes the content and is
                // never replaced; with no header or footer set, the first child is taken.
                if (!child.equals(topRefreshView) && !child.equals(bottomRefreshView)) {
                    targetView = child;
                    break;
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ensureTarget();
        final int action = MotionEventCompat.getActionMasked(ev);

        // The layout only intercepts when the child cannot scroll up and no refresh, load or
        // nested scroll is running. It hands off in every other case.
        if (!isEnabled() || refreshing || loading || canChildScrollUp() || nestedScrollInProgress) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                beingDragged = false;
                // findPointerIndex gives a pointer index, and its Y is stored in the initialDownY
                // field; this is the only place that field is set, and onTouchEvent's drag math
                // relies on it.
                final int initialDownY = ev.findPointerIndex(activePointerId);
                if (initialDownY < 0) {
                    return false;
                }
                this.initialDownY = ev.getY(initialDownY);
                break;
            // A move starts a drag only after the finger has travelled down more than touchSlop;
            // returning true then takes the rest of the gesture from the child.
            case MotionEvent.ACTION_MOVE:
                if (activePointerId == INVALID_POINTER) {
                    return false;
                }

                final int pointerIndex = ev.findPointerIndex(activePointerId);

                if (pointerIndex < 0) {
                    return false;
                }

                final float y = ev.getY(pointerIndex);
                startDragging(y);
                break;
            case MotionEvent.ACTION_UP:
                beingDragged = false;
                activePointerId = INVALID_POINTER;
                break;
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                activePointerId = INVALID_POINTER;
                break;
        }

        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);
        int pointerIndex;
        // Same guards as interception: the child can still scroll up, a refresh or load is
        // running, or a nested scroll owns the gesture.
        if (!isEnabled() || canChildScrollUp() || loading || refreshing || nestedScrollInProgress) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN reaches the return true at the end, so later moves of this gesture
                // are delivered here.
                activePointerId = event.getPointerId(0);
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    return false;
                }
                final float y = event.getY(pointerIndex);
                startDragging(y);

                if (beingDragged) {
                    // initialMotionY is replaced by y after every move, so offsetY is the step
                    // since the last event; with slop 8, down at 100 and a move to 120, the first
                    // step is 12 and scrolls by -6.
                    final float offsetY = y - initialMotionY;
                    // Upward steps are taken only while scrollY is at most 0, which pushes the
                    // header back; otherwise the event is turned into a cancel and not consumed.
                    if (offsetY >= 0 || getScrollY() <= 0) {
                        // Direct touch only drives the header; the footer is reached only through
                        // nested scrolling, autoLoad or scrollToLoadStatus.
                        currentStatus = STATE_REFRESH;
                        goToRefresh((int) offsetY);
                    } else {
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return false;
                    }
                }
                initialMotionY = y;
                break;
            case MotionEventCompat.ACTION_POINTER_DOWN:
                // A new finger becomes the tracked pointer; ACTION_POINTER_UP leaves tracking
                // unchanged.
                pointerIndex = MotionEventCompat.getActionIndex(event);
                if (pointerIndex < 0) {
                    return false;
                }
                activePointerId = event.getPointerId(pointerIndex);
                break;

            case MotionEventCompat.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_UP:
                pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    return false;
                }
                if (beingDragged) {
                    beingDragged = false;
                    // Only a real drag settles the header on release; a tap leaves the scroll
                    // untouched.
                    resetScroll();
                }
                activePointerId = INVALID_POINTER;
                return false;
            case MotionEvent.ACTION_CANCEL:
                resetScroll();
                return false;
        }
        return true;
    }

    private void startDragging(float y) {
        final float yDiff = y - initialDownY;
        // Only downward movement beyond touchSlop starts a drag.
        if (yDiff > touchSlop && !beingDragged) {
            initialMotionY = initialDownY + touchSlop;
            beingDragged = true;
        }
    }

    public boolean canChildScrollUp() {
        if (childScrollUpCallback != null) {
            // When a callback is set, its answer is used as is; otherwise direction -1 asks
            // whether targetView can scroll toward its top.
            return childScrollUpCallback.canChildScrollUp(this, targetView);
        } else {
            return ViewCompat.canScrollVertically(targetView, -1);
        }
    }

    public void setAutoLoadMore(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public void setOnChildScrollUpCallback(@Nullable OnChildScrollUpCallback callback) {
        childScrollUpCallback = callback;
    }

    public void setRefreshEnable(boolean canRefresh) {
        refreshEnable = canRefresh;
    }

    public void setLoadEnable(boolean loadEnable) {
        this.loadEnable = loadEnable;
    }

    public void setAutoRefresh(boolean refresh) {
        // Setting true starts the automatic refresh at once; setting false does not stop one
        // already running.
        autoRefresh = refresh;
        autoRefresh();
    }

    /**
     * 自动刷新
     */
    private void autoRefresh() {
        if (!autoRefresh) {
            return;
        }
        // refreshing is set before the slide so touch and nested pulls are ignored until
        // stopRefresh's runnable clears it.
        refreshing = true;
        // The header is measured unconstrained so it has a size before the first layout pass.
        // headerHeight is taken from it here when onLayout has not set it yet.
        measureView(topRefreshView);
        if (headerHeight == 0 && topRefreshView != null) {
            headerHeight = topRefreshView.getMeasuredHeight();
        }
        int end;
        // A non-zero getRefreshHeight from the header listener overrides the header's height as
        // the resting position; goToRefresh and scrollToRefreshStatus use the same rule.
        if (topRefreshListener != null && topRefreshListener.getRefreshHeight() != 0) {
            end = -topRefreshListener.getRefreshHeight();
        } else {
            end = -headerHeight;
        }
        // Slides from 0, not from the current scroll, to the resting position; each frame emits
        // REFRESH_READY, and the end emits REFRESH_DOING, which calls onTopRefreshTriggered.
        performAnim(0, end, new AnimListener() {
            @Override
            public void onGoing() {
                updateStatus(RefreshStatus.REFRESH_READY);
            }

            @Override
            public void onEnd() {
                updateStatus(RefreshStatus.REFRESH_DOING);
            }
        });
    }

    /**
     * 自动加载更多
     * 滚动到加载更多
     */
    public void autoLoad() {
        // Does nothing unless setAutoLoadMore(true) was called; unlike scrollToLoadStatus, it does
        // not set loading.
        if (!autoLoad) {
            return;
        }
        autoLoad = true;
        int loadHeight = footHeight;
        // Slides from bottomScroll to bottomScroll plus footHeight, where the footer is fully
        // shown, ending in LOAD_DOING.
        performAnim(bottomScroll, bottomScroll + loadHeight, new AnimListener() {
            @Override
            public void onGoing() {
                updateStatus(RefreshStatus.LOAD_READY);
            }

            @Override
            public void onEnd() {
                updateStatus(RefreshStatus.LOAD_DOING);
            }
        });
    }

    public void measureView(View child) {
        if (child == null) {
            return;
        }
        // UNSPECIFIED with size 0 lets the child report its natural size with no limit from the
        // parent.
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                0, MeasureSpec.UNSPECIFIED);
        child.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnRefreshListener(OnRefreshTriggerListener listener) {
        this.listener = listener;
    }

    /**
     * 消费了移动值
     * 处理滚动到刷新状态
     */
    private void goToRefresh(int dy) {
        //上滑不会实现下拉
        int scrollY = getScrollY();
        // Pulls outside STATE_REFRESH are ignored, so a footer gesture cannot move the header.
        if (currentStatus != STATE_REFRESH) {
            return;
        }
        //底部的header view的regreshview随着dy变化而改变坐标
        performScroll(dy);
        // The threshold is checked against scrollY read before performScroll; with a 120 px
        // header, a pull that had reached scrollY -130 yields REFRESH_AFTER, and releasing then
        // starts a refresh.
        int refreshHeight;
        if (this.topRefreshListener != null && topRefreshListener.getRefreshHeight() != 0) {
            refreshHeight = topRefreshListener.getRefreshHeight();
        } else {
            refreshHeight = headerHeight;
        }
        //该功能是屏幕上看不到header view的子view的逆向滚动
        if (Math.abs(scrollY) > refreshHeight) {
            updateStatus(RefreshStatus.REFRESH_AFTER);
        } else {
            updateStatus(RefreshStatus.REFRESH_BEFORE);
        }
    }

    /**
     * 处理滚动到加载状态
     */
    private void goToLoad(int dy) {
        if (bottomRefreshView != null || autoLoad) {
            // 未超过
            if (currentStatus != STATE_LOADMORE) {
                return;
            }
            // Negating before performScroll makes a positive dy scroll down by half of it,
            // revealing more footer.
            performScroll(-dy);
            // Unlike goToRefresh, the position is read after scrolling; at or past bottomScroll
            // plus footHeight the footer is fully out and a release would load.
            if (getScrollY() >= footHeight + bottomScroll) {
                updateStatus(RefreshStatus.LOAD_AFTER);
            } else {
                updateStatus(RefreshStatus.LOAD_BEFORE);
            }
        }

    }

    /**
     * 更新状态
     */
    private void updateStatus(RefreshStatus status) {
        // Each call posts to the default EventBus before storing the status, including once per
        // animation frame from performAnim, so subscribers and listeners get READY, CANCEL and
        // COMPLETE repeatedly during a slide.
        EventBus.getDefault().post(status);
        refreshStatus = status;
        // Listeners get the scroll position at this moment; header callbacks also get headerHeight
        // from the last layout pass or from autoRefresh.
        int scrollY = getScrollY();
        switch (status) {
            case REFRESH_READY:
                if (topRefreshListener != null) {
                    topRefreshListener.onRefreshReady(scrollY, headerHeight);
                }
                break;
            case REFRESH_BEFORE:
                if (topRefreshListener != null) {
                    topRefreshListener.onRefreshBefore(scrollY, headerHeight);
                }
                break;
            case REFRESH_AFTER:
                if (topRefreshListener != null) {
                    topRefreshListener.onRefreshAfter(scrollY, headerHeight);
                }
                break;
            case REFRESH_DOING:
                if (topRefreshListener != null) {
                    topRefreshListener.onRefreshing(scrollY, headerHeight);
                }
                // DOING is the status at which the trigger listener is told to start the refresh
                // itself.
                if (listener != null) {
                    listener.onTopRefreshTriggered();
                }
                break;
            case REFRESH_CANCEL:
                if (topRefreshListener != null) {
                    topRefreshListener.onRefreshCancel(scrollY, headerHeight);
                }
                break;
            case REFRESH_COMPLETE:
                if (topRefreshListener != null) {
                    topRefreshListener.onRefreshComplete(scrollY, headerHeight, refreshSuccess);
                }
                break;
            case LOAD_READY:
                if (bottomRefreshListener != null) {
                    bottomRefreshListener.onLoadReady(scrollY);
                }
                break;
            case LOAD_BEFORE:
                if (bottomRefreshListener != null) {
                    bottomRefreshListener.onLoadBefore(scrollY);
                }
                break;
            case LOAD_AFTER:
                if (bottomRefreshListener != null) {
                    bottomRefreshListener.onLoadAfter(scrollY);
                }
                break;
            case LOAD_DOING:
                if (bottomRefreshListener != null) {
                    bottomRefreshListener.onLoading(scrollY);
                }
                if (listener != null) {
                    listener.onBottomRefreshTriggered();
                }
                break;
            case LOAD_COMPLETE:
                if (bottomRefreshListener != null) {
                    bottomRefreshListener.onLoadComplete(scrollY, loadSuccess);
                }
                break;
            case LOAD_CANCEL:
                if (bottomRefreshListener != null) {
                    bottomRefreshListener.onLoadCancel(scrollY);
                }
                break;
            case DEFAULT:
                // The rest position clears the success flags so the next COMPLETE starts from
                // false.
                onDefault();
                break;
            default:
        }
    }

    private void onDefault() {
        refreshSuccess = false;
        loadSuccess = false;
    }

    /**
     * 滚动到加载状态
     */
    private void scrollToLoadStatus() {
        // loading blocks further pulls until loadAction, posted by stopLoadMore, clears it.
        loading = true;
        // Slides from the current position to the fully shown footer.
        performAnim(getScrollY(), bottomScroll + footHeight, new AnimListener() {
            @Override
            public void onGoing() {
                updateStatus(RefreshStatus.LOAD_READY);
            }

            @Override
            public void onEnd() {
                updateStatus(RefreshStatus.LOAD_DOING);
            }
        });
    }

    /**
     * 滚动到刷新状态
     */
    private void scrollToRefreshStatus() {
        // refreshing stays true until refreshAction runs after stopRefresh.
        refreshing = true;
        int scrollY = getScrollY();
        int end;
        if (topRefreshListener != null && topRefreshListener.getRefreshHeight() != 0) {
            end = -topRefreshListener.getRefreshHeight();
        } else {
            end = -headerHeight;
        }
        performAnim(scrollY, end, new AnimListener() {
            @Override
            public void onGoing() {
                updateStatus(RefreshStatus.REFRESH_READY);
            }

            @Override
            public void onEnd() {
                updateStatus(RefreshStatus.REFRESH_DOING);
            }
        });
    }

    /**
     * 滚动至默认状态
     */
    private void scrollToDefaultStatus(final RefreshStatus start) {
        // Slides back to zero from wherever the view is, emitting the given status each frame and
        // DEFAULT at the end, which resets the success flags.
        performAnim(getScrollY(), 0, new AnimListener() {
            @Override
            public void onGoing() {
                updateStatus(start);
            }

            @Override
            public void onEnd() {
                updateStatus(RefreshStatus.DEFAULT);
            }
        });
    }

    /**
     * 停止刷新回调，没有延时
     */
    public void stopRefresh(boolean refreshSuccess) {
        stopRefresh(refreshSuccess, 0);
    }

    public void stopRefresh(boolean refreshSuccess, long delayMills) {
        // The flag is stored first so the REFRESH_COMPLETE callback right after it can report the
        // result; the slide back waits delayMills so the result can stay visible.
        this.refreshSuccess = refreshSuccess;
        updateStatus(RefreshStatus.REFRESH_COMPLETE);
        //刷新结果停留view延时处理
        if (refreshAction == null) {
            refreshAction = new Runnable() {
                @Override
                public void run() {
                    // refreshing is cleared as soon as the slide starts, not when it ends.
                    scrollToDefaultStatus(RefreshStatus.REFRESH_COMPLETE);
                    refreshing = false;
                }
            };
        }
        // Even with a delay of 0 the reset runs later from the view's message queue, not inside
        // this call.
        postDelayed(refreshAction, delayMills);
    }

    public void stopLoadMore(boolean loadSuccess) {
        stopLoadMore(loadSuccess, 0);
    }

    public void stopLoadMore(boolean loadSuccess, long delayMills) {
        // The flag is stored before LOAD_COMPLETE is emitted so the footer listener receives it.
        this.loadSuccess = loadSuccess;
        updateStatus(RefreshStatus.LOAD_COMPLETE);
        //刷新结果停留view延时处理
        postDelayed(loadAction, delayMills);
    }

    public void performScroll(int scroll) {
        // Positive input scrolls toward negative Y by half, revealing the header; the int cast
        // drops fractions, so a 1 px pull moves nothing.
        scrollBy(0, (int) (-scroll * DRAG_RATE));
    }

    private void performAnim(int start, int end, final AnimListener listener) {
        // Each frame jumps straight to the animated scroll value and then calls onGoing, so the
        // status matches the new position.
        ValueAnimator va = ValueAnimator.ofInt(start, end);
        va.setDuration(ANIMATION_DURATION);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int scroll = (Integer) animation.getAnimatedValue();
                scrollTo(0, scroll);
                postInvalidate();
                listener.onGoing();
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // onEnd runs after the final frame, so the end status follows the last per-frame
                // status.
                listener.onEnd();
            }
        });
        va.start();
    }

    /**
     * Lets the host replace the default scroll-up test, which both touch interception and nested
     * pulls use.
     */
    public interface OnChildScrollUpCallback {
        boolean canChildScrollUp(ExtendedPullToRefreshLayout parent, @Nullable View child);
    }

    /**
     * Callbacks for performAnim: onGoing after each frame's scroll and onEnd when the animator
     * finishes.
     */
    interface AnimListener {
        //动画数值变化中，UI随之而改变
        void onGoing();

        //动画结束，UI改变
        void onEnd();
    }
}
