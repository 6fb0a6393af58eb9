package ru.pelnetia.app4pda.backup;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * A {@link TextWatcher} which describes an operation which should occur
 * in response to text changes in a {@link Editable},
 * but only after a configured
 * {@code delayMillis} milliseconds.
 */
public abstract class DelayedTextWatcher implements TextWatcher {
    private long delayMillis;
    private DelayedTextWatcher.DelayedTask pendingTask;

    public DelayedTextWatcher(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Called after the delayed time has elapsed after text
     * was changed.  You should perform any operation on the {@code
     * editable} here.
     */
    public abstract void onTextDelayed(Editable editable);

    /**
     * @param editable The content of the text field after editing has occured.
     */
    public void afterTextChanged(Editable editable) {
        // Cancelling and replacing happen as one step, so only one task stays pending.
        synchronized (this) {
            if (pendingTask != null) {
                // cancel(true) interrupts the sleep, and a cancelled AsyncTask skips
                // onPostExecute. Only the last edit within the delay fires: with 500 ms and keys
                // 100 ms apart, one callback comes about 500 ms after the last key.
                pendingTask.cancel(true);
            }
            pendingTask = new DelayedTask();
            pendingTask.execute(editable);
        }
    }

    /*
     * Intermediate Handler which delays and returns the value to the
     * delayedTextWatcher if the task isn't already cancelled.
     */
    private class DelayedTask extends AsyncTask<Editable, Void, Editable> {

        @Override
        protected Editable doInBackground(Editable... editables) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException ie) {
            }
            // Returns the same Editable reference, so the callback reads the content current at
            // callback time.
            return editables[0];
        }

        @Override
        protected void onPostExecute(Editable editable) {
            super.onPostExecute(editable);
            // Runs on the main thread, so the subclass may touch views here.
            onTextDelayed(editable);
        }
    }

    /**
     * Unused {@code TextWatcher} method.
     */
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    /**
     * Unused {@code TextWatcher} method.
     */
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
    }
}
