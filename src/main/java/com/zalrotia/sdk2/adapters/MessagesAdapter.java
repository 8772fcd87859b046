package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.model.Message;

import java.util.LinkedList;
import java.util.List;

/**
 * Custom adapter class for the chat messages list view
 * extends the BaseAdapter abstract class
 *
 */
public class MessagesAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<Message> messages = new LinkedList<Message>();

    /**
     * Constructor for the MessagesAdapter which initializes the inflater as well as the messages LinkedList
     * @param context context used for inflating and typefaces
     * @param messages initial message texts
     */
    public MessagesAdapter(Context context, List<String> messages){
        for(String message : messages)
            this.messages.add(new Message(message));
        this.context = context;
        inflater=(LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only appends; the caller must notify the adapter for the list to redraw.
     */
    public void addMessage(Message msg) {
        messages.add(msg);
    }

    /**
     * Inline Class ViewHolder that contains references to the views of a message row
     *
     */
    class ViewHolder{
        private LinearLayout layout;
        private TextView content, time, date;
        private View messageBox, timeBox;
        private ImageView image;
    }

    public int getCount() {

        return messages.size();
    }

    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * Returns the message at the specified position
     * @param position position in the list
     * @return the message at that position
     */
    Message getContact(int position) {
        return ((Message) getItem(position));
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Method to return view at the given position
     * Basically provides the layout of the conversations lay out in form of bubbles
     * Each bubble is linked to a ViewHolder which contains references to all controls
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows reuse their ViewHolder from the tag, so every field below must be set
        // again on each call, since it may still hold an earlier message's state.
        final ViewHolder holder;
        if(convertView==null){
            convertView = inflater.inflate(R.layout.lvg_chat_messages_item,parent, false);
            holder = new ViewHolder();
            holder.layout = (LinearLayout)convertView.findViewById(R.id.message_layout);
            holder.content = (TextView)convertView.findViewById(R.id.message_content);
            holder.time = (TextView)convertView.findViewById(R.id.message_time);
            holder.date = (TextView)convertView.findViewById(R.id.date);
            holder.messageBox = convertView.findViewById(R.id.message_box);
            holder.timeBox = convertView.findViewById(R.id.time_box);
            holder.image = (ImageView)convertView.findViewById(R.id.image_content);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder)convertView.getTag();
        }

        final Message msg = getContact(position);
        holder.content.setTypeface(LvgBaseApplication.getTypeface(context,
                context.getString(R.string.helveticaneue_roman)));
        holder.time.setTypeface(LvgBaseApplication.getTypeface(context,
                context.getString(R.string.helveticaneue_regular)));

        // Odd positions are drawn with left gravity and bubble3, even ones with right gravity and
        // bubble2, so sides alternate by position and not by sender.
        boolean right = ((position&1)==1)?true:false;
        //Show the date header only above the first message
        if(position==0){
            holder.date.setVisibility(View.VISIBLE);
            holder.date.setTypeface(LvgBaseApplication.getTypeface(context,
                    context.getString(R.string.helveticaneue_regular)));
        }
        else{
            holder.date.setVisibility(View.GONE);
        }

        // Content with "/storage/" in it is treated as a file path and decoded as a bitmap; any
        // other content is shown as text.
        if ( msg.getContent().contains("/storage/")){
            holder.image.setImageBitmap(BitmapFactory.decodeFile(msg.getContent()));
            holder.image.setVisibility(View.VISIBLE);
            holder.content.setVisibility(View.GONE);

        }
        else {
            holder.image.setVisibility(View.GONE);
            holder.content.setText(msg.getContent());
            holder.content.setVisibility(View.VISIBLE);

        }

        // The time label is a fixed "1m" for every message.
        holder.time.setText("1m");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The 17-pixel margin is placed on the side away from the bubble's gravity, and the top
        // margin is 4 on both sides.
        if(right){
            params.setMargins(17, 4, 0, 0);
            holder.layout.setGravity(Gravity.LEFT);
            holder.messageBox.setBackgroundResource(R.drawable.bubble3);
        }
        else{
            params.setMargins(0, 4, 17, 0);
            holder.layout.setGravity(Gravity.RIGHT);
            holder.messageBox.setBackgroundResource(R.drawable.bubble2);
        }

        holder.timeBox.setLayoutParams(params);
        return convertView;
    }
}
