// Part of the stand-in cluster layer (see ClusterCacheBase): a call that one node asks another to run.
package Quavora.NCache.Caching.Topologies.Clustered;

import java.io.Serializable;

public class Function implements Serializable {

    private final int _opcode;
    private final Object _operand;
    private final boolean _excludeSelf;

    public Function(int opcode, Object operand, boolean excludeSelf) {
        _opcode = opcode;
        _operand = operand;
        _excludeSelf = excludeSelf;
    }

    public int getOpcode() {
        return _opcode;
    }

    public Object getOperand() {
        return _operand;
    }
}
