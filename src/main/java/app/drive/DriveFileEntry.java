/*
 * Pairs one Drive file's metadata with the client that listed it, so per-file actions (trash,
 * share, list children) go back through that client. It also turns the metadata into an
 * AttachmentEntity, checks for an "anyone" permission, and parses the modified time.
 */
package app.drive;

import com.prilelia.common.json.AttachmentEntity;
import com.prilelia.common.json.googledrive.GoogleDriveFile;

import dates.DateFormats;

import java.text.ParseException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DriveFileEntry {
    public final GoogleDriveFile file;
    public final DriveApiClient client;

    public DriveFileEntry(GoogleDriveFile file, DriveApiClient client) {
        this.file = file;
        this.client = client;
    }

    /**
     * Errors are printed and swallowed, so the caller cannot tell whether the file was trashed.
     */
    public void trash() {
        try {
            client.trashFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AttachmentEntity toAttachment() {
        AttachmentEntity a = new AttachmentEntity();
        a.title = file.name;
        // Prefers the content download link and falls back to the web view link when the former is
        // null.
        a.fileUrl = file.webContentLink == null ? file.webViewLink : file.webContentLink;
        a.iconLink = file.iconLink;
        a.mimeType = file.mimeType;
        return a;
    }

    /**
     * Null permissions give false; otherwise any permission whose type StringUtils.equals matches with "anyone"
     * gives true.
     */
    public boolean isPubliclyShared() {
        if (file.permissions != null) {
            for (GoogleDriveFile.Permission pe : file.permissions) {
                if (StringUtils.equals(pe.type, "anyone")) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Returns 0 when the timestamp cannot be parsed.
     */
    public long getModifiedTimeMillis() {
        try {
            return DateFormats.parseDate(file.modifiedTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Checks the permissions captured when this entry was listed, which are not refreshed after
     * sharing. A second call on the same entry therefore requests the permission again.
     */
    public void ensurePublic() throws Exception {
        if (!isPubliclyShared()) {
            client.shareWithAnyone(file.id);
        }
    }
    public GoogleDriveFile getFile() {
        return file;
    }

    public List<DriveFileEntry> listChildren() throws Exception {
        return client.listChildren(file);
    }
}
