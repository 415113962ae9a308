/*
 * Runs a four-step account approval flow that loads the investor's state from the server and shows
 * the fragment for the step that state has reached. onCreate shows a blocking progress dialog and
 * requests investor info. A successful reply is copied into the shared PaymentUser instance,
 * turned into a step number, and passed to displayStep. displayStep swaps the matching fragment
 * into the container, and can also show a web-view fragment with JSON arguments. Both failure
 * callbacks only close the dialog, so no step fragment is shown.
 */
package com.dalrilix.pretz.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;

import com.dalrilix.pretz.Intents;
import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.YouMeng;
import com.dalrilix.pretz.fragments.ApproveFirstFragment;
import com.dalrilix.pretz.fragments.ApproveFourthFragment;
import com.dalrilix.pretz.fragments.ApproveSecondFragment;
import com.dalrilix.pretz.fragments.ApproveThirdFragment;
import com.dalrilix.pretz.fragments.ApproveWebviewFragment;
import com.dalrilix.pretz.models.PaymentUser;
import com.dalrilix.pretz.services.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ApproveActivity extends FragmentActivity {

    private ImageButton mBackButton;

    private FragmentManager fm;
    private Fragment mFragment;
    /**
     * Non-cancelable, so the user waits until one of the request callbacks dismisses it.
     */
    private ProgressDialog mLodingDialog;

    /**
     * Shared instance filled from the server reply; the step fragments see the same object through
     * PaymentUser.getInstance().
     */
    private PaymentUser mPaymentUser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approve);
        mPaymentUser = PaymentUser.getInstance();

        mLodingDialog = new ProgressDialog(this);
        mLodingDialog.setMessage("加载中");
        mLodingDialog.setCancelable(false);
        mLodingDialog.setProgress(0);

        mBackButton = (ImageButton) findViewById(R.id.btn_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fm = getSupportFragmentManager();
        mFragment = fm.findFragmentById(R.id.fragment_container);

        mLodingDialog.show();
        RestClient.investorInfo(null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                mLodingDialog.dismiss();
                handleHttpResult(response);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                mLodingDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Text-body failures reuse the JSON failure path so the dialog is dismissed either
                // way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Any missing key or wrong type in the reply throws, is reported, and leaves no step
     * displayed.
     */
    private void handleHttpResult(JSONObject response) {
        try {
            // Stays 1 when the server reports success false, so the first step is shown.
            int step = 1;
            if (response.getBoolean("success")) {
                JSONObject data = response.getJSONObject("data");
                mPaymentUser.setRealname(data.getString("realname"));
                mPaymentUser.setBackgroundType(data.getInt("backgroundType"));
                mPaymentUser.setCardNo(data.getString("cardNo"));
                mPaymentUser.setEnable(data.getBoolean("enable"));
                mPaymentUser.setAuthorizeAutoTransfer(data.getBoolean("authorizeAutoTransfer"));


                // The checks run in order and each later match overwrites the step, so the last
                // true flag wins. Example: realname "A", enable true, authorizeAutoTransfer false
                // gives step 3; an empty realname with authorizeAutoTransfer true still gives 4.
                if (!mPaymentUser.getRealname().equals("")) {
                    step = 2;
                }

                if (mPaymentUser.getEnable()) {
                    step = 3;
                }
                if (mPaymentUser.getAuthorizeAutoTransfer()) {
                    step = 4;
                }
            }
            displayStep(step, null);

        } catch (Exception e) {
            e.printStackTrace();
            MobclickAgent.reportError(this, e);
        }
    }


    /**
     * Maps a step number to a fragment and replaces the container's content with it. Steps 1 to 4
     * ignore data; step 10 passes data's JSON text under Intents.YEEPAY_WEBVIEW. Any other number
     * builds no fragment, so the current one stays.
     */
    public void displayStep(int step, JSONObject data) {
        Fragment displayFragment = null;
        Bundle args = null;
        // With null data, args stays null and a step-10 fragment gets no arguments.
        if (data != null) {
            args = new Bundle();
            args.putSerializable(Intents.YEEPAY_WEBVIEW, data.toString());

        }
        switch (step) {
            case 1:
                displayFragment = new ApproveFirstFragment();
                break;
            case 2:
                displayFragment = new ApproveSecondFragment();
                break;
            case 3:
                displayFragment = new ApproveThirdFragment();
                break;
            case 4:
                displayFragment = new ApproveFourthFragment();
                break;
            // Case 10 runs on into default, which only breaks, so the result is the same as a
            // break.
            case 10:
                displayFragment = new ApproveWebviewFragment();
                displayFragment.setArguments(args);
            default:
                break;
        }
        if (displayFragment != null) {
            fm.beginTransaction().replace(R.id.fragment_container, displayFragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the usage-time measure for this screen; onPause stops it, so the two calls must
        // stay paired.
        YouMeng.dataTimeStart(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        YouMeng.dataTimeStop(this);
    }


}
