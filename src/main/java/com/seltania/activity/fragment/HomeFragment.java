/*
 * Shows a home screen topped by a pager of one or two match cards, which are fetched from a web
 * service and shrink or grow as the main scroll view moves. onCreateView registers the scroll
 * listener and starts DataService.fetchMatchHeader with a Handler that passes each message to
 * BaseActivity.messageHandler. The IWSCallbacks methods turn progress on and off, and a
 * "getMatchHeader" reply picks the items to show and builds MatchHeaderViewAdapter. Each page the
 * adapter inflates is kept in matchHeaderViews, so resizeMatchHeader can switch every page between
 * its full and minified layout while sliding the container. Card taps are ignored while progress
 * is showing; otherwise they open the match detail for request MATCH_DETAIL or ask MainActivity to
 * navigate.
 */
package com.seltania.activity.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.activity.EventDetailActivity;
import com.seltania.activity.MainActivity;
import com.seltania.service.DataService;
import com.seltania.widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.BaseFragment;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements IWSCallbacks {

    /**
     * The two values of matchHeaderPosition: resizeMatchHeader sets it, and the scroll listener
     * reads it so the header only switches toward the other state.
     */
    private final int MATCH_HEADER_FULL = 0;
    private final int MATCH_HEADER_MIN = 1;
    /**
     * The starting listener ignores the Uri and returns null, so the interaction sent from
     * onActivityResult has no effect while this object is in place.
     */
    private OnFragmentInteractionListener mListener = new OnFragmentInteractionListener() {
        @Override
        public Object onFragmentInteraction(Uri uri) {
            return null;
        }
    };
    private ScrollView mainScroll;
    /**
     * Every page view the adapter has inflated, so a resize reaches the off-screen pages too and
     * not just the visible one.
     */
    private ArrayList<View> matchHeaderViews = new ArrayList<>();
    /**
     * The scrollY seen by the previous scroll event, used to work out the direction of the next
     * one.
     */
    private int scrolledDistance = 0;
    /**
     * These two count scroll events, not pixels; they keep adding up across direction changes and
     * reset only when the header switches.
     */
    private int upAmountScrolled = 0;
    private int downAmountScrolled = 0;
    private int matchHeaderPosition = 0;
    /**
     * A switch needs the counter to exceed this value, so it happens on the eleventh event in that
     * direction.
     */
    private int hideThreshold = 10;
    ViewPager matchHeaderPager;
    /**
     * When non-null, it receives every progress change and is cancelled before a card opens the
     * detail screen.
     */
    BaseFragment fragment = null;
    /**
     * Values of each item's "type" field; the reply handler and the pages branch on them.
     */
    private final int MATCH_PLAYED = -1;
    private final int MATCH_PLAYING = 0;
    private final int MATCH_TO_PLAY = 1;
    private Handler handler;
    /**
     * Id of the last played match a page was built for; -1 until such a page exists. A to-play
     * card with the same id is shown as a pending alert.
     */
    private int matchHeaderPlayedId = -1;
    /**
     * Read by the card click listener, so taps do nothing while a request is in progress.
     */
    private boolean isShowingProgress = false;

    /**
     * Request code passed with the detail activity start and checked in onActivityResult.
     */
    public static final int MATCH_DETAIL = 555;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /** Mandatory empty constructor for the fragment manager to instantiate the
    * fragment (e.g. upon screen orientation changes).
    */
    public HomeFragment() {
        // Every message is handed to BaseActivity.messageHandler with this fragment, which
        // implements IWSCallbacks.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                BaseActivity.messageHandler(msg, HomeFragment.this);
            }
        };
    }

    @Override
    public void onShowProgress(boolean state) {
        super.onShowProgress(state);
        // Stored before forwarding so the card click guard sees the same state as the child
        // fragment.
        isShowingProgress = state;

        if(fragment != null)
            fragment.onShowProgress(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ESTAMOS EN", "HOME FRAGMENT");
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        this.mainScroll = (ScrollView) v.findViewById(R.id.mainScroll);
        MyApp.initTracker(getActivity(), toString());
        this.mainScroll.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // The change since the previous event; positive when scrollY grows,
                        // meaning the content has moved further down.
                        int scrolledDy = mainScroll.getScrollY() - scrolledDistance;
                        scrolledDistance = mainScroll.getScrollY();

                        if (scrolledDy > 0) {
                            upAmountScrolled++;
                        } else if (scrolledDy < 0) {
                            downAmountScrolled++;
                        }

                        // Example: at scrollY 300, after eleven events with growing scrollY, the
                        // full header shrinks. Below 280 it never shrinks, however many events
                        // there are.
                        if (scrolledDistance >= 280 && upAmountScrolled > hideThreshold && matchHeaderPosition == MATCH_HEADER_FULL) {
                            resizeMatchHeader(MATCH_HEADER_MIN);
                            upAmountScrolled = 0;
                            downAmountScrolled = 0;
                        } else if (downAmountScrolled > hideThreshold && matchHeaderPosition == MATCH_HEADER_MIN) {
                            resizeMatchHeader(MATCH_HEADER_FULL);
                            downAmountScrolled = 0;
                            upAmountScrolled = 0;
                        } else if (scrolledDistance < 200 && matchHeaderPosition == MATCH_HEADER_MIN) {
                            resizeMatchHeader(MATCH_HEADER_FULL);
                            downAmountScrolled = 0;
                            upAmountScrolled = 0;
                        }
                    }
                }
        );

        // The reply comes back through the handler, and onWSResponse then builds the pager.
        DataService.fetchMatchHeader(v.getContext(), this.handler);
        return v;
    }

    /**
     * Formats a timestamp in seconds with the default locale's calendar; both the played date and
     * the upcoming date and time go through here.
     */
    private String getDate(long timestamp, String formatString) {
        String date = "";

        Locale l = Locale.getDefault();
        Calendar cal = Calendar.getInstance(l);
        // The service sends seconds while Calendar takes milliseconds; for example, 1000 becomes
        // 1000000 ms.
        cal.setTimeInMillis(timestamp * 1000);

        date = (String) DateFormat.format(formatString, cal);

        // Only for the "HH:mm" format: a result such as "18:30" is kept, and any text the pattern
        // rejects is replaced by the pending-date string.
        if(formatString.equals("HH:mm") && !date.matches("((\\s[0-9]|[01][0-9]|2[0-3]):[0-5][0-9])"))
            date = this.getResources().getString(R.string.match_date_pending);

        return date;
    }

    /**
     * Whole minutes since the timestamp, in seconds, up to the device clock.
     */
    private String getTimePlayed(long timestamp) {
        Locale l = Locale.getDefault();
        Calendar nowCal = Calendar.getInstance(l);
        Calendar matchCal = Calendar.getInstance(l);
        matchCal.setTimeInMillis(timestamp * 1000);

        long millis = nowCal.getTimeInMillis() - matchCal.getTimeInMillis();
        long seconds = millis / 1000;
        // Integer division truncates: a match that started 125 seconds ago gives "2", and a
        // timestamp 90 seconds in the future gives "-1".
        long minutes = seconds / 60;

        return String.valueOf(minutes);
    }

    @Override
    public void onWSStart(String title, String message) {
        if(getActivity() != null)
            ((BaseActivity) getActivity()).showProgress(true);
    }

    @Override
    public void onWSStart(String title, int message) {
        if(getActivity() != null)
            ((BaseActivity) getActivity()).showProgress(true);
    }

    @Override
    public void onWSResponse(String action, String status, JSONObject data, Bundle reply) {
        // Replies can arrive after the fragment is detached; then getView and getActivity are not
        // usable, and the reply, along with the progress reset below, is skipped.
        if (isAdded()) {

            if (action.equals("getMatchHeader")) {
                // Only the first two items are inspected; items after the second never reach the
                // pager.
                JSONArray json = data.optJSONArray("items");
                List<String> list = new ArrayList<>();
                JSONArray shown = new JSONArray();

                Locale l = Locale.getDefault();

                // Slot 0 gets a tab only when it is a played match. Slot 1 gets a tab only when it
                // is playing or to play. The title list sets the page count, and page i reads the
                // item of the i-th tab.
                if (json.optJSONObject(0) != null && json.optJSONObject(0).optInt("type") == MATCH_PLAYED) {
                    list.add(getString(R.string.last_match).toUpperCase(l));
                    shown.put(json.optJSONObject(0));
                }

                if (json.optJSONObject(1) != null && json.optJSONObject(1).optInt("type") == MATCH_PLAYING) {
                    list.add(getString(R.string.playing).toUpperCase(l));
                    shown.put(json.optJSONObject(1));
                } else if (json.optJSONObject(1) != null && json.optJSONObject(1).optInt("type") == MATCH_TO_PLAY) {
                    list.add(getString(R.string.next_match).toUpperCase(l));
                    shown.put(json.optJSONObject(1));
                }


                // The adapter receives the titles and the items in the same order, so its page
                // count is the number of tabs, zero to two.
                matchHeaderPager = (ViewPager) getView().findViewById(R.id.matchHeaderPager);
                matchHeaderPager.setAdapter(new MatchHeaderViewAdapter(getView().getContext(), list, shown));
                matchHeaderPager.setCurrentItem(matchHeaderPager.getChildCount() - 1);

                SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) getView().findViewById(R.id.matchHeaderSlidingTab);
                // The tab strip reads its titles from the adapter's getPageTitle.
                mSlidingTabLayout.setViewPager(matchHeaderPager);

                LinearLayout loader = (LinearLayout) getView().findViewById(R.id.matchHeaderLoader);
                // The loading placeholder is hidden only after a "getMatchHeader" reply; for other
                // actions it stays as it is.
                loader.setVisibility(View.GONE);

            }

            ((BaseActivity) getActivity()).showProgress(false);
        }

    }

    @Override
    public void onWSError(String action, String status, String error, Bundle reply) {
        // The progress of the failed request ends, so the drawer and the header take taps again.
        if (isAdded())
            ((BaseActivity) getActivity()).showProgress(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful returns from the match detail screen are handled; an "showJokes" extra
        // asks for a drawer change through mListener.
        if(resultCode == BaseActivity.RESULT_OK) {
            switch (requestCode) {
                case MATCH_DETAIL:
                    if(data.hasExtra("showJokes")) {
                        // The Uri carries scheme "selectNavigationDrawerItem", scheme-specific
                        // part "item" and fragment "2".
                        final Uri uri = Uri.fromParts("selectNavigationDrawerItem", "item", Integer.toString(2));
                        mListener.onFragmentInteraction(uri);
                    }
                    break;
            }
        }
    }

    /**
     * Scales by the screen density and rounds to nearest; for example, 100 dp at density 1.5 gives
     * 150.5, which truncates to 150 px.
     */
    private int dpsToPixels(int dps) {
        final float scale = getView().getContext().getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void resizeMatchHeader(int position) {
        // The container itself slides, while each page swaps which of its two layouts is shown.
        RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.matchHeaderContainer);

        if(position == MATCH_HEADER_MIN) {
            // Moves the container up by 100 dp, which hides the upper part of the full card, with
            // an interpolator that accelerates through the motion.
            layout.animate().translationY(-dpsToPixels(100)).setInterpolator(new AccelerateInterpolator(2));

            // Every stored page swaps to its minified layout, so paging after a shrink shows the
            // same size.
            for(int i = 0; i < matchHeaderViews.size(); i++) {
                View view = matchHeaderViews.get(i);
                view.findViewById(R.id.matchHeaderFull).setVisibility(View.GONE);
                view.findViewById(R.id.matchHeaderMinified).setVisibility(View.VISIBLE);
            }

            // Set last, so the scroll listener's next check sees the new state.
            matchHeaderPosition = MATCH_HEADER_MIN;
        }
        else if(position == MATCH_HEADER_FULL) {
            // Back to the resting offset, with the same acceleration as the shrink.
            layout.animate().translationY(0).setInterpolator(new AccelerateInterpolator(2));

            for(int i = 0; i < matchHeaderViews.size(); i++) {
                View view = matchHeaderViews.get(i);
                view.findViewById(R.id.matchHeaderFull).setVisibility(View.VISIBLE);
                view.findViewById(R.id.matchHeaderMinified).setVisibility(View.GONE);
            }

            matchHeaderPosition = MATCH_HEADER_FULL;
        }
    }

    // This pager adapter works for N items of the same layout
    private class MatchHeaderViewAdapter extends PagerAdapter {
        /**
         * data holds the tab titles and matches holds the items at the same indexes; getCount uses
         * the titles.
         */
        private Context context;
        private List<String> data;
        private JSONArray matches;

        public MatchHeaderViewAdapter(Context context, List<String> data, JSONArray json) {
            this.context = context;
            this.data = data;
            this.matches = json;
        }

        @Override
        public int getCount() {
            return this.data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            // Inflated without a parent; it is attached by container.addView at the end of
            // instantiateItem.
            View v = layoutInflater.inflate(R.layout.match_header_item, null, false);

            // The item for this page comes from the same index as its title, since both were added
            // together in onWSResponse.
            final JSONObject match = matches.optJSONObject(position);
            final JSONObject localTeam = match.optJSONObject("localTeam");
            final JSONObject visitorTeam = match.optJSONObject("visitorTeam");

            final URLImageView imgLocal = (URLImageView) v.findViewById(R.id.imgHomeTeam);
            final URLImageView imgLocalMin = (URLImageView) v.findViewById(R.id.imgHomeTeamMin);
            final TextView txtLocal = (TextView) v.findViewById(R.id.txtHomeTeam);
            // Logo fields are joined to the site host, so they must be paths starting with "/" for
            // the URL to be valid.
            imgLocal.setUrl("http://www.matchsite.example" + localTeam.optString("logo"));
            imgLocalMin.setUrl("http://www.matchsite.example" + localTeam.optString("logo"));
            txtLocal.setText(localTeam.optString("name"));

            final URLImageView imgVisitor = (URLImageView) v.findViewById(R.id.imgVisitorTeam);
            final URLImageView imgVisitorMin = (URLImageView) v.findViewById(R.id.imgVisitorTeamMin);
            final TextView txtVisitor = (TextView) v.findViewById(R.id.txtVisitorTeam);
            imgVisitor.setUrl("http://www.matchsite.example" + visitorTeam.optString("logo"));
            imgVisitorMin.setUrl("http://www.matchsite.example" + visitorTeam.optString("logo"));
            txtVisitor.setText(visitorTeam.optString("name"));

            TextView title = (TextView) v.findViewById(R.id.txtMatchTitle);
            TextView subtitle = (TextView) v.findViewById(R.id.txtMatchSubtitle);
            TextView date = (TextView) v.findViewById(R.id.txtMatchDate);
            TextView time = (TextView) v.findViewById(R.id.txtMatchTime);

            TextView titleMin = (TextView) v.findViewById(R.id.txtMatchTitleMin);
            TextView subtitleMin = (TextView) v.findViewById(R.id.txtMatchSubtitleMin);
            TextView dateMin = (TextView) v.findViewById(R.id.txtMatchDateMin);
            TextView timeMin = (TextView) v.findViewById(R.id.txtMatchTimeMin);

            // Played match: the score is the title, the date goes into the time field, and the
            // minified layout shows only the score and "ended".
            if(match.optInt("type") == MATCH_PLAYED) {
                title.setText(match.optString("fullTimeScoreA") + " - " + match.optString("fullTimeScoreB"));

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) title.getLayoutParams();
                // setMargins takes pixels, so this 20 px top margin looks different from one
                // screen density to another.
                params.setMargins(0, 20, 0, 0);
                title.setLayoutParams(params);

                subtitle.setText(getString(R.string.ended));
                time.setText(getDate(match.optLong("timestamp"), "dd/MM/yyyy"));
                date.setVisibility(View.GONE);

                titleMin.setText(match.optString("fullTimeScoreA") + " - " + match.optString("fullTimeScoreB"));
                subtitleMin.setText(getString(R.string.ended));
                dateMin.setVisibility(View.GONE);
                timeMin.setVisibility(View.GONE);

                // Recorded so a to-play page built later for the same id shows the pending alert
                // instead of a date.
                matchHeaderPlayedId = match.optInt("id");
            }
            else if(match.optInt("type") == MATCH_PLAYING) {
                title.setText(match.optString("fullTimeScoreA") + " - " + match.optString("fullTimeScoreB"));
                subtitle.setText(getString(R.string.playing));
                // The elapsed minutes are written, but the full layout hides them right away; only
                // the minified layout shows them, in its date field.
                time.setText(getTimePlayed(match.optLong("timestamp")) + "´");
                time.setVisibility(View.GONE); // De momento ocultar el tiempo que va el partido
                date.setVisibility(View.GONE);

                titleMin.setText(match.optString("fullTimeScoreA") + " - " + match.optString("fullTimeScoreB"));
                subtitleMin.setText(getString(R.string.playing));
                dateMin.setText(getTimePlayed(match.optLong("timestamp")) + "´");
                timeMin.setVisibility(View.GONE);
            }
            else if(match.optInt("type") == MATCH_TO_PLAY) {

                // This depends on the played page having been built first; until then
                // matchHeaderPlayedId keeps its earlier value, -1 at the start.
                if(match.optInt("id") != matchHeaderPlayedId) {
                    date.setText(getDate(match.optLong("timestamp"), "dd/MM/yyyy"));
                    time.setText(getDate(match.optLong("timestamp"), "HH:mm") + " HS");
                    subtitle.setVisibility(View.GONE);

                    dateMin.setText(getDate(match.optLong("timestamp"), "dd/MM/yyyy"));
                    timeMin.setText(getDate(match.optLong("timestamp"), "HH:mm") + " HS");
                    subtitleMin.setVisibility(View.GONE);
                    titleMin.setVisibility(View.GONE);
                }
                else {
                    // Same match as the last played one: teams, logos, texts and scores are all
                    // hidden, and only the to-confirm alerts are shown in both layouts.
                    txtLocal.setVisibility(View.GONE);
                    txtVisitor.setVisibility(View.GONE);
                    date.setVisibility(View.GONE);
                    subtitle.setVisibility(View.GONE);
                    title.setVisibility(View.GONE);

                    dateMin.setVisibility(View.GONE);
                    subtitleMin.setVisibility(View.GONE);
                    titleMin.setVisibility(View.GONE);
                    time.setVisibility(View.GONE);
                    timeMin.setVisibility(View.GONE);

                    imgLocal.setVisibility(View.GONE);
                    imgLocalMin.setVisibility(View.GONE);
                    imgVisitor.setVisibility(View.GONE);
                    imgVisitorMin.setVisibility(View.GONE);

                    LinearLayout alert = (LinearLayout) v.findViewById(R.id.matchHeaderToConfirmAlert);
                    LinearLayout alertMin = (LinearLayout) v.findViewById(R.id.matchHeaderToConfirmAlertMin);
                    alert.setVisibility(View.VISIBLE);
                    alertMin.setVisibility(View.VISIBLE);
                }
            }

            // Each page's click uses the item captured from instantiateItem, not whatever page is
            // selected at the time of the tap.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while a request shows progress; before leaving, the child
                    // fragment, if any, is cancelled.
                    if(!isShowingProgress) {
                        if(fragment != null)
                            fragment.onCancel();

                        Intent intent = new Intent(context, EventDetailActivity.class);

                        try {
                            // Upcoming matches do not open a detail screen; MainActivity moves to
                            // its section 1 instead.
                            if(match.optInt("type") == MATCH_TO_PLAY)
                                ((MainActivity) getActivity()).navigateTo(1);
                            else {
                                // This changes the item stored in the adapter: "type" becomes a
                                // string, which optInt reads as 0. A second tap therefore still
                                // takes this branch, because 0 is MATCH_PLAYING and not
                                // MATCH_TO_PLAY.
                                match.put("type", "matchEvent");
                                // getInt throws when "id" is missing or not numeric; the catch
                                // below then prints the error, and no activity is started.
                                match.put("match", match.getInt("id"));
                                intent.putExtra("item", match.toString());
                                intent.putExtra("showComments", true);
                                // Started from the activity with MATCH_DETAIL as the request code;
                                // onActivityResult above checks for that code.
                                getActivity().startActivityForResult(intent, MATCH_DETAIL);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Recorded before it is attached, so a resize that happens later also reaches this
            // page.
            matchHeaderViews.add(v);
            container.addView(v);
            return v;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The adapter has at most two titles, so only positions 0 and 1 return one; any other
            // position gets null.
            switch (position) {
                case 0:
                    return data.get(position);
                case 1:
                    return data.get(position);
                default:
                    return null;
            }
        }

    }
}
