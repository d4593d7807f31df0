package stelo;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Test opponent, not the robot of that name: it carries a name that RobotNames lists, stands
 * still and fires head-on at power 1.5 whenever its gun is cool.
 */
public class Randomness extends AdvancedRobot {
    @Override
    public void run() {
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        while (true) {
            if (getRadarTurnRemainingRadians() == 0) {
                setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
            }
            execute();
        }
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent event) {
        double bearing = getHeadingRadians() + event.getBearingRadians();
        setTurnRadarRightRadians(2 * Utils.normalRelativeAngle(bearing - getRadarHeadingRadians()));
        setTurnGunRightRadians(Utils.normalRelativeAngle(bearing - getGunHeadingRadians()));
        if (getGunHeat() == 0 && Math.abs(getGunTurnRemainingRadians()) < 0.02) {
            setFire(1.5);
        }
    }
}
