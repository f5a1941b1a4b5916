package ch.sysatec.biovotion.vsm.utils;

import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;

/**
 * {@link Observable} abstracts the observable part of the pattern.
 * It handles the listeners management for the observers to
 * be notified for instance once data are ready to be processed.
 */
public abstract class Observable<T> {

    /**
     * Not synchronized; adding or removing a listener from inside a callback during iteration
     * throws ConcurrentModificationException.
     */
    @NonNull
    protected final List<T> mListeners;

    public Observable() {
        mListeners = new LinkedList<>();
    }

    /**
     * Adds a new observer to the pool.
     *
     * @param listener the new listener/observer to be added.
     */
    public void addListener(@NonNull T listener) {
        // Duplicates, compared by equals, are ignored so each listener is notified once per event.
        if (mListeners.contains(listener)) {
            return;
        }

        mListeners.add(listener);
    }

    /**
     * Removes a listener/observer from the pool.
     *
     * @param listener the listener to be removed.
     */
    public void removeListener(@NonNull T listener) {
        // Removing a listener that was never added does nothing.
        mListeners.remove(listener);
    }

    /**
     * Removes all listeners from the pool.
     */
    public void removeListeners() {
        mListeners.clear();
    }

}
