/*
 * Hosts the pre-friendship screens as fragments swapped into R.id.container. Anonymous users are
 * first sent to MyLoginActivity, and after a successful login they see the splash fragment.
 * Signed-in users start at the prospect list, or at the splash when the intent carries
 * "showSplash" set to true. Click handlers move from the splash to the prospect list and from
 * "skip" to the invite list. Fragments share one JSON string through onFragmentInteraction.
 */
package com.seltania.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.activity.fragment.PreFriendshipInviteListFragment;
import com.seltania.activity.fragment.PreFriendshipProspectListFragment;
import com.seltania.activity.fragment.PreFriendshipSplashFragment;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.BaseFragment;

public class PreFriendshipActivity extends BaseActivity implements BaseFragment.OnFragmentInteractionListener {
    /**
     * Request code for the login screen, matched in onActivityResult.
     */
    private static final int RC_LOGIN = 999;

    FragmentManager fragmentManager;

    /**
     * Holds the fragment currently shown, so showProgress can forward progress changes to it.
     */
    BaseFragment fragment = null;

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) { return false; }

    @Override
    public void showProgress(boolean show) {
        if (fragment != null) fragment.onShowProgress(show);
        super.showProgress(show);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pre_friendship);

        fragmentManager = getSupportFragmentManager();

        // For an anonymous user nothing is placed in the container until the login returns
        // RESULT_OK.
        if(MyApp.isAnonymous()){
            Intent intent = new Intent(this, MyLoginActivity.class);
            startActivityForResult(intent, RC_LOGIN);
        }else {
            fragment = new PreFriendshipProspectListFragment();

            boolean showSplash = getIntent().getBooleanExtra("showSplash", false);
            if (showSplash) {
                fragment = PreFriendshipSplashFragment.newInstance();
            }
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    public void onCancelButtonClick(View v) {
        finish();
    }
    public void onSplashButtonClick(View v) {
        fragment = new PreFriendshipProspectListFragment();
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void onAddFriendsSkipButtonClick(View v) {
        fragment = new PreFriendshipInviteListFragment();
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Holds the value that fragments store and read through onFragmentInteraction. It stays null
     * until a fragment sets it.
     */
    private String registeredContactsJSON;
    @Override
    public Object onFragmentInteraction(Uri uri) {
        Object result = null;
        if (uri.getScheme().equals("getData") && uri.getSchemeSpecificPart().equals("registeredContactsJSON")) {
            result = registeredContactsJSON;
        } else if (uri.getScheme().equals("setData") && uri.getSchemeSpecificPart().equals("registeredContactsJSON")) {
            registeredContactsJSON = uri.getFragment();
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, including a cancelled login, are ignored, so the container
        // stays empty.
        if(resultCode != RESULT_OK){
            return;
        }
        switch(requestCode){
            case RC_LOGIN:
                fragment = PreFriendshipSplashFragment.newInstance();
                fragmentManager.beginTransaction().replace(R.id.container,fragment).commit();
                break;
            default:
                break;
        }
    }
}
