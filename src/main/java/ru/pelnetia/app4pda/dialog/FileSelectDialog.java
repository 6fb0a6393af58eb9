/*
 * Lets the user browse the file system in a list dialog and pick either a file or, with the
 * positive button, the directory being shown. The inner adapter lists one directory at a time.
 * Tapping a row either opens a folder, which updates the shared path field, or reports a file to
 * FileSelectListener, whose return value decides whether the dialog closes. The path and extension
 * filter come from newInstance or setArguments and are kept across recreation through the instance
 * state.
 */
package ru.pelnetia.app4pda.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelnetia.app4pda.R;

public class FileSelectDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface FileSelectListener {
        /**
         * Return true to close the dialog after a file is picked, or false to keep it open; the
         * return value is ignored for the positive button.
         */
        boolean onFileChosen(String path);
    }

    public interface ResetListener {
        void onReset();
    }

    private FileSelectListener selectListener;
    private ResetListener resetListener;

    private FileListAdapter adapter;

    /**
     * The directory currently listed; it starts as the requested path and is updated by the
     * adapter as the user navigates.
     */
    private String path;
    /**
     * Each wanted extension must appear with its leading dot and a trailing ';', as in
     * ".apk;.zip;"; null means no extension filter.
     */
    private String extensions;
    private boolean directoriesOnly;

    public static FileSelectDialog newInstance(String path, String extensions, boolean directoriesOnly) {
        FileSelectDialog dialog = new FileSelectDialog();

        dialog.path = path;
        dialog.extensions = extensions;
        dialog.directoriesOnly = directoriesOnly;

        return dialog;
    }

    public void setResetListener(ResetListener resetListener) {
        this.resetListener = resetListener;
    }

    public void setSelectListener(FileSelectListener listener) {
        selectListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button reports something, namely the directory now shown; the negative
        // button just closes the dialog through AlertDialog's own handling.
        switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (selectListener != null) {
                    selectListener.onFileChosen(path);
                }
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path");
            extensions = savedInstanceState.getString("extensions");
        }
        adapter = new FileListAdapter(path);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(path);
        // Choosing the current directory is offered only with no extension filter and outside
        // directories-only mode.
        if (extensions == null && !directoriesOnly) {
            builder.setPositiveButton(android.R.string.yes, this);
        }
        if (resetListener != null) {
            builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resetListener.onReset();
                }
            });
        }
        builder.setNegativeButton(android.R.string.no, this);
        // No item listener: each row view gets its own click handler in the adapter, so tapping a
        // folder reloads the list instead of closing the dialog.
        builder.setAdapter(adapter, null);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("path", path);
        outState.putString("extensions", extensions);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        if (args != null) {
            path = args.getString("path");
            extensions = args.getString("extensions");
        }
    }

    private class FileListAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Names relative to path, with ".." first except at the root "/".
         */
        private List<String> entries;

        private Drawable folderIcon, fileIcon, backIcon;

        private FileListAdapter(String path) {
            entries = new ArrayList<String>();
            folderIcon = getActivity().getResources().getDrawable(R.drawable.ic_folder);
            backIcon = getActivity().getResources().getDrawable(R.drawable.ic_back);
            fileIcon = getActivity().getResources().getDrawable(R.drawable.ic_file);

            loadDirectory(new File(path));
        }

        /**
         * A missing directory falls back to an existing ancestor through recursion. getDialog() is
         * null while the adapter is built inside onCreateDialog, so the first title comes from the
         * builder; later calls retitle the open dialog.
         */
        private void loadDirectory(final File dir) {
            if (!dir.exists()) {
                loadDirectory(dir.getParentFile());

                path = dir.getParent();
                return;
            }

            if (getDialog() != null) {
                getDialog().setTitle(dir.toString());
            }

            String[] entriesArray = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File selected = new File(dir, name);

                    boolean filter = directoriesOnly || selected.isDirectory();
                    if (!filter && extensions != null) {
                        String fn = selected.getName();
                        // For "app.apk", extPos is 3, so ".apk;" is searched for in the list.
                        int extPos = fn.lastIndexOf(".");

                        // match the extension against the ';'-terminated list
                        filter = extPos > -1 && extensions.contains(fn.substring(extPos) + ";");
                    }

                    // Hidden and unreadable entries are dropped, and so are unwritable ones unless
                    // they are named "mnt".
                    return filter && !selected.isHidden() && selected.canRead() && (selected.canWrite() || selected.getName().equals("mnt"));
                }
            });

            if (entriesArray != null) {
                // Directories sort before files, then names compare case-insensitively: a
                // directory "b", a file "A.apk" and a directory "a" end up as "a", "b", "A.apk".
                Arrays.sort(entriesArray, new Comparator() {
                    public int compareNames(String file1, String file2) {
                        File first = new File(dir + File.separator + file1);
                        File second = new File(dir + File.separator + file2);

                        boolean dir1 = first.isDirectory() || second.isDirectory();
                        if (dir1) {
                            if (!second.isDirectory()) {
                                return -1;
                            }

                            if (!first.isDirectory()) {
                                return 1;
                            }
                        }

                        return file1.toLowerCase().compareTo(file2.toLowerCase());
                    }

                    @Override
                    public int compare(Object left, Object right) {
                        return this.compareNames((String) left, (String) right);
                    }
                });
            }

            entries.clear();

            if (!dir.toString().equals("/")) {
                entries.add("..");
            }

            if (entriesArray != null) {
                Collections.addAll(entries, entriesArray);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String entry = entries.get(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.select_dialog_item, parent, false);
                convertView.setOnClickListener(this);
            }

            convertView.setTag(entry);

            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(entry);

            if (entry.equals("..")) {
                textView.setCompoundDrawablesWithIntrinsicBounds(backIcon, null, null, null);
            } else {
                // Entries are resolved against path, so path must already name the listed
                // directory when rows are bound.
                File file = new File(path, entry);
                if (file.isDirectory()) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(folderIcon, null, null, null);
                } else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(fileIcon, null, null, null);
                }
            }
            // 10 dp converted to pixels: at density 2.0 this gives 20 px.
            textView.setCompoundDrawablePadding((int) (10 * getResources().getDisplayMetrics().density));

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The tag is reset on every bind, so a recycled row reports the entry it currently
            // shows.
            String entry = (String) v.getTag();
            File file;

            if (entry.equals("..")) {
                file = new File(path).getParentFile();
            } else {
                file = new File(path, entry);
            }

            // Folders, including "..", open in place; anything else counts as a chosen file.
            if (file.isDirectory()) {
                loadDirectory(file);

                path = file.toString();
            } else {
                // Without a listener, picking a file just closes the dialog.
                if (selectListener != null) {
                    if (selectListener.onFileChosen(file.toString())) {
                        dismiss();
                    }
                } else {
                    dismiss();
                }
            }
        }
    }
}
