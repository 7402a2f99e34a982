/*
 * Finds the security and cache configuration files. It looks first in the process working
 * directory and then in the config folder under the install directory given by AppUtil, and throws
 * RuntimeException when neither place has the file.
 */
package com.quavora.ncache.security;

import Quavora.NCache.Common.AppUtil;

import java.io.File;

public class SecurityConfiguration
{
   private static  final String DIRNAME = "config";
   private static final String FILENAME = "jvc-security.conf";
   private static final String FILENAMEAPI = "jvc-cache.conf";

   /**
    * For example, jvc-security.conf in the working directory wins over the copy in the install
    * config folder.
    */
   public static String getConfigurationPath()
   {
       String filePath = GetFileLocalPath(FILENAME);
       if(filePath != null)return filePath;
       filePath = GetFileGlobalPath(FILENAME,DIRNAME);
       if(filePath != null) return filePath;
       throw new RuntimeException("Missing security config file ");
   }

   public static String getConfigurationPathAPI()
   {
       String filePath = GetFileLocalPath(FILENAMEAPI);
       if(filePath != null)return filePath;
       filePath = GetFileGlobalPath(FILENAMEAPI,DIRNAME);
       if(filePath != null) return filePath;
       throw new RuntimeException("Missing config file ");
   }

   private  static String GetFileLocalPath(String fileName)
   {
       String path = System.getProperty("user.dir") + File.separator + fileName;
       // isFile rejects a directory that has the file's name, so the search moves on to the
       // install folder.
       if(new File(path).isFile()) return path;
       return null;
   }

   private static String GetFileGlobalPath(String fileName,String directoryName)
   {
       String ncacheInstallDirectory = AppUtil.getInstallDir();
       String directoryPath = "";
       String filePath = "";
       // With no install directory reported, the search stops here, and the public getters then
       // throw.
       if(ncacheInstallDirectory == null) return null;

       File ncacheDir = new File(ncacheInstallDirectory);
       directoryPath = new File(ncacheDir,directoryName).getPath();
       if(!new File(directoryPath).isDirectory()) return null;

       File combineDirPath = new File(directoryPath);
       filePath = new File(combineDirPath,fileName).getPath();
       if(!new File(filePath).isFile()) return null;

       return filePath;

   }
}
