/*
 * Lets the user pick a remote app by typing its numeric id or a forum topic link, previews the
 * app, and on OK posts its info and reports its id. Typed text reaches onTextDelayed, which
 * extracts the id, disables OK, shows the progress view and calls loadAppInfo. The fetch result
 * arrives in onAppInfo, which fills appInfo and appInfoView, binds the preview into the container
 * and enables OK. The OK handler then calls submitAppInfo and UrlListener.onAppSelected with the
 * id that was loaded. The listener is only set through newInstance.
 */
package ru.pelnetia.app4pda.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.DelayedTextWatcher;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.items.RemoteApp;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.SoftwareInfo;
import ru.pelnetia.app4pda.util.AppUtils;

public class AppUrlDialog extends DialogFragment {

    /**
     * Receives the id whose info was shown when OK was pressed.
     */
    public interface UrlListener {
        void onAppSelected(int id);
    }

    private Button okButton;
    private UrlListener listener;
    private View progressView;
    private ViewGroup container;

    /**
     * Built anew for each successful fetch; OK reads the id back from its count, so OK must stay
     * disabled until this is set.
     */
    private RemoteApp appInfoView;
    /**
     * Holder for the preview view. It is inflated once on the first result and rebound on later
     * ones, so the container keeps a single preview.
     */
    private RemoteApp.RemoteAppHolder appInfoHolder;
    private SoftwareInfo appInfo;
    /**
     * Id of the most recent request; results for any other id are dropped.
     */
    private int pendingId;

    private HttpHelper client;

    public static AppUrlDialog newInstance(UrlListener listener) {
        AppUrlDialog dialog = new AppUrlDialog();
        dialog.listener = listener;
        return dialog;
    }

    /**
     * Records id as pending before fetching, so a late reply for an earlier id is ignored. After
     * typing 11111 and then 22222, a result for 11111 that arrives late fails id == pendingId and
     * leaves the screen alone.
     */
    private void loadAppInfo(final int id) {
        pendingId = id;
        HttpHelper.ParsedPageCallback callback = new HttpHelper.ParsedPageCallback() {
            @Override
            public void onError(int code, String err) {
                Activity activity = getActivity();
                // The reply can arrive after the dialog has left its activity; without one there
                // is no context for the toast.
                if (activity == null) return;
                Toast.makeText(activity.getApplicationContext(), err, Toast.LENGTH_SHORT).show();
                progressView.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
            }

            @Override
            public void onPage(List<ListItem> items, String title) {

            }

            @Override
            public void onAppInfo(SoftwareInfo newInfo) {
                // A null result leaves the progress view showing and OK disabled.
                if (newInfo != null && id == pendingId && getActivity() != null) {
                    appInfo = newInfo;
                    appInfoView = new RemoteApp();
                    appInfoView.setCount(id);
                    appInfoView.setTitle(newInfo.getName());
                    appInfoView.setIcon(newInfo.getLink());
                    appInfoView.setExtra(newInfo.getExtra());
                    appInfoView.setLinksBlocked(newInfo.isHidden());

                    progressView.setVisibility(View.GONE);
                    okButton.setEnabled(true);

                    if (appInfoHolder == null) {
                        View view = LayoutInflater.from(getActivity()).inflate(appInfoView.getLayoutRes(getActivity()), null);
                        appInfoHolder = (RemoteApp.RemoteAppHolder) appInfoView.createHolder(view);
                        // Index 0 puts the preview ahead of any other children of the container.
                        container.addView(view, 0);
                    }
                    appInfoView.bindHolder(appInfoHolder);
                    container.setVisibility(View.VISIBLE);
                }
            }
        };
        client.fetchAppRules(id, false, callback);
    }

    /**
     * Posts app_info as three parts joined by '#': the id, the Base64 of appInfo's toString, and
     * the current time in milliseconds minus AppUtils.getTimezoneOffsetMillis(). It relies on
     * appInfo from the last successful fetch, and nothing here reads the reply.
     */
    private void submitAppInfo(int id) {
        HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(getActivity());
        request.setScriptName("setAppInfo.php");
        request.addParam("action", "set");

        String app = id + "#";
        app += Base64.encodeToString(appInfo.toString().getBytes(), Base64.DEFAULT) + "#";
        app += String.valueOf(new Date().getTime() - AppUtils.getTimezoneOffsetMillis());

        request.addPostParam("app_info", app);

        client.requestJsonDefault(request);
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
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // client is first set here and loadAppInfo uses it, so fetches only start once the dialog
        // has been built.
        client = HttpHelper.getInstance(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.dlg_enter_url, null);

        progressView = dialogLayout.findViewById(R.id.progress);
        container = (ViewGroup) dialogLayout.findViewById(R.id.app_view);
        final EditText urlEdit = (EditText) dialogLayout.findViewById(R.id.url);
        TextWatcher watcher = new DelayedTextWatcher(1000L) {
            @Override
            public void onTextDelayed(Editable s) {
                String text = String.valueOf(s);

                // Accepts five or more digits on their own, or a topic link ending in showtopic=
                // and five or more digits; shorter input such as 1234 does nothing. For a link,
                // everything up to showtopic= is stripped, so ...showtopic=123456 gives 123456,
                // and plain 12345 gives 12345.
                if (text.matches("^\\d{5,}$") ||
                        text.matches("(http(?:s)?:\\/\\/)*4pda.ru\\/forum\\/index\\.php\\?showtopic=\\d{5,}$")) {
                    int appId = AppUtils.parseIntOrZero(text.replaceAll("(http(?:s)?:\\/\\/)*4pda.ru\\/forum\\/index\\.php\\?showtopic=", "")
                            .replace("http(?:s)?://", ""));
                    // OK is disabled until the new id's info arrives, so it cannot submit the
                    // previous app under a changed entry.
                    okButton.setEnabled(false);
                    loadAppInfo(appId);
                    container.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);
                }
            }
        };
        urlEdit.addTextChangedListener(watcher);

        builder.setTitle(R.string.custom_url);
        builder.setView(dialogLayout);
        builder.setNegativeButton(android.R.string.cancel, null);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The id the shown info was loaded for, not the text typed since.
                submitAppInfo(appInfoView.getCount());
                if (listener != null) {
                    listener.onAppSelected(appInfoView.getCount());
                }
            }
        };
        builder.setPositiveButton(android.R.string.ok, okListener);
        AlertDialog dialog = builder.create();
        // Shown here so that getButton returns the OK button, since AlertDialog creates its
        // buttons only when it is shown.
        dialog.show();

        okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Stays off until onAppInfo enables it, which keeps the OK handler from reading a null
        // appInfoView.
        okButton.setEnabled(false);

        return dialog;
    }
}
