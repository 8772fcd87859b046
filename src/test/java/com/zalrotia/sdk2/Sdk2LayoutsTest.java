/*
 * Reads a text table in which each line names a layout followed by id:Class cells. It inflates
 * every named layout under a throwaway RelativeLayout parent and asserts that each listed id is
 * found and is an instance of the listed class. viewClass resolves class names, taking a dotted
 * name as given and trying PACKAGES in order for a plain one. A custom inflater factory turns
 * fragment tags into tagged frames, so the class checked is the fragment's class and not a view's.
 * A final count guards the table's length.
 */
package com.zalrotia.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Inflates every layout that com.zalrotia.sdk2 names, as listed in sdk2-layouts.txt, and checks
 * that each id the code looks up is there with the class the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Sdk2LayoutsTest {

    /** Where a plain class name of the table is looked for; AppCompat's Toolbar comes first. */
    private static final String[] PACKAGES = {"androidx.appcompat.widget.", "android.widget.", "android.view.",
            "android.webkit.", "androidx.recyclerview.widget.", "androidx.drawerlayout.widget.",
            "androidx.constraintlayout.widget."};

    @Test
    public void everyLayoutHoldsTheViewsItsCodeLooksUp() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before create(), since AppCompatActivity needs an AppCompat theme in
        // place when it is created.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.create().get();
        // A <fragment> tag becomes a frame naming its class: the fragments need their own hosts.
        LayoutInflater inflater = LayoutInflater.from(activity).cloneInContext(activity);
        // The factory handles only the "fragment" name; returning null for every other name lets
        // the inflater build those views as it normally would.
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                if (!"fragment".equals(name)) {
                    return null;
                }
                FrameLayout frame = new FrameLayout(context, attrs);
                // The fragment's android:name is kept as the frame's tag, and the assertion loop
                // checks that class instead of FrameLayout.
                frame.setTag(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "name"));
                return frame;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                // The older entry point without a parent delegates with null, so both paths treat
                // fragment tags the same way.
                return onCreateView(null, name, context, attrs);
            }
        });

        int layouts = 0;
        BufferedReader table = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/sdk2-layouts.txt"), "UTF-8"));
        for (String line; (line = table.readLine()) != null; ) {
            // Lines starting with # and blank lines are skipped; any other line is a layout name
            // followed by space-separated cells, so "main btn:Button" checks that R.id.btn inside
            // R.layout.main is a Button.
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] cells = line.trim().split(" ");
            // Names become resource ids by reflection on R, so a name missing from R fails with
            // NoSuchFieldException.
            int layoutId = R.layout.class.getField(cells[0]).getInt(null);
            layouts++;
            // lvg_slider is a <merge> that LvgSlider (a RelativeLayout) inflates into itself.
            ViewGroup parent = new RelativeLayout(activity);
            // With attach set to true, inflate returns the parent, which then holds the merged
            // children; other layouts inflate unattached, so root is the layout's own root view.
            View root = "lvg_slider".equals(cells[0]) ? inflater.inflate(layoutId, parent, true)
                    : inflater.inflate(layoutId, parent, false);
            for (int i = 1; i < cells.length; i++) {
                // The cell is split at its first colon: the id comes before it and the class name
                // after it.
                String id = cells[i].substring(0, cells[i].indexOf(':'));
                String cls = cells[i].substring(cells[i].indexOf(':') + 1);
                View view = root.findViewById(R.id.class.getField(id).getInt(null));
                assertNotNull(cells[0] + " has no " + id, view);
                Class<?> type = viewClass(cls);
                // A String tag marks a frame made by the factory for a fragment, so the fragment's
                // class is compared instead of the frame's.
                Class<?> actual = view.getTag() instanceof String ? viewClass((String) view.getTag())
                        : view.getClass();
                assertTrue(cells[0] + ": " + id + " is " + actual.getName() + ", not " + cls,
                        type.isAssignableFrom(actual));
            }
        }
        // Exactly 82 layout lines must be read, so a table line that is dropped or added fails the
        // test.
        assertEquals(82, layouts);
    }

    /** The class a table name stands for. */
    private static Class<?> viewClass(String name) throws ClassNotFoundException {
        // A dotted name is taken as fully qualified and loaded directly.
        if (name.contains(".")) {
            return Class.forName(name);
        }
        // The first package in which the name loads wins; a name that loads in none of them fails
        // the test with an AssertionError.
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException ignored) {
                // try the next package
            }
        }
        throw new AssertionError("unknown view class " + name);
    }
}
