/*
 * Checks an evaluation window: each IsValid overload fills the shared static edt through
 * EvaluationData.ReadEvaluationData and then calls isValidInternal. That method builds the start
 * instant from edt in UTC and throws LicensingException when the current time is before the start
 * or after the start plus the period. Because edt is shared, isValidInternal works on whatever the
 * last read stored, and after a passing check EvaluationDt holds the end of the window.
 */
package com.quavora.ncache.licensing;

import com.quavora.jvcache.runtime.exceptions.LicensingException;
import com.quavora.ncache.ncactivate.license.EvaluationData;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class EvalLicense {

    private static EvaluationData edt = new EvaluationData();
    public static Calendar EvaluationDt;

    /**
     * Returns the evaluation period in days.
     */
    public static int EvaluationPeriod() {
        // Each extension adds 30 days, so a Period of 30 with 2 Extensions gives 30 + 60 = 90;
        // zero or negative Extensions leave Period alone.
        if (edt.Extensions > 0) {
            return edt.Period + (edt.Extensions * 30);
        } else {
            return edt.Period;
        }
    }

    /**
     * Decides whether the product is eligible for usage according to the
     * current date and time, and throws an exception if the evaluation period
     * has expired.
     */
    public static void IsValid(byte[] allByteData, int type) {

        try {

            // A non-zero status is turned into a plain Exception so that the catch below wraps it
            // with the "missing or corrupted" message, while a LicensingException from the reader
            // passes through unchanged.
            if (EvaluationData.ReadEvaluationData(allByteData, type, edt) != 0) {
                throw new Exception();
            }
        } catch (LicensingException le) {
            throw le;
        } catch (Exception e) {
            throw new LicensingException("EvaluationLicense information is either missing or corrupted. Inner Exception:" + e.toString());
        }

        isValidInternal(type);
    }

    /**
     * Decides whether the product is eligible for usage according to the
     * current date and time, and throws an exception if the evaluation period
     * has expired.
     */
    public static void IsValid(int type) {

        try {

            if (EvaluationData.ReadEvaluationData(type, edt) != 0) {
                throw new Exception();
            }
        } catch (LicensingException le) {
            throw le;
        } catch (Exception e) {
            throw new LicensingException("EvaluationLicense information is either missing or corrupted. Inner Exception:" + e.toString());
        }
        isValidInternal(type);
    }

    private static void isValidInternal(int type) {

        EvaluationDt = new GregorianCalendar();
        // clear() resets every field, milliseconds included, so the start is exactly midnight UTC;
        // Calendar.set reads the month as zero-based, and edt.Month is used in that form.
        EvaluationDt.clear();
        EvaluationDt.setTimeZone(TimeZone.getTimeZone("UTC"));
        EvaluationDt.set(edt.Year, edt.Month, edt.Days, 0, 0, 0);

        int evalPeriod = EvaluationPeriod();
        Calendar utcTime = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        long timeMs1 = utcTime.getTimeInMillis();
        long timeMs2 = EvaluationDt.getTimeInMillis();
        Calendar msgTime = new GregorianCalendar();
        msgTime.clear();
        msgTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        msgTime.setTimeInMillis(timeMs1 - timeMs2);
        String msgStr = new String();
        msgStr = String.format("Days used %s; Days left %d.", msgTime.get(Calendar.DAY_OF_YEAR), evalPeriod - msgTime.get(Calendar.DAY_OF_YEAR));

        // A clock set earlier than the start day fails here, before the end of the window is
        // checked.
        if (utcTime.before(EvaluationDt)) {
            throw new LicensingException("Your library has expired the evaluation period of " + String.valueOf(evalPeriod) + " days.");
        }

        // The end moves to the start day plus evalPeriod days, so with a 30-day period the check
        // passes through midnight UTC 30 days after the start; after() is strict, so that exact
        // instant is still accepted.
        EvaluationDt.add(Calendar.DAY_OF_MONTH, evalPeriod);
        if (utcTime.after(EvaluationDt)) {
            throw new LicensingException("Your library has expired the evaluation period of " + String.valueOf(evalPeriod) + " days.");
        }
    }

}
