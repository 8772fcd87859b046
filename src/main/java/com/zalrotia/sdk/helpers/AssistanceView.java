/*
 * Drives an on-screen assistance overlay with two collapsible blocks: a helps list and a
 * step-by-step guide. init must run first to look up the views from the activity root. The
 * firstFill methods then fill each block and register one-shot global layout listeners that record
 * the expanded heights and screen positions before collapsing the block. Later toggles animate
 * between those recorded heights, guarded by the isHelpsShowing and isGuidesShowing flags so a
 * toggle runs only on a real state change. showGuidePosition refreshes the guide per step, and
 * showAllStepsComplete shrinks the guide down to its header.
 */
package com.zalrotia.sdk.helpers;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Rect;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zalrotia.sdk.adapters.AssistanceGuideAdapter;
import com.zalrotia.sdk.adapters.AssistanceHelpsAdapter;
import com.zalrotia.sdk.utils.AnimationUtils;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;

import restmodule.models.AssistanceModel;

public class AssistanceView {

    private final Context context;
    private final View activityRootView;

    private TextView helpTitle;
    private TextView guideTitle;
    private LinearLayout helpsOpenIcon;
    private TextView guideStep;
    private TextView btnPrev, btnNext;
    private ListView helpsList;
    private RelativeLayout helpsRoot;
    private LinearLayout guideRoot;
    private ConstraintLayout stepRoot;
    private ImageView stepChecker;
    private ListView allStepsListView;
    private LinearLayout guideTopBox;
    private ImageView guideTopIcon;
    private LinearLayout llHelpTitleLayout;
    private RelativeLayout helpLogo;
    private ImageView ivHelpsOpenIcon;
    private ImageView ivGuidesOpenIcon;
    private LinearLayout rootIvGuideOpenIcon;

    /**
     * Set by the first global layout pass so each measurement listener does its work only once per
     * AssistanceView.
     */
    boolean isHelpsMeasured = false;
    boolean isGuideMeasured = false;

    /**
     * Expanded and collapsed heights in dp as returned by CommonUtils.pxToDp; they stay 0 until
     * the measurement listeners run.
     */
    private int helpsListHeightDp;
    /**
     * Screen pixel coordinate of helpsRoot's bottom edge, taken from getGlobalVisibleRect;
     * compared with guideTopX in blockAreIntersected.
     */
    private int helpBottomX;
    private int oneStepHeightDp;
    private int allStepsHeightDp;
    private int guideTopX;

    /**
     * Both start true because the blocks are first laid out expanded; the measurement listeners
     * then call the hide methods, which the early-return guards would otherwise skip.
     */
    private boolean isHelpsShowing = true;
    private boolean isGuidesShowing = true;

    private TextView btnAllStepsComplete;
    private TextView btnSkip;

    /**
     * Views are not looked up here; init has to be called before the other methods.
     */
    AssistanceView(Context context, View activityRootView) {
        this.activityRootView = activityRootView;
        this.context = context;
    }

    /**
     * Must run before the setters and animators, since the view fields are null until here and
     * those methods use them without checks.
     */
    void init() {
        helpsRoot = activityRootView.findViewById(R.id.rlHelpsRoot);
        guideRoot = activityRootView.findViewById(R.id.guideRoot);
        helpTitle = activityRootView.findViewById(R.id.helpTitle);
        llHelpTitleLayout = activityRootView.findViewById(R.id.llHelpTitleLayout);
        guideTitle = activityRootView.findViewById(R.id.tvGuideStepTitle);
        guideStep = activityRootView.findViewById(R.id.guideStep);
        guideStep.setMovementMethod(new ScrollingMovementMethod()); // enable label scrolling
        stepRoot = activityRootView.findViewById(R.id.stepRoot);
        btnPrev = activityRootView.findViewById(R.id.btnPrev);
        btnNext = activityRootView.findViewById(R.id.btnNext);
        stepChecker = activityRootView.findViewById(R.id.stepChecker);
        allStepsListView = activityRootView.findViewById(R.id.listViewAllSteps);
        guideTopBox = activityRootView.findViewById(R.id.guideTopBox);
        guideTopIcon = activityRootView.findViewById(R.id.guideTopIcon);
        btnAllStepsComplete = activityRootView.findViewById(R.id.btnAllStepsComplete);
        helpsList = activityRootView.findViewById(R.id.helpsList);
        helpsOpenIcon = activityRootView.findViewById(R.id.helpsOpenIcon);
        helpLogo = activityRootView.findViewById(R.id.helpLogo);
        ivHelpsOpenIcon = activityRootView.findViewById(R.id.ivHelpsOpenIcon);
        ivGuidesOpenIcon = activityRootView.findViewById(R.id.ivGuidesOpenIcon);
        rootIvGuideOpenIcon = activityRootView.findViewById(R.id.rootIvGuideOpenIcon);
        btnSkip = activityRootView.findViewById(R.id.btnSkip);

        CommonUtils.setTextNormalSize(helpTitle, R.dimen.tips_title_text_size);
        CommonUtils.setTextNormalSize(guideTitle, R.dimen.tips_title_text_size);
        CommonUtils.setTextNormalSize(btnAllStepsComplete, R.dimen.guide_all_steps_text_size);
        CommonUtils.setTextNormalSize(btnPrev, R.dimen.guide_buttons_text_size);
        CommonUtils.setTextNormalSize(btnNext, R.dimen.guide_buttons_text_size);
        CommonUtils.setTextNormalSize(btnSkip, R.dimen.guide_buttons_text_size);
        CommonUtils.setTextNormalSize(guideStep, R.dimen.guide_step_text_size);
    }

    /**
     * One listener goes on the title row, the open icon and the logo, so a tap on any of them runs
     * the same handler.
     */
    void setHelpTitleListener(View.OnClickListener onClick) {
        llHelpTitleLayout.setOnClickListener(onClick);
        helpsOpenIcon.setOnClickListener(onClick);
        helpLogo.setOnClickListener(onClick);
    }

    /**
     * One listener covers the title, the open-icon container, the top icon and the
     * all-steps-complete button.
     */
    void setGuideTitleListener(View.OnClickListener onClick) {
        guideTitle.setOnClickListener(onClick);
        rootIvGuideOpenIcon.setOnClickListener(onClick);
        guideTopIcon.setOnClickListener(onClick);
        btnAllStepsComplete.setOnClickListener(onClick);
    }

    void setStepCheckerListener(View.OnClickListener onClick) {
        // do nothing
    }

    void setNextListener(View.OnClickListener onClick){
        btnNext.setOnClickListener(onClick);
    }

    void setSkipListener(View.OnClickListener onClick){
        btnSkip.setOnClickListener(onClick);
    }

    void setPrevListener(View.OnClickListener onClick){
        btnPrev.setOnClickListener(onClick);
    }

    /**
     * Picks the check or uncheck background and tints the checker's drawable with the matching
     * color; showGuidePosition repeats the same two steps inline from the guide's isChecked value.
     */
    void setStepAsChecked(boolean value) {
        stepChecker.setBackground(context.getDrawable(value ? R.drawable.guide_check : R.drawable.guide_uncheck));
        DrawableCompat.setTint(stepChecker.getDrawable(), ContextCompat.getColor(context, value ? R.color.helps_checked_color : R.color.helps_unchecked_color));
    }

    void showOrHideGuides(boolean isShow) {
        // The early return keeps the flag and the 180-degree icon rotation in step; without it a
        // repeated call would flip the arrow while the block stays as it is.
        if (isGuidesShowing == isShow) return;

        // Scales with the number of steps in the list; see getGuideAnimationDuration.
        int animateDuration = getGuideAnimationDuration();

        isGuidesShowing = isShow;
        btnAllStepsComplete.setVisibility(View.GONE);

        // change guide-field size
        AnimationUtils.resizeWithAnimation(guideRoot, guideRoot.getMeasuredWidth(), guideRoot.getMeasuredWidth(),
                isShow ? oneStepHeightDp : allStepsHeightDp, isShow ? allStepsHeightDp : oneStepHeightDp, animateDuration);

        // Expanding crossfades: the list fades in from alpha 0 while stepRoot fades out and is set
        // GONE only when its fade ends, so both stay visible during the animation.
        if (isShow) {
            // hide step checker
            stepChecker.animate()
                .alpha(0).setDuration(animateDuration);

            // show all-steps list
            allStepsListView.setVisibility(View.VISIBLE);
            allStepsListView.setAlpha(0);
            allStepsListView.animate()
                    .alpha(1)
                    .setDuration(animateDuration);

            stepRoot.animate()
                    .alpha(0)
                    .setDuration(animateDuration)
                    .setListener(new AnimationUtils.EndAnimatorListener() {
                        @Override
                        public void afterEnd(Animator animation) {
                            stepRoot.setVisibility(View.GONE);
                            allStepsListView.setVisibility(View.VISIBLE);
                            // A ViewPropertyAnimator keeps its listener for later animations on
                            // the same view, so without clearing it the fade-in of stepRoot in the
                            // collapse branch would end by hiding stepRoot again.
                            stepRoot.animate().setListener(null);
                        }
                    });
            ivGuidesOpenIcon.setVisibility(View.VISIBLE);

        } else {
            stepChecker.animate()
                    .alpha(1).setDuration(animateDuration);

            // Made visible at alpha 0 first so it can fade in; the list is set GONE only at the
            // end of its own fade.
            stepRoot.setVisibility(View.VISIBLE);
            stepRoot.setAlpha(0);
            stepRoot.animate()
                    .alpha(1)
                    .setDuration(animateDuration);

            allStepsListView.animate()
                    .alpha(0)
                    .setDuration(animateDuration)
                    .setListener(new AnimationUtils.EndAnimatorListener() {
                        @Override
                        public void afterEnd(Animator animation) {
                            allStepsListView.setVisibility(View.GONE);
                            stepRoot.setVisibility(View.VISIBLE);
                            // Cleared for the same reason as stepRoot's listener, so the next list
                            // fade-in does not end by hiding the list.
                            allStepsListView.animate().setListener(null);
                        }
                    });
        }
        // Rotates by 180 on every real toggle, so the arrow points the other way after each expand
        // or collapse.
        ivGuidesOpenIcon.animate()
                .rotationBy(180)
                .setDuration(animateDuration);
    }

    /**
     * Uses a fixed 500 ms; with helpsListHeightDp at 120, expanding resizes the list from height 0
     * to 120 and collapsing from 120 back to 0, alongside the alpha fade.
     */
    void showOrHideHelps(boolean isShowList) {
        if (isHelpsShowing == isShowList) return;

        isHelpsShowing = isShowList;
        // show or hide helps list with tips

        helpsList
        .animate()
        .alpha(isShowList ? 1 : 0)
        .setDuration(500);

        AnimationUtils.resizeWithAnimation(helpsList, helpsList.getMeasuredWidth(), helpsList.getMeasuredWidth(),
                isShowList ? 0 : helpsListHeightDp, isShowList ? helpsListHeightDp : 0, 500);

        ivHelpsOpenIcon
                .animate()
                .rotationBy(180)
                .setDuration(500);
    }

    /**
     * isFirst and isFinish come from the caller; guideRoot is re-centered, then title, label,
     * buttons and checker are refreshed for the given step.
     */
    void showGuidePosition(boolean isFirst, boolean isFinish, AssistanceModel.Guide guide) {
        setCenterMarginForGuideRoot();
        ivGuidesOpenIcon.setVisibility(View.VISIBLE);

        guideTitle.setText(guide.getTitle());
        guideStep.setText(guide.getLabel());

        // The label scrolls through ScrollingMovementMethod, so the offset from the previous step
        // is reset to show the new text from its top.
        guideStep.scrollTo(0,0);

        // show or hide Prev button
        btnPrev.setVisibility(isFirst ? View.GONE : View.VISIBLE);

        // set text in Next button
        btnNext.setText(isFinish ? context.getString(R.string.DONE) : context.getString(R.string.NEXT));

        // show and set check-icon
        stepChecker.setVisibility(View.VISIBLE);
        stepChecker.setBackground(context.getDrawable(guide.isChecked() ? R.drawable.guide_check : R.drawable.guide_uncheck));
        DrawableCompat.setTint(stepChecker.getDrawable(), ContextCompat.getColor(context, guide.isChecked() ? R.color.helps_checked_color : R.color.helps_unchecked_color));

        // recalculate one-step height after layout of the step block
        // + 5 - as compensation for label at the bottom
        View.OnLayoutChangeListener l = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                int t1 = guideTopBox.getMeasuredHeight();
                int t2 = stepRoot.getMeasuredHeight();
                oneStepHeightDp = CommonUtils.pxToDp(t1 + t2) + 5;
                stepRoot.removeOnLayoutChangeListener(this);
            }
        };
        // The listener removes itself after one callback, and requestLayout forces that pass so
        // oneStepHeightDp follows the new label height. Example: a 120 px top box and a 300 px
        // step block give pxToDp(420) + 5.
        stepRoot.addOnLayoutChangeListener(l);
        stepRoot.requestLayout();
    }

    /**
     * Resizes from the current height, all-steps if expanded or one-step otherwise, down to the
     * header height plus 10 dp; the checker and open icon hide and btnAllStepsComplete shows as
     * the fade starts.
     */
    void showAllStepsComplete() {
        int newHeight = CommonUtils.pxToDp(guideTopBox.getHeight()) + 10;
        int animateDuration =getGuideAnimationDuration();

        AnimationUtils.resizeWithAnimation(guideRoot, guideRoot.getMeasuredWidth(), guideRoot.getMeasuredWidth(),
                isGuidesShowing ? allStepsHeightDp : oneStepHeightDp, newHeight, animateDuration);
        stepRoot.animate()
            .alpha(0)
            .setDuration(animateDuration)
            .setListener(new AnimationUtils.AnimatorListener() {

                @Override
                public void beforeStart(Animator animation) {
                    stepChecker.setVisibility(View.GONE);
                    ivGuidesOpenIcon.setVisibility(View.GONE);

                    btnAllStepsComplete.setVisibility(View.VISIBLE);
                }

                @Override
                public void afterEnd(Animator animation) {
                    stepRoot.setVisibility(View.GONE);
                    allStepsListView.setVisibility(View.GONE);

                    // Marks the guide collapsed, so a later showOrHideGuides(false) returns early
                    // and showOrHideGuides(true) runs the expand path.
                    if (isGuidesShowing) {
                        isGuidesShowing = false;
                    }
                }
            });
    }

    /**
     * 25 ms per step with a floor of 300 ms: 8 steps give 200, raised to 300, and 20 steps give
     * 500.
     */
    private int getGuideAnimationDuration() {
        // Before init or before an adapter is set the duration is 0, so the guide animations
        // finish at once.
        if (allStepsListView == null || allStepsListView.getAdapter() == null)
            return 0;

        int animateDuration = 25 * allStepsListView.getAdapter().getCount();

        return (animateDuration > 300 ? animateDuration : 300);
    }

    void setHelpBoxEnabled(boolean value) {
        helpsRoot.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    void setGuideBoxEnabled(boolean value) {
        guideRoot.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * The list is made visible with its adapter before measuring so the first layout pass records
     * the fully expanded height.
     */
    void firstFillHelpBlock(String chatName, AssistanceHelpsAdapter adapter){
        helpsRoot.setVisibility(View.VISIBLE);
        helpTitle.setText(chatName);
        helpsList.setVisibility(View.VISIBLE);
        helpsList.setAdapter(adapter);
        measurementAndHide_Helps();
    }

    /**
     * guideRoot and stepRoot are made visible before measuring so the first layout pass sees the
     * expanded guide.
     */
    void firstFillGuideBlock(String chatName, AssistanceModel.Guide currentGuide, AssistanceGuideAdapter allGuidesAdapter){
        // set name of guides
        guideTitle.setText(chatName);
        guideRoot.setVisibility(View.VISIBLE);
        stepRoot.setVisibility(View.VISIBLE);

        // set state for check-box
        stepChecker.setVisibility(View.VISIBLE);
        setStepAsChecked(currentGuide.isChecked());
        guideStep.setText(currentGuide.getLabel());

        // set adapter of all-steps list
        allStepsListView.setAdapter(allGuidesAdapter);

        // hide Prev button on the first step
        btnPrev.setVisibility(View.GONE);

        // A guide with a single step shows DONE from the start instead of NEXT.
        btnNext.setText((allGuidesAdapter.getCount() == 1 ? context.getString(R.string.DONE) : context.getString(R.string.NEXT)));
        setCenterMarginForGuideRoot();
        measurementAndHide_Guide();
    }

    private void measurementAndHide_Helps() {
        helpsList.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Without this flag the measurement and the hide could run again if the
                        // callback fired before the listener was removed.
                        if (!isHelpsMeasured) {
                            isHelpsMeasured = true;
                            helpsList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            helpsListHeightDp = CommonUtils.pxToDp(helpsList.getMeasuredHeight());

                            //find bottom position of help-layout
                            Rect bounds = new Rect();
                            helpsRoot.getGlobalVisibleRect(bounds);
                            helpBottomX = bounds.bottom;
                            // Collapses right after measuring; this relies on isHelpsShowing still
                            // being true from its initial value.
                            showOrHideHelps(false);
                        }
                    }
                });
    }

    private void measurementAndHide_Guide() {
        guideRoot.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!isGuideMeasured) {
                            isGuideMeasured = true;
                            guideRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // The whole guideRoot height at this first layout becomes the expanded
                            // height; the one-step height is the top box plus the step block plus
                            // 5 dp.
                            allStepsHeightDp = CommonUtils.pxToDp(guideRoot.getMeasuredHeight());
                            int t1 = guideTopBox.getHeight();
                            int t2 = stepRoot.getHeight();
                            // + 5 - as compensation for label at the bottom
                            oneStepHeightDp = CommonUtils.pxToDp(t1 + t2) + 5;
                            //find top position of guide-layout
                            Rect bounds = new Rect();
                            guideRoot.getGlobalVisibleRect(bounds);
                            // Screen pixel coordinate of guideRoot's top edge, compared with
                            // helpBottomX in blockAreIntersected.
                            guideTopX = bounds.top;
                            showOrHideGuides(false);
                        }
                    }
                });
    }

    /**
     * Width fills the parent minus the side margins, and the top margin is half the smaller screen
     * side, so the position is the same in portrait and landscape.
     */
    private void setCenterMarginForGuideRoot() {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // choose the smaller. (landscape, portrait)
        int aSizeSmall = screenWidth >= screenHeight ? screenHeight : screenWidth;

        // margin relative screen
        int aMarginView = context.getResources().getDimensionPixelSize(R.dimen.guide_root_margin);

        // root-guide param
        RelativeLayout.LayoutParams rootArguides = (RelativeLayout.LayoutParams) guideRoot.getLayoutParams();
        // The cast requires guideRoot's parent to be a RelativeLayout; other layout params would
        // throw ClassCastException.
        rootArguides.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        rootArguides.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        // Example: on a 1080 x 2340 screen the smaller side is 1080, so the top margin is 540 px.
        rootArguides.setMargins(aMarginView, aSizeSmall / 2, aMarginView, 0);
        guideRoot.setLayoutParams(rootArguides);
    }

    public boolean isHelpsShowing() {
        return isHelpsShowing;
    }

    public boolean isGuidesShowing() {
        return isGuidesShowing;
    }

    /**
     * True when the helps bottom is at or below the guide top, both screen pixels from the
     * measurement passes; before either pass both are 0, giving true.
     */
    public boolean blockAreIntersected() {
        return helpBottomX >= guideTopX;
    }

    /**
     * Returns the root view's context, not the one passed to the constructor.
     */
    public Context getContext() {
        return activityRootView.getContext();
    }

    /**
     * The listener stays attached to the checker's animator; releaseCheckerAnimationListener
     * clears it so the stepChecker fades in showOrHideGuides do not call it again.
     */
    public void animateChecking(AnimationUtils.EndAnimatorListener afterAnimation){
        // hide begin
        stepChecker.setAlpha(0);
        // make show
        stepChecker.animate()
                .alpha(1)
                .setDuration(300L)
                .setListener(afterAnimation);
    }

    public void releaseCheckerAnimationListener() {
        stepChecker.animate().setListener(null);
    }
}
