/*
 * Second approval step: shows the real name and ID card number from PaymentUser and the mobile
 * number from User, offers a way back to step 1, and on next calls RestClient.yeepayRegister with
 * no parameters. A success response hands its data object to ApproveActivity.displayStep with step
 * 10, and a failure response shows a toast for only one error code. A question button shows or
 * hides a tooltip, and isShowAnswer tracks which state it is in. The loading dialog is shown by
 * the next click and dismissed by the success callback and by both failure callbacks.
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
import com.dalrilix.pretz.models.PaymentUser;
import com.dalrilix.pretz.models.User;
import com.dalrilix.pretz.services.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.jalvelio.view.TooltipView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class ApproveSecondFragment extends Fragment {

    private TextView mPrevButton;
    private TextView mNextButton;
    private TextView mRealNameView;
    private TextView mCardNoView;
    private TextView mUserMobile;
    private TextView mQuestionButton;
    private TooltipView mAnswerView;
    /**
     * Starts false to match the INVISIBLE tooltip set in initView, and flips on each tap.
     */
    private Boolean isShowAnswer = false;

    private PaymentUser paymentUser;
    private User user;

    private ProgressDialog mLodingDialog;

    public ApproveSecondFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The singletons are read once at creation, so values stored later only appear after the
        // fragment is created again.
        paymentUser = PaymentUser.getInstance();
        user = User.getInstance();
        mLodingDialog = new ProgressDialog(getActivity());
        mLodingDialog.setMessage("加载中");
        mLodingDialog.setCancelable(false);
        mLodingDialog.setProgress(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_approve_second_step, container, false);
        initView(v);
        bindAction();
        return v;
    }

    private void initView(View v) {
        mPrevButton = (TextView) v.findViewById(R.id.btn_prev);
        mNextButton = (TextView) v.findViewById(R.id.btn_next);
        mRealNameView = (TextView) v.findViewById(R.id.user_realname);
        mCardNoView = (TextView) v.findViewById(R.id.user_cardNo);
        mUserMobile = (TextView) v.findViewById(R.id.user_mobile);
        mQuestionButton = (TextView) v.findViewById(R.id.btn_question);
        mAnswerView = (TooltipView) v.findViewById(R.id.question_answer);
        // INVISIBLE keeps the tooltip's space in the layout, so showing and hiding it does not
        // shift the other views.
        mAnswerView.setVisibility(View.INVISIBLE);
        mRealNameView.setText(paymentUser.getRealname());
        mCardNoView.setText(paymentUser.getCardNo());
        mUserMobile.setText(user.getMobile());
    }

    private void bindAction() {
        // Going back asks ApproveActivity for step 1 and passes no data.
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ApproveActivity) getActivity()).displayStep(1,null);
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not cancelable, so it blocks further taps until a callback
                // dismisses it.
                mLodingDialog.show();
                fetchInfo();
            }
        });

        mQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowAnswer = !isShowAnswer;
                if(isShowAnswer) {
                    mAnswerView.setVisibility(View.VISIBLE);
                } else {
                    mAnswerView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void fetchInfo() {
        RestClient.yeepayRegister(null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                mLodingDialog.dismiss();
                handleResult(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request only dismisses the dialog and shows no message.
                mLodingDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Routes plain-text failures into the JSON variant, so both kinds dismiss the
                // dialog the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    private void handleResult(JSONObject response) {
        try {
            if (response.getBoolean("success")) {
                // The data object from a success response is forwarded unchanged with step 10;
                // ApproveActivity decides what to do with it.
                JSONObject data = response.getJSONObject("data");
                ((ApproveActivity) getActivity()).displayStep(10, data);
            } else {
                // Only code 1802 gets a toast; any other failure response is silent.
                if (response.getJSONObject("error").getInt("code") == 1802) {
                    Toast.makeText(getActivity(), "信息不全，请先补全", Toast.LENGTH_SHORT).show();
                }
            }
        }catch (Exception e) {
            // Parsing errors, including a missing data or error object, are printed and reported
            // through MobclickAgent.reportError.
            e.printStackTrace();
            MobclickAgent.reportError(getActivity(), e);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the YouMeng call paired with the stop call in onPause, using the same
        // "ApproveSecond" label.
        YouMeng.dataCountStart("ApproveSecond");
    }

    @Override
    public void onPause() {
        super.onPause();
        YouMeng.dataCountStop("ApproveSecond");
    }
}
