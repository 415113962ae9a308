/*
 * Inflates the about screen, shows a version label built from VersionInfo.getVerName, and closes
 * the host activity when the back button is tapped. onCreateView calls initView before bindAction
 * because the click listener goes on the button that initView looks up. onResume and onPause make
 * paired YouMeng calls with the same "AboutUs" label.
 */
package com.dalrilix.pretz.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.VersionInfo;
import com.dalrilix.pretz.Utils.YouMeng;

/**
 * A simple {@link Fragment} subclass.
 */
public class AboutUsFragment extends Fragment {

    private ImageButton mBackButton;
    private TextView versionName;

    public AboutUsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_about_us, container, false);
        initView(v);
        bindAction();
        return v;
    }

    private void initView(View v) {
        mBackButton = (ImageButton) v.findViewById(R.id.btn_back);
        versionName = (TextView) v.findViewById(R.id.version_name);
        // The fixed prefix is joined to whatever getVerName returns for the host activity.
        versionName.setText("版本 " + VersionInfo.getVerName(getActivity()));
    }

    private void bindAction() {
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity instead of popping a fragment, so leaving this
                // screen closes that activity.
                getActivity().finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        YouMeng.dataCountStart("AboutUs");
    }

    @Override
    public void onPause() {
        super.onPause();
        YouMeng.dataCountStop("AboutUs");
    }

}
