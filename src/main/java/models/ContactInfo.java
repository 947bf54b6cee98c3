package models;

/**
 * One phone number of a device contact.
 */
public class ContactInfo {
    public int contactId;
    public String number;
}
