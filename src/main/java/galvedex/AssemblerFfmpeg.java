/*
 * Joins the files listed in the frame's list model into one output with a bundled ffmpeg binary,
 * and reports progress and the result to the frame. prepareFile writes the list as an ffmpeg
 * concat file and sums the input sizes. startConversion stores the output name and audio mode, and
 * these calls must come before the worker runs. doInBackground then builds and launches the
 * command and turns ffmpeg's stderr size reports into a percentage; done reacts to the exit code
 * it recorded. getFileDuration separately probes each file's length on its own thread and writes
 * into the frame and the static audioCodec.
 */
package galvedex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class AssemblerFfmpeg extends SwingWorker<Void, Void> {

    private AssemblerFrame m_assemblerFrame;
    private String m_root;
    private String m_location;
    private Process m_process;
    private File m_file;
    private String m_params;
    private String m_params_before;
    private String m_files = "";
    private String m_params_after;
    private String m_outputName;
    /**
     * Stays -2 when ffmpeg could not be started, so done() sees neither 0 nor 1 and does nothing.
     */
    private int m_processExit = -2;
    /**
     * Static and shared by all instances; each getFileDuration thread overwrites it with the audio
     * description of the file it probed.
     */
    public static String audioCodec;
    private boolean convertAudio;

    final String OS_SEPARATOR = File.separator;

    private String NEW_LINE = "\n";

    /**
     * Bytes of the listed files that exist on disk, summed by prepareFile; it is the divisor of
     * the progress percentage in doInBackground.
     */
    private long m_totalSize = 0;

    private final String PARAM_REPORT = "-report";

    private final String PARAM_OVERRIDE_DESTINATION = "-y";

    private final String PARAM_CONCAT = "-f";
    private final String PARAM_CONCAT_VALUE = "concat";

    private final String PARAM_SAFE = "-safe";
    private final String PARAM_SAFE_VALUE = "0";

    private final String PARAM_INPUT = "-i";
    /**
     * This relative path is resolved against the working directory and is kept as is on Windows;
     * on other systems prepareFile replaces it with the absolute path of the list it writes.
     */
    private String PARAM_INPUT_VALUE = "ffmpeg" + OS_SEPARATOR + "assembledFile.txt";

    private final String PARAM_MAP = "-map";
    private final String PARAM_MAP_VALUE = "1";

    private final String PARAM_COPY = "-c";
    private final String PARAM_COPY_VALUE = "copy";

    private final String PARAM_COPY_VIDEO = "-c:v";
    private final String PARAM_COPY_VIDEO_VALUE = "copy";

    private final String PARAM_CODEC_AUDIO = "-c:a";
    private final String PARAM_CODEC_AUDIO_VALUE = "aac";

    private final String PARAM_BITRATE_AUDIO = "-b:a";
    private final String PARAM_BITRATE_AUDIO_VALUE = "128k";

    private final String PARAM_MAP_META = "-map_metadata";
    private final String PARAM_MAP_META_VALUE = "0";

    private final String PARAM_TRIMSTART = "-ss";
    private final String PARAM_TRIMEND = "-t";

    private final String PARAM_NOAUDIO = "-an";

    private String param_quotes = "";

    private String m_osName;
    
    private String binPath;
    
    public AssemblerFfmpeg(AssemblerFrame assemblerFrame){
        m_assemblerFrame = assemblerFrame;
        
        // The JVM's working directory; processes started with Runtime.exec inherit it, so ffmpeg's
        // relative output name and its report logs land here too.
        m_root = System.getProperty("user.dir");
        
        m_osName = System.getProperty("os.name").toLowerCase();
        // Windows takes ffmpeg\ffmpeg.exe; every other system takes ffmpeg/ffmpeg.
        if (m_osName.contains("win")){
            m_location = m_root + OS_SEPARATOR + "ffmpeg" + OS_SEPARATOR + "ffmpeg.exe";
            // CRLF and quoting are chosen here; param_quotes is read only by makeBinFile when it
            // wraps the bin path.
            NEW_LINE = "\r\n";
            param_quotes = "\"";
        } else {
            m_location = m_root + OS_SEPARATOR + "ffmpeg" + OS_SEPARATOR + "ffmpeg";
            NEW_LINE = "\n";
            param_quotes = "";
        }
        
    }
    
    public boolean isFfmpegReady(){
        // Checks only that the binary exists, not that it can be run.
        File file = new File(m_location);
        return file.exists();
    }
    
    /**
     * Reads the duration that "ffmpeg -i" prints to stderr, on a separate thread, so it returns
     * before the duration is known.
     */
    public void getFileDuration(final String path) throws IOException{
        ProcessBuilder pb = new ProcessBuilder(m_location,"-i",path);
        final Process p = pb.start();
        new Thread(){
            @Override
            public void run(){
                Scanner sc = new Scanner(p.getErrorStream());
                Pattern pattern = Pattern.compile("(?<=Duration: )[^,]*");
                // A horizon of 0 searches with no limit, so this blocks until the text appears or
                // ffmpeg closes stderr; on no match the thrown exception ends this thread before
                // any duration is added.
                String dur = sc.findWithinHorizon(pattern, 0);
                if (dur == null)
                    throw new RuntimeException("Could not parse duration.");
                System.out.println("duration " + dur);
                String[] hms = dur.split(":");
                // For example, "00:01:30.50" splits into 0, 1 and 30.50, giving 0*3600 + 1*60 +
                // 30.5 = 90.5 seconds.
                double totalSecs = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Double.parseDouble(hms[2]);
                System.out.println("adding " + totalSecs + "s");
                // One probe at a time, so the last end set holds every probed duration.
                synchronized (m_assemblerFrame) {
                    m_assemblerFrame.addDuration(path,totalSecs);
                    m_assemblerFrame.jp.setEnd(m_assemblerFrame.getTotalDuration());
                }
                // The scanner resumes after the duration match, so only text following it is
                // searched; if none matches, audioCodec becomes null.
                pattern = Pattern.compile("(?<=Audio: )[^,]*");
                audioCodec = sc.findWithinHorizon(pattern, 0);
            }
        }.start();
    }
    
    private List<String> m_ffmpegParams = new ArrayList<String>();

    private String escapeMetaCharacters(String inputString){
        final String[] metaCharacters = {"'"};

        for (int i = 0 ; i < metaCharacters.length ; i++){
            if(inputString.contains(metaCharacters[i])){
                // A quote becomes '\'' so that, inside the single-quoted file entry, it closes the
                // quote, adds an escaped quote and reopens it; "it's" is written as "it'\''s".
                inputString = inputString.replace(metaCharacters[i],"'\\'"+metaCharacters[i]);
            }
        }
        return inputString;
    }
    
    public void prepareFile(){
        if (m_osName.contains("win")){
            m_file = new File("ffmpeg" + OS_SEPARATOR + "assembledFile.txt");
        } else {
            m_file = new File(System.getProperty("user.home")+ OS_SEPARATOR + "VideoTaped" +
                    OS_SEPARATOR + "assembledFile.txt");
            // On Windows the list goes into ffmpeg under the working directory, matching the
            // default input path; elsewhere it goes under the home directory and the input path is
            // updated to match.
            m_file.getParentFile().mkdirs();
            PARAM_INPUT_VALUE = m_file.getAbsolutePath();
        }
        
        if(!m_file.exists()){
            try{m_file.createNewFile();}
            catch(IOException ex){ System.out.println(ex);}
        }
        try{
        FileWriter fw = new FileWriter(m_file.getAbsoluteFile());
        BufferedWriter bw = new BufferedWriter(fw);
        // Each entry is written as "file '<path>'" ending in CRLF on every system; paths that do
        // not exist are still listed but add nothing to the size total.
        for(int i = 0 ; i < m_assemblerFrame.listModel.size() ; i++) {
            File videoFile = new File(m_assemblerFrame.listModel.getElementAt(i).toString());
            if (videoFile.exists()){
                m_totalSize = m_totalSize + videoFile.length();
            }
               bw.write("file '"+escapeMetaCharacters(m_assemblerFrame.listModel.getElementAt(i).toString())+"'\r\n");
        }
        bw.close();
        } catch (IOException e) {}
    }

    /**
     * doInBackground reads m_outputName and convertAudio, so this must run before the worker is
     * executed.
     */
    public void startConversion(String outputName, boolean cAudio){
        m_outputName = outputName;
        m_assemblerFrame.setProgress(0);
        convertAudio = cAudio;
    }
    
    @Override
    public void done() {
        // SwingWorker calls this on the event dispatch thread after doInBackground returns, throws
        // or is cancelled; only a join that ffmpeg ended with exit code 0 sets 100 and calls
        // success.
        if (m_processExit == 0) {
            m_assemblerFrame.setProgress(100);
            m_assemblerFrame.success();
        }
    } 
    
    @Override
    protected Void doInBackground() throws Exception {
        File foutput = null;
        File allFiles = null;
        
        try{
            foutput = new File(m_root + OS_SEPARATOR + m_outputName);
            // The output is deleted first so a stale file is not taken for this run's result.
            if (foutput.exists()) {foutput.delete();}
            allFiles = new File(m_root);
            File[] listOfFiles = allFiles.listFiles(); 
            for(int i = 0 ; i < listOfFiles.length ; i++){
                // Files whose names contain "ffmpeg-" in the working directory are removed, which
                // clears report logs that earlier runs wrote because of -report.
                if(listOfFiles[i].isFile() && listOfFiles[i].getName().contains("ffmpeg-")){
                    listOfFiles[i].delete();
                }
            }
            
            String ssParam = "";
            String tParam = "";
            String ssParamValue = "";
            String tParamValue = "";
            if (m_assemblerFrame.jp.isTrimmed()){
                int startOffset = m_assemblerFrame.jp.getStartOffset();
                if (startOffset > 0){
                    ssParam = "-ss " + startOffset + " ";
                    ssParamValue = Integer.toString(startOffset);
                }
                // The end offset is counted together with the start offset and subtracted from the
                // whole length, giving the -t duration; with a total of 120.7 s, start 10 and end
                // offset 5, endOffset is 15 and -t is floor(120.7) - 15 = 105.
                int endOffset = m_assemblerFrame.jp.getEndOffset() + startOffset;
                if (endOffset > 0){
                    endOffset= (int) Math.floor(m_assemblerFrame.getTotalDuration()) - endOffset;
                    tParam = "-t " + endOffset + " ";
                    tParamValue = Integer.toString(endOffset);
                }
            }
            m_params = PARAM_REPORT + " " + PARAM_OVERRIDE_DESTINATION + " " + PARAM_CONCAT + " " +
                    PARAM_SAFE + " " + PARAM_INPUT + " " + ssParam + tParam + 
                    PARAM_COPY_VIDEO + " " + PARAM_COPY_VIDEO_VALUE + " " +
                    PARAM_CODEC_AUDIO + " " + PARAM_CODEC_AUDIO_VALUE;
            
            String param_subtitles = "";
            String param_subtitles_value = "";
            if (m_assemblerFrame != null && m_assemblerFrame.keepSubtitles()) {
                m_params = m_params + "-scodec copy ";
                param_subtitles = "-scodec";
                param_subtitles_value = "copy";
            }
            String param_noaudio = "";
            if (m_assemblerFrame != null && !m_assemblerFrame.keepAudioTrack()) {
                m_params = m_params + PARAM_NOAUDIO;
                param_noaudio = PARAM_NOAUDIO;
            }
            
            List<String> options = new ArrayList<String>();
            options.add(m_location);
            options.add(PARAM_REPORT);
            options.add(PARAM_OVERRIDE_DESTINATION);
            options.add(PARAM_CONCAT);
            options.add(PARAM_CONCAT_VALUE);
            options.add(PARAM_SAFE);
            options.add(PARAM_SAFE_VALUE);
            options.add(PARAM_INPUT);
            options.add(PARAM_INPUT_VALUE);
            // -ss and -t follow the input, so ffmpeg applies them to the output of the joined
            // stream.
            if(!ssParamValue.equals("")){
                options.add(PARAM_TRIMSTART);
                options.add(ssParamValue);
            }
            if(!tParamValue.equals("")){
                options.add(PARAM_TRIMEND);
                options.add(tParamValue);
            }
            // With audio conversion the video stream is copied and the audio is re-encoded to AAC
            // at 128k; otherwise every stream is copied unchanged.
            if (convertAudio){
                options.add(PARAM_COPY_VIDEO);
                options.add(PARAM_COPY_VIDEO_VALUE);
                options.add(PARAM_CODEC_AUDIO);
                options.add(PARAM_CODEC_AUDIO_VALUE);
                options.add(PARAM_BITRATE_AUDIO);
                options.add(PARAM_BITRATE_AUDIO_VALUE);
            } else {
                options.add(PARAM_COPY);
                options.add(PARAM_COPY_VALUE);
            }
            if(!param_subtitles_value.equals("")){
                options.add(param_subtitles);
                options.add(param_subtitles_value);
            }
            // -an and the output name go last, and the output name is relative, so ffmpeg writes
            // it in the inherited working directory, the same file deleted above.
            if(!param_noaudio.equals("")) options.add(param_noaudio);
            options.add(m_outputName);
            
            String[] paramArray = new String[options.size()];
            for (int i=0; i < options.size(); i++) {
                paramArray[i] = options.get(i);
                Log.d("param " + options.get(i));
            }
            
            // On failure to start, the catch below shows a dialog and returns before m_processExit
            // is set.
            m_process = Runtime.getRuntime().exec(paramArray);
        } catch (IOException ex){
            JOptionPane.showMessageDialog(m_assemblerFrame, "Error finding ffmpeg", "Error", JOptionPane.ERROR_MESSAGE);            
            System.out.println("Could not start "+m_location);
            return null;
        }
        
        // When cancelled, stderr is not read, but the process is still awaited below.
        if(!isCancelled()){
            
            BufferedReader err = new BufferedReader(new InputStreamReader(m_process.getErrorStream()));
            String line;
            while ((line = err.readLine()) != null){
                Log.d(line);
                if (line.length()>5){
                    String sub = line.substring(0,5);
                    // Progress lines look like "frame=  250 ... size=     512kB time=..."; the
                    // text between "size=" and "kB", trimmed, is parsed as kilobytes.
                    if (sub.equals("frame")){
                        int start = line.indexOf("size=");
                        int end = line.indexOf("kB");

                        if (start > 0 && end > 0){
                            String size = line.substring(start + 5, end);
                            size = size.trim();
                            try{
                                long sizeInt = Long.parseLong(size);

                                // Output size is reported in kB, total input size is in bytes.
                                float currentPercent = sizeInt * 100;
                                // Continuing the example, 512 kB against 1,024,000 input bytes
                                // gives 51200 / 1024000 = 0.05, times 1000 = 50 percent.
                                currentPercent = currentPercent/m_totalSize;
                                currentPercent *= 1000;
                                m_assemblerFrame.setProgress((int)currentPercent);
                            } catch(NumberFormatException e){
                                System.err.println("String is not an int");
                            }
                        }
                    }
                }

                // Checked on every stderr line, so the frame may be told more than once.
                if (line.toLowerCase().contains("permission denied")){
                    m_assemblerFrame.showPermissionDenied();
                }
             }
            err.close();
        }
        
        // waitFor returns once ffmpeg has ended; only exit code 1 shows the error dialog.
        m_processExit = m_process.waitFor();
        // Exit code 0 is handled by done(); any other non-zero code shows nothing here.
        if(m_processExit == 1){
            m_assemblerFrame.showErrorFfmpeg();
        }
        
        return null;
    }
    
    public void stopProcess(){
        // Ending ffmpeg closes its stderr, so the read loop in doInBackground ends and waitFor
        // returns.
        m_process.destroy();
    }
    
    private void makeBinFile(){
        // Builds a second command that copies stream 0:3 of the joined input as raw data into
        // temp.bin inside the ffmpeg directory, overwriting it because of -y.
        binPath = m_root + OS_SEPARATOR + "ffmpeg" + OS_SEPARATOR + "temp.bin";
        Log.d("File output is " + m_outputName);
        String ssParam = "";
        String tParam = "";
        String ssParamValue = "";
        String tParamValue = "";
        
        
        List<String> binOpt = new ArrayList<String>();
            binOpt.add(m_location);
            binOpt.add(PARAM_OVERRIDE_DESTINATION);
            binOpt.add(PARAM_CONCAT);
            binOpt.add(PARAM_CONCAT_VALUE);
            binOpt.add(PARAM_SAFE);
            binOpt.add(PARAM_SAFE_VALUE);
            binOpt.add(PARAM_INPUT);
            binOpt.add(PARAM_INPUT_VALUE);
            // ssParamValue and tParamValue stay empty in this method, so neither trim option is
            // added.
            if(!ssParamValue.equals("")){
                binOpt.add(PARAM_TRIMSTART);
                binOpt.add(ssParamValue);
            }
            if(!tParamValue.equals("")){
                binOpt.add(PARAM_TRIMEND);
                binOpt.add(tParamValue);
            }
            binOpt.add("-codec");
            binOpt.add("copy");
            binOpt.add("-map");
            binOpt.add("0:3");
            binOpt.add("-copy_unknown");
            binOpt.add("-f");
            binOpt.add("rawvideo");
            // On Windows the path is wrapped in double quotes; elsewhere it is passed bare.
            binOpt.add(param_quotes + binPath + param_quotes);
            
            String[] binArray = new String[binOpt.size()];
            for (int i=0; i < binOpt.size(); i++) {
                binArray[i] = binOpt.get(i);
                Log.d("param2 " + binOpt.get(i));
            }
            
                    Process binProcess = null;
                    try{
                        // Execute ffmpeg to create *.bin file with movie metadata.
                        binProcess = Runtime.getRuntime().exec(binArray);
                    } catch (IOException ex){
                        Logger.getLogger(AssemblerFfmpeg.class.getName()).log(Level.SEVERE, null, ex);
                        Log.d("uh oh "+ex.toString());
                    }
                    // stderr is read until ffmpeg closes it, which also keeps the process from
                    // blocking on a full pipe; each line is logged and any line with "permission
                    // denied" is passed to the frame.
                    BufferedReader err2 = new BufferedReader(new InputStreamReader(binProcess.getErrorStream()));
                    try {
                        String line2;
                        while ((line2 = err2.readLine()) != null){
                            
                            Log.d(line2);
                            if (line2.toLowerCase().contains("permission denied"))
                                m_assemblerFrame.showPermissionDenied();
                        }
                        err2.close();
                        
                    } catch (IOException ex) {
                        Logger.getLogger(AssemblerFfmpeg.class.getName()).log(Level.SEVERE, null, ex);
                    }
}
}
