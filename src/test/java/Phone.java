import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts IsoRPG once in MicroEmulator's headless phone and drives it as a player: menus through
 * their commands, keys through the canvas. Each tick is the game loop's own tick, run here
 * instead of on the loop thread so that the tests decide when time passes.
 */
public class Phone {
    static IsoRPG game;
    static Object firstScreen;

    static IsoRPG start() {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            IsoRPG.options[0] = false;
            Headless.main(new String[] {"--appclassloader", "system", "IsoRPG"});
            game = (IsoRPG)MIDletBridge.getCurrentMIDlet();
            firstScreen = shown();
            game.pauseApp();
        }
        return game;
    }

    /**
     * The screen the phone shows; Display.setCurrent takes effect a little later.
     */
    static Object shown() {
        for (int i = 0; i < 100 && Display.getDisplay(game).getCurrent() == null; ++i) {
            game.pause(10);
        }
        return Display.getDisplay(game).getCurrent();
    }

    static DungeonLevel newGame(String name, String hero, String code) {
        start().showScreen(2);
        game.nameField.setString(name);
        game.heroField.setString(hero);
        game.codeField.setString(code);
        game.commandAction(game.okCommand, game.newGame);
        return game.dungeon;
    }

    static void tick(int count) {
        for (int i = 0; i < count; ++i) {
            game.tick();
        }
    }

    /**
     * Presses each key of the text in turn ('0'..'9'), and lets the hero finish what it does.
     */
    static void keys(String text) {
        for (int i = 0; i < text.length(); ++i) {
            press(text.charAt(i));
        }
    }

    /**
     * Selects the item of a menu as the phone's select key does.
     */
    static void select(List menu, String item) {
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getString(i).equals(item)) {
                menu.setSelectedIndex(i, true);
                game.commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        }
        throw new AssertionError(item + " is not in the menu");
    }

    static void press(int keyCode) {
        game.canvas.keyPressed(keyCode);
        tick(1);
        for (int i = 0; i < 10 && game.dungeon.actors[0].action[0] != 0; ++i) {
            tick(1);
        }
    }

    /**
     * The hero's cell as x, y, z.
     */
    static String heroCell() {
        UnitGroup hero = game.dungeon.actors[0];
        return hero.posX[0] + "," + hero.posY[0] + "," + hero.posZ[0];
    }

    /**
     * Turns the hero toward each rat that comes up to it and strikes, until one more rat is dead.
     */
    static void fightUntilARatDies() {
        int dead = deadRats();
        for (int i = 0; i < 3000 && deadRats() == dead; ++i) {
            int facing = facingTowardARat();
            if (facing == -1) {
                tick(1);
            }
            else {
                keys(facing == game.dungeon.actors[0].getFacing(0) ? "5" : "6");
            }
        }
    }

    static int deadRats() {
        UnitGroup rats = game.dungeon.actors[1];
        return (rats.action[0] == -1 ? 1 : 0) + (rats.action[1] == -1 ? 1 : 0);
    }

    /**
     * The facing that turns the hero toward a live rat next to it, or -1 where none is.
     */
    static int facingTowardARat() {
        UnitGroup hero = game.dungeon.actors[0];
        UnitGroup rats = game.dungeon.actors[1];
        for (int i = 0; i < 2; ++i) {
            int dx = rats.posX[i] - hero.posX[0];
            int dz = rats.posZ[i] - hero.posZ[0];
            if (rats.action[i] != -1 && Math.abs(dx) + Math.abs(dz) == 1) {
                return dz == -1 ? 0 : dx == 1 ? 1 : dz == 1 ? 2 : 3;
            }
        }
        return -1;
    }
}
