package kc.mega;

import robocode.Robot;

/**
 * Test opponent, not the robot of that name: WallBumper answers this exact name and version. It
 * drives in squares and never fires, so every round runs until Incognito's wall bumps win it.
 */
public class BeepBoop extends Robot {
    @Override
    public void run() {
        while (true) {
            ahead(150);
            turnRight(90);
        }
    }
}
