/*
 * Edits a tag list kept as one string, with entries joined by a comma and a space.
 */
package com.zalrotia.sdk.utils;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class TagsUtils {
    public static final String TAG_SPLITER = ", ";
    public static final String TAG_ATR = "#ATR";
    public static final String TAG_COS = "#COS";
    public static final String TAG_INPROGRESS = "#In Progress";
    public static final String TAG_ATR_PROCEED = "#ATR_PROCEED";
    public static final String TAG_COS_PROCEED = "#COS_PROCEED";
    public static final String TAG_JOB_COMPLETED = "#Job Completed";


    /**
     * Null or empty tags become newTag alone. The duplicate check is a substring match, so adding
     * "#ATR" to "#ATR_PROCEED" returns the string unchanged.
     */
    public static String addTag(String tags, String newTag) {
        if (tags == null || tags.isEmpty()) {
            tags = newTag;
        } else {
            if (!tags.contains(newTag)) {
                tags += TAG_SPLITER + newTag;
            }
        }

        return tags;
    }

    /**
     * Removes whole entries equal to deletedTag, ignoring case, so "#ATR, #COS" minus "#ATR" gives
     * "#COS". The list is split only when the string contains deletedTag with the exact case; null
     * tags are returned as null.
     */
    public static String deleteTag(String tags, String deletedTag) {
        if (tags != null) {
            if (tags.contains(deletedTag)) {
                String[] tagAr = tags.split(TAG_SPLITER);
                List<String> tagList = new ArrayList<>();

                for (String tag : tagAr) {
                    if (!tag.equalsIgnoreCase(deletedTag)) {
                        tagList.add(tag);
                    }
                }

                tags = Joiner.on(TAG_SPLITER).join(tagList);
            }
        }
        return tags;
    }

    /**
     * Drops every entry that contains '#' and keeps plain ones, so "foo, #ATR" becomes "foo"; null
     * stays null.
     */
    public static String clearTag(String tags) {
        if (tags != null) {

            if (tags.contains("#")) {
                String[] tagAr = tags.split(TAG_SPLITER);
                List<String> tagList = new ArrayList<>();

                for (String tag : tagAr) {
                    if (!tag.contains("#")) {
                        tagList.add(tag);
                    }
                }

                tags = Joiner.on(TAG_SPLITER).join(tagList);
            }
        }

        return tags;
    }
}
