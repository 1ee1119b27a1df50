/*
 * Keeps one shared toast plus a handler; dismissTask cancels the stored toast and then clears it,
 * so it expects setToast to have stored one before it runs.
 */
package com.telraren.dramax.utils;

import android.os.Handler;
import android.widget.Toast;

public class ToastUtil {

    public static Handler handler = new Handler();

    public static Toast getToast() {
        return ToastUtil.toast;
    }

    public static Toast setToast(Toast toast) {
        ToastUtil.toast = toast;
        return toast;
    }

    public static Toast toast;

    public static Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            getToast().cancel();
            setToast(null);
        }
    };
}
