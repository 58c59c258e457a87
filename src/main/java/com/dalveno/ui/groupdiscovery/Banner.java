package com.dalveno.ui.groupdiscovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ai.evroza.videochat.BannerImageLoader;
import ai.evroza.videochat.PageSelectListener;

/**
 * A row of banner pictures that turns to the next one every few seconds while started, with the
 * current picture's title at the bottom. Tapping a picture reports its position to the page
 * listener.
 */
public class Banner extends FrameLayout {

    private static final long INTERVAL_MS = 4000L;

    private final BannerViewPager pager;
    private final TextView titleView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> images = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private BannerImageLoader imageLoader;
    private PageSelectListener pageSelectListener;
    private boolean running = false;

    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            if (!running || images.size() < 2) {
                return;
            }
            pager.setCurrentItem((pager.getCurrentItem() + 1) % images.size(), true);
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new BannerViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleView = new TextView(context);
        titleView.setBackgroundColor(0x66000000);
        titleView.setTextColor(0xFFFFFFFF);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        titleView.setPadding(pad, pad / 2, pad, pad / 2);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
    }

    public Banner setImages(List<String> urls) {
        images.clear();
        if (urls != null) {
            images.addAll(urls);
        }
        return this;
    }

    public Banner setTitles(List<String> texts) {
        titles.clear();
        if (texts != null) {
            titles.addAll(texts);
        }
        return this;
    }

    public Banner setImageLoader(BannerImageLoader loader) {
        this.imageLoader = loader;
        return this;
    }

    public Banner setPageSelectListener(PageSelectListener listener) {
        this.pageSelectListener = listener;
        return this;
    }

    /**
     * Shows the pictures from the first one and starts turning pages.
     */
    public Banner start() {
        pager.setAdapter(new ImagesAdapter());
        showTitle(0);
        running = true;
        handler.removeCallbacks(turnPage);
        handler.postDelayed(turnPage, INTERVAL_MS);
        return this;
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(turnPage);
    }

    private void showTitle(int position) {
        String title = position >= 0 && position < titles.size() ? titles.get(position) : null;
        titleView.setText(title);
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private class ImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pageSelectListener != null) {
                        pageSelectListener.onPageSelected(position);
                    }
                }
            });
            if (imageLoader != null) {
                imageLoader.displayImage(images.get(position), imageView);
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
