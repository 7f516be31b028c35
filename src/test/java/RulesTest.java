import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/**
 * The rules under the jobs, in DungeonLevel and UnitGroup as IsoRPG joins them, each group on a
 * small level of its own. Every random draw is 5 there.
 */
public class RulesTest {
    static int state(DungeonLevel dungeon, int entry) {
        return dungeon.getEntryState(dungeon.entryOffsets[entry]);
    }

    @Test
    public void combatStrikesFromBehindMissesHitsHealthCapsAndTheHerosDeath() throws Exception {
        TinyLevel level = new TinyLevel();
        level.floor(3, 1);
        level.tile(0, 1, 0, 8, 2, level.unit(100, 0, 3, 1));
        int ratEntry = level.unit(20, 0, 3, 1);
        level.tile(1, 1, 0, 8, 47, ratEntry);
        DungeonLevel dungeon = level.load(3, 2, 1);
        UnitGroup hero = dungeon.actors[0];
        UnitGroup rat = dungeon.actors[1];
        int ratHealth = dungeon.entryOffsets[ratEntry] + 4;
        // Both face +x, so the rat is struck from behind.
        assertEquals(100, hero.computeDamage(hero, 0, rat, 0));
        rat.setFacing(3, 0);
        // The roll 5 % (1 + 15 + 1) is above the attack chance 1: a miss.
        dungeon.entryData[dungeon.heroEntry + 7] = 1;
        assertEquals(0, hero.computeDamage(hero, 0, rat, 0));
        // A hit of 2 + 5 % 3 = 4 against armour 3 + 1 still costs 1.
        dungeon.entryData[dungeon.heroEntry + 7] = 10;
        assertEquals(1, hero.computeDamage(hero, 0, rat, 0));
        // Each roll is one draw, so a negative draw before a positive one neither hits at chance 1
        // nor takes a hit below 2 + 7 % 3 - 1 at armour 0.
        class Draws extends Random {
            int next;
            public int nextInt() {
                return this.next++ % 2 == 0 ? -16 : 7;
            }
        }
        dungeon.random = new Draws();
        dungeon.entryData[dungeon.heroEntry + 7] = 1;
        assertEquals(0, hero.computeDamage(hero, 0, rat, 0));
        dungeon.random = new Draws();
        dungeon.entryData[dungeon.heroEntry + 7] = 10;
        dungeon.entryData[dungeon.entryOffsets[ratEntry] + 8] = 0;
        assertEquals(2, hero.computeDamage(hero, 0, rat, 0));
        dungeon.entryData[ratHealth] = 10;
        assertTrue(rat.adjustHealth(0, 50));
        assertEquals(20, dungeon.entryData[ratHealth]);
        assertFalse(rat.adjustHealth(0, -20));
        assertEquals(20, dungeon.entryData[ratHealth]);
        assertEquals(3, Phone.game.gameState);
        dungeon.saveGame(2);
        assertFalse(hero.adjustHealth(0, -100));
        assertFalse(dungeon.hasSavedSlot(2));
        assertEquals(4, Phone.game.gameState);
        assertEquals(4, dungeon.effectFlags);
    }

    @Test
    public void levelsRiseAtTheCubedThresholdsOneACallUpToFiveWhileLoadLevelCatchesUp() throws Exception {
        DungeonLevel dungeon = Phone.newGame("Ann", "Bo", "");
        dungeon.experience = 99;
        dungeon.checkLevelUp();
        assertEquals(0, dungeon.level);
        dungeon.experience = 100;
        dungeon.checkLevelUp();
        assertEquals(1, dungeon.level);
        // 6499 passes 200, 900 and 2800 but not 6500; each call raises one level.
        dungeon.experience = 6499;
        dungeon.checkLevelUp();
        assertEquals(2, dungeon.level);
        dungeon.checkLevelUp();
        dungeon.checkLevelUp();
        dungeon.checkLevelUp();
        assertEquals(4, dungeon.level);
        dungeon.experience = 1000000;
        dungeon.checkLevelUp();
        dungeon.checkLevelUp();
        assertEquals(5, dungeon.level);
        dungeon.level = 0;
        dungeon.experience = 2800;
        dungeon.loadLevel(0);
        assertEquals(4, dungeon.level);
    }

    @Test
    public void stepsLandWhereMoveActorSaysAndBlockedCellsStopThem() throws Exception {
        TinyLevel level = new TinyLevel();
        level.floor(5, 5);
        level.tile(2, 1, 2, 8, 2, level.unit(100, 0, 3, 1));
        level.tile(2, 1, 0, 1, 3, -1);
        int door = level.entry(7, 1, 0, 0, 0);
        level.tile(0, 1, 2, 7, 30, door);
        level.tile(4, 1, 4, 9, 12, level.entry(9, 1, 0, 0, 0, 0, 0, 0));
        level.tile(4, 1, 1, 8, 47, level.unit(20, 0, 3, 0));
        level.tile(3, 1, 0, 8, 47, level.unit(20, 0, 3, 1));
        DungeonLevel dungeon = level.load(6, 2, 6);
        // For facings 0 to 3: forward (key 2) and the side step of key 9, as x and z offsets.
        int[][] steps = {{0, -1, 1, 0}, {1, 0, 0, 1}, {0, 1, -1, 0}, {-1, 0, 0, -1}};
        for (int facing = 1; facing < 5; ++facing) {
            int[] step = steps[facing % 4];
            Phone.keys("2");
            assertEquals((2 + step[0]) + ",1," + (2 + step[1]), Phone.heroCell());
            Phone.keys("89");
            assertEquals((2 + step[2]) + ",1," + (2 + step[3]), Phone.heroCell());
            Phone.keys("76");
            assertEquals("2,1,2", Phone.heroCell());
        }
        assertFalse(dungeon.isWalkable(2, 0, 2));
        assertFalse(dungeon.isWalkable(-1, 1, 2));
        assertFalse(dungeon.isWalkable(5, 1, 2));
        assertFalse(dungeon.isWalkable(0, 1, 2));
        assertFalse(dungeon.isWalkable(2, 1, 0));
        assertFalse(dungeon.isWalkable(2, 1, 2));
        assertTrue(dungeon.isWalkable(4, 1, 4));
        // Facing the closed door, the hero does not step.
        Phone.keys("662");
        assertEquals("1,1,2", Phone.heroCell());
        Phone.keys("2");
        assertEquals("1,1,2", Phone.heroCell());
        assertEquals(1, state(dungeon, door));
        // The second rat may step into (4, 1, 0) until the first one starts stepping there.
        assertEquals(-1, dungeon.moveActor(1, 7, 1));
        dungeon.actors[1].setAction(7, 0);
        assertEquals(256, dungeon.findActorAt(4, 1, 0));
        assertEquals(65535, dungeon.moveActor(1, 7, 1));
    }

    @Test
    public void switchesOfModesZeroOneAndTwoAndAPressurePlateSetTheirLinks() throws Exception {
        TinyLevel level = new TinyLevel();
        level.floor(5, 5);
        int a = level.entry(6, 1);
        int b = level.entry(6, 0);
        int c = level.entry(6, 1);
        level.tile(2, 1, 2, 8, 2, level.unit(100, 0, 3, 1));
        int toggle = level.entry(3, 0, 2, 0);
        level.tile(3, 1, 2, 3, 41, toggle, a, b);
        // 129 bytes of links before the others put their starts past a signed byte.
        level.tile(-1, 1, 0, 6, 2, -1, new int[64]);
        int on = level.entry(3, 0, 0, 0);
        level.tile(1, 1, 2, 3, 41, on, a);
        int off = level.entry(3, 0, 1, 1);
        level.tile(2, 1, 3, 3, 41, off, b);
        level.tile(2, 0, 1, 4, 2, level.entry(4, 0, 2, 0), c);
        DungeonLevel dungeon = level.load(5, 2, 5);
        // Mode 2 toggles every link, and its own state once a use.
        Phone.keys("5");
        assertArrayEquals(new int[] {0, 1, 1}, new int[] {state(dungeon, a), state(dungeon, b), dungeon.entryData[dungeon.entryOffsets[toggle] + 4]});
        Phone.keys("5");
        assertArrayEquals(new int[] {1, 0, 0}, new int[] {state(dungeon, a), state(dungeon, b), dungeon.entryData[dungeon.entryOffsets[toggle] + 4]});
        // Mode 0 switches its links to state 0 once; mode 1 to state 1 once.
        Phone.keys("665");
        assertEquals(0, state(dungeon, a));
        dungeon.setEntryState(dungeon.entryOffsets[a], 1);
        Phone.keys("5");
        assertEquals(1, state(dungeon, a));
        Phone.keys("45");
        assertEquals(1, state(dungeon, b));
        dungeon.setEntryState(dungeon.entryOffsets[b], 0);
        Phone.keys("5");
        assertEquals(0, state(dungeon, b));
        // Stepping onto the cell above the plate fires it passively.
        Phone.keys("47");
        assertEquals("2,1,1", Phone.heroCell());
        assertEquals(0, state(dungeon, c));
    }

    @Test
    public void triggerTileModesAndEntriesOfTypeTwelve() throws Exception {
        TinyLevel level = new TinyLevel();
        level.floor(3, 1);
        level.tile(0, 1, 0, 8, 2, level.unit(100, 0, 3, 1));
        int a = level.entry(6, 1);
        int b = level.entry(6, 0);
        level.tile(-1, 1, 0, 6, 2, -1, new int[64]);
        int links = level.tile(-1, 1, 0, 6, 2, -1, a, b);
        int toggler = level.entry(12, 0x80, 1, 0, 0);
        int flagger = level.entry(12, 0x80, 2, 33, 0);
        int counter = level.entry(12, 0x80, 3, 3, 0);
        int d = level.entry(6, 1);
        int e = level.entry(6, 1);
        int f = level.entry(6, 1);
        level.tile(-1, 1, 0, 6, 2, toggler, d);
        level.tile(-1, 1, 0, 6, 2, flagger, e);
        level.tile(-1, 1, 0, 6, 2, counter, f);
        int counting = level.tile(-1, 1, 0, 6, 2, -1, counter);
        DungeonLevel dungeon = level.load(3, 2, 1);
        assertEquals(-1, dungeon.triggerTile(0, 0));
        // The result is that of the last link: 1 where it changed state.
        assertEquals(0, dungeon.triggerTile(links, 0));
        assertArrayEquals(new int[] {0, 0}, new int[] {state(dungeon, a), state(dungeon, b)});
        assertEquals(1, dungeon.triggerTile(links, 1));
        assertArrayEquals(new int[] {1, 1}, new int[] {state(dungeon, a), state(dungeon, b)});
        assertEquals(1, dungeon.triggerTile(links, 2));
        assertArrayEquals(new int[] {0, 0}, new int[] {state(dungeon, a), state(dungeon, b)});
        // Behaviour 1 toggles without going on to its tile's links; behaviour 2 gives bit 33 & 31.
        assertEquals(0, dungeon.applyEntry(toggler, 0));
        assertArrayEquals(new int[] {1, 1}, new int[] {state(dungeon, toggler), state(dungeon, d)});
        assertEquals(2, dungeon.applyEntry(flagger, 0));
        assertEquals(0, state(dungeon, e));
        // Behaviour 3, reached through a flagged link, goes on at its third use.
        dungeon.triggerTile(counting, 0);
        dungeon.triggerTile(counting, 0);
        assertEquals(1, state(dungeon, f));
        dungeon.triggerTile(counting, 0);
        assertEquals(0, state(dungeon, f));
        assertEquals(0, state(dungeon, counter));
    }

    @Test(timeout = 5000)
    public void monstersComeIntoPlayThroughATypeFiveTileAndASwitch() throws Exception {
        TinyLevel level = new TinyLevel();
        level.floor(5, 5);
        level.tile(2, 1, 2, 8, 2, level.unit(100, 0, 3, 1));
        int hiddenEntry = level.unit(20, 0, 3, 2);
        int hidden = level.tile(-1, 1, 0, 8, 47, hiddenEntry);
        level.tile(3, 1, 2, 5, 14, level.entry(5, 0, hidden, 0));
        // A rat whose entry is in state 1 waits with action -1.
        int sleeper = level.entry(8, 1, 20, 20, 2, 5, 10, 3, 15, 0, 0, 0, 0, 3, 3, 0, 0, 0, 0);
        level.tile(1, 1, 2, 8, 47, sleeper);
        level.tile(2, 1, 3, 3, 41, level.entry(3, 0, 0, 0), sleeper);
        int covered = level.entry(8, 1, 20, 20, 2, 5, 10, 3, 15, 0, 0, 0, 0, 3, 3, 0, 0, 0, 0);
        level.tile(2, 1, 1, 8, 47, covered);
        level.tile(3, 1, 1, 3, 41, level.entry(3, 0, 0, 0), covered);
        DungeonLevel dungeon = level.load(5, 2, 5);
        UnitGroup rats = dungeon.actors[1];
        assertArrayEquals(new byte[] {-2, -1}, new byte[] {rats.action[0], rats.action[1]});
        Phone.keys("5");
        assertEquals("3,1,2 facing 2, action 0", rats.posX[0] + "," + rats.posY[0] + "," + rats.posZ[0] + " facing " + rats.facing[0] + ", action " + rats.action[0]);
        assertEquals(2, state(dungeon, hiddenEntry));
        assertEquals(hidden, dungeon.occupancyGrid[3 * 2 * 5 + 1 * 5 + 2]);
        Phone.keys("65");
        assertEquals(0, rats.action[1]);
        assertEquals(0, state(dungeon, sleeper));
        // The hero stands on a sleeper while monster member 0 is awake: its switch sets the
        // entry alone.
        Phone.keys("8");
        assertEquals("2,1,1", Phone.heroCell());
        Phone.keys("45");
        assertEquals(0, state(dungeon, covered));
    }

    @Test
    public void aSpawnerCountsDownTogglesAndReloadsAndAnExperienceGateFiresOnLoad() throws Exception {
        TinyLevel level = new TinyLevel();
        level.floor(3, 1);
        level.tile(0, 1, 0, 8, 2, level.unit(100, 0, 3, 1));
        int target = level.entry(6, 1);
        int spawner = level.entry(11, 0, 2, 0, 1);
        level.tile(2, 1, 0, 11, 2, spawner, target);
        int gated = level.entry(6, 1);
        level.tile(-1, 1, 0, 12, 2, level.entry(12, 0, 1, 15, 0), gated);
        DungeonLevel dungeon = level.load(3, 2, 1);
        int countdown = dungeon.entryOffsets[spawner] + 5;
        // Counting 1, 0 toggles with mode 2; at 0 it reloads 2 without counting that turn.
        int[] counts = new int[4];
        int[] states = new int[4];
        for (int i = 0; i < 4; ++i) {
            Phone.tick(1);
            counts[i] = dungeon.entryData[countdown];
            states[i] = state(dungeon, target);
        }
        assertArrayEquals(new int[] {0, 2, 1, 0}, counts);
        assertArrayEquals(new int[] {0, 0, 0, 1}, states);
        // With a bound in byte 4 the reload is 2 + 5 % (9 - 2).
        dungeon.entryData[countdown - 1] = 9;
        Phone.tick(1);
        assertEquals(7, dungeon.entryData[countdown]);
        dungeon.setEntryState(dungeon.entryOffsets[spawner], 1);
        Phone.tick(1);
        assertEquals(7, dungeon.entryData[countdown]);
        // A negative draw still reloads within 2 to 8, and a bound equal to byte 3 reloads 2.
        dungeon.random = new Random() {
            public int nextInt() {
                return -5;
            }
        };
        dungeon.setEntryState(dungeon.entryOffsets[spawner], 0);
        dungeon.entryData[countdown] = 0;
        Phone.tick(1);
        assertEquals(6, dungeon.entryData[countdown]);
        dungeon.entryData[countdown - 1] = 2;
        dungeon.entryData[countdown] = 0;
        Phone.tick(1);
        assertEquals(2, dungeon.entryData[countdown]);
        // The gate of threshold 15 needs 300 experience.
        assertEquals(1, state(dungeon, gated));
        dungeon.experience = 299;
        dungeon.loadLevel(9);
        assertEquals(1, state(dungeon, gated));
        dungeon.experience = 300;
        dungeon.loadLevel(9);
        assertEquals(0, state(dungeon, gated));
    }

    @Test
    public void aChasingRatStrikesOnItsCooldownAndAFleeingOneRunsOff() throws Exception {
        TinyLevel level = new TinyLevel();
        level.floor(6, 1);
        level.tile(0, 1, 0, 8, 2, level.unit(100, 0, 3, 1));
        level.tile(3, 1, 0, 8, 47, level.unit(20, 3, 0, 3));
        DungeonLevel dungeon = level.load(6, 2, 1);
        UnitGroup rat = dungeon.actors[1];
        int health = dungeon.heroEntry + 4;
        int ticks = 0;
        while (dungeon.entryData[health] == 100 && ticks < 20) {
            Phone.tick(1);
            ++ticks;
        }
        assertEquals("1,1,0", rat.posX[0] + "," + rat.posY[0] + "," + rat.posZ[0]);
        assertEquals(99, dungeon.entryData[health]);
        Phone.tick(2);
        assertEquals(99, dungeon.entryData[health]);
        Phone.tick(1);
        assertEquals(98, dungeon.entryData[health]);
        // Kind 1 moves away from the hero along the longer axis.
        rat.kind[0] = 1;
        Phone.tick(5);
        assertEquals("2,1,0", rat.posX[0] + "," + rat.posY[0] + "," + rat.posZ[0]);
    }

    @Test
    public void wanderersPatrollersAndWallFollowersTurnAsTheirKindsSay() throws Exception {
        TinyLevel level = new TinyLevel();
        level.floor(5, 4);
        // The hero stands a floor higher, out of every unit's sight.
        level.tile(0, 2, 3, 8, 2, level.unit(100, 0, 3, 1));
        int[] kinds = {5, 6, 7};
        for (int i = 0; i < 3; ++i) {
            level.tile(4, 1, i, 8, 47, level.unit(20, 0, kinds[i], 1));
        }
        DungeonLevel dungeon = level.load(5, 3, 4);
        UnitGroup units = dungeon.actors[1];
        // Blocked ahead, kind 5 turns to facing + 3 and kind 6 to facing + 1 on the fourth turn;
        // kind 7 turns twice, to face back, by the sixth.
        Phone.tick(4);
        assertArrayEquals(new byte[] {0, 2, 0}, units.facing);
        Phone.tick(2);
        assertArrayEquals(new byte[] {0, 2, 3}, units.facing);
        // Kind 4 draws facing 2 from the draw 5, and keeps its facing where that way is shut.
        units.kind[0] = units.kind[1] = units.kind[2] = 4;
        units.setFacing(1, 0);
        units.setFacing(1, 2);
        Phone.tick(1);
        assertArrayEquals(new byte[] {1, 2, 2}, units.facing);
        assertEquals(7, units.action[2]);
        // Kind 8 turns toward its facing + 3 side where that is open, kind 9 toward facing + 1.
        level = new TinyLevel();
        level.floor(5, 3);
        level.tile(0, 2, 0, 8, 2, level.unit(100, 0, 3, 1));
        level.tile(1, 1, 1, 8, 47, level.unit(20, 0, 8, 1));
        level.tile(3, 1, 1, 8, 47, level.unit(20, 0, 9, 1));
        units = level.load(5, 3, 3).actors[1];
        Phone.tick(1);
        assertArrayEquals(new byte[] {0, 2}, new byte[] {units.facing[0], units.facing[1]});
    }

    @Test
    public void shortOrMalformedRecordsChangeNothingAndAnEmptySlotHoldsNoSave() {
        DungeonLevel dungeon = Phone.newGame("Ann", "Bo", "");
        IsoRPG game = Phone.game;
        game.profile[1] = "CODE";
        // A name of 9 bytes in a record that holds 1.
        game.writeRecord(new byte[] {0, 9, 'B'}, 1);
        assertFalse(dungeon.loadProfile(1));
        assertArrayEquals(new String[] {"Ann", "CODE"}, new String[] {game.profile[0], game.profile[1]});
        dungeon.experience = 42;
        game.writeRecord(new byte[] {1, 0, 0}, 2);
        assertFalse(dungeon.loadGame(2));
        assertEquals(42, dungeon.experience);
        assertEquals("0,1,0", Phone.heroCell());
        assertFalse(dungeon.hasSavedSlot(7));
    }
}
