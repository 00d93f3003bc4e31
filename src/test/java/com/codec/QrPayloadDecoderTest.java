package com.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import dradazo.itaffy.me.dradazo.AppTestSupport;

public class QrPayloadDecoderTest extends AppTestSupport {
    @Test
    public void decodesBase64AndGivesNullForNullOrOtherInput() {
        assertEquals("00B1234567890", QrPayloadDecoder.decode("MDBCMTIzNDU2Nzg5MA=="));
        assertNull(QrPayloadDecoder.decode(null));
        assertNull(QrPayloadDecoder.decode("%%not base64%%"));
    }
}
