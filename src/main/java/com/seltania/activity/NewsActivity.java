/*
 * Shows a news feed for the user's chosen media sources. onCreate reads the sources stored on
 * MyApp.user under "mediaFanpages", draws one toggle button per source in userMedia, and asks
 * DataService for their articles. Replies come back on handler, which passes them to
 * BaseActivity.messageHandler with this activity as the IWSCallbacks target. onWSResponse then
 * hands "getArticles" results to handleFetchArticles, which appends article rows and a trailing
 * "more" button to articlesList. Tapping a source, pulling to refresh and deleting a source each
 * rebuild the ID string from medios and fetch again from offset 0, with currentPage 0 telling
 * handleFetchArticles to start a new article list.
 */
package com.seltania.activity;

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
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.service.DataService;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends BaseActivity  implements IWSCallbacks{

    private ImageButton addMedia;
    private LinearLayout userMedia, articlesList;
    private SwipeRefreshLayout swipeArticles;
    /**
     * Every DataService call in this class is given this handler. It is created during field
     * initialisation, so it is bound to the main thread's looper and replies are handled on the UI
     * thread.
     */
    protected Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseActivity.messageHandler(msg, NewsActivity.this);
        }
    };

    /**
     * Holds the IDs of the sources that are currently switched on. Its toString() becomes the
     * fetch parameter by dropping the brackets, turning commas into %20 and removing spaces, e.g.
     * [12, 7] -> "12, 7" -> "12%20 7" -> "12%207".
     */
    private ArrayList<String> medios = new ArrayList<String>();

    /**
     * Holds the full JSON object of every source the user has, including ones switched off. An
     * entry is removed only when the source is deleted by a long press.
     */
    private List<JSONObject> sources = new ArrayList<JSONObject>();
    /**
     * Holds the articles loaded so far. Its size gives the offset that the "more" button sends.
     */
    private List<JSONObject> articles = new ArrayList<JSONObject>();


    private int offset = 0;
    /**
     * ID string built by handleFuentes from every source, used only for the first fetch in
     * onCreate.
     */
    private String fuentes = "";
    /**
     * Counts the pages loaded. A value of 0 means the next response replaces the article list
     * instead of extending it.
     */
    private int currentPage = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        userMedia = (LinearLayout) findViewById(R.id.userMedia);
        addMedia = (ImageButton)findViewById(R.id.addMedia);
        articlesList = (LinearLayout)findViewById(R.id.articlesList);
        swipeArticles = (SwipeRefreshLayout) findViewById(R.id.swipeArticles);
        // The four colour resources are cycled by the pull-to-refresh spinner.
        swipeArticles.setColorScheme(
                R.color.orange, R.color.light_blue,
                R.color.white, R.color.grey
        );


        // Pull to refresh resets paging, clears the rows and fetches page 0. It uses medios, so
        // sources switched off stay excluded.
        swipeArticles.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeArticles.setRefreshing(true);
                NewsActivity.this.offset = 0;
                NewsActivity.this.currentPage = 0;
                String finalFuentes = medios.toString().replace("[", "").replace("]","").replace(",", "%20").replace(" ","");
                NewsActivity.this.offset = 0;
                NewsActivity.this.currentPage = 0;
                // The rows are cleared before the request. The response then lays out the list
                // from scratch, because currentPage is 0.
                articlesList.removeAllViews();
                DataService.fetchArticles(NewsActivity.this, handler, finalFuentes, 0);
            }
        });

        URLImageView imgBannerNews = (URLImageView) findViewById(R.id.imgBannerNews);
        // Tapping the banner sends ACTION_SENDTO with the mailto URI through a chooser. A URL
        // without the mailto prefix would instead be opened with ACTION_VIEW.
        imgBannerNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "mailto:ads@sportsite.example?subject=Web Ads";
                if (url.startsWith("mailto:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(uri);
                    startActivity(Intent.createChooser(intent, ""));

                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);

                }
            }
        });

        addMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button only closes this screen and returns to whatever started it.
                finish();
            }
        });

        offset = 0;


        MyApp.initTracker(this);


        // optString gives "" when the key is missing, and new JSONArray("") throws JSONException.
        // That exception is caught below, so sources and medios stay empty and handleFuentes then
        // fetches with an empty ID string.
        String mediaFanpages = MyApp.user.optString("mediaFanpages");

        JSONArray mediaArray = null;
        try {
            mediaArray = new JSONArray(mediaFanpages);
            // Each source is added to both lists, so every source starts switched on.
            for (int i = 0; i < mediaArray.length(); i++){
                sources.add(mediaArray.getJSONObject(i));
                medios.add(mediaArray.getJSONObject(i).optString("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }



        try {
            // This call must follow the parse loop, because it draws the buttons and builds the ID
            // string from sources.
            handleFuentes(this, sources);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The request code is copied into the intent extras under "requestCode", so the started
        // activity can read which request opened it.
        intent.putExtra("requestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Joins the source IDs into fuentes with %20 between them, e.g. IDs 3, 5 and 9 give
     * "3%205%209". It then redraws one button per source and fetches articles at the current
     * offset, which is 0 when called from onCreate.
     */
    private void handleFuentes(Context context, List<JSONObject> sources) throws IOException {


        List<HashMap<String, String>> comp = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> item = new HashMap<String, String>();
        for (int i = 0; i < sources.size(); i++){
            fuentes = fuentes + sources.get(i).optString("id");
            item.put("avatar", sources.get(i).optString("avatar"));
            item.put("id", sources.get(i).optString("id"));
            comp.add(i, item);
            // The separator is added only between IDs, never after the last one.
            if (i != sources.size() -1){
                fuentes = fuentes + "%20";
            }
        }

        // Clearing userMedia first keeps buttons from being duplicated if the sources are drawn
        // again.
        userMedia.removeAllViews();
        for (int s = 0; s < sources.size(); s++){
            addUserMedia(sources.get(s));
        }

        DataService.fetchArticles(context, handler, fuentes, offset);
    }

    @Override
    public void onWSStart(String title, String message) {
        // showProgress is overridden below, so starting a request also disables the source
        // buttons.
        this.showProgress(true, message);
    }

    @Override
    public void onWSStart(String title, int message) {
        this.showProgress(true, getString(message));
    }

    @Override
    public void onWSResponse(String action, String status, JSONObject responseData, Bundle reply) {
        // Only "getArticles" replies change the list. Other actions, such as the reply to
        // addMediaFanpages, only hide the progress indicator.
        if (action.equals("getArticles")) {
            // The refresh spinner is stopped whether or not a pull started this request.
            swipeArticles.setRefreshing(false);
            try {
                handleFetchArticles(responseData);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.showProgress(false);

    }

    @Override
    public void showProgress(boolean show) {
        // The source buttons are disabled while progress is shown and enabled again when it is
        // hidden.
        toggleMediaButtons(!show);
        super.showProgress(show);
    }

    private void handleFetchArticles(JSONObject result) throws JSONException {
        JSONArray items = result.optJSONArray("items");

        // A missing or empty "items" array leaves the current list and offset untouched; an
        // empty one says so.
        if (items == null) {
            // nothing returned, keep the current list
        } else if (items.length() < 1)  {
            Toast.makeText(this, "No hay noticias para los medios elegidos", Toast.LENGTH_LONG).show();
        } else {
            // A fresh fetch (page 0) replaces the article list. A later page appends to it.
            if (currentPage == 0){
                articles = new ArrayList<JSONObject>();
            }

            currentPage++;
            // This is computed before the new items are added, so a fresh list gives -1. The
            // "more" button recomputes offset from articles.size() before its request, and the
            // other fetches pass 0.
            offset = articles.size() - 1;


            for (int i = 0; i < items.length(); i++) {
                articles.add(items.optJSONObject(i));
                this.addArticle(items.optJSONObject(i), false);

            }

            // An empty object with boton=true makes addArticle draw only the "more" button row, at
            // the end of the list.
            JSONObject buttonMore = new JSONObject();

            this.addArticle(buttonMore, true);

        }
    }

    @Override
    public void onWSError(String action, String status, String error, Bundle reply) {
        // The error goes to BaseActivity's longer overload, along with a listener that shows a
        // toast when the dialog button is clicked.
        this.onWSError(action, status, error, reply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(NewsActivity.this, "error" , Toast.LENGTH_SHORT).show();
            }
        }, null);
    }

    /**
     * Inflates one source button showing the source's avatar and a check marker, then adds it to
     * userMedia. A tap switches the source on or off and refetches. A long press offers to delete
     * the source for good.
     */
    public void addUserMedia(final JSONObject medio) throws IOException {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View v = inflater.inflate(R.layout.news_medio_item, null);
        final URLImageView medioImgBtn = (URLImageView) v.findViewById(R.id.medioImgBtn);

        // The "avatar" value is a path, and it is appended to the site's base address.
        final String original = "http://www.sportsite.example" + medio.optString("avatar");
        medioImgBtn.setUrl(original);

        final String id = medio.optString("id");
        final ImageView medioCheck = (ImageView)v.findViewById(R.id.medioCheck);
        // The enabled state of medioCheck serves as this source's on/off flag, and every button
        // starts on.
        medioCheck.setEnabled(true);


        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switching off greys the avatar and removes the ID from medios. Switching on
                // reloads the coloured avatar and appends the ID to medios again.
                if (medioCheck.isEnabled()){
                    medioCheck.setEnabled(false);
                    medioCheck.setBackgroundResource(R.drawable.medio_hide_on);
                    medioImgBtn.toGrayScale();
                    for (int m = 0; m < medios.size(); m++){
                      if (medios.get(m).equals(id)){
                          medios.remove(m);
                      }
                    }
                }
                else {
                    medioCheck.setEnabled(true);
                    medioCheck.setBackgroundResource(R.drawable.medio_hide_off);
                    medioImgBtn.setUrl(original);
                    medios.add(id);
                }


                offset = 0;
                currentPage = 0;
                String finalFuentes = medios.toString().replace("[", "").replace("]","").replace(",", "%20").replace(" ","");
                articlesList.removeAllViews();
                // When every source is switched off the ID string is empty, so no request is sent
                // and the list stays cleared.
                if (!finalFuentes.isEmpty() && !finalFuentes.equals(" ")){
                    DataService.fetchArticles(NewsActivity.this, handler, finalFuentes, 0);
                }
            }
        });


        v.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(final View v) {
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(NewsActivity.this);
                // The dialog cannot be dismissed by tapping outside or pressing back, so the user
                // must choose yes or no.
                alt_bld.setMessage(R.string.really_delete_media)
                        .setTitle(R.string.delete_media).setCancelable(false)

                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                })
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The button is hidden rather than removed from userMedia,
                                        // so it still counts in toggleMediaButtons.
                                        v.setVisibility(View.GONE);


                                        try {


                                            JSONArray addChannels = new JSONArray();
                                            // JSONObject does not override equals, so this removes
                                            // the exact object that onCreate added for this
                                            // button.
                                            sources.remove(medio);
                                            for (int i = 0; i < sources.size(); i++){
                                                // The remaining IDs are read as numbers and joined
                                                // with commas, e.g. [3,9] -> "3,9". The article
                                                // fetch, by contrast, uses %20 between IDs.
                                                addChannels.put(sources.get(i).optInt("id"));
                                            }
                                            String channelIds = addChannels.toString().replace("[", "").replace("]","");

                                            // Sends the remaining IDs together with the removed
                                            // source's ID.
                                            DataService.addMediaFanpages(NewsActivity.this, handler, channelIds, id);


                                            // Stores the remaining sources on MyApp.user under the
                                            // same key that onCreate reads.
                                            MyApp.user.putOpt("mediaFanpages", sources);
                                            for (int m = 0; m < medios.size(); m++){

                                                if ( medios.get(m).equals(id)){

                                                    medios.remove(m);
                                                }
                                            }

                                            offset = 0;
                                            currentPage = 0;
                                            String finalFuentes = medios.toString().replace("[", "").replace("]","").replace(",", "%20").replace(" ","");
                                           DataService.fetchArticles(NewsActivity.this, handler, finalFuentes, 0);
                                            // Deleting the last source closes the screen once its
                                            // fetch has been started.
                                            if (sources.size() == 0){
                                                finish();
                                            }

                                            } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                alt_bld.show();
                // Returning true consumes the long press, so the tap handler above receives no
                // click when the touch is released.
                return true;
            }
        });


        userMedia.addView(v);


    }

    private void toggleMediaButtons(boolean enabled) {
        // Applies the enabled state to every source button, including hidden ones.
        for (int i = 0; i < userMedia.getChildCount(); i++) {
            View child = userMedia.getChildAt(i);
            child.setEnabled(enabled);
        }
    }


    /**
     * With boton true, only the "more" button is shown in the row. Otherwise the row is filled
     * with the article's compact and expanded views.
     */
    public void addArticle(final JSONObject articulo, boolean boton) {
        LayoutInflater inflater = getLayoutInflater();
        final View art = inflater.inflate(R.layout.list_article_item, null);
        final LinearLayout compactArticle = (LinearLayout) art.findViewById(R.id.articleItem);
        final LinearLayout expandedArticle = (LinearLayout) art.findViewById(R.id.article1);
        JSONObject feed;
        feed = articulo.optJSONObject("feed");


        if (boton == true){
            compactArticle.setVisibility(View.GONE);
            expandedArticle.setVisibility(View.GONE);

            Button moreArticles = (Button) art.findViewById(R.id.moreArticles);
            moreArticles.setVisibility(View.VISIBLE);
            moreArticles.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String finalFuentes = medios.toString().replace("[", "").replace("]","").replace(",", "%20").replace(" ", "");
                    // The offset is the number of articles already loaded, e.g. 10 loaded gives
                    // offset 10. The button then removes its own row, because the next page's
                    // response adds a new one at the end.
                    offset = articles.size();
                    currentPage ++;
                    DataService.fetchArticles(NewsActivity.this, handler, finalFuentes, offset);
                    articlesList.removeView(art);
                }
            });
        }
        else {
            TextView date = (TextView) art.findViewById(R.id.articleDate);
            TextView titulo = (TextView) art.findViewById(R.id.articleTitle);
            TextView fuente = (TextView) art.findViewById(R.id.articleSource);
            TextView desc = (TextView) art.findViewById(R.id.articleDesc);
            URLImageView articleImage = (URLImageView) art.findViewById(R.id.articleImage);

            final TextView expandedDate = (TextView) art.findViewById(R.id.articleDate1);
            final TextView expandedTitle = (TextView) art.findViewById(R.id.articleTitle1);
            final TextView expandedSource = (TextView) art.findViewById(R.id.articleSource1);
            final TextView expandedDesc = (TextView) art.findViewById(R.id.articleDesc1);


            // Formats dates as the day name followed by dd/MM/yyyy, in the device's locale.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE dd/MM/yyyy", Locale.getDefault());
            Date publishedAt = null;
            try {
                // If parsing fails, publishedAt stays null and no date is shown.
                publishedAt = MyApp.parseGMTDate(articulo.optString("published"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String sourcename = "";
            // The "Source: name" line is set only when the article has a "feed" object, and it
            // reads the name from the feed's "fanpage".
            if (feed != null){
                JSONObject fanpage = feed.optJSONObject("fanpage");
                sourcename = getString(R.string.news_source) + ": " + fanpage.optString("name");
            }

            Spanned wayMore = Html.fromHtml("<b>Ver mas</b>");
            // Joining the Spanned with + uses its toString(), so the bold is lost in the compact
            // text. The expanded text below uses TextUtils.concat and keeps the bold.
            String description = articulo.optString("description") + " " + wayMore;

            expandedDate.setText(publishedAt == null ? "" : dateFormatter.format(publishedAt));
            expandedTitle.setText(articulo.optString("title"));
            expandedSource.setText(sourcename);
            expandedDesc.setText(TextUtils.concat(articulo.optString("description") + " ", wayMore));

            date.setText(publishedAt == null ? "" : dateFormatter.format(publishedAt));
            titulo.setText(articulo.optString("title"));
            fuente.setText(sourcename);
            // The compact description is cut to 100 characters, and "..." is always added. A
            // 150-character text shows its first 100 characters, which drops the "Ver mas" suffix.
            // A 40-character text is shown whole, with the suffix, plus "...".
            if (description.length() < 100){
                desc.setText(description + "...");
            }
            else {
                desc.setText(description.substring(0, 100) + "...");
            }
            String imgUrl = articulo.optString("image");
            // A JSON null "image" comes back from optString as the text "null". Both that and an
            // empty value leave the row without an image.
            if ( !imgUrl.equals("null") && !imgUrl.isEmpty()){
                articleImage.setBackgroundResource(R.color.light_grey2);
                articleImage.setUrl("http://www.sportsite.example" + imgUrl);
            }
            // Each row has a short view (compactArticle) and a full view (expandedArticle). Tapping
            // the short view expands the row, tapping the full view opens ArticleActivity with the
            // slug under "key", and tapping the image collapses the row again.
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
                    Intent intent = new Intent(NewsActivity.this, ArticleActivity.class);
                    Bundle b = new Bundle();
                    b.putString("key", articulo.optString("slug", ""));
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });

            articleImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    compactArticle.setVisibility(View.VISIBLE);
                    expandedArticle.setVisibility(View.GONE);
                }
            });

        }

        // Every row, the "more" button included, is appended to the end of articlesList.
        articlesList.addView(art);
    }
}
