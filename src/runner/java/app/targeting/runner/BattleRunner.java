/*
 * Loads a battle properties file and passes it to run. That method attaches a console and result
 * listener to a Robocode engine, resolves the named robots from the local repository and builds
 * the field and battle specifications from the properties, with defaults for missing keys. It then
 * blocks until the battle ends. The listener is the only writer of the completion slot that run
 * returns, and main's exit status depends only on whether that slot was filled.
 */
package app.targeting.runner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.IBattleListener;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Runs one battle in Robocode, headless, through its control API: prints each robot's console
 * output as the battle goes, then the results table. It does the host's part and nothing else.
 * Usage: BattleRunner ROBOCODE_HOME BATTLE_FILE (a Robocode .battle properties file).
 */
public final class BattleRunner {
    /**
     * args[0] is the Robocode home directory and args[1] the battle file, which is read first.
     */
    public static void main(String[] args) throws IOException {
        Properties battle = new Properties();
        try (FileInputStream in = new FileInputStream(args[1])) {
            battle.load(in);
        }
        BattleCompletedEvent completed = run(new File(args[0]), battle, System.out);
        // Robocode leaves threads of its own behind, so the runner ends the JVM itself.
        System.exit(completed == null ? 1 : 0);
    }

    /** Returns the completed battle, or null when a robot was not found or the battle broke off. */
    public static BattleCompletedEvent run(File home, Properties battle, PrintStream out, IBattleListener... listeners) {
        RobocodeEngine engine = new RobocodeEngine(home);
        // A one-element array lets the anonymous listener store the completion event, since a
        // local captured by an inner class must be effectively final.
        BattleCompletedEvent[] completed = new BattleCompletedEvent[1];
        engine.addBattleListener(new BattleAdaptor() {
            @Override
            public void onTurnEnded(TurnEndedEvent event) {
                for (IRobotSnapshot robot : event.getTurnSnapshot().getRobots()) {
                    String text = robot.getOutputStreamSnapshot();
                    if (text != null && !text.isEmpty()) {
                        // Console text is split on LF or CRLF, so two lines from robot "a" in one
                        // turn print as two lines each starting "a: "; null or empty text prints
                        // nothing.
                        for (String line : text.split("\\r?\\n")) {
                            out.println(robot.getName() + ": " + line);
                        }
                    }
                }
            }

            @Override
            public void onBattleCompleted(BattleCompletedEvent event) {
                completed[0] = event;
            }

            @Override
            public void onBattleError(BattleErrorEvent event) {
                out.println("ERROR: " + event.getError());
            }
        });
        for (IBattleListener listener : listeners) {
            engine.addBattleListener(listener);
        }
        String selected = battle.getProperty("robocode.battle.selectedRobots");
        RobotSpecification[] robots = engine.getLocalRepository(selected);
        // With two names selected and one robot found, the counts differ, so the engine is closed
        // and null returned without any battle being run.
        if (robots.length != selected.split(",").length) {
            out.println("ERROR: not every robot of '" + selected + "' is in " + new File(home, "robots"));
            engine.close();
            return null;
        }
        // Width defaults to 800 and height to 600 when the properties omit them.
        BattlefieldSpecification field = new BattlefieldSpecification(
                Integer.parseInt(battle.getProperty("robocode.battleField.width", "800")),
                Integer.parseInt(battle.getProperty("robocode.battleField.height", "600")));
        // The final true makes runBattle wait until the battle is over, so completed[0] has been
        // set, or stays null if the battle broke off, before it is read below.
        engine.runBattle(new BattleSpecification(field,
                Integer.parseInt(battle.getProperty("robocode.battle.numRounds", "10")),
                Long.parseLong(battle.getProperty("robocode.battle.rules.inactivityTime", "450")),
                Double.parseDouble(battle.getProperty("robocode.battle.gunCoolingRate", "0.1")),
                Integer.parseInt(battle.getProperty("robocode.battle.sentryBorderSize", "100")),
                Boolean.parseBoolean(battle.getProperty("robocode.battle.hideEnemyNames", "false")), robots), true);
        if (completed[0] != null) {
            out.println("Results: place, robot, score, survival, bullet damage, ram damage, 1sts");
            // Places count from 1 in the order getSortedResults gives, one line per robot.
            int place = 0;
            for (BattleResults result : completed[0].getSortedResults()) {
                out.printf("%d %s %d %d %d %d %d%n", ++place, result.getTeamLeaderName(), result.getScore(),
                        result.getSurvival(), result.getBulletDamage(), result.getRamDamage(), result.getFirsts());
            }
        }
        // The engine is closed on this path as well as on the early return.
        engine.close();
        return completed[0];
    }
}
