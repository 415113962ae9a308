package com.dalrilix.pretz.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalrilix.pretz.Intents;
import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.YouMeng;
import com.dalrilix.pretz.activities.ApproveActivity;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;

public class ApproveWebviewFragment extends Fragment {
    private WebView mWebView;
    private JsonObject json;
    private ProgressDialog mLodingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // The argument must be JSON object text with string fields url, req and sign. If the text
        // is not an object, the cast below throws.
        String yeepayUrl = (String)bundle.getSerializable(Intents.YEEPAY_WEBVIEW);
        JsonParser parser = new JsonParser();
        json = (JsonObject)parser.parse(yeepayUrl);

        // 生成加载对话框实例
        mLodingDialog = new ProgressDialog(getActivity());
        mLodingDialog.setMessage("加载易宝页面中...");
        mLodingDialog.setCancelable(false);
        mLodingDialog.setProgress(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_single_webview, container, false);

        mWebView = (WebView)v.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("overrideUrl", url);
                boolean overrideUrl;
                if (url.startsWith("kptapp://")) {
                    yeepayCallback(url);
                    overrideUrl = true;
                } else {
                    overrideUrl = super.shouldOverrideUrlLoading(view, url);
                }

                return overrideUrl;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                mLodingDialog.dismiss();
            }
        });

        // The empty defaults keep the post body well formed if encoding fails, giving
        // "req=&sign=".
        String req = "";
        String sign = "";
        try {
            // Encoding is needed because postUrl sends the body as
            // application/x-www-form-urlencoded. Without it, a '+', '&' or '=' in a value would be
            // read as a separator or a space.
            req = URLEncoder.encode(json.get("req").getAsString(), "UTF-8");
            sign = URLEncoder.encode(json.get("sign").getAsString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            MobclickAgent.reportError(getActivity(), e);
        }

        // For example, req "a b" and sign "x=" give "req=a+b&sign=x%3D".
        String postData = "req=" + req + "&sign=" + sign;
        String url = json.get("url").getAsString();
        mWebView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
        // Shown after the post starts. onPageFinished dismisses it once the page loads.
        mLodingDialog.show();

        return v;
    }

    private void yeepayCallback(String url) {
        // The switch matches the whole URL exactly, so a URL with an added query string or
        // trailing slash falls to default and is ignored.
        switch (url) {
            case "kptapp://yeepay-register-success":
                ((ApproveActivity)getActivity()).displayStep(3, null);
                break;
            case "kptapp://yeepay-authorize-auto-transfer-success":
                ((ApproveActivity)getActivity()).displayStep(4, null);
                break;
            case "kptapp://yeepay-failed":
                Toast.makeText(getActivity(), "失败，请重试", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 友盟数据
        YouMeng.dataCountStart("ApproveWebview");
    }

    @Override
    public void onPause() {
        super.onPause();
        // 友盟数据
        YouMeng.dataCountStop("ApproveWebview");
    }
}
