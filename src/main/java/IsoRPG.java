import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It owns the screens (main menu, new game form, the game canvas), the game loop
 * thread, the record store and the texts. DungeonLevel reads and writes the plain fields below
 * while it handles keys and turns.
 */
public class IsoRPG extends MIDlet implements CommandListener, Runnable {
    /**
     * Sound, (unused), vibration.
     */
    public static boolean[] options = {true, true, true};
    static String[] texts;
    /**
     * Player name, score code, hero name and code. loadProfile fills the first two.
     */
    public String[] profile = {"", "", "", ""};
    public DungeonCanvas canvas;
    public DungeonLevel dungeon;
    /**
     * 65535 means no key is pending.
     */
    public int keyCode = 65535;
    public boolean keyBusy;
    public int screen;
    public int gameState;
    public int stateTicks;
    public int loadState;
    public boolean skipNextKey;
    public boolean effectPending;
    public int pendingAction;
    volatile Thread loop;
    List menu;
    List pauseMenu;
    Form newGame;
    TextField nameField;
    TextField heroField;
    TextField codeField;
    Command okCommand = new Command("OK", Command.OK, 1);

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new DungeonCanvas(this);
            this.dungeon = new DungeonLevel(this);
            this.dungeon.loadProfile(1);
            this.showScreen(1);
        }
        this.loop = new Thread(this);
        this.loop.start();
    }

    protected void pauseApp() {
        this.loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        this.loop = null;
    }

    /**
     * The game loop: one tick about every 100 ms while the game canvas is shown.
     */
    public void run() {
        while (this.loop == Thread.currentThread()) {
            if (this.screen == 13) {
                this.tick();
            }
            this.pause(100);
        }
    }

    void tick() {
        ++this.stateTicks;
        if (this.gameState == 2) {
            this.changeState(3);
        }
        this.dungeon.updateTurn();
        if (this.loadState == 1) {
            this.dungeon.message = null;
        }
        this.canvas.repaint();
    }

    /**
     * 0 shows a message tile's text and 1 the intro until a key, 2 goes on to 3, 3 is play and 4
     * the end of the game.
     */
    public void changeState(int state) {
        this.gameState = state;
        this.stateTicks = 0;
    }

    /**
     * 1 is the main menu, 2 the new game form, 13 the game canvas and 14 the pause menu.
     */
    public void showScreen(int screen) {
        this.screen = screen;
        Displayable shown = this.canvas;
        switch (screen) {
            case 1: {
                this.menu = new List("IsoRPG", List.IMPLICIT);
                this.menu.append("New game", null);
                if (this.dungeon.hasSavedSlot(2)) {
                    this.menu.append("Continue", null);
                }
                this.menu.append("Exit", null);
                shown = this.menu;
                break;
            }
            case 2: {
                // Name and score code must fit the 27-byte profile record together.
                this.newGame = new Form("New game");
                this.newGame.append(this.nameField = new TextField("Your name", this.profile[0], 10, TextField.ANY));
                this.newGame.append(this.heroField = new TextField("Hero name", "", 10, TextField.ANY));
                this.newGame.append(this.codeField = new TextField("Code", "", 4, TextField.ANY));
                this.newGame.addCommand(this.okCommand);
                shown = this.newGame;
                break;
            }
            case 13: {
                this.canvas.active = true;
                break;
            }
            case 14: {
                this.pauseMenu = new List("Pause", List.IMPLICIT);
                this.pauseMenu.append("Resume", null);
                this.pauseMenu.append("Save", null);
                this.pauseMenu.append("Main menu", null);
                shown = this.pauseMenu;
                break;
            }
        }
        shown.setCommandListener(this);
        Display.getDisplay(this).setCurrent(shown);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (displayable == this.newGame) {
            this.profile[0] = this.nameField.getString();
            this.profile[2] = this.heroField.getString();
            this.profile[3] = this.codeField.getString();
            // loadProfile brings the name back at the next start, so a continued game ends with
            // the score code for the name it was started with.
            this.dungeon.saveProfile(1);
            this.dungeon.experience = 0L;
            this.dungeon.level = 0;
            this.dungeon.effectFlags = 0;
            this.dungeon.message = null;
            this.dungeon.loadMap(true);
            this.changeState(1);
            this.showScreen(13);
        }
        else if (displayable == this.pauseMenu) {
            // This answers the pause that updateTurn left pending on key -12.
            this.pendingAction = 0;
            String item = this.pauseMenu.getString(this.pauseMenu.getSelectedIndex());
            if (item.equals("Save")) {
                this.dungeon.saveGame(2);
            }
            this.showScreen(item.equals("Main menu") ? 1 : 13);
        }
        else if (displayable == this.menu) {
            String item = this.menu.getString(this.menu.getSelectedIndex());
            if (item.equals("New game")) {
                this.showScreen(2);
            }
            else if (item.equals("Continue")) {
                this.continueGame();
            }
            else {
                this.destroyApp(true);
                this.notifyDestroyed();
            }
        }
    }

    /**
     * loadGame restores fields only, so the map and the saved level are loaded around it, and the
     * hero is put on its saved cell with the hero marker written into the grid, as useExit does.
     */
    void continueGame() {
        DungeonLevel dungeon = this.dungeon;
        dungeon.level = 0;
        dungeon.effectFlags = 0;
        dungeon.message = null;
        dungeon.loadMap(false);
        dungeon.loadGame(2);
        try {
            dungeon.loadLevel(dungeon.levelIndex);
        }
        catch (IOException ex) {}
        UnitGroup hero = dungeon.actors[0];
        int cell = hero.posX[0] * dungeon.mapHeight * dungeon.mapDepth + hero.posY[0] * dungeon.mapDepth + hero.posZ[0];
        hero.place(hero.posX[0], hero.posY[0], hero.posZ[0], 0);
        hero.renderer.setFrame(hero.facing[0] * 3, 0);
        hero.setAction(0, 0);
        dungeon.moveMonsters();
        hero.underlay[0] = dungeon.occupancyGrid[cell];
        dungeon.occupancyGrid[cell] = (byte)(dungeon.tileData.length / 10 - 1);
        this.changeState(3);
        this.showScreen(13);
    }

    /**
     * One record per slot: slot 1 holds the profile and slot 2 the saved game. Returns null where
     * the slot holds nothing.
     */
    public byte[] readRecord(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("isorpg", true);
            try {
                return store.getRecord(slot);
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {
            return null;
        }
    }

    public int writeRecord(byte[] data, int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("isorpg", true);
            try {
                // Record ids start at 1, so empty records fill the ids below the slot.
                while (store.getNextRecordID() <= slot) {
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(slot, data, 0, data.length);
                return data.length;
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {
            return -1;
        }
    }

    /**
     * A short tone for an event; the higher its bit, the higher the tone.
     */
    public void notifyEvent(int flags) {
        if (options[0]) {
            int note = 60;
            for (int bits = flags; bits > 1; bits >>= 1) {
                note += 2;
            }
            try {
                Manager.playTone(note, 60, 50);
            }
            catch (Exception ex) {}
        }
    }

    public void pause(int ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {}
    }

    /**
     * Line id of the UTF-8 resource /text, one text a line.
     */
    public static String getText(int id) {
        if (texts == null) {
            try {
                InputStream input = IsoRPG.class.getResourceAsStream("/text");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int b = input.read(); b != -1; b = input.read()) {
                    bytes.write(b);
                }
                input.close();
                String all = new String(bytes.toByteArray(), "UTF-8");
                int count = 1;
                for (int i = all.indexOf('\n'); i != -1; i = all.indexOf('\n', i + 1)) {
                    ++count;
                }
                String[] lines = new String[count];
                int start = 0;
                for (int i = 0; i < count; ++i) {
                    int end = all.indexOf('\n', start);
                    lines[i] = all.substring(start, end == -1 ? all.length() : end);
                    start = end + 1;
                }
                texts = lines;
            }
            catch (Exception ex) {
                return "";
            }
        }
        return texts[id];
    }

    /**
     * The score code: the experience in base 36, then two base-36 digits that mix the experience
     * with the player's name, so a code only fits the name it was made for.
     */
    public static String encodeScore(String name, long experience) {
        int check = (int)(experience % 1296);
        for (int i = 0; i < name.length(); ++i) {
            check = (check * 31 + name.charAt(i)) % 1296;
        }
        return (Long.toString(experience, 36) + Integer.toString(check + 1296, 36).substring(1)).toUpperCase();
    }
}
