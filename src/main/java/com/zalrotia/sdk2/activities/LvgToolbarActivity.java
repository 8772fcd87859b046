/*
 * Base screen that owns the content view: subclasses name their layout through obtainResLayoutId,
 * and onCreate inflates it, finds the toolbar inside it and installs that toolbar as the support
 * action bar. After that, setTitle mirrors titles into the toolbar's own title view, and
 * subclasses can opt into a navigation drawer toggle or a back arrow. The drawer methods act on
 * the layout passed to enableDrawer and do nothing while none has been given.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;

public abstract class LvgToolbarActivity extends LvgAbstractActivity {

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private TextView toolbarTitle;

    /**
     * Blocked so subclasses cannot replace the layout chosen by obtainResLayoutId; onCreate calls
     * the superclass version directly.
     */
    @Override
    public final void setContentView(final int layoutResID) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(obtainResLayoutId());
        // The layout must contain R.id.toolbar, since a missing toolbar fails on the next line;
        // the title view inside it is optional.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        if(toolbarTitle != null) {
            TypefaceUtils.setTypeface(R.string.helveticaneue_roman, toolbarTitle);
        }
        setSupportActionBar(toolbar);
    }

    @Override
    public void setTitle(final CharSequence title) {
        // The framework title is still set, and the custom title view, when the layout has one,
        // shows the same text.
        super.setTitle(title);
        if(toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }

    /**
     * Call only after onCreate, because getSupportActionBar returns null until setSupportActionBar
     * has run; the same holds for the arrow methods below.
     */
    protected void enableDrawer(final DrawerLayout drawerLayout) {
        this.drawerLayout  = drawerLayout;
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.menu_toggle_ic);
    }

    protected void enableBackArrow() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Navigation clicks go through onBackPressed, so subclass overrides of back handling
        // apply.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    protected void disableBackArrow() {
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    protected boolean isDrawerOpened() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    protected abstract int obtainResLayoutId();
}
