/*
 * Pairs an environment with an SSL flag as a value object whose equality and hash both depend on
 * these two properties.
 */
package com.telraren.dramax.infrastructure.vnet

class VNetEnvConfig(var env: VNetConfig.Environment, var isSSl: Boolean) {
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is VNetEnvConfig) return false
        if (env != o.env) return false
        return isSSl == o.isSSl
    }

    /**
     * Starts from env's hash and folds in isSSl with multiplier 31, so instances that are equal
     * always hash the same.
     */
    override fun hashCode(): Int {
        var result = env.hashCode()
        result = 31 * result + isSSl.hashCode()
        return result
    }

    override fun toString(): String {
        return "VNetEnvConfig(env=" + env + ", isSSl=" + isSSl + ")"
    }
}
