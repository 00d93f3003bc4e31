/*
 * Gives a plain file path for a picked image so that file-based code such as the QR scanner can
 * read it. File URIs already carry a path; any other URI is streamed through the content resolver
 * into one fixed cache file.
 */
package com.qrimage;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file path for a picked image: a file URI's own path, or a content URI's data copied to a
 * cache file.
 */
public class UriPathResolver {
    /** The path; null when the content cannot be read. */
    public static String resolve(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The cache file has a fixed name, so each content URI overwrites it and a path returned
        // earlier then holds the newer image.
        File copy = new File(context.getCacheDir(), "picked_image");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return copy.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
