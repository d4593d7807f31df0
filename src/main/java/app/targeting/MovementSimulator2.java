/*
 * Steps one robot toward a point, one tick at a time. setState seeds the position, aimAt turns the
 * target into a turn, a signed distance and a speed cap, and advance applies these within
 * turn-rate and acceleration limits. The static helpers cap the speed so the robot can still stop
 * over the remaining distance.
 */
package app.targeting;

/**
 * Small robot-motion model used to simulate driving toward a destination.
 *
 * <p>Each tick clamps acceleration, max velocity and turn rate the way Robocode does, and stops
 * the robot at the walls.</p>
 */
final class MovementSimulator2 {
    double posX;
    double posY;
    double heading;
    double velocity;
    double turn;
    double ahead;
    double maxVelocity;

    void setState(double x, double y, double h, double v) {
        posX = x;
        posY = y;
        heading = h;
        velocity = v;
    }

    void aimAt(double targetX, double targetY) {
        double dx = targetX - posX;
        double dy = targetY - posY;
        double dist = Math.sqrt(dx * dx + dy * dy);
        // Within half a pixel of the target it stops steering and asks for no further distance.
        if (dist < 0.5) {
            turn = 0.0;
            ahead = 0.0;
            maxVelocity = 8.0;
            return;
        }
        double angle = Geometry.normalizeAngle(Math.atan2(dx, dy) - heading);
        int dir = 1;
        // A target more than 90° off is reached by driving backwards, so the turn never exceeds
        // π/2.
        if (Math.abs(angle) > Math.PI / 2) {
            angle = Geometry.normalizeAngle(angle + Math.PI);
            dir = -1;
        }
        turn = angle;
        ahead = dist * dir;
        double absAngle = Math.abs(angle);
        // Sharp turns cut speed. For example, 60° gives 8·cos = 4, and the cap never falls below
        // 0.96.
        maxVelocity = absAngle < 0.6 ? 8.0 : 8.0 * Math.max(0.12, Math.cos(absAngle));
    }

    void advance(double targetX, double targetY) {
        aimAt(targetX, targetY);
        // The turn rate is 10° per tick when standing and 4° per tick at speed 8.
        double maxTurn = Math.toRadians(10.0 - 0.75 * Math.abs(velocity));
        heading = Geometry.normalizeAngle(heading + Geometry.clamp(-maxTurn, turn, maxTurn));
        velocity = clampVelocity(velocity, ahead, maxVelocity);
        posX += velocity * Math.sin(heading);
        posY += velocity * Math.cos(heading);
        // Leaving the 18 px wall margin puts the robot back on the edge with zero velocity.
        if (posX < 18 || posX > Geometry.fieldWidth - 18
                || posY < 18 || posY > Geometry.fieldHeight - 18) {
            posX = Geometry.clamp(18, posX, Geometry.fieldWidth - 18);
            posY = Geometry.clamp(18, posY, Geometry.fieldHeight - 18);
            velocity = 0.0;
        }
    }

    static double clampVelocity(double v, double a, double max) {
        // Backward motion is handled by mirroring the signs.
        if (a < 0) return -clampVelocity(-v, -a, max);
        double min = Math.min(stopDistance(a), max);
        // Moving forward, speed may drop by 2 or rise by 1, but never above what lets it stop
        // within the distance.
        if (v >= 0) return Math.max(v - 2, Math.min(min, v + 1));
        return Math.max(v - 1, Math.min(min, v + accelDistance(-v)));
    }

    static double stopDistance(double d) {
        // This is the speed from which braking by 2 per tick covers d. For d=6, steps is 2 and the
        // result is 4, since 4 then 2 adds up to 6.
        double steps = Math.max(1.0, Math.ceil((Math.sqrt(4 * d + 1) - 1) / 2));
        return (steps - 1) * 2 + (d - steps / 2 * (steps - 1) * 2) / steps;
    }

    /**
     * For reversing speed d: d=1 gives 1.5, and any d of 2 or more gives 2.
     */
    static double accelDistance(double d) {
        double half = d / 2;
        return Math.min(1, half) * 2 + Math.max(0, 1 - half);
    }
}
