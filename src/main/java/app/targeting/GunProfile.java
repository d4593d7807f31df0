package app.targeting;

import java.util.Arrays;

final class GunProfile {
	final String name;
	final boolean active;
	final int bins;
	final int bucketCount;
	final double minDistance;
	final double maxDistance;
	final double velocityScale;
	final NearestNeighborBuffer stats;
	double damage;
	double lastEnergy;
	int hitCount;
	int shotCount;

	GunProfile(String name, boolean active, double[] features, int bins, int bucketCount, double minDistance,
			double maxDistance, double velocityScale) {
		this.name = name;
		this.active = active;
		this.bins = bins;
		this.bucketCount = bucketCount;
		this.minDistance = minDistance;
		this.maxDistance = maxDistance;
		this.velocityScale = velocityScale;
		// Features are copied to exactly 29 entries, zero-padded if short, so the caller's array
		// is not shared.
		stats = new NearestNeighborBuffer(Arrays.copyOf(features, 29), 30000);
	}
}
