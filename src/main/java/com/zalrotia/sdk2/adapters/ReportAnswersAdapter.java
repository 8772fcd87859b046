/*
 * Renders a report questionnaire as one scrolling list of headings, text questions, checkbox lists
 * and dropdowns, and collects the answers. The constructor sorts units by priority, gives each
 * question an empty answer and indexes all options by id in options. Binding passes that map to
 * updateShowing, so child questions show only while a parent option is selected, and hidden
 * children are cleared. Edits flow back into each unit's answer through the holder's text watcher
 * and the option callbacks; these also clear entries in unitsWithError and rebind the whole list.
 * prepareAnswersForServer later reads the same units to build the answers to send.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.ReportAdapterTouchEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.ticket.report.ReportModel;
import restmodule.net.wrappers.ReportWrapper;

public class ReportAnswersAdapter extends RecyclerView.Adapter<ReportAnswersAdapter.ViewHolder> {

    private static final String TAG = "ReportAnswersAdapter";

    /**
     * Sorted by priority, and after construction it ends with a heading row whose id and priority
     * are Integer.MAX_VALUE. This is the caller's own list, so the sort and the extra row are
     * visible to the caller.
     */
    private final List<ReportModel.Questionary.QuestionnaireUnit> units;

    /**
     * Holds every question option by optionId and is filled once in the constructor; a later
     * option with the same id replaces the earlier one. Binding and getOnlyVisibleUnits pass it to
     * updateShowing.
     */
    public final Map<Integer, ReportModel.Options> options = new HashMap<>();

    private OnOptionActivated listener;
    private OnTextFieldFocusListener textFieldFocusListener;

    /**
     * Per unitId, whether the required-field error is shown. It is null until setUnitsWithError is
     * called, and null counts as no errors. Once the user answers, entries are set to false rather
     * than removed.
     */
    private Map<Integer, Boolean> unitsWithError;

    public ReportAnswersAdapter(List<ReportModel.Questionary.QuestionnaireUnit> units, OnOptionActivated listener, OnTextFieldFocusListener textFieldFocusListener) {
        this.units = units;
        this.listener = listener;
        this.textFieldFocusListener = textFieldFocusListener;

        // Ascending priority, e.g. priorities 3, 1, 2 come out in the order 1, 2, 3.
        Collections.sort(units, (q1, q2) -> q1.priority - q2.priority);
        for (ReportModel.Questionary.QuestionnaireUnit unit : units) {
            if (unit.isQuestion()) {
                //pridame do answer
                unit.answer = new ReportWrapper.ReportAnswers(unit.unitId, null);

                // Whatever the incoming model held, each question starts with an answer that
                // carries its unitId and no content, and with no option selected.
                unit.dismissAllSelectedOptions();

                if (unit.isOptionsExist()) {
                    for (ReportModel.Options option : unit.options) {
                        options.put(option.optionId, option);
                    }
                }
            }
        }

        // It is added after sorting, so it is always the last row, and that last row is the one
        // where binding makes holder.dummy visible.
        ReportModel.Questionary.QuestionnaireUnit dummy = new ReportModel.Questionary.QuestionnaireUnit();
        dummy.unitId = Integer.MAX_VALUE;
        dummy.priority = Integer.MAX_VALUE;
        dummy.unitType = "Heading";
        units.add(dummy);
    }

    /**
     * Forwards to the optional focus listener. The holder calls it on ACTION_UP with the field's
     * current focus and adapter position.
     */
    private void onTextFieldFocusChanged(EditText editText, boolean focus, int position) {
        if (textFieldFocusListener != null)
            textFieldFocusListener.onTextFieldFocusChanged(editText, focus, position);
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_answer_adapter, parent, false);

        return new ViewHolder(this, view);
    }

    @Override
    public int getItemCount() {
        return units.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ReportModel.Questionary.QuestionnaireUnit unit = units.get(position);

        // Holders are recycled across unit types, so binding first hides every part and then shows
        // only the parts this unit's type needs.
        holder.tvHeading.setVisibility(View.GONE);
        holder.llQuestion.setVisibility(View.GONE);
        holder.etQuestion.setVisibility(View.GONE);
        holder.optionsRecyclerView.setVisibility(View.GONE);
        holder.etQuestion.setBackground(holder.getContext().getDrawable(R.drawable.dropdown_background));
        holder.tvRequired.setVisibility(View.GONE);

        holder.dropdownRoot.setVisibility(View.GONE);
        holder.exposedDropdown.setText("", false);

        // Only the final row, which is the appended heading unit, shows the dummy view.
        holder.dummy.setVisibility(position == getItemCount() - 1 ? View.VISIBLE : View.GONE);

        // Recomputed on every bind, so a selection change followed by notifyDataSetChanged shows
        // or hides dependent children.
        unit.updateShowing(options);

        // A hidden child loses its text and selections and its row stays fully collapsed, so
        // answers from a deselected branch are not kept.
        if (unit.isChild() && !unit.isShowing()) {
            unit.clearContent();
            unit.dismissAllSelectedOptions();
            return;
        }

        if (unit.isHeading()) {
            holder.tvHeading.setVisibility(View.VISIBLE);
            holder.tvHeading.setText(unit.unitName);
            return;
        }

        String text = "";

        if (unit.answer.content != null)
            text = unit.getAnswerContentWithoutOptionsText(); // suffixy {option}:text pri dropdown odstranit, jinak bude v textu nepravdive data
        holder.etQuestion.setText(text);
        holder.etQuestion.setSelection(TextUtils.isEmpty(text) ? 0 : text.length() - 1);

        if (holder.getItemViewType() == 1 && TextUtils.isEmpty(text.replaceAll("\\s", "").trim())) {
            holder.etQuestion.setVisibility(View.GONE); // ak je prazdny, nechame normalne zobrazenie len s titulkom
        }


        // Checkbox units get a fresh inner adapter on every bind. Their text field shows only
        // while an 'other' option is selected.
        if (unit.isCheckbox()) {
            holder.llQuestion.setVisibility(View.VISIBLE);
            holder.tvQuestionTitle.setText(unit.isRequired ? unit.unitName + " *" : unit.unitName);
            holder.etQuestion.setVisibility(unit.hasSelectedOtherOption() ? View.VISIBLE : View.GONE);

            holder.optionsRecyclerView.setVisibility(View.VISIBLE);
            holder.optionsRecyclerView.setAdapter(makeCheckBoxAdapter(unit, position));
        }

        // In this branch the local options array shadows the field map, and a picked position in
        // it is matched back to unit.options by name.
        if (unit.isDropdown()) {
            holder.llQuestion.setVisibility(View.VISIBLE);
            holder.tvQuestionTitle.setText(unit.isRequired ? unit.unitName + " *" : unit.unitName);

            holder.dropdownRoot.setVisibility(View.VISIBLE);
            holder.etQuestion.setVisibility(View.GONE);

            holder.tvHint.setVisibility(View.VISIBLE);
            String[] options = unit.getOptionsAsString();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(holder.getContext(), R.layout.item_reports_dropdown_menu, R.id.tvTitle, options);

            holder.exposedDropdown.setAdapter(adapter);

            ReportModel.Options selectedOption = unit.getFirstSelectedOption();
            if (selectedOption != null) {
                holder.tvHint.setVisibility(View.GONE);
                holder.exposedDropdown.setText(selectedOption.optionName, false);
                holder.etQuestion.setVisibility(unit.hasSelectedOtherOption() ? View.VISIBLE : View.GONE); // pre ulozene udaje
            }

            // Every option whose name equals the picked string becomes selected and all others are
            // cleared, so one choice remains unless names repeat. The full rebind then updates
            // dependent children and the error styling.
            holder.exposedDropdown.setOnItemClickListener((parent, view, pos, id) -> {
                holder.tvHint.setVisibility(View.GONE);

                String selected = options[pos];
                for (ReportModel.Options option : unit.options) {
                    option.isSelected = Objects.equals(option.optionName, selected);

                    if (option.isSelected)
                        clearUnitWithError(unit); // vybrali sme nieco
                }
                holder.etQuestion.setVisibility(unit.hasSelectedOtherOption() ? View.VISIBLE : View.GONE); // ak vybrane 'iny'

                notifyDataSetChanged();
            });

            // nesmie chybat hlaska, ak je vybrata moznost Iny, ale necha pole prazdne
            if (unit.hasSelectedOtherOption() && !TextUtils.isEmpty(unit.answer.content))
                clearUnitWithError(unit);
        }

        if (unit.isText()) {
            holder.llQuestion.setVisibility(View.VISIBLE);
            holder.etQuestion.setVisibility(View.VISIBLE);
            holder.tvQuestionTitle.setText(unit.isRequired ? unit.unitName + " *" : unit.unitName);
        }

        //ak je unita oznacena ako vypisat chybu, ako required, tak pridame stylesheet
        holder.setRequiredError(isRequiredError(unit), unit);
    }

    /**
     * Builds the inner list for a checkbox unit. The callback stores the new state. It clears the
     * unit's error when a regular option is checked, or when 'other' is checked with text already
     * entered; unchecking never clears an error. It then rebinds everything and reports to
     * listener the position the unit had at bind time.
     */
    private RecyclerView.Adapter makeCheckBoxAdapter(ReportModel.Questionary.QuestionnaireUnit unit, int position) {
        final ReportOptionsCheckboxAdapter.OnOptionChecked callback = (options, checked) -> {
            options.isSelected = checked;

            if (options.isOther) {
                if (checked && !TextUtils.isEmpty(unit.answer.content))
                    clearUnitWithError(unit); //tu nema co hlasit chybu,  nech je pole prazdne
            } else {
                // vybralo sa nieco, odstranim z vsetkych that contained 'error'
                if (checked) {
                    clearUnitWithError(unit); //ak je vybrata nejaka moznost, nemoze svietit required
                }
            }

            notifyDataSetChanged();

            if (listener != null)
                listener.onUnitOptionActivated(position, checked);
        };

        return new ReportOptionsCheckboxAdapter(unit.options, callback);
    }

    private ReportModel.Questionary.QuestionnaireUnit getItem(int position) {
        return units.get(position);
    }

    /**
     * Returns the live answer objects of all question units, answered or not, so later edits
     * change these same objects.
     */
    public List<ReportWrapper.ReportAnswers> getAnswers() {
        List<ReportWrapper.ReportAnswers> answers = new ArrayList<>();

        for (ReportModel.Questionary.QuestionnaireUnit questionnaireUnit : getQuestionsWithAnswers()) {
            if (questionnaireUnit.answer != null)
                answers.add(questionnaireUnit.answer); // prida len otazky - zoznam je bez nadpisov
        }

        return answers;
    }

    /**
     * Filters only by isQuestion, not by whether any answer was given.
     */
    public List<ReportModel.Questionary.QuestionnaireUnit> getQuestionsWithAnswers() {
        List<ReportModel.Questionary.QuestionnaireUnit> questions = new ArrayList<>();
        for (ReportModel.Questionary.QuestionnaireUnit unit : units) {
            if (unit.isQuestion())
                questions.add(unit);
        }
        return questions;
    }

    /**
     * Returns a new list with the same unit objects, the appended last row included, so changes to
     * the units show through.
     */
    public List<ReportModel.Questionary.QuestionnaireUnit> getAll() {
        return new ArrayList<>(units);
    }

    /**
     * True only when the map exists and holds Boolean.TRUE for the unit; a missing key, null or
     * false all count as no error.
     */
    private boolean isRequiredError(ReportModel.Questionary.QuestionnaireUnit unit) {
        return unitsWithError != null && unitsWithError.containsKey(unit.unitId) && unitsWithError.get(unit.unitId) != null && unitsWithError.get(unit.unitId);
    }

    /**
     * Takes the caller's map without copying it, and clearUnitWithError later writes false into
     * that same map.
     */
    public void setUnitsWithError(Map<Integer, Boolean> unitsWithError) {
        this.unitsWithError = unitsWithError;

        notifyDataSetChanged();
    }

    private void clearUnitWithError(ReportModel.Questionary.QuestionnaireUnit unit) {
        if (unitsWithError != null)
            unitsWithError.put(unit.unitId, false);
    }

    /**
     * Works in two passes over the question units. The first gathers the ids of every selected
     * option. The second skips each child that has none of its parentOptionsIds in that set, so a
     * branch the user never opened is not sent.
     */
    public ArrayList<ReportWrapper.ReportAnswers> prepareAnswersForServer() {
        List<ReportModel.Questionary.QuestionnaireUnit> questionnaireUnits = getQuestionsWithAnswers();
        ArrayList<ReportWrapper.ReportAnswers> result = new ArrayList<>();

        List<Integer> selectedParents = new ArrayList<>();
        for (ReportModel.Questionary.QuestionnaireUnit unit : questionnaireUnits) {
            if (unit.isQuestion() && unit.hasSelectedOption()) {
                for (ReportModel.Options option : unit.options) {
                    if (option.isSelected)
                        selectedParents.add(option.optionId);
                }
            }
        }

        for (ReportModel.Questionary.QuestionnaireUnit unit : questionnaireUnits) {
            if (unit.isQuestion()) {

                // deti, ktore realne nemaju parenta, alebo maju parenta ale nie je vybraty
                if (unit.isChild()) {
                    boolean anyParentSelected = false;

                    for (Integer parentId : unit.parentOptionsIds) {
                        if (selectedParents.contains(parentId))
                            anyParentSelected = true;
                    }

                    if (!anyParentSelected)
                        continue;
                }

                ReportWrapper.ReportAnswers answer = unit.answer;

                if (unit.isText()) {
                    // nothing to process
                }

                // Choice units rebuild answer.content from the names of the selected options, and
                // add the typed text after an 'other' option. For example, a checkbox unit with
                // 'A' and 'Other' selected and text 'x' builds 'A; Other: x; ', which is trimmed
                // to 'A; Other: x;'. A dropdown with 'B' selected gives 'B'.
                if (unit.isDropdown() || unit.isCheckbox()) {
                    String otherText = "";
                    if (unit.hasSelectedOtherOption() && answer.content != null)
                        otherText = unit.getAnswerContentWithoutOptionsText();

                    StringBuilder content = new StringBuilder();
                    for (ReportModel.Options options : unit.options) {
                        if (options.isSelected) {
                            content.append(options.optionName);

                            if (options.isOther) {
                                content.append(": ");
                                content.append(otherText);
                            }

                            if (unit.isCheckbox())
                                content.append("; ");
                        }
                    }

                    // This writes into the unit's own answer, so after this call the unit holds
                    // the composed string rather than the typed text.
                    String result2 = content.toString();
                    if (!TextUtils.isEmpty(result2)) // ak nie je empty, tak orez whitespaces
                        result2 = result2.trim();

                    answer.content = result2; // spravny odpoved z textovych dat
                }

                // A choice unit with nothing selected ends up with empty content and is left out
                // here as well.
                if (answer != null && answer.content != null && !TextUtils.isEmpty(answer.content.trim())) // nechaj prazdne textovky vypnute
                    result.add(answer);
            }
        }

        return result;
    }

    /**
     * Finds the index in the full list by unitId, so a different object with the same id also
     * matches; returns -1 for null or no match.
     */
    public int getUnitPosition(ReportModel.Questionary.QuestionnaireUnit questionnaireUnit) {
        if (questionnaireUnit == null)
            return -1;

        for (int i = 0; i < units.size(); i++) {
            ReportModel.Questionary.QuestionnaireUnit unit = units.get(i);
            if (unit.unitId == questionnaireUnit.unitId)
                return i;
        }

        return -1;
    }

    /**
     * Walks a copy but updates each unit's showing state in place, the same way binding does. The
     * appended last row is included if it reports itself as showing.
     */
    public List<ReportModel.Questionary.QuestionnaireUnit> getOnlyVisibleUnits() {
        List<ReportModel.Questionary.QuestionnaireUnit> visibleUnits = new ArrayList<>();
        for (ReportModel.Questionary.QuestionnaireUnit questionnaireUnit : getAll()) {
            questionnaireUnit.updateShowing(options);

            if (questionnaireUnit.isShowing())
                visibleUnits.add(questionnaireUnit);
        }

        return visibleUnits;
    }

    /**
     * Caches the row's views and wires the listeners once per holder. Because holders are reused,
     * the listeners look up the unit by adapter position when the event happens instead of keeping
     * one.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private final ReportAnswersAdapter adapter;

        TextView tvHeading;
        LinearLayout llQuestion;
        TextView tvQuestionTitle;
        EditText etQuestion;
        View rootViewAnswerAdapter;
        LinearLayout answersRoot;
        TextView tvRequired;
        TextView dummy; // fake item

        RecyclerView optionsRecyclerView;

        // dropdown
        ConstraintLayout dropdownRoot;
        TextInputLayout textInputLayout;
        AutoCompleteTextView exposedDropdown;
        TextView tvHint;

        public ViewHolder(ReportAnswersAdapter adapter, View view) {
            super(view);
            this.adapter = adapter;

            this.context = view.getContext();
            answersRoot = view.findViewById(R.id.answersRoot);
            llQuestion = view.findViewById(R.id.llQuestion);
            tvQuestionTitle = view.findViewById(R.id.tvQuestionTitle);
            tvRequired = view.findViewById(R.id.tvRequired);
            dummy = view.findViewById(R.id.dummy);

            tvHeading = view.findViewById(R.id.tvHeading);
            rootViewAnswerAdapter = view.findViewById(R.id.rootViewAnswerAdapter);

            etQuestion = view.findViewById(R.id.etQuestion);
            optionsRecyclerView = view.findViewById(R.id.optionsRecyclerView);
            optionsRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

            // dropdown
            textInputLayout = view.findViewById(R.id.textInputLayout);
            exposedDropdown = view.findViewById(R.id.filled_exposed_dropdown);
            dropdownRoot = view.findViewById(R.id.dropdownRoot);
            tvHint = view.findViewById(R.id.tvHint);
            exposedDropdown.setDropDownBackgroundDrawable(null);

            // report a touch event when the dropdown is clicked
            exposedDropdown.setOnClickListener(v -> EventBus.getDefault().post(new ReportAdapterTouchEvent()));

            // While the field is focused, touch moves stop the parent list from intercepting, so
            // scrolling inside the field does not scroll the list. ACTION_UP hands control back
            // and reports the focus state. Returning false lets the EditText handle the touch as
            // usual.
            etQuestion.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Let the parent intercept touch events again
                    v.getParent().requestDisallowInterceptTouchEvent(false);

                    adapter.onTextFieldFocusChanged((EditText) v, v.isFocused(), getAdapterPosition());
                } else {
                    // Stop the parent from intercepting while the field is focused
                    v.getParent().requestDisallowInterceptTouchEvent(v.isFocused());
                }

                return false;
            });

            // Any touch on the row posts a ReportAdapterTouchEvent, and returning false leaves the
            // touch unconsumed.
            rootViewAnswerAdapter.setOnTouchListener((v, event) -> {
                EventBus.getDefault().post(new ReportAdapterTouchEvent());

                return false;
            });

            etQuestion.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // setText during bind also fires this watcher, so binding writes the displayed
                    // text back into the unit. For a dropdown that is the text with option
                    // suffixes removed. getAdapterPosition can be NO_POSITION (-1) while the
                    // holder is detached, and such events are skipped.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    ReportModel.Questionary.QuestionnaireUnit unit = adapter.getItem(position);

                    // Every change is stored straight into the unit's answer, including empty
                    // text.
                    unit.answer.content = s.toString();

                    // Typing into a field that shows an error clears it in the map and restyles
                    // this row at once, without a rebind.
                    if (!TextUtils.isEmpty(s) && adapter.isRequiredError(unit)) {
                        adapter.clearUnitWithError(unit);
                        setRequiredError(false, unit); // eliminuj chybu, pokial vypln text
                    }
                }
            });
        }

        public Context getContext() {
            return context;
        }

        /**
         * Restyles by unit type. Text units and checkbox lists put the red frame on answersRoot.
         * Dropdowns put it on the 'other' text field when 'other' is selected and on the dropdown
         * otherwise. Headings match no branch and stay unchanged.
         */
        public void setRequiredError(boolean requiredError, ReportModel.Questionary.QuestionnaireUnit unit) {
            if (unit.isText()) {
                etQuestion.setBackground(getContext().getDrawable(requiredError ? R.color.white : R.drawable.dropdown_background));
                answersRoot.setBackground(getContext().getDrawable(requiredError ? R.drawable.red_dropdown_background : R.color.white));
                tvRequired.setVisibility(requiredError ? View.VISIBLE : View.GONE);
            }

            if (unit.isDropdown()) {
                answersRoot.setBackground(getContext().getDrawable(R.color.white));
                tvRequired.setVisibility(requiredError ? View.VISIBLE : View.GONE);

                if (unit.hasSelectedOtherOption())
                    etQuestion.setBackground(getContext().getDrawable(requiredError ? R.drawable.red_dropdown_background : R.drawable.dropdown_background));
                else
                    exposedDropdown.setBackground(getContext().getDrawable(requiredError ? R.drawable.red_filled_dropdown_background : R.drawable.filled_dropdown_background));
            }

            if (unit.isCheckbox()) {
                // unit = checkbox list
                answersRoot.setBackground(getContext().getDrawable(requiredError ? R.drawable.red_dropdown_background : R.color.white));
                tvRequired.setVisibility(requiredError ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Called from the checkbox callbacks with the position the unit had at bind time and the new
     * checked state.
     */
    public interface OnOptionActivated {
        void onUnitOptionActivated(int position, boolean activated);
    }

    /**
     * Receives the field, whether it is focused, and its adapter position when a touch on the
     * field ends.
     */
    public interface OnTextFieldFocusListener {
        void onTextFieldFocusChanged(EditText editText, boolean focus, int position);
    }
}
