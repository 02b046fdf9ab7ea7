/*
 * Binds a list of Promotion records into rows showing the title, the start and end times joined by
 * a dash, and a banner image. The image is requested at a size derived from the screen, in pixels:
 * the screen width less 46 dp, by 80 dp. setData swaps the list without notifying, so the caller
 * refreshes the list afterwards.
 */
package com.rallevo.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallevo.config.Config;
import com.rallevo.entry.Promotion;
import com.rallevo.pengpeng.R;
import com.rallevo.util.AsynImageUtil;
import com.rallevo.util.DensityUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PromotionAdapter extends AbsBaseAdapter<Promotion> {
    private List<Promotion> mData;
    private ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
    LayoutInflater inflater;

    public PromotionAdapter(List<Promotion> promotions, Context context) {
        mData = promotions;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Promotion getItem(int position) {
        // Positions must lie within getCount, since the list is indexed directly.
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void setData(List<Promotion> promotions) {
        mData = promotions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_promotion, null);

            viewHolder = new ViewHolder();
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.promotion_title);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.promotion_img);
            viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.promotion_time);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Promotion promotion = getItem(position);
        viewHolder.titleTextView.setText(promotion.getTitle());

        viewHolder.timeTextView.setText(promotion.getStartTime() + "-" + promotion.getEndTime());

        // On a 1080 px wide screen where 46 dp is 138 px and 80 dp is 240 px, the suffix is
        // 942_240, appended after the image name and an underscore.
        DisplayMetrics dm = inflater.getContext().getResources().getDisplayMetrics();
        int sreenWidth = dm.widthPixels;
        int imgWidth = sreenWidth - DensityUtil.dip2px(inflater.getContext(), 46);
        String imgSizeParam = imgWidth + "_" + DensityUtil.dip2px(inflater.getContext(), 80);
        // A null or empty image name falls back to the bundled drawable, so a recycled row does
        // not keep an earlier promotion's picture.
        if (promotion.getImage() != null && promotion.getImage().length() > 0) {
            String url = Config.URL_GetImage + promotion.getImage() + "_" + imgSizeParam;

            imageLoader.displayImage(url, viewHolder.imageView, AsynImageUtil.options, null);
        } else {
            viewHolder.imageView.setImageResource(R.drawable.img_load_round);
        }

        return convertView;
    }

    /**
     * Caches the row's views in its tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView titleTextView;
        ImageView imageView;
        TextView timeTextView;
    }
}
