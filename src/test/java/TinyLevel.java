import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * Builds a small level for one test: its entries in place of the map's, and its tile records
 * written as level 9 where loadLevel reads levels. Entry 0 is the plain entry of tiles without
 * their own, and the first type 8 tile holds the hero.
 */
public class TinyLevel {
    ByteArrayOutputStream entries = new ByteArrayOutputStream();
    ByteArrayOutputStream tiles = new ByteArrayOutputStream();
    short[] offsets = new short[40];
    int entryCount;
    int tileCount;

    TinyLevel() {
        this.entry(0, 1);
    }

    /**
     * Adds an entry: its type, state byte and the bytes from byte 3 on. Returns its index.
     */
    int entry(int type, int state, int... bytes) {
        this.offsets[this.entryCount] = (short)this.entries.size();
        this.entries.write(2 + bytes.length);
        this.entries.write(type);
        this.entries.write(state);
        for (int b : bytes) {
            this.entries.write(b);
        }
        return this.entryCount++;
    }

    /**
     * A unit's entry: health, damage 2 to 5, chances, cooldown reload, its kind and facing.
     */
    int unit(int health, int cooldown, int kind, int facing) {
        return this.entry(8, 0, health, health, 2, 5, 10, 3, 15, 0, cooldown, 0, 0, kind, kind, 0, facing, 0, 0);
    }

    /**
     * Adds a tile with its entry (-1 for none) and the entries it links to. Returns its index.
     */
    int tile(int x, int y, int z, int type, int sprite, int entry, int... links) {
        this.tiles.write(new byte[] {(byte)x, (byte)y, (byte)z, (byte)(type | (entry < 0 ? 0 : 0x80)), (byte)sprite, 0, 0, 0}, 0, 8);
        if (entry >= 0) {
            this.tiles.write(entry);
            this.tiles.write(entry >> 8);
        }
        this.tiles.write(2 * links.length);
        for (int link : links) {
            this.tiles.write(link);
            this.tiles.write(link >> 8);
        }
        return this.tileCount++;
    }

    /**
     * Ground at y 0 on every cell of width x depth.
     */
    void floor(int width, int depth) {
        for (int x = 0; x < width; ++x) {
            for (int z = 0; z < depth; ++z) {
                this.tile(x, 0, z, 0, 2, -1);
            }
        }
    }

    /**
     * Starts a new game, then loads this level in its place, in play, with a random source whose
     * every draw is 5.
     */
    DungeonLevel load(int width, int height, int depth) throws Exception {
        DungeonLevel dungeon = Phone.newGame("Ann", "Bo", "");
        FileOutputStream file = new FileOutputStream(new File(new File(TinyLevel.class.getResource("/").toURI()), "l9"));
        this.tiles.writeTo(file);
        file.close();
        dungeon.levelTable = new byte[50];
        byte[] row = {(byte)this.tileCount, (byte)(this.tileCount >> 8), (byte)width, (byte)height, (byte)depth};
        System.arraycopy(row, 0, dungeon.levelTable, 45, 5);
        dungeon.entryData = this.entries.toByteArray();
        dungeon.entryOffsets = Arrays.copyOf(this.offsets, this.entryCount);
        dungeon.random = new Random() {
            public int nextInt() {
                return 5;
            }
        };
        dungeon.placingHero = true;
        dungeon.loadLevel(9);
        Phone.game.changeState(3);
        return dungeon;
    }
}
