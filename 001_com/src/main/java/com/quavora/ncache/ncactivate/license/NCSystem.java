package com.quavora.ncache.ncactivate.license;

public class NCSystem 
{
    /***
    * Get the MAC address of all the interfaces installed on the machine.
    * @param info a AdapterInfo object reference
    * @return always zero
    */
    static int GetMacAddresses(AdapterInfo info) throws java.io.IOException
    {
        NetworkInfo.getMacAddress();
        
        return 0;
    }
    
      public final class AdapterInfo 
    { 
        int Type;
        int AddressLength;
        byte[] Address;
        char[] CurrentIpAddress;
        protected AdapterInfo() 
        {
            Address = new byte[8];
            CurrentIpAddress = new char[16];            
        }  
    } 

}
