/*
 * Each test boots a fresh game with Game.start(), which ends any earlier one and stops at the
 * sound question. It then presses keys one frame at a time and checks the canvas's static fields,
 * read by reflection: menuKind for the open menu, gameState, cash and the saveData array. A value
 * is read only after the press that changes it, because press() paints a frame after the key goes
 * down and another after it comes up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menus, as the player moves through them with the keys. */
public class MenuTest {
    /**
     * Character codes of '*' and '#'. Unlike the negative codes for arrows and soft keys in Game,
     * these go to keyPressed as they are.
     */
    private static final int STAR = 42, HASH = 35;

    private static int[] saveData(Game game) throws Exception {
        return (int[]) game.get("saveData");
    }

    @Test
    public void theSoundQuestionSetsTheSoundAndOptionsToggleIt() throws Exception {
        // FIRE on the sound question answers yes, so music starts on and the main menu (menuKind
        // 2) opens.
        Game game = Game.start().press(Game.FIRE);
        assertEquals(2, game.num("menuKind"));
        assertEquals(true, game.get("musicOn"));
        game.press(Game.DOWN).press(Game.DOWN).press(Game.FIRE);
        assertEquals(9, game.num("menuKind"));
        game.press(Game.FIRE);
        assertEquals(false, game.get("unitToggle"));
        game.press(Game.DOWN).press(Game.FIRE);
        assertEquals(false, game.get("musicOn"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(2, game.num("menuKind"));
    }

    @Test
    public void textPagesTurnWithTheLeftSoftKeyAndGoBackAfterTheLast() throws Exception {
        Game game = Game.start().toMainMenu();
        // The fourth main-menu entry opens the text pages (menuKind 10), starting at text index
        // 35. Eleven left-soft presses get past the last page and back to the main menu.
        game.press(Game.DOWN).press(Game.DOWN).press(Game.DOWN).press(Game.FIRE);
        assertEquals(10, game.num("menuKind"));
        assertEquals(35, game.num("pageBase"));
        for (int page = 1; page <= 11; page++) {
            game.press(Game.LEFT_SOFT);
        }
        assertEquals(2, game.num("menuKind"));
        // Entry 1 is loaded into textData so that getText can read index 35 outside the menu.
        game.set("textData", game.call("readEntry", 1));
        assertEquals("Race three laps\nand finish first.\nv1.00", game.call("getText", 35));
    }

    @Test
    public void lockedModesAndCarsCannotBeTaken() throws Exception {
        Game game = Game.start().toMainMenu();
        game.press(Game.DOWN).press(Game.FIRE).press(Game.DOWN).press(Game.FIRE);
        assertEquals(4, game.num("menuKind"));
        game.press(Game.UP).press(Game.FIRE).press(Game.FIRE);
        assertEquals(6, game.num("menuKind"));
        // FIRE on the car to the right is refused: the menu stays at 6 and saveData[0] reads 1.
        // Going back left lets FIRE move on to menu 7.
        game.press(Game.RIGHT).press(Game.FIRE);
        assertEquals(6, game.num("menuKind"));
        assertEquals(1, saveData(game)[0]);
        game.press(Game.LEFT).press(Game.FIRE);
        assertEquals(7, game.num("menuKind"));
    }

    @Test
    public void aPartChosenInThePartsMenuChangesTheCarInTheRace() throws Exception {
        Game game = Game.start().toMainMenu();
        game.set("cash", 1000000);
        game.press(Game.DOWN).press(Game.FIRE).press(Game.FIRE).press(Game.FIRE).press(Game.FIRE).press(Game.FIRE);
        assertEquals(8, game.num("menuKind"));
        game.press(Game.RIGHT).press(Game.RIGHT).press(Game.RIGHT).press(Game.DOWN);
        // With car 0 chosen, saveData[4] is its colour (see Car.drawPlayer), so 4 + 3 is a later
        // slot of the same car's record.
        assertEquals(1, saveData(game)[4 + 3]);
        game.press(Game.LEFT_SOFT).until("gameState", 15, 100);
        int[] speeds = (int[]) Game.of(game.player(), "gearSpeeds");
        // The part raises top-gear speed by 4%, in integer maths: 7112 + 28448 / 100 = 7112 + 284
        // = 7396.
        assertEquals(7112 + 7112 * 4 / 100, speeds[4]);
    }

    @Test
    public void pauseResumesOrQuitsTheRaceWithoutPay() throws Exception {
        Game game = Game.start().toMainMenu();
        game.press(Game.FIRE).until("gameState", 14, 400);
        game.press(Game.LEFT_SOFT);
        assertEquals(13, game.num("menuKind"));
        game.press(Game.FIRE);
        assertEquals(14, game.num("gameState"));
        game.press(Game.LEFT_SOFT).press(Game.DOWN).press(Game.DOWN).press(Game.DOWN).press(Game.FIRE);
        assertEquals(12, game.num("menuKind"));
        game.press(Game.UP).press(Game.FIRE).until("gameState", 4, 20);
        assertEquals(2, game.num("menuKind"));
        // Quitting from the pause menu returns to the main menu with cash still 0.
        assertEquals(0, game.num("cash"));
    }

    @Test
    public void theCheatOpensCashAndEndsARaceWhoseResultsPageThrough() throws Exception {
        Game game = Game.start().toMainMenu();
        game.press(Game.UP).press(STAR).press(Game.RIGHT).press(Game.DOWN);
        assertEquals(true, game.get("cheatOn"));
        assertEquals(true, game.get("paused"));
        game.press(HASH);
        assertEquals(1000000, game.num("cash"));
        // Mode 2 is the points race; '#' with the cheat on ends it, and the results open as
        // menuKind 14.
        game.race(2, 0, 0).press(HASH).until("gameState", 13, 200).until("menuKind", 14, 20);
        assertEquals(0, ((int[]) game.get("statValues"))[22]);
        assertTrue(game.num("cash") >= 1010000);
        game.press(Game.RIGHT).press(Game.RIGHT);
        assertEquals(2, game.num("menuSub"));
        game.press(Game.LEFT_SOFT);
        assertEquals(4, game.num("gameState"));
        // Leaving the results clears the saved mode to -1.
        assertEquals(-1, saveData(game)[2]);
    }

    @Test
    public void exitSavesTheRecordAndEnds() throws Exception {
        Game game = Game.start().toMainMenu();
        game.set("cash", 4321);
        for (int i = 0; i < 5; i++) {
            game.press(Game.DOWN);
        }
        game.press(Game.FIRE);
        assertEquals(11, game.num("menuKind"));
        game.press(Game.UP).press(Game.FIRE);
        assertEquals(-1, game.num("gameState"));
        // Zeroing cash and reloading record 0 shows that exit stored 4321.
        game.set("cash", 0);
        game.call("saveLoadRecord", 0);
        assertEquals(4321, game.num("cash"));
    }
}
