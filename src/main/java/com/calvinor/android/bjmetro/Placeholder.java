/*
 * Declares an empty final class with no fields or methods.
 */
package com.calvinor.android.bjmetro;

public final class Placeholder {
}
