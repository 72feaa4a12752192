package com.norbero.cloudsdk;

/**
 * A mail server configured on the camera: its id on the camera and its name.
 */
public class EventServer {

    private int index;
    private String name;

    public EventServer(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
