/*
 * Plain holder pairing a contact's display name with its number.
 */
package com.valsania.whmsg10;

public class contactItem {
    public String name;
    public String number;
}
