/*
 * Plays the video whose URI comes in the "url" extra, with the stock media controls, and starts
 * playback as soon as the activity is created. Analytics timing runs from onResume to onPause.
 */
package com.dalrilix.pretz.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.YouMeng;

/**
 * Plays the project video whose address comes in the "url" extra.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        VideoView video = (VideoView) findViewById(R.id.video);
        video.setMediaController(new MediaController(this));
        // The "url" extra must be present, because Uri.parse does not accept null.
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        video.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        YouMeng.dataTimeStart(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        YouMeng.dataTimeStop(this);
    }
}
