import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameLoop implements Runnable {

    private GameScreen renderer;

    private int state;

    private int itemCount;

    private int level;

    private int pageCount;

    private int detailOffset;

    private int scrollLimit;

    private int animTick;

    private int blinkStep;

    private String[] itemNames;

    private int[][] itemTable;

    private int[] itemIds;

    private Hero[] units;

    protected static int partySize;

    private int[][] accessorySlots;

    private int[][] weapons;

    private int[][] armorSlots;

    private int[][] accessories;

    private int[][] charmSlots;

    private int[] bombStock;

    private int[][] bagItems;

    private int[][] consumables;

    private String[] labels2;

    private String[] jobNames;

    private String[] charmNames;

    private int messageIndex;

    private int mode;

    private int charBase;

    private int chapter;

    private int[] iconTypes;

    private String[] messages;

    private String[] dialogLines;

    private String[] hintLines;

    private int playHours;

    private int playMinutes;

    private int playSeconds;

    private int hours;

    private int minutes;

    private int playSeconds2;

    private int heroHp;

    private int questKind;

    private int maxStat;

    private int questProgress;

    private String[] labelNames;

    private String[] helpLines;

    private int difficultyLevel;

    int offsetY;

    private void drawTextInput(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, 0, 8));
        // Each message's icon type picks the portrait. Type 0 is drawn on the left; types 13, 20
        // and the remaining values under 16 are drawn on the right. Any other type draws no
        // portrait.
        if (iconTypes[messageIndex] == 0) {
            renderer.drawSprite(graphics, "npc", 270 + renderer.frameLimit, 0, Screen.screenHeight - 57, Graphics.LEFT | Graphics.BOTTOM);
        } else if (iconTypes[messageIndex] == 13) {
            renderer.drawSprite(graphics, "npc", 279, Screen.screenWidth, Screen.screenHeight - 57, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (iconTypes[messageIndex] < 16) {
            // Types 1 to 15, other than 13, map to consecutive frames from 272 onward: frame = 271
            // + type.
            renderer.drawSprite(graphics, "npc", 271 + iconTypes[messageIndex], Screen.screenWidth, Screen.screenHeight - 57, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (iconTypes[messageIndex] == 20) {
            renderer.drawSprite(graphics, "npc", 287, Screen.screenWidth, Screen.screenHeight - 57, Graphics.RIGHT | Graphics.BOTTOM);
        }
        // The bottom border is tiled from 4-pixel pieces between the 4-pixel end caps. For
        // example, a 240-pixel-wide screen gives (240 - 8) / 4 = 58 tiles.
        int cols = (Screen.screenWidth - 8) / 4;
        renderer.drawSprite(graphics, "ui", 902, 0, Screen.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        for (int i = 0; i < cols; i++) {
            renderer.drawSprite(graphics, "ui", 903, 4 + i * 4, Screen.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
        renderer.drawSprite(graphics, "ui", 904, Screen.screenWidth, Screen.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        // The same clipping trick shows a 24-by-10 slice of a wider sprite drawn at x = -33. The
        // clip is then reset to the full 240 x 330 canvas.
        graphics.setClip(4, (Screen.screenHeight - 9) - 4, 24, 10);
        renderer.drawSprite(graphics, "ui", 988, -33, (Screen.screenHeight - 9) - 4, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, 240, 330);
        // This extra prompt icon appears only when difficultyLevel is above 1.
        if (difficultyLevel > 1) {
            renderer.drawSprite(graphics, "ui", 978, 4, (Screen.screenHeight - 9) - 4, Graphics.LEFT | Graphics.TOP);
        }
        // Both lines start empty so an unused second line draws nothing.
        String line1 = new String();
        String line2 = new String();
        // Reveal the message one character per frame, split over two lines
        if (mode >= messages[messageIndex].length() - charBase) {
            mode = messages[messageIndex].length() - charBase;
        } else if (mode < chapter * 2) {
            mode++;
        }
        // Up to chapter characters fit on the first line; beyond that the first line holds exactly
        // chapter characters and the rest spill onto the second. For example, with chapter 10 and
        // mode 14, line1 holds characters 0 to 9 past charBase and line2 holds 10 to 13.
        if (mode <= chapter) {
            line1 = messages[messageIndex].substring(charBase, charBase + mode);
        } else {
            line1 = messages[messageIndex].substring(charBase, charBase + chapter);
            line2 = messages[messageIndex].substring(charBase + chapter, charBase + mode);
        }
        graphics.setColor(0xffffff);
        graphics.drawString(line1, 5, (Screen.screenHeight - 39) - 18, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(line2, 5, (Screen.screenHeight - 22) - 18, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a 19-pixel-high dark bar across the full width, with a one-pixel light frame inset by
     * one pixel, and centred white text.
     */
    private void drawTitleBar(Graphics graphics, int top, String text) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, 0, 8));
        renderer.fillRect(graphics, 0x303038, 0, top, Screen.screenWidth, 19);
        graphics.setColor(0xb4b6a9);
        graphics.drawLine(1, top + 1, Screen.screenWidth - 2, top + 1);
        graphics.drawLine(1, top + 17, Screen.screenWidth - 2, top + 17);
        graphics.drawLine(1, top + 1, 1, top + 17);
        graphics.drawLine(Screen.screenWidth - 2, top + 1, Screen.screenWidth - 2, top + 17);
        graphics.setColor(0xffffff);
        graphics.drawString(text, Screen.centerX, top + 3, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Like drawTitleBar but 30 pixels high, extending 11 pixels above top. The text is raised to
     * suit the taller bar.
     */
    private void drawSmallTitleBar(Graphics graphics, int top, String text) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, 0, 8));
        renderer.fillRect(graphics, 0x303038, 0, top - 11, Screen.screenWidth, 30);
        graphics.setColor(0xb4b6a9);
        graphics.drawLine(1, top - 10, Screen.screenWidth - 2, top - 10);
        graphics.drawLine(1, top + 17, Screen.screenWidth - 2, top + 17);
        graphics.drawLine(1, top - 10, 1, top + 17);
        graphics.drawLine(Screen.screenWidth - 2, top - 10, Screen.screenWidth - 2, top + 17);
        graphics.setColor(0xffffff);
        graphics.drawString(text, Screen.centerX, top - 3, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws the inventory tab, one of seven categories. selected must be a valid row of that tab's
     * list, since its details are read without a bounds check.
     */
    private void drawStatsTab(Graphics graphics, int tab, int selected) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, 0, 8));
        renderer.drawPanel(graphics, Screen.centerY - 69, 158);
        renderer.fillRect(graphics, 0x4870c0, Screen.centerX - 32, Screen.centerY - 57, 6, 16);
        renderer.drawSprite(graphics, "ui", 991 + tab, Screen.centerX - 86, Screen.centerY - 57, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 7; i++) {
            renderer.drawSprite(graphics, "ui", 946 + i, (Screen.centerX - 26) + i * 16, Screen.centerY - 57, Graphics.LEFT | Graphics.TOP);
        }
        // The selected tab's highlighted icon is drawn over the plain icon row at the same
        // 16-pixel step, so it must come after the loop.
        renderer.drawSprite(graphics, "ui", 953 + tab, (Screen.centerX - 26) + tab * 16, Screen.centerY - 57, Graphics.LEFT | Graphics.TOP);
        // Tabs 0 and 6 list three rows; the other tabs list five.
        if ((tab != 0) && (tab != 6)) {
            paintVerticalMenu(graphics, selected, 5, Screen.centerY - 36);
        } else {
            paintVerticalMenu(graphics, selected, 3, Screen.centerY - 36);
        }
        renderer.drawSprite(graphics, "ui", 978, Screen.centerX + 58, Screen.centerY + 81, Graphics.LEFT | Graphics.TOP);
        // The clip window shows only a 30-by-10 slice of the sprite, which is drawn offset to the
        // left. The full-screen clip is restored right after, so later drawing is not cut off.
        graphics.setClip((Screen.centerX - 58) + 20 - 42, Screen.centerY + 81, 30, 10);
        renderer.drawSprite(graphics, "ui", 988, ((Screen.centerX - 58) + 20) - 37 - 42, Screen.centerY + 81, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, 240, 330);
        switch (tab) {
            case 0:
                graphics.setColor(0);
                for (int i = 0; i < itemCount; i++) {
                    // Item codes are 1-based; code n names itemNames[n - 1].
                    graphics.drawString(itemNames[accessorySlots[i][0] - 1], Screen.centerX - 70, ((Screen.centerY - 35) + i * 18 + 1) - 3, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(accessorySlots[i][1] + "个", (Screen.centerX + 48) + 5, ((Screen.centerY - 35) + i * 18 + 1) - 3, Graphics.RIGHT | Graphics.TOP);
                }
                // Only codes above 59 are healing items. Their recovery percentage is stored in
                // itemIds from code 60 onward, so code 60 reads itemIds[0].
                if (accessorySlots[selected][0] > 59) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("体力" + itemIds[accessorySlots[selected][0] - 60] + "% 恢复", Screen.centerX, (Screen.centerY + 65) - 5, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 1:
                graphics.setColor(0);
                for (int i = 0; i < itemCount; i++) {
                    graphics.drawString(itemNames[weapons[i][0] - 1], Screen.centerX - 51, ((Screen.centerY - 35) + i * 18 + 1) - 3, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("+" + weapons[i][1], Screen.centerX + 48, ((Screen.centerY - 35) + i * 18 + 1) - 3, Graphics.RIGHT | Graphics.TOP);
                }
                // Weapon codes above 69 have a base attack row in itemTable starting at code 70;
                // the shown attack is that base plus the slot's upgrade value.
                if (weapons[selected][0] > 69) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("攻击力 : " + (itemTable[weapons[selected][0] - 70][1] + weapons[selected][1]), Screen.centerX, (Screen.centerY + 65) - 5, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 2:
                graphics.setColor(0);
                for (int i = 0; i < itemCount; i++) {
                    graphics.drawString(itemNames[armorSlots[i][0] - 1], Screen.centerX - 51, ((Screen.centerY - 35) + i * 18 + 1) - 3, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("+" + armorSlots[i][1], Screen.centerX + 48, ((Screen.centerY - 35) + i * 18 + 1) - 3, Graphics.RIGHT | Graphics.TOP);
                }
                if (armorSlots[selected][0] > 79) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("攻击力 : " + (itemTable[armorSlots[selected][0] - 70][1] + armorSlots[selected][1]), Screen.centerX, (Screen.centerY + 65) - 5, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 3:
                graphics.setColor(0);
                for (int i = 0; i < itemCount; i++) {
                    graphics.drawString(itemNames[accessories[i][0] - 1], Screen.centerX - 51, ((Screen.centerY - 35) + i * 18 + 1) - 3, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("+" + accessories[i][1], Screen.centerX + 48, ((Screen.centerY - 35) + i * 18 + 1) - 3, Graphics.RIGHT | Graphics.TOP);
                }
                if (accessories[selected][0] > 89) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("攻击力 : " + (itemTable[accessories[selected][0] - 70][1] + accessories[selected][1]), Screen.centerX, (Screen.centerY + 65) - 5, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 4:
                graphics.setColor(0);
                for (int i = 0; i < itemCount; i++) {
                    graphics.drawString(itemNames[charmSlots[i][0] - 1], Screen.centerX - 51, ((Screen.centerY - 35) + i * 18 + 1) - 3, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("+" + charmSlots[i][1], Screen.centerX + 48, ((Screen.centerY - 35) + i * 18 + 1) - 3, Graphics.RIGHT | Graphics.TOP);
                }
                if (charmSlots[selected][0] > 99) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("攻击力 : " + (itemTable[charmSlots[selected][0] - 70][1] + charmSlots[selected][1]), Screen.centerX, (Screen.centerY + 65) - 5, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 5:
                graphics.setColor(0);
                for (int i = 0; i < itemCount; i++) {
                    graphics.drawString(itemNames[bombStock[i] - 1], Screen.centerX - 51, ((Screen.centerY - 35) + i * 18 + 1) - 3, Graphics.LEFT | Graphics.TOP);
                }
                if (bombStock[selected] > 109) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("防御力 : " + itemTable[bombStock[selected] - 70][1], Screen.centerX, (Screen.centerY + 65) - 5, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 6:
                graphics.setColor(0);
                for (int i = 0; i < itemCount; i++) {
                    graphics.drawString(itemNames[consumables[i][0] - 1], Screen.centerX - 51, ((Screen.centerY - 35) + i * 18 + 1) - 3, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(consumables[i][1] + "个", Screen.centerX + 48, ((Screen.centerY - 35) + i * 18 + 1) - 3, Graphics.RIGHT | Graphics.TOP);
                }
                // Consumable codes index charmNames from code 65 onward, so code 65 reads
                // charmNames[0].
                if (consumables[selected][0] > 0) {
                    graphics.setColor(0xffffff);
                    graphics.drawString(charmNames[consumables[selected][0] - 65], Screen.centerX, (Screen.centerY + 65) - 5, Graphics.HCENTER | Graphics.TOP);
                }
                break;
        }
    }

    /**
     * Draws one of the six menu pages: party, quest, bag, save, help and options. page also picks
     * the header sprite and the highlighted tab icon.
     */
    private void drawMenuPage(Graphics graphics, int page, int selected) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, 0, 8));
        renderer.drawMenuPanel(graphics, Screen.centerY - 69, 158);
        renderer.fillRect(graphics, 0x4870c0, Screen.centerX - 32, Screen.centerY - 57, 22, 16);
        renderer.drawSprite(graphics, "ui", 998 + page, Screen.centerX - 86, Screen.centerY - 57, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 6; i++) {
            renderer.drawSprite(graphics, "ui", 1004 + i, (Screen.centerX - 10) + i * 16, Screen.centerY - 57, Graphics.LEFT | Graphics.TOP);
        }
        // The active page's icon is drawn over the plain row, so this must follow the loop.
        renderer.drawSprite(graphics, "ui", 1010 + page, (Screen.centerX - 10) + page * 16, Screen.centerY - 57, Graphics.LEFT | Graphics.TOP);
        switch (page) {
            case 0:
                paintVerticalMenu(graphics, selected, 4, Screen.centerY - 36);
                renderer.fillRect(graphics, 0x4870c0, Screen.centerX + 82, Screen.centerY - 36, 2, 63);
                graphics.setColor(0);
                for (int i = 0; i < partySize; i++) {
                    graphics.drawString(i + 1 + "", Screen.centerX - 64, (Screen.centerY - 36) + i * 18, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(labels2[units[i].classIndex], Screen.centerX - 52, (Screen.centerY - 36) + i * 18, Graphics.LEFT | Graphics.TOP);
                    // tier is 1-based, so tier n names jobNames[n - 1].
                    graphics.drawString(jobNames[units[i].tier - 1], Screen.centerX + 22, (Screen.centerY - 36) + i * 18, Graphics.LEFT | Graphics.TOP);
                    // A unit with a positive stat 3 gets a marker that blinks, shown for 3 ticks
                    // out of every 6.
                    if ((units[i].getStat(3) > 0) && (animTick % 6 < 3)) {
                        renderer.drawSprite(graphics, "ui", 896, Screen.centerX, (Screen.centerY - 33) + i * 18, Graphics.LEFT | Graphics.TOP);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    renderer.drawSprite(graphics, "ui", 919 + i, Screen.centerX - 76, (Screen.centerY + 36) + i * 12 + offsetY, Graphics.LEFT | Graphics.TOP);
                    // Row 1 uses a single separator sprite; the other rows draw a pair of bracket
                    // sprites around their two numbers.
                    if (i == 1) {
                        renderer.drawSprite(graphics, "ui", 943, Screen.centerX + 46, (Screen.centerY + 38) + i * 12 + offsetY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        renderer.drawSprite(graphics, "ui", 941, Screen.centerX + 48, (Screen.centerY + 38) + i * 12 + offsetY, Graphics.LEFT | Graphics.TOP);
                        renderer.drawSprite(graphics, "ui", 940, Screen.centerX + 77, (Screen.centerY + 38) + i * 12 + offsetY, Graphics.LEFT | Graphics.TOP);
                    }
                }
                // The detail rows follow the selected party member. offsetY shifts the whole block
                // vertically.
                renderer.drawNumber(graphics, 2, units[selected].level, Screen.centerX + 34, (Screen.centerY + 38) + offsetY, Graphics.LEFT | Graphics.TOP);
                renderer.drawNumber(graphics, 2, units[selected].getExpPercent(), Screen.centerX + 62, (Screen.centerY + 38) + offsetY, Graphics.LEFT | Graphics.TOP);
                renderer.drawSprite(graphics, "ui", 945, Screen.centerX + 69, (Screen.centerY + 38) + offsetY, Graphics.LEFT | Graphics.TOP);
                renderer.drawNumber(graphics, 2, units[selected].hp, Screen.centerX + 34, ((Screen.centerY + 38) + 10 + offsetY) + 2, Graphics.LEFT | Graphics.TOP);
                renderer.drawNumber(graphics, 2, units[selected].mp, Screen.centerX + 69, ((Screen.centerY + 38) + 10 + offsetY) + 2, Graphics.LEFT | Graphics.TOP);
                renderer.drawNumber(graphics, 2, units[selected].getAttack(0), Screen.centerX + 34, ((Screen.centerY + 38) + 20 + offsetY) + 4, Graphics.LEFT | Graphics.TOP);
                renderer.drawNumber(graphics, 2, units[selected].getAttack(1), Screen.centerX + 69, ((Screen.centerY + 38) + 20 + offsetY) + 4, Graphics.LEFT | Graphics.TOP);
                renderer.drawNumber(graphics, 2, units[selected].getDefense(0), Screen.centerX + 34, ((Screen.centerY + 38) + 30 + offsetY) + 6, Graphics.LEFT | Graphics.TOP);
                renderer.drawNumber(graphics, 2, units[selected].getDefense(1), Screen.centerX + 69, ((Screen.centerY + 38) + 30 + offsetY) + 6, Graphics.LEFT | Graphics.TOP);
                renderer.drawSprite(graphics, "ui", 983, Screen.centerX, ((Screen.centerY + 61) + 19) + 20, Graphics.HCENTER | Graphics.TOP);
                if (state == 1) {
                    paintDialog(graphics, "复活中.", "", 0);
                }
                break;
            case 1:
                renderer.drawSprite(graphics, "ui", 974, Screen.centerX, Screen.centerY - 36, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0);
                // heroHp picks the quest title, and each quest has three help lines stored
                // together from heroHp * 3.
                graphics.drawString(labelNames[heroHp], Screen.centerX, Screen.centerY - 35, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xffffff);
                graphics.drawString(helpLines[heroHp * 3], Screen.centerX - 50, (Screen.centerY - 10) - 5, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(helpLines[(heroHp * 3) + 1], Screen.centerX - 50, (Screen.centerY + 12) - 5, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(helpLines[(heroHp * 3) + 2], Screen.centerX - 50, (Screen.centerY + 28) - 5, Graphics.LEFT | Graphics.TOP);
                // Only quest kinds 2, 3 and 5 show a counter. Progress is capped on screen at
                // maxStat, so overshoot reads as maxStat / maxStat.
                if ((questKind == 2) || (questKind == 3) || (questKind == 5)) {
                    if (questProgress >= maxStat) {
                        graphics.drawString(maxStat + " / " + maxStat, Screen.centerX - 45, Screen.centerY + 48, Graphics.LEFT | Graphics.TOP);
                    } else {
                        graphics.drawString(questProgress + " / " + maxStat, Screen.centerX - 45, Screen.centerY + 48, Graphics.LEFT | Graphics.TOP);
                    }
                }
                renderer.drawSprite(graphics, "ui", 978, Screen.centerX + 62, ((Screen.centerY + 61) + 19) + 20, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                drawSpacedMenu(graphics, selected, 5, Screen.centerY - 36);
                renderer.fillRect(graphics, 0x4870c0, Screen.centerX + 82, Screen.centerY - 36, 2, 79);
                graphics.setColor(0);
                // With no pages, only the empty list frame is drawn.
                if (pageCount != 0) {
                    // A single page lists every item from index 0, with no page counter and no
                    // scroll thumb.
                    if (pageCount == 1) {
                        for (int i = 0; i < itemCount; i++) {
                            graphics.drawString(itemNames[bagItems[i][0] - 1], (Screen.centerX - 51) - 18, (Screen.centerY - 36) + i * 22, Graphics.LEFT | Graphics.TOP);
                            graphics.drawString(bagItems[i][1] + "个", (Screen.centerX + 48) + 15, (Screen.centerY - 36) + i * 22, Graphics.RIGHT | Graphics.TOP);
                        }
                    } else if (pageCount == level) {
                        // Bag page level is 1-based and shows five items per page, so it starts at
                        // item (level - 1) * 5. For example, page 3 starts at item 10.
                        int i = (level - 1) * 5;
                        // On the last page, itemCount % 5 items are left unless the count is an
                        // exact multiple of five, when the page is full. For example, 12 items
                        // leave 2 on page 3.
                        if ((itemCount % 5) == 0) {
                            for (int j = 0; j < 5; j++) {
                                graphics.drawString(itemNames[bagItems[i][0] - 1], (Screen.centerX - 51) - 18, (Screen.centerY - 36) + j * 22, Graphics.LEFT | Graphics.TOP);
                                graphics.drawString(bagItems[i][1] + "个", (Screen.centerX + 48) + 15, (Screen.centerY - 36) + j * 22, Graphics.RIGHT | Graphics.TOP);
                                i++;
                            }
                        } else {
                            for (int j = 0; j < itemCount % 5; j++) {
                                graphics.drawString(itemNames[bagItems[i][0] - 1], (Screen.centerX - 51) - 18, (Screen.centerY - 36) + j * 22, Graphics.LEFT | Graphics.TOP);
                                graphics.drawString(bagItems[i][1] + "个", (Screen.centerX + 48) + 15, (Screen.centerY - 36) + j * 22, Graphics.RIGHT | Graphics.TOP);
                                i++;
                            }
                        }
                        paintCounters(graphics, Screen.centerX - 80, Screen.centerY + 61, level, pageCount);
                        // On the last page, the thumb sits at the bottom of the track, 8 pixels
                        // above its end.
                        renderer.fillRect(graphics, 0xa6d0fe, Screen.centerX + 82, ((Screen.centerY - 36) + 79) - 8, 2, 8);
                    } else {
                        int i = (level - 1) * 5;
                        for (int j = 0; j < 5; j++) {
                            graphics.drawString(itemNames[bagItems[i][0] - 1], (Screen.centerX - 51) - 18, (Screen.centerY - 36) + j * 22, Graphics.LEFT | Graphics.TOP);
                            graphics.drawString(bagItems[i][1] + "个", (Screen.centerX + 48) + 15, (Screen.centerY - 36) + j * 22, Graphics.RIGHT | Graphics.TOP);
                            i++;
                        }
                        paintCounters(graphics, Screen.centerX - 80, Screen.centerY + 81, level, pageCount);
                        // The thumb moves down the 79-pixel track by whole steps of 79 /
                        // pageCount, which is integer division. For example, with 4 pages and page
                        // 3, the step is 19 and the offset is 38.
                        renderer.fillRect(graphics, 0xa6d0fe, Screen.centerX + 82, (Screen.centerY - 36) + 79 / pageCount * (level - 1), 2, 8);
                    }
                }
                renderer.drawSprite(graphics, "ui", 978, Screen.centerX + 62, ((Screen.centerY + 61) + 19) + 20, Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                renderer.drawSprite(graphics, "ui", 975, Screen.centerX, Screen.centerY - 35, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0);
                graphics.drawString("保存游戏", Screen.centerX, Screen.centerY - 34, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xffffff);
                graphics.drawString("[ 游戏时间 ]", Screen.centerX, Screen.centerY - 15, Graphics.HCENTER | Graphics.TOP);
                // Two clocks are shown. The first is hours, minutes and playSeconds2; the second
                // is the play-time fields. Values are printed without zero padding.
                graphics.drawString(hours + " : " + minutes + " : " + playSeconds2, Screen.centerX, Screen.centerY + 2, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0x4870c0);
                graphics.drawLine(Screen.centerX - 86, Screen.centerY + 19, Screen.centerX + 85, Screen.centerY + 19);
                graphics.setColor(0xffffff);
                graphics.drawString("[已进行时间]", Screen.centerX, Screen.centerY + 25, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(playHours + " : " + playMinutes + " : " + playSeconds, Screen.centerX, Screen.centerY + 45, Graphics.HCENTER | Graphics.TOP);
                // The save flow uses state values 2 to 4 for confirm, saving and done. State 6
                // refuses saving during battle. The last argument to paintDialog differs for each.
                if (state == 2) {
                    paintDialog(graphics, "进行保存吗?", "", 1);
                } else if (state == 3) {
                    paintDialog(graphics, "保存中....", "", 2);
                } else if (state == 4) {
                    paintDialog(graphics, "已保存.", "", 0);
                } else if (state == 6) {
                    paintDialog(graphics, "战斗中无法保存", "", 0);
                }
                renderer.drawSprite(graphics, "ui", 983, Screen.centerX, ((Screen.centerY + 61) + 19) + 20, Graphics.HCENTER | Graphics.TOP);
                break;
            case 4:
                renderer.drawSprite(graphics, "ui", 981, Screen.centerX - 80, ((Screen.centerY + 61) + 19) + 20, Graphics.LEFT | Graphics.TOP);
                renderer.drawSprite(graphics, "ui", 941, (Screen.centerX - 80) + 59, ((Screen.centerY + 61) + 21) + 20, Graphics.LEFT | Graphics.TOP);
                // detailOffset is zero-based, so one is added to show page numbers that start at
                // 1.
                renderer.drawNumber(graphics, 2, detailOffset + 1, (Screen.centerX - 80) + 70, ((Screen.centerY + 61) + 21) + 20, Graphics.LEFT | Graphics.TOP);
                renderer.drawSprite(graphics, "ui", 943, (Screen.centerX - 80) + 78, ((Screen.centerY + 61) + 21) + 20, Graphics.LEFT | Graphics.TOP);
                renderer.drawNumber(graphics, 2, scrollLimit, (Screen.centerX - 80) + 89, ((Screen.centerY + 61) + 21) + 20, Graphics.LEFT | Graphics.TOP);
                renderer.drawSprite(graphics, "ui", 940, (Screen.centerX - 80) + 96, ((Screen.centerY + 61) + 21) + 20, Graphics.LEFT | Graphics.TOP);
                renderer.drawSprite(graphics, "ui", 978, Screen.centerX + 62, ((Screen.centerY + 61) + 19) + 20, Graphics.LEFT | Graphics.TOP);
                graphics.setColor(0xffffff);
                // Each help page shows four lines, so page detailOffset starts at dialogLines
                // index detailOffset * 4.
                for (int i = 0; i < 4; i++) {
                    graphics.drawString(dialogLines[i + (detailOffset * 4)], Screen.centerX - 80, (Screen.centerY - 36) + i * 22, Graphics.LEFT | Graphics.TOP);
                }
                renderer.fillRect(graphics, 0x4870c0, Screen.centerX + 82, Screen.centerY - 36, 2, 89);
                // The thumb offset uses integer division, 90 / scrollLimit, times the zero-based
                // page. For example, with 3 pages and detailOffset 2, the offset is 60.
                // scrollLimit must be nonzero here.
                renderer.fillRect(graphics, 0xa6d0fe, Screen.centerX + 82, (Screen.centerY - 36) + 90 / scrollLimit * detailOffset, 2, 8);
                break;
            case 5:
                drawSpacedMenu(graphics, selected, 3, Screen.centerY - 36);
                renderer.fillRect(graphics, 0x4870c0, Screen.centerX + 82, Screen.centerY - 36, 2, 63);
                graphics.setColor(0);
                // A playerLevel of 0 shows the first option as off; any other value shows it as
                // on.
                if (renderer.playerLevel == 0) {
                    graphics.drawString(hintLines[0] + " 关闭", Screen.centerX, Screen.centerY - 34, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.drawString(hintLines[0] + " 开启", Screen.centerX, Screen.centerY - 34, Graphics.HCENTER | Graphics.TOP);
                }
                // playerSpeed is zero-based, so one is added for display.
                graphics.drawString(hintLines[1] + (renderer.playerSpeed + 1) + "阶段", Screen.centerX, (Screen.centerY - 36) + 24, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(hintLines[3], Screen.centerX, ((Screen.centerY - 36) + 44) + 2, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xffffff);
                for (int i = 0; i < 2; i++) {
                    // The help text for row 2 comes from the fixed entries 10 and 11. Other rows
                    // use the pair at 4 + selected * 2, so row 0 uses 4 and 5 and row 1 uses 6 and
                    // 7.
                    if (selected == 2) {
                        // The text is centred by hand from its measured width, because it is
                        // anchored LEFT.
                        graphics.drawString(hintLines[10], Screen.centerX - (graphics.getFont().stringWidth(hintLines[10]) / 2), (Screen.centerY + 29) + 19, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString(hintLines[11], Screen.centerX - (graphics.getFont().stringWidth(hintLines[11]) / 2), (Screen.centerY + 43) + 19, Graphics.LEFT | Graphics.TOP);
                    } else {
                        graphics.drawString(hintLines[4 + (selected * 2)], Screen.centerX - (graphics.getFont().stringWidth(hintLines[4 + (selected * 2)]) / 2), (Screen.centerY + 29) + 19, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString(hintLines[5 + (selected * 2)], Screen.centerX - (graphics.getFont().stringWidth(hintLines[5 + (selected * 2)]) / 2), (Screen.centerY + 43) + 19, Graphics.LEFT | Graphics.TOP);
                    }
                }
                renderer.drawSprite(graphics, "ui", 983, Screen.centerX, ((Screen.centerY + 61) + 19) + 20, Graphics.HCENTER | Graphics.TOP);
                // State 5 is the return-to-title confirmation, drawn last so it sits over the
                // page.
                if (state == 5) {
                    paintDialog(graphics, "返回主菜单吗?", "", 1);
                }
                break;
        }
    }

}
