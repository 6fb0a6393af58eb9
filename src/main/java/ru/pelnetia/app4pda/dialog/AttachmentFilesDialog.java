/*
 * Lists a topic's downloadable attachments in a single-choice dialog. Tapping a row opens
 * DownloadFileDialog for that file, while the adapter's own per-item click listener opens
 * PostViewDialog over the file's start and end values. Both child dialogs close this one through
 * their listeners once a download starts. The topic id, list, mode and post provider live only in
 * fields, so instances must come from newInstance.
 */
package ru.pelnetia.app4pda.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.adapters.DownloadFileAdapter;
import ru.pelnetia.app4pda.items.Downloadable;

public class AttachmentFilesDialog extends DialogFragment {
    /**
     * Handed on unchanged to each PostViewDialog this dialog opens.
     */
    private PostViewDialog.PostProvider topicInfo;

    private DownloadFileAdapter adapter;
    private String topicId;
    private List<Downloadable> attachments;
    private Downloadable selectedFile;
    /**
     * Passed to DownloadFileAdapter as its display mode.
     */
    private int mode;
    private final String tag = "AttachmentFilesDialog";

    public AttachmentFilesDialog() {

    }

    public static AttachmentFilesDialog newInstance(String topicId, ArrayList<Downloadable> attachments, int type,
                                                    PostViewDialog.PostProvider topicInfo) {
        AttachmentFilesDialog filesDialog = new AttachmentFilesDialog();
        filesDialog.topicId = topicId;
        filesDialog.attachments = attachments;
        filesDialog.mode = type;
        filesDialog.topicInfo = topicInfo;
        return filesDialog;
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

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.download);
        // itemClickListener is a field initializer, so it is already set when this runs even
        // though it is declared further down.
        adapter = new DownloadFileAdapter(getActivity(), attachments, mode);
        adapter.setClickListener(itemClickListener);
        // -1 leaves no row preselected.
        builder.setSingleChoiceItems(adapter, -1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // which is taken as an index into attachments, so the adapter's rows must
                        // match that list one for one.
                        selectedFile = attachments.get(which);
                        DownloadFileDialog downloadDialog = DownloadFileDialog.newInstance(selectedFile);
                        downloadDialog.setListener(new DownloadFileDialog.DownloadStartedListener() {
                            @Override
                            public void onStarted() {
                                // Closes this list dialog only once the download has begun; before
                                // that the download dialog sits on top of it.
                                dialog.dismiss();
                            }
                        });
                        downloadDialog.show(getFragmentManager(), "DownloadFileDialog");
                    }
                }
        );
        return builder.create();
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter's row view carries its Integer position in attachments as its tag.
            Integer index = (Integer) v.getTag();
            Downloadable file = attachments.get(index);
            if (file != null) {
                PostViewDialog viewDialog = PostViewDialog.newInstance(topicId, file.getStartValue(), file.getEndValue(), topicInfo);
                viewDialog.setDismissListener(new PostViewDialog.DismissListener() {
                    @Override
                    public void onDownloadStarted() {
                        dismiss();
                    }
                });
                // The end value in the fragment tag gives each opened post its own tag.
                viewDialog.show(getFragmentManager(), "PostViewDialog #" + file.getEndValue());
            }
        }
    };
}
