/*
 * Declares an empty public class with no fields or methods.
 */
package com.dormetor.util;

public class Sync {
}
