/*
 * Abstract Runnable that only carries parameters for a task: an enabled flag, a mode, a checked
 * flag, key, value and extra strings, and a ConnectionConfig session. Each constructor fills one
 * combination of these and leaves the rest at Java defaults (false, 0 or null). A subclass's run
 * should therefore only rely on the fields its chosen constructor set.
 */
package com.syvimex.OHA;

import app.bratalia.core.ConnectionConfig;

public abstract class OhaBaseTask implements Runnable {
    protected boolean enabled;
    protected int mode;
    protected boolean checked;
    protected String key;
    protected String value;
    protected String extra;
    protected ConnectionConfig session;

    public OhaBaseTask(boolean _enabled) {
        this.enabled = _enabled;
    }
    public OhaBaseTask(boolean _enabled, boolean _checked) {
        this.enabled = _enabled;
        this.checked = _checked;
    }

    public OhaBaseTask(int _mode) {
        this.mode = _mode;
    }
    public OhaBaseTask(String _key) {
        this.key = _key;
    }

    public OhaBaseTask(boolean _enabled, int _mode) {
        this.enabled = _enabled;
        this.mode = _mode;
    }

    public OhaBaseTask(String _key, String _value) {
        this.key = _key;
        this.value = _value;
    }
    public OhaBaseTask(String _key, String _value, String _extra) {
        this.key = _key;
        this.value = _value;
        this.extra = _extra;
    }
    public OhaBaseTask(int _mode, ConnectionConfig _session) {
        this.mode = _mode;
        this.session = _session;
    }
}
