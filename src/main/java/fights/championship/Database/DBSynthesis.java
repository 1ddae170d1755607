/*
 * Holds what one championship pass changed for a player: ligue and rank before and after, and the
 * ranking score change; Database.addSyntheses reads the package-private fields directly to insert
 * a row.
 */
package fights.championship.Database;

/**
 * Synthèse de ce qu'un passage du championnat a changé pour un joueur (conversion java -> database)
 */
public class DBSynthesis {
    DBPlayer player;
    Ligue oldLigue;
    Ligue newLigue;
    int oldRank;
    int newRank;
    int deltaRankingScore;

    public DBSynthesis(DBPlayer player, Ligue oldLigue, Ligue newLigue, int oldRank, int newRank,
                       int deltaRankingScore) {
        this.player = player;
        this.oldLigue = oldLigue;
        this.newLigue = newLigue;
        this.oldRank = oldRank;
        this.newRank = newRank;
        this.deltaRankingScore = deltaRankingScore;
    }

    /**
     * Only the new values and the delta have setters, so the old ligue and rank stay as
     * constructed.
     */
    public void setNewLigue(Ligue newLigue) {
        this.newLigue = newLigue;
    }

    public void setNewRank(int newRank) {
        this.newRank = newRank;
    }

    public void setDeltaRankingScore(int deltaRankingScore) {
        this.deltaRankingScore = deltaRankingScore;
    }
}
