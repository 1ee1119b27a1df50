/*
 * Holds a tag and a date, and equality and hashing use both. Reading either field before it is
 * assigned throws, even inside equals or hashCode.
 */
package com.telraren.dramax.infrastructure.vlog.core

class VLogTagEvent {

    lateinit var tag:String
    lateinit var date:String

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VLogTagEvent) return false

        if (tag != other.tag) return false
        if (date != other.date) return false

        return true
    }

    override fun hashCode(): Int {
        var result = tag.hashCode()
        result = 31 * result + date.hashCode()
        return result
    }

    override fun toString(): String {
        return "VLogTagEvent(tag=$tag, date=$date)"
    }

}
