/*
 * Wraps nbase64 with a reversible per-character transform. encode scrambles the first length
 * characters of the caller's StringRef in place and then base64-encodes them. decode
 * base64-decodes and then reverses the transform on the decoded characters, and a null output
 * makes it return only the expected decoded length.
 */
package com.quavora.ncache.ncactivate.license;

import com.quavora.ncache.ncactivate.utils.StringRef;

/**
   Encoded Base64 Class. This class will Base64 encode
   the string then perform some transformation on the output.
*/

public class ebase64
{
    public static nbase64 _parent = new nbase64();

	public static String encode( StringRef text, int length )
	{
		if( length == 0 )
			return null;
		if( text == null )
			return null;
		if( text.strData.length( ) == 0 )
			return null;
		// encrypt replaces text.strData, so the caller's string stays transformed after encode
		// returns.
		encrypt( text , length );
		return _parent.encode ( text, length );
	}

	public static int decode( StringRef text, StringRef code )
	{
		if( code == null )
			return _parent.decode( text, null );
		int temp =_parent.decode( text, code);
		// A zero count means no base64 characters were found, so nothing is decrypted.
		if( temp != 0 )
			decrypt( code, temp );
		return temp;
	}
	protected static void encrypt( StringRef code , int length )
	{
		if( length == 0 )
			return ;
		if( code == null )
			return ;
		if( code.strData.length( ) == 0 )
			return ;

        
		char[] temp = code.strData.toCharArray ( );
		for( int counter = 0 ; counter < length ; counter ++)
		{
			// Each character is XORed with a key that runs from 52 up to 254 and then wraps to 1;
			// at position 0, 'A' (0x41) XOR 52 (0x34) gives 0x75, and swapping its nibbles gives
			// 0x57. Only the low 8 bits survive.
			char swapTemp = (char)(((code.strData.charAt( counter ) ^ 
				((((counter + 51) % 254) ) + 1 )) & 0xf ) << 4);
			temp[counter] = 
                (char)( swapTemp | ((( code.strData.charAt( counter ) ^ 
                ((((counter + 51) % 254) ) + 1 )) >> 4 ) & 0xf ));
		
		}
		code.strData =  new String( temp );
	}
	protected static void decrypt( StringRef  code,  int length )
	{
		if( length == 0 )
			return ;
		if( code == null )
			return ;
		if( code.strData.length( ) == 0 )
			return ;

       

		char[] temp = code.strData.toCharArray( );
		for( int counter = 0 ; counter < length ; counter ++)
		{
			char swapTemp =
                (char) (((code.strData.charAt( counter ) & 0x0F) << 4) 
                | 
                ((code.strData.charAt( counter ) >> 4 ) & 0x0F));

			// Swapping the nibbles first and XORing second undoes encrypt: 0x57 at position 0
			// becomes 0x75 and then 0x41.
			temp[counter] = (char)(swapTemp ^ 
                (((((counter + 51) % 254) ) + 1 )));
		}
		code.strData = new String( temp );
	}
}
