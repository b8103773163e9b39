/*
 * Runs the main screen, where a navigation drawer position picks the fragment shown in the
 * container or starts another activity. onCreate sends the user to SelectTeamActivity when no user
 * is loaded. Otherwise it sets up the drawer, whose selections arrive in
 * onNavigationDrawerItemSelected. That method first turns push-notification extras (key "nt" plus
 * type-specific keys) into a fragment or an EventDetailActivity or WebViewActivity launch, and
 * uses the drawer position only when no fragment results. Fragments share competition and round
 * slugs through onFragmentInteraction URIs, and results of started activities come back through
 * onActivityResult to reselect a drawer item.
 */
package com.seltania.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.Session;
import com.seltania.MyApp;
import com.seltania.NotificationConstants;
import com.seltania.R;
import com.seltania.activity.fragment.FriendsTabbedFragment;
import com.seltania.activity.fragment.HomeFragment;
import com.seltania.activity.fragment.HumorListFragment;
import com.seltania.activity.fragment.MatchesTabbedFragment;
import com.seltania.activity.fragment.MediaSelectionFragment;
import com.seltania.activity.fragment.NavigationDrawerFragment;
import com.seltania.activity.fragment.NewsFragment;
import com.seltania.activity.fragment.UserProfileTabbedFragment;
import com.seltania.activity.fragment.UserWallFragment;
import com.seltania.database.util.MyDBHandler;

import java.util.ArrayList;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.BaseFragment;
import org.eu.ledo.android.MyApplication;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,BaseFragment.OnFragmentInteractionListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Fragment last placed in the container by onNavigationDrawerItemSelected or the news branch
     * of onFragmentInteraction; showProgress forwards to it, and it stays null until the first
     * placement.
     */
    private BaseFragment currentFragment;
    private static Context context;
	/**
	 * True for 2000 ms after a first back press with an empty back stack; a second press in that
	 * window exits.
	 */
	private boolean doubleBackToExitPressedOnce = false;
	/**
	 * Both slugs start empty and are read and written by fragments through getData and setData
	 * URIs; competitionSlug is also set from an AFR_RETURN result.
	 */
	private String competitionSlug = "";
	private String roundSlug = "";
	private int[] positions;
	/**
	 * Request code for MyLoginActivity; on RESULT_OK onActivityResult reselects the drawer's
	 * SELECTED_SECTION.
	 */
	public static final int DO_LOGIN = 999;
    private NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * True when the intent carried FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, meaning the app was
	 * reopened from recents; notification extras are then ignored so the same target is not opened
	 * again.
	 */
	boolean launchedFromHistory;
	/**
	 * Notification types for which onNavigationDrawerItemSelected builds an activity launch or
	 * fragment; it is filled by double-brace initialization, an anonymous ArrayList subclass.
	 */
	private ArrayList<Integer> allNotifications = new ArrayList<Integer>() {{
        add(NotificationConstants.MATCH_START); add(NotificationConstants.MATCH_END); add(NotificationConstants.GOAL); add(NotificationConstants.RIVAL_GOAL);
        add(NotificationConstants.END_DATE); add(NotificationConstants.CONTACT_REGISTERED); add(NotificationConstants.FRIEND_COMMENTED_MY_WALL); add(NotificationConstants.FRIEND_COMMENTED_OWN_WALL);
        add(NotificationConstants.FRIEND_COMMENTED_ANOTHER_FRIENDS_WALL); add(NotificationConstants.FRIEND_SENT_ME_A_JOKE); add(NotificationConstants.FRIEND_COMMENT_MATCH); add(NotificationConstants.FRIEND_REQUEST_RECEIVED);
        add(NotificationConstants.FRIEND_REQUEST_ACCEPTED); add(NotificationConstants.MATCH_STREAMING); add(NotificationConstants.MATCH_EVENT_VIDEO); add(NotificationConstants.MANUAL);
    }};

	/**
	 * Returns a fragment only for FRIEND_REQUEST_ACCEPTED and FRIEND_REQUEST_RECEIVED, and null
	 * for other types, null extras or extras without "nt". "nt" is a numeric string, and a
	 * non-numeric value throws NumberFormatException.
	 */
	public static Fragment getNotificationFragment (Bundle extras){
        if(extras!=null){
            Log.d("LOG1 -> getNotificationFragment",extras.toString());
        }
        Fragment fr = null;
        if(extras!=null && extras.containsKey("nt")){
            // Kept so that onCreate can fall back to these extras when a later launch intent has
            // none.
            MyApp.extras = extras;
            int notificationType = Integer.parseInt(extras.getString("nt"));
            JSONObject extraData = null;
            JSONObject jsonUser = null;
            // extraData is a JSON string whose optional "user" object gives the profile and
            // selectedUserId, which stays -1 without it; a parse failure is printed and leaves
            // both JSON values null.
            int selectedUserId = -1;try {
                if(extras.containsKey("extraData")){
                    extraData = (JSONObject) new JSONTokener(extras.getString("extraData")).nextValue();
                }
            } catch (JSONException e) {e.printStackTrace();}
            if(extraData!=null) {jsonUser = extraData.optJSONObject("user"); if (jsonUser!=null)selectedUserId = jsonUser.optInt("id");}
            switch (notificationType){
                case NotificationConstants.FRIEND_REQUEST_ACCEPTED:
                    // show the profile of the notified user, or the own profile
                    if(jsonUser==null) jsonUser = MyApp.user;
                    fr = UserProfileTabbedFragment.newInstance(jsonUser);
                    break;

                case NotificationConstants.FRIEND_REQUEST_RECEIVED:
                    // go to friends list
                    fr = FriendsTabbedFragment.newInstance();
                    break;
            }
        }
        return fr;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyDBHandler myDBHandler = new MyDBHandler(this, null);
        setContentView(R.layout.activity_main);
        Log.d("LOG1 -> MainActivity", "init");
        Intent i = getIntent();
		Bundle extras = i.getExtras();
        // Falls back to the extras last stored by getNotificationFragment when this intent carries
        // none.
        if(extras==null) extras = MyApp.extras;
       if(extras!=null)Log.d("LOG1 -> MainActivity",extras.toString());
		launchedFromHistory = (i != null && (i.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
        // With no loaded user, SelectTeamActivity starts in a new task that clears this one, and
        // the notification extras are forwarded. The drawer is never set up on this path, so
        // mNavigationDrawerFragment stays null.
        if(MyApp.user==null) {
            i = new Intent(getApplicationContext(),SelectTeamActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(extras!=null)
                i.putExtras(extras);
            startActivity(i);
        }
        else {
            context = getApplicationContext();
            // The drawer fragment is declared in activity_main; setUp binds it to the DrawerLayout
            // before selections can arrive.
            mNavigationDrawerFragment = (NavigationDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            // Set up the drawer.
            mNavigationDrawerFragment.setUp(
                    R.id.navigation_drawer,
                    (DrawerLayout) findViewById(R.id.drawer_layout));
            getSupportFragmentManager().addOnBackStackChangedListener(this);
        }
    }
	
	/**
	 * Disables the drawer's action bar while busy, lets the current fragment react, then runs the
	 * base behaviour; the null checks cover the no-user path and the time before the first
	 * selection.
	 */
	@Override
	public void showProgress(boolean enable) {
		if(mNavigationDrawerFragment!=null)
			mNavigationDrawerFragment.DisableActionBar(enable);
		if(currentFragment!=null)
			currentFragment.onShowProgress(enable);
		super.showProgress(enable);
	}
   
    /**
     * Reads the current intent and at once replaces it with an empty one, so notification extras
     * are used once: a later selection finds no extras and no history flag, and goes straight to
     * the position switch.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
		FragmentManager fragmentManager = getSupportFragmentManager();
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        setIntent(new Intent());
        
        this.launchedFromHistory = (i.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        // For types 10 and 11 this replaces the drawer position below, unless the app is reopened
        // from recents.
        Fragment fr = launchedFromHistory ? null : getNotificationFragment(extras);
        if(!launchedFromHistory && extras!=null && extras.containsKey("nt")){
            // mark the notification as handled
            i.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            int notificationType = Integer.parseInt(extras.getString("nt"));
            // Types outside allNotifications start no activity, but a fragment already returned by
            // getNotificationFragment still replaces the drawer position.
            if(allNotifications.contains(notificationType)){
                JSONObject item = new JSONObject();
                // Default target, carrying item as the "item" string extra. The fragment cases set
                // intent to null and MANUAL swaps in WebViewActivity. Types such as END_DATE and
                // CONTACT_REGISTERED reach default and open EventDetailActivity with an empty
                // item.
                Intent intent = new Intent(this, EventDetailActivity.class);
                int momentumId;
                switch (notificationType){
                    case NotificationConstants.MATCH_EVENT_VIDEO:
                    case NotificationConstants.MATCH_STREAMING:
                    case NotificationConstants.RIVAL_GOAL:
                    case NotificationConstants.FRIEND_COMMENT_MATCH:
                    case NotificationConstants.MATCH_END:
                    case NotificationConstants.GOAL:
                    case NotificationConstants.MATCH_START:
                        // "maid" has to parse as an int because that parseInt sits outside the
                        // inner NumberFormatException guard; "mtid" falls back to -1 when missing
                        // or non-numeric.
                        try {
                            item.put("type","matchEvent");
                            item.put("match",Integer.parseInt(extras.getString("maid")));
                            momentumId = -1;
                            try{momentumId = Integer.parseInt(extras.getString("mtid"));}catch(NumberFormatException nfe){}
                            // showComments is added only for match comments, and showVideos only
                            // for streaming and event-video notifications.
                            if(notificationType == NotificationConstants.FRIEND_COMMENT_MATCH)intent.putExtra("showComments",true);
                            if(notificationType == NotificationConstants.MATCH_STREAMING || notificationType == NotificationConstants.MATCH_EVENT_VIDEO)intent.putExtra("showVideos",true);
                            item.put("momentumId",momentumId);
                        } catch (JSONException e) {e.printStackTrace();}
                        break;
                    case NotificationConstants.FRIEND_COMMENTED_ANOTHER_FRIENDS_WALL:
                    case NotificationConstants.FRIEND_COMMENTED_OWN_WALL:
                    case NotificationConstants.FRIEND_COMMENTED_MY_WALL:
                        try {
                            item.put("type","thread");
                            // Integer.parseInt(null) throws NumberFormatException, so a missing or
                            // non-numeric objId becomes -1.
                            int objId = -1; try{objId = Integer.parseInt(extras.getString("objId"));}catch(NumberFormatException nfe){}
                            item.put("objId",objId);
                        } catch (JSONException e) {e.printStackTrace();}
                        break;
                    case NotificationConstants.FRIEND_SENT_ME_A_JOKE:
                        try {
                            item.put("type","shareJoke");
                            // getString returns null when "slug" is absent, and JSONObject.put
                            // with a null value leaves no "joke" key in item.
                            String joke = ""; try{joke = extras.getString("slug");}catch(NumberFormatException nfe){}
                            item.put("joke",joke);
                        } catch (JSONException e) {e.printStackTrace();}
                        break;
                    // A fragment replaces any activity launch; if extraData fails to parse, fr
                    // keeps the FriendsTabbedFragment already built by getNotificationFragment.
                    case NotificationConstants.FRIEND_REQUEST_RECEIVED:// friends list
                        intent = null;
                        try {
                            JSONObject extraData = new JSONObject(extras.getString("extraData"));
                            fr = FriendsTabbedFragment.newInstance();
                        } catch (JSONException e) {e.printStackTrace();}
                        break;
                    // This case requires extraData.user. Without it the JSONException leaves fr as
                    // getNotificationFragment built it, which is the profile of MyApp.user.
                    case NotificationConstants.FRIEND_REQUEST_ACCEPTED:
                        intent = null;
                        try {
                            JSONObject extraData = new JSONObject(extras.getString("extraData"));
                            fr =  UserProfileTabbedFragment.newInstance(extraData.getJSONObject("user"));
                        } catch (JSONException e) {e.printStackTrace();}
                        break;
                    // Copies every notification extra into the WebViewActivity intent; an empty
                    // "item" is added too.
                    case NotificationConstants.MANUAL:
                        intent = new Intent(this,WebViewActivity.class);
                        intent.putExtras(extras);
                        break;
                    default:
                        break;
                }
                if(intent!=null) {
                    intent.putExtra("item", item.toString());
                    // Request code 666 comes back to onActivityResult, which reselects a drawer
                    // item on RESULT_OK.
                    startActivityForResult(intent,666);
                }
            }
        }
        // A notification fragment overrides the requested position, and the early return skips the
        // position switch.
        if(fr!=null) {
            currentFragment = (BaseFragment) fr;
            fragmentManager.beginTransaction().replace(R.id.container, fr).commit();
            return;
        }
        switch (position) {
          case 0:
              currentFragment = HomeFragment.newInstance();
              fragmentManager.beginTransaction().replace(R.id.container, currentFragment).commit();
              break;
          case 1:
              currentFragment = MatchesTabbedFragment.newInstance();
              fragmentManager.beginTransaction().replace(R.id.container, currentFragment).commit();
              break;
          case 2:
              currentFragment = HumorListFragment.newInstance();
              fragmentManager.beginTransaction().replace(R.id.container, currentFragment).commit();
              break;
          case 3:
              currentFragment = MediaSelectionFragment.newInstance();
              // A saved fanpage set is copied into the user JSON and NewsFragment is shown.
              // Without one, or if putOpt throws, MediaSelectionFragment stays so fanpages can be
              // chosen.
              if(MyApp.sharedPrefs.contains("mediaFanpages")){
                  try {
                      MyApp.user.putOpt("mediaFanpages", MediaSelectionFragment.setToList(MyApp.sharedPrefs.getStringSet("mediaFanpages", null)));
                      currentFragment = NewsFragment.newInstance();
                  } catch (JSONException e) {e.printStackTrace();}
              }
              fragmentManager.beginTransaction().replace(R.id.container, currentFragment).commit();
              break;
          case 4:
              // Anonymous users go to login instead; onActivityResult then reselects
              // SELECTED_SECTION on success.
              if(MyApp.isAnonymous()) {
                  Intent intent = new Intent(this, MyLoginActivity.class);
                  startActivityForResult(intent, DO_LOGIN);
              }
              else {
                  currentFragment = UserProfileTabbedFragment.newInstance();
                  fragmentManager.beginTransaction().replace(R.id.container, currentFragment).commit();
              }
              break;
          case 5:
              if(MyApp.isAnonymous()) {
                  Intent intent = new Intent(this, MyLoginActivity.class);
                  startActivityForResult(intent, DO_LOGIN);
              }
              else {
                  currentFragment = FriendsTabbedFragment.newInstance();
                  fragmentManager.beginTransaction().replace(R.id.container, currentFragment).commit();
              }
              break;
          case 6:
              Intent intent = new Intent(this, SettingsActivity.class);
              startActivity(intent);
              break;
          case 7:
              // Logout: removes stored credentials and the media selection, writes synchronously
              // with commit, clears the user and finishes.
              MyApplication.sharedPrefs.edit().remove("email").remove("password").remove("facebookId").remove("facebookToken").remove("mediaFanpages").commit();
              MyApp.user = null;
              finish();
              break;
        }
    }

	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {    
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook session receives every result first so its login flow can complete; after
		// that only RESULT_OK results are acted on.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
		if(resultCode==RESULT_OK){
			switch (requestCode) {
				case 666: {
					// Because resultCode is already RESULT_OK, position always becomes
					// SELECTED_SECTION, unless showJokes forces 2; data has to be non-null for
					// hasExtra.
					int position = 1;
					if(resultCode==RESULT_OK)
						position = NavigationDrawerFragment.SELECTED_SECTION;
					if(data.hasExtra("showJokes"))
						position = 2;
					mNavigationDrawerFragment.selectItem(position);
					break;
				}
				case DO_LOGIN: {
					int position = 1;
					if(resultCode==RESULT_OK)
						position = NavigationDrawerFragment.SELECTED_SECTION;
					mNavigationDrawerFragment.selectItem(position);
					break;
				}
				// Switches to drawer position 2 only when the match detail returned showJokes.
				case HomeFragment.MATCH_DETAIL:
					if(data.hasExtra("showJokes"))
						mNavigationDrawerFragment.selectItem(2);
					break;
				// Stores the returned slug and shows HumorListFragment, which can read the slug
				// back through a getData:competitionSlug URI.
				case UserWallFragment.AFR_RETURN:
					if(data!=null){
						String slug = data.getStringExtra("competitionSlug");
						if(slug!=null){
							competitionSlug = slug;
							FragmentManager fragmentManager = getSupportFragmentManager();
							fragmentManager.beginTransaction().replace(R.id.container, HumorListFragment.newInstance()).commit();
						}
					}
					break;
				default:break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Pops a fragment back stack entry first. With an empty stack the first press shows a
		// toast and arms the flag, a second press within 2000 ms runs the default back handling,
		// and otherwise the posted Runnable disarms it.
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else  {
			if (doubleBackToExitPressedOnce) {
				super.onBackPressed();
		        return;
		    }
		    this.doubleBackToExitPressedOnce = true;
		    Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
		    new Handler().postDelayed(new Runnable() {
		        @Override
		        public void run() {
		            doubleBackToExitPressedOnce = false;                       
		        }
		    }, 2000);
		}
	}

	@Override
	public void onBackStackChanged() {
	}

	@Override
	public String onFragmentInteraction(Uri uri){
		// The URI scheme names the action, the scheme-specific part the key and the fragment the
		// value. For example setData:competitionSlug#abc stores "abc", and getData:competitionSlug
		// then returns it; only getData returns non-null. A URI without a scheme throws
		// NullPointerException here.
		if(uri.getScheme().equals("getData")){
			if(uri.getSchemeSpecificPart().equals("competitionSlug")){
				return competitionSlug;
			}
			if(uri.getSchemeSpecificPart().equals("roundSlug")){
				return roundSlug;
			}
		}
		if(uri.getScheme().equals("setData")){
			if(uri.getSchemeSpecificPart().equals("competitionSlug")){
				competitionSlug = uri.getFragment();
			}
			if(uri.getSchemeSpecificPart().equals("roundSlug")){
				roundSlug = uri.getFragment();
			}
		}
		if(uri.getScheme().equals("selectNavigationDrawerItem"))
			mNavigationDrawerFragment.selectItem(Integer.parseInt(uri.getFragment()));
		// selectMedia and showArticles swap in a new fragment; any other part commits
		// currentFragment again.
		if(uri.getScheme().equals("news")){
			FragmentManager fragmentManager = getSupportFragmentManager();
			if(uri.getSchemeSpecificPart().equals("selectMedia"))
                currentFragment = MediaSelectionFragment.newInstance();
			if(uri.getSchemeSpecificPart().equals("showArticles"))
                currentFragment = NewsFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.container, currentFragment).commit();
		}
		return null;
	}
	
	/**
	 * The View parameter fits an android:onClick handler. The wallFacebookLogin flag goes to
	 * MyLoginActivity, and the result comes back as a DO_LOGIN request.
	 */
	public void wallFacebookLogin(View view){
		Intent i = new Intent(this, MyLoginActivity.class);
        Bundle b = new Bundle();
        b.putBoolean("wallFacebookLogin", true);
        i.putExtras(b);
        startActivityForResult(i,DO_LOGIN);
	}

    /**
     * Uses the drawer's selectItem, the same call onActivityResult uses, so it needs the drawer to
     * be set up in onCreate.
     */
    public void navigateTo(int position){
        mNavigationDrawerFragment.selectItem(position);
    }
}
