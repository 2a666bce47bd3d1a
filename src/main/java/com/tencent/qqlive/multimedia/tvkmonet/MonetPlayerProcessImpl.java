/*
 * Wraps a MonetProcessMgr and keeps every setting that callers give before or between runs: the
 * output surface, size, frame params, listener and effects. prepare creates and starts the
 * process, then replays those settings into it. Effects live in an EffectManager, and each change
 * rebuilds an effect array for the first layer of the current composition. A size change builds a
 * fresh default composition that carries the current effects. Shutdown has two phases: prepareStop
 * detaches the surface and parks the process, stop releases it and resets the per-run state, and
 * release also drops effects, context and surface.
 */
package com.tencent.qqlive.multimedia.tvkmonet;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkmonet.api.TVKPlayerEffect;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.MonetNativeBridge;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.MonetProcessMgr;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetComposition;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetEffect;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetPlayerProcess;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcess;
import com.tencent.qqlive.multimedia.tvkmonet.process.RenderCallback;
import com.tencent.qqlive.multimedia.tvkplayer.player.RenderSurface;

import java.util.ArrayList;

public class MonetPlayerProcessImpl implements MonetPlayerProcess, MonetProcess
{
    private static final String TAG = "MediaPlayerMgr[TVKPlayerProcessNew.java]";
    private Surface renderSurface;
    private RenderCallback listener = null;
    private boolean prepared = false;
    private MonetProcessMgr monetProcess = null;
    /**
     * Process parked by prepareStop; stop releases it in preference to monetProcess.
     */
    private MonetProcessMgr pendingProcess = null;
    /**
     * Result of createHandle; initProcess treats zero as failure.
     */
    private long handle = -1;
    private Context context;
    private int width = 0;
    private int height = 0;
    private MonetNativeBridge.ProcessParams processParams = null;
    /**
     * Surface wrapping the process's SurfaceTexture, built by getSurface and reused while valid;
     * stop clears it.
     */
    private Surface cachedSurface = null;
    private EffectManager effectManager = null;

    public MonetPlayerProcessImpl(Context context)
    {
        this.context = context;
    }

    @Override
    public boolean isPrepared()
    {
        return prepared;
    }

    @Override
    public boolean isRunning()
    {
        return monetProcess != null ? monetProcess.hasSurfaceTexture() : false;
    }

    @Override
    public int prepare()
    {
        // Once prepared, prepare does nothing and returns 0.
        if(!prepared)
        {
            // When createHandle returns 0, monetProcess still exists, so the replay below still
            // runs while prepared stays false and -1 is returned.
            prepared = initProcess();
            if (monetProcess == null)
            {
                Logger.error(TAG, "initProcess failed, mMonetImpl is null");
                return -1;
            }

            // 注意顺序，surface应该在上面创建完毕后立即设置
            if (renderSurface != null && renderSurface.isValid())
            {
                Logger.info(TAG, "initProcess , setSurface");
                monetProcess.setSurface(renderSurface);
            }

            // Size is replayed only when both sides are non-zero, so setSize(1920, 0) before
            // prepare builds no composition here.
            if (width != 0 && height != 0)
            {
                Logger.info(TAG, "initProcess , need updateComposition");
                updateComposition();
            }

            if (processParams != null)
            {
                monetProcess.setFrameInfo(processParams);
            }
        }

        return prepared ? 0 : -1;
    }

    @Override
    public void addEffect(TVKPlayerEffect effect)
    {
        if (effectManager == null)
        {
            effectManager = new EffectManager(context);
        }
        // Effects are reapplied only when EffectManager reports a change; before prepare the
        // effect is only kept, and updateComposition applies it to the first composition.
        if (effectManager.addEffect(effect))
        {
            if (monetProcess != null)
            {
                applyEffects(monetProcess.getComposition());
            } else
            {
                Logger.error(TAG, "AddEffect updateEffect failed, mMonetImpl is null");
            }
        }
    }

    @Override
    public void removeEffect(TVKPlayerEffect effect)
    {
        if (null == effect)
        {
            Logger.error(TAG, "RemoveEffect failed, effect is null");
            return;
        }
        if (effectManager == null)
        {
            effectManager = new EffectManager(context);
        }
        // Removal goes by effect type, so any effect of the same type is removed, not only this
        // instance.
        if (effectManager.removeEffect(effect.getEffectType()))
        {
            if (monetProcess != null)
            {
                applyEffects(monetProcess.getComposition());
            } else
            {
                Logger.error(TAG, "RemoveEffect updateEffect failed, mMonetImpl is null");
            }
        }
    }

    @Override
    public void setListener(RenderCallback listener)
    {
        this.listener = listener;
        // The listener is stored as well, so initProcess can attach it to a process created later.
        if (monetProcess != null)
        {
            monetProcess.setReadyListener(listener);
        }
    }

    @Override
    public void setSurface(Surface surface)
    {
        // A repeated non-null reference is skipped, but null always passes through, so clearing
        // the surface always reaches the process.
        if (surface != null && renderSurface == surface)
        {
            Logger.info(TAG, "setRenderSurface, is the same");
            return;
        }

        Logger.info(TAG, "setRenderSurface, surface is null :" + (surface == null));
        renderSurface = surface;
        if (monetProcess != null)
        {
            monetProcess.setSurface(renderSurface);
        }
    }

    /**
     * The players hand their view: its render object (a Surface, SurfaceHolder or SurfaceTexture)
     * becomes the output surface as setSurface takes it.
     */
    @Override
    public void setPlayer(RenderSurface player)
    {
        Object target = player == null ? null : player.getRenderObject();
        if (target instanceof SurfaceHolder)
        {
            target = ((SurfaceHolder) target).getSurface();
        } else if (target instanceof SurfaceTexture)
        {
            // Each call wraps the texture in a new Surface, so passing the same texture twice
            // never hits the same-surface shortcut in setSurface.
            target = new Surface((SurfaceTexture) target);
        }
        setSurface(target instanceof Surface ? (Surface) target : null);
    }

    @Override
    public void setSize(int width, int height)
    {
        // Calling setSize(1280, 720) twice rebuilds the composition once; before prepare the
        // values are only stored for prepare to replay.
        if (width != this.width || height != this.height)
        {
            // Only update when the size changes
            this.width = width;
            this.height = height;
            updateComposition();
        }
    }

    @Override
    public void setProcessParams(int x, int y, int width, int height, int rotation, int flags)
    {
        // The holder is created once and reused, so the latest values persist until stop sets it
        // to null; prepare replays them into a new process.
        if (processParams == null)
        {
            processParams = new MonetNativeBridge.ProcessParams();
        }

        processParams.x = x;
        processParams.y = y;
        processParams.width = width;
        processParams.height = height;
        processParams.rotation = rotation;
        processParams.flags = flags;
        if (this.monetProcess != null)
        {
            this.monetProcess.setFrameInfo(processParams);
        }
    }

    @Override
    public Object getSurface()
    {
        // A cached Surface is reused until it becomes invalid, then a new one is built from the
        // current texture.
        if (cachedSurface != null && cachedSurface.isValid())
        {
            return cachedSurface;
        }

        Object surface = null;
        if (monetProcess != null)
        {
            Object surfaceTexture = monetProcess.getSurfaceTexture();
            // If the process offers no SurfaceTexture, whatever cachedSurface already holds is
            // returned; with no process at all the result is null.
            if (surfaceTexture instanceof SurfaceTexture)
            {
                cachedSurface = new Surface((SurfaceTexture) surfaceTexture);
            }
            surface = cachedSurface;
        }

        return surface;
    }

    @Override
    public int getEffectCount()
    {
        return effectManager != null ? effectManager.getEffectCount() : 0;
    }

    @Override
    public synchronized void prepareStop()
    {
        Logger.info(TAG, "enter prepareStop start");
        // prepared is cleared first, so isPrepared reports false at once.
        prepared = false;
        if (monetProcess != null)
        {
            monetProcess.setSurface(null);
        }
        // With monetProcess null, isRunning returns false and the setters only record state until
        // another prepare.
        pendingProcess = monetProcess;
        monetProcess = null;
        Logger.info(TAG, "enter prepareStop end");
    }

    @Override
    public synchronized void stop()
    {
        Logger.info(TAG, "enter stop start");
        try
        {
            MonetProcessMgr monetTemp = null;
            // The parked process wins; if prepareStop was never called, the live process is
            // detached and released here instead.
            if (pendingProcess != null)
            {
                monetTemp = pendingProcess;
                pendingProcess = null;
            } else if (monetProcess != null)
            {
                prepared = false;
                monetTemp = monetProcess;
                monetProcess = null;
            }
            if (monetTemp != null)
            {
                monetTemp.release();
            } else
            {
                Logger.error(TAG, "stop, monetTemp is null");
            }
        } catch (Exception e)
        {
            Logger.error(TAG, "stop, has exception:" + e.toString());
        }
        // Per-run state is reset so the next prepare replays no old size or params; renderSurface,
        // listener and effects survive a stop.
        width = 0;
        height = 0;
        processParams = null;
        cachedSurface = null;
        Logger.info(TAG, "enter stop end");
    }

    @Override
    public synchronized void release()
    {
        // stop runs only while prepared; after prepareStop prepared is already false, so release
        // does not call stop itself.
        if (prepared)
        {
            stop();
        }
        if (effectManager != null)
        {
            effectManager.clearEffects();
            effectManager = null;
        }
        // Dropping the context means a later prepare creates a process with a null context.
        context = null;
        renderSurface = null;
    }

    private synchronized boolean initProcess()
    {
        // An existing process object is reused on repeated calls, and the listener is attached
        // only when one is created.
        if (monetProcess == null)
        {
            monetProcess = new MonetProcessMgr(this.context);
            monetProcess.setReadyListener(listener);
        }

        handle = monetProcess.createHandle(1);
        if (handle == 0)
        {
            Logger.error(TAG, "initProcess failed , handler is 0");
            return false;
        }

        // The process is started only after a non-zero handle.
        monetProcess.start();
        return true;
    }

    private void applyEffects(TVKMonetComposition composition)
    {
        if (composition != null)
        {
            if (composition.getLayerSize() > 0)
            {
                // Effects go to the first layer only, together with their count; with no effects
                // the count is 0 and the array null.
                composition.updateEffects(composition.getLayerList()[0].mLayerId, getEffectCount(), buildEffectArray());
            } else
            {
                Logger.error(TAG, "updateEffect failed, the composition has no layer");
            }
        } else
        {
            Logger.error(TAG, "updateEffect failed, composition is null");
        }
    }

    private TVKMonetEffect[] buildEffectArray()
    {
        int count = getEffectCount();
        if (count == 0)
        {
            // Returning null here also covers a missing effectManager, since getEffectCount is
            // then 0.
            return null;
        }

        TVKMonetEffect[] effects = new TVKMonetEffect[count];
        // effectManager is non-null here because a count above zero can only come from it.
        ArrayList<TVKPlayerEffect> allEffects = effectManager.getEffects();
        for (int i = 0; i < count; ++i)
        {
            // Array order follows the order EffectManager returns.
            effects[i] = EffectFactory.createMonetEffect(allEffects.get(i));
        }
        return effects;
    }

    private synchronized void updateComposition()
    {
        try
        {
            if (monetProcess != null)
            {
                // The process gets the new size before the composition built for it.
                monetProcess.setSize(width, height);
                // 创建空的composition
                TVKMonetComposition monetComposition = new TVKMonetComposition();
                // A zero id means the composition was not created, and nothing is sent to the
                // process.
                long id = monetComposition.initDefault(width, height, 25);
                if (id != 0)
                {
                    int effectSize = getEffectCount();
                    Logger.info(TAG, "updateComposition , effectSize = " + effectSize);
                    if (effectSize > 0)
                    {
                        Logger.info(TAG, "updateComposition , need updateEffect");
                        // Effects are applied before the handover, so the new composition already
                        // carries every current effect.
                        applyEffects(monetComposition);
                    }
                    monetProcess.updateComposition(id, monetComposition);
                } else
                {
                    Logger.error(TAG, "updateComposition failed, handler is invalid");
                }
            }
        } catch (Exception e)
        {
            // Failures are logged rather than thrown, so setSize and prepare keep going.
            Logger.printException(TAG, e);
        }
    }
}
