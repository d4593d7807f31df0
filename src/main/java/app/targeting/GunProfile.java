/*
 * Holds the settings and hit/shot counters for one gun variant, plus a NearestNeighborBuffer built
 * from the feature array padded with zeros or cut to exactly 29 entries, and a 30000 argument.
 */
package app.targeting;

import java.util.Arrays;

final class GunProfile {
	final String name;
	final boolean active;
	final int bins;
	final int bucketCount;
	final double halfLife;
	final double unfiredWeight;
	final double velocityScale;
	final NearestNeighborBuffer stats;
	double decayedHits;
	double decayedShots;
	int hitCount;
	int shotCount;

	GunProfile(String name, boolean active, double[] features, int bins, int bucketCount, double halfLife,
			double unfiredWeight, double velocityScale) {
		this.name = name;
		this.active = active;
		this.bins = bins;
		this.bucketCount = bucketCount;
		this.halfLife = halfLife;
		this.unfiredWeight = unfiredWeight;
		this.velocityScale = velocityScale;
		stats = new NearestNeighborBuffer(Arrays.copyOf(features, 29), 30000);
	}
}
