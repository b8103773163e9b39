/*
 * Lets the user pick friends from their friend list and returns the picks to the caller as a JSON
 * array string. onCreate wires up the list and the send button, then calls
 * DataService.fetchFriends. The handler reads each reply Bundle directly: a task start shows the
 * shared MyApplication progress dialog, and a finished "getFriends" task builds the list adapter
 * from the result. selectedFriends is read by the adapter to tick each row and changed by the
 * item-click listener, and finishWithResult serialises it.
 */
package com.seltania.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.seltania.R;
import com.seltania.service.DataService;

import java.util.ArrayList;
import java.util.List;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.MyApplication;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SelectFriendsActivity extends BaseActivity {

    private ListView listView;
    /**
     * Holds the same JSONObject instances the adapter serves, because each row's tag is set to
     * getItem. JSONObject keeps Object's equals, so contains and remove match by identity.
     */
    private ArrayList<JSONObject> selectedFriends;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle reply = msg.getData();
            String action = reply.getString("org.eu.ledo.android.param.ACTION");
            String status = reply.getString("org.eu.ledo.android.param.STATUS");
            String title = reply.getString("org.eu.ledo.android.param.TITLE");

            int messageRes = reply.getInt("org.eu.ledo.android.param.MESSAGE");

            // TASK_START creates and shows a new dialog. TASK_UPDATE_DIALOG only changes the title
            // or message of the existing one.
            if (status.equals("org.eu.ledo.android.status.TASK_START") || status.equals("org.eu.ledo.android.TASK_UPDATE_DIALOG")) {

                if (status.equals("org.eu.ledo.android.status.TASK_START")) {
                    MyApplication.progressDialog = new ProgressDialog(SelectFriendsActivity.this);
                    MyApplication.progressDialog.setCancelable(false);
                    MyApplication.showProgressDialog();
                }
                if (title != null && !title.isEmpty())
                    MyApplication.progressDialog.setTitle(title);
                // getInt returns 0 when the key is absent, so a missing message resource leaves
                // the message unchanged.
                if (messageRes > 0) MyApplication.progressDialog.setMessage(getString(messageRes));
            } else if (status.equals("org.eu.ledo.android.TASK_DONE")) {
                if (action.equals("getFriends")){
                    try {


                        // The result is JSON text. A value that is not an object makes the cast
                        // throw, and that exception is caught below.
                        JSONObject res = (JSONObject) new JSONTokener(reply.getString("org.eu.ledo.android.param.RESULT")).nextValue();
                        boolean error = res.getBoolean("error");
                        // When "error" is true, the list keeps whatever adapter it had.
                        if (!error) {
                            List<JSONObject> friends = new ArrayList<JSONObject>();
                            JSONArray items = res.getJSONArray("items");
                            for (int i = 0; i < items.length(); i++){
                                friends.add(i, items.optJSONObject(i));
                            }

                            listView.setAdapter(new ArrayAdapter<JSONObject>(SelectFriendsActivity.this, R.layout.item_muro_comment, friends) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View view = inflater.inflate(R.layout.friend_list_item, null);
                                    view.findViewById(R.id.check).setVisibility(View.VISIBLE);
                                    JSONObject item = getItem(position);
                                    // A row made again (scrolled back) shows whether its friend is chosen.
                                    ((CheckBox) view.findViewById(R.id.check)).setChecked(selectedFriends.contains(item));
                                    TextView text = (TextView) view.findViewById(R.id.text);
                                    text.setText(item.optString("firstName") + " " + item.optString("lastName"));
                                    URLImageView friendThumb = (URLImageView) view.findViewById(R.id.friendThumbnail);
                                    friendThumb.setUrl("http://www.sportsite.example" + item.optString("avatar"));
                                    URLImageView teamThumb = (URLImageView) view.findViewById(R.id.teamThumbnail);
                                    JSONObject defaultTeam = item.optJSONObject("defaultTeam");
                                    // The team logo is loaded only when the friend has a
                                    // "defaultTeam" object.
                                    if (defaultTeam != null)
                                        teamThumb.setUrl("http://www.sportsite.example" + defaultTeam.optString("logo"));
                                    // The tag links the row to its friend object, which the
                                    // item-click listener reads back.
                                    view.setTag(getItem(position));
                                    return view;
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("ERROR", e.getMessage().toString());
                    }
                    // The dialog is hidden once "getFriends" finishes, whether or not parsing
                    // succeeded.
                    MyApplication.hideProgressDialog();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_friends_list);

        final Button finish = (Button) findViewById(R.id.buttonFinish);
        finish.setText(R.string.send);
        finish.setVisibility(View.VISIBLE);


        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        selectedFriends = new ArrayList<JSONObject>();

        listView = (ListView) findViewById(R.id.listMyFriends);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The checkbox is flipped first, and its new state decides whether the friend is
                // added or removed.
                JSONObject item = (JSONObject) view.getTag();
                CheckBox check = (CheckBox) view.findViewById(R.id.check);
                check.setChecked(!check.isChecked());
                if (check.isChecked()) {
                    Log.d("Add", item.toString());
                    selectedFriends.add(item);
                } else {
                    Log.d("Remove", item.toString());
                    selectedFriends.remove(item);
                }
                // The send button is enabled only while at least one friend is selected.
                if (selectedFriends.size() > 0) {
                    finish.setEnabled(true);
                } else {
                    finish.setEnabled(false);
                }

            }
        });
        // The fetch starts last, after listView and selectedFriends exist, because the handler
        // uses both.
        DataService.fetchFriends(this, handler);
    }


    /**
     * Puts each selected friend into a JSON array and returns its text under "selectedFriends"
     * with RESULT_OK, e.g. two picks give "[{...},{...}]". It then closes the screen.
     */
    public void finishWithResult() {
       Log.d("Amigos seleccionados", selectedFriends.size() + " elementos" );

        JSONArray jsonArray =new JSONArray();
        for(int i = 0; i < selectedFriends.size(); i++) {
            jsonArray.put(selectedFriends.get(i));
        }

        Bundle conData = new Bundle();
        conData.putString("selectedFriends", jsonArray.toString());
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);

        finish();
    }
}
