/*
 * Drives the SMS verification-code step of login. While the fragment is resumed, a Timer ticks
 * every 500 ms and posts countdown updates to the UI thread; for 60 seconds after sendTime a label
 * shows the remaining seconds, and after that the retry button replaces it. Tapping retry resets
 * sendTime and restarts the countdown. Input-done events arrive through EventBus on the main
 * thread, repeats are dropped by comparing against lastEnterCode, and each new code starts
 * loginByMobile. The resulting LiveData feeds a static handler that toggles the Router indicator,
 * navigates on success and shows a toast on failure.
 */
package com.telraren.dramax.biz.login.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.viewModels
import com.telraren.dramax.R
import com.telraren.dramax.biz.login.logic.LoginRepository
import com.telraren.dramax.biz.login.logic.LoginViewModel
import com.telraren.dramax.common.BaseViewBindFragment
import com.telraren.dramax.common.BaseViewModelFactory
import com.telraren.dramax.common.Resource
import com.telraren.dramax.common.Status
import com.telraren.dramax.databinding.FragmentSmsCodeBinding
import com.telraren.dramax.infrastructure.vbase.KUtils
import com.telraren.dramax.infrastructure.vbase.ToastUtils
import com.telraren.dramax.infrastructure.vbase.Utils
import com.telraren.dramax.log.AppLog
import com.telraren.dramax.model.VMTP
import com.telraren.dramax.service.Router
import com.telraren.dramax.view.SMSCodeInput
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Timer
import java.util.TimerTask

/**
 * 短信界面
 */
internal class SmsCodeFragment : BaseViewBindFragment<FragmentSmsCodeBinding>() {

    override fun createBinding(): FragmentSmsCodeBinding {
        return FragmentSmsCodeBinding.inflate(layoutInflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 设置重发格式
        countdownFormat = getString(R.string.sms_code_retry_format)
        // 重发按钮
        binding.retryButton.setOnClickListener { resendCode() }
        // 默认发送成功
        sendTime = Utils.currentTimeSeconds()
    }

    override fun onResume() {
        super.onResume()

        // 延迟600毫秒后处理验证码输入框
        KUtils.runOnUiThreadDelayed(600) { binding.inputSmsCode.hideKeyboard() }

        // startTimer only creates a timer when none exists, so repeated resumes never stack
        // timers; the zero initial delay sets the label right away.
        startTimer()
    }

    override fun onPause() {
        // Cancelling the timer here means no updates are posted while paused. Because each tick
        // recomputes the time from sendTime, the countdown is still correct after onResume
        // restarts it.
        stopTimer()
        super.onPause()
    }

    override fun shouldRegisterRouter(): Boolean {
        return false;
    }

    private val viewModel by viewModels<LoginViewModel> {
        // The factory supplies the view model with a new LoginRepository whenever one has to be
        // created for this fragment.
        BaseViewModelFactory { LoginViewModel(LoginRepository()) }
    }

    /**
     * 手机号码
     */
    var phone: String? = null

    /**
     * 校验令牌
     */
    var token: String? = null

    /**
     * 上次发送短信的时间
     */
    private var sendTime: Long = 0

    /**
     * 上次的短信验证码，
     * 用于忽略重复的输入完成事件
     */
    private var lastEnterCode: String? = null

    /**
     * 重置按钮倒计时的样式
     */
    private var countdownFormat: String = "%d"

    /**
     * 触发重新发送验证码
     */
    fun resendCode() {
        sendTime = Utils.currentTimeSeconds()
        // If the timer is still running, startTimer does nothing, but the next tick reads the new
        // sendTime, so the 60-second window starts again either way.
        startTimer()
    }

    /**
     * 监听输入的验证码，
     * 通过EventBus接收输入完成事件。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SMSCodeInput.InputDoneEvent) {
        AppLog.instance.log(TAG, "receive input done event $event")
        // An event with the same code as the last submitted one is dropped, even if the server
        // refused that login; after an error such as a network failure the code may be sent again.
        if (TextUtils.equals(lastEnterCode, event.code)) return

        lastEnterCode = event.code
        // 直接开始访问网络
        val smsLoginData = viewModel.loginByMobile(
            Utils.safeString(phone),
            Utils.safeString(token),
            Utils.safeString(event.code)
        )
        // Every accepted code adds its own observer; it is tied to viewLifecycleOwner and is
        // removed when the view is destroyed.
        smsLoginData.observe(viewLifecycleOwner) {
            // Only ERROR clears the stored code. FAIL keeps it, so resubmitting that same code is
            // ignored.
            if (it.status == Status.ERROR) lastEnterCode = null
            handleLoginResult(it)
        }
    }

    private var timer: Timer? = null

    /**
     * 设置按钮倒计时
     */
    private fun startTimer() {
        if (timer == null) {
            timer = Timer()
            // TimerTask.run executes on the Timer's background thread, so the views are only
            // touched through runOnUiThread. Ticking every 500 ms keeps the displayed second at
            // most half a second late.
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    KUtils.runOnUiThread { updateCountdown() }
                }
            }, 0, 500)
        }
    }

    /**
     * 关闭倒计时
     */
    private fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    /**
     * 更新按钮的文字内容
     */
    private fun updateCountdown() {
        // 重发间隔60秒
        val retryDeadline = sendTime + 60L
        val now = Utils.currentTimeSeconds()
        // With sendTime 1000 and now 1045, the result is 15 and the label shows 15. At 1060 it
        // still shows 0, and at 1061 the value is negative and the button appears.
        val deadlineRemain = retryDeadline - now
        if (deadlineRemain >= 0) {
            binding.retryLabel.text = String.format(countdownFormat, deadlineRemain)
            binding.retryLabel.visibility = View.VISIBLE
            binding.retryButton.visibility = View.GONE
        } else {
            // This runs on the UI thread. It ends the ticks until resendCode or onResume starts a
            // new timer.
            stopTimer()
            binding.retryLabel.visibility = View.GONE
            binding.retryButton.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val TAG: String = "SmsCodeFragment"
        private const val DEBUG: Boolean = true

        /**
         * 处理登录结果
         *
         * @param resource 返回的响应
         */
        private fun handleLoginResult(resource: Resource<*>) {
            // Because it sits in the companion object, this handler reaches no fragment state and
            // works only through the Router and ToastUtils singletons.
            when (resource.status) {
                Status.LOADING -> {
                    // 显示等待界面
                    Router.getInstance().showIndicator(true)
                }

                Status.SUCCESS -> {
                    // 登录成功
                    if (DEBUG) {
                        // The redirect value is read only for this debug log and does not affect
                        // navigation.
                        val terminalUrl = (resource.data as VMTP.TokenResponse?)?.redirect
                        AppLog.instance.log(TAG, "login success [redirect address : ${terminalUrl}]")
                    }

                    // 隐藏等待界面
                    Router.getInstance().showIndicator(false)
                    // 跳转到主界面
                    Router.getInstance().navigate("/page/main")

                }

                Status.FAIL, Status.ERROR -> {
                    // 隐藏等待界面
                    Router.getInstance().showIndicator(false)
                    AppLog.instance.log(TAG, "login fail ${resource.code}")
                    // A 400 shows the invalid-code message and a 423 shows the account-forbidden
                    // message; every other code gets the generic login-failed toast.
                    when (resource.code) {
                        400 -> ToastUtils.instance.makeToastFromResource(R.string.invalid_sms_code)
                        423 -> ToastUtils.instance.makeToastFromResource(R.string.account_forbidden)
                        else -> ToastUtils.instance.makeToastFromResource(R.string.login_failed)
                    }
                }
            }
        }
    }
}
