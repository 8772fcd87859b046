/*
 * Holds the layout, preview image, title and help message resource ids for one tutorial page, and
 * builds the fixed page content through the static getItem factory. The adapter calls getItem once
 * per step and reads the ids back through the getters when binding.
 */
package com.zalrotia.ar.tutorial;

import com.zalrotia.sdk2.R;

public class ArTutorialItem {

    private final int layoutRes;
    private final int imagePreview;
    private final int title;
    private final int[] messages;

    ArTutorialItem(int layoutRes, int imagePreview, int title, int[] messages) {
        this.layoutRes = layoutRes;
        this.imagePreview = imagePreview;
        this.title = title;
        this.messages = messages;
    }

    public int getLayoutRes() {
        return layoutRes;
    }

    public int getImagePreview() {
        return imagePreview;
    }

    public int getTitle() {
        return title;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this item's
     * messages.
     */
    public int[] getMessages() {
        return messages;
    }

    /**
     * Only steps 1 and 2 have their own cases; any other step, including 3, 0 or a negative value,
     * falls to the default and gets the step 3 page. A new item is built on every call, and all
     * pages share item_ar_help_default.
     */
    static ArTutorialItem getItem(int step, boolean isStreamEnabled) {

        switch (step) {
            case 1: {
                return new ArTutorialItem(R.layout.item_ar_help_default,
                        R.drawable.tutorial_1,
                        R.string.ar_helps_how_to_find_title,
                        new int[]{
                                R.string.before_you_can_start_measuring,
                                R.string.measure_works_best,
                                R.string.aim_the_phone_to_a_floor,
                                R.string.make_shure_the_lighting
                        });
            }
            // Only this step reads isStreamEnabled: its fourth message names the stream button
            // when true and the record button when false.
            case 2: {
                return new ArTutorialItem(R.layout.item_ar_help_default,
                        R.drawable.tutorial_2,
                        R.string.ar_helps_measurement_process_title,
                        new int[]{
                                R.string.tap_the_green_button,
                                R.string.tap_the_green_button_again,
                                R.string.tap_the_photo_button,
                                isStreamEnabled ? R.string.tap_the_stream_button : R.string.tap_the_record_button
                        });
            }

            default: {
                return new ArTutorialItem(R.layout.item_ar_help_default,
                        R.drawable.tutorial_3,
                        R.string.ar_helps_measurement_control_title,
                        new int[]{
                                R.string.the_clear_button_will_clear,
                                R.string.long_tap_on_the_green_button
                        });
            }
        }

    }
}
