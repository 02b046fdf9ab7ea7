/*
 * Shows the dishes of one PackageFood as a single list sectioned by category, for picking dishes
 * in custom categories. Every position method walks the categories in order with a running offset
 * of the dishes seen so far, mapping a position to a category and a dish index within it. The plus
 * and minus buttons change orderCount on the package's PackageDish objects in place, capped by the
 * category's max number. notifyDataSetChanged then rebinds rows, headers and button states from
 * the new counts. Fixed categories only display each dish's amount.
 */
package com.rallevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rallevo.entry.PackageDish;
import com.rallevo.entry.PackageFood;
import com.rallevo.entry.PackageFoodCategory;
import com.rallevo.pengpeng.R;

import java.util.ArrayList;
import java.util.List;

public class PackageOrderAdapter extends AmazingAdapter {
    /**
     * The package whose dishes' order counts this adapter changes.
     */
    private PackageFood mPkgDish;
    private Context context;

    public PackageOrderAdapter(Context context, PackageFood pkgDish) {
        super();
        this.context = context;
        this.mPkgDish = pkgDish;
    }

    @Override
    public int getCount() {
        // Sums the dish lists of all categories, skipping null categories and null lists;
        // categories holding 2, 0 and 3 dishes give 5.
        int count = 0;
        List<PackageFoodCategory> pdcList = mPkgDish.getPackageObj();
        if (pdcList != null) {
            for (int i = 0; i < pdcList.size(); i++) {
                if (pdcList.get(i) != null) {
                    if (pdcList.get(i).getDishes() != null) {
                        count += pdcList.get(i).getDishes().size();
                    }
                }
            }
            return count;
        }

        return count;

    }

    @Override
    public PackageDish getItem(int position) {
        // temp is the position of the current category's first dish. With categories of 2 and 3
        // dishes, position 3 fails the first range 0 to 1, temp becomes 2, and index 1 of the
        // second list is returned. Empty categories add nothing, and positions past the end give
        // null.
        int temp = 0;
        for (int i = 0; i < mPkgDish.getPackageObj().size(); i++) {
            PackageFoodCategory pdc = mPkgDish.getPackageObj().get(i);
            List<PackageDish> cateDishList = pdc.getDishes();
            if (cateDishList != null && cateDishList.size() != 0) {
                if (position >= temp && position < cateDishList.size() + temp)
                    return cateDishList.get(position - temp);
                else
                    temp += cateDishList.size();
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected void onNextPageRequested(int page) {

    }

    /**
     * Same walk as getItem but returns the category; null when the package has no categories or
     * the position is out of range.
     */
    private PackageFoodCategory getPkgCategoryByPosition(int position) {
        PackageFoodCategory currentCate = null;
        if (mPkgDish.getPackageObj() != null) {

            int temp = 0;
            for (int i = 0; i < mPkgDish.getPackageObj().size(); i++) {
                PackageFoodCategory pdc = mPkgDish.getPackageObj().get(i);
                if (pdc != null) {
                    List<PackageDish> cateDishList = pdc.getDishes();
                    if (cateDishList != null && cateDishList.size() != 0) {
                        if (position >= temp && position < cateDishList.size() + temp) {
                            return pdc;
                        } else
                            temp += cateDishList.size();
                    }
                }
            }
        }
        return currentCate;
    }

    /**
     * 获取菜品分类的作数量
     */
    private int getPackageCategoryOrderCount(PackageFoodCategory pkgDishCategory) {
        // Total ordered across the category, so dishes with counts 1, 0 and 2 give 3; a null
        // category or dish list gives 0.
        int cateOrderCount = 0;
        if (pkgDishCategory == null || pkgDishCategory.getDishes() == null)
            return cateOrderCount;
        for (PackageDish item : pkgDishCategory.getDishes()) {
            cateOrderCount += item.getOrderCount();
        }
        return cateOrderCount;
    }

    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {

        // For custom categories the remaining count is max minus ordered: max 3 with 1 ordered
        // shows the label with 2, and exactly 0 clears the text; the tip repeats the max. Fixed
        // categories hide both.
        if (displaySectionHeader) {
            view.findViewById(R.id.ll_package_list_item_head).setVisibility(View.VISIBLE);
            TextView tvDishCategory = (TextView) view.findViewById(R.id.tv_cate_name);
            TextView tvSelTip = (TextView) view.findViewById(R.id.tv_sel_tip);
            TextView tvDiffCount = (TextView) view.findViewById(R.id.tv_diff_count);

            PackageFoodCategory pkgCategory = getPkgCategoryByPosition(position);
            if (pkgCategory != null) {
                int catMaxCount = pkgCategory.getMaxNumber();
                int orderedCount = getPackageCategoryOrderCount(pkgCategory);
                int diffCount = catMaxCount - orderedCount;
                tvDishCategory.setText(pkgCategory.getName());
                if (pkgCategory.isCustom) {// 如果是自选菜式
                    tvDiffCount.setVisibility(View.VISIBLE);
                    if (diffCount != 0)
                        tvDiffCount.setText("还差  " + diffCount);
                    else
                        tvDiffCount.setText("");

                    tvSelTip.setVisibility(View.VISIBLE);
                    String tip = "(任选" + pkgCategory.getMaxNumber() + "件)";
                    tvSelTip.setText(tip);
                } else {
                    tvSelTip.setVisibility(View.GONE);
                    tvDiffCount.setVisibility(View.GONE);
                }

            }

        } else {
            view.findViewById(R.id.ll_package_list_item_head).setVisibility(View.GONE);
        }
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Category and dish are looked up before any view work; both drive the button states and
        // the count shown.
        final PackageFoodCategory packageDishCategory = getPkgCategoryByPosition(position);
        final PackageDish packageDishItem = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.package_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tvDishName = (TextView) convertView.findViewById(R.id.tv_dish_name);
            viewHolder.tvDishCount = (TextView) convertView.findViewById(R.id.tv_count);
            viewHolder.btnAdd = (Button) convertView.findViewById(R.id.btn_add);
            viewHolder.btnSub = (Button) convertView.findViewById(R.id.btn_sub);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        setButtonState(packageDishCategory, packageDishItem, viewHolder.btnAdd, viewHolder.btnSub);
        viewHolder.tvDishName.setText(packageDishItem.getName());

        // 如果该类比自选 显示已经添加的菜式道数
        if (packageDishCategory.isCustom) {
            viewHolder.tvDishCount.setText(packageDishItem.getOrderCount() + "");
        } else {
            // Fixed rows show the dish's set amount instead.
            viewHolder.tvDishCount.setText(packageDishItem.getAmount() + "");
        }
        viewHolder.btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 如果菜品的选择数量小于菜式分类中的最大数量 就增加一条数量 否则不变
                int cateOrderCount = getPackageCategoryOrderCount(packageDishCategory);
                // The category total is read at click time, so taps cannot push the category past
                // its max; with max 2 and 2 already ordered, the count stays unchanged.
                if (cateOrderCount < packageDishCategory.getMaxNumber()) {
                    int itemCount = packageDishItem.getOrderCount();
                    packageDishItem.setOrderCount(++itemCount);
                    notifyDataSetChanged();
                }
            }
        });

        viewHolder.btnSub.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int itemCount = packageDishItem.getOrderCount();
                // Stops at zero, so the minus button never makes a count negative.
                if (itemCount > 0) {
                    packageDishItem.setOrderCount(--itemCount);
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;
    }

    private void setButtonState(PackageFoodCategory pdc, PackageDish pdi, Button btnAdd, Button btnSub) {
        // Fixed categories have no buttons. In custom ones, an unavailable button is both disabled
        // and hidden.
        if (!pdc.isCustom) {
            btnAdd.setVisibility(View.INVISIBLE);
            btnSub.setVisibility(View.INVISIBLE);
        } else {
            // Both buttons are made visible first because a recycled row may have had them hidden
            // by an earlier bind.
            btnSub.setVisibility(View.VISIBLE);
            btnAdd.setVisibility(View.VISIBLE);
            if (pdi.getOrderCount() <= 0) {
                btnSub.setEnabled(false);
                btnSub.setVisibility(View.INVISIBLE);
            } else {
                btnSub.setEnabled(true);
            }
            int c = getPackageCategoryOrderCount(pdc);
            // The cap applies to the category total, so once it is reached the add button is
            // hidden on every dish of that category, including dishes at 0.
            if (c >= pdc.getMaxNumber()) {
                btnAdd.setEnabled(false);
                btnAdd.setVisibility(View.INVISIBLE);
            } else {
                btnAdd.setEnabled(true);
            }

        }
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
    }

    @Override
    public int getPositionForSection(int section) {
        // A negative section is treated as the first one.
        if (section < 0) {
            section = 0;
        }
        if (mPkgDish.getPackageObj() != null) {
            // Returns the offset of the section's first dish: with categories of 2 and 3 dishes,
            // section 1 gives 2. A section past the last, or a null category list, gives 0.
            int temp = 0;
            for (int i = 0; i < mPkgDish.getPackageObj().size(); i++) {
                if (section == i) {
                    return temp;
                } else {
                    temp += mPkgDish.getPackageObj().get(i).getDishes().size();
                }
            }
            return 0;
        } else {
            return 0;
        }

    }

    @Override
    public int getSectionForPosition(int position) {
        int temp = 0;
        // Inverse of getPositionForSection: with categories of 2 and 3 dishes, position 4 gives
        // section 1. An empty category never matches, and out-of-range positions give 0.
        for (int i = 0; i < mPkgDish.getPackageObj().size(); i++) {
            if (position >= temp && position < mPkgDish.getPackageObj().get(i).getDishes().size() + temp)
                return i;
            else
                temp += mPkgDish.getPackageObj().get(i).getDishes().size();
        }
        return 0;
    }

    /**
     * Row views cached in the row's tag for reuse.
     */
    public static class ViewHolder {
        TextView tvDishName, tvDishCount;
        Button btnAdd, btnSub;
    }

    @Override
    public <T> ArrayList<T> getSections() {
        return null;
    }

}
