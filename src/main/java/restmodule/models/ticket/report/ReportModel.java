/*
 * Holds the JSON-mapped shapes of a ticket report: a generated result with its download link, the
 * report settings, and a questionnaire of typed units whose options the user can select. Settings
 * adjusts some raw values on read, shrinking logo dimensions and prefixing the logo path with the
 * REST endpoint. Each QuestionnaireUnit works out its kind from questionType and its options, and
 * tracks selection through the isSelected flags of its Options. Its visibility is computed in
 * updateShowing from a caller-built map of activated options keyed by option id. Stored answer
 * text can be stripped of option names for display.
 */
package restmodule.models.ticket.report;

import android.text.TextUtils;

import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import restmodule.models.BaseModel;
import restmodule.net.Rest;
import restmodule.net.wrappers.ReportWrapper;

public class ReportModel extends BaseModel {

    /**
     * Server reply for one generated report; content carries its type and the download link with
     * its readiness flag.
     */
    public static class ReportResult {
        @SerializedName(value = "id")
        public int resultId;

        @SerializedName(value = "status")
        public String status;

        @SerializedName(value = "content")
        public ResultContent content;
    }

    public static class ResultContent {

        @SerializedName(value = "content_type")
        public String contentType;

        @SerializedName(value = "download")
        public Download download;

        @SerializedName(value = "id")
        public int contentId;
    }

    public static class Download {

        @SerializedName(value = "url")
        public String url;

        @SerializedName(value = "ready")
        public boolean isReady;
    }

    /**
     * Report configuration mapped to and from JSON; the fields are private and reachable only
     * through the accessors below, several of which transform the stored value instead of
     * returning it as is.
     */
    @SuppressWarnings("unused")
    public static class Settings {
        @SerializedName(value = "custom_report_format")
        private String customReportFormat;

        @SerializedName(value = "ticket_report_types")
        private List<Questionary.Type> typeList;

        @SerializedName(value = "custom_report_mode")
        private String customReportMode;

        @SerializedName(value = "photos_order")
        private List<String> photosOrder;

        @SerializedName(value = "photos_sorting_type")
        private String photosSortingType;

        @SerializedName(value = "pdf_end_message")
        private String pdfEndMessage;

        @SerializedName(value = "id")
        private int settingId;

        @SerializedName(value = "enabled")
        private boolean isReportEnabled;

        @SerializedName(value = "tenant_details")
        private boolean isTenantDetailsEnabled;

        @SerializedName(value = "report_logo")
        private String reportLogoUrl;

        @SerializedName(value = "logo_size_width")
        private int logoWidth;

        @SerializedName(value = "logo_size_height")
        private int logoHeight;

        public void setSettingId(int settingId) {
            this.settingId = settingId;
        }

        public void setReportEnabled(boolean isReportEnabled) {
            this.isReportEnabled = isReportEnabled;
        }

        public void setPhotosSortingType(String photosSortingType) {
            this.photosSortingType = photosSortingType;
        }

        public void setPhotosOrder(List<String> photosOrder) {
            this.photosOrder = photosOrder;
        }

        public void setTypeList(List<Questionary.Type> typeList) {
            this.typeList = typeList;
        }

        public void setPdfEndMessage(String pdfEndMessage) {
            this.pdfEndMessage = pdfEndMessage;
        }

        public void setCustomReportFormat(String customReportFormat) {
            this.customReportFormat = customReportFormat;
        }

        public void setCustomReportMode(String customReportMode) {
            this.customReportMode = customReportMode;
        }

        public void setTenantDetailsEnabled(boolean isTenantDetailsEnabled) {
            this.isTenantDetailsEnabled = isTenantDetailsEnabled;
        }

        public void setReportLogoUrl(String reportLogoUrl) {
            this.reportLogoUrl = reportLogoUrl;
        }

        public void setLogoWidth(int logoWidth) {
            this.logoWidth = logoWidth;
        }

        public void setLogoHeight(int logoHeight) {
            this.logoHeight = logoHeight;
        }

        public int getSettingId() {
            return settingId;
        }

        public boolean isReportEnabled() {
            return isReportEnabled;
        }

        public String getPhotosSortingType() {
            return photosSortingType;
        }

        public List<String> getPhotosOrder() {
            return photosOrder;
        }

        public List<Questionary.Type> getTypeList() {
            return typeList;
        }

        public String getPdfEndMessage() {
            return pdfEndMessage;
        }

        public String getCustomReportFormat() {
            return customReportFormat;
        }

        public String getCustomReportMode() {
            return customReportMode;
        }

        public boolean isTenantDetailsEnabled() {
            return isTenantDetailsEnabled;
        }

        /**
         * Returns 0 for a missing or non-positive width. Otherwise it clamps the raw value to
         * 24..120 and then keeps 70 percent, rounded up. For example, 10 becomes 24 and then
         * ceil(16.8) = 17, 50 gives 35, and 300 becomes 120 and then 84, so any positive input
         * yields 17 to 84.
         */
        public int getLogoWidth() {
            int size = logoWidth;
            if (size <= 0) {
                return 0;
            }
            final int bigLogoDefaultSize = 120;
            final int smallLogoDefaultSize = 24;
            if (size <= smallLogoDefaultSize) {
                size = smallLogoDefaultSize;
            } else if (size >= bigLogoDefaultSize) {
                size = bigLogoDefaultSize;
            }
            return (int) Math.ceil(size - (size / 100f * 30f));
        }

        /**
         * Same clamp-and-shrink rule as getLogoWidth, applied to logoHeight; a height of 100 gives
         * 70.
         */
        public int getLogoHeight() {
            int size = logoHeight;
            if (size <= 0) {
                return 0;
            }
            final int bigLogoDefaultSize = 120;
            final int smallLogoDefaultSize = 24;
            if (size <= smallLogoDefaultSize) {
                size = smallLogoDefaultSize;
            } else if (size >= bigLogoDefaultSize) {
                size = bigLogoDefaultSize;
            }
            return (int) Math.ceil(size - (size / 100f * 30f));
        }

        /**
         * Objects.equal is null-safe, so this check and the two below return false while the
         * compared field is unset.
         */
        public boolean isSortingDisabled() {
            return Objects.equal("disabled", photosSortingType);
        }

        public boolean isPdfReportFormatEnabled() {
            return Objects.equal("pdf", customReportFormat);
        }

        public boolean isOfflineModeEnabled() {
            return Objects.equal("real-time", customReportMode);
        }

        /**
         * A null or empty path is returned unchanged, without the endpoint. Any other value is
         * treated as a path under the API, so "/logo.png" becomes the endpoint followed by
         * "/api/logo.png".
         */
        public String getReportLogoUrl() {
            return TextUtils.isEmpty(reportLogoUrl) ? reportLogoUrl : Rest.getEndPoint() + "/api" + reportLogoUrl;
        }
    }

    public static class Questionary {
        /**
         * One report type together with the questionnaire units that belong to it.
         */
        public static class Type {
            @SerializedName(value = "id")
            public int typeId;

            @SerializedName(value = "name")
            public String typeName;

            @SerializedName(value = "priority")
            public int priority;

            @SerializedName(value = "questionnaire_units")
            public List<QuestionnaireUnit> units;
        }

        /**
         * A single heading or question. Its kind comes from unitType, its input style from
         * questionType plus whether options exist, and its typed text from answer.
         */
        public static class QuestionnaireUnit {
            @SerializedName(value = "id")
            public int unitId;

            @SerializedName(value = "type")
            public String unitType;

            @SerializedName(value = "question_type")
            public String questionType;

            @SerializedName(value = "name")
            public String unitName;

            @SerializedName(value = "required")
            public boolean isRequired;

            @SerializedName(value = "answer")
            public ReportWrapper.ReportAnswers answer;

            @SerializedName(value = "options")
            public List<Options> options;

            @SerializedName(value = "priority")
            public int priority;

            /**
             * Carries no JSON name annotation; updateShowing sets it, and until then it keeps its
             * default of false.
             */
            private boolean isShowing;
            /**
             * Ids of options, looked up in the activated-options map, that make this unit a child;
             * a non-empty list means it is shown only while one of them is selected.
             */
            @SerializedName(value = "parent_options_ids")
            public List<Integer> parentOptionsIds;

            public void setIsShowing(boolean showing) {
                isShowing = showing;
            }

            public boolean isShowing() {
                return isShowing;
            }

            /**
             * A null list and an empty list both mean the unit has no parents.
             */
            public boolean isChild() {
                return parentOptionsIds != null && parentOptionsIds.size() > 0;
            }

            /**
             * A Dropdown or Checkbox questionType only counts when at least one option exists.
             */
            public boolean isDropdown() {
                return isOptionsExist() && Objects.equal("Dropdown", questionType);
            }

            public boolean isCheckbox() {
                return isOptionsExist() && Objects.equal("Checkbox", questionType);
            }

            /**
             * Text is also the fallback. A unit whose questionType is Dropdown but whose option
             * list is null or empty is neither a dropdown nor a checkbox, so it is treated as
             * text, and so is any unknown or null questionType.
             */
            public boolean isText() {
                return Objects.equal("Text", questionType) || (!isCheckbox() && !isDropdown());
            }

            public boolean isQuestion() {
                return Objects.equal("Question", unitType);
            }

            public boolean isHeading() {
                return Objects.equal("Heading", unitType);
            }

            public boolean isOptionsExist() {
                return options != null && options.size() > 0;
            }

            /**
             * Returns option names in list order, dropping null or empty names, so the array can
             * be shorter than options; there is an empty array when no options exist.
             */
            public String[] getOptionsAsString() {
                List<String> optionsAsStrings = new ArrayList<>();

                if (isOptionsExist()) {
                    for (Options option : options) {
                        String optionName = option.optionName;

                        if (!TextUtils.isEmpty(optionName)) {
                            optionsAsStrings.add(optionName);
                        }
                    }
                }

                return optionsAsStrings.toArray(new String[optionsAsStrings.size()]);
            }

            /**
             * True only if some option is both selected and flagged as other; false without
             * options.
             */
            public boolean hasSelectedOtherOption() {
                if (!isOptionsExist()) {
                    return false;
                }

                for (Options option : options) {
                    boolean hasSelectedOtherOption = option.isSelected && option.isOther;

                    if (hasSelectedOtherOption) {
                        return true;
                    }
                }

                return false;
            }

            public boolean hasSelectedOption() {
                if (!isOptionsExist()) {
                    return false;
                }

                for (Options option : options) {
                    if (option.isSelected) {
                        return true;
                    }
                }

                return false;
            }

            /**
             * Clears isSelected on every option in place; does nothing when there are no options.
             */
            public void dismissAllSelectedOptions() {
                if (isOptionsExist()) {
                    for (Options option : options) {
                        option.isSelected = false;
                    }
                }
            }

            /**
             * Returns the earliest selected option in list order, or null when none is selected or
             * no options exist.
             */
            public Options getFirstSelectedOption() {
                if (!isOptionsExist()) {
                    return null;
                }

                for (Options option : options) {
                    if (option.isSelected) {
                        return option;
                    }
                }

                return null;
            }

            /**
             * Drops only the answer text; the answer object itself and the option selections stay.
             */
            public void clearContent() {
                if (answer != null) {
                    answer.content = null;
                }
            }

            /**
             * Builds a new list with all non-other options first and the other options last, each
             * group keeping its original order; for example, A, Other, B gives A, B, Other. The
             * options list itself is not reordered.
             */
            public List<Options> getOptionsSortedWithOther() {
                List<Options> sortedOptions = new ArrayList<>();

                if (!isOptionsExist()) {
                    return sortedOptions;
                }

                for (Options option : options) {
                    boolean isNotOther = !option.isOther;

                    if (isNotOther) {
                        sortedOptions.add(option);
                    }
                }
                for (Options option : options) {
                    if (option.isOther) {
                        sortedOptions.add(option);
                    }
                }

                return sortedOptions;
            }

            /**
             * Expects answer to be non-null. Removes every occurrence of each option name, then
             * every ';' and ':', then leading spaces. With options Yes and Other, "Yes; Other:
             * broken pipe" becomes "; : broken pipe", then " : broken pipe", then "  broken pipe",
             * and finally "broken pipe". Names are matched as substrings, so a name that also
             * appears inside the typed text is removed there too.
             */
            public String getAnswerContentWithoutOptionsText() {
                if (TextUtils.isEmpty(answer.content)) {
                    return answer.content;
                } else {
                    if (!isOptionsExist()) {
                        return answer.content;
                    } else {
                        String resultContent = answer.content;

                        for (Options option : options) {
                            String optionName = option.optionName;
                            // An option with a null or empty name is skipped, because
                            // contains(null) would throw.
                            boolean contentContainsOptionName = !TextUtils.isEmpty(optionName)
                                    && resultContent.contains(optionName);

                            if (contentContainsOptionName) {
                                resultContent = resultContent.replace(optionName, "");
                            }
                        }

                        boolean contentContainsEndingSymbols = resultContent.contains(";");
                        if (contentContainsEndingSymbols) {
                            while (resultContent.contains(";")) {
                                resultContent = resultContent.replace(";", "");
                            }
                        }

                        boolean contentContainsPunctuation = resultContent.contains(":");
                        if (contentContainsPunctuation) {
                            while (resultContent.contains(":")) {
                                resultContent = resultContent.replace(":", "");
                            }
                        }

                        // Only leading spaces are stripped; inner and trailing spaces, such as a
                        // double space left where a name was removed mid-text, remain.
                        boolean contentStartsWithSpace = resultContent.startsWith(" ");
                        if (contentStartsWithSpace) {
                            while (resultContent.startsWith(" ")) {
                                resultContent = resultContent.replaceFirst(" ", "");
                            }
                        }

                        return resultContent;
                    }
                }
            }

            /**
             * Returns true when there is nothing to check: a null or empty map, or a unit without
             * parents. Otherwise each parent id is looked up in the map, and one selected match is
             * enough; ids missing from the map or mapped to unselected options count as inactive.
             */
            public boolean isAnyParentOptionActivated(Map<Integer, ReportModel.Options> activatedOptionsMap) {
                if (activatedOptionsMap == null || activatedOptionsMap.size() == 0 || !isChild()) {
                    return true;
                }
                for (Integer integer : parentOptionsIds) {
                    final ReportModel.Options option = activatedOptionsMap.get(integer);
                    if (option != null && option.isSelected) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * Recomputes isShowing: top-level units always show, and child units follow their
             * parents' selection. The Integer.MAX_VALUE check runs last, so it overrides both and
             * hides any unit with that id.
             */
            public void updateShowing(Map<Integer, ReportModel.Options> mapActivatedOptions) {
                if (isChild()) {
                    setIsShowing(isAnyParentOptionActivated(mapActivatedOptions));
                } else {
                    setIsShowing(true);
                }

                final int MAX_VALUE_INT = Integer.MAX_VALUE;
                if (unitId == MAX_VALUE_INT) {
                    setIsShowing(false);
                }
            }

        }
    }

    /**
     * One selectable option. isSelected carries no JSON name annotation; it is cleared by
     * dismissAllSelectedOptions and read by the unit's selection checks. isOther marks the options
     * that getOptionsSortedWithOther moves to the end.
     */
    public static class Options {
        @SerializedName(value = "id")
        public int optionId;

        public boolean isSelected;

        @SerializedName(value = "name")
        public String optionName;

        @SerializedName(value = "other")
        public boolean isOther;

    }
}
