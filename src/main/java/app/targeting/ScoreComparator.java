/*
 * Sorts BinStats by their danger field. compare delegates to compareCandidates, so both give the
 * same order.
 */
package app.targeting;

import java.util.Comparator;

/**
 * Orders by ascending danger. Double.compare places NaN after every number.
 */
class ScoreComparator implements Comparator<BinStats> {
    final GunTargeter tracker;

    ScoreComparator(GunTargeter tracker) {
        this.tracker = tracker;
    }

    public int compareCandidates(BinStats first, BinStats second) {
        return Double.compare(first.danger, second.danger);
    }

    @Override
    public int compare(BinStats first, BinStats second) {
        return compareCandidates(first, second);
    }
}
