package Quavora.NCache.SocketServer;

import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Logger.NCacheLogger;

/**
 * Holds the socket server's log and its settings: error logs on, detailed logs off unless the
 * system properties jvc.logs.errors / jvc.logs.detailed say otherwise.
 */
public class SocketServer_2 {

    public static class Logs {

        private final ILogger _ncacheLog = new NCacheLogger("SocketServer");
        private final boolean _isErrorLogsEnabled = Boolean.parseBoolean(System.getProperty("jvc.logs.errors", "true"));
        private final boolean _isDetailedLogsEnabled = Boolean.getBoolean("jvc.logs.detailed");

        public ILogger getNCacheLog() {
            return _ncacheLog;
        }

        public boolean getIsErrorLogsEnabled() {
            return _isErrorLogsEnabled;
        }

        public boolean getIsDetailedLogsEnabled() {
            return _isDetailedLogsEnabled;
        }
    }

    private static final Logs _logger = new Logs();

    public static Logs getLogger() {
        return _logger;
    }
}
