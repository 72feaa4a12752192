/*
 * A value holder for one event's mail settings: the constructor takes every value once and the
 * getters only hand them back, with no setters and nothing here that sends mail or talks to the
 * camera.
 */
package com.norbero.cloudsdk;

/**
 * The e-mail a camera sends for one event type, and the mail servers it can use.
 */
public class EventEmailSettings {

    private boolean enabled;
    /**
     * The array passed in is kept as is, not copied, so later changes to it by the caller show
     * through getServers.
     */
    private EventServer[] servers;
    private int eventServerIndex;
    private int postAlarm;
    private int interval;
    private String recipient;
    private String subject;
    private String body;
    private boolean attachment;

    public EventEmailSettings(boolean enabled, EventServer[] servers, int eventServerIndex,
                              int postAlarm, int interval, String recipient, String subject,
                              String body, boolean attachment) {
        this.enabled = enabled;
        this.servers = servers;
        // Stored without any check that a server in servers carries this id, so a reader must look
        // the matching entry up itself.
        this.eventServerIndex = eventServerIndex;
        this.postAlarm = postAlarm;
        this.interval = interval;
        this.recipient = recipient;
        this.subject = subject;
        this.body = body;
        this.attachment = attachment;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public EventServer[] getServers() {
        return servers;
    }

    /**
     * The id of the server in use, as EventServer.getIndex() gives it.
     */
    public int getEventServerIndex() {
        return eventServerIndex;
    }

    public int getPostAlarm() {
        return postAlarm;
    }

    public int getInterval() {
        return interval;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public boolean hasAttachment() {
        return attachment;
    }
}
