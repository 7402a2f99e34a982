/*
 * Prepares a stub binary image, time-stamps it through NCMisc and writes it to each stub location
 * for the current platform. Both InitializeStub overloads build the same target list. They read
 * the first of those files that exists, or else assemble the image from two resource-bundle byte
 * arrays and pass it through NCCrypto.Scramble, then write the time-stamped bytes to the
 * locations. They differ in the arguments given to NCMisc.TimeStampData and in how write results
 * combine: the first reports only the last write, while the second stops at the first failed
 * write. getWinSystemDir supplies the Windows locations from java.library.path.
 */
package com.quavora.ncache.ncactivate.license;

import com.quavora.jvcache.runtime.util.RuntimeUtil;
import com.quavora.jvcache.runtime.util.RuntimeUtil.OS;
import com.quavora.ncache.ncactivate.utils.RegUtil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class StubDll
{
	
	private static final String winStub="vcstub.dll";
	/**
	 * The leading dot makes the file hidden in ordinary directory listings on Linux.
	 */
	private static final String linuxStub=".vcstub.so";
	/**
	 * Locates or builds the stub image, time-stamps it and writes it to every stub location.
	 *
	 * @return 0 on success, -1 otherwise
	 */
	public static int InitializeStub(long dwOffset, long dwWinCode, long bpFlags, ActivationStatus status){
		byte[] data;
		String [] stubpath=null;
		OS currentOS=RuntimeUtil.getCurrentOS();
		try{
			if(currentOS==OS.Windows){
				char drive=System.getProperty("user.home").charAt(0);
				// Each java.library.path entry containing "system32" becomes a target, with the
				// stub name appended after a backslash.
				stubpath= getWinSystemDir("system32",System.getProperty("java.library.path"));
				for( int iterator=0; iterator<stubpath.length;iterator++){
					stubpath[iterator]=stubpath[iterator]+"\\"+winStub;}
			}
			else{
				// Repeated slashes act as single separators, so the targets are
				// /usr/lib/.vcstub.so and /usr/bin/.vcstub.so.
				stubpath=new String[]{"//usr//lib//"+linuxStub,"//usr//bin//"+linuxStub};
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		ByteRef baDLLImage=null;
		boolean fFound = false;
		long dllLength=0;
		// The search stops at the first existing file, but a missing path before it still rebuilds
		// the image from resources; for targets [A, B] with only B present, the resource image is
		// built for A and then replaced by B's contents, with fFound set.
		for( int iterator=0; iterator<stubpath.length && !fFound;iterator++)
		{

			if( NCFileUtil.FileExists( stubpath[iterator] ) )
			{

				baDLLImage	= NCFileUtil.ReadFile( stubpath[iterator] );
				dllLength=baDLLImage.data.length;//the way to know the length of array
				fFound = true;
			}
			else{
				try{
					// Both bundles must supply a byte[] under the key "StubDll"; the image is the
					// first array followed by the second.
					byte[] arr1=(byte[])ResourceBundle.getBundle("com.quavora.ncache.licensing.DllData").getObject("StubDll");
					byte[] arr2=(byte[])ResourceBundle.getBundle("com.quavora.ncache.licensing.DllData2").getObject("StubDll");
					//appending two arrays to one..
					dllLength=arr1.length+arr2.length;
					baDLLImage=new ByteRef((int)dllLength); // creating object of 'ByteRef' class byte array
					System.arraycopy(arr1,0,baDLLImage.data,0,arr1.length);
					System.arraycopy(arr2,0,baDLLImage.data,arr1.length,arr2.length);
				}
				catch(MissingResourceException mre){
					mre.printStackTrace();
				}
			}
		// Checked after each path; -1 is returned when neither a file read nor the resource load
		// has produced an image so far.
		if( baDLLImage ==null){
			return -1;
			}
		}
		int result = -1;
		if( fFound )
		{

			// When an existing file passes the version check at dwOffset, the stored registry
			// value AuthCode decides whether it is rewritten: a non-empty value forces dwWinCode
			// to 1, so the code goes on to time-stamp and write.
			if( NCMisc.IsValidVersionMark( baDLLImage.data, (int)dwOffset) )
			{

				if(RegUtil.GetKey("AuthCode").length()!=0){
					dwWinCode = 1;
				}
				// result is still -1 here, so with dwWinCode 0 the method returns -1 and leaves
				// the existing files untouched.
				if(dwWinCode==0){
					if(result>0){
						return  0;
					}
					else{
						return  -1;
					}
				}
			}


		}
		else
		{
			// Only an image built from resources comes here, passed with the byte count past
			// NCMisc.g_DataOffset and with the offset itself; an image read from disk skips this
			// call.
			NCCrypto.Scramble(baDLLImage, +(int)(dllLength - NCMisc.g_DataOffset), NCMisc.g_DataOffset);
		}

		data = baDLLImage.data;//finally giving back the byte[] after editing
		// bpFlags equal to 1 selects the TimeStampData overload that also takes the status object;
		// any other value uses the five-argument form with zeros in the third and fourth
		// arguments.
		if(bpFlags ==1){
			NCMisc.TimeStampData( data, dllLength, 0 , 0, (int)dwOffset, status);
		}
		else
			NCMisc.TimeStampData( data, dllLength, 0 , 0, (int)dwOffset);
		//write file locaion and the byte[] into file.
		boolean success=false;
		// Every target is written, but success is overwritten on each pass, so the return value
		// reflects only the last location.
		for(int iterator=0;iterator<stubpath.length ;iterator++){
			success=NCFileUtil.WriteFile(stubpath[iterator], data, data.length);
		}

		if( success ){return 0;}

		return -1;
	}

	/**
	 * Same flow as the overload above, except that dwAuthCode becomes the fourth argument of the
	 * five-argument TimeStampData call and writing stops at the first failure.
	 */
	public static int InitializeStub( long dwOffset, long nStubType, long dwAuthCode, long dwWinCode, long bpFlags, ActivationStatus	status)
	{
		byte[] data;
		String [] stubpath=null;
		OS currentOS=RuntimeUtil.getCurrentOS();
		try{
			if(currentOS==OS.Windows){
				char drive=System.getProperty("user.home").charAt(0);
				stubpath=  getWinSystemDir("system32",System.getProperty("java.library.path"));
				for( int iterator=0; iterator<stubpath.length;iterator++){
					stubpath[iterator]=stubpath[iterator]+"\\"+winStub;}
			}
			else{
				stubpath=new String[]{"//usr//lib//"+linuxStub,"//usr//bin//"+linuxStub};
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		ByteRef baDLLImage=null;
		boolean fFound = false;
		long dllLength=0;
		for( int iterator=0; iterator<stubpath.length && !fFound;iterator++)
		{

			if( NCFileUtil.FileExists( stubpath[iterator] ) )
			{

				baDLLImage	= NCFileUtil.ReadFile( stubpath[iterator] );
				dllLength=baDLLImage.data.length;//the way to know the length of array
				fFound = true;
			}
			else{
				try{
					byte[] arr1=(byte[])ResourceBundle.getBundle("com.quavora.ncache.licensing.DllData").getObject("StubDll");
					byte[] arr2=(byte[])ResourceBundle.getBundle("com.quavora.ncache.licensing.DllData2").getObject("StubDll");
//appending two arrays to one..
					dllLength=arr1.length+arr2.length;
					baDLLImage=new ByteRef((int)dllLength); // creating object of 'ByteRef' class byte array
					System.arraycopy(arr1,0,baDLLImage.data,0,arr1.length);
					System.arraycopy(arr2,0,baDLLImage.data,arr1.length,arr2.length);
				}
				catch(MissingResourceException mre){
					mre.printStackTrace();
				}
			}

			if( baDLLImage ==null){
				return -1;
			}
		}
		int result = -1;
		if( fFound )
		{

			if( NCMisc.IsValidVersionMark( baDLLImage.data, (int)dwOffset) )
			{

				if(RegUtil.GetKey("AuthCode").length()!=0){
					dwWinCode = 1;
				}
				if(dwWinCode==0){
					return  (result>0)? 0:-1;
				}
			}


		}
		else
		{
			NCCrypto.Scramble(baDLLImage, +(int)(dllLength - NCMisc.g_DataOffset), NCMisc.g_DataOffset);
		}


		data = baDLLImage.data;//finally giving back the byte[] after editing
		if(bpFlags ==1){
        	NCMisc.TimeStampData( data, dllLength, 0 , 0, (int)dwOffset, status);
		}
		else
			NCMisc.TimeStampData( data, dllLength, 0 , (int)dwAuthCode, (int)dwOffset);
		
		//write file locaion and the byte[] into file.
		boolean success=true;
		// success starts true so the loop runs at all; the first failed write ends it, leaving
		// later targets unwritten, and the method returns -1.
		for(int iterator=0;iterator<stubpath.length && success ;iterator++){
			success=NCFileUtil.WriteFile(stubpath[iterator], data, data.length);
		}

		if( success ){return 0;}

		return -1;

	}


	/**
	 * Tokens are taken with ';' as the delimiter and matched by case-sensitive substring, and
	 * duplicates are dropped in first-seen order, so
	 * "C:\Windows\system32;C:\Windows;C:\Windows\system32" yields one entry; no match yields an
	 * empty array.
	 */
	private static String[] getWinSystemDir(String winVerDirName, String str) 
	{ 
		StringTokenizer st = new StringTokenizer(str);
		Vector paths = new Vector();
		String eachLine = "";
		while (st.hasMoreTokens()) {
			eachLine = st.nextToken(";");
			if((eachLine.indexOf(winVerDirName)!=-1) && !paths.contains(eachLine)){
				paths.add(eachLine);
			}
		}
		return (String[])paths.toArray(new String[0]);
	}

}
