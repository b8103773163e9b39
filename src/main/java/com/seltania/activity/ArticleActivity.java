/*
 * Shows one article's detail. onCreate binds the views, starts the banner GIF download and asks
 * DataService for the article whose slug came in the intent's "key" extra, passing a Handler that
 * hands each message to BaseActivity.messageHandler with this activity. Results come back through
 * the IWSCallbacks methods: onWSStart shows progress, onWSResponse fills the views for
 * "getArticleDetail", wires the like and share buttons and then hides progress. The field value
 * holds the user's like state and is shared between the response handler and the like listener,
 * which flips it and sends the new state through DataService. onStart and onStop start and stop
 * the banner animation.
 */
package com.seltania.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.felipecsl.gifimageview.library.GifImageView;
import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.service.DataService;
import com.seltania.util.GifDataDownloader;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONObject;

public class ArticleActivity extends BaseActivity implements IWSCallbacks {

    private static final String TAG = "ArticleActivity";
	private TextView articleTitle, articleBody, articleDate, articleDesc, articleLikesCount, articleSource;
    private URLImageView articleImage;
    private ImageButton articleLike, articleShare;

    private GifImageView imageBanner;
	private String slug;
	/**
	 * Stays -1 until a detail response arrives. optInt gives 0 when "like" is missing, so any
	 * value other than 1 counts as not liked.
	 */
	private int value = -1;

    /**
     * Built without a Looper argument, so it binds to the thread that constructs the activity,
     * which is the main thread. Replies to the DataService requests therefore reach the callbacks
     * on the UI thread.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseActivity.messageHandler(msg, ArticleActivity.this);
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);

        MyApp.initTracker(this);

        articleImage = (URLImageView)findViewById(R.id.articleImage);
        articleDate = (TextView)findViewById(R.id.articleDate);
        articleTitle = (TextView)findViewById(R.id.articleTitle);
        articleDesc = (TextView)findViewById(R.id.articleDesc);
        articleBody = (TextView)findViewById(R.id.articleBody);
        articleSource = (TextView)findViewById(R.id.articleSource);
        articleShare = (ImageButton)findViewById(R.id.articleShare);
        articleLike = (ImageButton)findViewById(R.id.articleLike);
        articleLikesCount = (TextView)findViewById(R.id.articleLikesCount);
        imageBanner = (GifImageView) findViewById(R.id.articleBanner);

        // The override gets the downloaded bytes, hands them to the banner and starts its
        // animation. onStart and onStop later restart and pause that animation.
        new GifDataDownloader() {
            @Override
            protected void onPostExecute(byte[] bytes) {
                imageBanner.setBytes(bytes);
                imageBanner.startAnimation();
                Log.d(TAG, "GIF width is " + imageBanner.getGifWidth());
                Log.d(TAG, "GIF height is " + imageBanner.getGifHeight());
            }
        }.execute("http://www.app-media.example/push/lasn2i/banner.gif");

        imageBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Constructs a Uri from a given string, if the string is a mailto:
                // link. If it is, then the available email apps are presented to the user
                if(("https://www.sponsor.example/").startsWith("mailto:")){
                    Uri uri = Uri.parse("https://www.sponsor.example/");
                    Intent mail = new Intent(Intent.ACTION_SENDTO);
                    mail.setData(uri);
                    startActivity(Intent.createChooser(mail, ""));
                }
                else{
                    // Open a browser for any non-mailto links
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sponsor.example/"));
                    // ACTION_VIEW with an https Uri lets the system pick an app that handles web
                    // links.
                    startActivity(browserIntent);
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry the article slug under "key". The slug is kept because
        // the like requests send it again.
        slug = extras.getString("key");

        // The reply arrives through the handler as onWSResponse with action "getArticleDetail", or
        // as onWSError.
        DataService.fetchArticleDetail(this, handler, slug);
	}
	
	@Override
	public void onWSStart(String title, String message) {
		showProgress(true, message);
	}
	
	@Override
	public void onWSStart(String title, int message) {
		showProgress(true, getString(message));
	}
	
	@Override
	public void onWSResponse(String action, String status,
			final JSONObject response, Bundle reply) {

        if (action.equals("getArticleDetail")){
            // The response must hold an "item" object, because every field below is read from it.
            final JSONObject item = response.optJSONObject("item");
            String imgUrl = item.optString("image");

            // On a JSON null, org.json's optString returns the text "null", so this test hides the
            // image both when the value is null and when it is empty. The value is a path that is
            // appended to the site host.
            if(!imgUrl.equals("null") && !imgUrl.isEmpty()){
                articleImage.setBackgroundResource(R.color.light_grey2);
                articleImage.setUrl("http://www.app-site.example"+imgUrl);
            } else{
                articleImage.setVisibility(View.GONE);
            }

            String fecha = item.optJSONObject("published").optString("date");
            String feed = item.optJSONObject("feed").optString("sourceName");
            value = item.optInt("like");

            // Drops everything from the last space, e.g. "Daily Sports RSS" becomes "Daily
            // Sports". A name with no space stays whole.
            String sourcename = getString(R.string.news_source) + ": "+(feed.lastIndexOf(" ") < 0 ? feed : feed.substring(0, feed.lastIndexOf(" ")));

            // Shows only the text before the first space of the published date string.
            articleDate.setText(fecha.substring(0, fecha.indexOf(" ")));
            articleTitle.setText(item.optString("title"));
            articleDesc.setText(item.optString("description"));
            articleBody.setText(Html.fromHtml(item.optString("body")));
            articleSource.setText(sourcename);
            // The count is kept only as the label's text. The like listener parses it back, so it
            // has to be a plain integer.
            articleLikesCount.setText(item.optString("likes"));

            // This is the same view that onCreate already bound. Each response replaces its click
            // listener.
            articleLike = (ImageButton)findViewById(R.id.articleLike);

            if (value == 1){
                articleLikesCount.setTextColor(getResources().getColor(R.color.orange));
            }

            articleLike.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The count changes before the server answers. For example, if value is 1 and
                    // "12" is shown, a click sets value to 0, greys the label, shows "11" and
                    // sends "0". A second click sets value to 1, shows "12" in orange and sends
                    // "1". The "likeArticle" reply only hides progress.
                    if (value == 1){
                        value = 0;
                        articleLikesCount.setTextColor(getResources().getColor(R.color.dark_grey));

                        int likes = Integer.parseInt((String) articleLikesCount.getText());

                        articleLikesCount.setText(""+(likes-1));

                        DataService.likeArticle(ArticleActivity.this, handler, slug, Integer.toString(value));
                    } else{
                        value = 1;
                        int likes = Integer.parseInt((String) articleLikesCount.getText());

                        articleLikesCount.setText("" + (likes+1));
                        articleLikesCount.setTextColor(getResources().getColor(R.color.orange));

                        DataService.likeArticle(ArticleActivity.this, handler, slug, Integer.toString(value));
                    }

                }
            });

            articleShare = (ImageButton)findViewById(R.id.articleShare);
            // Shares the article title as the subject and a news-detail link built from the item's
            // "slug" as plain text.
            articleShare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.optString("title"));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.app-site.example/news/detail/"+item.optString("slug"));
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_news)));

                }
            });
        } else if (action.equals("likeArticle")) {

        }
		
		// Runs for both actions, so a like reply also closes the progress shown by onWSStart.
		showProgress(false);
	}
	
	@Override
	public void onWSError(String action, String status,
			String errorMessage, Bundle reply) {
		// Delegates to BaseActivity's longer onWSError and passes a dialog listener that shows a
		// short "error" toast when a dialog button is clicked.
		onWSError(action, status, errorMessage, reply, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(ArticleActivity.this, "error", Toast.LENGTH_SHORT).show();
			}
			
		}, null);
	}

    /* Image Banner Lifecycle */

    @Override
    protected void onStart() {
        super.onStart();

        // Restarts the banner each time the activity becomes visible again after onStop paused it.
        imageBanner.startAnimation();
    }

    @Override
    protected void onStop() {
        super.onStop();

        imageBanner.stopAnimation();
    }
}
