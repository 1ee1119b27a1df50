/*
 * Thin data layer that passes popup click reports to the HomeApi service built by VNetClient.
 */
package com.telraren.dramax.biz.main.logic

import com.telraren.dramax.biz.main.api.HomeApi
import com.telraren.dramax.infrastructure.vnet.VNetClient

class MainRepository {
    val api = VNetClient.createService(HomeApi::class.java)

    suspend fun popupClick(popupId: String) = api.popupClick(popupId)
}
