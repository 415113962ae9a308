/*
 * Shows the project list in a RecyclerView inside a pull-to-refresh frame and loads it from the
 * server each time a refresh begins. The list comes from ProjectList's singleton and the same
 * reference goes to the adapter, so ProjectsResponse refills that list in place and then notifies
 * the adapter. A refresh is started automatically shortly after the view is built, so the first
 * screen loads without a pull. Tapping a row opens the project detail by slug, the action-bar
 * button opens settings, and creation also runs a silent update check.
 */
package com.dalrilix.pretz.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dalrilix.pretz.Intents;
import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.UpdateVersion;
import com.dalrilix.pretz.Utils.YouMeng;
import com.dalrilix.pretz.activities.ProjectDetailActivity;
import com.dalrilix.pretz.activities.SettingActivity;
import com.dalrilix.pretz.models.Project;
import com.dalrilix.pretz.models.ProjectList;
import com.dalrilix.pretz.services.RestClient;
import com.dalrilix.pretz.views.adapters.ProjectViewPagerAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home screen: the project list, one row layout per project state.
 */
public class ProjectViewPager extends Fragment {
    /**
     * This list is filled in place and never reassigned, because the adapter was given this same
     * reference.
     */
    private ArrayList<Project> mProjects;
    private ProjectViewPagerAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private PtrClassicFrameLayout mPtrFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProjects = ProjectList.getInstance().getProjects();
        // 首页静默检查更新
        UpdateVersion.checkVersion(getActivity(), true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_project_view_pager, container, false);

        ImageButton settingButton = (ImageButton) v.findViewById(R.id.actionbar_setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The row callback passes the project's int slug, which goes into the intent under
        // Intents.PROJECT_SLUG for the detail screen.
        mAdapter = new ProjectViewPagerAdapter(getActivity(), mRecyclerView, mProjects,
                new ProjectViewPagerAdapter.CallBack() {
                    @Override
                    public void detailActivity(int slug) {
                        Intent i = new Intent(getActivity(), ProjectDetailActivity.class);
                        i.putExtra(Intents.PROJECT_SLUG, slug);
                        startActivity(i);
                    }
                });
        mRecyclerView.setAdapter(mAdapter);

        /**
         * 下拉刷新
         */
        mPtrFrame = (PtrClassicFrameLayout) v.findViewById(R.id.ptr_frame);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The request is sent with no parameters. The outcome comes back to
                // ProjectsResponse, and each of its paths ends the refresh.
                RestClient.projectList(null, new ProjectsResponse());
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull may start only when the list cannot scroll any further up, so a downward
                // drag in the middle of the list still scrolls.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // Posting autoRefresh means it runs after onCreateView has returned the view, not while
        // the view is still being built.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);

        return v;
    }

    private class ProjectsResponse extends JsonHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                // When "success" is false, the old rows stay as they are and only the spinner is
                // stopped.
                if (response.getBoolean("success")) {
                    JSONArray jsonArray = response.getJSONArray("data");
                    // The old rows are replaced only once the new ones are here, so the
                    // RecyclerView never lays out a list it was not told about.
                    mProjects.clear();
                    // A missing or mistyped key makes the JSON getters throw. The list then keeps
                    // the rows parsed so far, the error is reported, and the adapter is still
                    // notified below.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        // slug and state are read as ints and every other field as a string; the
                        // pledgeSum and prePledgeSum keys feed setPledgMoney and
                        // setPrePledgeMoney.
                        Project p = new Project(json.getInt("slug"));
                        p.setName(json.getString("name"));
                        p.setBrief(json.getString("brief"));
                        p.setLocation(json.getString("location"));
                        p.setLogo(json.getString("logo"));
                        p.setCollections(json.getString("collections"));
                        p.setHits(json.getString("hits"));
                        p.setState(json.getInt("state"));
                        p.setRecruitMoney(json.getString("recruitMoney"));
                        p.setRecruitCompleteMoney(json.getString("recruitCompleteMoney"));
                        p.setPledgMoney(json.getString("pledgeSum"));
                        p.setPrePledgeMoney(json.getString("prePledgeSum"));
                        p.setRecruitStartTime(json.getString("recruitStartTime"));
                        mProjects.add(p);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                MobclickAgent.reportError(getActivity(), e);
            }
            // This runs after the success path and after a caught exception alike, so the spinner
            // stops either way.
            mAdapter.notifyDataSetChanged();
            mPtrFrame.refreshComplete();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            mPtrFrame.refreshComplete();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // The JSON error body goes to the string overload so both kinds of failure stop the
            // spinner the same way. A missing body becomes the text "null".
            onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts the page under the name "ProjectViewPager" while it is resumed.
        YouMeng.dataCountStart("ProjectViewPager");
    }

    @Override
    public void onPause() {
        super.onPause();
        YouMeng.dataCountStop("ProjectViewPager");
    }
}
