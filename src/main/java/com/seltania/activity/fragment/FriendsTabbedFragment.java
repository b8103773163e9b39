/*
 * Sets up the friends section as two tabs: the friends list at position 0 and the user search at
 * position 1.
 */
package com.seltania.activity.fragment;

import android.support.v4.app.Fragment;

import com.seltania.R;

/**
 * Friends section: friends and requests, and the user search, as tabs.
 */
public class FriendsTabbedFragment extends TabbedFragment {

    public static FriendsTabbedFragment newInstance() {
        return new FriendsTabbedFragment();
    }

    public FriendsTabbedFragment() {
    }

    @Override
    protected TabsPagerAdapter createAdapter() {
        // The order of the titles fixes the positions, and the count is 2.
        return new TabsPagerAdapter(getChildFragmentManager(),
                getString(R.string.nd_tab_friends), getString(R.string.nd_tab_search)) {
            @Override
            public Fragment getItem(int position) {
                // Every other position, 0 included, gets the friends list.
                if (position == 1)
                    return SearchFriendsFragment.newInstance();
                return FriendsListFragment.newInstance();
            }
        };
    }
}
