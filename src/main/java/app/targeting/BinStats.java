package app.targeting;

/**
 * Plain field holder; distanceFactor starts at 1.0.
 */
final class BinStats {
    MoveState state;
    int stopTick;
    int direction;
    int steps;
    double danger;
    double distanceFactor = 1.0;
    double[] firstRange;
    double[] secondRange;
}
