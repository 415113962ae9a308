// Stand-in for FlycoAnimation's FadeExit: fades a view out.
package com.flyco.animation.FadeExit;

import android.view.View;

public class FadeExit {
    public void playOn(View view) {
        view.animate().alpha(0).setDuration(300).start();
    }
}
