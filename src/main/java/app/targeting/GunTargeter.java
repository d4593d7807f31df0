/*
 * Detects enemy shots from drops in the scanned enemy's energy and turns each one into a wave that
 * spreads bullet danger over 121 guess-factor bins. It then steers the robot toward the orbit stop
 * point where it expects the least damage. recordScan is the per-scan driver. It records an
 * EnemySnapshot, infers firing, and advances and retires waves, which feeds the nearest-neighbour
 * buffers with the factor where each wave met the robot. It then completes and remixes danger
 * profiles, rebuilds shadows from this robot's own bullets when dirty is set, and finally calls
 * aimAndMove to pick and issue the movement. Each wave's danger blends 21 profile rows using
 * weights derived from the static LOG_WEIGHTS, which updateEvidence adjusts whenever a wave is
 * passed or a bullet is resolved in onBulletResolved. Statics are shared by every instance, and
 * most counters only feed the report strings.
 */
package app.targeting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import robocode.Bullet;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

final class GunTargeter {
	/**
	 * Each row, zero-padded to the 10 wave features, becomes the first constructor argument of one
	 * SHORT_MODELS buffer; rows line up index by index with the features built in createWave, and
	 * grid rows 8 to 15 of every wave are filled from these eight buffers.
	 */
	static final double[][] SHORT_PROFILES = new double[][] {
		{0, 4}, {2, 4}, {2, 4, 0, 2}, {2, 4, 0, 2, 3}, {2, 0, 0, 2, 0, 0, 0, 4},
		{2, 4, 0, 2, 3, 0, 0, 0, 3}, {2, 4, 0, 2, 3, 0, 0, 0, 0, 3},
		{2, 4, 1.5, 1.5, 3, 1.5, 2, 0, 2, 2}
	};
	/**
	 * Rows for LONG_MODELS; their profiles land in grid rows FIRST_PROFILE_INDEX onward and are
	 * refilled by fillBaseProfiles after every resolved bullet.
	 */
	static final double[][] LONG_PROFILES = new double[][] {
		{2, 4}, {2, 4, 0, 2, 3},
		{2, 4, 1.5, 1.5, 3, 1.5, 2, 0, 2, 2}
	};
	/**
	 * With 8 short rows and 3 long rows the layout is: rows 0-7 named in FEATURE_NAMES, 8-15 short
	 * models, 16-18 long models, 19 the wide profile from defaultModelShort, and 20 left uniform;
	 * FIRST is 16, SECOND 19, TOTAL 21.
	 */
	static final int FIRST_PROFILE_INDEX = 8 + SHORT_PROFILES.length;
	static final int SECOND_PROFILE_INDEX = FIRST_PROFILE_INDEX + LONG_PROFILES.length;
	static final int TOTAL_FEATURES = SECOND_PROFILE_INDEX + 2;
	static final String[] FEATURE_NAMES = new String[] {
		"prior", "hitFast", "hitSlow", "visits", "tick", "hitMid", "tickRecent", "hitAll"
	};
	/**
	 * Fed in recordScan by pending virtual waves when their radius reaches this robot, so they
	 * learn where the robot actually was rather than where it was hit.
	 */
	static final NearestNeighborBuffer[] SHORT_MODELS = new NearestNeighborBuffer[SHORT_PROFILES.length];
	/**
	 * Fed only in onBulletResolved with the factor of a matched bullet, using 0L as the fourth add
	 * argument where every other add call passes the buffer size.
	 */
	static final NearestNeighborBuffer[] LONG_MODELS = new NearestNeighborBuffer[LONG_PROFILES.length];
	/**
	 * One decayed log-likelihood per grid row; all start at 0, so posteriorWeights gives equal
	 * mixing weights until updateEvidence moves them.
	 */
	static final double[] LOG_WEIGHTS = new double[TOTAL_FEATURES];

	static long lastHitTime = -999;
	/**
	 * Power assumed for the every-fourth-tick pending waves; replaced by each learned wave's power
	 * in learnFromWave.
	 */
	static double lastEnemyPower = 1.9;
	/**
	 * Exponential average of learned powers, 10 percent per wave; proximityDanger turns it into
	 * the damage a close-range shot would do.
	 */
	static double averageEnemyPower = lastEnemyPower;
	static double totalEnemyPower = 0;
	/**
	 * Preferred orbit distance used by orbitAngle; with the expression in recordScan it stays at
	 * 620.
	 */
	static double shadowRange = 620;

	static final double[] DEFAULT_PROFILE = new double[] {2.0, 4.0, 1.5, 1.5, 3.0, 1.5, 2.0, 0.0, 0.0, 0.0};
	/**
	 * Trained only from resolved enemy bullets (onBulletResolved); its neighbours build grid rows
	 * 1, 2, 5, 7 and 19.
	 */
	static final NearestNeighborBuffer defaultModelShort = new NearestNeighborBuffer(DEFAULT_PROFILE, 6000);
	/**
	 * Trained from real waves at the scan where they first reach the robot, giving grid row 3.
	 */
	static final NearestNeighborBuffer defaultModelMid = new NearestNeighborBuffer(DEFAULT_PROFILE, 12000);
	/**
	 * Trained from pending virtual waves, giving grid rows 4 and 6.
	 */
	static final NearestNeighborBuffer defaultModelLong = new NearestNeighborBuffer(DEFAULT_PROFILE, 24000);

	static int waveCount;
	static int fireCount;
	static int hitCount;
	static int virtualWaveCount;
	static int unmatchedHits;
	static int hitsRecorded;

	/**
	 * These arrays and sums are statistics only; they are read by the report methods and never by
	 * aiming or movement.
	 */
	static int[] distanceBins = new int[6];
	static int[] hitDistanceBins = new int[6];
	static double[] hitSummary = new double[2];
	static int[] hitFactorBins = new int[3];
	static int[] flatCounts = new int[12];
	static int[] lateralBins = new int[12];
	static int[] directionBins = new int[4];
	static int[] gunBins = new int[4];
	static double[] weightSums = new double[3];
	static double shadowSumTotal;
	static double shadowCount;

	static {
		for (int index = 0; index < LONG_PROFILES.length; index++) {
			// Profiles are padded with zeros to the 10 wave features.
			LONG_MODELS[index] = new NearestNeighborBuffer(Arrays.copyOf(LONG_PROFILES[index], 10), 6000);
		}
		// Short models get 24000 as the second constructor argument, the long models above get
		// 6000.
		for (int index = 0; index < SHORT_PROFILES.length; index++) {
			SHORT_MODELS[index] = new NearestNeighborBuffer(Arrays.copyOf(SHORT_PROFILES[index], 10), 24000);
		}
	}

	/**
	 * Returns 0 to 3: adds 1 when feature 4 is under 0.7 and 2 when feature 5 is under 0.7, so 1
	 * means only the forward escapeFraction feature was low; used as an index into the four-entry
	 * bin arrays.
	 */
	static int shadowFlags(EnemyModel wave) {
		return (wave.features[4] < 0.7 ? 1 : 0) + (wave.features[5] < 0.7 ? 2 : 0);
	}

	/**
	 * Maps a factor from -1.2..1.2 into 12 bins of width 0.2, clamped: 0.0 gives 6, -1.2 gives 0,
	 * 1.0 gives 11, and anything past either end lands in the edge bin.
	 */
	static int factorBin(double value) {
		return (int) Geometry.clamp(0, (value + 1.2) / 0.2, 11);
	}

	/**
	 * Six 125 px bands with everything from 625 px up in band 5; a 300 px distance gives band 2.
	 */
	static int distanceBin(double value) {
		return (int) Math.min(5, value / 125);
	}

	final Incognito robot;
	/**
	 * Waves this robot currently surfs, real or imaginary; removed once passed by 50 px or matched
	 * to a resolved bullet.
	 */
	final ArrayList activeWaves = new ArrayList();
	/**
	 * Training-only waves created every fourth tick at lastEnemyPower; they never affect movement
	 * and are dropped as soon as their radius reaches the robot.
	 */
	final ArrayList pendingWaves = new ArrayList();
	/**
	 * BulletRecords for this robot's own bullets; their paths cut shadows out of the waves, and
	 * each record is dropped 120 ticks after firing.
	 */
	final ArrayList bullets = new ArrayList();
	/**
	 * Newest snapshot first, capped at 6, so index k is k ticks old only when scans were
	 * consecutive; callers check the time field before trusting that.
	 */
	final ArrayList recentSnapshots = new ArrayList();
	/**
	 * Scratch arrays filled by NearestNeighborBuffer.nearest with buffer indexes and their keys;
	 * limits passed to nearest never exceed 200, so 256 entries suffice.
	 */
	final int[] sortOrder = new int[256];
	final double[] sortKeys = new double[256];
	/**
	 * The enemy's energy as of the last scan, raised by the hit bonus when its bullet hits so the
	 * bonus is not mistaken for a negative drop.
	 */
	double lastEnergy = 100;
	double lastVelocity;
	/**
	 * Estimated enemy gun heat: seeded from this robot's own gun heat at the first scan, cooled
	 * every scan, and reset after each detected shot.
	 */
	double gunHeat;
	/**
	 * Enemy position at the last scan; the centre for close-range orbiting and for the proximity
	 * terms.
	 */
	double lastPredictedX;
	double lastPredictedY;
	long lastScanTime = -1;
	final ArrayList ownTrail = new ArrayList();
	int moveDirection = 1;
	int lastLateralDir = 1;
	int lateralTicks;
	int velocityTicks;
	double lastVelocity2;
	double lastAbsVelocity;
	/**
	 * Set when own bullets appear, end, or may fire; the next scan then rebuilds every wave's
	 * shadows from the bullet list.
	 */
	boolean dirty;
	/**
	 * When true, no waves are created or learned from and no movement is issued, but waves already
	 * active keep being updated.
	 */
	boolean virtualOnly;
	/**
	 * Position setMovement predicts for the next tick.
	 */
	double ownX;
	double ownY;
	long now;
	/**
	 * Static and looked up once on the first scan; an enemy not found in the roster leaves an
	 * empty array, so the lookup is not retried.
	 */
	static double[][] namePatterns;
	/**
	 * Per-bin shadow scratch for one bullet path, reset before each use.
	 */
	final double[] segmentBuffer = new double[121];
	/**
	 * Waves and factor windows the chosen path is expected to cross; shadowGain and chosenFactor
	 * read only the first chosenCount entries.
	 */
	final EnemyModel[] chosenWaves = new EnemyModel[2];
	final double[][] chosenBins = new double[2][];
	int chosenCount;
	static double shadowTotal;
	/**
	 * Thresholds checked against the lower of the two robots' energies; each is recorded once per
	 * instance, the first time that energy falls below it.
	 */
	static final double[] ENERGY_LEVELS = new double[] {70.0, 40.0, 20.0, 8.0};
	static final double[] leadSum = new double[ENERGY_LEVELS.length];
	static final double[] aheadSum = new double[ENERGY_LEVELS.length];
	static final double[] timeSum = new double[ENERGY_LEVELS.length];
	static final double[] segmentCounts = new double[ENERGY_LEVELS.length];
	/**
	 * Index of the next threshold not yet crossed.
	 */
	int energySegment;

	static final StringBuilder logBuffer1 = new StringBuilder();
	static final StringBuilder logBuffer2 = new StringBuilder();
	static final StringBuilder logBuffer3 = new StringBuilder();
	static int rollCount;
	static final double[] centreStats = new double[5];
	static final int[] visitBins = new int[12];
	static final int[] hitBins = new int[12];
	static final int[] speedNormalBins = new int[5];
	static final int[] speedHitBins = new int[5];
	static final double[] distChangeFb = new double[2];
	static final double[] distChangeOpen = new double[2];
	static final double[] centreSums = new double[5];
	static final int[] speedCounts = new int[5];
	static final int[] speedHits = new int[5];
	static final double[] profileBins = new double[12];
	static final double[] shadowBins = new double[12];
	static final int[] directionCounts = new int[2];
	static double fwdShadowSum;
	static double revShadowSum;
	static double shadowSamples;
	static final int[][] featureBins = new int[10][5];
	static final int[][] featureHitBins = new int[10][5];
	/**
	 * For each of up to 40 gun angles and each of the two chosen waves, prefix sums over the 121
	 * bins of the danger a bullet at that angle would shadow; entry 0 is never written, so it
	 * stays 0 and a bin range sums as cdf[to + 1] - cdf[from].
	 */
	final double[][][] candidateCdf = new double[40][2][122];
	final double[] candidateRisk = new double[40];
	static int updateCount;
	static int changedCount;
	/**
	 * Enemy speed toward this robot; it decays by 10 percent per scan and is replaced whenever the
	 * new reading is higher.
	 */
	double advanceSpeed;
	/**
	 * True when the enemy was within 250 px of this robot at its last scan and scans are still
	 * arriving; orbit centres then switch from wave origins to the enemy itself.
	 */
	boolean enemyClose;
	/**
	 * Set by updateWithoutScan; it zeroes proximityDanger and skips the distance factor.
	 */
	boolean finished;
	ArrayList lastCandidates;
	BinStats bestCandidate;

	GunTargeter(Incognito robot) {
		this.robot = robot;
		ownX = robot.getX();
		ownY = robot.getY();
	}

	/**
	 * Scan order matters: the snapshot has to exist before fire detection reads index 2, waves
	 * must be retired before profiles are filled, and shadows have to be current before aimAndMove
	 * scores candidates.
	 */
	void recordScan(ScannedRobotEvent event, double absBearing) {
		now = robot.getTime();
		double ownCurrentX = robot.getX();
		double ownCurrentY = robot.getY();
		double ownVelocity = robot.getVelocity();
		double distance = event.getDistance();
		double coolingRate = robot.getGunCoolingRate();
		// The event bearing is relative to this robot's heading, so this is this robot's own
		// velocity across the line to the enemy; its sign defines the orbit direction seen by the
		// enemy.
		double lateral = ownVelocity * Math.sin(event.getBearingRadians());

		// Near-zero lateral speed leaves the last direction in place, so stopping does not count
		// as reversing; lateralTicks counts scans since the last real flip.
		if (Math.abs(lateral) > 0.01) {
			int dir = lateral > 0 ? 1 : -1;
			if (dir != lastLateralDir) {
				lastLateralDir = dir;
				lateralTicks = 0;
			}
		}
		lateralTicks++;

		double absVel = Math.abs(ownVelocity);
		// The snapshot mixes both robots: x, y, heading and speed are the enemy's, bearing is the
		// angle from the enemy to this robot, and the remaining fields describe this robot.
		EnemySnapshot snap = new EnemySnapshot();
		snap.time = now;
		snap.ownX = ownCurrentX;
		snap.ownY = ownCurrentY;
		snap.x = ownCurrentX + Math.sin(absBearing) * distance;
		snap.y = ownCurrentY + Math.cos(absBearing) * distance;
		snap.heading = event.getHeadingRadians();
		snap.speed = event.getVelocity();
		snap.bearing = absBearing + Math.PI;
		snap.distance = distance;
		snap.ownHeading = robot.getHeadingRadians();
		snap.ownVelocity = ownVelocity;

		if (namePatterns == null) {
			namePatterns = lookupPattern(event.getName());
		}

		snap.lateralDirection = lastLateralDir;
		snap.lateralSpeed = Math.abs(lateral);
		snap.ownSpeed = absVel;
		snap.advanceVelocity = ownVelocity * Math.cos(event.getBearingRadians());
		// 0 when slowing, 1 when speeding up, 0.5 when speed changed by at most 0.01.
		snap.acceleration = absVel < lastAbsVelocity - 0.01 ? 0 : (absVel > lastAbsVelocity + 0.01 ? 1 : 0.5);
		snap.lateralTicks = lateralTicks;
		// Counts scans at an unchanged velocity; any change over 0.01 restarts the count at 1.
		if (Math.abs(ownVelocity - lastVelocity2) > 0.01) {
			velocityTicks = 0;
		}
		velocityTicks++;
		lastVelocity2 = ownVelocity;
		snap.velocityTicks = velocityTicks;

		// Our own positions. The entry 8 scans back gives distance moved over 8 scans, at most 64 px
		// at full speed.
		ownTrail.add(new double[] {ownCurrentX, ownCurrentY});
		double[] old = (double[]) ownTrail.get(Math.max(0, ownTrail.size() - 9));
		snap.movedDistance = Geometry.distance(old[0], old[1], ownCurrentX, ownCurrentY);
		lastAbsVelocity = absVel;

		// Newest at the front; trimming at 6 keeps the step+1 lookups in buildShadowProfile at 5
		// or less.
		recentSnapshots.add(0, snap);
		if (recentSnapshots.size() > 6) {
			recentSnapshots.remove(6);
		}

		// The first scan gives 0 elapsed ticks, so no cooling is applied to the seeded heat.
		long elapsed = lastScanTime < 0 ? 0L : now - lastScanTime;
		if (lastScanTime < 0) {
			gunHeat = robot.getGunHeat();
		}
		gunHeat = Math.max(0.0, gunHeat - coolingRate * elapsed);

		double energyDrop = lastEnergy - event.getEnergy();
		// A speed loss over 2.01 in one scan is more than braking allows, so the enemy hit
		// something; the wall damage for the highest speed it could have had is removed from the
		// drop, and collisionBulletPower checks whether a shot is still left over.
		boolean decel = Math.abs(lastVelocity) - Math.abs(event.getVelocity()) > 2.01;
		double altPower = 0.0;
		if (decel) {
			altPower = collisionBulletPower(energyDrop, Math.abs(lastVelocity));
			energyDrop -= energyCost(Math.min(Math.abs(lastVelocity) + 1.0, Rules.MAX_VELOCITY));
		}
		// A shot is accepted only with consecutive scans, a snapshot exactly two ticks old to take
		// features from, and an estimated heat within two ticks of cooling of zero; with cooling
		// 0.1 that means heat at most 0.2.
		boolean fired = elapsed == 1L && recentSnapshots.size() > 2
			&& ((EnemySnapshot) recentSnapshots.get(2)).time == now - 2L
			&& gunHeat <= coolingRate * 2.0 + 1.0e-6;

		// Only drops matching Robocode's bullet power range of about 0.1 to 3 count; the lower
		// bound is slightly looser after a collision because the wall damage was subtracted.
		if (energyDrop > (decel ? 0.0999 : 0.09)
			&& energyDrop < 3.01 && fired) {
			if (!virtualOnly) {
				addVirtualWave(energyDrop, (EnemySnapshot) recentSnapshots.get(2));
			}
			robot.waveTracker.createWave(energyDrop);
			// Robocode gun heat after firing is 1 + power / 5; one tick of cooling is taken off
			// because the shot left a tick before it was seen.
			gunHeat = 1.0 + energyDrop / 5.0 - coolingRate;
		} else if (altPower > 0.0 && fired && !virtualOnly) {
			addWave(altPower, (EnemySnapshot) recentSnapshots.get(2), true);
		}

		lastEnergy = event.getEnergy();
		// Several thresholds can be crossed in one scan; with the lower energy falling from 50 to
		// 15, the 40 and 20 levels are both recorded now with the same lead.
		for (int segment = energySegment; segment < ENERGY_LEVELS.length; segment++) {
			if (Math.min(robot.getEnergy(), lastEnergy) < ENERGY_LEVELS[segment]) {
				leadSum[segment] += robot.getEnergy() - lastEnergy;
				aheadSum[segment] += robot.getEnergy() > lastEnergy ? 1.0 : 0.0;
				timeSum[segment] += now;
				segmentCounts[segment] += 1.0;
				energySegment = segment + 1;
			}
		}

		lastVelocity = event.getVelocity();
		// snap.bearing points from the enemy to this robot, so this cosine gives the enemy's
		// closing speed.
		advanceSpeed = Math.max(advanceSpeed * 0.9, event.getVelocity() * Math.cos(event.getHeadingRadians() - snap.bearing));
		lastPredictedX = snap.x;
		lastPredictedY = snap.y;
		centreSums[0] += Geometry.distance(ownCurrentX, ownCurrentY, Battlefield.FIELD_WIDTH / 2.0, Battlefield.FIELD_HEIGHT / 2.0);
		centreSums[1] += Geometry.distance(snap.x, snap.y, Battlefield.FIELD_WIDTH / 2.0, Battlefield.FIELD_HEIGHT / 2.0);
		centreSums[2] += Math.min(Math.min(ownCurrentX, Battlefield.FIELD_WIDTH - ownCurrentX), Math.min(ownCurrentY, Battlefield.FIELD_HEIGHT - ownCurrentY));
		centreSums[3] += Math.min(Math.min(snap.x, Battlefield.FIELD_WIDTH - snap.x), Math.min(snap.y, Battlefield.FIELD_HEIGHT - snap.y));
		centreSums[4] += 1.0;
		lastScanTime = now;

		// Walks backward so removal by index does not skip the next wave.
		for (int index = activeWaves.size() - 1; index >= 0; index--) {
			EnemyModel wave = (EnemyModel) activeWaves.get(index);
			double targetDistance = Geometry.distance(wave.originX, wave.originY, ownCurrentX, ownCurrentY);
			double traveled = wave.distanceAt(now);
			// Imaginary waves are dropped 50 px after passing, with no learning.
			if (wave.imaginary) {
				if (traveled > targetDistance + 50.0) {
					activeWaves.remove(index);
				}
				continue;
			}

			// First scan at which the wave's radius covers the robot's centre: the factor and a
			// ±20 px window are recorded here, so the wave can be scored as a miss over that
			// window later.
			if (!wave.reached && traveled >= targetDistance) {
				wave.reached = true;
				double factor = guessFactorOf(wave, ownCurrentX, ownCurrentY);
				// Half-width of 20 px at the wave's distance, in factor units; at 400 px with a
				// 0.8 rad escape angle it is 20 / 400 / 0.8 = 0.0625.
				double width = 20.0 / Math.max(targetDistance, 40.0) / wave.maxEscape;
				wave.rangeLow = factor - width;
				wave.rangeHigh = factor + width;
				// Running total of the unshadowed danger the wave actually had where the robot
				// stood; shadowWeight compares counted hits with it.
				for (int b = factorIndex(wave.rangeLow); b <= factorIndex(wave.rangeHigh); b++) {
					shadowTotal += wave.danger[b] * (1.0 - wave.shadows[b]);
				}
				// Every real wave teaches defaultModelMid where the robot was when it arrived, hit
				// or not.
				defaultModelMid.add(wave.features, factor, 1.0, defaultModelMid.size);
				flatCounts[factorBin(guessFactorOf(wave, ownCurrentX, ownCurrentY))]++;
				double total = 0.0;
				double minPdf = 1.0e9;
				for (double value : wave.danger) {
					total += value;
					minPdf = Math.min(minPdf, value);
				}
				// Danger at the visited bin and the lowest bin, each scaled so a flat profile
				// scores 1.
				weightSums[0] += wave.danger[factorIndex(guessFactorOf(wave, ownCurrentX, ownCurrentY))] * 121.0 / total;
				weightSums[1] += minPdf * 121.0 / total;
				weightSums[2] += 1.0;
				speedCounts[speedBucket(ownVelocity)]++;
				if (shadowFlags(wave) == 1) {
					visitBins[factorBin(factor)]++;
					speedNormalBins[speedBucket(ownVelocity)]++;
					distChangeFb[0] += Geometry.distance(wave.originX, wave.originY, ownCurrentX, ownCurrentY) - wave.distance;
					distChangeFb[1] += 1.0;
				} else if (shadowFlags(wave) == 0) {
					distChangeOpen[0] += Geometry.distance(wave.originX, wave.originY, ownCurrentX, ownCurrentY) - wave.distance;
					distChangeOpen[1] += 1.0;
				}
				wave.lastY = ownVelocity;
				for (int b = 0; b < 121; b++) {
					double value = (b - 60) / 60.0 * 1.15;
					profileBins[factorBin(value)] += wave.danger[b] / total;
					shadowBins[factorBin(value)] += wave.danger[b] * (1.0 - wave.shadows[b]) / total;
				}
				directionCounts[wave.lastTicks > wave.lastVelocity ? 1 : 0]++;
			}

			// 50 px past the robot the wave can no longer be matched to a bullet, so it is counted
			// as a miss: the remaining profile groups are filled, and every row is scored on how
			// much mass it put outside the recorded window.
			if (traveled > targetDistance + 50.0) {
				if (wave.reached) {
					fillAllProfiles(wave);
					updateEvidence(wave, false, wave.rangeLow, wave.rangeHigh);
				}
				if (wave.reached && wave.bestDanger >= 0.0) {
					double[] bins = new double[] {wave.rangeLow, wave.rangeHigh};
					double value = 0.0;
					for (int b = factorIndex(bins[0]); b <= factorIndex(bins[1]); b++) {
						value += wave.danger[b];
						centreStats[4] += wave.danger[b] * (1.0 - wave.shadows[b]);
					}
					centreStats[0] += wave.bestDanger;
					centreStats[1] += wave.meanDanger;
					centreStats[2] += value;
					centreStats[3] += 1.0;
				}
				activeWaves.remove(index);
			}
		}

		// Every fourth tick a training wave at the last known power is started, whether the enemy
		// fired or not, so the visit models get samples at an even rate.
		if (!virtualOnly && now % 4L == 0L && recentSnapshots.size() > 2
			&& ((EnemySnapshot) recentSnapshots.get(2)).time == now - 2L && elapsed == 1L) {
			pendingWaves.add(createWave(lastEnemyPower, (EnemySnapshot) recentSnapshots.get(2)));
		}

		// A pending wave finishes as soon as its radius reaches the robot's centre, and its factor
		// goes to defaultModelLong and all eight short models.
		for (int index = pendingWaves.size() - 1; index >= 0; index--) {
			EnemyModel wave = (EnemyModel) pendingWaves.get(index);
			if (wave.distanceAt(now) >= Geometry.distance(wave.originX, wave.originY, ownCurrentX, ownCurrentY)) {
				double factor = guessFactorOf(wave, ownCurrentX, ownCurrentY);
				defaultModelLong.add(wave.features, factor, 1.0, defaultModelLong.size);
				for (NearestNeighborBuffer model : SHORT_MODELS) {
					model.add(wave.features, factor, 1.0, model.size);
				}
				pendingWaves.remove(index);
			}
		}

		removeDeadBullets();

		// Completes at most one more profile group for one wave per scan, skipping waves created
		// this tick, which spreads the nearest-neighbour searches over several scans; when the
		// fourth group lands, the danger statistics for that wave are computed.
		for (EnemyModel wave : (ArrayList<EnemyModel>) activeWaves) {
			if (wave.binCount >= 4 || wave.startTime >= now - 1L) {
				continue;
			}
			fillNextProfile(wave);
			if (wave.binCount == 4) {
				mixProfiles(wave);
				computeDangerRange(wave);
			}
			break;
		}

		// Every wave is remixed each scan because LOG_WEIGHTS may have changed since its danger
		// was built.
		for (EnemyModel wave : (ArrayList<EnemyModel>) activeWaves) {
			mixProfiles(wave);
		}

		if (dirty) {
			rescoreWaves();
			dirty = false;
		}

		shadowRange = 620 + (0.0 * (1.0 - WaveGun2.relativeHitRate()));

		if (!virtualOnly) {
			if (robot.gunAim != null && robot.gunAim.canFire()) {
				double gunHeading = robot.getGunHeadingRadians();
				double bulletSpeed = Geometry.bulletSpeed(robot.gunAim.firePower);
				for (EnemyModel wave : (ArrayList<EnemyModel>) activeWaves) {
					// This adds a one-tick shadow for the bullet about to fire. Setting dirty
					// makes the next rescore rebuild shadows only from registered bullets.
					markShadows(wave, ownCurrentX, ownCurrentY, Math.sin(gunHeading) * bulletSpeed, Math.cos(gunHeading) * bulletSpeed, now, Long.MAX_VALUE, wave.shadows);
				}
				dirty = true;
			}
			aimAndMove();
		} else {
			// Without movement no path is chosen, so shadowGain sees no chosen waves.
			chosenCount = 0;
		}
	}

	/**
	 * A bullet that went inactive without an end time is ended at the previous tick, which trims
	 * its shadow; records are kept for 120 ticks after firing so their shadows on older waves stay
	 * in place.
	 */
	void removeDeadBullets() {
		for (int index = bullets.size() - 1; index >= 0; index--) {
			BulletRecord record = (BulletRecord) bullets.get(index);
			if (record.hitTime == Long.MAX_VALUE && !record.bullet.isActive()) {
				record.hitTime = now - 1L;
				dirty = true;
			}
			if (now - record.fireTime > 120L) {
				bullets.remove(index);
			}
		}
	}

	/**
	 * Used on ticks with no scan: waves expire by distance only, with no learning, and every wave
	 * has all its profile groups filled and remixed; setting finished drops proximityDanger to 0
	 * and makes aimAndMove stop the robot once no waves are left.
	 */
	void updateWithoutScan() {
		now = robot.getTime();
		finished = true;
		double ownCurrentX = robot.getX();
		double ownCurrentY = robot.getY();

		for (int index = activeWaves.size() - 1; index >= 0; index--) {
			EnemyModel wave = (EnemyModel) activeWaves.get(index);
			if (wave.distanceAt(now) > Geometry.distance(wave.originX, wave.originY, ownCurrentX, ownCurrentY) + 50.0) {
				activeWaves.remove(index);
			}
		}

		removeDeadBullets();
		for (EnemyModel wave : (ArrayList<EnemyModel>) activeWaves) {
			fillAllProfiles(wave);
			mixProfiles(wave);
		}
		if (dirty) {
			rescoreWaves();
			dirty = false;
		}
		aimAndMove();
	}

	/**
	 * Stores the firing point and per-tick displacement so markShadows can place the bullet at any
	 * later tick without asking the Bullet.
	 */
	void registerBullet(Bullet bullet) {
		BulletRecord record = new BulletRecord();
		record.bullet = bullet;
		record.startX = robot.getX();
		record.startY = robot.getY();
		record.dx = Math.sin(bullet.getHeadingRadians()) * bullet.getVelocity();
		record.dy = Math.cos(bullet.getHeadingRadians()) * bullet.getVelocity();
		record.fireTime = robot.getTime();
		bullets.add(record);
		dirty = true;
	}

	/**
	 * Expected damage of the wave's shot; imaginary waves carry a scaleFactor of 0.6, real ones
	 * 1.0 when adopted in onBulletResolved.
	 */
	static double waveWeight(EnemyModel wave) {
		return Battlefield.bulletDamage(wave.power) * wave.scaleFactor;
	}

	/**
	 * Robocode's wall-hit damage for a speed: |v| / 2 - 1, at least 0; speed 8 costs 3 and speed 2
	 * costs nothing.
	 */
	static double energyCost(double damage) {
		return Math.max(0.0, Math.abs(damage) / 2.0 - 1.0);
	}

	/**
	 * Checks the drop against wall damage at four possible impact speeds and returns 0 when any
	 * matches within 0.02; otherwise the surplus over the smallest damage is treated as a shot.
	 * With speed 8 and a drop of 4.5 the damages are 3, 3, 2.5 and 2, none match, and 4.5 - 2 =
	 * 2.5 is returned; results under 0.1 give 0 and results over the maximum are capped.
	 */
	static double collisionBulletPower(double energyDrop, double velocity) {
		double[] powers = new double[] {
			Math.min(velocity + 1.0, Rules.MAX_VELOCITY), velocity,
			Math.max(0.0, velocity - 1.0), Math.max(0.0, velocity - 2.0)
		};
		for (double power : powers) {
			if (Math.abs(energyDrop - energyCost(power)) < 0.02) {
				return 0.0;
			}
		}
		double energy = Math.min(Rules.MAX_BULLET_POWER, energyDrop - energyCost(powers[3]));
		return energy >= 0.1 ? energy : 0.0;
	}

	/**
	 * Passes imaginary as false, so the wave is learned from and surfed at full weight.
	 */
	void addVirtualWave(double energy, EnemySnapshot snap) {
		addWave(energy, snap, false);
	}

	/**
	 * Imaginary waves skip learnFromWave and so leave the power averages and counters alone; both
	 * kinds get full profiles and set dirty so existing bullets shadow them.
	 */
	void addWave(double energy, EnemySnapshot snap, boolean imaginary) {
		EnemyModel wave = createWave(energy, snap);
		wave.imaginary = imaginary;

		if (imaginary) {
			virtualWaveCount++;
			wave.scaleFactor = 0.6;
			computeProfiles(wave);
			activeWaves.add(wave);
			dirty = true;
			return;
		}

		learnFromWave(wave);
		computeProfiles(wave);
		activeWaves.add(wave);
		dirty = true;
	}

	/**
	 * The power becomes lastEnemyPower and moves the average by 10 percent: an average of 1.9 and
	 * a shot of 3.0 give 2.01.
	 */
	void learnFromWave(EnemyModel wave) {
		double travel = wave.power;
		lastEnemyPower = travel;
		lastHitTime = robot.getTime();
		totalEnemyPower += travel;
		averageEnemyPower = averageEnemyPower * 0.9 + travel * 0.1;
		waveCount++;
		distanceBins[distanceBin(wave.distance)]++;
		directionBins[shadowFlags(wave)]++;
		for (int feature = 0; feature < 10; feature++) {
			featureBins[feature][(int) Geometry.clamp(0.0, wave.features[feature] * 5.0, 4.0)]++;
		}
	}

	/**
	 * Needs at least two snapshots; the origin is the enemy's position one scan back, matching
	 * startTime now - 1, while the features come from the snapshot passed in. Every feature is
	 * scaled to about 0..1: with 420 px and a wave speed of 14, the flight time is 30 ticks and
	 * feature 0 is 30 / 70 = 0.43; feature 2 maps an advancing velocity of -8..8 onto 0..1;
	 * features 6 and 8 divide tick counts by the flight time and are capped at 1.
	 */
	EnemyModel createWave(double energy, EnemySnapshot snap) {
		EnemySnapshot prev = (EnemySnapshot) recentSnapshots.get(1);
		EnemyModel wave = new EnemyModel();
		wave.power = energy;
		wave.speed = Geometry.bulletSpeed(energy);
		wave.maxEscape = Battlefield.maxEscapeAngle(wave.speed);
		wave.startTime = now - 1L;
		wave.originX = prev.x;
		wave.originY = prev.y;
		wave.direction = snap.lateralDirection;
		wave.baseAngle = snap.bearing;
		wave.lateralSpeed = snap.lateralSpeed;
		wave.distance = snap.distance;

		double approach = snap.distance / wave.speed;
		wave.features = new double[] {
			Math.min(1.0, approach / 70.0),
			snap.lateralSpeed / Rules.MAX_VELOCITY,
			(snap.advanceVelocity + 8.0) / 16.0,
			snap.acceleration,
			Battlefield.escapeFraction(snap.x, snap.y, snap.bearing, snap.distance, snap.lateralDirection, wave.maxEscape * 1.3),
			Battlefield.escapeFraction(snap.x, snap.y, snap.bearing, snap.distance, -snap.lateralDirection, wave.maxEscape),
			Math.min(1.0, snap.lateralTicks / approach),
			snap.ownSpeed / Rules.MAX_VELOCITY,
			Math.min(1.0, snap.velocityTicks / approach),
			Math.min(1.0, snap.movedDistance / 64.0)
		};
		return wave;
	}

	/**
	 * Kernel width is 18 px at the wave's distance converted to bins at 60 bins per 1.15 of
	 * factor, and never under 1.5 bins; at 400 px and 0.8 rad it is 18 / 400 / 0.8 / 1.15 * 60 ≈
	 * 2.9 bins. Row 0 is a fixed prior with two kernels: one at factor 0 and one at lateralSpeed /
	 * 8, which reaches factor 1 at full lateral speed.
	 */
	void computeProfiles(EnemyModel wave) {
		wave.grid = new double[TOTAL_FEATURES][121];
		wave.kernelWidth = Math.max(1.5, 18.0 / wave.distance / wave.maxEscape / 1.15 * 60.0);
		double[][] grid = wave.grid;

		for (int feature = 1; feature < TOTAL_FEATURES; feature++) {
			Arrays.fill(grid[feature], 1.0 / 121.0);
		}
		addGaussian(grid[0], 0.0, 1.0, wave.kernelWidth * 1.5);
		addGaussian(grid[0], wave.lateralSpeed / Rules.MAX_VELOCITY, 1.0, wave.kernelWidth * 1.5);
		normalize(grid[0]);

		fillBaseProfiles(wave);

		double[] weights = posteriorWeights();
		// Groups match the switch cases in fillNextProfile: group 0 fills rows 3, 4 and 6, group 1
		// rows 8-12, group 2 rows 13-14, and group 3 row 15.
		double[] groupScores = new double[] {
			weights[3] + weights[4] + weights[6],
			weights[8] + weights[9] + weights[10] + weights[11] + weights[12],
			weights[13] + weights[14],
			weights[15]
		};
		// Order the remaining profile groups so the most trusted one is filled first
		wave.bins = new int[] {0, 1, 2, 3};
		for (int index = 1; index < 4; index++) {
			for (int cursor = index; cursor > 0 && groupScores[wave.bins[cursor]] > groupScores[wave.bins[cursor - 1]]; cursor--) {
				int tmp = wave.bins[cursor];
				wave.bins[cursor] = wave.bins[cursor - 1];
				wave.bins[cursor - 1] = tmp;
			}
		}
		// Only the highest-scoring group is filled now; recordScan fills the rest one per scan,
		// and fillAllProfiles completes them before any learning.
		fillNextProfile(wave);
		wave.patternProfile = buildShadowProfile(wave);
		mixProfiles(wave);
	}

	/**
	 * Finds the first roster entry whose second string contains the name between newlines and
	 * parses its first string as '+'-separated "TYPE@step" parts into {mode, step, parameter}. A
	 * type starting with K gives mode 2 with the number after K as the parameter; other types give
	 * their three-character slot in the fixed string, 0 to 6. No match returns an empty array, not
	 * null.
	 */
	static double[][] lookupPattern(String name) {
		String key = "\n" + name + "\n";
		for (String[] entry : RobotRoster.entries) {
			if (entry[1].contains(key)) {
				String[] parts = entry[0].split("\\+");
				double[][] scored = new double[parts.length][];
				for (int index = 0; index < parts.length; index++) {
					int atIndex = parts[index].indexOf('@');
					String type = parts[index].substring(0, atIndex);
					boolean bullet = type.charAt(0) == 'K';
					scored[index] = new double[] {
						bullet ? 2 : "HO LA K  LI LW CI CW".indexOf(type) / 3,
						Integer.parseInt(parts[index].substring(atIndex + 1)),
						bullet ? Double.parseDouble(type.substring(1)) : 0.0
					};
				}
				return scored;
			}
		}
		return new double[0][];
	}

	/**
	 * Builds a profile from the enemy's roster patterns: each usable pattern predicts a bearing
	 * from the snapshot step scans back and puts a bell of 1.2-bin sigma there. Weights halve for
	 * each later pattern whether or not it was usable, so the first pattern weighs 1, the next
	 * 0.5, and so on. It returns null when no pattern had two consecutive snapshots, and
	 * mixProfiles then leaves the learned danger unblended.
	 */
	double[] buildShadowProfile(EnemyModel wave) {
		if (namePatterns == null || namePatterns.length == 0) {
			return null;
		}
		double[] profile = new double[121];
		double weight = 1.0;
		boolean hasSample = false;
		for (double[] pattern : namePatterns) {
			int step = (int) pattern[1];
			if (recentSnapshots.size() <= step + 1) {
				weight *= 0.5;
				continue;
			}
			// Both the step and step+1 snapshots must be exactly that many ticks old, because the
			// turn rate is measured between them.
			if (((EnemySnapshot) recentSnapshots.get(step)).time != now - step
				|| ((EnemySnapshot) recentSnapshots.get(step + 1)).time != now - step - 1L) {
				weight *= 0.5;
				continue;
			}
			double bearing = predictBearing((int) pattern[0], (EnemySnapshot) recentSnapshots.get(step), (EnemySnapshot) recentSnapshots.get(step + 1), pattern[2], wave.speed);
			// Converts the bearing to a bin in the wave's own frame (factor 0 at bin 60, sign by
			// orbit direction) and clamps it to 0..120.
			double factor = Geometry.clamp(0.0, Utils.normalRelativeAngle(bearing - wave.baseAngle) / wave.maxEscape * wave.direction / 1.15 * 60.0 + 60.0, 120.0);
			for (int index = 0; index < 121; index++) {
				double point = (index - factor) / 1.2;
				profile[index] += weight * Math.exp(-point * point / 2.0);
			}
			hasSample = true;
			weight *= 0.5;
		}
		if (!hasSample) {
			return null;
		}
		normalize(profile);
		return profile;
	}

	/**
	 * Predicts the bearing from the enemy to this robot as the snapshot saw it. Mode 0 gives the
	 * direct bearing; mode 1 adds asin of lateral speed over bullet speed; mode 2 divides lateral
	 * speed by the parsed parameter. Modes 3 to 6 step this robot forward tick by tick, adding the
	 * last heading change per tick in modes 5 and 6, until a bullet at the given speed could have
	 * covered the distance.
	 */
	static double predictBearing(int mode, EnemySnapshot snap, EnemySnapshot next, double little, double scale) {
		double bearing = Geometry.angleTo(snap.x, snap.y, snap.ownX, snap.ownY);
		double drift = snap.ownVelocity * Math.sin(snap.ownHeading - bearing);
		if (mode == 0) {
			return bearing;
		}
		if (mode == 1) {
			return bearing + Math.asin(Geometry.clamp(-1.0, drift / scale, 1.0));
		}
		if (mode == 2) {
			return bearing + drift / little;
		}

		boolean insideField = mode == 4 || mode == 6;
		double turnChange = mode >= 5 ? Utils.normalRelativeAngle(snap.ownHeading - next.ownHeading) : 0.0;
		double forwardMomentum = snap.ownX;
		double sidewaysMomentum = snap.ownY;
		double heading = snap.ownHeading;

		// forwardMomentum and sidewaysMomentum hold the projected x and y; the walk stops after 99
		// ticks, or in modes 4 and 6 at the first step that would leave the field, clamped to the
		// 18 px margin.
		for (int step = 1; step < 100; step++) {
			if (Geometry.distance(forwardMomentum, sidewaysMomentum, snap.x, snap.y) <= scale * step) {
				break;
			}
			heading += turnChange;
			double nextX = forwardMomentum + snap.ownVelocity * Math.sin(heading);
			double nextY = sidewaysMomentum + snap.ownVelocity * Math.cos(heading);
			if (insideField && !Battlefield.inField(nextX, nextY, 18.0)) {
				forwardMomentum = Geometry.clamp(18.0, nextX, Battlefield.FIELD_WIDTH - 18.0);
				sidewaysMomentum = Geometry.clamp(18.0, nextY, Battlefield.FIELD_HEIGHT - 18.0);
				break;
			}
			forwardMomentum = nextX;
			sidewaysMomentum = nextY;
		}
		return Geometry.angleTo(snap.x, snap.y, forwardMomentum, sidewaysMomentum);
	}

	/**
	 * Fills the next group in wave.bins order and advances binCount, so it must only be called
	 * while binCount is under 4. Case 0 uses 50 neighbours with a half-life of 60 for row 3; row 4
	 * weighs up to 100 neighbours by key alone, and row 6 takes the 30 closest after sorting and
	 * decays them with a half-life of 300. If defaultModelLong is empty, rows 4 and 6 keep their
	 * uniform start. The short-model cases use a half-life of 1e9, so age has practically no
	 * effect.
	 */
	void fillNextProfile(EnemyModel wave) {
		double[][] grid = wave.grid;
		switch (wave.bins[wave.binCount++]) {
			case 0:
				fillFromModel(grid[3], defaultModelMid, wave, 50, 60.0);
				if (defaultModelLong.size > 0) {
					Arrays.fill(grid[4], 0.0);
					Arrays.fill(grid[6], 0.0);
					int localCount = defaultModelLong.nearest(wave.features, Math.min(defaultModelLong.size, 100), sortOrder, sortKeys);
					for (int index = 0; index < localCount; index++) {
						addGaussian(grid[4], defaultModelLong.values[sortOrder[index]], 1.0 / (0.5 + sortKeys[index]), wave.kernelWidth);
					}
					sortSamples(localCount);
					for (int index = 0; index < Math.min(localCount, 30); index++) {
						addGaussian(grid[6], defaultModelLong.values[sortOrder[index]], Math.pow(0.5, defaultModelLong.age(sortOrder[index]) / 300.0) / (0.5 + sortKeys[index]), wave.kernelWidth);
					}
					normalize(grid[4]);
					normalize(grid[6]);
				}
				break;
			case 1:
				for (int index = 0; index < 5; index++) {
					fillFromModel(grid[8 + index], SHORT_MODELS[index], wave, 120, 1.0e9);
				}
				break;
			case 2:
				fillFromModel(grid[13], SHORT_MODELS[5], wave, 120, 1.0e9);
				fillFromModel(grid[14], SHORT_MODELS[6], wave, 120, 1.0e9);
				break;
			default:
				fillFromModel(grid[15], SHORT_MODELS[7], wave, 120, 1.0e9);
		}
	}

	/**
	 * Used before any learning from a wave so every row can be scored by updateEvidence.
	 */
	void fillAllProfiles(EnemyModel wave) {
		while (wave.binCount < 4) {
			fillNextProfile(wave);
		}
	}

	/**
	 * Rebuilds the rows that change when a bullet is resolved. The nearest samples from
	 * defaultModelShort are sorted by key: all of them go into row 19 without decay; the first 60
	 * go into row 7; the first 20, 8 and 3 go into rows 2, 5 and 1 with half-lives of 80, 20 and 4
	 * ages, so row 1 follows only the most recent close hits. With no samples these rows stay
	 * zero, and normalize turns them uniform.
	 */
	void fillBaseProfiles(EnemyModel wave) {
		double[][] grid = wave.grid;
		Arrays.fill(grid[1], 0.0);
		Arrays.fill(grid[2], 0.0);
		Arrays.fill(grid[5], 0.0);
		Arrays.fill(grid[7], 0.0);
		Arrays.fill(grid[TOTAL_FEATURES - 2], 0.0);

		if (defaultModelShort.size > 0) {
			int localCount = defaultModelShort.nearest(wave.features, Math.min(defaultModelShort.size, 200), sortOrder, sortKeys);
			sortSamples(localCount);
			for (int index = 0; index < localCount; index++) {
				double age = defaultModelShort.age(sortOrder[index]);
				double value = defaultModelShort.values[sortOrder[index]];
				addGaussian(grid[TOTAL_FEATURES - 2], value, 1.0 / (0.5 + sortKeys[index]), wave.kernelWidth);
				if (index < 60) {
					if (index < 3) {
						addGaussian(grid[1], value, Math.pow(0.5, age / 4.0) / (0.5 + sortKeys[index]), wave.kernelWidth);
					}
					if (index < 8) {
						addGaussian(grid[5], value, Math.pow(0.5, age / 20.0) / (0.5 + sortKeys[index]), wave.kernelWidth);
					}
					if (index < 20) {
						addGaussian(grid[2], value, Math.pow(0.5, age / 80.0) / (0.5 + sortKeys[index]), wave.kernelWidth);
					}
					addGaussian(grid[7], value, 1.0 / (0.5 + sortKeys[index]), wave.kernelWidth);
				}
			}
		}

		for (int index = 0; index < LONG_PROFILES.length; index++) {
			Arrays.fill(grid[FIRST_PROFILE_INDEX + index], 0.0);
			fillFromModel(grid[FIRST_PROFILE_INDEX + index], LONG_MODELS[index], wave, 60, 1.0e9);
		}

		normalize(grid[TOTAL_FEATURES - 2]);
		normalize(grid[1]);
		normalize(grid[2]);
		normalize(grid[5]);
		normalize(grid[7]);
		mixProfiles(wave);
	}

	/**
	 * Every grid row sums to 1 and the weights sum to 1, so the mixed danger also sums to 1; a
	 * pattern profile then takes 80 percent of the result.
	 */
	static void mixProfiles(EnemyModel wave) {
		double[] weights = posteriorWeights();
		Arrays.fill(wave.danger, 0.0);
		for (int feature = 0; feature < TOTAL_FEATURES; feature++) {
			for (int index = 0; index < 121; index++) {
				wave.danger[index] += weights[feature] * wave.grid[feature][index];
			}
		}
		if (wave.patternProfile != null) {
			for (int index = 0; index < 121; index++) {
				wave.danger[index] = (1.0 - 0.8) * wave.danger[index] + 0.8 * wave.patternProfile[index];
			}
		}
	}

	/**
	 * Each of up to limit neighbours adds a kernel weighted by 1 / (0.5 + key), so key 0 weighs 2
	 * and key 1.5 weighs 0.5, and the weight halves every decayHalfLife of age. An empty model
	 * yields a uniform row.
	 */
	void fillFromModel(double[] profile, NearestNeighborBuffer model, EnemyModel wave, int limit, double decayHalfLife) {
		if (model.size == 0) {
			Arrays.fill(profile, 1.0 / 121.0);
			return;
		}
		Arrays.fill(profile, 0.0);
		int localCount = model.nearest(wave.features, Math.min(model.size, limit), sortOrder, sortKeys);
		for (int index = 0; index < localCount; index++) {
			double age = model.age(sortOrder[index]);
			addGaussian(profile, model.values[sortOrder[index]], Math.pow(0.5, age / decayHalfLife) / (0.5 + sortKeys[index]), wave.kernelWidth);
		}
		normalize(profile);
	}

	/**
	 * Softmax of LOG_WEIGHTS, shifted by the maximum so exp cannot overflow. Each row then gets a
	 * floor of 0.01, and the other 0.79 of the total is shared in proportion; with equal log
	 * weights every row gets 0.01 + 0.79 / 21 ≈ 0.048.
	 */
	static double[] posteriorWeights() {
		double maxLogWeight = Double.NEGATIVE_INFINITY;
		for (double weight : LOG_WEIGHTS) {
			maxLogWeight = Math.max(maxLogWeight, weight);
		}
		double[] result = new double[TOTAL_FEATURES];
		double sum = 0.0;
		for (int index = 0; index < TOTAL_FEATURES; index++) {
			result[index] = Math.exp(1.0 * (LOG_WEIGHTS[index] - maxLogWeight));
			sum += result[index];
		}
		for (int index = 0; index < TOTAL_FEATURES; index++) {
			result[index] = 0.01 + (1.0 - TOTAL_FEATURES * 0.01) * result[index] / sum;
		}
		return result;
	}

	/**
	 * Scores each row by the mass it put in the window: the log of that mass for a hit, the log of
	 * the rest for a miss, floored at 0.001 (about -6.9). Old evidence decays by 0.985 per update,
	 * halving in about 46 updates, so rows that recently predicted well dominate. A wave without a
	 * grid is ignored.
	 */
	static void updateEvidence(EnemyModel wave, boolean hit, double low, double high) {
		if (wave.grid == null) {
			return;
		}
		int minIndex = factorIndex(low);
		int maxIndex = factorIndex(high);
		for (int feature = 0; feature < TOTAL_FEATURES; feature++) {
			double mass = 0.0;
			for (int index = minIndex; index <= maxIndex; index++) {
				mass += wave.grid[feature][index];
			}
			double probability = hit ? mass : 1.0 - mass;
			LOG_WEIGHTS[feature] = LOG_WEIGHTS[feature] * 0.985 + Math.log(Math.max(probability, 0.001));
		}
	}

	/**
	 * Lists only rows with a mixing weight of at least 0.05, named as in the grid layout.
	 */
	static String describeWeights() {
		double[] weights = posteriorWeights();
		StringBuilder builder = new StringBuilder();
		for (int feature = 0; feature < TOTAL_FEATURES; feature++) {
			String name = feature < 8 ? FEATURE_NAMES[feature]
				: (feature == TOTAL_FEATURES - 1 ? "uniform"
				: (feature == TOTAL_FEATURES - 2 ? "hitWide"
				: (feature < FIRST_PROFILE_INDEX ? "s" + (feature - 8)
				: (feature < SECOND_PROFILE_INDEX ? "h" + (feature - FIRST_PROFILE_INDEX)
				: "p" + (feature - SECOND_PROFILE_INDEX)))));
			if (weights[feature] >= 0.05) {
				builder.append(String.format("%s:%.2f,", name, weights[feature]));
			}
		}
		return builder.toString();
	}

	/**
	 * Sums the weights of rows 3, 4, 6 and 8-15, which are exactly the rows filled group by group
	 * by fillNextProfile.
	 */
	static double sumSelectedWeights() {
		double[] weights = posteriorWeights();
		double sum = 0.0;
		for (int feature = 3; feature < FIRST_PROFILE_INDEX; feature++) {
			if (feature == 5 || feature == 7) {
				continue;
			}
			sum += weights[feature];
		}
		return sum;
	}

	/**
	 * Insertion sort of the first localCount keys in ascending order, moving the buffer indexes
	 * with them, so index 0 is the smallest key afterwards.
	 */
	void sortSamples(int localCount) {
		for (int index = 1; index < localCount; index++) {
			double key = sortKeys[index];
			int targetIndex = sortOrder[index];
			int cursor;
			for (cursor = index - 1; cursor >= 0 && sortKeys[cursor] > key; cursor--) {
				sortKeys[cursor + 1] = sortKeys[cursor];
				sortOrder[cursor + 1] = sortOrder[cursor];
			}
			sortKeys[cursor + 1] = key;
			sortOrder[cursor + 1] = targetIndex;
		}
	}

	/**
	 * Adds a kernel of height weight that falls off as 1 / (1 + d²), with d the bin distance over
	 * width, across all 121 bins. The factor maps to bin factor / 1.15 * 60 + 60, so factor 0.5
	 * centres at bin 86.1.
	 */
	static void addGaussian(double[] profile, double factor, double weight, double width) {
		double center = factor / 1.15 * 60.0 + 60.0;
		for (int index = 0; index < 121; index++) {
			double point = (index - center) / width;
			profile[index] += weight / (1.0 + point * point);
		}
	}

	/**
	 * A zero or negative total gives a uniform row instead of dividing by zero; assumes 121
	 * entries.
	 */
	static void normalize(double[] profile) {
		double sum = 0.0;
		for (double value : profile) {
			sum += value;
		}
		for (int index = 0; index < 121; index++) {
			profile[index] = sum > 0 ? profile[index] / sum : 1.0 / 121.0;
		}
	}

	/**
	 * Angle off the wave's base bearing in units of the escape angle, signed so positive means
	 * continuing in the orbit direction the robot had when the wave was fired.
	 */
	static double guessFactorOf(EnemyModel wave, double targetX, double targetY) {
		return Utils.normalRelativeAngle(Geometry.angleTo(wave.originX, wave.originY, targetX, targetY) - wave.baseAngle) / wave.maxEscape * wave.direction;
	}

	/**
	 * Inverse of the bin mapping, rounded and clamped: factor 0.3 gives round(75.65) = 76, and
	 * anything beyond ±1.15 lands in bin 0 or 120.
	 */
	static int factorIndex(double factor) {
		return (int) Geometry.clamp(0, Math.round(factor / 1.15 * 60.0 + 60.0), 120);
	}

	/**
	 * Matches a finished enemy bullet to the wave that fired it and learns from that wave. A hit
	 * raises lastEnergy by the enemy's hit bonus so the next scan's energy difference stays
	 * correct. Every row is then scored as a hit over ±1.5 bins around the bullet's factor; the
	 * factor trains defaultModelShort and all LONG_MODELS, the wave is dropped, and the base
	 * profiles of the remaining waves are rebuilt from the updated models. An unmatched bullet
	 * teaches nothing.
	 */
	void onBulletResolved(Bullet finishedBullet, boolean hit) {
		long time = robot.getTime();
		double scale = Geometry.bulletSpeed(finishedBullet.getPower());
		EnemyModel wave = null;
		double best = 60.0;

		for (EnemyModel candidate : (ArrayList<EnemyModel>) activeWaves) {
			double difference = Math.abs(candidate.distanceAt(time) - Geometry.distance(candidate.originX, candidate.originY, finishedBullet.getX(), finishedBullet.getY()));
			// A bullet is matched to a real wave of the same speed whose radius is within
			// 60 px of the bullet's distance from the source. The closest such wave wins.
			if (!candidate.imaginary && Math.abs(candidate.speed - scale) < 0.01 && difference < best) {
				wave = candidate;
				best = difference;
			}
		}

		// Fallback: an imaginary wave of any speed is adopted, converted to a real wave with the
		// bullet's power, and counted in learning.
		if (wave == null) {
			for (EnemyModel candidate : (ArrayList<EnemyModel>) activeWaves) {
				double difference = Math.abs(candidate.distanceAt(time) - Geometry.distance(candidate.originX, candidate.originY, finishedBullet.getX(), finishedBullet.getY()));
				if (candidate.imaginary && difference < best) {
					wave = candidate;
					best = difference;
				}
			}
			if (wave != null) {
				wave.imaginary = false;
				wave.scaleFactor = 1.0;
				wave.power = finishedBullet.getPower();
				wave.speed = scale;
				wave.maxEscape = Battlefield.maxEscapeAngle(scale);
				learnFromWave(wave);
				hitCount++;
			}
		}

		if (hit) {
			lastEnergy += Rules.getBulletHitBonus(finishedBullet.getPower());
		}

		if (wave == null) {
			if (hit && !virtualOnly) {
				fireCount++;
				unmatchedHits++;
			}
			return;
		}

		if (hit) {
			fireCount++;
		}
		if (!hit) {
			hitsRecorded++;
		}

		// The bullet's own heading fixes the factor exactly, so the robot's position at impact is
		// not needed.
		double factor = Utils.normalRelativeAngle(finishedBullet.getHeadingRadians() - wave.baseAngle) / wave.maxEscape * wave.direction;
		if (hit) {
			hitDistanceBins[distanceBin(wave.distance)]++;
			lateralBins[factorBin(factor)]++;
			gunBins[shadowFlags(wave)]++;
			speedHits[speedBucket(robot.getVelocity())]++;
			if (shadowFlags(wave) == 1) {
				hitBins[factorBin(factor)]++;
				speedHitBins[speedBucket(robot.getVelocity())]++;
			}
			for (int feature = 0; feature < 10; feature++) {
				featureHitBins[feature][(int) Geometry.clamp(0.0, wave.features[feature] * 5.0, 4.0)]++;
			}
			double total = 0.0;
			for (double value : wave.danger) {
				total += value;
			}
			hitSummary[0] += wave.danger[factorIndex(factor)] * 121.0 / total;
			hitSummary[1] += 1.0;
			double shadow = wave.shadows[factorIndex(factor)];
			hitFactorBins[shadow >= 0.99 ? 2 : (shadow >= 0.4 ? 1 : 0)]++;
			for (double value : wave.shadows) {
				shadowSumTotal += value;
			}
			shadowCount += 121.0;
		}

		// 1.5 bins expressed as a factor: 1.5 * 1.15 / 60 ≈ 0.029.
		double width = 1.5 * 1.15 / 60.0;
		fillAllProfiles(wave);
		updateEvidence(wave, true, factor - width, factor + width);
		defaultModelShort.add(wave.features, factor, 1.0, defaultModelShort.size);
		for (NearestNeighborBuffer model : LONG_MODELS) {
			model.add(wave.features, factor, 1.0, 0L);
		}
		activeWaves.remove(wave);
		for (EnemyModel activeWave : (ArrayList<EnemyModel>) activeWaves) {
			fillBaseProfiles(activeWave);
		}
	}

	/**
	 * A bullet with an end time adds shadow only up to that tick, so a bullet that hit something
	 * early stops covering later bins.
	 */
	void rescoreWaves() {
		for (EnemyModel wave : (ArrayList<EnemyModel>) activeWaves) {
			// shadows is always rebuilt from scratch, so removed or finished bullets drop out of it.
			Arrays.fill(wave.shadows, 0.0);
			for (BulletRecord bullet : (ArrayList<BulletRecord>) bullets) {
				markShadows(wave, bullet.startX, bullet.startY, bullet.dx, bullet.dy, bullet.fireTime, bullet.hitTime, wave.shadows);
			}
		}
	}

	// Marks the bins of a wave that a bullet's path covers while crossing the wave ring.
	void markShadows(EnemyModel wave, double startX, double startY, double dx, double dy, long startTime, long endTime, double[] accumulator) {
		// Starts at the first tick when both the bullet and the wave exist, and stops at the
		// bullet's end or 90 ticks past now, whichever comes first.
		long from = Math.max(startTime, wave.startTime) + 1L;
		long to = Math.min(endTime, now + 90L);
		for (long time = from; time <= to; time++) {
			// relX and relY are the bullet's position relative to the wave origin at the start of
			// tick time - 1, and nextX and nextY its position one tick later.
			double dt = time - 1L - startTime;
			double relX = startX + dx * dt - wave.originX;
			double relY = startY + dy * dt - wave.originY;
			double nextX = relX + dx;
			double nextY = relY + dy;
			// A bullet that leaves the field stops casting shadow.
			if (!Battlefield.inField(nextX + wave.originX, nextY + wave.originY, 0.0)) {
				break;
			}
			// outer is the wave radius one tick before and inner the radius after one more tick of
			// travel, so the band between them is what the wave sweeps in this tick; hole is the
			// radius one tick earlier still.
			double outer = wave.distanceAt(time - 1L);
			double inner = outer + wave.speed;
			double metricOuter = relX * relX + relY * relY;
			double metricInner = nextX * nextX + nextY * nextY;
			double hole = Math.max(0.0, outer - wave.speed);
			// Segments wholly inside the hole lie behind the wave's band and are skipped.
			if (metricOuter < hole * hole && metricInner < hole * hole) {
				continue;
			}
			double ring = inner * inner + dx * dx + dy * dy;
			// Quick rejection when the segment end and the point one tick before its start are
			// both beyond the band's radius padded by the bullet's step.
			if (metricInner > ring && metricOuter - 2.0 * (relX * dx + relY * dy) + dx * dx + dy * dy > ring) {
				continue;
			}
			// The band swept this tick counts fully, the band just behind it at half weight, and
			// the previous segment against this band at half weight, which smooths coverage for
			// bullets that cross between ticks.
			addIntersectionRisk(wave, relX, relY, dx, dy, outer, inner, 1.0, accumulator);
			if (outer > 0.0) {
				addIntersectionRisk(wave, relX, relY, dx, dy, hole, outer, 0.5, accumulator);
			}
			if (time - 2L >= startTime) {
				addIntersectionRisk(wave, relX - dx, relY - dy, dx, dy, outer, inner, 0.5, accumulator);
			}
		}
	}

	/**
	 * Ratio of counted enemy hits to the unshadowed danger the robot actually stood in, each with
	 * 3 added so early values start near 1, clamped to 0.3..3; 12 hits against a total of 6 gives
	 * 15 / 9 ≈ 1.67.
	 */
	static double shadowWeight() {
		return Geometry.clamp(0.3, (fireCount + 3) / (shadowTotal + 3.0), 3.0);
	}

	// Danger that a bullet fired now would shadow on the chosen wave ranges; total[0] gets the whole shadowed mass.
	double shadowGain(double startX, double startY, double heading, double speed, long startTime, double[] total) {
		double dx = Math.sin(heading) * speed;
		double dy = Math.cos(heading) * speed;
		double weight = shadowWeight();
		double danger = 0.0;
		total[0] = 0.0;
		for (int index = 0; index < chosenCount; index++) {
			EnemyModel wave = chosenWaves[index];
			Arrays.fill(segmentBuffer, 0.0);
			markShadows(wave, startX, startY, dx, dy, startTime, Long.MAX_VALUE, segmentBuffer);
			int from = factorIndex(chosenBins[index][0]);
			int to = factorIndex(chosenBins[index][1]);
			double covered = 0.0;
			for (int bin = 0; bin < 121; bin++) {
				if (segmentBuffer[bin] > 0.0) {
					// Counts only the part of each bin not already shadowed by earlier bullets, so
					// overlapping shadows are not counted twice.
					double value = wave.danger[bin] * Math.min(segmentBuffer[bin], 1.0 - wave.shadows[bin]);
					total[0] += value * weight;
					if (bin >= from && bin <= to) {
						covered += value;
					}
				}
			}
			danger += covered * weight * waveWeight(wave);
		}
		return danger;
	}

	/**
	 * Factor of the best bin in the chosen window of the index-th chosen wave.
	 */
	double chosenFactor(int index) {
		return peakFactor(chosenWaves[index], chosenBins[index]);
	}

	// Heading for a bullet fired from (x, y) at the given time that meets the wave's ray at the given factor.
	static double interceptAngle(EnemyModel wave, double factor, double x, double y, double speed, long time) {
		// Follows the point on the wave moving along that factor's ray at the wave's speed and
		// solves |rel + v t| = speed * t for the bullet's flight time t. With equal speeds the
		// equation is linear; otherwise the smallest positive root is used. NaN means no meeting
		// point ahead.
		double angle = wave.baseAngle + factor * wave.maxEscape * wave.direction;
		double vx = Math.sin(angle) * wave.speed;
		double vy = Math.cos(angle) * wave.speed;
		double relX = wave.originX + vx * (time - wave.startTime) - x;
		double relY = wave.originY + vy * (time - wave.startTime) - y;
		double a = vx * vx + vy * vy - speed * speed;
		double b = 2.0 * (relX * vx + relY * vy);
		double c = relX * relX + relY * relY;
		double t;
		if (Math.abs(a) < 1e-06) {
			t = -c / b;
		} else {
			double discriminant = b * b - 4.0 * a * c;
			if (discriminant < 0.0) {
				return Double.NaN;
			}
			double root = Math.sqrt(discriminant);
			double first = (-b - root) / (2.0 * a);
			double second = (-b + root) / (2.0 * a);
			t = Math.min(first, second) > 0.0 ? Math.min(first, second) : Math.max(first, second);
		}
		if (!(t > 0.0)) {
			return Double.NaN;
		}
		// Robocode headings use atan2(x, y): 0 points north and angles grow clockwise.
		return Math.atan2(relX + vx * t, relY + vy * t);
	}

	/**
	 * Splits the segment rel + s * d, s from 0 to 1, at every point where it crosses the two
	 * circles, and keeps each piece whose midpoint lies between the radii. The piece's endpoints
	 * become factor bins, and each bin gets its fractional overlap times weight, capped at 1. A
	 * piece spanning 59.7 to 61.2 adds 0.8 to bin 60 and 0.7 to bin 61.
	 */
	void addIntersectionRisk(EnemyModel wave, double relX, double relY, double dx, double dy, double innerRadius, double outerRadius, double weight, double[] accumulator) {
		double[] cuts = new double[6];
		int cutCount = 0;
		cuts[cutCount++] = 0.0;
		cuts[cutCount++] = 1.0;
		double a = dx * dx + dy * dy;
		double b = 2.0 * (relX * dx + relY * dy);
		for (int pass = 0; pass < 2; pass++) {
			double radius = pass == 0 ? innerRadius : outerRadius;
			double discriminant = b * b - 4.0 * a * (relX * relX + relY * relY - radius * radius);
			if (discriminant > 0.0) {
				double root = Math.sqrt(discriminant);
				double first = (-b - root) / (2.0 * a);
				double second = (-b + root) / (2.0 * a);
				if (first > 0.0 && first < 1.0) {
					cuts[cutCount++] = first;
				}
				if (second > 0.0 && second < 1.0) {
					cuts[cutCount++] = second;
				}
			}
		}
		Arrays.sort(cuts, 0, cutCount);
		for (int index = 0; index + 1 < cutCount; index++) {
			double middle = (cuts[index] + cuts[index + 1]) / 2.0;
			double middleX = relX + dx * middle;
			double middleY = relY + dy * middle;
			double radius = Math.sqrt(middleX * middleX + middleY * middleY);
			if (radius >= innerRadius && radius <= outerRadius) {
				double startFactor = guessFactorAt(wave, relX + dx * cuts[index], relY + dy * cuts[index]);
				double endFactor = guessFactorAt(wave, relX + dx * cuts[index + 1], relY + dy * cuts[index + 1]);
				double low = Math.min(startFactor, endFactor) / 1.15 * 60.0 + 60.0;
				double high = Math.max(startFactor, endFactor) / 1.15 * 60.0 + 60.0;
				int firstBin = (int) Math.max(0.0, Math.floor(low + 0.5));
				int lastBin = (int) Math.min(120.0, Math.floor(high + 0.5));
				for (int bin = firstBin; bin <= lastBin; bin++) {
					double overlap = Math.min(high, bin + 0.5) - Math.max(low, bin - 0.5);
					if (overlap > 0.0) {
						accumulator[bin] = Math.min(1.0, accumulator[bin] + overlap * weight);
					}
				}
			}
		}
	}

	/**
	 * Same factor as guessFactorOf, for a point already given relative to the wave origin.
	 */
	static double guessFactorAt(EnemyModel wave, double x, double y) {
		return Utils.normalRelativeAngle(Math.atan2(x, y) - wave.baseAngle) / wave.maxEscape * wave.direction;
	}

	/**
	 * Per energy threshold: average lead of this robot over the enemy, share of times it was
	 * ahead, average tick, and count; counts of 0 divide by 1.
	 */
	static String energyReport() {
		StringBuilder builder = new StringBuilder();
		for (int segment = 0; segment < 4; segment++) {
			builder.append(String.format("<%.0f:lead%+.1f ahead%.2f t%.0f n%.0f  ", ENERGY_LEVELS[segment],
				leadSum[segment] / Math.max(1.0, segmentCounts[segment]),
				aheadSum[segment] / Math.max(1.0, segmentCounts[segment]),
				timeSum[segment] / Math.max(1.0, segmentCounts[segment]), segmentCounts[segment]));
		}
		return builder.toString();
	}

	// Best and mean danger over a spread of orbit distances in both directions, used for statistics.
	void computeDangerRange(EnemyModel wave) {
		// Samples 22 plans: both orbit directions, each driving 0, 4, ... 40 ticks before
		// stopping, and the 40-tick plan keeps full speed. Each plan's window is scored with
		// rangeDanger.
		MoveState start = new MoveState();
		start.x = robot.getX();
		start.y = robot.getY();
		start.heading = robot.getHeadingRadians();
		start.velocity = robot.getVelocity();
		double best = 1.0e9;
		double sum = 0.0;
		int samples = 0;
		for (int pass = 0; pass < 2; pass++) {
			int direction = pass == 0 ? 1 : -1;
			for (int ticks = 0; ticks <= 40; ticks += 4) {
				MoveState state = start.copy();
				// {9, -9} is the empty window: the first extendRange replaces both ends, and
				// rangeDanger returns 0 if nothing extended it.
				double[] range = new double[] {9.0, -9.0};
				int step = 0;
				boolean passed = false;
				for (; step < ticks; step++) {
					simulateStep(state, sourceX(wave), sourceY(wave), direction, 8.0);
					int status = waveStatus(wave, state.x, state.y, step + 1);
					if (status == 1) {
						extendRange(wave, state.x, state.y, range);
					} else if (status == 2) {
						passed = true;
						break;
					}
				}
				if (!passed) {
					simulateStop(wave, state, step, direction, ticks == 40 ? 8.0 : 0.0, range);
				}
				double danger = rangeDanger(wave, range, state.x, state.y);
				best = Math.min(best, danger);
				sum += danger;
				samples++;
			}
		}
		// bestDanger and meanDanger are only used for statistics.
		wave.bestDanger = best;
		wave.meanDanger = sum / samples;
	}

	static String aloneReport() {
		return String.format("ALONE best %.4f mean %.4f actual %.4f n %.0f actualShadowed %.4f",
			centreStats[0] / Math.max(1.0, centreStats[3]),
			centreStats[1] / Math.max(1.0, centreStats[3]),
			centreStats[2] / Math.max(1.0, centreStats[3]), centreStats[3],
			centreStats[4] / Math.max(1.0, centreStats[3]));
	}

	static String flattenerReport() {
		return "FB visit" + Arrays.toString(visitBins).replace(" ", "") + " hit" + Arrays.toString(hitBins).replace(" ", "")
			+ " speedN" + Arrays.toString(speedNormalBins).replace(" ", "") + " speedH"
			+ Arrays.toString(speedHitBins).replace(" ", "") + String.format(" distChange fb %.1f open %.1f",
			distChangeFb[0] / Math.max(1.0, distChangeFb[1]),
			distChangeOpen[0] / Math.max(1.0, distChangeOpen[1]));
	}

	static String centreReport() {
		return String.format("CENTRE me %.0f enemy %.0f wallroom me %.0f enemy %.0f",
			centreSums[0] / centreSums[4], centreSums[1] / centreSums[4],
			centreSums[2] / centreSums[4], centreSums[3] / centreSums[4]);
	}

	/**
	 * 0 for stopped (under 0.01), 1 under 3, 2 under 6, 3 under 7.99, and 4 at full speed; 5.5
	 * gives bucket 2.
	 */
	static int speedBucket(double velocity) {
		double speed = Math.abs(velocity);
		return speed < 0.01 ? 0 : speed < 3.0 ? 1 : speed < 6.0 ? 2 : speed < 7.99 ? 3 : 4;
	}

	static String speedReport() {
		StringBuilder builder = new StringBuilder("SPEED");
		for (int bucket = 0; bucket < 5; bucket++) {
			builder.append(String.format(" %d/%d=%.3f", speedHits[bucket], speedCounts[bucket],
				(double) speedHits[bucket] / Math.max(1, speedCounts[bucket])));
		}
		return builder.toString();
	}

	static String profileReport() {
		StringBuilder builder = new StringBuilder("prof[");
		for (double value : profileBins) {
			builder.append(String.format("%.0f,", value));
		}
		builder.append("] shad[");
		for (double value : shadowBins) {
			builder.append(String.format("%.0f,", value));
		}
		return builder.append(String.format("] cand fwd %.4f rev %.4f n %.0f",
			fwdShadowSum / Math.max(1.0, shadowSamples), revShadowSum / Math.max(1.0, shadowSamples),
			shadowSamples)).toString();
	}

	static String featureReport() {
		String[] names = {"bft", "lat", "adv", "acc", "wallF", "wallR", "sinceDir", "speed", "sinceV", "moved8"};
		StringBuilder builder = new StringBuilder();
		for (int feature = 0; feature < 10; feature++) {
			builder.append(names[feature]).append('[');
			for (int bin = 0; bin < 5; bin++) {
				builder.append(String.format("%.3f/%d ",
					(double) featureHitBins[feature][bin] / Math.max(1, featureBins[feature][bin]), featureBins[feature][bin]));
			}
			builder.append("] ");
		}
		return builder.toString();
	}

	// 0: wave not yet at the point, 1: wave crossing it, 2: wave already past it.
	int waveStatus(EnemyModel wave, double x, double y, int ticksAhead) {
		// With 8 px tolerance on each side: at 300 px and speed 14 the wave is crossing once its
		// radius reaches 292 and past once the radius minus one tick's travel exceeds 308, that is
		// a radius over 322.
		double traveled = wave.distanceAt(now + ticksAhead);
		double targetDistance = Geometry.distance(wave.originX, wave.originY, x, y);
		if (traveled - wave.speed > targetDistance + 8.0) {
			return 2;
		}
		return traveled >= targetDistance - 8.0 ? 1 : 0;
	}

	/**
	 * Uses the same 20 px half-width as the window recorded in recordScan, so simulated and actual
	 * windows are comparable.
	 */
	void extendRange(EnemyModel wave, double x, double y, double[] range) {
		double distance = Geometry.distance(wave.originX, wave.originY, x, y);
		double factor = guessFactorOf(wave, x, y);
		double width = 20.0 / Math.max(distance, 40.0) / wave.maxEscape;
		range[0] = Math.min(range[0], factor - width);
		range[1] = Math.max(range[1], factor + width);
	}

	/**
	 * Sums danger times the unshadowed share over the window, then scales by closeness to the
	 * enemy's last position: ×3 on top of it, ×2 at 175 px, and ×1 from 350 px on.
	 */
	double rangeDanger(EnemyModel wave, double[] range, double x, double y) {
		if (range[0] > range[1]) {
			return 0.0;
		}
		int from = factorIndex(range[0]);
		int to = factorIndex(range[1]);
		double danger = 0.0;
		for (int bin = from; bin <= to; bin++) {
			danger += wave.danger[bin] * (1.0 - 1.0 * wave.shadows[bin]);
		}
		return danger * (1.0 + 2.0 * Math.max(0.0, (350.0 - Geometry.distance(lastPredictedX, lastPredictedY, x, y)) / 350.0));
	}

	// Keeps moving until the wave has passed, returning the tick at which it does.
	int simulateStop(EnemyModel wave, MoveState state, int tick, int direction, double maxVelocity, double[] range) {
		// The loop gives up after 200 ticks even if the wave has not passed.
		while (tick < 200) {
			// Once the robot is stopped and must stay stopped, further simulation would not change
			// the position, so the tick when the wave's radius passes it is computed from distance
			// and speed instead. The position is added to the window if the wave is still to
			// arrive or already crossing.
			if (maxVelocity == 0.0 && state.velocity == 0.0) {
				int arrival = (int) Math.floor((Geometry.distance(wave.originX, wave.originY, state.x, state.y) + 8.0) / wave.speed + 1.0) + 1
					+ (int) (wave.startTime - now);
				if (arrival > tick + 1 || waveStatus(wave, state.x, state.y, tick + 1) == 1) {
					extendRange(wave, state.x, state.y, range);
				}
				return Math.max(tick, arrival);
			}
			simulateStep(state, sourceX(wave), sourceY(wave), direction, maxVelocity);
			tick++;
			int status = waveStatus(wave, state.x, state.y, tick);
			if (status == 2) {
				return tick;
			}
			if (status == 1) {
				extendRange(wave, state.x, state.y, range);
			}
		}
		return tick;
	}

	/**
	 * Picks the two soonest waves the robot has not yet passed and scores stop points along orbits
	 * in both directions. The danger at each stop combines the first wave's window, proximity to
	 * the enemy and the enemy's escape room, then adds the second wave's best follow-up and the
	 * effect of this robot's next shot. The lowest total wins, and its windows become the chosen
	 * bins.
	 */
	void aimAndMove() {
		double ownCurrentX = robot.getX();
		double ownCurrentY = robot.getY();
		enemyClose = !finished && Geometry.distance(lastPredictedX, lastPredictedY, ownCurrentX, ownCurrentY) < 250.0;
		EnemyModel first = null;
		EnemyModel second = null;
		double firstTime = Double.POSITIVE_INFINITY;
		double secondTime = Double.POSITIVE_INFINITY;
		for (EnemyModel wave : (ArrayList<EnemyModel>) activeWaves) {
			// Waves already behind the robot next tick are ignored; timeToHit is the remaining gap
			// over wave speed, and the two smallest are kept.
			if (waveStatus(wave, ownCurrentX, ownCurrentY, 1) == 2) {
				continue;
			}
			double timeToHit = (Geometry.distance(wave.originX, wave.originY, ownCurrentX, ownCurrentY) - wave.distanceAt(now)) / wave.speed;
			if (timeToHit < firstTime) {
				second = first;
				secondTime = firstTime;
				first = wave;
				firstTime = timeToHit;
				continue;
			}
			if (timeToHit < secondTime) {
				second = wave;
				secondTime = timeToHit;
			}
		}

		if (first == null) {
			lastCandidates = null;
			chosenCount = 0;
			if (finished) {
				robot.setAhead(0.0);
				return;
			}
			// With no waves and the enemy near, both directions are projected 20 ticks, and the
			// direction flips only if the reverse is under 80 percent as dangerous, which avoids
			// flipping back and forth.
			if (enemyClose) {
				double[] dangers = new double[2];
				for (int pass = 0; pass < 2; pass++) {
					MoveState state = new MoveState();
					state.x = ownCurrentX;
					state.y = ownCurrentY;
					state.heading = robot.getHeadingRadians();
					state.velocity = robot.getVelocity();
					for (int step = 0; step < 20; step++) {
						simulateStep(state, lastPredictedX, lastPredictedY, pass == 0 ? moveDirection : -moveDirection, 8.0);
					}
					dangers[pass] = proximityDanger(state.x, state.y, 20);
				}
				if (dangers[1] < 0.8 * dangers[0]) {
					moveDirection = -moveDirection;
				}
			}
			setMovement(lastPredictedX, lastPredictedY, moveDirection, 8.0);
			return;
		}

		MoveState start = new MoveState();
		start.x = ownCurrentX;
		start.y = ownCurrentY;
		start.heading = robot.getHeadingRadians();
		start.velocity = robot.getVelocity();
		ArrayList candidates = new ArrayList();
		int pass = 0;
		while (pass < 2) {
			int direction = pass == 0 ? moveDirection : -moveDirection;
			ArrayList states = new ArrayList();
			ArrayList ranges = new ArrayList();
			MoveState state = start.copy();
			double[] range = new double[] {9.0, -9.0};
			states.add(state.copy());
			ranges.add(range.clone());
			// The full-speed path is recorded tick by tick, with the window grown so far, until
			// the first wave passes or 109 ticks elapse.
			for (int tick = 1; tick < 110; tick++) {
				simulateStep(state, sourceX(first), sourceY(first), direction, 8.0);
				int status = waveStatus(first, state.x, state.y, tick);
				if (status == 2) {
					break;
				}
				if (status == 1) {
					extendRange(first, state.x, state.y, range);
				}
				states.add(state.copy());
				ranges.add(range.clone());
			}
			// Candidates stop after every second tick of the path, the last one keeps going
			int last = states.size() - 1;
			int stop = 0;
			while (true) {
				MoveState stopState = ((MoveState) states.get(stop)).copy();
				double[] stopRange = ((double[]) ranges.get(stop)).clone();
				// Candidates stop at ticks 0, 2, 4 and so on along the path, and the final one
				// keeps full speed; stop 0 means braking now.
				int end = simulateStop(first, stopState, stop, direction, stop == last ? 8.0 : 0.0, stopRange);
				BinStats candidate = new BinStats();
				candidate.state = stopState;
				candidate.stopTick = end;
				candidate.direction = direction;
				candidate.steps = stop;
				candidate.firstRange = stopRange;
				// The first wave's window danger is scaled by that shot's damage, and the
				// proximity term uses the tick when the stop finishes.
				candidate.danger = rangeDanger(first, stopRange, stopState.x, stopState.y) * waveWeight(first) + proximityDanger(stopState.x, stopState.y, end);
				candidates.add(candidate);
				if (stop == last) {
					pass++;
					break;
				}
				stop = Math.min(last, stop + 2);
			}
		}

		// Once per wave, the cheapest candidate ahead of and behind the current factor are
		// recorded for statistics only.
		if (first.needsDirectionStats) {
			first.needsDirectionStats = false;
			double forward = 1.0e9;
			double reverse = 1.0e9;
			for (BinStats candidate : (ArrayList<BinStats>) candidates) {
				if (guessFactorOf(first, candidate.state.x, candidate.state.y) >= guessFactorOf(first, ownCurrentX, ownCurrentY)) {
					forward = Math.min(forward, candidate.danger);
					continue;
				}
				reverse = Math.min(reverse, candidate.danger);
			}
			if (forward < 1.0e8 && reverse < 1.0e8) {
				fwdShadowSum += forward / waveWeight(first);
				revShadowSum += reverse / waveWeight(first);
				shadowSamples += 1.0;
			}
		}

		if (!finished) {
			double escapeAngle = first.maxEscape;
			for (BinStats candidate : (ArrayList<BinStats>) candidates) {
				double bearing = Geometry.angleTo(lastPredictedX, lastPredictedY, candidate.state.x, candidate.state.y);
				double distance = Geometry.distance(lastPredictedX, lastPredictedY, candidate.state.x, candidate.state.y);
				// The lower the two escapeFraction values from the enemy's position, the larger
				// the factor: both at 1 give 1.0, both at 0.5 give 1.6, and both at 0 give 2.2.
				candidate.distanceFactor = 1.0
					+ 1.2 * (1.0 - (Battlefield.escapeFraction(lastPredictedX, lastPredictedY, bearing, distance, 1, escapeAngle)
					+ Battlefield.escapeFraction(lastPredictedX, lastPredictedY, bearing, distance, -1, escapeAngle)) / 2.0);
				candidate.danger *= candidate.distanceFactor;
			}
		}

		if (second != null) {
			// Only candidates that can still beat the best one so far get the second wave's danger
			Collections.sort(candidates, new DistanceComparator(this));
			double secondWeight = waveWeight(second);
			int count = 0;
			double lowest = Double.POSITIVE_INFINITY;
			// The loop stops at the first candidate whose danger before the second wave is not
			// below the best total found so far, and every candidate from there on is removed.
			while (count < candidates.size() && ((BinStats) candidates.get(count)).danger < lowest) {
				BinStats candidate = (BinStats) candidates.get(count++);
				candidate.danger += secondWaveDanger(candidate, second) * secondWeight * candidate.distanceFactor;
				lowest = Math.min(lowest, candidate.danger);
			}
			candidates.subList(count, candidates.size()).clear();
		}

		adjustForGun(candidates, first, second, start);
		BinStats best = null;
		for (BinStats candidate : (ArrayList<BinStats>) candidates) {
			// Only a strictly lower danger replaces the best, so ties keep the earlier candidate.
			if (best != null && !(candidate.danger < best.danger)) {
				continue;
			}
			best = candidate;
		}
		chosenWaves[0] = first;
		chosenBins[0] = best.firstRange;
		chosenCount = 1;
		if (second != null && best.secondRange[0] <= best.secondRange[1]) {
			chosenWaves[1] = second;
			chosenBins[1] = best.secondRange;
			chosenCount = 2;
		}
		// If the best path never crosses the first wave's window, the second wave shifts into slot
		// 0, or the count drops to 0 when there is no second wave.
		if (best.firstRange[0] > best.firstRange[1]) {
			chosenCount--;
			chosenWaves[0] = chosenWaves[1];
			chosenBins[0] = chosenBins[1];
		}
		lastCandidates = candidates;
		bestCandidate = best;
		// A candidate that stops at tick 0 is told to brake with a maximum velocity of 0; any
		// other keeps full speed, and its direction becomes the new orbit direction.
		if (best.steps > 0) {
			moveDirection = best.direction;
			setMovement(sourceX(first), sourceY(first), best.direction, 8.0);
		} else {
			setMovement(sourceX(first), sourceY(first), best.direction, 0.0);
		}
	}

	// Lowers the danger of candidates whose wave bins our next bullet could shadow.
	void adjustForGun(ArrayList candidates, EnemyModel first, EnemyModel second, MoveState start) {
		WaveGun2 gun = robot.gunAim;
		// Runs only when the gun aimed on the previous tick and is not paused. It predicts this
		// robot one tick ahead at its current velocity and the enemy one tick ahead on its
		// heading, clamped 18 px inside the field.
		if (gun != null && !gun.paused && gun.lastAimTime == now - 1L && !recentSnapshots.isEmpty()) {
			EnemySnapshot snap = (EnemySnapshot) recentSnapshots.get(0);
			double nextX = start.x + Math.sin(start.heading) * start.velocity;
			double nextY = start.y + Math.cos(start.heading) * start.velocity;
			double aimBearing = Geometry.angleTo(nextX, nextY, Geometry.clamp(18.0, snap.x + Math.sin(snap.heading) * snap.speed, Battlefield.FIELD_WIDTH - 18.0),
				Geometry.clamp(18.0, snap.y + Math.cos(snap.heading) * snap.speed, Battlefield.FIELD_HEIGHT - 18.0));
			double bulletSpeed = Geometry.bulletSpeed(gun.firePower);
			double damage = Battlefield.bulletDamage(gun.firePower);
			double weight = shadowWeight();
			double hitChance = WaveGun2.hitRate();
			long fireTime = now + 1L;
			EnemyModel[] waves = {first, second};
			double[] angles = new double[candidateRisk.length];
			double[] angleWeights = new double[candidateRisk.length];
			int angleCount = 0;
			// The gun's own candidate angles come first, so index 0 is its first candidate; with
			// more than one, it also tries intercept angles aimed at the peak bins of the six
			// candidates ranked first by ScoreComparator.
			for (int index = 0; index < gun.candidateCount; index++) {
				angles[angleCount] = aimBearing + gun.candidateAngles[index];
				angleWeights[angleCount++] = gun.candidateRisks[index];
			}
			if (gun.candidateCount > 1) {
				ArrayList sorted = new ArrayList(candidates);
				Collections.sort(sorted, new ScoreComparator(this));
				for (int index = 0; index < sorted.size() && index < 6; index++) {
					BinStats candidate = (BinStats) sorted.get(index);
					for (int slot = 0; slot < 2; slot++) {
						double[] range = slot == 0 ? candidate.firstRange : candidate.secondRange;
						if (waves[slot] != null && range != null && !(range[0] > range[1])) {
							double angle = interceptAngle(waves[slot], peakFactor(waves[slot], range), nextX, nextY, bulletSpeed, fireTime);
							if (!Double.isNaN(angle)) {
								angles[angleCount] = angle;
								angleWeights[angleCount++] = gun.dangerAt(Utils.normalRelativeAngle(angle - aimBearing));
							}
						}
					}
				}
			}
			for (int index = 0; index < angleCount; index++) {
				double dx = Math.sin(angles[index]) * bulletSpeed;
				double dy = Math.cos(angles[index]) * bulletSpeed;
				double covered = 0.0;
				for (int slot = 0; slot < 2; slot++) {
					EnemyModel wave = waves[slot];
					double[] cumulative = candidateCdf[index][slot];
					if (wave != null) {
						Arrays.fill(segmentBuffer, 0.0);
						markShadows(wave, nextX, nextY, dx, dy, fireTime, Long.MAX_VALUE, segmentBuffer);
						// Prefix sums of the danger this angle would newly shadow on each wave, so
						// any candidate's window can be summed in two lookups.
						for (int bin = 0; bin < 121; bin++) {
							cumulative[bin + 1] = cumulative[bin] + wave.danger[bin] * Math.min(segmentBuffer[bin], 1.0 - wave.shadows[bin]);
						}
						covered += cumulative[121] * weight;
					}
				}
				// Expected damage to the enemy from this angle, discounted by the share of wave
				// danger it would spend shadowing.
				candidateRisk[index] = hitChance * angleWeights[index] * (1.0 - Math.min(1.0, covered)) * damage;
			}
			BinStats bestBefore = null;
			BinStats bestAfter = null;
			for (BinStats candidate : (ArrayList<BinStats>) candidates) {
				if (bestBefore != null && !(candidate.danger < bestBefore.danger)) {
					continue;
				}
				bestBefore = candidate;
			}
			for (BinStats candidate : (ArrayList<BinStats>) candidates) {
				double bestScore = Double.NEGATIVE_INFINITY;
				double gain = 0.0;
				for (int index = 0; index < angleCount; index++) {
					double shadow = 0.0;
					for (int slot = 0; slot < 2; slot++) {
						double[] range = slot == 0 ? candidate.firstRange : candidate.secondRange;
						if (waves[slot] != null && range != null && range[0] <= range[1]) {
							shadow += (candidateCdf[index][slot][factorIndex(range[1]) + 1] - candidateCdf[index][slot][factorIndex(range[0])]) * waveWeight(waves[slot]);
						}
					}
					// For each movement candidate, the angle with the best mix of attack value and
					// shadow in its own windows is chosen. Its gain is the shadow, scaled by the
					// candidate's distance factor, minus the attack value given up compared with
					// angle 0; the gain is subtracted from the danger.
					double score = candidateRisk[index] + 0.5 * shadow * weight;
					if (score > bestScore) {
						bestScore = score;
						gain = candidate.distanceFactor * shadow - (candidateRisk[0] - candidateRisk[index]) / weight;
					}
				}
				candidate.danger -= 1.0 * gain;
			}
			for (BinStats candidate : (ArrayList<BinStats>) candidates) {
				if (bestAfter != null && !(candidate.danger < bestAfter.danger)) {
					continue;
				}
				bestAfter = candidate;
			}
			// updateCount and changedCount record how often the adjustment changes which candidate
			// is best.
			updateCount++;
			if (bestAfter != bestBefore) {
				changedCount++;
			}
		}
	}

	// Factor of the least shadowed, most likely bin within the range.
	static double peakFactor(EnemyModel wave, double[] range) {
		// Ties keep the lowest bin; bin 72 gives (72 - 60) * 1.15 / 60 = 0.23.
		int best = factorIndex(range[0]);
		for (int bin = best; bin <= factorIndex(range[1]); bin++) {
			if (wave.danger[bin] * (1.0 - wave.shadows[bin]) > wave.danger[best] * (1.0 - wave.shadows[best])) {
				best = bin;
			}
		}
		return (best - 60) * 1.15 / 60.0;
	}

	/**
	 * From the candidate's stop state and tick, follows the second wave in both directions and
	 * tries stopping every third step, plus the full-speed path end after the wave passes or 120
	 * steps. It keeps the lowest danger and stores its window in candidate.secondRange. The
	 * reverse pass skips step 0 because that stop matches the forward pass.
	 */
	double secondWaveDanger(BinStats candidate, EnemyModel wave) {
		double lowest = Double.POSITIVE_INFINITY;
		for (int pass = 0; pass < 2; pass++) {
			int direction = pass == 0 ? 1 : -1;
			MoveState state = candidate.state.copy();
			double[] range = new double[] {9.0, -9.0};
			if (waveStatus(wave, state.x, state.y, candidate.stopTick) == 1) {
				extendRange(wave, state.x, state.y, range);
			}
			int tick = candidate.stopTick;
			boolean passed = false;
			for (int step = 0; !passed && step < 120; step++) {
				if (step % 3 == 0 && (pass == 0 || step > 0)) {
					MoveState stopState = state.copy();
					double[] stopRange = range.clone();
					simulateStop(wave, stopState, tick, direction, 0.0, stopRange);
					double danger = rangeDanger(wave, stopRange, stopState.x, stopState.y);
					if (danger < lowest) {
						lowest = danger;
						candidate.secondRange = stopRange;
					}
				}
				simulateStep(state, sourceX(wave), sourceY(wave), direction, 8.0);
				tick++;
				int status = waveStatus(wave, state.x, state.y, tick);
				if (status == 2) {
					passed = true;
				} else if (status == 1) {
					extendRange(wave, state.x, state.y, range);
				}
			}
			double danger = rangeDanger(wave, range, state.x, state.y);
			if (danger < lowest) {
				lowest = danger;
				candidate.secondRange = range;
			}
		}
		return lowest;
	}

	/**
	 * When the enemy is close, the orbit is around its current position rather than the wave
	 * origin.
	 */
	double sourceX(EnemyModel wave) {
		return enemyClose ? lastPredictedX : wave.originX;
	}

	double sourceY(EnemyModel wave) {
		return enemyClose ? lastPredictedY : wave.originY;
	}

	/**
	 * Closing speed, over at most 30 ticks, shrinks the gap, which is floored at 36 px; danger is
	 * min(1, 2000 / gap²) times the damage of an average enemy shot, so any gap up to about 44.7
	 * px gives full damage and 100 px gives 0.2.
	 */
	double proximityDanger(double x, double y, int ticks) {
		if (finished) {
			return 0.0;
		}
		double gap = Math.max(36.0, Geometry.distance(lastPredictedX, lastPredictedY, x, y) - advanceSpeed * Math.min(ticks, 30));
		return 1.0 * Math.min(1.0, 2000.0 / (gap * gap)) * Battlefield.bulletDamage(averageEnemyPower);
	}

	// Perpendicular orbit heading, bent away when too close to the centre.
	static double orbitAngle(double centerX, double centerY, double x, double y, int direction) {
		double distance = Geometry.distance(centerX, centerY, x, y);
		double approach = Geometry.clamp(-0.25, (shadowRange - distance) / shadowRange, 0.5);
		if (distance < 250.0) {
			approach += 0.8 * (1.0 - distance / 250.0);
		}
		return Geometry.angleTo(centerX, centerY, x, y) + direction * (Math.PI / 2.0 - approach);
	}

	/**
	 * Turns in 0.05 rad steps in the orbit direction until a point 160 px ahead is at least 22 px
	 * inside the field; 130 steps cover more than a full turn.
	 */
	static double wallSmooth(double x, double y, double angle, int direction) {
		for (int attempt = 0; attempt < 130 && !Battlefield.inField(x + Math.sin(angle) * 160.0, y + Math.cos(angle) * 160.0, 22.0); attempt++) {
			angle += direction * 0.05;
		}
		return angle;
	}

	/**
	 * Mirrors what setMovement commands: steering toward the smoothed orbit heading, driving
	 * backward when that heading is more than 90 degrees off, turning no faster than Robocode
	 * allows at the current speed, and then updating velocity and position.
	 */
	static void simulateStep(MoveState state, double centerX, double centerY, int direction, double maxVelocity) {
		double turn = Utils.normalRelativeAngle(wallSmooth(state.x, state.y, orbitAngle(centerX, centerY, state.x, state.y, direction), direction)
			- state.heading);
		int drive = 1;
		if (Math.cos(turn) < 0.0) {
			turn = Utils.normalRelativeAngle(turn + Math.PI);
			drive = -1;
		}
		double maxTurn = Rules.getTurnRateRadians(Math.abs(state.velocity));
		state.heading += Geometry.clamp(-maxTurn, turn, maxTurn);
		state.velocity = nextVelocity(state.velocity, drive, maxVelocity);
		state.x += Math.sin(state.heading) * state.velocity;
		state.y += Math.cos(state.heading) * state.velocity;
	}

	// Velocity after one tick of driving in the given direction under Robocode's acceleration rules.
	static double nextVelocity(double velocity, int direction, double maxVelocity) {
		// Works in the drive direction's frame. Moving backward faster than 2 just brakes by 2.
		// From slower backward motion the robot crosses zero within the tick, and the part of the
		// tick left after braking accelerates: speed -1 gives 2 * 0.25 + 0.25 = 0.75. Above the
		// cap it slows by up to 2 toward the cap; otherwise it gains 1 up to the cap.
		double speed = velocity * direction;
		double next;
		if (speed < 0.0) {
			if (speed <= -2.0) {
				next = speed + 2.0;
			} else {
				double brakeTime = -speed / 2.0;
				double rest = 1.0 - brakeTime;
				next = Math.min(maxVelocity, 2.0 * brakeTime * brakeTime + rest * rest);
			}
		} else if (speed > maxVelocity) {
			next = Math.max(maxVelocity, speed - 2.0);
		} else {
			next = Math.min(maxVelocity, speed + 1.0);
		}
		return next * direction;
	}

	/**
	 * Issues the same turn choice as simulateStep, drives 100 px so the robot keeps going until
	 * the next command, and caps speed; then it simulates that tick to predict ownX and ownY.
	 */
	void setMovement(double centerX, double centerY, int direction, double maxVelocity) {
		MoveState state = new MoveState();
		state.x = robot.getX();
		state.y = robot.getY();
		state.heading = robot.getHeadingRadians();
		state.velocity = robot.getVelocity();
		double turn = Utils.normalRelativeAngle(wallSmooth(state.x, state.y, orbitAngle(centerX, centerY, state.x, state.y, direction), direction)
			- state.heading);
		int drive = 1;
		if (Math.cos(turn) < 0.0) {
			turn = Utils.normalRelativeAngle(turn + Math.PI);
			drive = -1;
		}
		robot.setTurnRightRadians(turn);
		robot.setAhead(100 * drive);
		robot.setMaxVelocity(maxVelocity);
		simulateStep(state, centerX, centerY, direction, maxVelocity);
		ownX = state.x;
		ownY = state.y;
	}
}
