package com.quavora.ncache.ncactivate.appdata;

import com.quavora.ncache.ncactivate.utils.RegUtil;

import java.util.Locale;

public class UserInf
{

    public String FirstName;
    public String LastName;
    public String Company;
    public String Address1;
    public String Zip;
    public String City;
    public String State;
    public String Country;
    public String Phone;
    public String EmailAddr;

    /**
     * * Loads the info from the registry.
     *
     * @return always 0.
     */
    public int Load()
    {

        this.FirstName = RegUtil.GetKey("firstName");
        this.LastName = RegUtil.GetKey("lastName");
        this.Company = RegUtil.GetKey("company");
        this.Address1 = RegUtil.GetKey("address");
        this.Zip = RegUtil.GetKey("zip");
        this.City = RegUtil.GetKey("city");
        this.State = RegUtil.GetKey("state");
        this.Country = RegUtil.GetKey("country");
        this.Phone = RegUtil.GetKey("phone");
        this.EmailAddr = RegUtil.GetKey("email");
        return 0;
    }
    
    public void Save()
    {
        RegUtil.setKey("firstName", FirstName);
        RegUtil.setKey("lastName", LastName);
        RegUtil.setKey("company", Company);
        RegUtil.setKey("address", Address1);
        RegUtil.setKey("zip", Zip);
        RegUtil.setKey("city", City);
        RegUtil.setKey("state", State);
        RegUtil.setKey("country", Country);
        RegUtil.setKey("phone", Phone);
        RegUtil.setKey("email", EmailAddr);
    }
    
    /**
     * Convert the Object info into Xml format string.
     *
     * @return returns an Xml string containing info about the object.
     */
    
    
    public String ToXml()
    {
        // Element order here, with email third, differs from field order. ToLinearText uses the
        // same order as this method.
        String xml = new String("<user-info>");
        xml += "<first-name>";
        xml += FirstName;
        xml += "</first-name>";

        xml += "<last-name>";
        xml += LastName;
        xml += "</last-name>";

        xml += "<email>";
        xml += EmailAddr;
        xml += "</email>";

        xml += "<company>";
        xml += Company;
        xml += "</company>";

        xml += "<address>";
        xml += Address1;
        xml += "</address>";

        xml += "<city>";
        xml += City;
        xml += "</city>";

        xml += "<state>";
        xml += State;
        xml += "</state>";

        xml += "<zip>";
        xml += Zip;
        xml += "</zip>";

        xml += "<country>";
        xml += Country;
        xml += "</country>";

        xml += "<phone>";
        xml += Phone;
        xml += "</phone>";

        xml += "</user-info>";
        return (xml);
    }

    /**
     * * Convert the Object info into Linear Text format String.
     *
     * @return returns an string containing info about the object in Linear Text
     * format.
     */
    
    
    public String ToLinearText()
    {
        /*
         Locale
         For languages use language code written in lowercase.
         For country/reegion use country/region code written in uppercase.
         */
        String msg = String.format(Locale.US, "%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
                FirstName, LastName, EmailAddr,
                Company, Address1, City, State,
                Zip, Country, Phone);
        return msg;
    }

}
