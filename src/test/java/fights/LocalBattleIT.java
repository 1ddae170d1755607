package fights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.RaceReferee;
import mainclasses.Player;
import utils.Log;

/**
 * Local matches of the example game, played in its run folder (target/game) as its main does
 */
class LocalBattleIT {

    @BeforeEach
    void resetSettings() {
        // Timeouts and flags are static and shared by all matches in the JVM, so each test starts
        // again from 1000 ms for the first turn and 50 ms after.
        Player.FIRST_TIMEOUT = 1000;
        Player.TIMEOUT = 50;
        Log.LOG_OUTPUT = Log.LOG_INPUT = Log.LOG_DEBUG = Log.LOG_RESULTS = Log.LOG_GAME = false;
    }

    /** Runs a local match and returns what it printed */
    private static String play(String... args) {
        // System.out is swapped to catch what the match prints, and restored in finally even when
        // the match throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new LocalBattle(RaceReferee.MAX_PLAYERS, new RaceReferee()).start(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    private static JSONObject results() throws IOException {
        // A relative path, read from the run folder.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("html/results.json"))));
    }

    /** Writes a Python3 player that answers 1 after sleeping the given seconds at the given turns */
    private static String slowPlayer(String name, String sleeps) throws IOException {
        // The temp file name is the given name plus random digits, and the player's name carries
        // them, hence the late\\d+ replacement below.
        File file = File.createTempFile(name, ".py");
        file.deleteOnExit();
        // sleeps is a Python dict of turn to seconds; turns not in it sleep 0.
        Files.write(file.toPath(), Arrays.asList("import time", "input()", "turn = 0", "while True:",
                "    input()", "    turn += 1", "    time.sleep(" + sleeps + ".get(turn, 0))", "    print(1, flush=True)"));
        return "Python3:" + file.getPath();
    }

    @Test
    void playsPlayersOfEachLanguageAndWritesTheResults() throws IOException {
        // Deleted first so a results file from a former run cannot make the test pass.
        new File("html/results.json").delete();
        play("-b1", "C:players/bot", "Java:players/java", "Python3:players/bot.py");

        JSONObject results = results();
        // snail, the -b1 bot, comes first, then the players in argument order.
        assertEquals("[\"snail\",\"bot\",\"java\",\"bot\"]", results.getJSONObject("infos").getJSONArray("playersNames").toString());
        // C's steps of 2 reach the goal at turn 10, 2 * 10 = 20, which ends the race for everyone.
        assertEquals("[10,10,10,10]", results.getJSONObject("infos").getJSONArray("playersLastTurns").toString());
        // Turn 1: snail and the Python3 player both step by 1 and collide; C steps by 2, Java by 3.
        assertEquals("[9,20,3,0]", results.getJSONArray("scores").toString());
        JSONArray firstTurn = results.getJSONArray("stdout").getJSONArray(0);
        assertEquals("[\"1\",\"2\",\"3\",\"1\"]", firstTurn.toString());
        // Without the stderr limit, each turn's stderr is kept whole; it is read while the match goes on.
        String stderr = results.getJSONArray("stderr").toList().toString();
        assertTrue(stderr.contains("at 0") && stderr.contains("at 2") && stderr.contains("at 0, step 3"));
        assertEquals("java moves by 3", results.getJSONArray("gameInfos").getJSONArray(0).getString(2));
        assertTrue(results.getString("svg").startsWith("<circle id=\"token0\""));
        // token1 is the C player's token, at position 2 after turn 1: 2 * 20 + 10 = 50.
        assertEquals(50, results.getJSONArray("animations").getJSONObject(0).getJSONObject("token1").getJSONObject("1.0").getInt("cx"));
    }

    @Test
    void checksItsArgumentsBeforePlaying() throws IOException {
        assertTrue(play("-b1", "-h").contains("Fonctionnement : java -jar Race.jar"));
        assertTrue(play().startsWith("Aucun argument."));
        assertTrue(play("players/bot.py").startsWith("Mauvais argument : players/bot.py"));
        assertTrue(play("Ruby:players/bot.py").contains("Seuls les langages C, Java et Python3 sont acceptés"));
        assertTrue(play("Python3:players/none.py").startsWith("Fichier Python3:players/none.py introuvable."));
        assertTrue(play("-tm1", "abc", "-b1").startsWith("abc n'est pas un entier."));
        assertTrue(play("-b1", "-b2", "-b3", "-b1", "-b1").startsWith("Plus de 4 IAs ont été selectionnées."));

        // The jar is put back in finally, so a failing assertion does not leave it missing for
        // later tests.
        File json = new File("jars/json.jar");
        File moved = new File("jars/json.jar.moved");
        assertTrue(json.renameTo(moved));
        try {
            assertTrue(play("-b1").startsWith("Fichier jars/json.jar manquant."));
        } finally {
            moved.renameTo(json);
        }
    }

    @Test
    void logsOnlyWhatItsFlagsAsk() {
        String quiet = play("-b1", "C:players/bot");
        // With every flag off, nothing at all is printed.
        assertEquals("", quiet);

        String output = play("-lo", "-b1", "C:players/bot");
        assertTrue(output.contains("[OUTPUT] bot: 2"));
        assertTrue(!output.contains("[INPUT]") && !output.contains("[DEBUG]") && !output.contains("[GAME]"));

        String all = play("-la", "-b1", "C:players/bot");
        assertTrue(all.contains("Start turn 1"));
        assertTrue(all.contains("[INPUT] snail: 0"));
        // The positions line is sent to everyone, logged with a null player.
        assertTrue(all.contains("[INPUT] all players: 0 0"));
        assertTrue(all.contains("[DEBUG] bot: at 0"));
        assertTrue(all.contains("[GAME] snail: snail moves by 1"));
        assertTrue(all.contains("[RESULTS] bot: 20"));
    }

    @Test
    void timesOutTheFirstTurnAndTheOthersSeparately() throws IOException {
        // 300 ms at turn 1 is within the first turn's default 1000 ms, but not within -tm1 100.
        play("-tm1", "100", "-b1", slowPlayer("late", "{1: 0.3}"));
        // late times out at turn 1; snail then runs alone by steps of 1 and reaches 20 at turn 20.
        assertEquals("[20,1]", results().getJSONObject("infos").getJSONArray("playersLastTurns").toString());
        assertEquals("late timed out", results().getJSONArray("gameInfos").getJSONArray(0).getString(1).replaceAll("late\\d+", "late"));

        // 300 ms at turn 2 is beyond the other turns' default 50 ms, but within -tm 500.
        Player.FIRST_TIMEOUT = 1000;
        play("-b1", slowPlayer("late", "{1: 0.3, 2: 0.3}"));
        // late collides with snail at turn 1 and times out at turn 2; snail then needs turns 2 to
        // 21 to reach 20.
        assertEquals("[21,2]", results().getJSONObject("infos").getJSONArray("playersLastTurns").toString());
        play("-tm", "500", "-b1", slowPlayer("late", "{1: 0.3, 2: 0.3}"));
        // Both step by 1 and collide until the last turn.
        assertEquals("[30,30]", results().getJSONObject("infos").getJSONArray("playersLastTurns").toString());

        // A C player that cannot start, here a Python3 file with no execute right, times out at turn 1.
        play("-b1", "C:players/bot.py");
        assertEquals("[20,1]", results().getJSONObject("infos").getJSONArray("playersLastTurns").toString());
    }
}
