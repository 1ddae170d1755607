package example;

import fights.LocalBattle;
import fights.championship.trueElo.Championship;

/**
 * Race.java
 *
 * Main of the example game: plays a local match, or with the single argument "championship"
 * starts the championship service
 *
 */
public class Race {
    public static void main(String[] args) {
        // Only exactly one argument equal to "championship" starts the service; anything else, no
        // arguments included, goes to the local match's own argument checks.
        if (args.length == 1 && args[0].equals("championship"))
            new Championship(RaceReferee.MAX_PLAYERS, new RaceReferee()).start();
        else
            new LocalBattle(RaceReferee.MAX_PLAYERS, new RaceReferee()).start(args);
    }
}
