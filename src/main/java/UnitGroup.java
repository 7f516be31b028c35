/*
 * Runs a fixed-size group of units on a layered grid map: per-turn AI, attacks, stepping into
 * cells and the sprites and effects drawn for them. Each unit is a slot across parallel byte
 * arrays. Its stats are not held here: they live in the shared level's entryData, reached through
 * the occupancy grid byte at the unit's cell. takeTurn is the per-turn driver. It first lets the
 * unit's kind pick a behaviour that may set a facing and an action, then advances that action,
 * either a one-cell swing or interaction or a four-step slide that finally swaps the unit into the
 * next grid cell. setRenderer and loadDimensions must run before place, setFacing or takeTurn,
 * because every sprite call and grid index depends on them.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class UnitGroup {
    /**
     * Static, so every group shares one level, and each constructor call replaces it with the
     * level it is given.
     */
    public static DungeonLevel game;
    /**
     * Bit 0x80 moves the hit effect lower in paint, and a defeated unit of a group whose flags
     * equal 130 raises event 512 instead of 64.
     */
    public int flags;
    /**
     * Number of slots that allActed walks. It is stored as a byte, so sizes above 127 do not fit.
     */
    public byte count;
    /**
     * Per slot direction. Action 1 steps 0 to z-1, 1 to x+1, 2 to z+1 and 3 to x-1. A value of -1
     * means not shown, so faceSprite and paint skip the slot.
     */
    public byte[] facing;
    /**
     * -1 makes a slot use the hero's entry, the hero's sprite slot in hero mode and the camera.
     * Other values select the takeTurn behaviour and are rewritten from the entry by updateKind.
     */
    public byte[] kind;
    /**
     * 0 is idle, 1 a swing or interaction, 7 to 10 a slide, -1 defeated and -2 a free slot.
     * takeTurn does nothing for -1 and -2, and the spawn code looks for -2.
     */
    public byte[] action;
    /**
     * Grid coordinates of each slot. y is the layer that place lifts the sprite by, and pursuit
     * and canAttack require the hero to be on the same y.
     */
    public byte[] posX;
    public byte[] posY;
    public byte[] posZ;
    /**
     * Remaining slide distance in pixels. setAction sets it, and takeTurn consumes it 5 (x) and 2
     * (y) at a time; its sign gives the step direction.
     */
    public byte[] offsetX;
    public byte[] offsetY;
    public byte[] spare;
    /**
     * Grid byte that the unit covers. It is written back when the unit leaves the cell, and -1
     * leaves an empty cell behind.
     */
    public byte[] underlay;
    /**
     * Hit effect countdown. A value that is not a multiple of 4 means an effect is showing; paint
     * draws and decrements it.
     */
    public byte[] effectTimer;
    /**
     * Set through setRenderer. It must be in place before any call that positions, turns or draws
     * a sprite.
     */
    public SpriteSheet renderer;
    /**
     * Copied from the level by loadDimensions. Every grid index here is x * dimY * dimZ + y * dimZ
     * + z, so all three must match the current map.
     */
    public static byte dimX;
    public static byte dimY;
    public static byte dimZ;
    /**
     * Phase counters for the patrol kinds 5 to 9. Sign and magnitude encode waiting, walking and
     * turning, as traced in takeTurn.
     */
    private byte[] timers;

    /**
     * Every slot starts unplaced (facing -1), covering an empty cell (underlay -1) and with kind
     * -1. A slot is therefore handled as the hero until its kind is assigned or updateKind runs.
     */
    public UnitGroup(DungeonLevel level, int id, int size, int groupFlags) {
        game = level;
        count = (byte) size;
        flags = groupFlags;
        facing = new byte[size];
        kind = new byte[size];
        action = new byte[size];
        posX = new byte[size];
        posY = new byte[size];
        posZ = new byte[size];
        offsetX = new byte[size];
        offsetY = new byte[size];
        spare = new byte[size];
        underlay = new byte[size];
        effectTimer = new byte[size];
        this.timers = new byte[size];
        int slot = 0;

        while (slot < size) {
            facing[slot] = -1;
            underlay[slot] = facing[slot];
            kind[slot] = -1;
            action[slot] = 0;
            // The chained assignment zeroes the timer, effect, spare and offset arrays for the
            // slot in one statement.
            timers[slot] = effectTimer[slot] = spare[slot] = offsetY[slot] = offsetX[slot] = 0;
            ++slot;
        }

    }

    /**
     * Stores the grid position and puts the sprite at the matching screen spot. For a kind -1 unit
     * it also retargets the camera, so this is the call that realigns a sprite after a slide.
     */
    public void place(int x, int y, int z, int index) {
        posX[index] = (byte) x;
        posY[index] = (byte) y;
        posZ[index] = (byte) z;
        // The original slot is kept because index may be remapped to renderer slot 2 below, while
        // kind and position must still use the real slot.
        int unit = index;
        // in hero mode the player's sprite lives in renderer slot 2
        if (game.heroMode && kind[index] == -1) {
            index = 2;
        }

        // x - z spreads sprites horizontally and x + z vertically, and each y level lifts a sprite
        // by tileHeight - isoStepY. The last term lines up the sprite's bottom with the tile. With
        // isoStepX 32, x 3 and z 1, the column is 2 * 16 = 32 px right of originX.
        renderer.setPosition((x - z) * (game.isoStepX >> 1) + game.originX, (x + z) * (game.isoStepY >> 1) - y * (game.tileHeight - game.isoStepY) + game.originY - (renderer.getHeight() - game.tileHeight), index);
        // paint adds cameraX to the sprite's x. A camera at this target therefore draws the
        // sprite's left edge at 66 - 11 = 55 px, or 66 in hero mode, with its vertical middle at
        // 88.
        if (kind[unit] == -1) {
            game.targetCameraX = 66 - renderer.getX(index) - 11;
            game.targetCameraY = 88 - renderer.getY(index) - renderer.getHeight() / 2;
            if (game.heroMode) {
                game.targetCameraX += 11;
            }
        }

    }

    /**
     * Shifts the sprite by dx and by dy - dz, without touching the grid, and keeps the camera on a
     * kind -1 unit exactly as place does. The slide code calls it once per step.
     */
    public void offsetSprite(int dx, int dy, int dz, int index) {
        int unit = index;
        if (game.heroMode && kind[index] == -1) {
            index = 2;
        }

        renderer.moveBy(dx, dy - dz, index);
        if (kind[unit] == -1) {
            game.targetCameraX = 66 - renderer.getX(index) - 11;
            game.targetCameraY = 88 - renderer.getY(index) - renderer.getHeight() / 2;
            if (game.heroMode) {
                game.targetCameraX += 11;
            }
        }

    }

    /**
     * Must run again whenever the level's map size changes. Otherwise grid indices computed here
     * point at the wrong cells.
     */
    public void loadDimensions() {
        dimX = game.mapWidth;
        dimY = game.mapHeight;
        dimZ = game.mapDepth;
    }

    /**
     * Picks the unit's kind from its entry by health. It does nothing for kind -1, so the hero's
     * kind is never replaced.
     */
    public void updateKind(int index) {
        if (kind[index] != -1) {
            byte x = posX[index];
            byte y = posY[index];
            byte z = posZ[index];
            // Lookup path used throughout: the grid byte at the cell selects a 10-byte record in
            // tileData, bytes 9 (high) and 8 (low) of it form an entry index, and entryOffsets
            // turns that into an offset into entryData.
            int entryIndex = (game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 9] & 0xff) << 8
                    | game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 8] & 0xff;
            short entry = game.entryOffsets[entryIndex];
            byte health = game.entryData[entry + 4];
            byte maxHealth = game.entryData[entry + 3];
            byte heroHealth = game.entryData[game.heroEntry + 4];
            // badly hurt units that are also weaker than the hero switch behaviour
            if (health < maxHealth / 2 && health < heroHealth) {
                kind[index] = game.entryData[entry + 15];
            } else {
                kind[index] = game.entryData[entry + 14];
            }

        }
    }

    /**
     * Returns 0 on a miss, 100 on a hit from behind and otherwise at least 1. A kind -1 attacker
     * uses the hero's entry and the facing of actors[0] slot 0, whatever slot is passed.
     */
    public int computeDamage(UnitGroup attacker, int attackerIndex, UnitGroup defender, int defenderIndex) {
        byte defenderFacing = -1;
        int attackerEntry;
        byte attackerFacing;
        if (attacker.kind[attackerIndex] == -1) {
            attackerEntry = game.heroEntry;
            attackerFacing = game.actors[0].facing[0];
        } else {
            attackerEntry = game.entryOffsets[(game.tileData[game.occupancyGrid[attacker.posX[attackerIndex] * dimY * dimZ + attacker.posY[attackerIndex] * dimZ + attacker.posZ[attackerIndex]] * 10 + 9] & 0xff) << 8
                    | game.tileData[game.occupancyGrid[attacker.posX[attackerIndex] * dimY * dimZ + attacker.posY[attackerIndex] * dimZ + attacker.posZ[attackerIndex]] * 10 + 8] & 0xff];
            attackerFacing = attacker.facing[attackerIndex];
        }

        int defenderEntry;
        if (defender.kind[defenderIndex] == -1) {
            defenderEntry = game.heroEntry;
        } else {
            defenderEntry = game.entryOffsets[(game.tileData[game.occupancyGrid[defender.posX[defenderIndex] * dimY * dimZ + defender.posY[defenderIndex] * dimZ + defender.posZ[defenderIndex]] * 10 + 9] & 0xff) << 8
                    | game.tileData[game.occupancyGrid[defender.posX[defenderIndex] * dimY * dimZ + defender.posY[defenderIndex] * dimZ + defender.posZ[defenderIndex]] * 10 + 8] & 0xff];
            defenderFacing = defender.facing[defenderIndex];
        }

        // both facing the same way: the defender is struck from behind
        if (defenderFacing != -1 && attackerFacing == defenderFacing) {
            return 100;
        }

        // Entry + 7 is the attack chance and + 9 the defence chance. Whichever side is not the
        // hero gets level + 1 added, so units get the bonus both when attacking and when
        // defending.
        int attackChance = game.entryData[attackerEntry + 7];
        int defendChance = game.entryData[defenderEntry + 9];
        if (defenderEntry == game.heroEntry) {
            attackChance += game.level + 1;
        } else {
            defendChance += game.level + 1;
        }

        // The masked random value is never negative. With attack 5 and defence 5 the roll is 0 to
        // 9, and 0 to 5 hits, so 6 in 10. The two chances must not sum to 0, or the modulo divides
        // by zero.
        if ((game.random.nextInt() & 0x7fffffff) % (attackChance + defendChance) <= attackChance) {
            byte minDamage = game.entryData[attackerEntry + 5];
            int maxDamage = game.entryData[attackerEntry + 6];
            int armor = game.entryData[defenderEntry + 8];
            if (defenderEntry == game.heroEntry) {
                // + binds tighter than <<, so this adds (level + 1) * 2. At level 2 that raises
                // max damage by 6.
                maxDamage += game.level + 1 << 1;
            } else {
                armor += game.level + 1;
            }

            // The result spans minDamage to maxDamage - 1 before armour, and max must exceed min.
            // Example: min 2, max 6, armour 1 gives 2 + 0..3 - 1, so 1 to 4; anything below 1 is
            // raised to 1.
            int damage = minDamage + (game.random.nextInt() & 0x7fffffff) % (maxDamage - minDamage) - armor;
            if (damage < 1) {
                damage = 1;
            }

            return damage;
        }

        return 0;
    }

    /**
     * Runs takeTurn on the slots in order and stops at the first one that returns false, which
     * happens when the hero's health reaches zero. Later slots then get no turn this round.
     */
    public boolean allActed() {
        int index = 0;

        while (index < count) {
            if (takeTurn(index)) {
                ++index;
            } else {
                return false;
            }
        }

        return true;
    }

    public void wander(int index) {
        // The mapping keeps 0 and 3 and swaps 1 and 2, so each of the four facings is equally
        // likely. If the level's canStandAt check for action 7 fails, the old facing is restored
        // and the unit waits.
        int roll = game.random.nextInt() & 3;
        byte previous = getFacing(index);
        setFacing(roll % 3 == 0 ? roll : 3 - roll, index);
        if (game.canStandAt(1, 7, index)) {
            setAction(7, index);
        } else {
            setFacing(previous, index);
        }

    }

    /**
     * True when the hero is on the same layer and row or column, not behind the unit, and every
     * cell between them is walkable. Reach is two cells along the facing axis and one cell across
     * it.
     */
    public boolean canAttack(int index) {
        if (game.actors[0].posY[0] != posY[index]) {
            return false;
        }

        byte heroX = game.actors[0].posX[0];
        byte heroZ = game.actors[0].posZ[0];
        byte x = posX[index];
        byte z = posZ[index];
        byte dir = getFacing(index);
        // Each case rejects a hero on the opposite side. For facing 0 (towards lower z), a hero at
        // greater z is behind.
        switch (dir) {
            case 0:
                if (heroZ > z) {
                    return false;
                }
                break;
            case 1:
                if (heroX < x) {
                    return false;
                }
                break;
            case 2:
                if (heroZ < z) {
                    return false;
                }
                break;
            case 3:
                if (heroX > x) {
                    return false;
                }
                break;
            default:
                break;
        }

        if (heroX == x) {
            // step points from the hero towards the unit, so cz walks the cells strictly between
            // them, starting next to the unit. At distance 0 or 1 the loop does not run and the
            // result is true.
            int step = z - heroZ < 0 ? -1 : z - heroZ > 0 ? 1 : 0;
            for (int cz = z - step; cz != heroZ; cz -= step) {
                if (!game.isWalkable(heroX, posY[index], cz)) {
                    return false;
                }

                // Facing along z, a hero three or more cells away fails here at the second cell
                // between them. Facing across, the first cell between them already fails, so only
                // an adjacent hero counts.
                if (Math.abs(cz - z) == 2 && (dir == 0 || dir == 2)) {
                    return false;
                }

                if (Math.abs(cz - z) == 1 && (dir == 3 || dir == 1)) {
                    return false;
                }
            }

            return true;
        }

        // Same rule along x, with the roles of facings 1 and 3 and facings 0 and 2 exchanged.
        if (heroZ == z) {
            int step = x - heroX < 0 ? -1 : x - heroX > 0 ? 1 : 0;
            for (int cx = x - step; cx != heroX; cx -= step) {
                if (!game.isWalkable(cx, posY[index], heroZ)) {
                    return false;
                }

                if (Math.abs(cx - x) == 2 && (dir == 3 || dir == 1)) {
                    return false;
                }

                if (Math.abs(cx - x) == 1 && (dir == 0 || dir == 2)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns false only when an attack drops the hero's health to zero, otherwise true. The kind
     * switch plans a new move only while action is 0; the action switch then plays one frame or
     * step of whatever action is set.
     */
    public boolean takeTurn(int index) {
        int x = posX[index];
        byte y = posY[index];
        int z = posZ[index];
        // Defeated (-1) and free (-2) slots get no turn and report success, so allActed carries on
        // past them.
        if (action[index] != -1 && action[index] != -2) {
            int entry;
            if (kind[index] != -1) {
                int entryIndex = (game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 9] & 0xff) << 8
                        | game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 8] & 0xff;
                entry = game.entryOffsets[entryIndex];
                // An entry in state 1 gives the unit no turn, the same state paint sets once a
                // defeated unit's effect ends.
                if (game.getEntryState(entry) == 1) {
                    return true;
                }

                // Entry + 19 is the attack cooldown. It counts down one per turn and attacks wait
                // for 0.
                if (game.entryData[entry + 19] > 0) {
                    game.entryData[entry + 19]--;
                }

                // recovering from a hit skips the turn
                if (game.entryData[entry + 18] > 0) {
                    game.entryData[entry + 18]--;
                    return true;
                }
            } else {
                entry = game.heroEntry;
                if (game.entryData[entry + 19] > 0) {
                    game.entryData[entry + 19]--;
                }
            }

            // Kind 0 pursues and attacks, 1 and 2 flee, 4 wanders, 5 to 7 patrol, and 8 and 9
            // follow turns. Other kinds only continue the current action.
            switch (kind[index]) {
                case 0: {
                    if (action[index] == 0) {
                        // A hero on another layer cannot be reached, so the unit wanders instead.
                        if (posY[index] - game.actors[0].posY[0] != 0) {
                            wander(index);
                            break;
                        }

                        // A positive delta means the unit sits at the larger coordinate. Facing 3
                        // (x-1) or 0 (z-1) then closes the gap, which is why signX > 0 maps to 3
                        // and signZ > 0 to 0.
                        int deltaX = posX[index] - game.actors[0].posX[0];
                        int deltaZ = posZ[index] - game.actors[0].posZ[0];
                        int signX = deltaX < 0 ? -1 : deltaX > 0 ? 1 : 0;
                        int distX = Math.abs(deltaX);
                        int signZ = deltaZ < 0 ? -1 : deltaZ > 0 ? 1 : 0;
                        int distZ = Math.abs(deltaZ);
                        byte finalFacing = getFacing(index);
                        boolean moved = false;
                        // In the same row as the hero: attack if adjacent, otherwise step along x,
                        // or sideways on z picked by a coin flip if that is blocked.
                        if (signZ == 0) {
                            if (distX == 1) {
                                finalFacing = signX > 0 ? (byte) 3 : (byte) 1;
                                // An attack happens only when the cooldown has run out, and it
                                // reloads the cooldown from entry + 11. While it is still
                                // counting, the unit just turns to face the hero.
                                if (game.entryData[entry + 19] == 0) {
                                    game.entryData[entry + 19] = game.entryData[entry + 11];
                                    int damage = computeDamage(this, index, game.actors[0], 0);
                                    // adjustHealth returns false once the hero's health would
                                    // reach zero. Returning false here makes allActed stop the
                                    // round.
                                    if (!game.actors[0].adjustHealth(0, -damage)) {
                                        return false;
                                    }

                                    if (damage > 0) {
                                        // The effect is started only if none is running, so
                                        // repeated hits do not restart one already showing.
                                        if (game.actors[0].effectTimer[0] % 4 == 0) {
                                            game.actors[0].effectTimer[0] = 3;
                                        }

                                        if (game.heroMode) {
                                            game.game.notifyEvent(4);
                                        } else {
                                            game.game.notifyEvent(128);
                                        }

                                        // options[2] gates a 60 ms vibration through the MIDP
                                        // Display.
                                        if (IsoRPG.options[2]) {
                                            Display.getDisplay(game.game).vibrate(60);
                                        }
                                    }

                                    // Action 1 plays the two-frame swing through faceSprite. The
                                    // target cell holds the hero, so the swing does not move the
                                    // unit.
                                    if (getAction(index) != 1) {
                                        setAction(1, index);
                                    }
                                }
                            } else {
                                setFacing(signX > 0 ? 3 : 1, index);
                                if (game.canStandAt(1, 7, index)) {
                                    moved = true;
                                } else {
                                    setFacing((game.random.nextInt() & 1) == 0 ? 2 : 0, index);
                                    if (game.canStandAt(1, 7, index)) {
                                        moved = true;
                                    }
                                }
                            }
                        } else if (signX == 0) {
                            // Mirror of the branch above for a hero in the same column, with the z
                            // and x facings exchanged.
                            if (distZ == 1) {
                                finalFacing = signZ > 0 ? (byte) 0 : (byte) 2;
                                if (game.entryData[entry + 19] == 0) {
                                    game.entryData[entry + 19] = game.entryData[entry + 11];
                                    int damage = computeDamage(this, index, game.actors[0], 0);
                                    if (!game.actors[0].adjustHealth(0, -damage)) {
                                        return false;
                                    }

                                    if (damage > 0) {
                                        if (game.actors[0].effectTimer[0] % 4 == 0) {
                                            game.actors[0].effectTimer[0] = 3;
                                        }

                                        if (game.heroMode) {
                                            game.game.notifyEvent(4);
                                        } else {
                                            game.game.notifyEvent(128);
                                        }

                                        if (IsoRPG.options[2]) {
                                            Display.getDisplay(game.game).vibrate(60);
                                        }
                                    }

                                    if (getAction(index) != 1) {
                                        setAction(1, index);
                                    }
                                }
                            } else {
                                setFacing(signZ > 0 ? 0 : 2, index);
                                if (game.canStandAt(1, 7, index)) {
                                    moved = true;
                                } else {
                                    setFacing((game.random.nextInt() & 1) == 0 ? 1 : 3, index);
                                    if (game.canStandAt(1, 7, index)) {
                                        moved = true;
                                    }
                                }
                            }
                        } else if ((game.random.nextInt() & 1) == 0) {
                            setFacing(signZ > 0 ? 0 : 2, index);
                            if (game.canStandAt(1, 7, index)) {
                                moved = true;
                            } else {
                                setFacing(signX > 0 ? 3 : 1, index);
                                if (game.canStandAt(1, 7, index)) {
                                    moved = true;
                                }
                            }

                            if (!moved) {
                                setFacing(signX > 0 ? 3 : 1, index);
                                if (game.canStandAt(1, 7, index)) {
                                    moved = true;
                                } else {
                                    setFacing(signZ > 0 ? 0 : 2, index);
                                    if (game.canStandAt(1, 7, index)) {
                                        moved = true;
                                    }
                                }
                            }
                        } else {
                            setFacing(signX > 0 ? 3 : 1, index);
                            if (game.canStandAt(1, 7, index)) {
                                moved = true;
                            } else {
                                setFacing(signZ > 0 ? 0 : 2, index);
                                if (game.canStandAt(1, 7, index)) {
                                    moved = true;
                                }
                            }

                            if (!moved) {
                                setFacing(signZ > 0 ? 0 : 2, index);
                                if (game.canStandAt(1, 7, index)) {
                                    moved = true;
                                } else {
                                    setFacing(signX > 0 ? 3 : 1, index);
                                    if (game.canStandAt(1, 7, index)) {
                                        moved = true;
                                    }
                                }
                            }
                        }

                        // A passed canStandAt check leaves the unit facing the tried direction,
                        // and action 7 starts the slide from that facing.
                        if (moved) {
                            setAction(7, index);
                            break;
                        }

                        // Without a move the facing goes back to finalFacing. That is the original
                        // facing, or the one towards the hero after an adjacent attack.
                        setFacing(finalFacing, index);
                    }
                    break;
                }
                case 1:
                case 2: {
                    if (action[index] == 0) {
                        if (posY[index] - game.actors[0].posY[0] != 0) {
                            wander(index);
                            break;
                        }

                        int deltaX = posX[index] - game.actors[0].posX[0];
                        int deltaZ = posZ[index] - game.actors[0].posZ[0];
                        int signX = deltaX < 0 ? -1 : deltaX > 0 ? 1 : 0;
                        int distX = Math.abs(deltaX);
                        int signZ = deltaZ < 0 ? -1 : deltaZ > 0 ? 1 : 0;
                        int distZ = Math.abs(deltaZ);
                        byte previous = getFacing(index);
                        boolean moved = false;
                        // move away from the hero, trying the longer axis first
                        if (distX > distZ) {
                            // Faces away from the hero: a unit at larger x takes facing 1 (x+1).
                            // If the unit shares the hero's x, either side is picked at random.
                            setFacing(signX == 0 ? ((game.random.nextInt() & 1) == 0 ? 1 : 3) : (signX > 0 ? 1 : 3), index);
                            if (game.canStandAt(1, 7, index)) {
                                moved = true;
                            } else {
                                // If the longer axis is blocked, the other axis is tried away from
                                // the hero. The third try (next branch) steps towards the hero on
                                // that axis as a last resort.
                                setFacing(signZ == 0 ? ((game.random.nextInt() & 1) == 0 ? 2 : 0) : (signZ > 0 ? 2 : 0), index);
                                if (game.canStandAt(1, 7, index)) {
                                    moved = true;
                                } else {
                                    setFacing(signZ == 0 ? ((game.random.nextInt() & 1) == 0 ? 2 : 0) : (signZ < 0 ? 2 : 0), index);
                                    if (game.canStandAt(1, 7, index)) {
                                        moved = true;
                                    }
                                }
                            }
                        } else {
                            // Equal distances land here, so ties try the z axis first.
                            setFacing(signZ == 0 ? ((game.random.nextInt() & 1) == 0 ? 2 : 0) : (signZ > 0 ? 2 : 0), index);
                            if (game.canStandAt(1, 7, index)) {
                                moved = true;
                            } else {
                                setFacing(signX == 0 ? ((game.random.nextInt() & 1) == 0 ? 1 : 3) : (signX > 0 ? 1 : 3), index);
                                if (game.canStandAt(1, 7, index)) {
                                    moved = true;
                                } else {
                                    setFacing(signX == 0 ? ((game.random.nextInt() & 1) == 0 ? 1 : 3) : (signX < 0 ? 1 : 3), index);
                                    if (game.canStandAt(1, 7, index)) {
                                        moved = true;
                                    }
                                }
                            }
                        }

                        if (moved) {
                            setAction(7, index);
                            break;
                        }

                        // No direction passed canStandAt, so the unit keeps its old facing and
                        // stays put.
                        setFacing(previous, index);
                    }
                    break;
                }
                case 4:
                    if (action[index] == 0) {
                        wander(index);
                    }
                    break;
                case 5:
                case 6:
                case 7:
                    // A patrolling unit that canAttack approves turns into a pursuer (kind 0) and
                    // stays one. Otherwise it walks forward every few turns and turns when
                    // blocked.
                    if (action[index] == 0) {
                        if (canAttack(index)) {
                            kind[index] = 0;
                        } else if (Math.abs(timers[index]) < 11) {
                            // Values 0 and ±10 are decision points, and 1 to 9 count down to a
                            // step at 1. Example: an open path sets 5, the decrement leaves 4, and
                            // after three more turns the value is 1, which starts a slide and
                            // returns to 0.
                            if (timers[index] != 0 && Math.abs(timers[index]) != 10) {
                                if (timers[index] == 1) {
                                    setAction(7, index);
                                }
                            } else if (game.canStandAt(1, 7, index)) {
                                timers[index] = 5;
                            } else {
                                // Blocked ahead: -12 becomes -13, then counts up through -12 to
                                // -11, where the unit turns, and on to -10, a decision point
                                // again.
                                timers[index] = -12;
                            }

                            --timers[index];
                        } else if (timers[index] < -10) {
                            if (timers[index] == -11) {
                                // Kind 5 turns with 10 (facing - 1), kind 6 with 9 (facing + 1),
                                // and kind 7 turns with 10 twice to reverse.
                                switch (kind[index]) {
                                    case 5:
                                        turn(10, index);
                                        break;
                                    case 6:
                                        turn(9, index);
                                        break;
                                    case 7:
                                        turn(10, index);
                                        // 11 becomes 12 after the increment and then counts down.
                                        // At 11 the second turn is made, and at 10 the unit
                                        // decides again.
                                        timers[index] = 11;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            ++timers[index];
                        } else {
                            if (timers[index] == 11) {
                                switch (kind[index]) {
                                    case 7:
                                        turn(10, index);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            --timers[index];
                        }
                    }
                    break;
                case 8:
                case 9:
                    // Kind 8 prefers turns made with 10 and kind 9 turns made with 9. When neither
                    // a side turn nor the way ahead is open, the unit backs out and flips to the
                    // other kind.
                    if (action[index] == 0) {
                        if (canAttack(index)) {
                            kind[index] = 0;
                        } else {
                            int clockwise = 1;
                            if (kind[index] == 9) {
                                clockwise = 0;
                            }

                            if (Math.abs(timers[index]) < 11) {
                                // Only 0 and 10 reach the decision branch; -10 counts down to -11.
                                // After a side turn the unit therefore steps forward each time the
                                // counter reaches -11, until the way ahead is blocked and the
                                // counter jumps to 14.
                                if (timers[index] != 0 && timers[index] != 10) {
                                    if (timers[index] == 1) {
                                        setAction(7, index);
                                    }
                                } else if (game.canStandAt(1, clockwise != 0 ? 10 : 9, index)) {
                                    turn(clockwise != 0 ? 10 : 9, index);
                                    timers[index] = -12;
                                } else if (game.canStandAt(1, 7, index)) {
                                    timers[index] = 5;
                                } else {
                                    // Neither side nor ahead is open: 16 counts down to 13, where
                                    // the unit turns the other way.
                                    timers[index] = 16;
                                }

                                --timers[index];
                            } else if (timers[index] < -10) {
                                if (timers[index] == -11) {
                                    if (game.canStandAt(1, 7, index)) {
                                        setAction(7, index);
                                    } else {
                                        timers[index] = 14;
                                    }
                                }

                                ++timers[index];
                            } else {
                                // After the turn at 13, an open path ahead sets 11, which the
                                // decrement makes 10, so the next turn is a decision. Otherwise
                                // the count reaches 11 below.
                                if (timers[index] == 13) {
                                    turn(clockwise != 0 ? 9 : 10, index);
                                    if (game.canStandAt(1, 7, index)) {
                                        timers[index] = 11;
                                    }
                                } else if (timers[index] == 11) {
                                    turn(clockwise != 0 ? 9 : 10, index);
                                    kind[index] = (byte) (clockwise != 0 ? 9 : 8);
                                }

                                --timers[index];
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // Local x and z start at the unit's cell and are moved one cell along the facing for
            // action 1. Slides read them as the origin.
            switch (action[index]) {
                case 1: {
                    switch (getFacing(index)) {
                        case 0:
                            --z;
                            break;
                        case 1:
                            ++x;
                            break;
                        case 2:
                            ++z;
                            break;
                        case 3:
                            --x;
                            break;
                        default:
                            break;
                    }

                    // A target outside the map falls through to the frame step at the end of this
                    // case.
                    if (x >= 0 && x < dimX && z >= 0 && z < dimZ) {
                        if (game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] == -1) {
                            faceSprite(index);
                            // faceSprite resets the action to 0 on the swing's second frame, so
                            // event 32 is sent only for the first frame.
                            if (action[index] != 0) {
                                game.game.notifyEvent(32);
                            }
                            break;
                        }

                        // tile type 8 holds a unit: the hero attacks it, others are blocked
                        if ((game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 3] & 0x7f) == 8) {
                            // Units never attack each other, so a non-hero unit only animates its
                            // swing here.
                            if (kind[index] != -1) {
                                faceSprite(index);
                                return true;
                            }

                            faceSprite(index);
                            // The hero's blow lands on the first swing frame only, and the second
                            // frame arms the cooldown below.
                            if (action[index] != 0) {
                                int targetIndex = (game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 9] & 0xff) << 8
                                        | game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 8] & 0xff;
                                short target = game.entryOffsets[targetIndex];
                                if (game.getEntryState(target) != 1) {
                                    for (int other = 0; other < game.actors[1].count; other++) {
                                        if (game.actors[1].posX[other] == x && game.actors[1].posY[other] == y && game.actors[1].posZ[other] == z
                                                && game.actors[1].action[other] != -1) {
                                            // Slot 0 is passed as the attacker's index, so the
                                            // hero's facing and entry are used.
                                            int damage = computeDamage(this, 0, game.actors[1], other);
                                            // adjustHealth returns false when the blow would take
                                            // health to zero or below. The target is then
                                            // refilled, marked defeated (-1) and shown a hit
                                            // effect; paint retires its entry once that effect
                                            // ends.
                                            if (!game.actors[1].adjustHealth(other, -damage)) {
                                                game.interactAt(x, y, z);
                                                game.actors[1].refill(other);
                                                game.actors[1].effectTimer[other] = 3;
                                                game.actors[1].action[other] = -1;
                                                // Experience grows by the defeated entry's bytes 3,
                                                // 5, 6 and 8 plus the level. Example: 20 + 2 + 6 + 1
                                                // at level 3 gives 32.
                                                game.experience += (game.entryData[target + 3] + game.entryData[target + 5] + game.entryData[target + 6] + game.entryData[target + 8]
                                                        + game.level);
                                                game.checkLevelUp();
                                                if (game.actors[1].flags == 130) {
                                                    game.game.notifyEvent(512);
                                                    break;
                                                }
                                                game.game.notifyEvent(64);
                                                break;
                                            }

                                            if (damage > 0) {
                                                // A hit arms the target's recovery counter (entry +
                                                // 18) from entry + 10. takeTurn then skips that
                                                // unit's turns until it counts back to 0.
                                                game.entryData[target + 18] = game.entryData[target + 10];
                                                if (game.actors[1].effectTimer[other] % 4 == 0) {
                                                    game.actors[1].effectTimer[other] = 3;
                                                }

                                                game.game.notifyEvent(4);
                                                break;
                                            }

                                            // A miss (0 damage) sends the same event as swinging
                                            // at an empty cell.
                                            game.game.notifyEvent(32);
                                            break;
                                        }
                                    }
                                    break;
                                }

                                game.game.notifyEvent(32);
                                break;
                            }

                            // The cooldown is only reloaded when it has run out, so a swing during
                            // a running cooldown does not extend it.
                            if (game.entryData[game.heroEntry + 19] == 0) {
                                game.entryData[game.heroEntry + 19] = game.entryData[game.heroEntry + 11];
                            }
                            break;
                        }

                        // Any other occupied cell is interacted with through its own entry.
                        int tileIndex = (game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 9] & 0xff) << 8
                                | game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 8] & 0xff;
                        short tileEntry = game.entryOffsets[tileIndex];
                        // An entry in state 1 is treated like an empty cell: the unit just
                        // animates.
                        if (game.getEntryState(tileEntry) == 1) {
                            faceSprite(index);
                            if (action[index] != 0) {
                                game.game.notifyEvent(32);
                            }
                            break;
                        }

                        // Interacting ends the action at once, unlike the two-frame swing.
                        setAction(0, index);
                        switch (game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 3] & 0x7f) {
                            case 1:
                                game.setEntryState(tileEntry, 1);
                                game.interactAt(x, y, z);
                                break;
                            case 2:
                                // A 16-bit value stored low byte first. Example: entry + 3 = 10
                                // and entry + 4 = 1 give 266.
                                game.effectFlags = (game.entryData[tileEntry + 3] & 0xff) + 256 * (game.entryData[tileEntry + 4] & 0xff);
                                game.game.changeState(0);
                                game.interactAt(x, y, z);
                                // A nonzero entry + 5 puts the entry in state 1 after use.
                                if (game.entryData[tileEntry + 5] != 0) {
                                    game.setEntryState(tileEntry, 1);
                                }
                                break;
                            case 3:
                                applyTerrainEffect(x, y, z, 0);
                                break;
                            case 5: {
                                game.interactAt(x, y, z);
                                // A replacement of 0 only retires the entry. Otherwise the cell's
                                // grid byte becomes the replacement tile, whose entry is reset and
                                // put in state 2.
                                int replacement = (game.entryData[tileEntry + 3] & 0xff) + 256 * (game.entryData[tileEntry + 4] & 0xff);
                                if (replacement == 0) {
                                    game.setEntryState(tileEntry, 1);
                                    break;
                                }

                                game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] = (byte) replacement;
                                int newIndex = (game.tileData[replacement * 10 + 9] & 0xff) << 8 | game.tileData[replacement * 10 + 8] & 0xff;
                                short newEntry = game.entryOffsets[newIndex];
                                game.entryData[newEntry + 2] = 0;
                                game.setEntryState(newEntry, 2);
                                switch (game.tileData[replacement * 10 + 3] & 0x7f) {
                                    case 8:
                                        // spawn a unit into the first free slot
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (game.actors[1].action[slot] == -2) {
                                                // place runs before refill because refill finds the
                                                // entry through the grid at the slot's position.
                                                // refill's updateKind then replaces kind 4 with the
                                                // entry's own kind.
                                                game.actors[1].place(x, y, z, slot);
                                                game.actors[1].kind[slot] = 4;
                                                game.actors[1].setFacing(game.entryData[newEntry + 17], slot);
                                                game.actors[1].refill(slot);
                                                game.actors[1].action[slot] = 0;
                                                break;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 9:
                                game.setEntryState(tileEntry, 1);
                                game.interactAt(x, y, z);
                                game.game.notifyEvent(2);
                                // Heals the hero by entry + 7 and adds entry + 6, + 5, + 4 and + 3
                                // to the hero bytes computeDamage reads as defence chance, armour,
                                // attack chance and max damage, each held between 0 and 100.
                                game.actors[0].adjustHealth(0, game.entryData[tileEntry + 7]);
                                game.adjustClamped(game.heroEntry + 9, game.entryData[tileEntry + 6], 0, 100);
                                game.adjustClamped(game.heroEntry + 8, game.entryData[tileEntry + 5], 0, 100);
                                game.adjustClamped(game.heroEntry + 7, game.entryData[tileEntry + 4], 0, 100);
                                game.adjustClamped(game.heroEntry + 6, game.entryData[tileEntry + 3], 0, 100);
                                // Experience may drop by a negative entry + 8 but never goes below
                                // zero.
                                game.experience = Math.max(0L, game.experience + game.entryData[tileEntry + 8]);
                                game.checkLevelUp();
                                break;
                            default:
                                break;
                        }
                        break;
                    }

                    // Reached when the target is outside the map. The swing just animates.
                    faceSprite(index);
                    if (action[index] != 0) {
                        game.game.notifyEvent(32);
                    }
                    break;
                }
                case 7:
                case 8:
                case 9:
                case 10: {
                    // Each turn moves the sprite 5 px in x and 2 px in y towards the target, using
                    // the signs of the remaining offsets. A slide of 20 and 8 takes four turns:
                    // 20, 15, 10, then the step at 5 finishes.
                    int stepX = offsetX[index] < 0 ? -1 : offsetX[index] > 0 ? 1 : 0;
                    int stepY = offsetY[index] < 0 ? -1 : offsetY[index] > 0 ? 1 : 0;
                    offsetSprite(stepX * 5, stepY * 2, 0, index);
                    faceSprite(index);
                    if (offsetX[index] - stepX * 5 == 0 && offsetY[index] - stepY * 2 == 0) {
                        // sliding finished: swap the unit into the target cell
                        int nextX = x + (stepX + stepY < 0 ? -1 : stepX + stepY > 0 ? 1 : 0);
                        int nextZ = z - (stepX - stepY < 0 ? -1 : stepX - stepY > 0 ? 1 : 0);
                        // The unit's grid byte moves into the target cell, the byte it covered is
                        // restored to the old cell, and the target's previous byte becomes the new
                        // underlay.
                        byte displaced = game.occupancyGrid[nextX * dimY * dimZ + y * dimZ + nextZ];
                        game.occupancyGrid[nextX * dimY * dimZ + y * dimZ + nextZ] = game.occupancyGrid[x * dimY * dimZ + y * dimZ + z];
                        game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] = underlay[index];
                        underlay[index] = displaced;
                        offsetY[index] = offsetX[index] = 0;
                        // place rebuilds the absolute sprite position, which clears any drift from
                        // the per-step moves.
                        place(nextX, y, nextZ, index);
                        // For a kind -1 unit, a type 4 cell one layer below slot 0's new position
                        // is triggered passively (passive 1).
                        if (kind[index] == -1
                                && (game.tileData[game.occupancyGrid[posX[0] * dimY * dimZ + (posY[0] - 1) * dimZ + posZ[0]] * 10 + 3] & 0x7f) == 4) {
                            applyTerrainEffect(posX[0], posY[0] - 1, posZ[0], 1);
                        }

                        setAction(0, index);
                        break;
                    }

                    offsetX[index] -= stepX * 5;
                    offsetY[index] -= stepY * 2;
                    break;
                }
                default:
                    break;
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Restores health to maximum. A non-hero unit's kind is then re-picked, since a full-health
     * unit uses entry + 14.
     */
    public void refill(int index) {
        if (kind[index] == -1) {
            int entry = game.heroEntry;
            game.entryData[entry + 4] = game.entryData[entry + 3];
        } else {
            byte x = posX[index];
            byte y = posY[index];
            byte z = posZ[index];
            short entry = game.entryOffsets[(game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 9] & 0xff) << 8
                    | game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 8] & 0xff];
            game.entryData[entry + 4] = game.entryData[entry + 3];
            updateKind(index);
        }

    }

    /**
     * Returns false when health would fall to zero or below. In that case the stored health is not
     * written, which leaves the caller to handle the defeat.
     */
    public boolean adjustHealth(int index, int amount) {
        int entry;
        if (kind[index] == -1) {
            entry = game.heroEntry;
        } else {
            byte x = posX[index];
            byte y = posY[index];
            byte z = posZ[index];
            entry = game.entryOffsets[(game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 9] & 0xff) << 8
                    | game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 8] & 0xff];
        }

        byte health = game.entryData[entry + 4];
        byte maxHealth = game.entryData[entry + 3];
        // Example: health 18, max 20 and amount +5 clamp to 20. Health 3 and amount -5 give -2,
        // which is a defeat.
        if (health + amount > maxHealth) {
            game.entryData[entry + 4] = maxHealth;
            updateKind(index);
        } else {
            if (health + amount <= 0) {
                if (kind[index] == -1) {
                    // For kind -1 the game-over sequence runs: it clears level slot 2, sets
                    // effectFlags to 4, pauses 500 ms and changes state.
                    game.clearSlot(2);
                    game.effectFlags = 4;
                    game.game.pause(500);
                    game.game.changeState(4);
                    return false;
                }

                return false;
            }

            game.entryData[entry + 4] = (byte) (health + amount);
            // Kind is re-picked after every change, so a unit can switch behaviour in the middle
            // of a fight.
            updateKind(index);
        }

        return true;
    }

    /**
     * entry + 3 is the mode and entry + 4 the switch state. The links come from linkBuffer: a
     * count byte at start, then that many two-byte entry indices, low byte first, so link 1 is at
     * start + 3 and start + 4.
     */
    private void applyTerrainEffect(int x, int y, int z, int passive) {
        // Passive 1 (stepping over the cell from above) suppresses event 8, which an active use
        // (passive 0) sends when nothing changes.
        int entryIndex = (game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 9] & 0xff) << 8
                | game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 8] & 0xff;
        short entry = game.entryOffsets[entryIndex];
        byte mode = game.entryData[entry + 3];
        byte state = game.entryData[entry + 4];
        // The link slot is looked up by the cell's grid byte; -1 means the tile has no links.
        short linkSlot = game.tileLinkSlot[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z]];
        if (linkSlot != -1) {
            int start = game.linkStarts[linkSlot] & 0xff;
            byte linkCount = game.linkBuffer[start];
            int events = 0;
            // mode 0 switches linked entries on, mode 1 off, mode 2 toggles them
            for (int link = 0; link < linkCount; link++) {
                int linkedIndex = (game.linkBuffer[start + link * 2 + 2] & 0xff) << 8 | game.linkBuffer[start + link * 2 + 1] & 0xff;
                short linkedEntry = game.entryOffsets[linkedIndex];
                switch (mode) {
                    case 0:
                        // state is read once before the loop. Every link therefore takes the same
                        // branch even though the first iteration already rewrites entry + 4.
                        if (state == 0) {
                            game.entryData[entry + 4] = 1;
                            // Linked entries with bit 0x80 of byte 2 are handed to applyEntry. Its
                            // result is added to events, and only a result of -1 falls back to the
                            // default state change.
                            if ((game.entryData[linkedEntry + 2] & 0x80) != 0) {
                                int result = game.applyEntry(linkedIndex, passive);
                                if (result != -1) {
                                    events |= result;
                                    break;
                                }
                            }

                            game.setEntryState(linkedEntry, 0);
                            // Bit 0x100 marks a changed link, and 0x10 is added when the linked
                            // entry's type is 7. Type 8 entries also have their unit switched
                            // through the level.
                            events |= 0x100;
                            if (game.getEntryType(linkedEntry) == 7) {
                                events |= 0x10;
                            }

                            if (game.getEntryType(linkedEntry) == 8) {
                                game.switchMonster(linkedIndex, true);
                            }
                            break;
                        }

                        // Already in the requested state: an active use reports event 8 once for
                        // each link.
                        if (passive == 0) {
                            events |= 8;
                        }
                        break;
                    case 1:
                        if (state == 1) {
                            game.entryData[entry + 4] = 0;
                            if ((game.entryData[linkedEntry + 2] & 0x80) != 0) {
                                int result = game.applyEntry(linkedIndex, passive);
                                if (result != -1) {
                                    events |= result;
                                    break;
                                }
                            }

                            game.setEntryState(linkedEntry, 1);
                            events |= 0x100;
                            if (game.getEntryType(linkedEntry) == 8) {
                                game.switchMonster(linkedIndex, false);
                            }
                            break;
                        }

                        if (passive == 0) {
                            events |= 8;
                        }
                        break;
                    case 2:
                        // The tile's own state flips only on the first link. Each linked entry
                        // then flips between states 0 and 1.
                        if (link == 0) {
                            if (state == 0) {
                                game.entryData[entry + 4] = 1;
                            } else {
                                game.entryData[entry + 4] = 0;
                            }
                        }

                        if ((game.entryData[linkedEntry + 2] & 0x80) != 0) {
                            int result = game.applyEntry(linkedIndex, passive);
                            if (result != -1) {
                                events |= result;
                                break;
                            }
                        }

                        if (game.getEntryState(linkedEntry) == 1) {
                            game.setEntryState(linkedEntry, 0);
                            if (game.getEntryType(linkedEntry) == 7) {
                                events |= 0x10;
                            }

                            if (game.getEntryType(linkedEntry) == 8) {
                                game.switchMonster(linkedIndex, true);
                            }
                        } else {
                            game.setEntryState(linkedEntry, 1);
                            if (game.getEntryType(linkedEntry) == 8) {
                                game.switchMonster(linkedIndex, false);
                            }
                        }

                        events |= 0x100;
                        break;
                    default:
                        break;
                }
            }

            // All flags collected over the links are sent as one event.
            if (events != 0) {
                game.game.notifyEvent(events);
            }
        } else if (passive == 0) {
            game.game.notifyEvent(8);
        }

    }

    public int getAction(int index) {
        return action[index];
    }

    /**
     * Offsets start at ±20 and ±8, signed by action and facing. Example: action 7 with facing 3
     * gives -20 and -8, which the slide turns into grid step x - 1.
     */
    public void setAction(int newAction, int index) {
        action[index] = (byte) newAction;
        // actions 7-10 slide the sprite towards a neighbouring cell
        switch (newAction) {
            case 7:
                offsetX[index] = 20;
                offsetY[index] = 8;
                switch (getFacing(index)) {
                    case 0:
                        offsetY[index] = (byte) -offsetY[index];
                        break;
                    case 2:
                        offsetX[index] = (byte) -offsetX[index];
                        break;
                    case 3:
                        offsetY[index] = (byte) -offsetY[index];
                        offsetX[index] = (byte) -offsetX[index];
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                offsetX[index] = -20;
                offsetY[index] = -8;
                switch (getFacing(index)) {
                    case 0:
                        offsetY[index] = (byte) -offsetY[index];
                        break;
                    case 2:
                        offsetX[index] = (byte) -offsetX[index];
                        break;
                    case 3:
                        offsetY[index] = (byte) -offsetY[index];
                        offsetX[index] = (byte) -offsetX[index];
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                offsetX[index] = 20;
                offsetY[index] = 8;
                switch (getFacing(index)) {
                    case 1:
                        offsetX[index] = (byte) -offsetX[index];
                        break;
                    case 2:
                        offsetX[index] = (byte) -offsetX[index];
                        offsetY[index] = (byte) -offsetY[index];
                        break;
                    case 3:
                        offsetY[index] = (byte) -offsetY[index];
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                offsetX[index] = -20;
                offsetY[index] = -8;
                switch (getFacing(index)) {
                    case 1:
                        offsetX[index] = (byte) -offsetX[index];
                        break;
                    case 2:
                        offsetX[index] = (byte) -offsetX[index];
                        offsetY[index] = (byte) -offsetY[index];
                        break;
                    case 3:
                        offsetY[index] = (byte) -offsetY[index];
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 9 adds one to the facing and 10 subtracts one, modulo 4. Example: facing 0 with 10 becomes
     * 3. Other directions are ignored.
     */
    public void turn(int direction, int index) {
        switch (direction) {
            case 9:
                setFacing((getFacing(index) + 1) % 4, index);
                break;
            case 10:
                setFacing((getFacing(index) + 3) % 4, index);
                break;
            default:
                break;
        }

    }

    /**
     * Sprite frames come in rows of three per facing. The new frame keeps the current column, so
     * facing 2 with frame 4 (facing 1, column 1) becomes frame 7. dir must be 0 to 3.
     */
    public void setFacing(int dir, int index) {
        facing[index] = (byte) dir;
        if (game.heroMode && kind[index] == -1) {
            index = 2;
        }

        renderer.setFrame(dir * 3 + renderer.getFrame(index) % 3, index);
    }

    public byte getFacing(int index) {
        return facing[index];
    }

    public void setRenderer(SpriteSheet spriteRenderer) {
        renderer = spriteRenderer;
    }

    /**
     * Advances the sprite one animation frame. During action 1 it shows column 1, then returns to
     * column 0 and ends the action. Other actions alternate columns 2 and 0.
     */
    public void faceSprite(int index) {
        if (facing[index] != -1) {
            int slot = index;
            if (game.heroMode && kind[index] == -1) {
                slot = 2;
            }

            switch (action[index]) {
                case 1:
                    if (renderer.getFrame(slot) % 3 == 1) {
                        renderer.setFrame(facing[index] * 3, slot);
                        setAction(0, index);
                        break;
                    }

                    renderer.setFrame(facing[index] * 3 + 1, slot);
                    break;
                default:
                    if (renderer.getFrame(slot) % 3 == 2) {
                        renderer.setFrame(facing[index] * 3, slot);
                        break;
                    }

                    renderer.setFrame(facing[index] * 3 + 2, slot);
                    break;
            }
        }
    }

    /**
     * Unplaced slots (facing -1) are not drawn. The sprite is drawn at its stored position plus
     * the camera offset, with the hit effect over it.
     */
    public void paint(Graphics graphics, int index) {
        if (facing[index] != -1) {
            int slot = index;
            if (game.heroMode && kind[index] == -1) {
                slot = 2;
            }

            renderer.drawFrame(graphics, slot, renderer.getFrame(slot), renderer.getX(slot) + game.cameraX, renderer.getY(slot) + game.cameraY);
            // Effect frame is 5 minus the timer, so a timer started at 3 shows frames 2, 3 and 4
            // over three paints.
            if (effectTimer[index] % 4 != 0) {
                if ((flags & 0x80) != 0) {
                    game.effectSheet.drawFrame(graphics, 0, 5 - effectTimer[index], renderer.getX(slot) + 12 + game.cameraX, renderer.getY(slot) + 26 + game.cameraY);
                } else {
                    game.effectSheet.drawFrame(graphics, 0, 5 - effectTimer[index], renderer.getX(slot) + 12 + game.cameraX, renderer.getY(slot) + 13 + game.cameraY);
                }

                // The countdown runs only when the slot is painted, so a defeated unit's entry
                // stays active until it has been drawn three times.
                --effectTimer[index];
                // a defeated unit's entry is retired once its hit effect ends
                if (effectTimer[index] % 4 == 0 && action[index] == -1) {
                    byte x = posX[index];
                    byte y = posY[index];
                    byte z = posZ[index];
                    short entry = game.entryOffsets[(game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 9] & 0xff) << 8
                            | game.tileData[game.occupancyGrid[x * dimY * dimZ + y * dimZ + z] * 10 + 8] & 0xff];
                    game.setEntryState(entry, 1);
                }

            }
        }
    }
}
