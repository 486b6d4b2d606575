package galvedex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class jPanel_dialogStartEndTest {

    @Test
    void typedTrimsSetOffsetsAndLabels() throws Exception {
        jPanel_dialogStartEnd jp = new jPanel_dialogStartEnd(0.0, 0.0);
        SwingUtilities.invokeAndWait(() -> {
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
        assertTrue(labels.containsAll(List.of("00:00:30", "00:09:15", "00:00:45", "00:08:45")), labels.toString());

        SwingUtilities.invokeAndWait(() -> AssemblerFrameTest.fields(jp).get(0).setText("abc"));
        assertEquals(0, jp.getStartOffset());
        assertTrue(AssemblerFrameTest.labels(jp).contains("00:09:15"));
    }
}
