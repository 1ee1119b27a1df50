package com.telraren.dramax.utils

object BlurBuilder {
  // radius of blur
  @JvmField
  val blurRadius = 7.5f

  // dim amount of foreground
  @JvmField
  val dimAmount = 0.4f
}
