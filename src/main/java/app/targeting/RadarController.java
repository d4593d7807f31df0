package app.targeting;

/**
 * Locks the radar on the target while every enemy is known and has been seen recently;
 * otherwise spins it, turning toward the side of the least recently seen enemy when that one is
 * fresh.
 */
final class RadarController {
    final MeleeTracker context;
    int turnDirection = 1;

    RadarController(MeleeTracker tracker) {
        this.context = tracker;
    }

    void aimRadar(EnemyProfile target) {
        double radarHeading = context.robot.getRadarHeadingRadians();
        EnemyProfile stalest = context.enemies.getStalest();
        // Every enemy counts as known once the list holds at least getOthers() entries.
        boolean allSeen = context.enemies.enemyList.size() >= context.robot.getOthers();
        // Locks only while the target was seen within 3 ticks and, in melee, the least recently seen
        // enemy within 14.
        if (target != null && allSeen && context.lastTickTime - target.lastTime <= 3
                && (context.enemies.enemyList.size() == 1
                || context.lastTickTime - stalest.lastTime < 14)) {
            double diff = Geometry.normalizeAngle(
                    Geometry.angleTo(context.myX, context.myY, target.lastX, target.lastY)
                            - radarHeading);
            context.robot.setTurnRadarRightRadians(
                    diff + (diff < 0.0 ? -0.4 : 0.4));
            return;
        }
        // Spins toward the least recently seen enemy when it was seen under 12 ticks ago.
        // Otherwise the previous direction is kept.
        if (allSeen && stalest != null && context.lastTickTime - stalest.lastTime < 12)
            turnDirection = Geometry.normalizeAngle(
                    Geometry.angleTo(context.myX, context.myY, stalest.lastX, stalest.lastY)
                            - radarHeading) < 0.0 ? -1 : 1;
        // An infinite turn keeps the radar spinning until the next call.
        context.robot.setTurnRadarRightRadians(turnDirection * Double.POSITIVE_INFINITY);
    }
}
