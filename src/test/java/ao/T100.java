package ao;

/** Test opponent, not the robot of that name: RobotRoster lists it as a head-on shooter, and it is one. */
public class T100 extends stelo.Randomness {
}
