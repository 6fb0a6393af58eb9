/*
 * Lets the user choose or type a Google account, checks this device's license for that account
 * through checkLicense.php, and then signs in through MarketClient. A login tap first sends a
 * verify request. A VALID status stores the license flag and email and calls startLogin; any other
 * status opens a code dialog with a countdown that sends a register request. startLogin locks the
 * form and calls authenticate, whose callback either pops the fragment on success or unlocks the
 * form and shows an error, captcha or password prompt. The accounts list is shared by the spinner
 * adapter, refreshAccounts and getSelectedEmail, so onCreateView must load it before any of them
 * run.
 */
package ru.pelnetia.app4pda.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.RequiresApi;
import android.support.v4.internal.view.SupportMenu;
import android.support.v7.internal.view.SupportMenuInflater;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.adapters.LicenseAdapter;
import ru.pelnetia.app4pda.auth.MarketClient;
import ru.pelnetia.app4pda.auth.MarketClient.LoginCallback;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.backup.HttpHelper.EmptyJsonListener;
import ru.pelnetia.app4pda.backup.HttpHelper.HttpRequest;
import ru.pelnetia.app4pda.backup.PackageHelper;
import ru.pelnetia.app4pda.dialog.CaptchaDialog;
import ru.pelnetia.app4pda.dialog.CaptchaDialog.CaptchaListener;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.dialog.MessageDialog.NoOpDialogListener;
import ru.pelnetia.app4pda.fragments.base.BaseFragment;
import ru.pelnetia.app4pda.items.License;
import ru.pelnetia.app4pda.ui.WebViewActivity;
import ru.pelnetia.app4pda.util.AppUtils;

public class AuthGoogleFragment extends BaseFragment {
    /**
     * Request code passed to the account chooser and matched again in onActivityResult.
     */
    static final int REQUEST_ACCOUNT_PICKER = 25668;
    /**
     * The same list instance is handed to AccountAdapter, so refreshAccounts refills it in place
     * rather than replacing it, and the spinner sees the change after notifyDataSetChanged.
     */
    private List<Account> accounts;
    private AccountAdapter accountAdapter;
    private Spinner accountSpinner;
    /**
     * Opens the system account chooser; onCreateView hides it below API 14 or without the Google
     * services package, and it may be null if the layout has no such view.
     */
    private View accountButton;
    /**
     * Application-scoped client fetched in onCreate; authenticate and logout both go through it.
     */
    private MarketClient authManager;
    private EditText emailEdit;
    private Button loginButton;
    private Button logoutButton;
    private TextView messageView;
    private EditText passwordEdit;
    private View progressView;
    
    /**
     * Spinner adapter that reads the fragment's account list directly and shows each account's
     * name as plain text.
     */
    private class AccountAdapter extends BaseAdapter {
        private List<Account> accounts;
        private Context context;

        public AccountAdapter(Context context, List<Account> accounts2) {
            this.accounts = accounts2;
            this.context = context;
        }

        /**
         * Returns the account name string, not the Account object.
         */
        public Object getItem(int position) {
            return getAccountName(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public int getCount() {
            return this.accounts.size();
        }

        private void bindView(View view, int position) {
            ((TextView) view).setText(getAccountName(position));
        }

        /**
         * Reuses convertView when given; a new TextView gets 10 dp horizontal and 15 dp vertical
         * padding once, and every call rebinds the text for the position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = new TextView(this.context);
                int paddingX = AppUtils.dpToPx(AuthGoogleFragment.this.getContext(), 10);
                int paddingY = AppUtils.dpToPx(AuthGoogleFragment.this.getContext(), 15);
                view.setPadding(paddingX, paddingY, paddingX, paddingY);
            }
            bindView(view, position);
            return view;
        }

        public String getAccountName(int position) {
            return ((Account) this.accounts.get(position)).name;
        }
    }

    /**
     * Runs the license check before any sign-in attempt; startLogin is reached only through a
     * VALID status, either here or from the register step.
     */
    private OnClickListener loginClickListener = new OnClickListener() {
        public void onClick(final View view) {
            HttpHelper httpHelper = HttpHelper.getInstance(AuthGoogleFragment.this.mAppContext);
            HttpRequest request = new HttpRequest(AuthGoogleFragment.this.mAppContext);
            request.setScriptName("checkLicense.php");
            request.addParam("action", "verify");
            // When a license key is already stored, the email hash is left out and the request
            // carries only the action and device key.
            if (TextUtils.isEmpty(AuthGoogleFragment.this.mSettings.getLicenseKey())) {
                request.addParam("email_hash", AppUtils.md5(AuthGoogleFragment.this.getSelectedEmail()));
            }
            request.addParam("device_key", AuthGoogleFragment.this.mSettings.getDeviceKey());
            httpHelper.requestJson(request, new EmptyJsonListener() {
                public void onResponse(JSONObject json) {
                    final JSONObject data = json.optJSONObject("data");
                    // The response is dropped when data is missing or the fragment is no longer
                    // visible, so no dialog opens over another screen.
                    if (data != null && AuthGoogleFragment.this.isVisible()) {
                        if (data.optString("license_status").equals("VALID")) {
                            AuthGoogleFragment.this.mSettings.setLicensed(true);
                            AuthGoogleFragment.this.mSettings.setGoogleAccountEmail(AuthGoogleFragment.this.getSelectedEmail());
                            AuthGoogleFragment.this.startLogin();
                            return;
                        }
                        // These fields are read only when the status is not VALID; they drive the
                        // countdown and the later register request.
                        final String requestCode = data.optString("request_code");
                        final long requestDate = data.optLong("request_date");
                        // request_date and request_timeout are both read as seconds and turned
                        // into milliseconds. Example: a timeout of 300 and a request made 60 s ago
                        // give 300000 − 60000 = 240000 ms, shown as 04:00.
                        long requestTimeoutMS = data.optInt("request_timeout") * 1000;
                        final Date registerDate = new Date();
                        // time left until the code request expires
                        long untilNextTryMS = requestTimeoutMS - (registerDate.getTime() - (1000 * requestDate));
                        final MessageDialog dialog = MessageDialog.newInstance(AuthGoogleFragment.this.getString(R.string.license_check_title), AuthGoogleFragment.this.getString(R.string.license_check_message, new Object[]{AppUtils.formatDate(new Date(untilNextTryMS), "mm:ss")}));
                        // Adds an input field with the enter-code hint; its text is later sent as
                        // response_key.
                        dialog.setEditHintDigits(AuthGoogleFragment.this.getString(R.string.captcha_enter_code), true);
                        // Ticks every second to rewrite the remaining time in the message and
                        // closes the dialog when time runs out; the isAdded checks stop it from
                        // touching a dialog that is not currently shown.
                        CountDownTimer timer = new CountDownTimer(untilNextTryMS, 1000) {
                            public void onFinish() {
                                if (dialog.isAdded()) {
                                    dialog.dismiss();
                                }
                            }

                            public void onTick(long millisUntilFinished) {
                                if (dialog.isAdded()) {
                                    dialog.setMessage((CharSequence) AuthGoogleFragment.this.getString(R.string.license_check_message, new Object[]{AppUtils.formatDate(new Date(millisUntilFinished), "mm:ss")}));
                                }
                            }
                        };
                        // Final copy so onDismissed can cancel the timer, which stops further
                        // ticks once the dialog is gone.
                        final CountDownTimer countDownTimer = timer;
                        timer.start();
                        dialog.setListener(new NoOpDialogListener() {
                            public void onShown() {
                                // -1 is DialogInterface.BUTTON_POSITIVE. Its listener is replaced
                                // only after the dialog is shown, so a tap sends the register
                                // request and the dialog stays open.
                                Button b = dialog.getButton(-1);
                                if (b != null) {
                                    b.setOnClickListener(new OnClickListener() {
                                        public void onClick(View v) {
                                            HttpHelper httpHelper = HttpHelper.getInstance(AuthGoogleFragment.this.mAppContext);
                                            HttpRequest request = new HttpRequest(AuthGoogleFragment.this.mAppContext);
                                            request.setScriptName("checkLicense.php");
                                            // Register sends the email hash, the device key, the
                                            // server's request_code and the typed code as
                                            // response_key.
                                            request.addParam("action", "register");
                                            request.addParam("email_hash", AppUtils.md5(AuthGoogleFragment.this.getSelectedEmail()));
                                            request.addParam("device_key", AuthGoogleFragment.this.mSettings.getDeviceKey());
                                            request.addParam("request_code", requestCode);
                                            request.addParam("response_key", dialog.getInputText());
                                            httpHelper.requestJson(request, new EmptyJsonListener() {
                                                public void onResponse(JSONObject json) {
                                                    JSONObject data = json.optJSONObject("data");
                                                    // Only a VALID status closes the dialog and
                                                    // continues to login; any other status leaves the
                                                    // dialog open for another try.
                                                    if (data != null && data.optString("license_status").equals("VALID")) {
                                                        dialog.dismissDialog();
                                                        AuthGoogleFragment.this.mSettings.setLicensed(true);
                                                        AuthGoogleFragment.this.mSettings.setGoogleAccountEmail(AuthGoogleFragment.this.getSelectedEmail());
                                                        AuthGoogleFragment.this.startLogin();
                                                    }
                                                }

                                                // Errors close the code dialog and show one snackbar
                                                // per error; its More action opens the full HTML
                                                // text in a dialog.
                                                public void onErrors(JSONArray errors) {
                                                    dialog.dismissDialog();
                                                    int i = 0;
                                                    while (i < errors.length()) {
                                                        final CharSequence message = Html.fromHtml(errors.optJSONObject(i).optString("error"));
                                                        AuthGoogleFragment.this.showSnackbar(message, 0, R.string.action_more, new OnClickListener() {
                                                            public void onClick(View v) {
                                                                MessageDialog.newInstance(null, message).show(AuthGoogleFragment.this.getFragmentManager(), "LicenseVerifyErrorDesc");
                                                            }
                                                        });
                                                        i++;
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }

                            // Cancelling here covers every way the dialog closes: the timer, a
                            // VALID register response, an error, or the user.
                            public void onDismissed() {
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }
                            }
                        });
                        dialog.show(AuthGoogleFragment.this.getFragmentManager(), "LicenseVerifyDialog");
                    }
                }

                // Each entry's error field is parsed as HTML and shown in its own snackbar, whose
                // More action opens the full text.
                public void onErrors(JSONArray errors) {
                    int i = 0;
                    while (i < errors.length()) {
                        final CharSequence htmlError = Html.fromHtml(errors.optJSONObject(i).optString("error"));
                        AuthGoogleFragment.this.showSnackbar(htmlError, 0, R.string.action_more, new OnClickListener() {
                            public void onClick(View v) {
                                MessageDialog.newInstance(null, htmlError).show(AuthGoogleFragment.this.getFragmentManager(), "LicenseVerifyErrorDesc");
                            }
                        });
                        i++;
                    }
                }
            });
        }
    };
    private OnClickListener logoutClickListener = new OnClickListener() {
        public void onClick(View view) {
            AuthGoogleFragment.this.logout();
        }
    };

    /**
     * Opens the system chooser limited to Google-type accounts; the true argument makes it prompt
     * even when only one account exists.
     */
    @RequiresApi(api = 14)
    private void requestAccountPicker() {
        startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null), REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Shown after a plain login error. The positive button copies the app name to the clipboard
     * and opens the account's app-passwords page in WebViewActivity.
     */
    private void showAppPasswordDialog(String error) {
        final MessageDialog dialog = MessageDialog.newInstance(getString(R.string.auth), getString(R.string.dlg_need_open_browser));
        dialog.setListener(new NoOpDialogListener() {
            public void onPositiveClick(Bundle args) {
                AppUtils.copyToClipboard(AuthGoogleFragment.this.getContext(), AuthGoogleFragment.this.getString(R.string.app_name));
                Intent intent = new Intent(AuthGoogleFragment.this.getContext(), WebViewActivity.class);
                intent.putExtra("url", "https://security.google.com/settings/security/apppasswords");
                AuthGoogleFragment.this.startActivity(intent);
                dialog.dismiss();
            }

            public int getPositiveLabel() {
                return R.string.action_open;
            }
        });
        dialog.show(getFragmentManager(), "GoogleAuthOpenBrowser");
    }

    public AuthGoogleFragment() {
    }
    /**
     * Passes the credentials and an optional captcha token and answer to MarketClient; startLogin
     * passes null for both captcha values on a first attempt. Each of the four failure callbacks
     * undoes startLogin's lock by hiding progress and re-enabling fields and buttons.
     */
    private void authenticate(final String email, final String password, final String captchaToken, final String captchaAnswer) {
        this.authManager.login(email, password, captchaToken, captchaAnswer, false, new LoginCallback() {
            public void onSuccess() {
                AuthGoogleFragment.this.mSettings.setGoogleAccountEmail(email);
                // The fragment is popped only while it is still attached to an activity.
                if (AuthGoogleFragment.this.getActivity() != null) {
                    AuthGoogleFragment.this.getFragmentManager().popBackStack();
                }
            }

            public void onError(String message) {
                // The password is cleared, so it must be typed again before the next attempt.
                AuthGoogleFragment.this.passwordEdit.setText("");
                AuthGoogleFragment.this.setProgressVisible(false);
                AuthGoogleFragment.this.setFieldsEnabled(true);
                AuthGoogleFragment.this.setLoginEnabled(true);
                AuthGoogleFragment.this.showAppPasswordDialog(message);
            }

            public void onErrorHtml(String message, final CharSequence html) {
                AuthGoogleFragment.this.setProgressVisible(false);
                AuthGoogleFragment.this.setFieldsEnabled(true);
                AuthGoogleFragment.this.setLoginEnabled(true);
                // The More action label is 0 when there is no HTML detail to open.
                AuthGoogleFragment.this.showSnackbar(message, 0, html != null ? R.string.action_more : 0, new OnClickListener() {
                    public void onClick(View v) {
                        MessageDialog.newInstance(null, html).show(AuthGoogleFragment.this.getFragmentManager(), "GooglePlayErrorDesc");
                    }
                });
            }

            public void onCaptchaRequired(String captchaUrl, String token) {
                AuthGoogleFragment.this.setProgressVisible(false);
                AuthGoogleFragment.this.setFieldsEnabled(true);
                AuthGoogleFragment.this.setLoginEnabled(true);
                // The captcha answer and its token restart authenticate with the same email and
                // password.
                CaptchaDialog.newInstance(captchaUrl, token, new CaptchaListener() {
                    public void onCaptchaEntered(String answer, String token) {
                        AuthGoogleFragment.this.authenticate(email, password, token, answer);
                    }
                }).show(AuthGoogleFragment.this.getFragmentManager(), "GoogleAuthOpenCaptcha");
            }

            // Offers a neutral button that reveals the password field so the user can type a
            // password instead of using the system account alone.
            public void onAuthFailed() {
                AuthGoogleFragment.this.setProgressVisible(false);
                AuthGoogleFragment.this.setFieldsEnabled(true);
                AuthGoogleFragment.this.setLoginEnabled(true);
                final MessageDialog dialog = MessageDialog.newInstance(AuthGoogleFragment.this.getString(R.string.auth), AuthGoogleFragment.this.getString(R.string.google_accounts_management_permission_check));
                dialog.setNeutralButton(AuthGoogleFragment.this.getString(R.string.google_accounts_management_enter_password));
                dialog.setListener(new NoOpDialogListener() {
                    public void onNeutralClick() {
                        dialog.dismissDialog();
                        if (AuthGoogleFragment.this.passwordEdit != null) {
                            AuthGoogleFragment.this.passwordEdit.setVisibility(0);
                            AuthGoogleFragment.this.passwordEdit.requestFocus();
                            // Login stays disabled until the password TextWatcher sees text in the
                            // now-visible field.
                            AuthGoogleFragment.this.setLoginEnabled(false);
                        }
                    }

                    public int getPositiveLabel() {
                        return 0;
                    }
                });
                dialog.show(AuthGoogleFragment.this.getFragmentManager(), "GoogleAccountNeedPermission");
            }
        });
    }

    /**
     * Reloads accounts from settings only when force is set, as after the account picker, then
     * selects the account whose name equals preferredSelection, falling back to position 0. With
     * accounts, the spinner is shown and the email and password fields are hidden. With none, the
     * typed-email form is shown and login is enabled only if already authorized. Example: accounts
     * [a, b] and preferred "b" select 1; a null preferred name selects 0.
     */
    private void refreshAccounts(String preferredSelection, boolean force) {
        boolean isAuthorized = false;
        if (force) {
            List<Account> accs = this.mSettings.getGoogleAccounts();
            this.accounts.clear();
            this.accounts.addAll(accs);
            this.accountAdapter.notifyDataSetChanged();
        }
        int selection = -1;
        // There is no break, so if names repeat, the last match wins.
        for (int i = 0; i < this.accounts.size(); i++) {
            if (TextUtils.equals(((Account) this.accounts.get(i)).name, preferredSelection)) {
                selection = i;
            }
        }
        final Spinner spinner = this.accountSpinner;
        if (selection < 0) {
            selection = 0;
        }
        spinner.setSelection(selection);
        // Counts as authorized only when settings say so and a preferred email is known; this
        // picks which of login or logout is shown.
        boolean isAuth = this.mSettings.isGoogleAuthorized() && !TextUtils.isEmpty(preferredSelection);
        if (this.accounts.size() > 0) {
            if (this.accounts.size() == 1) {
                this.accountSpinner.setEnabled(false);
            }
            this.messageView.setText(Html.fromHtml(getString(R.string.google_accounts_management_message_system)));
            this.emailEdit.setVisibility(8);
            this.passwordEdit.setVisibility(8);
            this.accountSpinner.setVisibility(0);
            setLoginEnabled(true);
        } else {
            this.messageView.setText(Html.fromHtml(getString(R.string.google_accounts_management_message_editable)));
            this.emailEdit.setText(preferredSelection);
            this.emailEdit.setVisibility(0);
            this.passwordEdit.setVisibility(0);
            this.accountSpinner.setVisibility(8);
            setLoginEnabled(isAuth);
        }
        updateButtonVisibility(isAuth);
        // Fields are editable only while not authorized; once signed in they stay locked until
        // logout.
        if (!isAuth) {
            isAuthorized = true;
        }
        setFieldsEnabled(isAuthorized);
    }

    /**
     * Login and logout are never visible together: 8 is View.GONE and 0 is View.VISIBLE.
     */
    private void updateButtonVisibility(boolean isAuthorized) {
        if (this.loginButton != null) {
            this.loginButton.setVisibility(isAuthorized ? 8 : 0);
        }
        if (this.logoutButton != null) {
            this.logoutButton.setVisibility(isAuthorized ? 0 : 8);
        }
    }

    /**
     * Shows a progress dialog, sends a get request and lists each returned license in a list
     * dialog; the progress dialog is cancelled on both success and error.
     */
    private void showMyLicenses() {
        final ProgressDialog pd = new ProgressDialog(getContext());
        pd.setMessage(getString(R.string.dlg_get_license_list));
        pd.show();
        HttpHelper httpHelper = HttpHelper.getInstance(this.mAppContext);
        HttpRequest request = new HttpRequest(this.mAppContext);
        request.setScriptName("checkLicense.php");
        request.addParam("action", "get");
        if (TextUtils.isEmpty(this.mSettings.getLicenseKey())) {
            request.addParam("email_hash", AppUtils.md5(getSelectedEmail()));
        }
        request.addParam("device_key", this.mSettings.getDeviceKey());
        httpHelper.requestJson(request, new EmptyJsonListener() {
            public void onResponse(JSONObject json) {
                pd.cancel();
                JSONObject data = json.optJSONObject("data");
                // As in the verify flow, a missing data object or a hidden fragment means no
                // dialog is shown.
                if (data != null && AuthGoogleFragment.this.isVisible()) {
                    JSONArray licenses = data.optJSONArray("licenses");
                    List<License> licenseList = new ArrayList<>();
                    for (int i = 0; i < licenses.length(); i++) {
                        licenseList.add(new License(licenses.optJSONObject(i)));
                    }
                    MessageDialog.newListInstance(AuthGoogleFragment.this.getString(R.string.menu_my_license), new LicenseAdapter(AuthGoogleFragment.this.getContext(), licenseList), null).show(AuthGoogleFragment.this.getFragmentManager(), "MyLicensesDialog");
                }
            }

            public void onErrors(JSONArray errors) {
                pd.cancel();
                int i = 0;
                while (i < errors.length()) {
                    final CharSequence htmlError = Html.fromHtml(errors.optJSONObject(i).optString("error"));
                    AuthGoogleFragment.this.showSnackbar(htmlError, 0, R.string.action_more, new OnClickListener() {
                        public void onClick(View v) {
                            MessageDialog.newInstance(null, htmlError).show(AuthGoogleFragment.this.getFragmentManager(), "LicenseVerifyErrorDesc");
                        }
                    });
                    i++;
                }
            }
        });
    }

    /**
     * Null checks let this run before onCreateView has bound the views or when the layout lacks
     * one of them.
     */
    private void setFieldsEnabled(boolean isEnabled) {
        if (this.accountSpinner != null) {
            this.accountSpinner.setEnabled(isEnabled);
        }
        if (this.passwordEdit != null) {
            this.passwordEdit.setEnabled(isEnabled);
        }
        if (this.emailEdit != null) {
            this.emailEdit.setEnabled(isEnabled);
        }
        if (this.accountButton != null) {
            this.accountButton.setEnabled(isEnabled);
        }
    }

    /**
     * Reads the email and password first, because getSelectedEmail may rewrite the email field,
     * then locks the form and shows progress until authenticate reports back.
     */
    private void startLogin() {
        String email = getSelectedEmail();
        String password = this.passwordEdit.getText().toString();
        setProgressVisible(true);
        setFieldsEnabled(false);
        setLoginEnabled(false);
        this.loginButton.setEnabled(false);
        authenticate(email, password, null, null);
    }

    /**
     * Login and logout buttons always share one enabled state.
     */
    private void setLoginEnabled(boolean isEnabled) {
        if (this.loginButton != null) {
            this.loginButton.setEnabled(isEnabled);
        }
        if (this.logoutButton != null) {
            this.logoutButton.setEnabled(isEnabled);
        }
    }

    /**
     * Clears the password, signs out through MarketClient and shows the login button. Login is
     * re-enabled only when a system account exists; otherwise the TextWatcher enables it once a
     * password is typed.
     */
    private void logout() {
        this.passwordEdit.setText("");
        this.authManager.signOut();
        updateButtonVisibility(false);
        setFieldsEnabled(true);
        setLoginEnabled(this.accounts.size() > 0);
    }

    private void setProgressVisible(boolean isVisible) {
        if (this.progressView != null) {
            this.progressView.setVisibility(isVisible ? 0 : 8);
        }
    }

    /**
     * With system accounts, returns the spinner's selected name in lowercase. Otherwise it
     * lowercases the typed text, appends the Gmail domain suffix when there is no @, writes the
     * result back into the field and returns it. Example: "User" becomes "user" plus that suffix,
     * both in the field and in the result.
     */
    private String getSelectedEmail() {
        String selectedUsername;
        if (this.accounts.size() > 0) {
            return ((Account) this.accounts.get(this.accountSpinner.getSelectedItemPosition())).name.toLowerCase();
        }
        selectedUsername = this.emailEdit.getText().toString().toLowerCase();
        if (!selectedUsername.contains("@")) {
            selectedUsername = selectedUsername + "@gmail.com";
        }
        this.emailEdit.setText(selectedUsername);
        return selectedUsername.toLowerCase();
    }

    public String getLocalTag() {
        return "AuthGoogleFragment";
    }

    public String getTitle() {
        return getString(R.string.auth);
    }

    /**
     * Records in settings that the picker has been shown, so onCreateView won't open it again.
     * resultCode -1 is RESULT_OK; the chosen name from the authAccount extra forces a reload and
     * becomes the selection.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER /*25668*/:
                if (this.mSettings != null) {
                    this.mSettings.put("google_account_picker_is_show", Boolean.valueOf(true));
                }
                if (resultCode == -1 && data != null) {
                    refreshAccounts(data.getStringExtra("authAccount"), true);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context, so the client keeps no reference to the activity.
        this.authManager = MarketClient.getInstance(getContext().getApplicationContext());
    }

    public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
        return true;
    }

    public boolean onCreateCustomSplitActionMenu(SupportMenu menu, SupportMenuInflater inflater) {
        return true;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_google_auth, menu);
    }

    /**
     * Binds the views, hides the account button when the chooser can't be used, wires listeners,
     * loads accounts and may open the picker, then calls refreshAccounts with the stored email.
     * accounts and accountAdapter must both be set before refreshAccounts runs.
     */
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth_google, null);
        boolean hasGMSPackage = PackageHelper.getInstance(view.getContext()).isInstalled("com.google.android.gms");
        this.accountSpinner = (Spinner) view.findViewById(R.id.accounts);
        this.progressView = view.findViewById(R.id.progress);
        this.passwordEdit = (EditText) view.findViewById(R.id.password);
        this.emailEdit = (EditText) view.findViewById(R.id.email);
        this.loginButton = (Button) view.findViewById(R.id.login_button);
        this.logoutButton = (Button) view.findViewById(R.id.logout_button);
        this.messageView = (TextView) view.findViewById(R.id.message);
        view.findViewById(R.id.exit_button).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                AuthGoogleFragment.this.getFragmentManager().popBackStack();
            }
        });
        this.accountButton = view.findViewById(R.id.account_button);
        if (this.accountButton != null) {
            // The chooser intent needs API 14 and the Google services package.
            if (Build.VERSION.SDK_INT < 14 || !hasGMSPackage) {
                this.accountButton.setVisibility(8);
            } else {
                this.accountButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        AuthGoogleFragment.this.requestAccountPicker();
                    }
                });
            }
        }
        this.loginButton.setOnClickListener(this.loginClickListener);
        this.logoutButton.setOnClickListener(this.logoutClickListener);
        this.passwordEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Login is enabled when the password field is hidden, because a system account is
            // used, or when it holds text.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AuthGoogleFragment.this.setLoginEnabled(AuthGoogleFragment.this.passwordEdit.getVisibility() != 0 || !TextUtils.isEmpty(AuthGoogleFragment.this.passwordEdit.getText()));
            }
        });
        this.accounts = this.mSettings.getGoogleAccounts();
        // The picker opens on its own only once: Google services must be present, no accounts
        // stored, not authorized, the shown flag not yet set, and API 14 or higher.
        if (hasGMSPackage && this.accounts.size() == 0 && !this.mSettings.isGoogleAuthorized() && !this.mSettings.getBoolean("google_account_picker_is_show", false) && Build.VERSION.SDK_INT >= 14) {
            requestAccountPicker();
        }
        // The adapter shares the accounts list, so later in-place refills show up in the spinner.
        this.accountAdapter = new AccountAdapter(getActivity(), this.accounts);
        this.accountSpinner.setAdapter(this.accountAdapter);
        refreshAccounts(this.mSettings.getGoogleAccountEmail(), false);
        return view;
    }

    /**
     * Only the unlink item returns true here; the other items run their action and still pass the
     * call to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemClicked;
        if (item.getItemId() == R.id.menu_my_licenses) {
            showMyLicenses();
        }
        if (item.getItemId() == R.id.menu_change_email) {
        }
        if (item.getItemId() == R.id.menu_device_info) {
            setFragmentToActivity(new MyDeviceFragment(), "AuthGoogleFragment");
        }
        if (item.getItemId() == R.id.menu_unlink_license) {
            itemClicked = true;
            // After confirmation, sends an unregister request with the device key. On success it
            // logs out, clears the license flag and stored email, and rebuilds the menu so the
            // license items become disabled.
            MessageDialog.newInstanceWithCallback(getString(R.string.unlink_license), getString(R.string.unlink_license_message), new NoOpDialogListener() {
                public void onPositiveClick(Bundle args) {
                    HttpHelper httpHelper = HttpHelper.getInstance(AuthGoogleFragment.this.mAppContext);
                    HttpRequest request = new HttpRequest(AuthGoogleFragment.this.mAppContext);
                    request.setScriptName("checkLicense.php");
                    request.addParam("action", "unregister");
                    request.addParam("device_key", AuthGoogleFragment.this.mSettings.getDeviceKey());
                    httpHelper.requestJson(request, new EmptyJsonListener() {
                        public void onResponse(JSONObject json) {
                            AuthGoogleFragment.this.logout();
                            AuthGoogleFragment.this.mSettings.setLicensed(false);
                            AuthGoogleFragment.this.mSettings.setGoogleAccountEmail(null);
                            AuthGoogleFragment.this.invalidateOptionsMenu();
                        }

                        public void onErrors(JSONArray errors) {
                            int i = 0;
                            while (i < errors.length()) {
                                final CharSequence htmlError = Html.fromHtml(errors.optJSONObject(i).optString("error"));
                                AuthGoogleFragment.this.showSnackbar(htmlError, 0, R.string.action_more, new OnClickListener() {
                                    public void onClick(View v) {
                                        MessageDialog.newInstance(null, htmlError).show(AuthGoogleFragment.this.getFragmentManager(), "LicenseVerifyErrorDesc");
                                    }
                                });
                                i++;
                            }
                        }
                    });
                }
            }).show(getFragmentManager(), "UnlinkLicenseDialog");
        } else {
            itemClicked = super.onOptionsItemSelected(item);
        }
        return itemClicked;
    }

    /**
     * The unlink, license-list and change-email items are enabled only while settings mark the
     * device as licensed.
     */
    public void onPrepareOptionsMenu(SupportMenu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean isLinked = this.mSettings.isLicensed();
        MenuItem unlinkLicenseItem = menu.findItem(R.id.menu_unlink_license);
        if (!(unlinkLicenseItem == null || this.mSettings == null)) {
            unlinkLicenseItem.setEnabled(isLinked);
        }
        MenuItem myLicenseItem = menu.findItem(R.id.menu_my_licenses);
        if (!(myLicenseItem == null || this.mSettings == null)) {
            myLicenseItem.setEnabled(isLinked);
        }
        MenuItem changeEmailItem = menu.findItem(R.id.menu_change_email);
        if (changeEmailItem != null && this.mSettings != null) {
            changeEmailItem.setEnabled(isLinked);
        }
    }
}
