package app.targeting;

import java.util.Comparator;

/**
 * Orders by ascending decay. Double.compare places NaN after every number.
 */
class ScoreComparator implements Comparator<BinStats> {
    final DrawTargeting tracker;

    ScoreComparator(DrawTargeting tracker) {
        this.tracker = tracker;
    }

    public int compareCandidates(BinStats first, BinStats second) {
        return Double.compare(first.decay, second.decay);
    }

    @Override
    public int compare(BinStats first, BinStats second) {
        return compareCandidates(first, second);
    }
}
