/*
 * Hosts UserProjectListFragment as the screen's single fragment and initializes Fresco in init,
 * after the base setup, so its images can be loaded.
 */
package com.dalrilix.pretz.activities;

import android.support.v4.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.dalrilix.pretz.base.SingleFragmentActivity;
import com.dalrilix.pretz.fragments.UserProjectListFragment;

public class UserProjectList extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new UserProjectListFragment();
    }
    @Override
    protected void init() {
        super.init();
        Fresco.initialize(this);
    }
}
