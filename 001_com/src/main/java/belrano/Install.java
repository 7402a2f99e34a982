/*
 * Turns key=value command-line arguments into the static map userArgs and passes the "i" value to
 * StubInitializer.InitializeStub, which sets up the evaluation stub. The helpers share that map:
 * getUserInfo copies "f", "l" and "e" into the static name fields, and setupUserInfo writes those
 * fields through RegUtil, so getUserInfo has to run first. Errors inside main are printed, not
 * thrown, so main returns normally even when installation fails.
 */
package belrano;

import com.quavora.ncache.ncactivate.utils.RegUtil;

import java.io.IOException;

import lombok.SneakyThrows;

public class Install {

    /**
     * Four identical entries; validateEvalCode reads only index 1.
     */
    private String[] EvalCode = new String[]{
        "FKVQFJRGBJJVXDKG2",
        "FKVQFJRGBJJVXDKG2",
        "FKVQFJRGBJJVXDKG2",
        "FKVQFJRGBJJVXDKG2"
    };//evalution key

    private static String email;
    private static String fname;
    private static String lname;

    private static String edition = "";
    private static java.util.HashMap userArgs = new java.util.HashMap();

    public static void main(String[] args) {
        //Arguments are key=value pairs:
        //f=<first name>, l=<last name>, e=<email>, k=<evaluation key>, i=<install code>
        String clArgs = "f=jack";

        for (int mToken = 0; mToken < args.length; mToken++) {

            java.util.StringTokenizer token = new java.util.StringTokenizer(args[mToken], "=");
            // StringTokenizer skips empty tokens, so "i=ABC=" counts two tokens and is accepted,
            // while "k" alone or "i=A=B" ends the whole run.
            if (token.countTokens() != 2) {
                System.err.println("Inalid Parameters");
                return;
            }
            while (token.hasMoreTokens()) {
                String key = token.nextToken();
                // The value token is skipped because the stored value is cut from the raw argument
                // after the key and one "=", so "i=ABC=" stores "ABC=" under "i".
                token.nextToken();
                // The value as given: an encoded install code may end in "=".
                userArgs.put(key, args[mToken].substring(args[mToken].indexOf(key) + key.length() + 1));
            }
        }

        boolean flag = true;

        if (flag == false) {
            try {
                getUserInfo();
            } catch (java.io.IOException Iex) {
                System.out.println("error: " + Iex.getMessage());
                return;
            }
        }

        try {

            String EditionCode = (userArgs.get("i") != null ? userArgs.get("i").toString() : "");
            // A missing "i" key and an empty value both stop here, before anything is initialized.
            if (!EditionCode.isEmpty()) {
                StubInitializer.InitializeStub(userArgs.get("i").toString());
            }
            else
            {
                System.err.println("Install code is empty");
                return;
            }
            if (flag == false) {
                setupUserInfo();
            }
            System.out.println("Installation completed Successfully.\n");

        } catch (Exception ex) {
            // A LicensingException from StubInitializer ends up here, so a bad install code prints
            // an error in place of the success line.
            System.err.println("error: " + ex.getMessage() + ex.toString());
        }

    }

    private void performInstallation() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * The name fields must already be set; a null field makes trim throw NullPointerException
     * before StoreRegistry runs.
     */
    private static void setupUserInfo() {
        //install user info in registry
        RegUtil.LoadRegistry();
        RegUtil.setKey("firstName", fname.trim());
        RegUtil.setKey("lastName", lname.trim());
        RegUtil.setKey("email", email.trim());
        RegUtil.StoreRegistry();
    }

    @SneakyThrows
    private void validateEvalCode(String strKey) {
        if (!strKey.equals(EvalCode[1])) {
            throw new Exception("Incorrect evaluation code. Please consult Quavora support to obtain an evaluation key.");
        }
    }

    private void getEvalCode() {

        try {

            String strKey = "";
            if (userArgs.containsKey("k")) {
                strKey = userArgs.get("k").toString();
            }

            validateEvalCode(strKey.trim());
        } catch (Exception ex) {
            // The try body declares no checked exception, so precise rethrow passes ex on
            // unchanged.
            throw ex;
        }
    }

    /**
     * A key missing from userArgs leaves its field unchanged, which is null if it was never set.
     */
    private static void getUserInfo() throws IOException {
        if (userArgs.containsKey("f")) {
            fname = userArgs.get("f").toString().trim();
        }
        if (userArgs.containsKey("l")) {
            lname = userArgs.get("l").toString().trim();
        }
        if (userArgs.containsKey("e")) {
            email = userArgs.get("e").toString().trim();
        }
    }

    private boolean isEmailValid(byte[] byteArray) {
        return new String(byteArray).indexOf('@') == -1;
    }

}
