/*
 * One-method callback taking a string, an int and another string.
 */
package app.bratalia.core;

public interface ValueCallback2 {
public abstract void onValue(String param1, int param2, String param3);
}
