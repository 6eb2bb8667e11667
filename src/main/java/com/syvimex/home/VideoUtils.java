/*
 * Declares an empty abstract class; it holds no members at all.
 */
package com.syvimex.home;

public abstract class VideoUtils {
}
