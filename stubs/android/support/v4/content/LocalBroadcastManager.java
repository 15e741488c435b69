// Stand-in for the support library's LocalBroadcastManager (support-v4): only the members that
// AudioCacheService calls. Each broadcast is delivered on the main thread to the registered
// receivers whose IntentFilter matches it.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final Context context;
    private final Handler mainHandler;
    private final Map<BroadcastReceiver,IntentFilter> receivers = new ConcurrentHashMap<BroadcastReceiver,IntentFilter>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // one instance for each application
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registering the same receiver again replaces its filter in this stub, while the support
        // library keeps every filter and delivers a broadcast when any of them matches.
        receivers.put(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    // the receivers are chosen now, and called later on the main thread
    public boolean sendBroadcast(final Intent intent) {
        final ArrayList<BroadcastReceiver> matching = new ArrayList<BroadcastReceiver>();
        for (Map.Entry<BroadcastReceiver,IntentFilter> entry : receivers.entrySet()) {
            if (entry.getValue().match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                matching.add(entry.getKey());
            }
        }
        if (matching.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : matching) {
                    receiver.onReceive(context, intent);
                }
            }
        });
        return true;
    }
}
