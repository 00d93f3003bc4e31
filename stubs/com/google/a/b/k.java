// Adapter: map factory under the name the code calls it by; hands on to Guava's Maps.
package com.google.a.b;

import com.google.common.collect.Maps;

import java.util.HashMap;

public class k {
    public static <K, V> HashMap<K, V> a() {
        return Maps.newHashMap();
    }

    public static <K, V> HashMap<K, V> b() {
        return Maps.newHashMap();
    }
}
