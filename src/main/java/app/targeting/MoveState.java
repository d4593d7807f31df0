/*
 * Mutable record of a position, heading and velocity that can be duplicated field by field.
 */
package app.targeting;

final class MoveState {
        double x;
        double y;
        double heading;
        double velocity;

        /**
         * Returns a new object holding the same four values, so changing the copy leaves this one
         * unchanged.
         */
        MoveState copy() {
                MoveState result = new MoveState();
                result.x = x;
                result.y = y;
                result.velocity = velocity;
                result.heading = heading;
                return result;
        }
}
