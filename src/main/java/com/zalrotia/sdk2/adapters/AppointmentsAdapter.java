/*
 * Feeds a ListView with appointment rows. The constructor copies the given appointments into the
 * adapter's own list. getView inflates the row layout only when no recycled view is offered, and
 * caches the row's child views in a ViewHolder stored as the view's tag. On every call it then
 * rewrites the day header, claim text and divider from the Appointment at that position. Rows are
 * reused through convertView, which is why the visibility of the day box and the divider is set on
 * both branches of each condition.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.model.Appointment;

import java.util.LinkedList;
import java.util.List;

public class AppointmentsAdapter extends BaseAdapter {

    private Context context;
    /**
     * The adapter's own list of rows, filled once in the constructor, so adding to or removing
     * from the caller's list later does not change what the adapter shows. Being a LinkedList,
     * get(position) walks from an end, so a lookup takes longer the further the position is from
     * either end.
     */
    private List<Appointment> objects = new LinkedList<Appointment>();
    private LayoutInflater inflater;

    public AppointmentsAdapter(Context context, List<Appointment> objectsList) {
        this.objects.addAll(objectsList);
        this.context = context;
        // Resolved once here and used only by getView to inflate new rows.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    /**
     * Typed accessor over getItem; the cast holds because objects only ever receives Appointment
     * elements from the constructor.
     */
    Appointment getAppointment(int position) {
        return ((Appointment) getItem(position));
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id names a slot in the list rather than a particular
        // appointment.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means the ListView has no row to recycle; attachToRoot is false
        // because the ListView adds the returned view itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lvg_appointments_list_item, parent, false);
            holder = new ViewHolder();
            initViews(convertView, holder);
            convertView.setTag(holder);

        } else {
            // A recycled row still carries the holder attached by setTag when it was first
            // inflated, so no findViewById lookups are repeated.
            holder = (ViewHolder) convertView.getTag();
        }
        Appointment appointment = getAppointment(position);
        // With showDate the day header is shown with the appointment's day; without it the header
        // is GONE, so it takes no space. A recycled row may arrive in either state, so both
        // branches set the header's visibility.
        if (appointment.isShowDate()) {
            holder.contentBox.setVisibility(View.VISIBLE);
            holder.dayBox.setVisibility(View.VISIBLE);
            holder.dayText.setText(appointment.getDay());
        } else {
            holder.contentBox.setVisibility(View.VISIBLE);
            holder.dayBox.setVisibility(View.GONE);
        }
        // Claim text is written for every row, so a reused row never keeps the old claim text in
        // its views.
        holder.claimNumber.setText(appointment.getClaimNumber());
        holder.claimAddress.setText(appointment.getAddress());
        // INVISIBLE, unlike GONE, keeps the divider's space, so rows with and without the line
        // stay the same height.
        if (appointment.isShowLastLine()) {
            holder.lineView.setVisibility(View.VISIBLE);
        } else {
            holder.lineView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private final View.OnClickListener claimNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    private final View.OnClickListener addressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Runs once per inflated row: it caches the views, sets the address typeface and attaches the
     * two listener instances, which are shared by all rows, so rebinding in getView does none of
     * this again.
     */
    private void initViews(View convertView, ViewHolder holder) {
        holder.contentBox = convertView.findViewById(R.id.content_box);
        holder.dayBox = convertView.findViewById(R.id.day_box);
        holder.dayText = (TextView) convertView.findViewById(R.id.day_text);
        holder.lineView = convertView.findViewById(R.id.line_view);
        holder.claimNumber = (TextView) convertView.findViewById(R.id.customerN);
        holder.claimAddress = (TextView) convertView.findViewById(R.id.claimAddress);

        holder.claimAddress.setTypeface(LvgBaseApplication.getTypeface(context, context.getString(R.string.roboto_light)));

        //events listeners
        holder.claimAddress.setOnClickListener(addressClickListener);
        holder.claimNumber.setOnClickListener(claimNameClickListener);

    }

    //---------------------ViewHolder--------------------------//
    class ViewHolder {

        private View contentBox;
        private View dayBox;
        private TextView dayText;
        private View lineView;
        private TextView claimNumber;
        private TextView claimAddress;


    }
}
