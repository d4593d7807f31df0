/*
 * Plain holder for one wave's origin, speed, timing, aim angles and hit result.
 */
package app.targeting;

final class WaveStats {
    double originX;
    double originY;
    double speed;
    double maxEscape;
    double bearing;
    long time;
    int lateralDirection;
    boolean fired;
    double[] factors;
    double[] fireAngles;
    int firedSlot;
    double angle;
    boolean hit;
}
