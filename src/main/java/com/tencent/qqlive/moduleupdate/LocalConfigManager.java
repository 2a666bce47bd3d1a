/*
 * Holds one process's module-update state: module records keyed by name, a TVKLocalConfigDesc
 * stored on disk through Java object serialization, and device and app parameters in
 * ModuleConfigParams. fillBaseInfo fills the parameters once. loadConfig reads the descriptor and
 * validateConfig compares it with those parameters. updateConfigFileInfo stamps a new module
 * version into its record and writes the descriptor back through saveConfig to a file named after
 * the process. Results are int codes with 0 for success, and only loadConfig and saveConfig are
 * synchronized on the instance.
 */
package com.tencent.qqlive.moduleupdate;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.qqlive.moduleupdate.logging.UpdateLogger;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LocalConfigManager
{
  /**
   * May stay null, in which case fillBaseInfo skips the context-based values and the process name
   * falls back to empty.
   */
  private Context context;
  /**
   * Set only at the end of a complete fillBaseInfo pass, so a pass that throws leaves it false and
   * the next call retries.
   */
  private boolean initialized;
  /**
   * updateConfigFileInfo looks modules up here, so a record must be present before its update can
   * be stored; updated records are also copied into the descriptor's own record map.
   */
  public Map<String, TVKLocalInfoRecord> moduleRecords;
  public ModuleConfigParams configParams;
  /**
   * Replaced by loadConfig and set to null on any read or close failure, which is why later
   * methods check it for null.
   */
  public TVKLocalConfigDesc configDesc;

  public LocalConfigManager()
  {
    this.moduleRecords = new HashMap();
    this.configDesc = new TVKLocalConfigDesc();
    this.configParams = new ModuleConfigParams();
    this.initialized = false;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public synchronized int loadConfig(String fileName)
  {
    int nRet = 0;
    ObjectInputStream input = null;
    String strFilePath = fileName;
    if (TextUtils.isEmpty(strFilePath))
    {
      UpdateLogger.log("LoadConfig.java", 0, 4, "ModuleUpdate", "config file path is null");
      nRet = 263;
    } else {
      nRet = 0;
      try
      {
        // The file must hold a single serialized TVKLocalConfigDesc; any other top-level object
        // fails the cast and ends in the Throwable branch with 262.
        input = new ObjectInputStream(new BufferedInputStream(new FileInputStream(strFilePath)));

        this.configDesc = ((TVKLocalConfigDesc)input.readObject());

        nRet = 0;
      }
      catch (StreamCorruptedException e)
      {
        e.printStackTrace();
        this.configDesc = null;
        nRet = 264;
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        this.configDesc = null;
        nRet = 265;
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
        this.configDesc = null;
        nRet = 267;
      } catch (IOException e) {
        e.printStackTrace();
        this.configDesc = null;
        nRet = 262;
      } catch (Throwable t) {
        this.configDesc = null;
        nRet = 262;
      }
      finally {
        // A close failure clears the descriptor and turns a successful read into 266, while an
        // earlier read error code is kept.
        try {
          if (null != input) {
            input.close();
          }
          UpdateLogger.log("LoadConfig.java", 0, 4, "ModuleUpdate", "ReadConfigFile():read config file success path:" + strFilePath);
        } catch (IOException e) {
          e.printStackTrace();
          this.configDesc = null;
          // 读取成功但关闭失败时返回 266，否则保留读取时的错误码
          if (nRet == 0) {
            nRet = 266;
          }
        } catch (Throwable t) {
          this.configDesc = null;
          if (nRet == 0) {
            nRet = 266;
          }
        }
      }
    }
    return nRet;
  }

  public synchronized int saveConfig(String fileName) {
    int nRet = 0;
    String strFile = fileName;
    if (TextUtils.isEmpty(strFile)) {
      UpdateLogger.log("LoadConfig.java", 0, 4, "ModuleUpdate", "config file path is null");
      return 263;
    }
    FileOutputStream fos = null;
    ObjectOutputStream oos = null;

    // Any existing file is removed before writing, so the new file holds only the current
    // descriptor.
    File file = new File(strFile);
    if ((file.exists()) && (file.isFile())) {
      try {
        file.delete();
      }
      catch (Exception e)
      {
        return 271;
      }

    }

    // A path that cannot be opened gives 263; any other failure while writing gives 284.
    try
    {
      fos = new FileOutputStream(strFile);
      oos = new ObjectOutputStream(fos);

      oos.writeObject(this.configDesc);
      oos.flush();
      UpdateLogger.log("LoadConfig.java", 0, 4, "ModuleUpdate", "WriteConfigFile():write config file success");
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      UpdateLogger.log("LoadConfig.java", 0, 4, "ModuleUpdate", "WriteConfigFile():config file path Invalid, path:" + strFile);

      nRet = 263;
    } catch (Exception e) {
      UpdateLogger.log("LoadConfig.java", 0, 4, "ModuleUpdate", "WriteConfigFile():write config file failed, path:" + strFile);

      e.printStackTrace();
      nRet = 284;
    } finally {
      // Closing the object stream also closes the file stream beneath it; closing the file stream
      // again afterwards has no effect.
      if (null != oos) {
        try {
          oos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (null != fos) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return nRet;
  }

  public int updateConfigFileInfo(String moduleName, int totalLength, String fileVersion, String savePath)
  {
    int result = 0;
    // Missing arguments or a descriptor cleared by a failed load give 2 before anything is
    // changed.
    if ((TextUtils.isEmpty(moduleName)) || (TextUtils.isEmpty(fileVersion)) || (TextUtils.isEmpty(savePath)) || (this.configDesc == null))
    {
      UpdateLogger.log("LoadConfig.java", 0, 4, "ModuleUpdate", "config file path is null");
      result = 2;
      return result;
    }

    // These are the same fields validateConfig later compares, so a saved descriptor passes
    // validation on the same device and OS version.
    this.configDesc.setPlatform(this.configParams.getPlatform());
    this.configDesc.setOsVersion(this.configParams.getOsVersion());
    this.configDesc.setDeviceModel(this.configParams.getDeviceModel());
    this.configDesc.setConfigPath(this.configParams.getConfigDirectory());
    this.configDesc.setConfigVersion("1.0.0.19");

    // An unknown module gives 283 and leaves the descriptor's header fields updated in memory but
    // unsaved.
    TVKLocalInfoRecord record = getModuleRecords().get(moduleName);
    if (record == null) {
      UpdateLogger.log("LoadConfig.java", 0, 4, "ModuleUpdate", "UpdateConfigFileInfo():module not exist, erro:283");
      result = 283;
      return result;
    }

    record.setTotalLength(totalLength);
    record.setVersion(fileVersion);
    record.setSavePath(savePath);
    // Uses the same moduleName_version pattern that FileOperat.deleteOldVersions keeps, for
    // example "player_core_neon_V1.2".
    record.setModuleFolderName(moduleName + "_" + fileVersion);
    record.setUpdated(true);

    Map mapFileList = record.getFileInfos();
    // A record with no file entries gives 281; the record changes above stay in memory but are not
    // written.
    if ((mapFileList != null) && (mapFileList.size() > 0))
    {
      Iterator iterator = mapFileList.keySet().iterator();
      String key = "";
      while (iterator.hasNext()) {
        key = (String)iterator.next();
        TVKLocalFileInfo fileInfo = (TVKLocalFileInfo)mapFileList.get(key);
        fileInfo.setVersion(fileVersion);
        mapFileList.put(key, fileInfo);
      }

      record.setFileInfos(mapFileList);
      getModuleRecords().put(moduleName, record);

      this.configDesc.getLocalInfoRecords().put(moduleName, record);

      // For a process named "app:remote" the file is "app:remote_fileDesc.dat", and an empty name
      // gives "fileDesc.dat"; the directory is concatenated directly, so it must end with a
      // separator.
      String processName = ProcessUtils.getProcessName(this.context);
      String configFileName;
      if (TextUtils.isEmpty(processName)) {
        configFileName = "fileDesc.dat";
      }
      else {
        configFileName = processName + "_" + "fileDesc.dat";
      }
      UpdateLogger.log("LoadConfig.java", 0, 4, "ModuleUpdate", "UpdateConfigFileInfo configFileName：" + configFileName);
      result = saveConfig(this.configParams.getConfigDirectory() + configFileName);

      // 写入失败时重试一次
      if (0 != result)
      {
        // One retry only; the status of this second attempt is what the caller gets.
        result = saveConfig(this.configParams.getConfigDirectory() + configFileName);
      }

    }
    else
    {
      UpdateLogger.log("LoadConfig.java", 0, 4, "ModuleUpdate", "UpdateConfigFileInfo():file not exist, erro:281");
      result = 281;
    }

    return result;
  }

  public int validateConfig() {
    int result = 0;
    // Checks run in a fixed order and the first mismatch decides the code; any null field raises
    // an exception that becomes 304.
    try {
      if (this.configDesc == null) {
        result = 287;
        return result;
      }

      if (!this.configDesc.getConfigVersion().equals("1.0.0.19")) {
        result = 291;
        return result;
      }

      if (!this.configDesc.getPlatform().equals(this.configParams.getPlatform())) {
        result = 288;
        return result;
      }
      // An OS mismatch sets 289 and skips the device check, so 290 is reported only when the OS
      // version matches.
      if (!this.configDesc.getOsVersion().equals(this.configParams.getOsVersion())) {
        result = 289;
      } else if (!this.configDesc.getDeviceModel().equals(this.configParams.getDeviceModel()))
      {
        result = 290;
        return result;
      }
    } catch (Exception e) {
      result = 304;
      return result;
    }

    return result;
  }

  /**
   * Only the descriptor's record map is changed; moduleRecords and the file on disk stay as they
   * are until the next save.
   */
  public void removeModule(String moduleName) {
    if (this.configDesc != null) {
      Map infoMap = this.configDesc.getLocalInfoRecords();
      if (!infoMap.isEmpty()) {
        UpdateLogger.log("LoadConfig.java", 0, 4, "ModuleUpdate", "删除模块：" + moduleName);

        infoMap.remove(moduleName);
      }
    }
  }

  public TVKLocalConfigDesc getConfigDesc() {
    return this.configDesc;
  }

  public ModuleConfigParams getConfigParams() {
    return this.configParams;
  }

  public Map<String, TVKLocalInfoRecord> getModuleRecords()
  {
    return this.moduleRecords;
  }

  public void fillBaseInfo() {
    try {
      // Runs its body once per instance; later calls return at once after a successful pass.
      if (!this.initialized) {
        if (this.context != null) {
          getConfigParams().setAppVersionName(CpuUtils.getAppVersion(this.context));
          getConfigParams().setNetworkType(String.valueOf(CpuUtils.getNetworkType(this.context)));
        }

        // The model string is URL-encoded, and on failure a fixed marker string takes its place so
        // the parameter is never left unset.
        String cpuHardware = Build.MODEL;
        try {
          cpuHardware = URLEncoder.encode(cpuHardware.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
          cpuHardware = "encodeErr";
        } catch (Throwable th) {
          th.printStackTrace();
          cpuHardware = "unKnownException";
        }

        getConfigParams().setPlatform("2");
        getConfigParams().setOsVersion(String.valueOf(Build.VERSION.SDK_INT));

        getConfigParams().setClientType("12");

        getConfigParams().setSdkVersion(BaseInfo.getSdkVersion());
        getConfigParams().setDeviceModel(cpuHardware);
        getConfigParams().setRequestType("1");
        getConfigParams().setAppId(BaseInfo.getAppId());
        UpdateLogger.log("LoadConfig.java", 0, 4, "ModuleUpdate", "APPID：" + BaseInfo.getAppId());

        getConfigParams().setGuid(TVKCommParams.getStaGuid());
        if (this.context != null) {
          getConfigParams().setDeviceId(CpuUtils.getDeviceId(this.context));

          getConfigParams().setMacAddress(CpuUtils.getMacAddress(this.context));
        }

        getConfigParams().setCpuCoreCount(String.valueOf(CpuUtils.getCpuCoreCount()));
        // Integer division, so a reported frequency of 1,800,000 is stored as "1800".
        getConfigParams().setCpuFrequency(String.valueOf(CpuUtils.getCpuFrequency() / 1000L));

        getConfigParams().setCpuArch(String.valueOf(CpuUtils.getCpuArch()));
        // A fresh random value each time the parameters are built, for example "0.4821".
        getConfigParams().setRandNum(String.valueOf(Math.random()));
        try {
          getConfigParams().setModelName(URLEncoder.encode(Build.MODEL, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        } catch (Throwable th) {
          th.printStackTrace();
        }
        getConfigParams().setOsRelease(Build.VERSION.RELEASE);

        getConfigParams().setQq(TVKCommParams.getQQ());

        getConfigParams().setHostPackageName(BaseInfo.getHostPackageName());
        getConfigParams().setHostVersionName(BaseInfo.getHostVersionName());

        this.initialized = true;
      }
    } catch (Throwable tr) {
      UpdateLogger.log("LoadConfig.java", 0, 4, "ModuleUpdate", "初始化本地信息失败：" + tr.toString());
    }
  }

  /**
   * Empties the descriptor's contents but keeps the same object; moduleRecords is not touched.
   */
  public void reset() {
    if (this.configDesc != null)
      this.configDesc.clear();
  }
}
