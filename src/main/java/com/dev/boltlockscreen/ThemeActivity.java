/*
 * Lets the user pick a built-in lock screen wallpaper from a swipeable pager. Each page loads one
 * thumbnailIds image asynchronously with a spinner. Its Apply button saves that id as the image id
 * and clears the image path, which LockscreenViewService.loadBackground reads. A banner ad is
 * requested on create and made visible only after it has loaded.
 */
package com.dev.boltlockscreen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.android.gms.ads.AdView;
import com.passcode.screenlock.R;

public class ThemeActivity extends Activity {

    ViewPager pager;
    /**
     * A shared ImageLoader singleton that must be initialized with a configuration before
     * displayImage is called.
     */
    public static ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions displayOptions;
    /**
     * Here only its length is used, as the pager's page count; it must stay as long as
     * thumbnailIds, which pages index by position, and both now hold 29 entries.
     */
    public static final String[] wallpaperUrls = new String[]{
            "drawable://2130837505",
            "drawable://2130837516",
            "drawable://2130837527",
            "drawable://2130837528",
            "drawable://2130837529",
            "drawable://2130837530",
            "drawable://2130837531",
            "drawable://2130837532",
            "drawable://2130837533",
            "drawable://2130837506",
            "drawable://2130837507",
            "drawable://2130837508",
            "drawable://2130837509",
            "drawable://2130837510",
            "drawable://2130837511",
            "drawable://2130837512",
            "drawable://2130837513",
            "drawable://2130837514",
            "drawable://2130837515",
            "drawable://2130837517",
            "drawable://2130837518",
            "drawable://2130837519",
            "drawable://2130837520",
            "drawable://2130837521",
            "drawable://2130837522",
            "drawable://2130837523",
            "drawable://2130837524",
            "drawable://2130837525",
            "drawable://2130837526",};
    /**
     * Maps each pager position to the image shown on that page, and supplies the value saved as
     * the image id on Apply.
     */
    public static final Integer[] thumbnailIds = new Integer[]{
            R.drawable.a1,
            R.drawable.a2,
            R.drawable.a3,
            R.drawable.a4,
            R.drawable.a5,
            R.drawable.a6,
            R.drawable.a7,
            R.drawable.a8,
            R.drawable.a9,
            R.drawable.a10,
            R.drawable.a11,
            R.drawable.a12,
            R.drawable.a13,
            R.drawable.a14,
            R.drawable.a15,
            R.drawable.a16,
            R.drawable.a17,
            R.drawable.a18,
            R.drawable.a19,
            R.drawable.a20,
            R.drawable.a21,
            R.drawable.a22,
            R.drawable.a23,
            R.drawable.a24,
            R.drawable.a25,
            R.drawable.a26,
            R.drawable.a27,
            R.drawable.a28,
            R.drawable.a29,

    };

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // The exit animation is applied after super.onBackPressed starts finishing the activity.
        overridePendingTransition(R.anim.animation_exit0, R.anim.animation_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_layout);
        final AdView adView = (AdView) findViewById(R.id.adView2);
        adView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

        });
        // An empty URI or a failed load falls back to a1; images are scaled exactly to the view,
        // decoded as RGB_565 to use half the memory of ARGB_8888, cached on disk, and faded in
        // over 300 ms.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.a1).showImageOnFail(R.drawable.a1)
                .resetViewBeforeLoading(true).cacheOnDisk(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300)).build();


        pager = (ViewPager) findViewById(R.id.pager);


        // displayOptions is built before the adapter is set, because instantiateItem passes it to
        // every load.
        ThemePagerAdapter adapter = new ThemePagerAdapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);

    }

    /**
     * Each page is inflated on demand and removed in destroyItem, and the page view itself serves
     * as the key object; saveState returns null, so no pager state survives recreation.
     */
    private class ThemePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;


        ThemePagerAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, container, false);
            assert imageLayout != null;
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            Button applyButton = (Button) imageLayout.findViewById(R.id.apply);

            // Captured per page so that each Apply button saves its own image.
            final int imageId = thumbnailIds[position];

            applyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LockPreferences.setImageId(String.valueOf(imageId));
                    // Clearing the path matters because loadBackground also loads a set path,
                    // which could replace the chosen theme image.
                    LockPreferences.setImagePath(null);
                    Toast.makeText(getApplicationContext(), "Save successfully", Toast.LENGTH_LONG).show();
                    AdManager.getInstance().showAd(null);

                }
            });

            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);


            imageLoader.displayImage("drawable://" + imageId, imageView, displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);

                }

                @Override
                public void onLoadingFailed(
                        String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    String message = null;
                    // Each known failure type maps to a short message shown in a toast; the
                    // spinner is hidden whether the load fails or completes.
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "Input/Output error";
                            break;
                        case DECODING_ERROR:
                            message = "Image can't be decoded";
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        case UNKNOWN:
                            message = "Unknown error";
                            break;
                    }
                    Toast.makeText(ThemeActivity.this, message, Toast.LENGTH_SHORT).show();

                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }

            });
            // Inserted at index 0; the pager orders pages by position, not by child order.
            container.addView(imageLayout, 0);
            return imageLayout;
        }


        @Override
        public int getCount() {
            return wallpaperUrls.length;
        }


        @Override
        public Parcelable saveState() {
            return null;
        }


        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }


    }
}
