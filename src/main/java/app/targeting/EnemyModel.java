/*
 * Holds the state for one modelled shot: its origin, speed, start time, bins and danger arrays.
 * The constructor numbers each instance from a shared counter, and distanceAt works out the
 * distance travelled from the start time and speed.
 */
package app.targeting;

final class EnemyModel {
    int index;
    double bestDanger;
    double meanDanger;
    double lastY;
    int lastVelocity;
    int lastTicks;
    boolean needsDirectionStats;
    double originX;
    double originY;
    double speed;
    double power;
    double maxEscape;
    double baseAngle;
    double lateralSpeed;
    double distance;
    long startTime;
    int direction;
    boolean reached;
    int binCount;
    int[] bins;
    double rangeLow;
    double rangeHigh;
    double[][] grid;
    double kernelWidth;
    double[] features;
    double[] danger;
    double[] shadows;
    double[] patternProfile;
    boolean imaginary;
    double scaleFactor;

    EnemyModel() {
        // Each new instance takes the current shared count and then increments it, so indices rise
        // in creation order.
        index = GunTargeter.rollCount++;
        bestDanger = -1;
        rangeLow = 9.0;
        // The range starts with its low end above its high end.
        rangeHigh = -9.0;
        danger = new double[121];
        shadows = new double[121];
        scaleFactor = 1.0;
        needsDirectionStats = true;
    }

    double distanceAt(long time) {
        // For startTime 100, speed 11 and time 105 this gives 55. Times before startTime give
        // negative values.
        return (time - startTime) * speed;
    }
}
