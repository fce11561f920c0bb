/*
 * Public-field holder for a parsed quick-add event's title, location and start time.
 */
package com.prilelia.common.json;

public class ParsedQuickAddEvent {
    public String title;
    public String location;
    public long startTime;
}
