package app.targeting;

import java.util.Arrays;

final class GunProfile {
	final String name;
	final boolean active;
	final int neighbourDivisor;
	final int maxNeighbours;
	final double halfLife;
	final double unfiredWeight;
	final double widthScale;
	final NearestNeighborBuffer stats;
	double decayedHits;
	double decayedShots;
	int hitCount;
	int shotCount;

	GunProfile(String name, boolean active, double[] features, int neighbourDivisor, int maxNeighbours, double halfLife,
			double unfiredWeight, double widthScale) {
		this.name = name;
		this.active = active;
		this.neighbourDivisor = neighbourDivisor;
		this.maxNeighbours = maxNeighbours;
		this.halfLife = halfLife;
		this.unfiredWeight = unfiredWeight;
		this.widthScale = widthScale;
		// Features are copied to exactly 29 entries, zero-padded if short, so the caller's array
		// is not shared.
		stats = new NearestNeighborBuffer(Arrays.copyOf(features, 29), 30000);
	}
}
