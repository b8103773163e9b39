/*
 * Shows sports matches picked through a cascade of competition, then season, then round, then
 * optionally week, with each level loaded on demand through DataService. Replies are posted to the
 * handler, which passes them with this fragment to BaseActivity.messageHandler; onWSResponse then
 * dispatches by action name to handleFetchCompetitions, parseSeasons, parseRounds, parseWeeks and
 * parseMatches. The chosen slugs and week id live in shared fields and are also published to the
 * host activity as "setData" URIs through mListener, so onAttach must have run before any reply
 * arrives. Weeks or rounds appear as a horizontal bar of radio buttons. Each match is a list group
 * whose single child row opens EventDetailActivity in different modes.
 */
package com.seltania.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.activity.EventDetailActivity;
import com.seltania.service.DataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.BaseFragment;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchesListFragment extends BaseFragment implements IWSCallbacks{
	
	/**
	 * Request code passed to startActivityForResult by the match row buttons and matched in
	 * onActivityResult.
	 */
	private final static int MATCH_DETAIL = 555;
	/**
	 * Stored in each bar button's tag so clickListener can tell a week pick from a round pick.
	 */
	private final static int TYPE_WEEK = 1;
	private final static int TYPE_ROUND = 2;
	
	SwipeRefreshLayout swipeView;
	JSONArray matches;
	ExpandableListView listMatches;
	/**
	 * seasons and rounds also act as the memory of the previous reply, which the empty-reply
	 * guards in parseSeasons and parseRounds test.
	 */
	JSONArray competitions;
	JSONArray seasons;
	JSONArray rounds;
	/**
	 * Kept in step by onShowProgress; the match row buttons ignore taps while it is true.
	 */
	private boolean isShowingProgressBox;
	private BaseFragment.OnFragmentInteractionListener mListener;
	
	/**
	 * DataService callers pass this handler, so their replies and errors arrive here and are
	 * handed on with this fragment as the callback target.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			BaseActivity.messageHandler(msg, MatchesListFragment.this);
		}
	};

    public static MatchesListFragment newInstance() {
    	return new MatchesListFragment();
    }

	Spinner spinnerCompetition;
	Spinner spinnerRound;
	HashMap<String, Bitmap> teamLogos = new HashMap<String, Bitmap>();
	RadioGroup radioGroup;
	
	@Override
	public void onShowProgress(boolean state) {
		// Recorded before calling super so the flag already holds the new state when the base
		// class acts on it.
		isShowingProgressBox = state;
		super.onShowProgress(state);
	}
	
	/**
	 * An empty array makes this fetch the seasons again for the selected competition, unless the
	 * reply before was empty too, so an empty competition is not asked without end. Otherwise
	 * the entry flagged "current" is preselected, falling back to the first. For [A, B(current),
	 * C], position 1 is selected and B's slug is published.
	 */
	private void parseSeasons(final JSONArray oSeasons){
		int selected = 0;
		if (oSeasons.length() > 0) {
			seasons = oSeasons;
			List<String> lSeasons = new ArrayList<String>();
			String selectedSlug = "";
			for (int i = 0; i < oSeasons.length();i++) {
				final JSONObject season = oSeasons.optJSONObject(i);
				lSeasons.add(i, season.optString("name"));
				// A later "current" entry overrides an earlier one, so with two current entries
				// the last one wins; the i == 0 branch only sets the fallback slug and leaves
				// selected at 0.
				if (season.optBoolean("current", false)) {
					selected = i;
					selectedSlug = season.optString("slug");
				} else {
					if (i == 0) {
						selectedSlug = season.optString("slug");
					}
				}
			}
			// The season slug is published before the spinner is built, so the host knows it even
			// if no selection event follows.
			Uri uri = Uri.fromParts("setData", "seasonSlug", selectedSlug);
			mListener.onFragmentInteraction(uri);
			
			// Each call inflates a fresh view and ignores convertView; the closed spinner shows
			// only the calendar icon, and the dropdown shows only the season name.
			ArrayAdapter rAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_with_logo_item, lSeasons){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
					View v = inflater.inflate(R.layout.spinner_with_logo_item, null);
					v.findViewById(android.R.id.text1).setVisibility(View.GONE);
					Bitmap icon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.calendar2);
					URLImageView imageView = (URLImageView)v.findViewById(R.id.icon);
					imageView.setImageBitmap(icon);
					return v;
				}

				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
					View v = inflater.inflate(R.layout.spinner_with_logo_item, null);
					v.findViewById(R.id.icon).setVisibility(View.GONE);
					TextView t = (TextView)v.findViewById(android.R.id.text1);
					t.setSingleLine(true);
					t.setText(lSeasons.get(position));
					return v;
				}
			};
			spinnerRound.setAdapter(rAdapter);
			spinnerRound.setSelection(selected);
			spinnerRound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Entries typed "season" lead to a round fetch; any other entry is treated
						// as a round itself, so its slug is published and its matches are shown.
						JSONObject season = oSeasons.optJSONObject(position);
						if (season.optString("type").equals("season")) {
							selectedSeasonSlug = season.optString("slug");
							DataService.fetchRounds(getActivity(), handler, selectedSeasonSlug);
						} else {
							selectedRoundSlug = season.optString("slug");
							Uri uri = Uri.fromParts("setData", "roundSlug", selectedRoundSlug);
							mListener.onFragmentInteraction(uri);
							JSONArray weeks = season.optJSONArray("weeks");
							// Weeks plus embedded matches are used directly; without weeks,
							// embedded matches are shown if there are any, and otherwise the whole
							// round is fetched with week -1.
							if (weeks != null && weeks.length() > 0) {
								parseWeeks(weeks);
								parseMatches(season.optJSONArray("matches"));
							} else {
								if (season.optJSONArray("matches").length()>0){
									parseMatches(season.optJSONArray("matches"));
								} else {
									DataService.fetchMatches(getActivity(), handler, selectedRoundSlug, -1);
								}
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}});
		} else if (seasons == null || seasons.length() > 0) {
			seasons = oSeasons;
			DataService.fetchSeasons(getActivity(), handler, selectedCompetitionSlug);
		}
	}
	
	/**
	 * The first round is the default, and a round flagged "current" overrides it. Matches are
	 * shown here only for a current round. Without one, the list keeps what it had. An empty array
	 * fetches the rounds again, unless the reply before was empty too.
	 */
	public void parseRounds(JSONArray oRounds) {
		if (oRounds.length() > 0) {
			rounds = oRounds;
			List<String> lRounds = new ArrayList<String>();
			JSONObject selectedRound = null;
			// Cleared first so a slug from an earlier round set cannot survive into this one.
			selectedRoundSlug = "";
			for (int i = 0; i < oRounds.length();i++) {
				JSONObject round = oRounds.optJSONObject(i);
				lRounds.add(i, round.optString("name"));
				// parseMatches runs for every current round met, so the list ends with the last
				// current round's matches. For [R1, R2(current)], R2's matches are shown and R2's
				// slug is published.
				if (round.optBoolean("current", false)) {
					parseMatches(round.optJSONArray("matches"));
					selectedRoundSlug = round.optString("slug");
					selectedRound = round;
				} else {
					if (i == 0) {
						selectedRoundSlug = round.optString("slug");
						selectedRound = round;
					}
				}
			}
			Uri uri = Uri.fromParts("setData", "roundSlug", selectedRoundSlug);
			mListener.onFragmentInteraction(uri);
			if (selectedRound != null) {
				// A selected round with weeks fills the bar with week buttons; otherwise the
				// rounds themselves become round buttons.
				if (selectedRound.has("weeks") && selectedRound.optJSONArray("weeks").length() > 0) {
					parseWeeks(selectedRound.optJSONArray("weeks"));
				} else {
					addButtonsToScrollView(oRounds, TYPE_ROUND);
				}
			}
		} else if (rounds == null || rounds.length() > 0) {
			rounds = oRounds;
			DataService.fetchRounds(getActivity(), handler, selectedSeasonSlug);
		}
	}
	
	/**
	 * Week buttons capture selectedRoundSlug into their tags at build time, so the slug held at
	 * that moment is the one stored.
	 */
	public void parseWeeks(JSONArray oWeeks){
		Log.d("parseWeeks", "2");
		addButtonsToScrollView(oWeeks, TYPE_WEEK);
	}
	
	/**
	 * Replaces the adapter on every call; a null array yields zero groups through getGroupCount.
	 */
	public void parseMatches(JSONArray oMatches) {
		matches = oMatches;
		listMatches.setAdapter(new MatchesExpandableListAdapter(oMatches));
	}
	
	/**
	 * Each match is one group with exactly one child row of action buttons; ids are all 0 and
	 * declared unstable.
	 */
	private class MatchesExpandableListAdapter extends BaseExpandableListAdapter {
		private JSONArray oMatches;
		
		public MatchesExpandableListAdapter(JSONArray matches){
			this.oMatches = matches;
		}

		@Override
		public int getGroupCount() {
			return (this.oMatches != null) ? this.oMatches.length() : 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return this.oMatches.optJSONObject(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			JSONObject match = (JSONObject)getGroup(groupPosition);
			// The header row is built entirely by EventDetailFragment.getMatchHeaderView from the
			// match object.
			return EventDetailFragment.getMatchHeaderView(MatchesListFragment.this.getActivity(), match);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			final JSONObject match = (JSONObject)getGroup(groupPosition);
			// A new row is inflated on every call, ignoring convertView, and the banner image is
			// hidden.
			View view = getLayoutInflater(null).inflate(R.layout.match_list_detail, null);
			view.findViewById(R.id.imgBanner).setVisibility(View.GONE);
			view.findViewById(R.id.buttonDetails).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Context context = getActivity();
					Intent intent = new Intent(context, EventDetailActivity.class);
					if (!isShowingProgressBox) {
						try {
							// The match JSON is edited in place before being sent as the "item"
							// extra; getInt throws if "id" is missing, and the catch then skips
							// starting the activity.
							match.put("type", "matchEvent");
							match.put("match", match.getInt("id"));
							intent.putExtra("item", match.toString());
							intent.putExtra("window", "comments");
							getActivity().startActivityForResult(intent, MATCH_DETAIL);
						} catch (JSONException e){
							e.printStackTrace();
						}
					}
				}
			});    				
			// Same as the details button, with showComments added to the extras.
			view.findViewById(R.id.buttonComment).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Context context = getActivity();
					Intent intent = new Intent(context, EventDetailActivity.class);
					if (!isShowingProgressBox) {
						try {
							match.put("type", "matchEvent");
							match.put("match", match.getInt("id"));
							intent = intent.putExtra("item", match.toString())
											.putExtra("window", "comments")
											.putExtra("showComments", true);
							getActivity().startActivityForResult(intent, MATCH_DETAIL);
						} catch (JSONException e){
							e.printStackTrace();
						}
					}
				}
			});    			
			view.findViewById(R.id.btnJoke).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
    				if (!isShowingProgressBox) {
						// Asks the host to select drawer item 2, the same request onActivityResult
						// sends after a detail screen returns showJokes.
						Uri uri = Uri.fromParts("selectNavigationDrawerItem", "item", Integer.toString(2));
						mListener.onFragmentInteraction(uri);
    				}
				}
			});    		
			// Enabled when hasVideos is true or an "audio" object is present.
			view.findViewById(R.id.buttonVideos).setEnabled(match.optBoolean("hasVideos") || (match.has("audio") && match.optJSONObject("audio") != null));
			view.findViewById(R.id.buttonVideos).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
    				if (!isShowingProgressBox) {
						Context context = getActivity();
						Intent intent = new Intent(context, EventDetailActivity.class);
						try {
							match.put("type", "matchEvent");
							match.put("match", match.getInt("id"));
							intent = intent.putExtra("item", match.toString())
											.putExtra("window", "comments")
											.putExtra("showVideos", true);
							getActivity().startActivityForResult(intent, MATCH_DETAIL);
						} catch (JSONException e){
							e.printStackTrace();
						}
    				}
				}
			});    		

			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}    	
    };
	
	/**
	 * Taps on the checked button (the one tapped last, or checked when the bar was built) are
	 * ignored. A week button keeps the current round and sets the week. A round button publishes
	 * the new round and resets the week to -1 before matches are fetched.
	 */
	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// lastChecked holds a view id; addButtonsToScrollView seeds it with the preselected
			// id, so tapping that button again does nothing.
			if (lastChecked != v.getId()) {
				lastChecked = v.getId();
				RadioButton rb = (RadioButton)v;
				if (rb.isChecked()) {
					JSONObject data = (JSONObject)rb.getTag(); 
					if (data.optInt("type") == TYPE_WEEK) {
						selectedWeekId = data.optInt("week");
					} else {
						selectedRoundSlug = data.optString("slug");
						Uri uri = Uri.fromParts("setData", "roundSlug", selectedRoundSlug);
						mListener.onFragmentInteraction(uri);
						selectedWeekId = -1;
					}
					// The tapped button is centred, then matches are fetched for the current round
					// and week, where -1 means the whole round.
					focusOnView(scrollView, v);
					DataService.fetchMatches(getActivity(), handler, selectedRoundSlug, selectedWeekId);
				}
			}
		}
	};
	
	/**
	 * Rebuilds the bar from scratch. Blank names are skipped and repeated names keep only their
	 * first entry. Ids are i+1000, so they follow the position in data, not in the bar. For [W1,
	 * W1, W2(current)] the buttons get ids 1000 and 1002, 1002 is checked, and the bar is shown
	 * because it has two buttons.
	 */
	public void addButtonsToScrollView(JSONArray data, int type) {
		radioGroup.removeAllViews();
		int current = -1;
		List<String> lst = new ArrayList<String>();
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.optJSONObject(i);
				String name = obj.optString("name");
				if (!name.isEmpty()) {
					if (!lst.contains(name)) {
						try {
							// The name is recorded before the JSON puts, so an item whose put
							// throws is left out of the bar yet still blocks later items with the
							// same name.
							lst.add(name);
							RadioButton tb = new RadioButton(getActivity());
							tb.setTextAppearance(getActivity(), R.style.AppTheme_ToggleButton);
							tb.setBackgroundResource(android.R.color.transparent);
							tb.setButtonDrawable(new StateListDrawable());
							// Padding is given in raw pixels, not density-independent units.
							tb.setPadding(40, 20, 40, 20);
							tb.setText(name);
							tb.setId(i+1000);
							tb.setOnClickListener(clickListener);
							JSONObject datos = new JSONObject();
							datos.put("type", type);
							switch (type) {
								case TYPE_WEEK:
									datos.put("slug", selectedRoundSlug);
									datos.put("week", obj.getInt("id"));
									break;
								case TYPE_ROUND:
									datos.put("slug", obj.getString("slug"));
									break;
							}
							tb.setTag(datos);
							if (obj.optBoolean("current",false)) {
								current = tb.getId();
							}
							radioGroup.addView(tb);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// With no current item, current stays -1, which clears the group's selection and resets
		// lastChecked.
		radioGroup.check(current);
		lastChecked = current;
		View selectedView = radioGroup.findViewById(current);
		if (selectedView != null) {
			focusOnView(scrollView, selectedView);
		}
		// A bar with one button or none is hidden, since it offers no choice.
		radioGroup.setVisibility((lst.size()>1) ? View.VISIBLE : View.GONE);
	}
	
	// Scrolls sv so that v ends up horizontally centered
	private final void focusOnView(final HorizontalScrollView sv,final View v){
		(new Handler()).post(new Runnable() {
		    @Override
			public void run() {
		    	int vWidth = sv.getWidth();
		    	// Centring offset: with scroll width 400, button left 900 and button width 100, to
		    	// = 900 - 200 + 50 = 750.
		    	int to = v.getLeft()-(vWidth/2)+(v.getWidth()/2);
		        sv.smoothScrollTo(to, 0);
		    }
		});
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers tracking for this fragment under its toString() name.
		MyApp.initTracker(getActivity(), this.toString());
	}
	
	HorizontalScrollView scrollView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_matches_list, container, false);
		spinnerCompetition = (Spinner)v.findViewById(R.id.spinnerCompetition);
		spinnerRound = (Spinner)v.findViewById(R.id.spinnerRound);
		listMatches = (ExpandableListView)v.findViewById(R.id.listMatches);
		swipeView = (SwipeRefreshLayout)v.findViewById(R.id.swipeMatches);
		// Pull-to-refresh refetches the whole current round with week -1; the getMatches branch of
		// onWSResponse stops the indicator.
		swipeView.setColorScheme(R.color.orange,  R.color.light_blue, R.color.white, R.color.grey);
		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				swipeView.setRefreshing(true);
				Log.d("Fetch Matches", "2");
				DataService.fetchMatches(getActivity(), handler, selectedRoundSlug, -1);
			}}
		);
		radioGroup = (RadioGroup)v.findViewById(R.id.toggleGroup);
		scrollView = (HorizontalScrollView)v.findViewById(R.id.horzScrollView);
		return v;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible loads competitions when no round is chosen yet, or when the competition
		// spinner has nothing selected.
		if (isVisibleToUser) {
			if (selectedRoundSlug.equals("")) {
				DataService.fetchCompetitions(getActivity(), handler);
			} else {
				// SimpleAdapter ids equal positions, so only nothing selected is below 0.
				if (spinnerCompetition.getSelectedItemId() < 0){
					DataService.fetchCompetitions(getActivity(), handler);
				}
			}
		}
	}
	
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener; otherwise attaching
            // fails with a message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Of the mListener uses in this fragment, only handleFetchCompetitions checks it for null.
		this.mListener = null;
	}

	@Override
	public void onWSStart(String title, String message) {
		((BaseActivity)getActivity()).showProgress(true, message);
	}

	@Override
	public void onWSStart(String title, int message) {
		// A resource id above 0 is resolved to its string; otherwise the progress box gets an
		// empty message.
		String msg = "";
		if (message > 0){
			msg = getString(message);
		}
		((BaseActivity)getActivity()).showProgress(true, msg);
	}

	@Override
	public void onWSResponse(String action, String status, JSONObject result, Bundle reply) {
		// A "weeks" array in a seasons, rounds or matches reply rebuilds the bar before the items
		// are parsed. The progress box is hidden after every reply, including unknown actions.
		if (action.equals("getCompetitions")) {
			handleFetchCompetitions(result);
		} else if (action.equals("getSeasons")) {
			if (result.has("weeks")) {
				parseWeeks(result.optJSONArray("weeks"));
			}
			parseSeasons(result.optJSONArray("items"));
		} else if (action.equals("getRounds")) {
			if (result.has("weeks")) {
				parseWeeks(result.optJSONArray("weeks"));
			}
			parseRounds(result.optJSONArray("items"));
		} else if (action.equals("getMatches")) {
			swipeView.setRefreshing(false);
			if (result.has("weeks")) {
				parseWeeks(result.optJSONArray("weeks"));
			}
			parseMatches(result.optJSONArray("items"));
		}
		((BaseActivity)getActivity()).showProgress(false);        		
	}

	@Override
	public void onWSError(final String action, String status, String errorMessage, final Bundle reply) {
		((BaseActivity)getActivity()).onWSError(action, status, errorMessage, reply, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,	int which) {
				reply.remove("org.eu.ledo.android.param.ACTION");
				reply.remove("org.eu.ledo.android.param.STATUS");
				reply.remove("org.eu.ledo.android.param.ERROR");
				DataService.retry(MatchesListFragment.this.getActivity(), action, reply);
			}},null);
		
	}
		
	/**
	 * Empty strings mean nothing chosen yet; setUserVisibleHint keys its first load on
	 * selectedRoundSlug being empty.
	 */
	private int lastChecked = -1;
	private String selectedCompetitionSlug = "";
	private String selectedSeasonSlug = "";
	private String selectedRoundSlug = "";
	/**
	 * -1 asks DataService for a whole round rather than one week.
	 */
	private int selectedWeekId = -1;
	
	public void handleFetchCompetitions(JSONObject result) {
		try {
			// getJSONArray, getString and getBoolean throw when a key is missing; the catch then
			// leaves the spinner as it was, while competitions may already hold the new array.
			competitions = result.getJSONArray("items");
			int selected = -1;
			JSONObject competition;
			List<HashMap<String, String>> comp = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> item;
			
			for (int i = 0; i < competitions.length(); i++) {
				item = new HashMap<String, String>();
				competition = competitions.getJSONObject(i);
				item.put(Integer.toString(android.R.id.text1), competition.getString("name"));
				// The logo URL is a fixed site prefix plus the competition's "logo" path, and is
				// loaded later by URLImageView.setUrl.
				item.put(Integer.toString(R.id.icon), "http://www.sportsite.example"+competition.getString("logo"));
				comp.add(i, item);
				// A current competition publishes its slug at once; with several current entries
				// each is published and the last sets the selection.
				if (competition.getBoolean("current")) {
					selected = i;
					Uri uri = Uri.fromParts("setData", "competitionSlug", competition.getString("slug"));
					if (mListener != null){
						mListener.onFragmentInteraction(uri);
					}
				}
			}
			
			// The from/to mapping names only the text, but getCustomView binds both text and logo
			// itself on every call.
			String[] from = new String[] {Integer.toString(android.R.id.text1)};
			int[] to = new int[] { android.R.id.text1 };

			SimpleAdapter adapter = new SimpleAdapter(getActivity(), comp , R.layout.spinner_with_logo_item, from, to) {
				
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					return getCustomView(position, convertView, parent, false);
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					return getCustomView(position, convertView,
							parent, true);
				}

				public View getCustomView(int position, View convertView, ViewGroup parent, boolean singleLine){
					LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
					View v = inflater.inflate(R.layout.spinner_with_logo_item, null);
					URLImageView imageView = (URLImageView)v.findViewById(R.id.icon);
					imageView.setUrl(comp.get(position).get(Integer.toString(R.id.icon)));
					TextView t = (TextView)v.findViewById(android.R.id.text1);
					t.setSingleLine(singleLine);
					t.setText(comp.get(position).get(Integer.toString(android.R.id.text1)));
					return v;
				}				
			};
			spinnerCompetition.setAdapter(adapter);
			
			// Without a current competition no selection is set and only a log line is written.
			if (selected >= 0) {
				spinnerCompetition.setSelection(selected);
			} else {
				Log.d("handleFetchCompetitions", "No hay partido para mostrar");
			}
			
			spinnerCompetition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Picking a competition stores its slug, fetches its seasons, and then
					// publishes the slug to the host.
					JSONObject competition = competitions.optJSONObject(position);
					selectedCompetitionSlug = competition.optString("slug");
					DataService.fetchSeasons(getActivity(), handler, selectedCompetitionSlug);
					Uri uri = Uri.fromParts("setData", "competitionSlug", selectedCompetitionSlug);
					mListener.onFragmentInteraction(uri);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
					
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case MATCH_DETAIL:
					// A successful return from a match detail that carries showJokes triggers the
					// same drawer request as the joke button.
					if (data.hasExtra("showJokes")){
						Uri uri = Uri.fromParts("selectNavigationDrawerItem", "item", Integer.toString(2));
						mListener.onFragmentInteraction(uri);
					}
					break;
			}
		}
	}


}
