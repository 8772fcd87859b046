/*
 * Deprecated holder of a contact's title, which getName returns, plus a fixed drawable resource id
 * used as its icon.
 */
package com.zalrotia.sdk2.model;

import com.zalrotia.sdk2.R;

@Deprecated
public class Contact {

    private int icon = R.drawable.tommy_lee;
    private String title;

    public Contact(String title) {
        this.title = title;
    }

    public int getIcon() {
        return this.icon;
    }

    public String getName() {
        return this.title;
    }
}
