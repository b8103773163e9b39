package com.seltania.activity;

import android.content.Intent;
import android.os.Bundle;

import com.seltania.R;

import org.eu.ledo.android.BaseActivity;
import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.json.JSONObject;

/**
 * Screen for selecting another team; the web-service callbacks are implemented but do nothing.
 */
public class SelectOtherTeamActivity extends BaseActivity implements IWSCallbacks {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_other_team);
	}

	@Override
	public void onWSStart(String title, String dialog) {
		
	}

	@Override
	public void onWSStart(String title, int dialog_id) {
		
	}

	@Override
	public void onWSResponse(String action, String status, JSONObject jsonObj,
			Bundle reply) {
		
	}

	@Override
	public void onWSError(String action, String status, String error,
			Bundle reply) {
		
	}
	
	@Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Puts the request code in the extras so the started activity can read which code it was
        // started with.
        intent.putExtra("requestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }
}
