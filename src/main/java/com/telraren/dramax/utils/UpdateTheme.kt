/*
 * Event posted on EventBus carrying the theme applyTheme just set.
 */
package com.telraren.dramax.utils

class UpdateTheme(@JvmField val theme: AppTheme)
