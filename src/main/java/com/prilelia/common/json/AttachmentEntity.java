/*
 * Public-field holder for an attachment's id, URL, title, icon and MIME type.
 */
package com.prilelia.common.json;

public class AttachmentEntity {
    public String fileId;
    public String fileUrl;
    public String title;
    public String iconLink;
    public String mimeType;
}
