package com.norvedor.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class JSONDownloader {

    /** The body at that URL, read as UTF-8; empty when it can't be read. */
    public static String download(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded only after all have been read, so a multi-byte character split
            // across two reads stays whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // Any connect or read failure gives "", the same as an empty body.
            return "";
        }
    }
}
