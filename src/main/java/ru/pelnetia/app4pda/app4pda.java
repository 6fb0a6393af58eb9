/*
 * Runs the process-wide link to WorkService and the update websocket. initServices binds the
 * service and opens the socket. When the binding arrives, the service interface is stored and each
 * registered listener is told. stopServices closes the socket before unbinding and stopping the
 * service. Socket failures schedule a reconnect on the main thread with a growing delay, which
 * onSocketAlive resets, and the four service getters all return the same bound interface.
 */
package ru.pelnetia.app4pda;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.services.IWorkService;
import ru.pelnetia.app4pda.services.WorkService;

/**
 * The application: binds WorkService for all screens, tells the registered listeners when it is
 * connected, and keeps the websocket that pushes app updates.
 */
public class app4pda extends Application {

    /**
     * addCallback keeps null and duplicates out; listeners are told in the order they were added.
     */
    private final List<ActivityMenuCallback> callbacks = new ArrayList<>();
    /**
     * Reconnects run on the main thread, whichever thread reports the failure.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Null until connected, and null again after a disconnection or stopWorkService.
     */
    private IWorkService workService;
    /**
     * Result of the last bindService call; false lets bindWorkService try again.
     */
    private boolean bound;
    private DownloadsProvider downloadsProvider;

    private OkHttpClient socketClient;
    private WebSocket webSocket;
    private UpdateSocketListener socketListener;
    /**
     * Wait before the next reconnect, in milliseconds, starting at 5 seconds.
     */
    private long reconnectDelay = 5000L;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Listeners added after this point are not told until the next connection.
            workService = IWorkService.Stub.asInterface(service);
            // A copy is walked, because a listener may remove itself while it is told.
            for (ActivityMenuCallback callback : new ArrayList<>(callbacks)) {
                callback.onWorkServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process is lost, not on unbind; the binding itself stays, so
            // bound is left true.
            workService = null;
        }
    };

    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            // A null socket means stopSocket has run or no socket is open, so the reconnect is
            // dropped.
            if (webSocket != null) {
                // Cleared first because startSocket opens nothing while a socket is set.
                webSocket = null;
                startSocket();
                if (webSocket != null) {
                    // Skipped when the blocked setting kept startSocket from opening a socket.
                    socketListener.onReconnected(webSocket);
                }
            }
        }
    };

    /**
     * The directory of the app's own files, ending with a separator.
     */
    public static String getAppFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    public void initServices() {
        bindWorkService();
        startSocket();
    }

    public void stopServices() {
        stopSocket();
        stopWorkService();
    }

    public IWorkService getWorkService() {
        return workService;
    }

    public IWorkService getLinkService() {
        return workService;
    }

    public IWorkService getRemoteService() {
        return workService;
    }

    public IWorkService getUpdateService() {
        return workService;
    }

    public void bindWorkService() {
        if (!bound) {
            // If binding fails, bound stays false and the next call tries again.
            bound = bindService(new Intent(this, WorkService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void startWorkService() {
        // Started as well as bound, so the service keeps running after an unbind until
        // stopWorkService.
        startService(new Intent(this, WorkService.class));
        bindWorkService();
    }

    public void stopWorkService() {
        if (bound) {
            // onServiceDisconnected is not called on unbind, so workService is cleared by hand
            // below.
            unbindService(connection);
            bound = false;
        }
        workService = null;
        stopService(new Intent(this, WorkService.class));
    }

    public void addCallback(ActivityMenuCallback callback) {
        // Adding the same listener twice has no effect, so it is told once per connection.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(ActivityMenuCallback callback) {
        callbacks.remove(callback);
    }

    public void addServiceCallback(ActivityMenuCallback callback) {
        addCallback(callback);
    }

    public void removeServiceCallback(ActivityMenuCallback callback) {
        removeCallback(callback);
    }

    public void registerListener(ActivityMenuCallback callback) {
        addCallback(callback);
    }

    public void unregisterListener(ActivityMenuCallback callback) {
        removeCallback(callback);
    }

    public void setDownloadsProvider(DownloadsProvider provider) {
        downloadsProvider = provider;
    }

    public DownloadsProvider getDownloadsProvider() {
        return downloadsProvider;
    }

    /**
     * Opens the update socket unless it is open or the server has blocked it. The address is the
     * "websocket_url" setting.
     */
    private void startSocket() {
        PrefHelper settings = PrefHelper.getInstance(this);
        // Does nothing while a socket is set, so a second call does not open another connection.
        if (webSocket == null && !settings.getBoolean("websocket_blocked", false)) {
            if (socketClient == null) {
                // One client is made and reused for every reconnect.
                socketClient = new OkHttpClient();
            }
            String url = settings.getString("websocket_url", "wss://srv1.app-server.example/app4pda.v3/ws");
            Log.d("app4pda", "Connect socket: " + url);
            // A new listener for each socket; the reconnect runnable tells this one about the new
            // socket.
            socketListener = new UpdateSocketListener(this);
            webSocket = socketClient.newWebSocket(new Request.Builder().url(url).build(), socketListener);
        }
    }

    private void stopSocket() {
        // Cancels any waiting reconnect before closing, so a closed socket is not reopened.
        handler.removeCallbacks(reconnect);
        if (webSocket != null) {
            WebSocket socket = webSocket;
            // Cleared before close so the reconnect runnable and startSocket treat the socket as
            // gone.
            webSocket = null;
            // Code 1000 is the normal-closure status.
            socket.close(1000, null);
        }
    }

    public void onSocketAlive() {
        reconnectDelay = 5000L;
    }

    /**
     * The socket is opened again after a delay that doubles with each failure in a row, up to
     * five minutes.
     */
    public void onSocketFailure() {
        // Replaces any reconnect already waiting, so repeated failures leave only one scheduled.
        handler.removeCallbacks(reconnect);
        handler.postDelayed(reconnect, reconnectDelay);
        // Delays run 5, 10, 20, 40, 80 and 160 seconds, then stay at 300 until onSocketAlive
        // resets them.
        reconnectDelay = Math.min(reconnectDelay * 2, 300000L);
    }
}
