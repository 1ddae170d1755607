package example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mainclasses.AbstractReferee;
import mainclasses.Player;

/**
 * RaceReferee.java
 *
 * Example game. Each player first reads its id, then at each turn the positions of all players,
 * and answers a step of 1 to 3. Players who answer the same step in a turn do not move. The race
 * ends when a player reaches the goal or after the last turn: every player still running wins its
 * position as score. A player who answers late or badly loses.
 *
 */
public class RaceReferee extends AbstractReferee {
    /** Most players in a race */
    public static final int MAX_PLAYERS = 4;
    /** Size of a cell in the svg */
    static final int CELL = 20;
    /** Position to reach */
    private static final int GOAL = 20;
    /** Last turn */
    private static final int MAX_TURNS = 30;
    /** Colours of the tokens */
    private static final String[] COLOURS = {"red", "blue", "green", "orange"};

    /** Position of each player */
    private Map<Player, Integer> positions = new HashMap<>();
    /** Token of each player */
    private Map<Player, Token> tokens = new HashMap<>();

    @Override
    protected void init() {
        // Emptied so a second init on the same referee starts without the players of a former
        // match.
        positions.clear();
        tokens.clear();
        for (int id = 0; id < players.size(); id++) {
            Player player = getPlayerById(id);
            positions.put(player, 0);
            // Ids past the last colour would reuse colours in turn; with MAX_PLAYERS of 4, each
            // player has its own.
            Token token = new Token(id, COLOURS[id % COLOURS.length]);
            tokens.put(player, token);
            graphics.add(token);
            // A player's very first line is its own id, sent before any turn.
            player.setInputLineNl(id);
        }
    }

    @Override
    protected void gameTurn(int turn) {
        // Only players not yet ended answer this turn; ended players keep their position.
        List<Player> running = players.stream().filter(Player::isNotEnded).collect(Collectors.toList());
        // Positions of all players, ended ones included, in players order, so the line always has
        // one number per player, such as "0 0".
        Player.setInputLineNlToAllPlayers(running, players.stream().map(positions::get).toArray());
        Map<Player, String> outputs = Player.getOutputLineFromAllPlayers(running);
        Map<Player, Integer> steps = new HashMap<>();
        for (Player player : running) {
            String output = outputs.get(player);
            if (output == null) {
                player.sendGameInfos(player.getName() + " timed out");
                player.loose();
            } else if (!output.trim().matches("[1-3]")) {
                player.sendGameInfos(player.getName() + " answered " + output + " instead of 1, 2 or 3");
                player.loose();
            } else {
                steps.put(player, Integer.parseInt(output.trim()));
            }
        }
        // A step is counted among the valid answers of this turn only, so a player who lost this
        // turn blocks no one. With steps 1, 1 and 3, both 1s stay and the 3 moves.
        steps.forEach((player, step) -> {
            if (steps.values().stream().filter(step::equals).count() > 1) {
                player.sendGameInfos(player.getName() + " collides with step " + step);
            } else {
                positions.put(player, positions.get(player) + step);
                player.sendGameInfos(player.getName() + " moves by " + step);
            }
        });
        // Every token gets a position each turn, ended players included, so all animations have
        // the same number of turns.
        players.forEach(player -> tokens.get(player).moveTo(positions.get(player)));
        // Any position at the goal ends the race for all; only players with a valid answer this
        // turn, colliders included, win with their position as score.
        if (turn == MAX_TURNS || positions.values().stream().anyMatch(position -> position >= GOAL))
            steps.keySet().forEach(player -> player.win(positions.get(player)));
    }

    @Override
    protected int getxMin() {
        return 0;
    }

    @Override
    protected int getyMin() {
        return 0;
    }

    @Override
    protected int getxMax() {
        // Three cells past the goal: from 19, a step of 3 reaches 22, whose circle ends at 22 * 20
        // + 10 + 6 = 456, within 460.
        return (GOAL + 3) * CELL;
    }

    @Override
    protected int getyMax() {
        // One lane of CELL height per player.
        return MAX_PLAYERS * CELL;
    }

    @Override
    public String getName() {
        return "Race";
    }

    @Override
    public String getAuthor() {
        return "Back end";
    }
}
