/*
 * Orders BinStats objects through the raw Comparator interface: compare casts both arguments and
 * sorts by danger alone, so equal danger compares as 0.
 */
package app.targeting;

import java.util.Comparator;

class DistanceComparator implements Comparator {
	final GunTargeter owner;

	DistanceComparator(GunTargeter owner) {
		this.owner = owner;
	}

	/**
	 * Orders ascending by danger. owner is not consulted.
	 */
	public int compareDistance(BinStats first, BinStats second) {
		return Double.compare(first.danger, second.danger);
	}

	@Override
	public int compare(Object first, Object second) {
		return compareDistance((BinStats) first, (BinStats) second);
	}
}
