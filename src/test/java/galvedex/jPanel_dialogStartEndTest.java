/*
 * Tests the trim panel on its own. Each panel is built with zero start and end, given a length
 * through setEnd, and then changed through its text fields and sliders on the event thread. The
 * tests check that typed seconds set the offsets and labels, that unreadable input becomes zero
 * when focus is lost, that sliders write their trim into the fields as "Ns", and that reset clears
 * the trims.
 */
package galvedex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class jPanel_dialogStartEndTest {

    @Test
    void typedTrimsSetOffsetsAndLabels() throws Exception {
        jPanel_dialogStartEnd jp = new jPanel_dialogStartEnd(0.0, 0.0);
        SwingUtilities.invokeAndWait(() -> {
            // 600 seconds is ten minutes, and nothing is trimmed yet.
            jp.setEnd(600.0);
            assertFalse(jp.isTrimmed());
            AssemblerFrameTest.fields(jp).get(0).setText("30");
            AssemblerFrameTest.fields(jp).get(1).setText("45");
        });
        assertEquals(30, jp.getStartOffset());
        assertEquals(45, jp.getEndOffset());
        assertTrue(jp.isTrimmed());
        // Will start, will end, removed from end, total length.
        List<String> labels = AssemblerFrameTest.labels(jp);
        // Starting at 30 gives 00:00:30; ending 45 before 600 gives 555 = 00:09:15; 600 − 75 = 525
        // gives 00:08:45.
        assertTrue(labels.containsAll(List.of("00:00:30", "00:09:15", "00:00:45", "00:08:45")), labels.toString());

        SwingUtilities.invokeAndWait(() -> {
            JTextField start = AssemblerFrameTest.fields(jp).get(0);
            start.setText("abc");
            // There is no real focus in a test, so the listeners are called directly; "abc"
            // becomes 0, and the end label is unchanged.
            for (FocusListener l : start.getFocusListeners()) l.focusLost(new FocusEvent(start, FocusEvent.FOCUS_LOST));
        });
        assertEquals(0, jp.getStartOffset());
        assertTrue(AssemblerFrameTest.labels(jp).contains("00:09:15"));
    }

    @Test
    void slidersFractionalEndAndReset() throws Exception {
        jPanel_dialogStartEnd jp = new jPanel_dialogStartEnd(0.0, 0.0);
        List<JTextField> fields = AssemblerFrameTest.fields(jp);
        List<JSlider> sliders = AssemblerFrameTest.all(jp, JSlider.class);
        SwingUtilities.invokeAndWait(() -> {
            // A fractional length; typing 1 in the end field gives an end trim of 1.
            jp.setEnd(7.5);
            fields.get(1).setText("1");
        });
        assertEquals(1, jp.getEndOffset());

        // A moved slider shows its trim in its field.
        SwingUtilities.invokeAndWait(() -> {
            sliders.get(0).setValue(2);
            // On this 7.5-second length, the end slider at 5 gives a trim of 3, and the start
            // slider at 2 gives 2.
            sliders.get(1).setValue(5);
        });
        assertEquals(List.of("2s", "3s"), List.of(fields.get(0).getText(), fields.get(1).getText()));
        assertEquals(3, jp.getEndOffset());

        // reset clears the end trim and makes isTrimmed false again.
        SwingUtilities.invokeAndWait(() -> jp.reset());
        assertEquals(0, jp.getEndOffset());
        assertFalse(jp.isTrimmed());
    }
}
