package ru.pelnetia.app4pda.backup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.pelnetia.app4pda.util.AbiUtils;
import ru.pelnetia.app4pda.util.AppUtils;

/**
 * Answers questions about installed packages and package archives through the PackageManager.
 */
public class PackageHelper {
    private static PackageHelper instance;
    private final Context context;
    private final PackageManager packageManager;

    private PackageHelper(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
    }

    public static synchronized PackageHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PackageHelper(context.getApplicationContext());
        }
        return instance;
    }

    private PackageInfo getInstalledInfo(String packageName, int flags) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            return packageManager.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isInstalled(String packageName) {
        return getInstalledInfo(packageName, 0) != null;
    }

    /**
     * Reads a package archive. Its application info points at the archive, so its label and
     * icon can be loaded. Null when the file is not a package.
     */
    public PackageInfo getPackageInfo(String apkPath, int flags) {
        PackageInfo info = packageManager.getPackageArchiveInfo(apkPath, flags);
        if (info != null && info.applicationInfo != null) {
            info.applicationInfo.sourceDir = apkPath;
            info.applicationInfo.publicSourceDir = apkPath;
        }
        return info;
    }

    public String getAppLabel(PackageInfo info, String apkPath) {
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        CharSequence label = info.applicationInfo.loadLabel(packageManager);
        return label != null ? label.toString() : info.packageName;
    }

    /**
     * MD5 of the first signing certificate, "" without one.
     */
    public String getSignatureHash(Signature[] signatures) {
        if (signatures == null || signatures.length == 0) {
            return "";
        }
        return AppUtils.md5(signatures[0].toByteArray());
    }

    public Signature[] getSignatures(String packageName) {
        PackageInfo info = getInstalledInfo(packageName, PackageManager.GET_SIGNATURES);
        return info != null ? info.signatures : null;
    }

    /**
     * 1 when the hash matches the installed signature, 0 when it differs, -1 when either is
     * unknown.
     */
    public int checkSignature(String signatureHash, Signature[] installed) {
        if (TextUtils.isEmpty(signatureHash) || installed == null || installed.length == 0) {
            return -1;
        }
        return signatureHash.equalsIgnoreCase(getSignatureHash(installed)) ? 1 : 0;
    }

    /**
     * True when the installed package is signed with the given signatures.
     */
    public boolean verifySignature(String packageName, Signature[] signatures) {
        Signature[] installed = getSignatures(packageName);
        return installed != null && signatures != null
                && getSignatureHash(installed).equals(getSignatureHash(signatures));
    }

    /**
     * An installed package's icon at the given density, or else a drawable of this app named so.
     */
    public Drawable getDrawable(String name, int densityDpi) {
        PackageInfo info = getInstalledInfo(name, 0);
        if (info != null && info.applicationInfo != null) {
            Drawable icon = loadIcon(info.applicationInfo, densityDpi);
            if (icon != null) {
                return icon;
            }
        }
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id != 0) {
            return getDrawableForDensity(context.getResources(), id, densityDpi);
        }
        return null;
    }

    public Bitmap getIcon(PackageInfo info, int densityDpi) {
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        Drawable icon = loadIcon(info.applicationInfo, densityDpi);
        if (icon == null) {
            return null;
        }
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        int width = Math.max(icon.getIntrinsicWidth(), 1);
        int height = Math.max(icon.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }

    private Drawable loadIcon(ApplicationInfo appInfo, int densityDpi) {
        try {
            if (appInfo.icon != 0 && densityDpi > 0) {
                Resources resources = packageManager.getResourcesForApplication(appInfo);
                Drawable drawable = getDrawableForDensity(resources, appInfo.icon, densityDpi);
                if (drawable != null) {
                    return drawable;
                }
            }
            return appInfo.loadIcon(packageManager);
        } catch (Exception e) {
            return null;
        }
    }

    private Drawable getDrawableForDensity(Resources resources, int id, int densityDpi) {
        try {
            if (densityDpi > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return resources.getDrawableForDensity(id, densityDpi);
            }
            return resources.getDrawable(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Names of the installed packages shown in the lists.
     */
    public List<String> getInstalledPackages(boolean hideNotLaunched) {
        List<String> result = new ArrayList<>();
        for (PackageInfo info : packageManager.getInstalledPackages(0)) {
            if (isVisibleApp(info.packageName, hideNotLaunched)) {
                result.add(info.packageName);
            }
        }
        return result;
    }

    /**
     * With hideNotLaunched, only packages that can be launched are shown.
     */
    public boolean isVisibleApp(String packageName, boolean hideNotLaunched) {
        return !hideNotLaunched || packageManager.getLaunchIntentForPackage(packageName) != null;
    }

    public boolean isSystemApp(String packageName) {
        PackageInfo info = getInstalledInfo(packageName, 0);
        return info != null && info.applicationInfo != null
                && (info.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    public String getVersionName(String packageName) {
        PackageInfo info = getInstalledInfo(packageName, 0);
        return info != null ? info.versionName : null;
    }

    /**
     * 0 when the package is not installed.
     */
    public int getVersionCode(String packageName) {
        PackageInfo info = getInstalledInfo(packageName, 0);
        return info != null ? info.versionCode : 0;
    }

    /**
     * The time of the last install or update.
     */
    public Date getInstallDate(String packageName) {
        PackageInfo info = getInstalledInfo(packageName, 0);
        return info != null ? new Date(info.lastUpdateTime) : null;
    }

    public String getLabel(String packageName) {
        PackageInfo info = getInstalledInfo(packageName, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        return info.applicationInfo.loadLabel(packageManager).toString();
    }

    public int getMinSdk(String packageName) {
        PackageInfo info = getInstalledInfo(packageName, 0);
        if (info == null || info.applicationInfo == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return info.applicationInfo.minSdkVersion;
        }
        return PackageRequirements.getMinSdk(info.applicationInfo.sourceDir);
    }

    /**
     * The ABI flags (AbiUtils) of the installed package's native code, -1 when not installed.
     */
    public int getArchFlags(String packageName) {
        PackageInfo info = getInstalledInfo(packageName, 0);
        if (info == null || info.applicationInfo == null) {
            return -1;
        }
        return AbiUtils.getApkAbiFlags(info.applicationInfo.sourceDir);
    }

    public String getInstallerName(String packageName) {
        try {
            String installer = packageManager.getInstallerPackageName(packageName);
            return installer != null ? installer : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
