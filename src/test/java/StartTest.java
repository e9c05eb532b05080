/*
 * Checks that a freshly started Game sits at gameState 4 with menuKind 3, showing the "Sound on?"
 * text. It also checks that the key map, sound 15 and background image are loaded before any key
 * is pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void bootsToTheSoundQuestionWithItsResourcesLoaded() throws Exception {
        Game game = Game.start();
        assertEquals(4, game.num("gameState"));
        assertEquals(3, game.num("menuKind"));
        assertNotNull(game.get("keyMap"));
        assertEquals("Sound on?", game.call("getText", 45));
        assertNotNull(((Object[]) game.get("sounds"))[15]);
        assertNotNull(game.get("backgroundImage"));
    }
}
