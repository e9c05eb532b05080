import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** What the game draws where RacingCanvas had slips. */
public class SlipsTest {
    private static int count(Game game, int colour) {
        return count(game, colour, 128);
    }

    /** The pixels of the colour in the columns left of width. */
    private static int count(Game game, int colour, int width) {
        int n = 0;
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < width; x++) {
                n += game.pixel(x, y) == colour ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void statsColoursHudErasesPartRowsAndMirroredLamps() throws Exception {
        Game game = Game.start().toMainMenu();
        game.set("cash", 1000000);
        game.press(Game.DOWN).press(Game.FIRE).press(Game.FIRE).press(Game.FIRE);
        game.press(Game.RIGHT).press(Game.RIGHT).press(Game.RIGHT).press(Game.FIRE).press(Game.FIRE);
        // A better engine on car 3 draws its speed in colour 4.
        game.press(Game.RIGHT).press(Game.RIGHT).press(Game.RIGHT).press(Game.DOWN);
        assertTrue(count(game, 0x93a3e1) > 0);
        // Up in the three-choice groups 1 and 2 of car 3 takes one choice off, and wraps to 2.
        game.press(Game.LEFT).press(Game.LEFT);
        byte[] choices = ((byte[][]) game.get("partChoice"))[3];
        choices[1] = 2;
        game.press(Game.UP);
        assertEquals(1, choices[1]);
        game.press(Game.UP).press(Game.UP);
        assertEquals(2, choices[1]);
        // The HUD's boxes are erased in black, and in points mode the points box too.
        game = Game.start().toMainMenu().race(2, 0, 3).frames(2);
        Graphics g = game.screen.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 128, 23);
        game.set("pointsEarned", (byte) 3);
        game.set("lapCount", (byte) 2);
        game.set("level", 3);
        game.frame();
        assertEquals(0, game.pixel(31, 16));
        assertEquals(0, game.pixel(79, 16));
        // On track 1 the lamp posts stand right of the road and their twins opposite, on the left.
        game = Game.start().toMainMenu().race(1, 1, 0);
        int left = 0;
        for (int i = 0; i < 300 && left == 0; i++) {
            left = count(game.drive(0), 0xaaaaaa, 64);
        }
        assertTrue(left > 0);
    }
}
