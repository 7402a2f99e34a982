package com.quavora.ncache.licensing;

import java.util.ListResourceBundle;

/**
 * Second part of the blank stub template: the evaluation slots, none of them stamped.
 */
public class DllData2 extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[][]{{"StubDll", new byte[1024]}};
    }
}
