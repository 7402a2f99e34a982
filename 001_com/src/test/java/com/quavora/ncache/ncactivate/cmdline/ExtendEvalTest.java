/*
 * Runs the extend-evaluation command line through Console.run and checks the text it returns for
 * help, a missing key, keys of the wrong form, an unknown option and an option without a value.
 * The first test also checks that the registry of the home it set up holds no extcode entry after
 * the keys are rejected.
 */
package com.quavora.ncache.ncactivate.cmdline;

import static org.junit.jupiter.api.Assertions.*;

import belrano.Console;
import com.quavora.ncache.ncactivate.cmdline.eval.ExtendEval;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class ExtendEvalTest {

    @Test
    void refusesKeysThatAreNotExtensionKeys() throws Exception {
        Path home = Console.newHome();
        Console.install(Console.ENTERPRISE_CODE);

        String usage = Console.run(() -> ExtendEval.main(new String[]{"-h"}));
        assertTrue(usage.contains("Usage: -e extensionkey"), usage);

        String missing = Console.run(() -> ExtendEval.main(new String[0]));
        assertTrue(missing.contains("Following arguments are required Extension key."), missing);

        // A 3-character key and a 17-character key, each given with -G, must both be rejected with
        // the same message.
        for (String key : new String[]{"ABC", "ABCDEFGHIJKLMNOPQ"}) {
            String out = Console.run(() -> ExtendEval.main(new String[]{"-G", "-e", key}));
            assertTrue(out.contains("The specified key is not valid."), out);
        }
        assertFalse(Console.registry(home).contains("extcode"));
    }

    @Test
    void refusesUnknownOptions() throws Exception {
        Console.newHome();
        Console.install(Console.ENTERPRISE_CODE);

        String out = Console.run(() -> ExtendEval.main(new String[]{"-x"}));
        assertTrue(out.contains("Invalid argument: -x") && out.contains("Use \"--help\" to view help."), out);
        out = Console.run(() -> ExtendEval.main(new String[]{"-e"}));
        assertTrue(out.contains("Missing value for argument: -e"), out);
    }
}
