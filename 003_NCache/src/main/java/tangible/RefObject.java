package tangible;

/**
 * A value passed by reference: the callee sets argvalue.
 */
public final class RefObject<T> {

    public T argvalue;

    public RefObject(T refarg) {
        argvalue = refarg;
    }
}
