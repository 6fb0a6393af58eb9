package ru.pelnetia.app4pda.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ru.pelnetia.app4pda.items.AppInfo2;

/**
 * Binder callback told when the package data of an installed app changed.
 */
public interface AppChangeCallback extends IInterface {
    void onAppChanged(AppInfo2 app) throws RemoteException;

    public static abstract class Stub extends Binder implements AppChangeCallback {
        private static final String DESCRIPTOR = "ru.pelnetia.app4pda.services.AppChangeCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service runs in the app's process, so only the local object is handed back.
         */
        public static AppChangeCallback asInterface(IBinder obj) {
            return obj != null ? (AppChangeCallback) obj.queryLocalInterface(DESCRIPTOR) : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
