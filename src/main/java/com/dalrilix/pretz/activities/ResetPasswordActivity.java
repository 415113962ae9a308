/*
 * Lets a user set a new password with a mobile number and an SMS code, reusing the sign-up layout
 * with the name field hidden. Tapping the SMS button validates the number and asks RestClient to
 * send a code. A success reply starts a background countdown thread, which drives the button's
 * label through the main-thread Handler. Tapping reset validates all three inputs, posts them to
 * RestClient.resetPassword, and closes the screen when the server reports success. One
 * ProgressDialog is shared by both requests, so its message is set before each show.
 */
package com.dalrilix.pretz.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.MyToast;
import com.dalrilix.pretz.Utils.Validate;
import com.dalrilix.pretz.Utils.YouMeng;
import com.dalrilix.pretz.services.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity {

    private TextView mUsernameText;
    private EditText mMobileText;
    private EditText mPasswordText;
    private EditText mSmsCodeText;
    private TextView mSmsButton;

    private Button mResetButton;
    private ProgressDialog mDialog;

    /**
     * Copied from the inputs on every click, so they hold what was submitted last, not the live
     * field contents.
     */
    private String mobileData;
    private String passwordData;
    private String smsCodeData;


    /**
     * Message codes the countdown thread sends to the handler; they only need to be distinct from
     * each other.
     */
    private final int WHAT_BEGIN = 1;
    private final int WHAT_END = 2;
    private final int WHAT_UPDATE = 3;
    /**
     * Created with the activity on the main thread, so handleMessage runs there and may touch
     * views that the countdown thread itself must not.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what){
                case WHAT_BEGIN :
                    // Locks and greys the SMS button while the countdown runs, so another code
                    // cannot be requested until it ends.
                    mSmsButton.setClickable(false);
                    mSmsButton.setTextColor(getResources().getColor(R.color.gray555));
                    break;
                case WHAT_END :
                    // Restores colour, clickability and the original label once the countdown
                    // finishes.
                    mSmsButton.setTextColor(getResources().getColor(R.color.background));
                    mSmsButton.setClickable(true);
                    mSmsButton.setText("获取验证码");
                    break;
                case WHAT_UPDATE :
                    mSmsButton.setText("已发送(" + msg.arg1 + ")");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on its own thread and only posts messages; sleeping here instead of on the main thread
     * keeps the UI responsive.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = WHAT_BEGIN;
            handler.sendMessage(msg);
            // Counts 60 down to 0 inclusive: 61 updates one second apart, so the button stays
            // locked about 61 seconds before WHAT_END arrives. An interrupt only cuts one sleep
            // short and the loop continues.
            for(int time = 60 ;time >= 0; time --){
                msg = new Message();
                msg.what = WHAT_UPDATE;
                msg.arg1 = time;
                handler.sendMessage(msg);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            msg = new Message();
            msg.what = WHAT_END;
            handler.sendMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        initView();

        // Built once and reused for both the SMS request and the reset request.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("重置中");
        // Not cancelable, so the user cannot dismiss it while a request is in flight; each
        // callback path that ends a request dismisses it.
        mDialog.setCancelable(false);
        mDialog.setProgress(0);

        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAction();
            }
        });

        mSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSmsCode();
            }
        });
    }

    private void initView() {
        // Reuses the sign-up layout's views: the sign-up button becomes the reset button and the
        // password field is relabelled as the new password.
        mResetButton = (Button) findViewById(R.id.signup_button);

        mUsernameText = (EditText) findViewById(R.id.user_name_text_edit);
        mMobileText = (EditText) findViewById(R.id.mobile_text_edit);
        mPasswordText = (EditText) findViewById(R.id.password_text_edit);
        mSmsCodeText = (EditText) findViewById(R.id.sms_code_text_edit);
        mSmsButton = (TextView) findViewById(R.id.btn_sms_code);
        mResetButton.setText("重置密码");
        mPasswordText.setHint("新密码");
        // A reset needs no name, so this field is hidden and never read.
        mUsernameText.setVisibility(View.GONE);
    }

    /**
     * Checks only the mobile format before requesting a code; an invalid number shows a toast and
     * sends nothing.
     */
    private void sendSmsCode(){
        mobileData = mMobileText.getText().toString();
        if (!Validate.isMobile(mobileData)) {
            Toast.makeText(this, "请输入正确格式的手机号码", Toast.LENGTH_SHORT).show();
        }
        else {
            mDialog.setMessage("正在获取验证码");
            mDialog.show();
            RequestParams params=new RequestParams();
            params.put("mobile",mobileData);
            // The button is not locked here; it becomes unclickable only when a success reply
            // starts the countdown.
            RestClient.sendForgetPasswordSms(params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    mDialog.dismiss();

                    handleSmsCodeResult(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    mDialog.dismiss();
                    MyToast.showToastShort(ResetPasswordActivity.this, "请求失败，请稍后重试");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Routes string failures to the JSON handler above; the cast picks the
                    // JSONObject overload, so null is not ambiguous against the JSONArray one.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }
    }

    /**
     * Reads the success flag. A false reply carries error.code, of which 1603 and 1605 get a toast
     * and any other code is silently ignored; only a success starts the countdown.
     */
    private void handleSmsCodeResult(JSONObject response) {
        // Focus moves to the code field whatever the reply says.
        mSmsCodeText.requestFocus();
        try {
            if (!response.getBoolean("success")) {
                JSONObject jsonError = response.getJSONObject("error");
                // 获得错误代码
                int errorCode = jsonError.getInt("code");
                if (errorCode == 1603) {
                    // 用户不存在错误提示
                    Toast.makeText(this, "该手机号未注册", Toast.LENGTH_SHORT).show();
                 }
                else if (errorCode == 1605) {
                    Toast.makeText(this, "验证码发送太频繁，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                // 获取验证码正确，开启读秒
                new Thread(countdownTask).start();
            }
        }
        catch (Exception e){
            // A reply missing success, error or code lands here and is only printed; the button
            // stays usable.
            e.printStackTrace();
        }
    }

    /**
     * Validation runs in order: all three fields non-empty, then the mobile format, then the
     * Validate.isPasswordRight rule, and only the first failure is shown. For example, an empty
     * code with a bad number reports emptiness, not format.
     */
    private void resetAction() {
        mobileData = mMobileText.getText().toString();
        passwordData = mPasswordText.getText().toString();
        smsCodeData = mSmsCodeText.getText().toString();

        if (Validate.isEmptyString(mobileData) || Validate.isEmptyString(passwordData) || Validate.isEmptyString(smsCodeData)) {
            Toast.makeText(this, "手机号、验证码、密码不能为空", Toast.LENGTH_SHORT).show();
        }
        else if (!Validate.isMobile(mobileData)) {
            // 电话格式校验
            Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
        }
        else if (!Validate.isPasswordRight(passwordData)) {
            // 判断密码是否合规
            Toast.makeText(this, "密码需要是8-32位的数字或字母", Toast.LENGTH_SHORT).show();
        }
        else {
            // The message is reset because the SMS request may have changed the shared dialog
            // text.
            mDialog.setMessage("重置中");
            mDialog.show();
            RequestParams params = new RequestParams();
            params.put("mobile", mobileData);
            params.put("password", passwordData);
            params.put("sms_code", smsCodeData);

            // onSuccess leaves dismissing the dialog to handleResetResult.
            RestClient.resetPassword(params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // 处理请求结果
                    handleResetResult(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e("httprequest", responseString);
                    mDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // String.valueOf turns a null errorResponse into the text "null", so the value
                    // forwarded for logging is never null.
                    onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                }

            });
        }
    }
    /**
     * Dismisses first, so the dialog closes on every outcome, including a malformed reply. On
     * success it finishes back to the previous screen; on failure, error codes 1401 and 1402 get
     * toasts and others show nothing.
     */
    private void handleResetResult(JSONObject response) {
        mDialog.dismiss();
        try {
            if (response.getBoolean("success")) {
                Toast.makeText(this, "密码重置成功，请重新登录",Toast.LENGTH_SHORT).show();
                finish();
            }
            else {
                JSONObject jsonError = response.getJSONObject("error");
                // 获得错误代码
                int error_code = jsonError.getInt("code");
                if (error_code == 1401) {
                    Toast.makeText(this, "该手机号未注册", Toast.LENGTH_SHORT).show();
                }
                else if (error_code == 1402) {
                    Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Besides the stack trace, parse failures are sent to the analytics error reporter.
            MobclickAgent.reportError(this,e);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
         // Paired with dataTimeStop in onPause, so time tracking covers only the period the screen
         // is visible.
         YouMeng.dataTimeStart(this);
    }
    @Override
    public void onPause() {
        super.onPause();
          YouMeng.dataTimeStop(this);
    }
}
