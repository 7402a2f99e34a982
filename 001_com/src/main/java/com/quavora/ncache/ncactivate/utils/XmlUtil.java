package com.quavora.ncache.ncactivate.utils;

/**
 * Class for XMl parsing
 */
public class XmlUtil
{	
	/**
	 * function for extracting data from string using XML tags
	 * @param tag opening tag to look for to get the data
	 * @param xmlToLookIn string to look into
	 * @param valuestrRef receives the text between the opening and closing tag
	 * @return true if both tags were found, false otherwise
	 */
	
	public static boolean ExtractFromXML(String tag,String xmlToLookIn, StringRef valuestrRef)
	{
        String tagEnd = new String("</");
        // Strips the first and last characters, so "<Key>" gives "</Key" without '>'. The tag
        // needs at least two characters.
        tagEnd +=  tag.substring(1, tag.length() - 1);

        // Locate the tag
        int index = xmlToLookIn.indexOf(tag);
        if (index == -1) return false;

        // Read the starting index
        int tagStart = index + tag.length();
        
        // Read the ending index
        int tagLength = xmlToLookIn.indexOf(tagEnd, tagStart) - tagStart;

        // A missing closing tag makes indexOf return -1, so the length is negative and valuestrRef
        // is left unchanged.
        if (tagLength < 0) return false;        

        valuestrRef.strData =  xmlToLookIn.substring(tagStart, tagStart + tagLength); 

        return true;
	}
	
}
