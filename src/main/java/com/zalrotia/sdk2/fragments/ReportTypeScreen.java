/*
 * Lets the user pick a report type from a drop-down and answer that type's questionnaire.
 * onCreateView sorts the presenter's types by priority and rebuilds the shared name list and
 * name-to-type map. onResume binds the drop-down and, when the previously selected type still
 * exists, restores it with the presenter's existing answers adapter. Picking an item stores
 * selectedTypeName and builds a new ReportAnswersAdapter for that type's units. getAnswers and
 * isRequiredFieldError read that adapter for the caller, and the second one also marks missing
 * required answers and scrolls to the first one.
 */
package com.zalrotia.sdk2.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.activities.event.ReportAdapterTouchEvent;
import com.zalrotia.sdk2.adapters.ReportAnswersAdapter;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.ticket.report.ReportModel;
import restmodule.net.wrappers.ReportWrapper;

public class ReportTypeScreen extends Fragment {

    private static final String TAG = "ReportTypeScreen";

    private ReportPresenter presenter = ReportPresenter.getInstance();


    private AutoCompleteTextView autoCompleteTextView;
    private RecyclerView recyclerView;
    private TextView tvHint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_type_screen, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        View rootViewTypeScreen = rootView.findViewById(R.id.rootViewTypeScreen);
        tvHint = rootView.findViewById(R.id.tvHint);
        tvHint.setVisibility(View.VISIBLE);

        autoCompleteTextView = (AutoCompleteTextView) rootView.findViewById(R.id.autoCompleteTextView);
        autoCompleteTextView.setDropDownBackgroundDrawable(null);

        // Both collections are rebuilt on every view creation and stay empty when no settings or
        // type list exist.
        presenter.typesHashMap = new HashMap<>();
        presenter.typesNamesList = new ArrayList<>();
        if (null != presenter.reportSettings && null != presenter.reportSettings.getTypeList()) {

            // Sorts by ascending priority, for example priority 3 against 1 gives 2, so the type
            // with priority 1 comes first. The presenter's own list is sorted in place. With
            // duplicate names the list keeps both entries and the map keeps the later type.
            Comparator<ReportModel.Questionary.Type> compareById = (report1, report2) -> report1.priority - report2.priority;
            Collections.sort(presenter.reportSettings.getTypeList(), compareById);
            for (ReportModel.Questionary.Type type : presenter.reportSettings.getTypeList()) {
                presenter.typesNamesList.add(type.typeName);
                presenter.typesHashMap.put(type.typeName, type);
            }
        }

        rootViewTypeScreen.setOnTouchListener((v, event) -> {
            // Returns false so the touch is not consumed and still reaches the views below.
            EventBus.getDefault().post(new ReportAdapterTouchEvent());
            return false;
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(new EventReportUpdate());
        // Rebuilt on every resume with the current context, which also restores the saved
        // selection.
        makeDropdownAdapter(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void makeDropdownAdapter(Context context) {

        if(presenter == null || presenter.typesNamesList == null) return;

        final List<String> typeNames = presenter.typesNamesList;
        // The selection is restored only if that name is still offered; otherwise the field stays
        // empty.
        String activeType = typeNames.contains(presenter.selectedTypeName) ? presenter.selectedTypeName : null;
        String[] typeNamesArray = typeNames.toArray(new String[typeNames.size()]);
        ArrayAdapter<String> itemsAdapter =
                new ArrayAdapter<>(context, R.layout.item_reports_dropdown_menu, R.id.tvTitle, typeNamesArray);

        if (activeType != null) {
            for (int i = 0; i < presenter.typesNamesList.size(); i++) {
                if (presenter.typesNamesList.get(i).equals(activeType)) {
                    autoCompleteTextView.setText("", true);
                    // Setting the text with filter false keeps the drop-down from opening when the
                    // saved selection is restored.
                    autoCompleteTextView.setText(activeType, false);
                    presenter.selectedTypeName = presenter.typesNamesList.get(i);
                    recyclerView.setVisibility(View.VISIBLE);
                    tvHint.setVisibility(View.GONE);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    // Reuses the presenter's existing answers adapter, so answers entered before
                    // the view was recreated remain.
                    recyclerView.setAdapter(presenter.answersAdapter);
                }
            }
        }
        autoCompleteTextView.setAdapter(itemsAdapter);
        autoCompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
            tvHint.setVisibility(View.GONE);
            presenter.selectedTypeName = (String) parent.getItemAtPosition(position);
            // The units are looked up for the name just stored in selectedTypeName, so these two
            // steps must stay in this order.
            List<ReportModel.Questionary.QuestionnaireUnit> units = presenter.getUnitsByTypeName();
            makeQuestionAdapter(units);
        });

    }

    private void makeQuestionAdapter(List<ReportModel.Questionary.QuestionnaireUnit> questions) {
        // An unknown type produces no units, which hides the list and keeps the old adapter on the
        // presenter.
        if (questions == null) {
            recyclerView.setVisibility(View.GONE);
            return;
        }
        // Replaces the previous adapter, so switching types drops whatever the old adapter held.
        presenter.answersAdapter = new ReportAnswersAdapter(questions, optionActivatedListener(), textFieldFocusListener());
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(presenter.answersAdapter);
    }

    private ReportAnswersAdapter.OnTextFieldFocusListener textFieldFocusListener() {
        // Uses the same debounced scroll as the title screen: after 500 ms, if the focused field's
        // bottom (top plus height) is below the list's visible bottom, the list scrolls by the
        // difference.
        return (editText, hasFocus, position) -> {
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
        };
    }

    private final Rect rectRecyclerView = new Rect();
    private final Rect rectEditText = new Rect();
    private final Handler editTextHandler = new Handler();

    private ReportAnswersAdapter.OnOptionActivated optionActivatedListener() {
        return new ReportAnswersAdapter.OnOptionActivated() {
            @Override
            public void onUnitOptionActivated(int index, boolean definiteIndex) {
                // Scrolls to the top and then to the activated unit, and then redraws every row.
                recyclerView.scrollToPosition(0);
                recyclerView.scrollToPosition(index);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns null until a type is selected and its adapter exists. The cast requires the adapter
     * to return an ArrayList.
     */
    public ArrayList<ReportWrapper.ReportAnswers> getAnswers() {
        if (presenter.selectedTypeName == null || presenter.answersAdapter == null) { return null; }
        return (ArrayList<ReportWrapper.ReportAnswers>) presenter.answersAdapter.getAnswers();
    }

    /**
     * Requires presenter.answersAdapter to be set. A first pass collects the ids of options
     * selected in question units, and a second pass checks required units, skipping child units
     * when none of their parent options is among those ids.
     */
    public boolean isRequiredFieldError() {
        boolean hasRequiredError = false;
        int positionToScroll = -1;
        Map<Integer, Boolean> error = new HashMap<Integer, Boolean>();
        final List<ReportModel.Questionary.QuestionnaireUnit> questionsWithAnswers = presenter.answersAdapter.getQuestionsWithAnswers();

        List<Integer> checked = new ArrayList<>();
        for(ReportModel.Questionary.QuestionnaireUnit u : questionsWithAnswers) {
            if(u.isQuestion() && u.hasSelectedOption()) {
                for(ReportModel.Options o : u.options) {
                    if (o.isSelected) {
                        checked.add(o.optionId);
                    }
                }
            }
        }

        for (ReportModel.Questionary.QuestionnaireUnit unit : questionsWithAnswers) {
            if (!unit.isRequired) {
                continue;
            }
            if (unit.isChild()) {
                boolean isParentHasAnswer = false;
                for (Integer id : unit.parentOptionsIds) {
                    if(checked.contains(id.intValue())) {
                        isParentHasAnswer = true;
                    }
                }
                if (!isParentHasAnswer) {
                    continue;
                }
            }
            // The answer text is trimmed, so whitespace-only text counts as empty.
            String unitValue = unit.answer != null && unit.answer.content != null ? unit.answer.content.trim() : "";
            if (unit.isText() && TextUtils.isEmpty(unitValue)) {
                error.put(unit.unitId, Boolean.valueOf(true));
                hasRequiredError = true;
            }

            // For example, if option A and an empty "other" are both selected, the unit is invalid
            // when "other" comes after A in the sorted order and valid when it comes before A.
            if (unit.isCheckbox() || unit.isDropdown()) {
                boolean valid = false;
                for (ReportModel.Options opt : unit.getOptionsSortedWithOther()) {
                    if(!opt.isSelected) { continue; }
                    if (!opt.isOther) { valid = true; }
                    if (opt.isOther && !TextUtils.isEmpty(unitValue)) { valid = true; }
                    // a selected "other" option without text resets validity; later options are still checked
                    if (opt.isOther && TextUtils.isEmpty(unitValue)) {
                        valid = false;
                    }
                }
                if (!valid) {
                    error.put(unit.unitId, Boolean.valueOf(true));
                    hasRequiredError = true;
                }
            }

            // hasRequiredError stays true once set, so this records only the first failing unit's
            // position.
            if (hasRequiredError && positionToScroll == -1) {
                positionToScroll = presenter.answersAdapter.getUnitPosition(unit);
            }
        }

        // Replaces the adapter's error marks on every call; an empty map clears the marks from
        // earlier checks.
        presenter.answersAdapter.setUnitsWithError(error);
        if (hasRequiredError && positionToScroll != -1) {
            recyclerView.smoothScrollToPosition(positionToScroll);
        }

        return hasRequiredError;
    }
}
