/*
 * Keeps observers per event type, in the order they were first added. add puts an observer under
 * one type, remove takes it out of every type, and notify calls the observers of a single type. A
 * type's set stays in the map even after remove leaves it empty.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Hands each event to the observers added for its type, each observer once. */
public class TVKObservable {
    private final Map<Integer, Set<TVKObserver>> observers = new LinkedHashMap<>();

    public synchronized void add(TVKObserver observer, int eventType) {
        Set<TVKObserver> set = observers.get(eventType);
        if (set == null) {
            set = new LinkedHashSet<>();
            observers.put(eventType, set);
        }
        set.add(observer);
    }

    public synchronized void remove(TVKObserver observer) {
        for (Set<TVKObserver> set : observers.values()) {
            set.remove(observer);
        }
    }

    public void notify(int eventType, Object... args) {
        List<TVKObserver> targets;
        synchronized (this) {
            Set<TVKObserver> set = observers.get(eventType);
            if (set == null) {
                return;
            }
            // The copy lets observers run outside the lock, so an observer may add or remove
            // observers while it is being notified without disturbing this loop.
            targets = new ArrayList<>(set);
        }
        for (TVKObserver observer : targets) {
            observer.notify(this, eventType, args);
        }
    }
}
