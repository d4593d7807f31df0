/*
 * Aims and fires at one enemy per tick, all driven by aimAndFire. A shot is released only on the
 * tick after a precise aim, so the power and angle fired are the ones chosen on the previous tick.
 * Precise aiming asks the target's profile for stored ticks like the current one and replays what
 * followed each into a hit angle. It adds weaker angles from other nearby enemies and picks the
 * target angle where most candidates overlap, falling back to WaveGun.predictAim when the target
 * yields fewer than three. The candidate and neighbor arrays are reused on every call.
 */
package app.targeting;

import java.util.ArrayList;

import robocode.AdvancedRobot;

final class GunController {
    static int fireCount;
    static int hitCount;

    final MeleeTracker battle;
    EnemyProfile target;
    double lastAim;
    double firePower;

    long lastAimTime = -9L;

    private final int[] bestIndices = new int[48];
    private final double[] bestDistances = new double[48];
    private final float[] queryFeatures = new float[11];

    /**
     * Each addCandidates call adds at most 48 angles, and chooseAimAngle adds another enemy only
     * while 48 slots remain, so 192 slots hold the target plus three others.
     */
    private final double[] candidateAngles = new double[192];
    private final double[] candidateWeights = new double[192];
    private final double[] candidateScores = new double[192];
    private int candidateCount;

    GunController(MeleeTracker tracker) {
        battle = tracker;
    }

    void aimAndFire() {
        AdvancedRobot robot = battle.robot;
        target = pickTarget();
        if (target == null) {
            return;
        }
        double gunHeat = robot.getGunHeat();
        // Fire only when the gun was aimed on the previous tick and has finished turning
        if (gunHeat == 0.0 && lastAimTime == battle.lastTickTime - 1L
                && Math.abs(robot.getGunTurnRemainingRadians()) < 0.001
                && battle.myEnergy > firePower + 0.05) {
            robot.setFire(firePower);
            fireCount++;
            MeleeTracker.phaseStats[battle.phase()][3] += 1.0;
            MeleeTracker.powerSum += firePower;
            target.totalShots++;
            target.totalHitDistance += Geometry.distance(battle.myX, battle.myY, target.lastX, target.lastY);
            if (robot.getOthers() <= 3) {
                target.directShots += 1.0;
                target.directDamage += firePower;
            }
        }
        // Heat 0.3 with cooling 0.1 gives 3 ticks, so precise aiming starts three ticks before the
        // gun can fire, and only while the scan is at most 3 ticks old. Otherwise the gun just
        // tracks the projected position.
        int ticksToCool = (int) Math.ceil(gunHeat / robot.getGunCoolingRate());
        long elapsed = battle.lastTickTime - target.lastTime;
        double projX = target.projectX(elapsed);
        double projY = target.projectY(elapsed);
        if (ticksToCool <= 3 && elapsed <= 3L) {
            firePower = choosePower(target, Geometry.distance(battle.myX, battle.myY, projX, projY));
            lastAim = chooseAimAngle(target, firePower);
            lastAimTime = battle.lastTickTime;
            robot.setTurnGunRightRadians(Geometry.normalizeAngle(lastAim - robot.getGunHeadingRadians()));
        } else {
            robot.setTurnGunRightRadians(Geometry.normalizeAngle(
                    Geometry.angleTo(battle.myX, battle.myY, projX, projY) - robot.getGunHeadingRadians()));
        }
    }

    EnemyProfile pickTarget() {
        EnemyProfile best = null;
        double bestScore = 0.0;
        for (EnemyProfile candidate : (ArrayList<EnemyProfile>) battle.enemies.enemyList) {
            long elapsed = battle.lastTickTime - candidate.lastTime;
            // Enemies unscanned for more than 14 ticks are skipped, and null is returned when none
            // remain.
            if (elapsed > 14L) {
                continue;
            }
            double score = candidate.hitChance(Geometry.distance(battle.myX, battle.myY,
                    candidate.projectX(elapsed), candidate.projectY(elapsed)));
            // Low-energy enemies score 30% more and the current target 20% more, so switching
            // needs a clearly better score.
            if (candidate.lastEnergy < 16.0) {
                score *= 1.3;
            }
            if (candidate == target) {
                score *= 1.2;
            }
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    double choosePower(EnemyProfile profile, double distance) {
        int others = battle.robot.getOthers();
        if (others > 1) {
            // In melee, power falls from 3 at distance 400 to 1.5 at about 805. For example, 670
            // gives 2.
            double power = Geometry.clamp(1.5, 3.0 - (distance - 400.0) / 270.0, 3.0);
            if (others <= 3) {
                double directRate = profile.getDirectHitRate() * Geometry.clamp(0.6, 450.0 / distance, 2.2);
                // With three or fewer enemies left, power follows the distance-scaled direct hit
                // rate. The 0.15 prior at distance 450 gives 9 * (0.15 - 0.07) = 0.72, and inside
                // 150 power is always 3.
                power = distance < 150.0 ? 3.0 : Geometry.clamp(0.15, 9.0 * (directRate - 0.07), 3.0);
            }
            // The enemy-energy cap is the power whose damage by 4p + 2(p - 1) just equals that
            // energy: 10 gives (10 + 2) / 6 = 2, plus 0.01, and 4 or less gives energy / 4. Power
            // also stays within an eighth of own energy.
            return Geometry.clamp(0.1,
                    Math.min(Math.min(power, battle.myEnergy / 8.0),
                            (profile.lastEnergy <= 4.0 ? profile.lastEnergy / 4.0 : (profile.lastEnergy + 2.0) / 6.0)
                                    + 0.01),
                    3.0);
        }
        // Duel power is left to Aim.bestPower, given smoothed hit rates and mean power per shot.
        // Their priors start at 1.2 for direct and 1.5 for lateral.
        double directRate = profile.getDirectHitRate();
        double directRatio = (profile.directDamage + 12.0) / (profile.directShots + 10.0);
        double lateralRate = profile.getLateralHitRate();
        double lateralRatio = (profile.lateralDamage + 7.5) / (profile.lateralShots + 5.0);
        return Aim.bestPower(battle.myEnergy, profile.lastEnergy, directRate, directRatio, lateralRate, lateralRatio);
    }

    double chooseAimAngle(EnemyProfile profile, double power) {
        double bulletSpeed = Geometry.bulletSpeed(power);
        // The aim serves a shot on the next tick, so own position is advanced one tick along
        // heading and velocity.
        double myX = Geometry.clamp(18.0, battle.myX + Math.sin(battle.myHeading) * battle.myVelocity,
                Geometry.fieldWidth - 18.0);
        double myY = Geometry.clamp(18.0, battle.myY + Math.cos(battle.myHeading) * battle.myVelocity,
                Geometry.fieldHeight - 18.0);
        candidateCount = 0;
        addCandidates(profile, 1.0, myX, myY, bulletSpeed);
        int baseCount = candidateCount;
        double nearestDist = Geometry.distance(myX, myY, profile.lastX, profile.lastY);
        for (EnemyProfile other : (ArrayList<EnemyProfile>) battle.enemies.enemyList) {
            // Other enemies count only if seen within 8 ticks and nearer than 1.6 times the
            // target's distance, and only while 48 slots remain.
            if (other != profile && battle.lastTickTime - other.lastTime <= 8L
                    && Geometry.distance(myX, myY, other.lastX, other.lastY) < nearestDist * 1.6
                    && candidateCount + 48 <= candidateAngles.length) {
                addCandidates(other, 0.6, myX, myY, bulletSpeed);
            }
        }
        if (baseCount < 3) {
            long elapsed = battle.lastTickTime - profile.lastTime;
            return WaveGun.predictAim(myX, myY, bulletSpeed, profile.projectX(elapsed), profile.projectY(elapsed),
                    profile.lastHeading, profile.lastVelocity, profile.turnRate);
        }
        // Pick the target's candidate angle with the highest kernel density over all candidates
        int bestIndex = 0;
        double bestScore = -1.0;
        for (int c = 0; c < baseCount; c++) {
            double score = 0.0;
            for (int k = 0; k < candidateCount; k++) {
                // Each candidate's width is 18 over its distance. An offset of u widths adds
                // weight * (1 - u² / 4)², so u = 1 adds 0.5625 times the weight and u of 2 or more
                // adds nothing. Only target candidates can win, but other enemies' candidates
                // raise the score of angles near them.
                double offset = Geometry.normalizeAngle(candidateAngles[c] - candidateAngles[k]) / candidateWeights[k];
                if (offset < 2.0 && offset > -2.0) {
                    double kernel = 1.0 - offset * offset / 4.0;
                    score += candidateScores[k] * kernel * kernel;
                }
            }
            if (score > bestScore) {
                bestScore = score;
                bestIndex = c;
            }
        }
        return candidateAngles[bestIndex];
    }

    private void addCandidates(EnemyProfile profile, double weight, double x, double y, double bulletSpeed) {
        long elapsed = battle.lastTickTime - profile.lastTime;
        double predX = profile.projectX(elapsed);
        double predY = profile.projectY(elapsed);
        double dist = Geometry.distance(x, y, predX, predY);
        // Drops the newest samples that could not yet have a full bullet flight after them. 500
        // samples at distance 330 with speed 11 leave 500 - 30 - 2 = 468.
        int available = profile.sampleCount - (int) (dist / bulletSpeed) - 2;
        if (available < 20) {
            return;
        }
        // The query uses the projected enemy, with this robot's current position as reference. The
        // call also sets the lastHitAngle and lastMatchIndex read next.
        profile.fillFeatures(queryFeatures, 0, predX, predY, profile.lastHeading, profile.lastVelocity, battle.myX,
                battle.myY, battle);
        double hitAngle = profile.lastHitAngle;
        int matchIndex = profile.lastMatchIndex;
        for (int f = 0; f < 11; f++) {
            queryFeatures[f] = (float) (queryFeatures[f] * EnemyProfile.featureWeights[f]);
        }
        // 468 available samples give 39 neighbors, and the count stays within 6..48.
        int neighbors = (int) Geometry.clamp(6.0, available / 12, 48.0);
        int found = profile.findNearest(queryFeatures, neighbors, available, bestIndices, bestDistances);
        for (int n = 0; n < found; n++) {
            // Replays with a one-tick delay from the projected enemy, measuring bullet reach from
            // the projected own position.
            if (profile.matchesFlow(bestIndices[n], predX, predY, hitAngle, matchIndex, x, y, bulletSpeed, 1)) {
                candidateAngles[candidateCount] = Geometry.angleTo(x, y, profile.hitX, profile.hitY);
                candidateWeights[candidateCount] = 18.0 / Math.max(30.0, Geometry.distance(x, y, profile.hitX, profile.hitY));
                candidateScores[candidateCount++] = weight;
            }
        }
    }
}
