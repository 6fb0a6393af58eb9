/*
 * Asks for a new name for a package file and passes it to a RenameListener. The text field starts
 * with the current name and is checked on every edit for a minimum length and for existing files
 * in the same folder; OK is enabled only while both checks pass. A neutral button fills in a name
 * from the app name and version when a version is known. The AlertDialog is shown inside
 * onCreateDialog so its buttons can be fetched and rewired. The context given to newInstance, not
 * the fragment's activity, inflates the views and reads the preferences.
 */
package ru.pelnetia.app4pda.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.items.InstalledPackageItem2;
import ru.pelnetia.app4pda.util.AppUtils;

public class RenameFileDialog extends DialogFragment {
    private Context context;
    private InstalledPackageItem2 file;
    private RenameListener listener;

    public static RenameFileDialog newInstance(Context context, InstalledPackageItem2 file,
                                               RenameListener listener) {
        RenameFileDialog dialog = new RenameFileDialog();
        dialog.context = context;
        dialog.file = file;
        dialog.listener = listener;
        return dialog;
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
        View renameView = LayoutInflater.from(context).inflate(R.layout.dlg_rename_file, null);
        final EditText nameInput = (EditText) renameView.findViewById(R.id.name);
        final TextView errorView = (TextView) renameView.findViewById(R.id.error);
        nameInput.setText(file.getSubtitle());
        nameInput.setSingleLine();
        nameInput.setHint("");
        errorView.setLines(2);
        errorView.setTextColor(Color.RED);
        errorView.setText("");

        AlertDialog renameDialog = new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = AppUtils.sanitizeFileName(nameInput.getText().toString());
                        // An unchanged name is ignored; only a different, sanitized name reaches
                        // onRenamed.
                        boolean nameValid = !file.getSubtitle().equals(newName);
                        if (listener != null & nameValid) {
                            listener.onRenamed(newName);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) listener.onCancelled();
                    }
                })
                .setNeutralButton(R.string.formatting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) listener.onCancelled();
                    }
                })
                .create();
        renameDialog.setTitle(R.string.menu_downloads_rename);
        renameDialog.setView(renameView);
        // getButton returns null until the dialog is shown, so this has to come before the button
        // lookups below.
        renameDialog.show();
        final String splitter = PrefHelper.getInstance(context).getString("splitter_rename", "_");
        Button autoNameButton = renameDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (file.getVersionName() != null) {
            autoNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: app "My App", version "1.2" and splitter "_" give "My_App_1.2.apk".
                    // The splitter comes from the splitter_rename setting, with "_" as the
                    // default.
                    nameInput.setText(file.getAppName().replace(" ", splitter)
                            + splitter + file.getVersionName() + ".apk");
                }
            });
        } else {
            autoNameButton.setVisibility(View.GONE);
        }
        final Button okButton = renameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Added after the initial setText, so the starting name isn't validated and OK starts
        // enabled; the OK handler then drops the unchanged name.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the sanitized name, the same form OK will send, inside the file's own
                // folder.
                File tmpRenamed = new File(file.getFile().getParent()
                        + File.separator + AppUtils.sanitizeFileName(s.toString()));
                if (s.length() > 2 & !tmpRenamed.exists()) {
                    okButton.setEnabled(true);
                    errorView.setText("");
                } else {
                    okButton.setEnabled(false);
                    if (tmpRenamed.exists()) {
                        errorView.setText("С таким именем файл уже существует");
                    }
                    // Runs after the exists check, so a name that is both too short and already
                    // taken shows the length message.
                    if (s.length() < 3) {
                        errorView.setText("Минимальное количество символов 3");
                    }

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Places the cursor before the last four characters, for example at 3 in "app.apk", before
        // ".apk", so typing edits the base name.
        nameInput.setSelection(file.getSubtitle().length() - 4, file.getSubtitle().length() - 4);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the soft keyboard; nothing happens when the service isn't available.
        if (imm != null) {
            imm.showSoftInput(nameInput, 0);
        }

        return renameDialog;
    }

    public interface RenameListener {
        void onRenamed(String newName);
        void onCancelled();
    }
}
