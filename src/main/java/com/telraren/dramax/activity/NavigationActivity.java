package com.telraren.dramax.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.telraren.dramax.R;
import com.telraren.dramax.common.BaseViewBindFragment;
import com.telraren.dramax.infrastructure.vbase.KUtils;
import com.telraren.dramax.infrastructure.vbase.ToastUtils;
import com.telraren.dramax.infrastructure.vbase.Utils;
import com.telraren.dramax.service.Router;

/**
 * Opened through this ARouter path rather than by direct class reference.
 */
@Route(path = "/page/navigation")
public class NavigationActivity extends AppCompatActivity {

    /**
     * Time of the last back press that reached the exit branch in onBackPressed. Every press there
     * updates it, whether it toasts or exits.
     */
    public long lastBackPressTime = 0L;

    /**
     * Returns true when this activity is not the task root. At the root it returns true if the back stack count is
     * above zero, or if the top fragment is a BaseViewBindFragment whose isBackEnabled() is true.
     * Any other top fragment gives false.
     */
    public boolean canPopBack() {
        var result = !isTaskRoot();
        if (!result) {
            // 当前为 root 时 判断当前FragmentManger是否还有 fragment
            // 当前 FragmentManger 还有时 可退出 Fragment
            // 否则由顶层 fragment 决定
            result = getSupportFragmentManager().getBackStackEntryCount() > 0;
            if (!result) {
                var fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof BaseViewBindFragment) {
                    result = ((BaseViewBindFragment<?>) fragment).isBackEnabled();
                }
            }
        }
        return result;
    }

    /**
     * 是否正在由当前顶层fragment控制返回
     */
    public final boolean isTopFragmentBlockingBack() {
        var fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof BaseViewBindFragment && ((BaseViewBindFragment<?>) fragment).handleBackPressed();
    }

    public void addFragment(Fragment fragment) {
        showFragment(fragment, null);
    }

    public void showFragment(Fragment fragment, Router.Callback callback) {
        if (fragment != null) {
            var manager = getSupportFragmentManager();
            var transaction = manager.beginTransaction();
            // The animations and the back-stack entry apply only when a fragment is already showing or the count is
            // above zero. The first fragment is placed without them.
            if (manager.getBackStackEntryCount() > 0 || manager.findFragmentById(R.id.container) != null) {
                transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left, R.animator.enter_from_left, R.animator.exit_to_right);
                transaction.replace(R.id.container, fragment);
                transaction.addToBackStack(null);
            } else {
                transaction.replace(R.id.container, fragment);
            }
            transaction.commit();
        }
        // The callback runs even when fragment is null, so callers still get notified.
        if (callback != null) {
            KUtils.INSTANCE.runOnUiThread(() -> {
                callback.accept();
                // Returns null only because the lambda passed to runOnUiThread must yield a value.
                return null;
            });
        }
    }

    @Override
    public void onBackPressed() {
        // 顶层fragment自行处理返回时，不再继续
        if (isTopFragmentBlockingBack()) {
            return;
        }
        
        // 如果不能返回（比如在TaskRoot），需要双击才能退出
        if (!canPopBack()) {
            long currentTimeMillis = Utils.currentTimeMillis();
            // Presses at 10000 and 12500 ms are 2500 apart, so the app exits. Presses at 10000 and
            // 13500 ms show the toast again and restart the window.
            if (currentTimeMillis - lastBackPressTime > 3000) {
                ToastUtils.INSTANCE.makeToastFromResource(R.string.retry_go_back_again);
            } else {
                super.onBackPressed(); // 执行退出
            }
            lastBackPressTime = currentTimeMillis; // 更新返回键按下时间
            return;
        }

        super.onBackPressed(); // 正常返回
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

    }
}
