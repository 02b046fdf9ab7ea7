/*
 * Base of the app's activities. It stores the application context when created and reports pause
 * and resume to the analytics and push libraries. It also wires a shared navigation bar (back,
 * left, search box, title and right buttons) and a loading overlay, all found by fixed ids, and it
 * handles the results of the QR scan requests. Subclasses call findView after setContentView so
 * the overlay fields and click listeners exist; showLoading and hiddenLoading then post their
 * changes through mHandler, a weak-reference handler that forwards messages to processMessage.
 * Scan results 1000 and 1001 resolve a branch in the background and open its page, while 1002
 * passes a branch;table pair to ChoicePeopleNumberActivity.
 */
package com.rallevo.pengpeng;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.rallevo.config.Config;
import com.rallevo.entry.BranchInfo;
import com.rallevo.entry.City;
import com.rallevo.entry.Provice;
import com.rallevo.entry.Region;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsynImageUtil;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.Base62Decode;
import com.rallevo.util.DensityUtil;
import com.rallevo.util.LogicManager;
import com.rallevo.view.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 所有Activity的基类，主要负责页面的统计。
 * 
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {
    // --------------------------------------------------
    // 显示加载动画
    // --------------------------------------------------
    View emptyView;// 空View 显示加载动画的布局
    TextView tipTextView;// 空View 显示加载动画的布局里面的TextView
    View loadView;// 空View 显示加载动画的布局里面的加载动画View
    Animation mRotateAnimation;// 加载动画

    /**
     * 根据城市管理类，更新当前城市下的行政区列表
     * 
     * @return void
     */
    void getRegion() {
        // Runs on the background executor and needs AppManager.provices and currentCity set
        // beforehand. For each city whose name equals the current city's name, it fetches the
        // district list by that name and stores it on both objects, so the fetch repeats once per
        // match.
        AsyncExecuter.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                List<Provice> provices = AppManager.provices;
                for (Provice provice : provices) {
                    List<City> children = provice.getChildren();
                    for (City city : children) {
                        if (AppManager.currentCity.getName().equals(city.getName())) {
                            List<Region> regions = LogicManager.getInstance()
                                    .GetDianPingRegion(AppManager.currentCity.getName());
                            AppManager.currentCity.setChildren(regions);
                            // 同样行政区信息，在City和province的children中保存了两份，因此在此更新所有对应的。
                            city.setChildren(regions);
                        }
                    }
                }
            }
        });
    }

    /**
     * 处理子类Handler的接收的Message
     * 
     * @return void
     */
    protected void processMessage(Message msg) {
    }

    /**
     * 显示加载动画
     * 
     * @return void
     */
    void showLoading(final String tip, final boolean isloading) {
        // Posted through mHandler so worker threads can call it; with no empty_view in the layout
        // the post does nothing. With isloading true the image is shown and spun; with false only
        // the tip shows and the image is hidden and stopped.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                    tipTextView.setText(tip);
                    if (isloading) {
                        loadView.setVisibility(View.VISIBLE);
                        loadView.startAnimation(mRotateAnimation);
                    } else {
                        loadView.clearAnimation();
                        loadView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * 隐藏加载动画
     * 
     * @return void
     */
    void hiddenLoading() {
        // Also posted, so it can be called from any thread; it hides the whole overlay and stops
        // the spin.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 布局中没有加载视图时不做处理
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                    loadView.clearAnimation();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears any overlay still showing, so it is not left visible when the page comes back.
        hiddenLoading();
        MobclickAgent.onPause(this);
        try {
            // Any exception from the push library is swallowed, so a push failure cannot break the
            // pause callback; onResume does the same.
            JPushInterface.onPause(this);
        } catch (Exception e) {
        }
    }

    /**
     * 在整个应用过程中，应该有且仅有一个全局的上下文，目前在此传递Application为全局上下文
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.appContext = this.getApplicationContext();
        // The result is discarded; the call only makes sure the Config instance exists before
        // subclasses run.
        Config.getInstance();
    }

    /**
     * 抽取BaseActivity中的控件查找代码
     */
    protected void findView() {
        // Layouts differ, so each lookup is optional. The overlay is set up only when both
        // empty_view and tip_text exist, and loading_layout and loading_img are then assumed
        // present, since their use is not null-checked.
        emptyView = findViewById(R.id.empty_view);
        tipTextView = (TextView) findViewById(R.id.tip_text);
        loadView = findViewById(R.id.loading_img);
        if (emptyView != null && tipTextView != null) {
            // 将加载布局的顶部边距设为屏幕高度的四分之一
            View load_ltLayout = findViewById(R.id.loading_layout);
            RelativeLayout.LayoutParams loadLtlayoutParams = (RelativeLayout.LayoutParams) load_ltLayout.getLayoutParams();
            if (loadLtlayoutParams != null) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // On a display 1920 pixels high the top margin becomes 480 pixels; the int cast
                // drops any fraction.
                int H = dm.heightPixels;
                loadLtlayoutParams.topMargin = (int) (0.25 * H);
                load_ltLayout.setLayoutParams(loadLtlayoutParams);
            }
            
            // 设置动画效果
            mRotateAnimation = AsynImageUtil.mRotateAnimation;
            // The animation comes from a static field of AsynImageUtil, so these settings change
            // the one shared object used wherever that field is read.
            mRotateAnimation.setInterpolator(AsynImageUtil.ANIMATION_INTERPOLATOR);
            // 设置动画的持续时间
            mRotateAnimation.setDuration(1500);
            // 设置动画是否循环
            mRotateAnimation.setRepeatCount(Animation.INFINITE);
            mRotateAnimation.setRepeatMode(Animation.RESTART);
        }
        // Each of back, left and search that exists in the layout is routed to this class's
        // onClick.
        View backButton = findViewById(R.id.btn_back);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        View leftButton = findViewById(R.id.btn_left);
        if (leftButton != null) {
            leftButton.setOnClickListener(this);
        }
        View nav_edittext = findViewById(R.id.nav_edittext);
        if (nav_edittext != null) {
            nav_edittext.setOnClickListener(this);
        }
    }

    /**
     * 显示返回的按钮
     * 
     * @return void
     */
    public void showBackButton() {
        // Back and left share a slot: back is shown while left is made invisible but keeps its
        // space; showCity does the reverse.
        View backButton = findViewById(R.id.btn_back);
        if (backButton != null) {
            backButton.setVisibility(View.VISIBLE);
        }
        View leftButton = findViewById(R.id.btn_left);
        if (leftButton != null) {
            leftButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 显示城市信息
     * 
     * @return void
     */
    public void showCity() {
        View backButton = findViewById(R.id.btn_back);
        if (backButton != null) {
            backButton.setVisibility(View.INVISIBLE);
        }
        View leftButton = findViewById(R.id.btn_left);
        if (leftButton != null) {
            leftButton.setVisibility(View.VISIBLE);
        }
        showEdit();
    }

    /**
     * 显示输入编辑框
     * 
     * @return void
     */
    public void showEdit() {
        // Only makes the search box visible; it does not hide the title that setNavTitle may have
        // shown.
        View nav_edittext = findViewById(R.id.nav_edittext);
        if (nav_edittext != null) {
            nav_edittext.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置导航标题
     * 
     * @param titString
     * @return void
     */
    protected void setNavTitle(String titString) {
        // nav_title must exist in the layout; a search box, if present, is removed so the title
        // takes its place.
        TextView tvNavTitle = (TextView) findViewById(R.id.nav_title);
        tvNavTitle.setVisibility(View.VISIBLE);
        tvNavTitle.setText(titString);
        View nav_edittext = findViewById(R.id.nav_edittext);
        if (nav_edittext != null) {
            nav_edittext.setVisibility(View.GONE);
        }
    }

    /**
     * 设置右侧按钮。
     * 
     * @param srcId
     *            按钮图片的资源ID
     * @return void
     */
    protected void setRightButton(int srcId) {
        // The text button is hidden so only the image button shows. The listener is attached even
        // when srcId is 0, and the image button's visibility is then left as the layout set it.
        Button btnRight = (Button) findViewById(R.id.btn_right);
        btnRight.setVisibility(View.GONE);
        ImageButton imgBtnRight = (ImageButton) findViewById(R.id.img_btn_right);
        imgBtnRight.setOnClickListener(this);
        if (srcId > 0) {
            imgBtnRight.setVisibility(View.VISIBLE);
            imgBtnRight.setImageResource(srcId);
        }
    }
    
    /**
     * Same as the one-argument form, plus, when backgroundId is positive, that background and 15dp
     * by 5dp padding.
     */
    protected void setRightButton(int srcId,int backgroundId ){
    	 Button btnRight = (Button) findViewById(R.id.btn_right);
         btnRight.setVisibility(View.GONE);
         ImageButton imgBtnRight = (ImageButton) findViewById(R.id.img_btn_right);
         imgBtnRight.setOnClickListener(this);
         if (srcId > 0) {
             imgBtnRight.setVisibility(View.VISIBLE);
             imgBtnRight.setImageResource(srcId);
         }
         if (backgroundId > 0) {
        	 imgBtnRight.setBackgroundResource(backgroundId);
        	 imgBtnRight.setPadding(DensityUtil.dip2px(this, 15), DensityUtil.dip2px(this, 5), 
        			 DensityUtil.dip2px(this, 15), DensityUtil.dip2px(this, 5));
         }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // For 1000 and 1001 the scan must have the 12 characters after the first q=; with no q= at
        // all, indexOf gives -1 and the content starts at the second character. The first six
        // characters are decoded into a branch id.
        case 1000:
        case 1001:
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                String result = extras.getString("result");
                String content = result.substring(result.indexOf("q=") + 2);
                if (content == null || content.length() != 12) {
                    ToastUtil.showToast("二维码格式错误", this, 700);
                    return;
                }
                String branchStr = null;
                try {
                    branchStr = Base62Decode.decode(content.substring(0, 6));
                } catch (Exception e) {
                }
                // A decode exception is swallowed and leaves branchStr null, which leads to the
                // error toast below.
                if (branchStr != null && branchStr.length() <= 10) {

                    final int branchId = Integer.parseInt(branchStr);
                    // The 5000 ms toast stays up while the branch loads; both outcomes close it on
                    // the UI thread through mHandler.
                    ToastUtil.showToast("正在加载餐厅", this, 5000);
                    AsyncExecuter.getInstance().execute(new Runnable() {

                        @Override
                        public void run() {
                            BranchInfo info = LogicManager.getInstance().getBranchList(branchId);
                            if (info != null) {
                                // The branch is stored globally before BranchItemActivity starts,
                                // and the intent carries no extras.
                                AppManager.currentBranchInfo = info;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.dismiss();
                                        startActivity(new Intent(BaseActivity.this, BranchItemActivity.class));
                                    }
                                });
                            } else {
                                mHandler.post(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        ToastUtil.setMessage("未加载到门店");
                                        ToastUtil.dismissDelay(700);
                                    }
                                });
                            }
                        }
                    });
                    // break leads to super.onActivityResult; every error path above returns first
                    // and skips that call.
                    break;
                } else {
                    ToastUtil.showToast(getResources().getString(R.string.toast_2dimcode_decode_error), this, 1000L);
                    return;
                }
            }
            break;
        // 我的订单扫描二维码
        case 1002:
            // For 1002 both halves are decoded: the first six characters as the branch and the
            // last six as the table, each limited to 10 characters.
            if (resultCode == RESULT_OK) {
                if (data == null || data.getExtras() == null) {
                    break;
                }
                String branchStr = null, tableStr = null;
                Bundle extras = data.getExtras();
                String result = extras.getString("result");
                String content = result.substring(result.indexOf("q=") + 2);
                if (content == null || content.length() != 12) {
                    ToastUtil.showToast("二维码格式错误", this, 700);
                    return;
                }
                try {
                    branchStr = Base62Decode.decode(content.substring(0, 6));
                    tableStr = Base62Decode.decode(content.substring(6));
                } catch (Exception e) {
                }
                if (branchStr == null || tableStr == null || branchStr.length() > 10
                        || tableStr.length() > 10) {
                    ToastUtil.showToast("二维码格式错误", this, 700);
                    return;
                }
                // The halves are joined as branch;table, so branch 12 and table 3 give 12;3; only
                // a ChoicePeopleNumberActivity receives it.
                String currentBranch = branchStr + ";" + tableStr;
                if (this instanceof ChoicePeopleNumberActivity) {
                    ((ChoicePeopleNumberActivity) this).addOrder(currentBranch);
                }
                Log.d("ReSULT", "result:" + content);
                Log.d("ReSULT", "result:" + currentBranch);
                Log.d("ReSULT", "result:" + result);
                break;
            }
        // A 1002 result that is not RESULT_OK falls through here and then reaches the base call.
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 设置右侧文字按钮
     * 
     * @param title
     *            右侧按钮的文字
     * @return void
     */
    protected void setRightButton(String title, int imgResId) {
        Button btnRight = (Button) findViewById(R.id.btn_right);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);
        if (!(title == null)) {
            btnRight.setText(title);
        }
        if (imgResId > 0) {
            btnRight.setBackgroundResource(imgResId);
        }
    }

    /**
     * 设置右侧文字按钮
     * 
     * @param title
     *            右侧按钮的文字
     * @param imgResId
     *            右侧按钮的背景图资源ID
     * @param drawLeft
     *            右侧按钮的drawableLeft
     * @return void
     */
    protected void setRightButton(String title, int imgResId, int drawLeft) {
        Button btnRight = (Button) findViewById(R.id.btn_right);
        btnRight.setVisibility(View.VISIBLE);
        Drawable drawable = getResources().getDrawable(drawLeft);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        btnRight.setCompoundDrawables(drawable, null, null, null);
        btnRight.setOnClickListener(this);
        if (!(title == null)) {
            btnRight.setText(title);
        }
        if (imgResId > 0) {
            btnRight.setBackgroundResource(imgResId);
        }
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a finished activity alive; a
     * message arriving after it has been collected is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<BaseActivity> mActivity;

        public MyHandler(BaseActivity activity) {
            mActivity = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() != null)
                mActivity.get().processMessage(msg);
        }
    }

    /**
     * Built with the activity on the UI thread, so it uses that thread's looper, and every post
     * above runs on the UI thread.
     */
    protected Handler mHandler = new MyHandler(this);

    @Override
    public void onClick(View v) {
        // Only back and the search box act here; the left and right buttons also get this listener
        // but need a subclass override to do anything.
        switch (v.getId()) {
        // 点击左上返回按钮销毁本Activity
        case R.id.btn_back:
            finish();
            break;
        case R.id.nav_edittext:
            startActivity(new Intent(BaseActivity.this, SearchActivity.class));
            break;
        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resume is reported to both libraries, and push exceptions are ignored.
        MobclickAgent.onResume(this);
        try {
            JPushInterface.onResume(this);
        } catch (Exception e) {
        }
    }
}
