/*
 * Chooses which detail fragment to show from a JSON string passed in the intent's "item" extra.
 * onCreate reads the item's "type", and for likes also its "objType", then fills a Bundle with a
 * "type" layout id and the ids that view needs. It puts an EventDetailFragment built from that
 * bundle into R.id.container, or closes the activity for a few kinds of item. While the public
 * loadingFlag is true, back presses are ignored. A failure to parse or read the item is logged and
 * no fragment is added.
 */
package com.seltania.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.LinearLayout;

import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.activity.fragment.EventDetailFragment;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.BaseFragment;
import org.eu.ledo.android.widget.ProgressLayout;
import org.json.JSONObject;

public class EventDetailActivity extends BaseActivity implements BaseFragment.OnFragmentInteractionListener {
    ProgressLayout boxProgress;
    LinearLayout boxProgressContainer;
    public boolean loadingFlag = false;

    /**
     * Layout resource ids are used here as type codes in the fragment bundle.
     */
    private static final int JOKE = R.layout.item_big_image;
    private static final int MATCH_EVENT = R.layout.scroll_layout;
    private static final int COMMENT = R.layout.item_muro_comment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        MyApp.extras = null;

        Bundle extra = getIntent().getExtras();


        // Passed as "layout" for every type except matchEvent, which switches it to the scroll
        // layout.
        Integer layout = R.layout.fragment_object_detail;
        try{

            JSONObject item = new JSONObject(extra.getString("item"));
            String itemType = item.optString("type");
            Bundle bundle = new Bundle();
            FragmentManager fragmentManager = getSupportFragmentManager();

            if(itemType.equals("friends")){
                // onBackPressed does not leave onCreate, so it returns: no fragment without a
                // "type" is committed.
                onBackPressed();
                return;
            }else
                if(itemType.equals("shareJoke") || itemType.equals("createJoke")){
                    bundle.putString("jokeSlug", item.optString("joke"));
                    bundle.putInt("type", JOKE);

                }else if(itemType.equals("matchEvent")){
                    layout = MATCH_EVENT;
                    bundle.putInt("type", MATCH_EVENT);
                    bundle.putInt("matchId", item.optInt("match"));
                    // Only the presence of these extras matters. Their values are ignored.
                    if(extra.containsKey("showComments"))
                        bundle.putBoolean("showComments", true);
                    if(extra.containsKey("showVideos"))
                        bundle.putBoolean("showVideos", true);
                    // optInt returns 0 for a missing key, so "momentumId" goes into the bundle
                    // only when it is present and positive.
                    if(item.optInt("momentumId") > 0)
                        bundle.putInt("momentumId", item.optInt("momentumId"));
                }
                else if(itemType.equals("thread")){
                    bundle.putInt("threadId", item.optInt("objId"));
                    bundle.putInt("type",COMMENT);
                }
                else if(itemType.equals("like") || itemType.equals("dislike")){
                    String tipoObjeto = item.optString("objType");
                    // The backslashes are escaped in Java source, so the compared text holds
                    // single backslashes. An objType or itemType that matches no branch still
                    // commits a fragment whose bundle holds only "layout".
                    if(tipoObjeto.equals("Seltania\\BaseBundle\\Entity\\JokeLike")){
                        bundle.putString("jokeSlug", item.optString("objSlug"));
                        bundle.putInt("type", JOKE);
                    }
                    if(tipoObjeto.equals("Seltania\\BaseBundle\\Entity\\ThreadLike")){
                        bundle.putInt("threadId", item.optInt("objId"));
                        bundle.putInt("type",COMMENT);
                    }
                    if(tipoObjeto.equals("Seltania\\BaseBundle\\Entity\\CommentLike")){
                        // If loadingFlag is true, onBackPressed does nothing, but the return still
                        // skips the fragment and the container stays empty.
                        onBackPressed();
                        return;
                    }
                }

            bundle.putInt("layout", layout);
            fragmentManager.beginTransaction()
                    .replace(R.id.container, EventDetailFragment.newInstance(bundle))
                    .commit();
        }catch (Exception e){
            Log.e("eventDetailActivity->onCreate",e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while loading is in progress.
        if(!loadingFlag)
            super.onBackPressed();
    }

    @Override
    public Object onFragmentInteraction(Uri uri) {
        return null;
    }

}
