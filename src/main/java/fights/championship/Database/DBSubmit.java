/*
 * Applies an uploaded AI to a player. The constructor builds three paths from the parent of the
 * working directory: the upload in html/tmp, the target in playersIA with the new language's
 * extension, and the current entry with the player's current language's extension. applySubmit
 * replaces the current entry with the upload. After a successful move it resets the player's
 * iterations and switches its language, which marks the player as updated.
 */
package fights.championship.Database;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import mainclasses.Language;

/**
 * Représente une soumission dépuis le serveur web
 */
public class DBSubmit {

    /**
     * Example: run from /srv/app, PARENT is /srv/, the AIs live in /srv/playersIA/ and uploads in
     * /srv/html/tmp/.
     */
    private static final String DIRECTORY = System.getProperty("user.dir") + "/";
    private static final String PARENT = new File(DIRECTORY).getParent() + "/";
    private static final String PLAYERS_IA_DIR = PARENT + "playersIA/";
    private static final String TMP_DIR = PARENT + "html/tmp/";

    private int id;
    private DBPlayer player;
    private Language language;
    private File origin;
    private File destination;
    private File previous;

    public DBSubmit(int id, DBPlayer player, Language language) {
        this.id = id;
        this.player = player;
        this.language = language;
        // Upload names carry the submission id (scriptname-id plus extension), so several uploads
        // for one player can wait side by side. The stored entry drops the id.
        this.origin = new File(TMP_DIR + player.getScriptname() + "-" + id + language.getExtension());
        this.destination = new File(PLAYERS_IA_DIR + player.getScriptname() + language.getExtension());
        // Read from the player's language at construction time, so it still names the old entry
        // even after applySubmit changes the language.
        this.previous = new File(PLAYERS_IA_DIR + player.getScriptname() + player.getLanguage().getExtension());
    }

    public int getId() {
        return id;
    }

    public DBPlayer getPlayer() {
        return player;
    }

    public void applySubmit() {
        try {
            // For Java the previous entry is a folder; its direct files are removed first because
            // a non-empty folder cannot be deleted. It is kept while the upload is missing, as the
            // move below then fails.
            if (previous.exists() && origin.exists()) {
                if (player.getLanguage() == Language.Java) {
                    String[] files = previous.list();
                    System.out.println(Arrays.toString(files));
                    for (String s: files) {
                        File currentFile = new File(previous.getPath(), s);
                        currentFile.delete();
                    }
                }
                previous.delete();
            }
            // REPLACE_EXISTING lets the move overwrite a destination that is still there, for
            // example when the new and old languages share an extension and the delete failed. A
            // missing upload throws here, skipping the player updates below.
            Files.move(origin.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // These run only after the move succeeds, so a failed submission leaves the player's
            // language and iteration count unchanged.
            player.resetNbIterations();
            player.setLanguage(language);
            System.out.println("New Submission for player " + player.getId() + " : " + destination.getName());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
