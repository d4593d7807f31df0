/*
 * Tracks enemy bullet waves and plans 0.1-power interceptor shots at them, keeping the body still
 * and perpendicular to a given heading between small side steps. shouldCreateWave decides from
 * distance and timing whether waves are tracked, and createWave builds a wave from the recent scan
 * snapshots with four candidate aim angles. surf runs each tick: it drops waves that have passed,
 * fires the shot planned on the previous tick, and plans the next shot with findSafeSpot, carrying
 * pending, pendingTime, nextX and nextY between consecutive calls. onBulletHit matches a bullet to
 * a wave and updates static running aim errors that pick tacticIndex. recordSegment scores each
 * segment so that useWaveSurfing can later decide whether wave mode stays on.
 */
package app.targeting;

import java.util.ArrayList;
import java.util.Iterator;

import robocode.Bullet;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Bullet shield. It tracks the enemy's bullet waves, predicts their heading
 * with four candidate aims, learns which aim is the most accurate and fires
 * small bullets to intercept the enemy bullets.
 */
final class WaveGun3 {
	final Incognito robot;
	final GunTargeter state;
	/**
	 * Waves are appended, so the oldest is first; createWave prunes from the front and surf plans
	 * against the first usable wave. bullets holds our own interceptors for isOwnBullet.
	 */
	final ArrayList waves = new ArrayList(), bullets = new ArrayList();
	boolean inRange, shouldFire, shieldOn;
	double dodged, leaked;
	int safeTicks, tickCount;
	boolean started, wavesMode;
	double waveDamage, plainDamage;
	int dir = 1;
	boolean moving;
	/**
	 * stopAt stays Long.MAX_VALUE until a return step is scheduled; stillSince and seenAt use -1
	 * to mean not currently still and not currently in range.
	 */
	long stopAt = Long.MAX_VALUE, lastWaveTime, stillSince = -1, seenAt = -1;
	TargetState pending;
	double nextX, nextY;
	/**
	 * The initial value never equals now - 1 for early ticks, so no stale plan can fire.
	 */
	long pendingTime = -9;

	private static final double MAX_SPEED = 8.0;
	private static final int DANGER_POINTS = 48;

	WaveGun3(Incognito robot, GunTargeter state) {
		this.robot = robot;
		this.state = state;
	}

	boolean shouldCreateWave(ScannedRobotEvent e) {
		long now = robot.getTime();
		shouldFire = false;
		if (!started) {
			started = true;
			// initialized is static, so the name lookup runs once and its result carries over to
			// later instances.
			if (!initialized) {
				initialized = true;
				listedEnemy = isListedName(e.getName());
				disabled = !listedEnemy;
			}
			wavesMode = !disabled && useWaveSurfing();
		}
		if (disabled || !wavesMode || shieldOn) {
			inRange = false;
			return false;
		}
		// Hysteresis: once out of range, the enemy must be beyond 180 to count again, while an
		// in-range enemy stays in range down to 100; the first scan uses 100.
		inRange = e.getDistance() > (!inRange && tickCount != 0 ? 180.0 : 100.0);
		tickCount++;
		scanCount++;
		if (!inRange) {
			safeTicks++;
			missedCount++;
			seenAt = -1;
			moving = false;
			return false;
		}
		if (seenAt < 0) seenAt = now;
		// Returning true while shouldFire is false means a wave may be tracked instead. The
		// 90-tick gap grows to 130 before any wave exists, since lastWaveTime is still 0.
		shouldFire = !moving && waves.isEmpty()
				&& (e.getEnergy() <= 0 || now - lastWaveTime > 90 + (lastWaveTime == 0 ? 40 : 0));
		return !shouldFire;
	}

	void updateWaves(double heading) {
		double x = robot.getX(), y = robot.getY();
		state.ownX = x;
		state.ownY = y;
		robot.setMaxVelocity(MAX_SPEED);
		robot.setAhead(0);
		turnToward(heading);
		for (int i = waves.size() - 1; i >= 0; i--) {
			TargetState wave = (TargetState) waves.get(i);
			// The wave radius next tick; a wave is dropped once it is 40 past the robot.
			double reached = (robot.getTime() - wave.time + 1) * wave.speed;
			// Example: speed 11, fired 10 ticks ago, gives a radius of 121, so the wave is removed
			// once the robot is closer than 81 to its origin.
			if (reached > Battlefield.distance(wave.posX, wave.posY, x, y) + 40)
				waves.remove(i);
		}
	}

	void turnToward(double heading) {
		double turn = Utils.normalRelativeAngle(heading + Math.PI / 2 - robot.getHeadingRadians());
		// The robot can face either way along the perpendicular, so a 150-degree turn becomes -30
		// degrees.
		if (Math.abs(turn) > Math.PI / 2) turn = Utils.normalRelativeAngle(turn + Math.PI);
		robot.setTurnRightRadians(turn);
	}

	void createWave(double bulletPower) {
		long now = robot.getTime();
		// The wave time is recorded before the checks, so a rejected wave still resets
		// shouldCreateWave's timer.
		lastWaveTime = now;
		ArrayList hist = state.recentSnapshots;
		if (disabled || !wavesMode || shieldOn || hist.size() < 4
				|| ((EnemySnapshot) hist.get(3)).time != now - 3) return;
		while (!waves.isEmpty() && now - ((TargetState) waves.get(0)).time > 120)
			waves.remove(0);
		TargetState wave = new TargetState();
		wave.power = bulletPower;
		wave.speed = Battlefield.bulletSpeed(bulletPower);
		wave.time = now;
		wave.posX = ((EnemySnapshot) hist.get(1)).x;
		wave.posY = ((EnemySnapshot) hist.get(1)).y;
		wave.aimAngles[0] = Battlefield.angleTo(((EnemySnapshot) hist.get(2)).x,
				((EnemySnapshot) hist.get(2)).y, ((EnemySnapshot) hist.get(2)).ownX, ((EnemySnapshot) hist.get(2)).ownY);
		wave.aimAngles[1] = Battlefield.angleTo(((EnemySnapshot) hist.get(1)).x,
				((EnemySnapshot) hist.get(1)).y, ((EnemySnapshot) hist.get(1)).ownX, ((EnemySnapshot) hist.get(1)).ownY);
		wave.aimAngles[2] = Battlefield.angleTo(((EnemySnapshot) hist.get(3)).x,
				((EnemySnapshot) hist.get(3)).y, ((EnemySnapshot) hist.get(3)).ownX, ((EnemySnapshot) hist.get(3)).ownY);
		EnemySnapshot last = (EnemySnapshot) hist.get(2);
		wave.aimAngles[3] = Battlefield.angleTo(last.x + Math.sin(last.heading) * last.speed,
				last.y + Math.cos(last.heading) * last.speed, last.ownX, last.ownY);
		// A wave only trains the aim errors if the robot was in range, had been still for at least
		// 3 ticks and had seen the enemy for at least 30 ticks.
		wave.active = inRange && !moving && stillSince >= 0 && now - stillSince >= 3 && now - seenAt >= 30;
		if (wave.active) cleanWaves++;
		waves.add(wave);
	}

	void startMoving(double shiftLeft, double guess) {
		// Picks the step sign from which side of the aim line the robot sits on, relative to its
		// heading; the step length is the learned static hazard.
		dir = (shiftLeft >= 0) == (Math.sin(robot.getHeadingRadians() - guess) >= 0) ? 1 : -1;
		robot.setMaxVelocity(MAX_SPEED);
		robot.setAhead(hazard * dir);
		moving = true;
	}

	void surf(ScannedRobotEvent e, double heading) {
		long now = robot.getTime();
		double x = robot.getX(), y = robot.getY(), angle = robot.getHeadingRadians();
		double step = robot.getDistanceRemaining();
		// A leftover move is cancelled when not deliberately moving, so position predictions can
		// assume a stationary body.
		if (!moving && Math.abs(step) > 1) {
			robot.setMaxVelocity(MAX_SPEED);
			robot.setAhead(0);
			step = 0;
			stillSince = -1;
		}
		if (!(robot.getVelocity() == 0 && step == 0))
			stillSince = -1;
		else if (stillSince < 0)
			stillSince = now;
		for (int w = waves.size() - 1; w >= 0; w--) {
			TargetState wave = (TargetState) waves.get(w);
			if ((now - wave.time + 1) * wave.speed
					> Battlefield.distance(wave.posX, wave.posY, x, y) + 40)
				waves.remove(w);
		}
		// fire the interceptor planned last tick if the robot and gun are where they were expected
		if (pending != null && pendingTime == now - 1 && !pending.dirty
				&& step == 0 && robot.getGunHeat() == 0
				&& Math.abs(robot.getGunTurnRemainingRadians()) < 1e-12
				&& Math.abs(x - nextX) + Math.abs(y - nextY) < 1e-9 && robot.getEnergy() > 0.3) {
			// A successful shot marks the wave dirty so it is not planned again; if the robot is
			// mid-step, it returns on the next tick.
			Bullet b = robot.setFireBullet(0.1);
			if (b != null) {
				pending.dirty = true;
				sent++;
				bullets.add(b);
				state.registerBullet(b);
				if (moving) stopAt = now + 1;
			}
		}
		TargetState wave = null;
		long bestTime = -1;
		pending = null;
		for (Iterator it = waves.iterator(); it.hasNext();) {
			TargetState candidate = (TargetState) it.next();
			if (candidate.dirty) continue;
			// Required hole width: 2 for bullets under power 0.5, otherwise 0.6 of the speed
			// capped at 19.7. For speed 11 this is 6.6.
			double bestSafe = 0, need = candidate.power < 0.5 ? 2
					: 0.6 * Math.min(candidate.speed, 19.7);
			for (int dt = 0; dt < 3 && bestSafe < need; dt++) {
				double[] hole = findSafeSpot(candidate, candidate.aimAngles[tacticIndex],
						x, y, now + 1 + dt);
				// A later tick replaces the current choice only when its hole is more than 15%
				// wider.
				if (hole != null && hole[2] > bestSafe * 1.15) {
					bestSafe = hole[2];
					bestTime = now + 1 + dt;
				}
			}
			if (bestTime >= 0) {
				wave = candidate;
				break;
			}
			// A wave with no hole in the next three ticks is marked dirty and is skipped from then
			// on.
			candidate.dirty = true;
		}
		// The return step mirrors startMoving's step and runs once the forward step has finished.
		if (moving && step == 0 && (now >= stopAt || wave == null)) {
			robot.setAhead(-hazard * dir);
			step = -hazard * dir;
			moving = false;
			stopAt = Long.MAX_VALUE;
		}
		double target = heading;
		// A heat at or below one cooling step reaches zero by the next tick, when the planned shot
		// would fire.
		boolean gunCool = robot.getGunHeat() <= robot.getGunCoolingRate() + 1e-9;
		boolean readyToFire = wave != null && gunCool && now + 1 == bestTime && step == 0;
		if (readyToFire) {
			double tactic = wave.aimAngles[tacticIndex];
			// Signed perpendicular distance from the aim line through the wave origin; under 0.05
			// means the robot sits on that line.
			double passed = (x - wave.posX) * Math.cos(tactic) - (y - wave.posY) * Math.sin(tactic);
			boolean close = Math.abs(passed) < 0.05;
			boolean gunReady = state.gunHeat < 6 * robot.getGunCoolingRate();
			boolean safeSoon = findSafeSpot(wave, tactic, x, y, now + 2) != null;
			// The robot waits rather than stepping if the gun will be cool soon and a hole still
			// exists one tick later.
			if (close && !moving && gunReady && safeSoon) readyToFire = false;
			else if (close && !moving) {
				startMoving(passed, tactic);
				step = hazard * dir;
			}
		}
		if (readyToFire) {
			double tactic = wave.aimAngles[tacticIndex];
			// Predicts where the current step ends, straight along the present heading; surf holds
			// the turn at zero while moving so that this stays true.
			double arrivalX = x + Math.sin(angle) * step;
			double arrivalY = y + Math.cos(angle) * step;
			double[] hole = findSafeSpot(wave, tactic, arrivalX, arrivalY, now + 1);
			if (hole != null) {
				pending = wave;
				pendingTime = now;
				wave.lastIndex = tacticIndex;
				wave.paused = moving;
				nextX = arrivalX;
				nextY = arrivalY;
				target = hole[0];
			}
		}
		state.ownX = x + Math.sin(angle) * step;
		state.ownY = y + Math.cos(angle) * step;
		if (step == 0 && !moving) {
			turnToward(heading);
			if (Math.abs(robot.getVelocity()) > 0) robot.setAhead(0);
		} else robot.setTurnRightRadians(0);
		robot.setTurnGunRightRadians(Utils.normalRelativeAngle(
				target - robot.getGunHeadingRadians()));
	}

	/** Returns null when no safe hole exists, otherwise {bearing, offset, width}. */
	static double[] findSafeSpot(TargetState wave, double aimAngle,
			double x, double y, long safeFrom) {
		double sin = Math.sin(aimAngle), cos = Math.cos(aimAngle);
		double center = Battlefield.distance(wave.posX, wave.posY, x, y);
		double bestWidth = 0, bestOffset = -1;
		// Scans up to 79 future ticks and stops once the enemy bullet's far edge is within 28 of
		// our position.
		for (long t = safeFrom + 1; t < safeFrom + 80; t++) {
			double near = wave.speed * (t - wave.time);
			double far = near + wave.speed;
			if (near < 0) continue;
			if (far > center - 28.0) break;
			// Our 0.1-power bullet at speed 19.7, fired on safeFrom, covers this distance band
			// from us during tick t.
			double nearSafe = 19.7 * (t - safeFrom - 1);
			double farSafe = nearSafe + 19.7;
			int run = 0, bestRun = 0, bestLast = -1;
			for (int i = 0; i <= DANGER_POINTS; i++) {
				double offset = near + (far - near) * i / DANGER_POINTS;
				double gap = Battlefield.distance(wave.posX + sin * offset,
						wave.posY + cos * offset, x, y);
				// Each of the 49 sample points on the enemy bullet's path for this tick counts
				// when it lies inside our bullet's band, and the longest consecutive run is kept.
				if (gap > nearSafe && gap < farSafe) {
					run++;
					if (run > bestRun) {
						bestRun = run;
						bestLast = i;
					}
				} else run = 0;
			}
			double width = bestRun * (far - near) / DANGER_POINTS;
			if (width > bestWidth) {
				bestWidth = width;
				// The offset is the midpoint of the best run. Example: a run of 9 ending at point
				// 30 has its centre at point 26.
				bestOffset = near + (far - near) * (bestLast - (bestRun - 1) / 2.0) / DANGER_POINTS;
			}
		}
		// At speed 11 each sample step is 11/48, about 0.23, so at least 9 consecutive points are
		// needed to reach a width of 2.
		if (bestOffset < 0 || bestWidth < 2) return null;
		return new double[]{
				Battlefield.angleTo(x, y, wave.posX + sin * bestOffset, wave.posY + cos * bestOffset),
				bestOffset, bestWidth};
	}

	boolean isOwnBullet(Bullet b) {
		return bullets.contains(b);
	}

	void onBulletHit(Bullet bullet, boolean own) {
		long now = robot.getTime();
		TargetState hit = null;
		double best = 45;
		for (Iterator it = waves.iterator(); it.hasNext();) {
			TargetState w = (TargetState) it.next();
			// The wave radius for the next tick, compared with the bullet's distance from the wave
			// origin; the best match must have the same power within 0.01 and be within 45.
			double radius = (now - w.time + 1) * w.speed;
			double err = Math.abs(radius - Battlefield.distance(w.posX, w.posY, bullet.getX(), bullet.getY()));
			if (Math.abs(w.power - bullet.getPower()) < 0.01 && err < best) {
				hit = w;
				best = err;
			}
		}
		if (own) {
			// Damage goes to bucket 0 for an active wave, 1 when in range, and 2 otherwise. In
			// range, total damage over 40 turns the shield off for good through shieldOn.
			shieldDamage[hit != null && hit.active ? 0 : inRange ? 1 : 2] += Battlefield.bulletDamage(bullet.getPower());
			if (inRange) {
				dodged += Battlefield.bulletDamage(bullet.getPower());
				shieldOn = dodged > 40;
			}
		}
		if (hit == null) return;
		waves.remove(hit);
		double angle = bullet.getHeadingRadians();
		double center = Battlefield.distance(hit.posX, hit.posY, robot.getX(), robot.getY());
		if (hit.active) {
			for (int tactic = 0; tactic < 4; tactic++) {
				double err = Math.abs(scaledAngleError(angle, hit.aimAngles[tactic], center));
				// The first active wave seeds the errors; later waves blend in at 30%.
				errors[tactic] = seen == 0 ? err : errors[tactic] * 0.7 + err * 0.3;
			}
			seen++;
			tacticIndex = 0;
			for (int i = 1; i < 4; i++)
				if (errors[i] < errors[tacticIndex] - 1e-6) tacticIndex = i;
			int exactIndex = -1;
			for (int i = 0; i < 4; i++)
				if (Math.abs(scaledAngleError(angle, hit.aimAngles[i], center)) < 0.02) exactIndex = i;
			// Counts at most three hits where some aim matched within 0.02 but the aim that was
			// used did not.
			if (own && exactIndex >= 0 && hit.lastIndex >= 0
					&& Math.abs(scaledAngleError(angle, hit.aimAngles[hit.lastIndex], center)) >= 0.02
					&& leaks < 3) {
				leaks++;
				leaked += Battlefield.bulletDamage(bullet.getPower());
			} else if (own) {
				badDamage += Math.min(1.0, Battlefield.bulletDamage(hit.power) / 8.0);
				// A hit while stepping, with the used aim within 0.05, means the step was too
				// short, so hazard grows by half, up to 0.45.
				if (hit.paused && hit.lastIndex >= 0
						&& Math.abs(scaledAngleError(angle, hit.aimAngles[hit.lastIndex], center)) < 0.05)
					hazard = Math.min(0.45, hazard * 1.5);
			} else missCount++;
		}
	}

	/**
	 * Converts the angle difference into a lateral offset at distance center; for example, 0.01
	 * rad at 400 gives 4.
	 */
	static double scaledAngleError(double angle, double bearing, double center) {
		return Utils.normalRelativeAngle(angle - bearing) * center;
	}

	// ---- statics and diagnostics ----

	static final double[] errors = new double[4];
	/**
	 * These statics are shared by all instances and outlive a single WaveGun3.
	 */
	static int seen;
	static boolean initialized;
	static boolean disabled, listedEnemy;
	static double hazard = 0.1;
	static int tacticIndex, missCount, cleanWaves, sent;
	static double badDamage;
	static int leaks, missedCount, scanCount;
	static final double[][] shield = new double[2][3];
	static final double[] shieldDamage = new double[3];

	void recordSegment(boolean win) {
		if (!started) return;
		// A wave-mode segment is not scored when at least 30% of its scans were out of range.
		if (wavesMode && safeTicks >= 0.3 * tickCount) return;
		double[] bucket = shield[wavesMode ? 0 : 1];
		// Each bucket decays by 0.85 per segment. A win adds 60 plus 20% of waveDamage to slot 0,
		// and a loss adds 60 plus 20% of plainDamage to slot 1.
		bucket[0] = bucket[0] * 0.85 + waveDamage + (win ? 60 + 0.2 * waveDamage : 0);
		bucket[1] = bucket[1] * 0.85 + Math.max(0, plainDamage - leaked) + (win ? 0 : 60 + 0.2 * plainDamage);
		bucket[2] += 1;
	}

	static boolean useWaveSurfing() {
		double[] shielded = shield[0], plain = shield[1];
		if (shielded[2] == 0) return true;
		double blocked = shielded[0] / Math.max(1.0, shielded[0] + shielded[1]);
		// Example: shielded {30, 10, 3} gives a blocked ratio of 0.75, so with fewer than 2 plain
		// segments wave mode stays on.
		if (plain[2] < 2) return shielded[2] < 2 || blocked >= 0.6;
		double openBlocked = plain[0] / Math.max(1.0, plain[0] + plain[1]);
		return blocked >= openBlocked;
	}

	static boolean isListedName(String name) {
		// Wrapping the name in newlines means only a whole newline-bounded entry matches, not part
		// of a longer name.
		String needle = '\n' + name + '\n';
		String[] families = RobotNames.robotNames;
		for (int i = 0; i < families.length; i++) {
			if (families[i].contains(needle)) return true;
		}
		return false;
	}

	static void benchmark() {
		TargetState wave = new TargetState();
		wave.posX = wave.posY = 100;
		// Calls findSafeSpot 3000 times with speeds 11 to 19, wave times 0 to 6 and varied
		// positions, and discards the results.
		for (int i = 0; i < 3000; i++) {
			wave.speed = 11 + i % 9;
			wave.time = i % 7;
			findSafeSpot(wave, 0.7 + i * 0.0001, 400 + i % 50, 420, wave.time + 1 + i % 5);
		}
	}

	static String describe() {
		return String.format("SH[%s ok=%d bad=%.1f clean=%d shots=%d cand=%d err=%.2f/%.2f/%.2f/%.2f shield=%.0f:%.0f/%.0f plain=%.0f:%.0f/%.0f took=%.0f/%.0f/%.0f close=%d/%d list=%d]",
				disabled ? "off" : "on", missCount, badDamage, cleanWaves,
				sent, tacticIndex, errors[0], errors[1],
				errors[2], errors[3], shield[0][2], shield[0][0],
				shield[0][1], shield[1][2], shield[1][0],
				shield[1][1], shieldDamage[0], shieldDamage[1], shieldDamage[2],
				missedCount, scanCount, listedEnemy ? 1 : 0);
	}

}
