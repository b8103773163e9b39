package com.seltania.activity.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import org.eu.ledo.android.BaseFragment;

/**
 * Pager adapter of the tabbed sections. The pages start loading in setUserVisibleHint(true), so
 * the hint must reach a page only once it is attached and has its view. The stock adapter sets
 * the hint in setPrimaryItem, which ViewPager calls before finishUpdate commits a new page; here a
 * page that is not added yet gets it right after that commit instead.
 */
public abstract class TabsPagerAdapter extends FragmentPagerAdapter {
    private final CharSequence[] titles;
    private final Fragment[] pages;
    private Fragment pendingPrimary = null;
    private int pendingPosition;

    public TabsPagerAdapter(FragmentManager fm, CharSequence... titles) {
        super(fm);
        this.titles = titles;
        this.pages = new Fragment[titles.length];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Either a page restored by the fragment manager or a new one from getItem.
        Object page = super.instantiateItem(container, position);
        pages[position] = (Fragment) page;
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        pages[position] = null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        if (page == null || (page.isAdded() && page.getView() != null)) {
            pendingPrimary = null;
            super.setPrimaryItem(container, position, object);
        } else {
            pendingPrimary = page;
            pendingPosition = position;
        }
    }

    @Override
    public void finishUpdate(final ViewGroup container) {
        super.finishUpdate(container);
        if (pendingPrimary != null && pendingPrimary.isAdded()) {
            if (pendingPrimary.getView() != null) {
                deliverPending(container);
            } else {
                // Committed, but the view comes with a later state change of the host.
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        deliverPending(container);
                    }
                });
            }
        }
    }

    private void deliverPending(ViewGroup container) {
        Fragment page = pendingPrimary;
        pendingPrimary = null;
        if (page != null && page.isAdded()) {
            super.setPrimaryItem(container, pendingPosition, page);
        }
    }

    /**
     * Hands the host's progress state to the live pages (they block taps while it shows).
     */
    public void onShowProgress(boolean show) {
        for (Fragment page : pages) {
            if (page instanceof BaseFragment && page.isAdded()) {
                ((BaseFragment) page).onShowProgress(show);
            }
        }
    }
}
