package com.prilelia.android.controller;

import android.content.Context;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.prilelia.android.foundation.AuthenticationException;
import com.prilelia.android.model.Account;
import com.prilelia.android.model.Calendar;
import com.prilelia.android.model.Event;
import com.prilelia.android.persistency.CalendarData;
import com.prilelia.android.persistency.DatabaseHelper;

import java.util.Date;

/**
 * The calendar of an Evernote account: its notes with a reminder are events at their reminder
 * time, titled as the note. The account's password is its token, its url the note store's. The
 * first pass downloads the notes changed since the update count kept as the calendar's sync token;
 * the second uploads the title and time of the events changed here, a deleted one clearing its
 * note's reminder.
 */
public class EvernoteSync {
    public static class Options {
    }

    public static void sync(Context context, CalendarData data, Account account, boolean secondPass, Options options) throws TException, EDAMUserException, EDAMSystemException, AuthenticationException {
        NoteStore.Client noteStore = new NoteStore.Client(new TBinaryProtocol(new THttpClient(account.getUrl())));
        String token = account.getPassword(context.getContentResolver());
        Calendar calendar = getCalendar(data, account);
        try {
            if (secondPass) {
                upload(data, noteStore, token, calendar);
            } else {
                download(data, noteStore, token, calendar);
            }
        } catch (EDAMUserException e) {
            if (e.getErrorCode() == EDAMErrorCode.INVALID_AUTH || e.getErrorCode() == EDAMErrorCode.AUTH_EXPIRED) {
                throw new AuthenticationException();
            }
            throw e;
        }
        data.notifyDataChanged();
    }

    /** Removes the account's calendars with their events; the next sync starts over. */
    public static void resetAccount(Context context, CalendarData data, Account account) {
        for (Calendar calendar : data.getCalendarList(account)) {
            CalendarRemover.removeCalendar(context, data, calendar, true);
        }
    }

    private static Calendar getCalendar(CalendarData data, Account account) {
        Calendar calendar = data.getCalendarWithIdurl(account.getUrl(), account);
        if (calendar == null) {
            calendar = new Calendar();
            calendar.setIdurl(account.getUrl());
            calendar.setName(account.getDisplayName());
            calendar.setFkAccount(account.getPk());
            DatabaseHelper.getInstance().save(calendar);
            data.reloadCalendars();
            calendar = data.getCalendarWithIdurl(account.getUrl(), account);
        }
        return calendar;
    }

    private static void download(CalendarData data, NoteStore.Client noteStore, String token, Calendar calendar) throws TException, EDAMUserException, EDAMSystemException {
        int usn = calendar.getSyncToken() == null ? 0 : Integer.parseInt(calendar.getSyncToken());
        SyncChunk chunk;
        do {
            chunk = noteStore.getSyncChunk(token, usn, 100, false);
            if (chunk.getNotes() != null) {
                for (Note note : chunk.getNotes()) {
                    storeNote(data, calendar, note);
                }
            }
            if (chunk.getExpungedNotes() != null) {
                for (String guid : chunk.getExpungedNotes()) {
                    Event event = data.getEventByIdentifier(guid, calendar);
                    if (event != null) {
                        data.deleteEvent(event);
                    }
                }
            }
            usn = chunk.isSetChunkHighUSN() ? chunk.getChunkHighUSN() : chunk.getUpdateCount();
        } while (usn < chunk.getUpdateCount());
        calendar.setSyncToken(String.valueOf(usn));
        DatabaseHelper.getInstance().save(calendar);
    }

    /** A note with an open reminder becomes (or updates) its event; any other note loses it. */
    private static void storeNote(CalendarData data, Calendar calendar, Note note) {
        Event event = data.getEventByIdentifier(note.getGuid(), calendar);
        NoteAttributes attributes = note.getAttributes();
        if (!note.isActive() || attributes == null || !attributes.isSetReminderTime() || attributes.isSetReminderDoneTime()) {
            if (event != null) {
                data.deleteEvent(event);
            }
            return;
        }
        if (event == null) {
            event = new Event();
            event.setFkCalendar(calendar.getPk());
            event.setIdentifier(note.getGuid());
        }
        event.setTitle(note.getTitle());
        event.setStartTime(new Date(attributes.getReminderTime()));
        event.setEndTime(event.getStartTime());
        data.storeEvent(event, false, false, false, false);
    }

    private static void upload(CalendarData data, NoteStore.Client noteStore, String token, Calendar calendar) throws TException, EDAMUserException, EDAMSystemException {
        for (Event event : DatabaseHelper.getInstance().query(Event.class, "fkCalendar=? AND needsUpload=1 AND identifier IS NOT NULL", String.valueOf(calendar.getPk()))) {
            try {
                Note note = noteStore.getNote(token, event.getIdentifier(), false, false, false, false);
                NoteAttributes attributes = note.isSetAttributes() ? note.getAttributes() : new NoteAttributes();
                if (event.isDeleted()) {
                    attributes.unsetReminderTime();
                    attributes.unsetReminderOrder();
                } else {
                    note.setTitle(event.getTitle());
                    attributes.setReminderTime(event.getStartTime().getTime());
                }
                note.setAttributes(attributes);
                noteStore.updateNote(token, note);
            } catch (EDAMNotFoundException e) {
                // the note is gone from the server: the event goes with it below
                event.setDeleted(true);
            }
            if (event.isDeleted()) {
                data.deleteEvent(event);
            } else {
                data.storeEvent(event, false, false, false, false);
            }
        }
    }
}
