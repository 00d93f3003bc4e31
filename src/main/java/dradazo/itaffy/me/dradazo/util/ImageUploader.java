/*
 * Posts raw PNG bytes to AppConfig.uploadUrl, with the image's width and height in the query,
 * through one AsyncHttpClient shared by all uploaders.
 */
package dradazo.itaffy.me.dradazo.util;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;

import app.config.AppConfig;

/**
 * Uploads an image, as PNG, to the update server.
 */
public class ImageUploader {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public void upload(byte[] png, int width, int height) {
        String url = AppConfig.uploadUrl + "?width=" + width + "&height=" + height;
        // The call returns at once. Success is not handled, and a failure is only logged with its
        // status code.
        client.post(null, url, new ByteArrayEntity(png), "image/png", new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                Log.w("ImageUploader", "upload failed: " + statusCode, error);
            }
        });
    }
}
