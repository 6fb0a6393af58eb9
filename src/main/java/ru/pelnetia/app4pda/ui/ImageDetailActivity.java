/*
 * Builds a ViewPager whose adapter creates one fragment per list entry when asked and reports the
 * list size as the page count. The starting page is applied once, on first creation.
 */
package ru.pelnetia.app4pda.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.fragments.ScreenshotFragment;
import ru.pelnetia.app4pda.items.TitledItem;

/**
 * Full-size image viewer. Pages through "extra_image_urls" (ArrayList of TitledItem) with one
 * ScreenshotFragment per image, starting at "extra_current_page".
 */
public class ImageDetailActivity extends FragmentActivity {
    public static final String EXTRA_IMAGE_URLS = "extra_image_urls";
    public static final String EXTRA_CURRENT_PAGE = "extra_current_page";

    private ArrayList<TitledItem> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);

        // A missing extra becomes an empty list, so the pager shows no pages instead of failing on
        // size().
        images = getIntent().getParcelableArrayListExtra(EXTRA_IMAGE_URLS);
        if (images == null) {
            images = new ArrayList<>();
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentStatePagerAdapter keeps only nearby page fragments and saves the state of the
        // others, which suits long image lists.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                ScreenshotFragment fragment = ScreenshotFragment.newInstance(images.get(position));
                // The pages live outside MainActivity, so they leave the action bar alone.
                fragment.setIsPageMode();
                return fragment;
            }

            @Override
            public int getCount() {
                return images.size();
            }
        });
        // After recreation the pager restores its own position, so the starting page is applied
        // only on first creation; the default page is 0.
        if (savedInstanceState == null) {
            pager.setCurrentItem(getIntent().getIntExtra(EXTRA_CURRENT_PAGE, 0));
        }
    }
}
