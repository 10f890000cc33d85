/*
 * Keeps named disk LRU caches under FileHub.MAIN_PATH and uses them to store downloaded bytes with
 * an expiry. get opens each cache lazily and keeps it in cacheMap; save and the readers hash the
 * caller's key with MD5 and use value 0 for the content and value 1 for the absolute expiry in
 * milliseconds, as a string. Readers check that expiry through isTTL and remove entries that have
 * expired. saveAndGet and downloadAndSaveFile serve a URL from the "zingdc" cache, or fetch it,
 * store it and read it back. Their PipedOutputStream overloads do this on ThreadPool and copy the
 * bytes into the pipe.
 */
package com.pelvelio.zingmsg.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;
import com.jakewharton.disklrucache.DiskLruCache.Editor;
import com.jakewharton.disklrucache.DiskLruCache.Snapshot;
import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.task.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class DLCUtils {
	public static final String TAG = "DLC";
	public static final String DLC_NAME = "zingdc";
	/**
	 * Open caches by cache name; an entry removed by close or found closed is reopened by get.
	 */
	private static ConcurrentHashMap<String, DiskLruCache> cacheMap;
	private static ConcurrentHashMap<String, String> memMap;
	/**
	 * Maps a URI fragment to a lifetime in milliseconds; getTTLMap creates it lazily.
	 */
	public static ConcurrentHashMap<String, String> ttlPatternMap;
	// 版本号，当版本号改变时，缓存的内容会被清除。
	private final static int cacheVersion = 4;
	/**
	 * Guards cacheConfMap: the getters hold the read lock while they look up a row.
	 */
	private static ReentrantReadWriteLock cacheConfLock = new ReentrantReadWriteLock();
	private static Map<String, Map<String, String>> cacheConfMap = new HashMap<String, Map<String,String>>();

	/**
	 * Synchronized, so two threads calling it at the same time cannot create two maps; returns the
	 * shared cacheMap.
	 */
	public static synchronized ConcurrentHashMap<String, DiskLruCache> init() {
		if (cacheMap == null) {
			cacheMap = new ConcurrentHashMap<String, DiskLruCache>();
		}
		if (memMap == null) {
			memMap = new ConcurrentHashMap<String, String>();
		}
		return cacheMap;
	}

	/**
	 * Returns null when the directory or the cache cannot be opened, because the exception is only
	 * logged; every caller checks for null. The nomedia marker is created only when the directory
	 * is first made.
	 */
	public static synchronized DiskLruCache get(String name) {
		DiskLruCache ret = null;
		try {
			init();
			File cachePath = getDiskCacheDir(name);
			if (!cachePath.exists()) {
				cachePath.mkdirs();
				File nomedia = new File(cachePath + "/nomedia");
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					LogUtil.error(e, TAG);
				}
			}
			if (cacheMap.containsKey(name)) {
				ret = cacheMap.get(name);
			}
			if (ret == null || ret.isClosed()) {
				// Each entry holds two values, content and expiry, and the cache may grow to 300 *
				// 1024 * 1024 bytes before old entries are evicted.
				ret = DiskLruCache.open(cachePath, cacheVersion, 2,
						300 * 1024 * 1024);
			}
			cacheMap.put(name, ret);
		} catch (Exception e) {
			LogUtil.error(e, TAG);
		}
		return ret;
	}

	/**
	 * With isMd5 true the key is stored as given, but getStream, getString and isContent always
	 * hash their key, so those readers only find entries saved with isMd5 false.
	 */
	public static synchronized void save(String name, String key, byte[] data,
			boolean isMd5, long ttl) {
		DiskLruCache dlcPage = get(name);
		if (dlcPage != null) {
			String keyMd5 = key;
			if (!isMd5) {
				keyMd5 = DigestUtils.md5Hex(key);
			}
			LogUtil.debug(name + " dlc save 1 " + key + " " + keyMd5 + " "
					+ data.length + " " + ttl, TAG);
			OutputStream out = null;
			try {
				// Removing first makes the save replace any earlier entry rather than edit it.
				// edit returns null while another editor is open on the same key, and that case is
				// only logged.
				dlcPage.remove(keyMd5);
				Editor editor = dlcPage.edit(keyMd5);
				if (editor != null) {
					// A newly created entry must have both values written before commit, so the
					// expiry is set before the content is written.
					setTTL(String.valueOf(ttl), editor);
					out = editor.newOutputStream(0);
					out.write(data);
					editor.commit();
				} else {
					LogUtil.error("save editor is null " + name + " " + key,
							TAG);
				}
			} catch (Exception e) {
				LogUtil.error(e, TAG);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						LogUtil.error(e, TAG);
					}
				}
			}
		}
	}

	public static synchronized void remove(String name, String key,
			boolean isMd5) {
		DiskLruCache dlcPage = get(name);
		if (dlcPage != null) {
			String keyMd5 = key;
			try {
				if (!isMd5) {
					keyMd5 = DigestUtils.md5Hex(key);
				}
				LogUtil.debug(name + " dlc remove  " + key + " " + keyMd5, TAG);
				dlcPage.remove(keyMd5);
			} catch (Exception e) {
				LogUtil.error(e, TAG);
			}
		}
	}

	/**
	 * Same as the byte[] save, except the string is encoded with the platform default charset.
	 */
	public static synchronized void save(String name, String key, String data,
			boolean isMd5, long ttl) {
		DiskLruCache dlcPage = get(name);
		if (dlcPage != null) {
			String keyMd5 = key;
			if (!isMd5) {
				keyMd5 = DigestUtils.md5Hex(key);
			}
			LogUtil.debug(name + " dlc save 2 " + key + " " + keyMd5 + " "
					+ String.valueOf(data.length()), TAG);
			OutputStream out = null;
			try {
				dlcPage.remove(keyMd5);
				Editor editor = dlcPage.edit(keyMd5);
				if (editor != null) {
					setTTL(String.valueOf(ttl), editor);
					out = editor.newOutputStream(0);
					out.write(data.getBytes());
					editor.commit();
				} else {
					LogUtil.error(
							"save 2 editor is null " + name + " " + key, TAG);
				}
			} catch (Exception e) {
				LogUtil.error(e, TAG);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						LogUtil.error(e, TAG);
					}
				}
			}
		}
	}

	/**
	 * Returns "" rather than null when the entry is missing or expired.
	 */
	public static synchronized String getStr(String name, String key,
			boolean isNewLine) throws Exception {
		String ret = "";
		InputStream retIn = getStream(name, key);
		if (retIn != null) {
			ret = FileHub.inStream2Str(retIn, isNewLine);
		}
		return ret;
	}

	/**
	 * Returns true when the entry should be treated as gone. Example: ttl "1000" with now at 5000
	 * removes the key and returns true. A ttl of "0", a negative value, or null/empty means the
	 * entry never expires. Text that does not parse also returns true, but the entry is left in
	 * place.
	 */
	public static boolean isTTL(String ttl, String key, DiskLruCache dlcPage) {
		boolean ret = true;
		if (StringUtils.isNotEmpty(ttl)) {
			try {
				long expiry = Long.parseLong(ttl);
				long now = System.currentTimeMillis();
				if (expiry > 0 && expiry < now) {
					dlcPage.remove(key);
					LogUtil.debug("isTTL remove key", TAG);
					return ret;
				}
			} catch (Exception e) {
				LogUtil.error("Exception isTTL true", TAG);
				return ret;
			}
		}
		return false;
	}

	/**
	 * Only checks that a snapshot exists; the expiry is not checked, so an expired entry still
	 * counts as present.
	 */
	public static synchronized boolean isContent(String name, String key)
			throws Exception {
		boolean ret = false;
		DiskLruCache dlcPage = get(name);
		if (dlcPage != null) {
			String md5key = DigestUtils.md5Hex(key);
			try (Snapshot snapshot = dlcPage.get(md5key)) { ret = snapshot != null; }
		}
		return ret;
	}

	/**
	 * Returns the snapshot's value-0 stream, which the caller must close. An expired entry gives
	 * null after its snapshot is closed and the entry is removed.
	 */
	public static synchronized InputStream getStream(String name, String key)
			throws Exception {
		DiskLruCache dlcPage = get(name);
		if (dlcPage != null) {
			Snapshot snapshot = null;
			String md5key = DigestUtils.md5Hex(key);
			snapshot = dlcPage.get(md5key);
			LogUtil.debug(name + " getStream " + md5key + " " + key + " "
					+ (snapshot == null), TAG);
			if (snapshot != null) {
				String ttl = getTTL(snapshot);
				if (isTTL(ttl, md5key, dlcPage)) {
					snapshot.close();
					return null;
				} else {
					InputStream inputStream = snapshot.getInputStream(0);
					if (inputStream != null) {
						return inputStream;
					}
				}
			} else {
				LogUtil.error(name + " getStream snapshot is null " + md5key
						+ " " + key, TAG);
			}
		}
		return null;
	}

	public static synchronized String getString(String name, String key)
			throws Exception {
		DiskLruCache dlcPage = get(name);
		String ret = null;
		if (dlcPage != null) {
			Snapshot snapshot = null;
			String md5key = DigestUtils.md5Hex(key);
			snapshot = dlcPage.get(md5key);
			LogUtil.debug(name + " getString 2 " + md5key + " " + key + " "
					+ (snapshot == null), TAG);
			if (snapshot != null) {
				String ttl = getTTL(snapshot);
				// The keys "timeLocale" and "timeServ" skip the expiry check, so they are returned
				// even after their stored time has passed.
				if (StringUtils.isNotEmpty(key)
						&& (!key.equals("timeLocale") && !key
								.equals("timeServ"))
						&& isTTL(ttl, md5key, dlcPage)) {
					snapshot.close();
				} else {
					ret = snapshot.getString(0);
				}
			} else {
				LogUtil.error(name + " getString snapshot is null " + md5key
						+ " " + key, TAG);
			}
		}
		return ret;
	}

	public static synchronized void setTTL(String ttl, DiskLruCache.Editor editor)
			throws IOException {
		editor.set(1, ttl);
	}

	public static synchronized String getTTL(Snapshot snapshot)
			throws Exception {
		String ttl = null;
		if (snapshot != null) {
			ttl = snapshot.getString(1);
		}
		return ttl;
	}

	/**
	 * Does nothing for a cache name that get has not opened.
	 */
	public static synchronized void flush(String name) {
		init();
		if (cacheMap.containsKey(name)) {
			DiskLruCache dlcPage = cacheMap.get(name);
			if (dlcPage != null) {
				try {
					dlcPage.flush();
				} catch (IOException e) {
					LogUtil.error(e, TAG);
				}
			}
		}
	}

	public static synchronized void close(String name) {
		init();
		if (cacheMap.containsKey(name)) {
			DiskLruCache dlcPage = cacheMap.get(name);
			if (dlcPage != null) {
				try {
					dlcPage.close();
				} catch (IOException e) {
					LogUtil.error(e, TAG);
				}
			}
			// Dropping the entry from the map makes the next get reopen the cache from disk.
			cacheMap.remove(name);
		}
	}
	
	/**
	 * Re-creates the lock or the map only if either has been set to null.
	 */
	public static synchronized void initConfObj() {
		cacheConfLock = cacheConfLock == null ? new ReentrantReadWriteLock() : cacheConfLock;
		cacheConfMap = cacheConfMap == null ? new HashMap<String, Map<String, String>>(): cacheConfMap;
	}
	
	/**
	 * Returns the stored row map itself, not a copy, or null when there is no row for the key.
	 */
	public static Map<String, String> getConfRow(String key) {
		initConfObj();
		try {
			cacheConfLock.readLock().lock();
			if (cacheConfMap != null && cacheConfMap.containsKey(key)) {
				return cacheConfMap.get(key);
			}
		}finally {
			cacheConfLock.readLock().unlock();
		}
		return null;
	}

	/**
	 * Returns null when either the row or the value key is absent.
	 */
	public static String getConfVal(String key, String valKey) {
		initConfObj();
		String ret = null;
		try {
			cacheConfLock.readLock().lock();
			if (cacheConfMap != null && cacheConfMap.containsKey(key)) {
				Map<String, String> row = cacheConfMap.get(key);
				if (row != null && row.containsKey(valKey)) {
					ret = row.get(valKey);
				}
			}
		} finally {
			cacheConfLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Always requests without auth (isAuth false). Returns null when the fetch fails, and also
	 * when BitmapFactory cannot decode the bytes. The cached stream is closed here in every case.
	 */
	public static Bitmap saveAndGetImgSync(Map<String, String> headers,
			String method, final String url,
			final Map<String, String> postParas, final boolean isReplace,
			final String cookie, final String ttl) throws Exception {
		Bitmap ret = null;
		InputStream inputStream = null;
		try {
			inputStream = saveAndGet(headers, method, url, postParas, isReplace,
					cookie, ttl, false);
			if (inputStream != null) {
				ret = BitmapFactory.decodeStream(inputStream);
			} else {
				LogUtil.debug("Exception saveAndGetSync instream is null "
						+ url, TAG);
			}
		} catch (Exception e) {
			LogUtil.error(e, TAG);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LogUtil.error(e, TAG);
				}
			}
		}
		return ret;
	}

	/**
	 * Returns at once. The reader on the connected PipedInputStream receives the cached or fetched
	 * bytes in 2048-byte chunks, and sees end of stream at once when nothing could be fetched.
	 */
	public static void saveAndGet(final Map<String, String> headers, final String method,
			final String url, final Map<String, String> postParas,
			final boolean isReplace, final String cookie,
			final PipedOutputStream pipedOutputStream, final String ttl, final boolean isAuth)
			throws Exception {
		ThreadPool.getInstances().submit(new Runnable() {
			@Override
			public void run() {
				try (pipedOutputStream; InputStream in = saveAndGet(headers, method, url, postParas,
						isReplace, cookie, ttl, isAuth)) {
					if (in != null) {
						byte[] bytes = new byte[2048];
						int len;
						while ((len = in.read(bytes)) != -1) {
							pipedOutputStream.write(bytes, 0, len);
						}
					} else {
						LogUtil.errorI("Exception saveAndGet stream is null %s",
								TAG, url);
					}
					LogUtil.debug(" saveAndGet write pipedOutputStream end %s",
							TAG, url);
					// Closing signals end of stream to the reader; the try closes the pipe also when
					// the request or the copy throws.
					pipedOutputStream.close();
				} catch (Exception e) {
					LogUtil.error(e, TAG);
				}
			}
		});
	}
	
	/**
	 * Same piping as the saveAndGet overload, but the source is the plain URL fetch.
	 */
	public static void downloadAndSaveFile(final String url, final boolean isReplace, final PipedOutputStream pipedOutputStream, final String ttl)
			throws Exception {
		ThreadPool.getInstances().submit(new Runnable() {
			@Override
			public void run() {
				try (pipedOutputStream; InputStream in = downloadAndSaveFile(url, isReplace, ttl)) {
					if (in != null) {
						byte[] bytes = new byte[2048];
						int len;
						while ((len = in.read(bytes)) != -1) {
							pipedOutputStream.write(bytes, 0, len);
						}
					} else {
						LogUtil.errorI("Exception downloadAndSaveFile stream is null %s",
								TAG, url);
					}
					LogUtil.debug(" downloadAndSaveFile write pipedOutputStream end %s",
							TAG, url);
					pipedOutputStream.close();
				} catch (Exception e) {
					LogUtil.error(e, TAG);
				}
			}
		});
	}

	/**
	 * replaceAll treats Constants.DOMAIN_URL as a regular expression, so cache keys are the URL
	 * with every match of it removed.
	 */
	public static String getUrlKey(String url) {
		return url.replaceAll(Constants.DOMAIN_URL, "");
	}
	
	/**
	 * Turns a lifetime in seconds into an absolute expiry in milliseconds. Example: "60" with now
	 * at 1000000 gives 1060000. "0" and negative values are returned unchanged, and empty or
	 * non-numeric text gives -1; isTTL treats all of these as never expiring.
	 */
	public static long fmtTtl(String ttl) {
		long ttlSec = -1;
		if (StringUtils.isNotEmpty(ttl)) {
			try {
				ttlSec = Long.parseLong(ttl);
				if (ttlSec > 0) {
					ttlSec = ttlSec * 1000 + System.currentTimeMillis();
				}
			} catch (NumberFormatException e) {
				ttlSec = -1;
			}
		}
		return ttlSec;
	}

	/**
	 * Serves the cached copy unless isReplace is true. Otherwise it reads the whole URL into
	 * memory, stores it, and returns a stream read back from the cache. Any failure is logged and
	 * gives null.
	 */
	public static InputStream downloadAndSaveFile(final String url, final boolean isReplace, final String ttl) throws Exception {
		InputStream retIn = null;
		if (StringUtils.isNotEmpty(url)) {
			String urlKey = getUrlKey(url);
			if (!isReplace) {
				retIn = getStream(DLC_NAME, urlKey);
				if (retIn != null) {
					return retIn;
				}
			}
			try (InputStream in = new URL(url).openStream()) {
				if (in != null) {
					byte[] saveData = WXUtil.toByteArray(in);
					save(DLC_NAME, urlKey, saveData, false, fmtTtl(ttl));
					retIn = getStream(DLC_NAME, urlKey);
				} else {
					LogUtil.errorI("Exception saveAndGet stream is null %s",
							TAG, url);
				}
			}catch (Exception e) {
				LogUtil.error(e, TAG);
			}
		}
		return retIn;
	}

	/**
	 * The Cookie, referer and _t headers are added to the caller's map when one is passed. The _t
	 * timestamp changes on every call.
	 */
	public static InputStream saveAndGet(Map<String, String> headers,
			String method, final String url, final Map<String, String> postParas,
			final boolean isReplace, final String cookie, final String ttl,
			final boolean isAuth) throws Exception {
		InputStream retIn = null;
		if (StringUtils.isNotEmpty(url)) {
			String urlKey = getUrlKey(url);
			if (!isReplace) {
				retIn = getStream(DLC_NAME, urlKey);
				if (retIn != null) {
					return retIn;
				}
			}
			if (headers == null) {
				headers = new HashMap<String, String>();
			}
			if (StringUtils.isNotEmpty(cookie)) {
				headers.put("Cookie", cookie);
			}
			headers.put("referer", "www.kefu.com");
			headers.put("_t", String.valueOf(System.currentTimeMillis()));
			Response okRes = null;
			// Only a method equal to "GET", in any case, sends a GET; null, empty or any other
			// method sends a POST, which always uses build() and ignores isAuth.
			if (StringUtils.isNotEmpty(method)
					&& method.equalsIgnoreCase("GET")) {
				LogUtil.debug("saveAndGet get req " + url, TAG);
				if(isAuth) {
					okRes = OkHttpUtils.get().url(url).headers(headers)
							.build().execute();
				}else {
					okRes = OkHttpUtils.get().url(url).headers(headers)
							.buildNoAuth().execute();
				}
			} else {
				Map<String, String> paras = postParas;
				// A timeTmp parameter is added only when the caller passes no POST parameters.
				if (paras == null) {
					paras = new HashMap<String, String>();
					paras.put("timeTmp", String.valueOf(System.currentTimeMillis()));
				}
				okRes = OkHttpUtils.post().url(url).params(paras)
						.headers(headers).build().execute();
			}
			if (okRes != null && okRes.isSuccessful()) {
				// The whole body is read into memory before the response is closed.
				byte[] saveData = okRes.body().bytes();
				okRes.close();
				LogUtil.debug("saveAndGet ret: %s %s %s ", TAG,
						okRes.isRedirect(), urlKey, ttl);
				save(DLC_NAME, urlKey, saveData, false, fmtTtl(ttl));
				// The result is read back from the cache rather than from saveData, so if the save
				// fails the caller gets null.
				retIn = getStream(DLC_NAME, urlKey);
			} else {
				LogUtil.errorI("Exception saveAndGet okRes:%s", TAG, okRes);
				if (okRes != null) {
					okRes.close();
				}
			}
		}
		return retIn;
	}
	
	/**
	 * Uses the first pattern key found inside the URI and returns now plus its lifetime as an
	 * absolute time in milliseconds. Example: a URI containing "/ImgRender?" gives now + 1800000.
	 * ConcurrentHashMap iteration order is unspecified, so when several keys match, which one wins
	 * is not defined.
	 */
	public synchronized static String getUriTTLPattern(String uri) {
		String ret = null;
		if (StringUtils.isNotEmpty(uri)) {
			ConcurrentHashMap<String, String>ttlMap = getTTLMap();
			Set<Map.Entry<String,String>> setMap  = ttlMap.entrySet();
			Iterator<Map.Entry<String,String>> iMap = setMap.iterator();
			while (iMap.hasNext()) {
				Map.Entry<String,String> eMap = iMap.next();
				String value = eMap.getValue();
				String key = eMap.getKey();
				if (StringUtils.isNotEmpty(key)) {
					if (uri.contains(key)) {
						long now = System.currentTimeMillis();
						try {
							long ttl = now + Long.parseLong(value);
							ret = String.valueOf(ttl);
						} catch (NumberFormatException e) {
							LogUtil.error(e, TAG);
						}
						break;
					}
				}
			}
		}
		return ret;
	}

	public synchronized static ConcurrentHashMap<String, String> getTTLMap() {
		if (ttlPatternMap == null) {
			ttlPatternMap = new ConcurrentHashMap<String, String>();
			ttlPatternMap.put("/ImgRender?", "1800000");//1000 * 60 * 30
		}
		return ttlPatternMap;
	}

	/**
	 * The name is appended directly to the MAIN_PATH string, with no separator added here.
	 */
	public static File getDiskCacheDir(String uniqueName) {
		return new File(FileHub.MAIN_PATH + uniqueName);
	}
}
