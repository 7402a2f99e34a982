package com.quavora.ncache.ncactivate.appdata;

import com.quavora.ncache.ncactivate.crypto.Crypto;
import com.quavora.ncache.ncactivate.utils.AppUtil;
import com.quavora.ncache.ncactivate.utils.EnvironmentUtil;
import com.quavora.ncache.ncactivate.utils.RegKeys;
import com.quavora.ncache.ncactivate.utils.RegUtil;

import java.util.Locale;

public class ProductInfo
{
    public String ProductName;
    public String Edition;
    public String Version;
    public String LicenseKey;
    public String ActId;
    public String LicSchemes[];
    public String DeactivateCode;
    public int VersionId;

    // / Fills the object's attribute from the registry and other sources.
    /**
     * Fills the object's attribute from the registry and other sources.
     *
     * @return 0 if successful otherwise -1
     */
    public int Load()
    {
        this.ProductName = new String("JvCache");
        String locKey = new String();

        String combInf = RegUtil.GetKey("InstallCode");
        if ("".equals(combInf))
        {
            return -1;
        }

        // The decoded value must hold at least three ':'-separated parts, edition:schemes:version,
        // or indexing throws. For example "E:A,B:V" gives Edition "E", LicSchemes {"A","B"} and
        // Version "V".
        String[] s = Crypto.Decode(combInf).split(":");
        this.Edition = s[0];
        
        String licSchemes = s[1];
        this.Version = s[2];

        this.LicenseKey = RegUtil.GetKey("licenseKey");
        // A new id is generated on every Load, so repeated loads give different ActId values.
        this.ActId = EnvironmentUtil.NewGUID();

        LicSchemes = licSchemes.split(",");
        DeactivateCode = RegUtil.GetKey(RegKeys.DeactivateKey.toString());
        this.VersionId = AppUtil.getEditionID();

        return 0;
    }

    
    /**
     * Saves the current license key in the client machine.
     */
    public void Save()
    {
        // Only the license key is written back; the other fields are not persisted here.
        RegUtil.setKey("licenseKey", LicenseKey);
    }

    /**
     * Convert the object data into Xml format.
     *
     * @return string with Xml format.
     */
    public String ToXml()
    {
        String xml = new String("<product-info>");
        xml += "<name>";
        xml += ProductName;
        xml += "</name>";

        xml += "<edition>";
        xml += Edition;
        xml += "</edition>";

        xml += "<version>";
        xml += Version;
        xml += "</version>";

        xml += "<license-key>";
        xml += LicenseKey;
        xml += "</license-key>";

        xml += "<act-id>";
        xml += ActId;
        xml += "</act-id>";

        xml += "<deactivate-code>";
        xml += DeactivateCode;
        xml += "</deactivate-code>";

        xml += "</product-info>";
        return (xml);
    }

    /**
     * Convert the object data into Linear text format.
     *
     * @return string in Linear text format.s
     */
    public String ToLinearText()
    {
        /*
         Locale
         For languages use language code written in lowercase.
         For country/reegion use country/region code written in uppercase.
         */
        String msg = String.format(Locale.US, "%1$s\t%2$s\t%3$s\t%4$s\t%5$s\t%6$s",
                ProductName, Edition, Version, LicenseKey, ActId, DeactivateCode);
        return msg;
    }

    // Case-insensitive lookup in the supported license schemes.
    boolean IsLicSchemeSupported(String licScheme)
    {
        boolean supported = false;
        int size = LicSchemes.length;
        for (int i = 0; i < size; i++)
        {
            if (LicSchemes[i].compareToIgnoreCase(licScheme) == 0)
            {
                return true;
            }
        }
        return supported;
    }

  
}
