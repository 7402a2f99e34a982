/*
 * Activates the license from the command line. It loads the installed activation data and fills
 * the shared product and user records from the switches. It then posts the encoded activation data
 * to the license server and, when the server returns an authorization key that verifies, applies
 * that key and saves the user record. activateNache must run before onlineActivate, because
 * onlineActivate sends whatever the shared application object holds at that moment. Both methods
 * report progress on standard output and return an integer code instead of throwing.
 */
package com.quavora.ncache.ncactivate.cmdline;

import com.quavora.ncache.ncactivate.crypto.Crypto;
import com.quavora.ncache.ncactivate.ui.Main;
import com.quavora.ncache.ncactivate.utils.AppUtil;
import com.quavora.ncache.ncactivate.utils.StringRef;
import com.quavora.ncache.ncactivate.utils.WebUtil;
import com.quavora.ncache.ncactivate.utils.XmlUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CommandLineActivate
{
    /**
     * Returns -1 when the activation data cannot be loaded, 0 after printing help, and 1
     * otherwise, even when the online step fails. The result of onlineActivate only decides
     * whether the user record is saved.
     */
    public int activateNache( String [] args)
    {
        // Loading the stored activation data first means a broken installation stops before any
        // argument is read or any network call is made.
        if (Main.app.getActivationData().Load() < 0)
        {
            System.out.println("The software does not seem to be properly installed.");
            return -1;
        }

        // Every field starts as an empty string, so an omitted switch sends an empty value rather
        // than null.
        String key = "";
        String fname = "", lname = "";
        String email = "";

        String company = "";

        String addr = "", city = "", state = "", country = "", zip = "", phone = "";

        boolean logo = true;
        boolean usage = false;

        // Each switch that takes a value consumes the next argument by pre-incrementing i. If that
        // switch is the last argument, the bounds check leaves the field unchanged. Unknown
        // arguments are skipped, and a repeated switch keeps its last value. For example, "-k ABC
        // -f" sets key to "ABC" and leaves fname empty.
        for (int i = 0; i < args.length; i++)
        {
            String a = args[i];
            if (a.compareToIgnoreCase("-k") == 0)
            {
                if ((i + 1) < args.length)
                    key = args[++i];
            }
            else if (a.compareToIgnoreCase("-f") == 0)
            {
                if ((i + 1) < args.length)
                    fname = args[++i];
            }
            else if (a.compareToIgnoreCase("-l") == 0)
            {
                if ((i + 1) < args.length)
                    lname = args[++i];
            }
            else if (a.compareToIgnoreCase("-e") == 0)
            {
                if ((i + 1) < args.length)
                    email = args[++i];
            }
            else if (a.compareToIgnoreCase("-comp") == 0 || a.compareToIgnoreCase("-company") == 0)
            {
                if ((i + 1) < args.length)
                    company = args[++i];
            }
            else if (a.compareToIgnoreCase("-a") == 0)
            {
                if ((i + 1) < args.length)
                    addr = args[++i];
            }
            else if (a.compareToIgnoreCase("-city") == 0)
            {
                if ((i + 1) < args.length)
                    city = args[++i];
            }
            else if (a.compareToIgnoreCase("-s") == 0)
            {
                if ((i + 1) < args.length)
                    state = args[++i];
            }
            else if (a.compareToIgnoreCase("-c") == 0 || a.compareToIgnoreCase("-country") == 0)
            {
                if ((i + 1) < args.length)
                    country = args[++i];
            }
            else if (a.compareToIgnoreCase("-z") == 0)
            {
                if ((i + 1) < args.length)
                    zip = args[++i];
            }
            else if (a.compareToIgnoreCase("-p") == 0)
            {
                if ((i + 1) < args.length)
                    phone = args[++i];
            }
            else if (a.compareToIgnoreCase("-h") == 0)
            {
                usage = true;
            }
            else if(a.compareToIgnoreCase("-nologo") == 0)
            {
                logo = false;
            }
        }

        // The banner is printed before the help check, so "-h" alone shows both the banner and the
        // usage unless -nologo is also given.
        AssemblyUsage.PrintLogo(logo);
        if(usage)
        {
            AssemblyUsage.PrintUsage();
            return 0;
        }

        Main.app.getProductInfo().LicenseKey = key;
        Main.app.getUserInfo().FirstName = fname;
        Main.app.getUserInfo().LastName = lname;
        Main.app.getUserInfo().EmailAddr = email;
        // Company is only overwritten when a value was given, so a company already in the loaded
        // user record is kept. Every other field is replaced, even with an empty string.
        if (company.length() > 0)
        {
            Main.app.getUserInfo().Company = company;
        }

        Main.app.getUserInfo().Address1 = addr;
        Main.app.getUserInfo().City = city;
        Main.app.getUserInfo().State = state;
        Main.app.getUserInfo().Country = country;
        Main.app.getUserInfo().Zip = zip;
        Main.app.getUserInfo().Phone = phone;

        // onlineActivate returns a positive value only after the authorization key was verified
        // and applied, so the user details are persisted only then.
        if (onlineActivate() > 0)
        {
            Main.app.getActivationData().User.Save();
        }
        return 1;
    }

    /**
     * Returns 1 on success and -1 for an HTTP 4xx or 5xx status. Returns -2 when the reply
     * contains an error element, -3 when the returned key fails verification, and -4 for any
     * exception thrown during the exchange.
     */
    public int onlineActivate()
    {
        // The linear text is encoded with the crypto helper and then URL-encoded so it can be sent
        // as a form field. The edition is appended as it is.
        String alinear = Main.app.getActivationData().ToLinearText();
        String edition = Main.app.getActivationData().Product.Edition;
        String activationText = String.format("activationText=%s&Edition=%s",
        WebUtil.UrlEncode(Crypto.Encode(alinear)), edition);
        System.out.println("Contacting license server...");

        try
        {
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
            // The status message is looked up in the shared resource table under the status code
            // plus 1000, so status 200 reads key "1200". A code with no entry prints as "null".
            String status_msg = (Main.resources.getProperty(String.valueOf(status + 1000)));
            if (status >= 400 && status <= 599)
            {
                System.out.println("Request/Server Error: Status Code = " + String.valueOf(status));
                System.out.println("Message: " + status_msg);
                return -1;
            }
            else
            {
                System.out.println("Status Code = " + String.valueOf(status));
                System.out.println("Message: " + status_msg + "\n");
            }

            System.out.println("Requesting validation...");
            System.out.println("Waiting for status...");

            DataInputStream input = new DataInputStream(http.getInputStream());
            BufferedReader data = new BufferedReader(new InputStreamReader(input));
            while (!data.ready())
            {
            }

            String responseText = new String("");
            // read() returns -1 at end of stream, which becomes 65535 when cast to char
            int EOF = 65535;
            char c;
            do
            {
                c = (char) data.read();
                responseText = responseText + c;
            } while (c != EOF);

            String sXML = responseText;
            StringRef text = new StringRef();
            // The text element is extracted before the error check because it carries the server's
            // message in both the error and the success case.
            XmlUtil.ExtractFromXML("<text>", sXML, text);

            if (sXML.indexOf("<error>") != -1)
            {
                System.out.println("\n" + text.strData);
                return -2;
            }

            StringRef authKey = new StringRef();
            XmlUtil.ExtractFromXML("<auth-key>", sXML, authKey);

            // The server's key is applied only after the application verifies it locally. Any
            // result other than Success returns without changing the activation state.
            if (Main.app.VerifAuthKey(authKey.strData) != AppUtil.VerifyResult.Success)
            {
                System.out.println("Invalid activation key specified");
                return -3;
            }

            Main.app.Activate(authKey.strData);
            System.out.println("\n" + text.strData + "\n");
            
            return 1;
        }
        catch (Exception e)
        {
            System.out.println("Connection failed: " + e.getMessage());
            return -4;
        }
    }    
}
