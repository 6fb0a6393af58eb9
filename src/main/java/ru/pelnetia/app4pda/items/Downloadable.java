package ru.pelnetia.app4pda.items;

import android.content.Context;

public interface Downloadable extends PackageOwner, Labeled {

    public abstract String getAppName();

    public abstract CharSequence getDescription(Context context);

    public abstract String getSize();

    /**
     * In DownloadFileItem this compares status with the public signatureStatus, which starts at -1.
     */
    public abstract boolean hasSignatureStatus(int status);

    public abstract String getVersionName();

    public abstract String getDownloadCount();

    public abstract int getMinSdk();

    public abstract int getFlags();
}
