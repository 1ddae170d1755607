package fights;

import mainclasses.AbstractReferee;

/**
 * Représente un combat.
 * Peut être local ou concurrentiel
 */
public abstract class Battle {
    protected int nbPlayersPerGame;
    protected AbstractReferee referee;

    /**
     * Subclasses rely on these fields: nbPlayersPerGame caps how many scripts one game accepts.
     */
    public Battle(int nbPlayersPerGame, AbstractReferee referee) {
        this.nbPlayersPerGame = nbPlayersPerGame;
        this.referee = referee;
    }
}
