package mainclasses;

/**
 * Language.java
 *
 * Languages in which a player's script can be written
 *
 */
public enum Language {
    /** Compiled executable file */
    C(""),
    /** Folder of compiled Java classes */
    Java(""),
    /** Python 3 file */
    Python3(".py");

    /** Ending of a stored script's name */
    private final String extension;

    /**
     * C and Java add nothing to the stored name, since a C script is the file itself and a Java
     * script a folder; Python3 turns alice into alice.py.
     */
    Language(String extension) {
        this.extension = extension;
    }

    /**
     * Get the ending of a stored script's name
     * @return the ending of a stored script's name
     */
    public String getExtension() {
        return extension;
    }
}
