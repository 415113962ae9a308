/*
 * Shows the detail page of one project picked by slug. onCreate takes the cached Project from the
 * ProjectList singleton and starts the detail request, while onCreateView builds the header,
 * tabbed pager and pledge or pre-pledge panel from cached data behind a loading dialog. The detail
 * response fills the money figures and button states, starts a pre-pledge countdown or shows
 * pledge progress, then renders the intro HTML in a WebView. A JavaScript bridge reports the page
 * height, which sizes the pager and closes the dialog. The countdown thread and the bridge reach
 * the views only through the handler's WHAT_RUN, WHAT_END and WHAT_UPDATE messages. Pledge buttons
 * pass an investor certification check before PledgeActivity starts, and its result codes update
 * the shown totals.
 */
package com.dalrilix.pretz.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.astuetz.PagerSlidingTabStrip;
import com.baoyz.actionsheet.ActionSheet;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.dalrilix.pretz.Intents;
import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.MyToast;
import com.dalrilix.pretz.Utils.TimeFormat;
import com.dalrilix.pretz.Utils.YouMeng;
import com.dalrilix.pretz.activities.ApproveActivity;
import com.dalrilix.pretz.activities.PledgeActivity;
import com.dalrilix.pretz.activities.VideoActivity;
import com.dalrilix.pretz.models.Project;
import com.dalrilix.pretz.models.ProjectList;
import com.dalrilix.pretz.services.RestClient;
import com.dalrilix.pretz.views.adapters.ProjectDetailAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectDetailFragment extends Fragment {

    /**
     * Request code passed to startActivityForResult by identify; onActivityResult never checks it
     * and switches on the result code instead.
     */
    private static final int CODE_REQUEST = 1;
    /**
     * Result codes onActivityResult reacts to: 2 updates the pledge totals and 3 the pre-pledge
     * totals; any other result code, a cancel included, changes nothing.
     */
    private static final int CODE_PLEDGE_RESULT = 2;

    private static final int CODE_PREPLEDGE_RESULT = 3;

    /**
     * Integer id of the project, read from the arguments; it keys the ProjectList lookup, every
     * REST call, the share link and the extra handed to PledgeActivity.
     */
    private int slug;

    /**
     * Follow count parsed from the cached project's string field; a successful star add or remove
     * moves it by one and writes it back as a string.
     */
    private int collections;

    private RoundCornerProgressBar pledgeProgressBar;

    private SimpleDraweeView draweeView;

    private WebView webView;

    /**
     * Static, so shared by every instance of this fragment: the pixel height computed by the
     * JavaScript bridge, and the video cover height that goes into it; WHAT_UPDATE applies the
     * first to the pager.
     */
    private static int webviewContentHeight = 0;
    private static int videoImgHeight = 0;
    /**
     * Screen density truncated to an int, e.g. 2.625 becomes 2 and 1.5 becomes 1; it only scales
     * the 216 dp video cover height.
     */
    private int dpi;

    private ViewPager viewPager;

    private PagerSlidingTabStrip tabs;

    private ProjectDetailAdapter mAdapter;

    private TextView pledgeProgress, pledgeTimeLeft, detailTime;

    private TextView pledgePledgeSum, pledgeDone, collectionView;

    private TextView introRight, introRisk;

    private Button btnPledge, btnPrePledge;

    private TextView prePledgeCount, pledgeSum, prePledgeSum;

    /**
     * Pager pages; each map holds the page view under "view" and its tab title under "title" for
     * ProjectDetailAdapter.
     */
    private List<Map> viewList;

    private CardView introMain;
    private LinearLayout introMainLayout;

    /**
     * The same object the ProjectList singleton holds, so setters called here (collections,
     * limits, state) stay in that list after this fragment is gone.
     */
    private Project currentProject;

    /**
     * Whether the user follows the project; set from isCollected in the detail response and
     * flipped only after a star request succeeds.
     */
    private boolean stared;

    private ImageButton btnStar;

    private LinearLayout pledge, prePledge;

    private IWXAPI api;

    private ObservableScrollView detailScroll;

    /**
     * Target time of the countdown; prePledge sets it before it starts the countdown thread, which
     * reads it right away.
     */
    private Date endTime;

    /**
     * Project state values as sent in the detail response and stored on Project; also sent as the
     * FLAG_PLEDGE extra so both buttons start the same activity with different flags.
     */
    private final int STATE_PREPLEDGE = 3, STATE_PLEDGE = 4, STATE_CLOSED = 5;

    private RelativeLayout titleBar;

    private ImageButton btnShare;

    private ProgressDialog mDialog;

    /**
     * Last shown pledge figures, kept so updatePledgeResult can add a new amount and recompute
     * progress without another request; dataPledgeSum stays 0 unless pledge() ran.
     */
    private int dataPledgeDone, dataPledgeSum, dataPledgeProgress;

    /**
     * Pre-pledge total and count, kept the same way for updatePrePledgeResult.
     */
    private int dataPrePledgeSum, dataPrePledgeCount;

    /**
     * Tab titles by page index; only index 0 is used, since getViewPagerContent adds a single
     * page.
     */
    private String[] titleArray = new String[]{"店铺简介", "股权与分红", "风险与退出"};

    private static final int THUMB_SIZE = 150;

    /**
     * Handler message kinds: WHAT_RUN shows the latest countdown text, WHAT_END follows the
     * countdown loop's exit, and WHAT_UPDATE applies the measured intro height.
     */
    private final int WHAT_RUN = 1, WHAT_END = 2, WHAT_UPDATE = 3;

    /**
     * Formatted remaining time; the countdown thread writes it just before each WHAT_RUN and the
     * handler reads it.
     */
    private String strTime;

    /**
     * Cleared in onDestroy; it stops the countdown loop and tells the WHAT_END handler not to
     * restart the activity.
     */
    private boolean threadIsRun = true;

    // 倒计时线程
    private Runnable countdown = new Runnable() {

        @Override
        public void run() {
            // Turns the time left until endTime into whole seconds, then counts down once per loop
            // pass, sending each formatted value through WHAT_RUN. Example: endTime 90,500 ms
            // ahead gives timeOut 90, so the values 90 down to 1 are shown. A time already past
            // gives zero or less and skips the loop entirely.
            long currentTime = System.currentTimeMillis();
            long startTime = endTime.getTime();
            Log.i("startTime+++++++++++++", startTime + "");
            Log.i("startTime+++++++++++++", currentTime + "");
            int timeOut = (int) ((startTime - currentTime) / 1000);
            // The loop ends when the count hits 0 or onDestroy clears threadIsRun; WHAT_END is
            // sent either way, and the handler rechecks the flag to tell the two apart.
            while (timeOut > 0 && threadIsRun) {
                strTime = TimeFormat.format(timeOut);
                handler.sendEmptyMessage(WHAT_RUN);
                timeOut--;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            handler.sendEmptyMessage(WHAT_END);
        }

    };

    /**
     * Stores the slug as a Serializable Integer in the arguments bundle, which the framework keeps
     * when it recreates the fragment; onCreate casts it back to Integer.
     */
    public static ProjectDetailFragment newInstance(int slug) {

        Bundle args = new Bundle();
        args.putSerializable(Intents.PROJECT_SLUG, slug);

        ProjectDetailFragment fragment = new ProjectDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slug = (Integer) getArguments().getSerializable(
                Intents.PROJECT_SLUG);
        // The project has to be in ProjectList already for this slug, because onCreateView reads
        // its name, logo and counts with no null check.
        currentProject = ProjectList.getInstance().getProject(slug);

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        dpi = (int) metrics.density;

        // Registers with the WeChat SDK so btnShareClick can send through api later.
        api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");

        // Starts the detail request before the view exists; its handlers update views and mDialog
        // that onCreateView creates, so they depend on the response arriving after onCreateView.
        getDetail();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_project_detail, container,
                false);

        // Blocking loading dialog. It closes when the detail request fails or returns
        // success=false, when parsing throws, or once WHAT_UPDATE applies the intro height.
        mDialog = new ProgressDialog(getActivity());
        mDialog.setMessage("加载中");
        mDialog.setCancelable(false);
        mDialog.setProgress(0);
        mDialog.show();

        TextView nameView = (TextView) v.findViewById(R.id.main_item_name);
        nameView.setText(currentProject.getName());

        TextView locationView = (TextView) v.findViewById(R.id.main_item_location);
        locationView.setText(currentProject.getLocation());

        TextView briefView = (TextView) v.findViewById(R.id.main_item_brief);
        briefView.setText(currentProject.getBrief());

        ImageButton backBtn = (ImageButton) v.findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        collectionView = (TextView) v.findViewById(R.id.main_item_collection);
        // Integer.parseInt throws NumberFormatException if the collections string is not a plain
        // integer.
        collections = Integer.parseInt(currentProject.getCollections());
        collectionView.setText("关注" + collections);

        TextView pageView = (TextView) v.findViewById(R.id.main_item_pageview);
        pageView.setText(currentProject.getHits() + "次浏览");

        Uri uri = Uri.parse(currentProject.getLogo());
        draweeView = (SimpleDraweeView) v.findViewById(R.id.main_item_image);
        draweeView.setAspectRatio(1.33f);
        // The header image is loaded through Fresco with a blur postprocessor instead of being set
        // directly.
        blurImage(draweeView, uri);

        btnStar = (ImageButton) v.findViewById(R.id.btn_star);
        btnStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStaredClick();
            }
        });

        viewPager = (ViewPager) v.findViewById(R.id.detail_viewpager);
        tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);

        tabs.setIndicatorColor(getResources().getColor(R.color.background));
        tabs.setIndicatorHeight(10);

        // Must run before the adapter is built, because it fills viewList.
        getViewPagerContent();

        mAdapter = new ProjectDetailAdapter(viewList);

        viewPager.setAdapter(mAdapter);

        viewPager.setCurrentItem(0);

        // PagerSlidingTabStrip reads the pager's adapter to build its tabs, so this call has to
        // follow setAdapter.
        tabs.setViewPager(viewPager);

        detailScroll = (ObservableScrollView) v.findViewById(R.id.detail_scroll);
        titleBar = (RelativeLayout) v.findViewById(R.id.detail_titlebar);
        detailScroll.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                // Fades the title bar in over the last quarter of the header's scroll range.
                // progress is scrollY divided by the image height minus the bar height. Alpha
                // stays 0 up to 0.75, then rises linearly to 255 at 1. Example: image 600 px, bar
                // 100 px, scrollY 425 gives 0.85 and alpha 0.1 × 4 × 255 = 102.
                float progress = (float) scrollY / (float) (draweeView.getHeight() - titleBar.getHeight());
                // The color is set again on each scroll event, and then only its alpha changes. A
                // zero denominator gives NaN at scrollY 0 (alpha 0) and Infinity above it (alpha
                // 255).
                titleBar.setBackgroundColor(getResources().getColor(R.color.background));
                if (progress > 1) {
                    titleBar.getBackground().setAlpha(255);
                } else if (progress > 0.75) {
                    titleBar.getBackground().setAlpha((int) ((progress - 0.75) * 4 * 255));
                } else {
                    titleBar.getBackground().setAlpha(0);
                }
            }

            @Override
            public void onDownMotionEvent() {

            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {

            }
        });

        btnShare = (ImageButton) v.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnShareClick();
            }
        });

        pledge = (LinearLayout) v.findViewById(R.id.pledge);
        prePledge = (LinearLayout) v.findViewById(R.id.pre_pledge);

        // 预认购 TextView
        detailTime = (TextView) v.findViewById(R.id.detail_time);
        prePledgeCount = (TextView) v.findViewById(R.id.pre_pledge_count);
        prePledgeSum = (TextView) v.findViewById(R.id.pre_pledge_sum);

        pledgeSum = (TextView) v.findViewById(R.id.pledge_sum);

        btnPrePledge = (Button) v.findViewById(R.id.btn_prepledge);
        btnPrePledge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), PledgeActivity.class);
                i.putExtra(Intents.PROJECT_SLUG, slug);
                i.putExtra(Intents.FLAG_PLEDGE, STATE_PREPLEDGE);
                // Goes through the certification check instead of starting PledgeActivity
                // directly.
                identify(i);
            }
        });
        // Comes after setOnClickListener because setting a listener makes a view clickable;
        // prePledge() makes it clickable again once the detail data has arrived.
        btnPrePledge.setClickable(false);

        pledgePledgeSum = (TextView) v.findViewById(R.id.pledge_pledge_sum);
        pledgeDone = (TextView) v.findViewById(R.id.pledge_done);
        pledgeProgress = (TextView) v.findViewById(R.id.pledge_progress);
        pledgeTimeLeft = (TextView) v.findViewById(R.id.pledge_time_left);
        btnPledge = (Button) v.findViewById(R.id.btn_pledge);
        btnPledge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), PledgeActivity.class);
                i.putExtra(Intents.PROJECT_SLUG, slug);
                i.putExtra(Intents.FLAG_PLEDGE, STATE_PLEDGE);
                identify(i);
            }
        });
        // Like the pre-pledge button, this stays unclickable until pledge() has filled in the
        // figures.
        btnPledge.setClickable(false);

        pledgeProgressBar = (RoundCornerProgressBar) v.findViewById(R.id.pledge_progressbar);




        // Picks the layout from the cached state: the pledge panel is the default, pre-pledge
        // swaps the panels, and closed disables the pledge button. getDetailSuccess later fills
        // data by the server's state, which may differ from this one.
        switch (currentProject.getState()) {
            case STATE_PLEDGE:
                break;
            case STATE_PREPLEDGE:
                pledge.setVisibility(View.GONE);
                prePledge.setVisibility(View.VISIBLE);
                break;
            case STATE_CLOSED:
                btnPledge.setBackgroundResource(R.drawable.btn_round_disable);
                btnPledge.setText("已结束");
                btnPledge.setClickable(false);
                break;
        }

        return v;
    }

    /**
     * Builds three candidate pages (the intro container and two text views), but the loop bound of
     * 1 passes only the intro container to the adapter, so the pager has one tab. The intro card
     * inflated here is filled and attached later by projectIntro.
     */
    private void getViewPagerContent() {

        introRight = new TextView(getActivity());
        introRisk = new TextView(getActivity());

        introRight.setText("TODO");
        introRisk.setText("TODO");

        introMain = (CardView) LayoutInflater.from(getActivity()).inflate(R.layout.project_detail_intro, null);

        introMainLayout = new LinearLayout(getActivity());
        introMainLayout.setOrientation(LinearLayout.VERTICAL);



        List<View> list = new ArrayList<>();

        list.add(introMainLayout);
        list.add(introRight);
        list.add(introRisk);

        viewList = new ArrayList<>();

        for (int i = 0; i < 1; i++) {
            Map map = new HashMap();
            map.put("view", list.get(i));
            map.put("title", titleArray[i]);
            viewList.add(map);
        }

    }

    /**
     * Builds a Fresco request whose postprocessor blurs the decoded bitmap in place, then attaches
     * it to imageView and reuses the view's old controller.
     */
    private void blurImage(SimpleDraweeView imageView, Uri uri) {

        Postprocessor blurPostprocessor = new BasePostprocessor() {
            @Override
            public String getName() {
                return "blurPostprocessor";
            }

            @Override
            public void process(Bitmap bitmap) {

                // Each processed bitmap gets its own RenderScript context, destroyed at the end.
                // The blur writes into a separate allocation, which is then copied back over the
                // bitmap Fresco passed in.
                RenderScript rs = RenderScript.create(getActivity());

                Allocation input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                Allocation out = Allocation.createTyped(rs, input.getType());


                // U8_4 is four unsigned bytes per pixel, matching ARGB_8888 bitmaps; a radius of
                // 20 is inside ScriptIntrinsicBlur's limit of 25.
                ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                blurScript.setRadius(20f);
                blurScript.setInput(input);
                blurScript.forEach(out);

                out.copyTo(bitmap);
                rs.destroy();


            }

            // These two overloads only call super, so BasePostprocessor's default path, which ends
            // in process(Bitmap), stays in effect.
            @Override
            public void process(Bitmap destBitmap, Bitmap sourceBitmap) {
                super.process(destBitmap, sourceBitmap);
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                return super.process(sourceBitmap, bitmapFactory);
            }
        };

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setPostprocessor(blurPostprocessor)
                .build();

        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.getController())
                .build();

        imageView.setController(controller);
    }

    /**
     * Shows an action sheet with two share targets and sends the project through the WeChat SDK as
     * a web page message; index 0 goes to a chat and index 1 to the timeline.
     */
    private void btnShareClick() {
        // actionSheet
        getActivity().setTheme(R.style.ActionSheetStyleiOS7);
        ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager()).setCancelableOnTouchOutside(true)
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("分享给朋友", "分享到朋友圈")
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        actionSheet.dismiss();
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        try {
                            WXWebpageObject webpageObject = new WXWebpageObject();
                            // The link is built from the project slug; the title and description
                            // come from the cached project.
                            webpageObject.webpageUrl = "http://www.app.example//project/" + currentProject.getSlug();
                            WXMediaMessage msg = new WXMediaMessage(webpageObject);
                            msg.title = currentProject.getName();
                            msg.description = currentProject.getBrief();


                            SendMessageToWX.Req send = new SendMessageToWX.Req();
                            // The current time in milliseconds serves as the request's transaction
                            // id.
                            send.transaction = String.valueOf(System.currentTimeMillis());
                            send.message = msg;
                            switch (index) {
                                // 发送到微信好友
                                case 0:
                                    send.scene = SendMessageToWX.Req.WXSceneSession;
                                    break;

                                // 发送到朋友圈
                                case 1:
                                    send.scene = SendMessageToWX.Req.WXSceneTimeline;
                                    break;
                            }

                            api.sendReq(send);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    /**
     * Sends an add or a remove depending on the current stared value. The local flag, icon, count
     * and the shared Project's collections string change only when the server replies success; a
     * success=false reply goes to staredFail instead. Example: a count of 12 and a successful add
     * show 13 and store "13".
     */
    private void onStaredClick() {
        if (stared) {
            RestClient.projectStarRemove(slug, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            btnStar.setImageResource(R.mipmap.ic_star);
                            MyToast.showToastShort(getActivity(), "取消关注成功");
                            stared = false;
                            collections--;
                            currentProject.setCollections("" + collections);
                            collectionView.setText("关注 " + collections);
                        } else {
                            staredFail(response.getJSONObject("error"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    // HTTP or network failures show a retry toast and leave all state as it was.
                    Toast.makeText(getActivity(), "取消关注失败,请重试",
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            RestClient.projectStarAdd(slug, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            btnStar.setImageResource(R.mipmap.ic_stared);
                            MyToast.showToastShort(getActivity(), "关注成功");
                            stared = true;
                            collections++;
                            currentProject.setCollections("" + collections);
                            collectionView.setText("关注 " + collections);
                        } else {
                            staredFail(response.getJSONObject("error"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    Toast.makeText(getActivity(), "关注失败,请重试",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Maps the server's error code to a toast text; unknown codes get a generic message, and a
     * missing code field is caught and only printed.
     */
    private void staredFail(JSONObject data) {
        try {
            String message;
            switch (data.getInt("code")) {
                case 1711:
                    message = "项目不存在";
                    break;
                case 1712:
                    message = "您还没有关注此项目";
                    break;
                case 1713:
                    message = "URL参数错误";
                    break;
                case 1714:
                    message = "您已经关注了这个项目";
                    break;
                default:
                    message = "返回了一个错误的参数";
            }
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both failure overloads end by dismissing the loading dialog; a success reply goes to
     * getDetailSuccess.
     */
    private void getDetail() {
        RestClient.projectDetail(slug, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                getDetailSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                mDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The cast selects the JSONObject overload over the JSONArray one, which a bare
                // null would leave ambiguous.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Copies the limits and unit money into the shared Project, sets the star and purchased-button
     * states, fills the pre-pledge or pledge figures by the server's state, then renders the
     * intro. Any exception here, such as a missing key, dismisses the dialog. On the success path
     * the dialog stays open until the intro height arrives. pledge and prePledge catch their own
     * exceptions, so projectIntro still runs.
     */
    private void getDetailSuccess(JSONObject response) {
        try {
            if (response.getBoolean("success")) {
                JSONObject detail = response.getJSONObject("data");
                currentProject.setRecruitNumber(detail.getInt("recruitNumber"));
                currentProject.setRecruitUnitMoney(detail.getString("recruitUnitMoney"));
                currentProject.setPledgeLimit(detail.getInt("pledgeLimit"));
                currentProject.setPrePledgeLimit(detail.getInt("prePledgeLimit"));

                stared = detail.getBoolean("isCollected");
                if (stared) {
                    btnStar.setImageResource(R.mipmap.ic_stared);
                }

                if (detail.getBoolean("isPledged")) {
                    btnPledge.setBackgroundResource(R.drawable.btn_round_disable);
                    // A disabled button fires no clicks, even after pledge() later sets it
                    // clickable.
                    btnPledge.setEnabled(false);
                    btnPledge.setText("已认购");
                }
                if (detail.getBoolean("isPrePledged")) {
                    btnPrePledge.setBackgroundResource(R.drawable.btn_round_disable);
                    btnPrePledge.setEnabled(false);
                    btnPrePledge.setText("已预购");
                }
                // Closed projects also show the pledge figures; any other state value fills
                // neither panel.
                switch (detail.getInt("state")) {
                    case STATE_PREPLEDGE:
                        prePledge(detail);
                        break;
                    case STATE_PLEDGE:
                    case STATE_CLOSED:
                        pledge(detail);
                        break;
                }
                projectIntro(detail.getString("intro"),
                        detail.getJSONArray("videos"));
            } else {
                mDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mDialog.dismiss();
        }
    }


    /**
     * Amounts arrive as decimal strings and are truncated to int. done is the pledged sum plus the
     * money already completed, and progress rounds done over recruitMoney to a whole percent.
     * Example: 12,345 done of 50,000 gives 24.69 + 0.5 = 25.19, shown as 25%. A recruitMoney of 0
     * makes the quotient Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
     */
    private void pledge(JSONObject detail) {
        try {
            btnPledge.setClickable(true);
            int pledgeSum = (int) Float.parseFloat(detail.getString("pledgeSum"));
            int recruitCompleteMoney = (int) Float.parseFloat(detail.getString("recruitCompleteMoney"));
            int done = pledgeSum + recruitCompleteMoney;
            dataPledgeDone = done;
            int recruitMoney = (int) Float.parseFloat(detail.getString("recruitMoney"));
            dataPledgeSum = recruitMoney;
            int progress = (int) ((double) done / recruitMoney * 100 + 0.5);
            dataPledgeProgress = progress;
            String time = TimeFormat.format(detail.getString("recruitEndTime"));
            // "%,d" groups thousands with the default locale's separator, e.g. 1234567 shown as
            // 1,234,567.
            pledgeDone.setText(String.format("%,d", done));
            pledgePledgeSum.setText(String.format("%,d", recruitMoney));
            pledgeTimeLeft.setText(time);
            pledgeProgressBar.setProgress(progress);
            pledgeProgress.setText(progress + "%");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the pre-pledge panel and starts the countdown to the parsed recruitStartTime; if an
     * earlier step throws, the exception is printed and no thread starts.
     */
    private void prePledge(JSONObject detail) {
        try {
            btnPrePledge.setClickable(true);
            dataPrePledgeSum = (int) Float.parseFloat(detail.getString("prePledgeSum"));
            dataPrePledgeCount = detail.getInt("prePledgeCount");
            pledgeSum.setText(String.format("%,d", (int) Float.parseFloat(detail.getString("recruitMoney"))));
            prePledgeSum.setText(String.format("%,d", dataPrePledgeSum));
            prePledgeCount.setText(dataPrePledgeCount + "");

            String end = detail.getString("recruitStartTime");
            endTime = TimeFormat.stringToDate(end);
            // Each call starts a new thread, which reads endTime as soon as it runs.
            new Thread(countdown).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 项目简介
    private void projectIntro(String intro, JSONArray jsonArray) {



        // With at least one video, only the first is used: its cover goes into an inflated layout,
        // and its height counts as 216 dp scaled by the truncated density.
        if (jsonArray.length() > 0) {

            videoImgHeight = 216 * dpi;

            try {
                // 加载图片布局
                RelativeLayout video = (RelativeLayout) LayoutInflater.from(getActivity())
                        .inflate(R.layout.project_detail_video_img, null);

                // 绑定图片 ID
                SimpleDraweeView img = (SimpleDraweeView) video.findViewById(R.id.img);

                // A tap on the cover opens VideoActivity with this entry's url under the "url"
                // extra.
                JSONObject json = jsonArray.getJSONObject(0);
                img.setImageURI(Uri.parse(json.getString("coverImage")));
                final String url = json.getString("url");

                video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), VideoActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                });

                introMainLayout.addView(video);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // With no video the cover height is 0, so the measured height counts only the web
            // content.
            videoImgHeight = 0;
        }

        // The WebView goes into the inflated card, and the card goes below any video in the intro
        // page's vertical layout.
        webView = new WebView(getActivity());

        introMain.addView(webView);

        introMainLayout.addView(introMain);

        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setHorizontalScrollbarOverlay(false);

        // Returning true for ACTION_MOVE consumes drags before the WebView handles them, so the
        // WebView never scrolls itself; WHAT_UPDATE instead gives it room for its full content.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        // The name "HTMLOUT" must match the object the page script calls in onPageFinished.
        webView.addJavascriptInterface(new JavascriptInterface(), "HTMLOUT");

        // The CSS prefix shrinks images to the view width and keeps their aspect ratio; the intro
        // is loaded as HTML with no base URL.
        String data = "<style>img{display: inline;height: auto;max-width: 100%;}</style>" + intro;
        webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Once loading finishes, the body's offsetHeight in CSS pixels is passed back to
                // getContentHeight.
                webView.loadUrl("javascript:window.HTMLOUT.getContentHeight" + "(document.body.offsetHeight)");
            }
        });
    }

    /**
     * Bridge object exposed to page script. The WebView calls its annotated method off the main
     * thread, so it only stores the height and posts WHAT_UPDATE.
     */
    class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void getContentHeight(String value) {
            if (value != null) {
                int contentHeight = Integer.parseInt(value);
                DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                // The CSS height plus 40 is scaled by the exact density, and the video height is
                // added. Example: an offsetHeight of 800 at density 2.625 with a video gives 840 ×
                // 2.625 = 2205, plus 216 × 2 = 432, so 2637 px.
                webviewContentHeight = videoImgHeight + (int) ((contentHeight + 40) * metrics.density);
                Log.d("CountHeight", "ContentHeight" + value);
                handler.sendEmptyMessage(WHAT_UPDATE);
            }
        }
    }

    /**
     * Starts the given intent only for certified investors. A cached true flag skips the network.
     * Otherwise investorInfo is queried: authorizeAutoTransfer true caches the flag and starts the
     * intent, while false or error code 1506 opens the certification prompt. Other errors show a
     * toast. Nothing here ever resets the flag.
     */
    private void identify(Intent intent) {
        boolean isCertificated = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getBoolean(
                "user.isCertificated", false);
        if (isCertificated) {
            startActivityForResult(intent, CODE_REQUEST);
        } else {
            // Reuses the loading dialog, with a new message, during the check.
            mDialog.setMessage("检查认证状态");
            mDialog.show();
            RestClient.investorInfo(null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mDialog.dismiss();
                    try {
                        if (response.getBoolean("success")) {
                            if (response.getJSONObject("data").getBoolean("authorizeAutoTransfer")) {
                                SharedPreferences prefs = PreferenceManager
                                        .getDefaultSharedPreferences(getActivity());
                                prefs.edit()
                                        .putBoolean(
                                                "user.isCertificated",
                                                true).commit();
                                startActivityForResult(intent, CODE_REQUEST);
                            } else {
                                notIdentify();
                            }
                        } else {
                            int code = response.getJSONObject("error").getInt("code");
                            if (code == 1506) {
                                notIdentify();
                            } else {
                                MyToast.showToastShort(getActivity(), "未知错误");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors are also reported through MobclickAgent.
                        MobclickAgent.reportError(getActivity(), e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    mDialog.dismiss();
                    Toast.makeText(getActivity(), "网络连接失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The JSON failure overload forwards to the string one, so both show the
                    // network toast.
                    onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                }

            });
        }
    }

    /**
     * Asks whether to go to certification: the left button only closes the dialog, and the right
     * one closes it and opens ApproveActivity.
     */
    private void notIdentify() {
        final NormalDialog dialog = new NormalDialog(getActivity());
        dialog.isTitleShow(false)
                .content("您还没有完成投资人认证,是否前往认证界面?")
                .contentGravity(Gravity.CENTER)
                .btnText("取消", "前往认证")
                .btnTextColor(getResources().getColor(R.color.black_666),
                        getResources().getColor(R.color.background)).show();
        dialog.setOnBtnClickL(new OnBtnClickL() {
                                  @Override
                                  public void onBtnClick() {
                                      dialog.dismiss();
                                  }
                              },
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        startActivity(new Intent(getActivity(),
                                ApproveActivity.class));
                    }
                });

    }

    /**
     * Dispatches on resultCode alone; a missing "money" extra counts as 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case CODE_PLEDGE_RESULT:
                Toast.makeText(getActivity(), "认购成功", Toast.LENGTH_SHORT).show();
                updatePledgeResult(data.getIntExtra("money", 0));
                break;
            case CODE_PREPLEDGE_RESULT:
                Toast.makeText(getActivity(), "预购成功", Toast.LENGTH_SHORT).show();
                updatePrePledgeResult(data.getIntExtra("money", 0));
                break;
        }
    }

    /**
     * Adds the new amount to the last known total, recomputes progress like pledge() but with
     * float division, and marks the button as pledged. Example: 24,000 done of 50,000 plus 1,000
     * gives 25,000 and 50 + 0.5 = 50.5, shown as 50%.
     */
    private void updatePledgeResult(int money) {
        int updateMoney = dataPledgeDone + money;
        int updateProgress = (int) ((float) updateMoney / dataPledgeSum * 100 + 0.5);
        pledgeDone.setText(String.format("%,d", updateMoney));
        pledgeProgressBar.setProgress(updateProgress);
        pledgeProgress.setText(updateProgress + "%");
        btnPledge.setBackgroundResource(R.drawable.btn_round_disable);
        btnPledge.setEnabled(false);
        btnPledge.setText("已认购");
        dataPledgeDone = updateMoney;
    }

    /**
     * Adds the amount to the pre-pledge sum and one to the count, then marks the button as
     * pre-pledged.
     */
    private void updatePrePledgeResult(int money) {
        int updateMoney = dataPrePledgeSum + money;
        int updateCount = dataPrePledgeCount + 1;
        prePledgeSum.setText(String.format("%,d", updateMoney));
        prePledgeCount.setText(updateCount + "");
        btnPrePledge.setBackgroundResource(R.drawable.btn_round_disable);
        btnPrePledge.setEnabled(false);
        btnPrePledge.setText("已预购");
        dataPrePledgeSum = updateMoney;
        dataPrePledgeCount = updateCount;
    }

    @Override
    public void onDestroy() {
        // Clearing the flag ends the countdown within about a second and stops WHAT_END from
        // restarting the activity after the fragment is gone.
        threadIsRun = false;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The start and stop calls use the same page name, paired across onResume and onPause.
        YouMeng.dataCountStart("ProjectDetail");
    }

    @Override
    public void onPause() {
        super.onPause();
        YouMeng.dataCountStop("ProjectDetail");
    }

    /**
     * Created with the looper of the thread that constructs the fragment; messages from the
     * countdown thread and the JavaScript bridge reach the views only through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case WHAT_RUN:
                    detailTime.setText("开放融资倒计时:" + strTime);
                    break;
                case WHAT_END:
                    // Only when the countdown ran out while the fragment is still alive: marks the
                    // project as in pledge state in the shared list and relaunches the activity
                    // with its own intent, so onCreateView picks the pledge layout.
                    if (threadIsRun) {
                        ProjectList.getInstance().getProject(slug).setState(STATE_PLEDGE);
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                    }
                    break;
                case WHAT_UPDATE:
                    // Gives the pager the full intro height so all of the content lays out inside
                    // the outer scroll view, then closes the loading dialog opened in
                    // onCreateView.
                    ViewGroup.LayoutParams params = viewPager.getLayoutParams();
                    params.height = webviewContentHeight;
                    viewPager.setLayoutParams(params);
                    mDialog.dismiss();
                    break;
            }
        }
    };

}
