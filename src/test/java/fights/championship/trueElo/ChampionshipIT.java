package fights.championship.trueElo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.RaceReferee;

/**
 * One iteration of the championship of the example game, on the database of championship.sql.
 * It runs in target/game, so the site's folders are in target.
 */
class ChampionshipIT {
    /**
     * The tests run in target/game, so the parent folder is target.
     */
    private static final File SITE = new File("..");
    private static final File BATTLES = new File(SITE, "html/battle/battles");
    private static final File PLAYERS_IA = new File(SITE, "playersIA");
    private static final File TMP = new File(SITE, "html/tmp");

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://localhost:3306/championship"),
                System.getProperty("db.user", "championship"), System.getProperty("db.password", "championship"));
    }

    private static void update(String sql, Object... values) throws SQLException {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                statement.setObject(i + 1, values[i]);
            statement.executeUpdate();
        }
    }

    /** Rows of a query, each as its columns joined by spaces */
    private static List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = connect(); ResultSet result = connection.createStatement().executeQuery(sql)) {
            while (result.next()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++)
                    columns.add(result.getString(i));
                rows.add(String.join(" ", columns));
            }
        }
        return rows;
    }

    /** Writes a Python3 player of the example game that always steps by the same number */
    private static void player(File file, int step) throws IOException {
        Files.write(file.toPath(), Arrays.asList("input()", "while True:", "    input()", "    print(" + step + ", flush=True)"));
    }

    private static File battleFile(int id) {
        return new File(BATTLES, String.format("battle-%08d.json.gz", id));
    }

    /**
     * A wood player whose Python3 upload is pending, replacing its C script, a wood player at its last iteration
     * whose pending upload is missing, four bronze players at their last iteration, and 100 battles already stored;
     * then the championship plays until a pass changes no player.
     */
    @BeforeAll
    static void playAnIteration() throws Exception {
        // Emptied so each run starts from the same rows, whatever a former run left.
        for (String table : new String[]{"fighters", "battles", "syntheses", "submits", "players"})
            update("DELETE FROM " + table);
        for (File folder : new File[]{BATTLES, PLAYERS_IA, TMP}) {
            folder.mkdirs();
            // After mkdirs, listFiles lists an existing folder.
            for (File file : folder.listFiles())
                file.delete();
        }
        // 100 old battles, each with one placeholder fighter and an empty file, so that the
        // cleanup after 40 new battles has ids 1 to 40 to delete.
        for (int id = 1; id <= 100; id++) {
            update("INSERT INTO battles (id) VALUES (?)", id);
            update("INSERT INTO fighters VALUES (?, 0, -1, 0, -1, -1)", id);
            assertTrue(battleFile(id).createNewFile());
        }
        update("INSERT INTO players VALUES (1, 'AL', 'alice', 'C', 'BOIS1', 0, 0)");
        assertTrue(new File(PLAYERS_IA, "alice").createNewFile());
        // alice's upload is submit 7, whose script waits in html/tmp as alice-7.py.
        update("INSERT INTO submits VALUES (7, 1, 'Python3')");
        player(new File(TMP, "alice-7.py"), 2);
        update("INSERT INTO players VALUES (6, 'BO', 'bob', 'C', 'BOIS1', 0, 1)");
        assertTrue(new File(PLAYERS_IA, "bob").createNewFile());
        // bob's submit 8 has no file in html/tmp.
        update("INSERT INTO submits VALUES (8, 6, 'Python3')");
        String[] bronze = {"one", "two", "three", "three2"};
        // The two players stepping by 3 collide every turn.
        int[] steps = {1, 2, 3, 3};
        for (int i = 0; i < bronze.length; i++) {
            update("INSERT INTO players VALUES (?, ?, ?, 'Python3', 'BRONZE', 0, 9)", i + 2, "B" + i, bronze[i]);
            player(new File(PLAYERS_IA, bronze[i] + ".py"), steps[i]);
        }

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new Championship(RaceReferee.MAX_PLAYERS, new RaceReferee()).start();
            // Waits up to 300 one-second polls for the line printed when the iteration ends.
            for (int waited = 0; !printed.toString().contains("Stop iteration") && waited < 300; waited++)
                Thread.sleep(1000);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Stop iteration"));
    }

    @Test
    void appliesThePendingUploadAndKeepsTheScriptOfAMissingOne() throws SQLException {
        assertEquals(Arrays.asList(), rows("SELECT * FROM submits"));
        assertTrue(new File(PLAYERS_IA, "alice.py").exists());
        assertFalse(new File(PLAYERS_IA, "alice").exists());
        assertFalse(new File(TMP, "alice-7.py").exists());
        assertEquals("Python3", rows("SELECT language FROM players WHERE id = 1").get(0));
        assertTrue(new File(PLAYERS_IA, "bob").exists());
        assertEquals("C", rows("SELECT language FROM players WHERE id = 6").get(0));
    }

    @Test
    void promotesAfterTenWinsAgainstTheWoodBots() throws SQLException {
        // Steps of 2 beat snail (1), tie with turtle (2), which counts as a win, and lose to hare (3 and 2).
        assertEquals("BOIS3 1", rows("SELECT ligue, nb_iterations FROM players WHERE id = 1").get(0));
        assertEquals(Arrays.asList("BOIS1 BOIS2", "BOIS2 BOIS3", "BOIS3 BOIS3"),
                rows("SELECT old_ligue, new_ligue FROM syntheses WHERE player_id = 1 ORDER BY id"));
        // The first battle: snail, the bois1 bot, after the bots of bois3 and bois2, then alice.
        assertEquals(Arrays.asList("-3 10 -1 -1", "1 20 100 0"),
                rows("SELECT player_id, score, ranking_score, player_rank FROM fighters WHERE battle_id = 101 ORDER BY place"));
    }

    @Test
    void movesBronzeRanksByTheReward() throws SQLException {
        // Each battle: two (20) beats the three others, one (10) beats the two who collide (0); a duel is worth 100.
        assertEquals(Arrays.asList("2 1 10", "3 3 10", "4 0 10", "5 0 10"),
                rows("SELECT id, player_rank, nb_iterations FROM players WHERE ligue = 'BRONZE' ORDER BY id"));
        // With 100 per duel: two beats three players, 300; one beats two and loses to two, 100;
        // each colliding player loses to two and ties with the other, -200.
        assertEquals(Arrays.asList("3 300", "2 100", "4 -200", "5 -200"),
                rows("SELECT player_id, ranking_score FROM fighters WHERE battle_id = 102 ORDER BY score DESC, player_id"));
    }

    @Test
    void keepsTheNewest100BattlesWithNewIds() throws SQLException {
        // Three passes played 20, 10 and 10 battles after the 100 stored ones.
        assertEquals("100 41 140", rows("SELECT COUNT(*), MIN(id), MAX(id) FROM battles").get(0));
        assertFalse(battleFile(40).exists());
        assertTrue(battleFile(41).exists());
        assertTrue(battleFile(140).length() > 0);
        // One fighter in each stored battle, then 2 in a wood battle and 4 in a bronze one.
        assertEquals("160 41", rows("SELECT COUNT(*), MIN(battle_id) FROM fighters").get(0));
    }
}
