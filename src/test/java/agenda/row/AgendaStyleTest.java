/*
 * Checks under Robolectric that each agenda style builds the row it needs. NORMAL hands back the
 * same row object on every call, and COMPACT hides the location. A row's layout and display colour
 * follow the status-icon preferences as they change.
 */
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
        AgendaRow normal = AgendaStyle.NORMAL.createRow(), boxes = AgendaStyle.COLORBOXES.createRow();
        assertSame(normal, AgendaStyle.NORMAL.createRow());
        assertFalse(AgendaStyle.COMPACT.createRow().isLocationShown());
        assertEquals(R.layout.eventagendarow, normal.getLayoutResource());
        // Position "0" switches the same row object to the left-icon layout, so the layout is read
        // from the preferences on each call, not fixed when the row is made.
        Preferences.setString("agendastatusiconspos", "0");
        assertEquals(R.layout.eventagendarowiconleft, normal.getLayoutResource());
        // With icons above the title, the colour-box row moves to its top-icon layout.
        Preferences.setBoolean("agendastatusiconsabovetitle", true);
        assertEquals(R.layout.eventagendarowcolorboxes_statusicons_top, boxes.getLayoutResource());
        // Colour boxes show the second colour, the other rows the first.
        assertEquals(Color.RED, normal.getDisplayColor(Color.RED, Color.BLUE));
        assertEquals(Color.BLUE, boxes.getDisplayColor(Color.RED, Color.BLUE));
    }
}
