/*
 * Signs the user in either with username, password and captcha or by reading cookies from a file
 * picked on external storage, and reports each outcome as an int through LoginListener.
 * onCreateDialog builds the views and sets them up from the mode stored in PrefHelper
 * (getAuthUses: 0 for the cookie file, 1 for username and password). When the user is not logged
 * in, it also fetches a captcha. The login button runs login, which calls loginAsync with the
 * captcha fields stored by captchaListener, and a failed attempt fetches a new captcha. The
 * statuses sent are 1 on success, -1 on failure or empty input, 0 on logout and 2 when the mode is
 * saved.
 */
package ru.pelnetia.app4pda.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.backup.PackageHelper;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.icon.ImageFetcher;
import ru.pelnetia.app4pda.items.Forum;
import ru.pelnetia.app4pda.widget.GifImageView;

public class LoginDialog extends DialogFragment {

    private PrefHelper settings;
    private HttpHelper authClient;

    /**
     * Receives messages and status codes; when it is null, nothing is reported.
     */
    private LoginListener callback;

    public interface LoginListener {
        void onMessage(String err);

        void onResult(int status);
    }

    private TextView captchaView;
    private GifImageView captchaImage;

    /**
     * Captcha data from the latest onCaptcha call, sent with the next login attempt; these stay
     * null until a captcha has arrived.
     */
    private String captchaId;
    private String captchaToken;
    private String captchaKey;

    final HttpHelper.CaptchaCallback captchaListener = new HttpHelper.CaptchaCallback() {
        @Override
        public void onCaptcha(String url, String captchaId, String captchaToken, String captchaKey) {
            // A null url leaves the earlier captcha and its stored values in place. Clearing a
            // typed answer also fires the text watcher, which disables login until a new answer is
            // typed.
            if (url != null) {
                captchaImage.setVisibility(View.VISIBLE);
                captchaImage.setGifUrl(url);
                captchaView.setEnabled(true);
                if (captchaView.length() > 0) {
                    captchaView.setText("");
                }

                LoginDialog.this.captchaId = captchaId;
                LoginDialog.this.captchaToken = captchaToken;
                LoginDialog.this.captchaKey = captchaKey;
            }
        }
    };

    private void notifyStatus(int status) {
        if (callback != null) {
            callback.onResult(status);
        }
    }

    private void login(String login, String password, boolean privacy, String captcha) {
        try {
            // Non-cancelable, so the user cannot act while the request runs; onLoginResult and the
            // empty-input branch close it.
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.auth_login));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The username is stored before the check, so it is kept even when the attempt is
            // rejected. The check reads settings.getAuthUsername(), not the argument.
            settings.setAuthUsername(login);
            // An empty username or password skips the request: the cookies are cleared and -1 is
            // reported.
            if (settings.getAuthUsername().length() > 0 && password.length() > 0) {

                HttpHelper.LoginCallback loginCallback = new HttpHelper.LoginCallback() {
                    @Override
                    public void onLoginResult(boolean result) {
                        // Reports 1 or -1 first. On success it then closes the login dialog
                        // itself; on failure it requests a fresh captcha for the next try.
                        notifyStatus(result ? 1 : -1);
                        if (result) {
                            dialog.dismiss();
                        } else {
                            authClient.fetchCaptcha(captchaListener);
                        }

                        progressDialog.cancel();
                    }

                    @Override
                    public void onLoginError(String err) {
                        // Only forwards the message; the status and both dialogs are left as they
                        // are.
                        if (callback != null) {
                            callback.onMessage(err);
                        }
                    }
                };

                // Sends the captcha id, token and key from the last onCaptcha, so the typed answer
                // must belong to the captcha currently shown.
                authClient.loginAsync(settings.getAuthUsername(), password, privacy, captcha, captchaId, captchaToken, captchaKey, loginCallback);
            } else {
                settings.setCookies("");
                notifyStatus(-1);
                progressDialog.cancel();
            }
        } catch (Exception ex) {
            // Any exception is printed and dropped, and no status is reported for it.
            ex.printStackTrace();
        }
    }

    public void setListener(LoginListener callback) {
        this.callback = callback;
    }

    /**
     * Set in onCreateDialog; the login callback dismisses it on success.
     */
    private AlertDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        // settings and authClient are first set here and login uses them, so login can only run
        // after this.
        settings = PrefHelper.getInstance(activity);
        authClient = HttpHelper.getInstance(activity);
        final ImageFetcher imageFetcher = ImageFetcher.getInstance(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogLayout = inflater.inflate(R.layout.dlg_login_new, null);

        final EditText loginEdit = (EditText) dialogLayout.findViewById(R.id.username);
        final EditText passwordEdit = (EditText) dialogLayout.findViewById(R.id.password);
        final CheckBox privacyCheckbox = (CheckBox) dialogLayout.findViewById(R.id.privacy);

        final View cookieContainer = dialogLayout.findViewById(R.id.container_4pda_cookie);
        final RadioButton rb4pdaCookie = (RadioButton) dialogLayout.findViewById(R.id.use_4pda_cookie);
        RadioButton rbUsernamePassword = (RadioButton) dialogLayout.findViewById(R.id.use_username_password);
        final ImageButton choiceBtn = (ImageButton) dialogLayout.findViewById(R.id.choice_path_to_cookie);
        final TextView usernameCookieEdit = (TextView) dialogLayout.findViewById(R.id.username_cookie);
        final TextView pathToCookieEdit = (TextView) dialogLayout.findViewById(R.id.path_to_cookie);
        TextView errorView = (TextView) dialogLayout.findViewById(R.id.cookie_error);

        final ImageView userIcon = (ImageView) dialogLayout.findViewById(R.id.user_icon);

        LinearLayout captchaLayout = (LinearLayout) dialogLayout.findViewById(R.id.captcha_layout);

        captchaImage = (GifImageView) dialogLayout.findViewById(R.id.captcha_img);
        captchaView = (TextView) dialogLayout.findViewById(R.id.captcha);
        ImageButton captchaUpdate = (ImageButton) dialogLayout.findViewById(R.id.captcha_update);
        // setLayerType exists only from API 11, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            captchaImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (errorView != null) {
            String cookies = settings.getCookies();
            // The error line is shown only when the stored cookies equal the marker
            // forum_cookie_not_valid.
            errorView.setVisibility(TextUtils.equals(cookies, "forum_cookie_not_valid") ? View.VISIBLE : View.GONE);
        }

        final Forum userForum = new Forum(settings.getAvatarUrl(), 3, R.drawable.default_user_icon);
        // Mode 0 checks the cookie option and locks the username fields, and mode 1 does the
        // reverse. Any other value leaves both options unchecked and the fields as inflated.
        switch (settings.getAuthUses()) {
            case 0:
                rb4pdaCookie.setChecked(true);
                choiceBtn.setEnabled(true);
                loginEdit.setEnabled(false);
                passwordEdit.setEnabled(false);
                privacyCheckbox.setEnabled(false);
                break;
            case 1:
                rbUsernamePassword.setChecked(true);
                choiceBtn.setEnabled(false);
                loginEdit.setEnabled(true);
                passwordEdit.setEnabled(true);
                privacyCheckbox.setEnabled(true);
                break;
        }
        captchaUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authClient.fetchCaptcha(captchaListener);
            }
        });
        // The cookie option is offered only when write-storage permission is granted and one of
        // the two named packages is installed. Otherwise its container and both radio options are
        // hidden and the username fields are enabled.
        boolean hasStoragePermission = ContextCompat
                .checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        final PackageHelper packageHelper = PackageHelper.getInstance(activity);

        if (hasStoragePermission && (packageHelper.isInstalled("org.softeg.slartus.forpdaplus") || packageHelper.isInstalled("org.softeg.slartus.forpda"))) {
            cookieContainer.setVisibility(View.VISIBLE);

            choiceBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The picker starts at the parent of the saved cookie path, or of externalDir
                    // + /data/ when none is saved. java.io.File drops the trailing slash, so the
                    // default case opens at externalDir itself.
                    String chosenCookiePath = settings.getCookiePath();
                    if (chosenCookiePath == null) {
                        chosenCookiePath = PrefHelper.externalDir + "/data/";
                    }
                    FileSelectDialog directoryPicker = FileSelectDialog.newInstance(
                            new File(chosenCookiePath).getParentFile().getAbsolutePath(),
                            null, true);
                    directoryPicker.setSelectListener(new FileSelectDialog.FileSelectListener() {
                        @Override
                        public boolean onFileChosen(String file) {
                            // For a file that loadCookiesFromFile accepts, the path is shown with
                            // externalDir replaced by {SD} (externalDir + /a/c shows as {SD}/a/c),
                            // along with the forum user and avatar, and true is returned. A
                            // rejected file shows a toast and returns false.
                            if (settings.loadCookiesFromFile(file)) {
                                pathToCookieEdit.setText(file.replace(PrefHelper.externalDir, "{SD}"));
                                usernameCookieEdit.setText(settings.getForumUser());
                                int userId = settings.getUserId();
                                // The default icon is set first so that a previous avatar does not
                                // stay when userId is 0.
                                userIcon.setImageResource(R.drawable.default_user_icon);
                                if (userId != 0) {
                                    userForum.setName(settings.getAvatarUrl());
                                    imageFetcher.loadImage(userForum, userIcon);
                                }
                                return true;
                            } else {
                                Context context = getActivity().getApplicationContext();
                                Toast.makeText(context, R.string.forpda_cookie_wrong, Toast.LENGTH_SHORT).show();
                            }
                            return false;
                        }
                    });
                    directoryPicker.show(getFragmentManager(), "FileDirectoryPickerDialog");
                }
            });

            // Shows the saved cookie file's path, user and avatar, as after a successful pick.
            String path = settings.getCookiePath();
            if (path != null) {
                pathToCookieEdit.setText(path.replace(PrefHelper.externalDir, "{SD}"));
                usernameCookieEdit.setText(settings.getForumUser());
                int userId = settings.getUserId();
                if (userId != 0) {
                    userForum.setName(settings.getAvatarUrl());
                    imageFetcher.loadImage(userForum, userIcon);
                }
            } else {
                pathToCookieEdit.setText(R.string.auth_choice_path_to_cookie);
            }
            if (rb4pdaCookie.isChecked()) {
            } else if (rbUsernamePassword.isChecked()) {
            }
        } else {
            cookieContainer.setVisibility(View.GONE);

            rb4pdaCookie.setVisibility(View.GONE);
            rbUsernamePassword.setVisibility(View.GONE);

            loginEdit.setEnabled(true);
            passwordEdit.setEnabled(true);
            privacyCheckbox.setEnabled(true);
        }
        loginEdit.setText(settings.getAuthUsername());
        // Counts as logged in only in mode 1; a cookie-mode login leaves the username fields as
        // they were set above.
        final boolean loggedin = settings.isLoggedIn() && settings.getAuthUses() == 1;
        if (loggedin) {
            loginEdit.setEnabled(false);
            passwordEdit.setEnabled(false);
            privacyCheckbox.setEnabled(false);
            // Fills the password field with its hint text, which also makes it non-empty for the
            // login button checks.
            passwordEdit.setText(passwordEdit.getHint());
        } else {
            captchaLayout.setVisibility(View.VISIBLE);
            // A captcha is fetched at once only when not logged in, and the captcha row is shown
            // only then.
            authClient.fetchCaptcha(captchaListener);
        }
        // The positive button gets a null listener here; its real handler is attached after show,
        // which keeps the dialog open while a login runs, because listeners set through the
        // builder close the dialog after the click.
        dialog = new AlertDialog.Builder(activity)
                .setPositiveButton(loggedin ? R.string.auth_logout : R.string.auth_login, null)
                .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.auth_save, new DialogInterface.OnClickListener() {
                    // Saves the chosen mode, resets the device id and reports 2; being a builder
                    // listener, the dialog closes after the click.
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setAuthUses(rb4pdaCookie.isChecked() ? 0 : 1);
                        settings.resetDeviceId();
                        notifyStatus(2);
                    }
                })
                .setTitle(R.string.auth_login)
                .setView(dialogLayout)
                .create();
        dialog.show();

        final Button positiveBtn = dialog.getButton(Dialog.BUTTON_POSITIVE);
        final Button neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);

        // At first, save is shown only in mode 0 and the login or logout button only in mode 1;
        // with any other stored mode, both are hidden.
        neutralButton.setVisibility(settings.getAuthUses() == 0 ? View.VISIBLE : View.GONE);
        positiveBtn.setVisibility(settings.getAuthUses() == 1 ? View.VISIBLE : View.GONE);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches first reset the device id and store mode 1, so logging out also
                // leaves mode 1. Logout clears the cookies, reports 0 and closes the dialog;
                // otherwise login runs with the current field values.
                settings.resetDeviceId();
                settings.setAuthUses(1);
                if (loggedin) {
                    settings.setCookies("");
                    notifyStatus(0);
                    dialog.dismiss();
                } else {
                    login(loginEdit.getText().toString(),
                            passwordEdit.getText().toString(),
                            privacyCheckbox.isChecked(),
                            captchaView.getText().toString());
                }
            }
        });
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit in the username, password or captcha field switches to the login
                // button, hides save, and enables login only when all three fields are non-empty.
                // For example, a filled user and password with an empty captcha keeps login
                // disabled.
                String loginText = loginEdit.getText().toString();
                String passwordText = passwordEdit.getText().toString();
                String captchaText = captchaView != null ? captchaView.getText().toString() : null;
                boolean enableLogin = !TextUtils.isEmpty(loginText) && !TextUtils.isEmpty(passwordText) && !TextUtils.isEmpty(captchaText);
                neutralButton.setVisibility(View.GONE);
                positiveBtn.setVisibility(View.VISIBLE);
                positiveBtn.setEnabled(enableLogin);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        loginEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        captchaView.addTextChangedListener(textWatcher);

        RadioGroup radioGroup = (RadioGroup) dialogLayout.findViewById(R.id.auth_container);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The cookie option locks the username fields, enables the picker, hides login,
                // and shows save only when the stored mode is not 0, so save appears only for a
                // change of mode.
                switch (checkedId) {
                    case R.id.use_4pda_cookie: {
                        loginEdit.setEnabled(false);
                        passwordEdit.setEnabled(false);
                        privacyCheckbox.setEnabled(false);
                        choiceBtn.setEnabled(true);
                        neutralButton.setVisibility(settings.getAuthUses() == 0 ? View.GONE : View.VISIBLE);
                        positiveBtn.setVisibility(View.GONE);
                        break;
                    }
                    // With the username option, the fields are editable unless logged in, save is
                    // shown only when the stored mode is not 1, and login is shown. Login is
                    // enabled when logged in, since it then logs out, or when all three fields are
                    // filled.
                    case R.id.use_username_password: {
                        loginEdit.setEnabled(!loggedin);
                        passwordEdit.setEnabled(!loggedin);
                        privacyCheckbox.setEnabled(!loggedin);
                        choiceBtn.setEnabled(false);
                        neutralButton.setVisibility(settings.getAuthUses() == 1 ? View.GONE : View.VISIBLE);
                        positiveBtn.setVisibility(View.VISIBLE);
                        String loginText = loginEdit.getText().toString();
                        String passwordText = passwordEdit.getText().toString();
                        String captchaText = captchaView != null ? captchaView.getText().toString() : null;
                        boolean enableLogin = !TextUtils.isEmpty(loginText) && !TextUtils.isEmpty(passwordText) && !TextUtils.isEmpty(captchaText);
                        positiveBtn.setEnabled(loggedin || enableLogin);
                        break;
                    }
                }
            }
        });
        return dialog;
    }
}
