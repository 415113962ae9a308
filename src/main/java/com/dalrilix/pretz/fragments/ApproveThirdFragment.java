/*
 * Handles the third approval step. The next button shows a progress dialog and calls
 * RestClient.yeepayAutoTransfer. handleResult reads the JSON reply and, on success, passes its
 * "data" object to the hosting ApproveActivity through displayStep(10, data). The question button
 * toggles a tooltip answer view on and off. The dialog is built in onCreate, so it exists before
 * onCreateView binds the click handlers that use it.
 */
package com.dalrilix.pretz.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.YouMeng;
import com.dalrilix.pretz.activities.ApproveActivity;
import com.dalrilix.pretz.services.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.jalvelio.view.TooltipView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ApproveThirdFragment extends Fragment {
    private ProgressDialog mLodingDialog;

    private TextView mNextButton;
    private TextView mQuestionButton;

    private TooltipView mAnswerView;

    /**
     * Tracks the tooltip state. It starts false to match initView hiding the answer view, so the
     * first tap shows the answer.
     */
    private Boolean isShowAnswer = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 生成加载对话框实例
        mLodingDialog = new ProgressDialog(getActivity());
        mLodingDialog.setMessage("加载中");
        mLodingDialog.setCancelable(false);
        // The dialog is not cancelable, so the user cannot close it and tap next again while a
        // request runs. Only the response callbacks close it.
        mLodingDialog.setProgress(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_approve_third_step, container, false);
        initView(v);
        bindAction();
        return v;
    }

    private void initView(View v) {
        mNextButton = (TextView) v.findViewById(R.id.btn_next);
        mQuestionButton = (TextView) v.findViewById(R.id.btn_question);

        mAnswerView = (TooltipView) v.findViewById(R.id.question_answer);
        // INVISIBLE rather than GONE keeps the tooltip's layout space, so toggling it does not
        // change the layout.
        mAnswerView.setVisibility(View.INVISIBLE);
    }

    private void bindAction() {
        // 下一步按钮绑定事件
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the request so it covers the whole round trip. The success path and
                // both failure paths dismiss it.
                mLodingDialog.show();
                fetchInfo();
            }
        });

        // 问题按钮
        mQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowAnswer = !isShowAnswer;
                if (isShowAnswer) {
                    mAnswerView.setVisibility(View.VISIBLE);
                } else {
                    mAnswerView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    // 自动转账授权逻辑
    private void fetchInfo() {
        // On success the dialog is dismissed first and the body is then parsed. The JSON failure
        // overload only dismisses the dialog, and the string failure overload forwards to it, so
        // both failures share one path.
        RestClient.yeepayAutoTransfer(null, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                mLodingDialog.dismiss();

                handleResult(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                mLodingDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The cast picks the JSONObject overload over the JSONArray one that
                // JsonHttpResponseHandler also offers.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    private void handleResult(JSONObject response) {
        try {
            // A missing key or a wrong type throws JSONException, which is caught below and
            // reported through MobclickAgent. For example, {"success":false} without an "error"
            // object ends there with no toast.
            Boolean success = response.getBoolean("success");
            if (success) {
                JSONObject data = response.getJSONObject("data");

                ((ApproveActivity)getActivity()).displayStep(10, data);

            } else {
                JSONObject error = response.getJSONObject("error");
                int code = error.getInt("code");
                // Only code 1802 gets a toast. Any other error code leaves the screen as it was,
                // with no feedback.
                if (code == 1802) {
                    Toast.makeText(getActivity(), "信息不全，请先补全", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MobclickAgent.reportError(getActivity(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 友盟数据
        YouMeng.dataCountStart("ApproveThird");
    }

    @Override
    public void onPause() {
        super.onPause();
        // 友盟数据
        YouMeng.dataCountStop("ApproveThird");
    }
}
