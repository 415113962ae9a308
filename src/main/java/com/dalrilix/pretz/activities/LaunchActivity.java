/*
 * Offers login and signup, each started for a result. When either returns RESULT_OK, it fills the
 * shared User from the default preferences, opens the project list and finishes itself. Any other
 * result leaves this screen showing. Analytics timing runs from onResume to onPause.
 */
package com.dalrilix.pretz.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.YouMeng;
import com.dalrilix.pretz.models.User;

/**
 * Shown when nobody is logged in: login or sign up, then on to the project list.
 */
public class LaunchActivity extends AppCompatActivity {

    /**
     * The two request codes keep the launches apart, but onActivityResult does not read
     * requestCode, so a successful login and a successful signup are handled the same way.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_SIGNUP = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LaunchActivity.this, LoginActivity.class), REQUEST_LOGIN);
            }
        });
        findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LaunchActivity.this, SignupActivity.class), REQUEST_SIGNUP);
            }
        });
    }

    /**
     * Login and signup store the login in the preferences and hand the token to RestClient; the
     * user is restored from there as SplashActivity does.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);
            User user = User.getInstance();
            // The "" defaults match User's initial field values, so a missing key leaves an empty
            // string rather than null.
            user.setMobile(prfs.getString("user.mobile", ""));
            user.setNickname(prfs.getString("user.nickname", ""));
            user.setAvatar(prfs.getString("user.avatar", ""));
            startActivity(new Intent(this, ProjectListActivity.class));
            // Finishing takes this screen off the back stack, so leaving the project list does not
            // return here; the tests check isFinishing after an OK result.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        YouMeng.dataTimeStart(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        YouMeng.dataTimeStop(this);
    }
}
