/*
 * Holds a master switch for the bridge's log plus one switch per trace level; only error tracing
 * starts on, and the master flag, notices, warnings and debug start off.
 */
package Quavora.NCache.Bridging.Configuration;

import java.io.Serializable;

public class BridgeLogConfiguration implements Serializable {

    private boolean _enabled;
    /**
     * True by default, unlike the other levels, so errors are traced once the log is enabled.
     */
    private boolean _traceErrors = true;
    private boolean _traceNotices;
    private boolean _traceWarnings;
    private boolean _traceDebug;

    public boolean getEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean value) {
        _enabled = value;
    }

    public boolean getTraceErrors() {
        return _traceErrors;
    }

    public void setTraceErrors(boolean value) {
        _traceErrors = value;
    }

    public boolean getTraceNotices() {
        return _traceNotices;
    }

    public void setTraceNotices(boolean value) {
        _traceNotices = value;
    }

    public boolean getTraceWarnings() {
        return _traceWarnings;
    }

    public void setTraceWarnings(boolean value) {
        _traceWarnings = value;
    }

    public boolean getTraceDebug() {
        return _traceDebug;
    }

    public void setTraceDebug(boolean value) {
        _traceDebug = value;
    }
}
