/*
 * Opens one of two pledge screens for a project: the pre-pledge fragment when the intent flag is
 * 3, the pledge fragment when it is 4. Both get the project slug from the intent, and init starts
 * Fresco for image loading.
 */
package com.dalrilix.pretz.activities;

import android.support.v4.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.dalrilix.pretz.Intents;
import com.dalrilix.pretz.base.SingleFragmentActivity;
import com.dalrilix.pretz.fragments.PledgeFragment;
import com.dalrilix.pretz.fragments.PrePledgeFragment;

public class PledgeActivity extends SingleFragmentActivity {

    /**
     * Expected value of the Intents.FLAG_PLEDGE extra for a normal pledge.
     */
    private final int FLAG_PLEDGE = 4;

    // 表示点击预投之后进入
    private final int FLAG_PREPLEDGE = 3;

    @Override
    protected Fragment createFragment() {
        // The slug extra must be an Integer; if it is absent, unboxing throws.
        int slug = (Integer) getIntent().getSerializableExtra(Intents.PROJECT_SLUG);
        // A missing flag reads as 0 and matches neither case.
        int flag = getIntent().getIntExtra(Intents.FLAG_PLEDGE,0);
        System.out.println("pledge_fragment");
        Fragment selectedFragment;
        switch (flag) {
            // 预投
            case FLAG_PREPLEDGE:
                selectedFragment = PrePledgeFragment.newInstance(slug);
                break;
            // 投资
            case FLAG_PLEDGE:
                selectedFragment = PledgeFragment.newInstance(slug);
                break;
            default:
                // Any other flag value makes createFragment return null.
                selectedFragment = null;
                break;
        }
        return selectedFragment;
    }

    @Override
    protected void init() {
        super.init();
        Fresco.initialize(this);
    }

}
