/*
 * Shows the images listed in image_urls as full-screen pages on black, starting at image_index.
 * The pager asks the adapter for a page only when it needs one. Each page is a new ImageView that
 * Picasso fills, with a placeholder until the image arrives, and it is removed from the container
 * when the pager drops it.
 */
package com.solralix.util.Imagepager;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.solralix.lingzhuanbao.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * 查看大图：image_urls 中的图片左右翻页，从 image_index 开始
 */
public class ImagePagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // image_urls must be present; if it is null, urls.size() in getCount throws
        // NullPointerException.
        final ArrayList<String> urls = getIntent().getStringArrayListExtra("image_urls");
        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(0xFF000000);
        setContentView(pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is its ImageView itself, so an identity comparison is enough to
                // match a view to its page.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                Picasso.with(container.getContext()).load(urls.get(position)).placeholder(R.drawable.helpimage).into(imageView);
                // The view must be added to the container here; the pager only displays children
                // that instantiateItem adds.
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Applied after the adapter is set so the index has pages to refer to; ViewPager clamps an
        // index beyond the last page, and a missing extra gives 0.
        pager.setCurrentItem(getIntent().getIntExtra("image_index", 0));
    }
}
