package fights.championship.Database;

/**
 * Ligues du championnat, de la plus basse à la plus haute : une promotion passe à la suivante
 */
public enum Ligue {
    /**
     * Order matters, since a promotion moves to the next constant; the names are stored as text,
     * so renaming one breaks stored rows.
     */
    BOIS1,
    BOIS2,
    BOIS3,
    BRONZE
}
