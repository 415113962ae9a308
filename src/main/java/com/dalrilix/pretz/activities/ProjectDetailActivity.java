/*
 * Shows a project's detail page, building the detail fragment from the project slug in the intent;
 * init starts Fresco for the fragment's images.
 */
package com.dalrilix.pretz.activities;

import android.support.v4.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.dalrilix.pretz.Intents;
import com.dalrilix.pretz.base.SingleFragmentActivity;
import com.dalrilix.pretz.fragments.ProjectDetailFragment;

public class ProjectDetailActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        // The slug extra must be present as an Integer; a missing extra makes the unboxing throw.
        int slug = (Integer) getIntent().getSerializableExtra(Intents.PROJECT_SLUG);
        return ProjectDetailFragment.newInstance(slug);
    }

    @Override
    protected void init() {
        super.init();
        Fresco.initialize(this);
    }

}
