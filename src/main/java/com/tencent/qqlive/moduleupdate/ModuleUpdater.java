/*
 * Downloads a module archive over HTTP into a file under the configured base directory, checks its
 * MD5, extracts it into a sibling directory named after the version, records the new version
 * through LocalConfigManager, and prunes older versions. update hands the work to a shared
 * executor, and doUpdate runs the steps in a fixed order. Each step yields an int where 0 means
 * success; any other value stops the flow and is reported through ReportService, logged, and
 * mapped to a callback failure code. downloadFile leaves contentLength and downloadSpeed in fields
 * that doUpdate reads afterwards for the config record and the success report, so these fields
 * carry state from one step to the next on the same instance.
 */
package com.tencent.qqlive.moduleupdate;

import android.text.TextUtils;

import com.tencent.qqlive.moduleupdate.logging.UpdateCallback;
import com.tencent.qqlive.moduleupdate.logging.UpdateLogger;
import com.tencent.qqlive.multimedia.TVKSDKMgr;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ModuleUpdater {
    /**
     * File being written by the current download. It is held as a field so the finally block in
     * downloadFile can close it on every exit path.
     */
    private RandomAccessFile outputFile;
    private LocalConfigManager manager;
    /**
     * Bytes per millisecond of the last download, which the log prints as KB/S. For example,
     * 1,024,000 bytes in 2000 ms gives 512. It stays 0 until a download takes at least one
     * millisecond.
     */
    private int downloadSpeed;
    /**
     * Size of the last download, taken from the Content-Length header or else from the written
     * file. It is passed to updateConfigFileInfo as the module size.
     */
    private int contentLength;
    private ReportService reportService;

    public ModuleUpdater(LocalConfigManager manager) {
        this.downloadSpeed = 0;
        this.contentLength = 0;
        this.reportService = ReportFactory.getService();
        this.manager = manager;
        this.outputFile = null;
    }

    /**
     * Returns at once and runs the update on the MessageUtils executor. The synchronized block
     * inside locks the anonymous Runnable, so each call has its own lock. Calls on one updater are
     * serialized by doUpdate being a synchronized method.
     */
    public void update(final ModuleInfo info, final UpdateCallback callback) {
        MessageUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    ModuleUpdater.this.doUpdate(info, callback);
                }

            }
        });

    }

    /**
     * Steps run in this order: host check, delete stale archive, download, MD5 check, extract,
     * delete archive, update config, report success. A nonzero result at any step returns early
     * after cleanup, a report and a failure callback. The name and version strings start empty so
     * the catch block can report whatever was known when an exception occurred.
     */
    private synchronized void doUpdate(ModuleInfo info, UpdateCallback callback) {
        String moduleName = "";
        String oldVersion = "";
        String newVersion = "";
        int erro = 0;
        try {
            // A null info is answered only with failure code 5; nothing is reported or logged.
            if (info == null) {
                if (callback == null) {
                    return;
                }

                callback.onFailure(5);
            } else {
                String url = info.getUrl();
                moduleName = info.getName();
                // oldVersion stays empty when the module has no local record yet, for example on a
                // first install.
                TVKLocalInfoRecord record = this.manager.getModuleRecords().get(info.getName());
                if (record != null) {
                    oldVersion = record.getVersion();
                }

                newVersion = info.getVersion();
                // An empty host means the URL cannot be used. This is reported as 270 with failure
                // code 6 before anything touches the disk.
                String host = this.extractHost(url);
                if (TextUtils.isEmpty(host)) {
                    erro = 270;
                    this.reportService.report(270, 1, 5, 0, oldVersion, newVersion, moduleName, 0);
                    UpdateLogger.log("UpdateRev.java", 0, 4, "ModuleUpdate", "sendAndRecv(): url request failed, erro:" + erro);
                    if (callback != null) {
                        callback.onFailure(6);
                    }

                    return;
                }

                // The base directory and the module name are joined without a separator, so the
                // base directory string must supply one. The extracted directory is this path plus
                // "_" plus the version.
                String filePath = this.manager.getConfigParams().getBaseDir() + info.getName();
                // The old archive file is removed first so the download starts from an empty file.
                erro = FileOperat.deleteFile(filePath);
                if (erro != 0) {
                    this.reportService.report(erro, 2, 5, 0, oldVersion, newVersion, moduleName, 0);
                    UpdateLogger.log("UpdateRev.java", 0, 4, "ModuleUpdate", "sendAndRecv(): delete old file failed, erro:" + erro);
                    if (callback != null) {
                        callback.onFailure(3);
                    }

                    return;
                }

                // On failure the partial archive is removed. 277, which downloadFile returns for
                // any exception, is reported with second argument 2. HTTP and connection codes
                // such as 4103 are reported with 1.
                erro = this.downloadFile(url, filePath);
                if (erro != 0) {
                    FileOperat.deleteFile(filePath);
                    if (erro == 277) {
                        this.reportService.report(erro, 2, 5, 0, oldVersion, newVersion, moduleName, 0);
                    } else {
                        this.reportService.report(erro, 1, 5, 0, oldVersion, newVersion, moduleName, 0);
                    }

                    UpdateLogger.log("UpdateRev.java", 0, 4, "ModuleUpdate", "sendAndRecv(): download file failed, erro:" + erro);
                    if (callback != null) {
                        callback.onFailure(3);
                    }

                    return;
                }

                // False covers a digest mismatch, an empty file, an empty expected MD5, and any
                // read error. All of these are reported as 279 with failure code 7.
                boolean isEqual = this.checkMd5(filePath, info.getMd5());
                if (!isEqual) {
                    FileOperat.deleteFile(filePath);
                    this.reportService.report(279, 2, 6, 0, oldVersion, newVersion, moduleName, 0);
                    UpdateLogger.log("UpdateRev.java", 0, 4, "ModuleUpdate", "sendAndRecv(): check md5 failed, erro:" + erro);
                    if (callback != null) {
                        callback.onFailure(7);
                    }

                    return;
                }

                // When the first extraction returns nonzero, extraction runs once more. Only a
                // second nonzero result aborts, removing both the archive and the partly filled
                // directory.
                if (this.unzipFile(filePath, info.getVersion()) != 0) {
                    erro = this.unzipFile(filePath, info.getVersion());
                    if (erro != 0) {
                        FileOperat.deleteFile(filePath);
                        FileOperat.deleteDirectory(filePath + "_" + info.getVersion());
                        this.reportService.report(erro, 2, 7, 0, oldVersion, newVersion, moduleName, 0);
                        UpdateLogger.log("UpdateRev.java", 0, 4, "ModuleUpdate", "sendAndRecv(): unzip file failed, erro:" + erro);
                        if (callback != null) {
                            callback.onFailure(8);
                        }

                        return;
                    }
                }

                // After extraction only the versioned directory is kept. If the archive cannot be
                // removed, the update fails with code 8 and the directory stays on disk.
                erro = FileOperat.deleteFile(filePath);
                if (erro != 0) {
                    this.reportService.report(erro, 2, 7, 0, oldVersion, newVersion, moduleName, 0);
                    UpdateLogger.log("UpdateRev.java", 0, 4, "ModuleUpdate", "sendAndRecv(): delete new module file failed, erro:" + erro);
                    if (callback != null) {
                        callback.onFailure(8);
                    }

                    return;
                }

                // Records the module name, the size measured by downloadFile, the new version, and
                // the extracted directory path.
                erro = this.manager.updateConfigFileInfo(info.getName(), this.contentLength, info.getVersion(), filePath + "_" + info.getVersion());
                if (erro != 0) {
                    FileOperat.deleteFile(filePath);
                    FileOperat.deleteDirectory(filePath + "_" + info.getVersion());
                    this.reportService.report(erro, 2, 8, 0, oldVersion, newVersion, moduleName, 0);
                    UpdateLogger.log("UpdateRev.java", 0, 4, "ModuleUpdate", "sendAndRecv(): update config file failed, erro:" + erro);
                    if (callback != null) {
                        callback.onFailure(8);
                    }

                    return;
                }

                this.reportService.report(16386, 2, 5, 0, oldVersion, newVersion, moduleName, this.downloadSpeed);
                // Runs only after the new version is recorded. The new version is passed so that
                // it is kept while older directories of the same module are pruned.
                FileOperat.deleteOldVersions(this.manager.getConfigParams().getBaseDir(), info.getName(), info.getVersion(), 432000000L);
                UpdateLogger.log("UpdateRev.java", 0, 4, "ModuleUpdate", "sendAndRecv(): 模块更新成功. moduleName:" + info.getName() + ", moduleVersion:" + info.getVersion());
                if (callback != null) {
                    callback.onSuccess();
                }

                // The service provider is notified after the callback's onSuccess and only on the
                // success path.
                TVKSDKMgr.IServiceProvider iServiceProvider = TVKCommParams.getServices();
                if (iServiceProvider != null) {
                    iServiceProvider.onModuleUpdated();
                }

                return;
            }
        } catch (Throwable e) {
            this.reportService.report(513, 2, 5, 0, oldVersion, newVersion, moduleName, 0);
            UpdateLogger.log("UpdateRev.java", 0, 4, "ModuleUpdate", "sendAndRecv(): 下载流程未知错误, error:" + e.toString());
        }

    }

    /**
     * Returns 0 on success and 2 when either argument is empty. 4097 to 4105 and 4112 are for
     * connection and status problems, and 277 is for any exception, in which case the partial file
     * is deleted.
     */
    private int downloadFile(String urlString, String fileName) {
        if (!TextUtils.isEmpty(urlString) && !TextUtils.isEmpty(fileName)) {
            int HTTP_REQUEST_TOTAL_SIZE = 10240;
            InputStream inputStream = null;

            try {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                if (conn == null) {
                    return 4097;
                }
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(15 * 1000);

                // The checks run from most to least specific. For example, 302 gives 4101, 301
                // gives 4102, 404 gives 4103, 403 gives 4104, and 503 gives 4105. A 2xx status
                // passes through to the header scan.
                int responseCode = conn.getResponseCode();
                if (302 == responseCode) {
                    return 4101;
                }

                if (responseCode >= 300 && responseCode < 400) {
                    return 4102;
                }

                if (responseCode == 404) {
                    return 4103;
                }

                if (responseCode >= 400 && responseCode < 500) {
                    return 4104;
                }

                if (responseCode >= 500 && responseCode < 599) {
                    return 4105;
                }

                // Index 0 is skipped because HttpURLConnection reports the status line there with
                // a null key. The scan stops at the first null key or at an exact, case-sensitive
                // "Content-Length" match. A value that parseInt cannot read throws, and the catch
                // turns that into 277.
                int i = 1;

                while (true) {
                    String headerName = conn.getHeaderFieldKey(i);
                    if (headerName == null) {
                        break;
                    }

                    if (headerName.equals("Content-Length")) {
                        this.contentLength = Integer.parseInt(conn.getHeaderField(headerName));
                        break;
                    }

                    ++i;
                }

                // Mode "rw" creates the file if needed and writes from offset 0. doUpdate has
                // already deleted any earlier file at this path.
                this.outputFile = new RandomAccessFile(fileName, "rw");
                inputStream = conn.getInputStream();
                if (inputStream == null) {
                    return 4112;
                }

                byte[] responses = new byte[HTTP_REQUEST_TOTAL_SIZE];
                int bytesRead = 0;
                long startTime = System.currentTimeMillis();

                // Each read returns up to 10240 bytes, and the loop ends when read returns -1 at
                // end of stream.
                while ((bytesRead = inputStream.read(responses, 0, HTTP_REQUEST_TOTAL_SIZE)) > -1) {
                    this.outputFile.write(responses, 0, bytesRead);
                }

                long endTime = System.currentTimeMillis();
                // Without a Content-Length header the field is still 0, so the written file's
                // length is used instead.
                if (this.contentLength == 0) {
                    File file = new File(fileName);
                    if (file.isFile() && file.exists()) {
                        this.contentLength = (int) file.length();
                    }
                }

                // This guard avoids a division by zero when the whole download finishes within one
                // millisecond.
                if (0L != endTime - startTime) {
                    this.downloadSpeed = (int) ((long) this.contentLength / (endTime - startTime));
                }

                UpdateLogger.log("UpdateRev.java", 0, 4, "ModuleUpdate", "TVKDownloadFile(): 耗费时间：" + (endTime - startTime) + "ms。下载速度：" + this.downloadSpeed + "KB/S。url:" + urlString);
                conn.disconnect();
                return 0;
            } catch (IOException e) {
                UpdateLogger.log("UpdateRev.java", 0, 6, "ModuleUpdate", "TVKDownloadFile(): has IOException :" + e.toString() + " url:" + urlString);
                FileOperat.deleteFile(fileName);
                return 277;
            } catch (Throwable e) {
                UpdateLogger.log("UpdateRev.java", 0, 6, "ModuleUpdate", "TVKDownloadFile(): has Throwable :" + e.toString() + " url:" + urlString);
                FileOperat.deleteFile(fileName);
                return 277;
            } finally {
                // The file and the stream are closed here on every path, including the early
                // return for a null input stream.
                if (this.outputFile != null) {
                    try {
                        this.outputFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        } else {
            return 2;
        }
    }

    private String extractHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        } else {
            String[] data = url.split("/");
            return url.startsWith("http://") ? (data.length >= 3 ? data[2] : "") : (data.length >= 1 ? data[0] : "");
        }
    }

    /**
     * The first argument is the archive path, and files go into that path plus "_" plus the
     * version. Returns 0 on success and also when either argument is empty. 28672 means the
     * archive could not be opened or the directory could not be prepared, 273 means mkdir failed,
     * and 28677 means any entry failed to extract.
     */
    private int unzipFile(String moduleName, String moduleVersion) {
        int result = 0;
        if (!TextUtils.isEmpty(moduleName) && !TextUtils.isEmpty(moduleVersion)) {
            ZipInputStream zis = null;
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;

            try {
                String unzipDir;
                boolean created;
                try {
                    zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(moduleName)));
                    // Reads through bis reach -1 at the end of each entry, because ZipInputStream
                    // ends each entry separately. This lets one buffered wrapper serve every entry
                    // in turn.
                    bis = new BufferedInputStream(zis);
                    unzipDir = moduleName + "_" + moduleVersion;
                    File dir = new File(unzipDir);
                    // An existing directory for this version is removed so that no files from an
                    // earlier extraction remain.
                    if (dir.exists() && dir.isDirectory()) {
                        FileOperat.deleteDirectory(unzipDir);
                    }

                    // mkdir creates only the last path element, so the base directory must already
                    // exist.
                    created = (new File(unzipDir)).mkdir();
                } catch (Throwable e) {
                    e.printStackTrace();
                    return 28672;
                }

                if (!created) {
                    return 273;
                }

                try {
                    long startLongTime = System.currentTimeMillis();

                    ZipEntry entry;
                    // Entries are handled in archive order. A directory entry is created with
                    // mkdirs, and a file entry is written relative to the extraction directory.
                    while ((entry = zis.getNextEntry()) != null) {
                        // reject entries that would escape the target directory
                        if (!TextUtils.isEmpty(entry.getName()) && entry.getName().contains("../")) {
                            throw new Exception("contain ../, throw err");
                        }

                        File outFile = new File(unzipDir, entry.getName());
                        if (entry.isDirectory()) {
                            outFile.mkdirs();
                            continue;
                        }
                        fos = new FileOutputStream(outFile);
                        bos = new BufferedOutputStream(fos);
                        // A fresh 100 KB buffer is used for each file entry. Each entry's output
                        // stream is flushed and closed before the next entry starts.
                        byte[] buffer = new byte[102400];
                        int ch = 0;

                        while ((ch = bis.read(buffer, 0, buffer.length)) != -1) {
                            bos.write(buffer, 0, ch);
                        }

                        bos.flush();
                        bos.close();
                    }

                    long endLongTime = System.currentTimeMillis();
                    UpdateLogger.log("UpdateRev.java", 0, 4, "ModuleUpdate", "UnzipFile(): 耗费时间： " + (endLongTime - startLongTime) + " ms。解压成功！ moduleName:" + moduleName);
                } catch (IOException e) {
                    e.printStackTrace();
                    return 28677;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return 28677;
                }

                return result;
            } finally {
                // The finally block closes the last opened streams again. Closing a stream that is
                // already closed does no harm here.
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        } else {
            return result;
        }
    }

    /**
     * Returns true only when the file's MD5, written as uppercase hex, matches md5 ignoring case.
     * Empty arguments, an empty file, and any exception all give false.
     */
    private boolean checkMd5(String fileName, String md5) {
        boolean result = false;
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(md5)) {
            MessageDigest digest = null;
            FileInputStream in = null;
            ByteArrayOutputStream out = null;
            BufferedInputStream bis = null;

            try {
                digest = MessageDigest.getInstance("MD5");
                File file = new File(fileName);
                in = new FileInputStream(file);
                bis = new BufferedInputStream(in);
                out = new ByteArrayOutputStream();
                // An empty or unreadable-size file is treated as a mismatch before any digest is
                // computed.
                if (bis.available() <= 0) {
                    return false;
                }

                // The buffer is sized from available() and filled by reading until read returns
                // -1. The whole buffer is then hashed in one update call.
                byte[] response = new byte[bis.available()];
                while (bis.read(response, 0, response.length) != -1) {
                    ;
                }

                digest.update(response);
                byte[] digestBytes = digest.digest();
                StringBuilder sb = new StringBuilder();
                int length = digestBytes.length;

                for (int i = 0; i < length; ++i) {
                    byte b = digestBytes[i];
                    // %02X gives two hex digits per byte. Negative bytes are formatted as
                    // unsigned, so byte -1 becomes "FF" and byte 10 becomes "0A". A 16-byte MD5
                    // digest therefore gives 32 characters.
                    String md5Str = String.format("%02X", Byte.valueOf(b));
                    sb.append(md5Str);
                }

                if (sb.toString().equalsIgnoreCase(md5)) {
                    result = true;
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // a file that cannot be read does not match
            } catch (Throwable e) {
                // any other failure counts as a mismatch
            } finally {
                // All three streams are closed on every path, including the early return for an
                // empty file.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        return result;
    }
}
