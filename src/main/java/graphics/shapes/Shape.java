package graphics.shapes;

import java.util.List;
import java.util.Map;

/**
 * Shape.java
 *
 * Graphical element of a game, drawn in svg and animated turn by turn
 *
 */
public abstract class Shape {
    /** Id given to the next shape */
    private static int nextId = 0;

    /** Unique id of the shape in its match */
    private final int id;

    /** Create a shape with the next id */
    protected Shape() {
        // One static counter for every shape, so ids stay unique only until the next resetIds.
        id = nextId++;
    }

    /** Restart the ids, for a new match */
    public static void resetIds() {
        // Called between matches so the first shape of a match is again id 0, as in token0.
        nextId = 0;
    }

    /**
     * Get the id of the shape
     * @return the id of the shape
     */
    public int getId() {
        return id;
    }

    /**
     * Get the name of the shape; with its id, it names the svg element that the animations change
     * @return the name of the shape
     */
    public abstract String getName();

    /**
     * Get the svg code of the shape
     * @return the svg code of the shape
     */
    public abstract String toSVG();

    /**
     * Get the animation of the shape: for each turn, the attributes set at each moment of the turn
     * @return the animation of the shape, or null if it does not move
     */
    public abstract List<Map<Double, Map<String, Object>>> toAnimation();
}
