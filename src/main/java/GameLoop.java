import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameLoop implements Runnable {
    private GameScreen gameScreen;
    private ProtocolSession session;
    private int exitCode;
    private int pendingAction;
    private int popupState;
    private int frameTimer;
    private int state;
    private int cursorCol;
    private int cursor;
    private int category;
    private int selected;
    private int itemKind;
    private int itemCursor;
    private int itemCount;
    private int level;
    private int pageCount;
    private int detailOffset;
    private int scrollLimit;
    private int keyCode;
    private int pendingKey;
    private int pendingKey2;
    private int frameCounter;
    private int animTick;
    private int selectedItem;
    private int blinkStep;
    private boolean busy;
    private boolean hideHud;
    private String[] labels;
    protected static short[] mapTiles;
    private byte[] unitMap;
    private boolean[] chestOpened;
    private String[] itemNames;
    private int[][] cardData;
    private int[][] itemTable;
    private int[] itemIds;
    private int mapWidth;
    private int mapHeight;
    private int originY;
    private int scrollX;
    private int scrollY;
    private int tileOffsetX;
    private int tileOffsetY;
    private int tileStartX;
    private int tileStartY;
    private int tileColumn;
    private int tileRow;
    private boolean loaded;
    private Hero[] units;
    private Enemy[] enemies;
    private AreaHint[] npcs;
    protected static int partySize;
    protected static int enemyCount;
    protected static int npcCount;
    protected static int[][] actorInputs;
    protected static int[] itemSlots;
    protected static boolean[] flags;
    protected static int mapCount;
    protected static int[] choiceCounts;
    private int activeActor;
    private int lastY;
    protected static int[] scores;
    private int startRow;
    private int dropCount;
    private int[][] dropPositions;
    private boolean[] dropHighlight;
    private int stageId;
    private int chosenStage;
    private int previousStage;
    protected static int portalCount;
    protected static int[][] markers;
    private int[] portalIds;
    private boolean awaitingJump;
    private int lootId;
    private int bonusGold;
    private int hitTimer;
    private int gold;
    private int budget;
    private int[][] accessorySlots;
    private int[][] weapons;
    private int[][] armorSlots;
    private int[][] accessories;
    private int[][] charmSlots;
    private int[] bombStock;
    private int[][] dialogs;
    private int[][] bagItems;
    private int itemTotal;
    private int[][] consumables;
    private String[] labels2;
    private String[] jobNames;
    private String[] descriptions;
    private String[] charmNames;
    private int messageCount;
    private int messageIndex;
    private int mode;
    private int charBase;
    private int chapter;
    private int[] iconTypes;
    private String[] messages;
    private String[] dialogLines;
    private String[] hintLines;
    private int heroLevel;
    private int playStartMillis;
    private int playSeconds3;
    private int playHours;
    private int playMinutes;
    private int playSeconds;
    private int hours;
    private int minutes;
    private int playSeconds2;
    private boolean canCraft;
    private int price;
    private boolean[] unlocked;
    private int heroHp;
    private int heroMp;
    private int questType;
    private int playerLevel;
    private int questKind;
    private int questItem2;
    private int maxStat;
    private int questProgress;
    private int questReward;
    private int activeNpcId;
    private int questItem;
    private int questAmount;
    private int flashTimer;
    private String[] labelNames;
    private String[] helpLines;
    private byte musicId;
    private int difficultyLevel;
    private int heroSpeed;
    private boolean active;
    private byte[] inputChars;
    private int inputLength;
    private String[] presentNames;
    private boolean locked;
    private byte[] saveBuffer;
    private long lastActivity;
    private int[] cursorOffsets = { -1, -1, 7, 10, 8, 10, 7, 20, 8, 20, 7, 30, 8, 30 };
    private int[] skillMap = { 1, 3, 0, 3, 2, 3, 1, 0, 1 };
    private int delayCount;
    private final int slotCount = 24;
    private int[] drawBuffer = new int[24];
    private int[] drawOrder = new int[24];
    public int nextScene = -1;
    int offsetY = 10;

    public GameLoop(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
        this.pendingAction = 0;
        this.exitCode = this.gameScreen.frameCounter;
        this.busy = false;
        Globals.frame = 0;
        Globals.tick = 0;
        // The saved frame and tick are restored from the "sjm" record only when that record
        // exists; otherwise both stay 0.
        if (this.gameScreen.inputHandler.hasRecords("sjm")) {
            Globals.frame = this.gameScreen.inputHandler.loadInts("sjm")[0];
            Globals.tick = this.gameScreen.inputHandler.loadInts("sjm")[1];
        }
    }

    private void loadResources() {
        // Resources load once; setting busy at the end makes later calls a no-op.
        if (!busy) {
            this.stageId = 1;
            this.units = new Hero[4];

            byte[] stageNameData = this.gameScreen.readResource("/Stage/stage_name.txt");
            this.labels = this.gameScreen.parseStrings(stageNameData, 44);

            byte[] itemNameData = this.gameScreen.readResource("/txt/item_name.txt");
            this.itemNames = this.gameScreen.parseStrings(itemNameData, 126);

            byte[] weaponData = this.gameScreen.readResource("/txt/weapon.dat");
            this.itemTable = new int[50][2];
            for (int idx = 0; idx < 50; idx++) {
                // Each weapon.dat record is 6 bytes. The two shorts at offsets 2 and 4 fill the
                // table's two columns, and the first 2 bytes of each record are skipped.
                this.itemTable[idx][0] = this.gameScreen.readShort(weaponData, idx * 6 + 2);
                this.itemTable[idx][1] = this.gameScreen.readShort(weaponData, idx * 6 + 4);
            }

            this.itemIds = new int[3];
            byte[] potionData = this.gameScreen.readResource("/txt/potion.dat");
            for (int idx = 0; idx < 3; idx++) {
                // Each potion.dat record is 4 bytes, and only the short at offset 2 is kept.
                this.itemIds[idx] = this.gameScreen.readShort(potionData, idx * 4 + 2);
            }

            byte[] allyNameData = this.gameScreen.readResource("/txt/ally_name.txt");
            this.labels2 = this.gameScreen.parseStrings(allyNameData, 10);

            byte[] jobNameData = this.gameScreen.readResource("/txt/job_name.txt");
            this.jobNames = this.gameScreen.parseStrings(jobNameData, 4);

            Object placeholder = null;

            this.dialogs = new int[50][2];

            if (Globals.paused) {
                // dialogs is filled only when Globals.paused is set, and the last 2 rows stay
                // zero. Each row stores an id (idx + 3) and a value: 20 for ids 5, 6 and 40-50, 0
                // for id 30, and 10 otherwise.
                for (int idx = 0; idx < this.dialogs.length - 2; idx++) {
                    this.dialogs[idx][0] = idx + 3;
                    if (this.dialogs[idx][0] != 5 && this.dialogs[idx][0] != 6) {
                        if (this.dialogs[idx][0] >= 40 && this.dialogs[idx][0] <= 50) {
                            this.dialogs[idx][1] = 20;
                        } else if (this.dialogs[idx][0] == 30) {
                            this.dialogs[idx][1] = 0;
                        } else {
                            this.dialogs[idx][1] = 10;
                        }
                    } else {
                        this.dialogs[idx][1] = 20;
                    }
                }
            }

            this.accessorySlots = new int[3][2];
            this.weapons = new int[5][2];
            this.armorSlots = new int[5][2];
            this.accessories = new int[5][2];
            this.charmSlots = new int[5][2];
            this.bombStock = new int[5];
            this.bagItems = new int[3][2];
            this.unlocked = new boolean[5];
            this.consumables = new int[3][28];

            // The millisecond clock is narrowed to int here, so this start time wraps, and elapsed
            // time must be taken as a difference of ints.
            this.playStartMillis = (int) System.currentTimeMillis();
            this.busy = true;
        }
    }

    protected void paint(Graphics graphics) {
        this.gameScreen.trimImageCache();
        updateFrame();
        paintState(graphics);
    }

    // Number keys 2/4/6/8/5 become direction and fire codes unless input is locked
    protected void setMenuKey(int key) {
        if (!this.locked) {
                // Key codes 50, 52, 54, 56 and 53 are the characters '2', '4', '6', '8' and '5'.
                // They become the same negative direction and fire codes, -1 to -5, that the other
                // key path produces.
                if (key == 50) {
                    this.pendingKey2 = -1;
                } else if (key == 52) {
                    this.pendingKey2 = -3;
                } else if (key == 54) {
                    this.pendingKey2 = -4;
                } else if (key == 56) {
                    this.pendingKey2 = -2;
                } else if (key == 53) {
                    this.pendingKey2 = -5;
                } else {
                    this.pendingKey2 = key;
                }
        } else {
            this.pendingKey2 = key;
        }
    }

    protected void setPopupKey(int key) {
        if (!this.locked) {
                if (key == 50) {
                    this.frameCounter = -1;
                } else if (key == 52) {
                    this.frameCounter = -3;
                } else if (key == 54) {
                    this.frameCounter = -4;
                } else if (key == 56) {
                    this.frameCounter = -2;
                } else if (key == 53) {
                    this.frameCounter = -5;
                } else {
                    this.frameCounter = key;
                }
        } else {
            this.frameCounter = key;
        }
    }

    /**
     * Directions in keyA are returned and remembered in pendingKey, except that a repeat of keyB
     * clears the memory. When keyA is 0 and keyB is 0, the remembered direction is returned, so a
     * held direction keeps repeating. Both raw key fields are cleared on every call.
     */
    private int resolveKey(int keyA, int keyB) {
        int result = 0;
        if ((keyA == -3) || (keyA == -4) || (keyA == -1) || (keyA == -2)) {
            if (keyB == 0) {
                result = keyA;
                this.pendingKey = keyA;
            } else if (keyA == keyB) {
                result = keyA;
                this.pendingKey = 0;
            } else {
                result = keyA;
                this.pendingKey = keyA;
            }
        } else if (keyA == 0) {
            if (keyB == 0) {
                result = this.pendingKey;
            } else {
                result = 0;
                this.pendingKey = 0;
            }
        } else {
            result = keyA;
            this.pendingKey = 0;
        }
        this.pendingKey2 = 0;
        this.frameCounter = 0;
        return result;
    }

    protected void resetInput() {
        this.keyCode = 0;
        this.pendingKey = 0;
        this.pendingKey2 = 0;
        this.frameCounter = 0;
    }

    private void sortPairs(int[] keys, int[] values) {
        int length = keys.length;
        for (int i1 = 0; i1 < length; i1++) {
            // This is an insertion sort on keys that moves values in step; equal keys keep their
            // order.
            for (int i2 = i1; (i2 >= 1) && (keys[i2 - 1] > keys[i2]); i2--) {
                int i3 = keys[i2];
                keys[i2] = keys[i2 - 1];
                keys[i2 - 1] = i3;
                int i4 = values[i2];
                values[i2] = values[i2 - 1];
                values[i2 - 1] = i4;
            }
        }
    }

    private void paintState(Graphics graphics) {
        graphics.setFont(Font.getFont(0, 0, 8));
        int clipLeft = this.scrollX - 20;
        int clipRight = this.scrollX + this.tileStartX * 20 + 20;
        int clipTop = this.scrollY;
        int clipBottom = this.scrollY + this.tileStartY * 20 + 20 * 2;
        System.out.println("iState==" + pendingAction);
        System.out.println("iPopupState==" + popupState);
        System.out.println("iMenuState=" + state);

        switch (pendingAction) {
            case 500:
                this.gameScreen.paintLoading(graphics, this.animTick);
                break;
            case 2000: {
                paintMap(graphics);
                paintMapMarkers(graphics, clipLeft, clipRight, clipTop, clipBottom);
                // Entries in drawOrder pick the draw source by range: below 0 is skipped, 0-9 are
                // drop indexes into dropPositions, 10-19 are npcs or enemies offset by 10, 20-22
                // are units offset by 19, and 23 is units[0].
                for (int slot = 0; slot < 24; slot++) {
                    if (this.drawOrder[slot] >= 0) {
                        if (this.drawOrder[slot] < 10) {
                            // A drop is drawn only when its y lies in (clipTop, clipBottom]; drops
                            // outside the visible band cost no sprite call.
                            if ((clipTop < this.dropPositions[this.drawOrder[slot]][1])
                                    && (clipBottom >= this.dropPositions[this.drawOrder[slot]][1])) {
                                if (!this.dropHighlight[this.drawOrder[slot]]) {
                                    this.gameScreen.drawSprite(graphics, "map", this.startRow,
                                            this.dropPositions[this.drawOrder[slot]][0] - this.scrollX,
                                            this.dropPositions[this.drawOrder[slot]][1] - this.scrollY, 33);
                                } else {
                                    this.gameScreen.drawSpriteWithEffect(graphics, "map", this.startRow,
                                            this.dropPositions[this.drawOrder[slot]][0] - this.scrollX,
                                            this.dropPositions[this.drawOrder[slot]][1] - this.scrollY, 33, 80);
                                }
                            }
                        } else if (this.drawOrder[slot] < 20) {
                            this.npcs[this.drawOrder[slot] - 10].drawHint(graphics, this.scrollX, this.scrollY, clipLeft,
                                    clipRight, clipTop, clipBottom);
                        } else if (this.drawOrder[slot] < 23) {
                            // Values 20 to 22 subtract 19, so they reach units[1] to units[3];
                            // units[0] is drawn only through value 23.
                            this.units[this.drawOrder[slot] - 19].paint(graphics, this.scrollX, this.scrollY, clipLeft,
                                    clipRight, clipTop, clipBottom);
                        } else if (this.drawOrder[slot] == 23) {
                            this.units[0].paint(graphics, this.scrollX, this.scrollY, clipLeft, clipRight, clipTop,
                                    clipBottom);
                        }
                    }
                }
                if (this.lastY > -1) {
                    // The hint whose areaName matches this literal clears lastY instead of showing
                    // a title bar, so that name is never shown in the bottom bar.
                    if (!this.npcs[this.lastY].areaName.trim().equals("时空商人'切克'")) {
                        if (this.npcs[this.lastY].active) {
                            drawSmallTitleBar(graphics, Globals.bottomY - 19 - 5, this.npcs[this.lastY].areaName);
                        }
                    } else {
                        this.lastY = -1;
                    }
                }
                paintHud(graphics);
                // Every popup branch in the map state resets nextScene to -1 before drawing, so a
                // scene request set elsewhere survives only while no popup is open.
                if (this.popupState == 2) {
                    this.nextScene = -1;
                    drawMenuPage(graphics, this.cursorCol, this.cursor);
                } else if (this.popupState == 5) {
                    this.nextScene = -1;
                    drawTextInput(graphics);
                } else if (this.popupState == 6) {
                    this.nextScene = -1;
                    drawStatsTab(graphics, this.cursorCol, this.cursor);
                } else if (this.popupState == 7) {
                    this.nextScene = -1;
                    drawUnitDetail(graphics, this.category, this.selected, this.cursor);
                } else if (this.popupState == 8) {
                    this.nextScene = -1;
                    drawStatsTab(graphics, this.itemKind, this.itemCursor);
                } else if (this.popupState == 100) {
                    this.nextScene = -1;
                    drawDifficultySelect(graphics);
                } else if (this.popupState == 200) {
                    this.nextScene = -1;
                    drawSoldierMenu(graphics);
                } else if (this.popupState == 300) {
                    this.nextScene = -1;
                    drawTradeMenu(graphics);
                } else if (this.popupState == 400) {
                    this.nextScene = -1;
                    drawPanel(graphics);
                } else if (this.popupState == 500) {
                    // Popup 500 draws nothing and returns popupState to 0 on the first paint, so
                    // it lasts exactly one frame.
                    this.nextScene = -1;
                    this.popupState = 0;
                } else if (this.popupState == 700) {
                    this.nextScene = -1;
                    paintUpgrade(graphics, this.cursorCol, this.cursor);
                } else if (this.popupState == 800) {
                    this.nextScene = -1;
                    paintTransport(graphics);
                } else if (this.popupState == 1100) {
                    this.nextScene = -1;
                    // questItem is a 1-based id into itemNames; a questItem of 0 here would index
                    // -1.
                    paintDialog(graphics,
                            new StringBuffer().append(this.itemNames[this.questItem - 1]).append(" x ")
                                    .append(this.questAmount).append("获得").toString(),
                            "", 0);
                } else if (this.popupState == 1200) {
                    this.nextScene = -1;
                    paintMenu(graphics);
                }
                paintTransition(graphics, this.blinkStep);
                break;
            }
            case 3000: {
                paintMap(graphics);
                paintMapMarkers(graphics, clipLeft, clipRight, clipTop, clipBottom);
                // This is the same layering as the map state, except that slots 10-19 index the
                // enemies array rather than the npcs.
                for (int slot = 0; slot < 24; slot++) {
                    if (this.drawOrder[slot] >= 0) {
                        if (this.drawOrder[slot] < 10) {
                            if ((clipTop < this.dropPositions[this.drawOrder[slot]][1])
                                    && (clipBottom >= this.dropPositions[this.drawOrder[slot]][1])) {
                                if (!this.dropHighlight[this.drawOrder[slot]]) {
                                    this.gameScreen.drawSprite(graphics, "map", this.startRow,
                                            this.dropPositions[this.drawOrder[slot]][0] - this.scrollX,
                                            this.dropPositions[this.drawOrder[slot]][1] - this.scrollY, 33);
                                } else {
                                    this.gameScreen.drawSpriteWithEffect(graphics, "map", this.startRow,
                                            this.dropPositions[this.drawOrder[slot]][0] - this.scrollX,
                                            this.dropPositions[this.drawOrder[slot]][1] - this.scrollY, 33, 80);
                                }
                            }
                        } else if (this.drawOrder[slot] < 20) {
                            this.enemies[this.drawOrder[slot] - 10].paint(graphics, this.scrollX, this.scrollY, clipLeft,
                                    clipRight, clipTop, clipBottom);
                        } else if (this.drawOrder[slot] < 23) {
                            this.units[this.drawOrder[slot] - 19].paint(graphics, this.scrollX, this.scrollY, clipLeft,
                                    clipRight, clipTop, clipBottom);
                        } else if (this.drawOrder[slot] == 23) {
                            this.units[0].paint(graphics, this.scrollX, this.scrollY, clipLeft, clipRight, clipTop,
                                    clipBottom);
                        }
                    }
                }
                paintHud(graphics);
                // The battle state handles fewer popups than the map state, popup 1 is drawn as
                // text input alongside 5, and nextScene is left untouched.
                if (this.popupState == 2) {
                    drawMenuPage(graphics, this.cursorCol, this.cursor);
                } else if ((this.popupState == 1) || (this.popupState == 5)) {
                    drawTextInput(graphics);
                } else if (this.popupState == 6) {
                    drawStatsTab(graphics, this.cursorCol, this.cursor);
                } else if (this.popupState == 7) {
                    drawUnitDetail(graphics, this.category, this.selected, this.cursor);
                } else if (this.popupState == 8) {
                    drawStatsTab(graphics, this.itemKind, this.itemCursor);
                } else if (this.popupState == 1100) {
                    paintDialog(graphics,
                            new StringBuffer().append(this.itemNames[this.questItem - 1]).append(" x ")
                                    .append(this.questAmount).append("获得").toString(),
                            "", 0);
                } else if (this.popupState == 1200) {
                    paintMenu(graphics);
                }
                paintTransition(graphics, this.blinkStep);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The banner animation runs on step: 1-4 widens a bar by 6px a step around centerY, 5-16 holds
     * a 25px bar with the stage name, 17-20 shrinks it, and 21 leaves a 1px line. Values below 1
     * or above 21 draw nothing.
     */
    private void paintTransition(Graphics graphics, int step) {
        graphics.setFont(Font.getFont(0, 0, 8));
        if (step >= 1) {
            if (step < 5) {
                // For example, at step 3 the bar is 18px tall and starts at centerY - 10.
                this.gameScreen.fillRect(graphics, 3158072, 0, Globals.centerY - 1 - step * 3, Globals.screenWidth, step * 6);
            } else if (step < 17) {
                this.gameScreen.fillRect(graphics, 3158072, 0, Globals.centerY - 13, Globals.screenWidth, 25);
                graphics.setColor(11843241);
                graphics.drawLine(0, Globals.centerY - 11, Globals.screenWidth, Globals.centerY - 11);
                graphics.drawLine(0, Globals.centerY + 9, Globals.screenWidth, Globals.centerY + 9);
                graphics.setColor(16777215);
                // stageId is 1-based into labels, and stageId 1 shows labels[0].
                graphics.drawString(this.labels[this.stageId - 1], Globals.centerX, Globals.centerY - 10, 17);
            } else if (step < 21) {
                this.gameScreen.fillRect(graphics, 3158072, 0, Globals.centerY - 13 + (step - 17) * 3, Globals.screenWidth,
                        25 - (step - 17) * 6);
            } else if (step == 21) {
                this.gameScreen.fillRect(graphics, 3158072, 0, Globals.centerY - 1, Globals.screenWidth, 1);
            }
        }
    }

    private void paintMap(Graphics graphics) {
        graphics.setFont(Font.getFont(0, 0, 8));
        // Popup 3 blanks the whole map area to black instead of drawing tiles.
        if (this.popupState == 3) {
            this.gameScreen.fillRect(graphics, 0, 0, 0, Globals.screenWidth, Globals.bottomY);
        } else {
            for (int row = 0; row < this.tileStartY; row++) {
                for (int col = 0; col < this.tileStartX; col++) {
                    // mapTiles is a 20-wide row-major grid, so the tile index is column + row *
                    // 20; tileColumn and tileRow shift the window across that grid.
                    this.gameScreen.drawSprite(graphics, "map", GameLoop.mapTiles[this.tileColumn + col
                                    + (this.tileRow + row) * 20], col * 20 - this.tileOffsetX, row * 20 - this.tileOffsetY,
                            20);
                }
            }
        }
    }

    private void paintHud(Graphics graphics) {
        graphics.setFont(Font.getFont(0, 0, 8));
        // barCount fills the bottom strip with 4px segments between the 4px end caps. For example,
        // a 176px screen gives (176-8)/4 = 42 segments.
        int barCount = (Globals.screenWidth - 8) / 4;
        // Only the first matching message is shown in the bottom bar, in this order: jump prompt,
        // quest progress, loot, and finally the current target's label.
        if ((this.awaitingJump) && (this.active)) {
            drawSmallTitleBar(graphics, Globals.bottomY - 19 - 5,
                    new StringBuffer().append(this.labels[this.chosenStage - 1]).append("跳转 : 确定").toString());
        } else if (this.flashTimer > 0) {
            if (this.questProgress >= this.maxStat) {
                drawSmallTitleBar(graphics, Globals.bottomY - 19 - 5,
                        new StringBuffer().append(this.itemNames[this.questItem2 - 1]).append("收集完成").toString());
            } else {
                drawSmallTitleBar(graphics, Globals.bottomY - 19 - 5,
                        new StringBuffer().append(this.itemNames[this.questItem2 - 1]).append(" ").append(this.questProgress)
                                .append("/").append(this.maxStat).append("获得").toString());
            }
        } else if (this.hitTimer > -1) {
            if (this.lootId != 0) {
                // A lootId of 99 means a single coin, ids 1-98 are 1-based item names, and 100 or
                // more shows bonusGold.
                if (this.lootId == 99) {
                    drawSmallTitleBar(graphics, Globals.bottomY - 19 - 5, "得到1金币");
                } else if (this.lootId < 100) {
                    drawSmallTitleBar(graphics, Globals.bottomY - 19 - 5,
                            new StringBuffer().append(this.itemNames[this.lootId - 1]).append("获得").toString());
                } else {
                    drawSmallTitleBar(graphics, Globals.bottomY - 19 - 5,
                            new StringBuffer().append("获得").append(this.bonusGold).append("金币").toString());
                }
            }
        } else if (this.units[0].getTargetIndex() > -1) {
            drawSmallTitleBar(graphics, Globals.bottomY - 19 - 5, this.enemies[this.units[0].getTargetIndex()].label);
        }
        this.units[0].paintHud(graphics, 0, this.animTick);
        if (!this.hideHud) {
            // Party members start at index 1 because units[0] is always drawn above, even when the
            // HUD is hidden.
            for (int idx = 1; idx < partySize; idx++) {
                this.units[idx].paintHud(graphics, idx, this.animTick);
            }
            this.gameScreen.drawSprite(graphics, "ui", 1019, Globals.screenWidth, 0, 24);
            for (int idx = 0; idx < 3; idx++) {
                // An accessory slot icon is drawn only while its count in column 1 is below 1.
                if (this.accessorySlots[idx][1] < 1) {
                    this.gameScreen.drawSprite(graphics, "ui", 1020 + idx, Globals.screenWidth - 50 + idx * 17, 14, 20);
                }
            }
        }
        this.gameScreen.drawSprite(graphics, "ui", 907, 0, Globals.bottomY - 5, 20);
        for (int idx = 0; idx < barCount; idx++) {
            this.gameScreen.drawSprite(graphics, "ui", 908, 4 + idx * 4, Globals.bottomY - 5, 20);
        }
        this.gameScreen.drawSprite(graphics, "ui", 909, Globals.screenWidth - 4, Globals.bottomY - 5, 20);
        this.gameScreen.drawSprite(graphics, "ui", 910, 1, Globals.bottomY - 2, 20);
        this.gameScreen.drawSprite(graphics, "ui", 911, Globals.centerX, Globals.bottomY - 2, 17);
        this.gameScreen.drawSprite(graphics, "ui", 912, Globals.screenWidth - 1, Globals.bottomY - 1, 24);
        this.gameScreen.drawNumber(graphics, 2, this.gold, Globals.centerX + 1 - 26, Globals.bottomY + 1, 20);
    }

    private void paintMenu(Graphics graphics) {
        graphics.setFont(Font.getFont(0, 0, 8));
        this.gameScreen.drawPanel(graphics, Globals.centerY - 65, 130);
        if (this.state == 0) {
            for (int row = 0; row < 20; row++) {
                for (int col = 0; col < 20; col++) {
                    // The minimap draws one 5px cell per tile over the 20x20 grid. These tile
                    // value ranges, 65-99, 165-199, 215-219 and above 251, share one fill colour,
                    // and all other tile values leave the cell empty.
                    if (GameLoop.mapTiles[col + row * 20] > 251) {
                        this.gameScreen.fillRect(graphics, 4878790, Globals.centerX - 50 + col * 5, Globals.centerY - 52 + row * 5, 5,
                                5);
                    } else if (GameLoop.mapTiles[col + row * 20] <= 219) {
                        if (GameLoop.mapTiles[col + row * 20] > 214) {
                            this.gameScreen.fillRect(graphics, 4878790, Globals.centerX - 50 + col * 5,
                                    Globals.centerY - 52 + row * 5, 5, 5);
                        } else if (GameLoop.mapTiles[col + row * 20] <= 199) {
                            if (GameLoop.mapTiles[col + row * 20] > 164) {
                                this.gameScreen.fillRect(graphics, 4878790, Globals.centerX - 50 + col * 5,
                                        Globals.centerY - 52 + row * 5, 5, 5);
                            } else if ((GameLoop.mapTiles[col + row * 20] <= 99)
                                    && (GameLoop.mapTiles[col + row * 20] > 64)) {
                                this.gameScreen.fillRect(graphics, 4878790, Globals.centerX - 50 + col * 5,
                                        Globals.centerY - 52 + row * 5, 5, 5);
                            }
                        }
                    }
                }
            }
            for (int idx = 0; idx < portalCount; idx++) {
                // Marker and hero coordinates are pixels. Dividing by 20 gives the tile and
                // multiplying by 5 gives the minimap cell; for example, x = 130 maps to cell 6,
                // which is 30px.
                this.gameScreen.fillRect(graphics, 15763480, Globals.centerX - 55 + GameLoop.markers[idx][0] / 20 * 5,
                        Globals.centerY - 67 + GameLoop.markers[idx][1] / 20 * 5, 15, 15);
            }
            this.gameScreen.fillRect(graphics, 16310376, Globals.centerX - 50 + this.units[0].posX / 20 * 5,
                    Globals.centerY - 57 + this.units[0].posY / 20 * 5, 5, 5);
            this.gameScreen.drawSprite(graphics, "ui", 1016, Globals.centerX - 85, Globals.centerY + 57, 20);
            this.gameScreen.drawSprite(graphics, "ui", 978, Globals.centerX + 60, Globals.centerY + 57, 20);
        } else if (this.state == 1) {
            this.gameScreen.fillRect(graphics, 482966, Globals.centerX + 61, Globals.centerY - 47, 24, 80);
            this.gameScreen.drawSprite(graphics, "ui", 892, Globals.centerX - 85, Globals.centerY - 47, 20);
            this.gameScreen.drawSprite(graphics, "ui", 893, Globals.centerX - 12, Globals.centerY - 47, 20);
            this.gameScreen.drawSprite(graphics, "ui", 894, Globals.centerX - 85, Globals.centerY - 7, 20);
            this.gameScreen.drawSprite(graphics, "ui", 895, Globals.centerX - 12, Globals.centerY - 7, 20);
            for (int col = 0; col < 13; col++) {
                for (int row = 0; row < 9; row++) {
                    // The world map is a 13x9 grid stored row-major, and a cell is drawn only
                    // after chestOpened marks it. unitMap values above 6 and those from 1 to 6 get
                    // different colours, and the cell equal to stageId is highlighted.
                    if (this.chestOpened[row * 13 + col]) {
                        if (this.unitMap[row * 13 + col] > 6) {
                            this.gameScreen.fillRect(graphics, 9214539, Globals.centerX - 50 + col * 8, Globals.centerY - 42 + row * 8,
                                    3, 3);
                        } else if (this.unitMap[row * 13 + col] > 0) {
                            this.gameScreen.fillRect(graphics, 11368370, Globals.centerX - 50 + col * 8,
                                    Globals.centerY - 42 + row * 8, 3, 3);
                        }
                        if (this.unitMap[row * 13 + col] == this.stageId) {
                            this.gameScreen.fillRect(graphics, 15763480, Globals.centerX - 51 + col * 8,
                                    Globals.centerY - 43 + row * 8, 5, 5);
                        }
                    }
                }
            }
            // The cursor blinks by showing for 3 of every 6 animation ticks.
            if (this.animTick % 6 < 3) {
                this.gameScreen.fillRect(graphics, 687353, Globals.centerX - 53 + this.cursorCol * 8,
                        Globals.centerY - 45 + this.cursor * 8, 9, 9);
                this.gameScreen.fillRect(graphics, 16308394, Globals.centerX - 52 + this.cursorCol * 8,
                        Globals.centerY - 44 + this.cursor * 8, 7, 7);
                this.gameScreen.fillRect(graphics, 687353, Globals.centerX - 51 + this.cursorCol * 8,
                        Globals.centerY - 43 + this.cursor * 8, 5, 5);
            }
            this.gameScreen.drawSprite(graphics, "ui", 929, Globals.centerX + 46, Globals.centerY, 20);
            graphics.setColor(16777215);
            // This assumes the cell under the cursor holds a stage id of 1 or more; a 0 cell would
            // index labels[-1].
            graphics.drawString(this.labels[this.unitMap[this.cursor * 13 + this.cursorCol] - 1], Globals.centerX, Globals.centerY + 37,
                    17);
            this.gameScreen.drawSprite(graphics, "ui", 1017, Globals.centerX - 85, Globals.centerY + 57, 20);
            this.gameScreen.drawSprite(graphics, "ui", 990, Globals.centerX - 28, Globals.centerY + 57, 20);
        }
    }

    private void paintVerticalMenu(Graphics graphics, int index, int count, int startY) {
        graphics.setFont(Font.getFont(0, 0, 8));
        for (int idx = 0; idx < count; idx++) {
            if (idx != index) {
                this.gameScreen.drawSprite(graphics, "ui", 972, Globals.centerX, startY + idx * 18, 17);
            }
        }
        this.gameScreen.drawSprite(graphics, "ui", 973, Globals.centerX, startY + index * 18, 17);
    }

    private void paintSpacedMenu(Graphics graphics, int index, int count, int startY) {
        graphics.setFont(Font.getFont(0, 0, 8));
        for (int idx = 0; idx < count; idx++) {
            if (idx != index) {
                this.gameScreen.drawSprite(graphics, "ui", 972, Globals.centerX, startY + idx * 22, 17);
            }
        }
        this.gameScreen.drawSprite(graphics, "ui", 973, Globals.centerX, startY + index * 22, 17);
    }

    private void paintMapMarkers(Graphics graphics, int left, int right, int top, int bottom) {
        graphics.setFont(Font.getFont(0, 0, 8));
        // Portal markers are hidden on the final stage. Otherwise a marker is drawn only when its
        // pixel position is inside the padded clip box.
        if (!isFinalStage()) {
            for (int idx = 0; idx < GameLoop.portalCount; idx++) {
                if ((left <= GameLoop.markers[idx][0]) && (right >= GameLoop.markers[idx][0])
                        && (top <= GameLoop.markers[idx][1]) && (bottom >= GameLoop.markers[idx][1])) {
                    this.gameScreen.drawSprite(graphics, "map", 98, GameLoop.markers[idx][0] - this.scrollX,
                            GameLoop.markers[idx][1] - this.scrollY, 33);
                }
            }
        }
    }
}
