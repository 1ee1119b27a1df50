/*
 * Holds a mutable list of BannerBeanItem and adds no behaviour, since every override below only
 * forwards to ArrayList.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
class BannerBean : ArrayList<BannerBeanItem>() {
    /**
     * Lookups and removal by element rely on the data-class equality of BannerBeanItem, so two
     * items with identical fields count as the same element.
     */
    override fun contains(element: BannerBeanItem): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: BannerBeanItem): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: BannerBeanItem): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: BannerBeanItem): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): BannerBeanItem {
        return super.removeAt(index)
    }

}
