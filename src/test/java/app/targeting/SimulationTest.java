/*
 * Unit checks, against small hand-worked numbers, of the nearest-neighbour buffer, the melee and
 * duel movement simulators and the duel simulation. Geometry's static field size is set before the
 * melee mover runs, because the wall stop depends on it.
 */
package app.targeting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The nearest-neighbour memory and the movement and duel simulations the guns and movement rest on. */
class SimulationTest {
    @Test
    void nearestNeighborBufferFindsTheClosestByWeightedDistance() {
        // The second dimension weighs nothing, the third counts double.
        NearestNeighborBuffer buffer = new NearestNeighborBuffer(new double[] {1, 0, 2}, 10);
        buffer.add(new double[] {0, 100, 0}, 1, 1, 0);
        buffer.add(new double[] {1, 0, 1}, 2, 1, 0);
        buffer.add(new double[] {3, 0, 0}, 3, 1, 0);
        int[] slots = new int[3];
        double[] dists = new double[3];
        // Distances are sums of squared weighted differences: the second sample gives (1*1)^2 +
        // (2*1)^2 = 5, so the two nearest are the first and second.
        assertEquals(2, buffer.nearest(new double[] {0, 0, 0}, 2, slots, dists));
        // The first sample is at distance 0 despite its 100 in the weightless dimension; the third, at 9, is left out.
        double[] found = {buffer.values[slots[0]], buffer.values[slots[1]]};
        java.util.Arrays.sort(found);
        assertArrayEquals(new double[] {1, 2}, found, 1e-9);
        assertEquals(5, Math.max(dists[0], dists[1]), 1e-9);
    }

    @Test
    void nearestNeighborBufferOverwritesTheOldestWhenFull() {
        NearestNeighborBuffer buffer = new NearestNeighborBuffer(new double[] {1}, 2);
        for (int i = 0; i < 3; i++) {
            buffer.add(new double[] {i}, i, 1, i);
        }
        assertEquals(2, buffer.size);
        // With capacity 2 the third add overwrites slot 0, so values read {2, 1}; ages count back
        // from the newest last argument, 2 giving 0 and 1 giving 1.
        assertArrayEquals(new double[] {2, 1}, buffer.values, 1e-9);
        assertEquals(0, buffer.age(0), 1e-9);
        assertEquals(1, buffer.age(1), 1e-9);
    }

    @Test
    void meleeMotionModelAcceleratesByOneAndBrakesByTwo() {
        // A far target still yields one step of acceleration from 0, and braking from 8 toward 6
        // reaches 6 in one tick.
        assertEquals(1, MovementSimulator2.clampVelocity(0, 100, 8), 1e-9);
        assertEquals(6, MovementSimulator2.clampVelocity(8, 6, 8), 1e-9);
        assertEquals(-1, MovementSimulator2.clampVelocity(0, -100, 8), 1e-9);
        assertEquals(4, MovementSimulator2.stopDistance(6), 1e-9);
        MovementSimulator2 mover = new MovementSimulator2();
        Geometry.fieldWidth = 800;
        Geometry.fieldHeight = 600;
        mover.setState(400, 576, 0, 8);
        mover.advance(400, 1000);
        // From y 576 heading north at 8, the mover ends at 582, the height 600 less 18, with speed
        // 0, so the wall stops it.
        assertEquals(582, mover.posY, 1e-9);
        assertEquals(0, mover.velocity, 1e-9);
    }

    @Test
    void duelSimulationFavoursTheBetterShooter() {
        assertEquals(16, MovementSimulator.stepCount(3));
        assertEquals(11, MovementSimulator.stepCount(0.1));
        assertEquals(1, MovementSimulator.killPower(4), 1e-9);
        // Swapping the 0.9 and 0.05 flips the sign of the result, all other inputs equal.
        assertTrue(MovementSimulator.simulateDuel(100, 100, 2, 0.9, 2, 0.05) > 0);
        assertTrue(MovementSimulator.simulateDuel(100, 100, 2, 0.05, 2, 0.9) < 0);
        double power = MovementSimulator.selectBestBand(100, 100, 0.15, 2, 0.1, 2);
        // Whatever band wins, the chosen power must lie in the legal range 0.1 to 3.
        assertTrue(power >= 0.1 && power <= 3, "power " + power);
    }

    @Test
    void warmUpLeavesTheSimulationAsItWas() {
        // warmUp runs five million iterations yet must leave the random state and every band score
        // exactly as they were.
        long seed = MovementSimulator.rngState;
        double[] scores = MovementSimulator.bandScores.clone();
        MovementSimulator.warmUp(5_000_000L);
        assertEquals(seed, MovementSimulator.rngState);
        assertArrayEquals(scores, MovementSimulator.bandScores, 0);
    }
}
