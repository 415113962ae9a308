/*
 * Registers a new account from a name, mobile number, password and SMS code, then signs the user
 * in. The SMS button validates the number, locks itself and asks RestClient.sendRegisterSms for a
 * code. A success reply starts a background countdown that updates the button through a
 * main-thread Handler, while failures unlock it again. The sign-up button validates all fields and
 * posts them. On success the user data is saved to default SharedPreferences under user.* keys,
 * the token is given to RestClient, and the activity finishes with RESULT_OK.
 */
package com.dalrilix.pretz.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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

public class SignupActivity extends AppCompatActivity {

    private TextView mUsernameText;
    private EditText mMobileText;
    private EditText mPasswordText;
    private EditText mSmsCodeText;
    private TextView mSmsButton;

    private Button mSignupButton;
    private ProgressDialog mDialog;


    /**
     * Snapshots of the inputs, taken on each button click.
     */
    private String mobileData;
    private String passwordData;
    private String smsCodeData;
    private String usernameData;


    /**
     * Codes passed from the countdown thread to the handler.
     */
    private final int WHAT_BEGIN = 1;
    private final int WHAT_END = 2;
    private final int WHAT_UPDATE = 3;
    /**
     * Instantiated on the main thread with the activity, so these view updates run there even
     * though the messages come from the countdown thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_BEGIN:
                    // Countdown start: the button stays disabled and grey.
                    mSmsButton.setClickable(false);
                    mSmsButton.setTextColor(getResources().getColor(R.color.gray555));
                    break;
                case WHAT_END:
                    // Countdown end: colour, click and label are restored for another request.
                    mSmsButton.setTextColor(getResources().getColor(R.color.background));
                    mSmsButton.setClickable(true);
                    mSmsButton.setText("获取验证码");
                    break;
                case WHAT_UPDATE:
                    mSmsButton.setText("已发送(" + msg.arg1 + ")");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts 1 begin message, then 61 updates (60 down to 0), each followed by a one-second sleep,
     * then 1 end message, about 61 seconds in total. Interruptions are printed and the loop goes
     * on.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = WHAT_BEGIN;
            handler.sendMessage(msg);
            for (int time = 60; time >= 0; time--) {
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

        // One dialog serves both requests; each request sets its own message before showing it.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("注册中");
        mDialog.setCancelable(false);
        mDialog.setProgress(0);

        mSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signupAction();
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
        mSignupButton = (Button) findViewById(R.id.signup_button);

        // Unlike on the reset screen, the name field is a required input here.
        mUsernameText = (EditText) findViewById(R.id.user_name_text_edit);
        mMobileText = (EditText) findViewById(R.id.mobile_text_edit);
        mPasswordText = (EditText) findViewById(R.id.password_text_edit);
        mSmsCodeText = (EditText) findViewById(R.id.sms_code_text_edit);
        mSmsButton = (TextView) findViewById(R.id.btn_sms_code);
    }

    /**
     * Locks the button before sending, so repeated taps cannot fire parallel requests; every
     * non-success outcome below unlocks it.
     */
    private void sendSmsCode() {
        mobileData = mMobileText.getText().toString();
        if (!Validate.isMobile(mobileData)) {
            Toast.makeText(this, "请输入正确格式的手机号码", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams();
            params.put("mobile", mobileData);
            mSmsButton.setClickable(false);
            mDialog.setMessage("正在获取验证码");
            mDialog.show();
            RestClient.sendRegisterSms(params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    handleSmsCodeResult(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    mDialog.dismiss();
                    // A transport failure unlocks the button so the user can retry.
                    mSmsButton.setClickable(true);
                    MyToast.showToastShort(SignupActivity.this, "请求失败，请稍后重试");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The cast to JSONObject selects that onFailure overload over the JSONArray
                    // one, funnelling string failures into the handler above.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }
    }

    /**
     * A success moves focus to the code field and starts the countdown, which keeps the button
     * locked until it ends. A false reply unlocks the button; error.code 1601 and 1605 show toasts
     * and other codes show nothing.
     */
    private void handleSmsCodeResult(JSONObject response) {
        try {
            if (response.getBoolean("success")) {
                mSmsCodeText.requestFocus();
                new Thread(countdownTask).start();
            } else {
                mSmsButton.setClickable(true);
                JSONObject jsonError = response.getJSONObject("error");
                // 获得错误代码
                int errorCode = jsonError.getInt("code");
                if (errorCode == 1601) {
                    // 用户已被注册错误提示
                    Toast.makeText(this, "该手机号已经注册", Toast.LENGTH_SHORT).show();
                }
                else if (errorCode == 1605) {
                    Toast.makeText(this, "验证码发送太频繁，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e){
            // Missing keys throw and end up here; the exception is printed and sent to the
            // analytics reporter.
            e.printStackTrace();
            MobclickAgent.reportError(this,e);
        }

    }

    /**
     * Checks run in order: the name, then that mobile, password and code are non-empty, then the
     * mobile format, then the password rule, toasting only the first failure. The name goes
     * through Validate.isUsername and is not part of the emptiness check.
     */
    private void signupAction() {
        mobileData = mMobileText.getText().toString();
        passwordData = mPasswordText.getText().toString();
        smsCodeData = mSmsCodeText.getText().toString();
        usernameData = mUsernameText.getText().toString();
        if (!Validate.isUsername(usernameData)) {
            MyToast.showToastShort(this, "请输入2-12个汉字的姓名");
        }
        else if (Validate.isEmptyString(mobileData) || Validate.isEmptyString(passwordData) || Validate.isEmptyString(smsCodeData) ) {
            MyToast.showToastShort(this, "手机号、验证码、密码不能为空");
        }
        else if (!Validate.isMobile(mobileData)) {
            MyToast.showToastShort(this, "手机号格式不正确");
        }
        else if (!Validate.isPasswordRight(passwordData)) {
            MyToast.showToastShort(this, "密码需要是8-32位的数字或字母");
        }
        else {
            // Restores the message that the SMS request may have overwritten.
            mDialog.setMessage("注册中");
            mDialog.show();
            RequestParams params = new RequestParams();
            params.put("mobile", mobileData);
            params.put("password", passwordData);
            params.put("sms_code", smsCodeData);
            // The name is sent to the server as nickname.
            params.put("nickname", usernameData);

            RestClient.signup(params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // 处理请求结果
                    mDialog.dismiss();
                    handleSignupResult(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e("httprequest", responseString);
                    mDialog.dismiss();
                    MyToast.showToastShort(SignupActivity.this, "请求失败，请稍后重试");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // String.valueOf yields "null" for a missing error body, so the message
                    // forwarded for logging is never null.
                    onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                }

            });
        }
    }

    /**
     * On success, every data field is read inside the edit chain, so a missing field throws before
     * commit and nothing is saved.
     */
    private void handleSignupResult(JSONObject response) {
        try {
            if (response.getBoolean("success")) {
                // 注册成功，保存用户信息和token，自动登录
                JSONObject jsonUserData = response.getJSONObject("data");

                // Saved under the same keys SplashActivity reads at launch to skip sign-in;
                // isCertificated starts as false for a new account.
                SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(SignupActivity.this);
                prfs.edit()
                        .putString("user.avatar", jsonUserData.getString("avatar"))
                        .putString("user.token", jsonUserData.getString("token"))
                        .putString("user.nickname", jsonUserData.getString("nickname"))
                        .putString("user.mobile", jsonUserData.getString("mobile"))
                        .putBoolean("user.isCertificated", false)
                        .commit();
                // Sets the token for later requests in this session without waiting for a restart.
                RestClient.setToken(jsonUserData.getString("token"));
                // RESULT_OK tells the caller that registration succeeded and the user is signed
                // in.
                setResult(RESULT_OK);
                finish();
            } else {
                JSONObject jsonError = response.getJSONObject("error");
                // 获得错误代码
                int error_code = jsonError.getInt("code");
                // Error codes 1201 and 1202 get toasts; any other code leaves the screen
                // unchanged.
                if (error_code == 1201) {
                    // 用户已被注册错误提示
                    Toast.makeText(this, "该手机号已经注册", Toast.LENGTH_SHORT).show();

                }
                else if (error_code == 1202) {
                    // 验证码错误提示
                    Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e) {

            e.printStackTrace();
            MobclickAgent.reportError(this,e);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
         // Starts time tracking for this screen; onPause stops it again.
         YouMeng.dataTimeStart(this);
     }
    @Override
    public void onPause() {
        super.onPause();
         YouMeng.dataTimeStop(this);
     }
}
