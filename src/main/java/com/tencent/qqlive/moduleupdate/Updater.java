package com.tencent.qqlive.moduleupdate;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.qqlive.moduleupdate.logging.UpdateCallback;
import com.tencent.qqlive.moduleupdate.logging.UpdateLogger;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ties ModuleLoader to the update service: LocalConfigManager keeps the record of each module,
 * UpdateAssembly asks the service about updates and ModuleUpdater installs them. Downloaded
 * modules live in "moduleupdate/" under the root directory, one "name_version" folder each, and
 * their records in "moduleupdate/config/".
 */
public class Updater {
    private final LocalConfigManager configManager = new LocalConfigManager();
    /**
     * Both helpers share configManager, so what gets installed and what gets looked up use the
     * same records. No ModuleUpdateClient is given.
     */
    private final UpdateAssembly assembly = new UpdateAssembly(new ModuleUpdater(configManager), configManager, null);
    private String configFilePath = "";

    /**
     * The service's URL is "https://" + host + path: the host names a port when it needs one, so
     * the port and the second host are not used. Reads back the records a config file of this
     * device holds; a missing or foreign one starts empty.
     */
    public synchronized int init(String rootDir, String cgiHost, int cgiPort, String secondHost, String cgiPath, Context context) {
        ModuleConfigParams params = configManager.getConfigParams();
        // On Android, rootDir "/data/x" gives "/data/x/moduleupdate/" and a config directory of
        // "/data/x/moduleupdate/config/".
        String baseDir = rootDir + File.separator + "moduleupdate" + File.separator;
        String configDir = baseDir + "config" + File.separator;
        File configDirFile = new File(configDir);
        // isDirectory is checked first because mkdirs returns false when the folder already
        // exists.
        if (!configDirFile.isDirectory() && !configDirFile.mkdirs()) {
            UpdateLogger.log("Updater.java", 0, 6, "ModuleUpdate", "init(): cannot create " + configDir);
            // Nothing has been set on params yet, so a failed init leaves them as they were.
            return 263;
        }
        params.setBaseDir(baseDir);
        params.setConfigDirectory(configDir);
        params.setCgiHost(cgiHost);
        params.setCgiPath(cgiPath);
        params.setImsi(CpuUtils.getImsi(context));
        params.setMarketId(String.valueOf(CpuUtils.getMarketId(context)));
        params.setSdtfrom(BaseInfo.getSdtfrom());
        try {
            // Any failure to read the package leaves the build as "".
            params.setAppVersionBuild(String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
        } catch (Exception e) {
            params.setAppVersionBuild("");
        }
        configManager.setContext(context);
        configManager.fillBaseInfo();

        String processName = ProcessUtils.getProcessName(context);
        // Each process has its own file. Process "app:player" uses "app:player_fileDesc.dat", and
        // a process with no name uses "fileDesc.dat".
        configFilePath = configDir + (TextUtils.isEmpty(processName) ? "" : processName + "_") + "fileDesc.dat";
        // Cleared first so a second init does not keep records from an earlier one.
        configManager.getModuleRecords().clear();
        // The file must exist, load and pass the device check. Otherwise an empty desc replaces
        // anything that was loaded.
        if (new File(configFilePath).isFile() && configManager.loadConfig(configFilePath) == 0
                && configManager.validateConfig() == 0) {
            configManager.getModuleRecords().putAll(configManager.getConfigDesc().getLocalInfoRecords());
        } else {
            configManager.configDesc = new TVKLocalConfigDesc();
        }
        UpdateLogger.log("Updater.java", 0, 4, "ModuleUpdate", "init(): " + configManager.getModuleRecords().size() + " module records, host " + cgiHost);
        return 0;
    }

    /** The folder of the module's installed update (ending with a separator), "" when it has none. */
    public synchronized String getModulePath(String moduleName) {
        TVKLocalInfoRecord record = configManager.getModuleRecords().get(moduleName);
        // Only an installed update with a folder counts; a module that has only a record from
        // checkModule gives "".
        if (record == null || !record.isUpdated() || TextUtils.isEmpty(record.getSavePath())) {
            return "";
        }
        return record.getSavePath() + File.separator;
    }

    /** The module's update folder when it holds every one of the files, else "". */
    public synchronized String getModuleDir(String moduleName, List<String> fileNames) {
        String modulePath = getModulePath(moduleName);
        if (TextUtils.isEmpty(modulePath)) {
            return "";
        }
        // An empty list passes, and the folder alone is returned.
        for (String fileName : fileNames) {
            if (!new File(modulePath + fileName).isFile()) {
                return "";
            }
        }
        return modulePath;
    }

    public synchronized String getModuleFilePath(String moduleName, String fileName) {
        String modulePath = getModulePath(moduleName);
        return TextUtils.isEmpty(modulePath) ? "" : modulePath + fileName;
    }

    /** Forgets the module's update, in the records and in the config file. */
    public synchronized void removeModule(String moduleName) {
        configManager.removeModule(moduleName);
        configManager.getModuleRecords().remove(moduleName);
        // configFilePath is "" until init sets it.
        configManager.saveConfig(configFilePath);
    }

    /**
     * Records the module with the version the app has, when it has no record yet, and asks the
     * service for an update in the background; the callback hears the outcome.
     */
    public synchronized int checkModule(String moduleName, String fileVersion, String[] fileNames, UpdateCallback callback) {
        // An existing record is kept as it is, so a later call with a newer fileVersion does not
        // change it. The request still carries the new version.
        if (!configManager.getModuleRecords().containsKey(moduleName)) {
            TVKLocalInfoRecord record = new TVKLocalInfoRecord();
            Map<String, TVKLocalFileInfo> fileInfos = new HashMap<>();
            // fileNames must not be null when the module has no record yet.
            for (String fileName : fileNames) {
                fileInfos.put(fileName, new TVKLocalFileInfo(fileVersion));
            }
            record.setVersion(fileVersion);
            record.setFileInfos(fileInfos);
            configManager.getModuleRecords().put(moduleName, record);
        }
        // Returns 0 at once; the outcome reaches only the callback.
        assembly.checkUpdate(new UpdateRequest(moduleName, fileVersion, callback));
        return 0;
    }

    public synchronized void release() {
        // The config file is left on disk, and a later init reads it back if it passes the device
        // check.
        configManager.reset();
        configManager.getModuleRecords().clear();
    }
}
