/*
 * Shows a full-screen loading overlay with a looping Lottie animation, an optional cancel button
 * and tip text, and reports its end to a Flutter MethodChannel result. show() builds the panel,
 * hides the keyboard, adds it over the activity content and starts the animation. dismiss()
 * removes it, answers the result with whether loading completed, and cancels the tip timer. A
 * Timer thread paces the tips, while the text changes run on the UI thread.
 */
package com.telraren.dramax.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.telraren.dramax.R;
import com.telraren.dramax.infrastructure.vbase.Utils;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 控制菊花显示
 */
public class IndicatorPanel extends FrameLayout {

    public MethodChannel.Result result;
    public final LottieAnimationView loadingView;
    public final TextView tipsView;

    /**
     * Index of the next tip; it is read and advanced only in runnables posted to the tips view, so
     * on the UI thread.
     */
    public int tipIndex = 0;
    public Timer timer;

    public IndicatorPanel(Context context, boolean showCancel, List<String> tips, int tipInterval, MethodChannel.Result result, boolean bgMask) {
        super(context);
        this.result = result;
        View loadingLayout = LayoutInflater.from(context).inflate(R.layout.layout_loading, null);
        loadingView = loadingLayout.findViewById(R.id.loading_lottie);
        tipsView = loadingLayout.findViewById(R.id.tv_tips);
        if (!bgMask) {
            loadingLayout.findViewById(R.id.root_layout).setBackgroundResource(R.color.loading_hide_bg);
        }

        RelativeLayout cancelButton = loadingLayout.findViewById(R.id.btn_cancel);
        if (showCancel) {
            cancelButton.setVisibility(VISIBLE);
            // A tap on cancel ends the panel with false, meaning loading did not complete.
            cancelButton.setOnClickListener((view) -> dismiss(false));
        } else {
            cancelButton.setVisibility(GONE);
        }

        if (tips != null && !tips.isEmpty()) {
            if (tipInterval > 0) {
                timer = new Timer();
                // 按间隔依次显示提示，全部显示完后停止计时器
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The index is checked again inside the posted runnable because several
                        // posts can be queued before it moves. For example, with two tips and 1000
                        // ms, tips show at 0 and 1000 ms and the timer stops at the 2000 ms tick.
                        if (tipIndex < tips.size()) {
                            tipsView.post(() -> {
                                if (tipIndex < tips.size()) {
                                    tipsView.setText(tips.get(tipIndex));
                                }
                                // The index advances even past the end, so a later tick sees
                                // tipIndex >= size and cancels the timer.
                                tipIndex += 1;
                            });
                        } else {
                            if (timer != null) {
                                timer.cancel();
                            }
                        }
                    }
                }, 0, tipInterval);
            } else {
                // With a zero or negative interval, only the first tip is shown and no timer is
                // made.
                tipsView.setText(tips.get(0));
            }
        }

        // 初始化动画路径
        loadingView.setAnimation("Loading.json");
        // 设置__一直__播放动画
        loadingView.setRepeatCount(LottieDrawable.INFINITE);

        // Clickable so the overlay consumes touches instead of letting them reach the views behind
        // it.
        setClickable(true);
        setFocusableInTouchMode(true);

        loadingView.setVisibility(VISIBLE);
        addView(loadingLayout);
    }

    /**
     * Both removal and the result call check for null first, so repeated calls answer the result
     * at most once.
     */
    public void dismiss(Boolean isComplete) {
        ViewGroup viewParent = (ViewGroup) getParent();
        if (viewParent != null) {
            viewParent.removeView(this);
        }
        if(result != null) {
            result.success(isComplete);
            result = null;
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    public static IndicatorPanel show(Activity activity, boolean showCancel, List<String> tips, int tipInterval, MethodChannel.Result result, boolean bgMask) {
        IndicatorPanel panel = new IndicatorPanel(activity, showCancel, tips, tipInterval,result, bgMask);

        // 隐藏软键盘
        Utils.hideKeyboard(activity, activity.getCurrentFocus());
        activity.addContentView(panel, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        panel.requestFocus();
        panel.playLoadingAnimation();
        return panel;
    }

    // 加载动画，内置等待动画
    public void playLoadingAnimation() {
        if (loadingView != null) {
            // 开始执行动画
            loadingView.playAnimation();
        }
    }
}
