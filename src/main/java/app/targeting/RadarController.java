package app.targeting;

/**
 * Locks the radar on the target while every enemy is known and has been seen recently;
 * otherwise spins it, turning toward the side of the nearest enemy when that one is fresh.
 */
final class RadarController {
    final MeleeTracker context;
    int turnDirection = 1;

    RadarController(MeleeTracker tracker) {
        this.context = tracker;
    }

    void aimRadar(EnemyProfile target) {
        double radarHeading = context.robot.getRadarHeadingRadians();
        EnemyProfile nearest = context.enemies.getNearest();
        // Every enemy counts as known once the list holds at least getOthers() entries.
        boolean allSeen = context.enemies.enemyList.size() >= context.robot.getOthers();
        // Locks only while the target was seen within 3 ticks and, in melee, the nearest enemy
        // within 14.
        if (target != null && allSeen && context.lastTickTime - target.lastTime <= 3
                && (context.enemies.enemyList.size() == 1
                || context.lastTickTime - nearest.lastTime < 14)) {
            double diff = Geometry.normalizeAngle(
                    Geometry.angleTo(context.myX, context.myY, target.lastX, target.lastY)
                            - radarHeading);
            context.robot.setTurnRadarRightRadians(
                    diff + (diff < 0.0 ? -0.4 : 0.4));
            return;
        }
        // Spins toward the nearest enemy when it was seen under 12 ticks ago. Otherwise the
        // previous direction is kept.
        if (allSeen && nearest != null && context.lastTickTime - nearest.lastTime < 12)
            turnDirection = Geometry.normalizeAngle(
                    Geometry.angleTo(context.myX, context.myY, nearest.lastX, nearest.lastY)
                            - radarHeading) < 0.0 ? -1 : 1;
        // An infinite turn keeps the radar spinning until the next call.
        context.robot.setTurnRadarRightRadians(turnDirection * Double.POSITIVE_INFINITY);
    }
}
