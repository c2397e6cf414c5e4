package android.support.v4.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The app's base for queued background work. Each enqueued intent is handed to onHandleWork on
 * the main thread, one at a time in arrival order. The work started there goes on after
 * onHandleWork returns (Handlers, Volley callbacks, AsyncTasks), so the service is not stopped
 * when the queue runs empty: a subclass calls stopSelf once its work is really done.
 */
public abstract class MyJobIntentService extends Service {
    private final Handler workHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts the service cls, if needed, and queues work for it. The job id is kept for
     * compatibility with the callers; all work for one class shares the one service.
     */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        Intent intent = new Intent(work);
        intent.setComponent(new ComponentName(context, cls));
        context.startService(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                onHandleWork(intent);
            }
        });
        return START_NOT_STICKY;
    }

    protected abstract void onHandleWork(Intent intent);

    /**
     * Called when the service goes away with its work possibly unfinished. Returns whether the
     * work should be started again; it is not, here.
     */
    public boolean onStopCurrentWork() {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Queued work that has not run yet is dropped with the service.
        workHandler.removeCallbacksAndMessages(null);
        onStopCurrentWork();
        super.onDestroy();
    }
}
