import java.util.Scanner;

/** Java player of the example game: steps by 3 */
public class Main {
    public static void main(String[] args) {
        Scanner in = new Scanner(System.in);
        // The first line is this player's id, which it does not need.
        in.nextLine();
        while (in.hasNextLine()) {
            // Each turn's positions line is read before answering, so answers stay matched to
            // turns.
            in.nextLine();
            System.out.println(3);
        }
    }
}
