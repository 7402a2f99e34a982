/*
 * Whole-file write, existence check and read; the default read also runs
 * NCCrypto.EncryptDecryptBytes over every byte past NCMisc.g_DataOffset, so callers receive the
 * payload already decrypted.
 */
package com.quavora.ncache.ncactivate.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class NCFileUtil {
    /// Write data to the file

  public static boolean WriteFile(String fileName,byte[] pDataWrite,int sizeOfBuffer)
  {
     try {
            File fobj = new File(fileName);
            FileOutputStream dos1 = null;
            
            // Replaces any existing file with all of pDataWrite; sizeOfBuffer is not consulted,
            // and any exception yields false instead of propagating.
            dos1 = new FileOutputStream(new File(fileName));
            dos1.write(pDataWrite);
            dos1.close();
            return true;
        }
        catch (Exception ec) {
            return false;
        }
    
  }
    
    public static boolean FileExists(String fileName)
    {
        File fobj = new File(fileName);
        return fobj.exists();
    }
    
    public static ByteRef ReadFile(String fileName)
    {
        return ReadFile(fileName,true);
    }
    

    public static ByteRef ReadFile(String fileName, boolean bOffset)
    {
        try {
            File fobj = new File(fileName);
            FileInputStream dis = new FileInputStream(new File(fileName));
            
            // get the file content 
            long size = fobj.length(); 
            // The buffer is sized from the file length at this moment, cast to int.
            byte[] dataBuffer = new byte[(int)size];
            
            dis.read(dataBuffer);
            dis.close();
            ByteRef data = new ByteRef();
            data.data = dataBuffer;
            
            if (bOffset)
            {
                // For a file shorter than g_DataOffset the length passed is negative and no byte
                // is transformed.
                NCCrypto.EncryptDecryptBytes(data, size - NCMisc.g_DataOffset, NCMisc.g_DataOffset);                     
            }
            return data;
        }
        catch (FileNotFoundException e) {
            return null;
        } 
        catch(SecurityException ex) {  
            // Permission denials propagate, while missing or unreadable files return null.
            throw ex;
        } 
        catch (Exception ex) {
            return null;
        }
               
    }

}
