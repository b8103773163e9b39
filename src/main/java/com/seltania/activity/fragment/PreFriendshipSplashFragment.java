package com.seltania.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltania.MyApp;
import com.seltania.R;

import org.eu.ledo.android.BaseFragment;

/**
 * Intro of PreFriendshipActivity: finding friends among the phone's contacts. Its buttons call
 * the host's onSplashButtonClick (continue) and onCancelButtonClick (not now) from the layout.
 */
public class PreFriendshipSplashFragment extends BaseFragment {

    public static PreFriendshipSplashFragment newInstance() {
        return new PreFriendshipSplashFragment();
    }

    public PreFriendshipSplashFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyApp.initTracker(getActivity(), toString());
        return inflater.inflate(R.layout.fragment_pre_friendship_splash, container, false);
    }
}
