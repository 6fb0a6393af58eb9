package ru.pelnetia.app4pda.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder callback of the drawer menu: the count of apps for one flag.
 */
public interface MenuCallback extends IInterface {
    void onMenuAction(int flag, int count) throws RemoteException;

    public static abstract class Stub extends Binder implements MenuCallback {
        private static final String DESCRIPTOR = "ru.pelnetia.app4pda.services.MenuCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service runs in the app's process, so only the local object is handed back.
         */
        public static MenuCallback asInterface(IBinder obj) {
            return obj != null ? (MenuCallback) obj.queryLocalInterface(DESCRIPTOR) : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
