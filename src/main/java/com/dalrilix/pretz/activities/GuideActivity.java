/*
 * Shows a three-page swipeable introduction on first launch, with three indicator images tracking
 * the current page. The last page's start text runs start(), which stores that the guide was seen
 * and opens either the launch screen or the project list, depending on whether a user token is
 * saved.
 */
package com.dalrilix.pretz.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.Validate;

import java.util.ArrayList;
import java.util.List;

/**
 * APP启动显示引导页
 */

public class GuideActivity extends Activity{

    /**
     * Pages in display order; the adapter and the indicator switch both assume exactly three.
     */
    private List<View> viewList;
    private GuideAdapter mAdapter;
    private ViewPager guide;
    private ImageView indicator1,indicator2,indicator3;

    @Override
    @TargetApi(19)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout draw under the status bar; this flag needs API 19, which is why the
        // method is marked @TargetApi(19).
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_guide);

        LayoutInflater inflater = LayoutInflater.from(this);
        viewList = new ArrayList<View>();
        // Inflated with no parent because the adapter adds each page to the pager itself.
        viewList.add(inflater.inflate(R.layout.guide_one, null));
        viewList.add(inflater.inflate(R.layout.guide_two, null));
        viewList.add(inflater.inflate(R.layout.guide_three, null));

        mAdapter = new GuideAdapter(viewList);

        indicator1 = (ImageView)findViewById(R.id.guide_indicator_1);
        indicator2 = (ImageView)findViewById(R.id.guide_indicator_2);
        indicator3 = (ImageView)findViewById(R.id.guide_indicator_3);
        // onPageSelected is not called for the first page, so the first indicator is set here.
        indicator1.setImageResource(R.mipmap.ic_indicator_yes);
        guide = (ViewPager)findViewById(R.id.guide);
        guide.setAdapter(mAdapter);
        guide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Clears all three indicators first so only the selected page's one is lit.
                resetIndicator();
                switch (position) {
                    case 0:
                        indicator1.setImageResource(R.mipmap.ic_indicator_yes);
                        break;
                    case 1:
                        indicator2.setImageResource(R.mipmap.ic_indicator_yes);
                        break;
                    case 2:
                        indicator3.setImageResource(R.mipmap.ic_indicator_yes);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void resetIndicator(){
        indicator1.setImageResource(R.mipmap.ic_indicator_no);
        indicator2.setImageResource(R.mipmap.ic_indicator_no);
        indicator3.setImageResource(R.mipmap.ic_indicator_no);
    }

    /**
     * Ends the guide: saves the seen flag, picks the next screen, and closes the guide.
     */
    private void start() {
        // Mark the guide as shown.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() writes synchronously, so the flag is stored before the next activity starts.
        prefs.edit().putBoolean("isFirst",false).commit();

        // Start home activity
        Intent i;
        String token = prefs.getString("user.token", null);
        // With no saved token, or an empty one, the user is sent to the launch screen; otherwise
        // straight to the project list.
        if (Validate.isEmptyString(token)) {
            i = new Intent(this, LaunchActivity.class);
        }else{
            i = new Intent(this, ProjectListActivity.class);
        }
        startActivity(i);

        // Close ourselves
        finish();
    }

    /**
     * Serves the fixed page views; each view is created once in onCreate and only added to or
     * removed from the pager.
     */
    class GuideAdapter extends PagerAdapter {

        private List<View> dataList;
        public GuideAdapter(List<View> dataList) {
            this.dataList = dataList;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are the views themselves, so identity comparison is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(dataList.get(position));
            // Only the last page has the start control; its drop animation replays every time the
            // pager instantiates that page again.
            if (position == dataList.size() - 1) {
                TextView start = (TextView) dataList.get(position).findViewById(R.id.start);
                YoYo.with(Techniques.DropOut).duration(1500).playOn(start);
                start.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        start();
                    }
                });
            }
            return dataList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes but keeps the view, so instantiateItem can add the same object again later.
            container.removeView(dataList.get(position));
        }
    }



}
