/*
 * Maps an install code to an edition ID through AppUtil, initializes the evaluation stub for that
 * edition, then saves the code under "InstallCode" in the registry; a null, empty or unrecognized
 * code raises LicensingException.
 */
package belrano;

import com.quavora.jvcache.runtime.exceptions.LicensingException;
import com.quavora.ncache.ncactivate.license.ActivationStatus;
import com.quavora.ncache.ncactivate.license.StubDll;
import com.quavora.ncache.ncactivate.utils.AppUtil;
import com.quavora.ncache.ncactivate.utils.RegUtil;

class StubInitializer {

    public static void InitializeStub(String editionCode) {

        if (editionCode != null && !editionCode.isEmpty()) {
            int editionId = AppUtil.getEditionID(editionCode);
            if (editionId != -1) //get edition ID against code
            {
                StubDll.InitializeStub(editionId, 0, 60, 0, 0, ActivationStatus.Eval);
                // The stub is set up before the registry is loaded, so a failure in InitializeStub
                // leaves the stored install code untouched.
                RegUtil.LoadRegistry();
                RegUtil.setKey("InstallCode", editionCode);
                RegUtil.StoreRegistry();
            } else {
                throw new LicensingException("Invalid installCode");
            }
        } else {
            throw new LicensingException("Edition is empty string");

        }
    }
}
