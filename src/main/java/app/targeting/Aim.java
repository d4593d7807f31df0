package app.targeting;

public final class Aim {
	public static double bestPower(double myEnergy, double enemyEnergy, double hitRate, double averagePower, double enemyHitRate, double enemyPower) {
		// Enemy energy is floored at 0.05 before the band selection.
		return MovementSimulator.selectBestBand(myEnergy, Math.max(enemyEnergy, 0.05), hitRate, averagePower, enemyHitRate, enemyPower);
	}

	public static void advanceTime(long nanos) {
		MovementSimulator.warmUp(nanos);
	}
}
