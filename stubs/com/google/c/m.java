// Adapter: zxing's decode Result under the name the code calls it by.
package com.google.c;

import com.google.zxing.Result;

public class m {
    private final Result result;

    public m(Result result) {
        this.result = result;
    }

    /** The decoded text. */
    public String a() {
        return result.getText();
    }
}
