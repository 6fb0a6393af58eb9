package ru.pelnetia.app4pda.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import ru.pelnetia.app4pda.items.NamedDate;

/**
 * Binder callback of the main screen: the service's busy state and the server notices.
 */
public interface MainCallback extends IInterface {
    void onLoadingChanged(boolean isLoading) throws RemoteException;

    void onAppsLoaded(List<NamedDate> notices) throws RemoteException;

    public static abstract class Stub extends Binder implements MainCallback {
        private static final String DESCRIPTOR = "ru.pelnetia.app4pda.services.MainCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service runs in the app's process, so only the local object is handed back.
         */
        public static MainCallback asInterface(IBinder obj) {
            return obj != null ? (MainCallback) obj.queryLocalInterface(DESCRIPTOR) : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
