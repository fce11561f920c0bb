package agenda.row;

import android.graphics.Color;

import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AgendaStyleTest {

    @Test
    public void eachStyleHasItsRow() {
        AgendaRow normal = AgendaStyle.NORMAL.createRow();
        assertSame(normal, AgendaStyle.NORMAL.createRow());
        assertSame(IconLeftAgendaRow.class, normal.getClass());
        assertSame(AgendaRow.class, AgendaStyle.THREE_LINES.createRow().getClass());
        assertFalse(AgendaStyle.COMPACT.createRow().isLocationShown());
        AgendaRow boxes = AgendaStyle.COLORBOXES.createRow();
        assertTrue(boxes.isStacked());
        assertEquals(-1, boxes.getMaxLines());

        assertEquals(R.layout.eventagendarow, normal.getLayoutResource());
        Preferences.setString("agendastatusiconspos", "0");
        assertEquals(R.layout.eventagendarowiconleft, normal.getLayoutResource());
        assertEquals(R.layout.eventagendarowcolorboxes, boxes.getLayoutResource());
        Preferences.setBoolean("agendastatusiconsabovetitle", true);
        assertEquals(R.layout.eventagendarowcolorboxes_statusicons_top, boxes.getLayoutResource());

        // Colour boxes show the event's own colour, the other rows the calendar's.
        assertEquals(Color.RED, normal.getDisplayColor(Color.RED, Color.BLUE));
        assertEquals(Color.BLUE, boxes.getDisplayColor(Color.RED, Color.BLUE));
        assertEquals(Color.rgb(255, 128, 128), boxes.getHcColor());
        assertEquals(Color.RED, normal.getHcColor());
    }
}
