package app.targeting;

public final class Aim {
	public static double computeAim(double myX, double myY, double heading, double velocity, double enemyEnergy, double ourEnergy) {
		// y is floored at 0.05 before the band selection.
		return MovementSimulator.selectBestBand(myX, Math.max(myY, 0.05), heading, velocity, enemyEnergy, ourEnergy);
	}

	public static void advanceTime(long nanos) {
		MovementSimulator.warmUp(nanos);
	}
}
