/*
 * Provides a change-password form. saveInfo reads the old, new and confirm fields and checks each
 * one with Validate.isPasswordRight. It then checks that the new and confirm values match, and
 * only then posts all three to RestClient.changePassword behind a progress dialog. handleResult
 * dismisses the dialog. On success it sets RESULT_OK on the hosting activity and finishes it.
 * Server error 1503 maps to a wrong-old-password toast. Parse errors are reported through
 * MobclickAgent.
 */
package com.dalrilix.pretz.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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

public class ChangePasswordFragment extends Fragment {
    private ImageButton mBackButton;
    private TextView mSaveButton;
    private TextView mOldPasswordView;
    private TextView mPasswordView;
    private TextView mConfirmPasswordView;

    /**
     * Created once in onCreate and reused for every save attempt. It is not cancelable, so the
     * form cannot be resubmitted while a request is pending.
     */
    private ProgressDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 生成加载对话框实例
        mDialog = new ProgressDialog(getActivity());
        mDialog.setMessage("修改中");
        mDialog.setCancelable(false);
        mDialog.setProgress(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_password, container, false);
        initView(v);
        bindAction();

        return v;
    }

    private void initView(View v) {
        mBackButton = (ImageButton) v.findViewById(R.id.btn_back);
        mSaveButton = (TextView) v.findViewById(R.id.btn_save);

        mOldPasswordView = (TextView)v.findViewById(R.id.input_old_password);
        mPasswordView = (TextView) v.findViewById(R.id.input_password);
        mConfirmPasswordView = (TextView) v.findViewById(R.id.input_confirm_password);
    }

    private void bindAction() {
        // 点击返回
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setting a result, so the caller gets the default
                // RESULT_CANCELED rather than RESULT_OK.
                getActivity().finish();
            }
        });
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInfo();
            }
        });
    }

    private void saveInfo() {
        String oldPassword = mOldPasswordView.getText().toString();
        String password = mPasswordView.getText().toString();
        String confirmPassword = mConfirmPasswordView.getText().toString();

        // All three fields must pass the format check before the match check runs. For example,
        // "abc" in any field shows the format toast even if the new and confirm values also
        // differ.
        if (!Validate.isPasswordRight(oldPassword) || !Validate.isPasswordRight(password) || !Validate.isPasswordRight(confirmPassword)) {
            Toast.makeText(getActivity(), "请输入8-32位数字或字母组成的密码", Toast.LENGTH_SHORT).show();
        } else if (!password.equals(confirmPassword)) {
            Toast.makeText(getActivity(), "两次新密码不一致", Toast.LENGTH_SHORT).show();
        } else {
            // 加载中对话框显示
            mDialog.show();
            RequestParams params = new RequestParams();
            params.put("old_password", oldPassword);
            params.put("new_password", password);
            params.put("confirm_password", confirmPassword);
            // The success handler leaves dismissing the dialog to handleResult, while the failure
            // handlers dismiss it directly.
            RestClient.changePassword(params, new JsonHttpResponseHandler() {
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
                    // The cast selects the JSONObject overload over the JSONArray one. String
                    // failures therefore share the dismiss-only path.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }
    }

    private void handleResult(JSONObject response) {
        mDialog.dismiss();
        // Logs the full response body before it is parsed.
        Log.i("resultLog", response.toString());
        try {
            Boolean success = response.getBoolean("success");
            if (success) {
                Toast.makeText(getActivity(), "密码修改成功", Toast.LENGTH_SHORT).show();
                // EditInfoFragment starts this screen with REQUEST_CODE_PASSWORD and shows its own
                // confirmation toast only when it receives this result. The result is set before
                // finish() so the caller receives it.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else {
                JSONObject error = response.getJSONObject("error");
                int code = error.getInt("code");
                // Any other code gives no toast. A missing "error" object throws and is caught
                // below, also with no toast.
                if (code == 1503) {
                    Toast.makeText(getActivity(), "旧密码错误，修改失败", Toast.LENGTH_SHORT).show();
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
        YouMeng.dataCountStart("ChangePassword");
    }

    @Override
    public void onPause() {
        super.onPause();
        // 友盟数据
        YouMeng.dataCountStop("ChangePassword");
    }
}
