/*
 * Sets up the matches section as three tabs: the match list, the standings and the scorers.
 */
package com.seltania.activity.fragment;

import android.support.v4.app.Fragment;

import com.seltania.R;

/**
 * Matches section: match list, standings and scorers as tabs.
 */
public class MatchesTabbedFragment extends TabbedFragment {

    public static MatchesTabbedFragment newInstance() {
        return new MatchesTabbedFragment();
    }

    public MatchesTabbedFragment() {
    }

    @Override
    protected TabsPagerAdapter createAdapter() {
        // Three titles give getCount 3, with positions 0 to 2 in this order.
        return new TabsPagerAdapter(getChildFragmentManager(),
                getString(R.string.nd_tab_matches), getString(R.string.nd_tab_ranking), getString(R.string.nd_tab_scorers)) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 and any position outside 1 and 2 fall to the default, the match list.
                switch (position) {
                    case 1:
                        return RankingFragment.newInstance();
                    case 2:
                        return ScorersFragment.newInstance();
                    default:
                        return MatchesListFragment.newInstance();
                }
            }
        };
    }
}
