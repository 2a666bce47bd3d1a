package com.tencent.qqlive.multimedia.tvkmonet;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkmonet.api.TVKPlayerEffect;

import java.util.ArrayList;

/**
 * The effects a player process applies, one per effect type, in the order they were first added.
 */
public class EffectManager
{
    private final ArrayList<TVKPlayerEffect> effects = new ArrayList<>();

    public EffectManager(Context context)
    {
    }

    /**
     * Adds the effect or replaces the one of its type (a re-added effect may carry new
     * parameters); answers whether the list changed.
     */
    public synchronized boolean addEffect(TVKPlayerEffect effect)
    {
        if (effect == null)
        {
            // Null changes nothing and answers false.
            return false;
        }
        for (int i = 0; i < effects.size(); i++)
        {
            // Matched by type only, so one effect per type; a replacement keeps the old one's
            // place in the order.
            if (effects.get(i).getEffectType() == effect.getEffectType())
            {
                effects.set(i, effect);
                return true;
            }
        }
        effects.add(effect);
        return true;
    }

    /** Removes the effect of this type; answers whether there was one. */
    public synchronized boolean removeEffect(int effectType)
    {
        for (int i = 0; i < effects.size(); i++)
        {
            if (effects.get(i).getEffectType() == effectType)
            {
                // Types are unique here, so the first match is the only one.
                effects.remove(i);
                return true;
            }
        }
        return false;
    }

    public synchronized int getEffectCount()
    {
        return effects.size();
    }

    public synchronized ArrayList<TVKPlayerEffect> getEffects()
    {
        // A copy: callers may walk it while others add or remove; the effect objects are shared,
        // not copied.
        return new ArrayList<>(effects);
    }

    public synchronized void clearEffects()
    {
        effects.clear();
    }
}
