/*
 * Shows a news feed for the user's channels. It reads the channel list from the user's
 * "mediaFanpages" JSON, draws one on/off button per channel in a strip, and asks DataService for
 * articles from the selected channel ids joined by "%20". Service results come back through the
 * Handler to the IWSCallbacks methods, and a "getArticles" reply becomes article rows built by
 * handleFetchArticles and addArticle, ending with a button that asks for more. The selected ids in
 * medios, offset, currentPage and showMoreNews are shared by the click listeners and the reply
 * path, and each fetch path sets them before calling DataService. A long press deletes a channel,
 * syncs the server and saved preferences, and fetches again.
 */
package com.seltania.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.felipecsl.gifimageview.library.GifImageView;
import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.activity.ArticleActivity;
import com.seltania.service.DataService;
import com.seltania.util.GifDataDownloader;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.BaseFragment;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWSCallbacks so BaseActivity.messageHandler can route service results back here. The
 * host activity must implement OnFragmentInteractionListener, which onAttach enforces.
 */
public class NewsFragment extends BaseFragment implements IWSCallbacks {
    /**
     * Set in onAttach and cleared in onDetach; selectSources uses it to ask the host to open
     * channel selection.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Strip with one item per channel, filled by addUserMedia.
     */
    private LinearLayout userMedia;
    private ImageButton addMedia;
    /**
     * Holds the article rows plus the trailing "more" button row.
     */
    private LinearLayout articlesList;
    private RelativeLayout newsRelativeLayout;
    private SwipeRefreshLayout swipeArticles;
    private GifImageView imgBanner;

    /**
     * Passed to every DataService call; each message goes to BaseActivity.messageHandler with this
     * fragment, which is how onWSStart, onWSResponse and onWSError get called.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseActivity.messageHandler(msg, NewsFragment.this);
        }
    };

    /**
     * Start index sent with the next article request; 0 after any change of selection, the article
     * count when more are requested.
     */
    private int offset = 0;
    /**
     * When 0, handleFetchArticles starts a fresh articles list instead of appending to it.
     */
    private int currentPage = 0;
    /**
     * Ids of the channels switched on; every fetch except the first is built from this list.
     */
    private ArrayList<String> medios = new ArrayList<String>();
    /**
     * Full channel objects, including switched-off ones; the long-press delete removes entries
     * from here.
     */
    private List<JSONObject> sources = new ArrayList<JSONObject>();
    /**
     * Ids joined by "%20", built by handleFuentes for the first request only.
     */
    private String fuentes = "";

    /**
     * Articles loaded so far across pages; its size becomes the offset the "more" button sends.
     */
    private List<JSONObject> articles = new ArrayList<JSONObject>();

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        JSONArray mediaArray;
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        userMedia = (LinearLayout) view.findViewById(R.id.userMedia);
        addMedia = (ImageButton) view.findViewById(R.id.addMedia);
        articlesList = (LinearLayout) view.findViewById(R.id.articlesList);
        newsRelativeLayout = (RelativeLayout) view.findViewById(R.id.newsRelativeLayout);
        swipeArticles = (SwipeRefreshLayout) view.findViewById(R.id.swipeArticles);
        swipeArticles.setColorScheme(R.color.orange, R.color.light_blue, R.color.white, R.color.grey);
        swipeArticles.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){
                swipeArticles.setRefreshing(true);
                offset = 0;
                currentPage = 0;
                // This local string, not the field, is what gets sent. Example: medios [12, 34]
                // prints as "[12, 34]", loses its brackets, has the comma replaced by %20 and the
                // space removed, giving "12%2034".
                String fuentes = medios.toString().replace("[","").replace("]","")
                        .replace(",","%20").replace(" ","");
                offset = 0;
                currentPage = 0;
                // The rows are cleared before the request; onWSResponse also clears them because
                // showMoreNews is false here.
                articlesList.removeAllViews();
                DataService.fetchArticles(getActivity(), handler, fuentes, 0);
            }
        });

        imgBanner = (GifImageView)view.findViewById(R.id.newsBanner);
        // Fetches the banner GIF bytes off the UI path; the bytes are given to the view and the
        // animation started in onPostExecute.
        new GifDataDownloader() {
            @Override
            protected void onPostExecute(byte[] bytes) {
                imgBanner.setBytes(bytes);
                imgBanner.startAnimation();
            }
        }.execute("http://www.news-push.example/push/lasn2i/banner.gif");

        imgBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://www.banner-sponsor.example/";
                // A mailto: address would open a chooser of send-to apps; any other address is
                // opened with ACTION_VIEW.
                if (url.startsWith("mailto:")) {
                    Uri uri = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setData(uri);
                    startActivity(Intent.createChooser(i, ""));
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            }
        });

        // refreshMediaButtons later removes and reattaches this listener while a request is in
        // progress.
        addMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSources();
            }
        });
        // A view built again starts over: the channels and pages of the old view are dropped.
        offset = 0;
        currentPage = 0;
        // Without clearing, each rebuild would append the same channels again. The field fuentes
        // would also grow with repeated ids, because handleFuentes appends to it.
        sources.clear();
        medios.clear();
        fuentes = "";

        MyApp.initTracker(getActivity(), this.toString());

        // Get channels
        String mediaFanpages = MyApp.user.optString("mediaFanpages");
        // If mediaFanpages is missing or malformed, optString yields text that JSONArray rejects;
        // the exception is only logged, the lists keep whatever was added, and the fetch below
        // still runs.
        try {
            mediaArray = new JSONArray(mediaFanpages);
            for (int i = 0; i < mediaArray.length(); i++) {
                sources.add(mediaArray.getJSONObject(i));
                // Each channel goes into both lists, so all start switched on, matching the
                // enabled check mark set in addUserMedia.
                medios.add(mediaArray.getJSONObject(i).optString("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Get articles
        try {
            // Builds the channel strip and sends the first request, with offset 0 after the reset
            // above.
            handleFuentes(getActivity(), sources);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Fails fast with a readable message if the host cannot receive interactions.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so a detached fragment keeps no link to the old activity.
        mListener = null;
    }

    /**
     * Method to be called every time we show or hide the progress box
     */
    @Override
    public void onShowProgress(boolean isShowingProgressBox) {
        // Locks or unlocks the channel controls before the base class handles the progress box.
        refreshMediaButtons(isShowingProgressBox);
        super.onShowProgress(isShowingProgressBox);
    }

    /**
     * Enable or disable media buttons by showing the progress box when needed
     */
    private void refreshMediaButtons(boolean isShowingProgressBox) {
        // The overlay is looked up inside newsRelativeLayout and is shown over the content while a
        // request runs.
        View overlay = newsRelativeLayout.findViewById(R.id.reservation_second_screen);

        addMedia.setEnabled(!isShowingProgressBox);
        addMedia.setClickable(!isShowingProgressBox);

        // While progress is shown, the add button is disabled and its listener removed, so it
        // cannot start another selection.
        if (isShowingProgressBox) {
            // Disable
            addMedia.setOnClickListener(null);

            overlay.setVisibility(View.VISIBLE);
            overlay.bringToFront();
            // Returning true consumes every touch, so views under the overlay, including the
            // channel strip, do not react.
            overlay.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else {
            // Enable
            overlay.setVisibility(View.GONE);
            // The strip is brought above the hidden overlay so its items can be touched again.
            userMedia.bringToFront();
            // Returning false lets touches pass through the overlay.
            overlay.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            // Attaching listener
            addMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSources();
                }
            });
        }
    }

    /**
     * Shows the host's progress box with the given text; the host must be a BaseActivity or the
     * cast throws.
     */
    @Override
    public void onWSStart(String title, String message) {
        ((BaseActivity) getActivity()).showProgress(true, message);
    }

    /**
     * Same as above, with the text taken from a string resource.
     */
    @Override
    public void onWSStart(String title, int message) {
        ((BaseActivity) getActivity()).showProgress(true, this.getString(message));
    }

    @Override
    public void onWSResponse(String action, String status, JSONObject result, Bundle reply) {
        // Only "getArticles" replies draw articles; any other action, such as the channel sync,
        // just hides the progress box below.
        if (action.equals("getArticles")) {

            swipeArticles.setRefreshing(false);
            try {
                // A reply to the "more" button is appended to the existing rows; any other reply
                // replaces them. The flag is cleared before parsing, so the next ordinary fetch
                // replaces again.
                if(!showMoreNews){
                    articlesList.removeAllViews();
                }
                showMoreNews = false;
                handleFetchArticles(result);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        ((BaseActivity) getActivity()).showProgress(false);
    }

    /**
     * The error is shown through the host activity; pressing the dialog's button also shows a
     * short toast.
     */
    @Override
    public void onWSError(String action, String status, String error, Bundle reply) {
        ((BaseActivity) getActivity()).onWSError(action, status, error, reply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT).show();
            }
        }, null);
    }

    /**
     * If the "items" array is missing, nothing changes. If it is empty, a notice is shown and the
     * current rows and counters stay as they are.
     */
    private void handleFetchArticles(JSONObject result) throws JSONException {

        JSONArray items = result.optJSONArray("items");

        if (items != null) {

            if (items.length() < 1) {
                Toast.makeText(getActivity(), "No hay noticias para los medios elegidos", Toast.LENGTH_LONG).show();
            } else {
                // The first page starts a new list, so articles from an earlier selection are not
                // counted in the offset.
                if (currentPage == 0) {
                    articles = new ArrayList<JSONObject>();
                }
                currentPage++;
                // offset becomes one less than the number of articles held before this page; with
                // 20 held it is 19. The "more" button sets its own offset from articles.size().
                offset = articles.size() - 1;

                for (int i = 0; i < items.length(); i++) {
                    articles.add(items.optJSONObject(i));
                    // Each new row is shown in its expanded form, with the compact layout hidden.
                    View art = addArticle(items.optJSONObject(i), false);
                    art.findViewById(R.id.articleItem).setVisibility(View.GONE);
                    art.findViewById(R.id.article1).setVisibility(View.VISIBLE);
                }
                // An empty object with boton true adds the "more" button row after each non-empty
                // page.
                JSONObject buttonMore = new JSONObject();
                addArticle(buttonMore, true);
            }
        }
    }

    /**
     * Joins channel ids into the field fuentes; channels with ids "12" and "34" give "12%2034".
     * The field must be empty beforehand, which onCreateView ensures.
     */
    private void handleFuentes(Context context, List<JSONObject> channels) throws IOException {
        // Medios

        for (int i = 0; i < channels.size(); i++) {
            fuentes += channels.get(i).optString("id");
            if (i != channels.size() - 1) {
                fuentes += "%20";
            }
        }

        // The strip is cleared first so a rebuild shows each channel once.
        userMedia.removeAllViews();
        for (int s = 0; s < channels.size(); s++) {
            addUserMedia(channels.get(s));
        }

        // Articles
        DataService.fetchArticles(context, handler, fuentes, offset);
    }

    /**
     * Builds one channel item. The avatar path is appended to the site prefix. The check mark's
     * enabled state is the on/off flag: a tap toggles the channel and refetches, and a long press
     * offers to delete it.
     */
    public void addUserMedia(JSONObject medio) throws IOException {
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.news_medio_item, null);
        final URLImageView medioImgBtn = (URLImageView) v.findViewById(R.id.medioImgBtn);
        final String original = "http://www.news-portal.example" + medio.optString("avatar");
        medioImgBtn.setUrl(original);
        final String id = medio.optString("id");
        final ImageView medioCheck = (ImageView) v.findViewById(R.id.medioCheck);
        medioCheck.setEnabled(true);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enabled means on, so this switches the channel off. Every copy of its id is
                // removed from medios; m-- checks the same index again after a removal shifts the
                // list.
                if (medioCheck.isEnabled()) {
                    medioCheck.setEnabled(false);
                    medioCheck.setBackgroundResource(R.drawable.medio_hide_on);
                    medioImgBtn.toGrayScale();
                    for (int m = 0; m < medios.size(); m++) {
                        if (medios.get(m).equals(id)) {
                            medios.remove(m--);
                        }
                    }
                } else {
                    medioCheck.setEnabled(true);
                    medioCheck.setBackgroundResource(R.drawable.medio_hide_off);
                    medioImgBtn.setUrl(original);
                    // The id is appended at the end, so medios order can differ from the strip
                    // order.
                    medios.add(id);
                }
                offset = 0;
                currentPage = 0;
                String fuentes = medios.toString().replace("[","").replace("]","")
                        .replace(",","%20").replace(" ","");
                articlesList.removeAllViews();
                // With every channel off, medios is empty and the ids string is "", so no request
                // is sent and the list stays empty.
                if(!"".equals(fuentes) && !" ".equals(fuentes)){
                    DataService.fetchArticles(getActivity(), handler, fuentes, 0);
                }
            }
        });
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                final String medioId = id;
                final JSONObject myMedio = medio;

                // Delete media fanpage
                if (sources.size() > 1) {
                    new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.really_delete_media)
                    .setTitle(R.string.delete_media)
                    .setCancelable(false)
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) { }
                            }
                    )
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The item is hidden, not removed from the strip.
                                    v.setVisibility(View.GONE);

                                    try {
                                        JSONArray addChannels = new JSONArray();
                                        // JSONObject does not override equals, so this removes the
                                        // exact object passed to addUserMedia, which came from
                                        // sources.
                                        sources.remove(myMedio);
                                        // Get all values
                                        for (int i = 0; i < sources.size(); i++) {
                                            // Ids are sent as numbers; the array text "[12,34]"
                                            // becomes "12,34", comma-separated unlike the %20 form
                                            // used for fetching.
                                            addChannels.put(sources.get(i).optInt("id"));
                                        }
                                        String channelIds = addChannels.toString().replace("[", "").replace("]", "");

                                        // Sync with server
                                        DataService.addMediaFanpages(getActivity(), handler, channelIds, medioId);

                                        // Update local user data
                                        MyApp.user.putOpt("mediaFanpages", sources);
                                        // The remaining channels are also stored in shared
                                        // preferences as a string set, through
                                        // MediaSelectionFragment.listToSet.
                                        MyApp.sharedPrefs.edit().putStringSet("mediaFanpages", MediaSelectionFragment.listToSet(sources)).commit();

                                        // Updates Medios array, articles list

                                        for (int m = 0; m < medios.size(); m++) {
                                            // Removing the id here keeps the deleted channel out
                                            // of the refetch below.
                                            if (medios.get(m).equals(medioId)) {
                                                medios.remove(m--);
                                            }
                                        }

                                        // The rows are not cleared here; onWSResponse replaces
                                        // them because showMoreNews is false.
                                        offset = 0;
                                        currentPage = 0;
                                        String fuentes = medios.toString().replace("[", "").replace("]", "").replace(",", "%20").replace(" ", "");
                                        DataService.fetchArticles(getActivity(), handler, fuentes, 0);

                                        // Opens channel selection when no channel is left.
                                        if(sources.size() == 0){
                                            selectSources();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).show();
                }
                // The long press is consumed, so on release the view's click listener does not
                // toggle this source's selection.
                return true;
            }
        });
        userMedia.addView(v);
    }

    private void selectSources() {
        // The host receives the URI news:selectMedia. After onDetach, mListener is null.
        Uri uri = Uri.fromParts("news", "selectMedia", null);
        mListener.onFragmentInteraction(uri);
    }

    /**
     * Inflates one row and appends it to articlesList. With boton true, only the "more" button is
     * visible; otherwise both layouts are filled from the article JSON.
     */
    public View addArticle(final JSONObject articulo, boolean boton){
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View art = inflater.inflate(R.layout.list_article_item, null);
        final LinearLayout compactArticle = (LinearLayout)art.findViewById(R.id.articleItem);
        final LinearLayout expandedArticle = (LinearLayout)art.findViewById(R.id.article1);
        // feed may be null; it is used only for article rows, to build the source label.
        JSONObject feed = articulo.optJSONObject("feed");
        Date publishedAt = null;
        if(boton){
            compactArticle.setVisibility(View.GONE);
            expandedArticle.setVisibility(View.GONE);
            Button moreArticles=(Button)art.findViewById(R.id.moreArticles);
            moreArticles.setVisibility(View.VISIBLE);
            moreArticles.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // The flag makes the reply append. The offset is the number of articles
                    // already loaded, and the button removes its own row so only the new page's
                    // button remains.
                    showMoreNews = true;
                    String fuentes = medios.toString().replace("[","").replace("]","")
                            .replace(",","%20").replace(" ","");
                    offset = articles.size();
                    currentPage++;
                    DataService.fetchArticles(getActivity(), handler, fuentes, offset);
                    articlesList.removeView(art);
                }
            });
        }else{
            TextView date=(TextView)art.findViewById(R.id.articleDate);
            TextView titulo=(TextView)art.findViewById(R.id.articleTitle);
            TextView fuente=(TextView)art.findViewById(R.id.articleSource);
            TextView desc=(TextView)art.findViewById(R.id.articleDesc);

            URLImageView articleImage = (URLImageView)art.findViewById(R.id.articleImage);
            TextView expandedDate=(TextView)art.findViewById(R.id.articleDate1);
            TextView expandedTitle=(TextView)art.findViewById(R.id.articleTitle1);
            TextView expandedSource=(TextView)art.findViewById(R.id.articleSource1);
            TextView expandedDesc=(TextView)art.findViewById(R.id.articleDesc1);

            // Full weekday name followed by day/month/year, in the device's default locale.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE dd/MM/yyyy", Locale.getDefault());
            try {
                // On a parse failure publishedAt stays null, and both date fields are left empty.
                publishedAt = MyApp.parseGMTDate(articulo.optString("published"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String sourcename = "";
            if(feed != null){
                JSONObject fanpage = feed.optJSONObject("fanpage");
                // The label is the localized "source" text plus the fanpage name.
                sourcename = this.getString(R.string.news_source) + ": " + fanpage.optString("name");
            }

            // TextUtils.concat keeps the Spanned formatting, so the suffix appears in bold.
            CharSequence description = TextUtils.concat(articulo.optString("description") + " ", Html.fromHtml("<b>Ver mas</b>"));

            // Expanded article view
            expandedDate.setText(publishedAt == null ? "" : dateFormatter.format(publishedAt));
            expandedTitle.setText(articulo.optString("title"));
            expandedSource.setText(sourcename);
            expandedDesc.setText(description);

            date.setText(publishedAt == null ? "" : dateFormatter.format(publishedAt));
            titulo.setText(articulo.optString("title"));
            fuente.setText(sourcename);
            // The compact view keeps at most 100 characters and then adds "...". A 150-character
            // description shows its first 100, losing the bold suffix; shorter ones keep it.
            if(description.length() < 100){
                desc.setText(TextUtils.concat(description, "..."));
            }else{
                desc.setText(TextUtils.concat(description.subSequence(0, 100), "..."));
            }

            String imgUrl = articulo.optString("image");
            // For a JSON null, optString returns the text "null", which is checked here; otherwise
            // the image path is loaded from the site prefix over a grey background.
            if(!"null".equals(imgUrl) && imgUrl != null){
                articleImage.setBackgroundResource(R.color.light_grey2);
                articleImage.setUrl("http://www.news-portal.example" + imgUrl);
            }
            // The first tap on the compact row expands it; taps on the expanded row or on the
            // image open ArticleActivity with the slug under "key".
            compactArticle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    compactArticle.setVisibility(View.GONE);
                    expandedArticle.setVisibility(View.VISIBLE);
                }
            });

            expandedArticle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ArticleActivity.class);
                    Bundle b = new Bundle();
                    b.putString("key", articulo.optString("slug", ""));
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });
            articleImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ArticleActivity.class);
                    Bundle b = new Bundle();
                    b.putString("key", articulo.optString("slug", ""));
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });
        }
        articlesList.addView(art);
        return art;
    }

    /**
     * Set by the "more" button, then read and cleared in onWSResponse.
     */
    public boolean showMoreNews=false;
    @Override
    public void onStart(){
        super.onStart();
        // imgBanner is assigned in onCreateView, which runs before onStart; the animation resumes
        // each time the fragment becomes visible.
        imgBanner.startAnimation();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Stops the GIF while the fragment is not visible.
        imgBanner.stopAnimation();
    }
}
