package Quavora.NCache.Common;

import com.quavora.jvcache.runtime.exceptions.ArgumentException;

import java.util.Date;

public class AppUtil {

    /** 2000-01-01 00:00 UTC: the instant the seconds of DiffSeconds count from. */
    private static final long START_DT = 946684800000L;

    /**
     * Seconds from 2000-01-01 UTC to the given date.
     */
    public static int DiffSeconds(Date date) throws ArgumentException {
        if (date == null || date.getTime() < START_DT) {
            throw new ArgumentException("date");
        }
        return (int) ((date.getTime() - START_DT) / 1000);
    }

    /**
     * The home folder, whose config folder holds the configuration files.
     */
    public static String getInstallDir() {
        return ServicePropValues.getJVCHome();
    }
}
