/*
 * Declares an empty public class that has no fields or methods.
 */
package com.telraren.dramax.configuration;

public class Constant {
}
