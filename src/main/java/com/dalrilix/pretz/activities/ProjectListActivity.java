/*
 * Hosts the project list pager fragment, starts Fresco for its images, and asks for a second back
 * press within two seconds before it finishes.
 */
package com.dalrilix.pretz.activities;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.dalrilix.pretz.base.SingleFragmentActivity;
import com.dalrilix.pretz.fragments.ProjectViewPager;

public class ProjectListActivity extends SingleFragmentActivity {

    /**
     * Set true by the first back press and cleared two seconds later.
     */
    private Boolean doubleBackToExitPressedOnce = false;

    @Override
    protected Fragment createFragment() {
        return new ProjectViewPager();
    }

    @Override
    protected void init() {
        super.init();
        Fresco.initialize(this);
    }

    @Override
    public void onBackPressed() {
        // A second press while the flag is still true finishes the activity.
        if (doubleBackToExitPressedOnce) {
            finish();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "再按一次退出靠谱投", Toast.LENGTH_SHORT).show();

            // Resets the flag after 2000 ms, so a press after that counts as a first press again.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
}
