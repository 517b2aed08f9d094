/*
 * Keeps downloaded pages as files under a Web folder in the app cache directory, one file per URL.
 * The URL minus its query string is hashed with MD5 into a hex name, stored in a subfolder named
 * after its first two characters, so isCached and getFileUrl find the file that loadPage wrote.
 * loadPage can delete the old file first, then downloads and writes only a non-empty HTTP 200
 * body.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;

import app.AppConfig;

import com.dralazo.passclip.local.Utilties.CryptoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebCache {
    /**
     * Computed once when the class loads, so AppConfig.getContext() must already return a context
     * by then.
     */
    private static final String cacheDir;
    private final Activity activity;
    static {
        cacheDir = buildCacheRoot();
    }

    private void saveToCache(String url) {
        String fileName = hashedFileName(url);
        File file = new File(cachePath(fileName));
        HttpRequest request = new HttpRequest(this.activity);
        byte[] body = null;
        int status = request.execute(url, null);
        // Any other status, or an empty body, leaves an existing file untouched.
        if (status == 200)
            body = request.getBody();

        if (body != null && body.length > 0) {
            // Creates the two-character subfolder on first use.
            file.getParentFile().mkdirs();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                fos.write(body);
            } catch (FileNotFoundException fnfe) {
                return;
            } catch (IOException ioe) {
                // A partial file would be reported as cached by isCached, so it is removed.
                file.delete();
                return;
            } finally {
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public WebCache(Activity activity) {
        this.activity = activity;
    }

    /**
     * Deletes children before the file or folder itself, since a folder that still holds entries
     * cannot be deleted.
     */
    private static void deleteRecursive(File file) {
        if (!file.exists())
            return;

        if (file.isFile() || file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files)
                    deleteRecursive(f);
            }

            file.delete();
        }
    }

    public static void clearCache() {
        deleteRecursivePath(cacheDir);
    }

    private static boolean fileExists(String path) {
        return new File(path).exists();
    }

    private static String getCacheSubdir(String fileName) {
        return cacheDir + File.separator + fileName.substring(0, 2);
    }

    private static String buildCacheRoot() {
        Context context = AppConfig.getContext();
        return context.getCacheDir().getAbsolutePath() + File.separator + "Web";
    }

    private static String hashedFileName(String url) {
        // URLs that differ only in their query string share one file; a digest starting with "ab"
        // ends up at Web/ab/<digest>.html.
        String mainPart = url.split("\\?", 2)[0];
        String digest = CryptoUtil.hashHex(mainPart, "MD5");
        return digest + ".html";
    }

    private static String cachePath(String fileName) {
        return getCacheSubdir(fileName) + File.separator + fileName;
    }

    public static String getFileUrl(String url) {
        return "file://" + cachePath(hashedFileName(url));
    }

    public static boolean isCached(String url) {
        String fileName = hashedFileName(url);
        return fileExists(cachePath(fileName));
    }

    private static void deleteRecursivePath(String path) {
        deleteRecursive(new File(path));
    }

    public String loadPage(String url, boolean clearBeforeLoad) {
        String fileName = hashedFileName(url);
        if (clearBeforeLoad)
            deleteRecursivePath(cachePath(fileName));

        saveToCache(url);
        // Always returns null; whether the page was stored shows only through isCached.
        return null;
    }

    public void evictPage(String url) {
        String fileName = hashedFileName(url);
        deleteRecursivePath(cachePath(fileName));
    }
}
