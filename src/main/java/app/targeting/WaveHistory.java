/*
 * Per-wave data: origin, fire time and bullet speed, with up to 24 weighted escape-angle samples
 * gathered through addSample. projectAt gives the radius the wave has travelled, for example speed
 * 14 after 5 ticks gives 70.
 */
package app.targeting;

final class WaveHistory {
        long startTime;
        double originX;
        double originY;
        double angleToTarget;
        double bulletSpeed;
        double maxEscape;
        EnemyProfile target;
        double[] values = new double[24];
        double[] weights = new double[24];
        int count;
        double referenceMean;
        int spreadProjections;
        final double[] aimAngles = new double[3];
        double timeSlack;
        double damage;
        double share;
        int direction;

        double projectAt(long time) {
                return bulletSpeed * (time - startTime);
        }

        /**
         * Samples beyond the 24-slot capacity, or with weight 0.0001 or less, are dropped
         * silently; count is the number kept.
         */
        void addSample(double escapeAngle, double windWeight) {
                if (count < values.length && windWeight > 0.0001) {
                        values[count] = escapeAngle;
                        weights[count++] = windWeight;
                }
        }
}
