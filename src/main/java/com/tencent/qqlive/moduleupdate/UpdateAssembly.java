/*
 * Checks a remote service for a newer version of a named native module and hands the result to a
 * ModuleUpdater. checkUpdate queues processUpdate on a shared thread pool. processUpdate builds a
 * GET query from device and app data in LocalConfigManager, fetches it with fetchFromCgi (several
 * tries on the main host, then a "bk"-prefixed backup host), checks the reply with isValidJson and
 * turns it into a ModuleInfo with parseUpdateJson. The soName, soVersion and updateVersion fields
 * are shared per-request state read by every report call, which is why processUpdate is
 * synchronized. Failures reach the caller as UpdateCallback.onError codes: 5 for bad input, 2 for
 * an invalid reply, 1 for no record, 4 for incomplete or unparseable data.
 */
package com.tencent.qqlive.moduleupdate;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.qqlive.moduleupdate.logging.UpdateCallback;
import com.tencent.qqlive.moduleupdate.logging.UpdateLogger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkplayer.report.HttpReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class UpdateAssembly {
  /**
   * fetchFromCgi makes this many host passes: pass 0 uses the main host, and pass BACKUP_DOMAIN
   * (1) uses the backup host.
   */
  private static final int RETRY_MAX = 2;
  private static final int BACKUP_DOMAIN = 1;
  /**
   * retryCounts is indexed by host pass, so the main host gets up to 3 tries and the backup host
   * up to 2, for at most 5 requests in all.
   */
  private static final int RETRY_TIMES_FOR_MAIN_DOMAIN_IN_MAIN_DOMAIN = 3;
  private static final int RETRY_TIMES_FOR_BACKUP_DOMAIN_IN_BACKUP_DOMAIN = 2;
  private static final int CONNECT_TIMEOUT_FOR_FIRST_TIME = 5 * 1000;
  private static final int CONNECT_TIMEOUT_FOR_SECOND_TIME = 5 * 1000;
  private static final int CONNECT_TIMEOUT_FOR_BACKUP_DOMAIN = 10 * 1000;
  private static final int READ_TIMEOUT_FOR_FIRST_TIME = 10 * 1000;
  private static final int READ_TIMEOUT_FOR_SECOND_TIME = 10 * 1000;
  private static final int READ_TIMEOUT_FOR_BACKUP_DOMAIN = 15 * 1000;
  private static final int[] retryCounts = {
    RETRY_TIMES_FOR_MAIN_DOMAIN_IN_MAIN_DOMAIN,
    RETRY_TIMES_FOR_BACKUP_DOMAIN_IN_BACKUP_DOMAIN
  };
  /**
   * Index 0 serves the first main-host try and index 1 the later ones, since the index is min(try,
   * 1). The last index serves every backup try. So main tries get 5s connect and 10s read, and
   * backup tries get 10s and 15s.
   */
  private static final int[] connectTimeouts = {
    CONNECT_TIMEOUT_FOR_FIRST_TIME, CONNECT_TIMEOUT_FOR_SECOND_TIME, CONNECT_TIMEOUT_FOR_BACKUP_DOMAIN
  };
  private static final int[] readTimeouts = {
    READ_TIMEOUT_FOR_FIRST_TIME,
    READ_TIMEOUT_FOR_SECOND_TIME,
    READ_TIMEOUT_FOR_BACKUP_DOMAIN
  };
  /**
   * Receives the ModuleInfo built by parseUpdateJson. A call to its update is the only path on
   * which a check counts as successful.
   */
  private ModuleUpdater listener;
  private LocalConfigManager config;
  /**
   * These three are cleared at the start of each processUpdate and passed to every reporter.report
   * call. updateVersion is filled only once the reply passes the API-level check.
   */
  private String soName = "";
  private String soVersion = "";
  private String updateVersion = "";
  private ReportService reporter = ReportFactory.getReporter();

  /**
   * The updater gets successful results, and config supplies every query parameter and the base
   * info refreshed before each request.
   */
  public UpdateAssembly(
      final ModuleUpdater updater, final LocalConfigManager config, ModuleUpdateClient client) {
    this.listener = updater;
    this.config = config;
  }

  /**
   * Returns at once, because the work runs on MessageUtils' thread pool. Inside the anonymous
   * Runnable, synchronized(this) locks the Runnable itself. Requests are serialized by
   * processUpdate's own monitor on this UpdateAssembly.
   */
  public void checkUpdate(final UpdateRequest param) {
    MessageUtils.getThreadPool()
        .execute(
            new Runnable() {

              @Override
              public void run() {
                synchronized (this) {
                  try {
                    processUpdate(param);
                  } catch (InterruptedException e) {
                    UpdateLogger.log(
                        "UpdateAssembly.java",
                        0,
                        6,
                        "ModuleUpdate",
                        e.toString());
                  }
                }
              }
            });
  }

  /**
   * A null request does nothing at all, not even a callback.
   */
  private synchronized void processUpdate(final UpdateRequest param) throws InterruptedException {
    if (param != null) {
      // Refreshes the base values before buildRequestUrl reads them through getConfigParams.
      this.config.fillBaseInfo();
      String url = "";
      try {
        // Cleared so that failure reports for this request do not carry names or versions left
        // over from the previous one.
        soName = "";
        soVersion = "";
        updateVersion = "";

        // A missing module name or version fails with code 5 before any network work.
        if (param == null
            || TextUtils.isEmpty(param.getSoName())
            || TextUtils.isEmpty(param.getSoVersion())) {
          if (param.getCallback() != null) {
            param.getCallback().onError(5);
          }
          return;
        }

        // The URL is built before the fields are set. An exception thrown here is reported by the
        // outer catch with empty name and version.
        url = buildRequestUrl(param.getSoName(), param.getSoVersion());

        soName = param.getSoName();
        soVersion = param.getSoVersion();

        if (TextUtils.isEmpty(url)) {
          if (param.getCallback() != null) {
            param.getCallback().onError(5);
          }
          return;
        }

        // fetchFromCgi returns "" once every try fails, and isValidJson rejects "". So a complete
        // network failure ends here as report 286 and onError(2).
        String result = fetchFromCgi(url);
        // 判断json内容是否有效
        if (!isValidJson(result)) {
          UpdateLogger.log(
              "UpdateAssembly.java",
              0,
              4,
              "ModuleUpdate",
              "GetUpdateInfo(): 模块 " + soName + " 无效json：" + result);
          reporter.report(
              286,
              1,
              4,
              3,
              soVersion,
              updateVersion,
              soName,
              0);

          if (param.getCallback() != null) {
            param.getCallback().onError(2);
          }
          return;
        }

        // 解析json
        if (parseUpdateJson(result, param.getCallback())) {
          // 上报服务器监控
          reporter.report(
              16385,
              2,
              4,
              1,
              soVersion,
              updateVersion,
              soName,
              0);
          // 成功后上报一次
          HttpReporter.reportDuration(
              null,
              10014,
              url,
              0,
              0,
              1,
              200);
        }
      } catch (Throwable exception) {
        // Catches anything thrown above, including exceptions from the callbacks or from
        // listener.update. It reports them, but the callback is not invoked on this path.
        UpdateLogger.log(
            "UpdateAssembly.java",
            0,
            4,
            "ModuleUpdate",
            "GetUpdateInfo(): CGI request failed" + exception.toString());
        reporter.report(
            512,
            1,
            4,
            2,
            soVersion,
            updateVersion,
            soName,
            0);
        HttpReporter.reportException(
            10014,
            url,
            exception,
            false,
            1);
      }
    }
  }

  /**
   * Returns true only after listener.update has been called. Every other outcome returns false: a
   * non-empty error_msg (onError 1), missing fields or any exception (onError 4), and an API level
   * the device does not exceed (no callback).
   */
  private boolean parseUpdateJson(String result, UpdateCallback callback) {
    boolean res = false;
    try {
      // QZOutputJson转成json
      if (result.startsWith("QZOutputJson=")) {
        // replace removes every occurrence of the marker, not just the leading one. This matches
        // what isValidJson strips, so both parse the same text.
        result = result.replace("QZOutputJson=", "");
      }

      JSONObject jsonObject = new JSONObject(result);
      String errorMsg = jsonObject.optString("error_msg");
      // Any non-empty error_msg, "no record" or otherwise, is treated as no update available.
      if (errorMsg.equals("no record") || !TextUtils.isEmpty(errorMsg)) {
        UpdateLogger.log(
            "UpdateAssembly.java",
            0,
            4,
            "ModuleUpdate",
            "GetUpdateInfo(): 模块 " + soName + " 无对应的升级信息");
        if (callback != null) {
          callback.onError(1);
        }
        return res;
      }

      String downloadUrl = jsonObject.optString("c_so_url");
      // This local shadows the field. Reports below use this.soName (the requested name), while
      // the success log uses the name sent by the server.
      String soName = jsonObject.optString("c_so_name");
      String updateVersion = jsonObject.optString("c_so_update_ver");
      String md5 = jsonObject.optString("c_so_md5");
      String ret = jsonObject.optString("ret");
      // optInt yields 0 when the key is missing or not numeric, so such a reply passes the check
      // below on any device.
      int api = jsonObject.optInt("c_so_api_ver");

      // Strictly greater: a device at SDK level 21 with c_so_api_ver 21 is rejected, and one at 22
      // is accepted.
      if (Build.VERSION.SDK_INT > api) {
        // Stored before the field check so that report 275 for an incomplete reply still carries
        // the server's version.
        this.updateVersion = updateVersion;

        // All five values must be non-empty. Any blank one gives report 275 and onError(4).
        if (TextUtils.isEmpty(downloadUrl)
            || TextUtils.isEmpty(soName)
            || TextUtils.isEmpty(updateVersion)
            || TextUtils.isEmpty(md5)
            || TextUtils.isEmpty(ret)) {
          UpdateLogger.log(
              "UpdateAssembly.java",
              0,
              4,
              "ModuleUpdate",
              "SaveJsonData(): json invalid");

          reporter.report(
              275,
              1,
              4,
              3,
              this.soVersion,
              this.updateVersion,
              this.soName,
              0);
          if (callback != null) {
            callback.onError(4);
          }
          return res;
        }

        ModuleInfo soConfigInfo = new ModuleInfo();
        soConfigInfo.setUrl(downloadUrl);
        soConfigInfo.setName(soName);
        soConfigInfo.setVersion(updateVersion);
        soConfigInfo.setMd5(md5);
        soConfigInfo.setRet(ret);

        this.listener.update(soConfigInfo, callback);
        UpdateLogger.log(
            "UpdateAssembly.java",
            0,
            4,
            "ModuleUpdate",
            "SaveJsonData(): CGI 接收到有更新文件模块名：" + soName + "；可以更新的版本号：" + updateVersion);
        res = true;
      } else {
        // Too low an API level returns false without calling the callback, so the caller hears
        // nothing back.
        UpdateLogger.log(
            "UpdateAssembly.java",
            0,
            4,
            "ModuleUpdate",
            "SaveJsonData(): API version is too low");
      }
    } catch (Throwable exception) {
      // Reached on a JSON syntax error or an exception from listener.update. Both give the same
      // report 275 and onError(4) as incomplete fields.
      reporter.report(
          275,
          1,
          4,
          3,
          this.soVersion,
          this.updateVersion,
          this.soName,
          0);
      if (callback != null) {
        callback.onError(4);
      }
    }
    return res;
  }

  /**
   * Returns the first non-empty response body, trying each host pass in order, or "" once every
   * try has failed.
   */
  private String fetchFromCgi(String url) {
    String result = "";
    String url_real = url;
    StringBuffer sb = null;
    String line;

    // These are process-wide system properties, so setting them affects every HttpURLConnection in
    // the app, not only this one.
    setHttpProperties();
    int retryCount = 0;
    HttpsURLConnection httpsUrlConnection = null;
    HttpURLConnection httpUrlConnection = null;
    InputStream inStream = null;
    int sendTimeoutMs = 0;
    long timeSendStart = 0;
    Throwable handleException = null;
    int finalTryTimes = 0;
    // Counts failed tries across both host passes. It is passed to reportException only when a
    // later try succeeds.
    int backupDomain_retryCount = 0;

    for (int i = 0; i < RETRY_MAX; i++) {
      // 请备份域名
      if (i == BACKUP_DOMAIN) {
        url_real = backupDomainUrl(url);
        UpdateLogger.log(
            "UpdateAssembly.java",
            0,
            4,
            "ModuleUpdate",
            "请求备份域名:" + url_real);
      } else {
        url_real = url;
      }
      retryCount = retryCounts[i];
      // 连接次数
      for (finalTryTimes = 0; finalTryTimes < retryCount; finalTryTimes++) {
        UpdateLogger.log(
            "UpdateAssembly.java",
            0,
            4,
            "ModuleUpdate",
            " 第" + (finalTryTimes + 1) + " 次CGI请求:" + url_real);
        // 记录开始连接的时间
        timeSendStart = System.currentTimeMillis();
        inStream = null;
        httpUrlConnection = null;
        try {
          URL URL = new URL(url_real);
          if (url_real.contains("https")) {
            httpsUrlConnection = (HttpsURLConnection) URL.openConnection();
            httpUrlConnection = httpsUrlConnection;
          } else {
            httpUrlConnection = (HttpURLConnection) URL.openConnection();
          }
          // continue still runs the finally block and the empty-result reporting below before the
          // next try.
          if(httpUrlConnection == null) {
            continue;
          }
          httpUrlConnection.setRequestMethod("GET");
          // Example: main pass, third try (finalTryTimes 2) gives min(2, 1) = 1. Any backup try
          // gives index 2. The timeouts must be set before getResponseCode, which opens the
          // connection.
          int timeoutIndex =
              i == BACKUP_DOMAIN
                  ? connectTimeouts.length - 1
                  : Math.min(finalTryTimes, connectTimeouts.length - 2);
          httpUrlConnection.setConnectTimeout(connectTimeouts[timeoutIndex]);
          httpUrlConnection.setReadTimeout(readTimeouts[timeoutIndex]);

          int responseCode = httpUrlConnection.getResponseCode();
          // 4xx 客户端错误 ；5xx 服务器错误
          if (responseCode > 300) {
            UpdateLogger.log(
                "UpdateAssembly.java",
                0,
                4,
                "ModuleUpdate",
                new StringBuilder(" 返回代码code：").append(-1).append(" 不可用").toString());
            // Not counted in backupDomain_retryCount, because only thrown exceptions increment it.
            continue;
          }
          inStream = httpUrlConnection.getInputStream();
          BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
          sb = new StringBuffer();
          // Each line gets a trailing "\n", so the body ends with a newline. JSONObject ignores it
          // as whitespace.
          while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
          }
          // result is still "" whenever this runs, because the loop returns as soon as it becomes
          // non-empty.
          result += sb.toString();
          // 记录连接时间
          UpdateLogger.log(
              "UpdateAssembly.java",
              0,
              4,
              "ModuleUpdate",
              "【connect】连接时间："
                  + (System.currentTimeMillis() - timeSendStart)
                  + "返回数据："
                  + result);
        } catch (MalformedURLException e) {
          // The report code identifies the failure type: 4352 for a malformed URL, 4354 for I/O
          // errors, 4355 for anything else.
          reporter.report(
              4352,
              1,
              4,
              2,
              this.soVersion,
              this.updateVersion,
              this.soName,
              0);
          UpdateLogger.log(
              "UpdateAssembly.java",
              0,
              4,
              "ModuleUpdate",
              "CGI请求失败:【ClientProtocolException】" + e.toString());
          handleException = e;
          backupDomain_retryCount++;
          UpdateLogger.log("UpdateAssembly.java", 0, 6, "ModuleUpdate", e.toString());
        } catch (IOException e) {
          reporter.report(
              4354,
              1,
              4,
              2,
              this.soVersion,
              this.updateVersion,
              this.soName,
              0);
          UpdateLogger.log(
              "UpdateAssembly.java", 0, 4, "ModuleUpdate", "CGI请求失败:【IOException】" + e.toString());
          handleException = e;
          backupDomain_retryCount++;
          UpdateLogger.log("UpdateAssembly.java", 0, 6, "ModuleUpdate", e.toString());
        } catch (Throwable e) {
          UpdateLogger.log("UpdateAssembly.java", 0, 6, "ModuleUpdate", e.toString());
          reporter.report(
              4355,
              1,
              4,
              2,
              this.soVersion,
              this.updateVersion,
              this.soName,
              0);
          UpdateLogger.log(
              "UpdateAssembly.java", 0, 4, "ModuleUpdate", "CGI请求失败:【Throwable】" + e.toString());
          handleException = e;
          backupDomain_retryCount++;
          UpdateLogger.log("UpdateAssembly.java", 0, 6, "ModuleUpdate", e.toString());
        } finally {
          // Runs after every try, success or failure, so each stream is closed and each connection
          // released before the next try or the return.
          if (inStream != null) {
            try {
              inStream.close();
            } catch (IOException exception) {
              UpdateLogger.log(
                  "UpdateAssembly.java", 0, 6, "ModuleUpdate", exception.toString());
            }
          }
          if (httpUrlConnection != null) {
            httpUrlConnection.disconnect();
          }
        }
        // A 200 reply with an empty body also counts as a failure here and leads to another try.
        if (result.isEmpty()) {
          sendTimeoutMs = (int) (System.currentTimeMillis() - timeSendStart);
          HttpReporter.reportDuration(
              null,
              10013,
              url_real,
              sendTimeoutMs,
              0,
              finalTryTimes,
              200);
        } else {
          // 成功后循环重试几次就发送方法
          HttpReporter.reportException(
              10013,
              url_real,
              handleException,
              true,
              backupDomain_retryCount);
          // On success the last exception seen on earlier tries, if any, is reported along with
          // the count of failed tries.
          return result;
        }
      }
    }

    // Reached only after all 5 tries have returned nothing.
    return "";
  }

  // 在域名前加上bk前缀
  private String backupDomainUrl(String url) {
    String backup_domain_url = "";
    // An empty URL gives "", which makes every backup try fail with MalformedURLException.
    if (TextUtils.isEmpty(url)) {
      return backup_domain_url;
    }
    backup_domain_url = url;
    try {
      Uri url_parse = Uri.parse(url);
      String host = url_parse.getHost();
      if (host != null) {
        // Every occurrence of the host text in the URL gets the prefix, so a host H becomes bkH
        // wherever H appears, query included.
        backup_domain_url = url.replace(host, "bk" + host);
      }
    } catch (Throwable e) {
      // Parse or replace failed, do nothing.
    }
    return backup_domain_url;
  }

  private void setHttpProperties() {
    System.setProperty("http.keepAlive", "true");
    System.setProperty("http.maxConnections", "100");
  }

  /**
   * Empty text is invalid. A present, non-zero "ret" is invalid. "code" is checked only when "ret"
   * is absent, so {"ret":0,"code":5} passes. A non-numeric ret or code reads as 0, and a reply
   * with neither key is valid.
   */
  private boolean isValidJson(String result) {
    boolean isRight = true;
    JSONObject jsonObject;
    try {
      if (TextUtils.isEmpty(result)) {
        isRight = false;
        return isRight;
      }

      // QZOutputJson转成json
      if (result.startsWith("QZOutputJson=")) {
        result = result.replace("QZOutputJson=", "");
      }

      jsonObject = new JSONObject(result);
      if (jsonObject.has("ret")) {
        int retValue = jsonObject.optInt("ret", 0);
        if (retValue != 0) {
          isRight = false;
          return isRight;
        }
      } else if (jsonObject.has("code")) {
        int code = jsonObject.optInt("code", 0);
        if (code != 0) {
          isRight = false;
          return isRight;
        }
      }
    } catch (Throwable e) {
      isRight = false;
      UpdateLogger.log(
          "UpdateAssembly.java",
          0,
          4,
          "ModuleUpdate",
          "[isValidJsonData] when close stream, throw exception = " + e.toString());
    }
    return isRight;
  }

  /**
   * Every parameter is appended with a leading '&' and no '?' is added here, so the query start
   * has to come from getCgiPath(). Values are inserted exactly as the getters return them.
   */
  private String buildRequestUrl(String soName, String soVersion) {

    String url =
        "https://"
            + config.getConfigParams().getCgiHost()
            + config.getConfigParams().getCgiPath()
            + "&app_version_name="
            + config.getConfigParams().getAppVersionName()
            + "&app_version_build="
            + config.getConfigParams().getAppVersionBuild()
            + "&so_name="
            + soName
            + "&so_ver="
            + soVersion
            + "&app_id="
            + config.getConfigParams().getAppId()
            + "&sdk_version="
            + config.getConfigParams().getSdkVersion()
            + "&imsi="
            + config.getConfigParams().getImsi()
            + "&mac="
            + config.getConfigParams().getMacAddress()
            + "&numofcpucore="
            + config.getConfigParams().getCpuCoreCount()
            + "&cpufreq="
            + config.getConfigParams().getCpuFrequency()
            + "&cpuarch="
            + config.getConfigParams().getCpuArch()
            + "&market_id="
            + config.getConfigParams().getMarketId()
            + "&randnum="
            + config.getConfigParams().getRandNum()
            + "&model="
            + config.getConfigParams().getModelName()
            + "&sysver="
            + config.getConfigParams().getOsRelease()
            + "&qq="
            + config.getConfigParams().getQq()
            + "&device_id="
            + config.getConfigParams().getDeviceId()
            + "&guid="
            + config.getConfigParams().getGuid()
            + "&platform="
            + config.getConfigParams().getPlatform()
            + "&sdtfrom="
            + config.getConfigParams().getSdtfrom();

    // The full query, device identifiers included, goes to the log.
    UpdateLogger.log("UpdateAssembly.java", 0, 4, "ModuleUpdate", "添加请求CGI：" + url);
    return url;
  }
}
