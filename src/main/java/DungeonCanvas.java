import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: the level as DungeonLevel renders it, the text box of the current game state
 * over it, and the loading message. Keys are handed to the game loop through IsoRPG.keyCode.
 */
public class DungeonCanvas extends Canvas {
    IsoRPG game;
    /**
     * Set while the game is shown; updateTurn does nothing without it.
     */
    public boolean active;

    public DungeonCanvas(IsoRPG game) {
        this.game = game;
    }

    protected void paint(Graphics graphics) {
        DungeonLevel dungeon = this.game.dungeon;
        // render clears only the 132 x 176 area of the game's phone.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        dungeon.render(graphics);
        switch (this.game.gameState) {
            case 0:
            case 1: {
                this.drawTextBox(graphics, IsoRPG.getText(dungeon.effectFlags & 0xFFFF));
                break;
            }
            case 4: {
                // effectFlags 3 is a won game; the hero mode saves no score code.
                String text = IsoRPG.getText(dungeon.effectFlags);
                if (dungeon.effectFlags == 3 && !dungeon.heroMode) {
                    text += " " + this.game.profile[1];
                }
                this.drawTextBox(graphics, text);
                break;
            }
        }
        if (dungeon.message != null) {
            this.drawTextBox(graphics, dungeon.message);
        }
    }

    protected void keyPressed(int keyCode) {
        if (this.game.gameState == 4) {
            this.game.showScreen(1);
        }
        else if (!this.game.keyBusy) {
            this.game.keyCode = keyCode;
        }
    }

    /**
     * Breaks the text at spaces into lines at most 120 px wide and draws them centred in a box.
     */
    void drawTextBox(Graphics graphics, String text) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Vector lines = new Vector();
        String line = "";
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf(' ', pos);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(pos, end);
            if (line.length() > 0 && font.stringWidth(line + " " + word) > 120) {
                lines.addElement(line);
                line = word;
            }
            else {
                line = line.length() > 0 ? line + " " + word : word;
            }
            pos = end + 1;
        }
        lines.addElement(line);
        int height = lines.size() * font.getHeight() + 8;
        int top = 88 - height / 2;
        graphics.setColor(0);
        graphics.fillRect(2, top, 128, height);
        graphics.setColor(16777215);
        graphics.drawRect(2, top, 127, height - 1);
        graphics.setFont(font);
        for (int i = 0; i < lines.size(); ++i) {
            graphics.drawString((String)lines.elementAt(i), 66, top + 4 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }
}
