/*
 * Static helpers for a local web resource cache: they classify request URLs (cacheable suffix, vue
 * route, ImgRender, cdnPath, ZingMall), derive cache-relative paths from them, choose a MIME type,
 * and read or write cached files. isNeedLoad combines four of the URL checks, and the constant
 * suffix table is the only shared state.
 */
package com.pelvelio.zingmsg.web;

import android.content.Context;
import android.net.Uri;

import com.pelvelio.zingmsg.log.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;

public class FileUtil {

	private static final String TAG = "FileUtil";

	public static final String suffixes = "js|css|html|png|jpg|less|htm|gif|ttf|otf|woff|woff2|eot|svg|json|ejs";

	/**
	 * The split takes a regex, so the pipe is escaped; isCacheMimeType matches suffixes against
	 * these entries exactly and case-sensitively.
	 */
	public static final String suffixesList[] =  suffixes.split("\\|");







	/**
	 * 将文件转成input流
	 *
	 * @param path
	 * @return
	 */
	public static FileInputStream readFile(String path) {
		File file = new File(path);
		FileInputStream inputStream = null;
		// A missing or unopenable file gives null instead of an exception, so callers must check
		// for null.
		if (file.exists()) {
			try {
				inputStream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				LogUtil.error(e,TAG);
			}
		}
		return inputStream;
	}

	/**
	 * 文件转字符串
	 *
	 * @param fileString
	 * @param file
	 * @return
	 */
	public static synchronized String readFile(String fileString, File file) {
		StringBuffer buffer = new StringBuffer();
		if (file == null) {
			file = new File(fileString);
		}
		try (InputStream input = new FileInputStream(file)) {
			InputStreamReader inputReader;
			inputReader = new InputStreamReader(input, "UTF-8");
			BufferedReader bf = new BufferedReader(inputReader);
			// 按行读取字符串
			String str;
			// readLine drops line terminators and none are added back, so "a\nb" comes back as
			// "ab"; a missing or unreadable file gives the text read so far, often empty.
			while ((str = bf.readLine()) != null) {
				buffer.append(str);
			}
			inputReader.close();
		} catch (FileNotFoundException e) {
			LogUtil.error(e,TAG);
		} catch (IOException e) {
			LogUtil.error(e,TAG);
		}
		// 返回file的字符串形式
		return buffer.toString();
	}








	/**
	 * 通过uri拿到MimeType
	 *
	 * @param uri
	 * @return
	 */
	public static String getMime(String uri) {
		// Matching is by substring, not suffix, so the order of the branches matters: ".json" is
		// excluded from the ".js" test and ".woff2" from the ".woff" test; anything unmatched
		// stays text/html.
		String mime = "text/html";
		Uri currentUri = Uri.parse(uri);

		String path = currentUri.getPath();
		if (path.contains(".css")) {
			mime = "text/css";
		} else if (path.contains(".js") && !path.contains(".json")) {
			mime = "application/x-javascript";
		} else if (path.contains(".jpg") || path.contains(".gif") || path.contains(".png") || path.contains(".jpeg")) {
			mime = "image/*";
		} else if (path.contains(".ttf")) {
			mime = "font/truetype";
		} else if (path.contains(".otf")) {
			mime = "font/opentype";
		} else if (path.contains(".woff") && !path.contains(".woff2")) {
			mime = "application/font-woff";
		} else if (path.contains(".woff2")) {
			mime = "application/font-woff2";
		} else if (path.contains(".eot")) {
			mime = "application/vnd.ms-fontobject";
		} else if (path.contains(".svg")) {
			mime = "image/svg+xml";
		} else if (path.contains(".json")) {
			mime = "application/json";
		} else if (path.contains(".ejs")) {
			mime = "text/html";
		} else {
			if (path.contains("/ImgRender?"))
				mime = "image/*";
		}
		return mime;
	}


	/**
	 * 是否是imgRender开头
	 *
	 * @param url
	 * @return
	 */
	public static boolean isImgRender(String url) {
		if (url.contains("/ImgRender?")) {
			return true;
		}
		return false;
	}

	/**
	 * 是否是vue路由路径
	 *
	 * @param url
	 * @return
	 */
	public static boolean isVueRouter(String url) {
		if (url.contains(".html#/")) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否是cdn路径请求
	 *
	 * @param url
	 * @return
	 */
	public static boolean isCdnPath(String url) {
		if (url.contains("cdnPath=")) {
			return true;
		}
		return false;
	}


	/**
	 * 判断是否是商城本地资源
	 *
	 * @param url
	 * @return
	 */
	public static boolean isZingMall(String url) {
		if (StringUtils.isNotEmpty(url)) {
			if (url.contains("ZingMall/")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取cdnPath路径
	 *
	 * @param uriQuery
	 * @return
	 */
	public static String getCdnPath(String uriQuery) {
		// Removes the key and any single quotes, raw or percent-encoded, so "cdnPath='/js/a.js'"
		// becomes "/js/a.js". Other query pairs in the input would stay in the result.
		String cdnPath = uriQuery.replace("cdnPath=", "");
		cdnPath = cdnPath.replaceAll("%27", "");
		cdnPath = cdnPath.replaceAll("'", "");
		return cdnPath;
	}





	/**
	 * 获取vue路由对应的页面路径
	 *
	 * @param uri
	 * @return
	 */
	public static String getVueRouterPath(String uri) {
		// The +5 keeps ".html" and drops "#/" and the route: "/a/index.html#/home" has the marker
		// at 8, so substring(0, 13) gives "/a/index.html". Call isVueRouter first, because without
		// the marker the end index is 4.
		return uri.substring(0, uri.indexOf(".html#/") + 5);
	}

	/**
	 * 是否读取cache
	 *
	 * @param url
	 * @return
	 */
	public static boolean isNeedLoad(String url) {
		if (isCacheMimeType(url) || isVueRouter(url) || isImgRender(url) || isCdnPath(url)) {
			return true;
		}
		return false;
	}


	public static boolean isCacheMimeType(String url) {
		if (url.contains(".")) {
			// The suffix is the text after the last dot, cut at '?' only when the '?' comes after
			// that dot: "/a/app.js?v=1" yields "js", while "/x?f=b.css" runs to the end and yields
			// "css".
			int lastIndex = url.lastIndexOf(".");
			if (lastIndex > -1) {
				int paramIndex = url.indexOf("?");

				int suffixIndex = lastIndex + 1;
				if (paramIndex == -1 || lastIndex > paramIndex) {
					paramIndex = url.length();
				}
				String suffix = url.substring(suffixIndex, paramIndex);
				for (String s : suffixesList) {
					if (suffix.equals(s))
						return true;
				}
			}
		}

		return false;
	}


	/**
	 * byte[]写入到指定文件
	 *  @param saveData
	 * @param path
	 */
	public static boolean writeFile(final byte[] saveData, String path) {
		boolean ret = true;
		try {
			File file = new File(path);
			// The returned flag is ignored, and the stream truncates an existing file anyway. A
			// missing parent directory makes the open fail, and the method then returns false.
			file.createNewFile();
			try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
				fileOutputStream.write(saveData);
				fileOutputStream.flush();
			}
		} catch (Exception e) {
			LogUtil.error(e,TAG);
			ret = false;
		}
		return ret;
	}


	public static String parseAssetsVer(Context context,String assetsWebPath){
		try {
			// Returns the version of the first asset named app.<ver>.zip, so "app.1.2.3.zip" gives
			// "1.2.3"; it returns null when no asset matches or the listing throws.
			String[] listFile=context.getAssets().list(assetsWebPath);
			if(listFile.length>0){
				for(String strFile:listFile){
					if(StringUtils.isNotEmpty(strFile)&&strFile.startsWith("app.")&&strFile.endsWith(".zip")){
						return strFile.replace("app.","").replace(".zip","");
					}
				}
			}
		}catch (Exception e){
			LogUtil.error(e,TAG);
		}
		return null;
	}

}
