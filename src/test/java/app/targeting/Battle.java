/*
 * Runs one battle of Incognito against the given opponents through BattleRunner and captures the
 * runner's output in memory. Only Incognito's console lines are kept, with the name prefix
 * stripped. The query methods filter those lines by prefix and pull numbers out with regular
 * expressions. They also look up a robot's score row in the completion event, which run fills
 * before returning.
 */
package app.targeting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.targeting.runner.BattleRunner;
import robocode.BattleResults;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.IBattleListener;
import robocode.control.snapshot.IRobotSnapshot;

/** One battle in Robocode through the README's runner, with Incognito's console lines. */
final class Battle {
    /**
     * The name with version, as Robocode reports it; it both leads the selected robots and
     * prefixes this robot's console lines.
     */
    static final String INCOGNITO = "app.targeting.Incognito 1.0";
    final List<String> lines = new ArrayList<>();
    BattleCompletedEvent completed;

    static Battle run(int rounds, int size, String opponents, IBattleListener... listeners) {
        Properties battle = new Properties();
        battle.setProperty("robocode.battle.selectedRobots", INCOGNITO + "," + opponents);
        battle.setProperty("robocode.battle.numRounds", String.valueOf(rounds));
        battle.setProperty("robocode.battleField.width", String.valueOf(size));
        // The height is three quarters of the width, so 800 gives 600 and 1000 gives 750.
        battle.setProperty("robocode.battleField.height", String.valueOf(size * 3 / 4));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Battle run = new Battle();
        // The Robocode home comes from the robocode.home system property, else target/robocode
        // relative to the working directory.
        run.completed = BattleRunner.run(new File(System.getProperty("robocode.home", "target/robocode")), battle,
                new PrintStream(out, true), listeners);
        // A null result fails with the whole runner output as message, which carries the
        // missing-robot error line.
        assertNotNull(run.completed, out.toString());
        for (String line : out.toString().split("\\r?\\n")) {
            if (line.startsWith(INCOGNITO + ": ")) {
                // The cut removes the name plus the two characters of ": ".
                run.lines.add(line.substring(INCOGNITO.length() + 2));
            }
        }
        for (String line : run.lines) {
            // Any kept line that looks like an exception or a stack frame fails the battle.
            assertFalse(line.contains("Exception") || line.contains("\tat "), line);
        }
        return run;
    }

    List<String> lines(String prefix) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                result.add(line);
            }
        }
        return result;
    }

    String last(String prefix) {
        List<String> found = lines(prefix);
        // No matching line fails the test with every kept line, instead of returning null.
        assertFalse(found.isEmpty(), "no " + prefix + " line in\n" + String.join("\n", lines));
        return found.get(found.size() - 1);
    }

    /** The round numbers that lines with the given prefix name, in order of first appearance. */
    List<Integer> rounds(String prefix) {
        List<Integer> rounds = new ArrayList<>();
        for (String line : lines(prefix)) {
            // The round comes from " round=N" in the line; a line without it fails inside number.
            int round = (int) number(line, " round=(\\d+)");
            if (!rounds.contains(round)) {
                rounds.add(round);
            }
        }
        return rounds;
    }

    BattleResults results(String robot) {
        for (BattleResults result : completed.getIndexedResults()) {
            // Names are matched exactly, version included, such as "stelo.Randomness 1.1".
            if (result.getTeamLeaderName().equals(robot)) {
                return result;
            }
        }
        throw new AssertionError("no results for " + robot);
    }

    /** The first group of the pattern in the line, as a number. */
    static double number(String line, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(line);
        if (!matcher.find()) {
            throw new AssertionError("no " + pattern + " in " + line);
        }
        // Only group 1 is read, so each pattern needs one capturing group holding a number.
        return Double.parseDouble(matcher.group(1));
    }

    static boolean isIncognito(IRobotSnapshot robot) {
        return robot.getName().equals(INCOGNITO);
    }
}
