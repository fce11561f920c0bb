/*
 * A stored row for one event attachment; rows marked deleted still sit in the event's cached list.
 */
package com.prilelia.android.model;

/** A file attached to an event (fkEvent); fileId is the server's id once uploaded. */
public class Attachment extends Entity {
    public int fkEvent;
    public String fileUrl;
    public String fileId;
    public String title;
    public String mimeType;
    public boolean deleted;
}
