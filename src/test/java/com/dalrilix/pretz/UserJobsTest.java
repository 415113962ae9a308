/*
 * Robolectric tests of the user screens against the shared Backend server: the four-step investor
 * certification in ApproveActivity, settings, editing profile and avatar, changing the password,
 * the followed and pre-pledged project lists, About and the app update flow. step() reads which
 * fragment ApproveActivity shows, and the tests use it to wait for each certification step.
 * passGateway does the browser's part of the payment gateway over real HTTP. serverCall calls
 * RestClient directly to set up server state before a screen opens. Gallery is registered under
 * the "media" authority so that a picked image resolves to a file on disk.
 */
package com.dalrilix.pretz;

import static com.dalrilix.pretz.Backend.clickInLatestDialog;
import static com.dalrilix.pretz.Backend.clickText;
import static com.dalrilix.pretz.Backend.nextStarted;
import static com.dalrilix.pretz.Backend.text;
import static com.dalrilix.pretz.Backend.toast;
import static com.dalrilix.pretz.Backend.type;
import static com.dalrilix.pretz.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrilix.pretz.activities.AboutusActivity;
import com.dalrilix.pretz.activities.ApproveActivity;
import com.dalrilix.pretz.activities.ChangePasswordActivity;
import com.dalrilix.pretz.activities.EditInfoActivity;
import com.dalrilix.pretz.activities.ProjectDetailActivity;
import com.dalrilix.pretz.activities.SettingActivity;
import com.dalrilix.pretz.activities.UserProjectList;
import com.dalrilix.pretz.fragments.ApproveFourthFragment;
import com.dalrilix.pretz.fragments.ApproveSecondFragment;
import com.dalrilix.pretz.fragments.ApproveThirdFragment;
import com.dalrilix.pretz.fragments.ApproveWebviewFragment;
import com.dalrilix.pretz.models.Project;
import com.dalrilix.pretz.models.ProjectList;
import com.dalrilix.pretz.models.User;
import com.dalrilix.pretz.services.RestClient;
import com.facebook.drawee.view.SimpleDraweeView;
import com.flyco.dialog.widget.NormalDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weiwangcn.betterspinner.library.BetterSpinner;

import backend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {
    /**
     * One-off bad answers set with answerNext affect one call only; the retry after each one
     * succeeds.
     */
    private static final BackendServer server = Backend.server;

    @After
    public void closeWindows() {
        Backend.closeWindows();
    }

    private static Fragment step(ApproveActivity approve) {
        // Null until ApproveActivity has added its first step's fragment.
        return approve.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Plays the payment gateway's page: posts req and sign to its url, follows its kptapp:// link. */
    private static void passGateway(ApproveActivity approve) throws Exception {
        waitFor(() -> step(approve) instanceof ApproveWebviewFragment);
        // The webview step's arguments hold a JSON string with the gateway url and the req and
        // sign values to post to it.
        JSONObject gateway = new JSONObject((String) step(approve).getArguments()
                .getSerializable("com.dalrilix.pretz.extra.yeepay_webview"));
        HttpURLConnection connection = (HttpURLConnection) new URL(gateway.getString("url")).openConnection();
        connection.setDoOutput(true);
        // Posts req and sign form-encoded, as a submitted page form would.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("req=" + URLEncoder.encode(gateway.getString("req"), "UTF-8")
                    + "&sign=" + URLEncoder.encode(gateway.getString("sign"), "UTF-8")).getBytes("UTF-8"));
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            // Copies the response a byte at a time until read() returns -1.
            for (int b; (b = in.read()) >= 0; ) page.write(b);
        }
        Matcher link = Pattern.compile("href=\"(kptapp://[^\"]+)\"").matcher(page.toString("UTF-8"));
        assertTrue(link.find());
        WebView web = approve.findViewById(R.id.webview);
        // Hands the link to the app's WebViewClient as if the page had navigated to it. true means
        // the app handled it itself, which moves certification to the next step.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
    }

    @Test
    public void certificationStepsCloseTheirDialogWhenTheServerFails() {
        Backend.login("13800000005", "plainuser3");
        ActivityController<ApproveActivity> controller = Robolectric.buildActivity(ApproveActivity.class).setup();
        ApproveActivity approve = controller.get();
        // Waits until the first step's view exists, because its buttons are looked up through the
        // activity.
        waitFor(() -> step(approve) != null && step(approve).getView() != null);
        TextView sms = approve.findViewById(R.id.btn_sms_code);
        // The first code request gets a non-JSON 502 and shows a failure toast; the second
        // succeeds and starts the "已发送(" countdown.
        server.answerNext("certification-code", 502, "<html>Bad Gateway</html>");
        sms.performClick();
        waitFor(() -> "获取失败，请稍后重试".equals(toast()));
        sms.performClick();
        waitFor(() -> text(approve, R.id.btn_sms_code).startsWith("已发送("));
        controller.pause().resume();
        // After pause and resume the button is clickable again with its starting text.
        waitFor(() -> sms.isClickable() && text(approve, R.id.btn_sms_code).equals("获取验证码"));

        type(approve, R.id.user_realname, "钱普通");
        type(approve, R.id.user_cardNo, "11010519491231002X");
        ((BetterSpinner) approve.findViewById(R.id.input_background)).getOnItemClickListener().onItemClick(null, null, 0, 0);
        type(approve, R.id.input_sms_code, "000000");
        server.answerNext("investor-certification", 500, "{\"success\":false}");
        approve.findViewById(R.id.btn_next).performClick();
        clickInLatestDialog("确认");
        waitFor(() -> "请求失败，请稍后重试".equals(toast()));

        // Jumps straight to steps 2 and then 3 to check that each closes its loading dialog when
        // its gateway call fails.
        approve.displayStep(2, null);
        waitFor(() -> step(approve) instanceof ApproveSecondFragment && step(approve).getView() != null);
        server.answerNext("gateway/register", 502, "<html>Bad Gateway</html>");
        approve.findViewById(R.id.btn_next).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        approve.displayStep(3, null);
        waitFor(() -> step(approve) instanceof ApproveThirdFragment && step(approve).getView() != null);
        server.answerNext("authorize-auto-transfer", 502, "<html>Bad Gateway</html>");
        approve.findViewById(R.id.btn_next).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // A failed investor-info fetch while ApproveActivity starts must also leave its dialog
        // closed.
        server.answerNext("investor/info", 502, "<html>Bad Gateway</html>");
        Robolectric.buildActivity(ApproveActivity.class).setup();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void certificationRunsFromTheFormThroughTheGatewayToCertified() throws Exception {
        Backend.login("13800000002", "newuser001");
        ApproveActivity approve = Robolectric.buildActivity(ApproveActivity.class).setup().get();
        waitFor(() -> step(approve) != null && step(approve).getView() != null);
        assertEquals("13800000002", text(approve, R.id.user_mobile));
        TextView next = approve.findViewById(R.id.btn_next);
        next.performClick();
        // The client checks in order: name, card-number format (16 characters are refused),
        // background, a disqualifying background (option 3), then a 6-digit SMS code.
        assertEquals("请输入身份证姓名", toast());
        type(approve, R.id.user_realname, "李新人");
        type(approve, R.id.user_cardNo, "1101051949123100");
        next.performClick();
        assertEquals("请输入正确的身份证号码", toast());
        type(approve, R.id.user_cardNo, "110105194912310021");
        next.performClick();
        assertEquals("请输入投资人背景", toast());
        BetterSpinner background = approve.findViewById(R.id.input_background);
        background.getOnItemClickListener().onItemClick(null, null, 3, 3);
        next.performClick();
        assertEquals("个人资产、投资背景不符合投资人认证要求", toast());
        background.getOnItemClickListener().onItemClick(null, null, 0, 0);
        type(approve, R.id.input_sms_code, "12345");
        next.performClick();
        assertEquals("请输入6位的短信验证码", toast());

        TextView sms = approve.findViewById(R.id.btn_sms_code);
        sms.performClick();
        waitFor(() -> BackendServer.smsCode("13800000002") != null);
        // A second code request right after the first is refused as too frequent.
        sms.performClick();
        waitFor(() -> "验证码发送太频繁，请稍后重试".equals(toast()));
        type(approve, R.id.input_sms_code, "000000");
        next.performClick();
        clickInLatestDialog("确认");
        waitFor(() -> "短信验证码错误".equals(toast()));
        // With the code the server sent, the server then rejects the card number; the ...002X
        // number is accepted and step 2 opens with the entered name and number.
        type(approve, R.id.input_sms_code, BackendServer.smsCode("13800000002"));
        next.performClick();
        clickInLatestDialog("确认");
        waitFor(() -> "身份证号码错误".equals(toast()));
        type(approve, R.id.user_cardNo, "11010519491231002X");
        next.performClick();
        clickInLatestDialog("确认");
        waitFor(() -> step(approve) instanceof ApproveSecondFragment && step(approve).getView() != null);
        assertEquals("李新人", text(approve, R.id.user_realname));
        assertEquals("11010519491231002X", text(approve, R.id.user_cardNo));

        approve.findViewById(R.id.btn_question).performClick();
        // btn_question toggles the answer between VISIBLE and INVISIBLE.
        assertEquals(android.view.View.VISIBLE, approve.findViewById(R.id.question_answer).getVisibility());
        approve.findViewById(R.id.btn_question).performClick();
        assertEquals(android.view.View.INVISIBLE, approve.findViewById(R.id.question_answer).getVisibility());
        approve.findViewById(R.id.btn_next).performClick();
        // The second step is finished through the gateway, then the third in the same way, which
        // reaches step 4 and stores user.isCertificated.
        passGateway(approve);
        waitFor(() -> step(approve) instanceof ApproveThirdFragment && step(approve).getView() != null);
        approve.findViewById(R.id.btn_next).performClick();
        passGateway(approve);
        waitFor(() -> step(approve) instanceof ApproveFourthFragment && step(approve).getView() != null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(approve).getBoolean("user.isCertificated", false));
        approve.findViewById(R.id.btn_next).performClick();
        assertTrue(approve.isFinishing());

        ApproveActivity again = Robolectric.buildActivity(ApproveActivity.class).setup().get();
        // A user who is already certified opens straight at the fourth step.
        waitFor(() -> step(again) instanceof ApproveFourthFragment);
    }

    @Test
    public void settingsShowTheUserAndOpenEveryScreen() {
        Backend.login("13800000001", "investor01");
        // Overwrites the cached nickname, so the shown name can only come from the server's user
        // info.
        User.getInstance().setNickname("");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        waitFor(() -> text(settings, R.id.user_name).equals("张投资"));
        assertEquals("13800000001", text(settings, R.id.user_mobile));
        settings.findViewById(R.id.btn_edit_info).performClick();
        assertEquals(EditInfoActivity.class.getName(), nextStarted(settings));
        settings.findViewById(R.id.btn_star_projects).performClick();
        Intent followed = shadowOf(settings).getNextStartedActivity();
        assertEquals(UserProjectList.class.getName(), followed.getComponent().getClassName());
        // Flag 1 opens the followed projects and flag 2 the pre-pledged ones, matching the titles
        // checked in myProjectsListFollowedAndPrePledgedOnes.
        assertEquals(1, followed.getIntExtra("com.dalrilix.pretz.extra.project_flag", 0));
        settings.findViewById(R.id.btn_prepledge_projects).performClick();
        assertEquals(2, shadowOf(settings).getNextStartedActivity().getIntExtra("com.dalrilix.pretz.extra.project_flag", 0));
        settings.findViewById(R.id.btn_about).performClick();
        assertEquals(AboutusActivity.class.getName(), nextStarted(settings));
        settings.findViewById(R.id.btn_update).performClick();
        waitFor(() -> "已经是最新版了".equals(toast()));
    }

    /** The host's gallery: its media provider answers the picked image's file path. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{new File("src/main/res/mipmap-mdpi/ic_star.png").getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void editInfoUploadsATakenAndAPickedAvatar() {
        Backend.login("13800000004", "plainuser2");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Waits until the user info fetch has set getQiniuToken and the name, which the avatar
        // upload below relies on.
        waitFor(() -> User.getInstance().getQiniuToken() != null && text(settings, R.id.user_name).equals("赵普通"));
        settings.findViewById(R.id.btn_edit_info).performClick();
        // Popped here and kept, because the result from the edit screen is later delivered to
        // settings against this same intent.
        Intent editIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class, editIntent).setup().get();
        assertEquals("赵普通", text(edit, R.id.user_name));
        assertEquals("13800000004", text(edit, R.id.user_mobile));

        edit.findViewById(R.id.btn_camera).performClick();
        clickInLatestDialog("拍照");
        ShadowActivity.IntentForResult take = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        // Plays the camera: a 64×64 bitmap in the "data" extra, as ACTION_IMAGE_CAPTURE returns a
        // thumbnail.
        shadowOf(edit).receiveResult(take.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        waitFor(() -> "头像更新成功".equals(toast()));
        assertTrue(((SimpleDraweeView) edit.findViewById(R.id.user_avatar)).getController().toString()
                .contains("content://media/"));
        String taken = User.getInstance().getAvatar();
        assertTrue(taken.matches("http://avatar\\.app-host\\.example/avatar-.*\\.jpg"));
        // The next modify-avatar call gets a 500 answer, so the second photo only brings a network
        // failure toast.
        server.answerNext("modify-avatar", 500, "{\"success\":false}");
        edit.findViewById(R.id.btn_camera).performClick();
        clickInLatestDialog("拍照");
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        waitFor(() -> "网络连接失败".equals(toast()));
        // Clears the old toasts, so the wait for the next success toast cannot pass on the first
        // one.
        ShadowToast.reset();
        edit.findViewById(R.id.btn_camera).performClick();
        clickInLatestDialog("图库");
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitFor(() -> "头像更新成功".equals(toast()));
        assertTrue(User.getInstance().getAvatar().matches("http://avatar\\.app-host\\.example/avatar-.*\\.jpg"));
        assertFalse(taken.equals(User.getInstance().getAvatar()));
        // Result code 1 after a successful change; settings receives it as its own result for
        // editIntent.
        assertEquals(1, shadowOf(edit).getResultCode());
        shadowOf(settings).receiveResult(editIntent, 1, null);

        String avatar = User.getInstance().getAvatar();
        // With the cached avatar replaced, a new SettingActivity must fetch the avatar from the
        // server again and get the uploaded URL back.
        User.getInstance().setAvatar("");
        Robolectric.buildActivity(SettingActivity.class).setup();
        waitFor(() -> avatar.equals(User.getInstance().getAvatar()));

        edit.findViewById(R.id.btn_change_password).performClick();
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(edit).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void changePasswordChecksAndChangesItOnTheServer() {
        Backend.login("13800000007", "changepw01");
        EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class).setup().get();
        edit.findViewById(R.id.btn_change_password).performClick();
        Intent intent = shadowOf(edit).getNextStartedActivityForResult().intent;
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        TextView save = change.findViewById(R.id.btn_save);
        type(change, R.id.input_old_password, "changepw01");
        type(change, R.id.input_password, "newpass02");
        type(change, R.id.input_confirm_password, "new-pass");
        save.performClick();
        // "new-pass" contains a hyphen and is refused before any server call; then two differing
        // new passwords are refused.
        assertEquals("请输入8-32位数字或字母组成的密码", toast());
        type(change, R.id.input_confirm_password, "newpass03");
        save.performClick();
        assertEquals("两次新密码不一致", toast());

        type(change, R.id.input_old_password, "wrongpass1");
        type(change, R.id.input_confirm_password, "newpass02");
        save.performClick();
        // A wrong old password is only caught by the server.
        waitFor(() -> "旧密码错误，修改失败".equals(toast()));
        type(change, R.id.input_old_password, "changepw01");
        // A non-JSON 502 must close the loading dialog; the retry succeeds and finishes the
        // screen.
        server.answerNext("modify-password", 502, "<html>Bad Gateway</html>");
        save.performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        save.performClick();
        waitFor(change::isFinishing);
        shadowOf(edit).receiveResult(intent, shadowOf(change).getResultCode(), null);
        assertEquals("密码修改成功", toast());
        // Logs in with the new password, after the change was accepted on the server.
        Backend.login("13800000007", "newpass02");
    }

    private static void serverCall(java.util.function.Consumer<JsonHttpResponseHandler> call) {
        // A one-element array so the anonymous handler can write a result the lambda below can
        // read.
        final boolean[] done = {false};
        call.accept(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                // onSuccess runs for a JSON object answer, and done becomes true only when that
                // answer has success true.
                done[0] = response.optBoolean("success");
            }
        });
        waitFor(() -> done[0]);
    }

    @Test
    public void myProjectsListFollowedAndPrePledgedOnes() {
        Backend.login("13800000006", "investor02");
        // Follows project 3 and pre-pledges 20000 to project 2 through RestClient, so each list
        // then has exactly one entry.
        serverCall(handler -> RestClient.projectStarAdd(3, null, handler));
        RequestParams money = new RequestParams();
        money.put("money", 20000);
        serverCall(handler -> RestClient.projectPrePledge(2, money, handler));

        Intent followedIntent = new Intent(RuntimeEnvironment.getApplication(), UserProjectList.class)
                .putExtra("com.dalrilix.pretz.extra.project_flag", 1);
        UserProjectList followed = Robolectric.buildActivity(UserProjectList.class, followedIntent).setup().get();
        android.widget.ListView list = followed.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("关注的项目", text(followed, R.id.title));
        Project project = (Project) list.getAdapter().getItem(0);
        assertEquals("城南烘焙", project.getName());
        assertEquals("江苏,南京", project.getLocation());

        // With the ProjectList singleton emptied, the click is answered with a toast that the
        // project no longer exists. After Project(3) is added, the click opens its detail with
        // slug 3.
        ProjectList.getInstance().getProjects().clear();
        shadowOf(list).performItemClick(0);
        assertEquals("该项目不存在或已下架", toast());
        ProjectList.getInstance().getProjects().add(new Project(3));
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(followed).getNextStartedActivity();
        assertEquals(ProjectDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getSerializableExtra("com.dalrilix.pretz.extra.project_slug"));

        Intent prePledgedIntent = new Intent(followedIntent).putExtra("com.dalrilix.pretz.extra.project_flag", 2);
        UserProjectList prePledged = Robolectric.buildActivity(UserProjectList.class, prePledgedIntent).setup().get();
        android.widget.ListView list2 = prePledged.findViewById(R.id.list_view);
        waitFor(() -> list2.getAdapter().getCount() == 1);
        assertEquals("预约的项目", text(prePledged, R.id.title));
        assertEquals("山野民宿", ((Project) list2.getAdapter().getItem(0)).getName());

        // The second entry has slug "x" and no other fields; the list still shows only the valid
        // first entry.
        server.answerNext("user/project/info/all", 200, "{\"success\":true,\"data\":{\"collection_projects\":[{\"slug\":\"3\","
                + "\"state\":3,\"name\":\"城南烘焙\",\"location_province\":\"江苏\",\"location_city\":\"南京\",\"logo\":\"\"},{\"slug\":\"x\"}]}}");
        UserProjectList partial = Robolectric.buildActivity(UserProjectList.class, followedIntent).setup().get();
        waitFor(() -> ((android.widget.ListView) partial.findViewById(R.id.list_view)).getCount() == 1);
    }

    @Test
    public void aboutShowsTheVersionName() {
        AboutusActivity about = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        assertEquals("版本 1.0", text(about, R.id.version_name));
    }

    @Test
    public void updateDownloadsTheNewVersionAndStartsItsInstall() {
        Backend.login("13800000001", "investor01");
        try {
            // The finally block restores the server's default versions so later tests see no
            // update.
            server.setVersions("1.1", "1.0");
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            settings.findViewById(R.id.btn_update).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof NormalDialog);
            NormalDialog offer = (NormalDialog) ShadowDialog.getLatestDialog();
            File apk = new File(settings.getExternalCacheDir(), "update.apk");
            PackageManager pm = settings.getPackageManager();
            // The installed app's signature and the downloaded archive's signature differ at
            // first.
            shadowOf(pm).getInternalMutablePackageInfo(settings.getPackageName()).signatures = new Signature[]{new Signature("0a01")};
            PackageInfo archive = new PackageInfo();
            archive.packageName = settings.getPackageName();
            archive.signatures = new Signature[]{new Signature("0b02")};
            shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive);
            // Accepting downloads the archive. The signature mismatch brings the offer back
            // without starting an install.
            clickInLatestDialog("更新");
            assertTrue(!offer.isShowing());
            waitFor(offer::isShowing);
            assertNull(shadowOf(settings).peekNextStartedActivity());
            // With matching signatures, the same offer's update button now leads to a VIEW intent
            // for the downloaded file.
            archive.signatures = new Signature[]{new Signature("0a01")};
            clickText(offer.getWindow().getDecorView(), "更新");
            waitFor(() -> {
                Intent install = shadowOf(settings).peekNextStartedActivity();
                return install != null && Intent.ACTION_VIEW.equals(install.getAction());
            });
            Intent install = shadowOf(settings).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(apk.getPath(), install.getData().getPath());
            // The downloaded file is 256 × 1024 bytes long and the progress bar ends at 100.
            assertEquals(256 * 1024, apk.length());
            assertEquals(100, ((com.daimajia.numberprogressbar.NumberProgressBar) ShadowDialog.getLatestDialog()
                    .findViewById(R.id.progress)).getProgress());

            // With this server setting the check shows a different dialog with no progress view,
            // and its exit choice finishes settings.
            server.setVersions("1.1", "1.1");
            settings.findViewById(R.id.btn_update).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != offer
                    && ShadowDialog.getLatestDialog().findViewById(R.id.progress) == null);
            clickInLatestDialog("退出");
            assertTrue(settings.isFinishing());
        } finally {
            server.setVersions("1.0", "1.0");
        }
    }
}
