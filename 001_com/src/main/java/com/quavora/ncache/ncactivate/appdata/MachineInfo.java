/*
 * Collects a machine's identity into public fields and renders it as text. Load reads an
 * upper-cased computer name, the logical processor count, the physical core count and up to four
 * adapter strings. ToXml and ToLinearText write those fields into an XML fragment or a
 * tab-separated line. The counts start at 0 and the adapter fields at "", so output is still
 * produced after a failed or partial Load.
 */
package com.quavora.ncache.ncactivate.appdata;

import com.quavora.ncache.ncactivate.license.NCCpuInfo;
import com.quavora.ncache.ncactivate.utils.EnvironmentUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MachineInfo
{
    public String ComputerName;
    public int NumCpus = 0;
    public int PhysicalCpus = 0;
    public String Mac1 = new String("");
    public String Mac2 = new String("");
    public String Mac3 = new String("");
    public String Mac4 = new String("");

    /**
     * Creates a record of machine info and populates it.
     *
     * @return always 0.
     */
    public int Load()
    {
        try
        {
            ComputerName = EnvironmentUtil.GetCompName();
            // If GetCompName returns null, toUpperCase throws, the generic catch returns 0, and
            // the counts and adapter fields keep their defaults.
            ComputerName = ComputerName.toUpperCase();

            NumCpus = NCCpuInfo.GetNumProcessors();
            PhysicalCpus = NCCpuInfo.getPhysicalCoreCount();

            ArrayList nics = EnvironmentUtil.GetAdaptersInfo();
            // The cases fall through from the highest index down, e.g. 3 adapters set Mac3, Mac2
            // and Mac1 while Mac4 stays "". Zero adapters or more than four reach default, which
            // leaves all four empty.
            switch (nics.size())
            {
                case 4:
                    Mac4 = (String) (nics.get(3));
                case 3:
                    Mac3 = (String) (nics.get(2));
                case 2:
                    Mac2 = (String) (nics.get(1));
                case 1:
                    Mac1 = (String) (nics.get(0));
                    break;
                default:
                    return 0;
            }

        }
        catch (IOException ex)
        {
            // Load returns 0 on success and on every failure, so callers can't use the result to
            // tell whether the fields were filled.
            return 0;
        }
        catch (Exception e)
        {
            return 0;
        }
        return 0;
    }

    public void Save()
    {

    }

    public String ToXml()
    {
        String xml = new String("<machine>");
        xml += "<name>";
        // Field values go in verbatim, and a ComputerName that was never loaded is written as the
        // text "null" by string concatenation.
        xml += ComputerName;
        xml += "</name>";

        String num = new String();
        // Locale.US keeps the digits ASCII whatever the default locale is.
        num = String.format(Locale.US, "%d", NumCpus);

        xml += "<cpu-count>";
        xml += num;
        xml += "</cpu-count>";

        num = String.format(Locale.US, "%d", PhysicalCpus);

        xml += "<physical-cpus>";
        xml += num;
        xml += "</physical-cpus>";

        xml += "<mac1>";
        xml += Mac1;
        xml += "</mac1>";

        xml += "<mac2>";
        xml += Mac2;
        xml += "</mac2>";

        xml += "<mac3>";
        xml += Mac3;
        xml += "</mac3>";

        xml += "<mac4>";
        xml += Mac4;
        xml += "</mac4>";

        xml += "</machine>";
        return xml;
    }

    public String ToLinearText()
    {
        /*
         Locale
         For languages use language code written in lowercase.
         For country/reegion use country/region code written in uppercase.
         */
        String msg = String.format(Locale.US, "%s\t%d\t%d\t%s\t%s\t%s\t%s",
                ComputerName, NumCpus, PhysicalCpus,
                Mac1, Mac2, Mac3, Mac4);
        // Seven columns in a fixed order: name, logical count, physical count, then Mac1 to Mac4,
        // with empty adapter fields giving adjacent tabs.
        return msg;
    }

}
