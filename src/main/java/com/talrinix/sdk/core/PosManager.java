/*
 * Keeps downloaded positions by id and fetches a position's creative on the work executor.
 * download gets the url through Cache with the given retry delays and strips parameters from the
 * content type. A zip is unpacked into a "-zip" folder beside the cached file, and the position
 * keeps the file URL of its first .html page; any other type is read as text. The callback fires
 * once per call, on the executor thread, with false when the fetch or the reading failed.
 * Registering the position through addPos is left to the caller.
 */
package com.talrinix.sdk.core;

import android.content.Context;

import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.cache.Cache;
import com.talrinix.sdk.utils.model.Pos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The positions whose creatives are downloaded, by id.
 */
public class PosManager {

    /**
     * A position added again under the same id replaces the earlier one.
     */
    private final Map<Integer, Pos> mPosMap = new ConcurrentHashMap<>();

    public static PosManager getInstance() {
        return Holder.INSTANCE;
    }

    public void addPos(Pos pos) {
        mPosMap.put(pos.getId(), pos);
    }

    /**
     * Downloads the position's creative into the cache, off the caller's thread, and sets its mime
     * type from the response and its file: the page's text, or for application/zip the file URL of
     * the first page unpacked. Calls back with the position's id.
     */
    public void download(final Pos pos, final List<Integer> retries, final OnResDownload callback) {
        WorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Context context = BTUtil.getApplication();
                // Null means every try failed. A response without a content type gives "", which
                // is not zip and so is read as text.
                String type = Cache.download(context, pos.getUrl(), retries);
                boolean status = false;
                if (type != null) {
                    File file = Cache.getCacheFile(context, pos.getUrl(), null);
                    try {
                        // The split drops parameters: "text/html; charset=utf-8" becomes
                        // "text/html", and "" stays "".
                        pos.setMimeType(type.split(";")[0].trim());
                        if ("application/zip".equalsIgnoreCase(pos.getMimeType())) {
                            pos.setFile(unzip(file, Cache.getCacheFile(context, pos.getUrl(), "-zip")));
                        } else {
                            pos.setFile(Cache.readText(new FileInputStream(file)));
                        }
                        status = true;
                    } catch (IOException e) {
                        DeveloperLog.LogE("PosManager", String.format("read creative of position[%d] failed, %s", pos.getId(), e));
                    }
                }
                // Runs whether or not reading succeeded, so each download call answers exactly
                // once.
                callback.onDownLoadResult(status, pos.getId());
            }
        });
    }

    /**
     * Writes each file entry under dir and returns the file URL of the first entry, in archive
     * order, whose name ends in ".html". Directory entries are skipped. With no such page it
     * throws, and download then calls back with false.
     */
    private static String unzip(File zip, File dir) throws IOException {
        String page = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    continue;
                }
                // A nested name such as "a/index.html" needs its folder made before the file is
                // written.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // Copies only the current entry, because the zip stream ends each entry with
                    // -1. The stream stays open here so the next getNextEntry can continue.
                    Cache.copy(in, out);
                }
                if (page == null && entry.getName().endsWith(".html")) {
                    page = "file://" + file.getAbsolutePath();
                }
            }
        }
        if (page == null) {
            throw new IOException("no page in " + zip);
        }
        return page;
    }

    private static final class Holder {
        private static final PosManager INSTANCE = new PosManager();
    }
}
