/*
 * Declares the calls that clients make on the work service and provides Stub, the base class for
 * the binder that implements them. Stub registers itself under its descriptor when it is
 * constructed. A client that gets that same binder back can therefore recover the implementation
 * through asInterface, with no marshalling.
 */
package ru.pelnetia.app4pda.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import ru.pelnetia.app4pda.items.AppInfo2;
import ru.pelnetia.app4pda.items.IForumInfo;

/**
 * Binder interface of WorkService, the service that keeps the list of installed apps.
 */
public interface IWorkService extends IInterface {
    List<String> fetchInstalls(int flag) throws RemoteException;

    List<AppInfo2> getPages(int flag, int flagNot) throws RemoteException;

    AppInfo2 findPage(String key) throws RemoteException;

    boolean isEnabled(String packageName, boolean favorite) throws RemoteException;

    /**
     * registerCallback and registerResultCallback are each overloaded by parameter type, so the
     * compile-time type of the argument picks the method, and a null argument needs a cast.
     */
    boolean registerCallback(MainCallback listener) throws RemoteException;

    void setAppFlag(String packageName, boolean flag, int mask) throws RemoteException;

    void setEnabled(String packageName, boolean enabled) throws RemoteException;

    void setNotify(String packageName, boolean notify) throws RemoteException;

    void changeHiddenUpdates(String packageName, int hiddenUpdates) throws RemoteException;

    void addListener(String packageName, IForumInfo info, int version) throws RemoteException;

    void registerResultCallback(AppInfo2 app) throws RemoteException;

    void registerCallback(AppChangeCallback callback) throws RemoteException;

    void setFlags(boolean state, boolean force) throws RemoteException;

    void registerResultCallback(MenuCallback callback) throws RemoteException;

    void refresh() throws RemoteException;

    void unregisterCallback() throws RemoteException;

    void schedule(int topicId, String version, long uploadDate, long postUpdate) throws RemoteException;

    void skip(String packageName) throws RemoteException;

    void linkApps(String packages) throws RemoteException;

    void reset() throws RemoteException;

    void clearTask(String packageName) throws RemoteException;

    void cancelTask(String packageName) throws RemoteException;

    void setActive(boolean force) throws RemoteException;

    boolean registerAppCallback(int flag, AdapterListener observer) throws RemoteException;

    void stop() throws RemoteException;

    void unregisterAppCallback(int flag, AdapterListener observer) throws RemoteException;

    int getAppCount(int flag) throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    void clear() throws RemoteException;

    void retry(String packageName) throws RemoteException;

    void clearCache() throws RemoteException;

    void shutdown() throws RemoteException;

    public static abstract class Stub extends Binder implements IWorkService {
        /**
         * attachInterface and queryLocalInterface must use this same string, or asInterface finds
         * nothing.
         */
        private static final String DESCRIPTOR = "ru.pelnetia.app4pda.services.IWorkService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * WorkService runs in the app's process, so the binder it returns from onBind is this
         * object itself and is handed back as is.
         */
        public static IWorkService asInterface(IBinder obj) {
            // queryLocalInterface yields null for a binder from another process or one registered
            // under a different descriptor, so callers must handle a null result as well as a null
            // binder.
            return obj != null ? (IWorkService) obj.queryLocalInterface(DESCRIPTOR) : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, which is what lets asInterface hand back the very same
            // object.
            return this;
        }
    }
}
