package ru.pelnetia.app4pda.backup;

/**
 * The full version is what the app server last reported (meta "licensed", stored by
 * HttpHelper.requestJson as the "full_version" preference); nothing here grants it. Settings
 * listeners that are also FullVersionListeners hear of each change.
 */
public class LicenseChecker {

    public interface FullVersionListener {
        void onFullVersionChanged(boolean fullVersion);
    }

    static void notifyChanged(PrefHelper.PrefChangeListener listener, String key, PrefHelper settings) {
        if ("full_version".equals(key) && listener instanceof FullVersionListener) {
            ((FullVersionListener) listener).onFullVersionChanged(settings.isFullVersion());
        }
    }
}
