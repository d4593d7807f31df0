/*
 * Runs a Robocode melee bot. Each tick, run refreshes our own state and tick history, drives the
 * wave, aim-point, gun and radar components in that order, and books statistics by phase. Event
 * handlers feed scans and hits into the enemy tracker and waves, and most of them return early
 * until run has built those components. Most counters are static, so they add up over the rounds,
 * and printStats turns them into one line per round.
 */
package app.targeting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobocodeFileOutputStream;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;

public final class MeleeTracker {
	/**
	 * Static, so these counts carry over between rounds; printStats divides by rounds and
	 * tickCount for averages.
	 */
	static int skipped, rounds, placeSum, wins, rams;
	static double damageTaken;
	static long totalNanos, tickCount, maxNanos;
	static final StringBuilder log = new StringBuilder();

	/**
	 * One row per phase() index; the columns print as ticks, damage taken, damage dealt, shots,
	 * hits and deaths.
	 */
	static final double[][] phaseStats = new double[3][6];
	static final int[] hitCounts = new int[5];
	/**
	 * Slots 0 to 3 hold damage from shooters under 200, 400, 600 and farther; 4 damage while we
	 * are the shooter's nearest robot; 5 summed nearest-enemy distance; 6 times we were an enemy's
	 * nearest; 7 ticks sampled.
	 */
	static final double[] takenStats = new double[8];
	/**
	 * Slots 0 and 2 count duels begun ahead or behind on energy, 1 and 3 those won, 4 and 5 the
	 * energies at the start, and 6 summed duel distance.
	 */
	static final double[] duelStats = new double[7];
	/**
	 * Set on the first tick with one opponent left and tracked; after that tick run returns.
	 */
	boolean duelStarted;
	boolean duelAhead;
	static final double[] speedSums = new double[3];
	static final double[] gunReady = new double[3];
	static double powerSum;
	/**
	 * Late-melee sums: 0 damage taken while nearest to the shooter, 1 damage from within 300, 2
	 * nearest distance, 3 nearest counts, 4 to 6 entries with our energy and mean enemy energy, 7
	 * hits taken.
	 */
	static final double[] lateStats = new double[10];
	boolean lateRecorded;

	// 0 = crowded melee, 1 = late melee, 2 = duel
	int phase() {
		int others = robot.getOthers();
		return others >= 5 ? 0 : others >= 2 ? 1 : 2;
	}

	final AdvancedRobot robot;
	final boolean logToFile;

	public MeleeTracker(AdvancedRobot robot, boolean logToFile) {
		this.robot = robot;
		this.logToFile = logToFile;
	}

	double myX;
	double myY;
	double myHeading;
	double myVelocity;
	double myEnergy;
	long lastTickTime = -1;

	int roundNum;
	private double[] historyX = new double[2048];
	private double[] historyY = new double[2048];
	private double[] historyHeading = new double[2048];
	private double[] historyVelocity = new double[2048];

	EnemyTracker enemies;
	WaveGun waves;
	WaveGunAimer aimPoint;
	GunController shooter;
	RadarController radar;

	/**
	 * Sets the field size and builds the components before the loop, since the event handlers
	 * check for them; the three setAdjust calls let the gun and radar turn independently of the
	 * body.
	 */
	public void run() {
		Geometry.fieldWidth = robot.getBattleFieldWidth();
		Geometry.fieldHeight = robot.getBattleFieldHeight();
		roundNum = robot.getRoundNum();
		enemies = new EnemyTracker();
		waves = new WaveGun(this);
		aimPoint = new WaveGunAimer(this);
		shooter = new GunController(this);
		radar = new RadarController(this);
		robot.setAdjustGunForRobotTurn(true);
		robot.setAdjustRadarForGunTurn(true);
		robot.setAdjustRadarForRobotTurn(true);
		if (roundNum == 0) {
			// In the first round only, hands 30,000,000 ns to the movement simulator's warm-up.
			Aim.advanceTime(30000000);
		}
		while (true) {
			updateMyState();
			// Only the four component calls are timed; statistics work is left out of avgMs and
			// maxMs.
			long start = System.nanoTime();
			waves.removeDeadWaves();
			aimPoint.move();
			shooter.aimAndFire();
			radar.aimRadar(pickTarget());
			long elapsed = System.nanoTime() - start;
			totalNanos += elapsed;
			tickCount++;
			phaseStats[phase()][0]++;
			speedSums[phase()] += Math.abs(myVelocity);
			// Sampled only when every living opponent is tracked, so the nearest distance covers
			// them all; the list then has at least two entries, so the mean energy never divides
			// by zero.
			if (phase() == 1 && enemies.enemyList.size() == robot.getOthers()) {
				double minDistance = 1e9;
				double energySum = 0;
				for (EnemyProfile enemy : (ArrayList<EnemyProfile>) enemies.enemyList) {
					minDistance = Math.min(minDistance, Geometry.distance(myX, myY, enemy.lastX, enemy.lastY));
					energySum += enemy.lastEnergy;
					if (isClosest(enemy)) {
						lateStats[3]++;
					}
				}
				lateStats[2] += minDistance;
				if (!lateRecorded) {
					lateRecorded = true;
					lateStats[4]++;
					lateStats[5] += myEnergy;
					lateStats[6] += energySum / enemies.enemyList.size();
				}
			}
			if (robot.getGunHeat() == 0) {
				gunReady[phase()]++;
			}
			if (robot.getOthers() == 1 && enemies.enemyList.size() == 1) {
				EnemyProfile foe = (EnemyProfile) enemies.enemyList.get(0);
				if (!duelStarted) {
					duelStarted = true;
					duelAhead = myEnergy >= foe.lastEnergy;
					duelStats[duelAhead ? 0 : 2]++;
					duelStats[4] += myEnergy;
					duelStats[5] += foe.lastEnergy;
				}
				duelStats[6] += Geometry.distance(myX, myY, foe.lastX, foe.lastY);
			}
			if (phase() == 0 && !enemies.enemyList.isEmpty()) {
				double minDistance = 1e9;
				for (EnemyProfile enemy : (ArrayList<EnemyProfile>) enemies.enemyList) {
					minDistance = Math.min(minDistance, Geometry.distance(myX, myY, enemy.lastX, enemy.lastY));
					if (isClosest(enemy)) {
						takenStats[6]++;
					}
				}
				takenStats[5] += minDistance;
				takenStats[7]++;
			}
			maxNanos = Math.max(maxNanos, elapsed);
			robot.execute();
			// Because duelStarted only becomes true with one opponent left, run returns after the
			// first duel tick unless that opponent died in it.
			if (duelStarted && robot.getOthers() == 1) {
				return;
			}
		}
	}

	/**
	 * In a duel the radar is always given the gun target; in melee, only when heat divided by
	 * cooling rate (the ticks until the gun is cool) is at most 3, e.g. 0.3 / 0.1 = 3; otherwise
	 * null.
	 */
	private EnemyProfile pickTarget() {
		if (shooter.target == null) {
			return null;
		}
		if (robot.getOthers() == 1) {
			return shooter.target;
		}
		return robot.getGunHeat() / robot.getGunCoolingRate() <= 3.0 ? shooter.target : null;
	}

	/**
	 * Runs at most once per tick, so event handlers can call it freely; ticks skipped since the
	 * last call are filled with the current values.
	 */
	void updateMyState() {
		long now = robot.getTime();
		if (now == lastTickTime) {
			return;
		}
		myX = robot.getX();
		myY = robot.getY();
		myHeading = robot.getHeadingRadians();
		myVelocity = robot.getVelocity();
		myEnergy = robot.getEnergy();
		if (now >= historyX.length) {
			// Doubling now keeps index now in range, e.g. tick 2048 grows the arrays to 4096.
			int size = (int) now * 2;
			historyX = Arrays.copyOf(historyX, size);
			historyY = Arrays.copyOf(historyY, size);
			historyHeading = Arrays.copyOf(historyHeading, size);
			historyVelocity = Arrays.copyOf(historyVelocity, size);
		}
		for (long tick = Math.max(0, lastTickTime + 1); tick <= now; tick++) {
			historyX[(int) tick] = myX;
			historyY[(int) tick] = myY;
			historyHeading[(int) tick] = myHeading;
			historyVelocity[(int) tick] = myVelocity;
		}
		lastTickTime = now;
	}

	/**
	 * Clamps to [0, lastTickTime], so future times read the latest state and a call before any
	 * update reads slot 0.
	 */
	private int historyIndex(long time) {
		return (int) Math.max(0, Math.min(time, lastTickTime));
	}

	double xAt(long time) {
		return historyX[historyIndex(time)];
	}

	double yAt(long time) {
		return historyY[historyIndex(time)];
	}

	double headingAt(long time) {
		return historyHeading[historyIndex(time)];
	}

	double velocityAt(long time) {
		return historyVelocity[historyIndex(time)];
	}

	public void onScannedRobot(ScannedRobotEvent event) {
		if (enemies == null) {
			return;
		}
		updateMyState();
		EnemyProfile foe = enemies.updateEnemy(event, this);
		// A positive estimate from the scan opens a wave; with three or fewer others it is also
		// added to that enemy's lateral totals.
		if (enemies.lastEstimate > 0) {
			waves.createWave(foe, enemies.lastEstimate);
			if (robot.getOthers() <= 3) {
				foe.lateralShots++;
				foe.lateralDamage += enemies.lastEstimate;
			}
		}
	}

	public void onRobotDeath(RobotDeathEvent event) {
		if (enemies != null) {
			enemies.remove(event.getName());
		}
	}

	public void onHitByBullet(HitByBulletEvent event) {
		if (enemies == null) {
			return;
		}
		updateMyState();
		double power = event.getBullet().getPower();
		damageTaken += Geometry.bulletDamage(power);
		phaseStats[phase()][1] += Geometry.bulletDamage(power);
		EnemyProfile foe = EnemyTracker.byName(event.getName());
		if (foe != null) {
			// A bullet that hits gives its shooter 3 × power energy.
			foe.lastEnergy += 3.0 * power;
			foe.damageTaken += Geometry.bulletDamage(power);
			if (robot.getOthers() <= 3) {
				foe.lateralHits++;
			}
			double distance = Geometry.distance(myX, myY, foe.lastX, foe.lastY);
			if (phase() == 1) {
				lateStats[7]++;
				if (isClosest(foe)) {
					lateStats[0] += Geometry.bulletDamage(power);
				}
				if (distance < 300) {
					lateStats[1] += Geometry.bulletDamage(power);
				}
			}
			// Example: a shooter 350 away books into slot 1.
			takenStats[distance < 200 ? 0 : distance < 400 ? 1 : distance < 600 ? 2 : 3] += Geometry.bulletDamage(power);
			if (isClosest(foe)) {
				takenStats[4] += Geometry.bulletDamage(power);
			}
		}
		waves.onBulletHit(event.getBullet());
	}

	/**
	 * Uses the static profile map, so it works without the tracker; the target's energy is taken
	 * from the event.
	 */
	public void onBulletHit(BulletHitEvent event) {
		GunController.hitCount++;
		phaseStats[phase()][2] += Geometry.bulletDamage(event.getBullet().getPower());
		phaseStats[phase()][4]++;
		EnemyProfile foe = EnemyTracker.byName(event.getName());
		if (foe != null) {
			foe.lastEnergy = event.getEnergy();
			foe.totalHits++;
			if (robot.getOthers() <= 3) {
				foe.directHitSum++;
			}
			foe.damageDealt += Geometry.bulletDamage(event.getBullet().getPower());
		}
	}

	/**
	 * True when no other tracked enemy is strictly nearer to foe than we are, i.e. we are foe's
	 * nearest robot; squared distances avoid square roots, and an empty list gives true.
	 */
	boolean isClosest(EnemyProfile foe) {
		double distance = Geometry.distanceSquared(myX, myY, foe.lastX, foe.lastY);
		for (EnemyProfile other : (ArrayList<EnemyProfile>) enemies.enemyList) {
			if (other != foe && Geometry.distanceSquared(other.lastX, other.lastY, foe.lastX, foe.lastY) < distance) {
				return false;
			}
		}
		return true;
	}

	public void onHitRobot(HitRobotEvent event) {
		rams++;
		EnemyProfile foe = EnemyTracker.byName(event.getName());
		if (foe != null) {
			foe.lastEnergy = event.getEnergy();
		}
	}

	/**
	 * Books the damage into the duel row only.
	 */
	public void addVirtualDamage(double damage, double dealt) {
		damageTaken += damage;
		phaseStats[2][1] += damage;
		phaseStats[2][2] += dealt;
	}

	public void countSkipped() {
		skipped++;
	}

	public void printStats(boolean won) {
		rounds++;
		// A loss places us one behind the survivors, e.g. 3 others alive gives 4th.
		int place = won ? 1 : robot.getOthers() + 1;
		placeSum += place;
		if (won && duelStarted) {
			duelStats[duelAhead ? 1 : 3]++;
		}
		if (won) {
			wins++;
		} else {
			phaseStats[phase()][5]++;
		}
		StringBuilder builder = new StringBuilder();
		String[] labels = { "crowd", "late", "duel" };
		for (int phaseIndex = 0; phaseIndex < 3; phaseIndex++) {
			double[] row = phaseStats[phaseIndex];
			builder.append(String.format("%sTicks=%.0f %sTaken=%.0f %sDealt=%.0f %sShots=%.0f %sHits=%.0f %sDeaths=%.0f ",
					labels[phaseIndex], row[0], labels[phaseIndex], row[1], labels[phaseIndex], row[2],
					labels[phaseIndex], row[3], labels[phaseIndex], row[4], labels[phaseIndex], row[5]));
		}
		builder.append(String.format(
				"taken200=%.0f taken400=%.0f taken600=%.0f takenFar=%.0f takenAsNearest=%.0f nearDist=%.0f nearestOf=%.2f rams=%d ",
				takenStats[0], takenStats[1], takenStats[2], takenStats[3], takenStats[4], takenStats[5] / Math.max(1.0, takenStats[7]),
				takenStats[6] / Math.max(1.0, takenStats[7]), rams));
		// Averages use Math.max(1, ...) denominators, so empty counts print 0 instead of dividing
		// by zero.
		double duelTotal = Math.max(1.0, duelStats[0] + duelStats[2]);
		builder.append(String.format(
				"duelsAhead=%.0f wonAhead=%.0f duelsBehind=%.0f wonBehind=%.0f duelMyEnergy=%.1f duelFoeEnergy=%.1f duelDist=%.0f ",
				duelStats[0], duelStats[1], duelStats[2], duelStats[3], duelStats[4] / duelTotal, duelStats[5] / duelTotal,
				duelStats[6] / Math.max(1.0, phaseStats[2][0])));
		builder.append(String.format("crowdSpeed=%.2f lateSpeed=%.2f duelSpeed=%.2f ", speedSums[0] / Math.max(1.0, phaseStats[0][0]),
				speedSums[1] / Math.max(1.0, phaseStats[1][0]), speedSums[2] / Math.max(1.0, phaseStats[2][0])));
		builder.append(String.format("crowdReady=%.0f lateReady=%.0f avgPower=%.2f ", gunReady[0], gunReady[1],
				powerSum / Math.max(1, GunController.fireCount)));
		double lateTicks = Math.max(1.0, phaseStats[1][0]);
		double lateRounds = Math.max(1.0, lateStats[4]);
		builder.append(String.format(
				"lateAsNearest=%.0f lateTaken300=%.0f lateNearDist=%.0f lateNearestOf=%.2f lateMyEnergy=%.1f lateFoeEnergy=%.1f lateHitsOnUs=%.0f lateNoWave=%.0f lateSimple=%.0f ",
				lateStats[0], lateStats[1], lateStats[2] / lateTicks, lateStats[3] / lateTicks, lateStats[5] / lateRounds,
				lateStats[6] / lateRounds, lateStats[7], lateStats[8], lateStats[9]));
		builder.append(String.format("hitNoWave=%d hitOther=%d hitHeadOn=%d hitLinear=%d hitCircular=%d", hitCounts[0],
				hitCounts[1], hitCounts[2], hitCounts[3], hitCounts[4]));
		String line = String.format(
				"MSTATS round=%d place=%d avgPlace=%.2f wins=%d hit=%.3f (%d/%d) taken=%.0f avgMs=%.3f maxMs=%.2f skipped=%d %s%n",
				roundNum + 1, place, (double) placeSum / rounds, wins,
				(double) GunController.hitCount / Math.max(1, GunController.fireCount), GunController.hitCount, GunController.fireCount, damageTaken,
				tickCount == 0 ? 0 : (totalNanos / 1e6) / tickCount, maxNanos / 1e6, skipped, builder);
		robot.out.print(line);
		if (logToFile) {
			log.append(line);
			try {
				// Writes the whole accumulated log each time, so the file holds every line printed
				// so far.
				PrintStream stream = new PrintStream(new RobocodeFileOutputStream(robot.getDataFile("melee.txt")));
				stream.print(log);
				stream.close();
			} catch (IOException e) {
				robot.out.println(e);
			}
		}
	}

	public void onPaint(Graphics2D g) {
		if (aimPoint == null) {
			return;
		}
		g.setColor(new Color(255, 80, 80, 70));
		for (WaveHistory wave : (ArrayList<WaveHistory>) waves.waves) {
			// Each wave's circle is drawn at its radius for the latest tick, with a 5×5 mark at
			// each stored angle on it.
			double radius = wave.projectAt(lastTickTime);
			g.drawOval((int) (wave.originX - radius), (int) (wave.originY - radius), (int) (2 * radius),
					(int) (2 * radius));
			for (int i = 0; i < wave.count; i++) {
				g.fillRect((int) (wave.originX + Math.sin(wave.values[i]) * radius) - 2,
						(int) (wave.originY + Math.cos(wave.values[i]) * radius) - 2, 5, 5);
			}
		}
		g.setColor(Color.WHITE);
		g.drawRect((int) aimPoint.targetX - 18, (int) aimPoint.targetY - 18, 36, 36);
		if (shooter.target != null) {
			g.setColor(Color.YELLOW);
			g.drawOval((int) shooter.target.lastX - 25, (int) shooter.target.lastY - 25, 50, 50);
		}
	}
}
