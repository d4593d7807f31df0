/*
 * Keeps one enemy's scan history and statistics for a pattern-matching gun. recordScan
 * interpolates each pair of scans into one sample per tick. storeWave appends each sample to
 * parallel arrays, with 11 weighted features that fillFeatures computes relative to whichever
 * robot is nearest the enemy. The gun later builds a query with fillFeatures, gets similar past
 * ticks from findNearest, and replays the movement that followed them with matchesFlow.
 * fillFeatures leaves lastHitAngle and lastMatchIndex behind as side results, so a caller must
 * read them right after the call and before the next one.
 */
package app.targeting;

import java.util.ArrayList;
import java.util.Arrays;

final class EnemyProfile {
    /**
     * One multiplier per feature slot, applied to both stored samples and queries, so the squared
     * distances in findNearest weight the 11 features unequally. Its length must stay 11.
     */
    static final double[] featureWeights = {3.0, 2.0, 1.5, 2.0, 3.0, 1.0, 2.0, 1.5, 1.5, 1.0, 1.0};

    final String enemyName;

    boolean waveActive;
    double lastX;
    double lastY;
    double lastHeading;
    double lastVelocity;
    double lastEnergy;
    double turnRate;

    /**
     * -1 means no scan yet, so the next recordScan call records a single sample without
     * interpolating.
     */
    long lastTime = -1L;
    int sinceReverse;
    double trend;

    double directHits;
    final double[] segmentCounts = new double[3];
    final double[] segmentWeights = new double[31];

    double learnedHits;
    double maxFactorHits = 0.000000001D;
    double crowding;
    int totalShots;
    int totalHits;
    double totalHitDistance;
    double damageDealt;
    double damageTaken;

    double directShots;
    double directHitSum;
    double directDamage;
    double lateralShots;
    double lateralHits;
    double lateralDamage;

    double fireX;
    double fireY;
    double fireTimeSlack;
    int lastMatchIndex;
    long fireTime;
    double hitX;
    double hitY;
    double lastHitAngle;
    int sampleCount;

    /**
     * Parallel arrays indexed by sample number and valid below sampleCount. features holds 11
     * floats per sample, starting at index sample * 11.
     */
    float[] waveX = new float[1024];
    float[] waveY = new float[1024];
    float[] waveAngles = new float[1024];
    float[] features = new float[1024 * 11];

    int[] waveTimes = new int[1024];

    short[] waveRounds = new short[1024];

    byte[] waveSides = new byte[1024];

    double hitChance(double distance) {
        // Priors of 6 virtual shots with a 30% hit rate and a 300 mean distance. With no shots at
        // distance 300 this gives 0.3 * 300 / 300 = 0.3. At 60 or closer it would be 1.5, so it is
        // capped at 0.95.
        return Math.min(0.95D,
                (totalHits + 0.3D * 6.0D) / (totalShots + 6.0D)
                        * ((totalHitDistance + 1800.0D) / (totalShots + 6.0D)) / Math.max(60.0D, distance));
    }

    EnemyProfile(String name) {
        enemyName = name;
    }

    double getDirectHitRate() {
        // With no shots the direct rate starts at 0.15, as 12 virtual shots at 15%. The lateral
        // rate below uses 12 shots at 10%.
        return (directHitSum + 0.15D * 12.0D) / (directShots + 12.0D);
    }

    double getLateralHitRate() {
        return (lateralHits + 0.1D * 12.0D) / (lateralShots + 12.0D);
    }

    /**
     * Sample history is kept. Clearing lastTime forces the next recordScan call into the restart
     * branch, and directHits decays by 30% instead of being cleared.
     */
    void reset() {
        waveActive = false;
        lastTime = -1L;
        directHits *= 0.7D;
    }

    double projectX(double time) {
        // Straight-line projection of the last scan over the given ticks, kept 18 from each wall.
        return Geometry.clamp(18.0D, lastX + Math.sin(lastHeading) * lastVelocity * time, Geometry.fieldWidth - 18.0D);
    }

    double projectY(double time) {
        return Geometry.clamp(18.0D, lastY + Math.cos(lastHeading) * lastVelocity * time, Geometry.fieldHeight - 18.0D);
    }

    double recordScan(long time, int round, double x, double y, double heading, double velocity, double energy,
                      MeleeTracker m) {
        double matchDistance = 0.0D;
        // Interpolation needs a previous scan at an earlier tick, at most 12 ticks back.
        // Otherwise, including a repeat of the same tick, the else branch stores one sample and
        // clears trend, turnRate and sinceReverse.
        if (waveActive && lastTime >= 0L && time > lastTime && time - lastTime <= 12L) {
            int gap = (int) (time - lastTime);
            double energyDrop = lastEnergy - energy;
            // A stop near a wall after moving fast is a wall hit, not a shot
            boolean wallStall = velocity == 0.0D && Math.abs(lastVelocity) > 2.1D
                    && Geometry.wallDistance(x, y) < 1.0D;
            // Only a drop within the 0.1 to 3 bullet power range counts as a shot. That drop is
            // returned; otherwise the result is 0.
            if (energyDrop > 0.099D && energyDrop < 3.001D && !wallStall) {
                matchDistance = energyDrop;
                // The shot is placed mid-gap. Scans at 100 and 103 give round(101) = 101, slack 1
                // and a position a third of the way. With gap 1 the shot falls at lastTime and the
                // last position, with slack 0.
                fireTime = Math.round(time - (gap + 1) / 2.0D);
                fireTimeSlack = (gap - 1) / 2.0D;
                double frac = (double) (fireTime - lastTime) / gap;
                fireX = lastX + (x - lastX) * frac;
                fireY = lastY + (y - lastY) * frac;
            }
            double velDiff = Math.abs(velocity) - Math.abs(lastVelocity);
            trend = velDiff > 0.3D ? 1.0D : velDiff < -0.3D ? -1.0D : 0.0D;
            boolean reversed = velocity * lastVelocity < 0.0D;
            // Normalizing the delta makes the interpolated heading take the shorter turn.
            double headingDelta = Geometry.normalizeAngle(heading - lastHeading);
            turnRate = headingDelta / gap;
            // Interpolate the ticks missed between scans
            for (int step = 1; step <= gap; step++) {
                double frac = (double) step / gap;
                // sinceReverse counts ticks since the last direction reversal. A reversal inside a
                // gap is placed at its middle step.
                sinceReverse = reversed && step == (gap + 1) / 2 ? 0 : sinceReverse + 1;
                // Samples get times lastTime+1 through time, so the last one matches this scan
                // exactly.
                storeWave(lastTime + step, round, lastX + (x - lastX) * frac, lastY + (y - lastY) * frac,
                        lastHeading + headingDelta * frac, lastVelocity + (velocity - lastVelocity) * frac, m);
            }
        } else {
            trend = 0.0D;
            turnRate = 0.0D;
            sinceReverse = 0;
            storeWave(time, round, x, y, heading, velocity, m);
        }
        waveActive = true;
        lastX = x;
        lastY = y;
        lastHeading = heading;
        lastVelocity = velocity;
        lastEnergy = energy;
        lastTime = time;
        return matchDistance;
    }

    private void storeWave(long time, int round, double x, double y, double heading, double velocity,
                           MeleeTracker m) {
        // When full, every parallel array doubles together, and features keeps 11 slots per
        // sample.
        if (sampleCount == waveTimes.length) {
            int newSize = sampleCount * 2;
            waveX = Arrays.copyOf(waveX, newSize);
            waveY = Arrays.copyOf(waveY, newSize);
            waveAngles = Arrays.copyOf(waveAngles, newSize);
            waveTimes = Arrays.copyOf(waveTimes, newSize);
            waveRounds = Arrays.copyOf(waveRounds, newSize);
            waveSides = Arrays.copyOf(waveSides, newSize);
            features = Arrays.copyOf(features, newSize * 11);
        }
        // Features are taken relative to the tracker's position at the sample's own tick.
        double targetX = m.xAt(time);
        double targetY = m.yAt(time);
        fillFeatures(features, sampleCount * 11, x, y, heading, velocity, targetX, targetY, m);
        waveX[sampleCount] = (float) x;
        waveY[sampleCount] = (float) y;
        // Reads the angle and side that fillFeatures just set for this sample. Moving this above
        // the fillFeatures call would store the previous sample's values.
        waveAngles[sampleCount] = (float) lastHitAngle;
        waveTimes[sampleCount] = (int) time;
        waveRounds[sampleCount] = (short) round;
        waveSides[sampleCount] = (byte) lastMatchIndex;
        // Stored features are pre-weighted, so findNearest can compare them directly with an
        // equally weighted query.
        for (int f = 0; f < 11; f++) {
            int idx = sampleCount * 11 + f;
            features[idx] = (float) (features[idx] * featureWeights[f]);
        }
        sampleCount++;
    }

    void fillFeatures(float[] out, int offset, double x, double y, double heading, double velocity, double targetX,
                      double targetY, MeleeTracker m) {
        // The reference point is (targetX, targetY) unless another enemy's last position is
        // strictly closer to (x, y). Ties keep the target.
        double baseDist = Geometry.distance(targetX, targetY, x, y);
        double minDist = baseDist;
        double nearX = targetX;
        double nearY = targetY;
        for (EnemyProfile other : (ArrayList<EnemyProfile>) m.enemies.enemyList) {
            if (other != this) {
                double candidateDist = Geometry.distance(x, y, other.lastX, other.lastY);
                if (candidateDist < minDist) {
                    minDist = candidateDist;
                    nearX = other.lastX;
                    nearY = other.lastY;
                }
            }
        }
        double angle = Geometry.angleTo(nearX, nearY, x, y);
        double relAngle = heading - angle;
        double lateral = velocity * Math.sin(relAngle);
        double forward = velocity * Math.cos(relAngle);
        // Flipping by pi when moving backward makes the first wall feature measure ahead along the
        // direction of travel and the second measure behind.
        double side = velocity >= 0.0D ? heading : heading + Math.PI;
        lastHitAngle = angle;
        lastMatchIndex = sideOf(heading, velocity, angle);
        int idx = 0;
        // Each feature is scaled to roughly 0..1: lateral and total speed over 8, forward speed
        // from -8..8, distances capped at 800, 300 and 500, trend from -1..1, and ticks since
        // reversal over 50. The last two are a flag set when the reference is the target and the
        // enemy count capped at 9.
        out[offset + idx++] = (float) (Math.abs(lateral) / 8.0D);
        out[offset + idx++] = (float) ((forward + 8.0D) / 16.0D);
        out[offset + idx++] = (float) (Math.abs(velocity) / 8.0D);
        out[offset + idx++] = (float) Math.min(1.0D, baseDist / 800.0D);
        out[offset + idx++] = (float) Math.min(1.0D, Geometry.distanceToWall(x, y, side) / 300.0D);
        out[offset + idx++] = (float) Math.min(1.0D, Geometry.distanceToWall(x, y, side + Math.PI) / 300.0D);
        out[offset + idx++] = (float) ((trend + 1.0D) / 2.0D);
        out[offset + idx++] = (float) Math.min(1.0D, sinceReverse / 50.0D);
        out[offset + idx++] = (float) Math.min(1.0D, minDist / 500.0D);
        out[offset + idx++] = minDist >= baseDist ? 1.0F : 0.0F;
        out[offset + idx] = (float) (Math.min(m.enemies.enemyList.size(), 9) / 9.0D);
    }

    static int sideOf(double heading, double velocity, double angle) {
        double sin = Math.sin(heading - angle);
        double lateral = velocity * sin;
        // Returns only 1 or -1. Below 0.1 lateral speed it falls back to the sign of the sine, so
        // a stopped enemy gets side 1 when the sine is 0.
        return lateral > 0.1D ? 1 : lateral < -0.1D ? -1 : sin >= 0.0D ? 1 : -1;
    }

    // Replays the recorded movement from the given sample, rotated onto the current situation,
    // until the bullet could reach it; the reached point is kept in hitX/hitY
    boolean matchesFlow(int index, double originX, double originY, double heading, int direction, double targetX,
                        double targetY, double speed, int delay) {
        double baseX = waveX[index];
        double baseY = waveY[index];
        double baseAngle = waveAngles[index];
        double sinA = Math.sin(baseAngle);
        double cosA = Math.cos(baseAngle);
        double sinH = Math.sin(heading);
        double cosH = Math.cos(heading);
        // Both factors are 1 or -1 from sideOf, so the product mirrors the across-track offset
        // when the current side differs from the recorded one.
        int signedGuess = waveSides[index] * direction;
        int startTime = waveTimes[index];
        short startRound = waveRounds[index];
        // The replay needs consecutive ticks of the same round, else there is no
        // match.
        for (int tick = 1; tick < 140; tick++) {
            int next = index + tick;
            if (next >= sampleCount || waveTimes[next] != startTime + tick || waveRounds[next] != startRound) {
                return false;
            }
            double dx = waveX[next] - baseX;
            double dy = waveY[next] - baseY;
            // Splits each later sample's offset from the base sample into components along and
            // across the recorded angle, then rebuilds them around the new heading from the given
            // origin.
            double along = dx * sinA + dy * cosA;
            double across = (dx * cosA - dy * sinA) * signedGuess;
            double px = originX + along * sinH + across * cosH;
            double py = originY + along * cosH - across * sinH;
            // The bullet leaves delay ticks late. The first tick its travel covers the replayed
            // point's distance from (targetX, targetY) gives the hit, which counts only if the
            // point is 17 or more from every wall.
            double gap = (tick - delay) * speed;
            if (gap > 0.0D && gap * gap >= Geometry.distanceSquared(targetX, targetY, px, py)) {
                hitX = px;
                hitY = py;
                return Geometry.isInsideField(px, py, 17.0D);
            }
        }
        return false;
    }

    // k-nearest search over the stored feature vectors, sampling with a stride when there are many
    int findNearest(float[] query, int k, int count, int[] indices, double[] dists) {
        // Counts up to 23999 scan every sample. 50000 gives stride 3 with a random start of 0, 1
        // or 2.
        int stride = 1 + count / 24000;
        int start = stride > 1 ? (int) (Math.random() * stride) : 0;
        int found = 0;
        int worst = -1;
        double worstDist = -1.0D;
        float[] stored = features;
        for (int idx = start; idx < count; idx += stride) {
            int base = idx * 11;
            double dist = 0.0D;
            for (int dim = 0; dim < 11; dim++) {
                double diff = query[dim] - stored[base + dim];
                dist += diff * diff;
            }
            // The first k visited samples fill the result. After that, a closer sample replaces
            // the current worst and the slots are rescanned for the new worst. Results come back
            // unordered, found is below k only when fewer samples are visited, and indices and
            // dists need room for k entries.
            if (found < k) {
                indices[found] = idx;
                dists[found] = dist;
                if (dist > worstDist) {
                    worstDist = dist;
                    worst = found;
                }
                found++;
            } else if (dist < worstDist) {
                indices[worst] = idx;
                dists[worst] = dist;
                worstDist = -1.0D;
                for (int slot = 0; slot < k; slot++) {
                    if (dists[slot] > worstDist) {
                        worstDist = dists[slot];
                        worst = slot;
                    }
                }
            }
        }
        return found;
    }
}
