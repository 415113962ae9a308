package com.dalrilix.pretz.activities;

import android.support.v4.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.dalrilix.pretz.base.SingleFragmentActivity;
import com.dalrilix.pretz.fragments.EditInfoFragment;

public class EditInfoActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new EditInfoFragment();
    }
    @Override
    protected void init() {
        super.init();
        Fresco.initialize(this);
    }
}
