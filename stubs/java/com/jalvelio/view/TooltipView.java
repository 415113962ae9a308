// Stand-in for TooltipView (com.jalvelio.view.TooltipView): a text view drawn as a tooltip bubble.
package com.jalvelio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TooltipView extends TextView {
    public TooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF424242);
        setTextColor(0xFFFFFFFF);
        setPadding(24, 16, 24, 16);
    }
}
