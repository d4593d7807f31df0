package app.targeting;

/**
 * One scan: the enemy's position, heading and speed, and our own position and movement at that
 * time; WaveGun3 reads the positions, heading and speed.
 */
final class EnemySnapshot {
	long time;
	double ownX, ownY, x, y, heading, speed;
	double bearing, distance, lateralSpeed, advanceVelocity, acceleration, ownSpeed;
	int lateralDirection, lateralTicks, velocityTicks;
	double movedDistance, ownHeading, ownVelocity;
}
