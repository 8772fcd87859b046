/*
 * Fills a grid with photo images, one cell per entry of a list that is held by reference, not
 * copied. getView recycles cells through a ViewHolder kept in the view tag and then loads the
 * picture for the current position. Whether a photo has an id decides which URL size and which
 * loader is used. notifyUpdates refills the same shared list and tells the grid to redraw.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk2.R;

import java.util.List;

import restmodule.models.ticket.photos.Photo;

public class LvgPhotoGridAdapter extends BaseAdapter {
    /**
     * The caller's list object itself, so changes the caller makes to it show up at the next
     * redraw.
     */
    private List<Photo> photos;
    private LayoutInflater inflater;
    private Context context;

    public LvgPhotoGridAdapter(Context context, List<Photo> photos) {
        inflater = LayoutInflater.from(context);
        this.photos = photos;
        this.context = context;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With no recycled cell, a new one is inflated and its image views are cached in a holder
        // set as the tag. A recycled cell reuses its tagged holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.photo_grid_item, parent, false);
            holder = new ViewHolder();
            initViews(convertView, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        init(holder, photos.get(position), position);
        return convertView;
    }


    private static class ViewHolder {
        private ImageView image;
        private ImageView imageStatus;
    }

    private void initViews(View convertView, ViewHolder holder, int position) {
        holder.image = (ImageView) convertView.findViewById(R.id.image);
        holder.imageStatus = (ImageView) convertView.findViewById(R.id.image_status);
    }

    private void init(ViewHolder holder, Photo claim, int position) {
        // A photo with an id is loaded from its medium-size URL through the loader that adds
        // headers. A photo without an id uses its large URL and the plain loader.
        if (claim.getId() != null) {
            ImageUtils.loadImageWithHeaders(holder.image, claim.getContent().getView().getMedium().getUrl());
        } else {
            ImageUtils.loadImage(holder.image, claim.getContent().getView().getLarge().getUrl());
        }
    }

    /**
     * The shared list is emptied and refilled with the photos in the argument.
     */
    public void notifyUpdates(List<Photo> photos){
        // When the argument is the very list the adapter holds, clearing it would also empty the
        // source before addAll. For that case the copy is skipped and only the notifications are
        // sent.
        if (photos != this.photos) {
            this.photos.clear();
            this.photos.addAll(photos);
        }
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }
}
