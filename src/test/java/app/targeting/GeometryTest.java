/*
 * Checks the static wall helpers of two classes against hand-worked values on an 800 x 600 field,
 * setting each class's static field size first because the helpers read it from there.
 */
package app.targeting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Wall distances of Geometry (melee) and Battlefield (duel), on an 800 x 600 field. */
class GeometryTest {
    @Test
    void geometryMeasuresToTheWallsLessHalfARobot() {
        Geometry.fieldWidth = 800;
        Geometry.fieldHeight = 600;
        // Heading 0 is north and PI/2 east, so from (400, 300) the top wall is 300 - 18 = 282 away
        // and the right one 400 - 18 = 382; at PI/4 the top line is met first, after 282 times
        // root 2.
        assertEquals(282, Geometry.distanceToWall(400, 300, 0), 1e-9);
        assertEquals(382, Geometry.distanceToWall(400, 300, Math.PI / 2), 1e-9);
        assertEquals(282, Geometry.distanceToWall(400, 300, Math.PI), 1e-9);
        assertEquals(282 * Math.sqrt(2), Geometry.distanceToWall(400, 300, Math.PI / 4), 1e-9);
        assertEquals(0, Geometry.distanceToWall(790, 300, Math.PI / 2), 1e-9);
        // 30 from the left wall gives 30 - 18 = 12; y 590 is 10 from the top of 600, giving -8.
        assertEquals(12, Geometry.wallDistance(30, 300), 1e-9);
        assertEquals(-8, Geometry.wallDistance(400, 590), 1e-9);
        assertTrue(Geometry.isInsideField(18, 582, 18));
        assertFalse(Geometry.isInsideField(17, 300, 18));
    }

    @Test
    void battlefieldEscapeFractionStopsAtTheFirstStepOutside() {
        Battlefield.FIELD_WIDTH = 800;
        Battlefield.FIELD_HEIGHT = 600;
        // The margin is inclusive: 582 equals 600 - 18 and is inside, 583 is not.
        assertTrue(Battlefield.inField(18, 582, 18));
        assertFalse(Battlefield.inField(400, 583, 18));
        assertEquals(1.0, Battlefield.escapeFraction(400, 300, 0, 100, 1, 1), 1e-9);
        assertEquals(0.0, Battlefield.escapeFraction(400, 500, 0, 100, 1, 0.5), 1e-9);
        // Turning north from east at 350 px leaves the field after 15 of the 16 steps.
        assertEquals(14 / 16.0, Battlefield.escapeFraction(400, 300, Math.PI / 2, 350, -1, 1), 1e-9);
    }
}
