package com.norbero.cloud;

/**
 * A user a device is shared with, as the cloud lists it.
 */
public class Guest {

    public int guestId;
    /**
     * The guest's username, used to invite and to set the channel permissions.
     */
    public String username;
    public String name;
    public String surname;
    /**
     * The cloud's permission code: 1 or 3 means the guest may see the device.
     */
    public int permission;

    public Guest(int guestId, String username, String name, String surname, int permission) {
        this.guestId = guestId;
        this.username = username;
        this.name = name;
        this.surname = surname;
        this.permission = permission;
    }
}
