// Adapter: JSON mapper under the name the code calls it by; hands on to Gson.
package com.google.b;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class f {
    private final Gson gson = new Gson();

    /** fromJson; malformed JSON throws t. */
    public <T> T a(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            throw new t(e);
        }
    }

    /** toJson. */
    public String a(Object src) {
        return gson.toJson(src);
    }
}
