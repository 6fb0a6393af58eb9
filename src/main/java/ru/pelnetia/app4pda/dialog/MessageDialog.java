/*
 * Builds a configurable alert dialog inside a DialogFragment. Callers pick a factory and call the
 * setters before the fragment is shown, because onCreateDialog reads the fields once to decide the
 * buttons, an optional checkbox and/or text field, or an adapter list. Button labels and callbacks
 * come from a DialogListener: a zero label leaves that button out, and with no listener only a
 * Close button appears. The AlertDialog is shown as soon as it is built, so the message view and
 * buttons exist and can be made selectable, resized, given link handling and rewired. Callers read
 * results back through getInputText, isCheckBoxChecked and getButton.
 */
package ru.pelnetia.app4pda.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.util.AppUtils;
import ru.pelnetia.app4pda.util.SpanMovementMethod;

public class MessageDialog extends DialogFragment {
    /**
     * The AlertDialog built by onCreateDialog; it is null before that, which the live-update
     * methods check.
     */
    private AlertDialog dialog;

    private CharSequence title;
    private CharSequence message;
    /**
     * Message size in sp; 0 or less keeps the theme's size.
     */
    private int messageTextSize;
    private CharSequence neutralText;
    private String checkBoxText;
    private String editHint;
    private boolean digitsOnly;
    private DialogListener listener;
    private CompoundButton.OnCheckedChangeListener checkedListener;
    private CheckBox checkBox;
    private boolean linksClickable;
    private EditText editText;
    private ListAdapter adapter;
    private DialogInterface.OnClickListener adapterClickListener;
    /**
     * When true, the neutral button calls the listener without closing the dialog; see the end of
     * onCreateDialog.
     */
    private boolean keepOpenOnNeutral;

    /**
     * Used when links are not enabled: the message gets a SpanMovementMethod with this handler, so
     * tapping a link copies its url to the clipboard instead of opening it.
     */
    private SpanMovementMethod.OnLinkClickListener linkClickHandler = new SpanMovementMethod.OnLinkClickListener() {
        @Override
        public void onLinkClick(TextView widget, String url) {
            AppUtils.copyToClipboard(getContext(), url);
        }
    };


    /**
     * Shows a tappable list built from the adapter; with no listener set, the only button is
     * Close.
     */
    public static MessageDialog newListInstance(CharSequence title, ListAdapter adapter,
                                                DialogInterface.OnClickListener clickListener) {
        MessageDialog f = new MessageDialog();
        f.title = title;
        f.adapter = adapter;
        f.adapterClickListener = clickListener;
        return f;
    }

    public static MessageDialog newInstance(CharSequence title, CharSequence message) {
        MessageDialog f = new MessageDialog();
        f.title = title;
        f.message = message;
        return f;
    }

    public static MessageDialog newInstanceWithCallback(CharSequence title, CharSequence message,
                                                        DialogListener listener) {
        MessageDialog f = newInstance(title, message);
        f.listener = listener;
        return f;
    }

    /**
     * Buttons exist only on a showing dialog, so this returns null before the fragment is shown
     * and after it is closed.
     */
    public Button getButton(int whichButton) {
        if (dialog != null && dialog.isShowing()) {
            return dialog.getButton(whichButton);
        } else {
            return null;
        }
    }

    /**
     * Must be called before the dialog is created or before setMessage, since both read the flag
     * when they choose the movement method; once set, links are handled by LinkMovementMethod.
     */
    public void enableLinks() {
        linksClickable = true;
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedListener) {
        this.checkedListener = checkedListener;
    }

    /**
     * Stores the text for a later onCreateDialog. If the dialog already exists, it also rewrites
     * the message view with the same selectable text and link handling that onCreateDialog
     * applies; the text size set there is left as it is.
     */
    public void setMessage(CharSequence message) {
        this.message = message;
        if (dialog != null) {
            TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
            if (messageView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    messageView.setTextIsSelectable(true);
                }
                messageView.setText(this.message);
                MovementMethod movementMethod;
                if (linksClickable) {
                    movementMethod = new LinkMovementMethod();
                } else {
                    movementMethod = SpanMovementMethod.getInstance(linkClickHandler);
                }
                messageView.setMovementMethod(movementMethod);
            }
        }
    }

    public void setCheckBoxText(String checkBoxText) {
        this.checkBoxText = checkBoxText;
    }

    /**
     * A non-null hint is what makes the field appear; with digitsOnly the field takes digits and a
     * decimal point, with no sign.
     */
    public void setEditHintDigits(String editHint, boolean digitsOnly) {
        this.editHint = editHint;
        this.digitsOnly = digitsOnly;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when the dialog was never built or is already closed.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setMessageTextSize(int sp) {
        messageTextSize = sp;
    }

    public void setEditHint(String editHint) {
        this.editHint = editHint;
    }

    /**
     * A non-null text adds the neutral button; keepOpen decides whether tapping it also closes the
     * dialog.
     */
    public void setNeutralButtonKeepOpen(String neutralText, boolean keepOpen) {
        this.neutralText = neutralText;
        this.keepOpenOnNeutral = keepOpen;
    }

    /**
     * Returns an empty string when no text field was requested, so callers get no null.
     */
    public String getInputText() {
        return editText != null ? editText.getText().toString() : "";
    }

    public void setNeutralButton(String neutralText) {
        this.neutralText = neutralText;
        this.keepOpenOnNeutral = false;
    }

    /**
     * False when no checkbox was requested.
     */
    public boolean isCheckBoxChecked() {
        return checkBox != null && checkBox.isChecked();
    }

    /**
     * Cancelling, for example with the back key, reports onCancelled; the dialog is then dismissed
     * as well, which reports onDismissed.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        if (listener != null) listener.onCancelled();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (listener != null) listener.onDismissed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title, message and listener live only in fields, so a dialog that the system restores
        // after the activity was recreated would be empty; it is closed instead.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);

        // The positive button exists only when a listener supplies a non-zero label. Its callback
        // receives the fragment's arguments, which are null unless setArguments was called.
        if (listener != null && listener.getPositiveLabel() != 0) {
            builder.setPositiveButton(listener.getPositiveLabel(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            if (listener != null) listener.onPositiveClick(getArguments());
                        }
                    }
            );
        }
        // With a listener, the negative button appears only for a non-zero label. With no listener
        // it is always added as Close, so a plain message can still be closed. Example:
        // NoOpDialogListener gives a Yes/No pair, while a listener whose two labels are 0 gets
        // neither button.
        if (listener == null || listener.getNegativeLabel() != 0) {
            builder.setNegativeButton(listener != null ? listener.getNegativeLabel() : R.string.action_close,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            if (listener != null) listener.onNegativeClick();
                        }
                    }
            );
        }
        // Added only after setNeutralButton or setNeutralButtonKeepOpen has supplied a label.
        if (neutralText != null) {
            builder.setNeutralButton(neutralText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            if (listener != null) listener.onNeutralClick();
                        }
                    }
            );
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            if (listener != null) listener.onCancelled();
                                        }
                                    }
        );


        // Declared outside the if so the text-field branch below can tell whether both views must
        // be stacked.
        View checkBoxView = null;
        if (checkBoxText != null) {
            checkBoxView = getActivity().getLayoutInflater().inflate(R.layout.dlg_checkbox, null);
            checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkBox);
            checkBox.setText(checkBoxText);
            checkBox.setOnCheckedChangeListener(checkedListener);
            builder.setView(checkBoxView);
        }

        // A non-null hint switches the text field on; its text is read later through getInputText.
        if (editHint != null) {
            View editTextView = getActivity().getLayoutInflater().inflate(R.layout.dlg_edittext, null);
            editText = (EditText) editTextView.findViewById(R.id.editText);
            editText.setHint(editHint);
            if (digitsOnly) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setInputType(EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
                editText.setKeyListener(DigitsKeyListener.getInstance(false, true));
            }
            editText.requestFocus();
            // An AlertDialog holds one custom view. When there is both a checkbox and a field,
            // they go into a vertical LinearLayout with the checkbox on top, and this replaces the
            // checkbox-only view set above.
            if (checkBoxView != null) {
                LinearLayout container = new LinearLayout(getActivity());
                container.setOrientation(LinearLayout.VERTICAL);
                container.addView(checkBoxView);
                container.addView(editTextView);
                builder.setView(container);
            } else {
                builder.setView(editTextView);
            }
        }

        // Tapping an item closes the dialog and passes the item's position to
        // adapterClickListener.
        if (adapter != null) {
            builder.setAdapter(adapter, adapterClickListener);
        }

        dialog = builder.create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) listener.onDismissed();
            }
        });
        // Shown here so the message view and buttons exist for the changes below; findViewById and
        // getButton return null before the dialog is shown.
        dialog.show();

        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                messageView.setTextIsSelectable(true);
            }
            // Example: setMessageTextSize(18) gives 18sp, while the default 0 keeps the theme's
            // size.
            if (messageTextSize > 0) {
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize);
            }

            MovementMethod movementMethod;
            if (linksClickable) {
                movementMethod = new LinkMovementMethod();
            } else {
                movementMethod = SpanMovementMethod.getInstance(linkClickHandler);
            }
            messageView.setMovementMethod(movementMethod);
        }

        // Setting the button's own View listener after show replaces AlertDialog's built-in
        // handler, which would close the dialog. The listener is still told, but the dialog stays
        // open, for example so it can update the message.
        if (keepOpenOnNeutral) {
            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onNeutralClick();
                    }
                });
            }
        }

        // Called after show, so the listener can already use getButton and getInputText here.
        if (listener != null) listener.onShown();

        return dialog;
    }

    /**
     * Labels and callbacks for the dialog. The label methods return string resource ids, and 0
     * hides that button.
     */
    public interface DialogListener {
        int getPositiveLabel();
        void onPositiveClick(Bundle args);

        int getNegativeLabel();
        void onNegativeClick();

        void onNeutralClick();
        void onCancelled();

        void onShown();
        void onDismissed();
    }

    /**
     * A base class to extend: by default it gives a Yes/No pair with empty callbacks.
     */
    public static class NoOpDialogListener implements DialogListener {
        @Override
        public int getPositiveLabel() {
            return android.R.string.yes;
        }

        @Override
        public void onPositiveClick(Bundle args) {}

        @Override
        public int getNegativeLabel() {
            // Follows the positive label: a subclass that returns 0 from getPositiveLabel gets a
            // single Close button instead of a lone No.
            return (getPositiveLabel() != 0) ? android.R.string.no : R.string.action_close;
        }

        @Override
        public void onNegativeClick() {}

        @Override
        public void onNeutralClick() {}

        @Override
        public void onCancelled() {}

        @Override
        public void onShown() {}

        @Override
        public void onDismissed() {}
    }
}
