package utils;

import mainclasses.Player;

/**
 * Log.java
 *
 * Console logs of a match, each kind shown only when its flag is on
 *
 */
public class Log {
    /** Log the stdout of the players */
    public static boolean LOG_OUTPUT = false;
    /** Log the stdin sent to the players */
    public static boolean LOG_INPUT = false;
    /** Log the stderr of the players */
    public static boolean LOG_DEBUG = false;
    /** Log the scores at the end of the match */
    public static boolean LOG_RESULTS = false;
    /** Log the game messages */
    public static boolean LOG_GAME = false;

    /**
     * Log a line sent to a player
     * @param player player receiving the line, null when it is sent to all players
     * @param msg line sent
     */
    public static void logInputMsg(Player player, String msg) {
        // A null player prints as "all players".
        log(LOG_INPUT, "INPUT", player, msg);
    }

    /**
     * Log the stdout of a player
     * @param player player
     * @param msg stdout of the player
     */
    public static void logOutputMsg(Player player, String msg) {
        log(LOG_OUTPUT, "OUTPUT", player, msg);
    }

    /**
     * Log the stderr of a player
     * @param player player
     * @param msg stderr of the player
     */
    public static void logDebugMsg(Player player, String msg) {
        log(LOG_DEBUG, "DEBUG", player, msg);
    }

    /**
     * Log the game messages about a player
     * @param player player
     * @param msg game messages
     */
    public static void logGameMsg(Player player, String msg) {
        log(LOG_GAME, "GAME", player, msg);
    }

    /**
     * Log the score of a player
     * @param player player
     * @param score score of the player
     */
    public static void logResultsMsg(Player player, int score) {
        log(LOG_RESULTS, "RESULTS", player, String.valueOf(score));
    }

    /**
     * Log a message about the whole match, shown when any log is on
     * @param msg message
     */
    public static void logGeneralMsg(String msg) {
        // Tied to no single flag: any flag on prints it.
        if (LOG_OUTPUT || LOG_INPUT || LOG_DEBUG || LOG_RESULTS || LOG_GAME)
            System.out.println(msg);
    }

    /**
     * Print a non-empty message naming its player when the flag is on
     * @param flag flag of the kind of message
     * @param kind kind of message
     * @param player player, null for all players
     * @param msg message
     */
    private static void log(boolean flag, String kind, Player player, String msg) {
        // Empty messages are dropped even with the flag on; msg is only read when the flag is on,
        // as in "[OUTPUT] bot: 2".
        if (flag && !msg.isEmpty())
            System.out.println(String.format("[%s] %s: %s", kind, player == null ? "all players" : player.getName(), msg));
    }
}
