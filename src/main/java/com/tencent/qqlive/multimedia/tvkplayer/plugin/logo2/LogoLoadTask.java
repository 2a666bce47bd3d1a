/*
 * Loads a channel logo bitmap off the main thread and hands it to a callback. The work runs as
 * three-level lookup: the in-memory BitmapCache by key, then a disk cache file that is filled, if
 * absent, from an offline copy or by download, and finally decoding that file and caching the
 * bitmap. On the main thread the result goes to the optional view and then to the listener. The
 * helper methods report failures through the shared errorCode field, which deliverResult reads and
 * then resets. Callers must pass three execute parameters in this order: primary logo URL,
 * fallback URL and cache key.
 */
package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.api.TVKTencentDownloadProxy;
import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.StorageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.BitmapCache;
import com.tencent.qqlive.multimedia.tvkcommon.utils.FileUtil;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo.LogoImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 封装Logo下载
 *
 */
public class LogoLoadTask extends AsyncTask<String, Void, Bitmap> {

    private LogoCallback listener;
    private Context context;
    private String logoUrl;

    private String logoKey;
    /**
     * Stays 0 unless a download or stream close fails, which sets it to 10001; onError receives
     * whatever value it holds.
     */
    private int errorCode=0;
    private LogoImageView logoView;

    public LogoLoadTask(Context context, LogoCallback listener) {
        this.listener = listener;
        this.context = context;
    }

    /** The loaded bitmap is also set on the view, before the listener hears of it. */
    public LogoLoadTask(Context context, LogoCallback listener, LogoImageView logoView) {
        this(context, listener);
        this.logoView = logoView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        deliverResult(bitmap);
    }


    /**
     * params must hold at least three entries, or indexing throws. The fallback URL and the key
     * are kept in fields because loadLogo and the helpers read them from there.
     */
    protected Bitmap loadBitmap(String... params) {
        String logoPic = params[0];
        this.logoUrl = params[1];
        this.logoKey = params[2];
        Bitmap bitmap = null;

        // A null key skips every lookup, so the task yields null and the listener gets onError.
        if(logoKey != null){
            bitmap = BitmapCache.getInstance().get(logoKey);
            if (bitmap == null) {
                bitmap = loadLogo(logoPic);
            }
        }
        return bitmap;
    }

    /**
     * Runs on the main thread through onPostExecute. The view, when present, is updated before the
     * listener is told.
     */
    protected void deliverResult(Bitmap bitmap) {
        if (bitmap != null && logoView != null) {
            logoView.setBitmap(bitmap);
            logoView.setImageBitmap(bitmap);
        }
        if(bitmap!=null) {
            if(listener!=null)
                listener.onSuccess(bitmap);
        } else {
            if(listener!=null)
                listener.onError(errorCode);
        }
        // Reset after reporting, so a later delivery does not pick up a stale code.
        errorCode = 0;
    }

    /** 获取Logo */
    private Bitmap loadLogo(String logoPic) {
        // The disk cache file for this key is a fixed path. If it already exists, no copy or
        // download is tried and its bytes are decoded as they are.
        File file = StorageUtils.getCacheFile(context, "logo", logoKey);
        if (file != null && !file.exists()) {

            // Sources are tried in order: the offline copy, the primary URL, the primary URL again
            // with doInput and doOutput set, then the fallback URL. The last result is ignored
            // because the decode below decides success.
            boolean flag = copyOfflineLogo();
            if(!flag)
            {
                flag = downloadLogo(logoPic, false);
            }
            if(false==flag) {
                flag = downloadLogo(logoPic, true);
                if (false==flag) {
                    // fall back to the second url
                    downloadLogo(logoUrl, false);
                }
            }
        }
        // A file removed after a failed download makes FileInputStream throw
        // FileNotFoundException, so the method returns null rather than decoding a partial file.
        if (logoKey != null && file != null) {
            Bitmap bitmap = null;
            InputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(
                        file.getAbsolutePath()));

                // decodeStream yields null for data it cannot decode. Such a result is not cached
                // and is reported as an error.
                bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    BitmapCache.getInstance().put(logoKey, bitmap);
                }
            } catch (OutOfMemoryError oom) {
                Logger.error("MediaplayerMgr", oom);
                return null;
            } catch (FileNotFoundException e) {
                Logger.error("MediaplayerMgr", e);
                return null;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }
            }
            return  bitmap;
        }
        return null;

    }

    /**
     * Exactly one of these methods is called per delivery: onSuccess with a non-null bitmap,
     * otherwise onError.
     */
    public interface LogoCallback {
        public void onError(int code);
        public void onSuccess(Bitmap bitmap);
    }



    private boolean copyOfflineLogo(){
        FileInputStream is = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        boolean flag=false;

        // An empty or null offline path returns false without touching errorCode, so loadLogo
        // moves on to downloading.
        if(TextUtils.isEmpty(TVKTencentDownloadProxy.getOfflineLogoPath(logoKey)))
            return flag;
        try{
            File file = StorageUtils.getCacheFile(context, "logo", logoKey);
            if (file == null) {
                return  flag;
            }

            is = new FileInputStream(TVKTencentDownloadProxy.getOfflineLogoPath(logoKey));
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);

            // Copies the offline file into the cache file in 8192-byte chunks. Any exception
            // during the copy is swallowed and leaves flag false.
            int length = 8192;
            byte[] buffer = new byte[length];
            int count = -1;
            while ((count = is.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
                bos.flush();
            }
            flag=true;
        }catch(Exception e){
        }catch (OutOfMemoryError oe) {
            oe.printStackTrace();
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch(Exception e) {
                    Logger.error("MediaPlayerMgr[TVKLogoDownload.java]", e);
                    // Only a failure to close marks errorCode here; failed reads do not.
                    errorCode = 10001;//错误码
                }
            }
            if (bos!=null) {
                try {
                    bos.close();
                } catch(Exception e) {
                    Logger.error("MediaPlayerMgr[TVKLogoDownload.java]", e);
                    errorCode = 10001;//错误码
                }
            }
            if (fos!=null) {
                try {
                    fos.close();
                } catch(Exception e) {
                    Logger.error("MediaPlayerMgr[TVKLogoDownload.java]", e);
                    errorCode = 10001;//错误码
                }
            }
        }

        return flag;
    }





    /**
     * The logoUrl parameter shadows the field of the same name, so this method uses whichever URL
     * the caller passes in.
     */
    private boolean downloadLogo(String logoUrl, boolean defaultLogo){
        File downloadFile = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        HttpsURLConnection connSSL = null;
        OutputStream out = null;
        boolean flag=false;


        try{
            downloadFile = StorageUtils.getCacheFile(context, "logo", logoKey);
            // prepareFile must succeed before any network access. The same cache file that
            // loadLogo decodes is overwritten by each attempt.
            if(true==FileUtil.prepareFile(downloadFile))
            {
                URL url = new URL(logoUrl);
                // The connection class is picked by a substring test on the URL text. Both
                // branches apply a 5 s connect timeout and a 15 s read timeout.
                if(logoUrl.contains("https"))
                {
                    connSSL = (HttpsURLConnection) url.openConnection();
                    connSSL.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                    connSSL.setConnectTimeout(5000);
                    connSSL.setReadTimeout(15000);
                    if(defaultLogo)
                    {
                        connSSL.setDoInput(true);
                        connSSL.setDoOutput(true);
                    }
                    in = new BufferedInputStream(connSSL.getInputStream());
                }
                else
                {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(15000);
                    if(defaultLogo)
                    {
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                    }
                    in = new BufferedInputStream(conn.getInputStream());
                }
                out = new BufferedOutputStream(new FileOutputStream(downloadFile));

                byte[] buffer = new byte[8192];

                int count = -1;
                // Streams the response into the cache file 8192 bytes at a time, flushing after
                // each chunk.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    out.flush();
                }
            }
            flag=true;
        }
        catch(Exception e) {
            // Deleting the partly written file lets the next attempt start fresh and keeps
            // truncated data from being decoded later.
            if (null != downloadFile) {
                try{
                    downloadFile.delete();
                } catch (Exception de) {}
            }
            Logger.error("MediaPlayerMgr[TVKLogoDownload.java]", e);
            errorCode = 10001;//错误码
        } catch (OutOfMemoryError oe) {
            if (null != downloadFile) {
                try{
                    downloadFile.delete();
                } catch (Exception de) {}
            }
            oe.printStackTrace();
            errorCode = 10001;//错误码
        } finally {

            if (in!=null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error("MediaPlayerMgr[TVKLogoDownload.java]", e);
                    errorCode = 10001;//错误码
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.error("MediaPlayerMgr[TVKLogoDownload.java]", e);
                    errorCode = 10001;//错误码
                }
            }

            // Only one of the two connections is ever opened, and whichever one is non-null is
            // disconnected after the streams are closed.
            if (conn!=null) {
                conn.disconnect();
            }
            if (connSSL!=null) {
                connSSL.disconnect();
            }
        }
        return flag;
    }



}
