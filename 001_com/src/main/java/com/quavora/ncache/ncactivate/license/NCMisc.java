/*
 * Reads and writes evaluation records in a stub file whose first g_DataOffset bytes are padding.
 * The record for an index occupies 16 bytes from g_DataOffset + 16 + 16 * index, stored as
 * big-endian 16-bit words. TimeStampData fills a record, then XOR-transforms everything past the
 * padding. ReadEvaluationData finds the stub via getStubPath, reads and decrypts it with
 * NCFileUtil, unpacks the record with GetInstallTime, checks it with IsValidVersionMark and adds
 * the extension count from the registry. Activation codes are read from the registry and decoded
 * with NCCrypto.EDecode.
 */
package com.quavora.ncache.ncactivate.license;

import com.quavora.jvcache.runtime.exceptions.LicensingException;
import com.quavora.jvcache.runtime.exceptions.LocalVerificationFailedException;
import com.quavora.jvcache.runtime.util.RuntimeUtil;
import com.quavora.jvcache.runtime.util.RuntimeUtil.OS;
import com.quavora.ncache.ncactivate.utils.AppUtil;
import com.quavora.ncache.ncactivate.utils.RegUtil;
import com.quavora.ncache.ncactivate.utils.StringRef;

import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

public class NCMisc {

    public static final String winStub = "vcstub.dll";
    public static final String linuxStub = ".vcstub.so";
    /// Size of the dummy data at the start of the file.
    public static int g_DataOffset = 4104;

    /**
     * Write date(version mark) at the specified (index*16) byte, after the
     * first 16 bytes following the data offset. The mark is not readable since
     * we encrypt before writing.
     */
    static void TimeStampData(byte[] data, long count, int majorVersion, int minorVersion, int index) {
        // Index 0 starts at 4104 + 16 = 4120 and index 2 at 4152. Seven words follow (year, month,
        // day, major version, a zero word, minor version and status), using 14 of the 16 bytes.
        int offs = 0;
        offs += NCMisc.g_DataOffset;
        offs += 16;
        offs += 16 * index;
        SystemTime systemTime = new SystemTime();
        NCMisc.WriteWordToByteArray(systemTime.wYear, data, offs);
        offs += 2;
        NCMisc.WriteWordToByteArray(systemTime.wMonth, data, offs);
        offs += 2;
        NCMisc.WriteWordToByteArray(systemTime.wDay, data, offs);
        offs += 2;
        NCMisc.WriteWordToByteArray((short) majorVersion, data, offs);
        offs += 2;
        short res1 = 0;
        NCMisc.WriteWordToByteArray(res1, data, offs);
        offs += 2;
        NCMisc.WriteWordToByteArray((short) minorVersion, data, offs);
        offs += 2;
        // The status word written here is always Eval's code, 81.
        NCMisc.WriteWordToByteArray((short) ActivationStatus.Eval.getOrdinal(ActivationStatus.Eval), data, offs);
        offs += 2;

        ByteRef dataWrap = new ByteRef();
        dataWrap.data = data;

        // The XOR runs over the whole region from the offset to count, so data must arrive
        // decrypted; an already encrypted buffer would be turned back to plain form, other records
        // included.
        NCCrypto.EncryptDecryptBytes(dataWrap, (int) (count - NCMisc.g_DataOffset), NCMisc.g_DataOffset);
    }

    /**
     * Write date(version mark) at the specified (index*16) byte, after the
     * first 16 bytes following the data offset. The mark is not readable since
     * we encrypt before writing.
     */
    static void TimeStampData(byte[] data, long count,
            int majorVersion, int minorVersion,
            int index, ActivationStatus activated) {
        int offs = 0;
        offs += NCMisc.g_DataOffset;
        offs += 16;
        offs += 16 * index;
        SystemTime systemTime = new SystemTime();
        NCMisc.WriteWordToByteArray(systemTime.wYear, data, offs);
        offs += 2;
        NCMisc.WriteWordToByteArray(systemTime.wMonth, data, offs);
        offs += 2;
        NCMisc.WriteWordToByteArray(systemTime.wDay, data, offs);
        offs += 2;
        NCMisc.WriteWordToByteArray((short) majorVersion, data, offs);
        offs += 2;
        short res1 = 0;
        NCMisc.WriteWordToByteArray(res1, data, offs);
        offs += 2;
        NCMisc.WriteWordToByteArray((short) minorVersion, data, offs);
        offs += 2;

        // A status of 80 already present in the SystemTime is kept; otherwise the word written is
        // activated.ordinal(), the enum position 0, 1 or 2 rather than its 80-82 code.
        if (systemTime.wSecond == ActivationStatus.Activated.getOrdinal(ActivationStatus.Activated) && systemTime.wSecond != ActivationStatus.Deactivated.getOrdinal(ActivationStatus.Deactivated)) {
            NCMisc.WriteWordToByteArray(systemTime.wSecond, data, offs);
            offs += 2;
        } else {
            systemTime.wSecond = (short) activated.ordinal();
            NCMisc.WriteWordToByteArray(systemTime.wSecond, data, offs);
            offs += 2;
        }


        ByteRef dataWrap = new ByteRef();
        dataWrap.data = data;

        NCCrypto.EncryptDecryptBytes(dataWrap, (int) (count - NCMisc.g_DataOffset), NCMisc.g_DataOffset);
    }

    /**
     * Get the date(offset) at the specified (index*16) byte. This does not take
     * care of decrypting the data before it is returned. We assume it has been
     * decrypted. The data is not readable as it is.
     */
    public static void GetInstallTime(byte[] data, long index, SystemTime time) {
        // Null data leaves time untouched. Fields receive the words in written order, so
        // wDayOfWeek holds the day, wDay the major version, wHour the zero word, wMinute the minor
        // version and wSecond the status.
        int offs = 0;
        if (data != null) {

            offs = (int) (offs + NCMisc.g_DataOffset + 16 + 16 * index);

            time.wYear = NCMisc.ReadWordFromByteArray(data, offs);
            offs += 2;
            time.wMonth = NCMisc.ReadWordFromByteArray(data, offs);
            offs += 2;
            time.wDayOfWeek = NCMisc.ReadWordFromByteArray(data, offs);
            offs += 2;
            time.wDay = NCMisc.ReadWordFromByteArray(data, offs);
            offs += 2;
            time.wHour = NCMisc.ReadWordFromByteArray(data, offs);
            offs += 2;
            time.wMinute = NCMisc.ReadWordFromByteArray(data, offs);
            offs += 2;
            time.wSecond = NCMisc.ReadWordFromByteArray(data, offs);
            offs += 2;
        }
    }

    /**
     * Reads the record's first words straight from data, which must already be decrypted. The year
     * must fall in 2005 to 3500, the month be at most 12 and the day at most 31; zero or negative
     * months and days still pass.
     */
    public static boolean IsValidVersionMark(byte[] data, int index) {
        int offs = 0;
        offs += g_DataOffset;
        offs += 16;
        offs += index * 16;
        SystemTime systemTime = new SystemTime();
        systemTime.wYear = NCMisc.ReadWordFromByteArray(data, offs);
        offs += 2;
        systemTime.wMonth = NCMisc.ReadWordFromByteArray(data, offs);
        offs += 2;
        systemTime.wDay = NCMisc.ReadWordFromByteArray(data, offs);
        offs += 2;
        systemTime.wMinute = NCMisc.ReadWordFromByteArray(data, offs);
        offs += 2;
        if (systemTime.wYear >= 2005 && systemTime.wYear <= 3500) {
            if (systemTime.wMonth > 12) {
                return false;
            }
            if (systemTime.wDay > 31) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Applies the same range checks to fields already unpacked; for example, year 2004 or month 13
     * gives false.
     */
    public static boolean IsValidVersionMark(SystemTime systemTime){
        
        if (systemTime.wYear >= 2005 && systemTime.wYear <= 3500) {
            if (systemTime.wMonth > 12) {
                return false;
            }
            if (systemTime.wDay > 31) {
                return false;
            }
        } else {
            return false;
        }
        
        return true;
    }
    
    /**
     * Big-endian: bytes 00 00 01 02 give 258.
     */
    public static int ReadIntFromByteArray(byte[] data, int index) {
        int val = 0;
        for (int i = 0; i < 4; i++) {
            val += (data[index + i] & 0xFF) << (8 * (3 - i));
        }
        return val;

    }

    /**
     * Big-endian 16-bit read: 0x07 0xD5 gives 2005. An index past the array end surfaces as a
     * LicensingException, so a truncated stub reads as missing evaluation data.
     */
    public static short ReadWordFromByteArray(byte[] data, int index) {
        short val = 0;
        try {
            for (int i = 0; i < 2; i++) {
                val += (data[index + i] & 0xFF) << (8 * (1 - i));
            }
        } catch (Exception exc) {
            throw new LicensingException("Unable to find file containing evaluation data");
        }
        return val;

    }

    /**
     * Big-endian inverse of ReadIntFromByteArray: 258 becomes {0, 0, 1, 2}.
     */
    public static byte[] intToByteArray(int value) {
        byte[] b = new byte[4];
        for (int i = 0; i < b.length; i++) {
            int offset = (b.length - 1 - i) * 8;
            b[i] = (byte) ((value >>> offset) & 0xFF);
        }
        return b;
    }

    public static void WriteIntToByteArray(int val, byte[] data, int index) {
        for (int i = 0; i < 4; i++, index++) {
            int offset = (3 - i) * 8;
            data[index] = (byte) ((val >>> offset) & 0xFF);
        }
    }
    
    /**
     * Writes the low 16 bits, high byte first: 2005 becomes 0x07, 0xD5; masking with 0xFF drops
     * the sign extension of negative values.
     */
    public static void WriteWordToByteArray(short val, byte[] data, int index) {
        for (int i = 0; i < 2; i++, index++) {
            int offset = (1 - i) * 8;
            data[index] = (byte) ((val >>> offset) & 0xFF);
        }
    }

    /**
     * Read all data from file
     */
    public static byte[] ReadEvaluationData() {
        // Reads the first stub path that exists, in raw still-encrypted form since ReadFile is
        // told not to decrypt. Returns null when no path exists and throws when the file cannot be
        // read.
        String[] fileName = null;
        OS curOS = RuntimeUtil.getCurrentOS();
        ByteRef fBuf = null;

        try {
            fileName = NCMisc.getStubPath();
        } catch (Exception ex) {

            throw new LicensingException("Unable to find file containing evaluation data");
        }
        int len = fileName.length;

        for (int i = 0; i < len; i++) {
            if (NCFileUtil.FileExists(fileName[i])) {
                fBuf = NCFileUtil.ReadFile(fileName[i], false);

                if (fBuf == null) {
                    throw new LicensingException("Unable to read file containing evaluation data");
                }

                if (fBuf.data == null) {
                    throw new LicensingException("Unable to read file containing evaluation data");
                }
                break;
            }
        }
        if (fBuf != null) {
            return fBuf.data;
        } else {
            return null;
        }
    }

    /**
     * Return the Date at index from the stub file
     */
    public static int ReadEvaluationData(long index, SystemTime time) {
        // ReadEvaluationData(String[]) decrypts everything past g_DataOffset before the record is
        // unpacked here.
        String[] fileName = NCMisc.getStubPath();
        ByteRef fBuf = NCMisc.ReadEvaluationData(fileName);
        return ReadEvaluationData(fBuf.data, index, time);
    }

    /**
     * Throws on an invalid record and otherwise returns 0, after replacing wHour (the record's
     * zero word) with the extension count from AppUtil, or 0 when the registry resource is
     * missing.
     */
    public static int ReadEvaluationData(byte[] data, long index, SystemTime time) {
        
        NCMisc.GetInstallTime(data, index, time);
        
        boolean valid = NCMisc.IsValidVersionMark(time);
        
        if(!valid){
            throw new LicensingException("Valid evaluation data not found. Version mark missing");
        }
        try {

            RegUtil.LoadRegistry();
            AppUtil appUtil = new AppUtil();
            time.wHour = (short)appUtil.getExtensionsUsed();
        } catch (MissingResourceException e) {
            time.wHour = 0;
        }
        
        return 0;
    }

    /**
     * Returns false whether or not getStubPath throws.
     */
    public boolean allowEvalVerification() {
        try {
            NCMisc.getStubPath();
            return false;
        } catch (LicensingException exc) {
            
            return false;
        }
    }

    /**
     * Each iteration either reads the path and stops or throws LocalVerificationFailedException,
     * so only the first path is tried; an empty array returns null.
     */
    public static ByteRef ReadEvaluationData(String[] fileName) {
        int count = fileName.length;
        ByteRef fBuf = null;
        for (int i = 0; i < count; i++) {

            if (NCFileUtil.FileExists(fileName[i])) {
                fBuf = NCFileUtil.ReadFile(fileName[i]);
                if (fBuf == null) {
                    throw new LicensingException("Invalid Authentication Code: Stage " + "007");
                }

                if (fBuf.data == null) {
                    throw new LicensingException("Invalid Authentication Code: Stage " + "008");
                }

                break;
            } else {

                throw new LocalVerificationFailedException("Failed to load info, contacting local server.");
            }
        }
        return fBuf;
    }

    /**
     * On Windows, each java.library.path entry containing "system32" gets "\vcstub.dll" appended,
     * giving an empty array when none match. Elsewhere, two fixed paths under /usr/lib and
     * /usr/bin are used, and any exception becomes a LicensingException.
     */
    public static String[] getStubPath() {
        String[] path = null;
        OS curOS = RuntimeUtil.getCurrentOS();
        try {

            if (curOS == OS.Windows) {
                String s = System.getProperty("user.home");
                String sysPath = System.getProperty("java.library.path");
                path = getWinSystemDir("system32", sysPath);
                for (int i = 0; i < path.length; i++) {
                    path[i] = path[i] + "\\" + winStub;
                }
            } else {
                path = new String[]{
                    "//usr//lib//" + linuxStub,
                    "//usr//bin//" + linuxStub
                };
            }
            return path;
        } catch (Exception exc) {
            throw new LicensingException("Unable to find file containing evaluation data");
        }
    }
 
    /**
     * Decodes the registry's AuthCode value with NCCrypto.EDecode into code.strData; a missing
     * registry resource propagates unchanged.
     */
    public static void ReadActivationCode(StringRef code) {
        try {

            RegUtil.LoadRegistry();
            StringRef authCode = new StringRef();
            authCode.strData = RegUtil.GetKey("AuthCode");
            code.strData = NCCrypto.EDecode(authCode);
        } catch (MissingResourceException e) {
            throw e;
        }

    }
    
    
    private static String[] getWinSystemDir(String path, String libraryPath){
        
            // nextToken(";") switches the tokenizer's delimiters to ';'. Entries containing path,
            // compared case-sensitively, are kept once each in first-seen order.
            StringTokenizer st = new StringTokenizer(libraryPath);
            Vector tokens = new Vector();
            String token = "";
            
            while(st.hasMoreTokens()){
                token = st.nextToken(";");
                
                if(token.indexOf(path) != -1 && !tokens.contains(token))
                    tokens.add(token);
            }
     
            return (String[])tokens.toArray(new String[0]);
    }
    
    
    
}
