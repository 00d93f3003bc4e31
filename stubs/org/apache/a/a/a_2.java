// Adapter: the charset constant under the name the code calls it by; hands on to commons-codec.
package org.apache.a.a;

import org.apache.commons.codec.CharEncoding;

public class a_2 {
    public static final String f = CharEncoding.UTF_8;
}
