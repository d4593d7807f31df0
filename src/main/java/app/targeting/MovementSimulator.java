/*
 * Chooses a bullet power by Monte Carlo: selectBestBand tries each power in bandFactors, plays 60
 * simulated duels per power through simulateDuel, and keeps a smoothed average score per power in
 * bandScores. simulateDuel draws all its randomness from the shared xorshift state rngState,
 * through nextRandom, nextGaussian and binomial, and scores an outcome as damage dealt minus
 * damage taken plus a win or loss bonus. selectBestBand and warmUp both save and restore rngState,
 * so the draws a call sees depend only on the state at entry. warmUp replays many synthetic calls
 * within a time budget and then puts the scores, the ready flag and the generator back as they
 * were.
 */
package app.targeting;

final class MovementSimulator {
        /**
         * Candidate maximum bullet powers, ascending from 0.10 to 3.00; bandScores holds one
         * running score per entry at the same index.
         */
        static final double[] bandFactors = {0.10, 0.15, 0.20, 0.30, 0.45, 0.65, 0.95, 1.40, 1.95, 2.50, 3.00};
        static final double[] bandScores = new double[bandFactors.length];
        /**
         * False until the first selectBestBand call completes; until then a band's score is set
         * from its fresh average instead of blended.
         */
        static boolean scoresReady;
        /**
         * Nonzero seed: an xorshift state that starts nonzero never reaches zero, so the generator
         * cannot stick.
         */
        static long rngState = 0x9E3779B97F4A7C15L;

        // xorshift generator, uniform in [0, 1)
        static double nextRandom() {
                // Shifts of 13, 7 and 17 advance the state; the top 53 bits of the new state times
                // 2^-53 give a double strictly below 1.
                rngState ^= rngState << 13;
                rngState ^= rngState >>> 7;
                rngState ^= rngState << 17;
                return (rngState >>> 11) * 0x1.0p-53;
        }

        // approximately standard normal, from a sum of four uniforms
        static double nextGaussian() {
                // Four uniforms sum to mean 2 and variance 4/12; subtracting 2 and scaling by the
                // square root of 3 gives mean 0 and variance 1, with results bounded by about
                // ±3.46.
                return (nextRandom() + nextRandom() + nextRandom() + nextRandom() - 2) * 1.7320508;
        }

        /**
         * Counts successes in n trials of probability p: exact draws for n up to 14, a normal
         * approximation above that.
         */
        static int binomial(int n, double p) {
                if (n <= 0) {
                        return 0;
                }
                if (n <= 14) {
                        int count = 0;
                        for (int i = 0; i < n; i++) {
                                if (nextRandom() < p) {
                                        count++;
                                }
                        }
                        return count;
                }
                // For example n 40 and p 0.1 give mean 4 and deviation sqrt(3.6), about 1.9; the
                // rounded draw goes through Battlefield.clamp with bounds 0 and n.
                double mean = n * p;
                double deviation = Math.sqrt(n * p * (1 - p));
                return (int) Battlefield.clamp(0, Math.round(mean + nextGaussian() * deviation), n);
        }

        /**
         * Power whose Robocode damage (4p, plus 2(p-1) above power 1) equals the given energy: 4
         * energy gives 1, and 10 energy gives (10+2)/6 = 2. Callers cap their power with it so no
         * energy is spent beyond a kill.
         */
        static double killPower(double energy) {
                return energy <= 4 ? energy / 4 : (energy + 2) / 6;
        }

        // ticks until the gun has cooled down after firing this power
        static int stepCount(double bulletPower) {
                // Robocode gun heat after a shot is 1 + power/5, divided here by a cooling rate of
                // 0.1 per tick: power 3 gives 16 ticks, power 0.1 gives 11. The 1e-9 stops a
                // quotient such as 16.000000000000004 from rounding up to 17.
                return (int) Math.ceil((1 + bulletPower / 5) / 0.1 - 1e-9);
        }

        static double selectBestBand(double myEnergy, double enemyEnergy, double rawHitRate, double averagePower,
                        double enemyHitRate, double enemyPower) {
                // Every band resets the generator to this value, so all bands are scored on the
                // same random draws and their differences come from the power alone.
                long saved = rngState;
                // Escape angle at the average power is the reference for rescaling rawHitRate to
                // each band.
                double referenceStep = Battlefield.bulletSpeed(averagePower);
                double referenceEscape = Battlefield.maxEscapeAngle(referenceStep);
                int bestIndex = 0;
                for (int index = 0; index < bandFactors.length; index++) {
                        double power = bandFactors[index];
                        double escapeAngle = Battlefield.maxEscapeAngle(Battlefield.bulletSpeed(power));
                        // A smaller escape angle than the reference raises the hit rate: at half
                        // the reference angle rawHitRate is multiplied by 2^0.6, about 1.52, and
                        // the result is capped at 0.95.
                        double adjustedRate = Math.min(0.95, rawHitRate * Math.pow(referenceEscape / escapeAngle, 0.6));
                        rngState = saved;
                        double total = 0;
                        for (int iteration = 0; iteration < 60; iteration++) {
                                // The band power is my max power and enemyPower the enemy's.
                                total += simulateDuel(myEnergy, enemyEnergy, power, adjustedRate,
                                                enemyPower, enemyHitRate);
                        }
                        double average = total / 60;
                        // After the first call each score is an even blend with the previous
                        // call's score, so one noisy batch of 60 duels moves it only halfway. The
                        // strict comparison below keeps the lowest index on ties.
                        bandScores[index] = scoresReady ? bandScores[index] * 0.5 + average * 0.5 : average;
                        if (bandScores[index] > bandScores[bestIndex]) {
                                bestIndex = index;
                        }
                }
                scoresReady = true;
                // Restore and then step once, so the next call starts from a new state instead of
                // replaying the same draws.
                rngState = saved;
                nextRandom();
                return bandFactors[bestIndex];
        }

        /**
         * Runs up to 2000 selectBestBand calls on synthetic inputs until timeBudgetNanos elapses,
         * then restores bandScores, scoresReady and rngState, so its only lasting effect is the
         * time spent.
         */
        static void warmUp(long timeBudgetNanos) {
                long saved = rngState;
                long deadline = System.nanoTime() + timeBudgetNanos;
                boolean savedReady = scoresReady;
                double[] savedScores = bandScores.clone();
                for (int iteration = 0; iteration < 2000; iteration++) {
                        if (System.nanoTime() >= deadline) {
                                break;
                        }
                        // Inputs cycle energies over 5 to 100, hit rates 0.08 to 0.16, average
                        // powers 0.2 to 2.6 and enemy powers 0.2, 1.0 or 1.8.
                        selectBestBand(5 + iteration * 37 % 96, 5 + iteration * 53 % 96,
                                        0.08 + iteration % 5 * 0.02, 0.2 + iteration % 7 * 0.4,
                                        0.10, 0.2 + iteration % 3 * 0.8);
                }
                System.arraycopy(savedScores, 0, bandScores, 0, bandScores.length);
                scoresReady = savedReady;
                rngState = saved;
        }

        // Coarse phases of many shots first, then shot-by-shot until one side is out of energy.
        static double simulateDuel(double myEnergy, double enemyEnergy, double myMaxPower,
                        double myHitRate, double enemyMaxPower, double enemyHitRate) {
                // Energy each side is already missing below 100, added at 0.2 to the winner's
                // bonus: myEntering is the enemy's deficit, enemyEntering mine.
                double myEntering = Math.max(0, 100 - enemyEnergy);
                double enemyEntering = Math.max(0, 100 - myEnergy);
                double myDealt = 0;
                double myTaken = 0;
                for (int phase = 0; phase < 40; phase++) {
                        // Each power is capped by killPower of the opponent; the enemy's is
                        // further limited to an eighth of its own energy, floored at 0.1.
                        double myPower = Math.min(myMaxPower, killPower(enemyEnergy));
                        double enemyPower = Math.min(Math.min(enemyMaxPower, killPower(myEnergy)), Math.max(0.1, enemyEnergy / 8));
                        int myTicks = stepCount(myPower);
                        int enemyTicks = stepCount(enemyPower);
                        // A phase lasts as long as either side needs to spend 30% of its energy on
                        // shots; 100 energy at power 3 with a 16-tick cooldown gives 100*0.3/3*16
                        // = 160 ticks, 10 shots each.
                        double horizon = Math.min(myEnergy * 0.30 / myPower * myTicks,
                                        enemyEnergy * 0.30 / enemyPower * enemyTicks);
                        // Below six cooldowns of the slower gun a batch estimate is too coarse, so
                        // the rest is handed to the shot-by-shot loop.
                        if (horizon < 6 * Math.max(myTicks, enemyTicks)) {
                                break;
                        }
                        int myShots = (int) Math.round(horizon / myTicks);
                        int enemyShots = (int) Math.round(horizon / enemyTicks);
                        int myHits = binomial(myShots, myHitRate);
                        int enemyHits = binomial(enemyShots, enemyHitRate);
                        double myPatch = Battlefield.bulletDamage(myPower) * myHits;
                        double enemyPatch = Battlefield.bulletDamage(enemyPower) * enemyHits;
                        // Shots cost their power, each hit returns 3x power, and the opponent's
                        // hits subtract their bulletDamage.
                        double myNew = myEnergy - myShots * myPower + 3 * myPower * myHits - enemyPatch;
                        double enemyNew = enemyEnergy - enemyShots * enemyPower + 3 * enemyPower * enemyHits - myPatch;
                        // If both sides drop to zero, the one with the larger relative drop loses.
                        // The loser's damage in this last batch counts at 0.7, capped at the
                        // opponent's energy, and the score adds or subtracts 60 plus 0.2 of the
                        // losses and entering deficits.
                        if (myNew <= 0 || enemyNew <= 0) {
                                boolean iLost = myNew <= 0 && (enemyNew > 0 || myNew / myEnergy < enemyNew / enemyEnergy);
                                if (iLost) {
                                        double myLoss = myTaken + myEnergy;
                                        double enemyLoss = myDealt + Math.min(myPatch, enemyEnergy) * 0.7;
                                        return enemyLoss - myLoss - 60 - 0.2 * (myLoss + enemyEntering);
                                }
                                double enemyLoss = myDealt + enemyEnergy;
                                double myLoss = myTaken + Math.min(enemyPatch, myEnergy) * 0.7;
                                return enemyLoss - myLoss + 60 + 0.2 * (enemyLoss + myEntering);
                        }
                        myDealt += myPatch;
                        myTaken += enemyPatch;
                        myEnergy = myNew;
                        enemyEnergy = enemyNew;
                }
                // Positions are the tick of each side's next shot; the enemy starts 0 to 9 ticks
                // behind at random, the side with the earlier position fires, and ties go to me.
                int myPosition = 0;
                int enemyPosition = (int) (nextRandom() * 10);
                boolean iFinished = false;
                boolean enemyFinished = false;
                // 400 iterations bound the loop; a side is finished once its capped power falls
                // below 0.1, for instance when its energy is under 0.2.
                for (int guard = 0; guard < 400 && !(iFinished && enemyFinished); guard++) {
                        if (!iFinished && (enemyFinished || myPosition <= enemyPosition)) {
                                double bullet = Math.min(Math.min(myMaxPower, killPower(enemyEnergy)), myEnergy - 0.1);
                                if (bullet < 0.1) {
                                        iFinished = true;
                                        continue;
                                }
                                myEnergy -= bullet;
                                // A hit lands at once: the damage leaves the target, the shooter
                                // regains 3 times the power, and a kill returns the final score
                                // immediately.
                                if (nextRandom() < myHitRate) {
                                        double damage = Battlefield.bulletDamage(bullet);
                                        myDealt += Math.min(damage, enemyEnergy);
                                        enemyEnergy -= damage;
                                        myEnergy += 3 * bullet;
                                        if (enemyEnergy <= 0) {
                                                return myDealt - myTaken + 60 + 0.2 * (myDealt + myEntering);
                                        }
                                }
                                myPosition += stepCount(bullet);
                        } else {
                                double bullet = Math.min(Math.min(Math.min(enemyMaxPower, killPower(myEnergy)), Math.max(0.1, enemyEnergy / 8)), enemyEnergy - 0.1);
                                if (bullet < 0.1) {
                                        enemyFinished = true;
                                        continue;
                                }
                                enemyEnergy -= bullet;
                                if (nextRandom() < enemyHitRate) {
                                        double damage = Battlefield.bulletDamage(bullet);
                                        myTaken += Math.min(damage, myEnergy);
                                        myEnergy -= damage;
                                        enemyEnergy += 3 * bullet;
                                        if (myEnergy <= 0) {
                                                return myDealt - myTaken - 60 - 0.2 * (myTaken + enemyEntering);
                                        }
                                }
                                enemyPosition += stepCount(bullet);
                        }
                }
                // The loop ran out or both sides stopped firing: the higher energy takes the 60
                // bonus, with no entering bonus.
                return myDealt - myTaken + (myEnergy > enemyEnergy ? 60 : -60);
        }
}
