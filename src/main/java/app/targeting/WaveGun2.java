/*
 * Runs a guess-factor wave gun. Each scan it fires along the aim chosen on the previous scan,
 * resolves the waves the enemy has crossed, and launches a new wave built from the previous scan's
 * features. Resolved waves add the enemy's guess factor to each GunProfile's nearest-neighbor
 * buffer and update hit statistics per slot, where every profile owns a peak slot and a sampled
 * slot. On the scans just before the gun cools, pickProfile draws a slot, bestGuessForProfile
 * turns nearby samples into a kernel-density peak and eight weighted draws, and bestAimAngle may
 * swap in an angle that scores better on radar.shadowGain. Static counters are shared by all
 * instances and drive slot choice, firepower and the describeStats text.
 */
package app.targeting;

import java.util.ArrayList;

import robocode.Bullet;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Instance fields hold aiming scratch state; static fields hold statistics that outlive any one
 * instance. Static arrays indexed by slot map slot s to profile s % profileCount.
 */
final class WaveGun2 {
    // Slots below profileCount aim at each profile's density peak; the rest at each profile's first sampled guess factor.
    static final GunProfile[] profiles = {new GunProfile("main", true, new double[] {3.0, 5.0, 2.0, 2.5, 4.0, 1.5, 2.0, 2.0}, 12, 100, 0.0, 0.60, 1.0), new GunProfile("as", true, new double[] {3.0, 4.0, 2.0, 1.0, 3.0, 2.0, 3.0, 3.0}, 8, 50, 2500.0, 0.15, 1.0)};
    static final int profileCount = profiles.length;
    static final int slotCount = profileCount * 2;
    /**
     * decayedShots and decayedHits decay by 0.995 for both slots of every profile on each resolved
     * fired wave, so the shot count settles toward 200. shotCounts and hitCounts credit only the
     * slot actually fired, and only when wave.hit is false. shotWeights and hitWeights never decay
     * and feed only describeStats.
     */
    static final double[] decayedHits = new double[slotCount], decayedShots = new double[slotCount], hitCounts = new double[slotCount], shotCounts = new double[slotCount];
    static final int[] pickCounts = new int[slotCount];
    static final double[] hitWeights = new double[slotCount], shotWeights = new double[slotCount];
    /**
     * totalShots counts bullets actually fired; totalDamage sums their firepower, and firepower
     * divides it by totalShots to get an average.
     */
    static int totalShots;
    static int totalHits;
    static double totalDamage;
    /**
     * pressure rises by one per onHit and shrinks by 0.8 per fired shot. cooldown counts fired
     * shots, not ticks. While it is positive the aim wobbles and bestAimAngle is skipped.
     */
    static double pressure;
    static int cooldown;
    static long tickCount;
    final Incognito robot;
    final GunTargeter radar;
    final ArrayList waves = new ArrayList();
    /**
     * Scratch space for the profile nearest-neighbor query in bestGuessForProfile; sortedAngles
     * and sortedWeights hold guess factors and their weights for the current query.
     */
    final int[] nearestIdx = new int[512];
    final double[] nearestDist = new double[512];
    final double[] sortedAngles = new double[512];
    final double[] sortedWeights = new double[512];
    final ArrayList trail = new ArrayList();
    /**
     * lateralDir is the sign of the enemy's lateral velocity and keeps its last value while that
     * velocity stays within 0.01 of zero. The three tick counters restart on a direction change,
     * on a slowdown and on any velocity change.
     */
    int lateralDir = 1;
    int sameDirTicks;
    int decelTicks;
    int velocityHoldTicks;
    double prevVelocity;
    double prevLateral;
    /**
     * lastWave is the newest wave on which a bullet was fired; relativeAngleBucket measures the
     * enemy's position in its frame.
     */
    WaveStats lastWave;
    /**
     * Guess factor and in-window flag of the most recent resolved fired wave, plus the guess
     * factor of the one before it; all three become features.
     */
    double lastHitFactor;
    double prevGuessFactor;
    double lastHitInWindow;
    /**
     * gunReady is set on the aiming scan where the gun will be cool next tick, and canFire
     * consumes it on the following scan. The bullet therefore leaves along the aim turned to one
     * scan earlier.
     */
    boolean gunReady;
    boolean paused;
    /**
     * Starts far enough back that the first scan is never treated as following the previous tick.
     */
    long lastScanTime = -5L;
    /**
     * selectedPicks is the firepower chosen on the previous scan. It sets the speed of the wave
     * launched this scan, matching the bullet fired this scan, whose firePower was copied from the
     * same value when aiming.
     */
    double selectedPicks;
    double lateralAccel;
    double enemyEnergy;
    int lastDirSign = 1;
    /**
     * Feature vector from the previous scan, attached to the wave launched this scan.
     */
    double[] features;
    double wobble;
    double firePower;
    /**
     * Absolute aim angle per slot, rebuilt on each aiming scan.
     */
    final double[] aimCandidates = new double[slotCount];
    int aimSlot;
    int firedSlot;
    /**
     * Eight weighted draws of guess factors per profile, and the kernel density at each draw.
     */
    final double[][] guessFactors = new double[profileCount][8];
    final double[][] bucketWeights = new double[profileCount][8];
    /**
     * chosenGuess is the absolute aim before wobble; shotOffset stores it relative to the bearing
     * at the moment the bullet leaves.
     */
    double chosenGuess;
    double shotOffset;
    /**
     * shadowed is true when bestAimAngle moved the aim off the slot's angle; plainFired copies it
     * at fire time.
     */
    boolean shadowed;
    boolean plainFired;
    /**
     * Neighbor guess factors and weights of the profile being aimed, copied before the sharedIndex
     * penalty, with bandWidth as their box half-width in guess-factor units. hitsNear reads them.
     */
    final double[] sampleAngles = new double[512];
    final double[] sampleWeights = new double[512];
    int sampleCount;
    double bandWidth;
    /**
     * Sized for profileCount + 8 + 4 fixed candidates plus two per radar.chosen entry, so
     * bestAimAngle has room for at most two chosen entries.
     */
    final double[] candidates = new double[profileCount + 8 + 8];
    /**
     * One-element out value, read after each radar.shadowGain call.
     */
    final double[] riskOut = new double[1];
    /**
     * updateTrail fills one base entry plus profileCount + 12 candidates, which exactly fits these
     * arrays.
     */
    final double[] candidateAngles = new double[profileCount + 8 + 5];
    final double[] candidateRisks = new double[profileCount + 8 + 5];
    int candidateCount;
    long lastVirtualTime = -9L;
    /**
     * Scale, direction and base density captured by updateTrail so that dangerAt can convert
     * angles later.
     */
    double virtualScale;
    double virtualNorm;
    int virtualDir;
    /**
     * plannedAim is the first weighted draw of the aimed profile, whichever slot is aimed. It is
     * stored at fireAngles[slotCount] and scored into plainHits.
     */
    double plannedAim;
    static int plainFires;
    static int plainHits;
    static int plainShots;
    static final StringBuilder report = new StringBuilder();
    double targetX;
    double targetY;
    double gunDistance;
    double gunBase;
    double lastScale;
    long lastAimTime = -99L;
    /**
     * Diagnostic counters printed by describeDetail. bucketShots uses the wall buckets open,
     * forward and reverse; distShots uses the ranges under 400, under 520 and beyond.
     */
    static final int[] bucketShots = new int[3];
    static final int[] bucketHits = new int[3];
    static final int[] distShots = new int[3];
    static final int[] distHits = new int[3];
    static final int[] selectShots = new int[6];
    static final int[] selectHits = new int[6];
    static final int[] plainShotBuckets = new int[6];
    static final int[] plainHitBuckets = new int[6];
    static final int[] visitHistogram = new int[6];
    static final String[] labels = {"drawNoPen", "peakPen", "uniform", "drawPen"};
    static final int[] visitHits = new int[4];
    /**
     * Four alternative aims stored after plannedAim in each fired wave and scored into visitHits
     * in labels order: weighted draw, penalized peak, uniform, penalized draw.
     */
    final double[] aimSamples = new double[4];
    final double[] aimTargets = new double[4];
    /**
     * Holds guess factors that have already hit, using the first profile's eight weights padded
     * with zeros to the 29 features that buildFeatures produces. bestGuessForProfile lowers the
     * weight of samples near these stored hits.
     */
    static final NearestNeighborBuffer sharedIndex = new NearestNeighborBuffer(java.util.Arrays.copyOf(new double[] {3.0, 5.0, 2.0, 2.5, 4.0, 1.5, 2.0, 2.0}, 29), 4000);
    /**
     * Scratch for the sharedIndex query, which asks for at most 12 neighbors.
     */
    final int[] topIdx = new int[64];
    final double[] topDist = new double[64];
    final double[] topAngle = new double[64];
    final double[] topWeight = new double[64];
    /**
     * aimInitialized keeps one slot and one set of jitterSeeds across the aiming scans of a firing
     * cycle. It is cleared after the firing scan and while paused.
     */
    boolean aimInitialized;
    /**
     * Random offsets in [0, 1) that place each profile's eight stratified draws.
     */
    final double[] jitterSeeds = new double[profileCount];
    /**
     * maxPower caches the band from MovementSimulator.selectBestBand between refreshes;
     * lastFirepowerTime marks the last refresh.
     */
    double maxPower = 1.95;
    long lastFirepowerTime = -99L;

    WaveGun2(Incognito robot, GunTargeter radar) {
        this.robot = robot;
        this.radar = radar;
    }

    /**
     * Steps run in a fixed order: update the motion counters, fire along the last scan's aim,
     * resolve waves, launch a wave for the previous scan, then choose the next firepower, features
     * and aim.
     */
    void onScan(ScannedRobotEvent event, double absBearing) {
        long now = robot.getTime();
        tickCount++;
        double x = robot.getX();
        double y = robot.getY();
        double distance = event.getDistance();
        // Robocode headings run clockwise from north, so sin gives the x offset and cos the y
        // offset.
        double ex = x + Math.sin(absBearing) * distance;
        double ey = y + Math.cos(absBearing) * distance;
        double velocity = event.getVelocity();
        double relHeading = event.getHeadingRadians() - absBearing;
        // latVel is positive when the enemy circles clockwise around this robot; advVel is
        // positive when it closes in.
        double latVel = velocity * Math.sin(relHeading);
        double advVel = -velocity * Math.cos(relHeading);
        if (Math.abs(latVel) > 0.01d) {
            int sign = latVel > 0.0d ? 1 : -1;
            if (sign != lateralDir) {
                lateralDir = sign;
                sameDirTicks = 0;
            }
        }
        sameDirTicks++;
        // Slowing is halved because a robot can shed 2 per tick but gain only 1, which maps both
        // full rates onto the ends: dv of -2 gives 0, no change gives 0.5, dv of +1 gives 1.
        double dv = Math.abs(velocity) - Math.abs(prevVelocity);
        double accelNorm = (Battlefield.clamp(-1.0d, dv < 0.0d ? dv / 2.0d : dv, 1.0d) + 1.0d) / 2.0d;
        // Counters are reset to zero and then incremented, so the scan that resets a counter reads
        // 1.
        if (dv < -0.01d) {
            decelTicks = 0;
        }
        if (Math.abs(velocity - prevVelocity) > 0.01d) {
            velocityHoldTicks = 0;
        }
        decelTicks++;
        velocityHoldTicks++;
        prevVelocity = velocity;
        // Signed by the current direction, so a positive value means speeding up along it.
        lateralAccel = (latVel - prevLateral) * lateralDir;
        prevLateral = latVel;
        // The trail gets one point per scan before buildFeatures reads it, so distanceToRecent
        // never sees it empty.
        trail.add(new double[] {ex, ey});
        boolean fired = false;
        double[] fireAngles = null;
        // canFire depends on gunReady from the previous scan.
        if (canFire()) {
            // setFireBullet returns null when no bullet is fired, and then none of the bookkeeping
            // below runs.
            Bullet bullet = robot.setFireBullet(firePower);
            if (bullet != null) {
                fired = true;
                totalDamage += firePower;
                totalShots++;
                pressure *= 0.8d;
                if (cooldown > 0) {
                    cooldown--;
                }
                radar.registerBullet(bullet);
                // firedSlot records the slot whose aim was drawn, even when bestAimAngle replaced
                // that aim.
                firedSlot = aimSlot;
                pickCounts[firedSlot]++;
                shotOffset = Utils.normalRelativeAngle(chosenGuess - absBearing);
                plainFired = shadowed;
                if (plainFired) {
                    plainFires++;
                }
                // Layout read back through wave.fireAngles: one angle per slot, then plannedAim at
                // slotCount, then the four aimSamples, matching the labels order. All are stored
                // relative to the bearing at fire time.
                fireAngles = new double[slotCount + 1 + 4];
                for (int i = 0; i < 4; i++) {
                    fireAngles[slotCount + 1 + i] = Utils.normalRelativeAngle(aimSamples[i] - absBearing);
                }
                fireAngles[slotCount] = Utils.normalRelativeAngle(plannedAim - absBearing);
                for (int i = 0; i < slotCount; i++) {
                    fireAngles[i] = Utils.normalRelativeAngle(aimCandidates[i] - absBearing);
                }
            }
        }
        gunReady = false;
        // Walks backwards so that waves.remove(i) does not skip the next wave.
        for (int i = waves.size() - 1; i >= 0; i--) {
            WaveStats wave = (WaveStats) waves.get(i);
            double distanceAtTravel = Battlefield.distance(wave.originX, wave.originY, ex, ey);
            // A wave has passed the enemy once the bullet's travel distance, ticks since firing
            // times wave.speed, reaches the distance from the wave origin to the enemy; margin is
            // how far past it has gone.
            double margin = (now - wave.time) * wave.speed - distanceAtTravel;
            if (margin >= 0.0d) {
                double hitX = ex;
                double hitY = ey;
                // With a scan on the tick before, the crossing point is interpolated between the
                // two positions. Example: 10 short last tick and 30 past now gives a ratio of
                // 0.25, a quarter of the way along.
                if (trail.size() >= 2 && lastScanTime == now - 1L) {
                    double[] prevPos = (double[]) trail.get(trail.size() - 2);
                    double prevDist = Battlefield.distance(wave.originX, wave.originY, prevPos[0], prevPos[1]);
                    double prevMargin = prevDist - (now - 1L - wave.time) * wave.speed;
                    if (prevMargin > 0.0d) {
                        double ratio = prevMargin / (prevMargin + margin);
                        hitX = prevPos[0] + (ex - prevPos[0]) * ratio;
                        hitY = prevPos[1] + (ey - prevPos[1]) * ratio;
                    }
                }
                // offset becomes a guess factor by dividing by the wave's escape angle and
                // flipping by its lateral direction. Example: maxEscape 0.8, offset -0.4 and
                // direction -1 give 0.5.
                double offset = Utils.normalRelativeAngle(Battlefield.angleTo(wave.originX, wave.originY, hitX, hitY) - wave.bearing);
                double hitFactor = Battlefield.clamp(-1.2d, offset / wave.maxEscape * wave.lateralDirection, 1.2d);
                // Half the 36-pixel robot width as an angle, about 0.045 rad at 400 pixels; any
                // aim within it of offset counts as a hit.
                double binHalfWidth = Math.atan(18.0d / distanceAtTravel);
                if (wave.fired) {
                    prevGuessFactor = lastHitFactor;
                    lastHitFactor = hitFactor;
                    lastHitInWindow = Math.abs(offset - wave.angle) < binHalfWidth ? 1.0d : 0.0d;
                }
                // Only shots whose aim came from bestAimAngle reach here. Guess factors in [-1.2,
                // 1.2] map to six bins of width 0.4, so factor 0 lands in bin 3. A hit adds the
                // fired guess factor to sharedIndex.
                if (wave.fired && wave.hit) {
                    int b1 = (int) Battlefield.clamp(0.0d, (wave.angle / wave.maxEscape * wave.lateralDirection + 1.2d) / 2.4d * 6.0d, 5.0d);
                    int b2 = (int) Battlefield.clamp(0.0d, (wave.fireAngles[wave.firedSlot] / wave.maxEscape * wave.lateralDirection + 1.2d) / 2.4d * 6.0d, 5.0d);
                    selectShots[b1]++;
                    plainShotBuckets[b2]++;
                    if (Math.abs(offset - wave.angle) < binHalfWidth) {
                        selectHits[b1]++;
                        sharedIndex.add(wave.factors, wave.angle / wave.maxEscape * wave.lateralDirection, 1.0d, tickCount);
                    }
                    if (Math.abs(offset - wave.fireAngles[wave.firedSlot]) < binHalfWidth) {
                        plainHitBuckets[b2]++;
                    }
                    visitHistogram[(int) Battlefield.clamp(0.0d, (hitFactor + 1.2d) / 2.4d * 6.0d, 5.0d)]++;
                }
                if (wave.fired) {
                    // factors[4] and factors[5] are the forward and reverse escape fractions.
                    // Forward below 0.7 gives bucket 1, otherwise reverse below 0.7 gives bucket
                    // 2, otherwise bucket 0.
                    int b1 = wave.factors[4] < 0.7d ? 1 : (wave.factors[5] < 0.7d ? 2 : 0);
                    int b2 = distanceAtTravel < 400.0d ? 0 : (distanceAtTravel < 520.0d ? 1 : 2);
                    bucketShots[b1]++;
                    distShots[b2]++;
                    if (Math.abs(offset - wave.angle) < binHalfWidth) {
                        bucketHits[b1]++;
                        distHits[b2]++;
                    }
                }
                if (wave.fired) {
                    // plainShots counts every fired wave and is the divisor for both plainHits and
                    // visitHits.
                    plainShots++;
                    if (Math.abs(offset - wave.fireAngles[slotCount]) < binHalfWidth) {
                        plainHits++;
                    }
                    for (int r = 0; r < 4; r++) {
                        if (Math.abs(offset - wave.fireAngles[slotCount + 1 + r]) < binHalfWidth) {
                            visitHits[r]++;
                        }
                    }
                }
                for (int p = 0; p < profileCount; p++) {
                    GunProfile profile = profiles[p];
                    // Waves that were not fired are recorded only for profiles with a positive
                    // unfiredWeight, weighted by that value; waves that were fired always count
                    // with weight 1.
                    if (wave.fired || profile.unfiredWeight > 0.0d) {
                        profile.stats.add(wave.factors, hitFactor, wave.fired ? 1.0d : profile.unfiredWeight, tickCount);
                    }
                    if (wave.fired) {
                        // Both slots of the profile are scored against the enemy's actual angle
                        // whether or not they were fired; the 0.995 decay gives recent waves more
                        // say.
                        for (int s = 0; s < 2; s++) {
                            int slot = p + s * profileCount;
                            int slotHit = Math.abs(offset - wave.fireAngles[slot]) < binHalfWidth ? 1 : 0;
                            decayedShots[slot] = 0.995d * decayedShots[slot] + 1.0d;
                            decayedHits[slot] = 0.995d * decayedHits[slot] + slotHit;
                            shotWeights[slot] += 1.0d;
                            hitWeights[slot] += slotHit != 0 ? 1.0d : 0.0d;
                            // The undecayed counts credit only the slot that was fired with its
                            // own aim, and its hits also go into sharedIndex.
                            if (slot == wave.firedSlot && !wave.hit) {
                                shotCounts[slot] += 1.0d;
                                hitCounts[slot] += slotHit != 0 ? 1.0d : 0.0d;
                                if (slotHit != 0) {
                                    sharedIndex.add(wave.factors, wave.fireAngles[slot] / wave.maxEscape * wave.lateralDirection, 1.0d, tickCount);
                                }
                            }
                        }
                        // Profile-level rates use the peak slot p only.
                        int profileHit = Math.abs(offset - wave.fireAngles[p]) < binHalfWidth ? 1 : 0;
                        profile.decayedShots = profile.decayedShots * 0.995d + 1.0d;
                        profile.decayedHits = profile.decayedHits * 0.995d + profileHit;
                        profile.shotCount++;
                        if (profileHit != 0) {
                            profile.hitCount++;
                        }
                    }
                }
                waves.remove(i);
            }
        }
        // Waves are launched on every consecutive scan, fired or not. Origin and bearing come from
        // this tick, while features, speed and lateral direction come from the previous scan, so a
        // one-tick gap is required.
        if (features != null && lastScanTime == now - 1L) {
            WaveStats wave = new WaveStats();
            wave.originX = x;
            wave.originY = y;
            wave.time = now;
            wave.speed = Battlefield.bulletSpeed(selectedPicks);
            wave.maxEscape = Battlefield.maxEscapeAngle(wave.speed);
            wave.bearing = absBearing;
            wave.lateralDirection = lastDirSign;
            wave.fired = fired;
            wave.fireAngles = fireAngles;
            wave.firedSlot = firedSlot;
            wave.angle = shotOffset;
            // wave.hit marks a fired shot aimed by bestAimAngle, and resolution splits on this
            // flag.
            wave.hit = fired && plainFired;
            wave.factors = features;
            waves.add(wave);
            if (fired) {
                lastWave = wave;
            }
        }
        lastScanTime = now;
        // The selectedPicks and features computed here are used by the next scan's wave.
        selectedPicks = firepower(distance);
        lastDirSign = lateralDir;
        double speed = Battlefield.bulletSpeed(selectedPicks);
        double maxAngle = Battlefield.maxEscapeAngle(speed);
        enemyEnergy = event.getEnergy();
        features = buildFeatures(x, y, ex, ey, absBearing, distance, speed, maxAngle, latVel, advVel, accelNorm, velocity);
        double gunCoolingRate = robot.getGunCoolingRate();
        if (paused) {
            aimInitialized = false;
        } else if (robot.getGunHeat() <= 2.0d * gunCoolingRate + 1.0E-9d) {
            firePower = selectedPicks;
            // Enemy position one tick ahead, kept 18 pixels from the walls.
            double predX = Battlefield.clamp(18.0d, ex + Math.sin(event.getHeadingRadians()) * velocity, Battlefield.FIELD_WIDTH - 18.0d);
            double predY = Battlefield.clamp(18.0d, ey + Math.cos(event.getHeadingRadians()) * velocity, Battlefield.FIELD_HEIGHT - 18.0d);
            double baseAngle = Battlefield.angleTo(radar.ownX, radar.ownY, predX, predY);
            double predDist = Battlefield.distance(radar.ownX, radar.ownY, predX, predY);
            // Robot half-width as a fraction of the escape angle, for example 0.045 / 0.6 ≈ 0.075
            // at 400 pixels. bestGuessForProfile multiplies it by velocityScale to get its kernel
            // width.
            double spreadRatio = Math.atan(18.0d / predDist) / maxAngle;
            boolean fireNow = robot.getGunHeat() <= gunCoolingRate + 1.0E-9d;
            if (!aimInitialized) {
                aimSlot = pickProfile();
                for (int i = 0; i < profileCount; i++) {
                    jitterSeeds[i] = Math.random();
                }
                aimInitialized = true;
            }
            for (int i = 0; i < profileCount; i++) {
                // An enemy with zero energy is aimed head-on.
                double guess = event.getEnergy() == 0.0d ? 0.0d : bestGuessForProfile(i, features, spreadRatio);
                aimCandidates[i] = baseAngle + lateralDir * guess * maxAngle;
                // The sampled slot uses the profile's first stratified draw from this same call.
                aimCandidates[profileCount + i] = baseAngle + lateralDir * (event.getEnergy() == 0.0d ? 0.0d : guessFactors[i][0]) * maxAngle;
                if (aimSlot % profileCount == i) {
                    plannedAim = baseAngle + lateralDir * guessFactors[i][0] * maxAngle;
                }
                // aimSamples uses the aimTargets that bestGuessForProfile(0, ...) has just
                // written; aimSamples[2] is a uniform guess factor in [-0.9, 0.9).
                if (i == 0) {
                    aimSamples[0] = baseAngle + lateralDir * aimTargets[0] * maxAngle;
                    aimSamples[1] = baseAngle + lateralDir * aimTargets[1] * maxAngle;
                    aimSamples[2] = baseAngle + lateralDir * (jitterSeeds[0] * 1.8d - 0.9d) * maxAngle;
                    aimSamples[3] = baseAngle + lateralDir * guessFactors[0][0] * maxAngle;
                }
            }
            double aim = aimCandidates[aimSlot];
            shadowed = false;
            if (cooldown == 0 && event.getEnergy() > 0.0d) {
                // shadowGain is checked from radar.ownX, ownY when firing next tick, and otherwise
                // from one step further along the same displacement, each with the matching future
                // time.
                double sx = fireNow ? radar.ownX : radar.ownX + (radar.ownX - x);
                double sy = fireNow ? radar.ownY : radar.ownY + (radar.ownY - y);
                double base = aim;
                double chosen = bestAimAngle(base, baseAngle, maxAngle, spreadRatio, sx, sy, now + (fireNow ? 1 : 2), fireNow);
                shadowed = chosen != base;
                aim = chosen;
                // updateTrail runs only on the earlier aiming scan, so its candidate risks use
                // that scan's samples.
                if (!fireNow) {
                    updateTrail(base, baseAngle, maxAngle, spreadRatio);
                }
            }
            // Clearing aimInitialized forces a new pickProfile and new jitter seeds for the next
            // cycle.
            if (fireNow) {
                aimInitialized = false;
            }
            chosenGuess = aim;
            targetX = radar.ownX;
            targetY = radar.ownY;
            gunDistance = predDist;
            gunBase = baseAngle;
            lastScale = maxAngle * lateralDir;
            lastAimTime = now;
            if (cooldown > 0) {
                // A new wobble of 0.4 to 0.85 half-widths, on a random side, is drawn on the
                // aiming scans before the firing one, so the firing scan keeps the last one drawn.
                if (wobble == 0.0d || robot.getGunHeat() > gunCoolingRate + 1.0E-9d) {
                    wobble = (Math.random() < 0.5d ? -1 : 1) * (0.4d + 0.45d * Math.random());
                }
                aim += wobble * Math.atan(18.0d / predDist);
            }
            robot.setTurnGunRightRadians(Utils.normalRelativeAngle(aim - robot.getGunHeadingRadians()));
            gunReady = fireNow;
        } else {
            // Outside the aiming window the gun follows the enemy's bearing.
            robot.setTurnGunRightRadians(Utils.normalRelativeAngle(absBearing - robot.getGunHeadingRadians()));
        }
    }

    /**
     * Each call adds one to pressure. With the 0.8 decay per shot, two hits one shot apart reach
     * 1.8 and start a cooldown of 40 fired shots.
     */
    static void onHit() {
        pressure += 1.0d;
        if (pressure >= 1.6d) {
            cooldown = 40;
        }
    }

    /**
     * Snapshots, on the non-firing aiming scan, the fixed candidates that bestAimAngle also
     * considers, as angles relative to baseAngle with dangerAt risks. Entry 0 is base with risk 1,
     * and it is the only entry when density at base is zero. For the last four, t = s -
     * profileCount - 8 maps 0..3 to steps of -2, -1, 1 and 2 half-spreads.
     */
    void updateTrail(double base, double baseAngle, double scale, double spread) {
        lastVirtualTime = robot.getTime();
        virtualScale = scale;
        virtualDir = lateralDir;
        candidateCount = 0;
        candidateAngles[candidateCount] = Utils.normalRelativeAngle(base - baseAngle);
        candidateRisks[candidateCount++] = 1.0d;
        virtualNorm = sampleCount == 0 ? 0.0d : hitsNear(candidateAngles[0] / scale * lateralDir);
        if (virtualNorm <= 0.0d) {
            return;
        }
        int slot = aimSlot % profileCount;
        for (int s = 0; s < profileCount + 8 + 4; s++) {
            double angle = s < profileCount ? aimCandidates[s] : (s < profileCount + 8 ? baseAngle + lateralDir * guessFactors[slot][s - profileCount] * scale : base + (s - profileCount - 8 < 2 ? s - profileCount - 8 - 2 : s - profileCount - 8 - 1) * 0.5d * spread * scale);
            candidateAngles[candidateCount] = Utils.normalRelativeAngle(angle - baseAngle);
            candidateRisks[candidateCount] = dangerAt(candidateAngles[candidateCount]);
            candidateCount++;
        }
    }

    /**
     * Density at the angle as a fraction of the density at base, capped at 1. The angle is
     * relative to baseAngle and is turned into a guess factor with the captured scale and
     * direction.
     */
    double dangerAt(double angle) {
        return virtualNorm <= 0.0d ? 0.0d : Math.min(1.0d, hitsNear(angle / virtualScale * virtualDir) / virtualNorm);
    }

    /**
     * Returns base when radar has no chosen entries, no samples exist, or base has zero density.
     * Otherwise each candidate's score is hitRate times its density relative to base (capped at 1)
     * times one minus risk times damage, plus half its shadowGain. Base is scored the same way but
     * without the density term.
     */
    double bestAimAngle(double base, double baseAngle, double scale, double spread, double sx, double sy, long time, boolean fireNow) {
        double minHits;
        if (radar.chosenCount == 0 || sampleCount == 0 || (minHits = hitsNear(Utils.normalRelativeAngle(base - baseAngle) / scale * lateralDir)) <= 0.0d) {
            return base;
        }
        int slot = aimSlot % profileCount;
        int n = 0;
        for (int i = 0; i < profileCount; i++) {
            candidates[n++] = aimCandidates[i];
        }
        for (int i = 0; i < 8; i++) {
            candidates[n++] = baseAngle + lateralDir * guessFactors[slot][i] * scale;
        }
        for (int i = -2; i <= 2; i++) {
            if (i != 0) {
                candidates[n++] = base + i * 0.5d * spread * scale;
            }
        }
        // Intercept candidates use the speed of the bullet about to be fired.
        double speed = Battlefield.bulletSpeed(firePower);
        for (int i = 0; i < radar.chosenCount; i++) {
            double[] bin = radar.chosenBins[i];
            candidates[n++] = GunTargeter.interceptAngle(radar.chosenWaves[i], radar.chosenFactor(i), sx, sy, speed, time);
            candidates[n++] = GunTargeter.interceptAngle(radar.chosenWaves[i], (bin[0] + bin[1]) / 2.0d, sx, sy, speed, time);
        }
        double hitRateNow = hitRate();
        double damage = Battlefield.bulletDamage(firePower);
        double baseScore = radar.shadowGain(sx, sy, base, speed, time, riskOut);
        double bestScore = hitRateNow * (1.0d - Math.min(1.0d, riskOut[0])) * damage + 0.5d * baseScore;
        double best = base;
        // On the firing scan only candidates the gun can reach this tick qualify: the gun turn
        // rate, less the body turn rate at the current velocity, less a small margin.
        double turnLimit = Rules.GUN_TURN_RATE_RADIANS - Rules.getTurnRateRadians(robot.getVelocity()) - 0.001d;
        for (int k = 0; k < n; k++) {
            double cand = candidates[k];
            // NaN candidates are skipped.
            if (!Double.isNaN(cand) && (!fireNow || !(Math.abs(Utils.normalRelativeAngle(cand - robot.getGunHeadingRadians())) > turnLimit))) {
                double score = radar.shadowGain(sx, sy, cand, speed, time, riskOut);
                // A candidate must score strictly above base on radar.shadowGain before its
                // total is considered.
                if (!(score <= baseScore)) {
                    double total = hitRateNow * Math.min(1.0d, hitsNear(Utils.normalRelativeAngle(cand - baseAngle) / scale * lateralDir) / minHits) * (1.0d - Math.min(1.0d, riskOut[0])) * damage + 0.5d * score;
                    if (total > bestScore) {
                        bestScore = total;
                        best = cand;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Box-kernel sum of the aimed profile's sample weights within bandWidth of a guess factor; the
     * result is zero when sampleCount is zero.
     */
    double hitsNear(double angle) {
        double sum = 0.0d;
        for (int i = 0; i < sampleCount; i++) {
            if (Math.abs(angle - sampleAngles[i]) < bandWidth) {
                sum += sampleWeights[i];
            }
        }
        return sum;
    }

    /**
     * Draws a score per active slot from a smoothed hit rate plus Gaussian noise scaled by
     * sqrt(mean(1 - mean) / denom), and returns the largest; it returns 0 if no slot is active.
     * The decayed terms enter at a quarter: mean = (hitCounts + 0.25 decayedHits + 1.2) /
     * (shotCounts + 0.25 decayedShots + 10), with 0.5 more for slot 0. Fresh, slot 0 gets 0.17 and
     * slot 1 gets 0.12.
     */
    static int pickProfile() {
        int best = 0;
        double bestScore = -1.0d;
        for (int s = 0; s < slotCount; s++) {
            if (profiles[s % profileCount].active) {
                double prior = decayedShots[s] * 0.25d;
                double rate = decayedShots[s] > 0.0d ? decayedHits[s] / decayedShots[s] * prior : 0.0d;
                double denom = shotCounts[s] + prior + 10.0d;
                double mean = (hitCounts[s] + rate + 1.2d + (s == 0 ? 0.5d : 0.0d)) / denom;
                // Sampled slots get 0.01 plus up to 0.04 more as the overall smoothed hit rate
                // falls below 0.125. At the start, 4.8 / 40 = 0.12 gives a bonus of 0.02.
                if (s >= profileCount) {
                    mean += 0.01d + 0.04d * Battlefield.clamp(0.0d, (0.125d - (totalHits + 4.8d) / (totalShots + 40.0d)) / 0.02d, 1.0d);
                }
                double score = mean + MovementSimulator.nextGaussian() * Math.sqrt(mean * (1.0d - mean) / denom);
                if (score > bestScore) {
                    bestScore = score;
                    best = s;
                }
            }
        }
        return best;
    }

    /**
     * Formats each slot as hits/shots from its undecayed fired counts, marks sampled slots with ~,
     * and shows v as the slot's rate over all resolved fired waves.
     */
    static String describeStats() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < slotCount; i++) {
            builder.append(String.format("%s%s:%d/%d(v%.3f) ", profiles[i % profileCount].name, i < profileCount ? "" : "~", (int) hitCounts[i], (int) shotCounts[i], hitWeights[i] / Math.max(1.0d, shotWeights[i])));
        }
        builder.append("picks:").append(plainFires).append(" plain:").append(plainHits).append("/").append(plainShots).append(" joint:").append(GunTargeter.changedCount).append("/").append(GunTargeter.updateCount);
        builder.append(describeDetail());
        return builder.toString();
    }

    static String describeDetail() {
        StringBuilder builder = new StringBuilder();
        // Each ratio divides by at least 1, so empty buckets print 0.
        builder.append(String.format(" GWALL open %d/%d=%.3f fwd %d/%d=%.3f rev %d/%d=%.3f GDIST <400 %d/%d=%.3f <520 %d/%d=%.3f far %d/%d=%.3f", bucketHits[0], bucketShots[0], (double) bucketHits[0] / Math.max(1, bucketShots[0]), bucketHits[1], bucketShots[1], (double) bucketHits[1] / Math.max(1, bucketShots[1]), bucketHits[2], bucketShots[2], (double) bucketHits[2] / Math.max(1, bucketShots[2]), distHits[0], distShots[0], (double) distHits[0] / Math.max(1, distShots[0]), distHits[1], distShots[1], (double) distHits[1] / Math.max(1, distShots[1]), distHits[2], distShots[2], (double) distHits[2] / Math.max(1, distShots[2])));
        builder.append(" SEL");
        for (int i = 0; i < 6; i++) {
            builder.append(String.format(" %d/%d", selectHits[i], selectShots[i]));
        }
        builder.append(" PLN");
        for (int i = 0; i < 6; i++) {
            builder.append(String.format(" %d/%d", plainHitBuckets[i], plainShotBuckets[i]));
        }
        builder.append(" VIS " + java.util.Arrays.toString(visitHistogram));
        for (int i = 0; i < 4; i++) {
            builder.append(String.format(" %s:%.4f", labels[i], (double) visitHits[i] / Math.max(1, plainShots)));
        }
        return builder.toString();
    }

    /**
     * Smoothed decayed hit rate of a profile's peak slot, with a larger prior for profile 0: 1.5 /
     * 10 = 0.15 when empty, against 0.1 for the others.
     */
    static double profileWeight(int i) {
        return (profiles[i].decayedHits + (i == 0 ? 1.5d : 1.0d)) / (profiles[i].decayedShots + 10.0d);
    }

    /**
     * Returns 29 values. ratio is the bullet flight time in ticks, for example 500 / 14 ≈ 35.7,
     * and it divides the tick counters so they read relative to flight time. Index 4 is the
     * forward escape fraction at 1.3 times the escape angle, and index 5 is the reverse one.
     */
    double[] buildFeatures(double x, double y, double ex, double ey, double absBearing, double distance, double speed, double maxAngle, double latVel, double advVel, double accelNorm, double velocity) {
        double ratio = distance / speed;
        return new double[] {Math.min(1.0d, ratio / 91.0d), Math.abs(latVel) / 8.0d, (advVel + 8.0d) / 16.0d, accelNorm, Battlefield.escapeFraction(x, y, absBearing, distance, lateralDir, maxAngle * 1.3d), Battlefield.escapeFraction(x, y, absBearing, distance, -lateralDir, maxAngle), Math.min(1.0d, sameDirTicks / ratio), Math.min(1.0d, decelTicks / ratio), Math.min(1.0d, velocityHoldTicks / ratio), Math.min(1.0d, distanceToRecent(ex, ey, 8) / 64.0d), Math.min(1.0d, distanceToRecent(ex, ey, 20) / 160.0d), Math.min(1.0d, distanceToRecent(ex, ey, 40) / 320.0d), Math.abs(velocity) / 8.0d, Battlefield.wallSmoothAngle(x, y, ex, ey, lateralDir, latVel * lateralDir, (int) Battlefield.clamp(1.0d, ratio, 120.0d), maxAngle), Battlefield.wallSmoothAngle(x, y, ex, ey, -lateralDir, -latVel * lateralDir, (int) Battlefield.clamp(1.0d, ratio, 120.0d), maxAngle), Battlefield.clamp(0.0d, (lateralAccel + 8.0d) / 16.0d, 1.0d), relativeAngleBucket(ex, ey), (Battlefield.clamp(-1.2d, lastHitFactor, 1.2d) + 1.2d) / 2.4d, (Battlefield.clamp(-1.2d, prevGuessFactor, 1.2d) + 1.2d) / 2.4d, Math.min(1.0d, totalShots / 150.0d), lastHitInWindow, Math.min(1.0d, Math.min(Math.min(ex, Battlefield.FIELD_WIDTH - ex), Math.min(ey, Battlefield.FIELD_HEIGHT - ey)) / 300.0d), Math.min(1.0d, Math.min(Math.min(Battlefield.distance(ex, ey, 0.0d, 0.0d), Battlefield.distance(ex, ey, Battlefield.FIELD_WIDTH, 0.0d)), Math.min(Battlefield.distance(ex, ey, 0.0d, Battlefield.FIELD_HEIGHT), Battlefield.distance(ex, ey, Battlefield.FIELD_WIDTH, Battlefield.FIELD_HEIGHT))) / 500.0d), Math.min(1.0d, enemyEnergy / 100.0d), Math.min(1.0d, robot.getEnergy() / 100.0d), Math.min(1.0d, (20.0d - speed) / 9.0d), Math.min(1.0d, distance / 900.0d), Math.min(1.0d, (robot.getTime() - GunTargeter.lastHitTime) / 60.0d), Math.min(1.0d, GunTargeter.lastEnemyPower / 3.0d)};
    }

    /**
     * Guess factor of the enemy's current position in the last fired wave's frame, scaled from
     * [-1.2, 1.2] to [0, 1]; it is 0.5 before any shot.
     */
    double relativeAngleBucket(double ex, double ey) {
        if (lastWave == null) {
            return 0.5d;
        }
        return (Battlefield.clamp(-1.2d, Utils.normalRelativeAngle(Battlefield.angleTo(lastWave.originX, lastWave.originY, ex, ey) - lastWave.bearing) / lastWave.maxEscape * lastWave.lateralDirection, 1.2d) + 1.2d) / 2.4d;
    }

    /**
     * Distance from the trail point back scans earlier, or from the oldest point when the trail is
     * shorter; index size - 1 is the current scan.
     */
    double distanceToRecent(double px, double py, int back) {
        double[] point = (double[]) trail.get(Math.max(0, trail.size() - 1 - back));
        return Battlefield.distance(point[0], point[1], px, py);
    }

    /**
     * Queries the profile's buffer for k = clamp(1, size / bins, bucketCount) neighbors and
     * returns the guess factor with the highest kernel density. It also fills guessFactors[i] with
     * eight stratified draws and, for profile 0, fills aimTargets. For the aimed profile it resets
     * sampleCount first, so an empty buffer leaves hitsNear returning zero.
     */
    double bestGuessForProfile(int i, double[] featureVec, double spread) {
        GunProfile profile = profiles[i];
        NearestNeighborBuffer buffer = profile.stats;
        boolean isSlot = i == aimSlot % profileCount;
        if (isSlot) {
            sampleCount = 0;
        }
        if (buffer.size == 0) {
            return 0.0d;
        }
        double width = spread * profile.velocityScale;
        int n = buffer.nearest(featureVec, (int) Battlefield.clamp(1.0d, buffer.size / profile.bins, profile.bucketCount), nearestIdx, nearestDist);
        // Starting above zero keeps meanDist positive when every neighbor sits at distance zero.
        double sumDist = 1.0E-9d;
        for (int k = 0; k < n; k++) {
            sumDist += nearestDist[k];
        }
        double meanDist = sumDist / n;
        for (int k = 0; k < n; k++) {
            sortedAngles[k] = buffer.values[nearestIdx[k]];
            // Closer neighbors weigh more: one at the mean distance keeps half its score, and one
            // at distance zero keeps all of it.
            sortedWeights[k] = buffer.scores[nearestIdx[k]] / (1.0d + nearestDist[k] / meanDist);
            if (profile.halfLife > 0.0d) {
                // When halfLife is positive it is in scans, and samples lose half their weight
                // each time that many scans pass.
                sortedWeights[k] *= Math.pow(0.5d, (tickCount - buffer.stamps[nearestIdx[k]]) / profile.halfLife);
            }
        }
        if (isSlot) {
            sampleCount = n;
            bandWidth = width;
            System.arraycopy(sortedAngles, 0, sampleAngles, 0, n);
            System.arraycopy(sortedWeights, 0, sampleWeights, 0, n);
        }
        double bestAngle = 0.0d;
        double bestScore = -1.0d;
        for (int k = 0; k < n; k++) {
            double score = 0.0d;
            for (int m = 0; m < n; m++) {
                // The kernel is 1 - dd²/4 over two widths on each side, so a sample one width away
                // adds 0.75 of its weight.
                double dd = (sortedAngles[k] - sortedAngles[m]) / width;
                if (dd > -2.0d && dd < 2.0d) {
                    score += sortedWeights[m] * (1.0d - (dd * dd) / 4.0d);
                }
            }
            if (score > bestScore) {
                bestScore = score;
                bestAngle = sortedAngles[k];
            }
        }
        if (i == 0) {
            double total = 0.0d;
            for (int k = 0; k < n; k++) {
                total += sortedWeights[k];
            }
            // aimTargets[0] is one weighted draw using jitterSeeds[0]; the last angle is the
            // fallback if rounding leaves remaining above zero.
            double remaining = jitterSeeds[0] * total;
            aimTargets[0] = sortedAngles[n - 1];
            for (int k = 0; k < n; k++) {
                remaining -= sortedWeights[k];
                if (remaining <= 0.0d) {
                    aimTargets[0] = sortedAngles[k];
                    break;
                }
            }
        }
        // The peak and aimTargets[0] are fixed before this point, so the penalty from angles
        // stored in sharedIndex shapes only aimTargets[1] and the sampled guess factors.
        if (sharedIndex.size > 0) {
            int m = sharedIndex.nearest(featureVec, Math.min(sharedIndex.size, 12), topIdx, topDist);
            double sumWeight = 1.0E-9d;
            for (int q = 0; q < m; q++) {
                topAngle[q] = sharedIndex.values[topIdx[q]];
                // Stored hits lose half their weight per 40 units of sharedIndex.age.
                topWeight[q] = Math.pow(0.5d, sharedIndex.age(topIdx[q]) / 40.0d);
                sumWeight += topWeight[q];
            }
            for (int k = 0; k < n; k++) {
                double pen = 0.0d;
                for (int q = 0; q < m; q++) {
                    double dd = (sortedAngles[k] - topAngle[q]) / width;
                    if (dd > -2.0d && dd < 2.0d) {
                        pen += topWeight[q] * (1.0d - (dd * dd) / 4.0d);
                    }
                }
                // Each sample keeps 1 minus 3 times its share of nearby stored hits, floored at
                // 0.05. A share of 0.2 keeps 0.4, and any share above about 0.317 keeps 0.05.
                sortedWeights[k] *= Math.max(0.05d, 1.0d - 1.0d * (pen / sumWeight) * 3.0d);
            }
        }
        if (i == 0) {
            // aimTargets[1] is the same kernel peak, taken over the penalized weights.
            double peakScore = -1.0d;
            for (int k = 0; k < n; k++) {
                double score = 0.0d;
                for (int m = 0; m < n; m++) {
                    double dd = (sortedAngles[k] - sortedAngles[m]) / width;
                    if (dd > -2.0d && dd < 2.0d) {
                        score += sortedWeights[m] * (1.0d - (dd * dd) / 4.0d);
                    }
                }
                if (score > peakScore) {
                    peakScore = score;
                    aimTargets[1] = sortedAngles[k];
                }
            }
        }
        double total = 0.0d;
        for (int k = 0; k < n; k++) {
            total += sortedWeights[k];
        }
        for (int j = 0; j < 8; j++) {
            // Draws sit at evenly spaced points of the cumulative weight, shifted by the seed: a
            // seed of 0.3 gives 0.3, 0.425, ... wrapping to 0.05 and 0.175 of the total.
            double u = jitterSeeds[i] + j / 8.0d;
            double pos = (u - Math.floor(u)) * total;
            guessFactors[i][j] = sortedAngles[n - 1];
            for (int k = 0; k < n; k++) {
                pos -= sortedWeights[k];
                if (pos <= 0.0d) {
                    guessFactors[i][j] = sortedAngles[k];
                    break;
                }
            }
            // bucketWeights records the kernel density at each draw, using the penalized weights.
            double bucketSum = 0.0d;
            for (int k = 0; k < n; k++) {
                double dd = (guessFactors[i][j] - sortedAngles[k]) / width;
                if (dd > -2.0d && dd < 2.0d) {
                    bucketSum += sortedWeights[k] * (1.0d - (dd * dd) / 4.0d);
                }
            }
            bucketWeights[i][j] = bucketSum;
        }
        return bestAngle;
    }

    /**
     * Is 0 when this gun's smoothed hit rate beats the GunTargeter fireCount/waveCount rate by
     * 0.01 or less, and rises to 1 at a margin of 0.06.
     */
    static double relativeHitRate() {
        return Battlefield.clamp(0.0d, ((totalHits + 1.2d) / (totalShots + 10.0d) - (GunTargeter.fireCount + 1.2d) / (GunTargeter.waveCount + 10.0d) - 0.01d) / 0.05d, 1.0d);
    }

    /**
     * Uses a prior of 0.12 over 15 shots: 0.12 with no shots, and (10 + 1.8) / 40 = 0.295 after 10
     * hits in 25 shots.
     */
    static double hitRate() {
        return (totalHits + 0.12d * 15.0d) / (totalShots + 15.0d);
    }

    /**
     * Requires the aim cycle to have ended on the previous scan, a fully cool gun, a finished gun
     * turn, and energy above the bullet cost plus 0.1.
     */
    boolean canFire() {
        return gunReady && !paused && robot.getGunHeat() == 0.0d && Math.abs(robot.getGunTurnRemainingRadians()) < 0.001d && robot.getEnergy() > firePower + 0.1d;
    }

    double firepower(double distance) {
        double energy = robot.getEnergy();
        double enemyLastEnergy = radar.lastEnergy;
        long now = robot.getTime();
        boolean cool = robot.getGunHeat() <= robot.getGunCoolingRate() * 2.0d + 1.0E-9d;
        // maxPower refreshes every 2 ticks near firing and every 12 otherwise, and at once when
        // the time runs backwards.
        if (now - lastFirepowerTime >= (cool ? 2 : 12) || now < lastFirepowerTime) {
            lastFirepowerTime = now;
            double avgDamage = totalShots > 0 ? totalDamage / totalShots : 1.0d;
            double hitRateNow = hitRate();
            double relHit = (GunTargeter.fireCount + 1.5d) / (GunTargeter.waveCount + 15.0d);
            maxPower = MovementSimulator.selectBestBand(energy, Math.max(enemyLastEnergy, 0.05d), hitRateNow, avgDamage, relHit, GunTargeter.averageEnemyPower);
            // While fewer than 25 shots have been fired, power is capped at 1.
            if (totalShots < 25) {
                maxPower = Math.min(maxPower, 1.0d);
            }
        }
        // Smallest power whose damage (4p up to power 1, 6p - 2 above) reaches the enemy's last
        // energy, plus 0.01: 10 energy gives 2.01, and 2 energy gives 0.51.
        double cap = (enemyLastEnergy <= 4.0d ? enemyLastEnergy / 4.0d : (enemyLastEnergy + 2.0d) / 6.0d) + 0.01d;
        // Inside 130 pixels, 2.95 replaces maxPower but is still subject to the kill cap; the
        // result always stays in [0.1, 3].
        return Battlefield.clamp(0.1d, Math.min(distance < 130.0d ? 2.95d : maxPower, cap), 3.0d);
    }
}
