/*
 * Drives the racing game through the Game harness and checks driving, boost, overtaking, contacts,
 * takedowns, wall wrecks, crash and restart, the chase car, track wrap-round, near misses and the
 * three-lap finish. Each test starts from quickRace and stages a scene by writing fields by
 * reflection with Game.put, Game.set and array writes. It then steps frames and reads fields back.
 * racerAhead places AI car 0 relative to the player, clearLane picks a lane to steer into, and
 * racer reads a row of the class-level racers table. Staging writes must come before the frames
 * that react to them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** The race as Car drives it, played with the keys. */
public class RaceTest {
    /**
     * Seeding rng with a fixed Random(7) makes traffic and spawns repeat from run to run. FIRE is
     * then pressed, and the test waits for gameState 14 with a limit of 400.
     */
    private static Game quickRace() throws Exception {
        Game game = Game.start().toMainMenu();
        game.set("rng", new Random(7));
        return game.press(Game.FIRE).until("gameState", 14, 400);
    }

    /**
     * Unboxes the field's Integer, so a null or non-Integer field throws instead of returning a
     * number.
     */
    private static int num(Object car, String field) throws Exception {
        return (Integer) Game.of(car, field);
    }

    /** AI car 0 shows racer 0, ahead of the player by ahead, at laneX and speed. */
    private static Object racerAhead(Game game, int ahead, int laneX, int speed) throws Exception {
        Object player = game.player();
        Object car = ((Object[]) game.get("aiCars"))[0];
        // racerDistance is read from the car's class, not the instance, so entry 0 is shared by
        // every car showing racer 0.
        int[] distances = (int[]) Game.of(car.getClass(), "racerDistance");
        distances[0] = num(player, "distance") + ahead;
        Game.put(car, "active", true);
        Game.put(car, "racerIndex", 0);
        Game.put(car, "distance", distances[0]);
        // Segment and segmentPos are copied from the player with ahead added to segmentPos, so the
        // car sits on the same stretch. With ahead 150 it sits 150 units further along.
        Game.put(car, "segment", num(player, "segment"));
        Game.put(car, "segmentPos", num(player, "segmentPos") + ahead);
        Game.put(car, "laneX", laneX);
        Game.put(car, "speed", speed);
        return car;
    }

    private static int[] racer(Game game, int r) throws Exception {
        return ((int[][]) Game.of(game.player().getClass(), "racers"))[r];
    }

    @Test
    public void theThrottleIsAutomaticAndTheKeysSteerAndBrake() throws Exception {
        Game game = quickRace();
        Object player = game.player();
        game.frames(40);
        int speed = num(player, "speed");
        // After 40 frames with no key held, speed is already past 3000, which shows the throttle
        // works by itself.
        assertTrue(speed > 3000);
        int laneX = num(player, "laneX");
        game.hold(Game.RIGHT).frames(5).release(Game.RIGHT);
        assertTrue(num(player, "laneX") > laneX + 200);
        game.hold(Game.DOWN).frames(10).release(Game.DOWN);
        // Ten frames of DOWN must take off more than 1000 from the speed read before steering.
        assertTrue(num(player, "speed") < speed - 1000);
    }

    @Test
    public void theBoostSpendsTheGaugeForSpeedAboveTheTopGear() throws Exception {
        Game game = quickRace();
        Object player = game.player();
        game.drive(0, 100);
        // The gauge is set directly to 300 so the boost does not depend on how much was earned
        // while driving. The press then leaves 110, so one boost spends 190.
        game.set("boostGauge", 300);
        game.press(Game.UP);
        assertEquals(110, game.num("boostGauge"));
        game.frames(20);
        // Index 4 of gearSpeeds is compared as the top gear's speed, and the boosted speed must
        // exceed it.
        assertTrue(num(player, "speed") > ((int[]) Game.of(player, "gearSpeeds"))[4]);
    }

    /** The laneX of the lane whose nearest car ahead is farthest: AI cars, traffic or objects. */
    private static int clearLane(Game game) throws Exception {
        Object[][] groups = {(Object[]) game.get("aiCars"), (Object[]) game.get("rivals"), (Object[]) game.get("effectCars")};
        int best = 0;
        int bestGap = -1;
        for (int lane = 0; lane < game.num("laneCount"); lane++) {
            int x = game.num("laneOffset") + lane * game.num("laneWidth");
            // 4000 is the gap a lane keeps when nothing is near it. A car 250 ahead within 300 of
            // the lane's x lowers it to 250. A car 100 behind, still above -300, clamps to 0 and
            // marks the lane as blocked.
            int gap = 4000;
            for (Object[] cars : groups) {
                for (Object car : cars) {
                    int ahead = (Integer) car.getClass().getMethod("compareToPlayer").invoke(car);
                    if (Game.of(car, "active").equals(true) && ahead > -300 && Math.abs(num(car, "laneX") - x) < 300) {
                        gap = Math.min(gap, Math.max(ahead, 0));
                    }
                }
            }
            // The comparison is strict, so on equal gaps the lower-numbered lane wins.
            if (gap > bestGap) {
                best = x;
                bestGap = gap;
            }
        }
        return best;
    }

    @Test
    public void overtakenRacersAreLeftBehindAndThePlaceImproves() throws Exception {
        Game game = quickRace();
        int start = game.num("placeRank");
        int behind = 0;
        // Steering is re-chosen every frame. The loop stops at the first racer whose entry 6 reads
        // -2, or after 900 frames.
        for (int f = 0; f < 900 && behind == 0; f++) {
            game.drive(clearLane(game));
            for (int r = 0; r < game.num("checkpointCount"); r++) {
                behind += racer(game, r)[6] == -2 ? 1 : 0;
            }
        }
        assertTrue(behind > 0);
        assertTrue(game.num("placeRank") < start);
    }

    @Test
    public void aContactPaysItsEventOnce() throws Exception {
        Game game = quickRace();
        game.drive(0, 40);
        Object player = game.player();
        // Entry 3 of racer 0 is set to 2 before the contact is staged.
        racer(game, 0)[3] = 2;
        // The car is placed 3000 slower than the player and 150 ahead in the same lane, so the
        // player closes on it within a few frames. Six frames must still count statValues[4] only
        // once.
        Object car = racerAhead(game, 150, num(player, "laneX"), num(player, "speed") - 3000);
        game.frames(6);
        assertEquals(1, ((int[]) game.get("statValues"))[4]);
        assertTrue(num(car, "damage") > 0);
    }

    @Test
    public void aWreckingHitIsATakedownWithTheReplay() throws Exception {
        Game game = quickRace();
        game.frames(40);
        Object player = game.player();
        Object car = racerAhead(game, 150, num(player, "laneX"), num(player, "speed") - 3000);
        // Damage of 990 leaves the car one hit short of wrecking, so the first contact turns it
        // into a takedown.
        Game.put(car, "damage", 990);
        game.frames(2);
        assertEquals(0, racer(game, 0)[4]);
        assertEquals(1, ((int[]) game.get("statValues"))[0]);
        assertTrue(game.num("slowMotionTimer") > 0);
        assertEquals(true, game.get("slowMotion"));
    }

    @Test
    public void aRacerPushedIntoTheWallIsWrecked() throws Exception {
        Game game = quickRace();
        game.frames(40);
        Object player = game.player();
        // The edge is the point 150 inside the road's half width. The player sits 150 further in,
        // on the same segment and at the same speed, so the racer is pinned against the wall.
        int edge = game.num("roadHalfWidth") - 150;
        Game.put(player, "laneX", edge - 150);
        racerAhead(game, 0, edge, num(player, "speed"));
        game.frames(2);
        assertEquals(0, racer(game, 0)[4]);
        assertEquals(172, game.num("msgId"));
    }

    @Test
    public void aCrashFreezesTheRaceThenFireRestartsInPlace() throws Exception {
        Game game = quickRace();
        game.frames(40);
        Object player = game.player();
        // Player damage of 999 makes the staged contact crash the player instead of the AI car.
        Game.put(player, "damage", 999);
        racerAhead(game, 150, num(player, "laneX"), num(player, "speed") - 3000);
        game.frames(2);
        assertEquals(true, game.get("crashed"));
        assertEquals(9, num(player, "state"));
        int segment = num(player, "segment");
        int score = game.num("score");
        // Ten frames while crashed must not move the player's segment.
        game.frames(10);
        assertEquals(segment, num(player, "segment"));
        game.press(Game.FIRE);
        assertEquals(false, game.get("crashed"));
        assertEquals(0, num(player, "state"));
        // The restart halves the score with integer division, so 101 would become 50.
        assertEquals(score / 2, game.num("score"));
        assertEquals(segment, num(player, "segment"));
        assertEquals(0, num(player, "damage"));
    }

    @Test
    public void theChaseCarTurnsUpBehindAndRamsThePlayer() throws Exception {
        Game game = quickRace();
        game.frames(60);
        Object chase = game.get("opponentCar");
        // Setting the chase car's timer to 20000 makes it turn up on the next frame. It must
        // appear behind, with compareToPlayer below zero.
        Game.put(chase, "timer", 20000);
        game.frame();
        assertEquals(true, Game.of(chase, "active"));
        assertTrue((Integer) chase.getClass().getMethod("compareToPlayer").invoke(chase) < 0);
        Object player = game.player();
        for (int f = 0; f < 200 && num(player, "damage") == 0; f++) {
            game.drive(0);
        }
        assertTrue(num(player, "damage") > 0);
    }

    @Test
    public void theDistanceToThePlayerWrapsRoundTheTrack() throws Exception {
        Game game = quickRace();
        Object player = game.player();
        Object car = ((Object[]) game.get("aiCars"))[0];
        Game.put(player, "segment", 0);
        Game.put(player, "segmentPos", 10);
        Game.put(car, "segment", game.num("segmentCount") - 1);
        Game.put(car, "segmentPos", 1000);
        // The car's segment index is the highest, yet the result is -34: the distance is taken
        // round the loop, so the car counts as just behind the player at segment 0.
        assertEquals(-34, car.getClass().getMethod("compareToPlayer").invoke(car));
    }

    @Test
    public void passingTheTrafficCloseIsANearMissAndTheTrackSpawnsObjectsToSmash() throws Exception {
        Game game = quickRace();
        game.drive(0, 40);
        Object player = game.player();
        Object rival = ((Object[]) game.get("rivals"))[0];
        Game.put(rival, "active", true);
        Game.put(rival, "phase", 0);
        Game.put(rival, "segment", num(player, "segment"));
        Game.put(rival, "segmentPos", num(player, "segmentPos") + 600);
        // The rival is 600 ahead and 400 to the side, close enough for a near miss but not a hit,
        // while the player holds its lane for 20 frames.
        Game.put(rival, "laneX", num(player, "laneX") + 400);
        Game.put(rival, "speed", 1000);
        int[] stats = (int[]) game.get("statValues");
        game.drive(num(player, "laneX"), 20);
        assertEquals(1, stats[14]);
        // The same stats array is read on each pass, so the loop sees the count change as soon as
        // the first object is smashed.
        for (int f = 0; f < 900 && stats[8] == 0; f++) {
            game.drive(0);
        }
        assertEquals(1, stats[8]);
    }

    @Test
    public void threeLapsThenTheCarStopsAndThePrizeIsPaidAndSaved() throws Exception {
        Game game = quickRace();
        // The loop runs until lapCount passes 3, so it ends as the third lap completes or after
        // 3000 frames.
        for (int f = 0; f < 3000 && game.num("lapCount") <= 3; f++) {
            game.drive(clearLane(game));
        }
        game.frames(60);
        assertEquals(0, num(game.player(), "speed"));
        game.until("gameState", 13, 100);
        game.until("menuKind", 14, 20);
        int[] stats = (int[]) game.get("statValues");
        assertTrue(stats[22] <= 2);
        assertEquals(stats[23], game.num("cash"));
        // Cash is zeroed, and then saveLoadRecord 0 must restore the prize from stats[23], which
        // shows the prize was saved.
        game.set("cash", 0);
        game.call("saveLoadRecord", 0);
        assertEquals(stats[23], game.num("cash"));
    }
}
