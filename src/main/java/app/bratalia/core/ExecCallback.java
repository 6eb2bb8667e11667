/*
 * Callback for a command with string arguments; the nested marker interface declares nothing.
 */
package app.bratalia.core;

public interface ExecCallback {

interface EmptyMarker {
}

void onExecute(String cmd, String[] args);
}
