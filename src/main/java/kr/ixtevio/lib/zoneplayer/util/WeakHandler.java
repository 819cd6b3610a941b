/*
 * Base for handlers bound to the main looper whose owner is reachable only through a weak
 * reference.
 */
package kr.ixtevio.lib.zoneplayer.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that holds its owner weakly, so pending messages do not keep it alive.
 */
public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> mOwner;

    public WeakHandler(T owner) {
        super(Looper.getMainLooper());
        mOwner = new WeakReference<>(owner);
    }

    /**
     * Null once the owner has been collected, so subclasses must check it before use.
     */
    public T getOwner() {
        return mOwner.get();
    }
}
