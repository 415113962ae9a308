/*
 * Chooses the first screen at launch from saved preferences, after configuring the analytics key,
 * channel and manual page tracking. checkToken sends a first run to GuideActivity and a user
 * without a saved token to LaunchActivity. Otherwise it restores the token into RestClient and the
 * profile into the User singleton before opening ProjectListActivity. In each case the splash
 * finishes, so it does not stay in the back stack.
 */
package com.dalrilix.pretz.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.dalrilix.pretz.Utils.ChannelUtil;
import com.dalrilix.pretz.Utils.YouMeng;
import com.dalrilix.pretz.models.User;
import com.dalrilix.pretz.services.RestClient;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

public class SplashActivity extends AppCompatActivity {

    private User mUser;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置统计AppKey和渠道
        AnalyticsConfig.setAppkey(this, "YOUR_UMENG_APPKEY");
        AnalyticsConfig.setChannel(ChannelUtil.getChannel(this,"other"));
        // 关闭Activity页面时长的自动统计
        MobclickAgent.openActivityDurationTrack(false);

        MobclickAgent.updateOnlineConfig(this);
        mUser = User.getInstance();
        checkToken();
    }
    @Override
    protected void onResume() {
        super.onResume();
        checkToken();
        YouMeng.dataTimeStart(this);
    }
    private void checkToken(){
        // 根据是否首次启动和已保存的token决定跳转页面
        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);
        String token = prfs.getString("user.token", null);
        // isFirst defaults to true, so a device that never stored the flag is treated as a first
        // run.
        boolean isFirst = prfs.getBoolean("isFirst", true);
        if(isFirst){
            startActivity(new Intent(this, GuideActivity.class));
        }
        else {
            if (token == null ) {
                startActivity(new Intent(this, LaunchActivity.class));
            } else {
                RestClient.setToken(token);
                // Missing profile fields become empty strings rather than null.
                mUser.setMobile(prfs.getString("user.mobile",""));
                mUser.setNickname(prfs.getString("user.nickname",""));
                mUser.setAvatar(prfs.getString("user.avatar",""));
                startActivity(new Intent(this, ProjectListActivity.class));
            }
        }
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        YouMeng.dataTimeStop(this);
    }
}
