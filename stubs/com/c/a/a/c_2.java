// Adapter: the HTTP response handler under the name the code calls it by; hands on to loopj
// android-async-http 1.4.4's AsyncHttpResponseHandler.
package com.c.a.a;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public abstract class c_2 extends AsyncHttpResponseHandler {
    @Override
    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);
}
