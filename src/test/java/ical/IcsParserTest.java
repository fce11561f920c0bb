/*
 * Parses two VCALENDAR blocks from one text and checks that serializing them gives the text back
 * exactly.
 */
package ical;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class IcsParserTest {

    @Test
    public void twoCalendarsSerializeBackToTheSameText() {
        String description = "DESCRIPTION:" + "A long text that is folded into lines of at most seventy-five characters.";
        // The first 75 characters and the rest, which starts with a space, form one folded line;
        // the parser joins them into one DESCRIPTION value, and serialize must fold it at the same
        // place.
        String text = "BEGIN:VCALENDAR\nPRODID:-//test//EN\nBEGIN:VEVENT\nUID:1\n"
                + description.substring(0, 75) + "\n " + description.substring(75) + "\n"
                + "ATTENDEE;CN=\"Doe, Jane\";PARTSTAT=ACCEPTED:mailto:jane@example.org\nEND:VEVENT\nEND:VCALENDAR\n"
                + "BEGIN:VCALENDAR\nBEGIN:VEVENT\nUID:2\nDTSTART;TZID=Europe/Berlin:20240304T100000\nEND:VEVENT\nEND:VCALENDAR\n";
        IcsParser parser = new IcsParser(text);
        assertEquals(2, parser.getCalendars().size());
        assertEquals(description, parser.getCalendars().get(0).getEvents().get(0).getAttributeMap().get("DESCRIPTION").serialize());
        assertEquals(text, parser.serialize());
    }
}
