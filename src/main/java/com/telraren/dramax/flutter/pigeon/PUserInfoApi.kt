/*
 * Implements UserInfoApi synchronously from UserInfoManager, replacing any null token with an
 * empty string so that Flutter always receives non-null strings.
 */
package com.telraren.dramax.flutter.pigeon

import com.telraren.dramax.infrastructure.passport.UserInfoManager

class PUserInfoApi: UserInfoApi {
    override fun getUserToken(): String {
        return UserInfoManager.getUserToken() ?: ""
    }

    override fun getDeviceToken(): String {
        return UserInfoManager.getDeviceToken() ?: ""
    }

    override fun getUserInfo(): UserInfo {
        // Both tokens are read afresh on each call rather than cached.
        val userToken = UserInfoManager.getUserToken() ?: ""
        val deviceToken = UserInfoManager.getDeviceToken() ?: ""
        return UserInfo(userToken, deviceToken)
    }




}
