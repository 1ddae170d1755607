package mainclasses;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import utils.Log;

/**
 * Player.java
 *
 * Player that will run a script to play the game
 *
 */
public class Player {
    /** Timeout of the first round */
    public static long FIRST_TIMEOUT = 1000;
    /** Timeout of all other rounds */
    public static long TIMEOUT = 50;
    /** Maximum number of characters of stderr kept per turn (-1 for no limit) */
    public static int DEBUG_LIMIT = 600;

    /** Unique id of the player */
    private int playerId;
    /** Has the script been started successfully */
    private boolean scriptOk;
    /** Name of the player */
    private String name;
    /** Script to run */
    private Script script;
    /** Process of the player */
    private Process pc;
    /** Reader of the stdout of the player */
    private BufferedReader outputReader;
    /** Thread reading the stdout of the player */
    private Thread outputReaderThread;
    /** Semaphore over the stdout list buffer */
    private Semaphore outputSemaphore;
    /** Producer-consumer semaphore over the stdout list buffer */
    private Semaphore outputProducerConsumerSemaphore;
    /** Reader of the stderr of the player */
    private BufferedReader errorsReader;
    /** Thread reading the stderr of the player */
    private Thread errorsReaderThread;
    /** Semaphore over the stderr list buffer */
    private Semaphore errorSemaphore;
    /** Writer on stdin of the player */
    private BufferedWriter inputWriter;
    /** Thread writing on the stdin of the player */
    private Thread inputWriterThread;
    /** Semaphore over the stdin list buffer */
    private Semaphore inputSemaphore;
    /** Producer-consumer semaphore over the stdin list buffer */
    private Semaphore inputProducerConsumerSemaphore;
    /** Stdin messages of the turn */
    private LinkedList<String> stdInOfThisTurn;
    /** Stdout messages of the turn */
    private LinkedList<String> stdOutOfThisTurn;
    /** stdout messages from the player not yet read */
    private LinkedList<String> lastStdOut;
    /** stderr messages from the player not yet read */
    private LinkedList<String> lastStdErr;
    /** LastGameInfos messages from the player not yet read */
    private LinkedList<String> lastGameInfos;
    /** Has the player finished the game */
    private boolean ended;
    /** Has the player lost the game */
    private boolean loose;
    /** Player score */
    private int score;
    /** Is it the first timeout */
    private boolean firstTimeOut;

    /**
     * Create a new player
     * @param name name of the player
     * @param script script of the player
     */
    public Player(String name, Script script) {
        this.name = name;
        this.script = script;
        ended = false;
        scriptOk = false;
        stdInOfThisTurn = new LinkedList<>();
        lastStdOut = new LinkedList<>();
        lastStdErr = new LinkedList<>();
        stdOutOfThisTurn = new LinkedList<>();
        lastGameInfos = new LinkedList<>();
        errorSemaphore = new Semaphore(1);
        // The mutex guards lastStdOut; the second semaphore, starting at 0, counts lines available
        // to consumers.
        outputSemaphore = new Semaphore(1);
        outputProducerConsumerSemaphore = new Semaphore(0);
        inputSemaphore = new Semaphore(1);
        inputProducerConsumerSemaphore = new Semaphore(0);
        // A null process leaves scriptOk false and no reader or writer thread: the buffers and
        // semaphores above still work, so the player never answers and times out.
        pc = script.start();
        if (pc == null) {
            return;
        }
        outputReader = new BufferedReader(new InputStreamReader(pc.getInputStream()));
        errorsReader = new BufferedReader(new InputStreamReader(pc.getErrorStream()));
        inputWriter = new BufferedWriter(new OutputStreamWriter(pc.getOutputStream()));
        errorsReaderThread = new Thread(){
            @Override
            public void run() {
                // Readers loop until end of stream or an error; daemon threads do not keep the JVM
                // alive after the match.
                super.run();
                do {
                    try {
                        String error = errorsReader.readLine();
                        if (error == null)
                            return;
                        // The buffer lock is held only for the add, never during the blocking
                        // readLine.
                        errorSemaphore.acquire();
                        lastStdErr.add(error);
                        errorSemaphore.release();
                    } catch (IOException | InterruptedException e) {
                        return;
                    }
                } while (isNotEnded());
            }
        };
        errorsReaderThread.setDaemon(true);
        errorsReaderThread.start();

        outputReaderThread = new Thread(){
            @Override
            public void run() {
                super.run();
                do {
                    try {
                        String output = outputReader.readLine();
                        if (output == null)
                            return;
                        outputSemaphore.acquire();
                        lastStdOut.add(output);
                        outputSemaphore.release();
                        // Released after the line is queued, so a consumer that gets a permit
                        // always finds a line in lastStdOut.
                        outputProducerConsumerSemaphore.release();
                    } catch (IOException | InterruptedException e) {
                        return;
                    }
                } while (isNotEnded());
            }
        };
        outputReaderThread.setDaemon(true);
        outputReaderThread.start();
        inputWriterThread = new Thread(){
            @Override
            public void run() {
                super.run();
                while(isNotEnded()) {
                    try {
                        // Waits for a queued input line, then pops it under the mutex; writing and
                        // flushing happen outside the lock.
                        inputProducerConsumerSemaphore.acquire();
                        inputSemaphore.acquire();
                        String input = stdInOfThisTurn.pollFirst();
                        inputSemaphore.release();
                        // Each queued input is sent as one line ending in a newline.
                        inputWriter.write(input + "\n");
                        inputWriter.flush();
                    } catch (IOException | InterruptedException e) {
                        return;
                    }
                }
            }
        };
        inputWriterThread.setDaemon(true);
        inputWriterThread.start();
        firstTimeOut = true;
        scriptOk = true;
    }

    /**
     * Set the id of the player
     * @param playerId id of the player
     */
    void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    /**
     * Get the id of the player
     * @return the id of the player
     */
    public int getPlayerId() {
        return playerId;
    }

    /**
     * Get the name of the player
     * @return the name of the player
     */
    public String getName() {
        return name;
    }

    /**
     * Get the next player outputted line.
     * Raise a timeout if it takes too long.
     * @return the next player outputted line or null if there is a timeout.
     */
    public String getOutputLine() {
        // Uses the same timed wait as the multi-player version, and likewise switches this player
        // to the regular timeout.
        return getOutputLineFromAllPlayers(Collections.singletonList(this)).get(this);
    }

    /**
     * Get the timeout on the reading of the player output.
     * @return the timeout on the reading of the player output
     */
    public long getTimeout() {
        // FIRST_TIMEOUT (1000 ms) applies only until the first read attempt; after that TIMEOUT
        // (50 ms).
        if (firstTimeOut)
            return FIRST_TIMEOUT;
        return TIMEOUT;
    }

    /**
     * Switch from the first timeout to the regular one.
     */
    public void updateTimeout() {
        firstTimeOut = false;
    }

    /**
     * Get next outputted line from all given players.
     * Raise a timeout if it takes too long.
     * @param players players to wait the outputted line
     * @return the next player outputted line or null if there is a timeout for each players.
     */
    public static Map<Player, String> getOutputLineFromAllPlayers(List<Player> players) {
        // Each player is read on its own executor so all waits run in parallel and the total wait
        // is about the longest timeout, not their sum.
        HashMap<Player, String> outputs = new HashMap<>();
        ScheduledExecutorService[] executors = new ScheduledExecutorService[players.size()];
        CompletableFuture<String>[] futurOutputsArray = new CompletableFuture[players.size()];
        Iterator<Player> it = players.iterator();
        for (int i = 0; i < players.size(); i++) {
            final Player player = it.next();
            Supplier<String> supplier = () -> {
                String output = null;
                try {
                    // Waits up to the player's timeout for a line permit; on timeout or
                    // interruption the result stays null.
                    boolean timeOut = !player.outputProducerConsumerSemaphore.tryAcquire(player.getTimeout(), TimeUnit.MILLISECONDS);
                    if(!timeOut) {
                        player.outputSemaphore.acquire();
                        output = player.lastStdOut.pollFirst();
                        player.outputSemaphore.release();
                        // Only lines actually received are recorded in this turn's stdout.
                        player.stdOutOfThisTurn.add(output);
                    }
                } catch (InterruptedException e) {}
                return output;
            };
            executors[i] = Executors.newSingleThreadScheduledExecutor();
            futurOutputsArray[i] = CompletableFuture.supplyAsync(supplier, executors[i]);
        }
        CompletableFuture<Void> futurOutputs = CompletableFuture.allOf(futurOutputsArray);
        try {
            futurOutputs.get();
        } catch (InterruptedException | ExecutionException e) {}
        it = players.iterator();
        for (int i = 0; i < players.size(); i++) {
            final Player player = it.next();
            // Even a timed-out read uses up the longer first timeout.
            player.updateTimeout();
            // allOf has completed, so getNow returns the supplier's result; null marks a timeout.
            String output = futurOutputsArray[i].getNow(null);
            executors[i].shutdownNow();
            outputs.put(player, output);
        }
        return outputs;
    }

    /**
     * Set additional informations to display on game replays.
     * @param gameInfos additional informations
     */
    public void sendGameInfos(String gameInfos) {
        this.lastGameInfos.add(gameInfos);
    }

    /**
     * Send the inputs to the player.
     * @param inputs inputs to send to the player.
     */
    public void setInputLineNl(Object... inputs) {
        String input = Arrays.stream(inputs).map(Object::toString).collect(Collectors.joining(" "));
        // Inputs are joined with single spaces, for example (3, "a", 7) becomes "3 a 7".
        setInputLineNlWithLog(true, input);
    }

    /**
     * Send the inputs to the player with or without log.
     * @param log true if inputs should be logged, false otherwise
     * @param input inputs to send to the player
     */
    private void setInputLineNlWithLog(boolean log, String input) {
        try {
            if (log)
                Log.logInputMsg(this, input);
            inputSemaphore.acquire();
            stdInOfThisTurn.add(input);
            inputSemaphore.release();
            inputProducerConsumerSemaphore.release();
        } catch (InterruptedException e) {}
    }

    /**
     * Send the inputs to all players.
     * @param players players to which the inputs will be sent.
     * @param inputs inputs sent to all players.
     */
    public static void setInputLineNlToAllPlayers(List<Player> players, Object... inputs) {
        String input = Arrays.stream(inputs).map(Object::toString).collect(Collectors.joining(" "));
        Log.logInputMsg(null, input);
        // Ended players are skipped; the line is logged once for all rather than per player.
        players.stream().filter(Player::isNotEnded).forEach(
                player -> player.setInputLineNlWithLog(false, input)
        );
    }

    /**
     * Signify to the player that he wins.
     * @param score score of the player
     */
    public void win(int score) {
        this.end(score, false);
    }

    /**
     * Signify to the player that he has lost.
     */
    public void loose() {
        this.end(0, true);
    }

    /**
     * Signify to the player that he is not going to play anymore
     * @param score score of the player
     * @param loose does the player loose or win
     */
    private void end(int score, boolean loose) {
        // The process is closed before ended is set, so the reader and writer loops stop at their
        // next check or on the closed stream.
        close();
        ended = true;
        this.score = score;
        this.loose = loose;
    }

    /**
     * Is the player still playing
     * @return false if the player has ended the game
     */
    public boolean isNotEnded() {
        return !ended;
    }

    /**
     * Does the player has lost
     * @return Does the player has lost
     */
    public boolean hasLost() {
        return loose;
    }

    /**
     * Get the score of the player
     * @return Score of the player
     */
    int getScore() {
        return score;
    }

    /**
     * Get the stdout of the last turn of the player
     * @return stdout of the last turn of the player
     */
    String getStdOutOfLastTurn() {
        // Logging here means each stdout line is logged once, when the referee collects the turn.
        for (String output: stdOutOfThisTurn) {
            Log.logOutputMsg(this, output);
        }
        String stdout = String.join("<br/>", stdOutOfThisTurn);
        stdOutOfThisTurn.clear();
        return stdout;
    }

    /**
     * Get the stderr of the last turn of the player
     * @return stderr of the last turn of the player
     */
    String getStdErrOfLastTurn() {
        try {
            errorSemaphore.acquire();
            String stderr;
            if (DEBUG_LIMIT != -1) {
                StringBuilder sb = new StringBuilder();
                int size = 0;
                while (true) {
                    String error = lastStdErr.pollFirst();
                    // Each kept line costs its length plus 5 for "<br/>". With a limit of 600,
                    // lines of 300 and 300 cost 305 and 305, so the second is dropped. The first
                    // line that does not fit, and all lines after it, are discarded.
                    if (error == null || size+error.length()+5 > DEBUG_LIMIT)
                        break;
                    size += error.length()+5;
                    sb.append(error);
                    sb.append("<br/>");
                }
                stderr = sb.toString();
            } else {
                stderr = String.join("<br/>", lastStdErr);
            }
            Log.logDebugMsg(this, stderr);
            // Clears what the limit left over, so stderr never carries into the next turn.
            lastStdErr.clear();
            errorSemaphore.release();
            return stderr;
        } catch (InterruptedException e) {
            // On interruption the permit is not held, and any queued stderr stays for the next
            // call.
            return null;
        }
    }

    /**
     * Get the game infos of the last turn of the player
     * @return game infos of the last turn of the player
     */
    String getGameInfosOfLastTurn() {
        String gameInfos = String.join("<br/>", lastGameInfos);
        Log.logGameMsg(this, gameInfos);
        lastGameInfos.clear();
        return gameInfos;
    }

    /**
     * Close the player after the end of the game
     */
    private void close() {
        if (pc == null)
            return;
        try {
            pc.getInputStream().close();
            pc.getOutputStream().close();
            pc.getErrorStream().close();
            pc.destroy();
            // Wakes the writer thread if it waits for an input that no longer comes.
            inputWriterThread.interrupt();
            // Gives the process 100 ms to exit after destroy; it is force-killed only when closing
            // a stream or waiting throws.
            pc.waitFor(100, TimeUnit.MILLISECONDS);
        } catch (IOException | InterruptedException e) {
            pc.destroyForcibly();
        }
    }

    /**
     * toString
     * @return filename of the player's script
     */
    @Override
    public String toString() {
        return script.getFilename();
    }
}
