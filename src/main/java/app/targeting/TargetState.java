package app.targeting;

final class TargetState {
    double posX, posY, speed;
    double power;
    long time;
    final double[] aimAngles = new double[4];
    boolean clean;
    boolean handled;
    /**
     * Starts at -1, before any index has been assigned.
     */
    int firedTactic = -1;
    boolean firedMoving;
}
