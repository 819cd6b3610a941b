/*
 * Runs a subclass's query on one background thread shared by all providers, then posts the result
 * to the main looper, so query may block on disk and the callback may touch views.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads rows off the main thread and hands them to the callback on the main thread.
 */
public abstract class BaseProvider<T> {

    public interface ProviderCallback<T> {
        void onResult(List<T> list);
    }

    /**
     * Static and single-threaded: queries from every provider run one at a time in the order get
     * was called, and their callbacks are posted in that same order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * The application context, so a provider held past an activity's end keeps only the
     * application alive.
     */
    protected final Context mContext;

    public BaseProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The rows that match the selection; a null selection means all rows. */
    protected abstract List<T> query(Object selection);

    public void get(final Object selection, final ProviderCallback<T> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final List<T> result = query(selection);
                // The list is handed over as query returned it; the callback runs later on the
                // main thread, after get has already returned.
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }
}
