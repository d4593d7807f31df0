package app.targeting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The duel rules GunTargeter's surfing rests on. */
class GunTargeterTest {
    @Test
    void lookupPatternReadsTheRosterRowOfAWholeName() {
        // HO is predictBearing mode 0, LA mode 1; K types are mode 2 with their number as divisor.
        assertArrayEquals(new double[][] {{0, 2, 0}}, GunTargeter.lookupPattern("ao.T100 0.9"));
        assertArrayEquals(new double[][] {{2, 2, 13}}, GunTargeter.lookupPattern("as.xbots 1.0"));
        assertArrayEquals(new double[][] {{2, 2, 12}, {1, 2, 0}}, GunTargeter.lookupPattern("jk.nano.Machete 2.0"));
        assertEquals(0, GunTargeter.lookupPattern("ao.T100").length);
        assertEquals(0, GunTargeter.lookupPattern("sample.SpinBot").length);
    }

    @Test
    void predictBearingAimsHeadOnOrLinearly() {
        EnemySnapshot snap = new EnemySnapshot();
        // The shooter stands at (100, 100); we stand at (100, 500), heading east at speed 8.
        snap.x = 100;
        snap.y = 100;
        snap.ownX = 100;
        snap.ownY = 500;
        snap.ownHeading = Math.PI / 2;
        snap.ownVelocity = 8;
        assertEquals(0, GunTargeter.predictBearing(0, snap, snap, 0, 14), 1e-9);
        assertEquals(Math.asin(8 / 14.0), GunTargeter.predictBearing(1, snap, snap, 0, 14), 1e-9);
        assertEquals(8 / 13.0, GunTargeter.predictBearing(2, snap, snap, 13, 14), 1e-9);
    }

    @Test
    void collisionBulletPowerTellsACollisionFromAShot() {
        // Hitting a wall at speed 8 costs 3; nothing is left for a bullet.
        assertEquals(0, GunTargeter.collisionBulletPower(3, 8), 1e-9);
        assertEquals(0, GunTargeter.collisionBulletPower(2.5, 8), 1e-9);
        // A drop beyond the collision is the bullet, measured against the slowest impact (speed 6, cost 2).
        assertEquals(1.5, GunTargeter.collisionBulletPower(3.5, 8), 1e-9);
        assertEquals(3, GunTargeter.collisionBulletPower(9, 8), 1e-9);
        // Speed 5 costs 0.5 at the slowest impact, and a leftover under 0.1 is no bullet.
        assertEquals(0, GunTargeter.collisionBulletPower(0.55, 5), 1e-9);
    }

    @Test
    void factorIndexMapsGuessFactorsToClampedBins() {
        assertEquals(60, GunTargeter.factorIndex(0));
        assertEquals(90, GunTargeter.factorIndex(0.575));
        assertEquals(0, GunTargeter.factorIndex(-1.15));
        assertEquals(0, GunTargeter.factorIndex(-3));
        assertEquals(120, GunTargeter.factorIndex(3));
    }

    @Test
    void interceptAngleMeetsTheWaveRayAtTheFactor() {
        EnemyModel wave = new EnemyModel();
        wave.baseAngle = 0;
        wave.maxEscape = 0.5;
        wave.direction = 1;
        wave.speed = 11;
        wave.startTime = 0;
        // Factor 1 is the ray at bearing 0.5; the bullet leaves (300, 0) at tick 10 at speed 19.7.
        double angle = GunTargeter.interceptAngle(wave, 1, 300, 0, 19.7, 10);
        double rayX = Math.sin(0.5), rayY = Math.cos(0.5);
        double dx = Math.sin(angle), dy = Math.cos(angle);
        // Where the bullet's line crosses the ray: 300 + s * dx = r * rayX and s * dy = r * rayY.
        double r = 300 * dy / (rayX * dy - rayY * dx);
        double s = r * rayY / dy;
        assertTrue(s > 0 && r > 0, "no crossing ahead");
        assertEquals(r / 11, 10 + s / 19.7, 1e-6);
        // A slower bullet from the wave's source never catches the ray point.
        assertTrue(Double.isNaN(GunTargeter.interceptAngle(wave, 1, 0, 0, 5, 10)));
    }

    @Test
    void nextVelocityFollowsRobocodeAcceleration() {
        assertEquals(1, GunTargeter.nextVelocity(0, 1, 8), 1e-9);
        assertEquals(8, GunTargeter.nextVelocity(8, 1, 8), 1e-9);
        assertEquals(6, GunTargeter.nextVelocity(8, -1, 8), 1e-9);
        assertEquals(6, GunTargeter.nextVelocity(8, 1, 4), 1e-9);
        assertEquals(0.75, GunTargeter.nextVelocity(-1, 1, 8), 1e-9);
        assertEquals(0, GunTargeter.nextVelocity(-1, 1, 0), 1e-9);
    }
}
