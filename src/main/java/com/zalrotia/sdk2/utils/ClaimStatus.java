/*
 * Derives a workflow step for a ticket from its sliders-workflow setting, its assignment flags and
 * its arrival and inspection timestamps. getPictureTagByClaimDetail maps some of those steps to a
 * picture tag string by calling getStatusByClaimDetail, so tag results follow entirely from the
 * status rules.
 */
package com.zalrotia.sdk2.utils;

import restmodule.models.ticket.TicketDetailed;

public enum ClaimStatus {

    NONE,
    ACCEPT_ASSIGNMENT,
    WAIT_ASSIGNMENT,
    CONFIRM_ARRIVAL,
    INSPECTION_COMPLETE,
    INSPECTION_COMPLETED,
    ROOF_COMPLETE,
    ROOF_COMPLETE_EMPTY_TRADES,
    ROOF_COMPLETED,
    JOB_COMPLETED;

    /**
     * Checks run top to bottom and the first match wins. Example: isAssigned false, isAssignedToMe
     * true, arrival set and inspection null gives INSPECTION_COMPLETE. The same flags with
     * inspection also set give INSPECTION_COMPLETED.
     */
    public static ClaimStatus getStatusByClaimDetail(TicketDetailed claimDetail) {
        if (isSlidersWorkflowDisabled(claimDetail)) {
            return NONE;
        }

        // In arrival-only mode, the only result other than NONE is CONFIRM_ARRIVAL, for a ticket
        // assigned to the current user with no arrival confirmation.
        if (isSlidersModeOnlyArrival(claimDetail)) {
            if (claimDetail.isAssignedToMe() && claimDetail.getArrivalConfirmedAt() == null) {
                return CONFIRM_ARRIVAL;
            } else {
                return NONE;
            }
        }

        if (!claimDetail.isAssigned() && claimDetail.isAssignedToMe() && claimDetail.getArrivalConfirmedAt() != null && claimDetail.getInspectionCompletedAt() == null) {
            return INSPECTION_COMPLETE;
        }
        if (!claimDetail.isAssigned() && claimDetail.isAssignedToMe() && claimDetail.getArrivalConfirmedAt() != null && claimDetail.getInspectionCompletedAt() != null) {
            return INSPECTION_COMPLETED;
        }
        if (!claimDetail.isAssigned() && claimDetail.isAssignedToMe() && claimDetail.getArrivalConfirmedAt() == null) {
            return CONFIRM_ARRIVAL;
        }
        // An assigned ticket with no arrival timestamp returns WAIT_ASSIGNMENT whatever
        // isAssignedToMe says. So ACCEPT_ASSIGNMENT below is reached only once an arrival
        // timestamp is set.
        if (claimDetail.isAssigned() && claimDetail.getArrivalConfirmedAt() == null) {
            return WAIT_ASSIGNMENT;
        }
        if (claimDetail.isAssigned() && claimDetail.isAssignedToMe()) {
            return ACCEPT_ASSIGNMENT;
        }
        return NONE;
    }

    /**
     * A null claim is mapped to an empty workflow string, so it returns false instead of throwing.
     */
    public static boolean isSlidersModeOnlyArrival(TicketDetailed claimDetail) {
        String sliderWorkflow = claimDetail == null ? "" : claimDetail.getSlidersWorkflow();
        return "confirm_arrival_flow".equals(sliderWorkflow);
    }

    private static boolean isSlidersWorkflowDisabled(TicketDetailed claimDetail) {
        boolean disabledSlidersWorkflow = false;
        if (claimDetail != null) {
            disabledSlidersWorkflow = "disabled".equals(claimDetail.getSlidersWorkflow());
        }
        return disabledSlidersWorkflow;
    }

    public static String getPictureTagByClaimDetail(TicketDetailed claimDetail) {
        // In appraisals mode every status yields the empty string. Otherwise, statuses without a
        // tag yield null.
        if (SystemUtils.isAppraisals()) return "";
        if (getStatusByClaimDetail(claimDetail) == INSPECTION_COMPLETED) {
            return "#In Progress";
        }
        if (getStatusByClaimDetail(claimDetail) == ROOF_COMPLETE) {
            return "#In Progress";
        }
        if (getStatusByClaimDetail(claimDetail) == ROOF_COMPLETED) {
            return "#In Progress";
        }
        if (getStatusByClaimDetail(claimDetail) == ROOF_COMPLETE_EMPTY_TRADES) {
            return "#In Progress";
        }

        if (getStatusByClaimDetail(claimDetail) == JOB_COMPLETED) {
            return "#Job Completed";
        }
        return null;
    }
}
