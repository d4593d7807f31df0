/*
 * Plain mutable field holder with no methods; lastIndex starts at -1, aimAngles holds four values.
 */
package app.targeting;

final class TargetState {
    double posX, posY, speed;
    double power;
    long time;
    final double[] aimAngles = new double[4];
    boolean active;
    boolean dirty;
    int lastIndex = -1;
    boolean paused;
}
