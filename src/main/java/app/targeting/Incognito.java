/*
 * A Robocode AdvancedRobot that routes battle events to its targeting and movement helpers and
 * keeps run-wide statistics in static fields, which persist from round to round because Robocode
 * creates a new robot instance each round but keeps the class. When more than one opponent is
 * present at the start, run first hands control to a MeleeTracker; while preRoundDuel is set,
 * every handler except onBulletHitBullet forwards to it and returns. Otherwise run builds one
 * GunTargeter and shares it with WaveGun2 (aiming) and WaveGun3 (waves and surfing), then loops,
 * moving or spinning the radar before each execute. Scans feed targeting, aim and surfing in that
 * order, bullet and collision events update damage and hit counters, win or death appends to
 * resultLog and prints a STATS report, and onPaint draws waves, movement candidates, bullets and
 * aim lines.
 */
package app.targeting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;

import robocode.AdvancedRobot;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.WinEvent;
import robocode.util.Utils;

public class Incognito extends AdvancedRobot {
    static final StringBuilder notes = new StringBuilder();
    /**
     * Counts skipped turns across all rounds; onSkippedTurn increments it only once the pre-round
     * tracker has finished.
     */
    static int skippedTurns;
    /**
     * Timings cover only scans that reach the end of onScannedRobot; printStats reports
     * totalTickNanos / 1e6 / tickCount as the average in milliseconds.
     */
    static long maxTickNanos, totalTickNanos, tickCount;

    GunTargeter targeting;
    WaveGun2 gunAim;
    WaveGun3 waveTracker;
    /**
     * Set only when WallBumper flags the target, either statically in run or from a scan, and only
     * outside melee; while set it drives movement in the loop and takes every scan.
     */
    WallBumper shadow;
    /**
     * An instance field, so it starts false each round; once any robot dies, the loop calls
     * updateWithoutScan every tick.
     */
    boolean enemyDead;
    // In melee, preRoundDuel receives every event while its own loop runs; virtualDuel keeps it afterwards.
    MeleeTracker preRoundDuel, virtualDuel;

    /**
     * Gets one token per non-melee round: "+E" with our own energy on a win, "-E" with the last
     * known enemy energy on a death.
     */
    static final StringBuilder resultLog = new StringBuilder();

    static final Color[] heatColors = new Color[16];

    static {
        // Ramps from green to red in 16 steps; v = i * 255 / 15 with integer division, so i = 0
        // gives (0,255,0), i = 7 gives (119,136,0) and i = 15 gives (255,0,0).
        for (int i = 0; i < heatColors.length; i++) {
            int v = i * 255 / (heatColors.length - 1);
            heatColors[i] = new Color(v, 255 - v, 0);
        }
    }

    static final Color safeWaveColor = new Color(70, 160, 255);
    static final Color dangerWaveColor = new Color(255, 80, 80, 60);
    static final Color aimColor = new Color(255, 230, 0, 140);
    static final Color randomAimColor = new Color(255, 140, 0);
    static final Color shotColor = new Color(0, 255, 255);

    @Override
    public void run() {
        setColors(new Color(20, 20, 30), new Color(0, 220, 140), new Color(240, 240, 240));
        setBulletColor(new Color(0, 255, 160));

        // This call blocks until the tracker's own loop returns, and every event in that time is
        // forwarded to it.
        if (getOthers() > 1) {
            preRoundDuel = new MeleeTracker(this, false);
            preRoundDuel.run();
            MeleeTracker result = preRoundDuel;
            // preRoundDuel must be cleared before the code below runs, or every handler would keep
            // forwarding and returning early for the rest of the round.
            preRoundDuel = null;
            virtualDuel = result;
            // These static flags switch off the wave-based parts for this melee round.
            WaveGun3.disabled = true;
            WaveGun3.initialized = true;
            GunTargeter.namePatterns = null;
        }
        // Lets the gun and radar turn independently of the body and gun, so the radar lock below
        // is not thrown off by gun aiming.
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        // Sets Battlefield's static size before any helper below is built.
        Battlefield.FIELD_WIDTH = getBattleFieldWidth();
        Battlefield.FIELD_HEIGHT = getBattleFieldHeight();
        targeting = new GunTargeter(this);
        gunAim = new WaveGun2(this, targeting);
        waveTracker = new WaveGun3(this, targeting);
        // Creates the shadow mover up front when the target is already known; otherwise
        // onScannedRobot creates it on the first matching scan.
        if (WallBumper.isTargetBeepBoop && virtualDuel == null) {
            shadow = new WallBumper(this);
        }
        // The warm-up and benchmark run only in the first round and never in melee.
        if (getRoundNum() == 0 && virtualDuel == null) {
            MovementSimulator.warmUp(40_000_000L);
            WaveGun3.benchmark();
        }
        while (true) {
            if (enemyDead) {
                targeting.updateWithoutScan();
            }
            if (shadow != null) {
                shadow.move();
            } else if (getRadarTurnRemainingRadians() == 0) {
                setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
            }
            // execute ends the turn and delivers queued events, so the handlers run between loop
            // passes.
            execute();
        }
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent event) {
        if (preRoundDuel != null) {
            preRoundDuel.onScannedRobot(event);
            return;
        }
        // Scans arriving before run has built the helpers are ignored.
        if (targeting == null) {
            return;
        }
        long tickStart = System.nanoTime();
        // Absolute bearing is heading plus relative bearing, left unnormalised; every use below
        // either normalises it or passes it to the helpers.
        double absBearing = getHeadingRadians() + event.getBearingRadians();
        // A flagged target bypasses the gun, surfing and timing entirely and goes to the shadow
        // mover.
        if (virtualDuel == null && WallBumper.isBeepBoop(event)) {
            if (shadow == null) {
                shadow = new WallBumper(this);
            }
            shadow.trackTarget(event, absBearing);
            return;
        }
        // Both flags are written before recordScan and onScan run on this scan: close turns the
        // gun to virtual-only and pauses WaveGun2.
        boolean close = waveTracker.shouldCreateWave(event);
        targeting.virtualOnly = close || waveTracker.shouldFire;
        gunAim.paused = close;
        targeting.recordScan(event, absBearing);
        gunAim.onScan(event, absBearing);
        // When close, WaveGun3 surfs; otherwise it only advances its waves, and only while
        // shouldFire is set.
        if (close) {
            waveTracker.surf(event, absBearing);
        } else {
            if (waveTracker.shouldFire) {
                waveTracker.updateWaves(absBearing);
            }
        }
        // The radar overshoots past the enemy by extra in the direction of the turn, keeping it in
        // the sweep. At distance 400, extra = atan(0.09) ≈ 0.090 rad; at distance 30, atan(1.2) ≈
        // 0.876 is capped at the radar rate, π/4 ≈ 0.785. A turn of exactly 0 overshoots to the
        // right.
        double radarTurn = Utils.normalRelativeAngle(absBearing - getRadarHeadingRadians());
        double extra = Math.min(Math.atan(36.0 / event.getDistance()), Rules.RADAR_TURN_RATE_RADIANS);
        setTurnRadarRightRadians(radarTurn + (radarTurn < 0 ? -extra : extra));
        long tickEnd = System.nanoTime();
        totalTickNanos += tickEnd - tickStart;
        tickCount++;
        if (tickEnd - tickStart > maxTickNanos) {
            maxTickNanos = tickEnd - tickStart;
        }
    }

    @Override
    public void onHitByBullet(HitByBulletEvent event) {
        if (preRoundDuel != null) {
            preRoundDuel.onHitByBullet(event);
            return;
        }
        // In melee, enemy damage taken goes into the first argument; onBulletHit puts damage dealt
        // into the second.
        if (virtualDuel != null) {
            virtualDuel.addVirtualDamage(Battlefield.bulletDamage(event.getBullet().getPower()), 0);
        }
        if (targeting == null) {
            return;
        }
        // The true flag marks this bullet as having hit us, unlike the bullet-on-bullet case
        // below, which passes false.
        targeting.onBulletResolved(event.getBullet(), true);
        waveTracker.onBulletHit(event.getBullet(), true);
        waveTracker.plainDamage += Battlefield.bulletDamage(event.getBullet().getPower());
    }

    @Override
    public void onBulletHitBullet(BulletHitBulletEvent event) {
        // Not forwarded to the pre-round tracker; the enemy bullet is getHitBullet, and ours is
        // getBullet.
        if (targeting == null) {
            return;
        }
        targeting.onBulletResolved(event.getHitBullet(), false);
        waveTracker.onBulletHit(event.getHitBullet(), false);
        // WaveGun2's hit handler runs only for our bullets that waveTracker does not claim.
        if (!waveTracker.isOwnBullet(event.getBullet())) {
            WaveGun2.onHit();
        }
    }

    @Override
    public void onBulletHit(BulletHitEvent event) {
        if (preRoundDuel != null) {
            preRoundDuel.onBulletHit(event);
            return;
        }
        if (virtualDuel != null) {
            virtualDuel.addVirtualDamage(0, Battlefield.bulletDamage(event.getBullet().getPower()));
        }
        if (targeting != null) {
            // The event carries the enemy's energy after our hit, which replaces the running
            // estimate.
            targeting.lastEnergy = event.getEnergy();
        }
        if (waveTracker != null) {
            waveTracker.waveDamage += Battlefield.bulletDamage(event.getBullet().getPower());
        }
        // Hits count towards WaveGun2's ratio unless waveTracker claims the bullet, including
        // every hit when waveTracker is null.
        if (waveTracker == null || !waveTracker.isOwnBullet(event.getBullet())) {
            WaveGun2.totalHits++;
        }
    }

    @Override
    public void onHitRobot(HitRobotEvent event) {
        if (preRoundDuel != null) {
            preRoundDuel.onHitRobot(event);
            return;
        }
        if (targeting == null) {
            return;
        }
        // A collision costs each robot 0.6 energy in Robocode, so the enemy estimate drops by that
        // amount.
        targeting.lastEnergy -= 0.6;
    }

    @Override
    public void onRobotDeath(RobotDeathEvent event) {
        if (preRoundDuel != null) {
            preRoundDuel.onRobotDeath(event);
            return;
        }
        enemyDead = true;
    }

    @Override
    public void onSkippedTurn(SkippedTurnEvent event) {
        if (preRoundDuel != null) {
            preRoundDuel.countSkipped();
            return;
        }
        // In melee a skipped turn counts both in the tracker and in the static total.
        if (virtualDuel != null) {
            virtualDuel.countSkipped();
        }
        skippedTurns++;
    }

    @Override
    public void onWin(WinEvent event) {
        if (preRoundDuel != null) {
            preRoundDuel.printStats(true);
            return;
        }
        // Melee rounds print only the tracker's stats and add nothing to resultLog.
        if (virtualDuel != null) {
            virtualDuel.printStats(true);
            return;
        }
        // Our own energy is rounded to a whole number; for example, 63.4 is logged as "+63 ".
        resultLog.append(String.format("+%.0f ", getEnergy()));
        if (waveTracker != null) {
            waveTracker.recordSegment(true);
        }
        printStats();
    }

    @Override
    public void onDeath(DeathEvent event) {
        if (preRoundDuel != null) {
            preRoundDuel.printStats(false);
            return;
        }
        if (virtualDuel != null) {
            virtualDuel.printStats(false);
            return;
        }
        // Logs the last estimated enemy energy, or 0 if targeting was never built.
        resultLog.append(String.format("-%.0f ", targeting == null ? 0 : targeting.lastEnergy));
        if (waveTracker != null) {
            waveTracker.recordSegment(false);
        }
        printStats();
    }

    /**
     * Produces six bins labelled 0, 125, …, 625, each showing hits/samples; Math.max(1, …) keeps
     * an empty bin at 0.000 instead of dividing by zero.
     */
    static String distanceBinStats() {
        StringBuilder result = new StringBuilder();
        for (int bin = 0; bin < 6; bin++) {
            result.append(String.format("[%d:%d/%d=%.3f]", bin * 125, GunTargeter.hitDistanceBins[bin], GunTargeter.distanceBins[bin],
                    (double) GunTargeter.hitDistanceBins[bin] / Math.max(1, GunTargeter.distanceBins[bin])));
        }
        return result.toString();
    }

    /**
     * The four states are taken in the order of the names array, which must match the index order
     * of GunTargeter's gunBins and directionBins.
     */
    static String directionStats() {
        String[] names = {"open", "fwdBlocked", "revBlocked", "both"};
        StringBuilder result = new StringBuilder();
        for (int state = 0; state < 4; state++) {
            result.append(String.format("[%s:%d/%d=%.3f]", names[state], GunTargeter.gunBins[state], GunTargeter.directionBins[state],
                    (double) GunTargeter.gunBins[state] / Math.max(1, GunTargeter.directionBins[state])));
        }
        return result.toString();
    }

    /**
     * Every ratio in the STATS line is guarded by a zero check or Math.max(1, …), so an empty
     * round prints zeros.
     */
    void printStats() {
        String stats = String.format(
                "STATS round=%d myHit=%.3f (%d/%d) enemyHit=%.3f (%d/%d) flatten=%.2f vg=%.3f/%.3f avgMs=%.3f maxMs=%.2f skipped=%d unmatched=%d bhb=%d dist=%s relDangerAtHit=%.2f shadowHits=%s cover=%.3f visitDanger=%.2f minDanger=%.2f lab=[%s] visitHist=%s hitHist=%s wall=%s views=%s power=%.2f/%.2f margins=%s%n",
                getRoundNum() + 1,
                WaveGun2.totalShots == 0 ? 0.0 : (double) WaveGun2.totalHits / WaveGun2.totalShots, WaveGun2.totalHits, WaveGun2.totalShots,
                GunTargeter.waveCount == 0 ? 0.0 : (double) GunTargeter.fireCount / GunTargeter.waveCount, GunTargeter.fireCount, GunTargeter.waveCount, GunTargeter.sumSelectedWeights(),
                WaveGun2.profileWeight(0), WaveGun2.profileWeight(1),
                tickCount == 0 ? 0.0 : totalTickNanos / 1e6 / tickCount, maxTickNanos / 1e6, skippedTurns,
                GunTargeter.unmatchedHits, GunTargeter.hitsRecorded, distanceBinStats(), GunTargeter.hitSummary[0] / Math.max(1.0, GunTargeter.hitSummary[1]),
                Arrays.toString(GunTargeter.hitFactorBins),
                GunTargeter.shadowSumTotal / Math.max(1.0, GunTargeter.shadowCount),
                GunTargeter.weightSums[0] / Math.max(1.0, GunTargeter.weightSums[2]), GunTargeter.weightSums[1] / Math.max(1.0, GunTargeter.weightSums[2]), WaveGun2.describeStats() + " " + GunTargeter.aloneReport() + " " + GunTargeter.flattenerReport() + " " + GunTargeter.centreReport() + " " + GunTargeter.speedReport() + " PROF " + GunTargeter.profileReport() + " CP " + GunTargeter.energyReport() + " FEAT " + GunTargeter.featureReport(),
                Arrays.toString(GunTargeter.flatCounts).replace(" ", ""), Arrays.toString(GunTargeter.lateralBins).replace(" ", ""),
                directionStats(), GunTargeter.describeWeights(), WaveGun2.totalDamage / Math.max(1, WaveGun2.totalShots), GunTargeter.totalEnemyPower / Math.max(1, GunTargeter.waveCount), resultLog);
        out.print(stats);
        out.println(WaveGun3.describe());
        if (GunTargeter.virtualWaveCount > 0) {
            out.println("IMAGINARY waves=" + GunTargeter.virtualWaveCount + " confirmed=" + GunTargeter.hitCount);
        }
        if (WallBumper.isTargetBeepBoop) {
            out.println(WallBumper.statusLine());
        }
    }

    @Override
    public void onPaint(Graphics2D g) {
        if (preRoundDuel != null) {
            preRoundDuel.onPaint(g);
            return;
        }
        if (targeting == null) {
            return;
        }
        long t = getTime();
        double myX = getX(), myY = getY();
        EnemyModel imminent = null;
        double imminentGap = Double.POSITIVE_INFINITY;
        g.setColor(dangerWaveColor);
        // Draws each wave whose front has not passed us by more than 30 pixels, and keeps the one
        // with the smallest gap as the most imminent.
        for (EnemyModel model : (ArrayList<EnemyModel>) targeting.activeWaves) {
            double radius = model.distanceAt(t);
            // gap is the distance from the wave origin to us minus the wave radius, so a positive
            // gap means the wave has not yet arrived.
            double gap = Battlefield.distance(model.originX, model.originY, myX, myY) - radius;
            if (gap < -30) {
                continue;
            }
            g.drawOval((int) (model.originX - radius), (int) (model.originY - radius), (int) (2 * radius), (int) (2 * radius));
            if (gap < imminentGap) {
                imminentGap = gap;
                imminent = model;
            }
        }
        if (imminent != null) {
            // Danger of every third bin of the nearest wave, scaled to its largest value.
            double radius = imminent.distanceAt(t);
            // The 1e-9 floor avoids dividing by zero when every danger is 0.
            double maxDanger = 1e-9;
            for (double value : imminent.danger) {
                maxDanger = Math.max(maxDanger, value);
            }
            // Plots bins 4, 7, …, 115 (38 dots). Bin 60 sits on baseAngle; bin 4 is at -56/60 ×
            // 1.15 ≈ -1.07 × maxEscape, just past the escape angle. The danger and shadows arrays
            // need at least 116 entries.
            for (int bin = 4; bin < 117; bin += 3) {
                double angle = imminent.baseAngle + (bin - 60) / 60.0 * 1.15 * imminent.maxEscape * imminent.direction;
                // Bins shadowed above 0.5 are drawn in the safe colour; the rest are coloured by
                // danger relative to the largest, clamped to 0..15.
                g.setColor(imminent.shadows[bin] > 0.5 ? safeWaveColor : heatColors[(int) Battlefield.clamp(0, imminent.danger[bin] / maxDanger * (heatColors.length - 1), heatColors.length - 1)]);
                // Robocode measures angles clockwise from north, so sin gives the x offset and cos
                // gives the y offset.
                g.fillRect((int) (imminent.originX + Math.sin(angle) * radius) - 2,
                        (int) (imminent.originY + Math.cos(angle) * radius) - 2, 5, 5);
            }
        }
        if (targeting.lastCandidates != null && targeting.bestCandidate != null) {
            // Finds the danger range of the candidates, so each colour shows danger relative to
            // the others.
            double lo = Double.POSITIVE_INFINITY, hi = 0;
            for (BinStats candidate : (ArrayList<BinStats>) targeting.lastCandidates) {
                lo = Math.min(lo, candidate.danger);
                hi = Math.max(hi, candidate.danger);
            }
            for (BinStats candidate : (ArrayList<BinStats>) targeting.lastCandidates) {
                // When all dangers are equal, hi - lo is 0 and the 1e-9 floor maps every candidate
                // to index 0.
                g.setColor(heatColors[(int) Battlefield.clamp(0, (candidate.danger - lo) / Math.max(1e-9, hi - lo) * (heatColors.length - 1), heatColors.length - 1)]);
                g.fillRect((int) candidate.state.x - 2, (int) candidate.state.y - 2, 5, 5);
            }
            BinStats best = targeting.bestCandidate;
            g.setColor(Color.WHITE);
            // The chosen candidate gets a white 36-pixel box and a line from our position.
            g.drawRect((int) best.state.x - 18, (int) best.state.y - 18, 36, 36);
            g.drawLine((int) myX, (int) myY, (int) best.state.x, (int) best.state.y);
        }
        g.setColor(shotColor);
        for (BulletRecord bullet : (ArrayList<BulletRecord>) targeting.bullets) {
            // A hitTime of Long.MAX_VALUE marks a bullet still in flight; its position is found
            // from the fire time and the per-tick dx and dy, and drawn as a segment one tick long.
            if (bullet.hitTime == Long.MAX_VALUE) {
                double elapsed = t - bullet.fireTime;
                int x = (int) (bullet.startX + bullet.dx * elapsed);
                int y = (int) (bullet.startY + bullet.dy * elapsed);
                g.drawLine(x, y, (int) (x - bullet.dx), (int) (y - bullet.dy));
            }
        }
        String fireMode = "";
        if (gunAim != null) {
            int profile = gunAim.aimSlot;
            // Slots below profileCount are direct profile aims; higher slots reuse a profile
            // through the modulo below and draw the random darts.
            fireMode = profile < WaveGun2.profileCount ? "best guess" : "random draw";
            // The aim is drawn only for 12 ticks after the last aim.
            if (t - gunAim.lastAimTime < 12) {
                double transmitX = gunAim.targetX, transmitY = gunAim.targetY;
                double length = gunAim.gunDistance;
                double bestAngle = gunAim.aimCandidates[profile % WaveGun2.profileCount];
                g.setColor(aimColor);
                g.drawLine((int) transmitX, (int) transmitY, (int) (transmitX + Math.sin(bestAngle) * length), (int) (transmitY + Math.cos(bestAngle) * length));
                if (profile >= WaveGun2.profileCount) {
                    g.setColor(randomAimColor);
                    // guessFactors for the chosen profile needs at least 8 entries.
                    for (int dart = 0; dart < 8; dart++) {
                        double angle = gunAim.gunBase + gunAim.guessFactors[profile % WaveGun2.profileCount][dart] * gunAim.lastScale;
                        g.fillRect((int) (transmitX + Math.sin(angle) * length) - 2, (int) (transmitY + Math.cos(angle) * length) - 2, 5, 5);
                    }
                }
                // This indexes aimCandidates with the full profile value, so aimCandidates needs an entry
                // for profiles at or above profileCount as well.
                double angle = gunAim.aimCandidates[profile];
                g.setColor(Color.WHITE);
                g.drawLine((int) transmitX, (int) transmitY, (int) (transmitX + Math.sin(angle) * length), (int) (transmitY + Math.cos(angle) * length));
            }
        }
        g.setColor(Color.WHITE);
        // Hit rates use Math.max(1, …) so they show 0% before any shot or wave.
        g.drawString(String.format("hits   me %.1f%%   enemy %.1f%%", 100.0 * WaveGun2.totalHits / Math.max(1, WaveGun2.totalShots),
                100.0 * GunTargeter.fireCount / Math.max(1, GunTargeter.waveCount)), 8, 36);
        g.drawString(String.format("power  me %.2f   enemy %.2f", gunAim == null ? 0 : gunAim.firePower, GunTargeter.averageEnemyPower), 8, 22);
        g.drawString("aim    " + fireMode, 8, 8);
    }
}
