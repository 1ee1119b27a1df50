/*
 * Keeps the signed-in user's credentials and the guest device's credentials in one in-memory
 * UserInfo, and copies every change to the default MMKV store under fixed keys. init must run
 * first: it loads all eight keys, using 0 or "" for any that are missing, and sets isInit. Most
 * other methods then throw IllegalStateException through ensureInit. Readers prefer the user's
 * values and fall back to the guest's. Updates overwrite only non-empty or positive fields, while
 * the clear methods reset fields to empty or zero.
 */
package com.telraren.dramax.infrastructure.passport

import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vbase.DeviceInfoManager
import com.telraren.dramax.infrastructure.vbase.NetworkUtils
import com.telraren.dramax.infrastructure.vbase.Utils
import com.tencent.mmkv.MMKV

object UserInfoManager {

    private const val TAG = "UserInfoManager"

    /**
     * If any key string changes, init reads defaults instead of the values saved under the old
     * key.
     */
    private const val KEY_USER_ID = "key_user_id"
    private const val KEY_USER_TOKEN = "key_user_token"
    private const val KEY_USER_REFRESH_TOKEN = "key_user_refresh_token"
    private const val KEY_USER_TOKEN_EXPIRES = "key_user_token_expires"
    private const val KEY_DEVICE_ID = "key_guest_uid"
    private const val KEY_DEVICE_TOKEN = "key_guest_token"
    private const val KEY_DEVICE_REFRESH_TOKEN = "key_guest_refresh_token"
    private const val KEY_DEVICE_TOKEN_EXPIRES = "key_guest_token_expires"

    /**
     * Assigned only in init, so any read before init throws.
     */
    private lateinit var userInfo:UserInfo
    /**
     * Stays null until addExtraSyncInfo first runs.
     */
    private var extraSyncInfo:HashMap<String,String>? = null
    private var isInit = false

    private fun ensureInit(){
        if(!isInit){
            throw IllegalStateException("Please init user manager first")
        }
    }

    /**
     * Empties the guest token, refresh token and expiry in memory and in storage, and keeps the
     * guest id. The callback runs synchronously while this object's lock is still held.
     */
    @Synchronized
    fun clearGuestToken(callback: (() -> Unit)? = null) {
        VpLog.debug(TAG,"clear device token ${userInfo.guestToken}")
        ensureInit()
        userInfo.guestToken.token = ""
        userInfo.guestToken.refreshToken = ""
        userInfo.guestToken.tokenExpires = 0L
        MMKV.defaultMMKV().putString(KEY_DEVICE_TOKEN, "")
        MMKV.defaultMMKV().putString(KEY_DEVICE_REFRESH_TOKEN, "")
        MMKV.defaultMMKV().putLong(KEY_DEVICE_TOKEN_EXPIRES, 0)
        callback?.invoke()
    }


    /**
     * Resets all four user fields. After this, getAccessToken and getUserId fall back to guest
     * values and isUserLoggedIn returns false.
     */
    @Synchronized
    fun clearUserToken(callback: (() -> Unit)? = null) {
        VpLog.debug(TAG,"clear user token ${userInfo.userUidToken}")
        ensureInit()
        userInfo.userUidToken.uid = 0L
        MMKV.defaultMMKV().putLong(KEY_USER_ID, 0L)
        userInfo.userUidToken.token = ""
        MMKV.defaultMMKV().putString(KEY_USER_TOKEN, "")
        userInfo.userUidToken.refreshToken = ""
        MMKV.defaultMMKV().putString(KEY_USER_REFRESH_TOKEN, "")
        userInfo.userUidToken.tokenExpires = 0
        MMKV.defaultMMKV().putLong(KEY_USER_TOKEN_EXPIRES, 0)
        callback?.invoke()
    }

    // The user token wins over the guest token when one is present.
    @Synchronized
    fun getAccessToken():String?{
        ensureInit()
        return if(userInfo.userUidToken.token.isNullOrEmpty()){
            userInfo.guestToken.token
        }else{
            userInfo.userUidToken.token
        }
    }


    /**
     * Builds a new map on every call. Null tokens become "", and uid comes from getUserId, so it
     * is the guest id when no user is set. The nested synchronized calls re-enter the same
     * monitor, and getAccessToken throws before init.
     */
    @Synchronized
    fun getSyncInfo(): HashMap<String,String> {
        val params = HashMap<String,String>()
        params["token"] = getAccessToken() ?: ""
        params["refreshToken"] = getUserRefreshToken() ?: ""
        params["uid"] = "${getUserId()}"
        params["env"] = AppContext.requireAppInfo().env()
        params["userAgent"] = DeviceInfoManager.getDeviceInfo().userAgent
        params["network"] = if (NetworkUtils.isConnected()) "1" else "0"
        params["ourName"] = "Example Games Corp"
        params["ourEmail"] = "contact@company.example"
        // Merged last, so an extra entry with a built-in key such as "uid" replaces that value.
        extraSyncInfo?.let {
            params.putAll(it)
        }
        // Drops both token entries so they are never logged.
        VpLog.debug(TAG,"get basic sync info ${params.filterKeys { it != "token" && it != "refreshToken" }}")
        return params
    }


    @Synchronized
    fun getDeviceToken(): String? {
        ensureInit()
        return userInfo.guestToken.token
    }

    // Falls back to the guest id when no user is logged in.
    @Synchronized
    fun getUserId(): Long {
        ensureInit()
        // For example, with uid 0 and gid 42 the result is 42.
        return if (userInfo.userUidToken.uid == 0L){
            return userInfo.guestToken.gid
        }else {
            userInfo.userUidToken.uid
        }
    }

    @Synchronized
    fun getUserRefreshToken(): String? {
        ensureInit()
        return userInfo.userUidToken.refreshToken
    }

    @Synchronized
    fun getUserToken(): String? {
        ensureInit()
        return userInfo.userUidToken.token
    }

    /**
     * The PassportConfig instance is set first, so later logging can read it. Calling init again
     * reloads everything from storage and replaces the in-memory state.
     */
    @Synchronized
    fun init(config: PassportConfig) {
        PassportConfig.setInstance(config)
        val mmkv = MMKV.defaultMMKV()
        val userId = mmkv.getLong(KEY_USER_ID, 0)
        val userToken = mmkv.getString(KEY_USER_TOKEN, "")
        val userRefreshToken = mmkv.getString(KEY_USER_REFRESH_TOKEN, "")
        val userTokenExpires = mmkv.getLong(KEY_USER_TOKEN_EXPIRES, 0)
        val deviceId = mmkv.getLong(KEY_DEVICE_ID, 0)
        val deviceToken = mmkv.getString(KEY_DEVICE_TOKEN, "")
        val deviceRefreshToken = mmkv.getString(KEY_DEVICE_REFRESH_TOKEN, "")
        val deviceTokenExpires = mmkv.getLong(KEY_DEVICE_TOKEN_EXPIRES, 0)
        userInfo =
            UserInfo(
                UserUidToken(
                    userId,
                    userToken,
                    userRefreshToken,
                    userTokenExpires
                ),
                GuestToken(deviceId, deviceToken, deviceRefreshToken, deviceTokenExpires)
            )
        isInit = true
        VpLog.debug(TAG,"init user info manager $userInfo")
    }

    /**
     * Does not need init. Entries are copied into the map, and a later entry with the same key
     * replaces an earlier one.
     */
    @Synchronized
    fun addExtraSyncInfo(map:HashMap<String, String>){
        if(extraSyncInfo == null) extraSyncInfo = HashMap()
        extraSyncInfo?.putAll(map)
    }

    // A token counts as expired from five minutes before its expiry time on.
    fun isDeviceTokenExpired(): Boolean {
        ensureInit()
        val expireTime = userInfo.guestToken.tokenExpires
        // Worked example with expiry 1000: at now=700, 700-1000=-300 ≥ -300, so it counts as
        // expired. At now=699 the result is -301, so it does not. An expiry of 0, from a clear or
        // a missing key, counts as expired at any positive time.
        val isExpire = Utils.currentTimeSeconds() - expireTime >= -5 * 60L
        VpLog.debug(TAG,"device token isExpire $isExpire Utils.currentUTC() ${Utils.currentTimeSeconds()} , expireTime $expireTime")
        return isExpire
    }

    @Synchronized
    fun isUserLoggedIn(): Boolean {
        ensureInit()
        // Needs both a positive uid and a non-empty token. A uid alone is not enough.
        return userInfo.userUidToken.uid>0
                && !userInfo.userUidToken.token.isNullOrEmpty()
    }


    fun isUserTokenExpired(): Boolean {
        ensureInit()
        val expireTime = userInfo.userUidToken.tokenExpires
        // Follows the same five-minute rule as isDeviceTokenExpired, applied to the user expiry.
        val isExpire = Utils.currentTimeSeconds() - expireTime >= -5 * 60L
        VpLog.debug(TAG,"user token isExpire $isExpire Utils.currentUTC() ${Utils.currentTimeSeconds()} , expireTime $expireTime")
        return isExpire
    }


    /**
     * Token and gid are always written, even when empty. Refresh token and expiry are written only
     * when present, so a response without them keeps the earlier values.
     */
    @Synchronized
    fun updateDeviceToken(guestToken: GuestToken) {
        ensureInit()
        VpLog.debug(TAG,"updateDeviceToken $guestToken")
        userInfo.guestToken.token = guestToken.token
        userInfo.guestToken.gid = guestToken.gid
        MMKV.defaultMMKV().putLong(KEY_DEVICE_ID, guestToken.gid)
        MMKV.defaultMMKV().putString(KEY_DEVICE_TOKEN, guestToken.token)
        if (!guestToken.refreshToken.isNullOrEmpty()) {
            userInfo.guestToken.refreshToken = guestToken.refreshToken
            MMKV.defaultMMKV().putString(KEY_DEVICE_REFRESH_TOKEN, guestToken.refreshToken)
        }
        if (guestToken.tokenExpires>0){
            userInfo.guestToken.tokenExpires = guestToken.tokenExpires
            MMKV.defaultMMKV().putLong(KEY_DEVICE_TOKEN_EXPIRES, guestToken.tokenExpires)
        }
    }

    // Only non-empty values of the given token overwrite the stored ones.
    @Synchronized
    fun updateUserUidToken(
         userUidToken:UserUidToken,
         callback: (() -> Unit)? = null
    ) {
        ensureInit()
        VpLog.debug(TAG,"update user uid Token $userUidToken")
        // Each field is checked on its own, so a uid of 0 keeps the stored uid.
        if (userUidToken.uid>0) {
            userInfo.userUidToken.uid = userUidToken.uid
            MMKV.defaultMMKV().putLong(KEY_USER_ID, userUidToken.uid)
        }

        if (!userUidToken.token.isNullOrEmpty()) {
            userInfo.userUidToken.token = userUidToken.token
            MMKV.defaultMMKV().putString(KEY_USER_TOKEN, userUidToken.token)
        }

        if (!userUidToken.refreshToken.isNullOrEmpty()) {
            userInfo.userUidToken.refreshToken = userUidToken.refreshToken
            MMKV.defaultMMKV().putString(KEY_USER_REFRESH_TOKEN, userUidToken.refreshToken)
        }

        if (userUidToken.tokenExpires>0){
            userInfo.userUidToken.tokenExpires = userUidToken.tokenExpires
            MMKV.defaultMMKV().putLong(KEY_USER_TOKEN_EXPIRES, userUidToken.tokenExpires)
        }

        // Runs only after every field has been written.
        callback?.invoke()
    }



}
