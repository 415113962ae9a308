/*
 * Final approval step. When created, it writes true to the key user.isCertificated in the default
 * SharedPreferences, and its single button closes the host activity. onCreateView looks up the
 * button before binding its click, and onResume and onPause make paired YouMeng calls with the
 * label "ApproveFourth".
 */
package com.dalrilix.pretz.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.YouMeng;

/**
 * A simple {@link Fragment} subclass.
 */
public class ApproveFourthFragment extends Fragment {

  private TextView mNextButton;

  public ApproveFourthFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // Written in onCreate, so the flag is set every time this fragment is created, even if the
    // button is never tapped; commit writes synchronously and its result is ignored.
    prefs.edit().putBoolean("user.isCertificated", true).commit();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View v = inflater.inflate(R.layout.fragment_approve_fourth_step, container, false);
    initView(v);
    bindAction();
    return v;
  }

  private void initView(View v) {
    mNextButton = (TextView) v.findViewById(R.id.btn_next);
  }

  private void bindAction() {
    mNextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Finishing the host activity ends the approval screens here instead of moving to another
        // step.
        getActivity().finish();
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    YouMeng.dataCountStart("ApproveFourth");
  }

  @Override
  public void onPause() {
    super.onPause();
    YouMeng.dataCountStop("ApproveFourth");
  }
}
