/*
 * Each test drives the one IsoRPG that Phone starts in the headless emulator, with keys pressed on
 * the canvas and ticks run by hand, and most tests open with Phone.newGame to reset the level,
 * experience and state. The game, its record store and the static texts are shared by every test,
 * so one test's saved game or profile record can reach the next, and the tests that depend on them
 * reset them first. Draws are fixed where a test needs a given outcome by replacing dungeon.random
 * with a seeded Random.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * One test a job, each played through IsoRPG as a player would.
 */
public class IsoRPGTest {
    @Test
    public void startShowsTheMainMenu() {
        // Phone.start boots the emulator only once, so firstScreen is the menu startApp showed
        // then, whichever test runs first.
        Phone.start();
        List menu = (List)Phone.firstScreen;
        assertEquals("New game", menu.getString(0));
        // Continue sits between these two items only when slot 2 holds a save, so only the first
        // and last items are checked.
        assertEquals("Exit", menu.getString(menu.size() - 1));
    }

    @Test
    public void newGamePutsTheHeroOnTheStartTileAndAKeyEndsTheIntro() {
        DungeonLevel dungeon = Phone.newGame("Ann", "Bo", "");
        assertEquals(0, dungeon.levelIndex);
        assertEquals("0,1,0", Phone.heroCell());
        assertEquals(0, dungeon.experience);
        // The new game form's OK leaves the game in state 1, the intro, until a key.
        assertEquals(1, Phone.game.gameState);
        assertEquals(IsoRPG.getText(0), IsoRPG.getText(dungeon.effectFlags & 0xFFFF));
        Phone.keys("5");
        // IsoRPG.tick moves state 2 on to 3 only at the start of a tick, so one more tick follows
        // the key's own.
        Phone.tick(1);
        assertEquals(3, Phone.game.gameState);
    }

    @Test
    public void keysMoveTurnAndSideStepTheHeroWhileWallsBlockAndTheViewFollows() {
        DungeonLevel dungeon = Phone.newGame("Ann", "Bo", "");
        // Kind 3 has no behaviour, so the rats stand still.
        dungeon.actors[1].kind[0] = dungeon.actors[1].kind[1] = 3;
        Phone.keys("5");
        int cameraX = dungeon.targetCameraX;
        // The raw code -59 steps the hero one cell along x, the forward step of its starting
        // facing 1.
        Phone.press(-59);
        assertEquals("1,1,0", Phone.heroCell());
        assertNotEquals(cameraX, dungeon.targetCameraX);
        // Forward from 1,1,0 along x is blocked, so the hero stays.
        Phone.keys("2");
        assertEquals("1,1,0", Phone.heroCell());
        // Key 9 side-steps: at facing 1 that is one cell along z.
        Phone.keys("9");
        assertEquals("1,1,1", Phone.heroCell());
        // Key 6 turns from facing 1 to 2, whose forward step is along +z.
        Phone.keys("62");
        assertEquals(2, dungeon.actors[0].getFacing(0));
        assertEquals("1,1,2", Phone.heroCell());
        Phone.keys("8");
        assertEquals("1,1,1", Phone.heroCell());
    }

    @Test
    public void theHeroKillsARatForExperienceWhileRatsChaseAndStrikeUntilTheHeroDies() {
        DungeonLevel dungeon = Phone.newGame("Ann", "Bo", "");
        // A fixed seed makes every roll of the fight repeat run to run.
        dungeon.random = new Random(7);
        // Byte 15 is the kind a badly hurt rat takes: chase (0) instead of flee.
        dungeon.entryData[dungeon.entryOffsets[2] + 15] = dungeon.entryData[dungeon.entryOffsets[3] + 15] = 0;
        Phone.keys("5");
        // 60 plus the 50 a rat gives is 110, past the 100 that level 1 needs.
        dungeon.experience = 60;
        Phone.fightUntilARatDies();
        assertEquals(110, dungeon.experience);
        assertEquals(1, dungeon.level);
        assertTrue(dungeon.flashTimer > 0);
        // Byte 4 of the hero entry is its health, 100 at the start, so the rats have struck back.
        assertTrue(dungeon.entryData[dungeon.heroEntry + 4] < 100);
        // At health 1 the next hit kills; the 1000-tick bound ends the loop should it never land.
        dungeon.entryData[dungeon.heroEntry + 4] = 1;
        for (int i = 0; i < 1000 && Phone.game.gameState == 3; ++i) {
            Phone.tick(1);
        }
        assertEquals(4, Phone.game.gameState);
        assertEquals("You have died.", IsoRPG.getText(dungeon.effectFlags));
        // In state 4 any key goes back to the main menu, screen 1.
        Phone.game.canvas.keyPressed('5');
        assertEquals(1, Phone.game.screen);
    }

    @Test
    public void thePickupTheSwitchAndTheMessageTileWork() {
        DungeonLevel dungeon = Phone.newGame("Ann", "Bo", "");
        dungeon.actors[1].kind[0] = dungeon.actors[1].kind[1] = 3;
        Phone.keys("5");
        int hero = dungeon.heroEntry;
        dungeon.entryData[hero + 4] = 50;
        // Side step, turn and use reach the pickup, raising health from 50 to 80 and experience by
        // 10.
        Phone.keys("965");
        assertEquals(80, dungeon.entryData[hero + 4]);
        assertArrayEquals(new byte[] {21, 17, 4, 17}, new byte[] {dungeon.entryData[hero + 6], dungeon.entryData[hero + 7], dungeon.entryData[hero + 8], dungeon.entryData[hero + 9]});
        assertEquals(10, dungeon.experience);
        int door = dungeon.entryOffsets[6];
        // The door entry is in state 1 until its switch is used.
        assertEquals(1, dungeon.getEntryState(door));
        Phone.keys("429226");
        Phone.keys("5");
        assertEquals(0, dungeon.getEntryState(door));
        Phone.keys("42242");
        Phone.keys("2");
        assertEquals(1, dungeon.levelIndex);
        // Level 1 loads its own rats, so member 0 is made to stand still again.
        dungeon.actors[1].kind[0] = 3;
        Phone.keys("6625");
        assertEquals(0, Phone.game.gameState);
        assertEquals(IsoRPG.getText(1), IsoRPG.getText(dungeon.effectFlags & 0xFFFF));
        Phone.keys("5");
        Phone.tick(1);
        assertEquals(3, Phone.game.gameState);
    }

    @Test
    public void theDoorLeadsToLevelOneAndTheLastExitEndsTheGameWithASavedScoreCode() {
        DungeonLevel dungeon = Phone.newGame("Ann", "Bo", "");
        dungeon.actors[1].kind[0] = dungeon.actors[1].kind[1] = 3;
        Phone.keys("5");
        Phone.keys("929226542242");
        assertEquals(0, dungeon.levelIndex);
        Phone.keys("2");
        assertEquals(1, dungeon.levelIndex);
        assertEquals("1,1,1", Phone.heroCell());
        // With loadState 1 each tick clears the message, so none is left after the load.
        assertEquals(1, Phone.game.loadState);
        assertNull(dungeon.message);
        dungeon.actors[1].kind[0] = 3;
        Phone.keys("66242999222");
        assertEquals(4, Phone.game.gameState);
        // Text 3 ends a won game, whose score code outside hero mode is kept in profile[1].
        assertEquals(IsoRPG.getText(3), IsoRPG.getText(dungeon.effectFlags));
        String code = IsoRPG.encodeScore("Ann", dungeon.experience);
        assertEquals(code, Phone.game.profile[1]);
        // Clearing the code and reading slot 1 back proves the code was saved, not just held in
        // memory.
        Phone.game.profile[1] = "";
        assertTrue(dungeon.loadProfile(1));
        assertEquals(code, Phone.game.profile[1]);
    }

    @Test
    public void keyZeroShowsTheStatsWithTheExperienceBar() {
        DungeonLevel dungeon = Phone.newGame("Ann", "Bo", "");
        Phone.keys("5");
        dungeon.experience = 50;
        Phone.keys("0");
        assertTrue(dungeon.statsOpen);
        Image screen = Image.createImage(176, 176);
        // The bar runs 80 pixels from x 26, so at 50 of 100 it fills x 26 to 65: x 60 is in the
        // filled part and x 90 in the empty one.
        Phone.game.canvas.paint(screen.getGraphics());
        // 50 of the 100 needed for level 1 fill 40 of the bar's 80 pixels from x 26.
        int[] pixels = new int[2];
        screen.getRGB(pixels, 0, 2, 60, 147, 1, 1);
        screen.getRGB(pixels, 1, 2, 90, 147, 1, 1);
        // 65280 is 0x00FF00 for the filled part; 32768, 0x008000, is the rest.
        assertEquals(65280, pixels[0] & 0xFFFFFF);
        assertEquals(32768, pixels[1] & 0xFFFFFF);
        Phone.keys("0");
        assertFalse(dungeon.statsOpen);
    }

    @Test
    public void heroModeStartsTheGameAsTheRat() {
        // Hero mode comes from the hero name and code typed into the form, not from a separate
        // option.
        DungeonLevel dungeon = Phone.newGame("Ann", "HGRAT", "74");
        assertTrue(dungeon.heroMode);
        assertSame(dungeon.ratSheet, dungeon.actors[0].renderer);
        assertEquals(50, dungeon.entryData[dungeon.heroEntry + 3]);
        assertEquals("0,1,0", Phone.heroCell());
    }

    @Test
    public void theMenuKeyPausesTheGameAndResumeReturnsToItUnchanged() {
        DungeonLevel dungeon = Phone.newGame("Ann", "Bo", "");
        dungeon.actors[1].kind[0] = dungeon.actors[1].kind[1] = 3;
        Phone.keys("5");
        Phone.press(-12);
        assertEquals(14, Phone.game.screen);
        // While the pause menu is up the canvas is inactive, so updateTurn ignores the key that
        // follows.
        assertFalse(Phone.game.canvas.active);
        Phone.keys("2");
        assertEquals("0,1,0", Phone.heroCell());
        // Resume clears the pending pause and shows screen 13, which sets the canvas active again.
        Phone.select(Phone.game.pauseMenu, "Resume");
        assertEquals(13, Phone.game.screen);
        assertTrue(Phone.game.canvas.active);
        assertEquals(3, Phone.game.gameState);
        Phone.keys("2");
        assertEquals("1,1,0", Phone.heroCell());
    }

    @Test
    public void aSavedGameContinuesWithTheHeroAndTheEntriesAsTheyWere() {
        // No name an earlier test's finished game wrote may stand in the profile record.
        Phone.start().profile[0] = "";
        Phone.game.dungeon.saveProfile(1);
        DungeonLevel dungeon = Phone.newGame("Ann", "Bo", "");
        UnitGroup rats = dungeon.actors[1];
        rats.kind[0] = rats.kind[1] = 3;
        Phone.keys("5");
        Phone.keys("965429226");
        Phone.keys("5");
        dungeon.random = new Random(3);
        dungeon.entryData[dungeon.entryOffsets[2] + 15] = 0;
        // Member 0 is made to chase, and its entry's byte 15 chase kind keeps it chasing when
        // badly hurt.
        rats.kind[0] = 0;
        // 50 plus the kill's 50 reaches 100, so the save holds level 1.
        dungeon.experience = 50;
        Phone.fightUntilARatDies();
        // The phone's repaints run the dying rat's effect, which retires its entry.
        for (int i = 0; i < 200 && dungeon.getEntryState(dungeon.entryOffsets[2]) != 1; ++i) {
            Phone.game.canvas.repaint();
            Phone.game.pause(10);
        }
        Phone.press(-12);
        Phone.select(Phone.game.pauseMenu, "Save");
        String cell = Phone.heroCell();
        int facing = dungeon.actors[0].getFacing(0);
        long experience = dungeon.experience;
        Phone.press(-12);
        Phone.select(Phone.game.pauseMenu, "Main menu");
        // A restart clears the name and reads the profile record, as startApp does.
        Phone.game.profile[0] = "";
        assertTrue(dungeon.loadProfile(1));
        assertEquals("Ann", Phone.game.profile[0]);
        // A fresh game overwrites the live state, so what follows can only come from the saved
        // slot.
        Phone.newGame("Ann", "Bo", "");
        Phone.game.showScreen(1);
        Phone.select(Phone.game.menu, "Continue");
        assertEquals(3, Phone.game.gameState);
        assertEquals(0, dungeon.levelIndex);
        assertEquals(cell, Phone.heroCell());
        assertEquals(facing, dungeon.actors[0].getFacing(0));
        assertEquals(experience, dungeon.experience);
        assertEquals(1, dungeon.level);
        // The opened door and entry 4 keep the states they had when saved.
        assertEquals(0, dungeon.getEntryState(dungeon.entryOffsets[6]));
        assertEquals(1, dungeon.getEntryState(dungeon.entryOffsets[4]));
        // The rat killed before the save stays dead.
        assertEquals(-1, dungeon.actors[1].action[0]);
        Phone.keys("428");
        assertEquals(cell, Phone.heroCell());
    }

    @Test
    public void afterTheHerosDeathContinueIsNoLongerOffered() {
        DungeonLevel dungeon = Phone.newGame("Ann", "Bo", "");
        Phone.keys("5");
        Phone.press(-12);
        Phone.select(Phone.game.pauseMenu, "Save");
        Phone.game.showScreen(1);
        Phone.select(Phone.game.menu, "Continue");
        // At health 1 the hero dies within the next turns, and a death removes the saved game.
        dungeon.entryData[dungeon.heroEntry + 4] = 1;
        for (int i = 0; i < 1000 && Phone.game.gameState == 3; ++i) {
            Phone.tick(1);
        }
        Phone.game.canvas.keyPressed('5');
        List menu = (List)Phone.game.menu;
        assertEquals(1, Phone.game.screen);
        // With slot 2 empty the rebuilt menu holds only New game and Exit.
        assertEquals(2, menu.size());
        assertEquals("Exit", menu.getString(1));
    }
}
