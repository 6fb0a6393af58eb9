/*
 * Shows a single-choice list built from a SparseArray and reports the key of the picked row
 * through ChoiceListener. newInstance stores the title, the items and the preselected key.
 * onCreateDialog copies the values into an array in the SparseArray's index order and maps the
 * tapped row back to its key. The listener comes from setListener or from a target fragment that
 * implements ChoiceListener, whichever was set last.
 */
package ru.pelnetia.app4pda.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

public class ChoiceDialog extends DialogFragment {

    public interface ChoiceListener {
        void onItemSelected(int key);
    }

    private String title;
    /**
     * Row i of the list shows valueAt(i), so rows follow ascending key order.
     */
    private SparseArray<CharSequence> items;
    private int selectedKey;

    private ChoiceListener listener;

    public static ChoiceDialog newInstance(String title, SparseArray<CharSequence> items, int selectedKey) {
        ChoiceDialog dialog = new ChoiceDialog();
        dialog.title = title;
        dialog.items = items;
        dialog.selectedKey = selectedKey;
        return dialog;
    }

    public void setListener(ChoiceListener listener) {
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
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        CharSequence[] list = new CharSequence[items.size()];

        for (int i = 0; i < items.size(); i++) {
            list[i] = items.valueAt(i);
        }
        DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Maps the row index to its key: with items {3: A, 7: B}, tapping row 1
                    // reports 7.
                    listener.onItemSelected(items.keyAt(which));
                }
                // Closes after a single pick; the dialog has no OK button.
                dialog.cancel();
            }
        };
        // indexOfKey returns a negative value for a key that is not in items, which leaves no row
        // checked. With selectedKey 7 in the example above, row 1 is checked.
        builder.setSingleChoiceItems(list, items.indexOfKey(selectedKey), cl);
        return builder.create();
    }

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        // Replaces any listener set earlier by setListener; a target that does not implement
        // ChoiceListener leaves the listener unchanged.
        if (fragment instanceof ChoiceListener)
            listener = (ChoiceListener) fragment;
        super.setTargetFragment(fragment, requestCode);
    }
}
