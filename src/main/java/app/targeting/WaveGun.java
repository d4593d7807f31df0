package app.targeting;

import java.util.ArrayList;

import robocode.Bullet;

/**
 * Tracks the enemy bullet waves aimed at this robot, rates their danger at a position and
 * learns from the enemy bullets that hit it.
 */
final class WaveGun {
    /**
     * Base prior for the three aim guesses (head-on, linear, keep-turning). It is added to
     * segmentCounts, so each guess keeps a nonzero share before any hit is learned.
     */
    static final double[] weights = {0.8, 1.0, 0.8};
    final ArrayList waves = new ArrayList();
    final MeleeTracker context;

    WaveGun(MeleeTracker tracker) {
        this.context = tracker;
    }

    /**
     * All of our state is read at target.fireTime, the tick the wave is taken to start, not at
     * the current tick.
     */
    void createWave(EnemyProfile target, double power) {
        WaveHistory wave = new WaveHistory();
        wave.target = target;
        wave.originX = target.fireX;
        wave.originY = target.fireY;
        wave.startTime = target.fireTime;
        wave.timeSlack = target.fireTimeSlack;
        wave.bulletSpeed = Geometry.bulletSpeed(power);
        wave.damage = Geometry.bulletDamage(power);
        // For speed 11 this is asin(8/11) ≈ 0.81 rad. A speed below 8 would make it NaN.
        wave.maxEscape = Math.asin(8.0 / wave.bulletSpeed);
        long time = target.fireTime;
        double myX = context.xAt(time);
        double myY = context.yAt(time);
        double myHeading = context.headingAt(time);
        double myVelocity = context.velocityAt(time);
        // The 40 px floor keeps the inverse-square weight finite when the shooter is on top of us.
        // The 1600 floor below is the same 40 squared.
        double w = Math.max(40.0,
                Geometry.distance(wave.originX, wave.originY, myX, myY));
        double weight = (1.0 + target.directHits) / (w * w);
        double total = weight;
        for (EnemyProfile other : (ArrayList<EnemyProfile>) context.enemies.enemyList)
            if (other != target)
                total += 1.0 / Math.max(1600.0, Geometry.distanceSquared(wave.originX,
                        wave.originY, other.lastX, other.lastY));
        // share is our share of the shooter's attention against every other enemy, between 0 and 1.
        wave.share = weight / total;
        wave.angleToTarget = Geometry.angleTo(wave.originX, wave.originY, myX, myY);
        // This gives +1 or -1 for our lateral direction as seen from the shooter. Zero velocity
        // counts as +1.
        wave.direction = myVelocity * Math.sin(myHeading - wave.angleToTarget) >= 0.0 ? 1 : -1;
        wave.aimAngles[0] = wave.angleToTarget;                                      // head-on
        wave.aimAngles[1] = predictAim(wave.originX, wave.originY, wave.bulletSpeed, myX, myY, myHeading, myVelocity, 0.0);   // linear
        wave.aimAngles[2] = predictAim(wave.originX, wave.originY, wave.bulletSpeed, myX, myY, myHeading, myVelocity, Geometry.normalizeAngle(myHeading - context.headingAt(time - 1))); // keep turning

        double weightSum = 0.0;
        for (int i = 0; i < 3; i++) weightSum += weights[i] + target.segmentCounts[i];
        // The three samples are normalised so that together they weigh exactly wave.share.
        for (int i = 0; i < 3; i++)
            wave.addSample(wave.aimAngles[i], wave.share * (weights[i] + target.segmentCounts[i]) / weightSum);
        for (EnemyProfile other : (ArrayList<EnemyProfile>) context.enemies.enemyList) {
            if (other == target) continue;
            double share = 1.0 / Math.max(1600.0, Geometry.distanceSquared(wave.originX, wave.originY, other.lastX, other.lastY)) / total;
            double otherAngle = Geometry.angleTo(wave.originX, wave.originY, other.lastX, other.lastY);
            // Only enemies within 1 rad of the line to us add samples, each at half their share.
            if (Math.abs(Geometry.normalizeAngle(otherAngle - wave.angleToTarget)) < 1.0) {
                wave.addSample(otherAngle, share * 0.5);
                wave.addSample(predictAim(wave.originX, wave.originY, wave.bulletSpeed, other.lastX, other.lastY, other.lastHeading, other.lastVelocity, 0.0), share * 0.5);
            }
        }
        waves.add(wave);
    }

    /**
     * Steps the target forward up to 119 ticks, until the bullet's travel speed*i covers the
     * distance. A step that would leave the 18 px wall margin stops it at the last in-field point.
     */
    static double predictAim(double fireX, double fireY, double speed, double x, double y, double heading, double velocity, double turnStep) {
        for (int i = 1; i < 120; i++) {
            heading += turnStep;
            double nextX = x + Math.sin(heading) * velocity;
            double nextY = y + Math.cos(heading) * velocity;
            if (!Geometry.isInsideField(nextX, nextY, 18.0)) break;
            x = nextX;
            y = nextY;
            if (Geometry.distanceSquared(fireX, fireY, x, y) <= speed * speed * i * i) break;
        }
        return Geometry.angleTo(fireX, fireY, x, y);
    }

    void removeDeadWaves() {
        // Walks backwards so remove(i) does not skip the next element.
        for (int i = waves.size() - 1; i >= 0; i--) {
            WaveHistory wave = (WaveHistory) waves.get(i);
            // A wave is dropped once its trailing edge, timeSlack+1 ticks behind the front, is 40 px
            // past us.
            if (wave.projectAt(context.lastTickTime) - (wave.timeSlack + 1.0) * wave.bulletSpeed
                    > Geometry.distance(wave.originX, wave.originY, context.myX, context.myY) + 40.0)
                waves.remove(i);
        }
    }

    double dangerAt(WaveHistory wave, double x, double y) {
        double angle = Geometry.angleTo(wave.originX, wave.originY, x, y);
        // The angular tolerance shrinks with distance. The 30 px floor caps it at about 0.87 rad.
        double spread = 26.0 / Math.max(30.0,
                Geometry.distance(wave.originX, wave.originY, x, y));
        double danger = 0.0;
        for (int i = 0; i < wave.count; i++) {
            double z = Geometry.normalizeAngle(angle - wave.values[i]) / spread;
            // The kernel 1/(1+z²)² gives 1 at z=0 and 0.25 at z=1.
            double g = 1.0 + z * z;
            danger += wave.weights[i] / (g * g);
        }
        EnemyProfile target = wave.target;
        double hits = target.learnedHits;
        // This maps the offset from head-on into bins 0..30. Zero offset is bin 15, and
        // ±1.25*maxEscape is bin 0 or 30. Multiplying by direction makes the bins relative to our
        // direction.
        int index = (int) Math.round(Geometry.clamp(0,
                15 + Geometry.normalizeAngle(angle - wave.angleToTarget) * wave.direction / wave.maxEscape / 1.25 * 15,
                30));
        // hits/(hits+3) phases the learned term in: 0.25 after one hit, 0.5 after three.
        // segmentWeights is divided by its own maximum.
        if (hits > 0.0)
            danger += wave.share * hits / (hits + 3.0) * target.segmentWeights[index] / target.maxFactorHits;
        return danger * wave.damage;
    }

    void onBulletHit(Bullet bullet) {
        EnemyProfile target = EnemyTracker.byName(bullet.getName());
        if (target == null) return;
        target.directHits += 1.0;
        // This holds the bullet speed, matched against wave.bulletSpeed within 0.05.
        double power = Geometry.bulletSpeed(bullet.getPower());
        WaveHistory match = null;
        double bestDiff = 1e9;
        for (WaveHistory wave : (ArrayList<WaveHistory>) waves) {
            if (wave.target != target || Math.abs(wave.bulletSpeed - power) > 0.05) continue;
            double gap = Math.abs(wave.projectAt(context.lastTickTime)
                    - Geometry.distance(wave.originX, wave.originY, bullet.getX(), bullet.getY()));
            if (gap < bestDiff) {
                bestDiff = gap;
                match = wave;
            }
        }
        // No wave front within (timeSlack+2) ticks of travel plus 20 px counts as unknown.
        if (match == null || bestDiff > (match.timeSlack + 2.0) * power + 20.0) {
            MeleeTracker.hitCounts[0]++;                                   // unknown
            if (context.phase() == 1) MeleeTracker.lateStats[8]++;
            return;
        }
        double headingRadians = bullet.getHeadingRadians();
        // 23.4 is 0.9 of the 26 used in dangerAt.
        double binWidth = 0.9 * 26.0 / Math.max(30.0,
                Geometry.distance(match.originX, match.originY, context.myX, context.myY));
        boolean hit = false;
        // Overlapping guesses can all be credited by one bullet.
        for (int b = 0; b < 3; b++)
            if (Math.abs(Geometry.normalizeAngle(headingRadians - match.aimAngles[b])) < binWidth) {
                target.segmentCounts[b]++;
                MeleeTracker.hitCounts[2 + b]++;
                hit = true;
            }
        if (!hit) MeleeTracker.hitCounts[1]++;                          // miss
        else if (context.phase() == 1) MeleeTracker.lateStats[9]++;
        // Same mapping as in dangerAt but unclamped, so the kernel centre can fall outside 0..30.
        double factor = 15 + Geometry.normalizeAngle(headingRadians - match.angleToTarget) * match.direction / match.maxEscape / 1.25 * 15;
        target.learnedHits++;
        // Starting at 1e-9 keeps the divisor in dangerAt nonzero.
        target.maxFactorHits = 1e-9;
        for (int b = 0; b < 31; b++) {
            double z = (b - factor) / 1.5;
            target.segmentWeights[b] += 1.0 / (1.0 + z * z);
            target.maxFactorHits = Math.max(target.maxFactorHits, target.segmentWeights[b]);
        }
        // Removing the matched wave stops a later bullet from matching it again.
        waves.remove(match);
    }
}
