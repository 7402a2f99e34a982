/*
 * Deactivates the license from the command line. Run(String[]) parses the arguments through the
 * base class and prints the banner and help. The no-argument Run then checks the key, runs the
 * local deactivation step, stores the key in the registry, reloads the activation data and applies
 * the stored authorization code. After that it either prints a machine code for manual handling or
 * posts the activation data to the license server and applies the key the server returns. Problems
 * are reported on standard output or error. Only a failure in DeactStub ends the process.
 */
package com.quavora.ncache.ncactivate.cmdline.deactivate;

import com.quavora.ncache.ncactivate.cmdline.LicenseTool;
import com.quavora.ncache.ncactivate.cmdline.exceptions.CorruptInstallationException;
import com.quavora.ncache.ncactivate.crypto.Crypto;
import com.quavora.ncache.ncactivate.utils.AppUtil;
import com.quavora.ncache.ncactivate.utils.RegKeys;
import com.quavora.ncache.ncactivate.utils.RegUtil;
import com.quavora.ncache.ncactivate.utils.StringRef;
import com.quavora.ncache.ncactivate.utils.WebUtil;
import com.quavora.ncache.ncactivate.utils.XmlUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class DeactivateTool extends LicenseTool {

    public DeactivateTool() throws CorruptInstallationException {
        super();
    }

    @Override
    public void Run(String[] args) {
        // If parsing fails, the base class has already printed the reason and nothing more happens
        // here. If help was printed, the work is skipped.
        if (super.intialize(args, new DeactivateArgs())) {
            super.printLogo();
            if (!super.printUsage()) {
                try {
                    // Pauses briefly before starting the work. An interrupt is ignored, so the
                    // work still runs.
                    Thread.sleep(5);
                } catch (InterruptedException interruptedException) {
                }
                Run();
            }
        }
    }

    @Override
    public void Run() {
        DeactivateArgs args = (DeactivateArgs)super.getCmdArgs();        
        final HashMap params = new HashMap();
        // The key is the only required value. checkRequiredParams reports it under the label
        // "deactivation code" when it is null or empty.
        params.put("deactivation code", args.getDeactivateKey());
        if (super.checkRequiredParams(params)) {
            try {
                // A failure here exits the process with status 1, so none of the steps below run.
                super.getAppUtil().DeactStub();
            } catch (Exception ex) {
                System.err.println("ERROR: " + ex.getMessage());
                System.exit(1);
            }
            // The key is written and the registry stored before the activation data is reloaded.
            // The stored authorization code is then read back and passed to DeactKey.
            RegUtil.setKey(RegKeys.DeactivateKey.toString(), args.getDeactivateKey());
            RegUtil.StoreRegistry();
            super.getAppUtil().getActivationData().Load();
            super.getAppUtil().DeactKey(RegUtil.GetKey(RegKeys.AuthCode.toString()));
           
            // In manual mode no network call is made; the user sends the printed machine code by
            // hand.
            if (args.getManual()) {
                System.out.println("Please copy the following code and email to Examplesoft sales personnel or to sales@examplesoft.example " + "\n\n" + super.getMachineInfoCode());
            }else{
                 onlineDeactivation();
            }
        }
    }

    /**
     * Sends the same request as command-line activation but adds Action=deactivation to the form
     * body. Nothing is returned, so the only sign of success or failure is the printed output.
     */
    public void onlineDeactivation() {
        String alinear = super.getAppUtil().getActivationData().ToLinearText();
        String edition = super.getAppUtil().getActivationData().Product.Edition;
        String activationText = String.format("activationText=%s&Edition=%s&Action=%s",
            WebUtil.UrlEncode(Crypto.Encode(alinear)), edition, "deactivation");
        StringBuilder msg = new StringBuilder();
        msg.append("Contacting license server...\r\n");
        System.out.println(msg.toString());

        try {
            URL url = new URL("http://www.examplesoft.example/jvcache/webservices/activate.php");
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setDoOutput(true);
            http.setRequestMethod("POST");
            http.setRequestProperty("Host", "www.examplesoft.example");
            http.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            http.setRequestProperty("Content-Length", String.valueOf(activationText.length()));

            DataOutputStream output = new DataOutputStream(http.getOutputStream());
            output.writeBytes(activationText);
            output.flush();
            output.close();

            int status = http.getResponseCode();
            // The status text comes from this tool's own string table, keyed by status plus 1000.
            // For example, 404 reads key "1404".
            String status_msg = (super.getStringTableProps().getProperty(String.valueOf(status + 1000)));
            if (status >= 400 && status <= 599) {
                msg = new StringBuilder();
                msg.append("Request/Server Error: Status Code = ");
                msg.append(String.valueOf(status)).append("\r\n");
                msg.append("Message: ").append(status_msg).append("\r\n");
                System.out.println(msg.toString());
                return;
            } else {
                msg = new StringBuilder();
                msg.append(String.valueOf(status)).append("\r\n");
                msg.append("Message: ").append(status_msg).append("\r\n").append("\r\n");
                msg.append("Requesting validation...\r\n");
                msg.append("Waiting for status...\r\n");
            }
            System.out.println(msg.toString());

            DataInputStream input = new DataInputStream(http.getInputStream());
            BufferedReader data = new BufferedReader(new InputStreamReader(input));
            while (!data.ready()) {
            }

            String responseText = new String("");
            // read() returns -1 at end of stream, which becomes 65535 when cast to char
            int EOF = 65535;
            char c;
            do {
                c = (char) data.read();
                responseText = responseText + c;
            } while (c != EOF);

            String sXML = responseText;
            StringRef text = new StringRef();
            XmlUtil.ExtractFromXML("<text>", sXML, text);

            // An error element in the reply stops the process before the key is looked at, and the
            // server's text element is printed instead.
            if (sXML.indexOf("<error>") != -1) {
                msg = new StringBuilder();
                msg.append("\r\n").append(text.strData);
                System.out.println(msg.toString());
                return;
            }

            StringRef authKey = new StringRef();
            XmlUtil.ExtractFromXML("<auth-key>", sXML, authKey);

            // The returned key must pass local verification before DeactKey applies it. Otherwise
            // the key is not applied and the status message is printed with the error.
            if (super.getAppUtil().VerifAuthKey(authKey.strData) != AppUtil.VerifyResult.Success) {
                System.out.println("Invalid activation key specified" + "\r\n" + status_msg);
                return;
            }

            super.getAppUtil().DeactKey(authKey.strData);
            System.out.println("\r\n" + text.strData);
            return;

        } catch (Exception e) {
            System.out.println("Connection failed: " + e.getMessage());
            return;
        }
    }
}
