// Adapter: Gson's JsonSyntaxException (a final class) under the name the code catches it by.
package com.google.b;

public class t extends RuntimeException {
    public t(Throwable cause) {
        super(cause);
    }
}
