package com.seltania.activity.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.widget.SlidingTabLayout;

import org.eu.ledo.android.BaseFragment;

/**
 * A section whose pages are tabs: a ViewPager under a SlidingTabLayout strip.
 */
public abstract class TabbedFragment extends BaseFragment {

    private TabsPagerAdapter adapter;

    /**
     * The section's pages, on the child fragment manager.
     */
    protected abstract TabsPagerAdapter createAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.initTracker(getActivity(), toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tabbed, container, false);
        adapter = createAdapter();
        ViewPager pager = (ViewPager) v.findViewById(R.id.tabbedPager);
        // All pages stay alive, so a page keeps its view and list while another tab is shown.
        pager.setOffscreenPageLimit(adapter.getCount() - 1);
        pager.setAdapter(adapter);
        ((SlidingTabLayout) v.findViewById(R.id.tabbedTabs)).setViewPager(pager);
        return v;
    }

    @Override
    public void onShowProgress(boolean show) {
        super.onShowProgress(show);
        // MainActivity only tells its current fragment; the match list blocks taps with it.
        if (adapter != null)
            adapter.onShowProgress(show);
    }
}
