// Adapter: the HTTP client under the name the code calls it by; hands on to loopj
// android-async-http 1.4.4's AsyncHttpClient.
package com.c.a.a;

import com.loopj.android.http.AsyncHttpClient;

public class a_2 {
    private final AsyncHttpClient client = new AsyncHttpClient();

    /** GET url; the answer goes to handler. */
    public void a(String url, c_2 handler) {
        client.get(url, handler);
    }
}
