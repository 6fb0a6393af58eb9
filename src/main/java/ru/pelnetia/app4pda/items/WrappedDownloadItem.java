/*
 * Presents an AppFileItem as a PackageItem by forwarding its app name, label, package name and
 * version code to that delegate. Its own view type, layout and extra layout are 0. It reports
 * itself as not market-only, so isTrialable() returns true. The delegate goes into the parcel
 * after the base class data and is read back with AppFileItem's class loader.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class WrappedDownloadItem extends PackageItem {

    public static final Parcelable.Creator<WrappedDownloadItem> CREATOR = new Parcelable.Creator<WrappedDownloadItem>() {

        @Override
        public WrappedDownloadItem createFromParcel(Parcel parcel) {
            return createItem(parcel);
        }

        @Override
        public WrappedDownloadItem[] newArray(int i) {
            return createArray(i);
        }

        public WrappedDownloadItem[] createArray(int i) {
            return new WrappedDownloadItem[i];
        }

        public WrappedDownloadItem createItem(Parcel parcel) {
            return new WrappedDownloadItem(parcel);
        }
    };
    /**
     * Must be non-null for the forwarding methods to work.
     */
    private AppFileItem delegate;

    protected WrappedDownloadItem(Parcel parcel) {
        super(parcel);
        // Read in the same position that writeToParcel writes it, after the base data.
        delegate = parcel.readParcelable(AppFileItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(delegate, flags);
    }

    public WrappedDownloadItem(AppFileItem delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isTrialable() {
        return !isMarketOnly();
    }

    @Override
    public boolean isMarketOnly() {
        return false;
    }

    @Override
    public String getAppName() {
        return delegate.getAppName();
    }

    @Override
    public CharSequence getLabel() {
        return delegate.getLabel();
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public int getLayoutRes(Context context) {
        return 0;
    }

    @Override
    public int getExtraLayout(Context context) {
        return 0;
    }

    @Override
    public String getPackageName() {
        return delegate.getPackageName();
    }

    @Override
    public boolean hasPackageName() {
        return delegate.hasPackageName();
    }

    @Override
    public int getLatestVersion() {
        // The delegate's current version code is reported as the latest version.
        return delegate.getVersionCode();
    }
}
