/*
 * Hosts SettingFragment as this screen's single fragment and initializes Fresco in init, after the
 * base setup, so the fragment's images can load.
 */
package com.dalrilix.pretz.activities;

import android.support.v4.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.dalrilix.pretz.base.SingleFragmentActivity;
import com.dalrilix.pretz.fragments.SettingFragment;

public class SettingActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
         return new SettingFragment();
    }
    @Override
    protected void init() {
        super.init();
        Fresco.initialize(this);
    }
}
