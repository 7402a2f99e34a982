/*
 * Bundles the product, user and machine records so they can be loaded, saved and serialised as one
 * unit. Load reads the parts in product, machine, user order, and Save writes them in machine,
 * product, user order. Both text forms are built by concatenating each part's own output.
 */
package com.quavora.ncache.ncactivate.utils;

import com.quavora.ncache.ncactivate.appdata.MachineInfo;
import com.quavora.ncache.ncactivate.appdata.ProductInfo;
import com.quavora.ncache.ncactivate.appdata.UserInf;
import com.quavora.ncache.ncactivate.crypto.Crypto;

import java.util.Locale;

public class ActivationData {

    public ProductInfo Product = new ProductInfo();
    public UserInf User = new UserInf();
    public MachineInfo Machine = new MachineInfo();

    /**
     * Returns -1 as soon as any part reports a negative status, leaving the later parts unloaded;
     * 0 means all three loaded.
     */
    public int Load() {
        if (Product.Load() < 0) {
            return -1;
        }

        if (Machine.Load() < 0) {
            return -1;
        }

        if (User.Load() < 0) {
            return -1;
        }

        return 0;
    }

    public void Save() {

        Machine.Save();
        Product.Save();
        User.Save();
    }

    public String ToXml() {
        String str = new String();

        str = String.format(Locale.US, "<activation>%s%s%s</activation>",
                this.Product.ToXml(),
                this.User.ToXml(),
                this.Machine.ToXml());

        return str;
    }

    /**
     * Each part is encoded on its own and the results are joined by newlines, giving exactly three
     * lines. AppUtil.generateMachineInfoCode encodes this whole string once more.
     */
    public String ToLinearText() {
        return String.format(Locale.US, "%s\n%s\n%s",
                Crypto.Encode(this.Product.ToLinearText()),
                Crypto.Encode(this.User.ToLinearText()),
                Crypto.Encode(this.Machine.ToLinearText()));

    }


    static String GetRegSection() {
        return "UserInfo";
    }

}
