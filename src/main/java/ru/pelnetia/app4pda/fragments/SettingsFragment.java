/*
 * Builds the app's settings screen from one preference XML resource and wires summaries, enabled
 * states, listeners and dialogs to the stored settings, all in onCreate. A key passed through
 * newInstance reaches setArguments, which stores it in screenKey before onCreate runs, so the
 * fragment can show a nested sub-screen instead of the root. Most handlers read and write through
 * the inherited mSettings object, and small helpers such as setPreferenceEnabled, setSummaryIf and
 * addRestartNotice look up a preference by key and do nothing when it is absent. Picking a
 * notification sound round-trips through the system ringtone picker using request code 25685.
 * Sending a log captures logcat on a background thread and then hands the file to an email chooser
 * on the UI thread.
 */
package ru.pelnetia.app4pda.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.support.v4.internal.view.SupportMenu;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.internal.view.SupportMenuInflater;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.velleno.materialcolorpicker.ColorPickerPreference;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.dialog.FileSelectDialog;
import ru.pelnetia.app4pda.dialog.MenuItemsDialog;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.dialog.PostViewDialog;
import ru.pelnetia.app4pda.backup.CacheDatabase;
import ru.pelnetia.app4pda.backup.PackageHelper;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.icon.ImageFetcher;
import ru.pelnetia.app4pda.util.AppUtils;

/**
 * Each instance shows either the root screen or one nested PreferenceScreen, chosen by the
 * "screen" argument, and keeps the captions that the host reads back through getTitle and
 * getSubtitle.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Holds the shared cache database instance. It is set in onCreate, and the clear-cache dialog
     * reads it again later, so the dialog works on the same instance whose size was shown.
     */
    private CacheDatabase cache;

    /**
     * Holds the key of the nested screen to show. It is copied out of the arguments in
     * setArguments and stays null when no "screen" argument was given.
     */
    private String screenKey;

    /**
     * Holds the current download folder. The folder picker opens at this path, and the picker's
     * callback replaces it, so a second opening starts where the last choice ended.
     */
    private File downloadDir;

    /**
     * title is always the root screen's title; subtitle is set only when a sub-screen was found,
     * and stays null otherwise.
     */
    private String title, subtitle;

    /**
     * Maps a stored ListPreference value to its display entry by matching against the entry values
     * at the same index. When nothing matches, valIndex stays 0, so an unknown value shows the
     * first entry rather than failing.
     */
    private String findEntry(ListPreference item, String value) {
        int valIndex = 0;
        for(int i = 0; i < item.getEntryValues().length; i++) {
            if(value.equals(item.getEntryValues()[i])) {
                valIndex = i;
                break;
            }
        }

        // Entries and entry values are parallel arrays. For example, with values {"5","6"} and
        // entries {"A","B"}, the value "6" gives index 1 and returns "B".
        return (String) item.getEntries()[valIndex];
    }

    /**
     * Wraps the screen key in a Bundle under "screen"; setArguments, overridden below, pulls it
     * back out into screenKey.
     */
    public static SettingsFragment newInstance(String screen) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString("screen", screen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getLocalTag() {
        return "SettingsFragment";
    }

    @Override
    public CharSequence getSubtitle() {
        return subtitle;
    }

    /**
     * Resolves a theme attribute and returns its data only when it resolved to a color integer;
     * any other type, such as a reference or a dimension, yields 0.
     */
    @Override
    public int getThemedColor(int res) {
        TypedValue typedvalueattr = new TypedValue();
        getActivity().getTheme().resolveAttribute(res, typedvalueattr, true);
        // The type range check keeps non-color data, such as a resource id, from being returned as
        // if it were a color.
        if(typedvalueattr.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
                typedvalueattr.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return typedvalueattr.data;
        } else {
            return 0;
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Receives the ringtone picker's result started from onPreferenceTreeClick. The request code
     * must match the 25685 used there, or the result falls through to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branch runs only when the picked-URI extra is present. A result without that extra
        // leaves the stored sound unchanged.
        if (requestCode == 25685 && data != null && data.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            if (uri != null) {
                mSettings.putString2("notify_sound", uri.toString());
            } else {
                // A null picked URI is the picker's way of reporting the silent choice, so it is
                // stored as an empty string. onPreferenceTreeClick treats "" as silent and null as
                // never set.
                mSettings.putString2("notify_sound", "");
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up everything the screen needs in one pass. The XML must be loaded first, because every
     * findPreference call after it depends on that tree, and the root title is captured before a
     * sub-screen can replace it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later lookup searches this inflated tree. Once setPreferenceScreen swaps in a
        // sub-screen, lookups only find keys inside that sub-screen, and keys outside it are
        // silently skipped.
        addPreferencesFromResource(R.xml.settings);
        setHasOptionsMenu(true);

        // save title
        title = getPreferenceScreen().getTitle().toString();
        // When the key is unknown, the root screen stays in place and subtitle stays null.
        if (screenKey != null) {
            // add subscreen
            PreferenceScreen screen = (PreferenceScreen) findPreference(screenKey);
            if (screen != null) {
                setPreferenceScreen(screen);
                subtitle = screen.getTitle().toString();
            }
        }

        // helpers
        final PackageHelper packageHelper = PackageHelper.getInstance(getSupportActivity().getApplicationContext());
        cache = CacheDatabase.getInstance(getSupportActivity().getApplicationContext());

        // These preferences only show a restart toast and accept the change. ui_theme gets its own
        // listener further down, which replaces this one, since a preference holds a single change
        // listener.
        addRestartNotice("ui_theme", getString(R.string.settings_need_restart));
        addRestartNotice("ui_text_size", getString(R.string.settings_need_restart));
        addRestartNotice("ui_menu", getString(R.string.settings_need_restart));
        addRestartNotice("extended_log", getString(R.string.settings_need_restart));

        // language
        Preference language = findPreference("language");
        if (language != null) {
            // The summary is set from the stored language value so it matches the current choice
            // before the user touches it. The listener then refreshes it from newValue, because
            // the stored value has not changed yet when the listener runs.
            language.setSummary(findEntry((ListPreference) language, mSettings.getLanguage()));
            language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    showToast(getString(R.string.settings_need_restart));
                    preference.setSummary(findEntry((ListPreference) preference, (String) newValue));
                    return true;
                }
            });
        }

        // ui_theme
        Preference uiTheme = findPreference("ui_theme");
        // The default "6" is used when no theme is stored. The parsed number drives the summary
        // and the enabled state of the three color preferences below.
        final int uiThemeVersion = AppUtils.parseIntOrZero(mSettings.getString("ui_theme", "6"));
        if (uiTheme != null) {
            uiTheme.setSummary(findEntry((ListPreference) uiTheme, String.valueOf(uiThemeVersion)));
            uiTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final int val = AppUtils.parseIntOrZero((String) newValue);

                    showToast(getString(R.string.settings_need_restart));
                    preference.setSummary(findEntry((ListPreference) preference, (String) newValue));

                    // Only theme values 5 and 6 enable the three color preferences. Any other
                    // value disables them and swaps their summaries to the warning text; for
                    // example, choosing "3" disables ui_theme_color and shows the warning.
                    setPreferenceEnabled("ui_theme_color", val == 6 || val == 5);
                    setSummaryIf("ui_theme_color", R.string.settings_ui_theme_color_warning,
                            val != 6 && val != 5);
                    setSummaryIf("ui_theme_color", R.string.settings_ui_theme_color_ext,
                            val == 6 || val == 5);

                    setPreferenceEnabled("ui_set_color_status_bar", val == 6 || val == 5);
                    setSummaryIf("ui_set_color_status_bar", R.string.settings_ui_theme_color_warning,
                            val != 6 && val != 5);
                    setSummaryIf("ui_set_color_status_bar", R.string.settings_ui_set_color_system_bar_ext,
                            val == 6 || val == 5);

                    setPreferenceEnabled("ui_set_color_system_bar", val == 6 || val == 5);
                    setSummaryIf("ui_set_color_system_bar", R.string.settings_ui_theme_color_warning,
                            val != 6 && val != 5);
                    setSummaryIf("ui_set_color_system_bar", R.string.settings_ui_set_color_system_bar_ext,
                            val == 6 || val == 5);
                    return true;
                }
            });
        }

        Preference uiThemeColor = findPreference("ui_theme_color");
        if (uiThemeColor != null) {
            // Uses the current theme's action bar color as the picker's default. It is 0 if that
            // attribute does not resolve to a color.
            uiThemeColor.setDefaultValue(getThemedColor(R.attr.actionBarColor));
        }

        // Hide buy key in full version
        Preference buyKey = findPreference("buy_key");
        // buy_key is removed from the current screen only. If it sits inside a nested group rather
        // than directly under the screen, this removal has no effect.
        if (buyKey != null && mSettings.isFullVersion()) {
            getPreferenceScreen().removePreference(buyKey);
        }

        // setSummaryIf only writes when the condition holds. In the full version these summaries
        // keep whatever the XML declared.
        setSummaryIf("google_play", R.string.settings_available_in_full_version, !mSettings.isFullVersion());
        setSummaryIf("notify", R.string.settings_available_in_full_version, !mSettings.isFullVersion());
        setSummaryIf("notify", R.string.settings_available_in_full_version, !mSettings.isFullVersion());
        setSummaryIf("ui_animation", R.string.settings_available_in_full_version, !mSettings.isFullVersion());
        setSummaryIf("ui_theme_color",  R.string.settings_ui_theme_color_warning,
                        uiThemeVersion != 6 && uiThemeVersion != 5);
        setSummaryIf("ui_set_color_status_bar",  R.string.settings_ui_theme_color_warning,
                uiThemeVersion != 6 && uiThemeVersion != 5);
        setSummaryIf("ui_set_color_system_bar", R.string.settings_ui_theme_color_warning,
                uiThemeVersion != 6 && uiThemeVersion != 5);

        // setup other
        setPreferenceEnabled("google_play_show_update", mSettings.isGooglePlayEnabled());
        setPreferenceEnabled("hide_not_launched_apps", mSettings.getBoolean("enable_hide_not_launched_apps", true));
        setPreferenceEnabled("forum_cache", mSettings.isFullVersion());
        setPreferenceEnabled("ui_animation", mSettings.isFullVersion());
        setPreferenceEnabled("notify", mSettings.isFullVersion());
        // The cache size field is usable only when the full version and the forum_cache flag both
        // hold. Toggling forum_cache on this screen does not re-enable it until the screen is
        // rebuilt.
        setPreferenceEnabled("forum_cache_size", mSettings.isFullVersion() && mSettings.getBoolean("forum_cache", false));
        setPreferenceEnabled("ui_theme_color", uiThemeVersion == 6 || uiThemeVersion == 5);
        setPreferenceEnabled("ui_set_color_status_bar", uiThemeVersion == 6 || uiThemeVersion == 5);
        setPreferenceEnabled("ui_set_color_system_bar", uiThemeVersion == 6 || uiThemeVersion == 5);

        // log
        setPreferenceEnabled("send_log", mSettings.isExtendedLog());

        // Each listener accepts every new value, so these preferences save whatever the user picks
        // without any extra handling.
        addChangeListener("load_images_on_edge");
        addChangeListener("load_images_on_wifi");
        addChangeListener("forum_new_post");
        addChangeListener("hide_system_apps");
        addChangeListener("hide_not_launched_apps");
        addChangeListener("close_service");
        addChangeListener("auto_check_time");
        addChangeListener("auto_check_on_edge");
        addChangeListener("auto_check_on_wifi");
        addChangeListener("auto_check_on_connected");
        addChangeListener("ui_animation");
        addChangeListener("forum_cache_size");
        addChangeListener("google_play_show_update");
        addChangeListener("forum_spoiler_by_button");
        addChangeListener("extended_menu");
        addChangeListener("search_button_main");

        Preference about = findPreference("about");
        if(about != null) {
            // The summary shows the version name taken from PackageHelper for this app's own
            // package.
            about.setSummary(getString(R.string.version)
                    + " " + packageHelper.getVersionName(getSupportActivity().getPackageName()));
            about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String title = getString(R.string.settings_about).toUpperCase();
                    StringBuilder message = new StringBuilder();

                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(
                                new InputStreamReader(getActivity().getAssets().open("about.txt")));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Each asset line gets an HTML line break, because Html.fromHtml below
                            // collapses plain newlines. If the asset is missing, the IOException
                            // is printed and the dialog opens with an empty message.
                            message.append(line).append("<br />\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        closeQuietly(reader);
                    }

                    // launch dialog
                    MessageDialog dialog = MessageDialog
                            .newInstance(title, Html.fromHtml(message.toString()));
                    dialog.setMessageTextSize(12);
                    dialog.enableLinks();
                    dialog.show(getFragmentManager(), "about");
                    return true;
                }
            });
        }

        // Builds the intent once, up front, and attaches it to the preference, so a click launches
        // an app chooser for sending mail with the app name and version as the subject.
        Preference mailToAutor = findPreference("mail_to_autor");
        if(mailToAutor != null) {
            Intent send_mail = new Intent(Intent.ACTION_SEND);
            send_mail.setType("plain/text");
            send_mail.putExtra(Intent.EXTRA_EMAIL, new String[]{"author@mail.example"});
            send_mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " "
                    + packageHelper.getVersionName(getSupportActivity().getPackageName()));
            mailToAutor.setIntent(Intent.createChooser(send_mail, getString(R.string.send_via)));
        }

        Preference changelog = findPreference("changelog");
        if(changelog != null) {
            changelog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String title = getString(R.string.settings_about_changelog).toUpperCase();
                    StringBuilder message = new StringBuilder();

                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(
                                new InputStreamReader(getActivity().getAssets().open("changelog.txt")));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            message.append(line).append("<br />\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        closeQuietly(reader);
                    }

                    // launch dialog
                    MessageDialog dialog = MessageDialog
                            .newInstance(title, Html.fromHtml(message.toString()));
                    dialog.setMessageTextSize(12);
                    dialog.enableLinks();
                    dialog.show(getFragmentManager(), "changelog");
                    return true;
                }
            });
        }

        Preference clearSearchHistory = findPreference("clear_search_history");
        if (clearSearchHistory != null) {
            clearSearchHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MessageDialog.newInstanceWithCallback(
                            getString(R.string.settings_extended_service_clear_search_history),
                            getString(R.string.settings_extended_service_clear_search_history_msg),
                            new MessageDialog.NoOpDialogListener() {
                                @Override
                                public void onPositiveClick(Bundle args) {
                                    // Clears the recent-search history kept under the named
                                    // suggestion provider authority. The authority string and mode
                                    // 1 must match the provider's own declaration, or a different
                                    // history store would be cleared.
                                    SearchRecentSuggestions suggestions =
                                            new SearchRecentSuggestions(getActivity().getApplicationContext(),
                                                    "ru.pelnetia.app4pda.providers.SuggestionProvider", 1);
                                    suggestions.clearHistory();
                                }
                            }
                    ).show(getFragmentManager(), "CLEAR_SEARCH_HISTORY_DIALOG");
                    return true;
                }
            });
        }

        // open downloads summary
        Preference selectDownloadAction = findPreference("open_downloads");
        if (selectDownloadAction != null) {
            // The summary is chosen by matching the stored value against "ask", "open" and
            // "not_open". Any other value leaves the XML summary untouched, and the change
            // listener below uses the same three-way mapping.
            String downloadAction = mSettings.getOpenDownloads();
            if(downloadAction.equals("ask"))
                selectDownloadAction.setSummary(R.string.settings_downloads_open_downloads_ext_ask);
            else if(downloadAction.equals("open"))
                selectDownloadAction.setSummary(R.string.settings_downloads_open_downloads_ext_open);
            else if(downloadAction.equals("not_open"))
                selectDownloadAction.setSummary(R.string.settings_downloads_open_downloads_ext_not_open);

            selectDownloadAction.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(newValue.equals("ask"))
                        preference.setSummary(R.string.settings_downloads_open_downloads_ext_ask);
                    else if(newValue.equals("open"))
                        preference.setSummary(R.string.settings_downloads_open_downloads_ext_open);
                    else if(newValue.equals("not_open"))
                        preference.setSummary(R.string.settings_downloads_open_downloads_ext_not_open);

                    return true;
                }
            });
        }

        // Cache size editor
        Preference cacheSize = findPreference("forum_cache_size");
        if (cacheSize != null) {
            EditText cacheSizeEdit = ((EditTextPreference) cacheSize).getEditText();
            // Limits the edit field to digits through its input type. The value is still saved as
            // text.
            cacheSizeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // calculate cache
        long cacheTotal = 0;
        if (cache != null) {
            cacheTotal = cache.getTotalSize();
        }

        // clear cache
        Preference clearCache = findPreference("clear_cache");
        if (clearCache != null) {
            clearCache.setSummary(getString(R.string.settings_extended_service_clear_cache_ext,
                    AppUtils.formatFileSize(cacheTotal)));
            // The entry is disabled when the cache is empty. For example, a total of 0 bytes shows
            // a size of 0 and a grey, unclickable item.
            clearCache.setEnabled(cacheTotal > 0);
            clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    MessageDialog.newInstanceWithCallback(
                            getString(R.string.settings_extended_service_clear_cache),
                            getString(R.string.settings_extended_service_clear_cache_msg),
                            new MessageDialog.NoOpDialogListener() {
                                @Override
                                public void onPositiveClick(Bundle args) {
                                    // After clearing, the summary is reset to a formatted zero and
                                    // the entry is disabled directly, without measuring the cache
                                    // again.
                                    if (cache != null) {
                                        cache.clearCache();
                                        preference.setSummary(
                                                getString(R.string.settings_extended_service_clear_cache_ext,
                                                        AppUtils.formatFileSize(0)));
                                        preference.setEnabled(false);
                                    }
                                }
                            }
                    )
                            .show(getFragmentManager(), "CLEAR_CACHE_DIALOG");
                    return true;
                }
            });
        }

        // calculate image cache
        final ImageFetcher imageFetcher = ImageFetcher.getInstance(getActivity());
        long imageCacheTotal = 0;
        if (imageFetcher != null) {
            imageCacheTotal = imageFetcher.getCacheSize();
        }

        // clear image cache
        Preference clearImageCache = findPreference("clear_image_cache");
        if (clearImageCache != null) {
            clearImageCache.setSummary(getString(R.string.settings_extended_service_clear_cache_ext,
                    AppUtils.formatFileSize(imageCacheTotal)));
            clearImageCache.setEnabled(imageCacheTotal > 0);
            clearImageCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    MessageDialog.newInstanceWithCallback(
                            getString(R.string.settings_extended_service_clear_cache),
                            getString(R.string.settings_extended_service_clear_cache_msg),
                            new MessageDialog.NoOpDialogListener() {
                                @Override
                                public void onPositiveClick(Bundle args) {
                                    if (imageFetcher != null) {
                                        imageFetcher.clearCache();
                                        preference.setSummary(
                                                getString(R.string.settings_extended_service_clear_cache_ext,
                                                        AppUtils.formatFileSize(0)));
                                        preference.setEnabled(false);
                                    }
                                }
                            }
                    )
                            .show(getFragmentManager(), "CLEAR_IMAGE_CACHE_DIALOG");
                    return true;
                }
            });
        }

        // download directory
        downloadDir = new File(mSettings.getString("download_path",
                Environment.getExternalStorageDirectory().toString() + "/Download/4pda/"));
        // downloadDir was filled just above from the stored download_path, falling back to a
        // Download subfolder on external storage when no path is stored.
        Preference downloadPath = findPreference("download_path");
        if(downloadPath != null) {
            downloadPath.setSummary(downloadDir.toString());
            downloadPath.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // launch dialog
                    FileSelectDialog dialog = FileSelectDialog.newInstance(downloadDir.getPath(), null, false);
                    dialog.setSelectListener(new FileSelectDialog.FileSelectListener() {
                        @Override
                        public boolean onFileChosen(String path) {
                            // The chosen path updates the in-memory field, the summary and the
                            // stored setting together, so all three stay in step.
                            downloadDir = new File(path);
                            // update ui and prefs
                            preference.setSummary(path);
                            mSettings.putString2("download_path", path);
                            return true;
                        }
                    });
                    dialog.show(getFragmentManager(), "FileDirectoryPickerDialog");
                    return true;
                }
            });
        }

        // show/hide buttons on actionbar
        Preference actionbarItems = findPreference("ui_show_actionbar_button");
        if (actionbarItems != null) {
            actionbarItems.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MenuItemsDialog dialog = new MenuItemsDialog();
                    dialog.show(getFragmentManager(), "ActionBarItemDialog");
                    return true;
                }
            });
        }

        // style chooser
        Preference externalStyle = findPreference("forum_style");
        if (externalStyle != null) {
            externalStyle.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // launch dialog
                    String rootPath;
                    // With no style stored, browsing starts at PrefHelper.externalDir; otherwise
                    // it starts in the folder of the current style file.
                    String prefActivePath = mSettings.getString("forum_style", null);
                    if (prefActivePath == null) {
                        rootPath = PrefHelper.externalDir;
                    } else {
                        // Cuts the stored path at its last slash to get the folder. For example,
                        // "/sdcard/styles/dark.css" gives "/sdcard/styles".
                        int i = prefActivePath.lastIndexOf("/");
                        rootPath = prefActivePath.substring(0, i);
                    }

                    FileSelectDialog dialog = FileSelectDialog.newInstance(rootPath, ".css;", false);
                    dialog.setSelectListener(new FileSelectDialog.FileSelectListener() {
                        @Override
                        public boolean onFileChosen(String path) {
                            // update prefs
                            mSettings.putString2("forum_style", path);
                            return true;
                        }
                    });
                    dialog.setResetListener(new FileSelectDialog.ResetListener() {
                        @Override
                        public void onReset() {
                            // Reset stores null for forum_style, so the next opening of the picker
                            // starts again from PrefHelper.externalDir.
                            mSettings.putString2("forum_style", null);
                        }
                    });
                    dialog.show(getFragmentManager(), "FileDirectoryPickerDialog");
                    return true;
                }
            });
        }

        // license status
        Preference licenseStatus = findPreference("license_status");
        if (licenseStatus != null) {
            // Only the full version changes this summary; otherwise the XML text stays.
            if (mSettings.isFullVersion()) {
                licenseStatus.setSummary(R.string.settings_about_license_status_full);
            }
        }

        Preference sendLog = findPreference("send_log");
        if (sendLog != null) {
            sendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    sendLog();
                    return true;
                }
            });
        }

        // Change color picker dialog fragment manager
        Preference colorPicker = findPreference("ui_theme_color");
        // Hands this fragment's manager to the color picker preference, and only when the
        // preference really is that type.
        if (colorPicker != null && colorPicker instanceof ColorPickerPreference) {
            ((ColorPickerPreference) colorPicker).a(getFragmentManager());
        }

        // Image cache size
        Preference imageCacheSize = findPreference("image_cache_size");
        if (imageCacheSize != null) {
            imageCacheSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof String) {
                        int val = AppUtils.parseIntOrZero((String) newValue);
                        // Values below 20 are refused with a toast and are not saved. For example,
                        // "15" shows the warning and returns false, while "20" is accepted; a
                        // non-String value is always refused.
                        if (val < 20) {
                            Toast.makeText(mAppContext, R.string.settings_image_cache_size_warning, Toast.LENGTH_SHORT).show();
                        }
                        return val >= 20;
                    }
                    return false;
                }
            });
        }

        // Hide test server pref if not allowed
        if (!mSettings.isTestServerAvailable()) {
            // test_server is removed only if it is a direct child of the settings_other group.
            removePreference("test_server", "settings_other");
        }

        // Version level entries as HTML
        Preference versionLevel = findPreference("version_level");
        if (versionLevel != null && versionLevel instanceof ListPreference) {
            CharSequence[] entries = ((ListPreference) versionLevel).getEntries();
            for (int i = 0; i < entries.length; i++) {
                // Each entry string is parsed as HTML so that its markup shows as styled text in
                // the list dialog. setEntries is needed to store the converted array back.
                entries[i] = Html.fromHtml(String.valueOf(entries[i]));
            }
            ((ListPreference) versionLevel).setEntries(entries);
        }

        // Reserve server
        Preference reserveServer = findPreference("reserve_server");
        // The checkbox mirrors whether the master server id is 2, overriding any stored checkbox
        // value each time the screen is built.
        if (reserveServer instanceof CheckBoxPreference) {
            ((CheckBoxPreference) reserveServer).setChecked(mSettings.getMasterServerId() == 2);
        }

        // Service warning
        Preference serviceNotify = findPreference("service_notify_enable");
        if (serviceNotify instanceof CheckBoxPreference) {
            serviceNotify.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference pref, final Object value) {
                    // Turning the switch off is held back: the listener returns false so nothing
                    // is saved, and only the dialog's positive button applies the change through
                    // setChecked. Turning it on is accepted at once.
                    if (value instanceof Boolean && !(Boolean) value) {
                        MessageDialog.newInstanceWithCallback(
                                getString(R.string.service_update_title),
                                getString(R.string.service_update_warning_message),
                                new MessageDialog.NoOpDialogListener() {
                                    @Override
                                    public void onPositiveClick(Bundle args) {
                                        ((CheckBoxPreference)pref).setChecked((Boolean) value);
                                    }
                                }
                        )
                                .show(getFragmentManager(), "ServiceWarnongDialog");
                        return false;
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater menuInflater) {
        return true;
    }

    @Override
    public boolean onCreateCustomSplitActionMenu(SupportMenu menu, SupportMenuInflater menuInflater) {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflates the settings menu, whose FAQ item is handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_faq:
                // The FAQ link comes from the stored parse rules. An empty or missing URL makes
                // the item do nothing, but the click is still reported as handled.
                String faqUrl = mSettings.getParseRule("faq_url");

                if (!TextUtils.isEmpty(faqUrl)) {
                    PostViewDialog.fromFindPostUrl(getString(R.string.app_name), faqUrl)
                            .show(getFragmentManager(), "PostViewDialog FAQ");
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Handles the notification sound preference itself by opening the system ringtone picker.
        // Every other preference click goes to the superclass.
        if (preference.getKey().equals("notify_sound")) {
            Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

            String notifySound = mSettings.getString("notify_sound", null);

            // Tells the picker what to preselect. An empty string was stored for silent, so it
            // passes a null URI; no stored value preselects the system default; any other value is
            // parsed as a URI.
            if (notifySound != null) {
                if (notifySound.length() == 0) {
                    i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                } else {
                    i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(notifySound));
                }
            } else {
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }
            // The same 25685 code is checked in onActivityResult, where the picked URI is stored.
            startActivityForResult(i, 25685);
            return true;
        } else
            return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void setArguments(Bundle args) {
        // Captures the screen key here, because onCreate reads screenKey and needs it before it
        // loads the tree. A null Bundle leaves screenKey unchanged.
        if(args != null) {
            screenKey = args.getString("screen");
        }
        super.setArguments(args);
    }

    /**
     * Asks for confirmation, then dumps logcat lines from this process into a timestamped file on
     * a worker thread, and finally offers the file through a mail chooser on the UI thread.
     */
    private void sendLog() {
        MessageDialog dialog = MessageDialog
                .newInstance(getString(R.string.settings_extended_send_log),
                        getString(R.string.settings_other_send_log_message));
        dialog.setListener(new MessageDialog.NoOpDialogListener() {
                    @Override
                    public void onPositiveClick(Bundle args) {
                        // waiting dialog
                        final ProgressDialog progress = new ProgressDialog(getSupportActivity());
                        progress.setMessage(getString(R.string.please_wait));
                        progress.setCancelable(true);
                        progress.show();
                        // The logcat read and the file write run off the main thread; the progress
                        // dialog stays up until the UI-thread block below dismisses it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // my pid
                                final String pidFilter = String.format("%d):",
                                        android.os.Process.myPid());
                                // file name
                                final String filename = "logcat_"
                                        + AppUtils.formatDate(new Date(), "yyyy-MM-dd_HH-mm-ss") + ".txt";
                                // The file is named after the current time, for example
                                // "logcat_2020-01-31_14-05-09.txt", so each send writes a new
                                // file; missing parent folders are created first.
                                final File logFile = new File(Environment.getExternalStorageDirectory()
                                        + "/Android/data/ru.pelnetia.app4pda/logs/"
                                        + filename);
                                if (!logFile.getParentFile().exists()) {
                                    logFile.getParentFile().mkdirs();
                                }
                                // read logcat
                                Process process = null;
                                BufferedReader bufferedReader = null;
                                FileOutputStream os = null;
                                try {
                                    // "-d" dumps the current buffer and exits, so the read loop
                                    // ends; "-v time" prints lines like "D/Tag( 1234): msg", which
                                    // is the shape pidFilter matches.
                                    process = Runtime.getRuntime().exec("logcat -v time -d");
                                    bufferedReader = new BufferedReader(
                                            new InputStreamReader(process.getInputStream()));
                                    os = new FileOutputStream(logFile);
                                    String line;
                                    while ((line = bufferedReader.readLine()) != null) {
                                        // Keeps only lines that contain this process's id followed
                                        // by "):". For pid 1234 the filter is "1234):", which
                                        // skips other apps' lines.
                                        if (line.contains(pidFilter)) {
                                            os.write(line.getBytes());
                                            os.write("\n".getBytes());
                                        }
                                    }
                                    // An early close here means a failed write is caught as an
                                    // IOException; the finally block then closes again quietly.
                                    os.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    closeQuietly(os);
                                    closeQuietly(bufferedReader);
                                    if (process != null) {
                                        process.destroy();
                                    }
                                }

                                // The progress dialog is dismissed on both success and failure.
                                // The chooser opens only when the file exists and is readable, so
                                // a failed dump just closes the dialog.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                        // open email app
                                        Intent sendMail = new Intent(Intent.ACTION_SEND);
                                        sendMail.setType("plain/text");
                                        sendMail.putExtra(Intent.EXTRA_EMAIL,
                                                new String[]{"author@mail.example"});
                                        sendMail.putExtra(Intent.EXTRA_SUBJECT,
                                                "App&Game 4PDA Logcat");
                                        // check file
                                        if (logFile.exists() && logFile.canRead()) {
                                            // The log file is attached by its file URI as the
                                            // mail's stream extra.
                                            sendMail.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
                                            startActivity(Intent.createChooser(sendMail,
                                                    getString(R.string.send_via)));
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
        dialog.show(getFragmentManager(), "sendLog");
    }

    /**
     * Closes a stream, skipping null and only printing an IOException, so cleanup in finally
     * blocks cannot throw.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the summary only when check is true and the key exists; a false check leaves the
     * current summary as it is.
     */
    private void setSummaryIf(String prefKey, int resId, boolean check) {
        if (check) {
            Preference pref = findPreference(prefKey);
            if (pref != null) {
                pref.setSummary(resId);
            }
        }
    }

    /**
     * Removes prefKey from the group groupKey. The preference must be a direct child of that group.
     */
    private void removePreference(String prefKey, String groupKey) {
        // The cast assumes groupKey names a group. If either key is absent, nothing is removed.
        Preference pref = findPreference(prefKey);
        PreferenceGroup group = (PreferenceGroup) findPreference(groupKey);
        if (pref != null && group != null) {
            group.removePreference(pref);
        }
    }

    private void setPreferenceEnabled(String prefKey, boolean check) {
        Preference pref = findPreference(prefKey);
        if (pref != null) {
            pref.setEnabled(check);
        }
    }

    /**
     * Attaches a listener that accepts every value. It replaces any listener already set on that
     * preference.
     */
    private void addChangeListener(String prefKey) {
        Preference pref = findPreference(prefKey);
        if (pref != null) {
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    if (o instanceof Boolean) {
                        return true;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Shows the message on every change and accepts the value, so the user learns a restart is
     * needed while the setting still saves.
     */
    private void addRestartNotice(String prefKey, final String message) {
        Preference pref = findPreference(prefKey);
        if (pref != null) {
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    showToast(message);
                    return true;
                }
            });
        }
    }

    /**
     * Posts the toast through runOnUiThread so it can be called from any thread; a null or empty
     * message shows nothing.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message != null && message.length() > 0) {
                    Toast.makeText(getSupportActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
