// Stand-in for FlycoDialog's NormalDialog (com.flyco.dialog.widget.NormalDialog): a plain dialog with
// an optional title, a content text and two buttons wired to the two listeners. Subclasses may
// replace the content through onCreateView() and setUiBeforShow().
package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.animation.FadeExit.FadeExit;
import com.flyco.animation.FlipEnter.FlipVerticalEnter;
import com.flyco.dialog.listener.OnBtnClickL;

/**
 * Views are built in onCreate(), and the setters reach them at once if they already exist.
 */
public class NormalDialog extends Dialog {
    protected Context context;
    protected LinearLayout ll_container;
    private TextView titleView, contentView, leftButton, rightButton;
    private boolean titleShow = true;
    private String title = "温馨提示", content = "", leftText = "取消", rightText = "确定";
    private int contentGravity = android.view.Gravity.CENTER_VERTICAL, contentColor = 0xFF383838;
    private int leftColor = 0xFF8A8A8A, rightColor = 0xFF8A8A8A;
    private float contentSize = 17f, widthScale = 0.88f;
    private OnBtnClickL onLeft, onRight;
    private FlipVerticalEnter showAnim;
    private FadeExit dismissAnim;

    public NormalDialog(Context context) {
        super(context);
        this.context = context;
        ll_container = new LinearLayout(context);
        ll_container.setOrientation(LinearLayout.VERTICAL);
        ll_container.setBackgroundColor(0xFFFFFFFF);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onCreateView());
        getWindow().setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * widthScale),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        setUiBeforShow();
        if (showAnim != null) showAnim.playOn(ll_container);
    }

    public View onCreateView() {
        titleView = new TextView(context);
        titleView.setPadding(30, 30, 30, 10);
        contentView = new TextView(context);
        contentView.setPadding(30, 20, 30, 20);
        LinearLayout buttons = new LinearLayout(context);
        leftButton = button(buttons);
        rightButton = button(buttons);
        ll_container.addView(titleView);
        ll_container.addView(contentView);
        ll_container.addView(buttons);
        return ll_container;
    }

    private TextView button(LinearLayout row) {
        TextView b = new TextView(context);
        b.setGravity(android.view.Gravity.CENTER);
        b.setPadding(0, 30, 0, 30);
        row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return b;
    }

    public void setUiBeforShow() {
        titleView.setVisibility(titleShow ? View.VISIBLE : View.GONE);
        titleView.setText(title);
        contentView.setText(content);
        contentView.setGravity(contentGravity);
        contentView.setTextColor(contentColor);
        contentView.setTextSize(contentSize);
        leftButton.setText(leftText);
        leftButton.setTextColor(leftColor);
        rightButton.setText(rightText);
        rightButton.setTextColor(rightColor);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onLeft != null) onLeft.onBtnClick(); else dismiss();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRight != null) onRight.onBtnClick(); else dismiss();
            }
        });
    }

    /** Setters called after show() reach the views already made. */
    private NormalDialog refresh() {
        if (leftButton != null) setUiBeforShow();
        return this;
    }

    public NormalDialog isTitleShow(boolean show) {
        titleShow = show;
        return refresh();
    }

    public NormalDialog title(String title) {
        this.title = title;
        return refresh();
    }

    public NormalDialog content(String content) {
        this.content = content;
        return refresh();
    }

    public NormalDialog contentGravity(int gravity) {
        contentGravity = gravity;
        return refresh();
    }

    public NormalDialog contentTextColor(int color) {
        contentColor = color;
        return refresh();
    }

    public NormalDialog contentTextSize(float size) {
        contentSize = size;
        return refresh();
    }

    public NormalDialog btnText(String left, String right) {
        leftText = left;
        rightText = right;
        return refresh();
    }

    public NormalDialog btnTextColor(int left, int right) {
        leftColor = left;
        rightColor = right;
        return refresh();
    }

    public NormalDialog widthScale(float scale) {
        widthScale = scale;
        return this;
    }

    public NormalDialog showAnim(FlipVerticalEnter anim) {
        showAnim = anim;
        return this;
    }

    public NormalDialog dismissAnim(FadeExit anim) {
        dismissAnim = anim;
        return this;
    }

    public void setOnBtnClickL(OnBtnClickL left, OnBtnClickL right) {
        onLeft = left;
        onRight = right;
    }

    @Override
    public void dismiss() {
        // The fade starts, but super.dismiss() runs at once, so the window closes without waiting
        // for it; FlycoDialog closes the dialog only when the exit animation ends.
        if (dismissAnim != null) dismissAnim.playOn(ll_container);
        super.dismiss();
    }
}
