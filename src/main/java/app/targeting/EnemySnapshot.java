package app.targeting;

/**
 * Enemy state at one time; WaveGun3 reads position, distance, velocity, heading, speed.
 */
final class EnemySnapshot {
	long time;
	double distance, velocity, x, y, heading, speed;
	double bearing, lateralVelocity, maxVelocity, gunHeat, turnRate, acceleration;
	int directionIndex, moveCount, wallHits;
	double deltaX, predictedX, predictedY;
}
