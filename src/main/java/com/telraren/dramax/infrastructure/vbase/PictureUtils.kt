/*
 * Declares an empty singleton object with no members.
 */
package com.telraren.dramax.infrastructure.vbase

object PictureUtils
