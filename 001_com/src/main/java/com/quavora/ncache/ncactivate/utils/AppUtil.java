/*
 * Holds the shared activation state and the checks the activation tool runs. The edition and
 * version are derived from the install code, and authorization keys are decoded and matched
 * against this host. Evaluation extension keys are checked against a masked table and counted in
 * the registry properties. The activation data and the three type settings are static, so every
 * instance sees the same values. Activate and DeactKey record their codes through RegUtil and
 * persist them with StoreRegistry. Activate and DeactStub then call the stub with an activated or
 * deactivated status.
 */
package com.quavora.ncache.ncactivate.utils;

import com.quavora.jvcache.runtime.exceptions.LicensingException;
import com.quavora.ncache.ncactivate.appdata.MachineInfo;
import com.quavora.ncache.ncactivate.appdata.ProductInfo;
import com.quavora.ncache.ncactivate.appdata.UserInf;
import com.quavora.ncache.ncactivate.cmdline.exceptions.InvalidKeyException;
import com.quavora.ncache.ncactivate.crypto.Crypto;
import com.quavora.ncache.ncactivate.license.ActivationStatus;
import com.quavora.ncache.ncactivate.license.NCCpuInfo;
import com.quavora.ncache.ncactivate.license.StubDll;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;


public class AppUtil {

    /**
     * Cached edition id: -1 means not yet resolved, and once set it is returned without looking at
     * the install code again.
     */
    private static int editionId = -1;
    /**
     * Cached version prefix of the decoded install code, shared by both getVersion overloads and
     * by getEditionID.
     */
    private static String version = null;

    public eDeActivationType getDeActivationType() {
        return deActType;
    }

    public eActivationType getAppActivationType() {
        return actType;
    }

    public void setAppActivationType(eActivationType actType) {
        AppUtil.actType = actType;
    }

    public void setDeActivationType(eDeActivationType deActType) {
        AppUtil.deActType = deActType;
    }

    public eLicenseType getLicenseType() {
        return licType;
    }

    public void setLicenseType(eLicenseType licType) {
        AppUtil.licType = licType;
    }

    public ActivationData getActivationData() {
        return info;
    }

    public ProductInfo getProductInfo() {
        return this.getActivationData().Product;
    }

    public UserInf getUserInfo() {
        return this.getActivationData().User;
    }

    public MachineInfo getMachineInfo() {
        return this.getActivationData().Machine;
    }

    /**
     * These fields are static, so a setter called on any instance changes what every other
     * instance reads.
     */
    static eActivationType actType;
    static eDeActivationType deActType;
    static eLicenseType licType;
    static ActivationData info = new ActivationData();

    /**
     * Accepts only a 17-character key that matches a table entry whose index is not below the
     * count already used. On success the new count (index + 1) plus a random number is encoded
     * into ExtCode and written to disk. Example: a key matching entry 1 with one extension used
     * stores "2:<random>:xtension", so getExtensionsUsed later returns 2.
     */
    public final boolean ValidateEvalKey(String extKey) throws InvalidKeyException {
        AppUtil util = new AppUtil();

        if (extKey.length() != 17) {
            throw new InvalidKeyException("The specified key is not valid. Please supply a valid extension key.");
        }

        // An unmatched key gives -1, which is below any used count (always 0 or more), so the next
        // check rejects it.
        int idx = util.getExtKeyIndex(extKey.toCharArray());

        if (idx < util.getExtensionsUsed()) {
            throw new InvalidKeyException("The specified key is not valid. Please supply a valid extension key.");
        }

        Random rand = new Random();

        RegUtil.setKey("ExtCode", Crypto.Encode(String.format("%d:%d:xtension", idx + 1, rand.nextInt())));
        System.out.println("JvCache evaluation period has been extended.");

        RegUtil.StoreRegistry();
        return true;
    }

    /**
     * Loads a properties resource from the classpath. An IOException during loading is printed to
     * standard error, and the Properties object created so far is returned.
     */
    public Properties loadResourceBundle(String resourceName) {
        InputStream inputStream;
        Properties prop = null;
        try {
            inputStream = AppUtil.class.getClassLoader().getResourceAsStream(resourceName);
            prop = new Properties();
            prop.load(inputStream);
        } catch (IOException ex) {
            System.err.println(ex.toString());
        }
        return prop;
    }

    /**
     * The decoded key must have at least five colon-separated fields. Checks run in this order:
     * the edition letter picks the license type, then host name, processor count (production
     * only), product version, and finally up to four MAC addresses. The first check that fails
     * decides the result.
     */
    public VerifyResult VerifAuthKey(String key) throws IOException {
        String edition = "";
        String mac1 = "";
        String mac2 = "";
        String mac3 = "";
        String mac4 = "";
        String inKey = key;

        inKey = Crypto.Decode(inKey);

        // edition:machine:cpus:process:version, followed by up to four MAC addresses
        String[] token = inKey.split(":");
        int tokenCount = token.length;

        edition = token[0].toLowerCase();
        String machineName = token[1].toLowerCase();
        String cpuinfo = token[2].toLowerCase();
        String processInfo = token[3].toLowerCase();
        String Version = token[4].toLowerCase();

        // MAC fields are optional, and absent ones stay empty strings.
        if (tokenCount >= 6) {
            mac1 = token[5].toLowerCase();
        }

        if (tokenCount >= 7) {
            mac2 = token[6].toLowerCase();
        }

        if (tokenCount >= 8) {
            mac3 = token[7].toLowerCase();
        }

        if (tokenCount >= 9) {
            mac4 = token[8].toLowerCase();
        }

        if (edition.isEmpty()) {
            return VerifyResult.ErrKey;
        }

        eLicenseType licenseType;
        // Only an edition starting with 'c' counts as production; every other non-empty edition is
        // developer, which skips the processor check.
        if (edition.charAt(0) == 'c') {
            licenseType = eLicenseType.Production;
        } else {
            licenseType = eLicenseType.Developer;
        }

        if (machineName.compareToIgnoreCase(EnvironmentUtil.GetCompName()) != 0) {
            return VerifyResult.ErrMac;
        }

        int processors = Integer.parseInt(cpuinfo);

        // Example: a key issued for 4 processors fails on a host reporting 8, but passes on one
        // reporting 2 or 4.
        if (licenseType == eLicenseType.Production && processors < NCCpuInfo.GetNumProcessors()) {
            return VerifyResult.ErrNumCpu;
        }

        if (Version.compareToIgnoreCase(this.getProductInfo().Version) != 0) {
            return VerifyResult.ErrVersion;
        }

        // The comparison is case-insensitive against addresses already normalised by
        // EnvironmentUtil, and any one match is enough for success.
        ArrayList<String> adapterInfo = EnvironmentUtil.GetAdaptersInfo();

        if (EnvironmentUtil.GetAdapter(adapterInfo, mac1) != -1) {
            return VerifyResult.Success;
        }

        if (EnvironmentUtil.GetAdapter(adapterInfo, mac2) != -1) {
            return VerifyResult.Success;
        }

        if (EnvironmentUtil.GetAdapter(adapterInfo, mac3) != -1) {
            return VerifyResult.Success;
        }

        if (EnvironmentUtil.GetAdapter(adapterInfo, mac4) != -1) {
            return VerifyResult.Success;
        }

        return VerifyResult.ErrMac;

    }

    public String generateMachineInfoCode() {
        return Crypto.Encode(this.getActivationData().ToLinearText());
    }

    /**
     * Blanks the deactivation code before storing the auth code, so only one of the two is set. It
     * saves the activation data and writes the properties file before calling the stub, then
     * returns 1 if the stub call throws and 0 otherwise.
     */
    public int Activate(String inKey) {
        RegUtil.setKey(RegKeys.DeactCode.toString(), "");
        RegUtil.setKey(RegKeys.AuthCode.toString(), inKey);
        this.getActivationData().Save();
        RegUtil.StoreRegistry();

        try {
            StubDll.InitializeStub(25L, 0L, 1L, ActivationStatus.Activated);
        } catch (Exception exp) {
            return 1;
        }
        return 0;
    }

    /**
     * Reverse of Activate: stores the deactivation code, blanks the auth code and persists both.
     * It does not call the stub; DeactStub does that separately.
     */
    public int DeactKey(String key) {
        RegUtil.setKey(RegKeys.DeactCode.toString(), key);
        RegUtil.setKey(RegKeys.AuthCode.toString(), "");
        RegUtil.StoreRegistry();
        return 0;
    }

    /**
     * Any failure, including a negative stub result, surfaces as a single generic exception.
     * SneakyThrows lets that checked Exception escape without a throws clause.
     */
    @SneakyThrows
    public void DeactStub() {
        try {
            if (StubDll.InitializeStub(25L, 0L, 1L, ActivationStatus.Deactivated) < 0) {
                throw new LicensingException();
            }
        } catch (Exception exp) {
            throw new Exception("Failed to Deactivate, Please make sure to execute with administrative rights.");
        }
    }

    /**
     * Returns the cached id when set. Otherwise it resolves the version from the given install
     * code, or from the stored one when the argument is null, and maps the second dash-separated
     * token. Example: "x-dev-a-b" has more than three tokens and "dev" gives 19. An unknown token
     * leaves editionId at -1, so the lookup repeats on the next call. Because version is cached, a
     * different install code passed later does not change the outcome.
     */
    public static int getEditionID(String installCode) {
        if (editionId != -1) {
            return editionId;
        }
        if (installCode == null) {
            version = getVersion();
        } else {
            version = getVersion(installCode);
        }
        if (version == null) {
            throw new LicensingException("Invalid installCode");
        }
        String[] tokens = version.split("-");
        String rev = "";
        if (tokens != null && tokens.length > 3) {
            rev = tokens[1].toLowerCase();
            if (rev.equals("ent")) {
                editionId = 28;
            } else if (rev.equals("cnt")) {
                editionId = 29;
            } else if (rev.equals("dev")) {
                editionId = 19;
            } else if (rev.equals("prof")) {
                editionId = 30;
            } else if (rev.equals("pcnt")) {
                editionId = 31;
            } else if (rev.equals("pdev")) {
                editionId = 20;
            } else if (rev.equals("exp")) {
                editionId = 32;
            }
        }
        return editionId;
    }

    public static int getEditionID() {
        return getEditionID(null);
    }

    // Evaluation extension keys, each character masked with 0x93 (see XorCmp)
    public static char[][] szKeyEvals = new char[][]
    {
        "PLACEHOLDER_KEY_1".toCharArray(),
        "PLACEHOLDER_KEY_2".toCharArray(),
        "PLACEHOLDER_KEY_3".toCharArray(),
        "PLACEHOLDER_KEY_4".toCharArray()
    };

    /**
     * Reads the first character of the decoded ExtCode as the number of extensions used. A value
     * of three characters or fewer, or one whose first character is not a digit, gives 0. Example:
     * decoded "2:123:xtension" gives 2.
     */
    public int getExtensionsUsed() {
        int exts = -1;

        if (exts == -1) {
            exts = 0;

            String key = Crypto.Decode(RegUtil.GetKey("ExtCode"));

            if (key.length() > 3 && key.charAt(0) >= '0' && key.charAt(0) <= '9') {
                exts = key.charAt(0) - '0';
            }
        }
        return exts;
    }

    /**
     * The returned bound must not exceed the number of rows in szKeyEvals, or getExtKeyIndex would
     * index past the table.
     */
    public int getMaxExtensions() {
        int exts = szKeyEvals.length / szKeyEvals[0].length;
        return 4;
    }

    /**
     * Returns the position of the first table entry that matches the key, or -1 if none does.
     */
    public int getExtKeyIndex(char[] key) {
        for (int i = 0; i < getMaxExtensions(); i++) {
            if (XorCmp(szKeyEvals[i], key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares exactly 17 characters, unmasking each table character with XOR before comparing.
     * Both arrays need at least 17 characters; ValidateEvalKey enforces this for the key.
     */
    public boolean XorCmp(char[] eval, char[] key) {
        for (int i = 0; i < 17; i++) {
            if ((char) (eval[i] ^ 0x93) != key[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Falls back to the stored install code when no version is cached. Any exception is swallowed,
     * and null is returned.
     */
    public static String getVersion() {
        if (version == null) {
            try {
                return getVersion(RegUtil.getInstallCode());
            } catch (Exception ex) {
            }
        }
        return version;
    }

    /**
     * Keeps everything before the first colon of the decoded code as the version. A code without a
     * colon is kept whole only if it contains "JVC-EXP"; otherwise version stays null. Once a
     * version is cached, the argument is ignored.
     */
    public static String getVersion(String instalcode) {
        if (version == null) {
            try {
                String dcode = Crypto.Decode(instalcode);
                if (dcode.contains(":")) {
                    version = dcode.substring(0, dcode.indexOf(":"));
                } else if (dcode.contains("JVC-EXP")) {
                    version = dcode;
                }
            } catch (Exception ex) {
            }
        }
        return version;
    }

    public enum VerifyResult {

        Success,
        ErrLicScheme,
        ErrNumCpu,
        ErrMac,
        ErrVersion,
        ErrKey,
        ErrPhysicalCpus
    }

    public enum eActivationType {

        Online,
        Email,

        Manual
    }

    public enum eDeActivationType {

        Online,
        Email,

        Manual
    }

    public enum eLicenseType {
        Production,
        Developer

    }
}
