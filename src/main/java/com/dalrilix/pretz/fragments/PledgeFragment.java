/*
 * Runs the pledge (subscription) screen for one project: the project is looked up by the slug
 * passed to newInstance, and the view shows its price, remaining shares and the user's balance,
 * which is fetched asynchronously. Every change to the share-count field recomputes the total,
 * clamps it to the allowed maximum and compares it with the balance, which decides whether
 * submitting is allowed. An SMS code request starts a 60-second countdown on a background thread
 * that drives the code button through a main-thread Handler. A successful pledge hands the amount
 * back to the calling activity and closes it.
 */
package com.dalrilix.pretz.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.LinearLayout;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 认购页面
 */
public class PledgeFragment extends Fragment {
    private TextView projectTitle;
    /**
     * Its text is the only store of the chosen share count; countUpdate writes to it and the
     * TextWatcher below reacts to every change.
     */
    private EditText pledge_count;
    private TextView pledge_sum;
    private TextView perMoney;
    private TextView perCount;
    private TextView ableAmount;
    private Button btnPledge;
    private Button btnSmsCode;
    private EditText smsCode;

    //后台返回的当前用户账户余额
    private int availableAmount = 0;
    //当前还可认购的数量
    private int maxCanPledge;

    //每份的价格
    private int per;
    private ImageView countAdd;
    private ImageView countLess;
    private LinearLayout charge;
    private SimpleDraweeView projectImg;


    //标记用户是否可以认购
    private boolean boolCanPledge = true;

    /**
     * Always per * count from the last text change; it is sent as "money" and put into the result
     * intent.
     */
    private int mPledgeMoney;

    //当前项目
    private Project currentProject;
    //当前项目的slug
    private int slug;

    private ImageButton btnBack;
    private ProgressDialog mDialog;


    //获取验证码的用到的常量
    private final int WHAT_BEGIN = 1;
    private final int WHAT_RUN = 2;
    private final int WHAT_END = 3;
    /**
     * Set by the countdown thread when it starts and cleared in onStop, so the loop can end before
     * all 60 seconds have passed.
     */
    private boolean run = false;


    /**
     * Passed to setResult instead of RESULT_OK, so the calling activity must compare the result
     * code with 2 to spot a successful pledge.
     */
    private final int CODE_PLEDGE_RESULT = 2;

    /**
     * The slug is stored through putSerializable as a boxed Integer, and onCreate casts it back,
     * so the fragment must be created here for getArguments to be non-null.
     */
    public static PledgeFragment newInstance(int slug) {
        //fragment将自己的数据放入bundle中
        Bundle args = new Bundle();
        args.putSerializable(Intents.PROJECT_SLUG, slug);

        //创建一个fragment并设置bundle数据
        PledgeFragment fragment = new PledgeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slug = (Integer)getArguments().getSerializable(Intents.PROJECT_SLUG);
        // The project must already be in the ProjectList singleton, because onCreateView
        // dereferences it without a null check.
        currentProject = ProjectList.getInstance().getProject(slug);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One dialog serves both the balance check and the pledge request; each caller sets its
        // own message before showing it.
        mDialog = new ProgressDialog(getActivity());
        mDialog.setMessage("认购请求中");

        mDialog.setCancelable(false);// set cancel able or not
        mDialog.setProgress(0);

        View root = inflater.inflate(R.layout.fragment_pledge,container,false);
        //认购份数输入框
        pledge_count = (EditText) root.findViewById(R.id.pledge_count);
        pledge_sum = (TextView)root.findViewById(R.id.pledge_sum);
        pledge_count.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int count;
                if (Validate.isEmptyString(s.toString())){
                    count = 0;
                } else {
                    // A count above the limit is replaced by the limit. That setText fires this
                    // watcher again with a value in range, and then this pass finishes with the
                    // same count. For example, with a limit of 5, typing 8 shows "5", a toast, and
                    // a total of 5 × per.
                    if (Integer.parseInt(s.toString()) > maxCanPledge) {
                        count = maxCanPledge;
                        pledge_count.setText(""+count);
                        MyToast.showToastShort(getActivity(), "每人最多可认购" + maxCanPledge + "份");
                    } else {
                        count = Integer.parseInt(s.toString());
                    }
                }
                // Example: a price of 1000 per share and a count of 3 give 3000, shown as
                // "¥3000元"; empty text gives 0.
                mPledgeMoney = per*count;
                pledge_sum.setText("¥"+mPledgeMoney +"元");

                // Run on every change so boolCanPledge and the top-up prompt always match the
                // current total.
                checkAmount();
            }
        });

        //项目当前剩余份数
        perCount = (TextView)root.findViewById(R.id.per_count);
        int recruitNumber = currentProject.getRemainPledgeCount();
        int pledgeLimit = currentProject.getPledgeLimit();
        // The cap is the smaller of the remaining shares and the per-user limit; for example, 3
        // remaining with a limit of 10 gives 3.
        maxCanPledge = pledgeLimit > recruitNumber ? recruitNumber : pledgeLimit;
        perCount.setText("当前剩余份数:" + recruitNumber);

        //每份的价格
        perMoney = (TextView)root.findViewById(R.id.per_money);
        // The price string is parsed as a float and truncated, so "1000.50" becomes 1000; totals
        // therefore use whole currency units.
        per = (int)Float.parseFloat(currentProject.getRecruitUnitMoney());
        perMoney.setText("¥"+per+"元/份");

        //认购加减载入布局文件
        countAdd = (ImageView) root.findViewById(R.id.count_add);
        countLess = (ImageView) root.findViewById(R.id.count_less);

        projectImg = (SimpleDraweeView) root.findViewById(R.id.project_img);
        Uri uri = Uri.parse(currentProject.getLogo());
        projectImg.setAspectRatio(1.33f);
        projectImg.setImageURI(uri);

        projectTitle = (TextView)root.findViewById(R.id.project_title);
        projectTitle.setText(currentProject.getName());

        //返回按钮：
        btnBack = (ImageButton)root.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        //确认认购按钮：
        btnPledge = (Button) root.findViewById(R.id.btn_pledge);
        btnPledge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPledgeClick();
            }
        });

        countAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plus and minus buttons only edit the text, which leaves the upper clamp and
                // the total recalculation to the watcher.
                countUpdate(true);
            }
        });
        countLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countUpdate(false);
            }
        });
        btnSmsCode = (Button)root. findViewById(R.id.btn_sms_code);
        smsCode  = (EditText) root.findViewById(R.id.pledge_sms_code);
        //发送短信验证码按钮
        btnSmsCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });

        //账户余额
        ableAmount = (TextView) root.findViewById(R.id.available_amount);
        //充值按钮
        charge = (LinearLayout) root.findViewById(R.id.charge);
        charge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "请前往PC端官网充值", Toast.LENGTH_SHORT).show();
            }
        });

        //获取账户余额
        getAmount();
        return root;
    }

    /**
     * 点击确认认购按钮
     */
    private void btnPledgeClick() {
        // The balance check comes first, and only then are a non-empty SMS code and a total above
        // zero required; the count itself is never sent, only the money.
        if (boolCanPledge){
            if (!Validate.isEmptyString(smsCode.getText().toString()) && mPledgeMoney>0){
                mDialog.setMessage("认购中");
                mDialog.show();

                RequestParams params = new RequestParams();
                params.put("money",mPledgeMoney);
                params.put("sms_code",smsCode.getText());

                RestClient.projectPledge(slug, params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        //finish dialog
                        mDialog.dismiss();
                        try {
                            // When "success" is true the amount is returned and the activity
                            // closes; otherwise the error code is turned into a message. A missing
                            // key is only printed, and by then the dialog is already gone.
                            if(response.getBoolean("success")){
                                Intent intent = new Intent();
                                intent.putExtra("money",mPledgeMoney);
                                getActivity().setResult(CODE_PLEDGE_RESULT, intent);
                                getActivity().finish();
                            }else{
                                JSONObject error = response.getJSONObject("error");
                                pledgeFailure(error);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        //finish dialog
                        mDialog.dismiss();
                        Toast.makeText(getActivity(), "网络连接失败,请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Error replies that arrive as JSON are passed to the string variant, so
                        // both failure paths dismiss the dialog and show the same toast.
                        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                    }
                });

            }else {
                Toast.makeText(getActivity(), "请至少认购1份并且填写验证码", Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(getActivity(), "您余额不足,请先进行充值", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps the server's pledge error codes to messages, and any code not listed gets a generic
     * message. If "code" is missing, the exception is printed and no toast appears.
     */
    private void pledgeFailure(JSONObject error){
        try{
            String info;
            switch (error.getInt("code")){
                case 1701:
                    info = "用户不存在或者项目不存在";
                    break;
                case 1702:
                    info = "短信验证码错误";
                    break;
                case 1703:
                    info = "表单项格式错误";
                    break;
                case 1704:
                    info = "资金支付失败";
                    break;
                case 1705:
                    info = "已认购,暂不支持多次认购";
                    break;
                case 1706:
                    info = "对不起,项目认购已结束";
                    break;
                case 1707:
                    info = "对不起,您还未认证投资人";
                    break;
                case 1708:
                    info = "对不起,您的认购金额不合理";
                    break;
                default:
                    info = "对不起,发生了一个未知错误";
            }
            Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 发送短信验证码
     */
    private void sendSms(){
        // Sends no parameters. A success reply moves focus to the code field and starts a new
        // countdown thread, and the button stays unclickable until that thread's END message.
        RestClient.sendPledgeSms(null,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response.getBoolean("success")){
                        Toast.makeText(getActivity(),"已发送",Toast.LENGTH_SHORT).show();
                        smsCode.requestFocus();
                        Thread thread = new Thread(countdownRunnable);
                        thread.start();
                    }else{
                        JSONObject error = response.getJSONObject("error");
                        String info;
                        // Only 1604 and 1605 get specific texts; any other code is reported as an
                        // unknown return code.
                        switch (error.getInt("code")){
                            case 1604:
                                info = "短信发送失败";
                                break;
                            case 1605:
                                info = "发送太过频繁,请稍后再试";
                                break;
                            default:
                                info = "未知的返回代码";
                        }
                        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(getActivity(), "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //验证码倒计时，每秒通知一次handler
    private Runnable countdownRunnable  = new Runnable() {
        public void run() {
            run = true;
            handler.sendEmptyMessage(WHAT_BEGIN);
            int count = 60;
            while(count>0&&run){
                Message message = new Message();
                message.what = WHAT_RUN;
                message.arg1 = count--;
                handler.sendMessage(message);
                try {
                    Thread.sleep(1000);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            handler.sendEmptyMessage(WHAT_END);
        }
    };

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * constructs the fragment. The countdown thread's messages are therefore handled there, not on
     * the worker thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_BEGIN:
                    // Disabling clicks on BEGIN stops a second countdown from starting while one
                    // is running.
                    btnSmsCode.setClickable(false);
                    break;
                case WHAT_RUN:
                    // The disabled background is reapplied on every tick along with the new
                    // remaining-seconds text.
                    btnSmsCode.setBackgroundResource(R.drawable.btn_sms_disable);
                    btnSmsCode.setText("已发送(" + msg.arg1 + ")");
                    break;
                case WHAT_END:
                    // END restores the original look, text and clickability, whether the countdown
                    // ran out or was stopped by onStop.
                    btnSmsCode.setBackgroundResource(R.drawable.btn_sms);
                    btnSmsCode.setText("点击获取验证码");
                    btnSmsCode.setClickable(true);
                    break;
            }
        }
    };

    /**
     * 用户获取账户余额
     */
    private void getAmount(){
        mDialog.setMessage("检查余额");
        mDialog.show();

        RestClient.userFundInfo(null,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                //finish dialog
                mDialog.dismiss();
                try {
                    JSONObject data = response.getJSONObject("data");
                    // The balance arrives as a string, is parsed as a float and is then truncated.
                    // The "%,d" format groups thousands, so 12345 is shown as "12,345". If the
                    // JSON structure is wrong, the error is reported to analytics and the balance
                    // stays 0.
                    availableAmount = (int)Float.parseFloat(data.getString("availableAmount"));
                    ableAmount.setText("可用余额:"+String.format("%,d",availableAmount)+"元");
                } catch (JSONException e) {
                    e.printStackTrace();
                    MobclickAgent.reportError(getActivity(), e);
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                //finish dialog
                mDialog.dismiss();
                Toast.makeText(getActivity(), "账户余额获取失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    /**
     * 检查是否可以继续认购
     */
    private void checkAmount() {
        // The comparison is strict, so a total equal to the balance is still allowed; for example,
        // a balance of 3000 with a total of 3000 can be pledged.
        if (mPledgeMoney > availableAmount){
            charge.setVisibility(View.VISIBLE);
            boolCanPledge = false;
        } else {
            charge.setVisibility(View.GONE);
            boolCanPledge = true;
        }
    }

    /**
     * Empty text counts as 0, one is added or removed, and the result is kept at 0 or above, so
     * "0" minus one stays "0". The upper limit is applied by the watcher when the new text is set.
     */
    private void countUpdate(boolean isAdd){
        String s =  pledge_count.getText().toString();
        int count;
        if(Validate.isEmptyString(s)){
            count = 0;
        }else {
            count = Integer.parseInt(s);
        }
        if(isAdd)
            count++;
        else
            count--;
        if(count<0)
            count = 0;
        pledge_count.setText(""+count);
    }

    @Override
    public void onStop(){
        // Clearing the flag makes the countdown thread leave its loop within about a second; it
        // then sends END.
        run = false;    //停止线程
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics page timing starts here and is stopped in onPause with the same "Pledge"
        // tag, so each visible period is counted once.
        YouMeng.dataCountStart("Pledge");
    }

    @Override
    public void onPause() {
        super.onPause();
        YouMeng.dataCountStop("Pledge");
    }

}
