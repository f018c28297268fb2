/*
 * Placeholder term source. getPdf always returns an empty string.
 */
package br.gov.tordetra.smartcert.models;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FakeTerm {

    /**
     * Reads 8192 bytes at a time until read returns -1 and decodes the collected bytes as UTF-8.
     * Closing the stream is left to the caller.
     */
    private String convertInputStreamToString (InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }

        return result.toString("UTF-8");
    }

    public String getPdf() {
        return "";
    }
}
