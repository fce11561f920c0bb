/*
 * Drives DriveApiClient against an in-process DriveServer that expects the access token token-1,
 * under ApacheHttpTestRunner with Conscrypt off. setUp stores an account holding that same token
 * and builds the client from it, so every request carries it. Tests add files to the server
 * directly and call the listing, sharing, trashing and upload methods. They then read back the
 * server's own records to see what arrived.
 */
package app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.prilelia.android.foundation.BackupLogCategory;
import com.prilelia.android.foundation.LogBuffer;
import com.prilelia.android.model.Account;
import com.prilelia.android.persistency.DatabaseHelper;
import com.prilelia.common.json.AttachmentEntity;
import com.prilelia.common.json.googledrive.UploadResult;

import drive.DriveServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(ApacheHttpTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DriveApiClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DriveServer server;
    private Account account;
    private DriveApiClient client;

    @Before
    public void setUp() throws Exception {
        // Same token as the one inserted into Account below.
        server = new DriveServer("token-1");
        // The account is inserted with raw SQL and read back so it carries a database pk; as the
        // only account, get(0) is this one.
        DatabaseHelper.getInstance().executeSql("INSERT INTO Account (name, oauth2accesstoken, oauth2tokentype) VALUES (?, ?, ?)",
                Arrays.asList("me", "token-1", "Bearer"));
        account = DatabaseHelper.getInstance().loadAll(Account.class).get(0);
        client = new DriveApiClient(account, context, "key");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Collects the file names of the entries in the order given.
     */
    private static List<String> names(List<DriveFileEntry> entries) {
        List<String> names = new ArrayList<>();
        for (DriveFileEntry e : entries) {
            names.add(e.getFile().name);
        }
        return names;
    }

    @Test
    public void browseByPagesNameAndParent() throws Exception {
        // With two entries per page, the root's three live files span two pages, so the listing
        // must fetch more than the first page.
        server.pageSize = 2;
        DriveServer.DriveFile docs = server.add("Docs", DriveServer.FOLDER, "root");
        server.add("b.txt", "text/plain", "root");
        server.add("a.txt", "text/plain", "root");
        // The trashed file must not appear in any listing.
        server.add("old.txt", "text/plain", "root").trashed = true;
        server.add("a.txt", "text/plain", docs.id);
        server.add("it's.txt", "text/plain", docs.id);

        List<DriveFileEntry> root = client.listChildren(null);
        // Listed by name, not in the order added: a.txt comes before b.txt although it was added
        // later.
        assertEquals(Arrays.asList("Docs", "a.txt", "b.txt"), names(root));
        assertTrue(root.get(0).getFile().isFolder());
        // A folder entry lists its own children; it's.txt checks a name containing a single quote.
        assertEquals(Arrays.asList("a.txt", "it's.txt"), names(root.get(0).listChildren()));
        // Name search spans folders: one a.txt sits in root, the other in Docs.
        assertEquals(2, client.listFilesByName("a.txt").size());
        // Searching by name inside Docs finds the file whose server record has Docs as its parent.
        assertEquals(docs.id, server.get(client.listFilesByNameInParent(root.get(0).getFile(), "it's.txt").get(0).getFile().id).parent);
    }

    @Test
    public void shareTrashAndAttachment() throws Exception {
        DriveServer.DriveFile f = server.add("notes.pdf", "application/pdf", "root");
        // An RFC 3339 time with milliseconds and Z, which the entry turns into UTC epoch
        // milliseconds.
        f.modifiedTime = "2024-05-01T10:15:30.000Z";
        DriveFileEntry entry = client.listFilesByName("notes.pdf").get(0);
        assertEquals(1714558530000L, entry.getModifiedTimeMillis());
        AttachmentEntity a = entry.toAttachment();
        assertEquals("notes.pdf", a.title);
        assertEquals("application/pdf", a.mimeType);
        // The attachment's file URL embeds the Drive file id.
        assertTrue(a.fileUrl.contains(f.id));

        assertFalse(entry.isPubliclyShared());
        entry.ensurePublic();
        // A fresh listing reads the new sharing state back from the server.
        assertTrue(client.listFilesByName("notes.pdf").get(0).isPubliclyShared());

        entry.trash();
        assertTrue(f.trashed);
        // Trashing marks the server record trashed, so the root listing is then empty.
        assertTrue(client.listChildren(null).isEmpty());
    }

    @Test
    public void uploadIntoNamedFolderFoundOrCreated() throws Exception {
        List<Long> progress = new ArrayList<>();
        // 5000 zero bytes with a progress callback that records the byte count written so far.
        UploadResult first = client.uploadFile(account, "a.bin", RequestBody.create(new byte[5000], MediaType.parse("application/binary")),
                "application/binary", null, "Backups", (written, length) -> progress.add(written));
        // Second upload into the same folder name, with an original file name given and no
        // progress callback.
        UploadResult second = client.uploadFile(account, "b.bin", RequestBody.create(new byte[3], null),
                "application/binary", "orig.bin", "Backups", null);

        // The first upload creates Backups and the second finds it, so only one folder of that
        // name exists.
        assertEquals(1, server.named("Backups").size());
        String folder = server.named("Backups").get(0).id;
        assertEquals(folder, server.get(first.fileId).parent);
        assertEquals(folder, server.get(second.fileId).parent);
        // With no original name given, the upload name is used as the original file name.
        assertEquals("a.bin", server.get(first.fileId).originalFilename);
        assertEquals("orig.bin", server.get(second.fileId).originalFilename);
        // The last progress report equals the full 5000-byte length.
        assertEquals(5000L, (long) progress.get(progress.size() - 1));
        assertEquals("a.bin", first.attachmentEntity.title);
        assertTrue(first.webcontentLink.contains(first.fileId));
        // The backup log outlives the app: a new buffer of its channel reads it from the preferences.
        assertTrue(new LogBuffer<BackupLogCategory>(500, true, LogBuffer.LogChannel.BACKUP, false).getMessages(i -> BackupLogCategory.MSG)
                .stream().anyMatch(m -> m.getText().equals("uploadFile b.bin Backups orig.bin")));
    }

    @Test
    public void uploadDocumentSendsItsLength() throws Exception {
        File file = new File(context.getCacheDir(), "scan.pdf");
        Files.write(file.toPath(), new byte[1234]);
        // The file is read through the content resolver and uploaded into Scans under the title
        // Scan 1.
        client.uploadDocument(context.getContentResolver(), "Scans", DocumentFile.fromFile(file), "Scan 1");

        DriveServer.DriveFile uploaded = server.named("Scan 1").get(0);
        // The server got all 1234 bytes; the document's file name became the original name and the
        // title the Drive name.
        assertEquals(1234, uploaded.content.length);
        assertEquals("scan.pdf", uploaded.originalFilename);
        assertEquals("Scans", server.get(uploaded.parent).name);
    }

    @Test
    public void findFolderIdsTakesOnlyFolders() throws Exception {
        DriveServer.DriveFile docs = server.add("Docs", DriveServer.FOLDER, "root");
        // A plain file named Backups, a nested folder and a trashed folder in root each test one
        // filter.
        server.add("Backups", "text/plain", "root");
        DriveServer.DriveFile nested = server.add("Backups", DriveServer.FOLDER, docs.id);
        server.add("Backups", DriveServer.FOLDER, "root").trashed = true;

        // Only the live folder counts, wherever it sits; the plain file and the trashed folder are
        // left out.
        assertEquals(Arrays.asList(nested.id), client.findFolderIds(account, "Backups", false));
        // With true none qualify, not even the nested folder found above.
        assertTrue(client.findFolderIds(account, "Backups", true).isEmpty());
    }
}
