// Adapter: list factory under the name the code calls it by; hands on to Guava's Lists.
package com.google.a.b;

import com.google.common.collect.Lists;

import java.util.ArrayList;

public class h {
    public static <E> ArrayList<E> a() {
        return Lists.newArrayList();
    }
}
