package com.quavora.ncache.licensing;

import java.util.ListResourceBundle;

/**
 * First part of the blank stub template: the dummy data before NCMisc.g_DataOffset.
 */
public class DllData extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[][]{{"StubDll", new byte[4104]}};
    }
}
