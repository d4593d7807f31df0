/*
 * Drives the robot straight at the wall nearest its starting position, parks it 10.5 pixels short
 * of contact, and then repeats a timed charge: four full-throttle steps, a readiness check, and
 * one power 1.59 shot while capping speed at 2. Each move call advances the charge by one step, so
 * the timing relies on one call per tick. trackTarget supplies the scanned enemy's position and
 * keeps the radar locked; no charge begins before a scan has arrived. bumpPhase carries the charge
 * across calls, -1 while parking and 0 to 4 during a charge, while the static counters and the
 * cached name check are shared across instances.
 */
package app.targeting;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

final class WallBumper {
        private final AdvancedRobot robot;
        private final double wallAngle;
        private final int wallIndex;
        private int bumpPhase = -1;
        private double targetX;
        private double targetY;
        private boolean hasTarget;
        /**
         * Shared by all instances: shots actually fired, and charges that failed the readiness
         * check.
         */
        static int bulletsFired;
        static int skippedShots;
        static boolean targetChecked;
        static boolean isTargetBeepBoop;

        /**
         * Only the first scanned event is checked; the answer is cached in statics, so later scans
         * and later instances get the same result whatever name they carry.
         */
        static boolean isBeepBoop(ScannedRobotEvent event) {
                if (!targetChecked) {
                        targetChecked = true;
                        isTargetBeepBoop = "kc.mega.BeepBoop 2.0".equals(event.getName());
                }
                return isTargetBeepBoop;
        }

        WallBumper(AdvancedRobot robot) {
                this.robot = robot;
                double width = robot.getBattleFieldWidth();
                double height = robot.getBattleFieldHeight();
                // Gaps to the top, right, bottom and left edges; the index of the smallest, times
                // a quarter turn, is the Robocode heading that faces that wall (0 north, π/2 east,
                // π south, 3π/2 west).
                double[] distances = {height - robot.getY(), width - robot.getX(), robot.getY(), robot.getX()};
                int bestIndex = 0;
                for (int i = 1; i < 4; i++) {
                        if (distances[i] < distances[bestIndex]) {
                                bestIndex = i;
                        }
                }
                wallIndex = bestIndex;
                wallAngle = bestIndex * Math.PI / 2;
        }

        /**
         * Gap between the robot's body and the chosen wall, taking 18 as the distance from center
         * to body edge.
         */
        private double distanceToWall() {
                double width = robot.getBattleFieldWidth();
                double height = robot.getBattleFieldHeight();
                switch (wallIndex) {
                        case 0:
                                return height - 18 - robot.getY();
                        case 1:
                                return width - 18 - robot.getX();
                        case 2:
                                return robot.getY() - 18;
                        default:
                                return robot.getX() - 18;
                }
        }

        void move() {
                // Spin the radar until trackTarget's lock takes over; it restarts only once the
                // radar has no turn left.
                if (robot.getRadarTurnRemainingRadians() == 0) {
                        robot.setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
                }
                double bearing = Utils.normalRelativeAngle(wallAngle - robot.getHeadingRadians());
                robot.setTurnRightRadians(bearing);
                double distance = distanceToWall();
                double speed = robot.getVelocity();
                // Ticks until the gun can fire; the 1e-9 keeps a quotient like 3.0000000001 from
                // rounding up to 4.
                int heatTicks = (int) Math.ceil(robot.getGunHeat() / robot.getGunCoolingRate() - 1e-9);
                robot.setMaxVelocity(8);
                if (bumpPhase < 0) {
                        // While still turning onto the wall heading the robot holds position, so
                        // it only ever moves straight toward the wall.
                        if (Math.abs(bearing) > 1e-9) {
                                robot.setAhead(0);
                        } else {
                                robot.setAhead(distance - 10.5);
                                // A charge starts only when parked exactly: stopped, within 0.3 of
                                // the 10.5 gap, gun ready within 4 ticks, and an enemy position
                                // known.
                                if (heatTicks <= 4 && Math.abs(distance - 10.5) < 0.3 && speed == 0 && hasTarget) {
                                        bumpPhase = 0;
                                }
                        }
                }
                // Four full-throttle steps, the first on the same call that set phase 0;
                // accelerating 1 per tick from rest covers 1+2+3+4 = 10, leaving about 0.5 of the
                // 10.5 gap at speed 4.
                if (bumpPhase >= 0 && bumpPhase < 4) {
                        robot.setAhead(100);
                        bumpPhase++;
                } else if (bumpPhase == 4) {
                        // Fire only if that arithmetic held: speed exactly 4, gap between 0.05 and
                        // 1.95, gun cold and already on target. Otherwise the attempt counts as
                        // skipped and the robot backs up to the parking gap.
                        boolean ready = Math.abs(speed - 4) < 1e-9 && distance > 0.05 && distance < 1.95
                                && robot.getGunHeat() == 0 && Math.abs(robot.getGunTurnRemainingRadians()) < 1e-6;
                        if (ready) {
                                robot.setMaxVelocity(2);
                                robot.setAhead(100);
                                if (robot.setFireBullet(1.59) != null) {
                                        bulletsFired++;
                                }
                        } else {
                                skippedShots++;
                                robot.setAhead(distance - 10.5);
                        }
                        bumpPhase = -1;
                }
                if (hasTarget) {
                        // Aim from where the gun will be next tick: while charging, the speed is
                        // projected one step higher, capped at 8, along the current heading.
                        double projected = bumpPhase >= 1 ? Math.min(speed + 1, 8) : speed;
                        double gunX = robot.getX() + Math.sin(robot.getHeadingRadians()) * projected;
                        double gunY = robot.getY() + Math.cos(robot.getHeadingRadians()) * projected;
                        double gunBearing = Math.atan2(targetX - gunX, targetY - gunY);
                        robot.setTurnGunRightRadians(Utils.normalRelativeAngle(gunBearing - robot.getGunHeadingRadians()));
                }
        }

        void trackTarget(ScannedRobotEvent event, double absoluteBearing) {
                // Enemy position from bearing and distance, kept for move's aim.
                targetX = robot.getX() + Math.sin(absoluteBearing) * event.getDistance();
                targetY = robot.getY() + Math.cos(absoluteBearing) * event.getDistance();
                hasTarget = true;
                double locked = Utils.normalRelativeAngle(absoluteBearing - robot.getRadarHeadingRadians());
                // Turn the radar 0.3 radians past the enemy in the direction it must turn, so the
                // beam crosses it on every tick; an exact zero offset still overshoots in the
                // positive direction.
                robot.setTurnRadarRightRadians(locked + Math.signum(locked == 0 ? 1 : locked) * 0.3);
        }

        static String statusLine() {
                return "BUMP fired=" + bulletsFired + " skipped=" + skippedShots;
        }
}
