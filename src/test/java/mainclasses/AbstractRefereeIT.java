/*
 * Runs the example race referee twice on a generated Python script, then checks that a turn's
 * stderr is cut at the player debug limit and that SVG shape ids start again from token0.
 */
package mainclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import example.RaceReferee;
import utils.Couple;

/**
 * Matches of the example game played straight through its referee, as the championship does
 */
class AbstractRefereeIT {

    @Test
    void keepsTheStderrOfATurnWithinTheLimitAndRestartsShapeIds() throws IOException {
        // Stderr lines of 300, 290 and 1 characters: with their "<br/>", the first two fill the 600.
        File file = File.createTempFile("verbose", ".py");
        file.deleteOnExit();
        // The script reads two input lines, writes its three stderr lines, then answers 2 to every
        // later turn.
        Files.write(file.toPath(), Arrays.asList("import sys, time", "input()", "input()",
                "print('a' * 300, file=sys.stderr)", "print('b' * 290, file=sys.stderr)",
                "print('c', file=sys.stderr, flush=True)",
                "time.sleep(0.2)", "print(2, flush=True)", "while True:", "    input()", "    print(2, flush=True)"));
        List<Couple<String, Script>> scripts = Collections.singletonList(
                new Couple<>("verbose", new Script(file.getPath(), Language.Python3)));
        RaceReferee referee = new RaceReferee();
        // This static limit stays set for any later test in the same JVM.
        Player.DEBUG_LIMIT = 600;
        referee.play(scripts);
        // Everything asserted below is read after this second match.
        referee.play(scripts);

        JSONObject results = referee.getJSON();
        // 300+5+290+5 = 600, so the 'c' line would pass the limit and is dropped.
        assertEquals(new String(new char[300]).replace('\0', 'a') + "<br/>" + new String(new char[290]).replace('\0', 'b') + "<br/>",
                results.getJSONArray("stderr").getJSONArray(0).getString(0));
        assertEquals(Collections.singletonList(20), referee.getScores());
        assertTrue(results.getString("svg").startsWith("<circle id=\"token0\""));
    }
}
