package app.targeting;

final class TargetState {
    double posX, posY, heading;
    double speed;
    long time;
    final double[] weights = new double[4];
    boolean active;
    boolean dirty;
    /**
     * Starts at -1, before any index has been assigned.
     */
    int lastIndex = -1;
    boolean paused;
}
