package app.ui;

/**
 * A candidate that is ranked by its score.
 *
 * <p>Implements {@link Comparable} to allow sorting by score,
 * with higher values ranking first.
 */
final class Candidate implements Comparable {
    /** Indices describing this candidate */
    int[] indices;

    /** Score used for ranking */
    double score;

    double cost;

    /**
     * Constructs a candidate.
     *
     * @param indices indices describing this candidate
     * @param score score used for ranking
     * @param cost additional value carried with the candidate
     */
    public Candidate(int[] indices, double score, double cost) {
        this.indices = indices;
        this.score = score;
        this.cost = cost;
    }

    /**
     * Compares this candidate with another by score.
     *
     * @param o the other candidate to compare
     * @return negative if this > other (this should rank higher), zero if equal, positive if lower
     */
    @Override
    public final int compareTo(Object o) {
        Candidate other = (Candidate) o;
        if (score > other.score) return -1;
        else if (score == other.score) return 0;
        else return 1;
    }
}
