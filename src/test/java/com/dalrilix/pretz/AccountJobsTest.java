/*
 * Robolectric tests of the account screens, driven against the server started by Backend and using
 * its typing, toast and waiting helpers. They cover splash routing by the isFirst flag and a saved
 * login, the guide pager and its dots, launch to login or signup, login, signup with its SMS
 * countdown, and password reset. They check the local validation messages in order, the server
 * refusals and failures, and what ends up in the default preferences and in User. The server is
 * static and shared by every test, so accounts and codes it holds carry over between tests.
 */
package com.dalrilix.pretz;

import static com.dalrilix.pretz.Backend.nextStarted;
import static com.dalrilix.pretz.Backend.toast;
import static com.dalrilix.pretz.Backend.type;
import static com.dalrilix.pretz.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrilix.pretz.activities.GuideActivity;
import com.dalrilix.pretz.activities.LaunchActivity;
import com.dalrilix.pretz.activities.LoginActivity;
import com.dalrilix.pretz.activities.ProjectListActivity;
import com.dalrilix.pretz.activities.ResetPasswordActivity;
import com.dalrilix.pretz.activities.SignupActivity;
import com.dalrilix.pretz.activities.SplashActivity;
import com.dalrilix.pretz.models.User;

import backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Reading Backend.server runs Backend's static block first, which starts the server and sets
     * the pretz.* properties before any activity is built.
     */
    private static final BackendServer server = Backend.server;

    /**
     * Windows are taken down after each test so countdown threads left running cannot draw into
     * the next one.
     */
    @After
    public void closeWindows() {
        Backend.closeWindows();
    }
    /**
     * These are the default preferences of the Robolectric application, the same store the
     * activities read and write.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void firstRunOpensGuide() {
        // Nothing has stored isFirst yet, so the splash treats this as a first run.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertEquals(GuideActivity.class.getName(), nextStarted(splash));
    }

    @Test
    public void startRoutesBySavedLogin() {
        // commit writes at once, so the splash built on the next line already sees isFirst as
        // false and routes to the launch screen.
        prefs.edit().putBoolean("isFirst", false).commit();
        assertEquals(LaunchActivity.class.getName(),
                nextStarted(Robolectric.buildActivity(SplashActivity.class).create().get()));

        Backend.login("13800000001", "investor01");
        // The nickname is blanked so the check below proves the splash restored it from
        // preferences.
        User.getInstance().setNickname("");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertEquals(ProjectListActivity.class.getName(), nextStarted(splash));
        assertEquals("张投资", User.getInstance().getNickname());
        assertEquals("13800000001", User.getInstance().getMobile());
    }

    @Test
    public void guideLightsThePageDotAndStartClearsFirstRun() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide);
        assertEquals(3, pager.getAdapter().getCount());
        // Jumping without smooth scrolling and then idling the looper delivers the page-change
        // callback that sets the dots; only the third dot should show the selected image.
        pager.setCurrentItem(2, false);
        shadowOf(guide.getMainLooper()).idle();
        int[] dots = {R.id.guide_indicator_1, R.id.guide_indicator_2, R.id.guide_indicator_3};
        for (int i = 0; i < 3; i++) {
            ImageView dot = guide.findViewById(dots[i]);
            assertEquals(i == 2 ? R.mipmap.ic_indicator_yes : R.mipmap.ic_indicator_no,
                    shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
        // The start button sits on the last guide page, so it is found through the pager.
        pager.findViewById(R.id.start).performClick();
        assertFalse(prefs.getBoolean("isFirst", true));
        assertEquals(LaunchActivity.class.getName(), nextStarted(guide));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void launchOpensLoginAndSignupAndGoesOnAfterLogin() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        launch.findViewById(R.id.signup_button).performClick();
        assertEquals(SignupActivity.class.getName(), nextStarted(launch));
        launch.findViewById(R.id.login_button).performClick();
        // The login is started for a result, so its intent is read from the for-result queue and
        // kept so that receiveResult can answer that same request.
        Intent login = shadowOf(launch).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        Backend.login("13800000001", "investor01");
        // The mobile is blanked so the check below proves onActivityResult reloaded it from
        // preferences.
        User.getInstance().setMobile("");
        shadowOf(launch).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(ProjectListActivity.class.getName(), nextStarted(launch));
        assertEquals("13800000001", User.getInstance().getMobile());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void loginStoresTheLoginAndAnswersOk() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.mobile_text_edit, "13800000001");
        type(login, R.id.password_text_edit, "investor01");
        login.findViewById(R.id.login_button).performClick();
        // waitFor keeps running the main looper until the server's answer has finished the
        // activity.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("13800000001", prefs.getString("user.mobile", null));
        assertEquals("张投资", prefs.getString("user.nickname", null));
        assertEquals("", prefs.getString("user.avatar", null));
        assertFalse(prefs.getString("user.token", "").isEmpty());
    }

    @Test
    public void loginRefusesBadFieldsLocallyAndAWrongPasswordFromTheServer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = login.findViewById(R.id.login_button);
        type(login, R.id.mobile_text_edit, "13800000001");
        // With the password still empty, the emptiness message wins over any format check.
        button.performClick();
        assertEquals("手机号或密码不能为空", toast());
        // This number has ten digits and starts with 2, so it fails isMobile.
        type(login, R.id.mobile_text_edit, "2380000000");
        type(login, R.id.password_text_edit, "investor01");
        button.performClick();
        assertEquals("手机号格式不正确", toast());
        // No progress dialog was shown, so both refusals happened locally without a request.
        assertNull(ShadowDialog.getLatestDialog());

        type(login, R.id.mobile_text_edit, "13800000001");
        type(login, R.id.password_text_edit, "wrongpass1");
        button.performClick();
        waitFor(() -> "手机号或密码错误".equals(toast()));
        assertFalse(login.isFinishing());
        // The server is told to answer the next login with a 502 HTML page; the test requires only
        // that the progress dialog is dismissed afterwards.
        server.answerNext("login", 502, "<html>Bad Gateway</html>");
        button.performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signupSendsTheCodeCountsDownAndSignsUp() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        TextView sms = signup.findViewById(R.id.btn_sms_code);
        type(signup, R.id.mobile_text_edit, "13900000001");
        sms.performClick();
        // Once the code is sent, the button shows a countdown and is not clickable.
        waitFor(() -> sms.getText().toString().startsWith("已发送("));
        assertFalse(sms.isClickable());
        // Waiting for exactly "已发送(59)" shows that the countdown ticks as the shadow clock is
        // moved on.
        waitFor(() -> sms.getText().toString().equals("已发送(59)"));

        type(signup, R.id.user_name_text_edit, "孙新人");
        type(signup, R.id.password_text_edit, "newpass01");
        // The correct code is read back from the server for this number.
        type(signup, R.id.sms_code_text_edit, BackendServer.smsCode("13900000001"));
        signup.findViewById(R.id.signup_button).performClick();
        waitFor(signup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        assertEquals("孙新人", prefs.getString("user.nickname", null));
        assertEquals("13900000001", prefs.getString("user.mobile", null));
        assertFalse(prefs.getString("user.token", "").isEmpty());
    }

    @Test
    public void signupChecksFieldsInOrderAndShowsServerErrors() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        View button = signup.findViewById(R.id.signup_button);
        View sms = signup.findViewById(R.id.btn_sms_code);
        // The checks run in order: name, then the emptiness of mobile, code and password, then
        // mobile format, then password format. Each click shows only the first failure.
        button.performClick();
        assertEquals("请输入2-12个汉字的姓名", toast());
        type(signup, R.id.user_name_text_edit, "孙新人");
        button.performClick();
        assertEquals("手机号、验证码、密码不能为空", toast());
        // "1390000000" has ten digits and "short" has five characters, so each fails in turn once
        // the fields before it are fixed.
        type(signup, R.id.mobile_text_edit, "1390000000");
        type(signup, R.id.password_text_edit, "short");
        type(signup, R.id.sms_code_text_edit, "000000");
        button.performClick();
        assertEquals("手机号格式不正确", toast());
        type(signup, R.id.mobile_text_edit, "13900000002");
        button.performClick();
        assertEquals("密码需要是8-32位的数字或字母", toast());

        // Every local check now passes, and "000000" is not the code sent to this number, so the
        // refusal comes from the server.
        type(signup, R.id.password_text_edit, "newpass01");
        button.performClick();
        waitFor(() -> "验证码错误".equals(toast()));
        // The wrong code is still in the field, so the server reports an already registered number
        // ahead of a wrong code.
        type(signup, R.id.mobile_text_edit, "13800000001");
        button.performClick();
        waitFor(() -> "该手机号已经注册".equals(toast()));

        // The toast is reset so the same text has to be shown again by the code-request path.
        ShadowToast.reset();
        sms.performClick();
        waitFor(() -> "该手机号已经注册".equals(toast()));
        // A refused code request leaves the button clickable because no countdown starts.
        assertTrue(sms.isClickable());
        type(signup, R.id.mobile_text_edit, "13900000003");
        sms.performClick();
        waitFor(() -> BackendServer.smsCode("13900000003") != null);
        // A second request for the same number straight after the first is refused as too
        // frequent.
        sms.performClick();
        waitFor(() -> "验证码发送太频繁，请稍后重试".equals(toast()));

        // A 500 answer with a JSON body still leads to the generic failure toast.
        server.answerNext("signup", 500, "{\"success\":false}");
        button.performClick();
        waitFor(() -> "请求失败，请稍后重试".equals(toast()));
        ShadowToast.reset();
        server.answerNext("send-register-code", 502, "<html>Bad Gateway</html>");
        sms.performClick();
        waitFor(() -> "请求失败，请稍后重试".equals(toast()));
        // After a failed code request the button can be pressed again.
        assertTrue(sms.isClickable());
    }

    @Test
    public void resetPasswordSetsANewPasswordWithTheForgetCode() {
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        // The reset screen uses the signup layout with the name field hidden and the button
        // relabelled.
        assertEquals(View.GONE, reset.findViewById(R.id.user_name_text_edit).getVisibility());
        assertEquals("重置密码", ((Button) reset.findViewById(R.id.signup_button)).getText().toString());
        View sms = reset.findViewById(R.id.btn_sms_code);
        type(reset, R.id.mobile_text_edit, "13900000009");
        sms.performClick();
        // A forget code is refused for an unregistered number.
        waitFor(() -> "该手机号未注册".equals(toast()));
        server.answerNext("send-forget-code", 502, "<html>Bad Gateway</html>");
        sms.performClick();
        waitFor(() -> "请求失败，请稍后重试".equals(toast()));

        type(reset, R.id.mobile_text_edit, "13800000003");
        sms.performClick();
        waitFor(() -> BackendServer.smsCode("13800000003") != null);
        type(reset, R.id.password_text_edit, "resetpass2");
        type(reset, R.id.sms_code_text_edit, "000000");
        reset.findViewById(R.id.signup_button).performClick();
        // The dialog message is read right after the click, before the looper has handled any
        // answer.
        assertEquals("重置中", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        waitFor(() -> "验证码错误".equals(toast()));
        server.answerNext("forget", 500, "{\"success\":false}");
        reset.findViewById(R.id.signup_button).performClick();
        // With a 500 answer only the dismissal of the progress dialog is checked.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        type(reset, R.id.sms_code_text_edit, BackendServer.smsCode("13800000003"));
        reset.findViewById(R.id.signup_button).performClick();
        waitFor(reset::isFinishing);
        assertEquals("密码重置成功，请重新登录", toast());
        // Backend.login waits for LoginActivity to finish and times out otherwise, so this line
        // fails unless the new password works.
        Backend.login("13800000003", "resetpass2");
    }
}
