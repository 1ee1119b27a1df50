/*
 * Three result states, the same values as Status without LOADING.
 */
package com.telraren.dramax.common

enum class StatusSimple { SUCCESS, FAIL, ERROR }
