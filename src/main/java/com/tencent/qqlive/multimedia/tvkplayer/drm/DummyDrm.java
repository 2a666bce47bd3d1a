/*
 * Drives a ChinaDRM session for playback. It wraps a MediaDrm created for the ChinaDRM UUID and,
 * on the first setProperty or openSession, builds a DefaultDrmSessionManager on its own
 * HandlerThread. It rewrites the license tag's host to a configured one, then acquires a session.
 * The state moves 0 to 1 on each setProperty, 1 to 2 in onKeysReady and 1 to 3 in onError, and
 * closeSession sets it back to 0. Call setLicenseUrl and setHighSecurity before the first
 * setProperty, and call release last, because after release setProperty throws.
 */
package com.tencent.qqlive.multimedia.tvkplayer.drm;

import android.media.MediaCrypto;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.DefaultDrmSessionManager;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.DrmInitData;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.DrmSession;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.MediaCryptoWrapper;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.MediaDrmWrapper;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.UnsupportedDrmException;

/**
 * 功能：ChinaDRM 会话管理的具体实现
 */
public class DummyDrm implements DefaultDrmSessionManager.DrmSessionManagerListener,
                                 DrmController
{

    private String tag = "[CHDM]ChinaDRMSessionMgrImpl";

    private String contentId;

    private String licenseUrl;

    private DefaultDrmSessionManager<MediaCryptoWrapper> sessionManager;

    private boolean needSecurityLevel;

    private DrmController.DrmListener listener;

    private Handler handler;

    private HandlerThread handlerThread;

    private DrmSession<MediaCryptoWrapper> session;

    /**
     * 0 : 未准备好
     * 1 : 准备中
     * 2 : 准备好
     * 3 : 准备失败
     */
    private int state = 0;

    private MediaDrmWrapper mediaDrm;

    /**
     * Any UnsupportedDrmException from creating the wrapper reaches the caller, so no instance
     * exists without a MediaDrm.
     */
    public DummyDrm() throws UnsupportedDrmException {
        mediaDrm = MediaDrmWrapper.newInstance(DrmConstants.CHINA_DRM_UUID);
    }

    @Override
    public void setUserAgent(String ua) {
        contentId = ua;
    }

    @Override
    public void setLicenseUrl(String proxy) {
        licenseUrl = proxy;
    }

    @Override
    public void setHighSecurity(boolean needSListen) {
        this.needSecurityLevel = needSListen;
    }

    @Override
    public void setListener(DrmController.DrmListener listener) {
        this.listener = listener;
    }

    /**
     * 设置关联属性
     *
     * @param licenseTag drm授权相关数据
     */
    @Override
    public synchronized void setProperty(String licenseTag, String mimeType) {

        // mediaDrm is null only after release, so a released instance cannot open sessions again.
        if (mediaDrm == null) {
            throw new IllegalStateException("MediaDrm has been released.");
        }
        // The manager is built once per instance, so licenseUrl and needSecurityLevel are read
        // only here, and later setter calls do not affect it.
        if (sessionManager == null) {

            // Checked before the thread is started, so a missing URL leaves no thread running.
            if (TextUtils.isEmpty(licenseUrl)) {
                throw new IllegalArgumentException("illegal license url");
            }
            MediaDrmCallback callback = new MediaDrmCallback(licenseUrl);
            Handler localHandler = null;
            HandlerThread localHandlerThread = null;
            // This local shadows the field of the same name, and the field is assigned at the end
            // of this block.
            HandlerThread handlerThread = new HandlerThread("");
            handlerThread.start();
            localHandlerThread = handlerThread;
            localHandler = new Handler(handlerThread.getLooper());
            // Passing this as the listener routes key and error events to onKeysReady and onError,
            // and the handler ties them to the dedicated thread.
            DefaultDrmSessionManager<MediaCryptoWrapper> sManager = new DefaultDrmSessionManager<>(DrmConstants.CHINA_DRM_UUID, mediaDrm,
                    callback, null, localHandler, this);
            if (!needSecurityLevel) {
                sManager.setPropertyString("securityLevel", "");
            }
            // The fields are assigned only after the manager was constructed, so a failure above
            // leaves sessionManager null and the next call tries again.
            sessionManager = sManager;
            handler = localHandler;
            this.handlerThread = localHandlerThread;
        }
        // Validated after the manager exists, so an empty tag throws but keeps the manager and
        // thread for a later call.
        if (TextUtils.isEmpty(licenseTag)) {
            throw new IllegalArgumentException("illegal EXT-X-KEY tag.");
        }
        Logger.info(tag,licenseTag);
        // Host from the configuration entry "chinadrm", or the default given here when none is
        // set.
        String licenseHost = TVKCommParams.getHostConfigValue("chinadrm", "https://203.0.113.10:448");
        if (licenseTag.contains("udrm://"))
        {
            licenseTag = licenseTag.replaceAll("udrm://([^\\/]+)",licenseHost);
        }
        else if(licenseTag.contains("https://"))
        {
            licenseTag = licenseTag.replaceAll("https://([^\\/]+)",licenseHost);
        }
        Logger.info(tag,"xkey replace:"+licenseTag);

        // mimeType is null when called through openSession, and the tag is encoded with the
        // platform default charset.
        DrmInitData.SchemeData data = new DrmInitData.SchemeData(DrmConstants.CHINA_DRM_UUID, mimeType, licenseTag.getBytes());
        DrmInitData initData = new DrmInitData(data);

        // This method holds the lock, so a callback arriving on the handler thread waits until
        // state is 1 and then sees it.
        DrmSession<MediaCryptoWrapper> session = sessionManager.acquireSession(handlerThread.getLooper(), initData);
        this.session = session;
        state = 1;
    }

    @Override
    public void openSession(String licenseTag) {
        setProperty(licenseTag, null);
    }

    @Override
    public synchronized MediaCrypto getMediaCrypto() throws IllegalAccessException {
        // 0 and 3 throw, 1 returns null while keys are pending, and 2 returns the session's
        // crypto. Any failure there is rethrown as IllegalAccessException without its cause.
        if (state == 0) {
            throw new IllegalAccessException("unknown err.");
        }
        if(state == 3) {
            throw new IllegalAccessException("load err.");
        }
        MediaCrypto result = null;
        if (state == 1) {
            Logger.debug(tag,"no ready");
        } else {
            try {
                result = session.getMediaCrypto().getWrappedMediaCrypto();
            } catch (Exception e) {
                throw new IllegalAccessException("unknown err.");
            }
        }
        return result;
    }

    @Override
    public synchronized void closeSession() {
        // Reset first so a late onKeysReady or onError, which act only on state 1, leaves it at 0.
        state = 0;
        if (sessionManager != null && session != null) {
            sessionManager.releaseSession(session);
            session = null;
        }
    }

    @Override
    public synchronized void release() {
        // Pending handler messages are dropped before the thread quits. A second call finds both
        // fields null and does nothing.
        if (sessionManager != null) {
            if (session != null) {
                sessionManager.releaseSession(session);
            }
            sessionManager = null;
            handler.removeCallbacksAndMessages(null);
            handlerThread.quit();
        }
        if (mediaDrm != null) {
            mediaDrm.release();
            mediaDrm = null;
        }
    }

    @Override
    public void onKeysReady() {
        // The listener is copied under the lock and called after it is released, so listener code
        // never runs while holding this object's monitor. It is notified even when the state was
        // not 1.
        DrmController.DrmListener listener;
        synchronized (this) {
            if (state == 1) {
                state = 2;
            }
            listener = this.listener;
        }
        if(listener != null) {
            listener.onReady();
        }
    }

    @Override
    public void onError(Exception e) {
        // The transition from 1 to 3 makes getMediaCrypto throw until closeSession resets the
        // state.
        Logger.printException(tag,e);
        DrmController.DrmListener listener;
        synchronized (this) {
            if (state == 1) {
                state = 3;
            }
            listener = this.listener;
        }
        if(listener != null) {
            listener.onError(e);
        }
    }
}
