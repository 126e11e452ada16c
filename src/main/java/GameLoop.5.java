import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the cursor, page and list state for the shop, gift, upgrade and transport screens. The
 * paint methods here only read that state and draw it.
 */
public class GameLoop implements Runnable {

    private GameScreen renderer;
    private ProtocolSession callback;

    private int state;
    private int cursor;
    private int category;
    private int selected;
    private int itemCount;
    private int level;
    private int pageCount;
    private int animTick;
    private boolean busy;

    private String[] labels;
    private String[] itemNames;
    private int[][] itemTable;

    protected static int enemyCount;

    private int stageId;
    private int[][] weapons;
    private int[][] armorSlots;
    private int[][] accessories;
    private int[][] charmSlots;
    private String[] labels2;

    private int mode;
    private int chapter;
    private int price;
    private boolean[] unlocked;

    private byte[] inputChars;
    private int inputLength;
    private String[] presentNames;

    private void paintMain(Graphics graphics) {
        // Font.getFont(0, 0, 8) is the system face, plain style, small size. It is set again in
        // each paint method so that none depends on the font another method left behind.
        graphics.setFont(Font.getFont(0, 0, 8));
        // The state value picks the screen. 0 is the notice dialog and 1 is the three-entry top
        // menu. 10–29 is the shop list, 30–39 is the received-gift list, and 40 and above are
        // status dialogs. Values 2–9 draw nothing at all.
        if (state == 0) {
            paintDialog(graphics, "[\u6ce8\u610f]", "\u8fde\u63a5\u65f6\u9700\u652f\u4ed8\u901a\u8bdd\u8d39.", 1);
            return;
        }
        if (state == 1) {
            // The panel top and height are measured from centerY, so the whole menu follows the
            // screen center.
            renderer.drawPanel(graphics, ScreenUtils.centerY - 62, 100);
            // The highlight bar spans three rows starting 48 pixels above center, matching the
            // three menu strings drawn 16 pixels apart.
            paintVerticalMenu(graphics, cursor, 3, ScreenUtils.centerY - 48);
            graphics.setColor(0);
            // Anchor 17 is HCENTER | TOP, so the strings are centered on centerX.
            graphics.drawString("\u8d2d\u4e70", ScreenUtils.centerX,
                    ScreenUtils.centerY - 47, 17);
            graphics.drawString("\u8d60\u9001\u793c\u7269",
                    ScreenUtils.centerX, ScreenUtils.centerY - 31, 17);
            graphics.drawString("\u63a5\u6536\u793c\u7269",
                    ScreenUtils.centerX, ScreenUtils.centerY - 15, 17);
            graphics.setColor(0xffffff);
            graphics.drawString("\u8fde\u63a5\u65f6\u9700\u652f",
                    ScreenUtils.centerX, ScreenUtils.centerY, 17);
            graphics.drawString("\u4ed8\u901a\u8bdd\u8d39.",
                    ScreenUtils.centerX, ScreenUtils.centerY + 14, 17);
            // Anchor 20 is LEFT | TOP, so x is the left edge.
            renderer.drawSprite(graphics, "ui", 0x3d7,
                    ScreenUtils.centerX - 56, ScreenUtils.centerY + 30, 20);
            return;
        }
        if (state < 10) {
            return;
        }
        if (state < 30) {
            renderer.drawPanel(graphics, ScreenUtils.centerY - 65, 130);
            renderer.fillRect(graphics, 0x4870c0,
                    ScreenUtils.centerX - 55, ScreenUtils.centerY - 53, 141,
                    9);
            // Below 20, both tab sprites are drawn; from 20 upward only the first tab is drawn.
            if (state < 20) {
                renderer.drawSprite(graphics, "ui", 0x3c0,
                        ScreenUtils.centerX - 86, ScreenUtils.centerY - 53, 20);
                renderer.drawSprite(graphics, "ui", 0x3c1,
                        ScreenUtils.centerX - 55, ScreenUtils.centerY - 53, 20);
            } else {
                renderer.drawSprite(graphics, "ui", 0x3c0,
                        ScreenUtils.centerX - 86, ScreenUtils.centerY - 53, 20);
            }
            // The active category tab is drawn 31 pixels further right per category, over the
            // plain tabs.
            renderer.drawSprite(graphics, "ui", 0x3c2 + category,
                    ScreenUtils.centerX - 86 + 31 * category,
                    ScreenUtils.centerY - 53, 20);
            // The highlight covers five rows, one per entry on a page. The rows are 16 pixels
            // apart, matching the i2 * 16 step below.
            paintVerticalMenu(graphics, selected, 5, ScreenUtils.centerY - 42);
            graphics.setColor(0);
            // Five entries per page; the last page may hold fewer
            if (level == pageCount) {
                if (itemCount % 5 == 0) {
                    for (int i2 = 0; i2 < 5; i2++) {
                        // Appending the int to a StringBuffer is only a way to turn the number
                        // into a String for drawString.
                        graphics.drawString(
                                new StringBuffer()
                                        .append(
                                                (callback.entries[i2
                                                        + (level - 1) * 5].number))
                                        .append("").toString(),
                                ScreenUtils.centerX - 71,
                                ScreenUtils.centerY - 41 + i2 * 16, 20);
                        graphics.drawString(
                                (callback.entries[i2 + (level - 1) * 5].name),
                                ScreenUtils.centerX - 57,
                                ScreenUtils.centerY - 41 + i2 * 16, 20);
                        graphics.drawString(
                                (callback.entries[i2 + (level - 1) * 5].detail),
                                ScreenUtils.centerX + 30,
                                ScreenUtils.centerY - 41 + i2 * 16, 20);
                    }
                } else {
                    // itemCount % 5 is the row count of a partial last page. It is nonzero here
                    // because the multiple-of-5 case is taken above.
                    for (int i2 = 0; i2 < itemCount % 5; i2++) {
                        graphics.drawString(
                                new StringBuffer()
                                        .append(
                                                (callback.entries[i2
                                                        + (level - 1) * 5].number))
                                        .append("").toString(),
                                ScreenUtils.centerX - 71,
                                ScreenUtils.centerY - 41 + i2 * 16, 20);
                        graphics.drawString(
                                (callback.entries[i2 + (level - 1) * 5].name),
                                ScreenUtils.centerX - 57,
                                ScreenUtils.centerY - 41 + i2 * 16, 20);
                        graphics.drawString(
                                (callback.entries[i2 + (level - 1) * 5].detail),
                                ScreenUtils.centerX + 30,
                                ScreenUtils.centerY - 41 + i2 * 16, 20);
                    }
                }
            } else {
                for (int i2 = 0; i2 < 5; i2++) {
                    graphics.drawString(
                            new StringBuffer().append(
                                    (callback.entries[i2 + (level - 1) * 5].number))
                                    .append("").toString(),
                            ScreenUtils.centerX - 71,
                            ScreenUtils.centerY - 41 + i2 * 16, 20);
                    graphics.drawString(
                            (callback.entries[i2 + (level - 1) * 5].name),
                            ScreenUtils.centerX - 57,
                            ScreenUtils.centerY - 41 + i2 * 16, 20);
                    graphics.drawString(
                            (callback.entries[i2 + (level - 1) * 5].detail),
                            ScreenUtils.centerX + 30,
                            ScreenUtils.centerY - 41 + i2 * 16, 20);
                }
            }
            graphics.setColor(0xffffff);
            // Category 0 shows price and category 1 shows spaceCoins. Any other category shows no
            // price line.
            if (category == 0) {
                // The price shown is for the highlighted row of the current page, using the same
                // index rule as the list.
                graphics.drawString("\u4ef7\u683c : "
                        + (callback.entries[selected + (level - 1) * 5].price) + "\u94b1",
                        ScreenUtils.centerX, ScreenUtils.centerY + 41, 17);
            } else if (category == 1) {
                graphics.drawString("\u4ef7\u683c : \u65f6\u7a7a\u5e01"
                        + (callback.entries[selected + (level - 1) * 5].spaceCoins) + "\u4e2a",
                        ScreenUtils.centerX, ScreenUtils.centerY + 41, 17);
            }
            paintCounters(graphics, ScreenUtils.centerX - 18,
                    ScreenUtils.centerY + 57, level, pageCount);
            // The dialogs are painted after the list, so they appear on top of it.
            if (state == 11) {
                paintDialog(graphics, "\u6210\u529f", "\u8d2d\u4e70.", 0);
            } else if (state == 12) {
                paintDialog(graphics, "\u4f63\u5175", "\u6700\u591a5\u540d.", 0);
            } else if (state == 13) {
                paintDialog(graphics, "\u4fdd\u7ba1\u7a7a\u95f4", "\u4e0d\u8db3.", 0);
            } else if (state == 14) {
                paintDialog(graphics, "\u65f6\u7a7a\u5e01", "\u4e0d\u8db3.", 0);
            } else if (state == 15) {
                // Style 1 shows the centered confirm sprite for the purchase question.
                paintDialog(graphics,
                        (callback.entries[selected + (level - 1) * 5].name),
                        "\u9700\u8981\u8d2d\u4e70\u5417?", 1);
            } else if (state == 21) {
                renderer.drawSprite(graphics, "ui", 0x3cb,
                        ScreenUtils.centerX, ScreenUtils.centerY - 29, 17);
                renderer.fillRect(graphics, 0xffffff,
                        ScreenUtils.centerX - 87, ScreenUtils.centerY - 18,
                        174, 62);
                renderer.fillRect(graphics, 0xbacdd3,
                        ScreenUtils.centerX - 86, ScreenUtils.centerY - 17,
                        172, 32);
                renderer.fillRect(graphics, 0xbacdd3,
                        ScreenUtils.centerX - 86, ScreenUtils.centerY + 30,
                        172, 13);
                graphics.setColor(0);
                graphics.drawLine(ScreenUtils.centerX - 88, ScreenUtils.centerY
                        - 18, ScreenUtils.centerX - 88, ScreenUtils.centerY
                        + 44);
                graphics.drawLine(ScreenUtils.centerX + 87, ScreenUtils.centerY
                        - 18, ScreenUtils.centerX + 87, ScreenUtils.centerY
                        + 44);
                graphics.drawLine(ScreenUtils.centerX - 88, ScreenUtils.centerY
                        + 44, ScreenUtils.centerX + 87, ScreenUtils.centerY
                        + 44);
                graphics.drawString("\u8f93\u5165\u63a5\u6536\u793c",
                        ScreenUtils.centerX, ScreenUtils.centerY - 14, 17);
                graphics.drawString("\u7269\u4eba\u7684\u7f16\u53f7.",
                        ScreenUtils.centerX, ScreenUtils.centerY + 1, 17);
                // StringBuffer.append(byte) widens the byte to int, so each stored byte is printed
                // as its decimal value. A byte of 7 shows as "7", not as a character. Only the
                // first inputLength bytes are shown.
                String string = new String();
                for (int i3 = 0; i3 < inputLength; i3++) {
                    string = new StringBuffer().append(string).append(
                            inputChars[i3]).toString();
                }
                graphics.drawString(string, ScreenUtils.centerX,
                        ScreenUtils.centerY + 16, 17);
                renderer.drawSprite(graphics, "ui", 0x3db, ScreenUtils.centerX,
                        ScreenUtils.centerY + 34, 17);
            } else if (state == 22) {
                // callback.value is shown as the recipient in the sent-gift notice.
                paintDialog(graphics, "\u7ed9" + (callback.value) + "\u9001 ",
                        "\u793c\u7269.", 0);
            }
        } else if (state < 40) {
            renderer.drawPanel(graphics, ScreenUtils.centerY - 65, 130);
            renderer.fillRect(graphics, 0x4870c0,
                    ScreenUtils.centerX - 86, ScreenUtils.centerY - 53, 172, 9);
            // The received list has a single full-width header strip and no category tabs.
            paintVerticalMenu(graphics, selected, 5, ScreenUtils.centerY - 42);
            graphics.setColor(0);
            // The number column here is the entry's 1-based position in the whole list, not a
            // field of the entry. Row 0 of page 2 shows 6.
            if (level == pageCount) {
                if (itemCount % 5 == 0) {
                    for (int i4 = 0; i4 < 5; i4++) {
                        graphics.drawString(
                                new StringBuffer()
                                        .append(
                                                (i4 + (level - 1) * 5 + 1))
                                        .append("").toString(),
                                ScreenUtils.centerX - 71,
                                ScreenUtils.centerY - 41 + i4 * 16, 20);
                        // nameIndex is 1-based into presentNames, so a value of 1 picks
                        // presentNames[0].
                        graphics.drawString(presentNames[
                                callback.entries[i4 + (level - 1) * 5].nameIndex - 1],
                                ScreenUtils.centerX - 17,
                                ScreenUtils.centerY - 41 + i4 * 16, 20);
                    }
                } else {
                    for (int i4 = 0; i4 < itemCount % 5; i4++) {
                        graphics.drawString(
                                new StringBuffer()
                                        .append(
                                                (i4 + (level - 1) * 5 + 1))
                                        .append("").toString(),
                                ScreenUtils.centerX - 71,
                                ScreenUtils.centerY - 41 + i4 * 16, 20);
                        graphics.drawString(presentNames[
                                callback.entries[i4 + (level - 1) * 5].nameIndex - 1],
                                ScreenUtils.centerX - 17,
                                ScreenUtils.centerY - 41 + i4 * 16, 20);
                    }
                }
            } else {
                for (int i4 = 0; i4 < 5; i4++) {
                    graphics.drawString(
                            new StringBuffer()
                                    .append(
                                            (i4 + (level - 1) * 5 + 1))
                                    .append("").toString(),
                            ScreenUtils.centerX - 71,
                            ScreenUtils.centerY - 41 + i4 * 16, 20);
                    graphics.drawString(presentNames[
                            callback.entries[i4 + (level - 1) * 5].nameIndex - 1],
                            ScreenUtils.centerX - 17,
                            ScreenUtils.centerY - 41 + i4 * 16, 20);
                }
            }
            paintCounters(graphics, ScreenUtils.centerX - 18,
                    ScreenUtils.centerY + 57, level, pageCount);
            // callback.text is shown as the sender in the received-gift notice.
            if (state == 31) {
                paintDialog(graphics, (callback.text) + "\u63a5\u6536",
                        "\u793c\u7269.", 0);
            } else if (state == 32) {
                paintDialog(graphics, "\u4f63\u5175", "\u6700\u591a5\u540d.", 0);
            } else if (state == 33) {
                paintDialog(graphics, "\u4fdd\u7ba1\u7a7a", "\u95f4\u4e0d\u8db3.", 0);
            } else if (state == 34) {
                paintDialog(graphics,
                        presentNames[callback.entries[selected + (level - 1) * 5].nameIndex - 1],
                        "\u60f3\u8981\u63a5\u6536\u793c\u7269\u5417?", 1);
            }
        } else {
            if (state == 40) {
                paintDialog(graphics, "\u6ca1\u6709\u63a5\u6536", "\u7684\u793c\u7269.", 0);
                return;
            }
            if (state == 41) {
                String string2 = "";
                // animTick % 9 cycles the dot count from 0 to 8, so the progress line grows and
                // then starts over.
                for (int i5 = 0; i5 < animTick % 9; i5++) {
                    string2 = new StringBuffer().append(string2).append(". ")
                            .toString();
                }
                // Style 2 draws no prompt bar or key sprite, because nothing can be confirmed
                // while connecting.
                paintDialog(graphics, "\u8fde\u63a5\u4e2d...", string2, 2);
                return;
            }
            // State 42 shows the error text from the session with an empty second line. State 43
            // shows a fixed connection-problem message instead.
            if (state == 42) {
                paintDialog(graphics, (callback.errorMessage), "", 0);
            } else if (state == 43) {
                paintDialog(graphics, "\u51fa\u73b0\u8fde", "\u63a5\u969c\u788d.", 0);
            }
        }
    }

    /**
     * The selected parameter shadows the field of the same name, so every row lookup and the
     * highlight here use the caller's value. kind 0–3 picks the weapons, armorSlots, accessories
     * or charmSlots table.
     */
    private void paintUpgrade(Graphics graphics, int kind, int selected) {
        graphics.setFont(Font.getFont(0, 0, 8));
        renderer.drawPanel(graphics, ScreenUtils.centerY - 69, 158);
        renderer.fillRect(graphics, 0x4870c0, ScreenUtils.centerX - 32,
                ScreenUtils.centerY - 57, 118, 16);
        renderer.drawSprite(graphics, "ui", 0x3e0 + kind,
                ScreenUtils.centerX - 86, ScreenUtils.centerY - 57, 20);
        for (int i = 0; i < 4; i++) {
            renderer.drawSprite(graphics, "ui", 0x3b3 + i,
                    ScreenUtils.centerX - 26 + i * 16,
                    ScreenUtils.centerY - 57, 20);
        }
        // The highlighted tab is drawn over the four plain tabs at the same 16-pixel step, so it
        // covers the plain tab at position kind.
        renderer.drawSprite(graphics, "ui", 0x3ba + kind,
                ScreenUtils.centerX - 26 + kind * 16,
                ScreenUtils.centerY - 57, 20);
        paintVerticalMenu(graphics, selected, 5, ScreenUtils.centerY - 36);
        // With an empty list, a different hint sprite is placed at the right instead of the
        // centered one.
        if (itemCount == 0) {
            renderer.drawSprite(graphics, "ui", 0x3d2,
                    ScreenUtils.centerX + 60, ScreenUtils.centerY + 61 + 20, 20);
        } else {
            renderer.drawSprite(graphics, "ui", 0x3d7, ScreenUtils.centerX,
                    ScreenUtils.centerY + 61 + 20, 17);
        }
        switch (kind) {
            case 0:
                graphics.setColor(0);
                for (int i2 = 0; i2 < itemCount; i2++) {
                    graphics.drawString(itemNames[(weapons[i2][0]) - 1],
                            (ScreenUtils.centerX - 51 - 5),
                            (ScreenUtils.centerY - 35 + i2 * 18), 20);
                    // Anchor 24 is RIGHT | TOP, so the upgrade levels line up on their right edge.
                    graphics.drawString("+" + (weapons[i2][1]),
                            (ScreenUtils.centerX + 48 + 5),
                            (ScreenUtils.centerY - 35 + i2 * 18), 24);
                }
                // Item ids are 1-based into itemNames. The stat line appears only for ids above
                // the threshold. Its value is column 1 of itemTable row (id - 70) plus the upgrade
                // level in column 1 of the slot. For example, id 72 at +3 shows itemTable[2][1] +
                // 3.
                if (weapons[selected][0] > 69) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("\u653b\u51fb\u529b : "
                            + (itemTable[(weapons[selected][0]) - 70][1] + weapons[selected][1]),
                            ScreenUtils.centerX, ScreenUtils.centerY + 44 + 11, 17);
                }
                break;
            case 1:
                graphics.setColor(0);
                for (int i3 = 0; i3 < itemCount; i3++) {
                    graphics.drawString(
                            itemNames[(armorSlots[i3][0]) - 1],
                            (ScreenUtils.centerX - 51 - 5),
                            (ScreenUtils.centerY - 35 + i3 * 18), 20);
                    graphics.drawString("+"
                            + (armorSlots[i3][1]), (ScreenUtils.centerX + 48 + 5),
                            (ScreenUtils.centerY - 35 + i3 * 18), 24);
                }
                if (armorSlots[selected][0] > 79) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("\u653b\u51fb\u529b : "
                            + (itemTable[(armorSlots[selected][0]) - 70][1] + armorSlots[selected][1]),
                            ScreenUtils.centerX, ScreenUtils.centerY + 44 + 11, 17);
                }
                break;
            case 2:
                graphics.setColor(0);
                for (int i4 = 0; i4 < itemCount; i4++) {
                    graphics.drawString(itemNames[(accessories[i4][0]) - 1],
                            (ScreenUtils.centerX - 51 - 5),
                            (ScreenUtils.centerY - 35 + i4 * 18), 20);
                    graphics.drawString("+"
                            + (accessories[i4][1]), (ScreenUtils.centerX + 48 + 5),
                            (ScreenUtils.centerY - 35 + i4 * 18), 24);
                }
                if (accessories[selected][0] > 89) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("\u653b\u51fb\u529b : "
                            + (itemTable[(accessories[selected][0]) - 70][1] + accessories[selected][1]),
                            ScreenUtils.centerX, ScreenUtils.centerY + 44 + 11, 17);
                }
                break;
            case 3:
                graphics.setColor(0);
                for (int i5 = 0; i5 < itemCount; i5++) {
                    graphics.drawString(itemNames[(charmSlots[i5][0]) - 1],
                            (ScreenUtils.centerX - 51 - 5),
                            (ScreenUtils.centerY - 35 + i5 * 18), 20);
                    graphics.drawString("+"
                            + (charmSlots[i5][1]), (ScreenUtils.centerX + 48 + 5),
                            (ScreenUtils.centerY - 35 + i5 * 18), 24);
                }
                if (charmSlots[selected][0] > 99) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("\u653b\u51fb\u529b : "
                            + (itemTable[(charmSlots[selected][0]) - 70][1] + charmSlots[selected][1]),
                            ScreenUtils.centerX, ScreenUtils.centerY + 44 + 11, 17);
                }
                break;
        }
        // In this view, state 1–4 is read as the upgrade sub-dialog. Only state 1 asks for
        // confirmation (style 1); the others just acknowledge.
        if (state == 1) {
            paintDialog(graphics, "\u5f3a\u5316\u8d39\u7528 : " + price
                    + "\u5143", "", 1);
        } else if (state == 2) {
            paintDialog(graphics, "\u4e0d\u53ef\u7ee7\u7eed\u5f3a\u5316", "", 0);
        } else if (state == 3) {
            paintDialog(graphics, "\u5f3a\u5316\u6210\u529f", "", 0);
        } else if (state == 4) {
            paintDialog(graphics, "\u7f3a\u5c11\u5f3a\u5316\u8d39\u7528", "", 0);
        }
    }

    private void paintTransport(Graphics graphics) {
        graphics.setFont(Font.getFont(0, 0, 8));
        renderer.drawPanel(graphics, ScreenUtils.centerY - 73, 152);
        paintVerticalMenu(graphics, cursor, 5, ScreenUtils.centerY - 52);
        graphics.setColor(0);
        // The current stage and locked stages are shown as dashes
        for (int i2 = 0; i2 < 5; i2++) {
            // stageId is 1-based while rows and cursor are 0-based, so row i2 is stage i2 + 1. The
            // stage already occupied and any locked stage are both shown as dashes.
            if (stageId == i2 + 1) {
                graphics.drawString("------",
                        ScreenUtils.centerX, ScreenUtils.centerY - 51 + i2 * 18,
                        17);
            } else if (unlocked[i2]) {
                graphics.drawString(labels[i2],
                        ScreenUtils.centerX, ScreenUtils.centerY - 51 + i2 * 18,
                        17);
            } else {
                graphics.drawString("------",
                        ScreenUtils.centerX, ScreenUtils.centerY - 51 + i2 * 18,
                        17);
            }
        }
        // The fee appears only when the cursor is on an unlocked stage other than the current one.
        if (unlocked[cursor] && stageId != cursor + 1) {
            graphics
                    .setColor(0xffffff);
            graphics.drawString(
                    "\u4f20\u9001\u8d39\u7528 : " + price + "\u5143",
                    ScreenUtils.centerX, ScreenUtils.centerY + 31 + 11, 17);
        }
        renderer.drawSprite(graphics, "ui", 0x3d7, ScreenUtils.centerX,
                ScreenUtils.centerY + 51 + 20, 17);
    }

    /**
     * style 0 shows the key sprite right-aligned at centerX + 75, and style 1 centers sprite 0x3da
     * + 1. style 2 or more skips both the bar and the sprite.
     */
    private void paintDialog(Graphics graphics, String title, String message, int style) {
        graphics.setFont(Font.getFont(0, 0, 8));
        renderer.drawLightPanel(graphics, ScreenUtils.centerY - 36, 54);
        graphics.setColor(0);
        graphics.drawString(title, ScreenUtils.centerX,
                ScreenUtils.centerY - 23, 17);
        graphics.drawString(message, ScreenUtils.centerX,
                ScreenUtils.centerY - 23 + 16, 17);
        if (style < 2) {
            renderer.fillRect(graphics, 0xffffff,
                    ScreenUtils.centerX - 87, ScreenUtils.centerY + 6, 174,
                    10);
            if (style == 0) {
                renderer.drawSprite(graphics, "ui", 0x3da + style,
                        ScreenUtils.centerX + 75, ScreenUtils.centerY + 6,
                        17);
            } else {
                renderer.drawSprite(graphics, "ui", 0x3da + style,
                        ScreenUtils.centerX, ScreenUtils.centerY + 6, 17);
            }
        }
    }

    /**
     * This matches paintDialog but never draws a key sprite. The white bar is still drawn for
     * style below 2.
     */
    private void paintText(Graphics graphics, String title, String message, int style) {
        graphics.setFont(Font.getFont(0, 0, 8));
        renderer.drawLightPanel(graphics, ScreenUtils.centerY - 36, 54);
        graphics.setColor(0);
        graphics.drawString(title, ScreenUtils.centerX,
                ScreenUtils.centerY - 23, 17);
        graphics.drawString(message, ScreenUtils.centerX,
                ScreenUtils.centerY - 23 + 16, 17);
        if (style < 2) {
            renderer.fillRect(graphics, 0xffffff,
                    ScreenUtils.centerX - 87, ScreenUtils.centerY + 6, 174,
                    10);
        }
    }

    // Page indicator showing current / total
    private void paintCounters(Graphics graphics, int x, int y, int current, int total) {
        graphics.setFont(Font.getFont(0, 0, 8));
        // The counters are laid out as fixed offsets from x: an icon, then a bracket, then
        // current, a separator, total, and a closing bracket. Both numbers use drawNumber with 2,
        // so the layout leaves room for two digits.
        renderer.drawSprite(graphics, "ui", 0x3d5, x, y, 20);
        renderer.drawSprite(graphics, "ui", 0x3ad, x + 59, y + 2, 20);
        renderer.drawNumber(graphics, 2, current, x + 70, y + 2, 20);
        renderer.drawSprite(graphics, "ui", 0x3af, x + 78, y + 2, 20);
        renderer.drawNumber(graphics, 2, total, x + 89, y + 2, 20);
        renderer.drawSprite(graphics, "ui", 0x3ac, x + 96, y + 2, 20);
    }
}
