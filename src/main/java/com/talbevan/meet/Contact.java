/*
 * Holds one contact's display name and one phone number, plus a checked flag that starts true and
 * can be set or toggled, as read by the invite list.
 */
package com.talbevan.meet;

public final class Contact {

    private String name;
    private String phoneNumber;
    private boolean checked = true;

    public Contact(String name, String phoneNumber) {
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    public final String getName() {
        return name;
    }

    public final String getPhoneNumber() {
        return phoneNumber;
    }

    public final boolean isChecked() {
        return checked;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    public final void toggleChecked() {
        checked = !checked;
    }
}
