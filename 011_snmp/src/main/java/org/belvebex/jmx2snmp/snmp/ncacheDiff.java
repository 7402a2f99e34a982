/*
 * Package-private contract pairing one managed string getter with an unannotated name setter.
 */
package org.belvebex.jmx2snmp.snmp;

import org.weakref.jmx.Managed;

interface ncacheDiff
{
    @Managed
    String getcachecount();
    
    void setName(String iName); 
}
