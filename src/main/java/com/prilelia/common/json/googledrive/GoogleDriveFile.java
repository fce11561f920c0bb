/*
 * Public-field holder for a Google Drive file's metadata and permissions. The only logic here is
 * the folder check on mimeType.
 */
package com.prilelia.common.json.googledrive;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GoogleDriveFile {
    public String id;
    public long version;
    public long size;
    public String name;
    public boolean shared;
    public String mimeType;
    public String iconLink;
    public List<GoogleDriveFile.Permission> permissions;
    public String webContentLink;
    public String webViewLink;
    public String modifiedTime;

    /**
     * StringUtils.equals handles null, so a file with a null mimeType returns false rather than
     * throwing.
     */
    public boolean isFolder() {
        return StringUtils.equals(mimeType, "application/vnd.google-apps.folder");
    }

    public static class Permission {
        public String role;
        public String type;
    }
}
