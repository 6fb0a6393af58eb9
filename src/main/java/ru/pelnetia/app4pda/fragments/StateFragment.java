/*
 * Shows exactly one of three views: empty text (0), progress (1) or error (2); any other value
 * hides all three. State changes are posted through a Handler, and the initial state comes from
 * the "id_view" argument.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.pelnetia.app4pda.R;

public class StateFragment extends Fragment {
	private View progressView;
    private View errorView;
	private TextView emptyView;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that constructed it.
	 */
	private Handler handler = new Handler();

	public static StateFragment newInstance(int id_view) {
		StateFragment fragment = new StateFragment();
		Bundle b = new Bundle();
		b.putInt("id_view", id_view);
		fragment.setArguments(b);
		return fragment;
	}

	public void showState(final int idView) {
		// Posting defers the visibility change to the handler's thread and leaves it to run after
		// the calls already queued there.
		handler.post(new Runnable() {
			@Override
			public void run() {
                emptyView.setVisibility(idView == 0 ? View.VISIBLE : View.GONE);
                progressView.setVisibility(idView == 1 ? View.VISIBLE : View.GONE);
                errorView.setVisibility(idView == 2 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			showState(bundle.getInt("id_view"));
		} else {
			// Without arguments, the fragment starts by showing progress.
			showState(1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ac_progress, null);
        errorView = v.findViewById(R.id.error);
		emptyView = (TextView) v.findViewById(R.id.emptyText);
		progressView = v.findViewById(R.id.progress);
		return v;
	}
}
