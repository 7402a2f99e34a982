/*
 * Static front end to Impl's scrambled base64-style codec, where each method delegates to the
 * matching Impl routine. The String overloads collect their text output in a fresh StringRef and
 * return its strData.
 */
package com.quavora.ncache.ncactivate.crypto;

import com.quavora.ncache.ncactivate.utils.StringRef;

public class Crypto
{
    public static String Decode(String data)
    {
	StringRef str= new StringRef();
	Impl.decode(data,str);
	return str.strData;
    }
    
    public static int Decode(String encodedStr, byte[] buffer)
    {
	return Impl.decode(encodedStr,buffer);
    }
    public static String Encode(String data)
    {
	StringRef str= new StringRef();
	Impl.encode(data,str);
	return str.strData;
    }

    public static String Encode( byte[] data, int dataLength)
    {
	String str= new String();
	Impl.encode(data,dataLength, str);

	return str;
    }
}
