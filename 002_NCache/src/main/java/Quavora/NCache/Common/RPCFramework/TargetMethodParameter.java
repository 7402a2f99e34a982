/*
 * Carries one remote call from RPCService.Invoke to the service, which matches the name and
 * overload against the values of TargetMethodAttribute.
 */
package Quavora.NCache.Common.RPCFramework;

import java.io.Serializable;

/**
 * A remote call: the method's name and overload, and its arguments.
 */
public class TargetMethodParameter implements Serializable {

    private final String _methodName;
    private final int _overload;
    /**
     * Arguments handed to Method.invoke in order; the array is kept as given, not copied.
     */
    private final Object[] _parameterList;

    public TargetMethodParameter(String methodName, int overload, Object[] parameterList) {
        _methodName = methodName;
        _overload = overload;
        _parameterList = parameterList;
    }

    public String getMethodName() {
        return _methodName;
    }

    public int getOverload() {
        return _overload;
    }

    public Object[] getParameterList() {
        return _parameterList;
    }
}
