/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.telraren.dramax.utils;

public abstract class UtilsBase {
}
