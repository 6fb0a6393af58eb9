/*
 * Asks the user to confirm the download of one Downloadable and, once confirmed, hands it to
 * DownloadService. onCreateDialog first checks for storage write permission and login. With both,
 * it offers OK, plus a wait-for-Wi-Fi button on a mobile connection; otherwise it explains what is
 * missing and may request the permission. download walks the item: an AppItem with an empty
 * getTitle2 first gets its file labels from MarketClient.requestDelivery and is retried, an
 * AppItem with one fans out to its ApkFile entries, and any other Labeled with one is queued with
 * the service. The activity and settings fields it uses are set in onCreateDialog, so download
 * works only after the dialog has been built.
 */
package ru.pelnetia.app4pda.dialog;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.app.net.http.AuthRecord;
import com.app.net.http.jn;
import com.app.net.http.k;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.auth.MarketClient;
import ru.pelnetia.app4pda.backup.DownloadService;
import ru.pelnetia.app4pda.backup.NetworkUtils;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.items.AppInfo;
import ru.pelnetia.app4pda.items.AppItem;
import ru.pelnetia.app4pda.items.Downloadable;
import ru.pelnetia.app4pda.items.Labeled;
import ru.pelnetia.app4pda.ui.MainActivity;
import ru.pelnetia.app4pda.util.SpanMovementMethod;

public class DownloadFileDialog extends DialogFragment {

    /**
     * Used as the fragment tag for the error MessageDialog shown when the delivery request fails.
     */
    private final String tag = "DownloadFileDialog";

    public interface DownloadStartedListener {
        void onStarted();
    }

    /**
     * Set only by newInstance and kept in a field rather than in the arguments Bundle; when null,
     * no description is shown and download returns at once.
     */
    private Downloadable item;
    /**
     * Optional; called once for each non-AppItem that download queues, right after posting and
     * before the service call actually runs.
     */
    private DownloadStartedListener listener;

    /**
     * Assigned in onCreateDialog together with activity and appContext; all three are null before
     * it runs.
     */
    private PrefHelper settings;
    /**
     * The hosting activity as a Context; used for dialogs, strings and the service call, and
     * checked against MainActivity before an error is shown.
     */
    private Context activity;
    private Context appContext;

    /**
     * Builds the dialog for one item; the listener has to be attached separately with setListener.
     */
    public static DownloadFileDialog newInstance(Downloadable item) {
        DownloadFileDialog instance = new DownloadFileDialog();
        instance.item = item;
        return instance;
    }

    /**
     * Recursive: the branch depends on whether getTitle2 is empty and whether the item is an
     * AppItem. A Labeled that is not an AppItem and has an empty getTitle2 falls through both
     * branches, and nothing happens. waitWifi is passed unchanged through every level down to
     * DownloadService.
     */
    private void download(final Labeled item, final boolean waitWifi) {
        if (item == null) {
            return;
        }
        if (!TextUtils.isEmpty(item.getTitle2())) {
            if (item instanceof AppItem) {
                // Each ApkFile whose isSelected() is false is handled by a separate call to
                // download with the same waitWifi.
                for (AppInfo.ApkFile apkFile : ((AppItem) item).getInfo().getFiles().values()) {
                    if (!apkFile.isSelected()) {
                        download(apkFile, waitWifi);
                    }
                }
            } else {
                // The service call runs 100 ms later on a Handler bound to the calling thread's
                // looper, while the listener below fires right away. The auto-start preference is
                // read when the Runnable runs, so a checkbox change made in the meantime still
                // counts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean autoStart = settings.getBoolean("downloads_auto_start", true);

                        // The service receives the negation of downloads_auto_start (default true)
                        // as its third argument: with auto start on, it gets false.
                        DownloadService.startDownload(activity, item, !autoStart, waitWifi);
                    }
                }, 100);

                if (listener != null) {
                    listener.onStarted();
                }
            }
        } else {
            if (item instanceof AppItem) {
                // Cancelable progress dialog shown while the delivery request runs; it is
                // cancelled first thing in the callback, whatever the outcome.
                final ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setCancelable(true);
                dialog.setMessage(getString(R.string.dlg_get_url));
                dialog.show();

                final AppInfo info = ((AppItem) item).getInfo();
                // Labels taken from the response are written into the same AppInfo file map that
                // the AppItem branch later iterates.
                MarketClient.getInstance(activity).requestDelivery(info, new MarketClient.DeliveryCallback() {
                    @Override
                    public void onResult(k response, String msg) {
                        dialog.cancel();

                        if (response != null) {
                            // Files are keyed by strings. The main file is at "0", entries from
                            // a(i) are at String.valueOf(getCount() + 1), and entries from b(i) are
                            // at "0" + b(). With 2 the keys are "3" and "02". Keys with no
                            // file are skipped.
                            AppInfo.ApkFile mainFile = info.getFiles().get(String.valueOf(0));
                            if (mainFile != null) {
                                mainFile.setLabel(response.e());
                            }

                            for (int i = 0; i < response.f(); i++) {
                                AuthRecord split = response.a(i);
                                AppInfo.ApkFile file = info.getFiles().get(String.valueOf(split.getCount() + 1));
                                if (file != null) {
                                    file.setLabel(split.getName());
                                }
                            }

                            for (int i = 0; i < response.q(); i++) {
                                jn splitData = response.b(i);
                                AppInfo.ApkFile file = info.getFiles().get("0" + splitData.b());
                                if (file != null) {
                                    file.setLabel(splitData.h());
                                }
                            }

                            // Retries with the same item once the labels are set; the branch taken
                            // again depends only on getTitle2.
                            download(item, waitWifi);
                        } else {
                            // On failure, an error dialog appears only when the context is a
                            // MainActivity. Its text is the generic message unless
                            // info.isFlagged(), in which case the callback's msg is shown, parsed
                            // as HTML.
                            if (activity instanceof MainActivity) {
                                MessageDialog.newInstance(activity.getString(R.string.google_play_error_get_url),
                                        Html.fromHtml(!info.isFlagged() ? activity.getString(R.string.google_play_error_get_url_message) : msg)
                                ).show(((MainActivity)activity).getSupportFragmentManager(), tag);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Throws ClassCastException if the host is not a MainActivity, and returns null while the
     * fragment is detached.
     */
    public final MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public void setListener(DownloadStartedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // What the dialog shows and calls back lives only in fields, so a dialog that the system
        // restores after the activity was recreated is closed instead of coming back without it.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        appContext = getActivity().getApplicationContext();

        settings = PrefHelper.getInstance(appContext);

        // Offering the download needs both storage write permission and a logged-in session. With
        // permission but no login, the no-login warning is shown; without permission, the
        // permission message is shown.
        boolean permissionsGranted = ContextCompat.checkSelfPermission(activity, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean canStartDownload = permissionsGranted && settings.isLoggedIn();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(canStartDownload ? R.string.downloads_start : R.string.warning);

        if (canStartDownload) {
            if (item != null) {
                builder.setMessage(item.getDescription(activity));
            }
        } else {
            if (permissionsGranted) {
                builder.setMessage(getString(R.string.warning_download_no_login));
            } else {
                builder.setMessage(getString(R.string.need_permissions_message_sdcard));
            }
        }

        CheckBox checkBox = null;

        if(canStartDownload) {
            // download_app equal to "0" (also the default) is what enables both the auto-start
            // checkbox and the wait-for-Wi-Fi button; for an AppItem the checkbox is never added.
            boolean autoStartAppStorage = settings.getString("download_app", "0").equals("0");
            if (autoStartAppStorage && !(item instanceof AppItem)) {
                View view = getMainActivity().getLayoutInflater().inflate(R.layout.dlg_checkbox, null);

                checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                checkBox.setText(R.string.downloads_auto_start);
                checkBox.setChecked(settings.getBoolean("downloads_auto_start", true));

                builder.setView(view);
            }

            // OK starts without waiting for Wi-Fi; the neutral button below passes true instead.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    download(item, false);
                }
            });

            // Offered only on a mobile connection. Its enabled state follows the auto-start
            // checkbox when one exists, both on each toggle and once after show.
            if (NetworkUtils.isMobileConnected(getMainActivity()) && autoStartAppStorage) {
                builder.setNeutralButton(R.string.settings_downloads_wait_wifi, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(item, true);
                    }
                });
            }
        } else if (!permissionsGranted) {
            // Without the permission, the positive button requests it; the result goes to the
            // activity's onRequestPermissionsResult with request code 2, not to this fragment.
            builder.setPositiveButton(R.string.action_request, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        String[] permissions = new String[] {permission.WRITE_EXTERNAL_STORAGE};

                        ActivityCompat.requestPermissions(activity, permissions, 2);
                    }
                }
            });
        }

        builder.setNegativeButton(canStartDownload ? android.R.string.no : R.string.action_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = builder.create();
        // Shown here already so that getButton and findViewById below can find the built views,
        // which do not exist before the dialog is created.
        alertDialog.show();

        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                    Button button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    if (button != null) {
                        button.setEnabled(checked);
                    }

                    // Toggling writes the preference immediately under the same key that the
                    // delayed download Runnable reads.
                    settings.put("downloads_auto_start", checked);
                }
            });
        }

        TextView message = (TextView) alertDialog.findViewById(android.R.id.message);
        if (message != null) {
            // случается что message == null
            if (item instanceof AppItem) {
                // For an AppItem, spans in the description are handled through the custom movement
                // method with the item's toggle listener.
                message.setMovementMethod(SpanMovementMethod.getInstance(((AppItem) item).getToggleListener()));
            }

            if (canStartDownload) {
                // Smaller text only in the confirm case, where the message is the item
                // description.
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }

        // Sets the initial enabled state: with auto start unchecked, the wait-for-Wi-Fi button
        // starts disabled.
        Button button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (button != null && checkBox != null) {
            button.setEnabled(checkBox.isChecked());
        }

        return alertDialog;
    }
}
