/*
 * Shows the shared User's avatar, nickname and mobile, and links to profile editing, the two
 * project lists, the about screen and a manual update check. The views are first filled from
 * whatever User already holds. fetchUserInfo then asks the server and repaints when the answer
 * succeeds, also storing qiniuToken. Coming back from the edit screen with result 1 repaints from
 * User again, so the edit screen has to write its changes into the same instance.
 */
package com.dalrilix.pretz.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrilix.pretz.Intents;
import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.UpdateVersion;
import com.dalrilix.pretz.Utils.YouMeng;
import com.dalrilix.pretz.activities.AboutusActivity;
import com.dalrilix.pretz.activities.EditInfoActivity;
import com.dalrilix.pretz.activities.UserProjectList;
import com.dalrilix.pretz.models.User;
import com.dalrilix.pretz.services.RestClient;
import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Settings: the user, and the way to editing the profile, the user's projects, about and update.
 */
public class SettingFragment extends Fragment {

    /**
     * onActivityResult acts only when this request code arrives together with RESULT_AVATAR; any
     * other result, RESULT_OK (-1) included, is ignored.
     */
    private static final int REQUEST_CODE_EDIT = 1;
    // EditInfoFragment answers 1 when the avatar changed
    private static final int RESULT_AVATAR = 1;

    private SimpleDraweeView mAvatarView;
    private TextView mUsernameView;
    private TextView mMobileView;

    /**
     * This is the process-wide User instance, the same one that the launch and login flow fill
     * from preferences.
     */
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = User.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        mAvatarView = (SimpleDraweeView) v.findViewById(R.id.user_avatar);
        mUsernameView = (TextView) v.findViewById(R.id.user_name);
        mMobileView = (TextView) v.findViewById(R.id.user_mobile);

        v.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        v.findViewById(R.id.btn_edit_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), EditInfoActivity.class), REQUEST_CODE_EDIT);
            }
        });
        v.findViewById(R.id.btn_star_projects).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flag 1 goes with the star button and flag 2 with the pre-pledge button, both
                // carried under Intents.PROJECT_FLAG.
                openUserProjects(1);
            }
        });
        v.findViewById(R.id.btn_prepledge_projects).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserProjects(2);
            }
        });
        v.findViewById(R.id.btn_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutusActivity.class));
            }
        });
        v.findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This passes false where the home screen passes true for its silent check.
                UpdateVersion.checkVersion(getActivity(), false);
            }
        });

        // Cached values are shown first, so the screen is filled even when the server request
        // fails or is slow.
        displayData();
        fetchUserInfo();
        return v;
    }

    private void openUserProjects(int flag) {
        Intent i = new Intent(getActivity(), UserProjectList.class);
        i.putExtra(Intents.PROJECT_FLAG, flag);
        startActivity(i);
    }

    private void displayData() {
        // An empty avatar, which is User's initial value, skips setImageURI and leaves the view as
        // the layout defines it.
        if (!"".equals(user.getAvatar())) {
            mAvatarView.setImageURI(Uri.parse(user.getAvatar()));
        }
        mUsernameView.setText(user.getNickname());
        mMobileView.setText(user.getMobile());
    }

    /**
     * Refreshes the user, and the upload token that EditInfoFragment uploads the avatar with.
     */
    private void fetchUserInfo() {
        // Only onSuccess is overridden, so a failed request leaves the cached values on screen and
        // qiniuToken unchanged.
        RestClient.getUserInfo(null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        JSONObject data = response.getJSONObject("data");
                        user.setNickname(data.getString("nickname"));
                        user.setAvatar(data.getString("avatar"));
                        user.setMobile(data.getString("mobile"));
                        user.setQiniuToken(data.getString("qiniuToken"));
                        // Repainting happens only after all four fields are read. A missing key
                        // throws before any repaint and is reported instead.
                        displayData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MobclickAgent.reportError(getActivity(), e);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A repaint reads User again rather than the returned intent, which may be null.
        if (requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_AVATAR) {
            displayData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts the page under the name "Setting" while it is resumed.
        YouMeng.dataCountStart("Setting");
    }

    @Override
    public void onPause() {
        super.onPause();
        YouMeng.dataCountStop("Setting");
    }
}
