/*
 * Lets the user pick how many shares of one project to pre-order, shows the resulting price and
 * sends that amount to the server. onCreate must run before onCreateView, because the view setup
 * reads limits and the unit price from the project found by slug in the shared ProjectList. The
 * count field is the single source of the total: typing, the plus and minus buttons and the clamp
 * to max all change its text, and its watcher recomputes money. Submitting posts money and, on
 * success, hands it back to the calling activity before closing.
 */
package com.dalrilix.pretz.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalrilix.pretz.Intents;
import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.MyToast;
import com.dalrilix.pretz.Utils.Validate;
import com.dalrilix.pretz.Utils.YouMeng;
import com.dalrilix.pretz.models.Project;
import com.dalrilix.pretz.models.ProjectList;
import com.dalrilix.pretz.services.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class PrePledgeFragment extends Fragment {
    /**
     * Result code passed to setResult when the pre-pledge succeeds, so the caller can tell this
     * outcome apart.
     */
    private final int CODE_PREPLEDGE_RESULT = 3;

    private int slug;
    private Project currentProject;

    private ProgressDialog mDialog;

    private SimpleDraweeView projectImg;
    private TextView projectTitle;
    private TextView perCount;
    private TextView perMoney;
    private EditText prePledge_count;
    private TextView prePledge_sum;

    private ImageButton btnBack;
    private Button btnPrePledge;

    private ImageView countAdd;
    private ImageView countLess;

    /**
     * Per-person share limit, the per-share price in whole yuan, and the current total (per times
     * count). All three are set in onCreateView or its watcher and read when submitting.
     */
    private int max;
    private int money;
    private int per;

    public static PrePledgeFragment newInstance(int slug) {
        Bundle args = new Bundle();
        // The int slug is autoboxed to Integer and stored as a Serializable, which onCreate casts
        // back.
        args.putSerializable(Intents.PROJECT_SLUG, slug);
        PrePledgeFragment fragment = new PrePledgeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slug = (Integer) getArguments().getSerializable(Intents.PROJECT_SLUG);
        // The project must already be in the ProjectList singleton; every field read in
        // onCreateView comes from it.
        currentProject = ProjectList.getInstance().getProject(slug);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pre_pledge, container, false);

        // Not cancelable, so the user cannot leave the dialog while a request runs; both network
        // callbacks dismiss it.
        mDialog = new ProgressDialog(getActivity());
        mDialog.setMessage("预购申请中");
        mDialog.setCancelable(false);
        mDialog.setProgress(0);

        prePledge_count = (EditText) v.findViewById(R.id.pre_pledge_count);
        prePledge_sum = (TextView) v.findViewById(R.id.pre_pledge_sum);

        prePledge_count.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field counts as 0 shares. A value above max is replaced with max and a
                // toast is shown. For example, with max 5 and per 100, typing 7 resets the text to
                // "5" and sets money to 500.
                String count;
                if (Validate.isEmptyString(s.toString())) {
                    count = "0";
                } else if (Integer.parseInt(s.toString()) > max) {
                    count = max+"";
                    // setText fires this watcher again with "5", which takes the else branch. The
                    // outer call then recomputes the same total.
                    prePledge_count.setText(count);
                    MyToast.showToastShort(getActivity(), "每人最多可预约" + max + "份");
                } else {
                    count = s.toString();
                }
                int c = Integer.parseInt(count);
                // The total is written here on every edit, so money always matches the field. The
                // submit button relies on this value.
                money = per * c;
                prePledge_sum.setText("¥" + money + "元");
            }
        });

        perCount = (TextView) v.findViewById(R.id.per_count);
        // max is the smaller of the recruit number and the pre-pledge limit. For example, recruit 5
        // and limit 10 give max 5.
        max = Math.min(currentProject.getRecruitNumber(), currentProject.getPrePledgeLimit());
        perCount.setText("个人可预约份数:" + max);

        perMoney = (TextView) v.findViewById(R.id.per_money);
        // The unit money is a decimal string truncated to int, so "99.9" gives a per-share price
        // of 99.
        per = (int) Float.parseFloat(currentProject.getRecruitUnitMoney());
        perMoney.setText("¥" + per + "元/份");

        projectImg = (SimpleDraweeView) v.findViewById(R.id.project_img);
        Uri uri = Uri.parse(currentProject.getLogo());
        // Fixes the width-to-height ratio at 4:3 before the image loads, so the view gets its size
        // without waiting for the bitmap.
        projectImg.setAspectRatio(1.33f);
        projectImg.setImageURI(uri);

        projectTitle = (TextView) v.findViewById(R.id.project_title);
        projectTitle.setText(currentProject.getName());

        btnBack = (ImageButton) v.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole host activity without setting a result.
                getActivity().finish();
            }
        });

        btnPrePledge = (Button) v.findViewById(R.id.btn_prepledge);
        btnPrePledge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPrePledgeClick();
            }
        });

        countAdd = (ImageView) v.findViewById(R.id.count_add);
        countLess = (ImageView) v.findViewById(R.id.count_less);
        countAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countUpdate(true);
            }
        });
        countLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countUpdate(false);
            }
        });

        return v;
    }

    private void btnPrePledgeClick() {
        // A total of 0 means no shares were chosen, either because the field is empty or reads 0,
        // so no request is sent.
        if (money <= 0) {
            Toast.makeText(getActivity(), "请至少预约1份", Toast.LENGTH_SHORT).show();
            return;
        }
        mDialog.show();
        RequestParams params = new RequestParams();
        // Only the total amount is sent; the project is identified by the slug passed separately.
        params.put("money", money);
        RestClient.projectPrePledge(slug, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                mDialog.dismiss();
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        Intent data = new Intent();
                        // The caller receives the same total that was posted, under the extra key
                        // "money".
                        data.putExtra("money", money);
                        getActivity().setResult(CODE_PREPLEDGE_RESULT, data);
                        getActivity().finish();
                    } else {
                        // When success is false the server's error object is passed on to be
                        // turned into a message. A missing "success" or "error" key throws, and
                        // that exception is reported to analytics.
                        JSONObject jsonObject = response.getJSONObject("error");
                        prePledgeFailure(jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MobclickAgent.reportError(getActivity(), e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mDialog.dismiss();
                // Shows the status code followed by the raw response text. After JSON failures
                // this text is the error object's string form, or "null".
                Toast.makeText(getActivity(), statusCode + "网络连接失败" + responseString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Routes JSON-bodied failures through the string overload so that both paths share
                // one dismiss-and-toast handler.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    private void prePledgeFailure(JSONObject response) {
        try {
            // Server error codes 1721 to 1726 each map to a fixed message; any other code falls to
            // the generic one. If "code" is missing, getInt throws, the exception is reported and
            // no toast appears.
            int code = response.getInt("code");
            String msg;
            switch (code) {
                case 1721:
                    msg = "用户不存在或者项目不存在 ";
                    break;
                case 1722:
                    msg = "表单项格式错误";
                    break;
                case 1723:
                    msg = "已经预购,暂不支持多次预购";
                    break;
                case 1724:
                    msg = "对不起,项目预购已结束";
                    break;
                case 1725:
                    msg = "未认证投资人";
                    break;
                case 1726:
                    msg = "对不起,认购金额不合理";
                    break;
                default:
                    msg = "对不起,发生了一个未知错误";
                    break;
            }
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            MobclickAgent.reportError(getActivity(), e);
        }
    }

    private void countUpdate(boolean isAdd) {
        String prePledge = prePledge_count.getText().toString();
        int count = 0;
        if (!Validate.isEmptyString(prePledge)) {
            count = Integer.parseInt(prePledge);
        }
        if (isAdd) {
            count += 1;
        } else {
            count -= 1;
        }
        // Minus stops at 0. Plus has no upper check here because the watcher clamps it: at max 5,
        // pressing plus writes "6", which the watcher resets to "5" with a toast.
        if (count < 0) count = 0;
        // Changing the text triggers the watcher, which updates money and the sum label.
        prePledge_count.setText(count+"");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the "Prepledge" page count; onPause stops it under the same name, so the two
        // names must stay equal.
        YouMeng.dataCountStart("Prepledge");
    }

    @Override
    public void onPause() {
        super.onPause();
        YouMeng.dataCountStop("Prepledge");
    }
}
