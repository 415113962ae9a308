/*
 * First step of an investor approval flow: the user picks a background type, checks the prefilled
 * real name and ID card number, requests an SMS code, and submits all four through
 * RestClient.investorApply. Fields are prefilled from the PaymentUser and User singletons.
 * nextStep checks the input, a confirm dialog then calls sendRequest, and a success stores a new
 * PaymentUser and asks ApproveActivity to display step 2. The SMS button is driven by a countdown
 * thread that posts to a Handler, and the run flag is shared by that thread, handleSmsCodeResult,
 * onPause and onResume.
 */
package com.dalrilix.pretz.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.MyToast;
import com.dalrilix.pretz.Utils.Validate;
import com.dalrilix.pretz.Utils.YouMeng;
import com.dalrilix.pretz.activities.ApproveActivity;
import com.dalrilix.pretz.models.PaymentUser;
import com.dalrilix.pretz.models.User;
import com.dalrilix.pretz.services.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.weiwangcn.betterspinner.library.BetterSpinner;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class ApproveFirstFragment extends Fragment {

  private BetterSpinner mBackgroundSpinner;
  private EditText mRealNameText;
  private EditText mCardNoText;
  private TextView mUserMobileView;
  private TextView agreementRisk;
  private TextView agreementService;
  private EditText mSmsCodeText;

  private TextView mSmsButton;
  private TextView mNextButton;

  private PaymentUser paymentUser;
  private User user;

  /**
   * A 1-based index into backgroundTypesBrief, where 0 means none picked; for example, picking
   * spinner row 0 stores 1, and a stored 1 makes initView show backgroundTypesBrief[0].
   */
  private int backgroundType;
  private String[] backgroundTypesBrief;

  /**
   * These three are captured in nextStep, so sendRequest and handleNextResult use exactly the
   * values that passed the checks, even if the fields change while the confirm dialog is open.
   */
  private String realNameData;
  private String cardNumberData;
  private String smsCodeData;

  /**
   * Shared by the SMS request and the submit request, so each caller sets its own message before
   * show.
   */
  private ProgressDialog mLodingDialog;

  public ApproveFirstFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    user = User.getInstance();
    paymentUser = PaymentUser.getInstance();
    // Loaded in onCreate because both initView and the spinner adapter index into it during
    // onCreateView.
    backgroundTypesBrief = getResources().getStringArray(R.array.background_types);

    mLodingDialog = new ProgressDialog(getActivity());
    mLodingDialog.setMessage("提交中");
    mLodingDialog.setCancelable(false);
    mLodingDialog.setProgress(0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View v = inflater.inflate(R.layout.fragment_approve_first_step, container, false);
    initView(v);
    bindAction();
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
            android.R.layout.simple_dropdown_item_1line, backgroundTypesBrief);
    mBackgroundSpinner.setAdapter(adapter);
    return v;
  }

  private void initView(View v) {
    mBackgroundSpinner = (BetterSpinner) v.findViewById(R.id.input_background);
    mRealNameText = (EditText) v.findViewById(R.id.user_realname);
    mCardNoText = (EditText) v.findViewById(R.id.user_cardNo);
    mUserMobileView = (TextView) v.findViewById(R.id.user_mobile);
    mSmsCodeText = (EditText) v.findViewById(R.id.input_sms_code);

    mSmsButton = (TextView) v.findViewById(R.id.btn_sms_code);

    mNextButton = (TextView) v.findViewById(R.id.btn_next);

    mUserMobileView.setText(user.getMobile());
    mRealNameText.setText(paymentUser.getRealname());
    mCardNoText.setText(paymentUser.getCardNo());

    backgroundType = paymentUser.getBackgroundType();
    // Only a stored nonzero type is written into the spinner; 0 leaves the spinner's own text in
    // place.
    if (backgroundType != 0) {
      mBackgroundSpinner.setText(backgroundTypesBrief[backgroundType - 1]);
      mBackgroundSpinner.setTextColor(getResources().getColor(R.color.basic_black));
    }

    agreementRisk = (TextView) v.findViewById(R.id.risk_agreement);
    agreementService = (TextView) v.findViewById(R.id.service_agreement);
  }

  private void bindAction() {

    mBackgroundSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mBackgroundSpinner.setTextColor(getResources().getColor(R.color.basic_black));
        // Converts the 0-based row to the 1-based type that nextStep checks and sendRequest sends.
        backgroundType = position + 1;
      }
    });

    mSmsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendSmsCode();
      }
    });

    mNextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
		  nextStep();
      }
    });

    agreementRisk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MyToast.showToastShort(getActivity(), "请前往PC端查看并确认");
      }
    });

    agreementService.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MyToast.showToastShort(getActivity(), "请前往PC端查看并确认");
      }
    });
  }

  private void sendSmsCode() {
    // The button stays disabled while the request is pending and afterwards until the countdown
    // ends; only a failed request or a failure response re-enables it at once.
    mSmsButton.setClickable(false);
    mLodingDialog.setMessage("获取中");
    mLodingDialog.show();
    RestClient.sendInvestorApplySms(null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        mLodingDialog.dismiss();
        handleSmsCodeResult(response);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        mLodingDialog.dismiss();
        mSmsButton.setClickable(true);
        MyToast.showToastShort(getActivity(), "获取失败，请稍后重试");
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // Routes a plain-text failure into the JSON variant, so both kinds re-enable the button
        // and show the same toast.
        onFailure(statusCode, headers, throwable, (JSONObject) null);
      }
    });
  }

  private void handleSmsCodeResult(JSONObject response) {
    try {
      if (response.getBoolean("success")) {
        // run must be true before the thread starts, since the countdown loop checks it before
        // each tick.
        run = true;
        mSmsCodeText.requestFocus();
        new Thread(countdownTask).start();
      } else {
        // Only code 1605 gets its own toast, but the button is re-enabled for any code; a response
        // without an error object throws into the catch, which only prints the exception.
        int errorCode = response.getJSONObject("error").getInt("code");
        if (errorCode == 1605) {
          Toast.makeText(getActivity(), "验证码发送太频繁，请稍后重试", Toast.LENGTH_SHORT).show();
        }
        mSmsButton.setClickable(true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void nextStep() {
    realNameData = mRealNameText.getText().toString();
    cardNumberData = mCardNoText.getText().toString();
    smsCodeData = mSmsCodeText.getText().toString();
    // Checks run in this order and the first failure shows its toast; the confirm dialog appears
    // only when all pass.
    if (realNameData.length() <= 0) {
      MyToast.showToastShort(getActivity(), "请输入身份证姓名");
    } else if (!Validate.isIdCard(cardNumberData)) {
      MyToast.showToastShort(getActivity(), "请输入正确的身份证号码");
    } else if (backgroundType == 0) {
      MyToast.showToastShort(getActivity(), "请输入投资人背景");
    } else if (backgroundType == backgroundTypesBrief.length) {
      MyToast.showToastShort(getActivity(), "个人资产、投资背景不符合投资人认证要求");
    } else if (smsCodeData.length() != 6) {
      MyToast.showToastShort(getActivity(), "请输入6位的短信验证码");
    } else {
      showConfirmDialog();
    }
  }

  private void showConfirmDialog() {
    final NormalDialog dialog = new NormalDialog(getActivity());
    dialog.title("确认信息")
            .content("我承诺以上登记的所有信息属实，并对虚假信息产生的一切后果负责。\n" +
                    "我已了解股权众筹以及投资的风险，并承诺自己有能力承担投资风险。\n" +
                    "我已阅读并同意《投资风险揭示书》、《投资服务协议》?")
            .contentTextColor(getResources().getColor(R.color.black_666))
            .contentTextSize(14f)
            .btnText("取消", "确认")
            .btnTextColor(getResources().getColor(R.color.black_666),
                    getResources().getColor(R.color.background)).widthScale(0.85f)
            .show();

    // The first listener only dismisses the dialog; the second dismisses it and then submits.
    dialog.setOnBtnClickL(new OnBtnClickL() {
      @Override
      public void onBtnClick() {
        dialog.dismiss();
      }
    }, new OnBtnClickL() {
      @Override
      public void onBtnClick() {
        dialog.dismiss();
        sendRequest();
      }
    });
  }

  private void sendRequest() {
    mLodingDialog.setMessage("提交中");
    mLodingDialog.show();
    RequestParams params = new RequestParams();
    params.put("realname", realNameData);
    params.put("card_no", cardNumberData);
    // Sends the 1-based type number, not the spinner text.
    params.put("background_type", backgroundType);
    params.put("sms_code", smsCodeData);
    RestClient.investorApply(params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        mLodingDialog.dismiss();
        handleNextResult(response);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        mLodingDialog.dismiss();
        Toast.makeText(getActivity(), "请求失败，请稍后重试", Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Turns the JSON failure into the string variant, so both show the same toast; a null
        // errorResponse becomes the text "null".
        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
      }
    });
  }

  private void handleNextResult(JSONObject response) {
    Log.i("nextResult", response.toString());
    try {
      if (response.getBoolean("success")) {
        Toast.makeText(getActivity(), "提交成功", Toast.LENGTH_SHORT).show();
        // Replaces the PaymentUser singleton with the submitted name and card number before moving
        // on. ApproveSecondFragment reads PaymentUser.getInstance in its onCreate, so it displays
        // these values.
        PaymentUser.setInstance(new PaymentUser(realNameData, cardNumberData));
        ((ApproveActivity) getActivity()).displayStep(2, null);
      } else {
        int errorCode = response.getJSONObject("error").getInt("code");
        // Codes 1513, 1514 and 1515 each get their own toast; any other code shows nothing.
        if (errorCode == 1513) {
          Toast.makeText(getActivity(), "短信验证码错误", Toast.LENGTH_SHORT).show();
        } else if (errorCode == 1514) {
          Toast.makeText(getActivity(), "已经认证", Toast.LENGTH_SHORT).show();
        } else if (errorCode == 1515) {
          Toast.makeText(getActivity(), "身份证号码错误", Toast.LENGTH_SHORT).show();
        }
      }
    } catch (Exception e) {
      // Parsing errors are printed and also reported through MobclickAgent.reportError.
      e.printStackTrace();
      MobclickAgent.reportError(getActivity(), e);
    }
  }

  /**
   * Message codes shared by countdownTask, which sends them, and handler, which acts on them.
   */
  private final int WHAT_BEGIN = 1;
  private final int WHAT_END = 2;
  private final int WHAT_UPDATE = 3;
  /**
   * Set when an SMS send succeeds and cleared in onPause; the countdown loop stops as soon as it
   * reads false.
   */
  private boolean run = false;

  /**
   * The Handler is built with the looper of the thread that constructs the fragment, and
   * handleMessage runs there, so the countdown thread never touches the button itself.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case WHAT_BEGIN:
          mSmsButton.setTextColor(getResources().getColor(R.color.basic_black));
          break;
        case WHAT_END:
          // Restores the idle state: red text, clickable again, and the original label.
          mSmsButton.setTextColor(getResources().getColor(R.color.red));
          mSmsButton.setClickable(true);
          mSmsButton.setText("获取验证码");
          break;
        case WHAT_UPDATE:
          // arg1 carries the seconds left, so the label reads from 60 down to 0.
          mSmsButton.setText("已发送(" + msg.arg1 + ")");
          break;
      }
    }
  };

  // Counts down the SMS resend button once per second while run is set
  private Runnable countdownTask = new Runnable() {
    public void run() {
      // A fresh Message is built for each send, because a sent Message belongs to the queue until
      // it is handled.
      Message msg = new Message();
      msg.what = WHAT_BEGIN;
      handler.sendMessage(msg);
      // Counts from 60 to 0, which gives 61 updates one second apart, so the button is freed about
      // 61 seconds after the begin message. run is checked before each tick, so a pause stops the
      // loop within about a second.
      for (int i = 60; i >= 0 && run; i--) {
        msg = new Message();
        msg.what = WHAT_UPDATE;
        msg.arg1 = i;
        handler.sendMessage(msg);
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // Only a countdown that reaches zero sends the end message; one stopped through onPause
      // sends none, and onResume resets the button instead.
      if (run) {
        msg = new Message();
        msg.what = WHAT_END;
        handler.sendMessage(msg);
      }
    }
  };

  @Override
  public void onResume() {
    super.onResume();
    if (!run) {
      // When no countdown is running, the end message puts the button into its idle state. This
      // covers the first resume and a countdown that onPause stopped, which never sent its own end
      // message.
      handler.sendEmptyMessage(WHAT_END);
    }
    YouMeng.dataCountStart("ApproveFirst");
  }

  @Override
  public void onPause() {
    super.onPause();
    // Clearing the flag makes the countdown thread leave its loop at the next check without
    // sending an end message.
    run = false;
    YouMeng.dataCountStop("ApproveFirst");
  }
}
