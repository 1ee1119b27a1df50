/*
 * Holds one host string for each of four environments, compared and hashed by all four values so
 * two configs with the same hosts act as equal.
 */
package com.telraren.dramax.infrastructure.vnet

/**
 * 描述 URL 地址配置
 */
class VNetUrlConfig(
    val urlDev: String,
    val urlTest: String,
    val urlProd: String,
    val urlGary: String
) {
    /**
     * Compares the hosts in declaration order and returns false at the first mismatch; the same
     * object short-circuits to true.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as VNetUrlConfig

        if (this.urlDev != that.urlDev) return false
        if (this.urlTest != that.urlTest) return false
        if (this.urlProd != that.urlProd) return false
        return this.urlGary == that.urlGary
    }

    /**
     * Folds the four host hashes in the same order as equals, each step multiplying by 31, so
     * equal configs always produce equal hash codes.
     */
    override fun hashCode(): Int {
        var result = this.urlDev.hashCode()
        result = 31 * result + this.urlTest.hashCode()
        result = 31 * result + this.urlProd.hashCode()
        result = 31 * result + this.urlGary.hashCode()
        return result
    }

    override fun toString(): String {
        return "VNetUrlConfig(urlDev=" + this.urlDev +
                ", urlTest=" + this.urlTest +
                ", urlProd=" + this.urlProd +
                ", urlGary=" + this.urlGary +
                ")"
    }
}
