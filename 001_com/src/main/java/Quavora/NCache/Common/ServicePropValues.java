package Quavora.NCache.Common;

/**
 * The home folder: the system property "jvc.home", else the environment variable JVC_HOME,
 * else the working folder. Configuration files lie in its config folder.
 */
public class ServicePropValues {

    public static String getJVCHome() {
        String home = System.getProperty("jvc.home", System.getenv("JVC_HOME"));
        return home != null && !home.isEmpty() ? home : System.getProperty("user.dir");
    }
}
