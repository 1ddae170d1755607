package fights.championship.Database;

import java.util.List;

/**
 * Représentation d'un combat (conversion java -> database).
 * Les combattants sont dans l'ordre du jeu ; les IAs de ligue ont un id négatif.
 */
public class DBBattle {
    int id;
    List<Integer> fightersId;
    List<Integer> scores;
    /**
     * One entry per fighter, in the order of fightersId; an entry may be null and is then stored
     * as SQL NULL.
     */
    List<Integer> rankingScores;
    /**
     * Must be at least as long as fightersId, like scores and rankingScores, since each index is
     * read.
     */
    List<Integer> ranks;

    /**
     * Un score de classement peut être null, pour un joueur qui a déjà joué tous ses combats.
     */
    public DBBattle(int id, List<Integer> fightersId, List<Integer> scores, List<Integer> rankingScores,
                    List<Integer> ranks) {
        this.id = id;
        this.fightersId = fightersId;
        this.scores = scores;
        this.rankingScores = rankingScores;
        this.ranks = ranks;
    }
}
