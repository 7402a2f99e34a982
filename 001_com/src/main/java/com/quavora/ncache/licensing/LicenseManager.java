/*
 * Works out which product edition is installed and which license state applies to it. getEdition
 * reads an edition id from the registry once, maps it to an Edition and caches it in a static
 * field; getEditionName and every is* predicate call it first and then read that field. Each
 * LicenseMode overload records the edition id and returns ActivePerProcessor for free editions.
 * Otherwise it checks activation and validity through License and maps License.LicScheme to a
 * LicenseType. On most failures it falls back to EvalLicense, returning InEvaluation or throwing a
 * LicensingException that carries both failure texts. getLCData returns machine data bytes chosen
 * by a numeric type.
 */
package com.quavora.ncache.licensing;

import com.quavora.jvcache.runtime.exceptions.LicensingException;
import com.quavora.jvcache.runtime.exceptions.LocalVerificationFailedException;
import com.quavora.ncache.ncactivate.license.ByteRef;
import com.quavora.ncache.ncactivate.license.NCCpuInfo;
import com.quavora.ncache.ncactivate.license.NCCrypto;
import com.quavora.ncache.ncactivate.license.NCMisc;
import com.quavora.ncache.ncactivate.utils.AppUtil;
import com.quavora.ncache.ncactivate.utils.EnvironmentUtil;
import com.quavora.ncache.ncactivate.utils.RegUtil;
import com.quavora.ncache.util.Trace;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;

public class LicenseManager {
    /**
     * Holds the edition id passed to the most recent LicenseMode call; it is assigned before any
     * license check, so it is set even when that call then throws.
     */
    public static int editionId;
    /**
     * Null is the "not yet resolved" sentinel tested by getEdition, while None means resolved to
     * an id with no matching edition.
     */
    private static Edition edition = Edition.Null;
    public enum Edition {
        enterpriseCacheServer,
        enterpriseClient,
        profCacheServer,
        profClient,
        developer,
        profDeveloper,
        express,
        None,
        Null,
    }

    public enum LicenseType {
        Expired,
        InEvaluation,
        ActivePerNode,
        ActivePerProcessor,
        ActivePerCore
    }

    /**
     * Returns EvalLicense's static EvaluationDt field as it is, without computing anything here.
     */
    public static Calendar EvaluationDt() {
        return EvalLicense.EvaluationDt;
    }

    public static int EvaluationPeriod() {
        return EvalLicense.EvaluationPeriod();
    }

    public static String getEditionName() {
        // getEdition never leaves the cache at Null, so only None and the listed editions can
        // reach these branches; the final else maps anything else to "None" as well.
        Edition edition = getEdition();
        String name = "";

        if (edition == Edition.None) {
            name = "None";
        } else if (edition == Edition.developer) {
            name = "JvCache Enterprise(Developer)";
        } else if (edition == Edition.enterpriseCacheServer) {
            name = "JvCache Enterprise(Cache Server)";
        } else if (edition == Edition.enterpriseClient) {
            name = "JvCache Enterprise(Remote Client)";
        } else if (edition == Edition.express) {
            name = "Express";
        } else if (edition == Edition.profCacheServer) {
            name = "JvCache Professional(Cache Server)";
        } else if (edition == Edition.profClient) {
            name = "JvCache Professional(Remote Client)";
        } else if (edition == Edition.profDeveloper) {
            name = "JvCache Professional(Developer)";
        } else {
            name = "None";
        }

        return name;
    }

    // Resolves the edition once from the registered edition id and caches it.
    public static Edition getEdition() {
        // Because an unknown id is cached as None rather than Null, the registry is loaded and
        // mapped only on the first call, e.g. id 42 becomes None and later calls return None
        // directly.
        if (edition == Edition.Null) {
            RegUtil.LoadRegistry();
            int editionID = AppUtil.getEditionID();
            if (editionID == 28) {
                edition = Edition.enterpriseCacheServer;
            } else if (editionID == 29) {
                edition = Edition.enterpriseClient;
            } else if (editionID == 30) {
                edition = Edition.profCacheServer;
            } else if (editionID == 31) {
                edition = Edition.profClient;
            } else if (editionID == 19) {
                edition = Edition.developer;
            } else if (editionID == 20) {
                edition = Edition.profDeveloper;
            } else if (editionID == 32) {
                edition = Edition.express;
            } else {
                edition = Edition.None;
            }
        }

        return edition;
    }

    public static boolean isEnterprise() {
        // Called only to fill the cached edition field; its return value is ignored because the
        // static field is read next, and developer counts as an Enterprise edition.
        getEdition();
        if (edition == Edition.enterpriseCacheServer || edition == Edition.enterpriseClient || edition == Edition.developer) {
            return true;
        }
        return false;
    }

    public static boolean isProfessional() {
        getEdition();
        if (edition == Edition.profCacheServer || edition == Edition.profClient || edition == Edition.profDeveloper) {
            return true;
        }
        return false;
    }

    public static boolean isExpress() {
        getEdition();
        if (edition == Edition.express) {
            return true;
        }
        return false;
    }

    /**
     * Like the other single-edition checks, this one compares the cached edition with exactly one
     * constant after getEdition has filled it.
     */
    public static boolean isEntClient() {
        getEdition();
        if (edition == Edition.enterpriseClient) {
            return true;
        }
        return false;
    }

    public static boolean isEntDev() {
        getEdition();
        if (edition == Edition.developer) {
            return true;
        }
        return false;
    }

    public static boolean isEntCacheServer() {
        getEdition();
        if (edition == Edition.enterpriseCacheServer) {
            return true;
        }
        return false;
    }

    public static boolean isProCacheServer() {
        getEdition();
        if (edition == Edition.profCacheServer) {
            return true;
        }
        return false;
    }

    public static boolean isProClient() {
        getEdition();
        if (edition == Edition.profClient) {
            return true;
        }
        return false;
    }

    public static boolean isProDev() {
        getEdition();
        if (edition == Edition.profDeveloper) {
            return true;
        }
        return false;
    }

    public static LicenseType LicenseMode(int editionID, String message) {
        try {
            // Recorded before the free-edition shortcut, so editionId is updated on every path,
            // including ones that end in an exception.
            editionId = editionID;

            if (License.isFree(editionID)) {
                return LicenseType.ActivePerProcessor;
            }

            // Any LicensingException from these two checks sends control to the evaluation
            // fallback below instead of returning an active type.
            License.isActivated(editionID);
            License.IsValid(message);

            // ActivePerCore is the default when License.LicScheme is neither PerNode nor
            // PerProcessor.
            LicenseType type = LicenseType.ActivePerCore;
            if (License.LicScheme == License.Type.PerNode) {
                type = LicenseType.ActivePerNode;
            } else if (License.LicScheme == License.Type.PerProcessor) {
                type = LicenseType.ActivePerProcessor;
            }

            return type;
        } catch (LicensingException ex) {
            try {
                EvalLicense.IsValid(editionID);
                return LicenseType.InEvaluation;
            } catch (LicensingException ex1) {
                // Both the evaluation error and the original license error are kept, joined as
                // evaluation text followed by license text.
                throw new LicensingException(ex1.toString() + ex.toString());
            } catch (SecurityException rs) {
                throw rs;
            } catch (Exception el) {
                throw new LicensingException(el.toString());
            }
        } catch (SecurityException rs) {
            // SecurityException is rethrown unchanged and skips the evaluation fallback, and
            // LocalVerificationFailedException is rewrapped in a new instance, also without the
            // fallback.
            throw rs;
        } catch (LocalVerificationFailedException ex) {
            throw new LocalVerificationFailedException(ex);
        } catch (Exception el) {

            // Any other exception from the license checks also gets the evaluation fallback;
            // failures there become LicensingException.
            try {
                EvalLicense.IsValid(editionID);
                return LicenseType.InEvaluation;
            } catch (LicensingException ex1) {
                throw new LicensingException(ex1.toString() + el.toString());
            } catch (Exception el1) {
                throw new LicensingException(el1.toString());

            }
        }
    }

    public static LicenseType LicenseMode(int editionID, String message, byte[] serial, byte[] date, byte[] maxCache, byte[] userInfo, byte[] version, byte[] schemes) {
        try {
            ByteRef bRef = new ByteRef();
            bRef.data = serial;
            // Applies NCCrypto.EncryptDecryptBytes to serial, covering the bytes from
            // NCMisc.g_DataOffset to the end. A null serial throws here and goes straight to the
            // evaluation fallback, because the generic catch takes it.
            NCCrypto.EncryptDecryptBytes(bRef, serial.length - NCMisc.g_DataOffset, NCMisc.g_DataOffset);

            editionId = editionID;

            if (License.isFree(editionID)) {
                return LicenseType.ActivePerProcessor;
            }

            // These checks and EvalLicense.IsValid receive the serial array itself, not bRef.data.
            License.isActivated(editionID, serial);
            License.IsValid(message, date, maxCache, userInfo, version, schemes);

            LicenseType type = LicenseType.ActivePerCore;
            if (License.LicScheme == License.Type.PerNode) {
                type = LicenseType.ActivePerNode;
            } else if (License.LicScheme == License.Type.PerProcessor) {
                type = LicenseType.ActivePerProcessor;
            }

            return type;
        } catch (LicensingException ex) {
            try {
                EvalLicense.IsValid(serial, editionID);
                return LicenseType.InEvaluation;
            } catch (LicensingException ex1) {
                throw new LicensingException(ex1.toString() + ex.toString());
            } catch (Exception el) {
                throw new LicensingException(el.toString());
            }
        } catch (Exception el) {
            try {
                EvalLicense.IsValid(serial, editionID);
                return LicenseType.InEvaluation;
            } catch (LicensingException ex1) {
                throw new LicensingException(ex1.toString() + el.toString());
            } catch (Exception el1) {
                throw new LicensingException(el1.toString());
            }
        }
    }

    // Returns encrypted machine data: 1 evaluation data, 2 processor count, 3 adapter list, 4-6 physical core count.
    public static byte[] getLCData(int convertType) {
        // Any convertType outside 1 to 6 matches no case and leaves buff null, so the method
        // returns null.
        byte[] buff = null;
        ByteRef bRef = new ByteRef();
        Charset UTF8_CHARSET = Charset.forName("utf-8");
        switch (convertType) {
            case 1:
                // Type 1 returns NCMisc.ReadEvaluationData() as is; this method runs no NCCrypto
                // step on it.
                buff = NCMisc.ReadEvaluationData();
                break;
            case 2:
                // A count is turned into its decimal UTF-8 text before transformation, e.g. 8
                // processors gives the single byte for "8", then EncryptDecryptBytes runs over the
                // whole buffer from offset 0.
                buff = String.valueOf(NCCpuInfo.GetNumProcessors()).getBytes(UTF8_CHARSET);
                bRef = new ByteRef();
                bRef.data = buff;
                NCCrypto.EncryptDecryptBytes(bRef, buff.length, 0);
                break;
            case 3:

                try {
                    // Adapter strings are joined with ";" and no trailing separator, e.g.
                    // ["A","B"] gives "A;B"; an empty list gives a zero-length buffer, and a null
                    // list leaves buff null.
                    ArrayList nics = EnvironmentUtil.GetAdaptersInfo();

                    if (nics != null) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < nics.size(); ++i) {
                            sb.append((String) nics.get(i));
                            if (i < (nics.size() - 1)) {
                                sb.append(";");
                            }
                        }
                        buff = sb.toString().getBytes(UTF8_CHARSET);
                        bRef = new ByteRef();
                        bRef.data = buff;
                        NCCrypto.EncryptDecryptBytes(bRef, buff.length, 0);
                    }

                } catch (IOException ex) {
                    if (Trace.isOn()) {
                        Trace.out.println("License: isValid() " + ex.toString());
                    }
                    // An IOException from reading adapters is traced when tracing is on and then
                    // turned into a LicensingException, so callers get no partial data.
                    throw new LicensingException("License not verified due to following reason: " + ex.toString());
                }

                break; 
            case 4:
                // Types 4, 5 and 6 run the same steps on the physical core count and produce the
                // same kind of bytes.
                buff = String.valueOf(NCCpuInfo.getPhysicalCoreCount()).getBytes(UTF8_CHARSET);
                bRef = new ByteRef();
                bRef.data = buff;
                NCCrypto.EncryptDecryptBytes(bRef, buff.length, 0);
                break;
            case 5:
                buff = String.valueOf(NCCpuInfo.getPhysicalCoreCount()).getBytes(UTF8_CHARSET);
                bRef = new ByteRef();
                bRef.data = buff;
                NCCrypto.EncryptDecryptBytes(bRef, buff.length, 0);
                break;
            case 6:
                buff = String.valueOf(NCCpuInfo.getPhysicalCoreCount()).getBytes(UTF8_CHARSET);
                bRef = new ByteRef();
                bRef.data = buff;
                NCCrypto.EncryptDecryptBytes(bRef, buff.length, 0);
                break;
        }
        return buff;
    }
}
