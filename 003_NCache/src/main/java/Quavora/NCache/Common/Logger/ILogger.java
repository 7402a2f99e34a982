/*
 * Logging by module and message, plus Flush and checks of whether info and error output are
 * enabled.
 */
package Quavora.NCache.Common.Logger;

public interface ILogger {

    void Error(String module, String message);

    void Info(String module, String message);

    void CriticalInfo(String module, String message);

    void DevTrace(String message);

    void Flush();

    boolean getIsInfoEnabled();

    boolean getIsErrorEnabled();
}
