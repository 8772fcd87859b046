/*
 * Lists claims as rows that show a ticket number, an address, a status and a customer name.
 * getView inflates select_claim_item only when no recycled view is supplied. initViews looks up
 * the four text views and applies asset typefaces once, and init then fills them from the Claims
 * at that position. The adapter works on the list passed to its constructor, and notifyUpdates
 * refills that same list in place.
 */
package com.zalrotia.sdk.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk2.R;

import java.util.List;

public class LvgTicketAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Claims> claims;
    private Context context;

    /**
     * The list must not be null; it is kept by reference and later mutated by notifyUpdates.
     */
    public LvgTicketAdapter(Context ctx, List<Claims> claimsList) {
        this.inflater = LayoutInflater.from(ctx);
        this.claims = claimsList;
        this.context = ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.select_claim_item, parent, false);
            viewHolder = new ViewHolder();
            initViews(convertView, viewHolder);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        init(viewHolder, claims.get(position));
        return convertView;
    }

    /**
     * Runs only for newly inflated rows, so setTypefaces loads fonts once per row view rather than
     * on every bind.
     */
    private void initViews(View view, ViewHolder viewHolder) {
        viewHolder.tvName = view.findViewById(R.id.customer_name);
        viewHolder.tvAddress = view.findViewById(R.id.address_of_ticket);
        viewHolder.tvNumber = view.findViewById(R.id.number_of_ticket);
        viewHolder.tvStatus = view.findViewById(R.id.status_of_ticket);
        setTypefaces(viewHolder);
    }

    /**
     * A null entry skips all binding.
     */
    private void init(ViewHolder viewHolder, Claims claims) {
        if (claims != null) {
            // The number falls back in order: the reference UID when it is non-empty, otherwise
            // the ticket id for a non-local claim, otherwise blank. For example, a null UID with
            // ticket id 42 on a non-local claim gives "#42".
            String claimNumber = claims.getReferenceUID();
            if (claimNumber != null && !claimNumber.isEmpty()) {
                viewHolder.tvNumber.setText("#" + claimNumber);
            } else {
                if (!claims.isLocal()) {
                    String ref = Integer.toString(claims.getTicketId());
                    viewHolder.tvNumber.setText("#" + ref);
                } else {
                    viewHolder.tvNumber.setText("");
                }
            }

            String address = claims.getAddress();
            viewHolder.tvAddress.setText(address);
            viewHolder.tvStatus.setText(claims.getStatusText());
            // The status color is applied only when there is status text to show.
            if (!TextUtils.isEmpty(claims.getStatusText())) {
                viewHolder.tvStatus.setTextColor(claims.getStatusColor(context));
            }
            viewHolder.tvName.setText(getCustomerName(claims));
        }

    }

    private void setTypefaces(ViewHolder viewHolder) {
        // Creates three typefaces from asset paths held in string resources: demi condensed for
        // the number, medium condensed for the status, and medium for the address and the name.
        final AssetManager mgr = context.getAssets();
        final Typeface tcDemiCn = Typeface.createFromAsset(mgr, context.getString(R.string.typeface_avenir_next_ltpro_demi_cn));
        final Typeface tcMediumCn = Typeface.createFromAsset(mgr, context.getString(R.string.typeface_avenir_next_ltpro_medium_cn));
        final Typeface tcMedium = Typeface.createFromAsset(mgr, context.getString(R.string.typeface_avenir_next_ltpro_medium));
        viewHolder.tvNumber.setTypeface(tcDemiCn);
        viewHolder.tvStatus.setTypeface(tcMediumCn);
        viewHolder.tvAddress.setTypeface(tcMedium);
        viewHolder.tvName.setTypeface(tcMedium);
    }

    /**
     * Both first and last name must be non-null and non-empty. With a first name and an empty last
     * name, the placeholder text is returned.
     */
    private String getCustomerName(Claims claims) {
        String customerName = "No Name Assigned";
        if (claims.getFirstName() != null && !claims.getFirstName().isEmpty() &&
                claims.getLastName() != null && !claims.getLastName().isEmpty()) {
            customerName = claims.getFirstName() + " " + claims.getLastName();
        }
        return customerName;

    }

    /**
     * Clears and refills the adapter's list in place instead of swapping the reference, so the
     * caller's original list changes too. Passing that same list instance would leave it empty,
     * because the list is cleared before the copy.
     */
    public void notifyUpdates(List<Claims> claimsList) {
        claims.clear();
        claims.addAll(claimsList);
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return claims.size();
    }

    @Override
    public Object getItem(int position) {
        return claims.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holder:
     * name of customer
     * tickets address
     * tickets ID
     * tickets status
     */
    private static class ViewHolder {
        private TextView tvName;
        private TextView tvAddress;
        private TextView tvNumber;
        private TextView tvStatus;
    }
}
