/*
 * Drives an assistance panel made of a help block of messages and a step-by-step guide block, and
 * keeps the checked steps for each ticket. ON_CREATE initializes the view and wires the click
 * listeners. ON_RESUME loads the assistance data once, from the current ticket's stored details or
 * else from server settings, and fills both blocks. ON_STOP saves the uids of the checked steps.
 * currentGuidePosition is the shared cursor for next, skip, prev and the checker; its value can
 * equal the guide count, which means all steps are done.
 */
package com.zalrotia.sdk.helpers;

import android.animation.Animator;
import android.content.Context;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.activities.events.AssistanceEvent;
import com.zalrotia.sdk.adapters.AssistanceGuideAdapter;
import com.zalrotia.sdk.adapters.AssistanceHelpsAdapter;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.AnimationUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.AssistanceModel;
import restmodule.models.ticket.TicketDetailed;

public class AssistanceController implements LifecycleObserver, AssistanceGuideAdapter.Callback {

    private final AssistanceView view;
    /**
     * Becomes true only after a non-empty assistance list is loaded, so later resumes keep the
     * blocks already built.
     */
    private boolean isDataFilling;
    private AssistanceModel assistance;
    /**
     * Ranges from 0 to the guide count; the count itself means the cursor is past the last step.
     */
    private int currentGuidePosition = 0;
    /**
     * Uids of checked guide steps for the current ticket; loaded in the constructor, changed by
     * setStepAsChecked and saved on ON_STOP.
     */
    private final List<String> storedCheckList;
    /**
     * Built in fillValues only when guides exist; setStepAsChecked calls it directly, so checking
     * must happen after that.
     */
    private AssistanceGuideAdapter allStepsAdapter;

    public AssistanceController(View view) {
        this.view = new AssistanceView(view.getContext(), view);
        Context context = this.view.getContext();
        storedCheckList = AssistanceModel.getStoredCheckList(context,
                CommonSingleton.getInstance().getCurrentTicketId());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void onCreate() {
        view.init();
        setListeners();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop() {
        AssistanceModel.storeCheckList(view.getContext(), storedCheckList,
                CommonSingleton.getInstance().getCurrentTicketId());
    }

    @Override
    public void onAdapterItemClicked(int position) {
        showGuidePosition(position);
        showOrHideGuides(false);
    }

    @Override
    public void onAdapterCheckboxClicked(int position) {
        setStepAsChecked(position);
    }

    public void onPitchGaugeEvent(boolean isClaimSubmittedEvent) {
        // Both blocks are disabled once the claim is submitted or while no data is loaded;
        // otherwise each block is enabled only if it has content.
        boolean helpsState = !isClaimSubmittedEvent && assistance != null
                && helpsMayBeEnabled(assistance.getHelp());
        boolean guidesState = !isClaimSubmittedEvent && assistance != null
                && guidesMayBeEnabled(assistance.getGuideList());
        view.setHelpBoxEnabled(helpsState);
        view.setGuideBoxEnabled(guidesState);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume() {
        if (!isDataFilling) {
            fillValues();
        }
    }


    private void fillValues() {
        long ticketId = CommonSingleton.getInstance().getCurrentTicketId();
        Claims claim = Claims.getClaimById(ticketId);
        // Tries the id as a long first, then as an int when that finds no claim.
        if (claim == null) claim = Claims.getClaimById((int) ticketId);
        TicketDetailed ticketDetailed = ClaimDetails.fromLocal(claim.getTicketId());

        List<AssistanceModel> assistanceModelList;

        if (ticketDetailed != null) {
            assistanceModelList = ticketDetailed.getAssistanceModelList();
        } else {
            assistanceModelList = null;
        }

        // Uses server settings when the ticket has no stored details or no assistance list of its
        // own.
        if (assistanceModelList == null) {
            assistanceModelList = CommonSingleton.getInstance().getServerSetting().getAssistanceModelList();
        }

        if (assistanceModelList != null && !assistanceModelList.isEmpty()) {
            // TODO: What if there is more than one AssistanceModel?
            assistance = assistanceModelList.get(0);
            AssistanceModel.Help help = this.assistance.getHelp();
            if (helpsMayBeEnabled(help)) {
                String title = help.getTitle() == null ? "Help" : help.getTitle();
                AssistanceHelpsAdapter adapter = new AssistanceHelpsAdapter(help.getMessages());
                view.firstFillHelpBlock(title, adapter);
            } else {
                view.setHelpBoxEnabled(false);
            }

            List<AssistanceModel.Guide> guides = assistance.getGuideList();
            if (guidesMayBeEnabled(guides)) {
                // Stored checks are applied before the adapter is built, so restored steps show as
                // checked.
                updateCheckStates(guides, storedCheckList);
                String title = guides.get(0).getTitle();
                AssistanceModel.Guide mainGuide = guides.get(0);
                allStepsAdapter = new AssistanceGuideAdapter(assistance.getGuideList(), this);
                view.firstFillGuideBlock(title, mainGuide, allStepsAdapter);
            } else {
                view.setGuideBoxEnabled(false);
            }

            // Not reached for an empty or missing list, so the next resume tries again.
            isDataFilling = true;
        }
    }

    private void updateCheckStates(List<AssistanceModel.Guide> guides,
                                   List<String> guideStoredCheckList) {
        for (AssistanceModel.Guide guide : guides) {
            String uid = guide.getUid();
            if (guideStoredCheckList.contains(uid)) {
                guide.setChecked(true);
            }
        }
    }

    void setListeners() {
        View.OnClickListener helpTitleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean isGuidesShowing = view.isGuidesShowing();
                boolean isHelpsShowing = view.isHelpsShowing();
                // When the guide box is open over an intersecting help block, it is closed first;
                // with 3 guides, position 1 hides the guides, while position 2 (the last step)
                // shows the completion view.
                if (isGuidesShowing && !isHelpsShowing && view.blockAreIntersected()) {
                    if (assistance.getGuideList() != null) {
                        if (currentGuidePosition < assistance.getGuideList().size() - 1) {
                            showOrHideGuides(false);
                        } else {
                            //click help title when guide box on top
                            showAllStepsComplete();
                        }
                    }
                }
                showOrHideHelps(!isHelpsShowing);
            }
        };
        view.setHelpTitleListener(helpTitleListener);

        View.OnClickListener nextListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor is already past the last step, so there is nothing to advance.
                if (currentGuidePosition >= assistance.getGuideList().size()) {
                    return;
                }

                boolean isMainGuideChecked =
                        assistance.getGuideList().get(currentGuidePosition).isChecked();
                // A step that is already checked advances at once; an unchecked step is checked
                // first and advances only after the check animation ends.
                if (isMainGuideChecked) {
                    currentGuidePosition++;
                    showNextStepIfNotLast();
                } else {
                    setStepAsChecked(currentGuidePosition);
                    view.animateChecking(new AnimationUtils.EndAnimatorListener() {
                        @Override
                        public void afterEnd(Animator animation) {
                            currentGuidePosition++;
                            showNextStepIfNotLast();
                            view.releaseCheckerAnimationListener();
                        }
                    });
                }
            }
        };
        view.setNextListener(nextListener);
        View.OnClickListener skipListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip advances without checking; reaching the guide count shows the completion
                // view.
                currentGuidePosition++;
                showNextStepIfNotLast();
            }
        };
        view.setSkipListener(skipListener);
        View.OnClickListener prevListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg) {
                // Stays at 0 on the first step; from the completed state (cursor equal to the
                // count) it goes back to the last step.
                if (currentGuidePosition > 0) {
                    currentGuidePosition--;
                }
                showGuidePosition(currentGuidePosition);
            }
        };
        view.setPrevListener(prevListener);
        View.OnClickListener stepCheckerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = currentGuidePosition;
                setStepAsChecked(position);
            }
        };
        view.setStepCheckerListener(stepCheckerListener);
        View.OnClickListener guideTitleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isGuidesShowing = view.isGuidesShowing();
                boolean isHelpsShowing = view.isHelpsShowing();
                // Overlapping helps are closed before the guide block is toggled.
                if (!isGuidesShowing && isHelpsShowing && view.blockAreIntersected()) {
                    showOrHideHelps(false);
                }
                // After the last step, tapping the closed guide title shows the completion view
                // instead of the steps.
                if (currentGuidePosition >= assistance.getGuideList().size()
                        && !isGuidesShowing) {
                    showAllStepsComplete();
                } else {
                    showOrHideGuides(!isGuidesShowing);
                }
            }
        };
        view.setGuideTitleListener(guideTitleListener);
    }

    private void showNextStepIfNotLast() {
        // With 4 guides, positions 0 to 3 show a step and position 4 shows completion.
        if (currentGuidePosition < assistance.getGuideList().size()) {
            showGuidePosition(currentGuidePosition);
        } else {
            showAllStepsComplete();
        }
    }

    private void setStepAsChecked(int position) {
        AssistanceModel.Guide guide = assistance.getGuideList().get(position);
        // Toggles the step: a checked step becomes unchecked and its uid is removed from the
        // stored list.
        boolean isChecked = !guide.isChecked();
        if (isChecked) {
            storedCheckList.add(guide.getUid());
        } else {
            storedCheckList.remove(guide.getUid());
        }
        guide.setChecked(isChecked);
        view.setStepAsChecked(isChecked);
        AssistanceModel.updateStoredModel(assistance);
        allStepsAdapter.notifyDataSetChanged();
    }

    void showOrHideGuides(boolean isGuidesShowing) {
        if (isGuidesShowing) {
            if (allStepsAdapter != null) {
                allStepsAdapter.update(assistance.getGuideList());
            }
        } else {
            // Hiding the list returns to the single-step view at the current cursor.
            showGuidePosition(currentGuidePosition);
        }
        view.showOrHideGuides(isGuidesShowing);
    }

    void showOrHideHelps(boolean howOrHidden) {
        // Posts the new visibility on the EventBus under the HELPS tag before changing the view.
        EventBus.getDefault().post(new AssistanceEvent("HELPS", howOrHidden));
        view.showOrHideHelps(howOrHidden);
    }

    void showAllStepsComplete() {
        view.showAllStepsComplete();
    }

    void showGuidePosition(int position) {
        if (assistance == null || assistance.getGuideList() == null) return;
        // The cursor keeps the requested value even when it is out of range, while the display
        // falls back to step 0; for example, position 5 with 3 guides stores 5 but shows the first
        // step.
        currentGuidePosition = position;
        List<AssistanceModel.Guide> guideList = assistance.getGuideList();
        if (position < 0 || position >= guideList.size()) {
            position = 0;
        }
        AssistanceModel.Guide guide = guideList.get(position);
        // The flags mark the first and the last step; with 3 guides, position 2 gives false and
        // true.
        view.showGuidePosition(position == 0,
                position >= guideList.size() - 1,
                guide);
    }

    private boolean helpsMayBeEnabled(AssistanceModel.Help help) {
        return help != null && help.getMessages() != null && help.getMessages().size() > 0;
    }

    private boolean guidesMayBeEnabled(List<AssistanceModel.Guide> guide) {
        return guide != null && guide.size() > 0;
    }

    public boolean isHelpsShowing() {
        return view.isHelpsShowing();
    }
}
