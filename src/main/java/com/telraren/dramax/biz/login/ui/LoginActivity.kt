/*
 * Hosts the login flow in one container. It starts with LoginFragment, and switchFragment slides
 * later screens in and puts them on the back stack so Back returns to the previous step. Every
 * touch hides the soft keyboard before normal dispatch. Destroying the activity clears the
 * privacy-agreement flag for login in AppContext's app info.
 */
package com.telraren.dramax.biz.login.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.facade.annotation.Route
import com.telraren.dramax.R
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.log.AppLog
import com.telraren.dramax.utils.ThemeManager

@Route(path = "/page/login")
class LoginActivity : AppCompatActivity() {

    fun switchFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // The first fragment finds an empty container and no back stack, so it is placed without
        // animation or a back-stack entry; Back then leaves the activity rather than showing an
        // empty container.
        if (supportFragmentManager.backStackEntryCount > 0 || supportFragmentManager.findFragmentById(R.id.container) != null) {
            transaction.setCustomAnimations(
                R.animator.enter_from_right, R.animator.exit_to_left,
                R.animator.enter_from_left, R.animator.exit_to_right
            )
            // 替换当前的fragment
            transaction.replace(R.id.container, fragment);
            // 将这个fragment加入到返回栈中，使用返回键能够返回到上一个fragment
            transaction.addToBackStack(null);
        } else {
            transaction.replace(R.id.container, fragment)
        }
        transaction.commit()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Runs for every touch event before it is dispatched, so any tap closes the keyboard
            // of the focused view.
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation)
        if(!ThemeManager.isDarkTheme()){
            // Dark status-bar icons are requested only in the light theme; in the dark theme the
            // default flags stay.
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        switchFragment(LoginFragment())
        AppLog.instance.debug("LoginActivity","onCreate invoke");
    }

    override fun onDestroy() {
        super.onDestroy()
        AppContext.requireAppInfo().setAgreeUserPrivacyForLogin(false)
    }

}
