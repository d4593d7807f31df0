package app.targeting;

final class StateSnapshot {
        double energy;
        double distance;
        double velocity;
        double time;

        /**
         * Returns an independent copy, so later edits to either object do not affect the other.
         */
        StateSnapshot copy() {
                StateSnapshot result = new StateSnapshot();
                result.energy = energy;
                result.distance = distance;
                result.velocity = velocity;
                result.time = time;
                return result;
        }
}
