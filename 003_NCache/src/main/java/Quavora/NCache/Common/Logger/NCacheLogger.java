/*
 * Writes a cache's log lines through one java.util.logging logger per instance, named after the
 * cache. The module and message calls log as "module: message" at a level chosen by the method,
 * and the enabled checks ask that same logger.
 */
package Quavora.NCache.Common.Logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes a cache's log through java.util.logging, under the cache's name.
 */
public class NCacheLogger implements ILogger {

    private final Logger _logger;

    public NCacheLogger(String name) {
        // The prefix puts every cache's logger under the jvcache parent, so levels and handlers
        // set there apply unless the child sets its own.
        _logger = Logger.getLogger("jvcache." + name);
    }

    @Override
    public void Error(String module, String message) {
        _logger.log(Level.SEVERE, "{0}: {1}", new Object[]{module, message});
    }

    @Override
    public void Info(String module, String message) {
        _logger.log(Level.INFO, "{0}: {1}", new Object[]{module, message});
    }

    @Override
    public void CriticalInfo(String module, String message) {
        // CriticalInfo logs at WARNING, so it still shows when the level is WARNING.
        _logger.log(Level.WARNING, "{0}: {1}", new Object[]{module, message});
    }

    @Override
    public void DevTrace(String message) {
        _logger.fine(message);
    }

    @Override
    public void Flush() {
    }

    @Override
    public boolean getIsInfoEnabled() {
        return _logger.isLoggable(Level.INFO);
    }

    @Override
    public boolean getIsErrorEnabled() {
        return _logger.isLoggable(Level.SEVERE);
    }
}
