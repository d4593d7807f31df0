package app.targeting;

/**
 * Plain field holder with no logic of its own.
 */
final class WaveStats {
    double energy;
    double velocity;
    double heading;
    double lateralVelocity;
    double advanceVelocity;
    long time;
    int hitCount;
    boolean fired;
    double[] factors;
    double[] weights;
    int direction;
    double angle;
    boolean hit;
}
