/*
 * Response payload that holds an integer code and an integer message.
 */
package com.telraren.dramax.biz.verification

data class VerificationBean(
    var code: Int,
    var message: Int,
)
