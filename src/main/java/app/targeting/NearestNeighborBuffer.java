package app.targeting;

import java.util.Arrays;

/**
 * Bounded buffer of weighted sample points with two values and a stamp each,
 * answering nearest-neighbor queries. Only dimensions with a non-zero weight
 * are stored, each already multiplied by its weight, in flat parallel arrays.
 * When full, the oldest sample is overwritten in place.
 */
final class NearestNeighborBuffer {
    final int dimensions;              // non-zero weights only
    final int[] activeIndices;
    final double[] weights;
    final int capacity;
    double[] points;                   // flat: size*dimensions, weighted
    double[] values;
    double[] scores;
    long[] stamps;
    long[] sequences;
    int size;
    long counter;

    /**
     * Capacity must be at least 1. With 0, the first add computes counter % 0 and throws.
     * Dimensions with zero weight are dropped. If every weight is zero, all distances come out as
     * 0.
     */
    NearestNeighborBuffer(double[] weightsByDim, int capacity) {
        int count = 0;
        for (double w : weightsByDim) {
            if (w != 0) {
                count++;
            }
        }
        activeIndices = new int[count];
        double[] active = new double[count];
        for (int i = 0, k = 0; i < weightsByDim.length; i++) {
            if (weightsByDim[i] != 0) {
                activeIndices[k] = i;
                active[k++] = weightsByDim[i];
            }
        }
        this.dimensions = count;
        this.weights = active;
        this.capacity = capacity;
        // Storage starts at up to 256 slots and doubles on demand, never past capacity. For
        // example, capacity 1000 grows 256, 512, 1000.
        int initial = Math.min(capacity, 256);
        this.points = new double[initial * dimensions];
        this.values = new double[initial];
        this.scores = new double[initial];
        this.stamps = new long[initial];
        this.sequences = new long[initial];
    }

    void add(double[] pos, double value, double score, long stamp) {
        int slot;
        if (size < capacity) {
            if (size == values.length) {
                int newCap = Math.min(capacity, size * 2);
                points = Arrays.copyOf(points, newCap * dimensions);
                values = Arrays.copyOf(values, newCap);
                scores = Arrays.copyOf(scores, newCap);
                stamps = Arrays.copyOf(stamps, newCap);
                sequences = Arrays.copyOf(sequences, newCap);
            }
            slot = size++;
        } else {
            // Slots are filled in order 0 to capacity-1 with sequences 0 to capacity-1, so counter
            // % capacity revisits them in the same order. For example, with capacity 3 the fourth
            // add (counter 3) overwrites slot 0.
            slot = (int) (counter % capacity);  // oldest
        }
        int base = slot * dimensions;
        for (int k = 0; k < dimensions; k++) {
            // Points are stored already weighted, so queries compare against them without scaling
            // each sample. pos is indexed by the original dimension numbers.
            points[base + k] = pos[activeIndices[k]] * weights[k];
        }
        values[slot] = value;
        scores[slot] = score;
        stamps[slot] = stamp;
        sequences[slot] = counter++;
    }

    /**
     * The newest sample has age 0. For example, counter 10 and sequence 7 give age 2.
     */
    double age(int slot) {
        return counter - 1 - sequences[slot];
    }

    /**
     * Find up to k nearest samples (by weighted squared distance) to pos,
     * writing slot indices and distances to the output arrays. Returns number
     * found.
     */
    int nearest(double[] pos, int k, int[] slots, double[] dists) {
        int dims = dimensions;
        double[] point = new double[dims];
        for (int d = 0; d < dims; d++) {
            point[d] = pos[activeIndices[d]] * weights[d];
        }
        double[] pts = points;
        int found = 0;
        // -1 is below every squared distance, so the first sample always becomes the worst kept.
        double worst = -1;
        int worstSlot = -1;
        for (int i = 0, b = 0; i < size; i++, b += dims) {
            double dist = 0;
            for (int d = 0; d < dims; d++) {
                double diff = point[d] - pts[b + d];
                dist += diff * diff;
            }
            if (found < k) {
                slots[found] = i;
                dists[found] = dist;
                if (dist > worst) {
                    worst = dist;
                    worstSlot = found;
                }
                found++;
            } else if (dist < worst) {
                slots[worstSlot] = i;
                dists[worstSlot] = dist;
                // After a replacement, the new worst is found by rescanning all k kept entries.
                worst = -1;
                for (int d = 0; d < k; d++) {
                    if (dists[d] > worst) {
                        worst = dists[d];
                        worstSlot = d;
                    }
                }
            }
        }
        return found;
    }
}
