/*
 * Downloads the image at the first URL given to execute and decodes it on the background thread.
 * onPostExecute then passes only a non-null bitmap to the delegate, so a failed download or an
 * undecodable image produces no callback at all.
 */
package com.ixvora.ixvora;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvora.ixvora.IRInterfaces.BitmapAsyncResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image off the main thread and hands it to processFinish on the main thread.
 */
public class BitmapImageTask extends AsyncTask<String, Void, Bitmap> {
    BitmapAsyncResponse delegate;

    public BitmapImageTask(BitmapAsyncResponse delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setDoInput(true);
            InputStream input = conn.getInputStream();
            // decodeStream returns null for bytes that are not an image, and onPostExecute then
            // treats that like a failed download.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            Log.e(getClass().getName(), "Image download failed ", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // When the bitmap is null the delegate is never called, so processFinish cannot be used to
        // learn about a failure.
        if (bitmap != null) {
            delegate.processFinish(bitmap);
        }
    }
}
