/*
 * Shows the projects held by the ProjectList singleton in a pull-to-refresh list and reloads them
 * from the server. The adapter is built over the list that getProjects returns, and refreshes
 * change that list in place. fetchList empties it and requests a new page, and ProjectsResponse
 * parses the reply and appends Project objects. Every response path ends the refresh spinner.
 * Tapping a row opens the project's detail screen by slug, and the action bar button opens
 * settings.
 */
package com.dalrilix.pretz.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dalrilix.pretz.Intents;
import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.YouMeng;
import com.dalrilix.pretz.activities.ProjectDetailActivity;
import com.dalrilix.pretz.activities.SettingActivity;
import com.dalrilix.pretz.models.Project;
import com.dalrilix.pretz.models.ProjectList;
import com.dalrilix.pretz.services.RestClient;
import com.dalrilix.pretz.views.adapters.ProjectAdapter;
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

public class ProjectListFragment extends Fragment {
    private ArrayList<Project> mProjects;
    private ArrayAdapter<Project> mAdapter;
    private ListView mProjectsView;
    private PtrClassicFrameLayout mPtrFrame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProjects = ProjectList.getInstance().getProjects();

        // The adapter wraps mProjects directly, so a change to the list appears only after
        // notifyDataSetChanged.
        mAdapter = new ProjectAdapter(getActivity(), R.layout.project_item, mProjects);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_project_list, container, false);

        /*
         * ActionBar setting
         */
        ImageButton settingButton = (ImageButton) v.findViewById(R.id.actionbar_setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SettingActivity.class);
                startActivity(i);
            }
        });

        mProjectsView = (ListView) v.findViewById(R.id.main_list_view);
        mProjectsView.setAdapter(mAdapter);
        mProjectsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mProjects, which is the same list the adapter shows, so the
                // clicked row and the chosen project match.
                Project p = mProjects.get(position);
                Intent i = new Intent(getActivity(), ProjectDetailActivity.class);
                i.putExtra(Intents.PROJECT_SLUG, p.getSlug());
                startActivity(i);
            }
        });

        /**
         * 下拉刷新
         */
        mPtrFrame = (PtrClassicFrameLayout) v.findViewById(R.id.ptr_frame);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                fetchList();
            }
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Lets the pull gesture start only when the list content cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // Posted with a 100 ms delay rather than called directly, so it runs after onCreateView
        // has returned the view. Each time the view is created it starts a refresh, which calls
        // fetchList.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);

        return v;
    }

    private void fetchList() {
        // The list is cleared before the request is sent, so the list stays empty until a
        // successful reply arrives, and stays empty if the request fails.
        mProjects.clear();
        mAdapter.notifyDataSetChanged();
        RestClient.projectList(null, new ProjectsResponse());
    }

    private class ProjectsResponse extends JsonHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                boolean success = response.getBoolean("success");
                // When success is false nothing is added and the list stays empty. If a field is
                // missing mid-array, the projects parsed before it are kept and the rest are
                // skipped.
                if (success) {
                    JSONArray jsonArray = response.getJSONArray("data");
                    int len = jsonArray.length();
                    for (int i = 0; i<len; i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        Project p = new Project(json.getInt("slug"));
                        p.setName(json.getString("name"));
                        p.setBrief(json.getString("brief"));
                        p.setLocation(json.getString("location"));
                        p.setLogo(json.getString("logo"));
                        p.setCollections(json.getString("collections"));
                        p.setHits(json.getString("hits"));
                        p.setState(json.getInt("state"));
                        p.setRecruitMoney(json.getString("recruitMoney"));
                        // Only summary fields are filled here. Other getters on Project, such as
                        // those read by PrePledgeFragment, are not set by this parser.
                        mProjects.add(p);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                MobclickAgent.reportError(getActivity(), e);
            }
            // Runs after parsing whether it succeeded or threw, so the view always reflects what
            // was added.
            mAdapter.notifyDataSetChanged();

            // 关闭刷新
            if (mPtrFrame != null) {
                mPtrFrame.refreshComplete();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            mPtrFrame.refreshComplete();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Maps text-bodied failures to the JSON overload so that both kinds of failure end the
            // refresh the same way.
            onFailure(statusCode, headers, throwable, (JSONObject) null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the "ProjectList" page count; onPause stops it under the same name.
        YouMeng.dataCountStart("ProjectList");
    }

    @Override
    public void onPause() {
        super.onPause();
        YouMeng.dataCountStop("ProjectList");
    }

}
