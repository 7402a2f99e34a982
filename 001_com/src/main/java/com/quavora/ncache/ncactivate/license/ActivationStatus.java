/*
 * Activation states, each carrying a numeric code (80, 81, 82) that getOrdinal returns.
 */
package com.quavora.ncache.ncactivate.license;

public enum ActivationStatus {

    Activated(80),
    Eval (81),
    Deactivated (82);
    
    private int _value;

    ActivationStatus(int Value) {
        this._value = Value;
    }
    
    /**
     * Maps the argument, not this constant, to its code; a null argument falls through to 81.
     */
    public int getOrdinal(ActivationStatus x)
    {
    	if(x == Activated)
    		return 80;
    	else if(x == Eval)
    		return 81;
    	else if(x == Deactivated)
    		return 82;
    	else
    		return 81; 

    }
    
}
