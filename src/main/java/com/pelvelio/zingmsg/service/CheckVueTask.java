/*
 * Runs a background loop that checks for updated web page bundles, installs them, and reports each
 * stage to the rest of the app through broadcasts. run() polls every five seconds. Its first pass
 * calls doCheckVue because run() raises the shared static request flag; later passes resend the
 * finish signal while a "showsplash" value is stored. doCheckVue starts a thread that queries the
 * version service through initVersion. The reply goes to procPageUpdate, which installs either a
 * set of full packages or a chain of diff packages, falling back to the bundled assets. Static
 * flags are shared by every instance.
 */
package com.pelvelio.zingmsg.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;

import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.tools.Constants;
import com.pelvelio.zingmsg.tools.FileHub;
import com.pelvelio.zingmsg.tools.JSONU;
import com.pelvelio.zingmsg.tools.ToolBox;
import com.pelvelio.zingmsg.tools.UidUtil;
import com.pelvelio.zingmsg.tools.ZUtil;
import com.pelvelio.zingmsg.web.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class CheckVueTask implements Runnable
{

	private static final String TAG = "CheckVueTask";

	/**
	 * Request flag shared by all instances; run() raises it once at start and clears it after
	 * doCheckVue returns.
	 */
	private static boolean needCheckVue = false;
	/**
	 * True while the version-check thread started by doCheckVue is working; while it is set, run()
	 * skips both checking and resending the finish signal.
	 */
	private static boolean isCheckingVersion = false;
	private static boolean isUseCrossWalk = false;
	private static boolean isProcingCrossWalk = false;

	/**
	 * True while a sendCheckFinish thread is rebroadcasting; it blocks new checks in run() and new
	 * sender threads until a listener clears the stored "checkverflag".
	 */
	boolean isCheckFinishRunning = false;

	/**
	 * Guards the decrement of fullPkgPriorityCnt made by the background download threads in
	 * setupFullPkg.
	 */
	private java.util.concurrent.locks.Lock lock = new java.util.concurrent.locks.ReentrantLock();

	/**
	 * Number of full-package parts not yet installed; the version is stored only once this reaches
	 * zero.
	 */
	int fullPkgPriorityCnt = 0;

	public boolean flag = true;

	/**
	 * Held weakly, so getCtx returns null once the context is collected or if null was passed,
	 * which ends the loop in run().
	 */
	private WeakReference<Context> mctx;

	public CheckVueTask(Context ctx)
	{
		if (ctx != null)
		{
			mctx = new WeakReference<>(ctx);
		}
	}

	public Context getCtx()
	{
		if (mctx != null)
		{
			Context basectx = mctx.get();
			if (basectx != null)
			{
				return basectx;
			}
		}

		return null;
	}

	@Override
	public void run()
	{
		try
		{

			LogUtil.debug(" check vue task starting...", TAG);
			setNeedCheckVue();

			// Each pass sleeps five seconds; an interrupt is only logged and the loop continues
			// until stopRunning clears the flag.
			while (isRunning())
			{
				Context ctx = getCtx();
				if (ctx != null)
				{

					if (!isCheckFinishRunning && !CheckVueTask.isCheckingVersion)
					{
						if (isNeedCheckVue())
						{
							doCheckVue(ctx);
							setNoNeedCheckVue();
						} else
						{
							String isSplashShow = ZUtil.getString(ctx, "showsplash");
							if (StringUtils.isNotEmpty(isSplashShow))
							{
								sendCheckFinish(ctx, null, "loop");
							}
						}
					}

					try
					{
						Thread.sleep(5000);
					} catch (InterruptedException e)
					{
						LogUtil.error(e, TAG);
					}
				} else
				{
					LogUtil.debug(" ctx is null loop ", TAG);
					// A lost context ends the loop on its next test; the finally block also clears
					// the flag on any exit, including an exception.
					stopRunning();
				}

			}
		} finally
		{
			stopRunning();
		}

	}

	public static synchronized boolean isNeedCheckVue()
	{
		return needCheckVue;
	}

	public static synchronized void setNeedCheckVue()
	{
		CheckVueTask.needCheckVue = true;
	}

	public static synchronized void setNoNeedCheckVue()
	{
		CheckVueTask.needCheckVue = false;
	}

	/**
	 * <Method> <desc>检查版本</desc>
	 *
	 * @param ctx
	 */
	public synchronized void doCheckVue(final Context ctx)
	{
		// Shared by the threads started below; each writes its key only when it finishes, so keys
		// read here may not exist yet.
		final Map<String, Boolean> refreshRetMap = new HashMap<>();

		if (Constants.IS_LOCAL_PAGE)
		{
			if (!isCheckingVersion)
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						LogUtil.debug("onStartCommand ACTION_VERSION_CHECK_START ", TAG);
						sendBroadcast("ACTION_VERSION_CHECK_START", null, ctx);
						isCheckingVersion = true;

						boolean isVerRefresh = initVersion(ctx);
						if (isVerRefresh)
						{
							refreshRetMap.put("isVerRefresh", true);
						} else
						{
							refreshRetMap.put("isVerRefresh", false);
						}

						isCheckingVersion = false;

						LogUtil.debug("doCheckVue ACTION_VERSION_CHECK_FINISH", TAG);

						if (!isUseCrossWalk)
						{
							String data = null;
							try
							{
								// Because && binds tighter than ||, this reads as (map present and
								// version refreshed) or CrossWalk refreshed; either one sends
								// "REFLASH" as the finish data.
								if (refreshRetMap != null
										&& (refreshRetMap.containsKey("isVerRefresh") && refreshRetMap.get("isVerRefresh"))
										|| (refreshRetMap.containsKey("isCrossWalkfresh") && refreshRetMap.get("isCrossWalkfresh")))
								{
									data = "REFLASH";
								}
								sendCheckFinish(ctx, data, "pkg end ");
							} catch (Exception e)
							{
								LogUtil.error(e, TAG);
							}
						}
					}
				}).start();
			} else
			{
				LogUtil.debug("onStartCommand !isCheckVersion " + isCheckingVersion, TAG);
			}

			if (isUseCrossWalk && !isProcingCrossWalk)
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						LogUtil.debug("CrossWalk check begin", TAG);

						isProcingCrossWalk = true;
						boolean isCrossWalkfresh = initCrossWalk(ctx);
						if (isCrossWalkfresh)
						{
							refreshRetMap.put("isCrossWalkfresh", true);
						} else
						{
							refreshRetMap.put("isCrossWalkfresh", false);
						}
						isProcingCrossWalk = false;

						LogUtil.debug("CrossWalk check end", TAG);

					}
				}).start();
			} else
			{
				LogUtil.debug("CrossWalk is checking ", TAG);
			}
		}
		// Example: with IS_LOCAL_PAGE false nothing has filled the map, so data stays null and the
		// finish is sent without "REFLASH".
		if (!Constants.IS_LOCAL_PAGE || isUseCrossWalk)
		{
			String data = null;
			try
			{
				if ((refreshRetMap != null && refreshRetMap.containsKey("isVerRefresh") && refreshRetMap.get("isVerRefresh"))
						|| (refreshRetMap.containsKey("isCrossWalkfresh") && refreshRetMap.get("isCrossWalkfresh")))
				{
					data = "REFLASH";
				}
				sendCheckFinish(ctx, data, "check end");
			} catch (Exception e)
			{
				LogUtil.error(e, TAG);
			}
		}

	}

	synchronized void sendCheckFinish(final Context ctx, final String data, String debug)
	{
		// Only one sender thread runs at a time; a repeat call while one is looping is dropped,
		// not queued.
		if (isCheckFinishRunning)
		{
			return;
		}

		isCheckFinishRunning = true;

		LogUtil.debug("sendCheckFinish begin " + debug, TAG);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{

				LogUtil.debug("sendCheckFinish begin " + Thread.currentThread().getName() + " ___  " + Thread.currentThread().getId(), TAG);

				boolean isDone = false;
				if (ctx != null)
				{
					// The stored flag is the handshake: the thread rebroadcasts
					// ACTION_VERSION_CHECK_FINISH once per second until something else empties
					// "checkverflag".
					ZUtil.putString(ctx, "checkverflag", "checkverflag");
				} else
				{
					isDone = true;
				}

				// keep broadcasting until the receiver clears the flag
				while (!isDone)
				{
					try
					{
						sendBroadcast("ACTION_VERSION_CHECK_FINISH", data, ctx);

						String checkVerFlag = ZUtil.getString(ctx, "checkverflag");
						if (StringUtils.isEmpty(checkVerFlag))
						{
							isCheckFinishRunning = false;
							isDone = true;

							continue;
						}

						Thread.sleep(1000);

					} catch (InterruptedException e)
					{
						LogUtil.error(e, TAG);
					}
				}

			}
		}).start();
	}


	/**
	 * Every message goes out under the single action "BROADCAST_ZINGBIZ", with the real step in
	 * DOWHAT_KEY and an optional payload in DATA_KEY; ctx must be non-null.
	 */
	void sendBroadcast(String action, String data, Context ctx)
	{
		LogUtil.debug("sendBroadcast \uFF1A" + action, TAG);
		Intent intent = new Intent("BROADCAST_ZINGBIZ");
		intent.putExtra("DOWHAT_KEY", action);
		intent.putExtra("DATA_KEY", data);
		ctx.sendBroadcast(intent);
	}

	//check page zipped ver
	boolean initVersion(Context ctx)
	{
		boolean isVerRefresh = false;

		try
		{
			LogUtil.debug("initVersion begin ", TAG);

			String inAppVerName = null;
			// Sends the stored page version and its generation time. With no stored version, the
			// version parsed from the bundled assets is used and also passed on as inAppVerName,
			// which tells procPageUpdate the bundled zip still has to be unpacked.
			String verTimeStr = ZUtil.getString(ctx, "verGenTime");
			String verName = ZUtil.getString(ctx, "pageVerName");
			if (StringUtils.isEmpty(verName))
			{
				verName = FileUtil.parseAssetsVer(ctx, "page");
				inAppVerName = verName;
			}

			LogUtil.debug("initVersion\uFF1AverTime:" + verTimeStr + " verName:" + verName + " inAppVerName:" + inAppVerName, TAG);

			if (StringUtils.isEmpty(verName))
			{
				verName = "";
			}
			if (StringUtils.isEmpty(verTimeStr))
			{
				verTimeStr = "";
			}

			Map<String, String> para = new HashMap<>(4);
			// verTime is sent only when known; ver is always sent, as an empty string if unknown.
			if (StringUtils.isNotEmpty(verTimeStr))
			{
				para.put("verTime", verTimeStr);
			}
			para.put("ver", verName);
			para.put("isDownloadFull", "true");
			// The current millisecond time makes each request's query string differ.
			para.put("time", String.valueOf(System.currentTimeMillis()));

			Response okRes = OkHttpUtils.get().url(Constants.LOAD_VER_URL).params(para).build().execute();
			if (okRes != null && okRes.isSuccessful())
			{
				// Returns true only when procPageUpdate reports that pages changed; an HTTP
				// failure or exception broadcasts ACTION_VERSION_CHECK_SERVICE_REQUEST_ERROR and
				// returns false.
				boolean isPageUpdate = procPageUpdate(okRes.body().string(), inAppVerName, ctx);
				if (!isVerRefresh)
					isVerRefresh = isPageUpdate;
				okRes.close();
			} else
			{
				LogUtil.error("Exception ver check ret " + (okRes != null ? "code:" + okRes.code() + " msg:" + okRes.message() : "null"), TAG);
				sendBroadcast("ACTION_VERSION_CHECK_SERVICE_REQUEST_ERROR", null, ctx);
				if (okRes != null)
					okRes.close();
			}

		} catch (Exception e)
		{
			LogUtil.error(e, TAG);
			sendBroadcast("ACTION_VERSION_CHECK_SERVICE_REQUEST_ERROR", e.toString(), ctx);
		}

		return isVerRefresh;
	}

	/*
	* unzip app pkg with version num
	 */
	public boolean unzipAppPkg(String verName, Context ctx) throws IOException
	{
		boolean isOK = false;

		// Unpacks every file under the "page" assets folder as a zip into the unzip path and
		// records verName as the page version. It returns true if at least one file was unpacked
		// and false when the folder is empty.
		String[] fileNames = ctx.getAssets().list("page");
		if (fileNames.length > 0)
		{
			for (String fileName : fileNames)
			{
				InputStream inputStream = ctx.getAssets().open("page/" + fileName, AssetManager.ACCESS_BUFFER);
				ZipInputStream zipInputStream = new ZipInputStream(inputStream);
				ToolBox.unZip(zipInputStream, FileHub.get().getUnzipPath(), true);
				isOK = true;

				if (StringUtils.isNotEmpty(verName))
				{
					ZUtil.putString(ctx, "pageVerName", verName);
				}

			}
		}

		return isOK;
	}

	public void updateVerNum(Context ctx, String ver, String verGenTime) throws Exception
	{
		// Both values are stored only when both are non-empty, so calls made with null version
		// data leave the stored version unchanged.
		if (StringUtils.isNotEmpty(ver) && StringUtils.isNotEmpty(verGenTime))
		{
			ZUtil.putString(ctx, "pageVerName", ver);
			ZUtil.putString(ctx, "verGenTime", verGenTime);
		}
	}

	public boolean setupFullPkg(Map pkgInfoMap, Context ctx) throws Exception
	{
		boolean isSetupOk = false;

		LogUtil.debug("setupFullPkg %s ", TAG, LogUtil.toJson(pkgInfoMap));

		// String.valueOf turns a missing key into the text "null", which is not empty, so only an
		// empty value takes the error branch.
		String appPriority = String.valueOf(pkgInfoMap.get("app_priority"));
		final String verGenTime = String.valueOf(pkgInfoMap.get("date"));
		final String ver = String.valueOf(pkgInfoMap.get("version"));
		if (StringUtils.isEmpty(appPriority) || StringUtils.isEmpty(ver) || StringUtils.isEmpty(verGenTime))
		{
			LogUtil.errorI("setupFullPkg para null %s %s %s ", TAG, appPriority, ver, verGenTime);

		} else
		{

			// Example: app_priority "1_2" with version "v" downloads "app.v_1.zip" here and waits
			// for it, then downloads "app.v_2.zip" on its own thread. The count goes 2 → 1 → 0,
			// and the version is stored when the second package finishes.
			String[] priorityArr = appPriority.split("_");

			if (priorityArr != null && priorityArr.length > 0)
			{
				fullPkgPriorityCnt = priorityArr.length;
				boolean isFirstPkg = true;
				for (final String priorityOrder : priorityArr)
				{
					if (StringUtils.isEmpty(priorityOrder))
					{
						LogUtil.debugI("setupFullPkg null priorityOrder ", TAG);
						continue;
					}

					final String pkgName = "app." + ver + "_" + priorityOrder + ".zip";
					final String pkgUrl = Constants.PAGE_UPDATE_URL + pkgName;

					if (isFirstPkg)
					{
						// The first non-empty part must succeed or the whole setup returns false;
						// the other parts do not affect the return value.
						isSetupOk = downloadAndUnzip(pkgUrl, ctx, null, null, 0, ver + "_" + priorityOrder);
						if (!isSetupOk)
						{
							return false;
						}
						isFirstPkg = false;
						fullPkgPriorityCnt--;
						if (fullPkgPriorityCnt <= 0)
							updateVerNum(ctx, ver, verGenTime);

					} else
					{
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								LogUtil.debug("setupFullPkg other pkg", TAG);
								try
								{
									boolean isOk = downloadAndUnzip(pkgUrl, ctx, null, null, 0, ver + "_" + priorityOrder);
									if (isOk)
									{
										lock.lock();
										fullPkgPriorityCnt--;
										lock.unlock();
										if (fullPkgPriorityCnt <= 0)
										{
											updateVerNum(ctx, ver, verGenTime);
										}
									}
								} catch (Exception e)
								{
									LogUtil.error(e, TAG);
								}
							}
						}).start();
					}

				}
			}
		}

		return isSetupOk;
	}

	public boolean downloadAndUnzip(String pkgUrl, Context ctx, final String ver, final String verGenTime, int times, String fileName) throws Exception
	{
		LogUtil.debug(" download full pkg \uFF1A" + verGenTime + "  url:" + pkgUrl, TAG);
		// The package is saved as fileName plus ".diff" in the update path, unpacked into the page
		// unzip path, then deleted whether or not unpacking worked.
		File file = OkHttpUtils.get().url(pkgUrl)
				.build()
				.executeToFile(FileHub.get().getUpdateDiffPath(), fileName + ".diff");

		if (file != null && file.exists())
		{
			LogUtil.debug("%s pkg download ok ", TAG, pkgUrl);
			boolean isUnzip = ToolBox.unZip(file.getPath(), FileHub.get().getUnzipPath(), true);
			LogUtil.debug("%s pkg unzip ok ", TAG, pkgUrl);

			if (file != null && file.exists())
			{
				file.delete();
			}

			if (isUnzip)
			{
				updateVerNum(ctx, ver, verGenTime);
				return true;
			}

		} else
		{
			LogUtil.errorI(" %s Exception downloadAndUnzip err %s ", TAG, verGenTime, pkgUrl);
		}

		boolean isDownloaded = false;
		// Download and unpack failures both retry. A first call with times 0 makes at most three
		// attempts (0, 1, 2) before returning false.
		if (times >= 2)
		{
			LogUtil.errorI(" %s Exception downloadAndUnzip err cnt2 %s ", TAG, verGenTime, pkgUrl);
		} else
		{
			isDownloaded = downloadAndUnzip(pkgUrl, ctx, ver, verGenTime, times + 1, fileName);
		}

		return isDownloaded;
	}


	public boolean setupDiscrepancyPkg(final String pkgType, final String ver, final String verGenTime, Context ctx) throws Exception
	{
		boolean isSetupOk = false;

		if (StringUtils.isNotEmpty(ver) && StringUtils.isNotEmpty(verGenTime))
		{
			// Needs both ver and verGenTime. It fetches "discrepancy.<ver>.zip", saves it as
			// "d<ver>.diff", and stores the version once it is unpacked.
			final String pkgName = "discrepancy." + ver + ".zip";
			final String pkgUrl = Constants.PAGE_UPDATE_URL + pkgName;

			LogUtil.debug(" download discrepancy pkg \uFF1A" + verGenTime + "  url:" + pkgUrl, TAG);

			isSetupOk = downloadAndUnzip(pkgUrl, ctx, ver, verGenTime, 0, "d" + ver);
		}

		return isSetupOk;
	}

	public boolean procPageUpdate(final String response, String unzipVerName, final Context ctx) throws IOException
	{
		boolean isVerRefresh = false;
		try
		{
			LogUtil.debug("procPageUpdate ret\uFF1A" + response + " unzipVerName:" + unzipVerName, TAG);
			Map retMap = JSONU.stringToJSON(response, Map.class);
			// A "uuid" in the reply is handed to UidUtil whatever the package type.
			if (retMap != null && retMap.containsKey("uuid") && retMap.get("uuid") != null)
			{
				String uuid = String.valueOf(retMap.get("uuid"));
				UidUtil.setUid(uuid);
			}

			if (retMap != null && retMap.containsKey("verList") && retMap.get("verList") != null)
			{
				List verArr = (List) retMap.get("verList");
				String pkgType = null;
				if (retMap.get("pkgType") != null)
				{
					pkgType = String.valueOf(retMap.get("pkgType"));
				}

				if (verArr != null && verArr.size() > 0)
				{
					LogUtil.debug("procPageUpdate update pkg count\uFF1A" + verArr.size() + " pkgType:" + pkgType, TAG);
					// For "full", only the first entry of verList is installed, through
					// setupFullPkg. Any other type unpacks the bundled assets first when needed,
					// then applies diffs.
					if (StringUtils.isNotEmpty(pkgType) && pkgType.equals("full"))
					{
						Object verTmp = verArr.get(0);
						if (verTmp != null && verTmp instanceof Map && ((Map) verTmp).containsKey("date"))
						{
							isVerRefresh = setupFullPkg((Map) verTmp, ctx);
						} else
						{
							LogUtil.errorI("Exception procPageUpdate verInfo is not map ", TAG);
						}

					} else
					{

						if (StringUtils.isNotEmpty(unzipVerName))
						{
							isVerRefresh = unzipAppPkg(unzipVerName, ctx);
						}

						// Diffs are applied from the last list entry back to the first. Each one
						// stores its own version, so the order decides which version is recorded
						// last.
						for (int i = verArr.size() - 1; i >= 0; i--)
						{
							Object verTmp = verArr.get(i);
							if (verTmp != null && verTmp instanceof Map && ((Map) verTmp).containsKey("date"))
							{
								final String verGenTime = String.valueOf(((Map) verTmp).get("date"));
								final String ver = String.valueOf(((Map) verTmp).get("version"));

								// a missing diff stops the rest; the next check goes on from the last one set up
								if (!setupDiscrepancyPkg(pkgType, ver, verGenTime, ctx))
								{
									break;
								}
								isVerRefresh = true;
							}
						}
					}

					LogUtil.debug(" all pkg ok ", TAG);
				}
			}

		} catch (Exception e)
		{
			LogUtil.error(e, TAG);
		} finally
		{
			// Runs after an exception, an empty list or a failed full setup: if nothing changed
			// and the bundled pages were never unpacked, they are unpacked now.
			if (!isVerRefresh && StringUtils.isNotEmpty(unzipVerName))
			{
				isVerRefresh = unzipAppPkg(unzipVerName, ctx);
			}
		}

		return isVerRefresh;
	}


	public synchronized boolean isRunning()
	{
		return flag;
	}

	public synchronized void stopRunning()
	{
		this.flag = false;
	}


	public boolean initCrossWalk(Context ctx)
	{
		boolean isCrosswalk = false;
		try
		{
			// The stored value is replaced by "false" on the next line, so the "false" branch
			// runs: it stores and broadcasts "false" and returns false.
			String rs = ZUtil.getString(ctx, "IS_CROSSWALK", "true");
			rs = "false";

			if ("true".equals(rs))
			{
				this.loadCrossWalkSo(ctx);

				sendBroadcast("IS_CROSSWALK", "true", ctx);
				return true;
			} else if ("false".equals(rs))
			{
				ZUtil.putString(ctx, "IS_CROSSWALK", "false");
				sendBroadcast("IS_CROSSWALK", "false", ctx);

				return false;
			} else if ("null".equals(rs))
			{
				Map<String, String> para = new HashMap<>();
				para.put("time", String.valueOf(System.currentTimeMillis()));

				Response okRes = OkHttpUtils.get().url(Constants.LOAD_OLD_VER_URL).params(para).build().execute();
				if (okRes != null && okRes.isSuccessful())
				{
					String resStr = okRes.body().string();
					if (StringUtils.isNotEmpty(resStr))
					{
						Map resMap = JSONU.stringToJSON(resStr, Map.class);
						if (resMap != null && resMap.containsKey("androidVer") && resMap.get("androidVer") != null)
						{
							String androidVer = String.valueOf(resMap.get("androidVer"));
							if (StringUtils.isNotEmpty(androidVer) && Build.VERSION.SDK_INT < Integer.parseInt(androidVer))
							{
								ZUtil.putString(ctx, "IS_CROSSWALK", "true");
								isCrosswalk = true;
							}
						}
					}
					okRes.close();
				} else
				{
					LogUtil.error("Exception initCrossWalk LOAD_OLD_VER_URL ", TAG);
				}
			}
		} catch (Exception e)
		{
			LogUtil.error(e, TAG);
		}

		if (!isCrosswalk)
		{
			ZUtil.putString(ctx, "IS_CROSSWALK", "false");
		}

		return initCrossWalk(ctx);
	}

	void loadCrossWalkSo(Context ctx)
	{
		// Downloads the libraries only when the private "libs" directory holds no file larger than
		// 10 bytes.
		File dir = ctx.getDir("libs", Context.MODE_PRIVATE);
		if (!isLoadSoFile(dir))
		{
			downJniLib(ctx);
		}
	}

	private void downJniLib(Context ctx)
	{
		// The zip goes to the cache directory as "crossworkjni.zip" and is unpacked into the
		// private "libs" directory.
		String urlDown = Constants.CROSS_URL + "32.zip";
		OkHttpUtils.get().url(urlDown).build().executeToFile(ctx.getCacheDir().getAbsolutePath(), "crossworkjni.zip");
		LogUtil.debug("downJniLib \uFF1A" + urlDown, TAG);
		ToolBox.unZip(ctx.getCacheDir().getAbsolutePath() + "/" + "crossworkjni.zip", ctx.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath() + "/");

		LogUtil.debug("unzip downJniLib", TAG);
	}

	/**
	 * check if the required jni files are already present in the given dir
	 */
	public boolean isLoadSoFile(File dir)
	{
		boolean hasSoFile = false;
		// listFiles returns null when the directory is missing or unreadable, which counts as no
		// libraries; otherwise any single file over 10 bytes is enough.
		File[] currentFiles = dir.listFiles();
		if (currentFiles == null)
		{
			return false;
		}
		for (int i = 0; i < currentFiles.length; i++)
		{
			if (currentFiles[i].length() > 10)
			{
				hasSoFile = true;
			}
		}
		LogUtil.debug("isLoadSoFile \uFF1A" + hasSoFile, TAG);
		return hasSoFile;
	}

}
