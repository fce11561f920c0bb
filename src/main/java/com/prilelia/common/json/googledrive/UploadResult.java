/*
 * Groups an uploaded file's id, its content link and the matching attachment entity.
 */
package com.prilelia.common.json.googledrive;

import com.prilelia.common.json.AttachmentEntity;

public class UploadResult {
    public String fileId;
    public String webcontentLink;
    public AttachmentEntity attachmentEntity;

    /**
     * Stores each argument as given, with no null checks.
     */
    public UploadResult(String fileId, String webcontentLink, AttachmentEntity attachmentEntity) {

        this.fileId = fileId;
        this.webcontentLink = webcontentLink;
        this.attachmentEntity = attachmentEntity;
    }
}
