/*
 * Test helper that runs the programs against a fresh temporary home folder and captures what they
 * print. It runs them either in this JVM, by swapping System.out and System.err, or in a child
 * java process. newHome must run first, because it sets jvc.home, which getJVCHome reads and exec
 * passes on to the child.
 */
package belrano;

import com.quavora.ncache.ncactivate.crypto.Crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the programs as a user does, in a home folder of the test's own, and returns what they print.
 */
public final class Console {

    /**
     * Encoded enterprise install code that the tests share.
     */
    public static final String ENTERPRISE_CODE = Crypto.Encode("JVC-ENT-4-1:cpu,node:4.1");

    public static Path newHome() throws IOException {
        Path home = Files.createTempDirectory("jvc-home");
        System.setProperty("jvc.home", home.toString());
        return home;
    }

    public static String run(Runnable program) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // One stream serves both out and err, so output and errors interleave in the order they
        // are printed.
        PrintStream capture = new PrintStream(buffer, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            program.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString();
    }

    /**
     * Runs a program's main in its own process with the given JVM options, as a user starts it.
     */
    public static String exec(List<String> options, Class<?> program, String... args) throws Exception {
        // The child uses this JVM's java binary and class path, and gets the current jvc.home so
        // that it shares the test's home folder.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Djvc.home=" + System.getProperty("jvc.home")));
        command.addAll(options);
        command.add(program.getName());
        command.addAll(List.of(args));
        // Errors are merged into the output; reading all of it before waitFor keeps the child from
        // blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    public static String install(String code) {
        // The installer takes its code as an i= argument.
        return run(() -> Install.main(new String[]{"i=" + code}));
    }

    public static String registry(Path home) throws IOException {
        // The license entries live in config/jvc-license.properties under the home folder.
        return Files.readString(home.resolve("config/jvc-license.properties"));
    }
}
