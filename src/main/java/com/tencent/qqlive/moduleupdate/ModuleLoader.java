/*
 * Fronts a shared Updater, initialising it only when enabled and with valid parameters, then
 * resolving module directories and files and loading native libraries. Each lookup asks the
 * updater first and otherwise falls back to a "lib" directory beside the app's files directory.
 * init stores the Context that the fallback in getLocalFilePath later relies on. Invalid input and
 * failures are logged through UpdateLogger and sent to ReportFactory with numeric codes.
 */
package com.tencent.qqlive.moduleupdate;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.qqlive.moduleupdate.logging.UpdateCallback;
import com.tencent.qqlive.moduleupdate.logging.UpdateLogger;
import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.StorageUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ModuleLoader {
    /**
     * Created eagerly when the class loads; the constructor stays public, so separate loaders with
     * their own Updater can still be built.
     */
    private static final ModuleLoader instance = new ModuleLoader();

    private Lock lock;
    private String fallbackName;
    private String reportKey;
    private String reportExtra;
    /**
     * Starts false, so init returns false without touching the updater until setEnabled turns this
     * on.
     */
    private boolean enabled;
    private Updater updater;
    /**
     * Assigned only by init, after its parameter checks pass; stays null before that and is read
     * by getLocalFilePath's fallback.
     */
    private Context context;

    public ModuleLoader() {
        lock = new ReentrantLock();
        fallbackName = "";
        reportKey = "";
        reportExtra = "";
        enabled = false;
        updater = new Updater();
        context = null;
    }

    /** The one loader that ModuleUpdateLib's static front works through. */
    public static ModuleLoader getInstance() {
        return instance;
    }

    public Updater getUpdater() {
        return updater;
    }

    public void setEnabled(boolean enable, boolean forceEnable) {
        // Either flag being true enables loading, e.g. (false, true) gives true; only (false,
        // false) disables it.
        enabled = enable || forceEnable;
    }

    public boolean init(String appId, String appVersion, int platform, String deviceId, String moduleRootDir, Context appContext) {
        boolean result = false;
        if (!enabled) {
            return result;
        }

        // deviceId is passed through unchecked; every other parameter must be non-empty, positive
        // or non-null.
        if ((TextUtils.isEmpty(appId)) || (TextUtils.isEmpty(appVersion)) || (platform <= 0) || (TextUtils.isEmpty(moduleRootDir)) || (appContext == null)) {
            UpdateLogger.log("TSystemLoad.java", 0, 4, TAG, "InitTSystemLoad():some params invalid");
            ReportFactory.getInstance().report(259, 2, 1, 0, reportKey, reportExtra, fallbackName, 0);
            return result;
        }

        // The lock is held around the context assignment and updater.init only; the other methods
        // read these fields without it.
        lock.lock();
        context = appContext;
        int initResult = updater.init(appId, appVersion, platform, deviceId, moduleRootDir, appContext);
        lock.unlock();
        // Code 280 is accepted as success alongside 0; any other code is reported with that code
        // as the first report argument.
        if ((initResult == 0) || (initResult == 280)) {
            UpdateLogger.log("TSystemLoad.java", 0, 4, TAG, "module init success");
            result = true;
            return result;
        }
        ReportFactory.getInstance().report(initResult, 2, 1, 0, reportKey, reportExtra, fallbackName, 0);
        return false;
    }

    public String getModulePath(String moduleName) {
        if (updater == null) {
           return "";
        }
        return updater.getModulePath(moduleName);
    }

    /**
     * The context parameter shadows the field, so this fallback works even if init never ran.
     */
    public String getLocalModulePath(Context context, String moduleName, List<String> fileNames) {
        String result = "";
        if (context == null) {
            return result;
        }

        if ((TextUtils.isEmpty(moduleName)) || (fileNames == null) || (fileNames.size() <= 0)) {
            UpdateLogger.log("TSystemLoad.java", 0, 4, TAG, (new StringBuilder("GetLocalModulePath()some params invalid :")).append(moduleName).toString());
            ReportFactory.getInstance().report(259, 2, 1, 0, reportKey, reportExtra, moduleName, 0);
            return result;
        }

        String modulePath = updater.getModuleDir(moduleName, fileNames);
        if (TextUtils.isEmpty(modulePath)) {
            // fall back to the "lib" directory beside the app's storage directory
            File file = StorageUtils.getFilesDir(context);
            // Strips the last path segment, e.g. "/data/data/pkg/files" becomes "/data/data/pkg"
            // and then "/data/data/pkg/lib".
            int j = file.getPath().lastIndexOf(File.separator);
            modulePath = file.getPath().substring(0, j) + File.separator + "lib";
            // Every listed name must exist as a regular file in the lib directory; the first
            // missing one makes the method return "".
            for (int i = 0; i < fileNames.size(); i++) {
                // Appends the separator only on the first pass, so the returned path ends with
                // one, e.g. "/data/data/pkg/lib/".
                if (!modulePath.endsWith(File.separator)) {
                    modulePath = modulePath + File.separator;
                }
                String fileName = modulePath + fileNames.get(i);
                File file2 = new File(fileName);
                if ((!file2.exists()) ||(!file2.isFile())) {
                    UpdateLogger.log("TSystemLoad.java", 0, 4, TAG, (new StringBuilder("module file not found :")).append(moduleName).toString());
                    return result;
                }
            }
            UpdateLogger.log("TSystemLoad.java", 0, 4, TAG, (new StringBuilder("module file in lib :")).append(moduleName).toString());
            result = modulePath;
        } else {
            UpdateLogger.log("TSystemLoad.java", 0, 4, TAG, (new StringBuilder("module file in moduleDir :")).append(moduleName).toString());
            result = modulePath;
        }

        return result;
    }

    public String getLocalFilePath(String moduleName, String fileName) {
        String result = "";
        if ((TextUtils.isEmpty(moduleName)) || (TextUtils.isEmpty(fileName))) {
            UpdateLogger.log("TSystemLoad.java", 0, 4, TAG, (new StringBuilder("some params invalid. moduleName =")).append(moduleName).append(", fileName =").append(fileName).toString());
            ReportFactory.getInstance().report(259, 2, 1, 0, fileName, reportExtra, moduleName, 0);
            return result;
        }

        // If the updater returns a path but that file is missing, the lib fallback is skipped and
        // the method logs and returns "".
        String filePath = updater.getModuleFilePath(moduleName, fileName);
        if (TextUtils.isEmpty(filePath)) {
            String libPath = "";
            // Relies on the Context stored by a successful init.
            if (context == null) {
                return result;
            }
            // fall back to the "lib" directory beside the app's storage directory
            File file = StorageUtils.getFilesDir(context);
            if ((file == null) || (file.getPath() == null)) {
                return result;
            }
            int j = file.getPath().lastIndexOf(File.separator);
            // Same derivation as in getLocalModulePath, but the trailing separator is added up
            // front.
            libPath = file.getPath().substring(0, j) + File.separator + "lib" + File.separator;
            String modulePath = libPath + fileName;
            File newFile = new File(modulePath);
            if (newFile.exists() && newFile.isFile()) {
                result = modulePath;
                return result;
            }
        } else {
            File file1 = new File(filePath);
            if (file1.exists() && file1.isFile()) {
                result = filePath;
                return result;
            }
        }
        UpdateLogger.log("TSystemLoad.java", 0, 4, TAG, (new StringBuilder("file name not exists. moduleName =")).append(moduleName).append(", fileName =").append(fileName).toString());
        return result;
    }

    public boolean loadLibrary(String fileName) {
        boolean result = false;
        // The name must contain "lib" somewhere and ".so"; a bare name like "foo" is rejected and
        // false is returned.
        if ((fileName.indexOf("lib") == -1) || (fileName.lastIndexOf(".so") == -1)) {
            UpdateLogger.log("TSystemLoad.java", 0, 4, TAG, (new StringBuilder("所需load文件名异常：, fileName =")).append(fileName).toString());
            return result;
        }

        // For "libfoo.so", indexOf("lib") is 0, so the name starts at 3 and ends at
        // lastIndexOf(".so") = 6, giving "foo". For "mylibfoo.so" the first "lib" is at 2, which
        // also gives "foo".
        String libName = fileName.substring(fileName.indexOf("lib") + 3, fileName.lastIndexOf(".so"));
        if (!TextUtils.isEmpty(libName)) {
            try {
                // System.loadLibrary searches the app's native library paths by short name, not
                // the updater's module directory.
                System.loadLibrary(libName);
                UpdateLogger.log("TSystemLoad.java", 0, 4, TAG, (new StringBuilder("[LoadLibrary] lib目录下的原始文件加载成功. fileName =")).append(fileName).toString());
                result = true;
            } catch (Throwable throwable) {
                UpdateLogger.log("TSystemLoad.java", 0, 4, TAG, (new StringBuilder("[LoadLibrary] 加载lib目录下的原始文件失败. fileName =")).append(fileName).append(throwable.toString()).toString());
            }
        }

        return result;
    }

    /**
     * Tries the updater's copy first through System.load with its absolute path; in every other
     * case it falls back to loadLibrary on the bare file name.
     */
    public boolean loadModuleFile(String moduleName, String fileName) {
        String fileFullPath = updater.getModuleFilePath(moduleName, fileName);
        if (!TextUtils.isEmpty(fileFullPath)) {
            int i = fileFullPath.lastIndexOf(File.separator);
            // The module directory is the parent of the file path; it is deleted if loading the
            // file throws.
            String moduleDir = fileFullPath.substring(0, i);
            File file = new File(fileFullPath);
            if ((file.exists()) && (file.isFile())) {
                try {
                    System.load(fileFullPath);
                    UpdateLogger.log("TSystemLoad.java", 0, 4, TAG, (new StringBuilder("[LoadLibrary] 加载成功. moduleName =")).append(moduleName).append(", fileName =").append(fileName).append("文件路径：").append(fileFullPath).toString());
                    return true;
                } catch (Throwable throwable) {
                    // Dropping the module from the updater and deleting its directory means later
                    // calls skip this copy, and control still continues to the lib fallback below.
                    updater.removeModule(moduleName);
                    FileOperat.deleteDirectory(moduleDir);
                    ReportFactory.getInstance().report(295, 2, 3, 0, reportKey, reportExtra, moduleName, 0);
                }
            } else {
                // The updater knows a path but no regular file is there; this is reported, then
                // the fallback runs.
                ReportFactory.getInstance().report(297, 2, 3, 0, reportKey, reportExtra, moduleName, 0);
            }
        }

        // Reached when the updater gives no path, the file is missing, or System.load threw.
        boolean loadLibraryResult = loadLibrary(fileName);
        if(!loadLibraryResult) {
            ReportFactory.getInstance().report(292, 2, 3, 0, reportKey, reportExtra, moduleName, 0);
        }

        return loadLibraryResult;
    }

    public boolean checkModule(String moduleName, String fileVersion, String[] checkIntensity, UpdateCallback callback) {
        boolean result = false;
        if ((TextUtils.isEmpty(moduleName)) || (TextUtils.isEmpty(fileVersion)) || (checkIntensity.length < 1)) {
            ReportFactory.getInstance().report(259, 2, 4, 0, reportKey, reportExtra, fallbackName, 0);
            return result;
        }

        // 0, 281 and 283 are all counted as a passing check; any other code is reported and makes
        // the method return false.
        int checkResult = updater.checkModule(moduleName, fileVersion, checkIntensity, callback);
        boolean flag1 = false;
        if ((checkResult == 0) || (checkResult == 283) || (281 == checkResult)) {
            flag1 = true;
        }
        result = flag1;
        if (!result) {
            // Unlike the other reports, fileVersion goes in the key slot and moduleName in the
            // name slot.
            ReportFactory.getInstance().report(checkResult, 2, 4, 0, fileVersion, reportExtra, moduleName, 0);
            return result;
        }
        UpdateLogger.log("TSystemLoad.java", 0, 4, TAG, (new StringBuilder("check Module: moduleNameString =")).append(moduleName).append(", fileVersionString =").append(fileVersion).toString());
        return result;
    }

    public void release() {
        // Only the updater is released; enabled and the stored context keep their values.
        updater.release();
    }

    /**
     * Tag passed to every UpdateLogger call in this class.
     */
    private static final String TAG = "ModuleUpdate";
}
