package app.targeting;

final class EnemyModel {
    int index;
    double lastEnergy;
    double lastX;
    double lastY;
    int lastVelocity;
    int lastTicks;
    boolean needsDirectionStats;
    double accel;
    double turn;
    double scale;
    double maxDist;
    double energy;
    double hitRate;
    double peak;
    double tempo;
    long startTime;
    int shotCount;
    boolean flag;
    int binCount;
    int[] bins;
    double maxBin;
    double minBin;
    double[][] grid;
    double wallMargin;
    double[] weightsA;
    double[] logA;
    double[] logB;
    double[] weightsB;
    boolean enabled;
    double scaleFactor;

    EnemyModel() {
        // The post-increment gives each new model the next index from the shared counter.
        index = GunTargeter.rollCount++;
        lastEnergy = -1;
        maxBin = 9.0;
        minBin = -9.0;
        // The two tables have 121 entries each.
        logA = new double[121];
        logB = new double[121];
        scaleFactor = 1.0;
        needsDirectionStats = true;
    }

    double distanceAt(long time) {
        // Grows linearly with elapsed ticks, and is negative before startTime.
        return (time - startTime) * scale;
    }
}
