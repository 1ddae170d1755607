package mainclasses;

import graphics.shapes.Shape;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Couple;
import utils.Log;

/**
 * AbstractReferee.java
 *
 * Abstract referee from which other referee should extend
 *
 */
public abstract class AbstractReferee {

    /** Players list */
    protected List<Player> players = new LinkedList<>();
    /** Graphical elements displayed */
    protected List<Shape> graphics = new LinkedList<>();

    /** Stdout of each player of each turn */
    private List<List<String>> stdouts = new ArrayList<>();
    /** Stderr of each player of each turn */
    private List<List<String>> stderrs = new ArrayList<>();
    /** Information display when playing each turn */
    private List<List<String>> gameInfos = new ArrayList<>();
    /** Last turn played for each player */
    private Map<Player, Integer> lastTurns = new HashMap<>();

    /**
     * Play the game with a list of couples (playerName, playerScript)
     * @param playersScript list of couples (playerName, playerScript)
     */
    public void play(List<Couple<String, Script>> playersScript) {
        players.clear();
        graphics.clear();
        stdouts.clear();
        stderrs.clear();
        gameInfos.clear();
        lastTurns.clear();
        // Shape ids restart for every match, so animation keys built from name and id repeat
        // across matches.
        Shape.resetIds();
        // Ids follow insertion order, so a player's id is also its index in players, which
        // getPlayerById relies on.
        playersScript.stream().
                map(couple -> addPlayer(couple.first, couple.second)).
                forEach(player -> {
                    // Read before the add, so the first player gets id 0, the second id 1, and so
                    // on.
                    player.setPlayerId(players.size());
                    this.players.add(player);
                });
        init();
        int turn = 1;
        // Loops until every player has ended; if gameTurn never ends anyone, this never returns.
        while (players.stream().anyMatch(Player::isNotEnded)) {
            Log.logGeneralMsg("Start turn "+turn);
            // Snapshot taken before the turn, so a player who ends during this turn still has this
            // turn's output recorded.
            Set<Player> notEndedPlayers = players.stream().filter(Player::isNotEnded).collect(Collectors.toSet());
            gameTurn(turn);
            LinkedList<String> stdoutOfTurn = new LinkedList<>();
            LinkedList<String> stderrOfTurn = new LinkedList<>();
            LinkedList<String> gameInfosOfTurn = new LinkedList<>();
            players.forEach(player -> {
                if (notEndedPlayers.contains(player)) {
                    stdoutOfTurn.add(player.getStdOutOfLastTurn());
                    stderrOfTurn.add(player.getStdErrOfLastTurn());
                    gameInfosOfTurn.add(player.getGameInfosOfLastTurn());
                } else { // Do not keep info from players ended previously than this turn
                    stdoutOfTurn.add("");
                    stderrOfTurn.add("");
                    gameInfosOfTurn.add("");
                }
            });
            int finalTurn = turn;
            // putIfAbsent keeps the first turn a player was seen ended; later turns do not
            // overwrite it.
            players.stream().filter(player -> !player.isNotEnded()).forEach(player -> {
                lastTurns.putIfAbsent(player, finalTurn);
            });
            stdouts.add(stdoutOfTurn);
            stderrs.add(stderrOfTurn);
            gameInfos.add(gameInfosOfTurn);
            turn++;
        }
        for(Player player: players){
            Log.logResultsMsg(player, player.getScore());
        }
    }

    /**
     * Get the min x value of the playing area (useful as the playing area can be smaller than the screen)
     * @return min x value of the playing area
     */
    protected abstract int getxMin();

    /**
     * Get the min y value of the playing area (useful as the playing area can be smaller than the screen)
     * @return min y value of the playing area
     */
    protected abstract int getyMin();

    /**
     * Get the max x value of the playing area (useful as the playing area can be smaller than the screen)
     * @return max x value of the playing area
     */
    protected abstract int getxMax();

    /**
     * Get the max y value of the playing area (useful as the playing area can be smaller than the screen)
     * @return max y value of the playing area
     */
    protected abstract int getyMax();

    /**
     * Get graphical representation of all graphics elements in svg format
     * @return graphical representation of the shapes as a list of svg code
     */
    private List<String> getSVG() {
        return graphics.stream().map(Shape::toSVG).collect(Collectors.toList());
    }

    /**
     * Get animation of the whole game
     * @return animation of the whole game
     */
    private List<Map<String, Map<Double, Map<String, Object>>>> getAnimation() {
        List<Map<String, Map<Double, Map<String, Object>>>> animations = new ArrayList<>();

        graphics.forEach(shape -> {
            List<Map<Double, Map<String, Object>>> animationsOfShape = shape.toAnimation();
            if (animationsOfShape == null)
                return;
            // Pads with null so animations.get(i) below is always in range; slots stay null until
            // some shape fills them.
            while (animations.size() < animationsOfShape.size()) {
                animations.add(null);
            }
            int i = 0;
            for (Map<Double, Map<String, Object>> animationOfShape:animationsOfShape) {
                // Empty or null frames leave the slot untouched but still advance i, keeping
                // indexes aligned across shapes.
                if (animationOfShape == null || animationOfShape.size() == 0) {
                    i++;
                    continue;
                }
                Map<String, Map<Double, Map<String, Object>>> animation = animations.get(i);
                if (animation == null) {
                    animation = new HashMap<>();
                    animations.set(i, animation);
                }
                // Key is name followed by id, so shape "rect" with id 3 is stored as "rect3".
                animation.put(shape.getName()+shape.getId(), animationOfShape);
                i++;
            }
        });

        return animations;
    }

    /**
     * Get the name of the game
     * @return name of the game
     */
    public abstract String getName();

    /**
     * Get the author of the game
     * @return author of the game
     */
    public abstract String getAuthor();

    /**
     * Get the results of the match as a JSON object.
     * @return the results of the match as a JSON object.
     */
    public JSONObject getJSON() {
        JSONObject jsonObject = new JSONObject();
        JSONObject infos = new JSONObject();
        jsonObject.put("infos", infos);
        infos.put("nbPlayers", players.size());
        infos.put("playersNames", new JSONArray(players.stream().map(Player::getName).collect(Collectors.toList())));
        infos.put("playersLastTurns",
                new JSONArray(players.stream()
                        .map(player -> lastTurns.getOrDefault(player, -1))
                        .collect(Collectors.toList())));
        infos.put("name", getName());
        jsonObject.put("scores", new JSONArray(getScores()));

        JSONObject svgInfos = new JSONObject();
        jsonObject.put("svgInfos", svgInfos);
        svgInfos.put("xMin", getxMin());
        svgInfos.put("xMax", getxMax());
        svgInfos.put("yMin", getyMin());
        svgInfos.put("yMax", getyMax());

        // Outer arrays are indexed by turn (turn 1 at index 0), inner ones by player id.
        jsonObject.put("stdout", new JSONArray(stdouts));
        jsonObject.put("stderr", new JSONArray(stderrs));
        jsonObject.put("gameInfos", new JSONArray(gameInfos));
        jsonObject.put("svg", String.join("", getSVG()));
        jsonObject.put("animations", new JSONArray(getAnimation()));
        return jsonObject;
    }

    /**
     * Write the results of the match in a file as a JSON object.
     * @param filename name of the file
     */
    public void writeResultsTo(String filename) {
        try (FileWriter fw = new FileWriter(filename)) {
            getJSON().write(fw);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write the results of the match in a file as a compressed JSON object.
     * @param filename name of the file
     */
    public void compressResultsTo(String filename) {
        try {
            JSONObject json = getJSON();
            // Compresses fully in memory first, so the file is only opened once the gzip stream
            // has been closed and finished.
            ByteArrayOutputStream bytesCompressedJSON = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bytesCompressedJSON);
            // getBytes uses the platform default charset.
            gzip.write(json.toString().getBytes());
            gzip.close();
            try (FileOutputStream outputStream = new FileOutputStream(filename)) {
                bytesCompressedJSON.writeTo(outputStream);
            }
            bytesCompressedJSON.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Add a player in a match
     * @param name name of the player
     * @param script script and command to run
     * @return the new player
     */
    protected Player addPlayer(String name, Script script) {
        return new Player(name, script);
    }

    /** Initialize the match */
    protected abstract void init();

    /**
     * Play a game turn in a match
     * @param turn i-th turn
     */
    protected abstract void gameTurn(int turn);

    /**
     * Get end game scores of all players
     * @return the scores of all players
     */
    public List<Integer> getScores() {
        return players.stream().map(Player::getScore).collect(Collectors.toList());
    }

    /**
     * Get the player with an id.
     * @param playerId id of the player
     * @return player associated with the id.
     */
    public Player getPlayerById(int playerId) {
        // Throws IndexOutOfBoundsException for an id outside 0 to players.size() - 1.
        return players.get(playerId);
    }
}
