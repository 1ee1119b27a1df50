/*
 * Collects a phone number and asks LoginViewModel to send an SMS code. On success it moves the
 * host LoginActivity to SmsCodeFragment, carrying the returned ticket and the number. Handlers
 * live in the companion object and receive the fragment and binding as arguments, so they hold no
 * state of their own. Each login click observes the result of sendSms on the view lifecycle, which
 * drives the loading indicator, navigation or an error toast.
 */
package com.telraren.dramax.biz.login.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import com.telraren.dramax.R
import com.telraren.dramax.biz.login.logic.LoginRepository
import com.telraren.dramax.biz.login.logic.LoginViewModel
import com.telraren.dramax.common.BaseViewBindFragment
import com.telraren.dramax.common.BaseViewModelFactory
import com.telraren.dramax.common.Resource
import com.telraren.dramax.common.Status
import com.telraren.dramax.databinding.FragmentLoginBinding
import com.telraren.dramax.infrastructure.vbase.ToastUtils
import com.telraren.dramax.infrastructure.vbase.Utils
import com.telraren.dramax.infrastructure.vbase.setDebouncedClickListener
import com.telraren.dramax.model.VMTP
import com.telraren.dramax.service.Router
import com.telraren.dramax.view.MobileInput

class LoginFragment : BaseViewBindFragment<FragmentLoginBinding>() {

    /**
     * Built through BaseViewModelFactory with a new LoginRepository and scoped to this fragment by
     * viewModels.
     */
    val viewModel: LoginViewModel by viewModels { viewModelFactory() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.closeLoginButton.setOnClickListener { onBackClicked(this, it) }
        binding.inputMobile.requestFocus()
        binding.inputMobile.setOnChangedListener { updateLoginButton(binding, this, it) }
        binding.loginButton.setDebouncedClickListener(withCheckTerm = false) { onLoginClicked(binding, this, it) }
    }

    companion object {
        private fun viewModelFactory(): ViewModelProvider.Factory {
            return BaseViewModelFactory { createViewModel() }
        }
        fun createViewModel(): LoginViewModel {
            return LoginViewModel(LoginRepository())
        }
        fun onBackClicked(fragment: LoginFragment, view: View) {
            fragment.activity?.finish()
        }
        fun updateLoginButton(binding: FragmentLoginBinding, fragment: LoginFragment, v: MobileInput) {
            // An empty or null mobile disables the button and gives it the nextStep style; any
            // non-empty value enables it with the black background and white text.
            binding.loginButton.isEnabled = !TextUtils.isEmpty(v.mobile)
            if (!TextUtils.isEmpty(v.mobile)) {
                binding.loginButton.background = ResourcesCompat.getDrawable(fragment.resources,
                        R.drawable.default_button_bg_common_black, null)
                binding.loginButton.setTextColor(fragment.resources.getColor(R.color.whiteLabel))
            } else {
                binding.loginButton.background = ResourcesCompat.getDrawable(fragment.resources,
                        R.drawable.default_button_bg_nextstep, null)
                binding.loginButton.setTextColor(fragment.resources.getColor(R.color.nextStep))
            }
        }
        fun onLoginClicked(binding: FragmentLoginBinding, fragment: LoginFragment, view: View) {
            val mobile = binding.inputMobile.mobile
            // The !! relies on the button being enabled only after updateLoginButton saw a
            // non-empty mobile. Each click calls sendSms again and adds an observer tied to the
            // view lifecycle.
            val smsResult = fragment.viewModel.sendSms(mobile!!)
            smsResult.observe(fragment.viewLifecycleOwner) { onSmsResult(fragment, mobile, it) }
        }
        fun onSmsResult(fragment: LoginFragment, mobile: String?, resource: Resource<VMTP.ValidatorSMSResponse>) {
            when (resource.status) {
                Status.LOADING -> {
                    Router.getInstance().showIndicator(true)
                }
                Status.SUCCESS -> {
                    Router.getInstance().showIndicator(false)
                    val smsCodeFragment = SmsCodeFragment()
                    val response = resource.data
                    smsCodeFragment.token = Utils.toNonEmptyString(response?.ticket)
                    // Ticket and number are set before switchFragment, so the new fragment has
                    // them when shown.
                    smsCodeFragment.phone = mobile
                    (fragment.activity as LoginActivity).switchFragment(smsCodeFragment)
                }
                Status.ERROR, Status.FAIL -> {
                    Router.getInstance().showIndicator(false)
                    val code = resource.code
                    // A code of 429 gets the limit-reached message; every other error or failure
                    // code gets the generic send-failed message.
                    if (code == 429) {
                        ToastUtils.showLongToast(R.string.sms_reached_limit)
                    } else {
                        ToastUtils.showLongToast(R.string.send_sms_failed)

                    }
                }
            }
        }
    }

    override fun shouldRegisterRouter() = false
    override fun createBinding(): FragmentLoginBinding = FragmentLoginBinding.inflate(layoutInflater)
}
