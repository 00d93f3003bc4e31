/*
 * Checks QrPayloadDecoder.decode: a Base64 payload comes back decoded, null stays null, and text
 * that is not Base64, such as a URL, is returned unchanged.
 */
package com.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import dradazo.itaffy.me.dradazo.AppTestSupport;

public class QrPayloadDecoderTest extends AppTestSupport {
    @Test
    public void decodesBase64AndGivesOtherTextBackAsItIs() {
        assertEquals("00B1234567890", QrPayloadDecoder.decode("MDBCMTIzNDU2Nzg5MA=="));
        assertNull(QrPayloadDecoder.decode(null));
        assertEquals("http://example.com/?id=42", QrPayloadDecoder.decode("http://example.com/?id=42"));
    }
}
