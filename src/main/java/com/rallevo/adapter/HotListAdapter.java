/*
 * Binds a list of Food dishes into menu rows for DishRecommendActivity, choosing one of three
 * corner-tag styles from the list-type label passed to setData. getView fills each row with name,
 * price, ordered count and an image fetched through the shared ImageLoader, with a pixel size
 * suffix computed from dp dimensions. The minus button changes the dish's order state in place and
 * then asks the activity to refresh its bill, while tapping the image asks the activity to show
 * the dish's detail. setData only swaps the list and tag mode, so the caller refreshes the list
 * afterwards.
 */
package com.rallevo.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallevo.config.Config;
import com.rallevo.entry.Food;
import com.rallevo.manager.AppManager;
import com.rallevo.pengpeng.DeletePackageActivity;
import com.rallevo.pengpeng.DishRecommendActivity;
import com.rallevo.pengpeng.R;
import com.rallevo.util.AsynImageUtil;
import com.rallevo.util.DensityUtil;
import com.rallevo.util.FoodUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class HotListAdapter extends BaseAdapter {
    DishRecommendActivity mContext;
    /**
     * Holds 1, 2 or 3; set in setData and read by setTag to choose which corner tag every row
     * shows.
     */
    private int tagType;
    LayoutInflater inflater;
    private ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
    private List<Food> mDishList;

    public HotListAdapter(DishRecommendActivity appContext, List<Food> dishList, String listType) {
        inflater = LayoutInflater.from(appContext);
        mContext = appContext;
        setData(dishList, listType);
    }

    public void setData(List<Food> dishList, String listType) {
        mDishList = dishList;
        // Only the two exact labels map to modes 1 and 2; any other string, null included, falls
        // through to mode 3, the ranked-tag mode.
        if ("推荐".equals(listType))
            tagType = 1;
        else if ("新菜".equals(listType))
            tagType = 2;
        else
            tagType = 3;
    }

    @Override
    public int getCount() {
        // A null list is shown as empty rather than failing.
        return mDishList == null ? 0 : mDishList.size();
    }

    @Override
    public Food getItem(int position) {
        Food dish = null;
        // Positions outside the list yield null instead of throwing.
        if (position >= 0 && position < mDishList.size())
            dish = mDishList.get(position);
        return dish;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_food, null);

            viewHolder = new ViewHolder();
            viewHolder.foodNameOneTextView = (TextView) convertView.findViewById(R.id.food_name_one);
            viewHolder.foodNameTwoTextView = (TextView) convertView.findViewById(R.id.food_name_two);
            viewHolder.priceTextView = (TextView) convertView.findViewById(R.id.food_price);
            viewHolder.tagRecomment = convertView.findViewById(R.id.tag_recomment);
            viewHolder.tagNew = convertView.findViewById(R.id.tag_new);
            viewHolder.tagHot = (TextView) convertView.findViewById(R.id.tag_hot);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.food_image);
            viewHolder.counTextView = (TextView) convertView.findViewById(R.id.food_bill_count);
            viewHolder.btnMinus = convertView.findViewById(R.id.btn_minus);
            // The second name line is hidden once at inflation and never shown again, so recycled
            // rows keep it hidden as well.
            viewHolder.foodNameTwoTextView.setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Food food = getItem(position);

        String name = food.getName();

        viewHolder.foodNameOneTextView.setText(name);
        setTag(position, viewHolder);
        viewHolder.priceTextView.setText(food.getPrice() + "");

        int count = food.getCount();
        // A positive count shows both the count and the minus button; otherwise INVISIBLE rather
        // than GONE keeps their space reserved in the row.
        if (count > 0) {
            viewHolder.counTextView.setVisibility(View.VISIBLE);
            viewHolder.btnMinus.setVisibility(View.VISIBLE);
            viewHolder.counTextView.setText(food.getCount() + "");
        } else {
            viewHolder.counTextView.setVisibility(View.INVISIBLE);
            viewHolder.btnMinus.setVisibility(View.INVISIBLE);
        }

        // The listener is set again on every bind because a recycled row may now show a different
        // dish; the captured food belongs to this position.
        viewHolder.btnMinus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Plain dishes pass the change to FoodUtil.plus with a false last argument. A
                // package drops its top entry directly when all its entries are the same package;
                // otherwise the food goes into the static AppManager.currentEditFood and
                // DeletePackageActivity is opened instead. Each direct change is followed by
                // notifyDataSetChanged and setBillInfo so the row and the bill agree.
                if (!food.isPackage) {
                    FoodUtil.plus(food, null, null, null, null, false);
                    notifyDataSetChanged();
                    if (mContext instanceof DishRecommendActivity) {
                        mContext.setBillInfo();
                    }
                } else {
                    if (food.isAllSamePackage()) {
                        food.removeTopPackage();
                        notifyDataSetChanged();
                        mContext.setBillInfo();
                    } else {
                        AppManager.currentEditFood = food;
                        mContext.startActivity(new Intent(mContext, DeletePackageActivity.class));
                    }
                }
            }
        });

        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mContext instanceof DishRecommendActivity) {
                    mContext.showDetail(food);
                }
            }
        });
        /**
         * 计算图片大小  由于需要适应所有机型
         */
        String imgSizeParam = DensityUtil.dip2px(mContext, 84) + "_" + DensityUtil.dip2px(mContext, 74);
        // The size suffix is the 84 by 74 dp slot converted to pixels and joined by an underscore;
        // where dip2px maps those to 168 and 148, the URL ends with the image name followed by
        // _168_148.
        if (food.getImage() != null) {
            String url = Config.URL_GetImage + food.getImage() + "_" + imgSizeParam;

            imageLoader.displayImage(url, viewHolder.imageView, AsynImageUtil.options, AsynImageUtil.animateFirstListener);
        } else
            viewHolder.imageView.setImageResource(R.drawable.img_load_round);
        return convertView;
    }

    /**
     * Shows exactly one of the three tag views, by tagType. In mode 3 the tag shows rank:
     * positions 0 to 2 get the rank_1 to rank_3 backgrounds with no text, and later positions get
     * rank_other with the 1-based number, so position 4 shows 5.
     */
    private void setTag(int position, ViewHolder viewHolder) {
        if (tagType == 1) {
            viewHolder.tagHot.setVisibility(View.GONE);
            viewHolder.tagNew.setVisibility(View.GONE);
            viewHolder.tagRecomment.setVisibility(View.VISIBLE);
        } else if (tagType == 2) {
            viewHolder.tagHot.setVisibility(View.GONE);
            viewHolder.tagNew.setVisibility(View.VISIBLE);
            viewHolder.tagRecomment.setVisibility(View.GONE);
        } else {
            viewHolder.tagHot.setVisibility(View.VISIBLE);
            viewHolder.tagNew.setVisibility(View.GONE);
            viewHolder.tagRecomment.setVisibility(View.GONE);

            int bg;
            // Text starts empty so a recycled top-three row does not keep a number left over from
            // an earlier bind.
            String text = "";
            switch (position) {
                case 0:
                    bg = R.drawable.rank_1;
                    break;
                case 1:
                    bg = R.drawable.rank_2;
                    break;
                case 2:
                    bg = R.drawable.rank_3;
                    break;

                default:
                    bg = R.drawable.rank_other;
                    text = "" + (position + 1);
                    break;
            }
            viewHolder.tagHot.setBackgroundResource(bg);
            viewHolder.tagHot.setText(text);
        }
    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView foodNameOneTextView;
        TextView foodNameTwoTextView;
        TextView priceTextView;
        View tagRecomment;
        View tagNew;
        TextView tagHot;
        ImageView imageView;
        TextView counTextView;
        View btnMinus;
    }
}
