package Quavora.NCache.Common.RPCFramework.DotNetRPC;

/**
 * The object whose marked methods remote clients call.
 */
public class TargetObject<T> {

    private final T _target;

    public TargetObject(T target) {
        _target = target;
    }

    public T getTarget() {
        return _target;
    }
}
