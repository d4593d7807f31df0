/*
 * Runs real Robocode battles through Battle and checks Incognito's console statistics and score
 * rows. Listeners attached to the engine also report what happens on the field each turn.
 * BulletCounter gathers distinct ids of Incognito's bullets, filtered by bullet state and by how
 * many robots still live. PaintProbe switches painting on at each round start and counts the turns
 * that recorded drawing. Each test builds fresh listeners for its own battle, so no counts carry
 * over.
 */
package app.targeting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.sf.robocode.battle.IBattleManagerBase;
import net.sf.robocode.core.ContainerBase;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.RoundStartedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;

/** Each job of ../shared/JOBS.md, run as a real battle in Robocode. */
class JobsTest {
    /**
     * Six opponents for the melee tests, which run them on a 1000-wide field.
     */
    static final String SIX_SAMPLES = "sample.SpinBot,sample.Crazy,sample.Walls,sample.Corners,sample.Fire,sample.TrackFire";

    /** Counts Incognito's bullets, in the given state or in any (null), on turns with at most the given robots alive. */
    static class BulletCounter extends BattleAdaptor {
        final BulletState state;
        final int maxAlive;
        /**
         * A set, so a bullet seen on many turns counts once.
         */
        final Set<Integer> ids = new HashSet<>();

        BulletCounter(BulletState state, int maxAlive) {
            this.state = state;
            this.maxAlive = maxAlive;
        }

        @Override
        public void onTurnEnded(TurnEndedEvent event) {
            ITurnSnapshot turn = event.getTurnSnapshot();
            // me stays -1 until Incognito's snapshot is found in this turn.
            int alive = 0, me = -1;
            for (IRobotSnapshot robot : turn.getRobots()) {
                // The count includes Incognito, so maxAlive 2 selects turns with Incognito and at
                // most one opponent alive.
                alive += robot.getState() == RobotState.DEAD ? 0 : 1;
                me = Battle.isIncognito(robot) ? robot.getRobotIndex() : me;
            }
            for (IBulletSnapshot bullet : turn.getBullets()) {
                // A bullet is taken only on turns within the alive limit and only when its state
                // matches or no state was given.
                if (alive <= maxAlive && bullet.getOwnerIndex() == me && (state == null || bullet.getState() == state)) {
                    ids.add(bullet.getBulletId());
                }
            }
        }
    }

    /** Turns painting on for Incognito through Robocode's battle manager, and counts the turns it painted. */
    static class PaintProbe extends BattleAdaptor {
        /**
         * turns counts Incognito's living turns with painting enabled; painted counts those whose
         * graphics record is longer than one byte.
         */
        int turns, painted;

        @Override
        public void onRoundStarted(RoundStartedEvent event) {
            for (IRobotSnapshot robot : event.getStartSnapshot().getRobots()) {
                if (Battle.isIncognito(robot)) {
                    try {
                        // The manager lives in the engine's class loader, so its full interface is taken from there.
                        Object manager = ContainerBase.getComponent(IBattleManagerBase.class);
                        Class.forName("net.sf.robocode.battle.IBattleManager", true, manager.getClass().getClassLoader())
                                .getMethod("setPaintEnabled", int.class, boolean.class).invoke(manager, robot.getRobotIndex(), true);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        @Override
        public void onTurnEnded(TurnEndedEvent event) {
            for (IRobotSnapshot robot : event.getTurnSnapshot().getRobots()) {
                if (Battle.isIncognito(robot) && robot.getState() != RobotState.DEAD && robot.isPaintEnabled()) {
                    turns++;
                    try {
                        // The recorded graphics calls: one byte when the robot drew nothing that turn.
                        Object calls = robot.getClass().getMethod("getGraphicsCalls").invoke(robot);
                        // A result that is not a byte array counts as a turn without drawing.
                        painted += calls instanceof byte[] && ((byte[]) calls).length > 1 ? 1 : 0;
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    @Test
    void duelFiresHitsAndWinsAgainstASampleRobot() {
        // Five rounds against SpinBot must give one STATS line per round, one SH[ line per STATS
        // line, hits and shots above zero, and at least three first places.
        Battle battle = Battle.run(5, 800, "sample.SpinBot");
        List<String> stats = battle.lines("STATS ");
        assertEquals(List.of(1, 2, 3, 4, 5), battle.rounds("STATS "), String.join("\n", battle.lines));
        assertEquals(stats.size(), battle.lines("SH[").size());
        String last = battle.last("STATS ");
        // The myHit field reads "myHit=<rate> (hits/shots)"; this pattern takes the hits and the
        // next one the shots.
        assertTrue(Battle.number(last, "myHit=\\S+ \\((\\d+)/") > 0, last);
        assertTrue(Battle.number(last, "myHit=\\S+ \\(\\d+/(\\d+)\\)") > 0, last);
        assertTrue(battle.results(Battle.INCOGNITO).getFirsts() >= 3, String.join("\n", battle.lines));
    }

    @Test
    void meleeFiresEachPhaseAndHandsOverToTheDuelCode() {
        // No state filter and maxAlive 2 count every Incognito bullet present once at most one
        // opponent is left.
        BulletCounter duelShots = new BulletCounter(null, 2);
        Battle battle = Battle.run(3, 1000, SIX_SAMPLES, duelShots);
        assertEquals(List.of(1, 2, 3), battle.rounds("MSTATS "), String.join("\n", battle.lines));
        String last = battle.last("MSTATS ");
        // Only the sum of crowdShots and lateShots must be positive, so either phase may do the
        // firing.
        assertTrue(Battle.number(last, " crowdShots=(\\d+)") + Battle.number(last, " lateShots=(\\d+)") > 0, last);
        assertTrue(Battle.number(last, " hit=\\S+ \\((\\d+)/") > 0, last);
        assertFalse(duelShots.ids.isEmpty(), "no shot of Incognito once one opponent was left");
    }

    @Test
    void bulletShieldMeetsTheBulletsOfAListedOpponent() {
        // HIT_BULLET keeps only Incognito bullets that ended by striking another bullet.
        BulletCounter shielded = new BulletCounter(BulletState.HIT_BULLET, 2);
        Battle battle = Battle.run(2, 800, "stelo.Randomness 1.1", shielded);
        String last = battle.last("SH[");
        assertTrue(last.startsWith("SH[on ") && Battle.number(last, " shots=(\\d+)") > 0, last);
        assertFalse(shielded.ids.isEmpty(), "no opponent bullet was met");
        // The opponent spends its energy on about 66 bullets a round, over 900 damage in two rounds if all hit.
        int damage = battle.results("stelo.Randomness 1.1").getBulletDamage();
        // The bound leaves the opponent under a sixth of its possible damage.
        assertTrue(damage < 150, "the opponent's bullets did " + damage);
    }

    @Test
    void wallBumpFiresAgainstBeepBoop() {
        Battle battle = Battle.run(2, 800, "kc.mega.BeepBoop 2.0");
        assertEquals(List.of(1, 2), battle.rounds("STATS "), String.join("\n", battle.lines));
        // One BUMP line per STATS line means every round reports its wall bumps.
        assertEquals(battle.lines("STATS ").size(), battle.lines("BUMP ").size());
        assertTrue(Battle.number(battle.last("BUMP "), "fired=(\\d+)") > 0, battle.last("BUMP "));
    }

    @Test
    void headOnShooterOfTheRosterHardlyHits() {
        Battle battle = Battle.run(3, 800, "ao.T100 0.9");
        String last = battle.last("STATS ");
        // Same "(hits/shots)" form in the enemyHit field; the test passes with at most one hit per
        // ten shots.
        double hits = Battle.number(last, "enemyHit=\\S+ \\((\\d+)/");
        double shots = Battle.number(last, "enemyHit=\\S+ \\(\\d+/(\\d+)\\)");
        assertTrue(shots > 0 && hits <= shots * 0.1, last);
    }

    @Test
    void paintingArrivesEveryTurnInDuelAndMelee() {
        for (String opponents : new String[] {"sample.Crazy", SIX_SAMPLES}) {
            PaintProbe probe = new PaintProbe();
            // A comma marks the melee list, which gets the 1000-wide field.
            Battle.run(1, opponents.contains(",") ? 1000 : 800, opponents, probe);
            // More than 100 painted-enabled turns are required, with at most two of them lacking a
            // drawing.
            assertTrue(probe.turns > 100 && probe.painted >= probe.turns - 2, opponents + ": " + probe.painted + " of " + probe.turns);
        }
    }
}
