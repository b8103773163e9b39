/*
 * Backs an Android list or drop-down with a JSONArray of objects and filters it by a prefix that
 * ignores case and accents. Each row shows the item's "name" in a TextView and can also show a
 * logo image. mObjects is what the views show. The first filter run copies it into
 * mOriginalValues; after that, add, insert and clear change that master copy, and each filter
 * result replaces mObjects. Edits notify the view unless setNotifyOnChange(false) was called, and
 * any notifyDataSetChanged turns notification back on.
 */
package com.seltania.service;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.regex.Pattern;

import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiacriticsStringAdapter<T> extends BaseAdapter implements Filterable {
	private int mResource;
	private int mDropDownResource;
	/**
	 * Id of the TextView inside each row; 0 means the inflated row itself is the TextView.
	 */
	private int mFieldId;
	/**
	 * Id of the URLImageView for the logo; 0 skips the logo.
	 */
	private int mLogoRId;

	private Context mContext;

	private LayoutInflater mInflater;

	private JSONArray mObjects;

	/**
	 * Guards mOriginalValues between the filter's worker thread and edits made from other threads.
	 */
	private final Object mLock = new Object();

	/**
	 * Null until the first filter run; once it is set, add, insert and clear write here under
	 * mLock instead of to mObjects.
	 */
	private JSONArray mOriginalValues;
	private HRArrayFilter mFilter;

	private boolean mNotifyOnChange = true;
	/**
	 * Matches runs of Unicode combining marks, which NFD splits off letters such as é.
	 */
	private Pattern noDiacritics = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

	/**
	 * Single-id constructors treat the id as the row layout and leave mFieldId 0, so the whole row
	 * must be a TextView.
	 */
	public DiacriticsStringAdapter(Context context, int textViewResourceId) {
		init(context, textViewResourceId, 0, new JSONArray(), 0);
	}
	
	public DiacriticsStringAdapter(Context context, int resource, int textViewResourceId) {
		init(context, resource, textViewResourceId, new JSONArray(), 0);
	}
	
	public DiacriticsStringAdapter(Context context, int resource, int textViewResourceId, JSONArray objects) {
		init(context, resource, textViewResourceId, objects, 0);
	}
	
	public DiacriticsStringAdapter(Context context, int resource, int textViewResourceId, JSONArray objects, int logoViewResourceId) {
		init(context, resource, textViewResourceId, objects, logoViewResourceId);
	}

	public DiacriticsStringAdapter(Context context, int textViewResourceId, JSONArray objects) {
		init(context, textViewResourceId, 0, objects, 0);
	}

	/**
	 * Appends at the end; duplicates are kept.
	 */
	public void add(JSONObject object) {
		if (mOriginalValues != null) {
			synchronized (mLock) {
				mOriginalValues.put(object);
				if (mNotifyOnChange)
					notifyDataSetChanged();
			}
		} else {
			mObjects.put(object);
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}
	}

	public void insert(JSONObject object, int index) throws JSONException {
		if (mOriginalValues != null) {
			synchronized (mLock) {
				// JSONArray.put(index, ...) overwrites, so the later elements are shifted up first.
				// A negative index throws JSONException.
				for (int i = mOriginalValues.length(); i > index && index >= 0; i--)
					mOriginalValues.put(i, mOriginalValues.opt(i - 1));
				// E.g. length 3, index 1: the loop copies slot 2 to 3 and 1 to 2, then this put
				// fills slot 1, giving length 4. An index past the end skips the loop, and put
				// pads the gap with nulls.
				mOriginalValues.put(index, object);
				if (mNotifyOnChange)
					notifyDataSetChanged();
			}
		} else {
			for (int i = mObjects.length(); i > index && index >= 0; i--)
				mObjects.put(i, mObjects.opt(i - 1));
			mObjects.put(index, object);
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}
	}

	public void clear() {
		if (mOriginalValues != null) {
			synchronized (mLock) {
				mOriginalValues = new JSONArray();
			}
		} else {
			mObjects = new JSONArray();
		}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Resetting here ends a setNotifyOnChange(false) batch: callers make several silent edits,
		// then call this once.
		mNotifyOnChange = true;
	}

	public void setNotifyOnChange(boolean notifyOnChange) {
		mNotifyOnChange = notifyOnChange;
	}

	private void init(Context context, int resource, int textViewResourceId, JSONArray objects, int logoViewResourceId) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The drop-down starts with the same layout as the main view until setDropDownViewResource
		// changes it.
		mDropDownResource = resource;
		mResource = resource;
		mObjects = objects;
		mFieldId = textViewResourceId;
		mLogoRId = logoViewResourceId;
	}

	public Context getContext() {
		return mContext;
	}

	public int getCount() {
		// Counts the shown list, which after filtering is the filter result, not the master copy.
		return mObjects.length();
	}

	public JSONObject getItem(int position) {
		return mObjects.optJSONObject(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they change when filtering drops items.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mResource);
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View view;
		TextView text;

		// Reuses a recycled row when given one; its text and logo are overwritten below.
		if (convertView == null) {
			view = mInflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}

		try {
			// With mFieldId 0 the inflated view itself must be the TextView. Otherwise, given a
			// mLogoRId, the row also needs a URLImageView there, loaded from the item's "logo"
			// path with the site host prepended.
			if (mFieldId == 0) {
				text = (TextView) view;
			} else {
				text = (TextView) view.findViewById(mFieldId);
				// optString gives an empty path for a missing "logo", leaving just the host.
				String logoUrl = "http://www.appsite.example" + getItem(position).optString("logo");
				if (mLogoRId != 0) {
					URLImageView logo = ((URLImageView) view.findViewById(mLogoRId));
					logo.setUrl(logoUrl);
				}
			}
			
		} catch (ClassCastException e) {
			// A wrong view type for either the text id or the logo id lands here and is reported
			// as a missing TextView.
			Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
			throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
		}

		JSONObject item = getItem(position);
		// Items without "name" show an empty string.
		text.setText(item.optString("name"));

		return view;
	}

	public void setDropDownViewResource(int resource) {
		this.mDropDownResource = resource;
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mDropDownResource);
	}

	@Override
	public HRArrayFilter getFilter() {
		// One filter is created lazily and reused for every search.
		if (mFilter == null) {
			mFilter = new HRArrayFilter();
		}
		return mFilter;
	}

	private class HRArrayFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			if (mOriginalValues == null) {
				synchronized (mLock) {
					try {
						// Copying through toString and re-parsing makes the master independent of
						// the shown array's objects.
						mOriginalValues = new JSONArray(mObjects.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			if (prefix == null || prefix.length() == 0) {
				synchronized (mLock) {
					JSONArray list = null;
					try {
						// An empty prefix restores every item as a fresh copy of the master, so
						// later master edits don't reach the shown list directly.
						list = new JSONArray(mOriginalValues.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					results.values = list;
					results.count = list.length();
				}
			} else {
				String prefixString = prefix.toString().toLowerCase();

				synchronized (mLock) {
					JSONArray values = mOriginalValues;
					final int count = values.length();
					JSONArray newValues = new JSONArray();
					// Both sides are lowercased, then stripped: prefix "E" becomes "e" and the
					// name "Église" becomes "eglise", which matches; matching is prefix-only, so
					// "glise" would not.
					String prefixStringNoDiacritics = toNoDiacritics(prefixString);

					for (int i = 0; i < count; i++) {
						JSONObject value = values.optJSONObject(i);
						String valueText = value.optString("name").toLowerCase();
						String valueTextNoDiacritics = toNoDiacritics(valueText );

						if (valueTextNoDiacritics .startsWith(prefixStringNoDiacritics)) {
							newValues.put(value);
						}
				
					}

					results.values = newValues;
					results.count = newValues.length();
				}
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread; the result becomes the shown list, and an empty result
			// invalidates the views instead of refreshing them.
			mObjects = (JSONArray) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
		
		/**
		 * NFD splits each accented letter into a base letter plus combining marks; the pattern
		 * then deletes the marks.
		 */
		private String toNoDiacritics(String original) {
			String nfdNormalizedString = original == null ? null : Normalizer.normalize(original, Normalizer.Form.NFD);
		    return noDiacritics.matcher(nfdNormalizedString).replaceAll("");
		}
	}
}
