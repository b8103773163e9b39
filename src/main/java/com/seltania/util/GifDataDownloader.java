/*
 * Downloads the bytes at the first URL parameter on a background thread via
 * ByteArrayHttpClient.get. A null URL, or an OutOfMemoryError during the download, yields a null
 * result, and the error is logged.
 */
package com.seltania.util;

import android.os.AsyncTask;
import android.util.Log;

public class GifDataDownloader extends AsyncTask<String, Void, byte[]> {
    private static final String TAG = "GifDataDownloader";

    @Override
    protected byte[] doInBackground(String... params) {
        byte[] bytes = null;
        String url = params[0];
        if (url == null) {
            return bytes;
        }
        try {
            bytes = ByteArrayHttpClient.get(url);
        } catch (OutOfMemoryError o) {
            Log.e(TAG, "GifDecode OOM: " + url, o);
        }

        return bytes;
    }
}
