package ru.pelnetia.app4pda.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.util.AbiUtils;
import ru.pelnetia.app4pda.util.AppUtils;

/**
 * The app's settings over the default SharedPreferences. Server parse rules are stored in the
 * same file under the "parse_rule_" prefix. Licence and role flags hold only what the server
 * last sent (see HttpHelper.requestJson); nothing here grants them.
 */
public class PrefHelper {
    private static final String PARSE_RULE_PREFIX = "parse_rule_";
    private static final String FORUM_URL = "http://4pda.ru/forum/index.php?";
    /**
     * Parse rules used until the server sends its own (WorkService stores them with
     * setParseRule). URLs are the forum's plain addresses; text rules change nothing; patterns
     * that need the forum's markup match nothing, so no field is filled from a wrong place.
     */
    private static final String[][] DEFAULT_PARSE_RULES = {
            {"forum_url_show_topic", FORUM_URL + "showtopic=%topic_id%"},
            {"forum_url_find_post", FORUM_URL + "showtopic=%topic_id%&view=findpost&p=%post_id%"},
            {"forum_url_get_new_post", FORUM_URL + "showtopic=%topic_id%&view=getnewpost"},
            {"forum_url_get_attach_files", FORUM_URL + "act=attach&code=showtopic&tid=%topic_id%"},
            {"forum_url_show_user", FORUM_URL + "showuser=%user_id%"},
            {"login_url", FORUM_URL + "act=login"},
            {"fav_url", FORUM_URL + "act=fav"},
            {"agent_4pda", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0; Trident/4.0)"},
            {"forum_date_format", "dd.MM.yyyy, HH:mm"},
            {"post_id_from_url", "[?&]p=(\\d+)"},
            {"post_id", "[?&]p=(\\d+)"},
            {"app_name_desc_extra", "<title>(.*?)</title>()()"},
            {"google_play_url", "https?://play\\.google\\.com/store/apps/details\\?id=([\\w.]+)"},
            {"apk_url", "href=\"([^\"]+?\\.apk)\"()()"},
            {"forum_begin_msg_body", "<body[^>]*>"},
            {"forum_end_msg_body", "</body>"},
    };
    /**
     * A pattern that never matches, for rules that read groups only after a match.
     */
    private static final String NO_MATCH_RULE = "(?!)";
    /**
     * Rules applied as text replacements, where an empty pattern and replacement leave the text
     * as it is, and rules read as plain values.
     */
    private static final List<String> EMPTY_RULES = Arrays.asList("cookies_4pda", "app_parse_rules",
            "app_parse_rules_pattern", "html_modify_pattern", "html_modify_replacement",
            "forum_spoiler_pattern", "forum_spoiler_replace", "app_desc_clean_rules", "app_desc_cut_rules",
            "app_desc_full_rules", "faq_url", "license_buy_url", "license_buy_rule_url", "digest_apps_url",
            "digest_games_url");
    /**
     * Highlight colours of ColorLayout, by index: error, running, stopped, then five list marks.
     */
    private static final int[] DEFAULT_COLORS = {0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF1E88E5,
            0xFF8E24AA, 0xFF00ACC1, 0xFFFDD835, 0xFF6D4C41};

    public static String externalDir;
    public static String appSignature;
    public static String signatureHash;
    public static String deviceInfo;
    public static String versionName;
    public static int versionCode;

    private static PrefHelper instance;
    private static boolean versionChanged;

    private final Context context;
    private final SharedPreferences prefs;
    private final List<PrefChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Held in a field: SharedPreferences keeps its change listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            for (PrefChangeListener listener : listeners) {
                listener.onSharedPreferenceChanged(key);
                LicenseChecker.notifyChanged(listener, key, PrefHelper.this);
            }
        }
    };

    private PrefHelper(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(changeListener);
        load();
    }

    public static synchronized PrefHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefHelper(context.getApplicationContext());
        }
        return instance;
    }

    public interface PrefChangeListener {
        void onSharedPreferenceChanged(String key);
    }

    public void addListener(PrefChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PrefChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fills the static values sent with every app-server request, and notes whether the app
     * version differs from the one seen at the previous start.
     */
    public void load() {
        externalDir = Environment.getExternalStorageDirectory().getPath();
        PackageHelper packageHelper = PackageHelper.getInstance(context);
        versionName = packageHelper.getVersionName(context.getPackageName());
        versionCode = packageHelper.getVersionCode(context.getPackageName());
        android.content.pm.Signature[] signatures = packageHelper.getSignatures(context.getPackageName());
        if (signatures != null && signatures.length > 0) {
            appSignature = signatures[0].toCharsString();
            signatureHash = packageHelper.getSignatureHash(signatures);
        }
        if (deviceInfo == null) {
            deviceInfo = prefs.getString("device_info", null);
            if (deviceInfo == null) {
                saveDeviceInfo();
            }
        }
        int lastVersion = prefs.getInt("last_version_code", 0);
        if (lastVersion != versionCode) {
            versionChanged = true;
            prefs.edit().putInt("last_version_code", versionCode).apply();
        }
    }

    /**
     * Describes the device for the app server as a JSON object.
     */
    public void saveDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("device", Build.DEVICE);
            info.put("sdk", Build.VERSION.SDK_INT);
            info.put("release", Build.VERSION.RELEASE);
            info.put("abi", TextUtils.join(",", getSupportedAbis()));
            info.put("density", metrics.densityDpi);
            info.put("width", metrics.widthPixels);
            info.put("height", metrics.heightPixels);
            info.put("locale", Locale.getDefault().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        deviceInfo = info.toString();
        prefs.edit().putString("device_info", deviceInfo).apply();
    }

    private static String[] getSupportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS;
        }
        return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
    }

    /**
     * The device's ABIs as AbiUtils flags.
     */
    public static int getCpuAbiFlags() {
        return AbiUtils.abiFlags(getSupportedAbis());
    }

    /**
     * Server 1 is the main server and 2 the reserve.
     */
    public static int toggleIndex(int serverId) {
        return serverId == 1 ? 2 : 1;
    }

    // generic access

    public boolean getBoolean(String key, boolean defValue) {
        try {
            return prefs.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return Boolean.parseBoolean(prefs.getString(key, String.valueOf(defValue)));
        }
    }

    public int getInt(String key, int defValue) {
        try {
            return prefs.getInt(key, defValue);
        } catch (ClassCastException e) {
            return AppUtils.parseIntOrDefault(prefs.getString(key, null), defValue);
        }
    }

    public long getLong(String key, long defValue) {
        try {
            return prefs.getLong(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public String getString(String key, String defValue) {
        try {
            return prefs.getString(key, defValue);
        } catch (ClassCastException e) {
            return String.valueOf(prefs.getAll().get(key));
        }
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void putString2(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, Boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void removePref(String key) {
        prefs.edit().remove(key).apply();
    }

    private int getIntString(String key, int defValue) {
        return AppUtils.parseIntOrDefault(getString(key, String.valueOf(defValue)), defValue);
    }

    // server parse rules

    public String getParseRule(String name) {
        String value = prefs.getString(PARSE_RULE_PREFIX + name, null);
        if (value != null) {
            return value;
        }
        for (String[] rule : DEFAULT_PARSE_RULES) {
            if (rule[0].equals(name)) {
                return rule[1];
            }
        }
        return EMPTY_RULES.contains(name) ? "" : NO_MATCH_RULE;
    }

    public void setParseRule(String name, String value) {
        prefs.edit().putString(PARSE_RULE_PREFIX + name, value).apply();
    }

    public Date getSettingsUpdateDate() {
        return new Date(getLong("settings_dt_upd", 0));
    }

    public void setSettingsUpdateDate(Date date) {
        putLong("settings_dt_upd", date != null ? date.getTime() : 0);
    }

    // servers

    /**
     * The reserve server is the one the "reserve_server" box stands for.
     */
    public int getMasterServerId() {
        return getBoolean("reserve_server", false) ? 2 : 1;
    }

    public void setMasterServerId(int serverId) {
        put("reserve_server", serverId == 2);
    }

    public boolean isTestServerAvailable() {
        return getBoolean("test_server_available", false);
    }

    public boolean isTestServerActive() {
        return isTestServerAvailable() && getBoolean("test_server", false);
    }

    // licence and roles, as the server sent them

    public boolean isFullVersion() {
        return getBoolean("full_version", false);
    }

    public void setFullVersion(boolean fullVersion) {
        put("full_version", fullVersion);
    }

    /**
     * The moderator role from the server's meta.
     */
    public boolean isFullVersionActive() {
        return getBoolean("moderator", false);
    }

    public void setFullVersionActive(boolean moderator) {
        put("moderator", moderator);
    }

    public boolean isAdmin() {
        return getBoolean("admin", false);
    }

    public boolean isLicensed() {
        return getBoolean("licensed", false);
    }

    public void setLicensed(boolean licensed) {
        put("licensed", licensed);
    }

    public String getLicenseKey() {
        return getString("license_key", null);
    }

    public void setLicenseEmail(String email) {
        putString2("license_email", email);
    }

    public String getDeviceKey() {
        return getString("device_id", null);
    }

    public void setDeviceId(String deviceId) {
        putString2("device_id", deviceId);
    }

    public void resetDeviceId() {
        removePref("device_id");
    }

    // forum account

    public String getCookies() {
        return getString("cookies", null);
    }

    public String getCookieString() {
        String cookies = getCookies();
        return cookies != null ? cookies : "";
    }

    public void setCookies(String cookies) {
        putString2("cookies", cookies);
    }

    public boolean isLoggedIn() {
        String cookies = getCookies();
        return cookies != null && cookies.contains("member_id=") && !cookies.contains("member_id=deleted");
    }

    /**
     * The forum member id from the session cookie, 0 without one.
     */
    public int getUserId() {
        Matcher matcher = Pattern.compile("member_id=(\\d+)").matcher(getCookieString());
        return matcher.find() ? AppUtils.parseIntOrZero(matcher.group(1)) : 0;
    }

    /**
     * 0: cookies taken from another forum app's file, 1: username and password.
     */
    public int getAuthUses() {
        return getInt("auth_uses", 1);
    }

    public void setAuthUses(int authUses) {
        putInt("auth_uses", authUses);
    }

    public String getAuthUsername() {
        return getString("auth_username", "");
    }

    public void setAuthUsername(String username) {
        putString2("auth_username", username);
    }

    public String getForumUser() {
        return getString("forum_user", "");
    }

    public String getUsername() {
        return getAuthUses() == 0 ? getForumUser() : getAuthUsername();
    }

    public String getCookiePath() {
        return getString("cookie_path", null);
    }

    /**
     * Takes the forum session from a cookie file saved by another forum app: the member_id and
     * pass_hash values, and a user name when the file holds one.
     */
    public boolean loadCookiesFromFile(String path) {
        try {
            File file = new File(path);
            byte[] data = new byte[(int) file.length()];
            FileInputStream stream = new FileInputStream(file);
            try {
                int read = 0;
                while (read < data.length) {
                    int count = stream.read(data, read, data.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
            } finally {
                stream.close();
            }
            String text = new String(data, "UTF-8");
            Matcher memberId = Pattern.compile("member_id\\W+(\\d+)").matcher(text);
            if (!memberId.find()) {
                return false;
            }
            StringBuilder cookies = new StringBuilder("member_id=").append(memberId.group(1)).append("; ");
            Matcher passHash = Pattern.compile("pass_hash\\W+(\\w+)").matcher(text);
            if (passHash.find()) {
                cookies.append("pass_hash=").append(passHash.group(1)).append("; ");
            }
            Matcher user = Pattern.compile("(?:user_?name|login)\\W+([^\"'<>;\\s]+)").matcher(text);
            prefs.edit().putString("forum_user", user.find() ? user.group(1) : "")
                    .putString("cookie_path", path)
                    .putString("cookies", cookies.toString())
                    .apply();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getAvatarUrl() {
        return getString("avatar_url", null);
    }

    public void setAvatarUrl(String url) {
        putString2("avatar_url", url);
    }

    // Google account and Play

    public String getGoogleAccountEmail() {
        return getString("google_account_email", null);
    }

    public void setGoogleAccountEmail(String email) {
        putString2("google_account_email", email);
    }

    /**
     * The stored account, or else the first Google account of the device, which is then stored.
     */
    public String loadGoogleAccountEmail() {
        String email = getGoogleAccountEmail();
        if (TextUtils.isEmpty(email)) {
            List<Account> accounts = getGoogleAccounts();
            if (accounts.size() > 0) {
                email = accounts.get(0).name;
                setGoogleAccountEmail(email);
            }
        }
        return email;
    }

    public List<Account> getGoogleAccounts() {
        List<Account> result = new ArrayList<>();
        try {
            result.addAll(Arrays.asList(AccountManager.get(context).getAccountsByType("com.google")));
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getGoogleAccountHash() {
        String email = getGoogleAccountEmail();
        return TextUtils.isEmpty(email) ? null : AppUtils.md5(email);
    }

    public boolean isGoogleAuthorized() {
        return !TextUtils.isEmpty(getGoogleAccountEmail());
    }

    public String getPlayStoreToken() {
        return getString("play_store_token", null);
    }

    public void setPlayStoreToken(String token) {
        putString2("play_store_token", token);
    }

    public boolean hasPlayStoreToken() {
        return !TextUtils.isEmpty(getPlayStoreToken());
    }

    public boolean isGooglePlayEnabled() {
        return getBoolean("google_play", false);
    }

    public boolean isGooglePlayShowUpdate() {
        return getBoolean("google_play_show_update", true);
    }

    public Intent getPlayStoreIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    // interface

    public int getThemeIndex() {
        return getIntString("ui_theme", 6);
    }

    /**
     * The style of the "ui_theme" setting, 1 to 6.
     */
    public int getThemeResId() {
        switch (getThemeIndex()) {
            case 1:
                return R.style.AppTheme_Light;
            case 2:
                return R.style.AppTheme_Dark;
            case 3:
                return R.style.AppTheme_LightDarkActionBar;
            case 4:
                return R.style.AppTheme_Black;
            case 5:
                return R.style.AppTheme_MaterialLight;
            default:
                return R.style.AppTheme_MaterialDark;
        }
    }

    public String getLanguage() {
        return getString("language", "default");
    }

    public int getTextSize() {
        return getIntString("ui_text_size", 1);
    }

    public int getUiLayout() {
        return getIntString("ui_layout", 0);
    }

    public int getListMode() {
        return getIntString("ui_list_mode", 0);
    }

    public boolean isAnimationEnabled() {
        return isFullVersion() && getBoolean("ui_animation", false);
    }

    public boolean isColorIcons() {
        return getBoolean("ui_color_icon", false);
    }

    public int getMarkColor() {
        return getIntString("ui_mark_color", 0);
    }

    public int getColor(int index) {
        return getInt("ui_color_" + index, DEFAULT_COLORS[index]);
    }

    public boolean isUseContextMenu() {
        return getBoolean("ui_use_context_menu", false);
    }

    /**
     * Added to list view types, so holders made with and without the more button never mix.
     */
    public int getContextMenuOffset() {
        return isUseContextMenu() ? 100 : 0;
    }

    public boolean isSearchButtonMain() {
        return getBoolean("search_button_main", true);
    }

    public SparseBooleanArray getActionbarButtons() {
        SparseBooleanArray states = new SparseBooleanArray();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith("actionbar_buttons_") && entry.getValue() instanceof Boolean) {
                states.put(AppUtils.parseIntOrZero(entry.getKey().substring("actionbar_buttons_".length())), (Boolean) entry.getValue());
            }
        }
        return states;
    }

    public boolean[] getButtonStates(SparseArray<CharSequence> menuItems) {
        SparseBooleanArray states = getActionbarButtons();
        boolean[] result = new boolean[menuItems.size()];
        for (int i = 0; i < menuItems.size(); i++) {
            result[i] = states.get(menuItems.keyAt(i));
        }
        return result;
    }

    public void setActionbarButton(int itemId, boolean visible) {
        put("actionbar_buttons_" + itemId, visible);
    }

    public int getDisplayFlags() {
        return getIntString("ui_display_flags", 0);
    }

    public boolean getSelectFilter() {
        return getBoolean("ui_select_filter", false);
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public int getSortMode() {
        return getInt("app_history_sorting", 0);
    }

    public void setSortMode(int mode) {
        putInt("app_history_sorting", mode);
    }

    public int getAppSorting() {
        return getInt("app_sorting", 0);
    }

    public void setAppSorting(int mode) {
        putInt("app_sorting", mode);
    }

    public int getDownloadsSorting() {
        return getInt("sorting_downloads", 0);
    }

    public void setDownloadsSorting(int mode) {
        putInt("sorting_downloads", mode);
    }

    // behaviour

    public boolean isExtendedLog() {
        return getBoolean("extended_log", false);
    }

    public boolean isCloseService() {
        return getBoolean("close_service", false);
    }

    public boolean isHideNotLaunchedApps() {
        return getBoolean("enable_hide_not_launched_apps", true) && getBoolean("hide_not_launched_apps", false);
    }

    public boolean isHideUpdatesMenuEnabled() {
        return getBoolean("hide_updates_menu", false);
    }

    public boolean isHomeBadger() {
        return getBoolean("home_badger", false);
    }

    public boolean isBackupEnabled() {
        return getBoolean("backup_enabled", false);
    }

    public boolean isInfoEnabled() {
        return getBoolean("moderator_info", false);
    }

    /**
     * Depth of version comparison, 0 for every part.
     */
    public int getVersionLevel() {
        return getIntString("version_level", 0);
    }

    public boolean isVersionChanged() {
        return versionChanged;
    }

    public boolean isVersionCodeCheck() {
        return getBoolean("version_code_check", true);
    }

    public boolean isForumNewPost() {
        return getBoolean("forum_new_post", false);
    }

    public boolean isForumCache() {
        return getBoolean("forum_cache", false);
    }

    /**
     * In megabytes.
     */
    public int getForumCacheSize() {
        return getIntString("forum_cache_size", 50);
    }

    public boolean isForumSpoilerByButton() {
        return getBoolean("forum_spoiler_by_button", false);
    }

    /**
     * Images are loaded on Wi-Fi and on mobile data only as the two settings allow.
     */
    public boolean isImageLoadingDisabled() {
        return NetworkUtils.isWifiConnected(context) ? !getBoolean("load_images_on_wifi", true) : !getBoolean("load_images_on_edge", true);
    }

    /**
     * The image cache size in bytes; the setting is in megabytes.
     */
    public int getImageCacheSize() {
        return getIntString("image_cache_size", 50) * 1024 * 1024;
    }

    // downloads

    /**
     * Always ends with a separator.
     */
    public String getDownloadPath() {
        String path = getString("download_path", Environment.getExternalStorageDirectory().toString() + "/download/4pda");
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    /**
     * "open", "ask" or "not_open".
     */
    public String getOpenDownloads() {
        return getString("open_downloads", "ask");
    }

    public void setOpenDownloads(String value) {
        putString2("open_downloads", value);
    }
}
