/*
 * Lets the user pick trades for a ticket in a grid and, on submit, either sends the ticket update
 * or just returns RESULT_OK. The starter methods hand over the ticket and the disable flag in
 * static fields. The adapter's trades and any text typed for the "other" trade are also parked in
 * static fields across recreation, since none of them go into the Bundle. An "other" trade opens a
 * text panel whose text is committed by back or the IME Done action. In normal mode, submitting
 * shows a spinner and calls updateTicket with request id 14, and only a net event carrying that id
 * sets RESULT_OK and finishes.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.TradesAdapter;
import com.zalrotia.sdk2.model.Trade;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.KeyboardUtils;
import com.zalrotia.sdk2.views.ActionEditText;
import com.zalrotia.sdk2.views.GridSpacingItemDecoration;

import java.util.List;

import restmodule.models.NetMetaData;
import restmodule.models.ticket.TicketDetailed;

public class LvgTradeActivity extends LvgAbstractActivity implements TradesAdapter.ItemClickListener,
        TextView.OnEditorActionListener {

    private RecyclerView rvTrades;
    private FrameLayout flOther;
    private ActionEditText etOther;
    private Button btSubmit;
    private Button btCancel;
    private TextView tvOtherTitle;
    /**
     * Static state shared by every instance: written by starter and onSaveInstanceState, read in
     * onCreate, and cleared when the screen finishes.
     */
    private static List<Trade> cachedTrades;
    private static String userInput;
    private static boolean disable;
    private static TicketDetailed ticketDetailed;

    /**
     * Sets the statics before launching, so the screen must be opened through a starter rather
     * than a bare intent.
     */
    public static void starter(AppCompatActivity activity, TicketDetailed ticket, boolean disable) {
        LvgTradeActivity.disable = disable;
        LvgTradeActivity.ticketDetailed = ticket;
        activity.startActivity(new Intent(activity, LvgTradeActivity.class));
    }

    public static void starter(AppCompatActivity activity, TicketDetailed ticket, boolean disable, int requestCode) {
        LvgTradeActivity.disable = disable;
        LvgTradeActivity.ticketDetailed = ticket;
        activity.startActivityForResult(new Intent(activity, LvgTradeActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade);
        final int gridSpanCount = getResources().getInteger(R.integer.trade_column_count);
        final int gridSpacing = getResources().getDimensionPixelSize(R.dimen.space);

        final TradesAdapter adapter = new TradesAdapter(this);
        rvTrades = (RecyclerView) findViewById(R.id.rvTrades);
        flOther = (FrameLayout) findViewById(R.id.flOther);
        etOther = (ActionEditText) findViewById(R.id.etOther);
        btSubmit = (Button) findViewById(R.id.btSubmit);
        btCancel = (Button) findViewById(R.id.btCancel);
        tvOtherTitle = (TextView) findViewById(R.id.otherTitle);
        TextView tvTradesTitle = (TextView) findViewById(R.id.tvTradesTitle);

        btCancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // The result starts as RESULT_CANCELED and turns RESULT_OK only in disable mode or when
        // the update's net event comes back. Taps while the button is shown as disabled do
        // nothing.
        btSubmit.setOnClickListener(v -> {
            if (isEnabledSubmit()) {
                setResult(RESULT_CANCELED);
                updateTicket();
            }
        });

        // In disable mode the heading asks for completed trades.
        tvTradesTitle.setText(disable ? getString(R.string.select_completed_trades) : getString(R.string.select_trades));
        rvTrades.setHasFixedSize(true);
        rvTrades.setLayoutManager(new GridLayoutManager(this, gridSpanCount));
        rvTrades.addItemDecoration(new GridSpacingItemDecoration(gridSpanCount, gridSpacing, true));
        rvTrades.setAdapter(adapter);
        ((SimpleItemAnimator) rvTrades.getItemAnimator()).setSupportsChangeAnimations(false);

        etOther.setOnEditorActionListener(this);

        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, etOther, tvOtherTitle);
        TypefaceUtils.setTypeface(R.string.helveticaneue_regular, btSubmit, btCancel);
        restoreState(savedInstanceState);
    }

    /**
     * Statics are cleared only when finishing, so a rotation keeps the ticket, trades and typed
     * text for the next instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            cachedTrades = null;
            ticketDetailed = null;
            userInput = null;
            disable = false;
        }
    }

    @Override
    public void onBackPressed() {
        // With the text panel open, back commits the text as Done does and keeps the screen.
        if (isOtherInputShown()) {
            proceedDone();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // userInput is set to null when the panel is hidden, so restoreState does not reopen it.
        if (isOtherInputShown()) {
            userInput = etOther.getText().toString();
        } else {
            userInput = null;
        }
        cachedTrades = ((TradesAdapter) rvTrades.getAdapter()).getItems();
        super.onSaveInstanceState(outState);
    }

    /**
     * Disabled trades ignore taps. In normal mode the "other" trade opens the text panel,
     * prefilled with its name unless that is still the placeholder "other"; in disable mode it
     * toggles like any other trade.
     */
    @Override
    public void onItemClick(int position) {
        final TradesAdapter adapter = (TradesAdapter) rvTrades.getAdapter();
        final Trade trade = adapter.getItem(position);

        if (trade.isDisable()) {
            return;
        }

        if (TextUtils.equals(trade.getType(), "other") && !disable) {
            final String text = TextUtils.equals(trade.getFormattedName(), "other") ? "" : trade.getFormattedName();
            showOtherInput(text);
        } else {
            trade.setChecked(!trade.isChecked());
            adapter.invalidateItem(position);
            changeSubmitButtonState();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only the Done action is consumed; other actions return false so the editor keeps its
        // default handling.
        if (i == EditorInfo.IME_ACTION_DONE) {
            proceedDone();
            return true;
        }
        return false;
    }

    /**
     * Every sticky event dismisses the spinner, but only request id 14, the one updateTicket
     * sends, closes the screen with RESULT_OK.
     */
    @Override
    protected void onNewStickyNetEvent(NetEvent netEvent) {
        dismissSpinnerDialog();
        if (netEvent.getMetaData().getRequestId() == 14) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void restoreState(Bundle bundle) {
        // A fresh start has no saved trades: the ticket's, which it does not carry, give all ten.
        ((TradesAdapter) rvTrades.getAdapter()).insertAll(cachedTrades != null ? cachedTrades : Trade.to(null, disable));
        // Typed text is reopened only on recreation, since a first start has a null bundle.
        if (bundle != null) {
            if (userInput != null) {
                showOtherInput(userInput);
            }
        }
        changeSubmitButtonState();
    }

    private void changeSubmitButtonState() {
        btSubmit.setTextColor(isEnabledSubmit() ? ContextCompat.getColor(this, R.color.trade_bt_enabled) :
                ContextCompat.getColor(this, R.color.trade_bt_disabled));
    }

    /**
     * Submit needs either isAccepted from the adapter or, in normal mode only, isSelected.
     */
    private boolean isEnabledSubmit() {
        final TradesAdapter adapter = (TradesAdapter) rvTrades.getAdapter();
        return adapter.isAccepted() || (!disable && adapter.isSelected());
    }

    /**
     * Disable mode only confirms and closes, with no network call. Otherwise the selected trades
     * go through Trade.to before the ticket is sent, with the request tagged by id 14 and this
     * instance's hashCode.
     */
    private void updateTicket() {
        if (disable) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        final TradesAdapter adapter = (TradesAdapter) rvTrades.getAdapter();
        List<Trade> selectedTrades = adapter.getSelectedItems();
        Trade.to(selectedTrades);
        showSpinnerDialog();
        getNet().updateTicket(new NetMetaData(14, hashCode), ticketDetailed);
    }

    /**
     * The cursor goes to the end of the text, and the keyboard is shown after a delay once the
     * field has focus.
     */
    private void showOtherInput(final String text) {
        flOther.setVisibility(View.VISIBLE);
        etOther.setText(text);
        etOther.requestFocus();
        etOther.setSelection(etOther.getText().length());
        KeyboardUtils.showKeyboardWithDelay(this);
    }


    /**
     * Empty text or the literal "other" resets the "other" trade to its unchecked placeholder; any
     * other text becomes its name and checks it. For example, typing "Roofing" shows that name and
     * checks the trade, while clearing the field unchecks it. The submit colour is refreshed
     * afterwards.
     */
    private void proceedDone() {
        KeyboardUtils.hideKeyboardIfShown(this);
        flOther.setVisibility(View.GONE);
        final String text = etOther.getText().toString();
        final TradesAdapter adapter = (TradesAdapter) rvTrades.getAdapter();
        final int position = adapter.findItemPositionByType("other");
        final Trade trade = adapter.getItem(position);
        if (TextUtils.isEmpty(text) || TextUtils.equals(text, "other")) {
            trade.setFormattedName("other");
            trade.setChecked(false);
        } else {
            trade.setFormattedName(text);
            trade.setChecked(true);
        }
        adapter.invalidateItem(position);
        changeSubmitButtonState();
    }

    private boolean isOtherInputShown() {
        return flOther.getVisibility() == View.VISIBLE;
    }
}
