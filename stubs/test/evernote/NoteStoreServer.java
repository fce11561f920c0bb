// Stand-in for Evernote's note store: NoteStore calls in Thrift's binary protocol over HTTP POST, on
// 127.0.0.1 (a free port). Keeps one user's notes in memory, each change under the next update
// sequence number, and checks the authentication token. Answers the calls of
// controller.EvernoteSync: getSyncChunk, getNote and updateNote. evernote-api's NoteStore has no
// Processor and its generated _args/_result classes are package private without accessors, so each
// call's argument struct is read field by field with TBinaryProtocol and its result struct written
// the same way, its values the library's own Note, SyncChunk and EDAM exceptions.
package evernote;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.type.Note;
import com.evernote.thrift.TBase;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NoteStoreServer {

    private final String token;
    /** guid -> note, in the order of their update sequence numbers. */
    private final Map<String, Note> notes = new LinkedHashMap<>();
    private int updateCount;
    private HttpServer server;

    public NoteStoreServer(String token) {
        this.token = token;
    }

    /** Starts the server; gives back its note store URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/shard/s1/notestore";
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a note as another client's createNote or updateNote does; gives back its guid. */
    public synchronized String putNote(Note note) {
        Note stored = note.deepCopy();
        if (!stored.isSetGuid()) {
            stored.setGuid(UUID.randomUUID().toString());
        }
        Note old = notes.remove(stored.getGuid());
        if (!stored.isSetContent() && old != null && old.isSetContent()) {
            stored.setContent(old.getContent());
        }
        if (!stored.isSetActive()) {
            stored.setActive(true);
        }
        stored.setUpdated(System.currentTimeMillis());
        stored.setUpdateSequenceNum(++updateCount);
        notes.put(stored.getGuid(), stored);
        return stored.getGuid();
    }

    public synchronized Note note(String guid) throws EDAMNotFoundException {
        Note note = notes.get(guid);
        if (note == null) {
            EDAMNotFoundException e = new EDAMNotFoundException();
            e.setIdentifier("Note.guid");
            e.setKey(guid);
            throw e;
        }
        return note.deepCopy();
    }

    private synchronized TBase<?> call(String method, Map<Short, Object> args) throws EDAMUserException, EDAMNotFoundException {
        if (!token.equals(args.get((short) 1))) {
            EDAMUserException e = new EDAMUserException(EDAMErrorCode.INVALID_AUTH);
            e.setParameter("authenticationToken");
            throw e;
        }
        switch (method) {
            case "getSyncChunk": {
                // Only notes go into the chunk; notebooks, tags, searches and expunged guids,
                // which Evernote's getSyncChunk also returns, are never sent.
                SyncChunk chunk = new SyncChunk(System.currentTimeMillis(), updateCount);
                List<Note> changed = new ArrayList<>();
                for (Note note : notes.values()) {
                    if (note.getUpdateSequenceNum() > (Integer) args.get((short) 2) && changed.size() < (Integer) args.get((short) 3)) {
                        Note copy = note.deepCopy();
                        copy.unsetContent();
                        changed.add(copy);
                        chunk.setChunkHighUSN(note.getUpdateSequenceNum());
                    }
                }
                chunk.setNotes(changed);
                return chunk;
            }
            case "getNote": {
                Note note = note((String) args.get((short) 2));
                // Only withContent is honoured; the withResources flags are ignored, where
                // Evernote would leave resource bodies out when they are false.
                if (!(Boolean) args.get((short) 3)) {
                    note.unsetContent();
                }
                return note;
            }
            case "updateNote": {
                Note note = (Note) args.get((short) 2);
                note(note.getGuid());
                // The content is stored as sent, without the ENML validation Evernote makes before
                // it accepts an update.
                Note updated = note(putNote(note));
                updated.unsetContent();
                return updated;
            }
            default:
                throw new IllegalArgumentException("Not answered: " + method);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(exchange.getRequestBody().readAllBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TBinaryProtocol protocol = new TBinaryProtocol(new TTransport() {
            public boolean isOpen() { return true; }
            public void open() { }
            public void close() { }
            public int read(byte[] buf, int off, int len) { return in.read(buf, off, len); }
            public void write(byte[] buf, int off, int len) { out.write(buf, off, len); }
        });
        try {
            TMessage message = protocol.readMessageBegin();
            Map<Short, Object> args = new HashMap<>();
            protocol.readStructBegin();
            for (TField field = protocol.readFieldBegin(); field.type != TType.STOP; field = protocol.readFieldBegin()) {
                if (field.type == TType.STRING) {
                    args.put(field.id, protocol.readString());
                } else if (field.type == TType.I32) {
                    args.put(field.id, protocol.readI32());
                } else if (field.type == TType.BOOL) {
                    args.put(field.id, protocol.readBool());
                } else if (field.type == TType.STRUCT) {
                    Note note = new Note();
                    note.read(protocol);
                    args.put(field.id, note);
                } else {
                    TProtocolUtil.skip(protocol, field.type);
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            protocol.readMessageEnd();

            // The result struct: field 0 the value, 1 the user error, 3 the not-found error.
            protocol.writeMessageBegin(new TMessage(message.name, TMessageType.REPLY, message.seqid));
            protocol.writeStructBegin(new TStruct(message.name + "_result"));
            TBase<?> value;
            short id = 0;
            try {
                value = call(message.name, args);
            } catch (EDAMUserException e) {
                value = e;
                id = 1;
            } catch (EDAMNotFoundException e) {
                value = e;
                id = 3;
            }
            protocol.writeFieldBegin(new TField("", TType.STRUCT, id));
            value.write(protocol);
            protocol.writeFieldEnd();
            protocol.writeFieldStop();
            protocol.writeStructEnd();
            protocol.writeMessageEnd();
        } catch (TException | RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        byte[] body = out.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
