package mainclasses;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Script.java
 *
 * Script of a player and the command that runs it
 *
 */
public class Script {
    /** Main class of a Java script */
    private static final String JAVA_MAIN_CLASS = "Main";

    /** File (or folder for Java) of the script */
    private String filename;
    /** Language of the script */
    private Language language;
    /** Words run before the language's command */
    private List<String> precommand = new ArrayList<>();

    /**
     * Create a script
     * @param filename file (or folder for Java) of the script
     * @param language language of the script
     */
    public Script(String filename, Language language) {
        this.filename = filename;
        this.language = language;
    }

    /**
     * Get the file of the script
     * @return the file (or folder for Java) of the script
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Set the words run before the language's command
     * @param precommand words of the precommand
     */
    public void setPrecommand(String... precommand) {
        // The words are copied into a new list, so later changes to the array do not reach the
        // command.
        this.precommand = new ArrayList<>(Arrays.asList(precommand));
    }

    /**
     * Add a word at the end of the precommand
     * @param word word to add
     */
    public void addPrecommand(String word) {
        precommand.add(word);
    }

    /**
     * Start the process of the script
     * @return the process, or null if it cannot start
     */
    public Process start() {
        // A copy, so starting the script never grows the stored precommand.
        List<String> command = new ArrayList<>(precommand);
        // An absolute path, so the command finds the script whatever the process's working folder.
        String path = new File(filename).getAbsolutePath();
        switch (language) {
            case C:
                command.add(path);
                break;
            case Java:
                // The folder is the classpath; the class Main must be there in the default
                // package.
                command.addAll(Arrays.asList("java", "-cp", path, JAVA_MAIN_CLASS));
                break;
            case Python3:
                command.addAll(Arrays.asList("python3", path));
                break;
        }
        try {
            // Any IOException, such as a missing program or a file without execute right, gives
            // null to the caller.
            return new ProcessBuilder(command).start();
        } catch (IOException e) {
            return null;
        }
    }
}
