package utils;

/**
 * Couple.java
 *
 * Pair of two values
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Couple<A, B> {
    /** First value */
    public A first;
    /** Second value */
    public B second;

    /**
     * Create a couple
     * @param first first value
     * @param second second value
     */
    public Couple(A first, B second) {
        // Fields are public and mutable; with no equals or hashCode, two couples of equal values
        // are different map keys.
        this.first = first;
        this.second = second;
    }
}
