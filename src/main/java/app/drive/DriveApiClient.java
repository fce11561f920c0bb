/*
 * Wraps Google Drive REST calls: paged file listing, finding or creating folders by name, moving
 * files to trash, granting public read access and resumable uploads. Most methods first call
 * authenticateOAuth2 with false, then send the token type, a space and the access token in the
 * Authorization header. Any non-200 or unsuccessful response becomes an Exception carrying the
 * reason phrase. Metadata calls use Apache HttpClient, uploads use OkHttp, and responses are
 * parsed with Jackson 1.x trees. Listed files come back as DriveFileEntry objects that keep a
 * reference to this client, so per-file actions route back through it.
 */
package app.drive;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.prilelia.android.foundation.BackupLog;
import com.prilelia.common.json.AttachmentEntity;
import com.prilelia.common.json.googledrive.GoogleDriveFile;
import com.prilelia.common.json.googledrive.GoogleDriveFileList;
import com.prilelia.common.json.googledrive.UploadResult;

import auth.AuthAccount;
import auth.OAuthTokenSource;

import progress.ProgressListener;
import progress.ProgressRequestBody;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import org.apache.commons.lang3.StringUtils;

public class DriveApiClient {
    /**
     * Sent as the key parameter by createFolder, trashFile, findFolderIds and uploadFile, while
     * listFiles and shareWithAnyone send the apiKey field instead.
     */
    private final static String API_KEY = "YOUR_GOOGLE_API_KEY";
    /**
     * Account used by listFiles, trashFile, shareWithAnyone and uploadDocument; createFolder,
     * findFolderIds and uploadFile use the OAuthTokenSource passed to them instead.
     */
    private AuthAccount auth;
    private Context context;
    private String apiKey;

    public DriveApiClient(AuthAccount auth, Context context, String apiKey) {
        this.auth = auth;
        this.context = context;
        this.apiKey = apiKey;

    }

    /**
     * Returns null when the content URI cannot be opened. The stream is opened here, not inside
     * writeTo, and try-with-resources closes it after one writeAll. The declared length comes from
     * DocumentFile.length and is what uploadFile reports in X-Upload-Content-Length.
     */
    private RequestBody openRequestBody(DocumentFile file, ContentResolver contentResolver, final MediaType mediaType) {

        final InputStream inputStream = openInputStream(file, contentResolver);
        if (inputStream == null) {
            return null;
        }

        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {

                try (Source source = Okio.source(inputStream)) {
                    sink.writeAll(source);
                }
            }
        };

        return requestBody;
    }

    /**
     * A FileNotFoundException is printed and turned into a null result, which openRequestBody
     * passes on as a null body.
     */
    private InputStream openInputStream(DocumentFile file, ContentResolver contentResolver) {

        Uri uri = file.getUri();

        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(uri);
            return inputStream;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;

    }

    // Escapes a value placed inside a JSON string literal.
    private static String escapeJson(String value) {
        // Backslashes are replaced before quotes, so the backslash added in front of a quote is
        // not doubled again; for example, my"doc becomes my\"doc.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // Escapes a value placed inside a single-quoted Drive query literal.
    private static String escapeQuery(String value) {
        // Same order as escapeJson; for example, O'Neil becomes O\'Neil inside the quoted
        // name='...' clause.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Buffers the whole entity in memory, consumes it so the connection can be released, then
     * decodes it as UTF-8 before parsing. Only createFolder uses it.
     */
    private JsonNode readHttpJson(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        entity.consumeContent();
        String json = new String(out.toByteArray(), "utf-8");
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readTree(json);
    }

    /**
     * queryString is appended as is, so callers must URL-encode it. A page whose nextPageToken is
     * not matched by StringUtils.isBlank triggers a recursive call, so the result joins all pages in order, one
     * request and stack frame per page.
     */
    private List<DriveFileEntry> listFiles(String pageToken, String queryString) throws Exception {
        auth.authenticateOAuth2(context.getContentResolver(), false);

        // The fields mask limits each returned file to the listed properties, and orderBy=name
        // sorts results by name within the listing.
        String url = "https://www.googleapis.com/drive/v3/files?key=" + this.apiKey + "&fields=" + URLEncoder.encode("nextPageToken,files(id,name,mimeType,modifiedTime,version,size,webContentLink,webViewLink,iconLink,permissions(type,role),shared)", "utf-8") + "&orderBy=name&q=" + queryString;
        if (!StringUtils.isBlank(pageToken)) {
            url += "&pageToken=" + URLEncoder.encode(pageToken, "utf-8");
        }
        HttpGet request = new HttpGet(url);
        request.addHeader("Authorization", auth.getOauth2tokentype() + " " + auth.getOauth2accesstoken(context.getContentResolver()));
        org.apache.http.client.HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(request);
        // Only status 200 counts as success, so any other 2xx code also throws.
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new Exception(response.getStatusLine().getReasonPhrase());
        }

        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(response.getEntity().getContent());

        // Unknown properties are ignored, so response fields that GoogleDriveFile does not declare
        // do not fail the mapping. This setting only affects the readValue call that follows.
        mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
        GoogleDriveFileList gsFileList = mapper.readValue(root, GoogleDriveFileList.class);
        List<DriveFileEntry> ret = new ArrayList<>();
        for (GoogleDriveFile f : gsFileList.files) {
            ret.add(new DriveFileEntry(f, this));
        }
        if (!StringUtils.isBlank(gsFileList.nextPageToken)) {
            ret.addAll(listFiles(gsFileList.nextPageToken, queryString));
        }

        return ret;
    }

    /**
     * Creates the folder through the resumable upload endpoint: folder mime type metadata with a
     * declared content length of 0, then an empty PUT to the session URL. Returns the new id from
     * the second response. It does not authenticate itself, so callers such as uploadFile do that
     * first.
     */
    public String createFolder(OAuthTokenSource oauth, String name) throws Exception {

        // Resumable upload: the first request returns the session URL in the Location header.
        HttpPost postReq = new HttpPost("https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&key=" + API_KEY);
        postReq.addHeader("X-Upload-Content-Type", "application/binary");
        postReq.addHeader("X-Upload-Content-Length", "0");
        postReq.addHeader("Authorization", oauth.getOauth2tokentype() + " " + oauth.getOauth2accesstoken(context.getContentResolver()));
        postReq.addHeader("Content-Type", "application/json");
        String jsonbody = "{\"name\":\"" + escapeJson(name) + "\", \"mimeType\":\"application/vnd.google-apps.folder\"}";
        postReq.setEntity(new StringEntity(jsonbody, "utf-8"));
        org.apache.http.client.HttpClient postClient = new DefaultHttpClient();
        HttpResponse response = postClient.execute(postReq);
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new Exception(response.getStatusLine().getReasonPhrase());
        }
        // The Location header of the first response is the session URL. The empty PUT sent to it
        // completes the creation, and its response carries the folder's JSON.
        Header hea = response.getFirstHeader("Location");
        String uploadurl = hea.getValue();
        HttpPut putReq = new HttpPut(uploadurl);
        putReq.addHeader("Authorization", oauth.getOauth2tokentype() + " " + oauth.getOauth2accesstoken(context.getContentResolver()));
        putReq.setEntity(new StringEntity(""));
        org.apache.http.client.HttpClient putClient = new DefaultHttpClient();
        HttpResponse putResponse = putClient.execute(putReq);
        if (putResponse.getStatusLine().getStatusCode() != 200) {
            throw new Exception(putResponse.getStatusLine().getReasonPhrase());
        }
        return readHttpJson(putResponse).get("id").getTextValue();
    }

    /**
     * Uses the v2 trash endpoint as a POST with no body. The file is moved to trash, not deleted.
     */
    public void trashFile(GoogleDriveFile file) throws Exception {
        auth.authenticateOAuth2(context.getContentResolver(), false);

        String url = "https://www.googleapis.com/drive/v2/files/" + file.id + "/trash?key=" + API_KEY;
        HttpPost postReq = new HttpPost(url);
        postReq.addHeader("Authorization", auth.getOauth2tokentype() + " " + auth.getOauth2accesstoken(context.getContentResolver()));
        postReq.addHeader("Content-Type", "application/json");

        org.apache.http.client.HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(postReq);
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new Exception(response.getStatusLine().getReasonPhrase());
        }
    }

    /**
     * Returns the ids of non-trashed folders whose name matches exactly, in response order, or an
     * empty list. Only the first page of results is read. When the flag is true, the search is
     * limited to folders whose parent is root. Encoding the query in pieces gives the same result
     * as encoding it whole; for example, "Backups" becomes q=name='Backups' and mimeType=... and
     * trashed=false.
     */
    public List<String> findFolderIds(OAuthTokenSource oauth, String folderName, boolean findUnderAppDataAfterSearchingInRoot) throws Exception {
        oauth.authenticateOAuth2(context.getContentResolver(), false);
        String url = "https://www.googleapis.com/drive/v3/files?key=" + API_KEY;
        url += "&q=" + URLEncoder.encode("name='" + escapeQuery(folderName) + "'", "utf-8");
        url += URLEncoder.encode(" and mimeType='application/vnd.google-apps.folder' and trashed=false", "utf-8");
        if (findUnderAppDataAfterSearchingInRoot) {
            url += URLEncoder.encode(" and 'root' in parents", "utf-8");
        }
        HttpGet request = new HttpGet(url);
        request.addHeader("Authorization", oauth.getOauth2tokentype() + " " + oauth.getOauth2accesstoken(context.getContentResolver()));
        org.apache.http.client.HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(request);
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new Exception(response.getStatusLine().getReasonPhrase());
        }
        HttpEntity entity = response.getEntity();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        entity.consumeContent();
        ObjectMapper mapper = new ObjectMapper();
        String json = new String(out.toByteArray(), "utf-8");
        JsonNode root = mapper.readTree(json);
        List<String> files = new ArrayList<>();

        for (JsonNode f : root.get("files")) {
            files.add(f.get("id").getTextValue());
        }

        return files;
    }

    /**
     * A null file lists non-trashed items at the Drive root. Otherwise file.id is placed in the
     * query without escaping.
     */
    public List<DriveFileEntry> listChildren(GoogleDriveFile file) throws Exception {
        if (file != null) {

            return listFiles(null, URLEncoder.encode("'" + file.id + "' in parents and trashed=false", "utf-8"));
        } else {
            return listFiles(null, URLEncoder.encode("'root' in parents and trashed=false", "utf-8"));
        }
    }

    /**
     * Adds an anyone/reader permission with allowFileDiscovery false, so the file is readable by
     * link but not offered in search. The response body is read and discarded only so the
     * connection is released.
     */
    public void shareWithAnyone(String id) throws Exception {
        auth.authenticateOAuth2(context.getContentResolver(), false);
        HttpPost postReq = new HttpPost("https://www.googleapis.com/drive/v3/files/" + id + "/permissions?key=" + this.apiKey);
        postReq.addHeader("Authorization", auth.getOauth2tokentype() + " " + auth.getOauth2accesstoken(context.getContentResolver()));
        postReq.addHeader("Content-Type", "application/json");
        String jsonbody = "{\"role\":\"reader\", \"type\":\"anyone\", \"allowFileDiscovery\": false}";
        postReq.setEntity(new StringEntity(jsonbody, "utf-8"));
        org.apache.http.client.HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(postReq);
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new Exception(response.getStatusLine().getReasonPhrase());
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        response.getEntity().writeTo(os);
        response.getEntity().consumeContent();
    }

    /**
     * Runs four steps in order: resolve the folder, open a resumable session, PUT the content,
     * then read v2 metadata for the result. The folder is the first non-trashed folder with that
     * name anywhere (flag false), or a new one if none is found. Duplicate folder names therefore
     * resolve to whichever id the search returns first.
     */
    public UploadResult uploadFile(OAuthTokenSource oauth, String filename, RequestBody uploadBody, String mimeType, String originalFilename, String folderName, ProgressListener progressListener) throws Exception {
        BackupLog.log("uploadFile " + filename + " " + folderName + " " + originalFilename);

        oauth.authenticateOAuth2(context.getContentResolver(), false);
        String folderId = null;
        List<String> folderIds = findFolderIds(oauth, folderName, false);
        if (folderIds.size() == 0) {
            folderId = createFolder(oauth, folderName);
        } else {
            folderId = folderIds.get(0);
        }

        // Timeouts are 30 s to connect and 60 s per read or write. Every OkHttp request below uses
        // this client.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        // The metadata names the file, records originalFilename (falling back to filename when
        // null) and places the file under the resolved folder id.
        Request req = new Request.Builder()
                .url("https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&key=" + API_KEY)
                .addHeader("X-Upload-Content-Type", mimeType)
                .addHeader("X-Upload-Content-Length", String.valueOf(uploadBody.contentLength()))
                .addHeader("Authorization", oauth.getOauth2tokentype() + " " + oauth.getOauth2accesstoken(context.getContentResolver()))
                .addHeader("Content-Type", "application/json")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"name\":\"" + escapeJson(filename) + "\", \"originalFilename\":\"" + escapeJson(originalFilename != null ? originalFilename : filename) + "\", \"parents\": [\"" + folderId + "\"]}"))
                .build();
        Call call = httpClient.newCall(req);
        Response response = call.execute();
        BackupLog.log("status " + response.code());
        if (!response.isSuccessful()) {
            throw new Exception(response.message());
        }

        // The session URL returned in Location is the target of the content PUT below.
        String location = response.header("Location");

        RequestBody requestBody;
        // With a listener, the body is wrapped in ProgressRequestBody. Without one, the caller's
        // body is sent unchanged.
        if (progressListener != null) {
            requestBody = new ProgressRequestBody(uploadBody, progressListener);

        } else {
            requestBody = uploadBody;
        }

        Request uploadReq = new Request.Builder().url(location)
                .addHeader("Authorization", oauth.getOauth2tokentype() + " " + oauth.getOauth2accesstoken(context.getContentResolver()))
                .put(requestBody)
                .build();
        BackupLog.log("Start upload");
        Response uploadResponse = httpClient.newCall(uploadReq).execute();
        BackupLog.log("Upload status " + uploadResponse.code());

        if (!uploadResponse.isSuccessful()) {
            throw new Exception(uploadResponse.message());
        }
        JsonNode root = readOkHttpJson(uploadResponse);
        String fileId = root.get("id").getTextValue();

        // The id is looked up again on the v2 endpoint because that response provides
        // alternateLink and title, which fill the returned AttachmentEntity.
        Request loadFileidReq = new Request.Builder().url("https://www.googleapis.com/drive/v2/files/" + fileId)
                .addHeader("Authorization", oauth.getOauth2tokentype() + " " + oauth.getOauth2accesstoken(context.getContentResolver()))
                .build();
        BackupLog.log("Loading fileid");
        Response loadFileidResponse = httpClient.newCall(loadFileidReq).execute();
        BackupLog.log("Loading fileid finished " + loadFileidResponse.code());
        if (!loadFileidResponse.isSuccessful()) {
            throw new Exception(loadFileidResponse.message());
        }
        JsonNode root2 = readOkHttpJson(loadFileidResponse);
        String fileUrl = root2.get("alternateLink").getTextValue();
        String title = root2.get("title").getTextValue();
        String mt = root2.get("mimeType").getTextValue();

        AttachmentEntity attachment = new AttachmentEntity();
        attachment.fileUrl = fileUrl;
        attachment.title = title;
        attachment.mimeType = mt;

        return new UploadResult(fileId, root2.get("webContentLink").getTextValue(), attachment);
    }

    /**
     * Checks that the document exists and is readable, then uploads it as application/binary with
     * this client's own account and no progress listener. The originalFilename argument becomes
     * the Drive name, and the document's own name is stored as the originalFilename metadata.
     */
    public void uploadDocument(ContentResolver contentResolver, String folderName, DocumentFile file, String originalFilename) throws Exception {
        if (!file.exists()) {
            throw new FileNotFoundException();
        }

        if (!file.canRead()) {
            throw new IOException("Cannot read file");
        }

        RequestBody upload = openRequestBody(file, contentResolver, MediaType.parse("application/binary"));


        uploadFile(auth, originalFilename, upload, "application/binary", file.getName(), folderName, null);
    }

    /**
     * Reads the whole body as a string, which also closes the response body.
     */
    private JsonNode readOkHttpJson(Response response) throws IOException {


        ObjectMapper mapper = new ObjectMapper();
        return mapper.readTree(response.body().string());
    }

    /**
     * Searches every non-trashed file with that exact name, regardless of folder, and follows all
     * result pages.
     */
    public List<DriveFileEntry> listFilesByName(String filename) throws Exception {
        String url = URLEncoder.encode("name='" + escapeQuery(filename) + "' and trashed=false", "utf-8");

        return listFiles(null, url);
    }

    /**
     * Limits the name search to direct children of the given file. file.id is not escaped, but the
     * name is.
     */
    public List<DriveFileEntry> listFilesByNameInParent(GoogleDriveFile file, String name) throws Exception {

        return listFiles(null, URLEncoder.encode("'" + file.id + "' in parents and name='" + escapeQuery(name) + "' and trashed=false", "utf-8"));
    }

    public AuthAccount getAuth() {
        return auth;
    }
}
