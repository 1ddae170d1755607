/*
 * Holds one player loaded from the database, together with a DBSynthesis created from its starting
 * league and rank. Setters for language, league, rank and iteration count raise the updated flag,
 * which isUpdated exposes. setLigue and setRank do so only when the value actually changes, and
 * also forward the new value to the synthesis. rankingScore and nbBattles start at zero and never
 * touch the flag.
 */
package fights.championship.Database;

import mainclasses.Language;

/**
 * Représentation d'un Joueur (conversion database -> java)
 */
public class DBPlayer {
    /**
     * Starts false. Once set it stays true, since this class offers no way to clear it.
     */
    private boolean updated;
    private int id;
    private String initials;
    private String scriptname;
    private Language language;
    private Ligue ligue;
    private int rank;
    private int nbIterations;
    private int rankingScore;
    private int nbBattles;

    private DBSynthesis synthesis;

    public DBPlayer(int id, String initials, String scriptname, Language language, Ligue ligue, int rank,
                    int nbIterations) {
        this.id = id;
        this.initials = initials;
        this.scriptname = scriptname;
        this.language = language;
        this.ligue = ligue;
        this.rank = rank;
        this.nbIterations = nbIterations;
        this.rankingScore = 0;
        this.nbBattles = 0;

        this.synthesis = new DBSynthesis(this, getLigue(), getLigue(), getRank(), getRank(), 0);
    }

    public boolean isUpdated() {
        return updated;
    }

    /**
     * Called by the setters below rather than set from the outside only.
     */
    public void setUpdated() {
        this.updated = true;
    }

    public int getId() {
        return id;
    }

    public String getInitials() {
        return initials;
    }

    public String getScriptname() {
        return scriptname;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
        setUpdated();
    }

    public Ligue getLigue() {
        return ligue;
    }

    public void setLigue(Ligue ligue) {
        // Reference comparison: the flag and the synthesis change only when a different Ligue
        // object is passed.
        if (this.ligue != ligue) {
            this.ligue = ligue;
            setUpdated();
            synthesis.setNewLigue(ligue);
        }
    }

    public int getRankingScore() {
        return rankingScore;
    }

    /**
     * Neither checks for a change nor marks the player as updated; the value is always passed on
     * to the synthesis.
     */
    public void setRankingScore(int rankingScore) {
        this.rankingScore = rankingScore;
        synthesis.setDeltaRankingScore(rankingScore);
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        if (this.rank != rank) {
            this.rank = rank;
            setUpdated();
            synthesis.setNewRank(rank);
        }
    }

    public int getNbIterations() {
        return nbIterations;
    }

    public void incrNbIterations() {
        nbIterations++;
        setUpdated();
    }

    public void resetNbIterations() {
        this.nbIterations = 0;
        setUpdated();
    }

    public int getNbBattles() {
        return nbBattles;
    }

    /**
     * Counts battles in memory only; it does not set updated, unlike incrNbIterations.
     */
    public void incrNbBattles() {
        nbBattles++;
    }

    public DBSynthesis getSynthesis() {
        return synthesis;
    }
}
