package com.dalrilix.pretz.activities;

import android.support.v4.app.Fragment;

import com.dalrilix.pretz.base.SingleFragmentActivity;
import com.dalrilix.pretz.fragments.ChangePasswordFragment;

public class ChangePasswordActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new ChangePasswordFragment();
    }
    @Override
    protected void init() {
        super.init();
    }
}
