/*
 * Holds one stored calendar row of an account and the settings that decide how it is synced and
 * drawn. Colour is kept twice: as the channels drawn now and as the provider's original ones. The
 * helper methods reduce the access level, the download configuration and the name to writable,
 * visible and a display title. Sync state (token, state string, channel id) is carried as plain
 * text for the sync code to read and write.
 */
package com.prilelia.android.model;

import android.graphics.Color;

import java.util.TimeZone;

/** A calendar of an account (fkAccount); idurl is its id on the account's server. */
public class Calendar extends Entity {

    public enum CalendarType { GOOGLE, ANDROID, LOCAL, LOCALSYNC, EXCHANGEEWS, CALDAV, WEBCAL }

    public enum AccessLevel { OWNER, WRITER, READ, FREEBUSY }

    /** What started a calendar's sync. */
    public enum SyncSource { MANUAL, AUTOSYNC }

    /** The sync token a CalDAV response carries, kept until the calendar's events are stored. */
    public String _newCalDAVSyncToken;

    private int fkAccount;
    private String idurl;
    private String name;
    private int idx;
    private CalendarType calendarType;
    /**
     * A calendar whose level is never set counts as writable, since OWNER passes isWritable.
     */
    private AccessLevel accesslevel = AccessLevel.OWNER;
    private String timezone;
    /**
     * With the default DOWNLOAD_VISIBLE, a calendar that was never configured counts as visible.
     */
    private DownloadConfig downloadconfig = DownloadConfig.DOWNLOAD_VISIBLE;
    private String syncToken;
    private String syncState;
    private String channelId;
    private String iconurl;
    /**
     * Channels of the colour drawn now, passed straight to Color.rgb, which expects each one in 0
     * to 255.
     */
    private int colorR, colorG, colorB;
    /**
     * The provider's colour; EventAttachmentHelper.getEventColor uses it only when the three
     * channels are not all zero, so a pure black original counts as absent.
     */
    private int origColorR, origColorG, origColorB;
    private boolean customColor;
    /**
     * Starts true, and only a getter is exposed here.
     */
    private boolean selected = true;

    /**
     * A calendar with no name shows its server id instead; when both are null the result is null.
     */
    public String getDisplayTitle() { return name != null ? name : idurl; }

    public String getDisplayTitleSettings() { return getDisplayTitle(); }

    public int getColorInt() { return Color.rgb(colorR, colorG, colorB); }

    /**
     * READ and FREEBUSY calendars are read-only, and a null level is not writable either.
     */
    public boolean isWritable() { return accesslevel == AccessLevel.OWNER || accesslevel == AccessLevel.WRITER; }

    public boolean isVisible() {
        // Only the two INVISIBLE settings hide a calendar; GOOGLE_VISIBILITY, the FORCE values and
        // a null config all count as visible.
        return downloadconfig != DownloadConfig.DOWNLOAD_INVISIBLE && downloadconfig != DownloadConfig.NO_DOWNLOAD_INVISIBLE;
    }

    /**
     * The device zone is read on every call, so while timezone is null the result follows later
     * changes to the default zone.
     */
    public String getTimezoneNotNull() { return timezone != null ? timezone : TimeZone.getDefault().getID(); }

    public int getFkAccount() { return fkAccount; }
    public void setFkAccount(int fkAccount) { this.fkAccount = fkAccount; }
    public String getIdurl() { return idurl; }
    public void setIdurl(String idurl) { this.idurl = idurl; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getIdx() { return idx; }
    public void setIdx(int idx) { this.idx = idx; }
    public CalendarType getCalendarType() { return calendarType; }
    public void setCalendarType(CalendarType calendarType) { this.calendarType = calendarType; }
    public AccessLevel getAccesslevel() { return accesslevel; }
    public void setAccesslevel(AccessLevel accesslevel) { this.accesslevel = accesslevel; }
    public String getTimezone() { return timezone; }
    public void setTimezone(String timezone) { this.timezone = timezone; }
    public DownloadConfig getDownloadconfig() { return downloadconfig; }
    public void setDownloadconfig(DownloadConfig downloadconfig) { this.downloadconfig = downloadconfig; }
    public String getSyncToken() { return syncToken; }
    public void setSyncToken(String syncToken) { this.syncToken = syncToken; }
    public String getSyncState() { return syncState; }
    public void setSyncState(String syncState) { this.syncState = syncState; }
    public String getChannelId() { return channelId; }
    public String getIconurl() { return iconurl; }
    public int getColorR() { return colorR; }
    public void setColorR(int colorR) { this.colorR = colorR; }
    public int getColorG() { return colorG; }
    public void setColorG(int colorG) { this.colorG = colorG; }
    public int getColorB() { return colorB; }
    public void setColorB(int colorB) { this.colorB = colorB; }
    public int getOrigColorR() { return origColorR; }
    public int getOrigColorG() { return origColorG; }
    public int getOrigColorB() { return origColorB; }
    public void setOrigColorR(int origColorR) { this.origColorR = origColorR; }
    public void setOrigColorG(int origColorG) { this.origColorG = origColorG; }
    public void setOrigColorB(int origColorB) { this.origColorB = origColorB; }
    public boolean isCustomColor() { return customColor; }
    public void setCustomColor(boolean customColor) { this.customColor = customColor; }
    public boolean isSelected() { return selected; }
}
