/*
 * Shows the signed-in user's projects of one kind, chosen by an integer flag in the hosting
 * activity's intent. Flag 1 reads the collection_projects array and flag 2 the pre_pledge_projects
 * array, both from the data object of one user/project/info/all response. onCreate builds the
 * list, the adapter and the progress dialog, and onCreateView wires the views and calls getData.
 * The response handler dismisses the dialog and passes the chosen array to getDataSuccess, which
 * refills the shared list. A tapped row opens the detail screen only when the shared ProjectList
 * already holds that slug.
 */
package com.dalrilix.pretz.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrilix.pretz.Intents;
import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.MyToast;
import com.dalrilix.pretz.Utils.YouMeng;
import com.dalrilix.pretz.activities.ProjectDetailActivity;
import com.dalrilix.pretz.models.Project;
import com.dalrilix.pretz.models.ProjectList;
import com.dalrilix.pretz.services.RestClient;
import com.dalrilix.pretz.views.adapters.UserProjectAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProjectListFragment extends Fragment{

    private TextView title;
    private ListView listView;
    private List<Project> dataList;
    private UserProjectAdapter adapter;
    private ProgressDialog mDialog;
    private ImageButton btnBack;

    /**
     * Set once in onCreate, with 0 when the extra is absent. Only 1 and 2 have a title and a
     * response array, so any other value keeps the layout's own title and leaves the list empty.
     */
    private int projectFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        projectFlag = getActivity().getIntent().getIntExtra(
                Intents.PROJECT_FLAG, 0);

        // The same dataList is handed to the adapter. getDataSuccess later clears and refills it
        // in place and then calls notifyDataSetChanged.
        dataList = new ArrayList<>();
        adapter = new UserProjectAdapter(getActivity(), dataList);
        mDialog = new ProgressDialog(getActivity());
        mDialog.setMessage("加载中");
        // The dialog can't be cancelled, so it stays up until one of the response callbacks
        // dismisses it.
        mDialog.setCancelable(false);
        mDialog.setProgress(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_project_list, container, false);

        btnBack = (ImageButton) v.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        title = (TextView) v.findViewById(R.id.title);
        switch (projectFlag){
            case 1:
                title.setText("关注的项目");
                break;
            case 2:
                title.setText("预约的项目");
                break;

        }

        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Project p = (Project) parent.getAdapter().getItem(position);
                // The rows built from the response carry only display fields and a slug. The
                // detail screen opens only if ProjectList has a project with that slug; otherwise
                // a toast is shown.
                if (ProjectList.getInstance().getProject(p.getSlug()) == null){
                    MyToast.showToastShort(getActivity(), "该项目不存在或已下架");
                }else{
                    Intent i = new Intent(getActivity(), ProjectDetailActivity.class);
                    i.putExtra(Intents.PROJECT_SLUG, p.getSlug());
                    startActivity(i);
                }
            }
        });

        // This runs on every view creation, so the list is fetched again whenever the view is
        // rebuilt.
        getData();

        return v;
    }

    private void getData(){
        mDialog.show();
        RestClient.userProjectInfo(null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                mDialog.dismiss();
                try {
                    // A false success field shows a toast and leaves the current list unchanged. A
                    // missing success or data key throws and is handled by the catch below.
                    if (response.getBoolean("success")) {
                        JSONObject json = response.getJSONObject("data");
                        switch (projectFlag){
                            case 1:
                                getDataSuccess(json.getJSONArray("collection_projects"));
                                break;
                            case 2:
                                getDataSuccess(json.getJSONArray("pre_pledge_projects"));
                                break;
                        }
                    }else{
                        MyToast.showToastShort(getActivity(), "获取数据错误");
                    }
                } catch (Exception e) {
                    // Parse errors are printed and reported to analytics, and no toast is shown.
                    e.printStackTrace();
                    MobclickAgent.reportError(getActivity(), e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mDialog.dismiss();
                MyToast.showToastShort(getActivity(), "网络连接失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // JSON error bodies go to the string overload, so both failure paths dismiss the
                // dialog and show the same toast. A null body becomes the text "null".
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    private void getDataSuccess(JSONArray json){
        // The list is cleared before parsing. If one entry fails, the list keeps the entries
        // parsed before it, and the adapter is still notified below.
        dataList.clear();
        try {
            for (int i = 0, n = json.length(); i < n; i++) {
                JSONObject object = json.getJSONObject(i);
                // The slug arrives as a JSON string. A non-numeric value throws
                // NumberFormatException, which stops the loop at that entry.
                Project project = new Project(Integer.parseInt(object.getString("slug")));
                project.setState(object.getInt("state"));
                project.setName(object.getString("name"));
                // The parts are joined with a comma, so province "A" and city "B" give "A,B".
                project.setLocation(object.getString("location_province") + "," +
                        object.getString("location_city"));
                project.setLogo(object.getString("logo"));

                dataList.add(project);
            }

        } catch (Exception e) {
            e.printStackTrace();
            MobclickAgent.reportError(getActivity(), e);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        YouMeng.dataCountStart("UserProjectList");
    }

    @Override
    public void onPause() {
        super.onPause();
        YouMeng.dataCountStop("UserProjectList");
    }
}
