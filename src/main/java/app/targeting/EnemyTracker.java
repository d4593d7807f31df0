/*
 * Keeps one profile per robot name in a static map that outlives each tracker, and the constructor
 * resets every stored profile; enemyList holds those currently in play.
 */
package app.targeting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import robocode.ScannedRobotEvent;

final class EnemyTracker {
	static final HashMap enemies = new HashMap();
	final ArrayList enemyList = new ArrayList();
	double lastEstimate;

	EnemyTracker() {
		for (EnemyProfile profile : (Collection<EnemyProfile>) enemies.values()) {
			profile.reset();
		}
	}

	static EnemyProfile byName(String name) {
		return (EnemyProfile) enemies.get(name);
	}

	EnemyProfile updateEnemy(ScannedRobotEvent event, MeleeTracker tracker) {
		EnemyProfile profile = (EnemyProfile) enemies.get(event.getName());
		if (profile == null) {
			profile = new EnemyProfile(event.getName());
			enemies.put(profile.enemyName, profile);
		}
		// Robocode angles run clockwise from north, so sin gives the x offset and cos the y
		// offset.
		double angle = tracker.myHeading + event.getBearingRadians();
		double x = tracker.myX + Math.sin(angle) * event.getDistance();
		double y = tracker.myY + Math.cos(angle) * event.getDistance();
		boolean wasActive = profile.waveActive;
		lastEstimate = profile.recordScan(tracker.lastTickTime, tracker.roundNum, x, y, event.getHeadingRadians(), event.getVelocity(), event.getEnergy(), tracker);
		// Decided from waveActive as it stood before recordScan ran; remove sets it false, so a
		// later scan of that name adds it again.
		if (!wasActive) {
			enemyList.add(profile);
		}
		return profile;
	}

	void remove(String name) {
		EnemyProfile profile = (EnemyProfile) enemies.get(name);
		if (profile != null) {
			profile.waveActive = false;
			enemyList.remove(profile);
		}
	}

	/**
	 * Returns the listed enemy with the smallest lastTime, the first one on ties, or null when the
	 * list is empty.
	 */
	EnemyProfile getStalest() {
		EnemyProfile stalest = null;
		for (EnemyProfile candidate : (ArrayList<EnemyProfile>) enemyList) {
			if (stalest == null || candidate.lastTime < stalest.lastTime) {
				stalest = candidate;
			}
		}
		return stalest;
	}
}
