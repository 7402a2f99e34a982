/*
 * Base class for the license command-line tools. The constructor creates an application helper,
 * loads the string table and checks the installation. Subclasses then call intialize with their
 * own argument object to parse the command line before doing any work. The helper, string table
 * and parsed arguments are kept in fields that subclasses read through the getters. The helpers
 * print to standard error and return false instead of throwing, so a Run method can simply stop on
 * failure.
 */
package com.quavora.ncache.ncactivate.cmdline;

import com.quavora.ncache.common.commandline.ArgumentAttributeAnnotation;
import com.quavora.ncache.common.commandline.CommandLineArgs;
import com.quavora.ncache.common.commandline.CommandLineArgumentParser;
import com.quavora.ncache.ncactivate.cmdline.exceptions.CorruptInstallationException;
import com.quavora.ncache.ncactivate.cmdline.exceptions.InvalidKeyException;
import com.quavora.ncache.ncactivate.utils.AppUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class LicenseTool {

    private AppUtil appUtil;
    private String[] args;
    private Properties stringTableProps;
    private static final String BUNDLE_NAME = "com/quavora/ncache/ncactivate/utils/stringtable.properties";
    private CommandLineArgs cmdArgs;

    public Properties getStringTableProps() {
        return stringTableProps;
    }

    public AppUtil getAppUtil() {
        return appUtil;
    }

    public CommandLineArgs getCmdArgs() {
        return cmdArgs;
    }

    /**
     * Throws CorruptInstallationException when the stored activation data fails to load, so a tool
     * object is only created after that data loaded.
     */
    public LicenseTool() throws CorruptInstallationException {
        appUtil = new AppUtil();
        stringTableProps = appUtil.loadResourceBundle(BUNDLE_NAME);
        VerifyInstallation();
    }

    public final void VerifyInstallation() throws CorruptInstallationException {
        if (appUtil.getActivationData().Load() < 0) {
            throw new CorruptInstallationException("The software does not seem to be properly installed.");
        }
    }

    /**
     * Stores both references before parsing because Parse reads them from the fields. Returns
     * false when either is null or parsing fails.
     */
    protected boolean intialize(String[] args, CommandLineArgs cmdArgs){
        this.args = args;
        this.cmdArgs = cmdArgs;
        return Parse();
    }

    protected final boolean ValidateEvalKey(String key) throws InvalidKeyException{
        return appUtil.ValidateEvalKey(key);
    }

    /**
     * Treats every entry whose value is null or empty as missing and reports all of them in one
     * message. For example, {"deactivation code": ""} prints "Following arguments are required
     * deactivation code." The trim removes the final space, and cutting at the last comma drops
     * the trailing separator.
     */
    protected boolean checkRequiredParams(HashMap params) {
        final StringBuilder missingParams = new StringBuilder();
        for (Map.Entry<String, String> entry : ((Set<Map.Entry>)params.entrySet())) {
            if (isNullOrEmpty(entry.getValue())) {
                missingParams.append(entry.getKey()).append(", ");
            }
        }

        String m = missingParams.toString().trim();
        if (m.length() > 0) {
            System.err.println("Following arguments are required "
                + m.substring(0, m.lastIndexOf(",")).concat("."));
            System.err.println("Use -h --help to view help.");
            return false;
        }

        return true;
    }

    public abstract void Run(String [] args);

    protected abstract void Run();

    private boolean Parse() {
        if(args == null || cmdArgs == null) return false;
        try {
            CommandLineArgumentParser.Parse(cmdArgs, args);
        } catch (IllegalArgumentException ex) {
            // On a parse error, the help switch comes from the annotation on the argument class's
            // getHelp method, read by reflection. If that method does not exist, only the parser's
            // message is shown.
            String helpNotation = null;
            try {
                helpNotation = cmdArgs.getClass().getMethod("getHelp").getAnnotation(ArgumentAttributeAnnotation.class).fullNotation();
            } catch (NoSuchMethodException ex1) {
            }
            System.err.println(ex.getMessage() + (helpNotation == null ? "" : "\nUse \"" + helpNotation + "\" to view help."));
            return false;
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns true when help was requested and printed, so callers skip the actual work.
     */
    protected boolean printUsage() {
        if (cmdArgs.getUsage()) {
            cmdArgs.printUsage();
            return true;
        }
        return false;
    }

    protected boolean printLogo() {
        if (cmdArgs.getLogo()) {
            cmdArgs.printLogo();
            return true;
        }
        return false;
    }

    public boolean isNullOrEmpty(String string) {
        return (string == null || string.isEmpty());
    }

    public String getMachineInfoCode() {
        return appUtil.generateMachineInfoCode();
}

}
