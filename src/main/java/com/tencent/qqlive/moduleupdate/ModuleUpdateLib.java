/*
 * Loads the player's native libraries and starts their update checks through one static class.
 * initUpdateLib must run first. It reads saved switches from per-process SharedPreferences, sets
 * up reporting, records whether the network counts as Wi-Fi, and starts ModuleLoader with the
 * cache directory and a host picked by newUpdateEnabled; isLoadReady and isInited are set, and
 * local module checks start, only if that start succeeds. Module names map to ordered lists of .so
 * files in moduleFileMap, which is filled lazily. applyServerConfig stores server-sent switches,
 * which loadUpdateConfig reads back the next time initUpdateLib runs.
 */
package com.tencent.qqlive.moduleupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
import com.tencent.qqlive.moduleupdate.logging.UpdateLogger;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKPlayerNativeWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared by every caller. loadLibrary, loadLibraryEx, getLibFilePath and
 * initUpdateLib are synchronized on the class, while the check methods and applyServerConfig are
 * not.
 */
public class ModuleUpdateLib {

	/*
	* soup的host
	*/
	public static String soupHost = "soup.v.qq.com";
	/**
	 * Used in place of soupHost whenever newUpdateEnabled is false; see getHost. commDataPort and
	 * commDataPath go to ModuleLoader.init whichever host is chosen.
	 */
	public static String commDataHost = "commdata.v.qq.com";
	public static int commDataPort = 80;
	public static String commDataPath = "/commdatav2?cmd=51";

	/**
	 * Set only from the server config key randomMTAReport. It reaches ReportFactory only inside
	 * initUpdateLib, so a value applied after initialisation has no effect on the current
	 * ReportFactory setup.
	 */
	private static int randomMtaReport = 0;

	/*
	* 标示是否是wifi
	*/
	private static boolean isWifi = false;

	/**
	 * Set from the first non-null context passed to initUpdateLib and never replaced, so a failed
	 * init can be retried without passing the context again.
	 */
	private static Context appContext = null;

	/*
	* 标示是否初始加载完成
	*/
	private static boolean isLoadReady = false;

	/**
	 * Becomes true only after ModuleLoader.init succeeds. After a failed init, a later call runs
	 * the whole sequence again, while a successful one makes later calls return at once.
	 */
	private static boolean isInited = false;

	/**
	 * Module name to ordered file list. Filled by initModuleMap, both in initUpdateLib and lazily
	 * by the load and check methods when empty. Two keys share one list instance.
	 */
	private static HashMap<String, List<String>> moduleFileMap = new HashMap<String, List<String>>();

	/**
	* 检测升级是否开启
	*/
	private static boolean checkUpdateEnabled = true;

	/**
	* so加载是否开启
	*/
	private static boolean soLoadEnabled = true;

	/**
	* 新更新（服务器下发）是否开启
	*/
	private static boolean newUpdateEnabled = true;

	/**
	 * 设置soup的host
	 * @param hostName
	 */
	public static void setHost(String hostName) {
		// An empty or null host is only logged, and the current host stays in use.
		if (TextUtils.isEmpty(hostName)) {
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "setHost:" + hostName);
			return;
		}
		soupHost = hostName;
	}

	/**
	 * 初始化模块升级
	 *
	 * @param context
	 */
	public synchronized static void initUpdateLib(Context context) {
		UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[initUpdateLib] start init");
		// The start log line above is written even when init has already finished and this early
		// return is taken.
		if (isInited) {
			return;
		}

		if (null == appContext) {
			appContext = context;
		}

		if (null == appContext) {
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[initUpdateLib] context is null");
			return;
		}

		//加载SP内容
		loadUpdateConfig(appContext);

		long start = System.currentTimeMillis();
		//统计部分初始化
		try {
			ReportFactory.getInstance().init(appContext);
			ReportFactory.getInstance().setRandomMtaReport(randomMtaReport);
		} catch (Throwable ex) {
		}

		initModuleMap();

		File cacheDir = getCacheDir(appContext);
		UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[initUpdateLib] 升级模块 initModuleMap():" + "耗时  :" + (System.currentTimeMillis() - start));
		long start1 = System.currentTimeMillis();

		// Network types 1 and 5 are treated as Wi-Fi, the same test checkModuleUpdateIfPresent and
		// checkModuleUpdateIfExists use. isWifi is only ever set to true here, never reset, so it
		// reflects the network at the time of the first successful check.
		int networkType = CpuUtils.getNetworkType(appContext);
		if ((1 == networkType) || (5 == networkType)) {
			isWifi = true;
		}

		UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[initUpdateLib] soUpdate = " + checkUpdateEnabled + "; isWifi = " + isWifi + "; soLoad = "
				+ soLoadEnabled + "; app_id = " + TVKCommParams.getAppId());

		ModuleLoader.getInstance().setEnabled(checkUpdateEnabled, soLoadEnabled);

		// getHost() fills both host arguments, so soupHost or commDataHost is used for both, with
		// commDataPort and commDataPath. A null cache dir is passed as a null path.
		boolean loadSuccess = ModuleLoader.getInstance().init(cacheDir == null ? null : cacheDir.getAbsolutePath(), getHost(), commDataPort,
				getHost(), commDataPath, appContext);
		if (loadSuccess) {
			isLoadReady = true;
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[initUpdateLib] 升级模块 InitTSystemLoad():" + "耗时  :" + (System.currentTimeMillis() - start1));
			// Runs before isInited is set. It needs isLoadReady to be true already, because
			// checkModuleUpdateIfPresent returns early while it is false.
			updateLocalModules();
			isInited = true;
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[initUpdateLib] end init");
		} else {
			isLoadReady = false;
		}

	}

	/**
	 * 下发升级日志 control参数
	 *
	 * @param reason
	 */
	// autoUpdateLib 是否检测升级模块(包括本地和云端)
	// autoLoadUpdateLib 是否load下发的升级模块
	public static void applyServerConfig(String reason, Context context) {
		try {
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "json:" + reason);
			// Parses the outer JSON, then parses the string value under moduleupdate_config as a
			// second JSON object. Bad JSON at either level ends in the JSONException branch, and
			// nothing is saved.
			JSONObject json = new JSONObject(reason);

			if (!json.has("moduleupdate_config")) {
				return;// 退出
			}

			// A key missing from the control object leaves its switch true, and all three are then
			// saved. So a config that omits autoUpdateLib overwrites an earlier saved false with
			// true. Any value other than 1 turns a switch off, for example autoUpdateLib = 2 gives
			// false.
			boolean checkUpdate = true;
			boolean soLoad = true;
			boolean newUpdate = true;
			String control = json.optString("moduleupdate_config");
			JSONObject jsonControl = new JSONObject(control);
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "json:" + control);

			if (jsonControl.has("autoUpdateLib")) {
				checkUpdate = (1 == jsonControl.optInt("autoUpdateLib")) ? true : false; // 默认开
			}

			if (jsonControl.has("autoLoadUpdateLib")) {
				soLoad = (1 == jsonControl.optInt("autoLoadUpdateLib")) ? true : false;
			}

			if (jsonControl.has("randomMTAReport")) {
				randomMtaReport = jsonControl.optInt("randomMTAReport");
			}
			if (jsonControl.has("newUpdate")) {
				newUpdate = (1 == jsonControl.optInt("newUpdate")) ? true : false;
			}

			//设置SP
			saveUpdateConfig(context, checkUpdate, soLoad, newUpdate);

		} catch (JSONException e) {
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "设置下发配置错误：" + e.toString());
			e.printStackTrace();
		} catch (Throwable t) {
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "设置下发配置错误：" + t.toString());
			t.printStackTrace();
		}
	}

	/**
	 * 加载 lib library 库(若本地没有，会进行更新操作)
	 * @param library
	 * @return
	 */
	public synchronized static boolean loadLibrary(String library) {
		if (TextUtils.isEmpty(library)) {
			return false;
		}

		if (moduleFileMap.isEmpty()) {
			initModuleMap();
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[LoadLibrary] " + library + ": initModuleMap");
		}

		// Files load in list order, and the first empty name or failed load returns false at once.
		// For "player_core_neon" that means libTxCodec_neon.so and then libPlayerCore_neon.so; if
		// the second fails, the first stays loaded. An unknown module name gives a null list and
		// returns false.
		List<String> fileNameList = getModuleFiles(library);
		// if module is exist
		if ((fileNameList != null) && (!fileNameList.isEmpty())) {
			for (int i = 0; i < fileNameList.size(); ++i) {
				if (TextUtils.isEmpty(fileNameList.get(i))) {
					UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", library + ": file is empty");
					return false;
				}

				if (!loadModuleLib(library, fileNameList.get(i))) {
					return false;
				}
			}

		} else {
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", library + ": not exist");
			return false;
		}

		return true;
	}

	/**
	 * 加载 lib library 库(若本地没有，会进行更新操作)
	 * @param library
	 * @return
	 */
	public synchronized static boolean loadLibraryEx(String library) {
		if (TextUtils.isEmpty(library)) {
			return false;
		}

		if (moduleFileMap.isEmpty()) {
			initModuleMap();
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[LoadLibrary_Ex] " + library + ": initModuleMap");
		}

		List<String> fileNameList = getModuleFiles(library);
		// if module is exist
		if ((fileNameList != null) && (!fileNameList.isEmpty())) {
			for (int i = 0; i < fileNameList.size(); ++i) {
				if (TextUtils.isEmpty(fileNameList.get(i))) {
					UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", library + ": file is empty");
					return false;
				}

				if (!loadModuleLibEx(library, fileNameList.get(i))) {
					return false;
				}
			}

		} else {
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", library + ": not exist");
			return false;
		}

		return true;
	}

	/**
	 * 获取lib的路径
	 * @param moduleName
	 * @return
	 */
	public static String getLibPath(String moduleName) {
		return ModuleLoader.getInstance().getModulePath(moduleName);
	}

	/**
	 * 获取lib指定名称的路径
	 *
	 * @param library
	 * @return
	 */
	public synchronized static String getLibFilePath(String library, String fileName) {
		String filePath = "";
		// The empty string is returned for every missing input or missing file, so callers test
		// for emptiness rather than null.
		if ((null == appContext) || (TextUtils.isEmpty(library)) || (TextUtils.isEmpty(fileName))) {
			return filePath;
		}

		//加载成功才能使用云端的
		if (isLoadReady && soLoadEnabled) {
			// After a successful init with loading on, the path comes from ModuleLoader's managed
			// module files.
			filePath = ModuleLoader.getInstance().getLocalFilePath(library, fileName);
		} else {
			File destFile = getCacheDir(appContext);
			if (null == destFile) {
				return filePath;
			}

			String cacheDirPath = destFile.getPath();
			// Otherwise the app's own lib directory, next to the cache directory, is used. For
			// example, cache dir "/data/data/app/cache" gives
			// "/data/data/app/lib/libPlayerCore.so" for fileName libPlayerCore.so. A file that
			// does not exist yields the empty string.
			cacheDirPath = cacheDirPath.substring(0, cacheDirPath.lastIndexOf("/"));
			String libDirPath = cacheDirPath + "/lib";
			filePath = libDirPath + "/" + fileName;

			File file = new File(filePath);
			if (null == file || !file.exists()) {
				filePath = "";
			}
		}

		return filePath;
	}

	/**
	 * 检测指定模块的升级
	 *
	 * @param moduleName
	 * @param version
	 */
	public static void checkModuleUpdate(String moduleName, String version) {
		// Unlike checkModuleUpdateIfPresent, this does not check isLoadReady, the switches or the
		// network. It passes the module's full file list to ModuleLoader.checkModule for any
		// module known to moduleFileMap.
		if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(version)) {
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[checkModuleUpdate] param error, moduleName: " + moduleName + "version: " + version);
			return;
		}

		if (moduleFileMap.isEmpty()) {
			initModuleMap();
		}

		List<String> fileNameList = getModuleFiles(moduleName);
		if ((fileNameList != null) && (!fileNameList.isEmpty())) {
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[checkModuleUpdate] moduleName = " + moduleName);
			String[] files = fileNameList.toArray(new String[0]);
			ModuleLoader.getInstance().checkModule(moduleName, version, files, null);
		}
	}

	/**
	 * 加载模块 lib库 (若没有，会进行更新动作)
	 *
	 * @param fileName
	 * @return
	 */
	private static boolean loadModuleLib(String module, String fileName) {
		boolean loadSuccess = false;

		if (TextUtils.isEmpty(module) || TextUtils.isEmpty(fileName)) {
			return loadSuccess;
		}

		UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[LoadLibrary] module = " + module + " fileName = " + fileName);

		//判断初始化是否成功
		if (isLoadReady && soLoadEnabled) {

			//开始load
			loadSuccess = ModuleLoader.getInstance().loadModuleFile(module, fileName);

			// The version report and update check run only when checking is on and the network was
			// Wi-Fi at init. They run whether or not the load succeeded, and loadSuccess decides
			// the reported version.
			if (checkUpdateEnabled && isWifi) {
				UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", fileName + "需要做检测升级 。检测升级开关：" + checkUpdateEnabled + ", wifi:" + isWifi);

				//判断是否需要做检测更新动作
				reportModuleVersion(module, fileName, loadSuccess);

			} else {
				UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", fileName + "不需要做检测升级 。检测升级开关：" + checkUpdateEnabled + ", wifi:" + isWifi);
			}

		} else {
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[LoadLibrary] 模块升级未初始化,或者不load升级的模块 " + "moduleName =" + module + ", fileName =" + fileName + ", soload:"
					+ soLoadEnabled);

			// Fallback path: the file is loaded by name through ModuleLoader.loadLibrary, and a
			// failure is reported with the module name.
			if (!ModuleLoader.getInstance().loadLibrary(fileName)) {
				ReportFactory.getInstance().report(294, 2, 3, 0, "", "", module, 0);
			} else {
				loadSuccess = true;
			}
		}

		return loadSuccess;
	}

	private static boolean loadModuleLibEx(String module, String fileName) {
		boolean loadSuccess = false;

		if (TextUtils.isEmpty(module) || TextUtils.isEmpty(fileName)) {
			return loadSuccess;
		}

		UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[LoadLibrary_Ex] module = " + module + " fileName = " + fileName);

		if (isLoadReady && soLoadEnabled) {
			loadSuccess = ModuleLoader.getInstance().loadModuleFile(module, fileName);
		} else {
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[LoadLibrary] 模块升级未初始化,或者不load升级的模块 " + "moduleName =" + module + ", fileName =" + fileName + ", soload:"
					+ soLoadEnabled);

			if (!ModuleLoader.getInstance().loadLibrary(fileName)) {
				ReportFactory.getInstance().report(294, 2, 3, 0, "", "", module, 0);
			} else {
				loadSuccess = true;
			}
		}

		return loadSuccess;
	}

	// getSharedPreferences
	private static SharedPreferences getPrefs(Context context, String name, int mode) {
		Log.i("UpdateLibHelper", "getSharedPreferences, name = " + name);
		return context.getSharedPreferences(name, mode);
	}

	/**
	 * get SP config
	 *
	 * @param context
	 */
	private static void loadUpdateConfig(Context context) {
		if (null == context) {
			return;
		}

		// 默认的configName
		String processName = ProcessUtils.getProcessName(context);
		String configName = "";
		if (TextUtils.isEmpty(processName)) {
			configName = "TencentVideo_Android_UpdateLibConfig";
		} else {
			configName = processName + "_" + "TencentVideo_Android_UpdateLibConfig";
		}

		UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[getUpdateLibConfig] configName = " + configName);

		// get
		checkUpdateEnabled = getPrefs(context, configName, 0).getBoolean("TencentVideo_Android_UpdateLibConfig_checkUpdate", true);
		soLoadEnabled = getPrefs(context, configName, 0).getBoolean("TencentVideo_Android_UpdateLibConfig_soLoad", true);
		newUpdateEnabled = getPrefs(context, configName, 0).getBoolean("TencentVideo_Android_UpdateLibConfig_newUpdate", true);

	}

	/**
	 * set SP config
	 *
	 * @param context
	 */
	private static void saveUpdateConfig(Context context, boolean checkUpdate, boolean soLoad, boolean newUpdate) {
		if (null == context) {
			return;
		}

		// 默认的configName
		String processName = ProcessUtils.getProcessName(context);
		String configName = "";
		if (TextUtils.isEmpty(processName)) {
			configName = "TencentVideo_Android_UpdateLibConfig";
		} else {
			configName = processName + "_" + "TencentVideo_Android_UpdateLibConfig";
		}

		UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[setUpdateLibConfig] configName = " + configName);

		// set
		getPrefs(context, configName, 0).edit().putBoolean("TencentVideo_Android_UpdateLibConfig_checkUpdate", checkUpdate).commit();
		getPrefs(context, configName, 0).edit().putBoolean("TencentVideo_Android_UpdateLibConfig_soLoad", soLoad).commit();
		getPrefs(context, configName, 0).edit().putBoolean("TencentVideo_Android_UpdateLibConfig_newUpdate", newUpdate).commit();
	}

	/**
	 * updateIfInExistence
	 *
	 */
	private static void updateLocalModules() {
		// Runs only when checking, loading and Wi-Fi all hold. It picks exactly one player core
		// module from the CPU arch value and then always checks p2p. Each check happens only if
		// the module has no local copy.
		if (checkUpdateEnabled && isWifi && soLoadEnabled) {
			long start = System.currentTimeMillis();

			// Arch values 1 and 2 select the x86 and MIPS modules. Values 6 and up select a neon
			// or 64 module. Every other value, including 0 and 3 to 5, falls to player_core_c.
			if (CpuUtils.getCpuArch() == 1) {
				//X86架构
				String moduleName = "player_core_x86";
				String version = "V_X860.0.0.0";
				checkModuleUpdateIfPresent(moduleName, version);
			} else if (CpuUtils.getCpuArch() == 2) {
				//MIPS
				String moduleName = "player_core_mips";
				String version = "V_MIPS0.0.0.0";
				checkModuleUpdateIfPresent(moduleName, version);
			} else if (CpuUtils.getCpuArch() >= 6) {

				// Value 7 picks the neon variants only when is_use_neonso_for_arch64 is set, and
				// otherwise picks player_core_64. Other values of 6 and up always take the neon
				// variants.
				if (CpuUtils.getCpuArch() == 7) {
					if (TVKMediaPlayerConfig.PlayerConfig.is_use_neonso_for_arch64.getValue()) {
						// The api21 module is chosen only on SDK 21 and up when
						// is_enable_upload_api_21 is also on. Otherwise plain player_core_neon is
						// used.
						if (Build.VERSION.SDK_INT >= 21
								&& TVKMediaPlayerConfig.PlayerConfig.is_enable_upload_api_21.getValue()) {
							String moduleName = "player_core_neon_api21";
							String version = "V0.0.0.0";
							checkModuleUpdateIfPresent(moduleName, version);
						} else {
							//尝试播控内的neon库
							String moduleName = "player_core_neon";
							String version = "V0.0.0.0";
							checkModuleUpdateIfPresent(moduleName, version);
						}
					} else {
						//64位架构
						String moduleName = "player_core_64";
						String version = "V0.0.0.0";
						checkModuleUpdateIfPresent(moduleName, version);
					}
				} else {
					if (Build.VERSION.SDK_INT >= 21
							&& TVKMediaPlayerConfig.PlayerConfig.is_enable_upload_api_21.getValue()) {
						String moduleName = "player_core_neon_api21";
						String version = "V0.0.0.0";
						checkModuleUpdateIfPresent(moduleName, version);
					} else {
						//尝试播控内的neon库
						String moduleName = "player_core_neon";
						String version = "V0.0.0.0";
						checkModuleUpdateIfPresent(moduleName, version);
					}
				}

			} else {
				//默认16arm5、6、7的c版本
				String moduleName = "player_core_c";
				String version = "V0.0.0.0";
				checkModuleUpdateIfPresent(moduleName, version);
			}

			//尝试p2p库
			String moduleName = "p2p";
			String version = "V0.0.0.0";
			checkModuleUpdateIfPresent(moduleName, version);

			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "升级模块 moduleUpdateIfInExistence():" + "耗时  :" + (System.currentTimeMillis() - start));

		}
	}

	/**
	 * 获取请求ip的host
	 *
	 * @return
	 */
	private static String getHost() {
		// Both switches come from loadUpdateConfig, so the host is fixed at init unless
		// initUpdateLib runs again.
		return newUpdateEnabled ? soupHost : commDataHost;

	}

	/**
	 * get cache dir
	 *
	 * @param context
	 * @return
	 */
	private static File getCacheDir(Context context) {
		File destFile;
		try {
			// Any failure to get the cache directory becomes null. Callers treat null as "no
			// path": init passes a null path, and getLibFilePath returns the empty string.
			destFile = context.getCacheDir();
		} catch (Throwable e) {
			destFile = null;
		}

		return destFile;
	}

	/**
	 * 上报模块的版本号
	 *
	 * @param moduleName
	 */
	private static void reportModuleVersion(String moduleName, String fileName, boolean loadBySysInterface) {
		// Finds a version string for the module, falling back to a fixed default when the library
		// reports none or the managed load failed. It reports that version and then checks for
		// updates against it.
		if (TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(fileName)) {
			return;
		}

		String version = "";

		try {
			if ("p2p".equals(moduleName)) {
				if (null != TVKFactoryManager.getPlayManager()) {
					version = TVKFactoryManager.getPlayManager().getCurrentVersion();
				}
				// 版本号为空时，默认上报0.0.0.0
				if (TextUtils.isEmpty(version) || (!loadBySysInterface)) {
					version = "V0.0.0.0";
				}
			} else if ("player_core_c".equals(moduleName)) {
				//c
				if ("libPlayerCore.so".equals(fileName)) {
					version = TVKPlayerNativeWrapper.getPlayerCoreVersion();
					if (TextUtils.isEmpty(version) || (!loadBySysInterface)) {
						version = "V0.0.0.0";
					}
				}
			} else if ("player_core_neon_api21".equals(moduleName)) {
				//neon
				if ("libPlayerCore_neon.so".equals(fileName)) {
					version = TVKPlayerNativeWrapper.getPlayerCoreVersion();
					if (TextUtils.isEmpty(version) || (!loadBySysInterface)) {
						version = "V0.0.0.0";
					}
				}
			} else if ("player_core_neon".equals(moduleName)) {
				//neon
				if ("libPlayerCore_neon.so".equals(fileName)) {
					version = TVKPlayerNativeWrapper.getPlayerCoreVersion();
					if (TextUtils.isEmpty(version) || (!loadBySysInterface)) {
						version = "V0.0.0.0";
					}
				}
			} else if ("player_core_64".equals(moduleName)) {
				//64
				if ("libPlayerCore_64.so".equals(fileName)) {
					version = TVKPlayerNativeWrapper.getPlayerCoreVersion();
					if (TextUtils.isEmpty(version) || (!loadBySysInterface)) {
						version = "V0.0.0.0";
					}
				}
			} else if ("player_core_x86".equals(moduleName)) {
				//x86
				if ("libPlayerCore_x86.so".equals(fileName)) {
					version = TVKPlayerNativeWrapper.getPlayerCoreVersion();
					if (TextUtils.isEmpty(version) || (!loadBySysInterface)) {
						// The x86 and MIPS defaults use their own prefixes, which match the
						// versions updateLocalModules passes for those modules.
						version = "V_X860.0.0.0";
					}
				}
			} else if ("player_core_mips".equals(moduleName)) {
				//mips
				if ("libPlayerCore_mips.so".equals(fileName)) {
					version = TVKPlayerNativeWrapper.getPlayerCoreVersion();
					if (TextUtils.isEmpty(version) || (!loadBySysInterface)) {
						version = "V_MIPS0.0.0.0";
					}
				}
			}
		} catch (Throwable t) {
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[updateIfModuleDelegate] moduleName =" + moduleName + ", 错误：" + t.toString());
			return;
		}

		if (!TextUtils.isEmpty(version)) {
			//升级模块上报模块信息
			ReportFactory.getInstance().report(20480, 2, 3, 0, version, "", moduleName, 0);
			// Unlike updateLocalModules, this checks even when the module already has a local
			// copy, passing the version that was actually loaded.
			checkModuleUpdateIfExists(moduleName, version);
		}

	}

	/**
	 * checkModuleUpdateIfPresent
	 *
	 * @param module
	 * @param version
	 */
	private static void checkModuleUpdateIfPresent(String module, String version) {
		// Both check helpers repeat the gates here, so they also work when called from paths that
		// did not test the switches themselves.
		if (!isLoadReady || !checkUpdateEnabled) {
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[initUpdateLib] loadSuccess is false");
			return;
		}

		if ((null == appContext) || (TextUtils.isEmpty(module)) || (TextUtils.isEmpty(version))) {
			return;
		}

		// only Wi-Fi network.
		int networkType = CpuUtils.getNetworkType(appContext);
		if ((1 != networkType) && (5 != networkType)) {
			return;
		}

		List<String> fileNameList = getModuleFiles(module);
		if ((fileNameList != null) && (!fileNameList.isEmpty())) {
			// A non-empty path means the module's files are already present locally, and no check
			// is made. Only a missing module triggers checkModule, with its default version.
			String filePath = ModuleLoader.getInstance().getLocalModulePath(appContext, module, fileNameList);

			// 本地没有
			if (TextUtils.isEmpty(filePath)) {
				UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[moduleUpdateIfInExistence] 检测升级 module = " + module + "version = " + version);
				String[] files = fileNameList.toArray(new String[0]);
				ModuleLoader.getInstance().checkModule(module, version, files, null);
			}
		}
	}

	/**
	 * @param module
	 * @param version
	 */
	private static void checkModuleUpdateIfExists(String module, String version) {
		if (!isLoadReady || !checkUpdateEnabled) {
			UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[initUpdateLib] loadSuccess is false");
			return;
		}

		if ((null == appContext) || (TextUtils.isEmpty(module)) || (TextUtils.isEmpty(version))) {
			return;
		}

		// only Wi-Fi network.
		int networkType = CpuUtils.getNetworkType(appContext);
		if ((1 != networkType) && (5 != networkType)) {
			return;
		}

		List<String> fileNameList = getModuleFiles(module);
		// Only a null list stops the check here. An empty list would still reach checkModule with
		// an empty array, though every list initModuleMap builds has at least one file.
		if (fileNameList == null) {
			return;
		}

		UpdateLogger.log("UpdateLibHelper.java", 0, 4, "ModuleUpdate", "[moduleUpdateIfExistence] 检测升级 module = " + module + " version = " + version);
		String[] files = fileNameList.toArray(new String[0]);
		ModuleLoader.getInstance().checkModule(module, version, files, null);
	}

	/**
	 * Each call rebuilds every list and puts it again, replacing earlier entries. player_core_neon
	 * and player_core_neon_api21 share one list instance, so changing it for one key changes both.
	 */
	private static void initModuleMap() {
		List<String> pfileList = new ArrayList<String>();
		pfileList.add("libp2pproxy.so");

		List<String> neonfileList = new ArrayList<String>();
		neonfileList.add("libTxCodec_neon.so");
		neonfileList.add("libPlayerCore_neon.so");

		List<String> neonfileList64 = new ArrayList<String>();
		neonfileList64.add("libTxCodec_64.so");
		neonfileList64.add("libPlayerCore_64.so");

		List<String> codecList = new ArrayList<String>();
		codecList.add("libTxCodec.so");
		codecList.add("libPlayerCore.so");

		List<String> neonfileListx86 = new ArrayList<String>();
		neonfileListx86.add("libTxCodec_x86.so");
		neonfileListx86.add("libPlayerCore_x86.so");

		List<String> neonfileListmips = new ArrayList<String>();
		neonfileListmips.add("libTxCodec_mips.so");
		neonfileListmips.add("libPlayerCore_mips.so");

		List<String> ckeyFileList = new ArrayList<String>();
		ckeyFileList.add("libckeygenerator.so");

		moduleFileMap.put("p2p", pfileList);
		moduleFileMap.put("player_core_neon", neonfileList);
		moduleFileMap.put("player_core_neon_api21", neonfileList);
		moduleFileMap.put("player_core_64", neonfileList64);
		moduleFileMap.put("player_core_c", codecList);
		moduleFileMap.put("player_core_x86", neonfileListx86);
		moduleFileMap.put("player_core_mips", neonfileListmips);
		moduleFileMap.put("ckey", ckeyFileList);
	}

	/**
	 * Returns the map's own list, not a copy. A null or empty name, or any module not in the map,
	 * gives null.
	 */
	private static List<String> getModuleFiles(String moduleName) {
		if (TextUtils.isEmpty(moduleName)) {
			return null;
		}

		return moduleFileMap.get(moduleName);
	}

}
