/*
 * Pages a ViewPager through ready-made views, read together with their tab titles from a list of
 * maps under "view" and "title". Each page object is its view, so isViewFromObject compares by
 * identity and destroyItem removes that same view.
 */
package com.dalrilix.pretz.views.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

/**
 * Pages of the project detail: each map's "view" is the page and its "title" the tab title.
 */
public class ProjectDetailAdapter extends PagerAdapter {

    private List<Map> viewList;

    public ProjectDetailAdapter(List<Map> viewList) {
        this.viewList = viewList;
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = (View) viewList.get(position).get("view");
        // addView throws if the view still has a parent, so destroyItem has to remove it before
        // the same position can be instantiated again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (CharSequence) viewList.get(position).get("title");
    }
}
