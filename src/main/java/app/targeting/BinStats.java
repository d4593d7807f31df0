package app.targeting;

/**
 * Plain field holder; weight starts at 1.0.
 */
final class BinStats {
    StateSnapshot histogram;
    int hits;
    int misses;
    int total;
    double decay;
    double weight = 1.0;
    double[] scores;
    double[] counts;
}
