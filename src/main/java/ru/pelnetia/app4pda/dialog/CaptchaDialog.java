/*
 * Shows a captcha image loaded from a URL above a text field, and passes the typed code together
 * with the captcha id to a CaptchaListener when OK is pressed. The OK button starts disabled and a
 * text watcher enables it only while the field holds text. The AlertDialog is shown inside
 * onCreateDialog so that its positive button already exists and can be given its own click
 * handler, which reports the code and then dismisses.
 */
package ru.pelnetia.app4pda.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.widget.GifImageView;

public class CaptchaDialog extends DialogFragment {
	private CaptchaListener listener;
	private String captchaUrl;
	private String captchaId;
	private GifImageView captchaImage;
	private TextView captchaInput;

	/**
	 * Kept so the OK handler can dismiss the same dialog it belongs to.
	 */
	private AlertDialog dialog;

	public static CaptchaDialog newInstance(String captchaUrl, String captchaId,
			CaptchaListener listener) {
		CaptchaDialog captchaDialog = new CaptchaDialog();
		captchaDialog.captchaUrl = captchaUrl;
		captchaDialog.captchaId = captchaId;
		captchaDialog.listener = listener;

		return captchaDialog;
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
		final FragmentActivity activity = getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View capchaView = inflater.inflate(R.layout.dlg_captcha, null);
		captchaImage = (GifImageView) capchaView.findViewById(R.id.captcha_img);
		captchaInput = (TextView) capchaView.findViewById(R.id.captcha);
		ImageButton captchaUpdate = (ImageButton) capchaView.findViewById(R.id.captcha_update);
		// setLayerType exists only from API 11, so older devices skip the software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			captchaImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		captchaImage.setGifUrl(captchaUrl);
		captchaInput.setEnabled(true);
		captchaInput.setText("");
		captchaUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// The positive button gets a null listener here and a View listener after show; a listener
		// set that way replaces AlertDialog's automatic dismiss, so the handler dismisses on its
		// own.
		dialog = new AlertDialog.Builder(activity)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.action_close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).setTitle(R.string.captcha_title).setView(capchaView)
				.create();
		// getButton returns the buttons only once the dialog has been shown, so show must come
		// first.
		dialog.show();

		final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setEnabled(false);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener OK only closes the dialog.
				if (listener != null && captchaInput != null) {
					listener.onCaptchaEntered(captchaInput.getText().toString(),
							captchaId);
				}
				dialog.dismiss();
			}
		});
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the field itself rather than s; TextUtils.isEmpty is true for null and an
				// empty string, so OK stays disabled then, while whitespace alone enables it.
				String captchaInputText = captchaInput != null ? captchaInput
						.getText().toString() : null;
				boolean isEnabled = !TextUtils.isEmpty(captchaInputText);
				okButton.setEnabled(isEnabled);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		captchaInput.addTextChangedListener(watcher);
		return dialog;
	}

	public interface CaptchaListener {
		void onCaptchaEntered(String code, String captchaId);
	}
}
