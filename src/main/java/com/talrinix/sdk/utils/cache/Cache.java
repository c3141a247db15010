/*
 * Maps each url to files in the cache folder "talrinix", named by a name-based UUID of the url.
 * The same url therefore always lands on the same files, and downloading it again overwrites them.
 * download streams the body into the plain file, writes the response headers into the "-header"
 * file, and returns the content type. readText and copy are stream helpers, also used by the
 * request and unzip code. A failed download is retried as the retries list says and, once the list
 * runs out, reported through LrHelper.
 */
package com.talrinix.sdk.utils.cache;

import android.content.Context;
import android.text.TextUtils;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.request.RequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Downloaded urls in the app's cache folder: a url's body, and its response headers in the file of
 * the suffix "-header".
 */
public class Cache {

    /**
     * The UUID of the url's UTF-8 bytes gives a fixed-length name whatever characters the url has.
     * The suffix is appended as is, for example "-header" or "-zip". mkdirs runs on every call so
     * the folder exists again after the cache has been cleared.
     */
    public static File getCacheFile(Context context, String url, String suffix) {
        File dir = new File(context.getCacheDir(), "talrinix");
        dir.mkdirs();
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(dir, suffix == null ? name : name + suffix);
    }

    public static boolean deleteCacheFile(Context context, String url, String suffix) {
        return getCacheFile(context, url, suffix).delete();
    }

    /**
     * Fetches url into its cache files. A failed fetch is tried again once for each entry of
     * retries, after that many seconds, then reported.
     * @return the response's content type, or null when every try failed
     */
    public static String download(Context context, String url, List<Integer> retries) {
        // Example: retries [2, 5] allow three tries. The loop sleeps 2 s after the first failure
        // and 5 s after the second, then reports the third failure and returns null. With null or
        // empty retries there is a single try.
        for (int tries = 0; ; tries++) {
            try {
                // An error status arrives here as the IOException that connect throws, so it is
                // retried like a network failure.
                HttpURLConnection connection = RequestBuilder.connect(url, null);
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(getCacheFile(context, url, null))) {
                    copy(in, out);
                }
                StringBuilder headers = new StringBuilder();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // The status line comes with a null key and is left out.
                    if (header.getKey() != null) {
                        headers.append(header.getKey()).append(": ").append(TextUtils.join(", ", header.getValue())).append('\n');
                    }
                }
                try (OutputStream out = new FileOutputStream(getCacheFile(context, url, "-header"))) {
                    out.write(headers.toString().getBytes(StandardCharsets.UTF_8));
                }
                String type = connection.getContentType();
                // Returns "" rather than null, so a success without a content type is not taken
                // for a failure.
                return type == null ? "" : type;
            } catch (IOException e) {
                DeveloperLog.LogE("Cache", String.format("download %s failed, %s", url, e));
                if (retries == null || tries >= retries.size()) {
                    LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
                    return null;
                }
                try {
                    Thread.sleep(retries.get(tries) * 1000L);
                } catch (InterruptedException interrupted) {
                    // An interrupt ends the retries at once, without a report.
                    return null;
                }
            }
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text, and closes it.
     */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            copy(stream, text);
        }
        // Decodes only after the whole stream is read, so a multi-byte character split across
        // buffer reads still decodes correctly.
        return text.toString("UTF-8");
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }
}
