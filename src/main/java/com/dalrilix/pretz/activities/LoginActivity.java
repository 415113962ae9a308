/*
 * Logs a user in with a mobile number and password and saves the returned session for the rest of
 * the app. loginAction checks the fields, shows a blocking dialog, and posts the credentials. On
 * success, handleResult stores the profile and token in default SharedPreferences, gives the token
 * to RestClient, and finishes with RESULT_OK. A "forget" link opens password reset.
 */
package com.dalrilix.pretz.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.Validate;
import com.dalrilix.pretz.Utils.YouMeng;
import com.dalrilix.pretz.services.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 登陆界面布局
 */
public class LoginActivity extends AppCompatActivity{

    private Button mLoginButton;
    private EditText mMobileText,mPasswordText;
    private TextView mForgetButton;

    /**
     * Field copies of the last values typed, refreshed on each login attempt.
     */
    private String mobileData,passwordData;

    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must run before the listeners below are set, because it fills the view fields they use.
        initView();

        mDialog = new ProgressDialog(this);
        mDialog.setMessage("登录中");
        mDialog.setCancelable(false);
        mDialog.setProgress(0);


        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginAction();
            }
        });

        mForgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this,ResetPasswordActivity.class));
            }
        });

    }
    private void initView(){
        mLoginButton = (Button)findViewById(R.id.login_button);
        mMobileText = (EditText)findViewById(R.id.mobile_text_edit);
        mPasswordText = (EditText)findViewById(R.id.password_text_edit);
        mForgetButton = (TextView)findViewById(R.id.btn_forget);
    }
    /**
     * Checks input in order, empty fields first and then mobile format, and sends the request only
     * if both pass. For example, a blank password shows the empty-field toast even when the mobile
     * number is malformed.
     */
    private void loginAction(){
        mobileData = mMobileText.getText().toString();
        passwordData = mPasswordText.getText().toString();
        if(Validate.isEmptyString(mobileData) || Validate.isEmptyString(passwordData)){
            Toast.makeText(this,"手机号或密码不能为空",Toast.LENGTH_SHORT).show();
        }else if(!Validate.isMobile(mobileData)){
            Toast.makeText(this,"手机号格式不正确",Toast.LENGTH_SHORT).show();
        }else {
            // The dialog cannot be cancelled: handleResult dismisses it on success, the failure
            // callbacks on failure.
            mDialog.show();
            RequestParams params = new RequestParams();
            params.put("mobile", mobileData);
            params.put("password", passwordData);
            // Both failure paths end in the JSON overload, which only closes the dialog, so a
            // failed request shows no message.
            RestClient.login(params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    handleResult(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    mDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }
    }

    /**
     * Closes the dialog before parsing, so a malformed reply that throws does not leave the screen
     * blocked.
     */
    private void handleResult(JSONObject response) {
        mDialog.dismiss();
        try {
            if(response.getBoolean("success")) {
                // The response carries the session token, so it is not logged
                Log.i("result", "login success");
                JSONObject data = response.getJSONObject("data");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Saves avatar, token, nickname and mobile under "user." keys, and sets the
                // certification flag to false on every login. GuideActivity reads "user.token"
                // from these same preferences to choose its next screen.
                prefs.edit().putString("user.avatar", data.getString("avatar"))
                        .putString("user.token", data.getString("token"))
                        .putString("user.nickname", data.getString("nickname"))
                        .putString("user.mobile",data.getString("mobile"))
                        .putBoolean("user.isCertificated", false)
                        .commit();

                // Later RestClient requests in this process use the new token without reading
                // preferences.
                RestClient.setToken(data.getString("token"));
                // Tells a caller that started this with startActivityForResult that login
                // succeeded.
                setResult(RESULT_OK);
                finish();

            }else{
                // A reply with success false is taken as wrong credentials.
                Toast.makeText(this,"手机号或密码错误",Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
            MobclickAgent.reportError(this,e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        YouMeng.dataTimeStart(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        YouMeng.dataTimeStop(this);
    }

}
