/*
 * Pages through a list of image URLs, creating one ImageView per page whose image is loaded by
 * Utils.DisplayImage. Each view is its own page key: instantiateItem adds and returns it,
 * isViewFromObject compares by identity, and destroyItem removes it again.
 */
package za.co.melsania.standalonestock.views.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import za.co.melsania.genesissystems.control.Utils;

public class ImageAdapter extends PagerAdapter {
    /**
     * The empty list is replaced by the constructor's list, which is held as given, not copied.
     */
    private List<String> MyImageStrings = new ArrayList<String>();
    final Context mContext;

    public ImageAdapter(Context context, List<String> Imagelist) {
        MyImageStrings = Imagelist;
        mContext = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        String url = MyImageStrings.get(position);
        Utils.DisplayImage(mContext, url, imageView);
        container.addView(imageView, 0);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    @Override
    public int getCount() {
        return MyImageStrings.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
