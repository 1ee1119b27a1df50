/*
 * Turns route paths or web addresses into started activities or hosted fragments, and tracks the
 * app's activities through lifecycle callbacks to know which one is current; init registers those
 * callbacks and starts ARouter. Fragments live in NavigationActivity. When that activity isn't
 * current, the fragment waits in pendingFragment while it starts, and the post-create callback
 * adds it. The loading indicator is also shown on whatever activity is current.
 */
package com.telraren.dramax.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.telraren.dramax.activity.NavigationActivity;
import com.telraren.dramax.biz.login.ui.LoginActivity;
import com.telraren.dramax.biz.main.MainActivity;
import com.telraren.dramax.infrastructure.vbase.AppContext;
import com.telraren.dramax.log.AppLog;
import com.telraren.dramax.utils.EnvActivity;
import com.telraren.dramax.view.IndicatorPanel;
import com.telraren.dramax.web.WebFragment;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;

/**
 * Opens the app's pages by their route paths, keeps the current activity and shows the loading
 * indicator on it.
 */
public class Router implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "Router";

    public static final Router instance = new Router();

    /**
     * The paths of the pages' @Route annotations. ARouter finds its routes by scanning the APK's
     * dex files, which a JVM host does not have, so they are listed here.
     */
    private static final Map<String, Class<?>> ROUTES = Map.of(
            "/page/navigation", NavigationActivity.class,
            "/page/web", WebFragment.class,
            "/page/login", LoginActivity.class,
            "/page/main", MainActivity.class,
            "/page/env", EnvActivity.class);

    public interface Callback {
        void accept();
    }

    /**
     * Set when an activity is created and when it resumes, and cleared only when that same
     * activity is destroyed; it is null until the first activity is created.
     */
    private Activity currentActivity;
    /**
     * Holds one fragment only, so a second fragment navigation before NavigationActivity is
     * created replaces the first.
     */
    private Fragment pendingFragment;
    private IndicatorPanel indicator;

    public static Router getInstance() {
        return instance;
    }

    public void init(Application application) {
        application.registerActivityLifecycleCallbacks(this);
        ARouter.init(application);
    }

    public void destroy(Application application) {
        application.unregisterActivityLifecycleCallbacks(this);
        ARouter.getInstance().destroy();
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void navigate(String url) {
        navigate(Uri.parse(url));
    }

    /**
     * A full http(s) address opens the web page with it as its url. Query parameters become the
     * page's extras or, for a fragment, its arguments.
     */
    public void navigate(Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // The whole address becomes one url parameter, so its own query parameters stay inside
            // that value instead of becoming extras.
            uri = new Uri.Builder().path("/page/web").appendQueryParameter("url", uri.toString()).build();
        }
        Class<?> target = ROUTES.get(uri.getPath());
        if (target == null) {
            AppLog.INSTANCE.warn(TAG, "no page for " + uri, null);
            return;
        }
        Bundle args = new Bundle();
        // Every parameter is passed as a string; for a repeated key, getQueryParameter gives only
        // the first value.
        for (String key : uri.getQueryParameterNames()) {
            args.putString(key, uri.getQueryParameter(key));
        }
        if (Fragment.class.isAssignableFrom(target)) {
            Fragment fragment;
            try {
                fragment = (Fragment) target.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                AppLog.INSTANCE.error(TAG, "cannot create " + target, e);
                return;
            }
            fragment.setArguments(args);
            // When NavigationActivity is already current, the fragment is added to it and no
            // activity is started.
            if (currentActivity instanceof NavigationActivity) {
                ((NavigationActivity) currentActivity).addFragment(fragment);
                return;
            }
            pendingFragment = fragment;
            // The query args still go on the NavigationActivity intent as extras, as well as being
            // the fragment's arguments.
            target = NavigationActivity.class;
        }
        // Before any activity exists, the application context is used. That context can start an
        // activity only in a new task, hence the flag below.
        Context context = currentActivity != null ? currentActivity : AppContext.requireContext();
        Intent intent = new Intent(context, target).putExtras(args);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Runs the fragment's generated ARouter injector, which fills its fields from its arguments.
     */
    public void inject(Object target) {
        try {
            // The injector's class name is the target's class name plus ARouter's generated
            // suffix. When that class is absent, the error is logged and the target's fields are
            // left as they were.
            Class<?> injector = Class.forName(target.getClass().getName() + "$$ARouter$$Autowired");
            ((ISyringe) injector.getConstructor().newInstance()).inject(target);
        } catch (ReflectiveOperationException e) {
            AppLog.INSTANCE.error(TAG, "no injector for " + target.getClass(), e);
        }
    }

    public void showIndicator(boolean show) {
        updateIndicator(show, false, null, 0, null, true);
    }

    /**
     * Shows the indicator on the current activity, replacing one already shown, or hides it. A
     * shown indicator answers its result when it is hidden (true) or cancelled (false); hiding
     * answers its own result too.
     */
    public void updateIndicator(boolean show, boolean cancelable, @Nullable List<String> tips, int interval,
                                @Nullable MethodChannel.Result result, boolean bgMask) {
        if (indicator != null) {
            indicator.dismiss(true);
            indicator = null;
        }
        // With no current activity there is nothing to show on, so a show request answers false
        // right away.
        if (show && currentActivity != null) {
            indicator = IndicatorPanel.show(currentActivity, cancelable, tips, interval, result, bgMask);
        } else if (result != null) {
            result.success(!show);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // The activity is recorded at creation as well as on resume, so the newest activity counts
        // as current even before it resumes.
        currentActivity = activity;
    }

    @Override
    public void onActivityPostCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Runs after the activity's own onCreate has finished; the waiting fragment is added once
        // and then dropped.
        if (pendingFragment != null && activity instanceof NavigationActivity) {
            ((NavigationActivity) activity).addFragment(pendingFragment);
            pendingFragment = null;
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Resuming makes an earlier activity current again when the user returns to it after a
        // later one closes.
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // The check keeps a newer current activity when an older one is destroyed later.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
