/*
 * Reads and writes the championship's players, pending submits, battles and syntheses through
 * plain JDBC, each public method passing one callback to query, which opens a connection for that
 * call alone. Enum columns are stored as their name() text and rebuilt with valueOf, so both
 * directions must stay matched. No method throws SQLException to its caller: a failure is printed
 * and the method's fallback is returned, so an empty list or 0 can also mean the database was
 * unreachable.
 */
package fights.championship.Database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mainclasses.Language;

/**
 * Accès à la base MariaDB du championnat (schéma : championship.sql).
 * La connexion se règle par les propriétés système db.url, db.user et db.password.
 */
public class Database {
    /**
     * Each setting is read once when the class loads, so changing the system property afterwards
     * does not affect later connections.
     */
    private static final String URL = System.getProperty("db.url", "jdbc:mariadb://localhost:3306/championship");
    private static final String USER = System.getProperty("db.user", "championship");
    private static final String PASSWORD = System.getProperty("db.password", "championship");

    /**
     * Requête faite sur une connexion ouverte pour elle
     */
    private interface Query<T> {
        T run(Connection connection) throws SQLException;
    }

    /**
     * Une erreur est affichée et la valeur par défaut rendue, pour que le championnat continue.
     */
    private static <T> T query(T fallback, Query<T> query) {
        // A new connection is opened for every call and closed by try-with-resources on both the
        // normal and the error path.
        try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD)) {
            return query.run(connection);
        } catch (SQLException e) {
            System.err.println("Erreur de base de données : " + e.getMessage());
            return fallback;
        }
    }

    /**
     * Dernier id de combat enregistré (0 si aucun) : les ids ne resservent pas après un nettoyage.
     */
    public static int countBattles() {
        return query(0, connection -> {
            // COALESCE turns an empty table into 0, and the aggregate always yields exactly one
            // row, so a single next() is enough; with ids 41 to 140 stored the result is 140, not
            // the count of 100.
            ResultSet result = connection.createStatement().executeQuery("SELECT COALESCE(MAX(id), 0) FROM battles");
            result.next();
            return result.getInt(1);
        });
    }

    public static List<DBPlayer> getAllPlayers() {
        return query(Collections.emptyList(), connection -> {
            ResultSet result = connection.createStatement().executeQuery(
                    "SELECT id, initials, scriptname, language, ligue, player_rank, nb_iterations FROM players");
            List<DBPlayer> players = new ArrayList<>();
            while (result.next())
                players.add(new DBPlayer(result.getInt(1), result.getString(2), result.getString(3),
                        Language.valueOf(result.getString(4)), Ligue.valueOf(result.getString(5)), result.getInt(6),
                        result.getInt(7)));
            return players;
        });
    }

    /**
     * Soumissions en attente, de la plus ancienne à la plus récente, chacune liée à son joueur parmi players.
     */
    public static List<DBSubmit> getAllSubmits(List<DBPlayer> players) {
        return query(Collections.emptyList(), connection -> {
            ResultSet result = connection.createStatement().executeQuery(
                    "SELECT id, player_id, language FROM submits ORDER BY id");
            List<DBSubmit> submits = new ArrayList<>();
            while (result.next()) {
                int playerId = result.getInt(2);
                // Each row is matched by scanning players; a submit whose player_id is absent from
                // the list is skipped, and a player listed twice gets the submit twice.
                for (DBPlayer player : players)
                    if (player.getId() == playerId)
                        submits.add(new DBSubmit(result.getInt(1), player, Language.valueOf(result.getString(3))));
            }
            return submits;
        });
    }

    /**
     * Supprime les soumissions appliquées et les synthèses de leurs joueurs.
     */
    public static void clearSubmitsAndSynthesis(List<DBSubmit> submits) {
        query(null, connection -> {
            PreparedStatement submit = connection.prepareStatement("DELETE FROM submits WHERE id = ?");
            PreparedStatement synthesis = connection.prepareStatement("DELETE FROM syntheses WHERE player_id = ?");
            // Both deletes run per submit in list order; with no transaction set here, a failure
            // midway keeps the rows already deleted.
            for (DBSubmit dbSubmit : submits) {
                submit.setInt(1, dbSubmit.getId());
                submit.executeUpdate();
                // Every synthesis of the submit's player is removed, not just one, so a second
                // submit of the same player finds nothing more to delete.
                synthesis.setInt(1, dbSubmit.getPlayer().getId());
                synthesis.executeUpdate();
            }
            return null;
        });
    }

    public static void updatePlayers(List<DBPlayer> players) {
        query(null, connection -> {
            PreparedStatement statement = connection.prepareStatement(
                    "UPDATE players SET language = ?, ligue = ?, player_rank = ?, nb_iterations = ? WHERE id = ?");
            for (DBPlayer player : players) {
                // These enum names are what getAllPlayers parses back with Language.valueOf and
                // Ligue.valueOf.
                statement.setString(1, player.getLanguage().name());
                statement.setString(2, player.getLigue().name());
                statement.setInt(3, player.getRank());
                statement.setInt(4, player.getNbIterations());
                statement.setInt(5, player.getId());
                statement.executeUpdate();
            }
            return null;
        });
    }

    public static void addBattles(List<DBBattle> battles) {
        query(null, connection -> {
            PreparedStatement battle = connection.prepareStatement("INSERT INTO battles (id) VALUES (?)");
            PreparedStatement fighter = connection.prepareStatement("INSERT INTO fighters "
                    + "(battle_id, place, player_id, score, ranking_score, player_rank) VALUES (?, ?, ?, ?, ?, ?)");
            for (DBBattle dbBattle : battles) {
                battle.setInt(1, dbBattle.id);
                battle.executeUpdate();
                // Place is the list index, so fighters keep the game's order; scores,
                // rankingScores and ranks must each have at least as many entries as fightersId.
                for (int i = 0; i < dbBattle.fightersId.size(); i++) {
                    fighter.setInt(1, dbBattle.id);
                    fighter.setInt(2, i);
                    fighter.setInt(3, dbBattle.fightersId.get(i));
                    fighter.setInt(4, dbBattle.scores.get(i));
                    // A null ranking score becomes SQL NULL, because setInt would unbox it and
                    // throw NullPointerException.
                    if (dbBattle.rankingScores.get(i) == null)
                        fighter.setNull(5, Types.INTEGER);
                    else
                        fighter.setInt(5, dbBattle.rankingScores.get(i));
                    fighter.setInt(6, dbBattle.ranks.get(i));
                    fighter.executeUpdate();
                }
            }
            return null;
        });
    }

    public static void addSyntheses(List<DBSynthesis> syntheses) {
        query(null, connection -> {
            PreparedStatement statement = connection.prepareStatement("INSERT INTO syntheses "
                    + "(player_id, old_ligue, new_ligue, old_rank, new_rank, delta_ranking_score) VALUES (?, ?, ?, ?, ?, ?)");
            for (DBSynthesis synthesis : syntheses) {
                statement.setInt(1, synthesis.player.getId());
                statement.setString(2, synthesis.oldLigue.name());
                statement.setString(3, synthesis.newLigue.name());
                statement.setInt(4, synthesis.oldRank);
                statement.setInt(5, synthesis.newRank);
                statement.setInt(6, synthesis.deltaRankingScore);
                statement.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Garde les nbToKeep combats les plus récents et supprime les autres avec leurs combattants.
     * @return les ids des combats supprimés
     */
    public static Set<Integer> cleanBattles(int nbToKeep) {
        return query(null, connection -> {
            ResultSet result = connection.createStatement().executeQuery("SELECT id FROM battles ORDER BY id DESC");
            Set<Integer> removed = new HashSet<>();
            PreparedStatement statement = connection.prepareStatement("DELETE FROM battles WHERE id = ?");
            // Rows come newest first, so the first nbToKeep are kept; with ids 1 to 140 and
            // nbToKeep 100, ids 40 down to 1 are deleted, and a nbToKeep of 0 or less deletes
            // every battle.
            for (int kept = 0; result.next(); kept++) {
                if (kept < nbToKeep)
                    continue;
                statement.setInt(1, result.getInt(1));
                statement.executeUpdate();
                removed.add(result.getInt(1));
            }
            return removed;
        });
    }
}
