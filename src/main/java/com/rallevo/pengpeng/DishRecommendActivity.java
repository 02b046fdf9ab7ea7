/*
 * Shows recommended dishes in tabs, where each tab is one RecommentBean whose foods are looked up
 * in AppManager.foods. loadData fetches the beans on a background executor and builds each bean's
 * food list. It then posts to mHandler, which builds the tab buttons and an adapter for the first
 * bean on the main thread. Tapping a tab swaps the adapter's data, tapping a row adds one unit or
 * opens PackageActivity, and showDetail opens a dialog for changing a dish's count. After each
 * change and on resume, the bill labels are refreshed from the shared AppManager.bill.
 */
package com.rallevo.pengpeng;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rallevo.adapter.HotListAdapter;
import com.rallevo.config.Config;
import com.rallevo.entry.Bill;
import com.rallevo.entry.Food;
import com.rallevo.entry.FoodAndCategory;
import com.rallevo.entry.RecommentBean;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsynImageUtil;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.DensityUtil;
import com.rallevo.util.FoodUtil;
import com.rallevo.util.LogicManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 热荐活动
 * 
 */
public class DishRecommendActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * 日志打印的TAG
     */
    public static final String TAG = "dishRecommend";
    /**
     * 推荐
     */
    public static final String LIST_REC = "推荐";
    /**
     * 新菜
     */
    public static final String LIST_NEW = "新菜";
    /**
     * 排行
     */
    public static final String LIST_RANK = "排行";

    /**
     * Id passed to showDialog. onCreateDialog builds this dialog once, and onPrepareDialog refills
     * the same instance from mDetailFood each time it is shown.
     */
    private static final int DIALOG_FOOD_DETAIL = 1;

    private ListView mListView;

    /**
     * Filled on the executor thread by loadData. Each tab button's tag is an index into this list,
     * so the list order and the button order must stay the same.
     */
    private List<RecommentBean> mHotList;
    /**
     * Food the detail dialog works on. showDetail sets it before calling showDialog, so
     * onPrepareDialog and every button handler inside the dialog read the dish that was just
     * chosen.
     */
    private Food mDetailFood;

    /**
     * Stays null until the posted step in loadData finds a non-empty list. onResume checks for
     * null before refreshing it.
     */
    private HotListAdapter mAdapter;

    // 子菜单切换按钮
    private ViewGroup rgTableCategory;

    // 菜品数量
    private TextView countTextView;
    // 总额
    private TextView totalPriceTextView;

    // 当前被选中的分类按钮
    private View mSelectedView;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * The tag set in initCategoryRadioButton gives the tapped tab's index, e.g. tag 2 selects
     * mHotList.get(2). The selected state moves from the previous tab to this one, and the adapter
     * then shows that bean's foods and name. This relies on mSelectedView already holding the
     * first button, which initCategoryRadioButton sets.
     */
    private View.OnClickListener mTabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            mSelectedView.setSelected(false);
            v.setSelected(true);
            mSelectedView = v;

            RecommentBean bean = mHotList.get(index);
            mAdapter.setData(bean.getFoods(), bean.getName());
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);
        findView();
        setNavTitle("人气菜品");
        mListView = (ListView) findViewById(R.id.lv_dish);
        mListView.setOnItemClickListener(this);
        rgTableCategory = (ViewGroup) findViewById(R.id.rg_category);

        countTextView = (TextView) findViewById(R.id.bill_count_text);
        totalPriceTextView = (TextView) findViewById(R.id.bill_price_total_text);

        findViewById(R.id.btn_next).setOnClickListener(this);
        // The loading indicator stays up until the posted step in loadData calls hiddenLoading. A
        // null result replaces it with a failure message instead.
        showLoading(getString(R.string.tip_loading), true);
        loadData();
        // Static reference that lets other screens reach this activity while it exists. onDestroy
        // clears it again.
        AppManager.dishRecommentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.dishRecommentActivity = null;
    }

    /**
     * Entry point for showing a dish's detail dialog. The field must be set first because
     * onPrepareDialog reads it, not a parameter.
     */
    public void showDetail(Food food) {
        mDetailFood = food;
        showDialog(DIALOG_FOOD_DETAIL);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_FOOD_DETAIL:
            dialog = new Dialog(this, R.style.myDialog);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_food_detail);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // A dim amount of 0.8 darkens the screen behind the dialog strongly, on the 0 to 1
            // scale that the window uses.
            params.dimAmount = 0.8f;
            dialog.getWindow().setAttributes(params);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_FOOD_DETAIL:

            // This local countTextView hides the field of the same name. Inside the dialog it is
            // the dish count, while setBillInfo still updates the bill's count field.
            final TextView nameTextView = (TextView) dialog.findViewById(R.id.food_name);
            final TextView priceTextView = (TextView) dialog.findViewById(R.id.food_price);
            final TextView countTextView = (TextView) dialog.findViewById(R.id.food_count);
            final TextView memoTextView = (TextView) dialog.findViewById(R.id.food_memo);

            final View btnMinus = dialog.findViewById(R.id.btn_minus);
            final View btnPlus = dialog.findViewById(R.id.btn_plus);

            dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissDialog(DIALOG_FOOD_DETAIL);
                }
            });

            // For a package, when every copy is the same package, the top copy is removed in place
            // and the labels are refreshed. Otherwise the dialog closes and DeletePackageActivity
            // opens with currentEditFood set, so the user can pick which copy to delete. A plain
            // dish goes through FoodUtil.plus with false.
            btnMinus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mDetailFood.isPackage) {
                        if (mDetailFood.isAllSamePackage()) {// 如果都是当前一种套餐，则直接删除
                            mDetailFood.removeTopPackage();
                            countTextView.setText(mDetailFood.getCount() + "");
                            setBillInfo();
                            mAdapter.notifyDataSetChanged();
                        } else {// 否则让用户选择
                            dialog.dismiss();
                            AppManager.currentEditFood = mDetailFood;
                            startActivity(new Intent(DishRecommendActivity.this, DeletePackageActivity.class));
                        }

                    } else {
                        FoodUtil.plus(mDetailFood, countTextView, btnMinus, btnPlus, null, false);
                        setBillInfo();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });

            // The dialog instance is reused, so the minus button's enabled state is reset on every
            // showing. A zero count starts it disabled.
            if (mDetailFood.getCount() <= 0) {
                btnMinus.setEnabled(false);
            } else {
                btnMinus.setEnabled(true);
            }

            btnPlus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A package needs choices before it can be added, so the dialog closes and
                    // PackageActivity opens with TYPE_CREATE. currentEditFood is set before the
                    // activity starts.
                    if (mDetailFood.isPackage) {
                        dialog.dismiss();
                        Intent intent = new Intent(DishRecommendActivity.this, PackageActivity.class);
                        intent.putExtra(PackageActivity.FIELD_TYPE, PackageActivity.TYPE_CREATE);
                        AppManager.currentEditFood = mDetailFood;
                        startActivity(intent);
                    } else {
                        FoodUtil.plus(mDetailFood, countTextView, btnMinus, btnPlus, null, true);
                        countTextView.setText(mDetailFood.getCount() + "");
                        setBillInfo();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
            ImageView imageView = (ImageView) dialog.findViewById(R.id.food_detail_image);
            imageView.setImageResource(R.drawable.img_load_round);

            // Builds a pixel size suffix for the image request. For example, if dip2px turns 270
            // and 190 into 540 and 380, the suffix is "540_380", and it is appended after the
            // image name and an underscore.
            String customSize = new StringBuilder().append(DensityUtil.dip2px(this, 270)).append("_").append(DensityUtil.dip2px(this, 190)).toString();
            Log.v("TAG", customSize);

            // A food with no image gets the static placeholder. Otherwise the round loading image
            // set above stays visible until ImageLoader replaces it.
            if (mDetailFood.getImage() != null) {
                String uriString = new StringBuilder().append(Config.URL_GetImage).append(mDetailFood.getImage()).append("_").append(customSize).toString();
                imageLoader.displayImage(uriString, imageView, AsynImageUtil.options, AsynImageUtil.animateFirstListener);
            } else {
                imageView.setImageResource(R.drawable.img_load);
            }
            // Fills the name, price, count and memo labels from the dish after the handlers above
            // are in place.
            FoodUtil.setFoodInfo(mDetailFood, nameTextView, priceTextView, countTextView, memoTextView, true);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.btn_next:
            Intent intent = new Intent(this, OrderDetailActivity.class);
            startActivity(intent);
            break;
        }
    }

    /**
     * 获取热门推荐数据
     */
    private void loadData() {

        AsyncExecuter.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                // Runs on the executor thread, so the lookup below also runs off the main thread.
                mHotList = LogicManager.getInstance().getRecomments();
                if (mHotList != null) {
                    // Each bean's foods are matched by id against AppManager.foods, and they keep
                    // the bean's dish order, so 排行 stays ranked. The contains check keeps a
                    // food from being added twice when a dish id repeats. Ids with no matching
                    // food are dropped.
                    for (RecommentBean bean : mHotList) {
                        List<Food> foods = new ArrayList<Food>();
                        for (FoodAndCategory dish : bean.getDishes()) {
                            for (Food food : AppManager.foods) {
                                if (dish.getId() == food.getId() && !foods.contains(food)) {
                                    foods.add(food);
                                }
                            }
                        }
                        bean.setFoods(foods);
                    }

                    // Views may only be touched on the main thread, so building the tabs and
                    // creating the adapter are posted through mHandler.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            hiddenLoading();
                            initCategoryRadioButton();
                            // An empty list leaves mAdapter null and the list empty. The tab bar
                            // has already been hidden, because its size is at most one.
                            if (mHotList != null && !mHotList.isEmpty()) {
                                RecommentBean bean = mHotList.get(0);
                                mAdapter = new HotListAdapter(DishRecommendActivity.this, bean.getFoods(), bean.getName());
                                mListView.setAdapter(mAdapter);
                            }
                        }
                    });
                } else {
                    // A null result only changes the loading message. No tabs or adapter are
                    // created.
                    showLoading("数据加载失败", false);
                }
            }
        });
    }

    /************************************************************************
     * 方法名： initCategoryRadioButton() 功 能：先清空所有在添加相应数目的Button. 参 数：void 返回值：void.
     */
    private void initCategoryRadioButton() {
        rgTableCategory.removeAllViews();
        // With a single bean the bar is hidden, but its button is still inflated below so that
        // mSelectedView is set.
        if (mHotList.size() <= 1) {
            rgTableCategory.setVisibility(View.GONE);
        } else {
            rgTableCategory.setVisibility(View.VISIBLE);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        int length = mHotList.size();
        for (int i = 0; i < length; i++) {

            // Inflated without a parent, so the layout params are set in code below.
            Button view = (Button) (inflater.inflate(R.layout.table_button_item, null));

            // Width 0 with weight 1 shares the bar evenly, e.g. three tabs each get a third of the
            // width. The height is 35dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, DensityUtil.dip2px(this, 35));
            params.weight = 1;
            view.setLayoutParams(params);
            view.setOnClickListener(mTabClickListener);
            view.setText(mHotList.get(i).getName());

            // The first button starts selected and uses the left-end background, the last uses the
            // right-end one, and the others use the middle one. A single tab matches i == 0 and
            // gets the left-end background.
            if (i == 0) {
                mSelectedView = view;
                mSelectedView.setSelected(true);
                view.setBackgroundResource(R.drawable.selector_btn_tab_left);
            } else if (i == length - 1) {
                view.setBackgroundResource(R.drawable.selector_btn_tab_right);
            } else {
                view.setBackgroundResource(R.drawable.selector_btn_tab_middle);
            }
            view.setTag(i);

            rgTableCategory.addView(view);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Package and order screens opened from here can change counts and the bill. Resuming
        // therefore refreshes both the totals and the list rows.
        setBillInfo();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /*
     * 显示当前账单信息
     */
    public void setBillInfo() {
        // When AppManager.bill is null, the labels keep whatever they showed before.
        Bill bill = AppManager.bill;
        if (bill != null) {
            countTextView.setText("" + bill.getBillCount());
            totalPriceTextView.setText("" + bill.getBillPriceCount());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain dish gets one unit added through FoodUtil.plus with no views to update, and the
        // row and totals refresh afterwards. A package opens PackageActivity in create mode with
        // currentEditFood set before the activity starts.
        Food food = mAdapter.getItem(position);
        if (!food.isPackage) {
            FoodUtil.plus(food, null, null, null, null, true);
            mAdapter.notifyDataSetChanged();
            setBillInfo();
        } else {
            Intent intent = new Intent(this, PackageActivity.class);
            intent.putExtra(PackageActivity.FIELD_TYPE, PackageActivity.TYPE_CREATE);
            AppManager.currentEditFood = food;
            startActivity(intent);
        }
    }

}
