/*
 * Fragment base whose onSuccess, onCancel and onShowProgress hooks do nothing until a subclass
 * overrides them, plus a listener interface for passing a Uri to the host.
 */
package org.eu.ledo.android;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	public static interface OnFragmentInteractionListener {
		public Object onFragmentInteraction(Uri uri);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onSuccess(Object result, String reference) {
	}

	public void onCancel(Object result, String reference) {
	}
	
	public void onCancel() {
	}
	
	public void onShowProgress(boolean show) {
	}
	
	public String getClassName() {
		// Returns null for anonymous or local subclasses.
		return getClass().getCanonicalName();
	}
}
