/*
 * Runs the GalveDex entry point and drives the window it opens through Swing. Buttons, fields,
 * labels and the progress bar are found by walking component trees, and file choosers and message
 * dialogs are answered by searching every showing window. Shared clips are made once with ffmpeg
 * in a temp folder before all tests. Each test calls start, directly or through addClips, so that
 * frame is set for close to dispose. Results are checked from ffprobe output of the joined file,
 * config.ini in the working directory, and the concat list under the user's home folder.
 */
package galvedex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window that GalveDex opens, with the real ffmpeg at ffmpeg/ffmpeg, on clips made
 * with ffmpeg's lavfi sources.
 */
class AssemblerFrameTest {

    /**
     * Static, so JUnit makes one folder shared by every test in the class; the clips made in
     * makeClips live there.
     */
    @TempDir
    static File dir;
    /**
     * clipA lasts 4 seconds and clipQuoted 3, so together they add up to 7; the apostrophe in
     * clipQuoted's name exercises quoting in the concat list.
     */
    static File clipA, clipQuoted;
    /**
     * Set by start; close disposes it after each test, so every test here calls start first.
     */
    AssemblerFrame frame;

    @BeforeAll
    static void makeClips() throws Exception {
        // A one-cue subtitle file muxed into both clips, so "Keep subtitles" has a stream to keep.
        File srt = new File(dir, "s.srt");
        Files.writeString(srt.toPath(), "1\n00:00:00,000 --> 00:00:01,000\nhello\n");
        clipA = clip("a.mkv", 4, srt);
        clipQuoted = clip("it's.mkv", 3, srt);
    }

    @AfterEach
    void close() throws Exception {
        // Disposed on the event thread so teardown does not run alongside the window's own event
        // handling.
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    void startOpensTheWindowAndConfig() throws Exception {
        start();
        assertTrue(frame.isShowing());
        // initConfigFile writes config.ini in the working directory, and its first line begins
        // with '#'.
        assertTrue(Files.readString(new File("config.ini").toPath()).startsWith("#"));
    }

    @Test
    void addListsFilesInOrderWithTheirTotalLength() throws Exception {
        addClips();
        // The list model holds the chosen paths as strings, in selection order.
        assertEquals(Arrays.asList(clipA.getPath(), clipQuoted.getPath()), Arrays.asList(frame.listModel.toArray()));
        // 4 + 3 seconds is shown as 00:00:07.
        assertTrue(labels(frame.jp).contains("00:00:07"));
    }

    @Test
    void joinWritesOneFileThroughTheConcatList() throws Exception {
        addClips();
        File out = new File(dir, "joined.mkv");
        assertEquals(List.of("The join has ended: " + out.getPath()), join(out));
        String probe = probe(out);
        // A 0.5-second tolerance, because container durations are not exact.
        assertEquals(7, duration(probe), 0.5);
        // The sources' mp2 audio is still there, so by default the audio is not converted.
        assertTrue(probe.contains("codec_name=mp2"));
        String list = Files.readString(new File(System.getProperty("user.home"), "VideoTaped/assembledFile.txt").toPath());
        // Each path is wrapped in single quotes, and lines end in CRLF. An apostrophe is written
        // as '\'' (close the quote, escaped quote, reopen), so it's.mkv becomes 'dir/it'\''s.mkv'.
        assertEquals("file '" + clipA.getPath() + "'\r\nfile '" + dir.getPath() + "/it'\\''s.mkv'\r\n", list);
        assertEquals(100, progress());
    }

    @Test
    void trimCutsSecondsOffStartAndEnd() throws Exception {
        addClips();
        SwingUtilities.invokeAndWait(() -> {
            // The first field is the start trim and the second the end trim; removing 1 + 1 from 7
            // seconds leaves 5.
            fields(frame.jp).get(0).setText("1");
            fields(frame.jp).get(1).setText("1");
        });
        File out = new File(dir, "trimmed.mkv");
        join(out);
        assertEquals(5, duration(probe(out)), 0.5);
    }

    @Test
    void audioAndSubtitleOptions() throws Exception {
        addClips();
        File silent = new File(dir, "silent.mkv");
        // Keep audio is on at start, so one click turns it off and the output has no audio stream.
        click("Keep audio");
        join(silent);
        assertFalse(probe(silent).contains("codec_type=audio"));

        File aac = new File(dir, "aac.mkv");
        // The frame stays open between joins, so options carry over: this click turns audio back
        // on, and the next two add subtitles and AAC conversion.
        click("Keep audio");
        click("Keep subtitles");
        click("Convert audio to AAC");
        join(aac);
        String probe = probe(aac);
        assertTrue(probe.contains("codec_name=aac"), probe);
        assertTrue(probe.contains("codec_name=subrip"), probe);
    }

    @Test
    void choosersOpenInTheFoldersRememberedInConfig() throws Exception {
        File outDir = new File(dir, "out");
        outDir.mkdir();
        addClips();
        join(new File(outDir, "joined.mkv"));
        String config = Files.readString(new File("config.ini").toPath());
        // The add chooser's folder and the save folder are stored as separate keys, each line
        // ending in CRLF.
        assertTrue(config.contains("ChooserPath=" + dir.getPath() + "\r\n"), config);
        assertTrue(config.contains("DestinationPath=" + outDir.getPath() + "\r\n"), config);

        SwingUtilities.invokeAndWait(() -> frame.dispose());
        // A fresh frame must read both folders back from config.ini.
        start();
        click("Add files");
        JFileChooser chooser = waitFor(JFileChooser.class);
        assertEquals(dir, chooser.getCurrentDirectory());
        // Both choosers are cancelled, so no join starts.
        SwingUtilities.invokeAndWait(() -> chooser.cancelSelection());
        click("Join");
        JFileChooser save = waitFor(JFileChooser.class);
        assertEquals(outDir, save.getCurrentDirectory());
        SwingUtilities.invokeAndWait(() -> save.cancelSelection());

        // A config.ini that can not be written still lets files be added.
        File unwritable = new File("config.ini");
        // Replacing the file with an empty directory makes writing config.ini fail; finally
        // removes the directory so later tests can create the file again.
        Files.delete(unwritable.toPath());
        unwritable.mkdir();
        try {
            click("Add files");
            choose(clipA);
            waitUntil(() -> frame.listModel.contains(clipA.getPath()));
        } finally {
            Files.delete(unwritable.toPath());
        }
    }

    @Test
    void stopEndsARunningJoin() throws Exception {
        // A 300-second clip without subtitles; with AAC conversion forcing a re-encode, ffmpeg is
        // still running when Stop is clicked.
        File longClip = clip("long.mkv", 300, null);
        start();
        click("Add files");
        choose(longClip);
        click("Convert audio to AAC");
        File out = new File(dir, "stopped.mkv");
        click("Join");
        choose(out);
        // Waiting for progress above 0 ensures ffmpeg has begun writing before it is stopped.
        waitUntil(() -> button("Stop").isEnabled() && progress() > 0);
        click("Stop");
        waitUntil(() -> button("Join").isEnabled());
        // An output well short of 300 seconds shows the run was cut off; 250 leaves margin.
        assertTrue(duration(probe(out)) < 250);
        assertFalse(button("Stop").isEnabled());
        assertTrue(progress() < 100);
        // Stopping brings up no dialog, unlike a finished or failed join.
        assertTrue(showing(JOptionPane.class).isEmpty());
    }

    @Test
    void missingFfmpegIsReportedWithoutStartingIt() throws Exception {
        String workingDir = System.getProperty("user.dir");
        // user.dir is JVM-wide, so it is pointed at the temp folder, where no ffmpeg subfolder
        // exists, and restored in finally.
        System.setProperty("user.dir", dir.getPath());
        try {
            start();
            // No files are added, and the message appears with no save chooser, so the lookup
            // happens before choosing an output.
            click("Join");
            assertEquals("ffmpeg was not found. It is expected in " + dir.getPath() + "/ffmpeg", closeDialog());
            // A file there that can not be run is found, but ffmpeg does not start.
            File notRunnable = new File(dir, "ffmpeg/ffmpeg");
            notRunnable.getParentFile().mkdir();
            Files.writeString(notRunnable.toPath(), "not a program");
            // With the file present the save chooser does open, and the failed start gives exactly
            // one message.
            assertEquals(List.of("Error finding ffmpeg"), join(new File(dir, "none.mkv")));
            assertEquals(0, progress());
        } finally {
            System.setProperty("user.dir", workingDir);
        }
        // Join is enabled again after ffmpeg failed to start.
        assertTrue(button("Join").isEnabled());
    }

    @Test
    void ffmpegFailureShowsTheError() throws Exception {
        // A text file passes the chooser but is not a video, so ffmpeg fails and exactly one error
        // is shown.
        File text = new File(dir, "notes.txt");
        Files.writeString(text.toPath(), "not a video");
        start();
        click("Add files");
        choose(text);
        List<String> messages = join(new File(dir, "failed.mkv"));
        assertEquals(1, messages.size(), messages.toString());
        assertTrue(messages.get(0).startsWith("ffmpeg could not join the files"), messages.toString());
        assertEquals(0, progress());
    }

    @Test
    void permissionDeniedIsShown() throws Exception {
        addClips();
        // /sys does not accept new files, so two dialogs are expected, in this order.
        List<String> messages = join(new File("/sys/denied.mkv"));
        assertEquals(2, messages.size(), messages.toString());
        assertTrue(messages.get(0).startsWith("Permission denied"), messages.toString());
        assertTrue(messages.get(1).startsWith("ffmpeg could not join the files"), messages.toString());
    }

    /**
     * Makes a clip from the lavfi test pattern and sine tone: 64x48 at 10 fps, mpeg4 with a
     * keyframe every 10 frames (one per second), and mp2 audio. When subtitles are given they are
     * muxed in as srt. inheritIO puts ffmpeg's errors in the test output, and the exit code must
     * be 0.
     */
    static File clip(String name, int seconds, File subtitles) throws Exception {
        File file = new File(dir, name);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=duration=" + seconds));
        if (subtitles != null) cmd.addAll(Arrays.asList("-i", subtitles.getPath(), "-c:s", "srt"));
        cmd.addAll(Arrays.asList("-c:v", "mpeg4", "-g", "10", "-c:a", "mp2", file.getPath()));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return file;
    }

    static String probe(File file) throws Exception {
        // Prints the format duration and each stream's codec_name and codec_type as bare key=value
        // lines, such as duration=7.000000 and codec_name=mp2.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format=duration:stream=codec_name,codec_type", "-of", "default=nw=1", file.getPath()).start();
        return new String(p.getInputStream().readAllBytes());
    }

    static double duration(String probe) {
        // The only duration key requested is the format's, so the first match is the whole file's
        // length.
        Matcher m = Pattern.compile("duration=([0-9.]+)").matcher(probe);
        assertTrue(m.find(), probe);
        return Double.parseDouble(m.group(1));
    }

    void start() throws Exception {
        // getFrames also returns frames disposed by earlier tests, so the frames present before
        // are noted, telling the new AssemblerFrame apart.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        GalveDex.main(new String[0]);
        waitUntil(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> !before.contains(f) && f.isShowing()));
        frame = (AssemblerFrame) Arrays.stream(Frame.getFrames()).filter(f -> !before.contains(f)).findFirst().get();
    }

    void addClips() throws Exception {
        start();
        click("Add files");
        choose(clipA, clipQuoted);
        // The total and the label are set from probe threads, so both are awaited.
        waitUntil(() -> Math.abs(frame.getTotalDuration() - 7) < 0.5 && labels(frame.jp).contains("00:00:07"));
        // The last probe thread goes on to reset the end trim after the total is known.
        Thread.sleep(500);
    }

    /**
     * Clicks Join, names the output, and closes the dialogs until the join has ended and Join is
     * enabled again.
     */
    List<String> join(File out) throws Exception {
        // Each pass closes one dialog and records its message, then waits until another dialog
        // shows or Join is enabled again. The loop ends once no dialog is showing, and a join that
        // shows no dialog at all times out.
        click("Join");
        choose(out);
        List<String> messages = new ArrayList<>();
        do {
            messages.add(closeDialog());
            waitUntil(() -> !showing(JOptionPane.class).isEmpty() || button("Join").isEnabled());
        } while (!showing(JOptionPane.class).isEmpty());
        return messages;
    }

    void choose(File... files) throws Exception {
        JFileChooser chooser = waitFor(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            // The add chooser allows several files, while the save chooser takes only the first.
            if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(files);
            else chooser.setSelectedFile(files[0]);
            chooser.approveSelection();
        });
    }

    String closeDialog() throws Exception {
        JOptionPane pane = waitFor(JOptionPane.class);
        // The dialog's window is closed instead of an option being pressed.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        return pane.getMessage().toString();
    }

    void click(String text) throws Exception {
        AbstractButton button = button(text);
        // The enabled check runs on the event thread, but doClick goes through invokeLater,
        // because a click may open a modal dialog that would block invokeAndWait.
        SwingUtilities.invokeAndWait(() -> assertTrue(button.isEnabled(), text));
        SwingUtilities.invokeLater(() -> button.doClick());
    }

    AbstractButton button(String text) {
        // First button whose text matches exactly; get throws when there is none.
        return all(frame, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    int progress() {
        return all(frame, javax.swing.JProgressBar.class).get(0).getValue();
    }

    static List<String> labels(Container container) {
        List<String> texts = new ArrayList<>();
        for (JLabel label : all(container, JLabel.class)) texts.add(label.getText());
        return texts;
    }

    static List<JTextField> fields(Container container) {
        return all(container, JTextField.class);
    }

    /**
     * Depth-first and in component order, so index 0 of fields is the start trim and index 1 the
     * end trim.
     */
    static <T> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(all((Container) c, type));
        }
        return found;
    }

    static <T> T waitFor(Class<T> type) throws Exception {
        waitUntil(() -> !showing(type).isEmpty());
        return showing(type).get(0);
    }

    /**
     * Every showing window is searched, so choosers and dialogs outside the frame are found too.
     */
    static <T> List<T> showing(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) found.addAll(all(w, type));
        }
        return found;
    }

    static void waitUntil(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
