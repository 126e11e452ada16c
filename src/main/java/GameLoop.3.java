import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the menu screens for the party, difficulty, soldier and trade views. Which panel is drawn
 * depends on state, cursor, selected and itemCursor, so input handling must keep these within the
 * ranges each draw method indexes.
 */
public class GameLoop implements Runnable {
    private GameScreen renderer;
    private int state;
    private int cursor;
    private int selected;
    private int itemCursor;
    private int itemCount;
    private int chapter;
    private String[] itemNames;
    private int[] itemIds;
    private Hero[] units;
    protected static int partySize;
    protected static boolean[] flags;
    private int[][] accessorySlots;
    private int bonusCount;
    private int[][] dialogs;
    private String[] labels2;
    private String[] jobNames;
    private String[] descriptions;
    private String[] charmNames;
    private int detailOffset;
    private int scrollOffset;
    private boolean canCraft;
    private int price;
    private int difficultyLevel;
    private int heroSpeed;
    private int[] skillMap = { 1, 3, 0, 3, 2, 3, 1, 0, 1 };
    int offsetY;

    // Unit detail window: mode picks the tab, index the accessory row, unit the shown unit.
    private void drawUnitDetail(Graphics g, int mode, int index, int unit) {
        // The anchor constants come from Graphics. 17 is TOP|HCENTER, 20 is TOP|LEFT and 24 is
        // TOP|RIGHT, so labels start at a left edge while values end at a right edge.
        renderer.drawSprite(g, "ui", 971, ScreenUtils.centerX,
                ScreenUtils.centerY - 61, 17);
        renderer.fillRect(g, 16777215, ScreenUtils.centerX - 87,
                ScreenUtils.centerY - 49, 176, 12);
        renderer.fillRect(g, 6389898, ScreenUtils.centerX - 86,
                ScreenUtils.centerY - 40, 174, 85);
        renderer.fillRect(g, 863340, ScreenUtils.centerX - 86,
                ScreenUtils.centerY + 42, 174, 55);
        // 16777215 is 0xFFFFFF, which is white. The separator lines are drawn after the fills so
        // the fills do not cover them.
        g.setColor(16777215);
        g.drawLine(ScreenUtils.centerX - 87, ScreenUtils.centerY - 40,
                ScreenUtils.centerX - 87, ScreenUtils.centerY + 36);
        g.drawLine(ScreenUtils.centerX + 86, ScreenUtils.centerY - 40,
                ScreenUtils.centerX + 86, ScreenUtils.centerY + 36);
        renderer.fillRect(g, 16777215, ScreenUtils.centerX - 87,
                ScreenUtils.centerY + 34, 176, 17);
        g.setColor(4747456);
        g.drawLine(ScreenUtils.centerX - 87, ScreenUtils.centerY + 52,
                ScreenUtils.centerX - 87, ScreenUtils.centerY + 97);
        g.drawLine(ScreenUtils.centerX + 86, ScreenUtils.centerY + 52,
                ScreenUtils.centerX + 86, ScreenUtils.centerY + 97);
        g.drawLine(ScreenUtils.centerX - 87, ScreenUtils.centerY + 97,
                ScreenUtils.centerX + 86, ScreenUtils.centerY + 97);
        // The black outer border goes last so it sits on top of every panel edge drawn before it.
        g.setColor(0);
        g.drawLine(ScreenUtils.centerX - 88, ScreenUtils.centerY - 49,
                ScreenUtils.centerX - 88, ScreenUtils.centerY + 98);
        g.drawLine(ScreenUtils.centerX + 87, ScreenUtils.centerY - 49,
                ScreenUtils.centerX + 87, ScreenUtils.centerY + 98);
        g.drawLine(ScreenUtils.centerX - 88, ScreenUtils.centerY + 51,
                ScreenUtils.centerX + 87, ScreenUtils.centerY + 51);
        g.drawLine(ScreenUtils.centerX - 88, ScreenUtils.centerY + 98,
                ScreenUtils.centerX + 87, ScreenUtils.centerY + 98);
        // Font.getFont(0, 0, 8) asks for the system face, plain style, small size. Row spacing
        // below assumes this font height.
        g.setFont(Font.getFont(0, 0, 8));
        switch (mode) {
        case 0:
            paintVerticalMenu(g, selected, 3, ScreenUtils.centerY - 38);
            renderer.fillRect(g, 16777215, ScreenUtils.centerX + 82,
                    ScreenUtils.centerY - 38, 2, 47);
            renderer.drawSprite(g, "ui", 926, ScreenUtils.centerX - 84,
                    ScreenUtils.centerY - 50, 20);
            renderer.drawSprite(g, "ui", 924, ScreenUtils.centerX - 40,
                    ScreenUtils.centerY - 50, 20);
            renderer.drawSprite(g, "ui", 925, ScreenUtils.centerX - 5,
                    ScreenUtils.centerY - 50, 20);
            // The extra tab sprite appears only for units after index 0, so unit 0 gets one tab
            // fewer in modes 0–2.
            if (unit > 0)
                renderer.drawSprite(g, "ui", 969, ScreenUtils.centerX + 23,
                        ScreenUtils.centerY - 50, 20);
            renderer.drawSprite(g, "ui", 980, ScreenUtils.centerX - 85,
                    ScreenUtils.centerY + 37, 20);
            renderer.drawSprite(g, "ui", 984, ScreenUtils.centerX + 38,
                    ScreenUtils.centerY + 37, 20);
            g.setColor(0);
            g.drawString("\u4F53\u529B", ScreenUtils.centerX - 63,
                    ScreenUtils.centerY - 37 - 2, 20);
            g.drawString("\u8010\u529B", ScreenUtils.centerX - 63,
                    ScreenUtils.centerY - 37 + 18 - 2, 20);
            g.drawString("\u667A\u529B", ScreenUtils.centerX - 63,
                    ScreenUtils.centerY - 37 + 36 - 2, 20);
            // Values use anchor 24, so their right edge lines up at centerX + 59 whatever the
            // digit count.
            g.drawString(units[unit].getStat(0) + "", ScreenUtils.centerX + 59,
                    ScreenUtils.centerY - 37 - 2, 24);
            g.drawString(units[unit].getStat(1) + "", ScreenUtils.centerX + 59,
                    ScreenUtils.centerY - 37 + 18 - 2, 24);
            g.drawString(units[unit].getStat(2) + "", ScreenUtils.centerX + 59,
                    ScreenUtils.centerY - 37 + 36 - 2, 24);
            // The fourth row is drawn in white rather than black so it stands apart from the three
            // stats above it.
            g.setColor(16777215);
            g.drawString("\u70B9", ScreenUtils.centerX - 63,
                    ScreenUtils.centerY - 37 + 54 - 2, 20);
            g.drawString(units[unit].getStat(3) + "", ScreenUtils.centerX + 59,
                    ScreenUtils.centerY - 37 + 54 - 2, 24);
            break;
        case 1:
            paintVerticalMenu(g, selected, 3, ScreenUtils.centerY - 38);
            renderer.fillRect(g, 16777215, ScreenUtils.centerX + 82,
                    ScreenUtils.centerY - 38, 2, 47);
            renderer.drawSprite(g, "ui", 923, ScreenUtils.centerX - 84,
                    ScreenUtils.centerY - 50, 20);
            renderer.drawSprite(g, "ui", 927, ScreenUtils.centerX - 40,
                    ScreenUtils.centerY - 50, 20);
            renderer.drawSprite(g, "ui", 925, ScreenUtils.centerX - 5,
                    ScreenUtils.centerY - 50, 20);
            if (unit > 0)
                renderer.drawSprite(g, "ui", 969, ScreenUtils.centerX + 23,
                        ScreenUtils.centerY - 50, 20);
            renderer.drawSprite(g, "ui", 980, ScreenUtils.centerX - 85,
                    ScreenUtils.centerY + 37, 20);
            renderer.drawSprite(g, "ui", 984, ScreenUtils.centerX + 38,
                    ScreenUtils.centerY + 37, 20);
            g.setColor(0);
            // Item ids are 1-based and itemNames is 0-based, so id 1 reads itemNames[0]. A tile
            // value of 0 would throw ArrayIndexOutOfBoundsException.
            g.drawString(itemNames[units[unit].frontTile - 1],
                    ScreenUtils.centerX - 63, ScreenUtils.centerY - 36 - 3, 20);
            g.drawString("+ " + units[unit].chargeLevel, ScreenUtils.centerX
                    + 59, ScreenUtils.centerY - 36 - 3, 24);
            g.drawString(itemNames[units[unit].backTile - 1],
                    ScreenUtils.centerX - 63, ScreenUtils.centerY - 36 + 18 - 3,
                    20);
            // An effectType of 0 means no effect. The placeholder branch covers that case so
            // itemNames is never read at -1.
            if (units[unit].effectType > 0) {
                g.drawString(itemNames[units[unit].effectType - 1],
                        ScreenUtils.centerX - 63, ScreenUtils.centerY - 36 + 36
                                - 3, 20);
                g.drawString(
                        units[unit].effectTimer / 600 + ":"
                                + units[unit].effectTimer % 60,
                        ScreenUtils.centerX + 30,
                        ScreenUtils.centerY - 36 + 36 - 3, 20);
            } else {
                g.drawString("---------", ScreenUtils.centerX - 63,
                        ScreenUtils.centerY - 36 + 36 - 3, 20);
                g.drawString("00:00", ScreenUtils.centerX + 30,
                        ScreenUtils.centerY - 36 + 36 - 3, 20);
            }
            g.setColor(16777215);
            // The white hint line follows the row picked by selected. Rows 0–2 match the three
            // rows drawn above.
            if (selected == 0)
                g.drawString("\u653B\u51FB\u529B : "
                        + units[unit].getAttack(2),
                        ScreenUtils.centerX, ScreenUtils.centerY + 20 - 4, 17);
            else if (selected == 1)
                g.drawString("\u9632\u5FA1\u529B : "
                        + units[unit].getDefense(2),
                        ScreenUtils.centerX, ScreenUtils.centerY + 20 - 4, 17);
            else if (selected == 2)
                if (units[unit].effectType > 0)
                    g.drawString(charmNames[units[unit].effectType - 65],
                            ScreenUtils.centerX, ScreenUtils.centerY + 20 - 4,
                            17);
                else
                    g.drawString(charmNames[3], ScreenUtils.centerX,
                            ScreenUtils.centerY + 20 - 4, 17);
            // The dialog is painted last so it covers the tab body.
            if (state == 1)
                paintDialog(g, "\u8F7D\u5165\u8D44\u6E90.", "", 0);
            break;
        case 2:
            paintVerticalMenu(g, selected, 3, ScreenUtils.centerY - 38);
            renderer.fillRect(g, 16777215, ScreenUtils.centerX + 82,
                    ScreenUtils.centerY - 38, 2, 47);
            renderer.drawSprite(g, "ui", 923, ScreenUtils.centerX - 84,
                    ScreenUtils.centerY - 50, 20);
            renderer.drawSprite(g, "ui", 924, ScreenUtils.centerX - 40,
                    ScreenUtils.centerY - 50, 20);
            renderer.drawSprite(g, "ui", 928, ScreenUtils.centerX - 5,
                    ScreenUtils.centerY - 50, 20);
            if (unit > 0)
                renderer.drawSprite(g, "ui", 969, ScreenUtils.centerX + 23,
                        ScreenUtils.centerY - 50, 20);
            renderer.drawSprite(g, "ui", 980, ScreenUtils.centerX - 85,
                    ScreenUtils.centerY + 37, 20);
            renderer.drawSprite(g, "ui", 984, ScreenUtils.centerX + 38,
                    ScreenUtils.centerY + 37, 20);
            g.setColor(0);
            // Shows itemCount accessory rows spaced 18 px apart. accessorySlots[j] holds {item id,
            // count} and must have at least itemCount entries.
            for (int j = 0; j < itemCount; j++) {
                g.drawString(itemNames[accessorySlots[j][0] - 1],
                        ScreenUtils.centerX - 61, ScreenUtils.centerY - 37 + j
                                * 18 - 2, 20);
                g.drawString(accessorySlots[j][1] + "\u4E2A",
                        ScreenUtils.centerX + 58, ScreenUtils.centerY - 37 + j
                                * 18 - 2, 24);
            }
            // Only ids of 60 and above have an itemIds entry, indexed from 60. For example, id 62
            // reads itemIds[2].
            if (accessorySlots[index][0] > 59) {
                g.setColor(16777215);
                g.drawString("\u4F53\u529B " + itemIds[accessorySlots[index][0] - 60] + "% \u6062\u590D",
                        ScreenUtils.centerX, ScreenUtils.centerY + 20 - 4, 17);
            }
            break;
        case 3:
            // This tab has two rows, so its white marker bar is 31 px high instead of 47.
            paintVerticalMenu(g, selected, 2, ScreenUtils.centerY - 38);
            renderer.fillRect(g, 16777215, ScreenUtils.centerX + 82,
                    ScreenUtils.centerY - 38, 2, 31);
            renderer.drawSprite(g, "ui", 923, ScreenUtils.centerX - 84,
                    ScreenUtils.centerY - 50, 20);
            renderer.drawSprite(g, "ui", 924, ScreenUtils.centerX - 40,
                    ScreenUtils.centerY - 50, 20);
            renderer.drawSprite(g, "ui", 925, ScreenUtils.centerX - 5,
                    ScreenUtils.centerY - 50, 20);
            renderer.drawSprite(g, "ui", 968, ScreenUtils.centerX + 23,
                    ScreenUtils.centerY - 50, 20);
            renderer.drawSprite(g, "ui", 984, ScreenUtils.centerX + 38,
                    ScreenUtils.centerY + 37, 20);
            g.setColor(0);
            g.drawString("\u81EA\u52A8\u653B\u51FB", ScreenUtils.centerX,
                    ScreenUtils.centerY - 36 - 2, 17);
            g.drawString("\u534F\u540C\u653B\u51FB", ScreenUtils.centerX,
                    ScreenUtils.centerY - 36 + 18 - 2, 17);
            g.setColor(16777215);
            if (selected == 0) {
                g.drawString("\u53D1\u73B0\u654C\u4EBA\u81EA\u52A8\u653B\u51FB",
                        ScreenUtils.centerX, ScreenUtils.centerY - 1, 17);
                // The second hint line sits one font height below the first, so it follows
                // whatever font is current.
                g.drawString("\u53D7\u5230\u653B\u51FB\u81EA\u52A8\u53CD\u51FB.",
                        ScreenUtils.centerX,
                        ScreenUtils.centerY + g.getFont().getHeight() - 2, 17);
            } else {
                g.drawString("\u4E0E\u73A9\u5BB6\u5171\u540C\u653B\u51FB",
                        ScreenUtils.centerX, ScreenUtils.centerY - 1, 17);
                g.drawString("\u8DDF\u968F\u73A9\u5BB6\u653B\u51FB.",
                        ScreenUtils.centerX,
                        ScreenUtils.centerY + g.getFont().getHeight() - 2, 17);
            }
            break;
        }
        // Footer rows i = 1..3 sit 10 px apart. Row 1 gets a single sprite; rows 2 and 3 get a
        // pair, one per value column.
        for (int i = 1; i < 4; i++) {
            renderer.drawSprite(g, "ui", 919 + i, ScreenUtils.centerX - 76,
                    ScreenUtils.centerY + 44 + i * 10, 20);
            if (i == 1)
                renderer.drawSprite(g, "ui", 943, ScreenUtils.centerX + 46,
                        ScreenUtils.centerY + 46 + i * 10, 20);
            else {
                renderer.drawSprite(g, "ui", 941, ScreenUtils.centerX + 48,
                        ScreenUtils.centerY + 46 + i * 10, 20);
                renderer.drawSprite(g, "ui", 940, ScreenUtils.centerX + 77,
                        ScreenUtils.centerY + 46 + i * 10, 20);
            }
        }
        // Footer numbers are drawn after the icons so they sit on top. Column x + 34 shows the
        // first value of each pair and x + 69 the second.
        renderer.drawNumber(g, 2, units[unit].hp, ScreenUtils.centerX + 34,
                ScreenUtils.centerY + 46 + 10, 20);
        renderer.drawNumber(g, 2, units[unit].mp, ScreenUtils.centerX + 69,
                ScreenUtils.centerY + 46 + 10, 20);
        renderer.drawNumber(g, 2, units[unit].getAttack(0),
                ScreenUtils.centerX + 34, ScreenUtils.centerY + 46 + 20, 20);
        renderer.drawNumber(g, 2, units[unit].getAttack(1),
                ScreenUtils.centerX + 69, ScreenUtils.centerY + 46 + 20, 20);
        renderer.drawNumber(g, 2, units[unit].getDefense(0),
                ScreenUtils.centerX + 34, ScreenUtils.centerY + 46 + 30, 20);
        renderer.drawNumber(g, 2, units[unit].getDefense(1),
                ScreenUtils.centerX + 69, ScreenUtils.centerY + 46 + 30, 20);
    }

    /**
     * Four difficulty rows. Only the first heroSpeed rows show a name; the rest show dashes. For
     * example, heroSpeed 2 gives two names and two placeholder rows.
     */
    private void drawDifficultySelect(Graphics g) {
        g.setFont(Font.getFont(0, 0, 8));
        renderer.drawPanel(g, ScreenUtils.centerY - 67, 121);
        paintVerticalMenu(g, cursor, 4, ScreenUtils.centerY - 54);
        g.setColor(0);
        for (int i = 0; i < 4; i++)
            if (i < heroSpeed)
                g.drawString("\u96BE\u5EA6 " + (i + 1), ScreenUtils.centerX,
                        ScreenUtils.centerY - 53 + i * 18, 17);
            else
                g.drawString("-- -- --", ScreenUtils.centerX,
                        ScreenUtils.centerY - 53 + i * 18, 17);

        g.setColor(16777215);
        // The line below the list shows difficultyLevel as stored, while list rows show i + 1.
        g.drawString("\u96BE\u5EA6 " + difficultyLevel + " \u8FDB\u884C\u4E2D",
                ScreenUtils.centerX, ScreenUtils.centerY + 10 + 15 - 2, 17);
        // State picks an overlay dialog. The last argument (0 or 1) is passed to paintDialog
        // unchanged.
        if (state == 1)
            paintDialog(g, "\u8FDB\u884C\u4E2D\u7684\u96BE\u5EA6", "", 0);
        else if (state == 2)
            paintDialog(g, "\u4EFB\u52A1\u521D\u59CB\u5316", "", 1);
        else if (state == 3)
            paintDialog(g, "\u4E0D\u80FD\u9009\u62E9", "", 0);
        // Drawn after the dialog, so this sprite stays visible over it.
        renderer.drawSprite(g, "ui", 983, ScreenUtils.centerX,
                ScreenUtils.centerY + 26 + 20, 17);
    }

    private void drawSoldierMenu(Graphics g) {
        g.setFont(Font.getFont(0, 0, 8));
        // State 0 is the two-option choice. States 1 and 2 are lists. States 3–7 show only a
        // message.
        if (state == 0) {
            renderer.drawPanel(g, ScreenUtils.centerY - 46, 75);
            paintVerticalMenu(g, cursor, 2, ScreenUtils.centerY - 33);
            g.setColor(0);
            g.drawString("\u4F63\u5175\u4FDD\u7BA1", ScreenUtils.centerX,
                    ScreenUtils.centerY - 32, 17);
            g.drawString("\u53EC\u5524\u4F63\u5175", ScreenUtils.centerX,
                    ScreenUtils.centerY - 32 + 18, 17);
            renderer.drawSprite(g, "ui", 983, ScreenUtils.centerX,
                    ScreenUtils.centerY + 20, 17);
        } else if (state == 1) {
            renderer.drawFramedPanel(g, ScreenUtils.centerY - 55, 131);
            paintSpacedMenu(g, selected, 3, ScreenUtils.centerY - 41);
            g.setColor(0);
            // units[0] is skipped, so the list shows units 1..partySize-1. Row i is units[i + 1],
            // and tier is 1-based in jobNames.
            for (int i = 0; i < partySize - 1; i++) {
                g.drawString(labels2[units[i + 1].kind], ScreenUtils.centerX
                        - 41 - 5 - 20, ScreenUtils.centerY - 40 + i * 22, 20);
                g.drawString(jobNames[units[i + 1].tier - 1],
                        ScreenUtils.centerX + 15 + 5, ScreenUtils.centerY - 40
                                + i * 22, 20);
            }

            for (int i = 0; i < 4; i++) {
                renderer.drawSprite(g, "ui", 919 + i, ScreenUtils.centerX - 76,
                        ScreenUtils.centerY + 8 + i * 12 + 12 + offsetY, 20);
                if (i == 1)
                    renderer.drawSprite(g, "ui", 943, ScreenUtils.centerX + 46,
                            ScreenUtils.centerY + 8 + i * 12 + 12 + 2
                                    + offsetY, 20);
                else {
                    renderer.drawSprite(g, "ui", 941, ScreenUtils.centerX + 48,
                            ScreenUtils.centerY + 8 + i * 12 + 12 + 2
                                    + offsetY, 20);
                    renderer.drawSprite(g, "ui", 940, ScreenUtils.centerX + 77,
                            ScreenUtils.centerY + 8 + i * 12 + 12 + 2
                                    + offsetY, 20);
                }
            }

            // selected is a list row, so + 1 skips units[0] in the same way the list does.
            renderer.drawNumber(g, 2, units[selected + 1].level,
                    ScreenUtils.centerX + 34, ScreenUtils.centerY + 8 + 12 + 2
                            + offsetY, 20);
            // The sprite drawn after this number sits just to its right, at x + 69.
            renderer.drawNumber(g, 2, units[selected + 1].getExpPercent(),
                    ScreenUtils.centerX + 62, ScreenUtils.centerY + 8 + 12 + 2
                            + offsetY, 20);
            renderer.drawSprite(g, "ui", 945, ScreenUtils.centerX + 69,
                    ScreenUtils.centerY + 8 + 12 + 2 + offsetY, 20);
            renderer.drawNumber(g, 2, units[selected + 1].hp,
                    ScreenUtils.centerX + 34, ScreenUtils.centerY + 8 + 12 + 10
                            + 2 + offsetY + 2, 20);
            renderer.drawNumber(g, 2, units[selected + 1].mp,
                    ScreenUtils.centerX + 69, ScreenUtils.centerY + 8 + 12 + 10
                            + 2 + offsetY + 2, 20);
            renderer.drawNumber(g, 2, units[selected + 1].getAttack(0),
                    ScreenUtils.centerX + 34, ScreenUtils.centerY + 8 + 12 + 20
                            + 2 + offsetY + 4, 20);
            renderer.drawNumber(g, 2, units[selected + 1].getAttack(1),
                    ScreenUtils.centerX + 69, ScreenUtils.centerY + 8 + 12 + 20
                            + 2 + offsetY + 4, 20);
            renderer.drawNumber(g, 2, units[selected + 1].getDefense(0),
                    ScreenUtils.centerX + 34, ScreenUtils.centerY + 8 + 12 + 30
                            + 2 + offsetY + 6, 20);
            renderer.drawNumber(g, 2, units[selected + 1].getDefense(1),
                    ScreenUtils.centerX + 69, ScreenUtils.centerY + 8 + 12 + 30
                            + 2 + offsetY + 6, 20);
            renderer.drawSprite(g, "ui", 983, ScreenUtils.centerX,
                    ScreenUtils.centerY + 68 + 20, 17);
        } else if (state == 2) {
            renderer.drawFramedPanel(g, ScreenUtils.centerY - 55, 131);
            paintSpacedMenu(g, selected, 3, ScreenUtils.centerY - 41);
            g.setColor(0);
            // Lists bonusCount entries from dialogs. Column 0 indexes labels2 and column 1 is a
            // 1-based jobNames index.
            for (int i = 0; i < bonusCount; i++) {
                g.drawString(labels2[dialogs[i][0]],
                        ScreenUtils.centerX - 41 - 5 - 20,
                        ScreenUtils.centerY - 40 + i * 22, 20);
                g.drawString(jobNames[dialogs[i][1] - 1],
                        ScreenUtils.centerX + 15 + 5, ScreenUtils.centerY - 40
                                + i * 22, 20);
            }
            for (int i = 0; i < 4; i++) {
                renderer.drawSprite(g, "ui", 919 + i, ScreenUtils.centerX - 76,
                        ScreenUtils.centerY + 8 + i * 12 + 12 + offsetY, 20);
                if (i == 1)
                    renderer.drawSprite(g, "ui", 943, ScreenUtils.centerX + 46,
                            ScreenUtils.centerY + 8 + i * 12 + 12 + 2
                                    + offsetY, 20);
                else {
                    renderer.drawSprite(g, "ui", 941, ScreenUtils.centerX + 48,
                            ScreenUtils.centerY + 8 + i * 12 + 12 + 2
                                    + offsetY, 20);
                    renderer.drawSprite(g, "ui", 940, ScreenUtils.centerX + 77,
                            ScreenUtils.centerY + 8 + i * 12 + 12 + 2
                                    + offsetY, 20);
                }
            }
            // Columns are read straight from dialogs[selected]. Columns 11, 26, 14, 24, 25, 18 and
            // 19 fill the same slots that level, percentage, HP/MP, attack and defence fill for a
            // party unit.
            renderer.drawNumber(g, 2, dialogs[selected][11],
                    ScreenUtils.centerX + 34, ScreenUtils.centerY + 8 + 12 + 2
                            + offsetY, 20);
            renderer.drawNumber(g, 2, dialogs[selected][26],
                    ScreenUtils.centerX + 62, ScreenUtils.centerY + 8 + 12 + 2
                            + offsetY, 20);
            renderer.drawSprite(g, "ui", 945, ScreenUtils.centerX + 69,
                    ScreenUtils.centerY + 8 + 12 + 2 + offsetY, 20);
            renderer.drawNumber(g, 2, dialogs[selected][14],
                    ScreenUtils.centerX + 34, ScreenUtils.centerY + 8 + 12 + 10
                            + 2 + offsetY + 2, 20);
            renderer.drawNumber(g, 2, dialogs[selected][14],
                    ScreenUtils.centerX + 69, ScreenUtils.centerY + 8 + 12 + 10
                            + 2 + offsetY + 2, 20);
            // The left attack value is the sum of columns 24 and 18. The right one is column 24
            // alone.
            renderer.drawNumber(g, 2, dialogs[selected][24]
                    + dialogs[selected][18], ScreenUtils.centerX + 34,
                    ScreenUtils.centerY + 8 + 12 + 20 + 2 + offsetY + 4, 20);
            renderer.drawNumber(g, 2, dialogs[selected][24],
                    ScreenUtils.centerX + 69, ScreenUtils.centerY + 8 + 12 + 20
                            + 2 + offsetY + 4, 20);
            // The defence values follow the same rule with columns 25 and 19.
            renderer.drawNumber(g, 2, dialogs[selected][25]
                    + dialogs[selected][19], ScreenUtils.centerX + 34,
                    ScreenUtils.centerY + 8 + 12 + 30 + 2 + offsetY + 6, 20);
            renderer.drawNumber(g, 2, dialogs[selected][25],
                    ScreenUtils.centerX + 69, ScreenUtils.centerY + 8 + 12 + 30
                            + 2 + offsetY + 6, 20);
            renderer.drawSprite(g, "ui", 983, ScreenUtils.centerX,
                    ScreenUtils.centerY + 68 + 20, 17);
        } else if (state == 3)
            paintDialog(g, "\u65E0\u6CD5\u4FDD\u7BA1", "", 0);
        else if (state == 4)
            paintDialog(g, "\u65E0\u6CD5\u53EC\u5524", "", 0);
        else if (state == 5)
            paintDialog(g, "\u6CA1\u6709\u4FDD\u7BA1\u7684\u4F63\u5175", "", 0);
        else if (state == 6)
            paintDialog(g, "\u6CA1\u6709\u53EC\u5524\u7684\u4F63\u5175", "", 0);
        else if (state == 7)
            paintDialog(g, "\u590D\u6D3B\u4E2D\u4E0D\u53EF\u4FDD\u7BA1", "", 0);
    }

    private void drawTradeMenu(Graphics g) {
        g.setFont(Font.getFont(0, 0, 8));
        if (state == 0) {
            renderer.drawPanel(g, ScreenUtils.centerY - 46, 75);
            paintVerticalMenu(g, cursor, 2, ScreenUtils.centerY - 33);
            g.setColor(0);
            g.drawString("\u96C7\u4F63\u4F63\u5175", ScreenUtils.centerX,
                    ScreenUtils.centerY - 32, 17);
            g.drawString("\u8D29\u5356\u4F63\u5175", ScreenUtils.centerX,
                    ScreenUtils.centerY - 32 + 18, 17);
            renderer.drawSprite(g, "ui", 983, ScreenUtils.centerX,
                    ScreenUtils.centerY + 1 + 20, 17);
        } else if (state == 1) {
            renderer.drawPanel(g, ScreenUtils.centerY - 62, 136);
            // The list shows pages of four entries. itemCursor is the page, and entry index = i +
            // itemCursor * 4.
            paintVerticalMenu(g, selected, 4, ScreenUtils.centerY - 49);
            g.setColor(0);
            for (int i = 0; i < 4; i++) {
                // the second page has only three entries
                if ((itemCursor == 1) && (i == 3))
                    continue;
                g.drawString(labels2[i + itemCursor * 4], ScreenUtils.centerX
                        - 46 - 5 - 10, ScreenUtils.centerY - 48 + i * 18, 20);
                // skillMap maps an entry index to a jobNames index. It has nine entries, so the
                // index i + itemCursor * 4 must stay below 9.
                g.drawString(jobNames[skillMap[i + itemCursor * 4]],
                        ScreenUtils.centerX + 15 + 5, ScreenUtils.centerY - 48
                                + i * 18, 20);
            }
            g.setColor(16777215);
            g.drawString("[\u6280\u80FD]", ScreenUtils.centerX,
                    ScreenUtils.centerY + 16 + 8, 17);
            // The description follows the highlighted row, using the same paged index as the list.
            g.drawString(
                    descriptions[selected + itemCursor * 4],
                    ScreenUtils.centerX,
                    ScreenUtils.centerY + 16 + 8 + g.getFont().getHeight(), 17);
            renderer.drawSprite(g, "ui", 978, ScreenUtils.centerX + 62,
                    ScreenUtils.centerY + 46 + 20, 20);
            // The clip limits the next sprite to a 30×10 window. The sprite is offset 37 px left,
            // so only part of it shows.
            g.setClip(ScreenUtils.centerX - 58 + 20 - 46,
                    ScreenUtils.centerY + 46 + 20, 30, 10);
            renderer.drawSprite(g, "ui", 988, ScreenUtils.centerX - 58 + 20
                    - 37 - 46, ScreenUtils.centerY + 46 + 20, 20);
            // The clip is reset to 240×330 so later drawing is not cut to the small window.
            g.setClip(0, 0, 240, 330);
            // The page number is shown 1-based, so itemCursor 0 displays as 1.
            drawValue(g, ScreenUtils.centerX
                    - 24 - 29, ScreenUtils.centerY + 46 + 20,
                    itemCursor + 1, 2);
        } else if (state == 2)
            drawHirePreview(g, 119 + selected + itemCursor * 4, canCraft,
                    1);
        else if (state == 3) {
            drawHirePreview(g, 119 + selected + itemCursor * 4, canCraft,
                    1);
            paintDialog(g, "\u96C7\u4F63\u6210\u529F", "", 0);
        } else if (state == 4) {
            // Draws a plain panel as the backdrop for the storage-full message.
            renderer.drawPlainPanel(g, ScreenUtils.centerY - 36, 54);
            paintDialog(g, "\u4FDD\u7BA1\u7A7A\u95F4\u4E0D\u8DB3", "", 0);
        } else if (state == 5)
            drawDetail(g);
        else if (state == 6) {
            // States 6 and 7 draw the detail view first, then put a dialog on top of it. The price
            // dialog in state 6 passes 1 as the last argument; the others pass 0.
            drawDetail(g);
            paintDialog(g, "\u4EF7\u683C : " + price, "", 1);
        } else if (state == 7) {
            drawDetail(g);
            paintDialog(g, "\u6210\u529F\u8D29\u5356", "", 0);
        } else if (state == 8)
            paintDialog(g, "\u4F1A\u6240\u6CA1\u6709\u4F63\u5175", "", 0);
    }
}
