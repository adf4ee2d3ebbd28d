/*
 * Two static helpers: an MD5 hex digest of a string, and a blocking HTTP GET that returns a URL's
 * body. Both catch every exception, print its stack trace and return null, so callers must check
 * for null.
 */
package com.jalrorel.sdk.google;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class Utils {
    // hex digest of the string's UTF-8 bytes
    public static String MD5(String src) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff makes the byte unsigned and %02x pads it to two digits, so the 16
                // digest bytes give 32 lowercase hex characters; for example, byte -1 gives "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // GET: the body's bytes, null on failure
    public static byte[] httpRequest(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read may take up to 15 s; a timeout throws and ends in null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status but 200, even another 2xx, gives null without the body being read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, so the loop copies chunks of up to 4096
            // bytes until then.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // This runs on the early null return as well, so the connection is released on every
            // path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
