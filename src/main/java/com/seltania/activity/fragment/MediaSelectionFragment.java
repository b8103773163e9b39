/*
 * Lets the user choose which media channels to follow. It shows them in a grid that can be
 * filtered by a country spinner and a name search, and sends the added and removed channels when
 * Continue is pressed. onCreate loads the user's saved channels into oldChannels, a fixed
 * snapshot, and userChannels, which cell taps edit. onCreateView wires the buttons and requests
 * the catalogue. The reply arrives in onWSResponse, which builds the grid and spinner from one
 * response object that the filters reuse without a new request. selMedios tracks how many channels
 * are selected and gates Continue.
 */
package com.seltania.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.felipecsl.gifimageview.library.GifImageView;
import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.service.DataService;
import com.seltania.util.GifDataDownloader;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.BaseFragment;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MediaSelectionFragment extends BaseFragment implements
        IWSCallbacks {

    /**
     * Hands each message, together with this fragment, to BaseActivity.messageHandler; the
     * DataService requests below are given this handler, so their replies come back through it.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseActivity.messageHandler(msg, MediaSelectionFragment.this);
        }
    };

    private ImageButton btnSearchChannel;
    private GridView gridMedios;
    private GridViewAdapter adapter;
    private Button btnNewsCont;
    private GifImageView gifBanner;

    /**
     * Current selection, edited by grid taps; on Continue it is compared with oldChannels to
     * derive additions and removals.
     */
    private List<JSONObject> userChannels;
    /**
     * Countries from the last catalogue reply, in reply order; spinner position i+1 shows entry i.
     */
    private List<JSONObject> mediaCountrys;
    private List<JSONObject> oldChannels;
    /**
     * Filtered catalogue entries backing the grid; replaced on every filter change.
     */
    private List<JSONObject> jsonObjectList;

    /**
     * Count of selected channels; Continue sends only when it is above zero, and tap handlers
     * raise or lower it.
     */
    private int selMedios = 0;

    /**
     * Empty string means no country filter, otherwise a spinner label compared with each item's
     * "area".
     */
    private String SelectedCountry = "";
    private String SearchParam = "";
    private String userSlug = "";
    private String mediaFanpages = "";
    private  Spinner spinnerNews;
    private EditText editTextNews;

    private OnFragmentInteractionListener mListener;

    /**
     * Matches runs of combining marks, which NFD normalization splits off accented letters, so
     * removing them turns "é" into "e".
     */
    private Pattern noDiacritics = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");


    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     *
     * @return A new instance of fragment MediaSelectionFragment.
     */
    public static MediaSelectionFragment newInstance() {

        return new MediaSelectionFragment();
    }

    public MediaSelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApp.initTracker(getActivity(), toString());


        if (getArguments() != null) {
            userSlug = "";



        } else {
            // Without arguments the channel state comes from the logged-in user's profile, where
            // mediaFanpages is JSON array text.
            userSlug = MyApp.user.optString("slug");
            mediaFanpages  = MyApp.user.optString("mediaFanpages");
            setToList(MyApp.sharedPrefs.getStringSet("mediaFanpages", null));

            userChannels = new ArrayList<JSONObject>();
            oldChannels = new ArrayList<JSONObject>();
            try {
                // Each parsed object goes into both lists so they start identical; on malformed
                // text the lists keep whatever was added before the exception.
                JSONArray channels = new JSONArray (mediaFanpages);
                for (int cont = 0; cont < channels.length(); cont++) {
                    oldChannels.add(channels.getJSONObject(cont));
                    userChannels.add(channels.getJSONObject(cont));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_media_selection, container, false);

        spinnerNews = (Spinner) view.findViewById(R.id.spinnerNews);
		gridMedios = (GridView) view.findViewById(R.id.gridMedios);
        btnNewsCont = (Button) view.findViewById(R.id.btnNewsCont);
        editTextNews = (EditText)view.findViewById(R.id.editTextNews);
        btnSearchChannel = (ImageButton) view.findViewById(R.id.btnSearchChannel);
        gifBanner = (GifImageView) view.findViewById(R.id.mediaBanner);

        // The banner bytes are fetched in the background; onPostExecute runs on the UI thread, so
        // setting the bytes and starting the animation there is allowed.
        new GifDataDownloader() {
            @Override protected void onPostExecute(byte[] bytes) {
                gifBanner.setBytes(bytes);
                gifBanner.startAnimation();
            }
        }.execute("http://www.media-host.example/push/lasn2i/banner.gif");

        // Tapping the banner opens the fixed web address with an ACTION_VIEW intent.
        gifBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://www.sponsor.example/";
                if(url.startsWith("mailto:")){
                    Uri uriUrl = Uri.parse(url);
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uriUrl);
                    startActivity(Intent.createChooser(emailIntent, ""));
                }else{
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.sponsor.example/"));
                    startActivity(browserIntent);
                }
            }
        });

        btnNewsCont.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selMedios > 0) {
                    try {
                        // Every selected id is sent as an addition, even if it was already saved;
                        // removals are only old ids with no match in userChannels. Example: old
                        // {1,2}, now {2,3} gives additions "2,3" and removals "1".
                        JSONArray addChannels = new JSONArray();
                        JSONArray delChannels = new JSONArray();

                        //añade siempre
                        for (int cont = 0; cont < userChannels.size(); cont++) {
                            addChannels.put(userChannels.get(cont).optInt("id"));
                        }
                        //elimina los que habia pero ya no estan
                        for (int cont = 0; cont < oldChannels.size(); cont++) {
                            boolean found = false;
                            for (int j = 0; j < userChannels.size(); j++) {
                                if (userChannels.get(j).optInt("id") ==
                                        oldChannels.get(cont).optInt("id")) {
                                    found = true;
                                }
                            }
                            if (!found)
                                delChannels.put(oldChannels.get(cont).optInt("id"));
                        }
                        // JSONArray text such as "[2,3]" loses its brackets to become "2,3"; an
                        // empty array becomes "".
                        String añadir = addChannels.toString().replace("[", "").replace("]", "");
                        String borrar = delChannels.toString().replace("[", "").replace("]", "");

                        DataService.addMediaFanpages(getActivity(), handler, añadir, borrar);


                        // The local profile and shared preferences take the new selection as soon
                        // as the request is queued, before the server answers.
                        MyApp.user.putOpt("mediaFanpages",userChannels);
                        MyApp.sharedPrefs.edit().putStringSet("mediaFanpages", listToSet(userChannels)).commit();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                else{
                    // With nothing selected no request is sent; only a toast is shown.
                    Toast.makeText(
                            getActivity(),
                            getActivity().getString(R.string.no_sel_medio),
                            Toast.LENGTH_LONG).show();
                }
            }

        });
        // The catalogue reply comes back as action "mediaFanpages" and fills both the grid and the
        // spinner.
        DataService.fetchMediaFanpages(getActivity(), handler);

        return view;
    }

    /**
     * Any returning activity result, whatever its codes, reloads the saved selection and
     * catalogue.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onBackPressed();
    }

    /**
     * The host activity must implement the listener; showArticles calls it after a save, and a
     * host without it fails here at attach time.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onWSStart(String title, String message) {
        // Continue is disabled while a request runs, so a save cannot be sent twice. It is enabled
        // again in onWSResponse or onWSError.
        btnNewsCont.setEnabled(false);
        ((BaseActivity) getActivity()).showProgress(true, message);
    }

    /**
     * Same as the String overload, with the message given as a string resource id.
     */
    @Override
    public void onWSStart(String title, int message) {
        btnNewsCont.setEnabled(false);
        ((BaseActivity) getActivity()).showProgress(true,
                getString(message));
    }


    @Override
    public void onWSResponse(String action, String status, JSONObject resp, Bundle extras) {
        // Continue comes back after any reply, matching the disabling in onWSStart.
        btnNewsCont.setEnabled(true);

        // Both handlers read the same reply: media first, then countries, whose listeners keep
        // that reply for later filtering.
        if (action.equals("mediaFanpages")) {
            handleFetchMedios(resp);
            handleFetchPaises(resp);
        }

        ((BaseActivity) getActivity()).showProgress(false);

        // A successful save moves the host on to the article list.
        if (action.equals("addMediaFanpages")) {
            showArticles();
        }

    }

    /**
     * Expects resp to hold an "items" object with a "medios" array. selMedios is reset to the
     * current selection size so the grid cells scan the whole selection.
     */
    private void handleFetchMedios(JSONObject resp) {
        JSONArray items = resp.optJSONObject("items").optJSONArray("medios");

        selMedios = userChannels.size();

        jsonObjectList = new ArrayList<>();

        // An empty catalogue still gets an empty grid after the toast.
        if (items.length() < 1)
            Toast.makeText(
                    getActivity(),
                    R.string.no_media,
                    Toast.LENGTH_LONG).show();


        // An item is kept when its area equals the chosen country (or none is chosen) and its name
        // contains the search text, both compared without accents and in lower case. Example:
        // search "Pais" matches "El País", since both reduce to "pais".
        for (int cont = 0; cont < items.length(); cont++) {
            JSONObject json = items.optJSONObject(cont);
            String medArea = json.optString("area");
            String medName = toNoDiacritics(json.optString("name")).toLowerCase();
            String searchName = toNoDiacritics(SearchParam).toLowerCase();
            if (medArea.equals(SelectedCountry) || SelectedCountry == "" ) {
                if ((searchName == "") || medName.contains(searchName)) {
                    jsonObjectList.add(json);
                }
            }
        }

        // The adapter reads jsonObjectList directly, so a fresh adapter is set to make the grid
        // show the new list.
        adapter = new GridViewAdapter(getActivity());
        gridMedios.setAdapter(adapter);

    }

    /**
     * Builds the spinner from the "paises" array of the same reply. Row 0 is the fixed "all" entry
     * and row i+1 is country i.
     */
    private void handleFetchPaises(final JSONObject resp) {
        JSONArray items = resp.optJSONObject("items").optJSONArray("paises");

        mediaCountrys = new ArrayList<>();
        for (int cont = 0; cont < items.length(); cont++) {
            mediaCountrys.add(cont, items.optJSONObject(cont));
        }

        // Stays -1, so the spinner keeps its default first row.
        int selectedId = -1;
        List<HashMap<String, String>> aList = new ArrayList<>();
        {
            // predefined values
            HashMap<String, String> hm = new HashMap<>();
            // Row maps are keyed by view ids turned into strings: text1 holds the label and icon
            // holds the flag image address.
            hm.put(Integer.toString(android.R.id.text1), getString(R.string.all));
            hm.put(Integer.toString(R.id.icon), "http://www.app-server.example/bundles/appweb/img/flags/mundo.png");
            aList.add(0, hm);
        }

        for (int i = 0; i < mediaCountrys.size(); i++) {
            {
                HashMap<String, String> hm = new HashMap<>();
                JSONObject json = mediaCountrys.get(i);
                hm.put(Integer.toString(android.R.id.text1), json.optString("name"));
                String icono = "";
                // A country with a code uses it as the flag name; one without a code gets a region
                // name chosen by id, and an id outside the switch leaves the name empty.
                if (json.optString("code").equals("")) {
                    switch (json.optInt("id")) {
                        case 1:
                            icono = "mundo";
                            break;
                        case 2:
                            icono = "asia";
                            break;
                        case 50:
                            icono = "africa";
                            break;
                        case 108:
                            icono = "n-c-america";
                            break;
                        case 151:
                            icono = "sudamerica";
                            break;
                        case 162:
                            icono = "oceania";
                            break;
                        case 180:
                            icono = "europa";
                            break;
                    }
                } else {
                    icono = json.optString("code");
                }

                hm.put(Integer.toString(R.id.icon), "http://www.app-server.example/bundles/appweb/img/flags/" + icono + ".png");
                aList.add(i+1, hm);
                }
        }

        // Keys used in Hashmap
        String[] from = {Integer.toString(android.R.id.text1)};
        // Ids of views in spinner_with_logo_item
        int[] to = {android.R.id.text1};
        // Instantiating an adapter to store each items
        // R.layout.spinner_with_logo_item defines the layout of each item
        SimpleAdapter countryAdapter =new SimpleAdapter(getActivity(), aList, R.layout.spinner_with_logo_item, from, to) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return getCustomView(position, convertView, parent, /*singleLine=*/false);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getCustomView(position, convertView, parent, /*singleLine=*/true);
            }


            // Inflates a new row on every call instead of reusing convertView. The closed spinner
            // shows one line and dropdown rows may wrap.
            public View getCustomView(int position, View convertView, ViewGroup parent, boolean singleLine) {
                // layout inflation
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View row = inflater.inflate(R.layout.spinner_with_logo_item, null);

                // setting icon
                URLImageView imageView = (URLImageView) row.findViewById(R.id.icon);
                imageView.setUrl(aList.get(position).get(Integer.toString(R.id.icon)));

                // set single line
                TextView t = (TextView) row.findViewById(android.R.id.text1);
                t.setSingleLine(singleLine);

                // setting text
                t.setText(aList.get(position).get(Integer.toString(android.R.id.text1)));

                return row;
            }

        };

        spinnerNews.setAdapter(countryAdapter);

        if (selectedId >= 0)
            spinnerNews.setSelection(selectedId);

        // SimpleAdapter reports the position as the id, so id 0 is the "all" row.
        spinnerNews.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Selecting "all" while no country is set changes nothing, which skips a rebuild,
                // including the first call when the spinner is set up.
                if (id == 0 && SelectedCountry == "") {
                    SelectedCountry = "";
                }
                else {
                    // Otherwise the label text becomes the filter, matched against item areas, and
                    // the grid is rebuilt from the saved reply without a new request.
                    if ((id == 0))
                        SelectedCountry = "";
                    else
                        SelectedCountry = ((TextView)view.findViewById(android.R.id.text1)).getText().toString();
                    handleFetchMedios(resp);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Capture button clicks
        btnSearchChannel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the current text each time; an empty field clears the name filter on the
                // next rebuild.
                SearchParam = editTextNews.getText().toString();
                handleFetchMedios(resp);
            }

        });

        // Search on editor action
        editTextNews.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        boolean handled = false;

                        // A keyboard action applies the typed text like the search button and
                        // reports the event as handled.
                        SearchParam = editTextNews.getText().toString();
                        if (SearchParam != "") {
                            handleFetchMedios(resp);
                            handled = true;
                        }
                        return handled;
                    }
                });
    }

    @Override
    public void onWSError(String action, String status, String error, Bundle extras) {
        // Continue comes back so the user can retry. The dialog listener is empty, so dismissing
        // only closes the error.
        btnNewsCont.setEnabled(true);
        ((BaseActivity) getActivity()).onWSError(action, status, error, extras,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, null);
    }


    /**
     * Drops unsaved taps by rebuilding both lists from the profile's mediaFanpages, which Continue
     * updates, then fetches the catalogue again to redraw the grid.
     */
    public void onBackPressed() {
        mediaFanpages = MyApp.user.optString("mediaFanpages");
        userChannels = new ArrayList<>();
        oldChannels = new ArrayList<>();
        try {
            JSONArray channels = new JSONArray(mediaFanpages);
            for (int cont = 0; cont < channels.length(); cont++) {
                oldChannels.add(channels.getJSONObject(cont));
                userChannels.add(channels.getJSONObject(cont));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        DataService.fetchMediaFanpages(getActivity(), handler);
        // With no saved channel there is nothing to send, so Continue stays off until a cell is
        // selected.
        if (userChannels.size()  < 1)
            btnNewsCont.setEnabled(false);
    }

    /**
     * Decomposes with NFD, then strips the combining marks, so "Perú" becomes "Peru"; case is left
     * to the caller.
     */
    private String toNoDiacritics (String original) {
        String resultado = original == null ? null : Normalizer.normalize(original, Normalizer.Form.NFD);
        resultado = noDiacritics.matcher(resultado).replaceAll("");
        return resultado;
    }

    /**
     * Works on the outer fragment's lists directly; item ids are plain positions.
     */
    public class GridViewAdapter extends BaseAdapter {

        private Context mContext;

        public GridViewAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return jsonObjectList.size();
        }

        public Object getItem(int position) {
            return jsonObjectList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        // builds or reuses the grid cell for a media item
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Cells may be recycled, so every field below is set again for the current item.
            final JSONObject medio = (JSONObject) getItem(position);

            View viewMedios = convertView;
            if (viewMedios == null) {
                LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                viewMedios = mInflater.inflate(R.layout.news_main_list_item, null);
            }

            TextView medios = (TextView) viewMedios.findViewById(R.id.medioName);
            // Names longer than 13 characters are cut to 13 and get "...", e.g. "International
            // News" shows as "INTERNATIONAL...".
            if (medio.optString("name").length() > 13)
                medios.setText(medio.optString("name").toUpperCase().substring(0, 13) + "...");
            else
                medios.setText(medio.optString("name").toUpperCase());

            URLImageView imvAvatar = (URLImageView) viewMedios.findViewById(R.id.medioImg);


            // A missing or null avatar loads nothing, and a reused cell drops the previous image.
            if (!"".equals(medio.optString("avatar")) && !"null".equals(medio.optString("avatar")))
                imvAvatar.setUrl("http://www.app-server.example" + medio.optString("avatar"));
            else
                imvAvatar.setUrl(null);

            // The check image's enabled flag holds this cell's selected state; it starts false and
            // is set true only if the item's id is in the selection.
            final ImageView chkMedio = (ImageView)viewMedios.findViewById(R.id.medioImgChk);
            chkMedio.setEnabled(false);

            // Scans the first selMedios entries of userChannels, which handleFetchMedios set to
            // its full size, then resyncs the count and turns Continue on while anything is
            // selected.
            if (!userChannels.isEmpty()) {
                for (int cont = 0; cont < selMedios; cont++) {
                    if (userChannels.get(cont).optString("id").equals(medio.optString("id"))) {
                        chkMedio.setEnabled(true);
                        chkMedio.setBackgroundResource(R.drawable.medio_selected);
                    }
                }

                selMedios = userChannels.size();
                if (selMedios >= 1)
                    btnNewsCont.setEnabled(true);
            }

             /* Start Click Listener */
            imvAvatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("CLICK", Boolean.toString(chkMedio.isEnabled()));
                    if (chkMedio.isEnabled()) {
                        chkMedio.setBackgroundResource(R.drawable.medio_not_selected);
                        chkMedio.setEnabled(false);
                        selMedios--;

                        if (selMedios == 0)
                            btnNewsCont.setEnabled(false);

                        for (int cont = 0; cont < userChannels.size(); cont++) {
                            if (userChannels.get(cont).optString("id").equals(medio.optString("id"))) {
                                userChannels.remove(cont);
                            }
                        }
                    } else {
                        chkMedio.setBackgroundResource(R.drawable.medio_selected);
                        chkMedio.setEnabled(true);
                        selMedios++;
                        if (selMedios >= 1)
                            btnNewsCont.setEnabled(true);
                        boolean found = false;
                        for (int cont = 0; cont < userChannels.size(); cont++) {
                            if (userChannels.get(cont).optString("id").equals(medio.optString("id"))) {
                                found = true;
                            }
                        }
                        if (!found)
                            userChannels.add(medio);
                    }
                }

            });
            return viewMedios;
        }
    }

    /**
     * Asks the host to show articles with a "news:showArticles" URI.
     */
    private void showArticles() {
        Uri uri = Uri.fromParts("news", "showArticles", null);
        mListener.onFragmentInteraction(uri);
    }


    /**
     * Stores each object as its JSON text; a null list gives an empty set, and objects with
     * identical text collapse to one entry.
     */
    public static Set<String> listToSet(List<JSONObject> list) {
        Set<String> set = new HashSet<String>();
        if (list != null) {
            for (JSONObject json : list) {
                set.add(json.toString());
            }
        }
        return set;
    }

    /**
     * Parses each stored text back into an object, skipping entries that fail to parse; a null set
     * gives an empty list.
     */
    public static List<JSONObject> setToList(Set<String> set) {
        List<JSONObject> list = new ArrayList<JSONObject>();

        if (set != null) {
            for (String string : set) {
                try {
                    list.add((JSONObject) new JSONTokener(string).nextValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return list;
    }

    /**
     * The banner animates only while the fragment is started; the download callback also starts it
     * when the bytes arrive.
     */
    @Override
    public void onStart() {
        super.onStart();
        gifBanner.startAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        gifBanner.stopAnimation();
    }

}
