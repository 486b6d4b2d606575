package galvedex;

/**
 * Starts the program: loads config.ini, then shows the main window.
 */
public class GalveDex {

    public static void main(String[] args) {
        // readConfig answers null until the config file is loaded.
        ConfigManager.instance().initConfigFile();
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new AssemblerFrame().setVisible(true);
            }
        });
    }
}
