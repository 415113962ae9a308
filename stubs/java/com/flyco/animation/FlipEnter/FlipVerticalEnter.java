// Stand-in for FlycoAnimation's FlipVerticalEnter: flips a view in around its horizontal axis.
package com.flyco.animation.FlipEnter;

import android.view.View;

public class FlipVerticalEnter {
    public void playOn(View view) {
        view.setRotationX(90);
        view.animate().rotationX(0).setDuration(300).start();
    }
}
