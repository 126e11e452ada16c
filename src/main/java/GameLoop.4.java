import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the workshop screens: the craft or sell choice, the paged craft lists, the recipe and hire
 * cards, the sell lists, and a detail panel.
 */
public class GameLoop implements Runnable {
    private GameScreen renderer;
    private int state;
    private int cursor;
    private int category;
    private int selected;
    private int itemCount;
    private int level;
    private int pageCount;
    private int detailOffset;
    private int keyCode;
    private String[] itemNames;
    private int[][] cardData;
    private int[][] itemTable1;
    private int[] itemTable2;
    private int[][] weapons;
    private int[][] armorSlots;
    private int[][] accessories;
    private int[][] charmSlots;
    private int[] bombStock;
    private int bonusCount;
    private int[][] dialogs;
    private String[] labels2;
    private String[] jobNames;
    private int mode;
    private int chapter;
    private boolean canCraft;
    private int price;
    // pairs of hireable hero id and required level, -1 when there is none
    private int[] cursorOffsets = { -1, -1, 7, 10, 8, 10, 7, 20, 8, 20, 7, 30, 8, 30 };
    int offsetY;

    /**
     * Lists bonusCount rows from dialogs, then shows the stat rows for the selected entry. Each
     * left number is the base value plus a bonus column, and the right number is the base alone.
     */
    private void drawDetail(Graphics g) {
        g.setFont(Font.getFont(0, 0, 8));
        this.renderer.drawFramedPanel(g, MainCanvas.SCREEN_CENTER_Y - 55, 65 * 2 + 1);

        paintSpacedMenu(g, this.selected, 3, MainCanvas.SCREEN_CENTER_Y - 55 + 14);
        g.setColor(0);
        for (int i = 0; i < bonusCount; i++) {
            int label = dialogs[i][0];
            g.drawString(labels2[label], MainCanvas.SCREEN_CENTER_X - 41 - 5 - 20,
                    MainCanvas.SCREEN_CENTER_Y - 55 + 15 + i * 22, 20);
            // The job column holds 1-based values, so 0 is not valid here.
            g.drawString(jobNames[dialogs[i][1] - 1], MainCanvas.SCREEN_CENTER_X + 15 + 5,
                    MainCanvas.SCREEN_CENTER_Y - 55 + 15 + i * 22, 20);
        }
        for (int i = 0; i < 4; i++) {
            this.renderer.drawSprite(g, "ui", 919 + i, MainCanvas.SCREEN_CENTER_X - 76,
                    MainCanvas.SCREEN_CENTER_Y + 8 + i * 12 + 10 + offsetY, 20);
            if (i == 1) {
                this.renderer.drawSprite(g, "ui", 943, MainCanvas.SCREEN_CENTER_X + 46,
                        MainCanvas.SCREEN_CENTER_Y + 8 + i * 12 + 12 + offsetY, 20);
            } else {
                this.renderer.drawSprite(g, "ui", 941, MainCanvas.SCREEN_CENTER_X + 48,
                        MainCanvas.SCREEN_CENTER_Y + 8 + i * 12 + 12 + offsetY, 20);
                this.renderer.drawSprite(g, "ui", 940, MainCanvas.SCREEN_CENTER_X + 48 + 29,
                        MainCanvas.SCREEN_CENTER_Y + 8 + i * 12 + 12 + offsetY, 20);
            }
        }

        // The columns 11/26, 14, 24+18 and 25+19 fill the four stat rows, each row 10 pixels lower
        // plus 2 more per row. This keeps them in line with the icons drawn 12 pixels apart above.
        this.renderer.drawNumber(g, 2, dialogs[selected][11], MainCanvas.SCREEN_CENTER_X + 48 - 14,
                MainCanvas.SCREEN_CENTER_Y + 8 + 12 + offsetY, 20);
        this.renderer.drawNumber(g, 2, dialogs[selected][26], MainCanvas.SCREEN_CENTER_X + 48 + 14,
                MainCanvas.SCREEN_CENTER_Y + 8 + 12 + offsetY, 20);
        this.renderer.drawSprite(g, "ui", 945, MainCanvas.SCREEN_CENTER_X + 48 + 21,
                MainCanvas.SCREEN_CENTER_Y + 8 + 12 + offsetY, 20);
        this.renderer.drawNumber(g, 2, dialogs[selected][14], MainCanvas.SCREEN_CENTER_X + 48 - 14,
                MainCanvas.SCREEN_CENTER_Y + 8 + 10 + 12 + offsetY + 2, 20);
        this.renderer.drawNumber(g, 2, dialogs[selected][14], MainCanvas.SCREEN_CENTER_X + 48 + 21,
                MainCanvas.SCREEN_CENTER_Y + 8 + 10 + 12 + offsetY + 2, 20);
        this.renderer.drawNumber(g, 2, dialogs[selected][24] + dialogs[selected][18], MainCanvas.SCREEN_CENTER_X + 48 - 14,
                MainCanvas.SCREEN_CENTER_Y + 8 + 20 + 12 + offsetY + 4, 20);
        this.renderer.drawNumber(g, 2, dialogs[selected][24], MainCanvas.SCREEN_CENTER_X + 48 + 21,
                MainCanvas.SCREEN_CENTER_Y + 8 + 20 + 12 + offsetY + 4, 20);
        this.renderer.drawNumber(g, 2, dialogs[selected][25] + dialogs[selected][19], MainCanvas.SCREEN_CENTER_X + 48 - 14,
                MainCanvas.SCREEN_CENTER_Y + 8 + 30 + 12 + offsetY + 6, 20);
        this.renderer.drawNumber(g, 2, dialogs[selected][25], MainCanvas.SCREEN_CENTER_X + 48 + 21,
                MainCanvas.SCREEN_CENTER_Y + 8 + 30 + 12 + offsetY + 6, 20);
        this.renderer.drawSprite(g, "ui", 989, MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y + 38 + 30 + 20,
                17);

    }

    /**
     * When mode is 0, this draws a recipe card with up to three ingredients and its cost. Any
     * other mode draws a hire card, and then id must be at least 119 so that the offset table
     * lookup stays in range.
     */
    private void drawCard(Graphics g, int id, boolean b, int mode) {
        g.setFont(Font.getFont(0, 0, 8));
        int i;
        if (mode == 0) {
            this.renderer.drawFramedPanel(g, MainCanvas.SCREEN_CENTER_Y - 55, 65 * 2);
        } else {
            this.renderer.drawPanel(g, MainCanvas.SCREEN_CENTER_Y - 55, 90 * 2);
        }
        for (i = 0; i < 3; i++) {
            this.renderer.drawSprite(g, "ui", 974, MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y - 55 + 14 + i * 18, 17);
        }
        g.setColor(0);
        for (i = 0; i < 3; i++) {
            // Ingredient slots are stored as (item id + 1, count) pairs starting at column 3, so 0
            // marks an empty slot that is skipped. The name lookup then subtracts 1.
            if (cardData[id][3 + i * 2] > 0) {
                g.drawString(itemNames[(cardData[id][3 + i * 2] - 1)], MainCanvas.SCREEN_CENTER_X - 51 - 10 - 20,
                        MainCanvas.SCREEN_CENTER_Y - 55 + 15 + i * 18, 20);
                g.drawString("x" + cardData[id][4 + i * 2], MainCanvas.SCREEN_CENTER_X + 31 + 10,
                        MainCanvas.SCREEN_CENTER_Y - 55 + 15 + i * 18, 20);
            }
        }
        // 255*65536 + 255*256 + 255 is 0xFFFFFF, which is white. The same expression is used below
        // for every white stat line.
        g.setColor(255 * 256 * 256 + 255 * 256 + 255);
        g.drawString("费用 : " + cardData[id][2], MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y + 7 + 10, 17);
        if (mode == 0) {
            if (!b) {
                this.renderer.drawSprite(g, "ui", 978, MainCanvas.SCREEN_CENTER_X + 60,
                        MainCanvas.SCREEN_CENTER_Y + 67 + 20, 20);
                g.drawString("(不可操作)", MainCanvas.SCREEN_CENTER_X,
                        MainCanvas.SCREEN_CENTER_Y + 17 + g.getFont().getHeight(), 17);
            } else {
                this.renderer.drawSprite(g, "ui", 989, MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y + 67 + 20, 17);
                g.drawString("(可以操作)", MainCanvas.SCREEN_CENTER_X,
                        MainCanvas.SCREEN_CENTER_Y + 17 + g.getFont().getHeight(), 17);
            }
        } else {
            // This turns the card id into a row of the hero pair table. For example, id 121
            // becomes row 2, which reads entries 4 and 5.
            id -= 119;
            if (cursorOffsets[id * 2] > -1) {
                // Only hero id 7 gets the first name. Any other value that is not -1 gets the
                // second.
                if (cursorOffsets[id * 2] == 7) {
                    g.drawString("可以雇佣主角 : 范闲", MainCanvas.SCREEN_CENTER_X,
                            MainCanvas.SCREEN_CENTER_Y + 7 + 10 + g.getFont().getHeight(), 17);
                } else {
                    g.drawString("可以雇佣主角 : 雨玲", MainCanvas.SCREEN_CENTER_X,
                            MainCanvas.SCREEN_CENTER_Y + 7 + 10 + g.getFont().getHeight(), 17);
                }
                g.drawString("需要等级 : " + cursorOffsets[id * 2 + 1], MainCanvas.SCREEN_CENTER_X,
                        MainCanvas.SCREEN_CENTER_Y + 7 + 10 + 2 * g.getFont().getHeight(), 17);
            }
            if (!b) {
                this.renderer.drawSprite(g, "ui", 978, MainCanvas.SCREEN_CENTER_X + 60,
                        MainCanvas.SCREEN_CENTER_Y + 67 + 30 + 20, 20);
                g.drawString("(未满足雇佣条件)", MainCanvas.SCREEN_CENTER_X,
                        MainCanvas.SCREEN_CENTER_Y + 7 + 10 + 3 * g.getFont().getHeight(), 17);
            } else {
                this.renderer.drawSprite(g, "ui", 989, MainCanvas.SCREEN_CENTER_X,
                        MainCanvas.SCREEN_CENTER_Y + 67 + 30 + 20, 17);
                g.drawString("(可以雇佣)", MainCanvas.SCREEN_CENTER_X,
                        MainCanvas.SCREEN_CENTER_Y + 7 + 10 + 3 * g.getFont().getHeight(), 17);
            }
        }
    }

    /**
     * state selects the screen. 0 is the craft or sell menu, 1 is the paged craft list, 2 to 4
     * show a recipe card with an optional result dialog, and 5 to 7 show the sell list with an
     * optional price or sold dialog.
     */
    private void drawWorkshop(Graphics g) {
        // Font.getFont(0, 0, 8) asks for the system face, plain style and small size. Row spacing
        // and text offsets assume this font.
        g.setFont(Font.getFont(0, 0, 8));
        if (this.state == 0) {
            this.renderer.drawPanel(g, MainCanvas.SCREEN_CENTER_Y - 46, 65);
            paintVerticalMenu(g, this.cursor, 2, MainCanvas.SCREEN_CENTER_Y - 33);
            g.setColor(0);
            g.drawString("制造物品", MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y - 33 + 1, 17);
            g.drawString("贩卖物品", MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y - 33 + 19, 17);
            this.renderer.drawSprite(g, "ui", 983, MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y + 11, 17);
        } else if (this.state == 1) {
            this.renderer.drawPanel(g, MainCanvas.SCREEN_CENTER_Y - 69, 79 * 2);
            this.renderer.fillRect(g, 4747456, MainCanvas.SCREEN_CENTER_X - 32, MainCanvas.SCREEN_CENTER_Y - 57, 11 * 2, 16);
            for (int i = 0; i < 6; i++) {
                this.renderer.drawSprite(g, "ui", 946 + i, MainCanvas.SCREEN_CENTER_X - 26 + i * 16, MainCanvas.SCREEN_CENTER_Y - 57, 20);
            }
            this.renderer.drawSprite(g, "ui", 1006, MainCanvas.SCREEN_CENTER_X + 44 + 26, MainCanvas.SCREEN_CENTER_Y - 57, 20);
            // Category 6 uses its own header and corner sprites instead of the sprite ids offset
            // by category.
            if (this.category == 6) {
                this.renderer.drawSprite(g, "ui", 1000, MainCanvas.SCREEN_CENTER_X - 62 - 24, MainCanvas.SCREEN_CENTER_Y - 57, 20);
                this.renderer.drawSprite(g, "ui", 1012, MainCanvas.SCREEN_CENTER_X + 44 + 26, MainCanvas.SCREEN_CENTER_Y - 57, 20);
            } else {
                this.renderer.drawSprite(g, "ui", 991 + this.category, MainCanvas.SCREEN_CENTER_X - 62 - 24, MainCanvas.SCREEN_CENTER_Y - 57,
                        20);
                this.renderer.drawSprite(g, "ui", 953 + this.category, MainCanvas.SCREEN_CENTER_X - 26 + this.category * 16,
                        MainCanvas.SCREEN_CENTER_Y - 57, 20);
            }

            if (this.category == 0) {
                int i = 32;
                // Lists are paged in groups of 5, so this is the row inside the current page. For
                // example, level 2 with selected 7 highlights row 2. Category 0 has only three
                // entries, so it highlights a spaced menu of 3 rows.
                paintSpacedMenu(g, (this.selected - (this.level - 1) * 5), 3, MainCanvas.SCREEN_CENTER_Y - 36);
                this.renderer.drawSprite(g, "ui", 978, MainCanvas.SCREEN_CENTER_X + 62, MainCanvas.SCREEN_CENTER_Y + 61 + 20, 20);
                this.renderer.drawSprite(g, "ui", 941, MainCanvas.SCREEN_CENTER_X + 15 - i, MainCanvas.SCREEN_CENTER_Y + 61 + 2 + 21, 20);
                this.renderer.drawSprite(g, "ui", 943, MainCanvas.SCREEN_CENTER_X + 35 - i, MainCanvas.SCREEN_CENTER_Y + 61 + 2 + 21, 20);
                this.renderer.drawSprite(g, "ui", 940, MainCanvas.SCREEN_CENTER_X + 53 - i, MainCanvas.SCREEN_CENTER_Y + 61 + 2 + 21, 20);
                this.renderer.drawNumber(g, 2, this.level, MainCanvas.SCREEN_CENTER_X + 27 - i, MainCanvas.SCREEN_CENTER_Y + 61 + 2 + 21, 20);
                this.renderer.drawNumber(g, 2, this.pageCount, MainCanvas.SCREEN_CENTER_X + 46 - i, MainCanvas.SCREEN_CENTER_Y + 61 + 2 + 21,
                        20);
                // The clip limits the sprite to a 30 by 10 window, so only part of sprite 988
                // shows. It must be reset afterwards, or later drawing this frame would also be
                // clipped.
                g.setClip(MainCanvas.SCREEN_CENTER_X - 58 + 20 - 46, MainCanvas.SCREEN_CENTER_Y + 70 + 10 + 1, 30, 10);
                this.renderer.drawSprite(g, "ui", 988, MainCanvas.SCREEN_CENTER_X - 58 + 20 - 37 - 46, MainCanvas.SCREEN_CENTER_Y + 70
                        + 10 + 1, 20);
                // This restores a 240 by 330 clip. Anything drawn after this point assumes that
                // full area.
                g.setClip(0, 0, 1 * 240, 1 * 330);
            } else if (this.category == 6) {
                int i = 10;
                // On the last page of category 6, the highlight menu covers only 1 row. This
                // implies that category holds one entry past its full pages.
                if (this.level == this.pageCount) {
                    paintSpacedMenu(g, (this.selected - (this.level - 1) * 5), 1, MainCanvas.SCREEN_CENTER_Y - 36);
                } else {
                    paintSpacedMenu(g, (this.selected - (this.level - 1) * 5), 5, MainCanvas.SCREEN_CENTER_Y - 36);
                }
                this.renderer.drawSprite(g, "ui", 981, MainCanvas.SCREEN_CENTER_X - 44 - i + 1, MainCanvas.SCREEN_CENTER_Y + 61 + 20, 20);
                this.renderer.drawSprite(g, "ui", 941, MainCanvas.SCREEN_CENTER_X + 15 - i, MainCanvas.SCREEN_CENTER_Y + 61 + 2 + 21, 20);
                this.renderer.drawSprite(g, "ui", 943, MainCanvas.SCREEN_CENTER_X + 35 - i, MainCanvas.SCREEN_CENTER_Y + 61 + 2 + 21, 20);
                this.renderer.drawSprite(g, "ui", 940, MainCanvas.SCREEN_CENTER_X + 53 - i, MainCanvas.SCREEN_CENTER_Y + 61 + 2 + 21, 20);
                this.renderer.drawNumber(g, 2, this.level, MainCanvas.SCREEN_CENTER_X + 27 - i, MainCanvas.SCREEN_CENTER_Y + 61 + 2 + 21, 20);
                this.renderer.drawNumber(g, 2, this.pageCount, MainCanvas.SCREEN_CENTER_X + 46 - i, MainCanvas.SCREEN_CENTER_Y + 61 + 2 + 21,
                        20);
                this.renderer.drawSprite(g, "ui", 978, MainCanvas.SCREEN_CENTER_X + 62, MainCanvas.SCREEN_CENTER_Y + 61 + 20, 20);

                g.setClip(MainCanvas.SCREEN_CENTER_X - 58 + 20 - 46, MainCanvas.SCREEN_CENTER_Y + 70 + 10 + 1, 30, 10);
                this.renderer.drawSprite(g, "ui", 988, MainCanvas.SCREEN_CENTER_X - 58 + 20 - 37 - 46, MainCanvas.SCREEN_CENTER_Y + 70
                        + 10 + 1, 20);
                g.setClip(0, 0, 1 * 240, 1 * 330);
            } else {
                int i = 10;
                paintVerticalMenu(g, (this.selected - (this.level - 1) * 5), 5, MainCanvas.SCREEN_CENTER_Y - 36);
                this.renderer.drawSprite(g, "ui", 981, MainCanvas.SCREEN_CENTER_X - 44 - i + 1, MainCanvas.SCREEN_CENTER_Y + 61 + 20, 20);
                this.renderer.drawSprite(g, "ui", 941, MainCanvas.SCREEN_CENTER_X + 15 - i, MainCanvas.SCREEN_CENTER_Y + 61 + 2 + 21, 20);
                this.renderer.drawSprite(g, "ui", 943, MainCanvas.SCREEN_CENTER_X + 35 - i, MainCanvas.SCREEN_CENTER_Y + 61 + 2 + 21, 20);
                this.renderer.drawSprite(g, "ui", 940, MainCanvas.SCREEN_CENTER_X + 53 - i, MainCanvas.SCREEN_CENTER_Y + 61 + 2 + 21, 20);
                this.renderer.drawNumber(g, 2, this.level, MainCanvas.SCREEN_CENTER_X + 27 - i, MainCanvas.SCREEN_CENTER_Y + 61 + 2 + 21, 20);
                this.renderer.drawNumber(g, 2, this.pageCount, MainCanvas.SCREEN_CENTER_X + 46 - i, MainCanvas.SCREEN_CENTER_Y + 61 + 2 + 21,
                        20);
                this.renderer.drawSprite(g, "ui", 978, MainCanvas.SCREEN_CENTER_X + 62, MainCanvas.SCREEN_CENTER_Y + 61 + 20, 20);

                g.setClip(MainCanvas.SCREEN_CENTER_X - 58 + 20 - 46, MainCanvas.SCREEN_CENTER_Y + 70 + 10 + 1, 30, 10);
                this.renderer.drawSprite(g, "ui", 988, MainCanvas.SCREEN_CENTER_X - 58 + 20 - 37 - 46, MainCanvas.SCREEN_CENTER_Y + 70
                        + 10 + 1, 20);
                g.setClip(0, 0, 1 * 240, 1 * 330);
            }

            switch (this.category) {
            case 0:
                g.setColor(0);
                for (int i1 = 0; i1 < 3; i1++) {
                    // The three category 0 names are fixed at name ids 59 to 61 and are not paged.
                    g.drawString(itemNames[59 + i1], MainCanvas.SCREEN_CENTER_X - 51, MainCanvas.SCREEN_CENTER_Y - 35 + i1 * 22, 20);
                }
                g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                // itemTable2 is indexed by the raw selection, so category 0 only uses selected 0
                // to 2.
                g.drawString(
                            "体力 " + itemTable2[this.selected] + "% 恢复", MainCanvas.SCREEN_CENTER_X,
                            MainCanvas.SCREEN_CENTER_Y + 44 + 20 - 3, 17);
                break;
            case 1:
                g.setColor(0);
                for (int i1 = 0; i1 < 5; i1++) {
                    // Each category has a 10-name block, and the page adds 5. For example,
                    // category 1 on level 2 starts at name 74. The "+0" is drawn right-aligned
                    // (anchor 24), because a newly crafted item has no upgrade yet.
                    g.drawString(itemNames[69 + i1 + (this.level - 1) * 5], MainCanvas.SCREEN_CENTER_X - 51 - 10, MainCanvas.SCREEN_CENTER_Y - 35 + i1 * 18, 20);
                    g.drawString("+0", MainCanvas.SCREEN_CENTER_X + 38 + 10 + 5, MainCanvas.SCREEN_CENTER_Y - 35 + i1 * 18, 24);
                }
                g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                g.drawString("攻击力 : " + itemTable1[this.selected][1], MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y + 44 + 20 - 3, 17);
                break;
            case 2:
                g.setColor(0);
                for (int i1 = 0; i1 < 5; i1++) {
                    g.drawString(itemNames[79 + i1 + (this.level - 1) * 5], MainCanvas.SCREEN_CENTER_X - 51 - 10, MainCanvas.SCREEN_CENTER_Y - 35 + i1 * 18, 20);
                    g.drawString("+0", MainCanvas.SCREEN_CENTER_X + 38 + 10 + 5, MainCanvas.SCREEN_CENTER_Y - 35 + i1 * 18 + 1 - 3, 24);
                }
                g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                // itemTable1 is laid out as consecutive blocks of 10 per category, so category c
                // uses rows selected + (c - 1) * 10.
                g.drawString("攻击力 : " + itemTable1[this.selected + 10][1], MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y + 44 + 20 - 3, 17);
                break;
            case 3:
                g.setColor(0);
                for (int i1 = 0; i1 < 5; i1++) {
                    g.drawString(itemNames[89 + i1 + (this.level - 1) * 5], MainCanvas.SCREEN_CENTER_X - 51 - 10, MainCanvas.SCREEN_CENTER_Y - 35 + i1 * 18, 20);
                    g.drawString("+0", MainCanvas.SCREEN_CENTER_X + 38 + 10 + 5, MainCanvas.SCREEN_CENTER_Y - 35 + i1 * 18 + 1 - 3, 24);
                }
                g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                g.drawString("攻击力 : " + itemTable1[this.selected + 20][1], MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y + 44 + 20 - 3,
                        17);
                break;
            case 4:
                g.setColor(0);
                for (int i1 = 0; i1 < 5; i1++) {
                    g.drawString(itemNames[99 + i1 + (this.level - 1) * 5], MainCanvas.SCREEN_CENTER_X - 51 - 10, MainCanvas.SCREEN_CENTER_Y - 35 + i1 * 18, 20);
                    g.drawString("+0", MainCanvas.SCREEN_CENTER_X + 38 + 10 + 5, MainCanvas.SCREEN_CENTER_Y - 35 + i1 * 18 + 1 - 3, 24);
                }
                g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                g.drawString("攻击力 : " + itemTable1[this.selected + 30][1], MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y + 44 + 20 - 3,
                        17);
                break;
            case 5:
                g.setColor(0);
                for (int i1 = 0; i1 < 5; i1++) {
                    g.drawString(itemNames[109 + i1 + (this.level - 1) * 5], MainCanvas.SCREEN_CENTER_X - 51, MainCanvas.SCREEN_CENTER_Y - 35 + i1 * 18, 20);
                }
                g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                g.drawString("防御力 : " + itemTable1[this.selected + 40][1], MainCanvas.SCREEN_CENTER_X + 5, MainCanvas.SCREEN_CENTER_Y + 44 + 20 - 3,
                        17);
                break;
            case 6:
                g.setColor(0);
                for (int i1 = 0; i1 < 5; i1++) {
                    // Category 6 names come from the block at 29, which matches the drawCard id
                    // selected + 29 used in states 2 to 4.
                    g.drawString(itemNames[29 + i1 + (this.level - 1) * 5], MainCanvas.SCREEN_CENTER_X - 51, MainCanvas.SCREEN_CENTER_Y - 35 + i1 * 22, 20);
                }
                break;
            }
        } else if (this.state < 5) {
            if (this.category == 6) {
                drawCard(g, this.selected + 29, this.canCraft, 0);
            } else {
                // This recipe card id lines up with the name blocks. For example, category 1 with
                // selected 3 gives card 72.
                drawCard(g, this.selected + 59 + this.category * 10, this.canCraft, 0);
            }
            // States 3 and 4 draw the card first and then overlay the result dialog on it.
            if (this.state == 3) {
                paintDialog(g, "制造成功", "", 0);
            } else if (this.state == 4) {
                paintDialog(g, "物品空间不足", "", 0);
            }
        } else if (this.state < 8) {
            this.renderer.drawPanel(g, MainCanvas.SCREEN_CENTER_Y - 69, 79 * 2);
            // The sell header shows five tabs, starting from sprite 947 and not 946. Its category
            // sprites sit one id above those used on the craft list.
            this.renderer.fillRect(g, 4747456, MainCanvas.SCREEN_CENTER_X - 32, MainCanvas.SCREEN_CENTER_Y - 57, 59 * 2, 16);
            this.renderer.drawSprite(g, "ui", 992 + this.category, MainCanvas.SCREEN_CENTER_X - 62 - 24, MainCanvas.SCREEN_CENTER_Y - 57, 20);
            for (int i = 0; i < 5; i++) {
                this.renderer.drawSprite(g, "ui", 947 + i, MainCanvas.SCREEN_CENTER_X - 26 + i * 16, MainCanvas.SCREEN_CENTER_Y - 57, 20);
            }
            this.renderer.drawSprite(g, "ui", 954 + this.category, MainCanvas.SCREEN_CENTER_X - 26 + this.category * 16,
                    MainCanvas.SCREEN_CENTER_Y - 57, 20);

            paintVerticalMenu(g, this.selected, 5, MainCanvas.SCREEN_CENTER_Y - 36);
            // With nothing to sell, this shows the back sprite at the right instead of the centred
            // confirm sprite.
            if (this.itemCount == 0) {
                this.renderer.drawSprite(g, "ui", 978, MainCanvas.SCREEN_CENTER_X + 60, MainCanvas.SCREEN_CENTER_Y + 61 + 20, 20);
            } else {
                this.renderer.drawSprite(g, "ui", 983, MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y + 61 + 20, 17);
            }
            switch (this.category) {
            case 0:
                g.setColor(0);
                // Each sell list holds rows of (item id + 1, upgrade level) for the first
                // itemCount entries. The name lookup subtracts 1.
                for (int i = 0; i < this.itemCount; i++) {
                    g.drawString(itemNames[weapons[i][0] - 1], MainCanvas.SCREEN_CENTER_X - 51 - 10, MainCanvas.SCREEN_CENTER_Y - 35 + i * 18, 20);
                    g.drawString("+" + weapons[i][1], MainCanvas.SCREEN_CENTER_X + 38 + 10 + 5, MainCanvas.SCREEN_CENTER_Y - 35 + i * 18, 24);
                }
                // The stat line appears only when the stored id is past the threshold for this
                // category. It then reads itemTable1 at id - 70 and adds the upgrade level. For
                // example, stored id 72 at +3 shows row 2's attack plus 3.
                if (weapons[this.selected][0] > 69) {
                    g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                    g.drawString(
                                "攻击力 : " + (itemTable1[weapons[this.selected][0] - 70][1] + weapons[this.selected][1]),
                                MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y + 44 + 20 - 3, 17);
                }
                break;
            case 1:
                g.setColor(0);
                for (int i = 0; i < this.itemCount; i++) {
                    g.drawString(itemNames[armorSlots[i][0] - 1], MainCanvas.SCREEN_CENTER_X - 51 - 10, MainCanvas.SCREEN_CENTER_Y - 35 + i * 18, 20);
                    g.drawString("+" + armorSlots[i][1], MainCanvas.SCREEN_CENTER_X + 38 + 10 + 5, MainCanvas.SCREEN_CENTER_Y - 35 + i * 18, 24);
                }
                if (armorSlots[this.selected][0] > 79) {
                    g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                    g.drawString(
                                "攻击力 : " + (itemTable1[armorSlots[this.selected][0] - 70][1] + armorSlots[this.selected][1]),
                                MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y + 44 + 20 - 3, 17);
                }
                break;
            case 2:
                g.setColor(0);
                for (int i = 0; i < this.itemCount; i++) {
                    g.drawString(itemNames[accessories[i][0] - 1], MainCanvas.SCREEN_CENTER_X - 51 - 10, MainCanvas.SCREEN_CENTER_Y - 35 + i * 18, 20);
                    g.drawString("+" + accessories[i][1], MainCanvas.SCREEN_CENTER_X + 38 + 10 + 5, MainCanvas.SCREEN_CENTER_Y - 35 + i * 18, 24);
                }
                if (accessories[this.selected][0] > 89) {
                    g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                    g.drawString(
                                "攻击力 : " + (itemTable1[accessories[this.selected][0] - 70][1] + accessories[this.selected][1]),
                                MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y + 44 + 20 - 3, 17);
                }
                break;
            case 3:
                g.setColor(0);
                for (int i = 0; i < this.itemCount; i++) {
                    g.drawString(itemNames[charmSlots[i][0] - 1], MainCanvas.SCREEN_CENTER_X - 51 - 10, MainCanvas.SCREEN_CENTER_Y - 35 + i * 18, 20);
                    g.drawString("+" + charmSlots[i][1], MainCanvas.SCREEN_CENTER_X + 38 + 10 + 5, MainCanvas.SCREEN_CENTER_Y - 35 + i * 18, 24);
                }
                if (charmSlots[this.selected][0] > 99) {
                    g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                    g.drawString(
                                "攻击力 : " + (itemTable1[charmSlots[this.selected][0] - 70][1] + charmSlots[this.selected][1]),
                                MainCanvas.SCREEN_CENTER_X, MainCanvas.SCREEN_CENTER_Y + 44 + 20 - 3, 17);
                }
                break;
            case 4:
                g.setColor(0);
                for (int i = 0; i < this.itemCount; i++) {
                    // bombStock holds bare ids with no upgrade column, so no "+n" is drawn for
                    // this list.
                    g.drawString(itemNames[bombStock[i] - 1], MainCanvas.SCREEN_CENTER_X - 51, MainCanvas.SCREEN_CENTER_Y - 35 + i * 18, 20);
                }
                if (bombStock[this.selected] > 109) {
                    g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                    g.drawString("防御力 : " + itemTable1[bombStock[this.selected] - 70][1], MainCanvas.SCREEN_CENTER_X,
                                MainCanvas.SCREEN_CENTER_Y + 44 + 20 - 3, 17);
                }
                break;
            }
            // State 6 overlays the sale price in a dialog of type 1, and state 7 overlays the sold
            // message in a dialog of type 0.
            if (this.state == 6) {
                paintDialog(g, "价格 : " + this.price, "", 1);
            } else if (this.state == 7) {
                paintDialog(g, "成功贩卖", "", 0);
            }
        }
    }

}
