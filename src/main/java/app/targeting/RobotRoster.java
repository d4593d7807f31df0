/*
 * Static lookup table of robot identities grouped under short keys. Each of the 19 rows pairs a
 * key, its first element, with one string listing robot class names, each followed by a space and
 * a version, one per line. Every list begins and ends with a newline, so each name-and-version
 * line sits between two newline characters and can be found by a whole-line substring search. The
 * class has no methods; the data is read through the static entries field.
 */
package app.targeting;

final class RobotRoster {
        /**
         * Rows run from the longest list to the shortest, and no key repeats. A key made of
         * several tokens joined by '+' is its own row, separate from the rows for its parts.
         * Versions are kept exactly as written, including ones that start with a dot or a letter,
         * so a match has to treat them as opaque text: the same name with another version would
         * not match its line.
         */
        static final String[][] entries = {
                {"HO@2", "\nAD.CodaFirst 1.1\nPSW.Relentless 0.1\nWidowMakersAtWar.EpicCow 1.0\nacogdev.alpha 0.2\nadt.Ar1 2.1\namc.ROBv300 1.1\namc.ROBv301 1.1\namc.ROBv400 1.0\nao.T100 0.9\nblir.micro.blixi.Blixi 1.2\nblr.Chicken001 0.1\nbp.Kuma 1.0\ndsekercioglu.shield.ColdBreath 1.0\ndvogon.GangBang 1.0\nelvbot.ElverionBot 0.3\nfm.mammillarias 1.3\ngeep.mini.GPBotA 1.0\ngio.RealGioBot 1.0\ngwah.GBotMarkIV 1.0\nhlavko.nano.Phoenix 1.0\nhlavko.nano.Ringo 2.0\njep.nano.Hawkwing 0.4.1\njep.nano.Hotspur 0.1\njeremyreeder.Bully 1\njf.Dodger 1.3\nkawigi.sbf.Barracuda 1.0\nkawigi.sbf.FloodMicro 1.5\nknackibot.KnackOnOne 0.8.1\nmbh.Mbh 0.1\nmbro.BelajarBot 0.0.3\nmbro.Detektor3 0.1.1\nmyl.nano.Graviton 1.10\nnexus.Experimental 0.2\nntc.Plains 0.9\npa.Improved 1.1\npaolord.TheHulk 1.0\nqualidafial.MajorDick 1.0.1\nrampancy.micro.Epiphron 1.0\nratosh.Wesco 1.4\nrus.vv.Dzhigit 1.1\nsng.arco.Arco 0.0\nsqTank.waveSurfing.LionWWSVMvoid 0.01\nsuh.nano.CrossH 1.00\nsuh.nano.MirrorH 1.01\nsuh.nano.MyFirstAdvancedRobot 1.00\nsuh.nano.TargetH 1.00\nsupersample.SuperBoxBot 1.0\nvort.Chaser 0.0.3\nwiki.mini.GouldingiHT 1.0\nyarghard.Y101 1.0\n"},
                {"HO@1", "\nMcS.Spanky_test 0.1a\nRobotMarco.MarcoV 0.1\naetos.AetosFirstBot 1.0\nbh.PencilRain 0.01\ncom.blogspot.malinkody.DestrobotMalin 1.0\ndrd.Dreadknoght 0.9\nel.JumpShoot 0.2\nep.MyFirstRobot 1.0\netienne72230.Wall_street 1.0\nextra.LightSauce 0.01\nextra.Sauce .01\nfullsail.SweetTea 1.1\ngerm.TheMind .2\nhfgrobots.HFG 1.0\nhomerbots.h1 1.0\nis.fon.rs.Kamikaza 1.0\nkb.PingPong 1.0\nlw.LuthersTest 0.1\nmaye.SlashBot 1.0\nmc.Messapia 0.1.8\nmwj.A1176183 1.0\npaket.MojRobot 1.0\npez.nano.LittleEvilBrother 0.1\nreeder.caden.Elmo 1\nreeder.caden.Grover 1.0\nsample.Fire 1.0\nsample.MyFirstRobot 1.0\nsample.Walls 1.0\nspartancompany.Spartan2 1.0\nstelo.PatternRobot 1.0\nyabot.YaBot 0.1\n"},
                {"LA@2", "\nEH.mini.Panther 0.2\nEH.nano.NightBird M\nLo_Ian.Gandalf_V4 4.0\nagrach.Dalek 1.0\nagrach.MicroDalek 1.0\nagrach.RobotSlayer 1.0\nahf.NanoAndrew .4\nawesomeness.Elite 1.0\nbanshee.mini.Nexus6 0.2.0\nblir.nano.Bruce R1.0.0\ndemetrix.nano.SledgeHammer 0.22\ndjdjdj.NanoSkunk10 1.0\ndsw.StaticD 1.0\nelloco.Flower 0.1r1\nmaribo.melee.BMV 0.1\nmn.nano.perceptual.Impact 1.3.0\nmz.NanoDeath 2.56\nmz.NanoGod 2.02\nradnor.DoctorBob 1.42\nscheronimus.NanoScheroBot 1.0\nsuh.nano.AntiGravityL 1.01\nsuh.nano.CrossL 1.00\nsuh.nano.MirrorL 1.00\nsuh.nano.OscillatorL 1.00\nsuh.nano.StopAndGoL 1.01\nsuh.nano.TargetL 1.00\nsupersample.SuperWalls 1.0\nsuzushin7.nano.Galaxy02 1.01\n"},
                {"LW@2", "\nEH.Pegasus 0.113\nPolkwane.Piyane 0.7b\namk.ShizzleStiX.ShizzleStiX 0.6\nbayen.UbaMicro 1.4\nbayen.UbaRamLT 1.0\njab.micro.Sanguijuela 0.8\njoe.ADinosaur 1.0\nkronenthaler.Basilisk 1.0\nnan.Ihivatar_Mk_1 1.0\npfvicm.Sobieski 7.2.3b\nrcp.Kuramatron 1.0\n"},
                {"K13@2", "\nas.xbots 1.0\nbaal.nano.N 1.42\nbwbaugh.nano.Tirunculus 0.0.0a\njeremyreeder.Vincent 2011.12.09\npak.JakeTheTestingRobot .1b\npanzer.Panzer 0.2\nsquidM.SquidmanNano 1.0\n"},
                {"CI@2", "\napc.Colossus2 0.12\ndsx724.VSAB_EP3_ATR 1.1\njje.BagPuss 1.2\nlrem.micro.MoggFanatic 0.2\nsuzushin7.nano.Galaxy03 1.01\n"},
                {"HO@3", "\nacid.Bl4ck 1.0\nacid.Syzygy 1.0.4\neskimo.micro.Echo 0.1\njk.precise.EnergyDome 1.8\nma.is.fon.rs.RobotA 0.01\n"},
                {"K12@2+LA@2", "\njk.nano.Machete 2.0\nkc.micro.rammer.MaxRisk 0.6\nsheldor.nano.Sabreur 1.1.2\nsheldor.nano.SabreuseNano 1.1\nslugzilla.ButtHead 2.0\n"},
                {"HO@3+HO@2", "\ngoblin.Bender 2.4\npbg.NinjaX 1.2\nrsim.micro.uCatcher 0.1\nsample.TrackFire 1.0\n"},
                {"K14@2", "\nslugzilla.OscillateLinear 1.0\nslugzilla.RandomLinear 1.0\nslugzilla.SNGLinear 1.0\nsquidM.SurfinUSA 1.0\n"},
                {"CW@2+CW@3", "\nGarmBox.Oranges 1.0.1\ndsx724.VSAB_EP3a 1.0\nhvilela.HVilela 0.9\n"},
                {"HO@2+LA@2", "\nagd.Mooserwirt2 2.7\nblir.mini.oops.Splooshlu 2.0\ncom.arsenic.NewTest 1.0\n"},
                {"K13@2+K14@2+K12@2", "\namc.ROBv203 1.0\njrm.Test0 1.0\noog.nano.Caligula 1.15\n"},
                {"K14@2+K15@2+LA@2", "\nlmk.ACPFinal 0.2\nwompi.Kowari 1.6\nzzx.Ignohis 8.0\n"},
                {"K16@2", "\nTCMI.nano.Copper 0.2\ntimmit.nano.TimDog 0.33\nwiki.nano.DevilFISH 1.0\n"},
                {"K20@2+K14@2", "\nAnd.BasicSurfer FF1.6\nLegend.Biogon 1.5\nmahrgell.mahrram 1.3\n"},
                {"K22@2", "\nEx.Survival 3.7\nejbots.AngryGrandpappy 1.2\nsupersample.SuperTracker 1.0\n"},
                {"LA@2+CI@2", "\ncli.Dancer 1.1\nsuh.nano.RammingC 1.00\nxiongan.Xiongan 1.1\n"},
                {"LA@3", "\ncyragia.Bot 1.1\nuccc.MilkyWay 1.01\nzzx.Serunyr 2.0.2\n"}
        };
}
