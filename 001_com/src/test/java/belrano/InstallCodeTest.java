/*
 * Checks that an install code whose encoded form ends in '=' is stored exactly as given, and that
 * product info then loads with version 4.1.
 */
package belrano;

import static org.junit.jupiter.api.Assertions.*;

import com.quavora.ncache.ncactivate.appdata.ProductInfo;
import com.quavora.ncache.ncactivate.crypto.Crypto;
import com.quavora.ncache.ncactivate.utils.RegUtil;

import org.junit.jupiter.api.Test;

class InstallCodeTest {

    @Test
    void storesAnInstallCodeThatEndsInEqualsAsGiven() throws Exception {
        Console.newHome();
        // the free professional developer edition: its evaluation stamp touches no other edition
        String developer = Crypto.Encode("JVC-PDEV-4-1:cpu,node:4.1");
        // Guards the premise: the test only proves something if the encoded code really ends in
        // '='.
        assertTrue(developer.endsWith("="), developer);

        String out = Console.install(developer);

        assertTrue(out.contains("Installation completed Successfully."), out);
        assertEquals(developer, RegUtil.GetKey("InstallCode"));
        ProductInfo product = new ProductInfo();
        assertEquals(0, product.Load());
        assertEquals("4.1", product.Version);
    }
}
