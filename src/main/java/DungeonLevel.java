/*
 * Runs one level of an isometric dungeon game: loading, turn input, switching tile states,
 * movement checks, drawing and saving. loadMap reads the shared entry table from "/map" and builds
 * the hero group, and it must run before loadLevel, which needs levelTable, entryOffsets and
 * actors[0]. loadLevel then reads one level's 10-byte tile records, fills the occupancy grid and
 * places the hero and monsters. Bytes 8..9 of a tile record point into the entry table, and an
 * entry's 7-bit state is what doors, floors, spawners and monsters read; triggerTile follows a
 * tile's links to change those states, and applyEntry handles entries flagged 0x80. updateTurn
 * maps key codes to hero actions and ticks spawners, moveActor, isWalkable and findActorAt check
 * steps against the grid, and render draws cells in back-to-front diagonals with actors between
 * them.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one loaded level: the tile records, the shared entry table with each tile's switchable
 * state, a 3D occupancy grid of tile indices, and the hero (actors[0]) and monster (actors[1])
 * groups. Grid cells are addressed as x * mapHeight * mapDepth + y * mapDepth + z. On an 8 x 4 x 8
 * map, cell (2, 1, 3) is 2*32 + 1*8 + 3 = 75.
 */
public class DungeonLevel {
    /**
     * Owner of the canvas, key code, screen number, game state and profile strings that this class
     * reads and writes directly.
     */
    IsoRPG game;
    /**
     * Current camera offset, added to every projected screen position; snapCamera overwrites it
     * from the target values on each render.
     */
    int cameraX = 0;
    int cameraY = 0;
    int targetCameraX = 0;
    int targetCameraY = 0;
    /**
     * Frame of hudSheet that drawTopBar repeats; useExit advances it modulo 3 on each change of
     * level, so it cycles 0, 1, 2.
     */
    int frame = 0;
    /**
     * Character level from 0 to 5. Reaching the next level needs 100 + 100 * level^3 experience:
     * 100 at level 0, 200 at level 1, 900 at level 2.
     */
    public int level;
    public long experience;
    public boolean heroMode;
    /**
     * Counts down once per render after a level-up sets it to 20. Sprite 38 is drawn while
     * (flashTimer / 3) is odd, which is at 17..15, 11..9 and 5..3, so it blinks three times for
     * three frames each.
     */
    public int flashTimer;
    /**
     * Advanced once per updateTurn; drawCell uses its parity to alternate the two frames of type
     * 10 effect tiles.
     */
    long animTick = 0;
    /**
     * Tile indices of type 11 spawner tiles found by loadLevel, at most 10; spawners beyond the
     * tenth are not ticked.
     */
    short spawnIndices[] = new short[10];
    byte spawnCount;
    public boolean statsOpen;
    /**
     * While non-null, updateTurn ignores hero keys in game state 3; useExit fills it with a text
     * before a level change.
     */
    public String message;
    SpriteSheet tileSheet;
    SpriteSheet effectSheet;
    SpriteSheet hudSheet;
    SpriteSheet doorSheet;
    Image hudTopImage;
    Image hudBottomImage;
    public Random random;
    /**
     * Group 0 is the hero with one member; group 1 is the monster group, or null when the level
     * has no monster start tiles.
     */
    UnitGroup actors[];
    public int levelIndex;
    /**
     * Five bytes per level: tile count low and high byte, then map width, height and depth.
     */
    byte levelTable[];
    int levelCount;
    /**
     * Ten bytes per tile: x, y, z, type byte (low 7 bits type, 0x80 set when bytes 8..9 carry an
     * entry index, low byte first), sprite number plus 2 in byte 4. It has one record more than
     * tileCount, used as the hero marker.
     */
    byte tileData[];
    int tileCount;
    /**
     * Per tile, the slot in linkStarts of its link list, or -1 for a tile without links.
     */
    short tileLinkSlot[];
    /**
     * Entry records: byte 0 counts the bytes that follow, byte 1 holds the type in its low 7 bits,
     * byte 2 holds the state in its low 7 bits plus the 0x80 flag that routes the entry to
     * applyEntry.
     */
    byte entryData[];
    /**
     * Byte offset of each entry in entryData, indexed by entry index; most methods here take
     * offsets, while triggerTile, switchMonster and applyEntry take indices.
     */
    short entryOffsets[];
    int entryDataLength;
    /**
     * Offset of the entry of the hero's start tile. Its bytes hold the hero stats: +3 maximum
     * health, +4 health, +6 to +9 the values render and applyEntry change, +17 the starting
     * facing.
     */
    int heroEntry;
    /**
     * For each tile with links, linkBuffer holds a count byte followed by that many 2-byte entry
     * indices, and linkStarts points at each count byte. All linked tiles of one level share
     * these 200 bytes.
     */
    byte linkBuffer[] = new byte[200];
    int linkBufferPos;
    byte linkStarts[] = new byte[200];
    int linkedTileCount;
    /**
     * One byte per map cell holding a tile index, or -1 when empty. A cell keeps only one index,
     * so actors save the value they cover in their underlay array.
     */
    byte occupancyGrid[];
    /**
     * Bit 0x10000 marks a pending effect set by type 2 entries, with the entry's 16-bit value in
     * the low bits; updateTurn clears that bit once game.effectPending is false, and useExit
     * stores 3 when the game ends.
     */
    public int effectFlags;
    /**
     * Isometric steps in pixels, derived in loadMap from the tile sheet frame size.
     */
    byte isoStepY;
    byte isoStepX;
    byte tileHeight;
    /**
     * Screen position of cell (0, 0, 0) before the camera offset is added.
     */
    byte originX;
    byte originY;
    public byte mapWidth;
    public byte mapHeight;
    public byte mapDepth;
    /**
     * True while loadLevel is to put the hero on the first type 8 start tile; after that tile,
     * later start tiles are read as monsters.
     */
    boolean placingHero;
    /**
     * updateTurn does nothing while this is 0. loadMap sets it to 1, and updateTurn sets it to 0
     * when any group has not finished acting.
     */
    public int ready;
    SpriteSheet playerSheet;
    SpriteSheet ratSheet;
    SpriteSheet knightSheet;
    
    /**
     * Loads the three actor sheets once per instance. An IOException is swallowed, leaving any
     * sheet not yet created null.
     */
    public DungeonLevel(IsoRPG game) {
        this.random = new Random();
        this.game = game;
        this.level = 0;
        this.experience = 0L;
        try {
            this.playerSheet = new SpriteSheet(Image.createImage("/images/p"), 12, 1);
            this.ratSheet = new SpriteSheet(Image.createImage("/images/rat"), 12, 3);
            this.knightSheet = new SpriteSheet(Image.createImage("/images/knight"), 12, 3);
        }
        catch (IOException ex) {}
    }
    
    /**
     * Reads the 7-bit state of the entry starting at offset, so the 0x80 applyEntry flag never
     * appears in the result.
     */
    public byte getEntryState(final int offset) {
        return (byte)(this.entryData[offset + 2] & 0x7F);
    }
    
    /**
     * Keeps the 0x80 flag and ORs value into the low bits, so value must lie in 0..127; the old
     * low bits are replaced by this combination.
     */
    public void setEntryState(final int offset, final int value) {
        this.entryData[offset + 2] = (byte)((this.entryData[offset + 2] & 0x80) | value);
    }
    
    /**
     * The type is the low 7 bits of byte 1 of the entry at offset.
     */
    public byte getEntryType(final int offset) {
        return (byte)(this.entryData[offset + 1] & 0x7F);
    }
    
    /**
     * Raises at most one level per call and none past 5. With level 1 and 250 experience the
     * threshold is 200, so level becomes 2 and the screen flashes; the next threshold is 900.
     */
    public void checkLevelUp() {
        if (this.experience >= 100 + 100 * this.level * this.level * this.level && this.level < 5) {
            ++this.level;
            this.flashTimer = 20;
        }
    }
    
    /**
     * Fills the hero's stat bytes in the entry at heroEntry. Flag 130 is the value spawnMonsters
     * gives the rat sheet; that hero starts with 50 of 50 health and 0 at byte 8, instead of 100,
     * 100 and 50.
     */
    public void initHeroStats() {
        if (this.actors[0].flags == 130) {
            this.entryData[this.heroEntry + 3] = 50;
            this.entryData[this.heroEntry + 4] = 50;
            this.entryData[this.heroEntry + 8] = 0;
        }
        else {
            this.entryData[this.heroEntry + 3] = 100;
            this.entryData[this.heroEntry + 4] = 100;
            this.entryData[this.heroEntry + 8] = 50;
        }
        // These four stats are the same for every hero kind; only maximum health, health and byte
        // 8 differ.
        this.entryData[this.heroEntry + 5] = 1;
        this.entryData[this.heroEntry + 6] = 2;
        this.entryData[this.heroEntry + 7] = 15;
        this.entryData[this.heroEntry + 9] = 15;
    }
    
    /**
     * Handles one tick of input and world updates. keyCode 65535 means no key; keyBusy is true
     * while a key is processed, and every exit path resets keyCode to 65535 and keyBusy to false
     * so the next press is read fresh.
     */
    public void updateTurn() {
        // Nothing runs until ready is 1, which stops new input while actors are still acting.
        if (this.ready == 0) {
            return;
        }
        if (this.game.canvas == null || !this.game.canvas.active) {
            return;
        }
        final int keyPressed = this.game.keyCode;
        this.game.keyBusy = true;
        if (keyPressed != 65535) {
            // Only screen 13 takes keys here; on other screens the key is dropped at the end of
            // the method.
            switch (this.game.screen) {
                case 13: {
                    // Key code -12 leaves the level view for screen 14 with pendingAction 1 in any
                    // game state, stopping the canvas before any other key handling.
                    if (keyPressed == -12) {
                        this.game.pendingAction = 1;
                        this.game.canvas.active = false;
                        this.game.showScreen(14);
                        this.game.keyCode = 65535;
                        this.game.keyBusy = false;
                        return;
                    }
                    switch (this.game.gameState) {
                        case 0:
                        case 1: {
                            // A key pending skip is swallowed once, so the key that opened this
                            // state does not also advance it.
                            if (this.game.skipNextKey) {
                                this.game.skipNextKey = false;
                                this.game.keyCode = 65535;
                                this.game.keyBusy = false;
                                return;
                            }
                            switch (keyPressed) {
                                // Codes -59 to -62 are ignored in states 0 and 1; any other key
                                // first closes the stats view, and only a later key moves on to
                                // state 2.
                                case -62:
                                case -61:
                                case -60:
                                case -59: {
                                    break;
                                }
                                default: {
                                    if (this.statsOpen) {
                                        this.statsOpen = false;
                                        break;
                                    }
                                    // Without a pending effect the 0x10000 bit is cleared, keeping
                                    // only the low 16 bits of effectFlags.
                                    if (!this.game.effectPending) {
                                        this.effectFlags &= 0xFFFF;
                                    }
                                    // While an effect from a type 2 entry is pending, keys are
                                    // ignored for the first 40 ticks of the state.
                                    if ((this.effectFlags & 0x10000) != 0 && this.game.stateTicks < 40) {
                                        break;
                                    }
                                    this.game.changeState(2);
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            // Key '0' skips the stats-closing step so that its case below can toggle
                            // the view. Any other key only closes the stats view.
                            switch (keyPressed) {
                                case Canvas.KEY_NUM0: {
                                    break;
                                }
                                default: {
                                    if (this.statsOpen) {
                                        this.game.keyCode = 65535;
                                        this.game.keyBusy = false;
                                        this.statsOpen = false;
                                        return;
                                    }
                                    break;
                                }
                            }
                            // An open message blocks every hero action, including the stats
                            // toggle, until something clears it.
                            if (this.message != null) {
                                this.game.keyCode = 65535;
                                this.game.keyBusy = false;
                                return;
                            }
                            // Turning (9 and 10, on '6' and '4') is allowed whenever the hero is
                            // idle, while steps must first pass canStandAt.
                            switch (keyPressed) {
                                case -62:
                                case Canvas.KEY_NUM6: {
                                    if (this.actors[0].getAction(0) == 0) {
                                        this.actors[0].turn(9, 0);
                                        break;
                                    }
                                    break;
                                }
                                case -61:
                                case Canvas.KEY_NUM4: {
                                    if (this.actors[0].getAction(0) == 0) {
                                        this.actors[0].turn(10, 0);
                                        break;
                                    }
                                    break;
                                }
                                // Codes -60 and '8' step with direction 8, forward step -1 in
                                // moveActor; -59 and '2' use direction 7, forward step +1.
                                case -60:
                                case Canvas.KEY_NUM8: {
                                    if (this.actors[0].getAction(0) == 0 && this.canStandAt(0, 8, 0)) {
                                        this.actors[0].setAction(8, 0);
                                        break;
                                    }
                                    break;
                                }
                                case -59:
                                case Canvas.KEY_NUM2: {
                                    if (this.actors[0].getAction(0) == 0 && this.canStandAt(0, 7, 0)) {
                                        this.actors[0].setAction(7, 0);
                                        break;
                                    }
                                    break;
                                }
                                // Codes -26, -1 and '5' start action 1 whenever the hero is idle,
                                // with no walkability check.
                                case -26:
                                case -1:
                                case Canvas.KEY_NUM5: {
                                    if (this.actors[0].getAction(0) == 0) {
                                        this.actors[0].setAction(1, 0);
                                        break;
                                    }
                                    break;
                                }
                                case Canvas.KEY_NUM0: {
                                    this.statsOpen = !this.statsOpen;
                                    break;
                                }
                                // Keys '9' and '7' step sideways with directions 9 and 10, unlike
                                // '6' and '4', which only turn.
                                case Canvas.KEY_NUM9: {
                                    if (this.actors[0].getAction(0) == 0 && this.canStandAt(0, 9, 0)) {
                                        this.actors[0].setAction(9, 0);
                                        break;
                                    }
                                    break;
                                }
                                case Canvas.KEY_NUM7: {
                                    if (this.actors[0].getAction(0) == 0 && this.canStandAt(0, 10, 0)) {
                                        this.actors[0].setAction(10, 0);
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // World updates pause while the stats view is open and in game states 0, 1 and 2.
        if (!this.statsOpen) {
            switch (this.game.gameState) {
                case 0:
                case 1:
                case 2: {
                    break;
                }
                default: {
                    // If any group still has unfinished actions, ready drops to 0 and later calls
                    // return at once until ready is set to 1 again.
                    for (int i = 0; i < this.actors.length; ++i) {
                        if (this.actors[i] != null && !this.actors[i].allActed()) {
                            this.ready = 0;
                            this.game.keyBusy = false;
                        }
                    }
                    // Each spawner's entry holds a minimum delay in byte 3, a maximum in byte 4
                    // and a countdown in byte 5. An entry in state 1 is paused and keeps its
                    // countdown.
                    for (int i = 0; i < this.spawnCount; ++i) {
                        final int entryIndex = (this.tileData[10 * this.spawnIndices[i] + 9] & 0xFF) << 8 | (this.tileData[10 * this.spawnIndices[i] + 8] & 0xFF);
                        final short entryOffset = this.entryOffsets[entryIndex];
                        if (this.getEntryState(entryOffset) != 1) {
                            // A zero countdown is reloaded before being checked. With minimum 3
                            // and maximum 7 it becomes 3 plus a random value 0..3, so 3 to 6
                            // ticks; with maximum 0 or equal to the minimum, it is the minimum.
                            if (this.entryData[entryOffset + 5] == 0) {
                                if (this.entryData[entryOffset + 4] == 0 || this.entryData[entryOffset + 4] == this.entryData[entryOffset + 3]) {
                                    this.entryData[entryOffset + 5] = this.entryData[entryOffset + 3];
                                }
                                else {
                                    // reset the spawn countdown
                                    this.entryData[entryOffset + 5] = (byte)(this.entryData[entryOffset + 3] + (this.random.nextInt() & 0x7FFFFFFF) % (this.entryData[entryOffset + 4] - this.entryData[entryOffset + 3]));
                                }
                            }
                            else {
                                --this.entryData[entryOffset + 5];
                            }
                            // At zero the spawner toggles every entry it links to in mode 2. A
                            // spawner whose minimum is 0 therefore fires on every tick.
                            if (this.entryData[entryOffset + 5] == 0) {
                                this.triggerTile(this.spawnIndices[i], 2);
                            }
                        }
                    }
                    break;
                }
            }
        }
        // Reset at the end so one press causes one action.
        this.game.keyCode = 65535;
        this.game.keyBusy = false;
        ++this.animTick;
    }
    
    /**
     * Replaces actors[1] with a new monster group. Index 0 picks the rat sheet with flag 130;
     * anything else picks the knight sheet with flag 1. Only members 0 and 1 get kind 4, action -2
     * and facing 1 here.
     */
    public void spawnMonsters(final int index) throws IOException {
        SpriteSheet sheet;
        int flags = 0;
        switch (index) {
            case 0: {
                sheet = this.ratSheet;
                flags = 130;
                break;
            }
            default: {
                sheet = this.knightSheet;
                flags = 1;
                break;
            }
        }
        (this.actors[1] = new UnitGroup(this, 1, 3, flags)).setRenderer(sheet);
        for (int i = 0; i < 2; ++i) {
            this.actors[1].kind[i] = 4;
            this.actors[1].action[i] = -2;
            this.actors[1].setFacing(1, i);
        }
    }
    
    /**
     * Reads "/map": one byte with the level count, five bytes per level, a 2-byte little-endian
     * length, then the entry table. Any exception is swallowed, and ready and flashTimer are set
     * either way.
     */
    public void loadMap(final boolean placeHero) {
        try {
            final InputStream input = this.getClass().getResourceAsStream("/map");
            final byte[] header = new byte[1];
            input.read(header, 0, 1);
            this.levelCount = header[0];
            input.read(this.levelTable = new byte[5 * this.levelCount]);
            final byte[] buffer = new byte[2];
            input.read(buffer, 0, 2);
            this.entryDataLength = ((buffer[1] & 0xFF) << 8 | (buffer[0] & 0xFF));
            input.read(this.entryData = new byte[this.entryDataLength], 0, this.entryDataLength);
            input.close();
            // Both groups are rebuilt on each call, so the previous hero and monster groups are
            // dropped.
            this.actors = new UnitGroup[2];
            // Sheets and HUD images are created only when still null, so later calls reuse them.
            if (this.tileSheet == null) {
                this.tileSheet = new SpriteSheet(Image.createImage("/images/c"), 42, 1);
            }
            if (this.doorSheet == null) {
                this.doorSheet = new SpriteSheet(Image.createImage("/images/d"), 4, 1);
            }
            if (this.effectSheet == null) {
                this.effectSheet = new SpriteSheet(Image.createImage("/images/s"), 5, 1);
            }
            if (this.hudSheet == null) {
                this.hudSheet = new SpriteSheet(Image.createImage("/images/b"), 3, 1);
            }
            if (this.hudTopImage == null) {
                this.hudTopImage = Image.createImage("/images/l");
            }
            if (this.hudBottomImage == null) {
                this.hudBottomImage = Image.createImage("/images/h");
            }
            // The iso steps come from the tile frame size. With 24 x 24 frames, isoStepX is 24,
            // isoStepY 12 and tileHeight 24, so originX is 66 - 12 = 54 and originY is 88 - 12 =
            // 76. 66 and 88 are half of the 132 x 176 area that render clears.
            this.isoStepY = (byte)(this.tileSheet.getFrameHeight() / 2);
            this.isoStepX = (byte)this.tileSheet.getFrameWidth();
            this.tileHeight = (byte)this.tileSheet.getFrameHeight();
            this.originX = (byte)(66 - this.tileHeight / 2);
            this.originY = (byte)(88 - this.isoStepX / 2);
            this.heroMode = false;
            int heroFlags = 0;
            SpriteSheet heroSheet = this.playerSheet;
            // When profile field 2 (ignoring case) and field 3 match these values, the hero uses a
            // monster sheet with the flag spawnMonsters would give it. heroMode then makes
            // placement call initHeroStats.
            if (this.game.profile[2].toLowerCase().compareTo("hgrat") == 0 && this.game.profile[3].compareTo("74") == 0) {
                heroSheet = this.ratSheet;
                heroFlags = 130;
                this.heroMode = true;
            }
            else if (this.game.profile[2].toLowerCase().compareTo("hgknight") == 0 && this.game.profile[3].compareTo("74") == 0) {
                heroSheet = this.knightSheet;
                heroFlags = 1;
                this.heroMode = true;
            }
            (this.actors[0] = new UnitGroup(this, 1, 1, heroFlags)).setRenderer(heroSheet);
            this.actors[0].setFacing(1, 0);
            this.statsOpen = false;
            // each entry starts with its own length byte
            int pos = 0;
            int i = 0;
            // First pass counts entries by hopping over length bytes, second pass records where
            // each starts. Length bytes 2 then 3 give offsets 0 and 3. A negative length byte
            // would make pos go back, so each length must be 0..127.
            while (pos < this.entryDataLength) {
                pos += this.entryData[pos] + 1;
                ++i;
            }
            this.entryOffsets = new short[i];
            pos = 0;
            i = 0;
            this.spawnCount = 0;
            while (pos < this.entryDataLength) {
                this.entryOffsets[i] = (short)pos;
                pos += this.entryData[pos] + 1;
                ++i;
            }
            // With placeHero, level 0 is loaded and the hero goes to its first start tile; without
            // it, the caller loads a level or state later.
            if (placeHero) {
                this.placingHero = true;
                this.loadLevel(0);
            }
            else {
                this.placingHero = false;
            }
        }
        catch (Exception ex) {}
        this.ready = 1;
        this.flashTimer = 0;
    }
    
    /**
     * Loads the tile records from "/l" + index, rebuilds the occupancy grid, places the hero and
     * monsters, and fires type 12 entries whose experience threshold is met.
     */
    public void loadLevel(final int index) throws IOException {
        // Unlike checkLevelUp, this loop can raise several levels at once.
        while (this.experience >= 100 + 100 * this.level * this.level * this.level && this.level < 5) {
            ++this.level;
        }
        // Each level is its own resource, "/l" followed by the decimal index, for example "/l3".
        final InputStream input = this.getClass().getResourceAsStream("/l" + index);
        this.tileCount = ((this.levelTable[5 * index + 1] & 0xFF) << 8 | (this.levelTable[5 * index] & 0xFF));
        int linkLength = 0;
        // The extra record after the last real tile becomes the hero marker written into the grid
        // by useExit.
        this.tileData = new byte[10 * (this.tileCount + 1)];
        this.tileLinkSlot = new short[this.tileCount + 1];
        final byte[] record = new byte[8];
        final byte[] extra = new byte[2];
        this.linkBufferPos = 0;
        this.linkedTileCount = 0;
        for (int i = 0; i < this.tileCount; ++i) {
            // A short read of a record throws IOException out of this method; loadMap catches it
            // and swallows it.
            if (input.read(record) != 8) {
                throw new IOException();
            }
            System.arraycopy(record, 0, this.tileData, i * 10, 8);
            // Only tiles whose type byte has 0x80 carry two more bytes with their entry index.
            // Other tiles keep bytes 8..9 at zero and so read entry index 0.
            if ((record[3] & 0x80) != 0 && input.read(extra) == 2) {
                System.arraycopy(extra, 0, this.tileData, i * 10 + 8, 2);
            }
            // A length byte of 4 stores count 2 in linkBuffer, then the four raw bytes holding two
            // 2-byte entry indices. linkStarts keeps the count byte's position as a byte, which
            // triggerTile reads back with & 0xFF, so positions up to 255 work.
            if ((linkLength = input.read()) != 0) {
                final byte[] links = new byte[linkLength];
                if (input.read(links) != linkLength) {
                    throw new IOException();
                }
                this.linkBuffer[this.linkBufferPos++] = (byte)(linkLength >> 1);
                System.arraycopy(links, 0, this.linkBuffer, this.linkBufferPos, linkLength);
                this.linkStarts[this.linkedTileCount] = (byte)(this.linkBufferPos - 1);
                this.tileLinkSlot[i] = (short)this.linkedTileCount;
                this.linkBufferPos += linkLength;
                ++this.linkedTileCount;
            }
            else {
                this.tileLinkSlot[i] = -1;
            }
        }
        input.close();
        this.mapWidth = this.levelTable[5 * index + 2];
        this.mapHeight = this.levelTable[5 * index + 3];
        this.mapDepth = this.levelTable[5 * index + 4];
        // Called once the new dimensions are set, before the grid is rebuilt.
        this.actors[0].loadDimensions();
        final int cellCount = this.mapWidth * this.mapHeight * this.mapDepth;
        this.occupancyGrid = new byte[cellCount];
        // Every cell starts empty so that cells with no tile read as -1.
        for (int i = 0; i < cellCount; ++i) {
            this.occupancyGrid[i] = -1;
        }
        // lastTile equals tileCount, so the loop covers only the real records and leaves the
        // marker record alone.
        final int lastTile = this.tileData.length / 10 - 1;
        int monsterSlot = -1;
        this.actors[1] = null;
        this.spawnCount = 0;
        for (int tile = 0; tile < lastTile; ++tile) {
            // Spawners never enter the grid; updateTurn reaches them through spawnIndices.
            if ((this.tileData[10 * tile + 3] & 0x7F) == 11) {
                if (this.spawnCount < 10) {
                    this.spawnIndices[this.spawnCount++] = (short)tile;
                }
            }
            else {
                // A type 5 tile's entry names a target tile in bytes 3..4, low byte first. If the
                // target's sprite byte is 47 or 48 (45 or 46 after subtracting 2), it is a rat or
                // knight monster. The first such target creates actors[1].
                if ((this.tileData[10 * tile + 3] & 0x7F) == 5) {
                    final int entryIdx = (this.tileData[10 * tile + 9] & 0xFF) << 8 | (this.tileData[10 * tile + 8] & 0xFF);
                    final short entryOff = this.entryOffsets[entryIdx];
                    final int targetIdx = (this.entryData[entryOff + 3] & 0xFF) + 256 * (this.entryData[entryOff + 4] & 0xFF);
                    if (targetIdx != 0) {
                        final int targetEntryIdx = (this.tileData[targetIdx * 10 + 9] & 0xFF) << 8 | (this.tileData[targetIdx * 10 + 8] & 0xFF);
                        final short targetEntryOff = this.entryOffsets[targetEntryIdx];
                        int monsterKind = -1;
                        switch (this.tileData[10 * targetIdx + 4] - 2) {
                            case 45: {
                                monsterKind = 0;
                                break;
                            }
                            case 46: {
                                monsterKind = 1;
                                break;
                            }
                        }
                        // The first monster target creates the monster group; after that each
                        // target takes the next member slot, so slot - 1 is its member. The first
                        // target makes slot 1 and uses member 0.
                        if (monsterSlot == -1 && monsterKind != -1) {
                            this.spawnMonsters(monsterKind);
                            monsterSlot = 0;
                        }
                        if (monsterSlot != -1 && monsterKind != -1) {
                            ++monsterSlot;
                        }
                        // If the target is in state 1, this type 5 tile is left out of the grid.
                        // If it is in state 2, the cell gets the target's index instead of this
                        // tile's, and any monster there is placed ready to act.
                        if (this.getEntryState(targetEntryOff) == 1) {
                            continue;
                        }
                        if (this.getEntryState(targetEntryOff) == 2) {
                            // The cell holds the target record so that drawCell and isWalkable see
                            // its type and entry, not this tile's.
                            this.occupancyGrid[this.tileData[10 * tile] * this.mapHeight * this.mapDepth + this.tileData[10 * tile + 1] * this.mapDepth + this.tileData[10 * tile + 2]] = (byte)targetIdx;
                            if (monsterKind != -1) {
                                this.actors[1].place(this.tileData[10 * tile], this.tileData[10 * tile + 1], this.tileData[10 * tile + 2], monsterSlot - 1);
                                this.actors[1].kind[monsterSlot - 1] = 4;
                                // The facing comes from byte 17 of this type 5 tile's own entry.
                                this.actors[1].setFacing(this.entryData[this.entryOffsets[(this.tileData[tile * 10 + 9] & 0xFF) << 8 | (this.tileData[tile * 10 + 8] & 0xFF)] + 17], monsterSlot - 1);
                                this.actors[1].refill(monsterSlot - 1);
                                this.actors[1].action[monsterSlot - 1] = 0;
                            }
                            continue;
                        }
                    }
                }
                // type 8 marks the start cell of the hero or a monster
                if ((this.tileData[10 * tile + 3] & 0x7F) == 8) {
                    if (this.placingHero) {
                        // An x byte of -1 marks a tile that takes no cell.
                        if (this.tileData[10 * tile] != -1) {
                            this.actors[0].kind[0] = -1;
                            this.actors[0].place(this.tileData[10 * tile], this.tileData[10 * tile + 1], this.tileData[10 * tile + 2], 0);
                            this.occupancyGrid[this.tileData[10 * tile] * this.mapHeight * this.mapDepth + this.tileData[10 * tile + 1] * this.mapDepth + this.tileData[10 * tile + 2]] = (byte)tile;
                            // Reads back the cell just written, which gives this start tile's
                            // entry offset; the hero's stats and facing live in that entry.
                            this.heroEntry = this.entryOffsets[(this.tileData[this.occupancyGrid[this.actors[0].posX[0] * this.mapHeight * this.mapDepth + this.actors[0].posY[0] * this.mapDepth + this.actors[0].posZ[0]] * 10 + 9] & 0xFF) << 8 | (this.tileData[this.occupancyGrid[this.actors[0].posX[0] * this.mapHeight * this.mapDepth + this.actors[0].posY[0] * this.mapDepth + this.actors[0].posZ[0]] * 10 + 8] & 0xFF)];
                            this.actors[0].setFacing(this.entryData[this.heroEntry + 17], 0);
                            this.actors[0].refill(0);
                            if (this.heroMode) {
                                this.initHeroStats();
                            }
                            // Cleared here, so only the first start tile places the hero.
                            this.placingHero = false;
                        }
                    }
                    else {
                        // Other start tiles are monsters; sprites other than 47 and 48 are
                        // skipped.
                        if (this.tileData[10 * tile] == -1) {
                            continue;
                        }
                        // Sprite byte 47 is a rat and 48 a knight; any other start tile is skipped
                        // without entering the grid.
                        int monsterKind = -1;
                        switch (this.tileData[10 * tile + 4] - 2) {
                            case 45: {
                                monsterKind = 0;
                                break;
                            }
                            case 46: {
                                monsterKind = 1;
                                break;
                            }
                            default: {
                                continue;
                            }
                        }
                        if (monsterSlot == -1 && monsterKind != -1) {
                            this.spawnMonsters(monsterKind);
                            monsterSlot = 0;
                        }
                        if (monsterSlot == -1) {
                            continue;
                        }
                        this.actors[1].kind[monsterSlot] = 4;
                        this.actors[1].place(this.tileData[10 * tile], this.tileData[10 * tile + 1], this.tileData[10 * tile + 2], monsterSlot);
                        this.occupancyGrid[this.tileData[10 * tile] * this.mapHeight * this.mapDepth + this.tileData[10 * tile + 1] * this.mapDepth + this.tileData[10 * tile + 2]] = (byte)tile;
                        // A monster whose entry is in state 1 starts with action -1. drawCell
                        // shows it blinking, and switchMonster can bring it back.
                        if (this.getEntryState(this.entryOffsets[(this.tileData[tile * 10 + 9] & 0xFF) << 8 | (this.tileData[tile * 10 + 8] & 0xFF)]) == 1) {
                            this.actors[1].action[monsterSlot] = -1;
                        }
                        else {
                            this.actors[1].action[monsterSlot] = 0;
                        }
                        this.actors[1].setFacing(this.entryData[this.entryOffsets[(this.tileData[tile * 10 + 9] & 0xFF) << 8 | (this.tileData[tile * 10 + 8] & 0xFF)] + 17], monsterSlot);
                        this.actors[1].updateKind(monsterSlot);
                        ++monsterSlot;
                    }
                }
                else {
                    // A tile whose x byte is -1 does not enter the grid.
                    if (this.tileData[10 * tile] == -1) {
                        continue;
                    }
                    this.occupancyGrid[this.tileData[10 * tile] * this.mapHeight * this.mapDepth + this.tileData[10 * tile + 1] * this.mapDepth + this.tileData[10 * tile + 2]] = (byte)tile;
                }
            }
        }
        this.levelIndex = index;
        // Type byte -120 is 0x88: flag 0x80 plus type 8, so a cell holding the marker is drawn as
        // an actor cell; its zero bytes 8..9 give entry 0.
        this.tileData[10 * lastTile + 3] = -120;
        // A type 12 entry with behaviour 1 fires once the experience reaches its 16-bit threshold
        // times 20; threshold 15 needs 300 experience. Entries already in state 1 are skipped.
        for (int tile = 0; tile < lastTile; ++tile) {
            if ((this.tileData[10 * tile + 3] & 0x7F) == 12) {
                final short entryOffset = this.entryOffsets[(this.tileData[tile * 10 + 9] & 0xFF) << 8 | (this.tileData[tile * 10 + 8] & 0xFF)];
                if (this.getEntryState(entryOffset) != 1 && this.entryData[entryOffset + 3] == 1) {
                    final int threshold = (this.entryData[entryOffset + 5] & 0xFF) << 8 | (this.entryData[entryOffset + 4] & 0xFF);
                    if (this.experience >= threshold * 20) {
                        this.triggerTile(tile, 0);
                    }
                }
            }
        }
    }
    
    /**
     * Pushes any monster standing on the hero's cell to the first walkable neighbour, trying -x,
     * +x, -z, +z in that order. underlay keeps the grid value the monster now covers so it can
     * be restored later. If no neighbour is walkable, the remaining members are not checked.
     */
    public void moveMonsters() {
        if (this.actors[1] == null) {
            return;
        }
        for (int i = 0; i < this.actors[1].count; ++i) {
            byte posX = this.actors[1].posX[i];
            byte posY = this.actors[1].posY[i];
            byte posZ = this.actors[1].posZ[i];
            if (posX != this.actors[0].posX[0] || posY != this.actors[0].posY[0] || posZ != this.actors[0].posZ[0]) {
                continue;
            }
            // The tile index on the shared cell moves with the monster, so the old cell keeps the
            // same value until it is overwritten.
            final byte tile = this.occupancyGrid[posX * this.mapHeight * this.mapDepth + posY * this.mapDepth + posZ];
            // Monsters whose tile entry is in state 1 stay in place.
            if (this.getEntryState(this.entryOffsets[(this.tileData[tile * 10 + 9] & 0xFF) << 8 | (this.tileData[tile * 10 + 8] & 0xFF)]) == 1) {
                continue;
            }
            if (this.isWalkable(posX - 1, posY, posZ)) {
                --posX;
            }
            else if (this.isWalkable(posX + 1, posY, posZ)) {
                ++posX;
            }
            else if (this.isWalkable(posX, posY, posZ - 1)) {
                --posZ;
            }
            else {
                if (!this.isWalkable(posX, posY, posZ + 1)) {
                    return;
                }
                ++posZ;
            }
            this.actors[1].place(posX, posY, posZ, i);
            // The value taken from the new cell is saved before the monster's tile replaces it
            // there.
            this.actors[1].underlay[i] = this.occupancyGrid[posX * this.mapHeight * this.mapDepth + posY * this.mapDepth + posZ];
            this.occupancyGrid[posX * this.mapHeight * this.mapDepth + posY * this.mapDepth + posZ] = tile;
        }
    }
    
    /**
     * Returns -1 when the step can be taken and 65535 when it is blocked. A hero step onto an exit
     * can also call useExit, even when the step itself is blocked.
     */
    public int moveActor(final int group, final int direction, final int member) {
        int x = this.actors[group].posX[member];
        byte y = this.actors[group].posY[member];
        int z = this.actors[group].posZ[member];
        int result = -1;
        int sideStep = 0;
        int forwardStep = 0;
        // Direction 7 and 8 move forward and back, 9 and 10 sideways; any other direction gives no
        // step, so the actor's own cell is checked.
        switch (direction) {
            case 7: {
                forwardStep = 1;
                break;
            }
            case 8: {
                forwardStep = -1;
                break;
            }
            case 9: {
                sideStep = 1;
                break;
            }
            case 10: {
                sideStep = -1;
                break;
            }
        }
        // Facing rotates the step. Facing 0 moves forward toward -z, 1 toward +x, 2 toward +z, 3
        // toward -x; facing 1 with direction 9 gives z + 1.
        switch (this.actors[group].getFacing(member)) {
            case 0: {
                z -= forwardStep;
                x += sideStep;
                break;
            }
            case 1: {
                z += sideStep;
                x += forwardStep;
                break;
            }
            case 2: {
                z += forwardStep;
                x -= sideStep;
                break;
            }
            case 3: {
                z -= sideStep;
                x -= forwardStep;
                break;
            }
        }
        // result is set but the method goes on, so an exit on an unwalkable cell is still handled
        // below.
        if (!this.isWalkable(x, y, z)) {
            result = 65535;
        }
        // A cell that another actor is stepping into blocks the move at once, before any exit is
        // used.
        if (this.findActorAt(x, y, z) != -1) {
            return 65535;
        }
        // Only members with kind -1, which loadLevel gives the hero, use exits. The bounds check
        // comes first because the grid is read with these coordinates.
        if (this.actors[group].kind[member] == -1 && this.inBounds(x, y, z) && this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] != -1) {
            switch (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x7F) {
                case 7: {
                    final int entryIndex = (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] & 0xFF) << 8 | (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] & 0xFF);
                    final short entryOffset = this.entryOffsets[entryIndex];
                    // Door sprites 30 and 28 in state 1 block the hero and raise event 8. Other
                    // type 7 tiles in state 1 are inactive exits and neither block nor move the
                    // hero.
                    if (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] == 30 || this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] == 28) {
                        if (this.getEntryState(entryOffset) == 1) {
                            this.game.notifyEvent(8);
                            result = 65535;
                            break;
                        }
                    }
                    else if (this.getEntryState(entryOffset) == 1) {
                        break;
                    }
                    this.useExit(entryOffset);
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Accepts 0 <= x < mapWidth, 0 <= y < mapHeight and 0 <= z < mapDepth.
     */
    public boolean inBounds(final int x, final int y, final int z) {
        if (x < 0 || x > this.mapWidth - 1 || y < 0 || y > this.mapHeight - 1 || z < 0 || z > this.mapDepth - 1) {
            return false;
        }
        return true;
    }
    
    /**
     * A cell is walkable when it is in bounds above the bottom layer, is empty or holds a flagged
     * tile whose entry is in state 1 and which is not a door sprite of type 7, is not the hero's
     * cell, and sits on solid ground.
     */
    public boolean isWalkable(final int x, final int y, final int z) {
        // y == 0 is refused because there is no cell below to stand on.
        if (!this.inBounds(x, y, z) || y == 0) {
            return false;
        }
        if (this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] != -1) {
            // Tiles without an entry are solid.
            if ((this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x80) == 0) {
                return false;
            }
            if (this.actors[0].posX[0] == x && this.actors[0].posY[0] == y && this.actors[0].posZ[0] == z) {
                return false;
            }
            final int entryIndex = (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] & 0xFF) << 8 | (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] & 0xFF);
            // Entry state 1 is what makes an occupied cell passable, so a tile in state 0 blocks.
            if (this.getEntryState(this.entryOffsets[entryIndex]) != 1) {
                return false;
            }
            if ((this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x7F) == 7 && ((this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] == 30) || this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] == 28)) {
                return false;
            }
        }
        // the cell below must hold solid ground
        if (this.occupancyGrid[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] == -1) {
            return false;
        }
        // A floor tile whose entry is in state 1 does not hold anything up, so the cell above it
        // is not walkable.
        if ((this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] * 10 + 3] & 0x80) != 0) {
            final int belowEntryIndex = (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] * 10 + 9] & 0xFF) << 8 | (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + (y - 1) * this.mapDepth + z] * 10 + 8] & 0xFF);
            if (this.getEntryState(this.entryOffsets[belowEntryIndex]) == 1) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Because this runs moveActor, a check that reaches an exit already uses it.
     */
    public boolean canStandAt(final int group, final int direction, final int member) {
        return this.moveActor(group, direction, member) == -1;
    }
    
    /**
     * Reports actors by the cell they are stepping into, not by the cell they stand on; members
     * with any action other than 7 to 10 are skipped. The result packs group and member as group
     * << 8 | member, so group 1 member 2 gives 258.
     */
    public int findActorAt(final int x, final int y, final int z) {
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null) {
                for (int j = 0; j < this.actors[i].count; ++j) {
                    int cellX = this.actors[i].posX[j];
                    byte cellY = this.actors[i].posY[j];
                    int cellZ = this.actors[i].posZ[j];
                    int sideStep = 0;
                    int forwardStep = 0;
                    switch (this.actors[i].action[j]) {
                        case 7: {
                            forwardStep = 1;
                            break;
                        }
                        case 8: {
                            forwardStep = -1;
                            break;
                        }
                        case 9: {
                            sideStep = 1;
                            break;
                        }
                        case 10: {
                            sideStep = -1;
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    switch (this.actors[i].getFacing(j)) {
                        case 0: {
                            cellZ -= forwardStep;
                            cellX += sideStep;
                            break;
                        }
                        case 1: {
                            cellZ += sideStep;
                            cellX += forwardStep;
                            break;
                        }
                        case 2: {
                            cellZ += forwardStep;
                            cellX -= sideStep;
                            break;
                        }
                        case 3: {
                            cellZ -= sideStep;
                            cellX -= forwardStep;
                            break;
                        }
                    }
                    if (x == cellX && y == cellY && z == cellZ) {
                        return i << 8 | j;
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * Turns a monster linked to entryIndex on or off. Activating clears its -1 action and sets
     * the entry to state 0; deactivating sets action -1 and state 1. Returns true when a monster
     * handled it; otherwise the entry state is set directly at the end.
     */
    public boolean switchMonster(final int entryIndex, final boolean activate) {
        boolean moved = false;
        if (this.actors[1] != null) {
            int i = 0;
            while (i < this.actors[1].count) {
                // Only monsters switched off with action -1 and placed in the grid are matched, by
                // the entry index of the tile in their cell.
                if (this.actors[1].action[i] == -1) {
                    if (this.actors[1].posX[i] != -1) {
                        byte x = this.actors[1].posX[i];
                        byte y = this.actors[1].posY[i];
                        byte z = this.actors[1].posZ[i];
                        final byte cell = this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
                        if (((this.tileData[cell * 10 + 9] & 0xFF) << 8 | (this.tileData[cell * 10 + 8] & 0xFF)) == entryIndex) {
                            if (activate) {
                                // When another actor is stepping into this cell, the monster
                                // first moves to a free neighbour, trying -x, +x, -z, +z in turn.
                                // Its underlay is swapped so the grid keeps both tiles.
                                if (this.findActorAt(x, y, z) != -1) {
                                    int dx = 0;
                                    int dz = 0;
                                    if (this.isWalkable(x - 1, y, z) && this.findActorAt(x - 1, y, z) == -1) {
                                        --dx;
                                    }
                                    else if (this.isWalkable(x + 1, y, z) && this.findActorAt(x + 1, y, z) == -1) {
                                        ++dx;
                                    }
                                    else if (this.isWalkable(x, y, z - 1) && this.findActorAt(x, y, z - 1) == -1) {
                                        --dz;
                                    }
                                    else {
                                        if (!this.isWalkable(x, y, z + 1) || this.findActorAt(x, y, z + 1) != -1) {
                                            // With no free neighbour this break leaves the member
                                            // loop before the entry state is set, so moved stays
                                            // false and the later passes decide.
                                            break;
                                        }
                                        ++dz;
                                    }
                                    final byte occupant = this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
                                    this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] = this.actors[1].underlay[i];
                                    this.actors[1].underlay[i] = this.occupancyGrid[(x + dx) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + dz)];
                                    this.actors[1].place(x + dx, y, z + dz, i);
                                    this.occupancyGrid[(x + dx) * this.mapHeight * this.mapDepth + y * this.mapDepth + (z + dz)] = occupant;
                                }
                                this.actors[1].action[i] = 0;
                                this.setEntryState(this.entryOffsets[entryIndex], 0);
                            }
                            else {
                                this.actors[1].action[i] = -1;
                                this.setEntryState(this.entryOffsets[entryIndex], 1);
                            }
                            moved = true;
                            break;
                        }
                    }
                }
                ++i;
            }
        }
        // Second pass: an actor whose underlay tile carries the entry is covering it. Monster
        // member 0 is moved off that cell, and the covered tile is written back into the grid.
        if (!moved && this.actors[1] != null) {
            for (int group = 0; group < this.actors.length; ++group) {
                if (this.actors[group] != null) {
                    search:
                    for (int k = 0; k < this.actors[group].count; ++k) {
                        final byte under = this.actors[group].underlay[k];
                        if (under != -1 && ((this.tileData[under * 10 + 9] & 0xFF) << 8 | (this.tileData[under * 10 + 8] & 0xFF)) == entryIndex) {
                            // The loop body runs once; the break statements and the labelled block
                            // only decide whether the search stops.
                            while (true) {
                                int x = this.actors[1].posX[0];
                                byte y = this.actors[1].posY[0];
                                int z = this.actors[1].posZ[0];
                                // Only member 0 of the monster group is moved, and only when it is
                                // switched off, shares the covering actor's cell and the call
                                // activates.
                                if (this.actors[1].action[0] == -1 && x == this.actors[group].posX[k] && y == this.actors[group].posY[k] && z == this.actors[group].posZ[k] && activate) {
                                    shift: {
                                        if (this.isWalkable(x - 1, y, z) && this.findActorAt(x - 1, y, z) == -1) {
                                            --x;
                                        }
                                        else if (this.isWalkable(x + 1, y, z) && this.findActorAt(x + 1, y, z) == -1) {
                                            ++x;
                                        }
                                        else if (this.isWalkable(x, y, z - 1) && this.findActorAt(x, y, z - 1) == -1) {
                                            --z;
                                        }
                                        else {
                                            if (!this.isWalkable(x, y, z + 1) || this.findActorAt(x, y, z + 1) != -1) {
                                                break shift;
                                            }
                                            ++z;
                                        }
                                        this.actors[1].underlay[0] = this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
                                        this.actors[1].place(x, y, z, 0);
                                        // The tile the actor covered goes back into the grid at
                                        // the monster's new cell, and the actor's underlay is
                                        // emptied.
                                        this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] = this.actors[group].underlay[k];
                                        this.actors[1].action[0] = 0;
                                        this.actors[group].underlay[k] = -1;
                                        this.setEntryState(this.entryOffsets[entryIndex], 0);
                                        moved = true;
                                    }
                                    if (moved) {
                                        break search;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
                if (moved) {
                    break;
                }
            }
        }
        // When no monster matched, the entry state is set directly: 0 when activating and 1 when
        // deactivating.
        if (!moved) {
            if (activate) {
                this.setEntryState(this.entryOffsets[entryIndex], 0);
            }
            else {
                this.setEntryState(this.entryOffsets[entryIndex], 1);
            }
        }
        return moved;
    }
    
    /**
     * The cell must hold a tile index, since its value is used directly as an index into
     * tileLinkSlot.
     */
    public int interactAt(final int x, final int y, final int z) {
        return this.triggerTile(this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z], 0);
    }
    
    /**
     * Applies mode to every entry linked from tile and returns -1 when no plain switch happened, 1
     * when the last plain switch changed a state, or 0 when it was already in that state. Event
     * bits from all links are ORed and sent once at the end.
     */
    public int triggerTile(final int tile, final int mode) {
        int result = -1;
        final short linkSlot = this.tileLinkSlot[tile];
        int eventFlags = 0;
        if (linkSlot != -1) {
            final int start = this.linkStarts[linkSlot] & 0xFF;
            final byte linkCount = this.linkBuffer[start];
            for (int k = 0; k < linkCount; ++k) {
                // Link k's entry index is at start + 1 + 2k (low byte) and start + 2 + 2k (high
                // byte), right after the count byte.
                final int entryIndex = (this.linkBuffer[start + k * 2 + 2] & 0xFF) << 8 | (this.linkBuffer[start + k * 2 + 1] & 0xFF);
                int applied;
                // Flagged entries go to applyEntry first; when it returns -1 for an unhandled
                // type, the entry is switched like a plain one below.
                if ((this.entryData[this.entryOffsets[entryIndex] + 2] & 0x80) != 0 && (applied = this.applyEntry(entryIndex, mode)) != -1) {
                    eventFlags |= applied;
                }
                else {
                    // mode 0 switches off, 1 switches on, 2 toggles
                    switch (mode) {
                        case 0: {
                            if (this.getEntryState(this.entryOffsets[entryIndex]) == 1) {
                                result = 1;
                                // Switching a type 7 entry off raises event bit 0x10. Type 8
                                // entries are handed to switchMonster instead of being set here.
                                if (this.getEntryType(this.entryOffsets[entryIndex]) == 7) {
                                    eventFlags |= 0x10;
                                }
                                if (this.getEntryType(this.entryOffsets[entryIndex]) == 8) {
                                    this.switchMonster(entryIndex, true);
                                    continue;
                                }
                                this.setEntryState(this.entryOffsets[entryIndex], 0);
                            }
                            else {
                                result = 0;
                            }
                            continue;
                        }
                        case 1: {
                            // Switching on sets state 1 and reports 1; an entry already in state 1
                            // reports 0. Type 8 entries turn their monster off instead.
                            if (this.getEntryState(this.entryOffsets[entryIndex]) != 1) {
                                result = 1;
                                if (this.getEntryType(this.entryOffsets[entryIndex]) == 8) {
                                    this.switchMonster(entryIndex, false);
                                    continue;
                                }
                                this.setEntryState(this.entryOffsets[entryIndex], 1);
                            }
                            else {
                                result = 0;
                            }
                            continue;
                        }
                        case 2: {
                            // Toggling always reports 1, whatever state the entry had.
                            result = 1;
                            if (this.getEntryState(this.entryOffsets[entryIndex]) == 1) {
                                if (this.getEntryType(this.entryOffsets[entryIndex]) == 7) {
                                    eventFlags |= 0x10;
                                }
                                if (this.getEntryType(this.entryOffsets[entryIndex]) == 8) {
                                    this.switchMonster(entryIndex, true);
                                    continue;
                                }
                                this.setEntryState(this.entryOffsets[entryIndex], 0);
                            }
                            else {
                                if (this.getEntryType(this.entryOffsets[entryIndex]) == 8) {
                                    this.switchMonster(entryIndex, false);
                                    continue;
                                }
                                this.setEntryState(this.entryOffsets[entryIndex], 1);
                            }
                            continue;
                        }
                    }
                }
            }
        }
        if (eventFlags != 0) {
            this.game.notifyEvent(eventFlags);
        }
        return result;
    }
    
    /**
     * Runs an entry's effect and returns the event bits to raise, or -1 for types other than 2, 7,
     * 9 and 12. Except for the early returns, the first tile whose entry index matches is then
     * triggered in mode 0, which can chain through more links.
     */
    public int applyEntry(final int entryIndex, final int mode) {
        int result = 0;
        final short offset = this.entryOffsets[entryIndex];
        switch (this.getEntryType(offset)) {
            case 2: {
                // The 16-bit value from bytes 3..4, low byte first, is kept in the low bits of
                // effectFlags with 0x10000 marking it pending.
                this.effectFlags = (0x10000 | ((this.entryData[offset + 3] & 0xFF) + 256 * (this.entryData[offset + 4] & 0xFF)));
                this.game.changeState(0);
                break;
            }
            case 7: {
                this.useExit(offset);
                break;
            }
            case 9: {
                result = 2;
                // Entry byte 7 changes health, bytes 6 to 3 are added to hero bytes 9 to 6 within
                // 0..100, and the signed byte 8 changes experience, which cannot drop below 0.
                this.actors[0].adjustHealth(0, this.entryData[offset + 7]);
                this.adjustClamped(this.heroEntry + 9, this.entryData[offset + 6], 0, 100);
                this.adjustClamped(this.heroEntry + 8, this.entryData[offset + 5], 0, 100);
                this.adjustClamped(this.heroEntry + 7, this.entryData[offset + 4], 0, 100);
                this.adjustClamped(this.heroEntry + 6, this.entryData[offset + 3], 0, 100);
                this.experience = Math.max(0L, this.experience + this.entryData[offset + 8]);
                this.checkLevelUp();
                break;
            }
            case 12: {
                final byte entryState = this.getEntryState(offset);
                // Behaviour 1 toggles the state without chaining, 2 returns bit 1 << counter, and
                // 3 counts the 16-bit counter in bytes 4..5 down. Other behaviours return 0 after
                // the chain.
                final byte behaviour = this.entryData[offset + 3];
                int counter = (this.entryData[offset + 5] & 0xFF) << 8 | (this.entryData[offset + 4] & 0xFF);
                switch (behaviour) {
                    case 1: {
                        if (entryState == 1) {
                            this.setEntryState(offset, 0);
                        }
                        else {
                            this.setEntryState(offset, 1);
                        }
                        return 0;
                    }
                    case 2: {
                        result |= 1 << counter;
                        break;
                    }
                    case 3: {
                        // With counter 3 the first two calls store 2 and 1 and return 0; the third
                        // reaches 0 and chains. Once the counter is 0 every call chains.
                        if (counter != 0) {
                            --counter;
                            this.entryData[offset + 4] = (byte)(counter & 0xFF);
                            this.entryData[offset + 5] = (byte)(counter >> 8);
                            if (counter != 0) {
                                return 0;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            default: {
                return -1;
            }
        }
        for (int i = 0; i < this.tileCount; ++i) {
            if (((this.tileData[i * 10 + 9] & 0xFF) << 8 | (this.tileData[i * 10 + 8] & 0xFF)) == entryIndex) {
                this.triggerTile(i, 0);
                break;
            }
        }
        return result;
    }
    
    /**
     * Entry byte 3 is the target level and bytes 4..5, low byte first, the grid cell of the floor
     * to arrive on. An IOException from loading the level is swallowed.
     */
    public void useExit(final int offset) {
        try {
            final int targetLevel = this.entryData[offset + 3] & 0xFF;
            final int targetCell = (this.entryData[offset + 5] & 0xFF) << 8 | (this.entryData[offset + 4] & 0xFF);
            // level 255 ends the game
            if (targetLevel == 255) {
                // Outside hero mode the final score is encoded from profile field 0 and the
                // experience, saved in slot 1, and slot 2 is cleared.
                if (!this.heroMode) {
                    game.profile[1] = IsoRPG.encodeScore(game.profile[0], experience);
                    this.saveProfile(1);
                    this.clearSlot(2);
                }
                this.effectFlags = 3;
                this.game.changeState(4);
                return;
            }
            if (targetLevel != this.levelIndex) {
                // The message is painted at once, before the slower level load starts.
                this.game.loadState = 2;
                this.message = IsoRPG.getText(49);
                this.game.canvas.repaint();
                this.game.canvas.serviceRepaints();
                this.placingHero = false;
                this.loadLevel(targetLevel);
                this.frame = (this.frame + 1) % 3;
            }
            else {
                // On the same level the hero's current cell gets back the tile the hero covered.
                this.occupancyGrid[this.actors[0].posX[0] * this.mapHeight * this.mapDepth + this.actors[0].posY[0] * this.mapDepth + this.actors[0].posZ[0]] = this.actors[0].underlay[0];
            }
            // The cell index is decoded in the grid's own order. With height 4 and depth 8, cell
            // 75 gives x = 2, y = (75 - 64) / 8 = 1, z = 3, and the hero stands one above, at (2,
            // 2, 3).
            int x = targetCell / this.mapHeight / this.mapDepth;
            int y = (targetCell - x * this.mapHeight * this.mapDepth) / this.mapDepth;
            int z = targetCell % this.mapDepth;
            ++y;
            this.actors[0].place(x, y, z, 0);
            this.actors[0].renderer.setFrame(this.actors[0].facing[0] * 3, 0);
            this.actors[0].setAction(0, 0);
            // Monsters on the new cell are pushed aside before the hero marker record is written
            // into it.
            this.moveMonsters();
            // The arrival cell's old value is kept in underlay so it can be restored when the hero
            // leaves, and the marker record makes the cell draw as the hero.
            this.actors[0].underlay[0] = this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z];
            this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] = (byte)(this.tileData.length / 10 - 1);
            this.game.loadState = 1;
        }
        catch (IOException ex) {}
    }
    
    /**
     * The sum is compared as an int before the byte store, so 95 + 10 with max 100 stores 100 and
     * -5 with min 0 stores 0.
     */
    public void adjustClamped(final int index, final int delta, final int min, final int max) {
        if (this.entryData[index] + delta > max) {
            this.entryData[index] = (byte)max;
        }
        else if (this.entryData[index] + delta < min) {
            this.entryData[index] = (byte)min;
        }
        else {
            this.entryData[index] += delta;
        }
    }
    
    /**
     * Draws only floor-like types 0 and 4, layer by layer from the bottom, before drawWorld draws
     * everything else on top; type 4 tiles in state 1 are left out.
     */
    public void drawTiles(final Graphics graphics) {
        for (int y = 0; y < this.mapHeight; ++y) {
            for (int x = 0; x < this.mapWidth; ++x) {
                int z = 0;
                while (z < this.mapDepth) {
                    if (this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] == -1) {
                        ++z;
                    }
                    else {
                        switch (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x7F) {
                            case 4: {
                                final int entryIndex = (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] & 0xFF) << 8 | (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] & 0xFF);
                                if (this.getEntryState(this.entryOffsets[entryIndex]) == 1) {
                                    break;
                                }
                                // Iso projection: screen x = (x - z) * isoStepX / 2 and screen y =
                                // (x + z) * isoStepY / 2 - y * (tileHeight - isoStepY), both plus
                                // origin and camera. With steps 24 and 12 and tileHeight 24, cell
                                // (2, 1, 3) lands at origin plus (-12, 18).
                                this.drawTileSprite(graphics, 0, this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] - 2, (x - z) * (this.isoStepX >> 1) + this.originX + this.cameraX, (x + z) * (this.isoStepY >> 1) + -y * (this.tileHeight - this.isoStepY) + this.originY + this.cameraY);
                                break;
                            }
                            case 0: {
                                this.drawTileSprite(graphics, 0, this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] - 2, (x - z) * (this.isoStepX >> 1) + this.originX + this.cameraX, (x + z) * (this.isoStepY >> 1) + -y * (this.tileHeight - this.isoStepY) + this.originY + this.cameraY);
                                break;
                            }
                        }
                        ++z;
                    }
                }
            }
        }
    }
    
    /**
     * Draws one grid cell according to its tile type. Tiles whose entry is in state 1 are hidden,
     * except that doors switch to their open frames and monsters blink.
     */
    private void drawCell(final Graphics graphics, final int x, final int y, final int z) {
        int visible = 1;
        if (this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] == -1) {
            return;
        }
        short entryOffset = 0;
        // entryOffset stays 0 when the tile has no entry, and types 3 and 10 then read their
        // values from entry 0.
        if ((this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x80) != 0) {
            final int entryIndex = (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 9] & 0xFF) << 8 | (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 8] & 0xFF);
            entryOffset = this.entryOffsets[entryIndex];
            if (this.getEntryState(entryOffset) == 1) {
                visible = 0;
            }
        }
        switch (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x7F) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 9: {
                if (visible == 0) {
                    break;
                }
                this.drawTileSprite(graphics, 0, this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] - 2, (x - z) * (this.isoStepX >> 1) + this.originX + this.cameraX, (x + z) * (this.isoStepY >> 1) + -y * (this.tileHeight - this.isoStepY) + this.originY + this.cameraY);
                break;
            }
            case 3: {
                if (visible == 0) {
                    break;
                }
                // sprites 39 and 40 swap depending on the entry's values
                int sprite = this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] - 2;
                // 39 and 40 swap when exactly one of these holds: entry byte 4 is non-zero, or
                // entry byte 3 is not 1.
                if (sprite == 39) {
                    if (this.entryData[entryOffset + 4] != 0) {
                        if (this.entryData[entryOffset + 3] != 1) {
                            sprite = 40;
                        }
                    }
                    else if (this.entryData[entryOffset + 3] == 1) {
                        sprite = 40;
                    }
                }
                else if (sprite == 40) {
                    if (this.entryData[entryOffset + 4] != 0) {
                        if (this.entryData[entryOffset + 3] != 1) {
                            sprite = 39;
                        }
                    }
                    else if (this.entryData[entryOffset + 3] == 1) {
                        sprite = 39;
                    }
                }
                this.drawTileSprite(graphics, 0, sprite, (x - z) * (this.isoStepX >> 1) + this.originX + this.cameraX, (x + z) * (this.isoStepY >> 1) + -y * (this.tileHeight - this.isoStepY) + this.originY + this.cameraY);
                break;
            }
            case 7: {
                int doorFrame = -1;
                // Door sprites 30 and 28 use doorSheet frames 0 and 1, plus 2 when their entry is
                // in state 1.
                if (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] - 2 < this.tileSheet.getFrameCount()) {
                    if (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] == 30 || this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] == 28) {
                        if (this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] == 30) {
                            doorFrame = 0;
                        }
                        else {
                            doorFrame = 1;
                        }
                        if (visible == 0) {
                            doorFrame += 2;
                        }
                    }
                    if (doorFrame == -1) {
                        if (visible != 0) {
                            this.drawTileSprite(graphics, 0, this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 4] - 2, (x - z) * (this.isoStepX >> 1) + this.originX + this.cameraX, (x + z) * (this.isoStepY >> 1) + -y * (this.tileHeight - this.isoStepY) + this.originY + this.cameraY);
                        }
                    }
                    else {
                        // Door frames are drawn raised by half the door frame width.
                        this.doorSheet.drawFrame(graphics, 0, doorFrame, (x - z) * (this.isoStepX >> 1) + this.originX + this.cameraX, (x + z) * (this.isoStepY >> 1) + -y * (this.tileHeight - this.isoStepY) + this.originY - this.doorSheet.getFrameWidth() / 2 + this.cameraY);
                    }
                    break;
                }
                break;
            }
            case 8: {
                // A type 8 cell shows the hero when the hero stands on it; otherwise a monster on
                // that cell is painted.
                if (x == this.actors[0].posX[0] && y == this.actors[0].posY[0] && z == this.actors[0].posZ[0]) {
                    this.actors[0].paint(graphics, 0);
                    break;
                }
                for (int i = 0; i < this.actors[1].count; ++i) {
                    if (x == this.actors[1].posX[i] && y == this.actors[1].posY[i] && z == this.actors[1].posZ[i]) {
                        // Active monsters are drawn only while their entry is not in state 1.
                        // Switched-off monsters are drawn except when effectTimer is a multiple of
                        // 4, which gives the blink.
                        if (this.actors[1].action[i] != -1) {
                            if (visible != 0) {
                                this.actors[1].paint(graphics, i);
                                break;
                            }
                        }
                        else if (this.actors[1].effectTimer[i] % 4 != 0) {
                            this.actors[1].paint(graphics, i);
                            break;
                        }
                    }
                }
                break;
            }
            case 10: {
                if (visible == 0) {
                    break;
                }
                // Two frames alternate on animTick, shifted by entry byte 4 mod 20 and byte 6 mod
                // 8, and centred within the tile.
                this.effectSheet.drawFrame(graphics, 0, (int)(this.animTick % 2L), (x - z) * (this.isoStepX >> 1) + this.originX + this.entryData[entryOffset + 4] % 20 + (this.isoStepX - this.effectSheet.getFrameWidth() >> 1) + this.cameraX, (x + z) * (this.isoStepY >> 1) + -y * (this.tileHeight - this.isoStepY) + this.originY + this.entryData[entryOffset + 6] % 8 + (this.tileHeight - this.effectSheet.getFrameHeight() >> 1) + this.cameraY);
                break;
            }
        }
    }
    
    /**
     * Walks diagonals x + z from the back, 0 up to width + depth - 2, so an 8 x 8 map has 15.
     * Within each, actors with negative offsetY come first, then the non-actor cells, then the
     * other actors, so actors overlap the tiles in front of and behind them correctly.
     */
    public void drawWorld(final Graphics graphics) {
        for (int diagonal = 0; diagonal < this.mapWidth + this.mapDepth - 1; ++diagonal) {
            for (int j = 0; j < this.actors.length; ++j) {
                if (this.actors[j] != null) {
                    for (int k = 0; k < this.actors[j].count; ++k) {
                        if (this.actors[j].posX[k] + this.actors[j].posZ[k] == diagonal && this.actors[j].offsetY[k] < 0) {
                            this.drawCell(graphics, this.actors[j].posX[k], this.actors[j].posY[k], this.actors[j].posZ[k]);
                        }
                    }
                }
            }
            for (int z = 0; z < this.mapDepth; ++z) {
                final int x = diagonal - z;
                if (x >= 0 && x < this.mapWidth) {
                    for (int y = 0; y < this.mapHeight; ++y) {
                        if (this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] != -1) {
                            // Actor cells are skipped here because the actor passes draw them at
                            // the actors' own positions.
                            if ((this.tileData[this.occupancyGrid[x * this.mapHeight * this.mapDepth + y * this.mapDepth + z] * 10 + 3] & 0x7F) != 8) {
                                this.drawCell(graphics, x, y, z);
                            }
                        }
                    }
                }
            }
            for (int group = 0; group < this.actors.length; ++group) {
                if (this.actors[group] != null) {
                    for (int member = 0; member < this.actors[group].count; ++member) {
                        if (this.actors[group].posX[member] + this.actors[group].posZ[member] == diagonal && this.actors[group].offsetY[member] >= 0) {
                            this.drawCell(graphics, this.actors[group].posX[member], this.actors[group].posY[member], this.actors[group].posZ[member]);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Twelve copies of the current HUD frame are tiled from the left edge.
     */
    public void drawTopBar(final Graphics graphics) {
        for (int i = 0; i < 12; ++i) {
            this.hudSheet.drawFrame(graphics, 0, this.frame, this.hudSheet.getFrameWidth() * i, 0);
        }
    }
    
    /**
     * The health bar is 109 pixels at full health and scales with health over maximum; 50 of 100
     * gives layers 54, 53 and 52 pixels wide. Maximum health must not be 0.
     */
    public void drawStatusBar(final Graphics graphics) {
        // The top image is right-aligned to the 132-pixel width.
        graphics.drawImage(this.hudTopImage, 132 - this.hudTopImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.hudBottomImage, 0, 176 - this.hudBottomImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        final byte health = this.entryData[this.heroEntry + 4];
        final byte maxHealth = this.entryData[this.heroEntry + 3];
        graphics.setColor(16225309);
        graphics.fillRect(19, 168, 109 * health / maxHealth, 5);
        graphics.setColor(7929856);
        graphics.fillRect(19, 168, 109 * health / maxHealth - 1, 4);
        graphics.setColor(16711680);
        graphics.fillRect(20, 169, 109 * health / maxHealth - 2, 3);
    }
    
    /**
     * Jumps straight to the target offset each frame.
     */
    public void snapCamera(final int speed) {
        this.cameraX = this.targetCameraX;
        this.cameraY = this.targetCameraY;
    }
    
    public void render(final Graphics graphics) {
        this.snapCamera(2);
        graphics.setColor(0);
        // 132 x 176 is the drawing area every fixed position in this class is laid out for.
        graphics.fillRect(0, 0, 132, 176);
        this.drawTopBar(graphics);
        if (!this.statsOpen) {
            this.drawTiles(graphics);
            this.drawWorld(graphics);
            this.drawStatusBar(graphics);
            if (this.flashTimer > 0) {
                if ((this.flashTimer / 3 & 1) == 1) {
                    this.drawTileSprite(graphics, 0, 38, 0, 0);
                }
                --this.flashTimer;
            }
        }
        else {
            // The stats view shows the hero frame, the name from profile field 2 and three rows of
            // icons.
            this.actors[0].renderer.drawFrame(graphics, 0, 3, 1, 10);
            graphics.setColor(16777215);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString(this.game.profile[2], 35, 47, Graphics.TOP | Graphics.LEFT);
            // Hero byte 6 gives up to 10 icons, byte 8 up to 6 icons, and the third row shows one
            // icon per level.
            final int topRowCount = Math.min(this.entryData[this.heroEntry + 6], 10);
            this.drawTileSprite(graphics, 0, 34, -8, 65);
            graphics.drawLine(20, 65 + 16, 23, 65 + 16);
            graphics.drawLine(20, 65 + 18, 23, 65 + 18);
            for (int i = topRowCount - 1; i >= 0; --i) {
                this.drawTileSprite(graphics, 0, 34, 10 * i + 17, 65);
            }
            final int middleRowCount = Math.min(this.entryData[this.heroEntry + 8], 6);
            this.drawTileSprite(graphics, 0, 33, -8, 92);
            graphics.drawLine(20, 65 + 43, 23, 65 + 43);
            graphics.drawLine(20, 65 + 45, 23, 65 + 45);
            for (int j = middleRowCount - 1; j >= 0; --j) {
                this.drawTileSprite(graphics, 0, 33, 16 * j + 17, 92);
            }
            this.drawTileSprite(graphics, 0, 38, -8, 119);
            graphics.drawLine(20, 65 + 70, 23, 65 + 70);
            graphics.drawLine(20, 65 + 72, 23, 65 + 72);
            for (int k = 0; k < this.level; ++k) {
                this.drawTileSprite(graphics, 0, 38, 16 * k + 17, 119);
            }
            final long nextLevelExperience = 100 + 100 * this.level * this.level * this.level;
            graphics.setColor(32768);
            graphics.drawRect(26, 147, 80, 1);
            graphics.setColor(65280);
            // The bar is 80 pixels at the threshold and never longer. At level 1 with 150
            // experience it is 150 * 80 / 200 = 60 pixels.
            if (this.experience > 0L) {
                graphics.drawRect(26, 147, (int)Math.min(80L, this.experience * 80L / nextLevelExperience), 1);
            }
            graphics.setColor(65280);
            if (this.level < 5) {
                // At level 5 no threshold is shown.
                graphics.drawString(this.experience + "/" + nextLevelExperience, 66, 151, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                graphics.drawString(String.valueOf(this.experience), 66, 151, Graphics.TOP | Graphics.HCENTER);
            }
            this.drawStatusBar(graphics);
        }
    }
    
    /**
     * Only sprite numbers below 42 reach the tile sheet; higher numbers draw nothing.
     */
    private void drawTileSprite(final Graphics graphics, final int slot, final int sprite, final int x, final int y) {
        if (sprite < 42) {
            this.tileSheet.drawFrame(graphics, slot, sprite, x, y);
        }
    }
    
    /**
     * A record whose first byte is 1 holds a saved game; a missing or empty record counts as none.
     */
    protected boolean hasSavedSlot(final int slot) {
        final byte[] data = this.game.readRecord(slot);
        if (data == null) {
            return false;
        }
        try {
            if (data[0] == 1) {
                return true;
            }
            return false;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Only the marker byte is zeroed; the rest of the record is written back unchanged.
     */
    protected void clearSlot(final int slot) {
        final byte[] data = this.game.readRecord(slot);
        if (data == null) {
            return;
        }
        data[0] = 0;
        this.game.writeRecord(data, slot);
    }
    
    /**
     * Layout, big-endian: byte 0 marker 1, bytes 1..8 experience, 9..10 level index, 11..14 hero
     * entry offset, 15..17 hero position, 18 facing, 19..20 entry table length, then the table
     * from byte 21. The record size 19 + length + 2 matches that layout.
     */
    protected int saveGame(final int slot) {
        final byte[] record = new byte[19 + (this.entryData.length + 2)];
        int pos = 0;
        record[pos++] = 1;
        record[pos++] = (byte)(this.experience >> 56 & 0xFFL);
        record[pos++] = (byte)(this.experience >> 48 & 0xFFL);
        record[pos++] = (byte)(this.experience >> 40 & 0xFFL);
        record[pos++] = (byte)(this.experience >> 32 & 0xFFL);
        record[pos++] = (byte)(this.experience >> 24 & 0xFFL);
        record[pos++] = (byte)(this.experience >> 16 & 0xFFL);
        record[pos++] = (byte)(this.experience >> 8 & 0xFFL);
        record[pos++] = (byte)(this.experience & 0xFFL);
        record[pos++] = (byte)(this.levelIndex >> 8);
        record[pos++] = (byte)(this.levelIndex & 0xFF);
        record[pos++] = (byte)(this.heroEntry >> 24);
        record[pos++] = (byte)(this.heroEntry >> 16 & 0xFF);
        record[pos++] = (byte)(this.heroEntry >> 8 & 0xFF);
        record[pos++] = (byte)(this.heroEntry & 0xFF);
        record[pos++] = this.actors[0].posX[0];
        record[pos++] = this.actors[0].posY[0];
        record[pos++] = this.actors[0].posZ[0];
        record[pos++] = this.actors[0].getFacing(0);
        final int length = this.entryData.length;
        record[pos++] = (byte)(length >> 8);
        record[pos++] = (byte)(length & 0xFF);
        System.arraycopy(this.entryData, 0, record, 21, length);
        return this.game.writeRecord(record, slot);
    }
    
    /**
     * Layout: 2-byte big-endian length and bytes of profile field 0, then the same for field 1, in
     * a 27-byte record, so the two strings together can take at most 23 bytes.
     */
    protected int saveProfile(final int slot) {
        final byte[] record = new byte[27];
        int pos = 0;
        int nameLength = 0;
        if (this.game.profile[0] != null) {
            nameLength = this.game.profile[0].getBytes().length;
        }
        record[pos++] = (byte)(nameLength >> 8);
        record[pos++] = (byte)(nameLength & 0xFF);
        if (this.game.profile[0] != null && nameLength != 0) {
            System.arraycopy(this.game.profile[0].getBytes(), 0, record, pos, nameLength);
        }
        pos += nameLength;
        int scoreLength = 0;
        if (this.game.profile[1] != null) {
            scoreLength = this.game.profile[1].getBytes().length;
        }
        record[pos++] = (byte)(scoreLength >> 8);
        record[pos++] = (byte)(scoreLength & 0xFF);
        if (this.game.profile[1] != null && scoreLength != 0) {
            System.arraycopy(this.game.profile[1].getBytes(), 0, record, pos, scoreLength);
        }
        return this.game.writeRecord(record, slot);
    }
    
    protected boolean loadProfile(final int slot) {
        final byte[] data = this.game.readRecord(slot);
        if (data == null) {
            return false;
        }
        String name;
        String score;
        try {
            // Both strings are rebuilt with the platform's default encoding, as saveProfile used
            // to write them. Any read past the end returns false and leaves the profile unchanged.
            final int nameLength = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
            if (nameLength != 0) {
                name = new String(data, 2, nameLength);
            }
            else {
                name = "";
            }
            int scorePos = 2 + nameLength;
            final int scoreLength = (data[scorePos] & 0xFF) << 8 | (data[scorePos + 1] & 0xFF);
            scorePos += 2;
            if (scoreLength != 0) {
                score = new String(data, scorePos, scoreLength);
            }
            else {
                score = "";
            }
        }
        catch (Exception ex) {
            return false;
        }
        this.game.profile[0] = name;
        this.game.profile[1] = score;
        return true;
    }
    
    /**
     * Restores the fields saved by saveGame, with position bytes read as unsigned. The entry table
     * is replaced by the saved copy while entryOffsets stay as loadMap built them, so the saved
     * table must have the same layout.
     */
    protected boolean loadGame(final int slot) {
        final byte[] data = this.game.readRecord(slot);
        if (data == null) {
            return false;
        }
        long savedExperience;
        int savedLevelIndex;
        int savedHeroEntry;
        int savedX;
        int savedY;
        int savedZ;
        int savedFacing;
        byte[] savedEntries;
        try {
            savedExperience = (data[1] & 0xFFL) << 56 | (data[2] & 0xFFL) << 48 | (data[3] & 0xFFL) << 40 | (data[4] & 0xFFL) << 32 | (data[5] & 0xFFL) << 24 | (data[6] & 0xFFL) << 16 | (data[7] & 0xFFL) << 8 | (data[8] & 0xFFL);
            savedLevelIndex = (data[9] & 0xFF) << 8 | (data[10] & 0xFF);
            savedHeroEntry = (data[11] & 0xFF) << 24 | (data[12] & 0xFF) << 16 | (data[13] & 0xFF) << 8 | (data[14] & 0xFF);
            savedX = data[15] & 0xFF;
            savedY = data[16] & 0xFF;
            savedZ = data[17] & 0xFF;
            savedFacing = data[18] & 0xFF;
            final int length = (data[19] & 0xFF) << 8 | (data[20] & 0xFF);
            savedEntries = new byte[length];
            System.arraycopy(data, 21, savedEntries, 0, length);
        }
        catch (Exception ex) {
            return false;
        }
        // Only fields are set here; the level's tiles and grid are not loaded or rebuilt by this
        // method.
        this.levelIndex = savedLevelIndex;
        this.actors[0].posX[0] = (byte)savedX;
        this.actors[0].posY[0] = (byte)savedY;
        this.actors[0].posZ[0] = (byte)savedZ;
        this.actors[0].setFacing(savedFacing, 0);
        this.entryData = savedEntries;
        this.heroEntry = savedHeroEntry;
        this.experience = savedExperience;
        return true;
    }
}
