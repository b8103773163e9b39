package com.seltania.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.seltania.MyApp;
import com.seltania.R;

import org.json.JSONObject;

/**
 * Profile section: a user's profile and wall as tabs. Both pages get the user's slug; the own
 * profile is the one of MyApp.user.
 */
public class UserProfileTabbedFragment extends TabbedFragment {

    private static final String ARG_USER_SLUG = "userSlug";
    private String slug;

    /**
     * The own profile.
     */
    public static UserProfileTabbedFragment newInstance() {
        return newInstance(MyApp.user);
    }

    /**
     * Only the user's slug is used; a null user means the own profile.
     */
    public static UserProfileTabbedFragment newInstance(JSONObject user) {
        if (user == null)
            user = MyApp.user;
        return newInstance(user.optString("slug"));
    }

    public static UserProfileTabbedFragment newInstance(String slug) {
        UserProfileTabbedFragment fragment = new UserProfileTabbedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_SLUG, slug);
        fragment.setArguments(args);
        return fragment;
    }

    public UserProfileTabbedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            slug = getArguments().getString(ARG_USER_SLUG);
        if (slug == null || slug.isEmpty())
            slug = MyApp.user.optString("slug");
    }

    @Override
    protected TabsPagerAdapter createAdapter() {
        return new TabsPagerAdapter(getChildFragmentManager(),
                getString(R.string.nd_tab_profile), getString(R.string.nd_tab_wall)) {
            @Override
            public Fragment getItem(int position) {
                if (position == 1)
                    return UserWallFragment.newInstance(slug);
                return UserProfileFragment.newInstance(slug);
            }
        };
    }
}
