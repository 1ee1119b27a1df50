/*
 * Four result states; unlike StatusSimple, this set includes LOADING.
 */
package com.telraren.dramax.common

enum class Status { SUCCESS, FAIL, ERROR, LOADING }
