/*
 * Shows one screenshot with pinch zoom. newInstance stores the item in the arguments and
 * setArguments reads it back. onCreateView attaches PhotoViewAttacher to the image view, and
 * onActivityCreated starts loading only when no image is shown yet. When loading ends, the
 * callback refreshes the attacher and hides the progress bar.
 */
package ru.pelnetia.app4pda.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.icon.ImageFetcher;
import ru.pelnetia.app4pda.icon.ImageWorker;
import ru.pelnetia.app4pda.fragments.base.BaseFragment;
import ru.pelnetia.app4pda.items.TitledItem;

public class ScreenshotFragment extends BaseFragment {
    private TitledItem screenshotInfo;
    private uk.co.senab.photoview.PhotoViewAttacher imageAttacher;
    /**
     * The attacher is updated after the drawable arrives so its zoom fits the new image; this
     * relies on onCreateView having set both the attacher and the progress bar.
     */
    private ImageWorker.ImageLoadCallback loadCallback = new ImageWorker.ImageLoadCallback() {
        @Override
        public void onImageLoaded(Drawable drawable) {
            imageAttacher.update();
            progressBar.setVisibility(View.GONE);
        }
    };
    private ProgressBar progressBar;
    private ImageView screenshotView;
    private final String tag = "ScreenshotFragment";

    @Override
    public String getLocalTag() {
        return "ScreenshotFragment";
    }

    public static ScreenshotFragment newInstance(TitledItem info) {
        ScreenshotFragment fragment = new ScreenshotFragment();
        Bundle args = new Bundle();
        args.putParcelable("screenshot_info", info);
        fragment.setArguments(args);
        return fragment;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.screenshotView.getDrawable() == null && this.screenshotInfo != null && getActivity() != null) {
            // The mode is set on the item before loading; the getDrawable check avoids reloading
            // when the view already holds an image.
            this.screenshotInfo.setMode(1);
            ImageFetcher.getInstance(getActivity()).loadImage(this.screenshotInfo, this.screenshotView, this.loadCallback);
        }
    }

    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_detail, null);
        this.screenshotView = (ImageView) view.findViewById(R.id.imageView);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
        this.imageAttacher = new uk.co.senab.photoview.PhotoViewAttacher(this.screenshotView);
        this.imageAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return view;
    }

    /**
     * Reads the item as soon as arguments are attached, so it is ready before onActivityCreated
     * uses it.
     */
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            this.screenshotInfo = (TitledItem) args.getParcelable("screenshot_info");
        }
    }
}
