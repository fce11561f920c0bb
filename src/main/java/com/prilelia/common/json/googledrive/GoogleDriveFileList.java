/*
 * Holds one page of Drive files and the token for the next page.
 */
package com.prilelia.common.json.googledrive;

import java.util.List;

public class GoogleDriveFileList {
    public String nextPageToken;
    public List<GoogleDriveFile> files;
}
