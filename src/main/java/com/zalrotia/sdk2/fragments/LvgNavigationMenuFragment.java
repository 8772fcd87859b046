/*
 * Side navigation menu: a list of fixed entries under a profile header, with taps forwarded to the
 * hosting activity, which must implement OnNavigationSelectItem (checked in onAttach).
 * onCreateView builds the entries, wires header and item clicks, and at once reports the first
 * entry as selected. onResume and updateUserProfileInfo fill the avatar and name from the
 * logged-in user's profile. The avatar loader calls back into provideInternalAvatarPath and
 * clearInternalAvatarPath.
 */
package com.zalrotia.sdk2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import restmodule.models.profile.UserProfile;

public class LvgNavigationMenuFragment extends BaseFragment implements ImageUtils.OnProfileAvatarCallback {
    public static LvgNavigationMenuFragment newInstance() {
        return new LvgNavigationMenuFragment();
    }

    /**
     * Backing list handed to the adapter, which keeps this same reference rather than a copy.
     */
    private ArrayList<NavItem> navItems = new ArrayList<>();
    private ListView itemsListView;
    private NavigationListAdapter navigationAdapter;

    private TextView profileName;
    private CircleImageView userAvatar;

    private OnNavigationSelectItem selectListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.navigation_menu, container, false);
        itemsListView = (ListView) view.findViewById(R.id.nav_list);

        // The order here is the display order; position 0 is MAP, the entry reported at the end of
        // onCreateView, and DEBUG is appended last only in debug mode.
        navItems.add(new NavItem(ItemType.MAP));
        navItems.add(new NavItem(ItemType.NEW_CLAIM));
        navItems.add(new NavItem(ItemType.UPLOAD));
        navItems.add(new NavItem(ItemType.HISTORY));
        navItems.add(new NavItem(ItemType.SETTINGS));
        navItems.add(new NavItem(ItemType.LOGOUT));

        if (CommonUtils.isDebugMode()) {
            navItems.add(new NavItem(ItemType.DEBUG));
        }

        navigationAdapter = new NavigationListAdapter(navItems);

        // Inflated against the list for layout params but not attached; addHeaderView places it
        // above the items.
        View headerView = inflater.inflate(R.layout.navigation_header, itemsListView, false);
        userAvatar = (CircleImageView) headerView.findViewById(R.id.profile_avatar);
        // selectListener is set in onAttach, which runs before onCreateView, so it is non-null
        // while the view exists.
        headerView.setOnClickListener(v -> selectListener.onNavigationSelectHeader());
        itemsListView.addHeaderView(headerView);
        itemsListView.setAdapter(navigationAdapter);
        itemsListView.setOnItemClickListener(new OnNavClickListener());

        profileName = (TextView) view.findViewById(R.id.profile_name);
        TypefaceUtils.setTypeface(R.string.helveticaneue_regular, profileName);

        // Gives the host an initial selection, MAP at adapter position 0, without any tap.
        selectListener.onNavigationSelectItem(navigationAdapter.getNavItem(0));
        return view;
    }

    @Override
    public void onBackAction() {
        //Handle custom behavior for Back button, do nothing.
    }

    /**
     * A null profile leaves the header unchanged; this fragment is passed as the loader callback
     * so the stored internal avatar path can be read and cleared.
     */
    public void updateUserProfileInfo(UserProfile userProfile) {
        if (userProfile != null) {
            ImageUtils.loadProfileAvatar(userAvatar, userProfile, R.drawable.ic_user_vector, this);
            profileName.setText(TextFormatterUtils.userProfileDisplayedName(userProfile));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot take selections, since every click handler calls
        // selectListener without a null check.
        if (context instanceof OnNavigationSelectItem) {
            selectListener = (OnNavigationSelectItem) context;
        } else {
            throw new RuntimeException("Context must implements OnNavigationSelectItem");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that the fragment no longer refers to the activity after detach.
        selectListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The header refreshes on every resume and is skipped silently when there is no user or
        // profile.
        Users user = Users.getCurrentUserLogin();
        if (user != null) {
            if (user.getUserProfile() != null) {
                updateUserProfileInfo(user.getUserProfile());
            }
        }
    }

    private class OnNavClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ListView positions count header rows; with the one header, position 3 becomes 3 - 1
            // = 2, the UPLOAD entry.
            int realPosition = position - itemsListView.getHeaderViewsCount();
            selectListener.onNavigationSelectItem(navigationAdapter.getNavItem(realPosition));
        }
    }

    private class NavigationListAdapter extends BaseAdapter {

        final List<NavItem> items;
        /**
         * Position that gets the selection marker and bold title; it starts at 0, and setSelected
         * does not redraw the list by itself.
         */
        int selected;

        NavigationListAdapter(List<NavItem> items) {
            this.items = items;
            this.selected = 0;
        }

        public void setSelected(int pos) {
            this.selected = pos;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public NavItem getItem(int position) {
            return items.get(position);
        }

        NavItem getNavItem(int position) {
            return getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Entries have no stable ids, so the position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Update the recycled view to display the current item in the ListView.
            ViewHolder holder;

            // Check if the recycled view can be used.  
            if (convertView == null) {
                // We're creating a new item view for the list.

                // Inflate the layout.  
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.navigation_menu_item, parent, false);

                // The holder caches the four child views in the row's tag, so recycled rows skip
                // findViewById.
                holder = new ViewHolder();
                holder.selection = convertView.findViewById(R.id.viewSelected);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.counter = (TextView) convertView.findViewById(R.id.counter);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            NavItem entry = getNavItem(position);
            holder.icon.setImageResource(entry.getDrawableId());
            // The new-claim title is a format string filled with the server's ticket label using
            // the default locale; the other titles are set straight from their string resource.
            if (ItemType.NEW_CLAIM == entry.itemType) {
                String ticketLabel = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
                holder.title.setText(String.format(Locale.getDefault(),
                        LvgNavigationMenuFragment.this.getString(entry.getId()),
                        ticketLabel));
            } else {
                holder.title.setText(entry.getId());
            }

            // Only the selected row shows the marker view and a bold title; every other row resets
            // both, because recycled views keep the previous state.
            if (selected == position) {
                holder.selection.setVisibility(View.VISIBLE);
                TypefaceUtils.setTypefaceBold(R.string.helveticaneue_regular, holder.title);
            } else {
                holder.selection.setVisibility(View.GONE);
                TypefaceUtils.setTypeface(R.string.helveticaneue_regular, holder.title);
            }

            if (ItemType.UPLOAD == entry.itemType) {
                holder.counter.setVisibility(View.GONE);
            } else if (ItemType.HISTORY == entry.itemType) {
                holder.counter.setVisibility(View.GONE);
            } else {
                holder.counter.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            View selection;
            ImageView icon;
            TextView title;
            TextView counter;
        }
    }

    public interface OnNavigationSelectItem {
        void onNavigationSelectHeader();

        void onNavigationSelectItem(NavItem navItem);
    }

    /**
     * Each type pairs a title string resource with an icon drawable.
     */
    private enum ItemType {
        MAP(R.string.nav_menu_map, R.drawable.sdk_ic_map),
        NEW_CLAIM(R.string.nav_menu_new_claim, R.drawable.sdk_ic_new_claim),
        UPLOAD(R.string.nav_menu_upload, R.drawable.sdk_ic_upload_status),
        HISTORY(R.string.nav_menu_history, R.drawable.sdk_ic_history),
        SETTINGS(R.string.nav_menu_settings, R.drawable.sdk_ic_settings),
        LOGOUT(R.string.nav_menu_logout, R.drawable.ic_logout_white_48dp),
        DEBUG(R.string.debug_layout_title, R.drawable.ic_build);

        ItemType(int menuTitleRes, int drawableId) {
            this.menuTitleRes = menuTitleRes;
            this.drawableId = drawableId;
        }

        public int menuTitleRes;

        public int drawableId;
    }

    /**
     * Wraps an ItemType, so the host reads the title resource through getId without access to the
     * private enum.
     */
    public static class NavItem {
        private final ItemType itemType;

        NavItem(ItemType entry) {
            itemType = entry;
        }

        int getDrawableId() {
            return itemType.drawableId;
        }

        public int getId() {
            return itemType.menuTitleRes;
        }
    }

    /**
     * Returns null when the fragment is detached or there is no logged-in user or profile.
     */
    @Override
    public String provideInternalAvatarPath() {
        if (getActivity() == null) return null;
        Users user = Users.getCurrentUserLogin();
        if (user != null) {
            if (user.getUserProfile() != null) {
                return user.getUserProfile().getInternalAvatarPath();
            }
        }
        return null;
    }

    /**
     * Only sets the path to null on the profile object returned here; this method does not save
     * the profile.
     */
    @Override
    public void clearInternalAvatarPath() {
        if (getActivity() == null) return;
        Users user = Users.getCurrentUserLogin();
        if (user != null) {
            if (user.getUserProfile() != null) {
                user.getUserProfile().setInternalAvatarPath(null);
            }
        }
    }
}
