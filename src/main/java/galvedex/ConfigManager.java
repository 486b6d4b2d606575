package galvedex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for managing public values obtained from or that are supposed to be
 * stored to the configuration file.
 */
public class ConfigManager {
    private static ConfigManager instance;
    public static final String CONFIG_CHOOSER_PATH = "ChooserPath";
    public static final String CONFIG_CHOOSER_DESTINATION = "DestinationPath";
    private final String CONFIG_FILE = "config.ini";
    
    private File configFile;
    private HashMap<String, String> configs;
            
    private ConfigManager(){
    }
    
    /**
     * Returns instance of ConfigManager class
     * 
     * @return	Returns instance of this class
     */
    public static ConfigManager instance(){
        if(instance == null){
            instance = new ConfigManager();
        }
        return instance;
    }
    
    /**
     * Initiates ConfigFile class. Should be called as soon as possible
     * from the startup.
     */
    public void initConfigFile(){
        initConfigFile(false);
    }
    
    /**
     * Initiates ConfigFile class. Should be called as soon as possible
     * from the startup.
     * If the parameter removeCurrentContent is set to true, then
     * the content of the config file will be cleared.
     */
    public void initConfigFile(boolean removeCurrentContent){
        configFile = new File(CONFIG_FILE);
        if(!configFile.exists()){
            try {
                configFile.createNewFile();
            } catch (IOException ex) {
                Logger.getLogger(GalveDex.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if(removeCurrentContent){
            try {
                PrintWriter writer;
                writer = new PrintWriter(configFile);
                writer.write("");
                writer.close();
            } catch (FileNotFoundException ex) {
                Logger.getLogger(ConfigManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            readAllValues();
        }

        if(this.configFile.length() == 0){
            writeHeader();
        }
    }
    
    /**
     * Returns the loaded value that corresponds to the given key.
     * 
     * @param key   The key of value that we want to obtain
     * @return      Returns value for given key.
     */
    public String readConfig(String key){
        if(this.configFile == null){
            initConfigFile();
            return null;
        }
        
        String keyValue = null;
        
        if(configs != null){
            if(configs.containsKey(key)){
                keyValue = configs.get(key);
            }
        }
        
        return keyValue;
    }
    
    /**
     * Stores all key and values from config file to a variable
     * this way we don't need to open file each time that we want to read
     * something from it.
     */
    private void readAllValues(){
        if(this.configFile == null){
            initConfigFile();
            return;
        }
        
        configs = new HashMap<String, String>();
        BufferedReader br;
        try {
        br = new BufferedReader(new FileReader(this.configFile));
            String line;
            while ((line = br.readLine()) != null) {
                // Blank lines and lines without "=" hold no key and are skipped like comments.
                if(!line.contains("=") || isComment(line)){
                    continue;
                }
                
                configs.put(readKey(line), readValue(line));
            }
            br.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ConfigManager.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ConfigManager.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
    
    /**
     * Writes key and value to the configuration file.
     * 
     * @param key       This is the key that we assign value to.
     * @param value     This is the corresponding value to the key.
     */
    public void writeConfig(String key, String value){
        if(this.configFile == null){
            initConfigFile();
        }
        
        if(this.configs == null){
            this.configs = new HashMap<String,String>();
        }
        configs.put(key, value);
        this.initConfigFile(true);
        Writer writer = getWriter(true);
        // getWriter has logged why the file can not be written; the value stays loaded.
        if(writer == null) return;
        
        for(Map.Entry<String,String> config:configs.entrySet()){
            try {
                writer.write(config.getKey() + "=" + config.getValue() + "\r\n");
            } catch (IOException ex) {
                Logger.getLogger(ConfigManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        try {
            writer.close();
        } catch (IOException ex) {
            Logger.getLogger(ConfigManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private String readKey(String line){
        int equalIndex = line.indexOf("=");
        return line.substring(0,equalIndex);
    }
    
    private String readValue(String line){
        int equalIndex = line.indexOf("=");
        return line.substring(equalIndex+1);
    }
    
    private boolean isComment(String line){
        return line.substring(0,1).equals("#");
    }
    
    /**
     * Writes header to file. Call this as soon as possible after
     * creation of ConfigFile class.    
     */
    private void writeHeader(){
        Writer writer = getWriter();
        
        if(writer != null){
            try {
                writer.write("# VidepTaped config file\r\n");
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date = new Date();
                writer.write("# Created on " + dateFormat.format(date) + "\r\n");
                writer.write("# Please do not edit this file\r\n");
                writer.close();
            } catch (IOException ex) {
                Logger.getLogger(GalveDex.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        
    }
    
    private Writer getWriter(){
        return getWriter(false);
    }
    
    private Writer getWriter(boolean append){
        Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(configFile,append)));
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ConfigManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return writer;
    }
}
