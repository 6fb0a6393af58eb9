package ru.pelnetia.app4pda.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import ru.pelnetia.app4pda.items.AppInfo2;

/**
 * Binder callback of one app list (one flag): the whole list, single app updates, the update
 * count badge and the busy state.
 */
public interface AdapterListener extends IInterface {
    int getListFlags() throws RemoteException;

    void updateList(List<AppInfo2> apps) throws RemoteException;

    void setLoading(boolean loading) throws RemoteException;

    void notifyChanged() throws RemoteException;

    void updateApp(AppInfo2 app) throws RemoteException;

    void updateCount(int count) throws RemoteException;

    public static abstract class Stub extends Binder implements AdapterListener {
        private static final String DESCRIPTOR = "ru.pelnetia.app4pda.services.AdapterListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service runs in the app's process, so only the local object is handed back.
         */
        public static AdapterListener asInterface(IBinder obj) {
            return obj != null ? (AdapterListener) obj.queryLocalInterface(DESCRIPTOR) : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * The list fragment's side: each service call is handed on under the name the list uses.
     * updateApp calls are collected until notifyChanged commits them.
     */
    public static abstract class WorkServiceCallback extends Stub {
        public abstract int getExcludeTypes();

        public abstract void onPageBadgeChanged(int count);

        public abstract void onAppListUpdated(List<AppInfo2> apps);

        public abstract void onUpdatesStarted();

        public abstract void onAppInfoUpdated(AppInfo2 app);

        public abstract void onRefreshingChanged(boolean isRefreshing);

        public abstract void onUpdatesCommitted();

        @Override
        public int getListFlags() {
            return getExcludeTypes();
        }

        @Override
        public void updateList(List<AppInfo2> apps) {
            onAppListUpdated(apps);
        }

        @Override
        public void setLoading(boolean loading) {
            onRefreshingChanged(loading);
        }

        @Override
        public void notifyChanged() {
            onUpdatesCommitted();
        }

        @Override
        public void updateApp(AppInfo2 app) {
            onAppInfoUpdated(app);
        }

        @Override
        public void updateCount(int count) {
            onPageBadgeChanged(count);
        }
    }
}
