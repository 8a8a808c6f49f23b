/*
 * Represents one phone row of a contact, plus the state the contact screens add: a selection flag,
 * a duplicate count and the fields of the number-prefix conversion. Only the name takes part in
 * ordering; compareTo looks at no id or number. So two rows of one contact with different numbers
 * compare as equal, and a sort keeps them next to each other in no fixed order.
 */
package com.galvator.transferdata.model;

/**
 * One phone row of a contact. Lists of it are sorted by name (case is ignored first, then used to
 * break ties), so rows with the same name always end up next to each other.
 */
public class ContactModel implements Comparable<ContactModel> {
    private String contactID;
    private String rawContactID;
    private String contactName;
    private String contactPhone;
    private String contactPhoto;
    /**
     * The Phone.TYPE of the number (mobile, home, ...).
     */
    private int type;
    /**
     * Starts false as the field default; CommonsFunc.checkAllContactSelected and
     * checkAllContactNotBeSelected read it across the list.
     */
    private boolean selected;
    /**
     * How many contacts share this number; above 1 means a duplicate.
     */
    private int beSame;
    /**
     * The number after the prefix conversion.
     */
    private String contactPhoneNew;
    /**
     * True when the new prefix is already in force, so the number can be converted now.
     */
    private boolean readyConvert;
    /**
     * The date (dd/MM/yyyy) from which the new prefix applies.
     */
    private String dateReadyConver;

    public String getContactID() {
        return contactID;
    }

    public void setContactID(String contactID) {
        this.contactID = contactID;
    }

    public String getRawContactID() {
        return rawContactID;
    }

    public void setRawContactID(String rawContactID) {
        this.rawContactID = rawContactID;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getContactPhoto() {
        return contactPhoto;
    }

    public void setContactPhoto(String contactPhoto) {
        this.contactPhoto = contactPhoto;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Stays 0 until CommonsFunc.checkContactBeSame counts the list. After that every row also
     * counts itself, so the smallest value is 1.
     */
    public int getBeSame() {
        return beSame;
    }

    public void setBeSame(int beSame) {
        this.beSame = beSame;
    }

    public String getContactPhoneNew() {
        return contactPhoneNew;
    }

    public void setContactPhoneNew(String contactPhoneNew) {
        this.contactPhoneNew = contactPhoneNew;
    }

    public boolean isReadyConvert() {
        return readyConvert;
    }

    public void setReadyConvert(boolean readyConvert) {
        this.readyConvert = readyConvert;
    }

    public String getDateReadyConver() {
        return dateReadyConver;
    }

    public void setDateReadyConver(String dateReadyConver) {
        this.dateReadyConver = dateReadyConver;
    }

    /**
     * Orders by name without regard to case, then by the exact name. A null name counts as "".
     */
    @Override
    public int compareTo(ContactModel other) {
        // Null names become "" so that sorting a list with unnamed rows does not throw, and
        // unnamed rows sort before every named one.
        String name = contactName == null ? "" : contactName;
        String otherName = other.contactName == null ? "" : other.contactName;
        // Case-insensitive first, so "anna" and "Bob" order as a then b instead of all capitals
        // first; "Anna" against "anna" gives 0 here.
        int result = name.compareToIgnoreCase(otherName);
        if (result == 0) {
            // The exact comparison breaks ties, so "Anna" sorts before "anna" because 'A' (65) is
            // below 'a' (97), and the order between the two never depends on which one is compared
            // first.
            result = name.compareTo(otherName);
        }
        return result;
    }
}
