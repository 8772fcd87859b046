/*
 * Maps Integer to decimal text and back, with null going to null both ways and empty text read
 * back as null.
 */
package com.zalrotia.sdk.utils.storebox;

import net.orange_box.storebox.adapters.base.BaseStringTypeAdapter;

/**
 * Stores a nullable Integer as a string preference.
 */
public class IntegerNullStoreBoxAdapter extends BaseStringTypeAdapter<Integer> {

    @Override
    public String adaptForPreferences(Integer value) {
        if (value != null) {
            return value.toString();
        }

        return null;
    }

    @Override
    public Integer adaptFromPreferences(String objectAsString) {
        if (objectAsString != null && !objectAsString.isEmpty()) {
            // Text that is not a decimal int throws NumberFormatException; "42" reads back as 42.
            return Integer.valueOf(objectAsString);
        }

        return null;
    }

}
