/*
 * Public extension adding one more managed string getter to the inherited contract.
 */
package org.belvebex.jmx2snmp.snmp;

import org.weakref.jmx.Managed;

public interface ncachediffExt extends ncacheDiff
{

    
    @Managed
    String getgetpersec();
    
}
