/*
 * Gathers facts about this device and its build for requests to the store's servers. setContext
 * must come first, since the base address, the version numbers and the device configuration read
 * through the context or the StoreVersions made there. setLocale supplies the locale for the
 * check-in. getCheckinRequest nests the build facts in a check-in record and that in the request,
 * adding the device configuration, which is built once and then reused.
 */
package ru.pelnetia.app4pda.auth;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.app.net.http.AndroidBuildProto;
import com.app.net.http.AndroidCheckinProto;
import com.app.net.http.AndroidCheckinRequest;
import com.app.net.http.DeviceConfigurationProto;

import java.util.Arrays;
import java.util.TimeZone;

import ru.pelnetia.app4pda.backup.PrefHelper;

/**
 * Describes this device to the store client: the base address of the store, the user agent, the
 * check-in request and the device configuration.
 */
public class ClientInfo {
    /**
     * Preference holding the base address of the store's auth, checkin and fdfe calls.
     */
    public static final String PREF_BASE_URL = "google_play_api_url";
    private static final String DEFAULT_BASE_URL = "https://android.clients.google.com";

    /**
     * Null until setContext; getBaseUrl, the version getters, getUserAgent, getCheckinRequest and
     * getDeviceConfiguration all need it or the StoreVersions made there.
     */
    private Context context;
    private String locale;
    private StoreVersions storeVersions;
    /**
     * Cached result of getDeviceConfiguration, read and written under this object's lock.
     */
    private DeviceConfigurationProto deviceConfiguration;

    public ClientInfo() {
    }

    public void setContext(Context context) {
        this.context = context;
        this.storeVersions = new StoreVersions(context);
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getBaseUrl() {
        // The stored value wins over the default; the default applies as given only when the key
        // is missing.
        String url = PrefHelper.getInstance(context).getString(PREF_BASE_URL, DEFAULT_BASE_URL);
        // Blank or null values also fall back to the default; other values are trimmed.
        url = url == null || url.trim().length() == 0 ? DEFAULT_BASE_URL : url.trim();
        // Drops one trailing slash so callers can append paths that begin with a slash; a value
        // ending in two slashes keeps one.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public int getPlayServicesVersion() {
        return storeVersions.getGmsVersion(true);
    }

    /**
     * Version name and code come from StoreVersions and the rest from the running build, set into
     * fixed text.
     */
    public String getUserAgent() {
        return "Android-Finsky/" + storeVersions.getVendingVersionName(true)
                + " (api=3,versionCode=" + storeVersions.getVendingVersion(true)
                + ",sdk=" + Build.VERSION.SDK_INT
                + ",device=" + Build.DEVICE
                + ",hardware=" + Build.HARDWARE
                + ",product=" + Build.PRODUCT + ")";
    }

    public AndroidCheckinRequest getCheckinRequest() {
        // May be null on devices without telephony; both operators are then sent as empty strings.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Build.TIME is in milliseconds and is sent in seconds: 1500000000123 becomes 1500000000.
        AndroidBuildProto build = AndroidBuildProto.newBuilder()
                .setId(text(Build.FINGERPRINT))
                .setProduct(text(Build.HARDWARE))
                .setCarrier(text(Build.BRAND))
                .setBootloader(text(Build.BOOTLOADER))
                .setClient("android-google")
                .setTimestamp(Build.TIME / 1000)
                .setGoogleServices(storeVersions.getGmsVersion(true))
                .setDevice(text(Build.DEVICE))
                .setSdkVersion(Build.VERSION.SDK_INT)
                .setModel(text(Build.MODEL))
                .setManufacturer(text(Build.MANUFACTURER))
                .setBuildProduct(text(Build.PRODUCT))
                .setOtaInstalled(false)
                .build();
        // No earlier check-in is claimed (time 0), and roaming is always reported as off.
        AndroidCheckinProto checkin = AndroidCheckinProto.newBuilder()
                .setBuild(build)
                .setLastCheckinMsec(0)
                .setCellOperator(telephony != null ? text(telephony.getNetworkOperator()) : "")
                .setSimOperator(telephony != null ? text(telephony.getSimOperator()) : "")
                .setRoaming("mobile-notroaming")
                .build();
        // Calls getDeviceConfiguration, so the first check-in pays for building the configuration.
        return AndroidCheckinRequest.newBuilder()
                .setCheckin(checkin)
                .setLocale(text(locale))
                .setTimeZone(TimeZone.getDefault().getID())
                .setVersion(3)
                .setDeviceConfiguration(getDeviceConfiguration())
                .setFragment(0)
                .build();
    }

    /**
     * Built once, on first use: reading the GL extensions creates GL contexts.
     */
    public synchronized DeviceConfigurationProto getDeviceConfiguration() {
        if (deviceConfiguration == null) {
            Configuration config = context.getResources().getConfiguration();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            PackageManager pm = context.getPackageManager();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the size bits of screenLayout are kept; a hard keyboard means a QWERTY
            // keyboard, and five-way navigation means a D-pad or a trackball.
            DeviceConfigurationProto.DeviceConfigurationProtoBuilder builder = DeviceConfigurationProto.newBuilder()
                    .setTouchScreen(config.touchscreen)
                    .setKeyboard(config.keyboard)
                    .setNavigation(config.navigation)
                    .setScreenLayout(config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    .setHasHardKeyboard(config.keyboard == Configuration.KEYBOARD_QWERTY)
                    .setHasFiveWayNavigation(config.navigation == Configuration.NAVIGATION_DPAD || config.navigation == Configuration.NAVIGATION_TRACKBALL)
                    .setScreenDensity(metrics.densityDpi)
                    .setGlEsVersion(activityManager.getDeviceConfigurationInfo().reqGlEsVersion)
                    .setScreenWidth(metrics.widthPixels)
                    .setScreenHeight(metrics.heightPixels)
                    .addAllSystemSupportedLocale(Arrays.asList(context.getAssets().getLocales()))
                    .addAllGlExtension(GlExtensionsReader.getGlExtensions());
            // Either system array may be null, so both are checked before use.
            String[] libraries = pm.getSystemSharedLibraryNames();
            if (libraries != null) {
                builder.addAllSystemSharedLibrary(Arrays.asList(libraries));
            }
            FeatureInfo[] features = pm.getSystemAvailableFeatures();
            if (features != null) {
                for (FeatureInfo feature : features) {
                    // An entry with no name stands for the required OpenGL ES version, which is
                    // already sent through setGlEsVersion.
                    if (feature.name != null) {
                        builder.addSystemAvailableFeature(feature.name);
                    }
                }
            }
            // From Lollipop on the full list of supported ABIs is sent; older releases give at
            // most two, the second only when it is non-empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.addAllNativePlatform(Arrays.asList(Build.SUPPORTED_ABIS));
            } else {
                //noinspection deprecation
                builder.addNativePlatform(Build.CPU_ABI);
                //noinspection deprecation
                if (Build.CPU_ABI2 != null && Build.CPU_ABI2.length() > 0) {
                    //noinspection deprecation
                    builder.addNativePlatform(Build.CPU_ABI2);
                }
            }
            // Stored so later calls return the same object without querying the system again.
            deviceConfiguration = builder.build();
        }
        return deviceConfiguration;
    }

    private static String text(String value) {
        // Keeps nulls out of the builders' string fields by sending an empty string instead.
        return value != null ? value : "";
    }
}
