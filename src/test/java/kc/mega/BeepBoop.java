package kc.mega;

import robocode.Robot;

/**
 * Test opponent, not the robot of that name: WallBumper answers this exact name and version. It
 * stands still and never fires, so every round ends in a win of Incognito's wall bumps.
 */
public class BeepBoop extends Robot {
    @Override
    public void run() {
        while (true) {
            turnRadarRight(360);
        }
    }
}
