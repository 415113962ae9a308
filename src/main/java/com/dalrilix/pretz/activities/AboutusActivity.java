/*
 * Shows the about-us screen: the single-fragment base activity hosts the AboutUsFragment from
 * createFragment, and init adds nothing to the base setup.
 */
package com.dalrilix.pretz.activities;

import android.support.v4.app.Fragment;

import com.dalrilix.pretz.base.SingleFragmentActivity;
import com.dalrilix.pretz.fragments.AboutUsFragment;

public class AboutusActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new AboutUsFragment();
    }

    @Override
    protected void init() {
        super.init();
    }
}
