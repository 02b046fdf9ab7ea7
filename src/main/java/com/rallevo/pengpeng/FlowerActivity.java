/*
 * Lists latest-activity items from the shared AppManager.mFlowers. The list is refreshed from the
 * server when the last fetch time, stored under "start" in the "flow" preferences, is more than
 * five minutes old. onCreate calls findView, which first builds the adapter over the cached list,
 * so a later refresh updates that same adapter. Tapping an item fetches branch info for its branch
 * id in the background and then opens BranchItemActivity.
 */
package com.rallevo.pengpeng;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rallevo.adapter.AdapterFlower;
import com.rallevo.entry.BranchInfo;
import com.rallevo.entry.City;
import com.rallevo.entry.Flower;
import com.rallevo.entry.ResponseBean;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;
import com.rallevo.view.ToastUtil;

import java.util.List;

public class FlowerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flower);
        findView();
        setNavTitle("最新动态");
        if (AppManager.appContext != null) {
            SharedPreferences preferences = AppManager.appContext.getSharedPreferences("flow", Context.MODE_PRIVATE);
            // A missing key returns 0, so the first visit always loads. Five minutes is 300000 ms:
            // a fetch 240000 ms ago is reused, while one 360000 ms ago triggers a reload.
            long start = preferences.getLong("start", 0);
            // 缓存5分钟
            if (System.currentTimeMillis() - start > 60 * 1000 * 5) {
                // 加载最新动态
                loadFlower();
            }
        }
    }

    private void loadFlower() {
       
        AsyncExecuter.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                City city = AppManager.currentCity;
                // Requests the list for the current city's name on the executor thread.
                final ResponseBean<Flower> bean = LogicManager.getInstance().GetFlowList(city.getName(), 1);
                if (bean != null) {
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            // Runs on the main thread. The timestamp is saved only after a
                            // non-null response, so a failed fetch is tried again on the next
                            // visit.
                            AppManager.mFlowers = bean.getData();
                            AppManager.appContext.getSharedPreferences("flow", Context.MODE_PRIVATE).edit()
                                    .putLong("start", System.currentTimeMillis()).commit();
                            if (adapterFlower != null) {
                                adapterFlower.setData(AppManager.mFlowers);
                                adapterFlower.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Assigned in findView before loadFlower can post its update, which checks this field for
     * null.
     */
    AdapterFlower adapterFlower;

    @Override
    protected void findView() {
        super.findView();
        List<Flower> flowers = AppManager.mFlowers;
        mListView = (ListView) findViewById(R.id.flower_list);
        adapterFlower = new AdapterFlower(flowers, this);
        mListView.setAdapter(adapterFlower);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Flower flower = adapterFlower.getItem(position);
        ToastUtil.showToast("正在加载餐厅", this, 5000);
        AsyncExecuter.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                // A null result leaves AppManager.currentBranchInfo as it was. The toast is still
                // dismissed, and BranchItemActivity opens either way.
                BranchInfo info = LogicManager.getInstance().getBranchList(flower.getBranchId());
                if (info != null) {
                    AppManager.currentBranchInfo = info;
                }
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        ToastUtil.dismiss();
                        startActivity(new Intent(FlowerActivity.this, BranchItemActivity.class));
                    }
                });
            }
        });
    }

}
