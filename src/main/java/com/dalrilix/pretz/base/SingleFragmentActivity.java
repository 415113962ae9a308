/*
 * Hosts a single fragment. onCreate runs the init hook, inflates the layout from getLayoutResId,
 * and adds the fragment from createFragment to the container named by getXMLId unless one is
 * already there. Subclasses override these hooks, and onResume and onPause report to
 * MobclickAgent.
 */
package com.dalrilix.pretz.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.dalrilix.pretz.R;
import com.umeng.analytics.MobclickAgent;

public abstract class SingleFragmentActivity extends FragmentActivity {

    /**
     * Runs before setContentView, so an override can act before the layout exists.
     */
    protected void init() {
        // Do nothing
    }

    protected int getLayoutResId() {
        return R.layout.fragment_base;
    }

    /**
     * Must name a view inside the layout from getLayoutResId, because the fragment is both looked
     * up and added there.
     */
    protected int getXMLId() {
        return R.id.fragment_base;
    }

    protected abstract Fragment createFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        setContentView(getLayoutResId());
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the earlier fragment into the
        // container, so looking it up first keeps a second copy from being added.
        Fragment fragment = fragmentManager.findFragmentById(getXMLId());
        if (null == fragment) {
            fragment = createFragment();
            fragmentManager.beginTransaction()
                    .add(getXMLId(), fragment)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);//parameter is Context
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);//parameter is Context
    }
}
