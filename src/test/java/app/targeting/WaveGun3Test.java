package app.targeting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The bullet shield's rules. */
class WaveGun3Test {
    static TargetState bulletFrom(double x, double y, double speed, long time) {
        TargetState wave = new TargetState();
        wave.posX = x;
        wave.posY = y;
        wave.speed = speed;
        wave.time = time;
        return wave;
    }

    @Test
    void findSafeSpotAimsWhereAnInterceptorMeetsTheBullet() {
        TargetState wave = bulletFrom(100, 100, 14, 0);
        double aim = Battlefield.angleTo(100, 100, 400, 500);
        // We stand 40 px beside the bullet's line, 500 px down it.
        double x = 400 + 40 * Math.cos(aim), y = 500 - 40 * Math.sin(aim);
        double[] hole = WaveGun3.findSafeSpot(wave, aim, x, y, 1);
        assertNotNull(hole);
        double meetX = 100 + Math.sin(aim) * hole[1], meetY = 100 + Math.cos(aim) * hole[1];
        assertEquals(Battlefield.angleTo(x, y, meetX, meetY), hole[0], 1e-9);
        assertTrue(hole[2] >= 2, "width " + hole[2]);
        // Some tick has the enemy bullet and a 0.1-power bullet fired after tick 1 both at that point.
        double gap = Battlefield.distance(x, y, meetX, meetY);
        boolean met = false;
        for (long t = 2; t < 80; t++) {
            met |= hole[1] >= 14 * t && hole[1] <= 14 * (t + 1) && gap > 19.7 * (t - 2) && gap < 19.7 * (t - 1);
        }
        assertTrue(met);
    }

    @Test
    void findSafeSpotFindsNoHoleOnTheLineOrForABulletAlreadyClose() {
        double aim = Battlefield.angleTo(100, 100, 400, 500);
        assertNull(WaveGun3.findSafeSpot(bulletFrom(100, 100, 14, 0), aim, 400, 500, 1));
        // 33 ticks old at speed 14, the bullet is within 28 of a robot 500 away by the first tick scanned.
        assertNull(WaveGun3.findSafeSpot(bulletFrom(100, 100, 14, -33), aim, 400 + 40 * Math.cos(aim), 500 - 40 * Math.sin(aim), 1));
    }

    @Test
    void isListedNameMatchesWholeNamesWithVersion() {
        assertTrue(WaveGun3.isListedName("stelo.Randomness 1.1"));
        assertFalse(WaveGun3.isListedName("stelo.Randomness"));
        assertFalse(WaveGun3.isListedName("Randomness 1.1"));
        assertFalse(WaveGun3.isListedName("sample.SpinBot"));
    }
}
