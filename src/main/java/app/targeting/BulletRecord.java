/*
 * Record of one fired bullet: fire time, start point, dx/dy, and hitTime defaulting to
 * Long.MAX_VALUE.
 */
package app.targeting;

import robocode.Bullet;

final class BulletRecord {
        Bullet bullet;
        long fireTime;
        double startX;
        double startY;
        double dx;
        double dy;
        long hitTime = Long.MAX_VALUE;
}
