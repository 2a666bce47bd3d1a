/*
 * Holds server-driven settings for the ODK stat client in static fields: report strategy, buffer
 * size, report interval, event and cache counts, and per-event rules. initConfig runs once. It
 * applies the stored config, then queues a sync request that carries the current md5. getConfig
 * and getEventConfigs trigger that lazy init. applyConfig skips responses whose md5 is empty or
 * unchanged, may persist them, and accepts only payload version "1.0". Every range-checked setter
 * ignores out-of-range values and keeps the previous one.
 */
package com.tencent.odk.player.client.repository;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.odk.player.OdkStatReportStrategy;
import com.tencent.odk.player.StatConfig;
import com.tencent.odk.player.client.report.ExceptionReporter;
import com.tencent.odk.player.client.repository.vo.EventConfig;
import com.tencent.odk.player.client.repository.vo.EventHandleType;
import com.tencent.odk.player.client.service.storage.ConfigStore;
import com.tencent.odk.player.client.util.OdkLog;
import com.tencent.odk.player.client.util.TaskExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统配置信息存储处理器
 * 
 */
public class SystemConfigRepository {
	private SystemConfigRepository() {
	}

	/**
	 * md5 of the last applied config; empty until one applies. It is sent to the server as "cfg".
	 */
	private static String configMd5 = "";
	private static OdkStatReportStrategy reportStrategy = OdkStatReportStrategy.INSTANT;
	/**
	 * Maps event id to EventConfig; it is replaced wholesale whenever a config carries "v".
	 */
	private static Map eventConfigs = new ConcurrentHashMap();
	/**
	 * 是否已经初始化
	 */
	private static volatile boolean initialized = false;

	/**
	 * saveTos > 0 persists the response; initConfig passes -1 so the config it just loaded is not
	 * written back. All errors are caught and logged at debug level.
	 */
	public static void applyConfig(Context context, String response, long saveTos) {
		try {
			JSONObject top = new JSONObject(response);

			String md5 = top.optString("md5");
			if (TextUtils.isEmpty(md5)) {
				return;
			}
			if (TextUtils.equals(md5, configMd5)) {
				return;
			}
			// The md5 is recorded before the payload is validated, so a later response with the
			// same md5 is skipped even if this payload's "ct" was rejected.
			configMd5 = md5;

			if (saveTos > 0) {
				saveConfig(context, top, md5);
			}
			String param = top.optString("ct");
			if (TextUtils.isEmpty(param)) {
				return;
			}

			JSONObject configObject = new JSONObject(param);
			String clientVersion = configObject.optString("c");
			if (TextUtils.isEmpty(clientVersion)) {
				OdkLog.warn("config version is null");
				return;
			}

			if (clientVersion.equals("1.0") == false) {
				OdkLog.error("client support config version is " + "1.0" + " , not support server config version : " + clientVersion);
				return;
			}

			// "fus" equal to 1 marks a full update; only then are "cc" and "t1" applied.
			boolean fullUpdate = configObject.optInt("fus") == 1 ? true : false;
			// An exception here abandons the remaining limit setters, but the strategy and event
			// rules below are still applied.
			try {
				// 更新配置
				if (configObject.has("el")) {
					setMaxBufferSize(configObject.optInt("el"));
				}
				if (configObject.has("sqt")) {
					setReportInterval(configObject.optInt("sqt"));
				}
				if (configObject.has("msc")) {
					setMaxEventCount(configObject.optInt("msc"));
				}
				// "suc" and "sp" are read only when "esu" is present.
				if (configObject.has("esu")) {
					StatConfig.setStatisticsEventReportEnabled(configObject.optInt("esu") == 1);
					if (configObject.has("suc")) {
						StatConfig.setStatisticsCycle(configObject.optInt("suc"));
					}
					if (configObject.has("sp")) {
						StatConfig.setStatisticsScale(configObject.optInt("sp"));
					}

				}
				if (fullUpdate && configObject.has("cc")) {
					setCacheCount(configObject.optInt("cc"));
				}
				if (configObject.has("bsn")) {
					StatConfig.setMaxBatchReportCount(configObject.optInt("bsn"));
				}
			} catch (Exception ignored) {
			}
			if (fullUpdate && configObject.has("t1")) {
				int policy = configObject.optInt("t1");
				// 0 selects INSTANT, 3 selects BATCH, and any other value leaves the strategy
				// unchanged.
				switch (policy) {
				case 0:
					setReportStrategy(null, OdkStatReportStrategy.INSTANT);
					break;
				case 3:
					setReportStrategy(null, OdkStatReportStrategy.BATCH);
					break;
				default:
					break;
				}
			}
			JSONArray customValues = configObject.optJSONArray("v");
			if (null != customValues) {
				// The map is cleared before parsing, so rejected entries disappear, and an empty
				// array removes all rules.
				eventConfigs.clear();
				for (int i = 0; i < customValues.length(); i++) {
					EventConfig config = parseEventConfig(customValues, i);
					if (config != null) {
						eventConfigs.put(config.getEventId(), config);
					}
				}
			}

		} catch (Throwable e) {
			OdkLog.debug(e.getMessage(), e);
		}
	}

	/**
	 * Returns null when the event id is missing, when "m" (default -1) maps to no handle type, or
	 * when an ENDSWITH rule lacks "f" or "l". Throws when the element is not a JSON object.
	 */
	public static EventConfig parseEventConfig(JSONArray customValues, int i) throws JSONException {
		JSONObject customObject = customValues.getJSONObject(i);
		EventConfig config = new EventConfig();
		String event_id = customObject.optString("e");
		if (TextUtils.isEmpty(event_id)) {
			return null;
		}
		config.setEventId(event_id);
		EventHandleType handleType = EventHandleType.fromValue(customObject.optInt("m", -1));
		if (handleType == null) {
			return null;
		}
		config.setHandleType(handleType);

		switch (handleType) {
		case PERCENT:
			config.setPercent(customObject.optInt("p"));
			break;

		case ENDSWITH:
			String firstFlag = customObject.optString("f");
			if (TextUtils.isEmpty(firstFlag)) {
				return null;
			}
			config.setFirstFlag(firstFlag);
			String lastFlag = customObject.optString("l");
			if (TextUtils.isEmpty(lastFlag)) {
				return null;
			}
			config.setLastFlag(lastFlag);

			break;
		default:
			break;
		}
		return config;
	}

	/**
	 * A volatile check gives a lock-free fast path; the flag is rechecked under the class lock.
	 * The stored config is read before the lock is taken. initialized becomes true even after a
	 * failure, so init is never retried.
	 */
	public static void initConfig(Context context) {
		if (initialized) {
			return;
		}
		String config = ConfigStore.getInstance(context).getSystemConfig();
		OdkLog.debug("System config:" + config);

		synchronized (SystemConfigRepository.class) {
			if (!initialized) {
				try {
					if (!TextUtils.isEmpty(config)) {
						applyConfig(context, config, -1);
					}
					syncConfigWithServer(context);
				} catch (Throwable tr) {
					OdkLog.debug("sys re init", tr);
					ExceptionReporter.getInstance(context).report(tr, 1001, "SystemConfigRepository init " + tr.toString());
				}
				initialized = true;
			}
		}
	}

	/**
	 * Builds the sync request: app key, current md5, SDK version string, app version (falling back
	 * to AppInfoUtil when StatConfig has none) and config version "1.0". ConfigSyncTask sends it
	 * asynchronously.
	 */
	private static void syncConfigWithServer(Context context) {
		try {
			JSONObject top = new JSONObject();

			top.put("ky", StatConfig.getAppKey(context));
			top.put("cfg", configMd5);
			top.put("sv", "4.3.1.003");
			String reallyAppVersion = StatConfig.getVersion(context);
			if (TextUtils.isEmpty(reallyAppVersion)) {
				top.put("av", AppInfoUtil.getAppVersion(context));
			} else {
				top.put("av", reallyAppVersion);
			}
			top.put("cv", "1.0");
			TaskExecutor.execute(new ConfigSyncTask(top.toString(), context));
		} catch (Exception e) {
			OdkLog.error("synConfigWithServer", e);
			ExceptionReporter.getInstance(context).report(e, 1001, "synConfigWithServer " + e.toString());
		}
	}

	/**
	 * 保存配置信息
	 * 
	 * @param context
	 * @param configObject
	 * @param md5
	 */
	public static void saveConfig(Context context, JSONObject configObject, String md5) {
		ConfigStore.getInstance(context).saveSystemConfig(configObject.toString(), md5);
	}

	public static String getConfig(Context context) {
		initConfig(context);
		return configMd5;
	}

	public static OdkStatReportStrategy getReportStrategy(Context context) {
		return reportStrategy;
	}

	/**
	 * Only INSTANT and BATCH are stored; other values are logged and ignored. A null strategy
	 * throws NullPointerException from the switch.
	 */
	public static void setReportStrategy(Context paramContext, OdkStatReportStrategy strategy) {
		switch (strategy) {
		default:
			OdkLog.warn("not support ReportStrategy : " + strategy);
			return;
		case INSTANT:
		case BATCH:
			OdkLog.info("setReportStrategy : " + strategy);
			reportStrategy = strategy;
		}
	}

	public static Map getEventConfigs(Context context) {
		initConfig(context);
		return eventConfigs;
	}

	/**
	 * 15360 is both the default and the upper bound.
	 */
	private static int maxBufferSize = 512 * 30;

	public static int getMaxBufferSize() {
		return maxBufferSize;
	}

	public static void setMaxBufferSize(int size) {
		// Accepts 12288 to 15360 inclusive: 13000 is stored, 20000 is ignored.
		if (size < 512 * 24 || size > 512 * 30) {
			return;
		}
		maxBufferSize = size;
	}

	private static int reportInterval = 3000;

	public static int getReportInterval() {
		return reportInterval;
	}

	public static void setReportInterval(int reportInterval) {
		// Any positive value is accepted; zero and negatives keep the current 3000 default or
		// prior value.
		if (reportInterval <= 0) {
			return;
		}
		SystemConfigRepository.reportInterval = reportInterval;
	}

	private static int maxEventCount = 100;

	public static int getMaxEventCount() {
		return maxEventCount;
	}

	public static void setMaxEventCount(int maxEventCount) {
		// Accepts 100 to 10000 inclusive.
		if (maxEventCount < 100 || maxEventCount > 10000) {
			return;
		}
		SystemConfigRepository.maxEventCount = maxEventCount;
	}

	private static int cacheCount = 500;

	public static long getCacheCount() {
		return cacheCount;
	}

	public static void setCacheCount(int cacheCount) {
		// Accepts 100 to 3000 inclusive; the getter widens the stored value to long.
		if (cacheCount < 100 || cacheCount > 3000) {
			return;
		}
		SystemConfigRepository.cacheCount = cacheCount;
	}

}
