/*
 * Robolectric tests that drive the project list, project detail, video and pledge screens against
 * the shared Backend server, then check the views, toasts, started intents and server-side effects
 * of each action. detail() chains the other helpers: it logs in, builds the list through
 * listController(), clicks row slug - 1, takes the started intent, destroys the list and builds
 * ProjectDetailActivity from that intent. Robolectric records started activities instead of
 * launching them. openPledge and returnResult therefore play the for-result round trip between a
 * detail screen and a PledgeActivity by hand. Every test shares one server and the ProjectList
 * singleton, so figures that earlier pledges can move are checked with ranges or against values
 * read at the start.
 */
package com.dalrilix.pretz;

import static com.dalrilix.pretz.Backend.clickInLatestDialog;
import static com.dalrilix.pretz.Backend.text;
import static com.dalrilix.pretz.Backend.toast;
import static com.dalrilix.pretz.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.dalrilix.pretz.activities.ApproveActivity;
import com.dalrilix.pretz.activities.PledgeActivity;
import com.dalrilix.pretz.activities.ProjectDetailActivity;
import com.dalrilix.pretz.activities.ProjectListActivity;
import com.dalrilix.pretz.activities.SettingActivity;
import com.dalrilix.pretz.activities.VideoActivity;
import com.dalrilix.pretz.models.ProjectList;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import backend.BackendServer;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {
    /**
     * One server for all tests; answerNext sets up a one-off bad answer for a single path, and the
     * tests show the same call answering normally when it is retried.
     */
    private static final BackendServer server = Backend.server;

    /**
     * Runs after every test so that windows and dialogs left by one test are not seen by the next.
     */
    @After
    public void closeWindows() {
        Backend.closeWindows();
    }

    /** The project list after its first fetch; position i holds project slug i + 1. */
    private static ProjectListActivity list() {
        return listController().get();
    }

    private static ActivityController<ProjectListActivity> listController() {
        ProjectList.getInstance().getProjects().clear(); // as in a new process
        // setup() takes the activity through create, start and resume, which starts the first
        // project fetch.
        ActivityController<ProjectListActivity> controller = Robolectric.buildActivity(ProjectListActivity.class).setup();
        ProjectListActivity list = controller.get();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Three rows is the number of projects the server lists: financing, preheating and
        // finished. Waiting for settled as well keeps later measures and clicks off a header that
        // is still moving.
        waitFor(() -> rows.getAdapter().getItemCount() == 3 && settled(list));
        return controller;
    }

    /** The pull-to-refresh header is back: its scroller re-posts itself until then. */
    private static boolean settled(Activity list) {
        PtrFrameLayout ptr = list.findViewById(R.id.ptr_frame);
        // Both checks are needed, since isRefreshing turns false before the header has scrolled
        // back and the content's top returns to 0.
        return !ptr.isRefreshing() && ptr.getContentView().getTop() == 0;
    }

    private static View row(Activity list, int position) {
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Tall enough for every row to be laid out
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 10000);
        // A position that has not been laid out has no view holder, so the 10000-pixel layout
        // keeps positions 0 to 2 available.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ActivityController<ProjectDetailActivity> detail(String mobile, String password, int slug) {
        Backend.login(mobile, password);
        ActivityController<ProjectListActivity> list = listController();
        // Row position is slug - 1, so slug 3 clicks row 2.
        row(list.get(), slug - 1).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // Clears the shadow's queue once the intent is taken, so the list holds no leftover
        // started activities.
        shadowOf(list.get()).clearNextStartedActivities();
        // Gone, so that its pull-to-refresh scroller does not wait on a clock that setup() holds still
        list.pause().stop().destroy();
        ActivityController<ProjectDetailActivity> detail = Robolectric.buildActivity(
                ProjectDetailActivity.class, intent).setup();
        // Slug 2 is the preheating project, whose screen shows pledge_sum in place of
        // pledge_progress. Non-empty text means the project fetch has filled the screen.
        waitFor(() -> text(detail.get(), slug == 2 ? R.id.pledge_sum : R.id.pledge_progress).length() > 0);
        return detail;
    }

    @Test
    public void listShowsEachStateRefreshesOpensAndLeavesOnSecondBack() {
        Backend.login("13800000001", "investor01");
        ProjectListActivity list = list();
        View financing = row(list, 0), preheating = row(list, 1), finished = row(list, 2);
        // Widths come from the 1080-pixel measure in row().
        assertEquals(1080, financing.getWidth());
        assertEquals(1080, preheating.getWidth());
        assertEquals("正在融资", ((TextView) financing.findViewById(R.id.main_item_state)).getText().toString());
        assertEquals("100万", ((TextView) financing.findViewById(R.id.recruit_money)).getText().toString());
        // A lower bound and not an exact value, since successful pledges on project 1 raise this
        // progress on the shared server.
        assertTrue(((RoundCornerProgressBar) financing.findViewById(R.id.pledge_progressbar)).getProgress() >= 30);
        assertEquals("正在预热", ((TextView) preheating.findViewById(R.id.main_item_state)).getText().toString());
        // Accepts either side of the hour boundary near three days, e.g. "2天23小时59分" or "3天0小时0分",
        // depending on when the list is built.
        assertTrue(((TextView) preheating.findViewById(R.id.prepledge_time)).getText().toString().matches("预热倒计时:(2天23|3天0)小时\\d+分"));
        assertEquals("200万", ((TextView) preheating.findViewById(R.id.recruit_money)).getText().toString());
        assertEquals("融资结束", ((TextView) finished.findViewById(R.id.main_item_state)).getText().toString());
        assertEquals(100f, ((RoundCornerProgressBar) finished.findViewById(R.id.pledge_progressbar)).getProgress(), 0f);

        // The first of the two refreshes below gets this 500 answer and the second gets a normal
        // one. The list must keep its three rows after both.
        server.answerNext("projects", 500, "{\"success\":false}");
        ((PtrFrameLayout) list.findViewById(R.id.ptr_frame)).autoRefresh();
        // Waiting for the refresh to start first keeps settled() from passing before the refresh
        // has begun.
        waitFor(() -> ((PtrFrameLayout) list.findViewById(R.id.ptr_frame)).isRefreshing());
        waitFor(() -> settled(list));
        ((PtrFrameLayout) list.findViewById(R.id.ptr_frame)).autoRefresh();
        waitFor(() -> ((PtrFrameLayout) list.findViewById(R.id.ptr_frame)).isRefreshing());
        waitFor(() -> settled(list));
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        row(list, 1).performClick();
        // Row 1 holds slug 2, which the intent carries as a serializable extra.
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(ProjectDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getSerializableExtra("com.dalrilix.pretz.extra.project_slug"));
        list.findViewById(R.id.actionbar_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // The first back press only shows a toast and keeps the activity; the second one finishes
        // it.
        list.onBackPressed();
        assertEquals("再按一次退出靠谱投", toast());
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void detailShowsTheFinancingProjectItsIntroAndVideo() {
        ActivityController<ProjectDetailActivity> controller = detail("13800000001", "investor01", 1);
        ProjectDetailActivity detail = controller.get();
        assertEquals("老街咖啡", text(detail, R.id.main_item_name));
        assertEquals("上海 徐汇", text(detail, R.id.main_item_location));
        assertEquals("340次浏览", text(detail, R.id.main_item_pageview));
        assertEquals("1,000,000", text(detail, R.id.pledge_pledge_sum));
        // Ranges and not exact text, because pledges raise the amount done and the days left
        // depend on the current date.
        assertTrue(text(detail, R.id.pledge_done).matches("3[0-9]0,000"));
        assertTrue(text(detail, R.id.pledge_progress).matches("3[0-9]%"));
        assertTrue(text(detail, R.id.pledge_time_left).matches("(19|20)天"));

        // Page 0 of the pager is the intro: its child 0 opens the video and its child 1 is a card
        // whose first child is the WebView.
        ViewGroup intro = (ViewGroup) ((ViewPager) detail.findViewById(R.id.detail_viewpager)).getChildAt(0);
        ViewGroup card = (ViewGroup) intro.getChildAt(1);
        // The shadow records the HTML passed to loadDataWithBaseURL, which holds the project's
        // intro text.
        assertTrue(shadowOf((WebView) card.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("老街咖啡开在老街区"));
        intro.getChildAt(0).performClick();
        Intent video = shadowOf(detail).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://video.app-host.example/p1.mp4", video.getStringExtra("url"));

        // After setup the last recorded analytics event is the detail page's start; pausing adds
        // its end event.
        assertTrue(MobclickAgent.events.get(MobclickAgent.events.size() - 1).equals("pageStart ProjectDetail"));
        controller.pause();
        assertTrue(MobclickAgent.events.contains("pageEnd ProjectDetail"));
    }

    @Test
    public void detailShowsThePreheatingProjectsPrePledgesAndCountdown() {
        ProjectDetailActivity detail = detail("13800000001", "investor01", 2).get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.pre_pledge).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.pledge).getVisibility());
        assertEquals("2,000,000", text(detail, R.id.pledge_sum));
        // Polled until it matches, because the countdown includes seconds and the same three-day
        // boundary as the list's text.
        waitFor(() -> text(detail, R.id.detail_time).matches("开放融资倒计时:(2天23|3天0)小时\\d+分\\d+秒"));
    }

    @Test
    public void detailClosesItsDialogWhenTheServerFails() {
        // This user has not passed investor certification, so a pledge click first asks the server
        // for investor info.
        ProjectDetailActivity detail = detail("13800000005", "plainuser3", 1).get();
        server.answerNext("investor/info", 500, "{\"success\":false}");
        detail.findViewById(R.id.btn_pledge).performClick();
        waitFor(() -> "网络连接失败".equals(toast()));

        // A non-JSON 502 and then a 200 with success false each go to a fresh detail screen for
        // the same intent. In both cases its loading dialog must end up closed.
        server.answerNext("project/1", 502, "<html>Bad Gateway</html>");
        Robolectric.buildActivity(ProjectDetailActivity.class, detail.getIntent()).setup();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        server.answerNext("project/1", 200, "{\"success\":false}");
        Robolectric.buildActivity(ProjectDetailActivity.class, detail.getIntent()).setup();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void starFollowsAndUnfollowsOnTheServer() {
        // Two screens for the same user and project both open before the follow, so the second
        // still shows project 3 as not followed.
        ProjectDetailActivity first = detail("13800000004", "plainuser2", 3).get();
        ProjectDetailActivity second = detail("13800000004", "plainuser2", 3).get();
        ImageButton star = first.findViewById(R.id.btn_star);
        // Removes every non-digit from "关注 N" to get N.
        int before = Integer.parseInt(text(first, R.id.main_item_collection).replaceAll("\\D", ""));
        star.performClick();
        waitFor(() -> text(first, R.id.main_item_collection).equals("关注 " + (before + 1)));
        assertEquals(R.mipmap.ic_stared, shadowOf(star.getDrawable()).getCreatedFromResId());
        // The stale second screen asks to follow again, and the server refuses because the first
        // already followed.
        second.findViewById(R.id.btn_star).performClick();
        waitFor(() -> "您已经关注了这个项目".equals(toast()));

        // Opened while the project is followed; after the first screen unfollows, its unfollow is
        // refused in the same way.
        ProjectDetailActivity third = detail("13800000004", "plainuser2", 3).get();
        star.performClick();
        waitFor(() -> text(first, R.id.main_item_collection).equals("关注 " + before));
        assertEquals(R.mipmap.ic_star, shadowOf(star.getDrawable()).getCreatedFromResId());
        third.findViewById(R.id.btn_star).performClick();
        waitFor(() -> "您还没有关注此项目".equals(toast()));
    }

    @Test
    public void shareSendsTheProjectPageToAFriendAndToMoments() {
        ProjectDetailActivity detail = detail("13800000001", "investor01", 1).get();
        detail.findViewById(R.id.btn_share).performClick();
        clickInLatestDialog("分享给朋友");
        // lastRequest holds the most recent WeChat request the share sent; the friend choice uses
        // the session scene.
        SendMessageToWX.Req req = WXAPIFactory.lastRequest;
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("老街咖啡", req.message.title);
        assertEquals("社区精品咖啡馆,第三家分店", req.message.description);
        assertTrue(req.message.mediaObject.webpageUrl.endsWith("/project/1"));
        detail.findViewById(R.id.btn_share).performClick();
        clickInLatestDialog("分享到朋友圈");
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.lastRequest.scene);
    }

    @Test
    public void videoPlaysTheGivenUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("url", "http://video.app-host.example/p1.mp4");
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        VideoView view = video.findViewById(R.id.video);
        assertEquals("http://video.app-host.example/p1.mp4", shadowOf(view).getVideoURIString());
        // START means the VideoView was told to play the URI taken from the "url" extra.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
    }

    @Test
    public void pledgeNeedsAnInvestorCheckedOnTheServer() {
        ProjectDetailActivity detail = detail("13800000005", "plainuser3", 1).get();
        detail.findViewById(R.id.btn_pledge).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.flyco.dialog.widget.NormalDialog);
        // The button in the NormalDialog for an uncertified user leads to ApproveActivity.
        clickInLatestDialog("前往认证");
        assertEquals(ApproveActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        ProjectDetailActivity certified = detail("13800000006", "investor02", 1).get();
        certified.findViewById(R.id.btn_pledge).performClick();
        waitFor(() -> shadowOf(certified).peekNextStartedActivityForResult() != null);
        Intent pledge = shadowOf(certified).getNextStartedActivityForResult().intent;
        assertEquals(PledgeActivity.class.getName(), pledge.getComponent().getClassName());
        // A certified investor gets PledgeActivity with flag 4, and the check stores
        // user.isCertificated in the default preferences.
        assertEquals(4, pledge.getIntExtra("com.dalrilix.pretz.extra.flag_pledge", 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(certified).getBoolean("user.isCertificated", false));
    }

    private static PledgeActivity openPledge(ProjectDetailActivity detail, int button) {
        detail.findViewById(button).performClick();
        // Peeks and does not pop, so the for-result intent stays queued until returnResult pops it
        // and matches the result to the same request.
        waitFor(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        return Robolectric.buildActivity(PledgeActivity.class,
                shadowOf(detail).peekNextStartedActivityForResult().intent).setup().get();
    }

    private static void returnResult(ProjectDetailActivity detail, Activity pledge) {
        ShadowActivity shadow = shadowOf(pledge);
        // Delivers the pledge screen's result code and data to the detail screen's
        // onActivityResult, as the system would when the pledge screen finishes.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
                shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void pledgeKeepsTheCountInLimitsAndPledgesOnTheServer() {
        ProjectDetailActivity detail = detail("13800000001", "investor01", 1).get();
        // The amount done, e.g. "350,000" becomes 350000.
        int done = Integer.parseInt(text(detail, R.id.pledge_done).replace(",", ""));
        PledgeActivity pledge = openPledge(detail, R.id.btn_pledge);
        waitFor(() -> text(pledge, R.id.available_amount).equals("可用余额:200,000元"));
        // Minus at 0 keeps the count at 0; plus then gives 1 share, shown as ¥10000.
        pledge.findViewById(R.id.count_less).performClick();
        assertEquals("0", text(pledge, R.id.pledge_count));
        pledge.findViewById(R.id.count_add).performClick();
        assertEquals("¥10000元", text(pledge, R.id.pledge_sum));
        ((EditText) pledge.findViewById(R.id.pledge_count)).setText("9");
        // Typing 9 is cut back to the maximum of 5 shares with a toast, and the sum becomes 5 ×
        // 10000 = 50000.
        assertEquals("5", text(pledge, R.id.pledge_count));
        assertEquals("每人最多可认购5份", toast());
        assertEquals("¥50000元", text(pledge, R.id.pledge_sum));

        pledge.findViewById(R.id.btn_sms_code).performClick();
        waitFor(() -> "已发送".equals(toast()));
        ((EditText) pledge.findViewById(R.id.pledge_sms_code)).setText("000000");
        // The first pledge gets this 500 answer. The retry with code 000000 is then rejected as a
        // wrong SMS code, and the code the server actually sent is read back.
        server.answerNext("project/1/pledge", 500, "{\"success\":false}");
        pledge.findViewById(R.id.btn_pledge).performClick();
        waitFor(() -> "网络连接失败,请稍后重试".equals(toast()));
        pledge.findViewById(R.id.btn_pledge).performClick();
        waitFor(() -> "短信验证码错误".equals(toast()));
        String code = BackendServer.smsCode("13800000001");
        ((EditText) pledge.findViewById(R.id.pledge_sms_code)).setText(code);
        pledge.findViewById(R.id.btn_pledge).performClick();
        waitFor(pledge::isFinishing);

        returnResult(detail, pledge);
        assertEquals("认购成功", toast());
        // The amount done rises by 50000, and the progress is the total over 10000 with integer
        // division, since the goal is 1,000,000. For example, 350000 becomes "400,000" and 40%.
        assertEquals(String.format("%,d", done + 50000), text(detail, R.id.pledge_done));
        assertEquals((done + 50000) / 10000 + "%", text(detail, R.id.pledge_progress));
        assertEquals("已认购", text(detail, R.id.btn_pledge));

        PledgeActivity again = openPledge(detail, R.id.btn_pledge);
        // The balance has dropped by the pledged 50000, from 200,000 to 150,000, and a second
        // pledge is refused.
        waitFor(() -> text(again, R.id.available_amount).equals("可用余额:150,000元"));
        again.findViewById(R.id.count_add).performClick();
        ((EditText) again.findViewById(R.id.pledge_sms_code)).setText(code);
        again.findViewById(R.id.btn_pledge).performClick();
        waitFor(() -> "已认购,暂不支持多次认购".equals(toast()));
    }

    @Test
    public void pledgeOverTheBalanceShowsRecharge() {
        ProjectDetailActivity detail = detail("13800000006", "investor02", 1).get();
        // The first open fails to fetch the balance and shows a toast; the second open gets
        // 20,000.
        server.answerNext("user/fund/info", 500, "{\"success\":false}");
        openPledge(detail, R.id.btn_pledge);
        waitFor(() -> "账户余额获取失败".equals(toast()));
        PledgeActivity pledge = openPledge(detail, R.id.btn_pledge);
        waitFor(() -> text(pledge, R.id.available_amount).equals("可用余额:20,000元"));
        ((EditText) pledge.findViewById(R.id.pledge_count)).setText("2");
        // 2 shares cost 20000 and fit the balance; 3 cost 30000, which shows the recharge view,
        // and the pledge is refused at once without waiting on the server.
        assertEquals(View.GONE, pledge.findViewById(R.id.charge).getVisibility());
        ((EditText) pledge.findViewById(R.id.pledge_count)).setText("3");
        assertEquals(View.VISIBLE, pledge.findViewById(R.id.charge).getVisibility());
        pledge.findViewById(R.id.btn_pledge).performClick();
        assertEquals("您余额不足,请先进行充值", toast());
    }

    @Test
    public void prePledgeKeepsTheCountInLimitsAndPrePledgesOnTheServer() {
        ProjectDetailActivity detail = detail("13800000001", "investor01", 2).get();
        int sum = Integer.parseInt(text(detail, R.id.pre_pledge_sum).replace(",", ""));
        int count = Integer.parseInt(text(detail, R.id.pre_pledge_count));
        PledgeActivity prePledge = openPledge(detail, R.id.btn_prepledge);
        // At most 3 shares can be reserved, so a count of 0 is refused and 7 is cut back to 3.
        assertEquals("个人可预约份数:3", text(prePledge, R.id.per_count));
        prePledge.findViewById(R.id.btn_prepledge).performClick();
        assertEquals("请至少预约1份", toast());
        ((EditText) prePledge.findViewById(R.id.pre_pledge_count)).setText("7");
        assertEquals("3", text(prePledge, R.id.pre_pledge_count));
        prePledge.findViewById(R.id.count_less).performClick();
        // One less leaves 2 shares, shown as 40000.
        assertEquals("¥40000元", text(prePledge, R.id.pre_pledge_sum));
        // The first pre-pledge gets this 500 answer and the retry succeeds.
        server.answerNext("pre-pledge", 500, "{\"success\":false}");
        prePledge.findViewById(R.id.btn_prepledge).performClick();
        waitFor(() -> toast().contains("网络连接失败"));
        prePledge.findViewById(R.id.btn_prepledge).performClick();
        waitFor(prePledge::isFinishing);

        returnResult(detail, prePledge);
        assertEquals("预购成功", toast());
        // The project's pre-pledge sum grows by 40000 and its count of pre-pledges by one.
        assertEquals(String.format("%,d", sum + 40000), text(detail, R.id.pre_pledge_sum));
        assertEquals(String.valueOf(count + 1), text(detail, R.id.pre_pledge_count));
        assertEquals("已预购", text(detail, R.id.btn_prepledge));

        PledgeActivity again = openPledge(detail, R.id.btn_prepledge);
        again.findViewById(R.id.count_add).performClick();
        again.findViewById(R.id.btn_prepledge).performClick();
        waitFor(() -> "已经预购,暂不支持多次预购".equals(toast()));
    }
}
