/*
 * ListView adapter for chat contacts built from plain names. The constructor wraps each name in a
 * Contact. getView inflates the row and caches its views on first use, then binds the icon and
 * name for each position. The fadeUnselected flag, fixed at construction, picks one of two row
 * styles. Without it, rows show time, comment and message text and hide the selection and fade
 * views. With it, those texts are hidden, the row at mSelected shows the selection view and every
 * other row shows the fade view. setmSelected does not notify the list, so a caller has to refresh
 * it before the change shows.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.model.Contact;

import java.util.LinkedList;
import java.util.List;

public class ContactsAdapter extends BaseAdapter {

    private Context context;
    private List<Contact> mObjects = new LinkedList<Contact>();
    private LayoutInflater mInflater;
    /**
     * Final, so the row style chosen in the constructor holds for the adapter's whole life.
     */
    private final boolean mFadeUnselected;
    /**
     * Index of the highlighted row, starting at 0; getView reads it only when mFadeUnselected is
     * true.
     */
    private int mSelected;

    public ContactsAdapter(Context context, List<String> names, boolean fadeUnselected) {
        // One Contact per name, in the order given; repeated names become separate rows.
        for (String name : names) {
            this.mObjects.add(new Contact(name));
        }

        this.context = context;
        mFadeUnselected = fadeUnselected;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelected = 0;
    }

    /**
     * The index is not range-checked. With 3 rows and an index of 5, no position equals it, so
     * every row shows the fade view and none is highlighted.
     */
    public void setmSelected(int mSelected) {
        this.mSelected = mSelected;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mObjects.get(position);
    }

    Contact getContact(int position) {
        return ((Contact) getItem(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertVie, ViewGroup parent) {
        ViewHolder holder;
        if (convertVie == null) {
            convertVie = mInflater.inflate(R.layout.lvg_chat_contatcts_list_item, parent, false);
            holder = new ViewHolder();
            holder.selection = convertVie.findViewById(R.id.viewSelected);
            holder.fade = convertVie.findViewById(R.id.viewFade);
            holder.icon = (ImageView) convertVie.findViewById(R.id.icon);
            holder.title = (TextView) convertVie.findViewById(R.id.customerN);
            holder.time = (TextView) convertVie.findViewById(R.id.time);
            holder.comment = (TextView) convertVie.findViewById(R.id.claimAddress);
            holder.messages = (TextView) convertVie.findViewById(R.id.messages);
            convertVie.setTag(holder);
        } else {
            holder = (ViewHolder) convertVie.getTag();
        }
        Contact contact = getContact(position);
        holder.icon.setImageResource(contact.getIcon());
        // One listener instance is shared by every row's icon.
        holder.icon.setOnClickListener(photoClickListener);
        holder.title.setText(contact.getName());
        // The typeface is looked up on every bind rather than once at inflation.
        holder.title.setTypeface(LvgBaseApplication.getTypeface(context, context.getString(R.string.helveticaneue_medium)));


        if (!mFadeUnselected) {
            // Only the row at position 0 gets the "Just Now" time text.
            if(position == 0)
                holder.time.setText("Just Now");
            holder.selection.setVisibility(View.GONE);
            holder.fade.setVisibility(View.GONE);

            holder.time.setTypeface(LvgBaseApplication.getTypeface(context, context.getString(R.string.helveticaneue_medium)));
            holder.comment.setTypeface(LvgBaseApplication.getTypeface(context, context.getString(R.string.helveticaneue_roman)));
            holder.messages.setTypeface(LvgBaseApplication.getTypeface(context, context.getString(R.string.helveticaneue_roman)));

        } else {
            // In fade mode the three detail texts are hidden, so a row shows only its icon, its
            // name and the selection or fade overlay.
            holder.time.setVisibility(View.GONE);
            holder.comment.setVisibility(View.GONE);
            holder.messages.setVisibility(View.GONE);


            // For example, with mSelected 2, row 2 shows the selection view with no fade, while
            // rows 0, 1 and 3 show the fade view.
            if (mSelected == position) {
                holder.selection.setVisibility(View.VISIBLE);
                holder.fade.setVisibility(View.GONE);
            } else {
                holder.selection.setVisibility(View.GONE);
                holder.fade.setVisibility(View.VISIBLE);
            }
        }


        return convertVie;
    }

    private final View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    //---------------------ViewHolder--------------------------//
    class ViewHolder {

        private View selection;
        private View fade;
        private ImageView icon;
        private TextView title;
        private TextView time;
        private TextView comment;
        private TextView messages;

    }
}
