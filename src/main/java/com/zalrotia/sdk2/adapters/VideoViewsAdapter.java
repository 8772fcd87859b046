/*
 * Fills list rows for a set of videos. Each row shows the same claimNumber string together with
 * the video's creation time, length, upload progress and a first-frame thumbnail. The adapter
 * copies the videos it is given and does not change them afterwards. Rows are recycled through a
 * ViewHolder kept in the view's tag, so every bind overwrites each field it sets.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.ticket.video.Video;

public class VideoViewsAdapter extends BaseAdapter {

    /**
     * The adapter's own copy, filled by the constructor; the caller's list is not kept.
     */
    private List<Video> videos = new ArrayList<>();
    /**
     * Shown unchanged in the customerN view of every row.
     */
    private String claimNumber;

    public VideoViewsAdapter(List<Video> videos, String claimNumber) {

        this.videos.addAll(videos);
        this.claimNumber = claimNumber;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflation and view lookups happen only for a new row; a recycled row takes its holder
        // from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.lvg_video_view_list_item, parent, false);
            holder = new ViewHolder();
            initViews(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        init(holder, videos.get(position));
        return convertView;
    }

    private void initViews(ViewHolder holder, View convertView) {
        holder.time = (TextView) convertView.findViewById(R.id.time);
        holder.length = (TextView) convertView.findViewById(R.id.length);
        holder.icon = (ImageView) convertView.findViewById(R.id.icon);
        holder.claimName = (TextView) convertView.findViewById(R.id.customerN);
        holder.progress = (TextView) convertView.findViewById(R.id.progress);
        holder.syncTv = (TextView) convertView.findViewById(R.id.sync_tv);
        holder.claimTv = (TextView) convertView.findViewById(R.id.claimName);
        holder.mainBox = convertView.findViewById(R.id.main_box);

        // Fonts are applied once per inflated row, not on every bind.
        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, holder.time, holder.length,
                holder.claimName, holder.progress, holder.syncTv, holder.claimTv);
    }

    private void init(ViewHolder holder, Video item) {
        setData(holder, item);
    }

    private void setData(ViewHolder holder, Video item) {
        holder.claimName.setText(claimNumber);

        // Fields are set only when their values exist. A missing time, length or progress is
        // cleared so a recycled row shows no old text.
        if (item.getCreatedAt() != null) {
            holder.time.setText(
                    DateUtils.dateToDeviceFormat(holder.time.getContext(), DateUtils.videoListPatternCode(),
                            item.getCreatedAt()));
        } else {
            holder.time.setText(null);
        }

        if (item.getDuration() != null) {
            // The duration is narrowed to an int and passed to the formatter as seconds.
            holder.length.setText(DateUtils.convertSecondsToFormat(item.getDuration().intValue(),
                    DateUtils.videoPatternCode()));
        } else {
            holder.length.setText(null);
        }

        if (item.getUploadProgress() != null) {
            // The progress value is inserted into the sync_percents string resource.
            holder.progress.setText(holder.progress.getContext()
                                                   .getString(R.string.sync_percents,
                                                              item.getUploadProgress()));
        } else {
            holder.progress.setText(null);
        }

        // The icon is cleared first, so a row whose frame is not ready shows nothing instead of
        // the previous video's thumbnail.
        holder.icon.setImageDrawable(null);
        // A thumbnail loads only when the content has a view and its first frame is marked ready.
        if (item.getContent()
                .getView() != null && item.getContent()
                                          .getView()
                                          .getVideoFirstFrame()
                                          .getReady()) {
            // With an id, the frame URL is loaded through loadImageWithHeaders, with the
            // error-video image as fallback. Without an id, it is loaded plainly, and only when
            // the URL is not null.
            if (item.getId() != null) {
                ImageUtils.loadImageWithHeaders(holder.icon,
                        item.getContent()
                            .getView()
                            .getVideoFirstFrame()
                            .getUrl(), R.drawable.internet_connection_error_video);
            } else if (item.getContent()
                           .getView()
                           .getVideoFirstFrame()
                           .getUrl() != null) {
                ImageUtils.loadImage(holder.icon, item.getContent()
                                                      .getView()
                                                      .getVideoFirstFrame()
                                                      .getUrl());
            }
        }
    }

    private static class ViewHolder {
        private TextView time;
        private TextView length;
        private ImageView icon;
        private TextView claimName;
        private TextView progress;
        private TextView syncTv;
        private TextView claimTv;
        private View mainBox;
    }
}
