/*
 * move first sets each enemy's crowding, which rateTarget reads. It then scores the kept
 * destination and 40 random candidates, and steers toward the cheapest. rateTarget reuses the
 * shared mover and the path arrays. It simulates up to 34 ticks of driving and adds wave danger,
 * enemy danger, a penalty for staying close and a bonus for a long path.
 */
package app.targeting;

import java.util.ArrayList;

/**
 * Picks the next destination for the robot.
 *
 * <p>Random candidate points around the robot are rated by simulating the path toward them and
 * adding up the danger of the enemy waves and of the enemies; the robot then drives toward the
 * cheapest one. The previous destination gets a small bonus so it is not dropped too easily.</p>
 */
final class WaveGunAimer {
    final MeleeTracker context;
    final MovementSimulator2 mover = new MovementSimulator2();
    final double[] pathX = new double[34];
    final double[] pathY = new double[34];
    double targetX;
    double targetY;
    boolean hasTarget;

    WaveGunAimer(MeleeTracker tracker) {
        this.context = tracker;
    }

    void move() {
        ArrayList enemyList = context.enemies.enemyList;
        // Crowding is the sum of inverse squared distances to the other enemies, with distances
        // floored at 40 px.
        for (EnemyProfile enemy : (ArrayList<EnemyProfile>) enemyList) {
            double sum = 0.0;
            for (EnemyProfile other : (ArrayList<EnemyProfile>) enemyList)
                if (other != enemy)
                    sum += 1.0 / Math.max(1600.0, Geometry.distanceSquared(
                            enemy.lastX, enemy.lastY, other.lastX, other.lastY));
            enemy.crowding = sum;
        }
        double bestScore = Double.POSITIVE_INFINITY;
        double bestX = context.myX;
        double bestY = context.myY;
        if (hasTarget) {
            // The kept destination's score is scaled by 0.93, so a new candidate must be more than
            // 7% cheaper to replace it.
            bestScore = rateTarget(targetX, targetY) * 0.93;
            bestX = targetX;
            bestY = targetY;
        }
        double maxRange = enemyList.size() > 1 ? 230.0 : 300.0;
        double startAngle = Math.random() * 2.0 * Math.PI;
        // There are 40 directions, 9° apart, starting at a random angle, each at a random range
        // from 50 px.
        for (int i = 0; i < 40; i++) {
            double angle = startAngle + i * 2 * Math.PI / 40.0;
            double range = 50.0 + Math.random() * (maxRange - 50.0);
            double candX = Geometry.clamp(28.0,
                    context.myX + Math.sin(angle) * range, Geometry.fieldWidth - 28.0);
            double candY = Geometry.clamp(28.0,
                    context.myY + Math.cos(angle) * range, Geometry.fieldHeight - 28.0);
            double score = rateTarget(candX, candY);
            if (score < bestScore) {
                bestScore = score;
                bestX = candX;
                bestY = candY;
            }
        }
        targetX = bestX;
        targetY = bestY;
        hasTarget = true;
        // rateTarget left the mover at the last candidate's path end, so it is reseeded from our
        // real state.
        mover.setState(context.myX, context.myY, context.myHeading, context.myVelocity);
        mover.aimAt(targetX, targetY);
        context.robot.setMaxVelocity(mover.maxVelocity);
        context.robot.setTurnRightRadians(mover.turn);
        context.robot.setAhead(mover.ahead);
    }

    double rateTarget(double candidateX, double candidateY) {
        mover.setState(context.myX, context.myY, context.myHeading, context.myVelocity);
        int steps = 0;
        // The path ends early once the robot has nearly stopped within 2 px of the candidate.
        while (steps < 34) {
            mover.advance(candidateX, candidateY);
            pathX[steps] = mover.posX;
            pathY[steps] = mover.posY;
            steps++;
            if (Math.abs(mover.velocity) < 0.01
                    && Geometry.distanceSquared(mover.posX, mover.posY, candidateX, candidateY) < 4.0)
                break;
        }
        // steps is at least 1 here, so the index is valid.
        double endX = pathX[steps - 1];
        double endY = pathY[steps - 1];
        double danger = 0.0;
        for (WaveHistory wave : (ArrayList<WaveHistory>) context.waves.waves) {
            double waveDanger = 0.0;
            // The clearance widens the wave front by its timing slack plus 22 px.
            double clearance = (wave.timeSlack + 0.5) * wave.bulletSpeed + 22.0;
            boolean blocked = false;
            for (int k = 0; k < steps; k++) {
                double travel = Geometry.distance(wave.originX, wave.originY, pathX[k], pathY[k]);
                double reached = wave.projectAt(context.lastTickTime + 1 + k);
                // At this tick the wave is still short of the path point.
                if (reached + clearance < travel) continue;
                // Once the wave has fully passed, later points are skipped and the danger found so
                // far stands.
                if (reached - wave.bulletSpeed - clearance > travel) {
                    blocked = true;
                    break;
                }
                blocked = true;
                waveDanger = Math.max(waveDanger,
                        context.waves.dangerAt(wave, pathX[k], pathY[k]));
            }
            // A wave that never reaches the simulated path is rated at the path's end point.
            if (!blocked) waveDanger = context.waves.dangerAt(wave, endX, endY);
            danger += waveDanger;
        }
        boolean othersOne = context.robot.getOthers() == 1;
        // An end point within 20 px of us has no bearing and uses a fixed factor of 1.6.
        double endAngle = Geometry.distanceSquared(context.myX, context.myY, endX, endY) < 400.0
                ? Double.NaN
                : Geometry.angleTo(context.myX, context.myY, endX, endY);
        for (EnemyProfile enemy : (ArrayList<EnemyProfile>) context.enemies.enemyList) {
            double max = Math.max(40.0,
                    Geometry.distance(endX, endY, enemy.lastX, enemy.lastY));
            double weight = (1.0 + enemy.directHits) / (max * max);
            // share is this enemy's pull toward the end point against the pull of its neighbours.
            double share = weight / (weight + enemy.crowding);
            // The energy factor is 0.1 at zero energy, and otherwise runs from 0.4 up to 1.0 at 60
            // energy. Moving straight toward or away from an enemy costs up to 1.6 times as much
            // as moving sideways.
            danger += (enemy.lastEnergy <= 0.0 ? 0.1
                    : 0.4 + 0.6 * Math.min(1.0, enemy.lastEnergy / 60.0))
                        * (share * (Double.isNaN(endAngle) ? 1.6
                        : 1.0 + 0.6 * Math.abs(Math.cos(endAngle
                        - Geometry.angleTo(endX, endY, enemy.lastX, enemy.lastY)))) * (6.0 + 3000.0 / max)
                        + 22000.0 / (max * max));
            // One on one, against an enemy that is out-damaging us, each pixel past 300 px costs
            // 0.025. For example, 400 px adds 2.5.
            if (othersOne && enemy.damageDealt > 1.5 * enemy.damageTaken + 40.0)
                danger += 0.025 * Math.max(0.0, max - 300.0);
            // Every third path point, starting at index 2, adds up to 6 when it is within 70 px of
            // the enemy.
            for (int k = 2; k < steps; k += 3) {
                double gap = Geometry.distance(pathX[k], pathY[k], enemy.lastX, enemy.lastY);
                if (gap < 70.0) danger += 6.0 * (1.0 - gap / 70.0);
            }
        }
        // Ending near our current spot costs 1 at zero distance and about 0.37 at 40 px.
        double total = danger + 1.0 * Math.exp(-Geometry.distance(context.myX, context.myY, endX, endY) / 40.0);
        double pathLength = Geometry.distance(context.myX, context.myY, pathX[0], pathY[0]);
        for (int k = 1; k < steps; k++)
            pathLength += Geometry.distance(pathX[k - 1], pathY[k - 1], pathX[k], pathY[k]);
        // A full-speed path of 34 × 8 = 272 px gets no bonus. Shorter paths pay up to 8 more.
        return total + 8.0 * (1.0 - pathLength / 272.0);
    }
}
