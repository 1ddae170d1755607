package example;

import graphics.shapes.Shape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Token.java
 *
 * Example game: a player's token, a circle moving along its lane
 *
 */
public class Token extends Shape {
    /** Position at each turn, starting before the first one */
    private List<Integer> positions = new ArrayList<>(Collections.singletonList(0));
    /** Lane of the token */
    private int lane;
    /** Colour of the token */
    private String colour;

    /**
     * Create a token at position 0
     * @param lane lane of the token
     * @param colour colour of the token
     */
    public Token(int lane, String colour) {
        this.lane = lane;
        this.colour = colour;
    }

    /**
     * Move the token at the end of a turn
     * @param position position reached
     */
    public void moveTo(int position) {
        // One entry per turn after the start entry, so entry n is the position after turn n.
        positions.add(position);
    }

    @Override
    public String getName() {
        return "token";
    }

    @Override
    public String toSVG() {
        // The svg shows the start position; its id, such as token1, is the name and id that the
        // animations refer to.
        return String.format("<circle id=\"%s%d\" cx=\"%d\" cy=\"%d\" r=\"%d\" fill=\"%s\"/>",
                getName(), getId(), x(0), lane * RaceReferee.CELL + RaceReferee.CELL / 2, RaceReferee.CELL / 3, colour);
    }

    @Override
    public List<Map<Double, Map<String, Object>>> toAnimation() {
        List<Map<Double, Map<String, Object>>> animation = new ArrayList<>();
        // Starts at 1 because entry 0 is the start already drawn by toSVG; each turn sets cx at
        // moment 1.0.
        for (int turn = 1; turn < positions.size(); turn++)
            animation.add(Collections.singletonMap(1.0, Collections.singletonMap("cx", x(turn))));
        return animation;
    }

    /**
     * Get the x of the token after a turn
     * @param turn turn, 0 for the start
     * @return x of the token
     */
    private int x(int turn) {
        // Centre of the cell: position 2 gives 2 * 20 + 10 = 50.
        return positions.get(turn) * RaceReferee.CELL + RaceReferee.CELL / 2;
    }
}
