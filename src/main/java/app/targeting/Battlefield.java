/*
 * Static helpers for bullet physics and field geometry, with no state beyond the field size.
 * Angles follow atan2(dx, dy), so 0 points along +y and positive angles turn toward +x, which
 * matches the sin-for-x, cos-for-y offsets used in escapeFraction and wallSmoothAngle.
 */
package app.targeting;

final class Battlefield {
    static double FIELD_WIDTH = 800.0;
    static double FIELD_HEIGHT = 600.0;

    static double bulletSpeed(double power) {
        return 20.0 - 3.0 * power;
    }

    static double bulletDamage(double power) {
        // Power 3 gives 12 + 4 = 16. At power 1 or below the bonus term is 0, so power 1 gives 4.
        return 4.0 * power + Math.max(0.0, 2.0 * (power - 1.0));
    }

    static double maxEscapeAngle(double speed) {
        return Math.asin(8.0 / speed);
    }

    static double clamp(double lo, double value, double hi) {
        return Math.max(lo, Math.min(value, hi));
    }

    static double angleTo(double x1, double y1, double x2, double y2) {
        return Math.atan2(x2 - x1, y2 - y1);
    }

    static double distance(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }

    static boolean inField(double x, double y, double margin) {
        return x >= margin && y >= margin && x <= FIELD_WIDTH - margin && y <= FIELD_HEIGHT - margin;
    }

    static double escapeFraction(double x, double y, double heading, double dist, int dir, double maxAngle) {
        // Walks the arc in sixteenths of maxAngle and returns the share passed before the first
        // point within 18 of a wall. If step 5 is the first outside, the result is 4/16 = 0.25.
        for (int step = 1; step <= 16; step++) {
            double angle = heading + dir * maxAngle * step / 16.0;
            if (!inField(x + Math.sin(angle) * dist, y + Math.cos(angle) * dist, 18.0)) {
                return (step - 1) / 16.0;
            }
        }
        return 1.0;
    }

    static double wallSmoothAngle(double x, double y, double targetX, double targetY, int dir, double startTurn,
                                  int steps, double limit) {
        double dist = distance(x, y, targetX, targetY);
        double baseAngle = angleTo(x, y, targetX, targetY);
        double angle = baseAngle;
        double turn = clamp(-8.0, startTurn, 8.0);
        for (int s = 0; s < steps; s++) {
            // Negative turns ease toward 0 by 2 per step, then the turn grows by 1 up to 8, so -8
            // runs -6, -4, -2, 0, 1, 2 and on.
            turn = turn < 0.0 ? Math.min(0.0, turn + 2.0) : Math.min(8.0, turn + 1.0);
            double candidate = angle + dir * turn / dist;
            if (!inField(x + Math.sin(candidate) * dist, y + Math.cos(candidate) * dist, 18.0)) {
                break;
            }
            angle = candidate;
        }
        // The swept angle in the given direction, as a fraction of limit kept within 0..1.
        return clamp(0.0, (angle - baseAngle) * dir / limit, 1.0);
    }
}
