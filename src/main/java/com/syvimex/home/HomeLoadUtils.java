/*
 * Holds one static hook, onHomeLoaded, whose body does nothing.
 */
package com.syvimex.home;

public abstract class HomeLoadUtils {
	public static void onHomeLoaded() {
	}

}
