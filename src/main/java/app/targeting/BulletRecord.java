package app.targeting;

import robocode.Bullet;

final class BulletRecord {
        Bullet bullet;
        long fireTime;
        double firePower;
        double fireX;
        double fireY;
        double heading;
        /**
         * Starts at Long.MAX_VALUE, so any real tick compares earlier.
         */
        long hitTime = Long.MAX_VALUE;
}
