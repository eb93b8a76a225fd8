/*
 * Shows a pass or fail verdict for the parent MainFragment's gloss reading against an upper and a
 * lower limit that the user types in. onCreateView first looks up the views and attaches the input
 * watchers, then attaches the two Set button listeners. Each Set listener checks its field and
 * stores the limit in upvalue or downvalue. When showData is called, it reads the value from
 * MainFragment, scales it by 1/100, and sets the verdict text, colour and optional sound, but it
 * gives no verdict until both limits hold a value.
 */
package com.clj.qilitech1.operation.fragment;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.qilitech1.R;
import com.clj.qilitech1.operation.MainFragment;
import com.clj.qilitech1.operation.NavigatorActivity;

public class PassFailFragment extends Fragment {

    /**
     * Limits in gloss units. They stay null until the matching Set button stores a valid value,
     * and showData gives no verdict while either is null.
     */
    private Float downvalue,upvalue;
    private Button bt_uplimit,bt_downlimit;
    private EditText et_uplimit,et_downlimit;
    private TextView passfailText;
    /**
     * Raw reading in hundredths, so 5230 stands for 52.3.
     */
    private Integer curvalue;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //使用inflate函数载入碎片布局
        View v = inflater.inflate(R.layout.fragment_pass_fail,null);
        // initView must run first, or the buttons are still null when handledata attaches its
        // listeners.
        initView(v);
        handledata();
        return v;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void showData() {
        float fcurvalue;
        //把获取的计算数据显示到界面上
        curvalue = ((MainFragment) getParentFragment()).getglossvalue();

        // The reading is still fetched above, but with a limit missing the text keeps whatever
        // verdict it showed before.
        if (downvalue ==null || upvalue == null){
            return;
        }

        // For example 5230 becomes 52.3, which is the same unit as the limits it is compared with.
        fcurvalue = (float)curvalue/100;

        // If the lower limit is above the upper one, this branch never runs and the one below
        // always does, because any reading is then below the lower or above the upper.
        if (fcurvalue >= downvalue && fcurvalue <= upvalue) {
            passfailText.setTextColor(Color.BLUE);//使用蓝色字体
            if (((NavigatorActivity) getActivity()).isSoundis()) {
                ((MainFragment) getParentFragment()).playSound(4, 0);
            }
            passfailText.setText(R.string.pass);
        }
        // A reading exactly on a limit lies in the range, so only one outside it fails.
        if (fcurvalue < downvalue || fcurvalue > upvalue){
            passfailText.setTextColor(Color.RED);//使用红色字体
            if (((NavigatorActivity) getActivity()).isSoundis()) {
                ((MainFragment) getParentFragment()).playSound(5, 0);
            }
            passfailText.setText(R.string.fail);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void handledata(){
        bt_uplimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float limit;
                if (TextUtils.isEmpty(et_uplimit.getText())) {
                    Toast.makeText(getActivity(), R.string.input_up_limit, Toast.LENGTH_SHORT).show();
                    return;
                }
                limit = Float.valueOf(et_uplimit.getText().toString());
                // Accepts values in (0, 999.9]. Out-of-range input resets the field to 999.9 but
                // stores nothing, so upvalue keeps its earlier value until the button is pressed
                // again.
                if ((limit > 999.9f ) || (limit <= 0)){
                    Toast.makeText(getActivity(), R.string.range_hint, Toast.LENGTH_SHORT).show();
                    et_uplimit.setText("999.9");
                    return;
                }

                upvalue = Float.parseFloat(et_uplimit.getText().toString().trim());
                Toast.makeText(getActivity(), R.string.uplimit_sucess, Toast.LENGTH_SHORT).show();
            }
        });

        bt_downlimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float limit;
                if (TextUtils.isEmpty(et_downlimit.getText())) {
                    Toast.makeText(getActivity(), R.string.input_down_limit, Toast.LENGTH_SHORT).show();
                    return;
                }
                limit = Float.valueOf(et_downlimit.getText().toString());
                // Same range as the upper limit. Here a rejected value resets the field to 0.1,
                // and downvalue keeps its earlier value.
                if ((limit > 999.9f ) || (limit <= 0)){
                    Toast.makeText(getActivity(), R.string.range_hint, Toast.LENGTH_SHORT).show();
                    et_downlimit.setText("0.1");
                    return;
                }
                downvalue = Float.parseFloat(et_downlimit.getText().toString().trim());
                Toast.makeText(getActivity(), R.string.down_limit_sucess, Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void initView(View v){
        passfailText = (TextView) v.findViewById(R.id.passfailText);

        et_uplimit = (EditText)v.findViewById(R.id.UpLimit);
        et_downlimit = (EditText)v.findViewById(R.id.DownLimit);

        bt_uplimit = (Button) v.findViewById(R.id.UpLimitSet);
        bt_downlimit = (Button) v.findViewById(R.id.DownLimitSet);

        // Keeps at most one digit after the point, turns a lone point into "0." and lets a leading
        // 0 be followed only by a point. For example "12.34" becomes "12.3" and "05" becomes "0".
        // Each setText runs this watcher again on the corrected text, which no rule changes a
        // second time, so the nesting stops there.
        et_uplimit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.toString().contains(".")) {
                    // Counts the characters after the point: in "12.34" the point is at index 2, 5
                    // - 1 - 2 = 2 > 1, so the text is cut to index 4, giving "12.3".
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0,s.toString().indexOf(".") + 2);
                        et_uplimit.setText(s);
                        et_uplimit.setSelection(s.length());
                    }
                }
                // Matches only when the whole text is a single point; the cursor is then put
                // between the 0 and the point.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    et_uplimit.setText(s);
                    et_uplimit.setSelection(1);
                }

                // 以0开头时第二位只能是小数点
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    // A 0 followed by any digit is cut back to the 0 alone, so "05" and "00" both
                    // become "0".
                    if (!s.toString().substring(1, 2).equals(".")) {
                        et_uplimit.setText(s.subSequence(0, 1));
                        et_uplimit.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        // Same editing rules as the upper-limit watcher, applied to the lower-limit field.
        et_downlimit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0,s.toString().indexOf(".") + 2);
                        et_downlimit.setText(s);
                        et_downlimit.setSelection(s.length());
                    }
                }
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    et_downlimit.setText(s);
                    et_downlimit.setSelection(1);
                }

                // 以0开头时第二位只能是小数点
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        et_downlimit.setText(s.subSequence(0, 1));
                        et_downlimit.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

}
