/*
 * Edits the count and memo of the food that the calling screen stored in
 * AppManager.currentEditFood, which must be set before this activity starts. Plus and minus change
 * only a local count. Save writes that count and the memo back to the food and closes the screen;
 * leaving any other way drops the changes.
 */
package com.rallevo.pengpeng;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rallevo.entry.Food;
import com.rallevo.manager.AppManager;

/**
 * 编辑菜品界面
 * 
 */
public class EditFoodActivity extends BaseActivity {
    private Food mFood;

    private TextView nameTextView;
    private TextView priceTextView;
    private TextView foodCounTextView;
    private EditText mEditText;

    /**
     * Working copy of the food's count. Minus never takes it below zero.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_food);
        findView();
        setNavTitle("修改菜品");

        mFood = AppManager.currentEditFood;

        nameTextView = (TextView) findViewById(R.id.food_name);
        priceTextView = (TextView) findViewById(R.id.food_price);
        foodCounTextView = (TextView) findViewById(R.id.food_count);
        mEditText = (EditText) findViewById(R.id.food_memo);

        nameTextView.setText(mFood.getName());
        priceTextView.setText(mFood.getPrice() + "");
        foodCounTextView.setText(mFood.getCount() + "");
        count = mFood.getCount();

        String memo = mFood.getMemo();

        if (memo != null) {
            mEditText.setText(memo);
        }

        // This activity handles its own clicks. onClick passes each click to BaseActivity first,
        // then switches on the view id.
        findViewById(R.id.btn_save_edit).setOnClickListener(this);
        findViewById(R.id.btn_minus).setOnClickListener(this);
        findViewById(R.id.btn_plus).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.btn_save_edit:
            String memoString = mEditText.getText().toString();
            if (memoString != null) {
                mFood.setMemo(memoString);
            }
            mFood.setFoodCount(count);
            finish();
            break;
        case R.id.btn_minus:
            if (count > 0) {
                count--;
            }
            foodCounTextView.setText(count + "");
            // Minus disables itself at zero and plus enables it again. A food that starts at zero
            // keeps minus enabled until the first press, which leaves count at 0 and then disables
            // it.
            if (count <= 0) {
                v.setEnabled(false);
            }
            break;
        case R.id.btn_plus:
            count++;
            foodCounTextView.setText(count + "");
            findViewById(R.id.btn_minus).setEnabled(true);
            break;
        }
    }
}
