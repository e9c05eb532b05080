import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every track and every car loads from the resource files into a race that runs. */
public class ResourcesTest {
    @Test
    public void eachTrackAndCarLoadsIntoARace() throws Exception {
        int lengths = 0;
        for (int n = 0; n < 4; n++) {
            Game game = Game.start().toMainMenu().race(1, n, n).drive(0, 150);
            assertEquals(n, ((int[]) game.get("saveData"))[1]);
            assertEquals(n, ((int[]) game.get("trackHeader"))[0]);
            assertTrue(game.num("segmentCount") > lengths);
            lengths = game.num("segmentCount");
            assertTrue(((int[]) Game.of(game.player(), "gearSpeeds"))[4] > 0);
        }
    }
}
