/*
 * Each starter stores a photo list and a first index in the static fields, then starts the
 * activity, and onCreate reads them. The ViewPager builds a full-size ImageView for each page on
 * demand from that list. A page listener keeps the position label in step with the page on screen,
 * and the label and the adapter both read the same static list.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.photos.Photo;

/**
 * Shows photos one at a time, swiping from one to the next. The photos are handed over through
 * static fields, as the video viewer does; an activity started any other way finishes at once.
 */
public class LvgSlideshowActivity extends LvgAbstractActivity {

    /**
     * Set only by the starters; onCreate, the adapter and the label read it.
     */
    private static List<Photo> photos;
    private static int startPosition;

    private TextView positionView;

    /**
     * The claim's photos in the order its photo list shows them, starting at position.
     */
    public static void starter(AppCompatActivity activity, TicketDetailed ticketDetailed, int position) {
        // A copy, so the pager's page count does not follow later changes to the ticket's
        // collection.
        photos = new ArrayList<>(ticketDetailed.getPhotosCollection());
        startPosition = position;
        activity.startActivity(new Intent(activity, LvgSlideshowActivity.class));
    }

    public static void starter(AppCompatActivity activity, Photo photo) {
        // One page; the label then gets 1 and 1.
        photos = Collections.singletonList(photo);
        startPosition = 0;
        activity.startActivity(new Intent(activity, LvgSlideshowActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_slideshow_activity);
        // Null when no starter ran in this process, for instance after the system recreated the
        // screen in a fresh process.
        if (photos == null) {
            finish();
            return;
        }
        positionView = findViewById(R.id.tvSlideshowPosition);
        findViewById(R.id.ivNavigationIcon).setOnClickListener(v -> onBackPressed());

        ViewPager pager = findViewById(R.id.slideshowPager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page's key object is its ImageView, since instantiateItem returns it.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ImageUtils.loadFullPhotoImage(imageView, photos.get(position));
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Pages that leave the pager's kept range are dropped from the container here.
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });
        // A recreated pager restores its own page.
        if (savedInstanceState == null) {
            // Jumps without animation.
            pager.setCurrentItem(startPosition, false);
        }
        // onPageSelected fires only on a change of page, so the label for the first page shown is
        // set directly.
        showPosition(pager.getCurrentItem());
    }

    private void showPosition(int position) {
        // One-based for display: position 2 of 5 photos passes 3 and 5 to the string.
        positionView.setText(getString(R.string.slideshow_position, position + 1, photos.size()));
    }
}
