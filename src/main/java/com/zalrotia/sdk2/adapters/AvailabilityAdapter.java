/*
 * ListView adapter for availability rows. It works like the appointment adapter: it keeps its own
 * copy of the list, caches row views in a tag-held ViewHolder, and rebinds the day header, time
 * text and divider on every getView call. A row with a null time shows an "Add Availability" label
 * in place of a time. Tapping the menu view of a row whose date is shown opens an
 * AvailabilityDialog.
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
import com.zalrotia.sdk2.dialog.AvailabilityDialog;
import com.zalrotia.sdk2.model.Availability;

import java.util.LinkedList;
import java.util.List;

public class AvailabilityAdapter extends BaseAdapter {

    private Context context;
    /**
     * Filled once from the constructor argument; the caller's list is not read again after that.
     */
    private List<Availability> mObjects = new LinkedList<Availability>();
    private LayoutInflater mInflater;

    public AvailabilityAdapter(Context context, List<Availability> objectsList) {
        this.mObjects.addAll(objectsList);

        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mObjects.get(position);
    }

    /**
     * Typed accessor over getItem; the cast holds because mObjects only ever receives Availability
     * elements.
     */
    Availability getAppointment(int position) {
        return ((Availability) getItem(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertVie, ViewGroup parent) {
        ViewHolder holder;
        // A null view means nothing to recycle, so the row is inflated and its views are looked up
        // once and stored as the tag.
        if (convertVie == null) {
            convertVie = mInflater.inflate(R.layout.lvg_availabilities_list_item, parent, false);
            holder = new ViewHolder();
            initViews(convertVie, holder);
            convertVie.setTag(holder);
        } else {
            holder = (ViewHolder) convertVie.getTag();
        }
        Availability appointment = getAppointment(position);
        // Rows that show the date also get the menu click listener, which is the path to the
        // availability dialog.
        if (appointment.isShowDate()) {
            holder.contentBox.setVisibility(View.VISIBLE);
            holder.dayBox.setVisibility(View.VISIBLE);
            holder.dayText.setText(appointment.getDay());
            holder.menuView.setOnClickListener(menuClickListener);

        } else {
            holder.contentBox.setVisibility(View.VISIBLE);
            holder.dayBox.setVisibility(View.GONE);
        }
        // A null time marks a slot with no availability, so the row shows the add label instead of
        // a time.
        if(appointment.getTime() == null){
            holder.claimNumber.setText("Add Availability");
        }else
        {
            holder.claimNumber.setText(appointment.getTime());
            holder.claimNumber.setOnClickListener(null);
        }
        // INVISIBLE keeps the divider's space, so row heights match whether or not the line is
        // drawn.
        if (appointment.isShowLastLine()) {
            holder.lineView.setVisibility(View.VISIBLE);
        } else {
            holder.lineView.setVisibility(View.INVISIBLE);
        }

        return convertVie;
    }

    /**
     * One listener is shared by all rows. Each tap builds a new dialog from the adapter's context,
     * so that context must be one a dialog can be shown from, such as an Activity.
     */
    private final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AvailabilityDialog(context).show();
        }
    };

    private void initViews(View convertView, ViewHolder holder) {
        holder.menuView = convertView.findViewById(R.id.menu_view);
        holder.contentBox = convertView.findViewById(R.id.content_box);
        holder.dayBox = convertView.findViewById(R.id.day_box);
        holder.dayText = (TextView) convertView.findViewById(R.id.day_text);
        holder.lineView = convertView.findViewById(R.id.line_view);
        // In this layout the text view with id icon holds the time or the add label, and it gets
        // the light typeface once at inflation.
        holder.claimNumber = (TextView) convertView.findViewById(R.id.icon);
        holder.claimNumber.setTypeface(LvgBaseApplication.getTypeface(context, context.getString(R.string.roboto_light)));
    }

    //---------------------ViewHolder--------------------------//
    class ViewHolder {
        private View menuView;
        private View contentBox;
        private View dayBox;
        private TextView dayText;
        private View lineView;
        private TextView claimNumber;

    }
}
