/*
 * Lets the user edit two topic ids, one for apps and one for games, and hands both to a
 * TopicIdsListener when OK is pressed; Cancel reports nothing. Ids above zero given to newInstance
 * are filled in as starting text after the dialog is shown. The ids and listener live only in
 * fields, so instances must come from newInstance.
 */
package ru.pelnetia.app4pda.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.util.AppUtils;

public class DigestDraftSettingsDialog extends DialogFragment {
	/**
	 * Starting values only; what the user types is read back from the inputs, not stored here.
	 */
	private int appsTopicId;
	private int gamesTopicId;
	private TopicIdsListener listener;

	public interface TopicIdsListener {
		void onTopicIdsChanged(int appsTopicId, int gamesTopicId);
	}

	public DigestDraftSettingsDialog() {
	}

	public static DigestDraftSettingsDialog newInstance(int appsTopicId, int gamesTopicId,
	                                                    TopicIdsListener listener) {
		DigestDraftSettingsDialog digestDraftSettingsDialog = new DigestDraftSettingsDialog();
		digestDraftSettingsDialog.listener = listener;
		digestDraftSettingsDialog.appsTopicId = appsTopicId;
		digestDraftSettingsDialog.gamesTopicId = gamesTopicId;

		return digestDraftSettingsDialog;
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
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View settingsView = inflater.inflate(R.layout.dlg_digest_draft_settings, null);
		final EditText appsInput = (EditText) settingsView
				.findViewById(R.id.apps_topic_id);
		final EditText gamesInput = (EditText) settingsView
				.findViewById(R.id.games_topic_id);
		builder.setTitle(R.string.settings);
		builder.setView(settingsView);
		builder.setNegativeButton(android.R.string.cancel, null);

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	          // Both fields are parsed with AppUtils.parseIntOrZero and reported together, even if
	          // only one was edited.
	          int appsId = AppUtils.parseIntOrZero(appsInput.getText().toString());
	          int gamesId = AppUtils.parseIntOrZero(gamesInput.getText().toString());

	          // Without a listener the entered ids are dropped.
	          if (listener != null) {
	            listener.onTopicIdsChanged(appsId, gamesId);
	          }
	        }
        }
		);

		AlertDialog alertDialog = builder.create();
		// The inputs are filled after show, on the same views the dialog displays.
		alertDialog.show();

		// A zero or negative id leaves its field empty.
		if (appsTopicId > 0) {
			appsInput.setText(String.valueOf(appsTopicId));
		}
		if (gamesTopicId > 0) {
			gamesInput.setText(String.valueOf(gamesTopicId));
		}

		return alertDialog;
	}
}
