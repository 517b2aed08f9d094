/*
 * Downloads images into a disk cache under the app's cache directory and decodes them back into
 * bitmaps. Each source URL is hashed into a key that names the file, and the file sits in a
 * subfolder named after the key's first two characters. fetch downloads on the calling thread only
 * when the file is missing. It first asks for a variant scaled to the screen density and falls
 * back to the 2x variant. loadBitmap later reads the file without any network access, and evict,
 * fetch with replace, and clearAll remove entries by deleting files.
 */
package app.sync;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.AppConfig;

import com.dralazo.passclip.local.Utilties.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageCache {
	/**
	 * Computed once when the class loads, so AppConfig.getContext must already return a context
	 * the first time this class is used.
	 */
	private static final String cacheDir = computeCacheDir();
	private final Activity activity;

	public ImageCache(Activity activity) {
		this.activity = activity;
	}

	private void downloadToCache(String sourceUrl) {
		String key = hashKey(sourceUrl);
		File cacheFile = new File(getCacheFile(key));
		// An existing file counts as cached and skips the network entirely.
		if (!cacheFile.exists()) {
			HttpRequest request = new HttpRequest(this.activity);
			float density = AppConfig.AppMode.density;
			String scaledUrl = this.buildScaledUrl(sourceUrl, density);
			byte[] body = null;
			int status = request.execute(scaledUrl, null);
			if (status == 200) {
				body = request.getBody();
			}
			// The retry at scale 2.0 runs only when the first try gave no body and the density is
			// not already 2.0, so at most two requests are made.
			if (body == null && 2.0f != density && (status = request.execute(this.buildScaledUrl(sourceUrl, 2.0f), null)) == 200) {
				body = request.getBody();
			}
			if (body != null) {
				// An empty body is not written, so the next fetch tries the download again.
				if (body.length > 0) {
					cacheFile.getParentFile().mkdirs();
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(cacheFile);
						fos.write(body);
					} catch (FileNotFoundException fileNotFoundException) {
					} catch (IOException iOException) {
						// A partial file would count as cached and never be fetched again.
						cacheFile.delete();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException iOException) {
							}
						}
					}
				}
			}
		}
	}

	public static void clearAll() {
		ImageCache.deleteDir(cacheDir);
	}

	private static void deleteRecursive(File file) {
		if (!file.exists()) {
		} else {
			// Plain files go straight to the delete below, and anything that is neither a file nor
			// a directory is left alone.
			if (file.isFile()) {
			} else if (!file.isDirectory()) {
				return;
			} else {
				File[] children = file.listFiles();
				if (children == null) {
				} else {
					for (File child : children) {
						ImageCache.deleteRecursive(child);
					}
				}
			}
			// Children are removed first because a directory must be empty before it can be
			// deleted.
			file.delete();
			}
	}

	private static String getBucketDir(String key) {
		// For example, key "ab12..." is stored in the folder "ab" inside cacheDir.
		return cacheDir + File.separator + key.substring(0, 2);
		}

	private static String computeCacheDir() {
		return AppConfig.getContext().getCacheDir().getAbsolutePath() + File.separator + "Images";
		}

	private static String hashKey(String url) {
		return CryptoUtil.hashHex(url, "MD5");
		}

	private static String getCacheFile(String hash) {
		return ImageCache.getBucketDir(hash) + File.separator + hash;
		}

	private String buildScaledUrl(String url, float scale) {
		// the "@<percent>" suffix goes before the file extension, or at the end when there is none
		String suffix = "@" + String.valueOf((int) (100.0f * scale));
		int slash = url.lastIndexOf("/");
		int dot = url.lastIndexOf(".");
		int extLen = url.length() - dot;
		StringBuilder out = slash < dot && extLen > 1 ? new StringBuilder().append(url.substring(0, dot)).append(suffix).append(url.substring(dot)) : new StringBuilder().append(url).append(suffix);
		return out.toString();
	}

	public static Bitmap loadBitmap(String sourceUrl) {
		String hash = ImageCache.hashKey(sourceUrl);
		File file = new File(getCacheFile(hash));
		FileInputStream in = null;
		Bitmap bitmap = null;
		try {
			in = new FileInputStream(file);
			// Returns null when the file is missing, because FileNotFoundException is caught as an
			// IOException, or when the data cannot be decoded.
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException iOException) {
			return bitmap;
		}
		return bitmap;
	}

	private static void deleteDir(String name) {
		ImageCache.deleteRecursive(new File(name));
		}

	public String fetch(String url, boolean replace) {
		String hash = ImageCache.hashKey(url);
		if (replace) {
			// Deleting the one cached file makes downloadToCache fetch it again.
			ImageCache.deleteDir(getCacheFile(hash));
		}
		this.downloadToCache(url);
		return null;
	}

	public String fetchFirst(ArrayList<String> urls) {
		String error = null;
		for (String url : urls) {
			error = this.fetch(url, false);
			if (error == null) continue;
			break;
		}
		return error;
	}

	public void evict(String url) {
		ImageCache.deleteDir(getCacheFile(ImageCache.hashKey(url)));
	}
}
