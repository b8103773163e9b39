package com.seltania.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.widget.SlidingTabLayout;

import org.eu.ledo.android.BaseFragment;

/**
 * Friends section: friends and requests, and the user search, as tabs.
 */
public class FriendsTabbedFragment extends BaseFragment {

    private TabsPagerAdapter adapter;

    public static FriendsTabbedFragment newInstance() {
        return new FriendsTabbedFragment();
    }

    public FriendsTabbedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.initTracker(getActivity(), toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tabbed, container, false);
        adapter = new TabsPagerAdapter(getChildFragmentManager(),
                getString(R.string.nd_tab_friends), getString(R.string.nd_tab_search)) {
            @Override
            public Fragment getItem(int position) {
                if (position == 1)
                    return SearchFriendsFragment.newInstance();
                return FriendsListFragment.newInstance();
            }
        };
        ViewPager pager = (ViewPager) v.findViewById(R.id.tabbedPager);
        pager.setAdapter(adapter);
        ((SlidingTabLayout) v.findViewById(R.id.tabbedTabs)).setViewPager(pager);
        return v;
    }

    @Override
    public void onShowProgress(boolean show) {
        super.onShowProgress(show);
        if (adapter != null)
            adapter.onShowProgress(show);
    }
}
