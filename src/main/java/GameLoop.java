import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameLoop implements Runnable {
    private GameScreen gameScreen;
    private ProtocolSession session;
    private int loadMode;
    private int sceneState;
    private int popupState;
    private int popupAfterDialog;
    private int state;
    private int cursorCol;
    private int cursor;
    private int category;
    private int selected;
    private int itemKind;
    private int itemCursor;
    private int itemCount;
    private int currentPage;
    private int pageCount;
    private int helpPage;
    private int helpPageCount;
    private int keyCode;
    private int heldDirection;
    private int pressedKey;
    private int releasedKey;
    private int animTick;
    private int reloadTimer;
    private int bannerStep;
    private boolean resourcesLoaded;
    private boolean hideHud;
    private String[] stageNames;
    protected static short[] mapTiles;
    private byte[] worldMap;
    private boolean[] worldMapVisited;
    private String[] itemNames;
    private int[][] itemRecipes;
    private int[][] equipmentStats;
    private int[] potionHealPercents;
    private int mapWidth;
    private int mapHeight;
    private int originY;
    private int scrollX;
    private int scrollY;
    private int tileOffsetX;
    private int tileOffsetY;
    private int visibleTileColumns;
    private int visibleTileRows;
    private int tileColumn;
    private int tileRow;
    private boolean loaded;
    private Hero[] units;
    private Enemy[] enemies;
    private AreaHint[] npcs;
    protected static int partySize;
    protected static int enemyCount;
    protected static int npcCount;
    protected static int[][] pendingHeroDamage;
    protected static int[] pendingEnemyDamage;
    protected static boolean[] heavyHits;
    protected static int hitDirection;
    protected static int[] skillEffects;
    private int activeActor;
    private int nearbyNpcIndex;
    protected static int[] partyHpPercents;
    private int dropSpriteId;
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
    private int lootBannerTimer;
    private int gold;
    private int spaceCoins;
    private int[][] potionSlots;
    private int[][] swords;
    private int[][] guns;
    private int[][] staffs;
    private int[][] tomes;
    private int[] armors;
    private int[][] bagItems;
    private int[][] consumables;
    private int storedUnitCount;
    private int[][] storedUnits;
    private String[] allyNames;
    private String[] jobNames;
    private String[] skillDescriptions;
    private String[] charmNames;
    private int messageCount;
    private int messageIndex;
    private int charCount;
    private int charOffset;
    private int charsPerLine;
    private int[] iconTypes;
    private String[] messages;
    private String[] helpLines;
    private String[] optionLines;
    private int saveSeconds;
    private int playStartMillis;
    private int totalPlaySeconds;
    private int playHours;
    private int playMinutes;
    private int playSeconds;
    private int hours;
    private int minutes;
    private int seconds;
    private boolean canCraft;
    private int price;
    private boolean[] unlocked;
    private int questIndex;
    private int questStatus;
    private int questType;
    private int questLocation;
    private int questKind;
    private int questTargetId;
    private int questTargetCount;
    private int questProgress;
    private int questRewardMode;
    private int questReportNpc;
    private int questRewardItem;
    private int questRewardAmount;
    private int questBannerTimer;
    private String[] questNames;
    private String[] questTextLines;
    private byte serviceUseFlags;
    private int difficultyLevel;
    private int highestDifficulty;
    private boolean portalArmed;
    private byte[] inputChars;
    private int inputLength;
    private String[] presentNames;
    private boolean locked;
    private byte[] saveBuffer;
    private long lastActivity;
    private int[] hireRequirements = { -1, -1, 7, 10, 8, 10, 7, 20, 8, 20, 7, 30, 8, 30 };
    private int[] allyJobIndex = { 1, 3, 0, 3, 2, 3, 1, 0, 1 };
    private int rewardType;
    private final int slotCount = 24;
    private int[] drawBuffer = new int[slotCount];
    private int[] drawOrder = new int[slotCount];
    public int nextScene = -1;
    int offsetY = 10;

    public GameLoop(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
        this.sceneState = 0;
        this.loadMode = this.gameScreen.startMode;
        this.resourcesLoaded = false;
        ScreenUtils.questHintShown = 0;
        ScreenUtils.tutorialHintShown = 0;
        // The saved questHintShown and tutorialHintShown are restored from the "sjm" record only when that record
        // exists; otherwise both stay 0.
        if (this.gameScreen.recordStoreHelper.hasRecords("sjm")) {
            ScreenUtils.questHintShown = this.gameScreen.recordStoreHelper.loadInts("sjm")[0];
            ScreenUtils.tutorialHintShown = this.gameScreen.recordStoreHelper.loadInts("sjm")[1];
        }
    }

    private void loadResources() {
        // Resources load once; setting resourcesLoaded at the end makes later calls a no-op.
        if (!resourcesLoaded) {
            this.stageId = 1;
            this.units = new Hero[4];

            this.stageNames = this.gameScreen.parseStrings(this.gameScreen.readResource("/Stage/stage_name.txt"), 44);

            this.itemNames = this.gameScreen.parseStrings(this.gameScreen.readResource("/txt/item_name.txt"), 126);

            byte[] weaponData = this.gameScreen.readResource("/txt/weapon.dat");
            this.equipmentStats = new int[50][2];
            for (int idx = 0; idx < 50; idx++) {
                // Each weapon.dat record is 6 bytes. The two shorts at offsets 2 and 4 fill the
                // table's two columns, and the first 2 bytes of each record are skipped.
                this.equipmentStats[idx][0] = this.gameScreen.readShort(weaponData, idx * 6 + 2);
                this.equipmentStats[idx][1] = this.gameScreen.readShort(weaponData, idx * 6 + 4);
            }

            this.potionHealPercents = new int[3];
            byte[] potionData = this.gameScreen.readResource("/txt/potion.dat");
            for (int idx = 0; idx < 3; idx++) {
                // Each potion.dat record is 4 bytes, and only the short at offset 2 is kept.
                this.potionHealPercents[idx] = this.gameScreen.readShort(potionData, idx * 4 + 2);
            }

            this.allyNames = this.gameScreen.parseStrings(this.gameScreen.readResource("/txt/ally_name.txt"), 10);

            this.jobNames = this.gameScreen.parseStrings(this.gameScreen.readResource("/txt/job_name.txt"), 4);

            this.bagItems = new int[50][2];

            if (ScreenUtils.strongStart) {
                // bagItems is filled only when ScreenUtils.strongStart is set, and the last 2 rows stay
                // zero. Each row stores an id (idx + 3) and a value: 20 for ids 5, 6 and 40-50, 0
                // for id 30, and 10 otherwise.
                for (int idx = 0; idx < this.bagItems.length - 2; idx++) {
                    this.bagItems[idx][0] = idx + 3;
                    if (this.bagItems[idx][0] != 5 && this.bagItems[idx][0] != 6) {
                        if (this.bagItems[idx][0] >= 40 && this.bagItems[idx][0] <= 50) {
                            this.bagItems[idx][1] = 20;
                        } else if (this.bagItems[idx][0] == 30) {
                            this.bagItems[idx][1] = 0;
                        } else {
                            this.bagItems[idx][1] = 10;
                        }
                    } else {
                        this.bagItems[idx][1] = 20;
                    }
                }
            }

            this.potionSlots = new int[3][2];
            this.swords = new int[5][2];
            this.guns = new int[5][2];
            this.staffs = new int[5][2];
            this.tomes = new int[5][2];
            this.armors = new int[5];
            this.consumables = new int[3][2];
            this.unlocked = new boolean[5];
            this.storedUnits = new int[3][28];

            // The millisecond clock is narrowed to int here, so this start time wraps, and elapsed
            // time must be taken as a difference of ints.
            this.playStartMillis = (int) System.currentTimeMillis();
            this.resourcesLoaded = true;
        }
    }

    protected void paint(Graphics graphics) {
        this.gameScreen.trimImageCache();
        updateFrame();
        paintState(graphics);
    }

    // Number keys 2/4/6/8/5 become direction and fire codes unless input is locked
    protected void setPressedKey(int key) {
        if (!this.locked) {
                // Key codes 50, 52, 54, 56 and 53 are the characters '2', '4', '6', '8' and '5'.
                // They become the same negative direction and fire codes, -1 to -5, that the other
                // key path produces.
                if (key == 50) {
                    this.pressedKey = -1;
                } else if (key == 52) {
                    this.pressedKey = -3;
                } else if (key == 54) {
                    this.pressedKey = -4;
                } else if (key == 56) {
                    this.pressedKey = -2;
                } else if (key == 53) {
                    this.pressedKey = -5;
                } else {
                    this.pressedKey = key;
                }
        } else {
            this.pressedKey = key;
        }
    }

    protected void setReleasedKey(int key) {
        if (!this.locked) {
                if (key == 50) {
                    this.releasedKey = -1;
                } else if (key == 52) {
                    this.releasedKey = -3;
                } else if (key == 54) {
                    this.releasedKey = -4;
                } else if (key == 56) {
                    this.releasedKey = -2;
                } else if (key == 53) {
                    this.releasedKey = -5;
                } else {
                    this.releasedKey = key;
                }
        } else {
            this.releasedKey = key;
        }
    }

    /**
     * Directions in pressedKey are returned and remembered in heldDirection, except that a release of
     * the same key clears the memory. When pressedKey and releasedKey are 0, the remembered direction is returned, so a
     * held direction keeps repeating. Both raw key fields are cleared on every call.
     */
    private int resolveKey(int pressedKey, int releasedKey) {
        int result = 0;
        if ((pressedKey == -3) || (pressedKey == -4) || (pressedKey == -1) || (pressedKey == -2)) {
            if (releasedKey == 0) {
                result = pressedKey;
                this.heldDirection = pressedKey;
            } else if (pressedKey == releasedKey) {
                result = pressedKey;
                this.heldDirection = 0;
            } else {
                result = pressedKey;
                this.heldDirection = pressedKey;
            }
        } else if (pressedKey == 0) {
            if (releasedKey == 0) {
                result = this.heldDirection;
            } else {
                result = 0;
                this.heldDirection = 0;
            }
        } else {
            result = pressedKey;
            this.heldDirection = 0;
        }
        this.pressedKey = 0;
        this.releasedKey = 0;
        return result;
    }

    protected void resetInput() {
        this.keyCode = 0;
        this.heldDirection = 0;
        this.pressedKey = 0;
        this.releasedKey = 0;
    }

    private void sortPairs(int[] keys, int[] values) {
        int length = keys.length;
        for (int i1 = 0; i1 < length; i1++) {
            // This is an insertion sort on keys that moves values in step; equal keys keep their
            // order.
            for (int i2 = i1; (i2 >= 1) && (keys[i2 - 1] > keys[i2]); i2--) {
                int swapKey = keys[i2];
                keys[i2] = keys[i2 - 1];
                keys[i2 - 1] = swapKey;
                int swapValue = values[i2];
                values[i2] = values[i2 - 1];
                values[i2 - 1] = swapValue;
            }
        }
    }

    private void paintState(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int clipLeft = this.scrollX - 20;
        int clipRight = this.scrollX + this.visibleTileColumns * 20 + 20;
        int clipTop = this.scrollY;
        int clipBottom = this.scrollY + this.visibleTileRows * 20 + 20 * 2;
        System.out.println("iState==" + sceneState);
        System.out.println("iPopupState==" + popupState);
        System.out.println("iMenuState=" + state);

        switch (sceneState) {
            case 500:
                this.gameScreen.drawProgressBar(graphics, this.animTick);
                break;
            case 2000: {
                paintMap(graphics);
                paintMapMarkers(graphics, clipLeft, clipRight, clipTop, clipBottom);
                // Entries in drawOrder pick the draw source by range: below 0 is skipped, 0-9 are
                // drop indexes into dropPositions, 10-19 are npcs or enemies offset by 10, 20-22
                // are units offset by 19, and 23 is units[0].
                for (int slot = 0; slot < slotCount; slot++) {
                    if (this.drawOrder[slot] >= 0) {
                        if (this.drawOrder[slot] < 10) {
                            // A drop is drawn only when its y lies in (clipTop, clipBottom]; drops
                            // outside the visible band cost no sprite call.
                            if ((clipTop < this.dropPositions[this.drawOrder[slot]][1])
                                    && (clipBottom >= this.dropPositions[this.drawOrder[slot]][1])) {
                                if (!this.dropHighlight[this.drawOrder[slot]]) {
                                    this.gameScreen.drawSprite(graphics, "map", this.dropSpriteId,
                                            this.dropPositions[this.drawOrder[slot]][0] - this.scrollX,
                                            this.dropPositions[this.drawOrder[slot]][1] - this.scrollY, 33);
                                } else {
                                    this.gameScreen.drawSpriteWithAlpha(graphics, "map", this.dropSpriteId,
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
                if (this.nearbyNpcIndex > -1) {
                    // The hint whose npcName matches this literal clears nearbyNpcIndex instead of showing
                    // a title bar, so that name is never shown in the bottom bar.
                    if (!this.npcs[this.nearbyNpcIndex].npcName.trim().equals("时空商人'切克'")) {
                        if (this.npcs[this.nearbyNpcIndex].active) {
                            drawTallTitleBar(graphics, ScreenUtils.bottomY - 19 - 5, this.npcs[this.nearbyNpcIndex].npcName);
                        }
                    } else {
                        this.nearbyNpcIndex = -1;
                    }
                }
                paintHud(graphics);
                // Every popup branch in the map state resets nextScene to -1 before drawing; nothing sets it
                // to another value or reads it.
                if (this.popupState == 2) {
                    this.nextScene = -1;
                    drawMenuPage(graphics, this.cursorCol, this.cursor);
                } else if (this.popupState == 5) {
                    this.nextScene = -1;
                    drawTalkDialog(graphics);
                } else if (this.popupState == 6) {
                    this.nextScene = -1;
                    drawInventoryTab(graphics, this.cursorCol, this.cursor);
                } else if (this.popupState == 7) {
                    this.nextScene = -1;
                    drawUnitDetail(graphics, this.category, this.selected, this.cursor);
                } else if (this.popupState == 8) {
                    this.nextScene = -1;
                    drawInventoryTab(graphics, this.itemKind, this.itemCursor);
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
                    drawWorkshop(graphics);
                } else if (this.popupState == 500) {
                    this.nextScene = -1;
                    paintOnlineShop(graphics);
                } else if (this.popupState == 700) {
                    this.nextScene = -1;
                    paintUpgrade(graphics, this.cursorCol, this.cursor);
                } else if (this.popupState == 800) {
                    this.nextScene = -1;
                    paintTransport(graphics);
                } else if (this.popupState == 1100) {
                    this.nextScene = -1;
                    // questRewardItem is a 1-based id into itemNames; a questRewardItem of 0 here would index
                    // -1.
                    paintDialog(graphics,
                            this.itemNames[this.questRewardItem - 1] + " x " + this.questRewardAmount + "获得",
                            "", 0);
                } else if (this.popupState == 1200) {
                    this.nextScene = -1;
                    paintMinimap(graphics);
                }
                paintTransition(graphics, this.bannerStep);
                break;
            }
            case 3000: {
                paintMap(graphics);
                paintMapMarkers(graphics, clipLeft, clipRight, clipTop, clipBottom);
                // This is the same layering as the map state, except that slots 10-19 index the
                // enemies array rather than the npcs.
                for (int slot = 0; slot < slotCount; slot++) {
                    if (this.drawOrder[slot] >= 0) {
                        if (this.drawOrder[slot] < 10) {
                            if ((clipTop < this.dropPositions[this.drawOrder[slot]][1])
                                    && (clipBottom >= this.dropPositions[this.drawOrder[slot]][1])) {
                                if (!this.dropHighlight[this.drawOrder[slot]]) {
                                    this.gameScreen.drawSprite(graphics, "map", this.dropSpriteId,
                                            this.dropPositions[this.drawOrder[slot]][0] - this.scrollX,
                                            this.dropPositions[this.drawOrder[slot]][1] - this.scrollY, 33);
                                } else {
                                    this.gameScreen.drawSpriteWithAlpha(graphics, "map", this.dropSpriteId,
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
                // a talk dialog alongside 5, and nextScene is left untouched.
                if (this.popupState == 2) {
                    drawMenuPage(graphics, this.cursorCol, this.cursor);
                } else if ((this.popupState == 1) || (this.popupState == 5)) {
                    drawTalkDialog(graphics);
                } else if (this.popupState == 6) {
                    drawInventoryTab(graphics, this.cursorCol, this.cursor);
                } else if (this.popupState == 7) {
                    drawUnitDetail(graphics, this.category, this.selected, this.cursor);
                } else if (this.popupState == 8) {
                    drawInventoryTab(graphics, this.itemKind, this.itemCursor);
                } else if (this.popupState == 1100) {
                    paintDialog(graphics,
                            this.itemNames[this.questRewardItem - 1] + " x " + this.questRewardAmount + "获得",
                            "", 0);
                } else if (this.popupState == 1200) {
                    paintMinimap(graphics);
                }
                paintTransition(graphics, this.bannerStep);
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
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (step >= 1) {
            if (step < 5) {
                // For example, at step 3 the bar is 18px tall and starts at centerY - 10.
                this.gameScreen.fillRect(graphics, 3158072, 0, ScreenUtils.centerY - 1 - step * 3, ScreenUtils.screenWidth, step * 6);
            } else if (step < 17) {
                this.gameScreen.fillRect(graphics, 3158072, 0, ScreenUtils.centerY - 13, ScreenUtils.screenWidth, 25);
                graphics.setColor(11843241);
                graphics.drawLine(0, ScreenUtils.centerY - 11, ScreenUtils.screenWidth, ScreenUtils.centerY - 11);
                graphics.drawLine(0, ScreenUtils.centerY + 9, ScreenUtils.screenWidth, ScreenUtils.centerY + 9);
                graphics.setColor(16777215);
                // stageId is 1-based into stageNames, and stageId 1 shows stageNames[0].
                graphics.drawString(this.stageNames[this.stageId - 1], ScreenUtils.centerX, ScreenUtils.centerY - 10, 17);
            } else if (step < 21) {
                this.gameScreen.fillRect(graphics, 3158072, 0, ScreenUtils.centerY - 13 + (step - 17) * 3, ScreenUtils.screenWidth,
                        25 - (step - 17) * 6);
            } else if (step == 21) {
                this.gameScreen.fillRect(graphics, 3158072, 0, ScreenUtils.centerY - 1, ScreenUtils.screenWidth, 1);
            }
        }
    }

    private void paintMap(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Popup 3 blanks the whole map area to black instead of drawing tiles.
        if (this.popupState == 3) {
            this.gameScreen.fillRect(graphics, 0, 0, 0, ScreenUtils.screenWidth, ScreenUtils.bottomY);
        } else {
            for (int row = 0; row < this.visibleTileRows; row++) {
                for (int col = 0; col < this.visibleTileColumns; col++) {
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
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // barCount fills the bottom strip with 4px segments between the 4px end caps. For example,
        // a 176px screen gives (176-8)/4 = 42 segments.
        int barCount = (ScreenUtils.screenWidth - 8) / 4;
        // Only the first matching message is shown in the bottom bar, in this order: jump prompt,
        // quest progress, loot, and finally the current target's label.
        if ((this.awaitingJump) && (this.portalArmed)) {
            drawTallTitleBar(graphics, ScreenUtils.bottomY - 19 - 5,
                    this.stageNames[this.chosenStage - 1] + "跳转 : 确定");
        } else if (this.questBannerTimer > 0) {
            if (this.questProgress >= this.questTargetCount) {
                drawTallTitleBar(graphics, ScreenUtils.bottomY - 19 - 5,
                        this.itemNames[this.questTargetId - 1] + "收集完成");
            } else {
                drawTallTitleBar(graphics, ScreenUtils.bottomY - 19 - 5,
                        this.itemNames[this.questTargetId - 1] + " " + this.questProgress
                                + "/" + this.questTargetCount + "获得");
            }
        } else if (this.lootBannerTimer > -1) {
            if (this.lootId != 0) {
                // A lootId of 99 means a single coin, ids 1-98 are 1-based item names, and 100 or
                // more shows bonusGold.
                if (this.lootId == 99) {
                    drawTallTitleBar(graphics, ScreenUtils.bottomY - 19 - 5, "得到1金币");
                } else if (this.lootId < 100) {
                    drawTallTitleBar(graphics, ScreenUtils.bottomY - 19 - 5,
                            this.itemNames[this.lootId - 1] + "获得");
                } else {
                    drawTallTitleBar(graphics, ScreenUtils.bottomY - 19 - 5,
                            "获得" + this.bonusGold + "金币");
                }
            }
        } else if (this.units[0].getTargetIndex() > -1) {
            drawTallTitleBar(graphics, ScreenUtils.bottomY - 19 - 5, this.enemies[this.units[0].getTargetIndex()].label);
        }
        this.units[0].paintHud(graphics, 0, this.animTick);
        if (!this.hideHud) {
            // Party members start at index 1 because units[0] is always drawn above, even when the
            // HUD is hidden.
            for (int idx = 1; idx < partySize; idx++) {
                this.units[idx].paintHud(graphics, idx, this.animTick);
            }
            this.gameScreen.drawSprite(graphics, "ui", 1019, ScreenUtils.screenWidth, 0, 24);
            for (int idx = 0; idx < 3; idx++) {
                // A potion slot icon is drawn only while its count in column 1 is below 1.
                if (this.potionSlots[idx][1] < 1) {
                    this.gameScreen.drawSprite(graphics, "ui", 1020 + idx, ScreenUtils.screenWidth - 50 + idx * 17, 14, 20);
                }
            }
        }
        this.gameScreen.drawSprite(graphics, "ui", 907, 0, ScreenUtils.bottomY - 5, 20);
        for (int idx = 0; idx < barCount; idx++) {
            this.gameScreen.drawSprite(graphics, "ui", 908, 4 + idx * 4, ScreenUtils.bottomY - 5, 20);
        }
        this.gameScreen.drawSprite(graphics, "ui", 909, ScreenUtils.screenWidth - 4, ScreenUtils.bottomY - 5, 20);
        this.gameScreen.drawSprite(graphics, "ui", 910, 1, ScreenUtils.bottomY - 2, 20);
        this.gameScreen.drawSprite(graphics, "ui", 911, ScreenUtils.centerX, ScreenUtils.bottomY - 2, 17);
        this.gameScreen.drawSprite(graphics, "ui", 912, ScreenUtils.screenWidth - 1, ScreenUtils.bottomY - 1, 24);
        this.gameScreen.drawNumber(graphics, 2, this.gold, ScreenUtils.centerX + 1 - 26, ScreenUtils.bottomY + 1, 20);
    }

    private void paintMinimap(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.gameScreen.drawPanel(graphics, ScreenUtils.centerY - 65, 130);
        if (this.state == 0) {
            for (int row = 0; row < 20; row++) {
                for (int col = 0; col < 20; col++) {
                    // The minimap draws one 5px cell per tile over the 20x20 grid. These tile
                    // value ranges, 65-99, 165-199, 215-219 and above 251, share one fill colour,
                    // and all other tile values leave the cell empty.
                    if (GameLoop.mapTiles[col + row * 20] > 251) {
                        this.gameScreen.fillRect(graphics, 4878790, ScreenUtils.centerX - 50 + col * 5, ScreenUtils.centerY - 52 + row * 5, 5,
                                5);
                    } else if (GameLoop.mapTiles[col + row * 20] <= 219) {
                        if (GameLoop.mapTiles[col + row * 20] > 214) {
                            this.gameScreen.fillRect(graphics, 4878790, ScreenUtils.centerX - 50 + col * 5,
                                    ScreenUtils.centerY - 52 + row * 5, 5, 5);
                        } else if (GameLoop.mapTiles[col + row * 20] <= 199) {
                            if (GameLoop.mapTiles[col + row * 20] > 164) {
                                this.gameScreen.fillRect(graphics, 4878790, ScreenUtils.centerX - 50 + col * 5,
                                        ScreenUtils.centerY - 52 + row * 5, 5, 5);
                            } else if ((GameLoop.mapTiles[col + row * 20] <= 99)
                                    && (GameLoop.mapTiles[col + row * 20] > 64)) {
                                this.gameScreen.fillRect(graphics, 4878790, ScreenUtils.centerX - 50 + col * 5,
                                        ScreenUtils.centerY - 52 + row * 5, 5, 5);
                            }
                        }
                    }
                }
            }
            for (int idx = 0; idx < portalCount; idx++) {
                // Marker and hero coordinates are pixels. Dividing by 20 gives the tile and
                // multiplying by 5 gives the minimap cell; for example, x = 130 maps to cell 6,
                // which is 30px.
                this.gameScreen.fillRect(graphics, 15763480, ScreenUtils.centerX - 55 + GameLoop.markers[idx][0] / 20 * 5,
                        ScreenUtils.centerY - 67 + GameLoop.markers[idx][1] / 20 * 5, 15, 15);
            }
            this.gameScreen.fillRect(graphics, 16310376, ScreenUtils.centerX - 50 + this.units[0].posX / 20 * 5,
                    ScreenUtils.centerY - 57 + this.units[0].posY / 20 * 5, 5, 5);
            this.gameScreen.drawSprite(graphics, "ui", 1016, ScreenUtils.centerX - 85, ScreenUtils.centerY + 57, 20);
            this.gameScreen.drawSprite(graphics, "ui", 978, ScreenUtils.centerX + 60, ScreenUtils.centerY + 57, 20);
        } else if (this.state == 1) {
            this.gameScreen.fillRect(graphics, 482966, ScreenUtils.centerX + 61, ScreenUtils.centerY - 47, 24, 80);
            this.gameScreen.drawSprite(graphics, "ui", 892, ScreenUtils.centerX - 85, ScreenUtils.centerY - 47, 20);
            this.gameScreen.drawSprite(graphics, "ui", 893, ScreenUtils.centerX - 12, ScreenUtils.centerY - 47, 20);
            this.gameScreen.drawSprite(graphics, "ui", 894, ScreenUtils.centerX - 85, ScreenUtils.centerY - 7, 20);
            this.gameScreen.drawSprite(graphics, "ui", 895, ScreenUtils.centerX - 12, ScreenUtils.centerY - 7, 20);
            for (int col = 0; col < 13; col++) {
                for (int row = 0; row < 9; row++) {
                    // The world map is a 13x9 grid stored row-major, and a cell is drawn only
                    // after worldMapVisited marks it. worldMap values above 6 and those from 1 to 6 get
                    // different colours, and the cell equal to stageId is highlighted.
                    if (this.worldMapVisited[row * 13 + col]) {
                        if (this.worldMap[row * 13 + col] > 6) {
                            this.gameScreen.fillRect(graphics, 9214539, ScreenUtils.centerX - 50 + col * 8, ScreenUtils.centerY - 42 + row * 8,
                                    3, 3);
                        } else if (this.worldMap[row * 13 + col] > 0) {
                            this.gameScreen.fillRect(graphics, 11368370, ScreenUtils.centerX - 50 + col * 8,
                                    ScreenUtils.centerY - 42 + row * 8, 3, 3);
                        }
                        if (this.worldMap[row * 13 + col] == this.stageId) {
                            this.gameScreen.fillRect(graphics, 15763480, ScreenUtils.centerX - 51 + col * 8,
                                    ScreenUtils.centerY - 43 + row * 8, 5, 5);
                        }
                    }
                }
            }
            // The cursor blinks by showing for 3 of every 6 animation ticks.
            if (this.animTick % 6 < 3) {
                this.gameScreen.fillRect(graphics, 687353, ScreenUtils.centerX - 53 + this.cursorCol * 8,
                        ScreenUtils.centerY - 45 + this.cursor * 8, 9, 9);
                this.gameScreen.fillRect(graphics, 16308394, ScreenUtils.centerX - 52 + this.cursorCol * 8,
                        ScreenUtils.centerY - 44 + this.cursor * 8, 7, 7);
                this.gameScreen.fillRect(graphics, 687353, ScreenUtils.centerX - 51 + this.cursorCol * 8,
                        ScreenUtils.centerY - 43 + this.cursor * 8, 5, 5);
            }
            this.gameScreen.drawSprite(graphics, "ui", 929, ScreenUtils.centerX + 46, ScreenUtils.centerY, 20);
            graphics.setColor(16777215);
            // This assumes the cell under the cursor holds a stage id of 1 or more; a 0 cell would
            // index stageNames[-1].
            graphics.drawString(this.stageNames[this.worldMap[this.cursor * 13 + this.cursorCol] - 1], ScreenUtils.centerX, ScreenUtils.centerY + 37,
                    17);
            this.gameScreen.drawSprite(graphics, "ui", 1017, ScreenUtils.centerX - 85, ScreenUtils.centerY + 57, 20);
            this.gameScreen.drawSprite(graphics, "ui", 990, ScreenUtils.centerX - 28, ScreenUtils.centerY + 57, 20);
        }
    }

    private void paintVerticalMenu(Graphics graphics, int index, int count, int startY) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int idx = 0; idx < count; idx++) {
            if (idx != index) {
                this.gameScreen.drawSprite(graphics, "ui", 972, ScreenUtils.centerX, startY + idx * 18, 17);
            }
        }
        this.gameScreen.drawSprite(graphics, "ui", 973, ScreenUtils.centerX, startY + index * 18, 17);
    }

    private void paintSpacedMenu(Graphics graphics, int index, int count, int startY) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int idx = 0; idx < count; idx++) {
            if (idx != index) {
                this.gameScreen.drawSprite(graphics, "ui", 972, ScreenUtils.centerX, startY + idx * 22, 17);
            }
        }
        this.gameScreen.drawSprite(graphics, "ui", 973, ScreenUtils.centerX, startY + index * 22, 17);
    }

    private void paintMapMarkers(Graphics graphics, int left, int right, int top, int bottom) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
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

    private void drawTalkDialog(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Each message's icon type picks the portrait. Type 0 is drawn on the left; types 13, 20
        // and the remaining values under 16 are drawn on the right. Any other type draws no
        // portrait.
        if (iconTypes[messageIndex] == 0) {
            gameScreen.drawSprite(graphics, "npc", 270 + gameScreen.selectedHero, 0, ScreenUtils.screenHeight - 57, Graphics.LEFT | Graphics.BOTTOM);
        } else if (iconTypes[messageIndex] == 13) {
            gameScreen.drawSprite(graphics, "npc", 279, ScreenUtils.screenWidth, ScreenUtils.screenHeight - 57, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (iconTypes[messageIndex] < 16) {
            // Types 1 to 15, other than 13, map to consecutive frames from 272 onward: frame = 271
            // + type.
            gameScreen.drawSprite(graphics, "npc", 271 + iconTypes[messageIndex], ScreenUtils.screenWidth, ScreenUtils.screenHeight - 57, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (iconTypes[messageIndex] == 20) {
            gameScreen.drawSprite(graphics, "npc", 287, ScreenUtils.screenWidth, ScreenUtils.screenHeight - 57, Graphics.RIGHT | Graphics.BOTTOM);
        }
        // The bottom border is tiled from 4-pixel pieces between the 4-pixel end caps. For
        // example, a 240-pixel-wide screen gives (240 - 8) / 4 = 58 tiles.
        int cols = (ScreenUtils.screenWidth - 8) / 4;
        gameScreen.drawSprite(graphics, "ui", 902, 0, ScreenUtils.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        for (int i = 0; i < cols; i++) {
            gameScreen.drawSprite(graphics, "ui", 903, 4 + i * 4, ScreenUtils.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
        gameScreen.drawSprite(graphics, "ui", 904, ScreenUtils.screenWidth, ScreenUtils.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        // The same clipping trick shows a 24-by-10 slice of a wider sprite drawn at x = -33. The
        // clip is then reset to the full 240 x 330 canvas.
        graphics.setClip(4, (ScreenUtils.screenHeight - 9) - 4, 24, 10);
        gameScreen.drawSprite(graphics, "ui", 988, -33, (ScreenUtils.screenHeight - 9) - 4, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, 240, 330);
        // This extra prompt icon appears only when difficultyLevel is above 1.
        if (difficultyLevel > 1) {
            gameScreen.drawSprite(graphics, "ui", 978, 4, (ScreenUtils.screenHeight - 9) - 4, Graphics.LEFT | Graphics.TOP);
        }
        // Both lines start empty so an unused second line draws nothing.
        String line1 = "";
        String line2 = "";
        // Reveal the message one character per frame, split over two lines
        if (charCount >= messages[messageIndex].length() - charOffset) {
            charCount = messages[messageIndex].length() - charOffset;
        } else if (charCount < charsPerLine * 2) {
            charCount++;
        }
        // Up to charsPerLine characters fit on the first line; beyond that the first line holds exactly
        // charsPerLine characters and the rest spill onto the second. For example, with charsPerLine 10 and
        // charCount 14, line1 holds characters 0 to 9 past charOffset and line2 holds 10 to 13.
        if (charCount <= charsPerLine) {
            line1 = messages[messageIndex].substring(charOffset, charOffset + charCount);
        } else {
            line1 = messages[messageIndex].substring(charOffset, charOffset + charsPerLine);
            line2 = messages[messageIndex].substring(charOffset + charsPerLine, charOffset + charCount);
        }
        graphics.setColor(0xffffff);
        graphics.drawString(line1, 5, (ScreenUtils.screenHeight - 39) - 18, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(line2, 5, (ScreenUtils.screenHeight - 22) - 18, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a 19-pixel-high dark bar across the full width, with a one-pixel light frame inset by
     * one pixel, and centred white text.
     */
    private void drawTitleBar(Graphics graphics, int top, String text) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        gameScreen.fillRect(graphics, 0x303038, 0, top, ScreenUtils.screenWidth, 19);
        graphics.setColor(0xb4b6a9);
        graphics.drawLine(1, top + 1, ScreenUtils.screenWidth - 2, top + 1);
        graphics.drawLine(1, top + 17, ScreenUtils.screenWidth - 2, top + 17);
        graphics.drawLine(1, top + 1, 1, top + 17);
        graphics.drawLine(ScreenUtils.screenWidth - 2, top + 1, ScreenUtils.screenWidth - 2, top + 17);
        graphics.setColor(0xffffff);
        graphics.drawString(text, ScreenUtils.centerX, top + 3, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Like drawTitleBar but 30 pixels high, extending 11 pixels above top. The text is raised to
     * suit the taller bar.
     */
    private void drawTallTitleBar(Graphics graphics, int top, String text) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        gameScreen.fillRect(graphics, 0x303038, 0, top - 11, ScreenUtils.screenWidth, 30);
        graphics.setColor(0xb4b6a9);
        graphics.drawLine(1, top - 10, ScreenUtils.screenWidth - 2, top - 10);
        graphics.drawLine(1, top + 17, ScreenUtils.screenWidth - 2, top + 17);
        graphics.drawLine(1, top - 10, 1, top + 17);
        graphics.drawLine(ScreenUtils.screenWidth - 2, top - 10, ScreenUtils.screenWidth - 2, top + 17);
        graphics.setColor(0xffffff);
        graphics.drawString(text, ScreenUtils.centerX, top - 3, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws the inventory tab, one of seven categories. selected must be a valid row of that tab's
     * list, since its details are read without a bounds check.
     */
    private void drawInventoryTab(Graphics graphics, int tab, int selected) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        gameScreen.drawPanel(graphics, ScreenUtils.centerY - 69, 158);
        gameScreen.fillRect(graphics, 0x4870c0, ScreenUtils.centerX - 32, ScreenUtils.centerY - 57, 6, 16);
        gameScreen.drawSprite(graphics, "ui", 991 + tab, ScreenUtils.centerX - 86, ScreenUtils.centerY - 57, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 7; i++) {
            gameScreen.drawSprite(graphics, "ui", 946 + i, (ScreenUtils.centerX - 26) + i * 16, ScreenUtils.centerY - 57, Graphics.LEFT | Graphics.TOP);
        }
        // The selected tab's highlighted icon is drawn over the plain icon row at the same
        // 16-pixel step, so it must come after the loop.
        gameScreen.drawSprite(graphics, "ui", 953 + tab, (ScreenUtils.centerX - 26) + tab * 16, ScreenUtils.centerY - 57, Graphics.LEFT | Graphics.TOP);
        // Tabs 0 and 6 list three rows; the other tabs list five.
        if ((tab != 0) && (tab != 6)) {
            paintVerticalMenu(graphics, selected, 5, ScreenUtils.centerY - 36);
        } else {
            paintVerticalMenu(graphics, selected, 3, ScreenUtils.centerY - 36);
        }
        gameScreen.drawSprite(graphics, "ui", 978, ScreenUtils.centerX + 58, ScreenUtils.centerY + 81, Graphics.LEFT | Graphics.TOP);
        // The clip window shows only a 30-by-10 slice of the sprite, which is drawn offset to the
        // left. The full-screen clip is restored right after, so later drawing is not cut off.
        graphics.setClip((ScreenUtils.centerX - 58) + 20 - 42, ScreenUtils.centerY + 81, 30, 10);
        gameScreen.drawSprite(graphics, "ui", 988, ((ScreenUtils.centerX - 58) + 20) - 37 - 42, ScreenUtils.centerY + 81, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, 240, 330);
        switch (tab) {
            case 0:
                graphics.setColor(0);
                for (int i = 0; i < itemCount; i++) {
                    // Item codes are 1-based; code n names itemNames[n - 1].
                    graphics.drawString(itemNames[potionSlots[i][0] - 1], ScreenUtils.centerX - 70, ((ScreenUtils.centerY - 35) + i * 18 + 1) - 3, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(potionSlots[i][1] + "个", (ScreenUtils.centerX + 48) + 5, ((ScreenUtils.centerY - 35) + i * 18 + 1) - 3, Graphics.RIGHT | Graphics.TOP);
                }
                // Only codes above 59 are healing items. Their recovery percentage is stored in
                // potionHealPercents from code 60 onward, so code 60 reads potionHealPercents[0].
                if (potionSlots[selected][0] > 59) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("体力" + potionHealPercents[potionSlots[selected][0] - 60] + "% 恢复", ScreenUtils.centerX, (ScreenUtils.centerY + 65) - 5, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 1:
                graphics.setColor(0);
                for (int i = 0; i < itemCount; i++) {
                    graphics.drawString(itemNames[swords[i][0] - 1], ScreenUtils.centerX - 51, ((ScreenUtils.centerY - 35) + i * 18 + 1) - 3, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("+" + swords[i][1], ScreenUtils.centerX + 48, ((ScreenUtils.centerY - 35) + i * 18 + 1) - 3, Graphics.RIGHT | Graphics.TOP);
                }
                // Weapon codes above 69 have a base attack row in equipmentStats starting at code 70;
                // the shown attack is that base plus the slot's upgrade value.
                if (swords[selected][0] > 69) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("攻击力 : " + (equipmentStats[swords[selected][0] - 70][1] + swords[selected][1]), ScreenUtils.centerX, (ScreenUtils.centerY + 65) - 5, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 2:
                graphics.setColor(0);
                for (int i = 0; i < itemCount; i++) {
                    graphics.drawString(itemNames[guns[i][0] - 1], ScreenUtils.centerX - 51, ((ScreenUtils.centerY - 35) + i * 18 + 1) - 3, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("+" + guns[i][1], ScreenUtils.centerX + 48, ((ScreenUtils.centerY - 35) + i * 18 + 1) - 3, Graphics.RIGHT | Graphics.TOP);
                }
                if (guns[selected][0] > 79) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("攻击力 : " + (equipmentStats[guns[selected][0] - 70][1] + guns[selected][1]), ScreenUtils.centerX, (ScreenUtils.centerY + 65) - 5, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 3:
                graphics.setColor(0);
                for (int i = 0; i < itemCount; i++) {
                    graphics.drawString(itemNames[staffs[i][0] - 1], ScreenUtils.centerX - 51, ((ScreenUtils.centerY - 35) + i * 18 + 1) - 3, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("+" + staffs[i][1], ScreenUtils.centerX + 48, ((ScreenUtils.centerY - 35) + i * 18 + 1) - 3, Graphics.RIGHT | Graphics.TOP);
                }
                if (staffs[selected][0] > 89) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("攻击力 : " + (equipmentStats[staffs[selected][0] - 70][1] + staffs[selected][1]), ScreenUtils.centerX, (ScreenUtils.centerY + 65) - 5, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 4:
                graphics.setColor(0);
                for (int i = 0; i < itemCount; i++) {
                    graphics.drawString(itemNames[tomes[i][0] - 1], ScreenUtils.centerX - 51, ((ScreenUtils.centerY - 35) + i * 18 + 1) - 3, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("+" + tomes[i][1], ScreenUtils.centerX + 48, ((ScreenUtils.centerY - 35) + i * 18 + 1) - 3, Graphics.RIGHT | Graphics.TOP);
                }
                if (tomes[selected][0] > 99) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("攻击力 : " + (equipmentStats[tomes[selected][0] - 70][1] + tomes[selected][1]), ScreenUtils.centerX, (ScreenUtils.centerY + 65) - 5, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 5:
                graphics.setColor(0);
                for (int i = 0; i < itemCount; i++) {
                    graphics.drawString(itemNames[armors[i] - 1], ScreenUtils.centerX - 51, ((ScreenUtils.centerY - 35) + i * 18 + 1) - 3, Graphics.LEFT | Graphics.TOP);
                }
                if (armors[selected] > 109) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("防御力 : " + equipmentStats[armors[selected] - 70][1], ScreenUtils.centerX, (ScreenUtils.centerY + 65) - 5, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 6:
                graphics.setColor(0);
                for (int i = 0; i < itemCount; i++) {
                    graphics.drawString(itemNames[consumables[i][0] - 1], ScreenUtils.centerX - 51, ((ScreenUtils.centerY - 35) + i * 18 + 1) - 3, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(consumables[i][1] + "个", ScreenUtils.centerX + 48, ((ScreenUtils.centerY - 35) + i * 18 + 1) - 3, Graphics.RIGHT | Graphics.TOP);
                }
                // Consumable codes index charmNames from code 65 onward, so code 65 reads
                // charmNames[0].
                if (consumables[selected][0] > 0) {
                    graphics.setColor(0xffffff);
                    graphics.drawString(charmNames[consumables[selected][0] - 65], ScreenUtils.centerX, (ScreenUtils.centerY + 65) - 5, Graphics.HCENTER | Graphics.TOP);
                }
                break;
        }
    }

    /**
     * Draws one of the six menu pages: party, quest, bag, save, help and options. page also picks
     * the header sprite and the highlighted tab icon.
     */
    private void drawMenuPage(Graphics graphics, int page, int selected) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        gameScreen.drawPanel(graphics, ScreenUtils.centerY - 69, 158);
        gameScreen.fillRect(graphics, 0x4870c0, ScreenUtils.centerX - 32, ScreenUtils.centerY - 57, 22, 16);
        gameScreen.drawSprite(graphics, "ui", 998 + page, ScreenUtils.centerX - 86, ScreenUtils.centerY - 57, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 6; i++) {
            gameScreen.drawSprite(graphics, "ui", 1004 + i, (ScreenUtils.centerX - 10) + i * 16, ScreenUtils.centerY - 57, Graphics.LEFT | Graphics.TOP);
        }
        // The active page's icon is drawn over the plain row, so this must follow the loop.
        gameScreen.drawSprite(graphics, "ui", 1010 + page, (ScreenUtils.centerX - 10) + page * 16, ScreenUtils.centerY - 57, Graphics.LEFT | Graphics.TOP);
        switch (page) {
            case 0:
                paintVerticalMenu(graphics, selected, 4, ScreenUtils.centerY - 36);
                gameScreen.fillRect(graphics, 0x4870c0, ScreenUtils.centerX + 82, ScreenUtils.centerY - 36, 2, 63);
                graphics.setColor(0);
                for (int i = 0; i < partySize; i++) {
                    graphics.drawString(i + 1 + "", ScreenUtils.centerX - 64, (ScreenUtils.centerY - 36) + i * 18, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(allyNames[units[i].kind], ScreenUtils.centerX - 52, (ScreenUtils.centerY - 36) + i * 18, Graphics.LEFT | Graphics.TOP);
                    // jobId is 1-based, so jobId n names jobNames[n - 1].
                    graphics.drawString(jobNames[units[i].jobId - 1], ScreenUtils.centerX + 22, (ScreenUtils.centerY - 36) + i * 18, Graphics.LEFT | Graphics.TOP);
                    // A unit with a positive stat 3 gets a marker that blinks, shown for 3 ticks
                    // out of every 6.
                    if ((units[i].getStat(3) > 0) && (animTick % 6 < 3)) {
                        gameScreen.drawSprite(graphics, "ui", 896, ScreenUtils.centerX, (ScreenUtils.centerY - 33) + i * 18, Graphics.LEFT | Graphics.TOP);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    gameScreen.drawSprite(graphics, "ui", 919 + i, ScreenUtils.centerX - 76, (ScreenUtils.centerY + 36) + i * 12 + offsetY, Graphics.LEFT | Graphics.TOP);
                    // Row 1 uses a single separator sprite; the other rows draw a pair of bracket
                    // sprites around their two numbers.
                    if (i == 1) {
                        gameScreen.drawSprite(graphics, "ui", 943, ScreenUtils.centerX + 46, (ScreenUtils.centerY + 38) + i * 12 + offsetY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        gameScreen.drawSprite(graphics, "ui", 941, ScreenUtils.centerX + 48, (ScreenUtils.centerY + 38) + i * 12 + offsetY, Graphics.LEFT | Graphics.TOP);
                        gameScreen.drawSprite(graphics, "ui", 940, ScreenUtils.centerX + 77, (ScreenUtils.centerY + 38) + i * 12 + offsetY, Graphics.LEFT | Graphics.TOP);
                    }
                }
                // The detail rows follow the selected party member. offsetY shifts the whole block
                // vertically.
                gameScreen.drawNumber(graphics, 2, units[selected].level, ScreenUtils.centerX + 34, (ScreenUtils.centerY + 38) + offsetY, Graphics.LEFT | Graphics.TOP);
                gameScreen.drawNumber(graphics, 2, units[selected].getExpPercent(), ScreenUtils.centerX + 62, (ScreenUtils.centerY + 38) + offsetY, Graphics.LEFT | Graphics.TOP);
                gameScreen.drawSprite(graphics, "ui", 945, ScreenUtils.centerX + 69, (ScreenUtils.centerY + 38) + offsetY, Graphics.LEFT | Graphics.TOP);
                gameScreen.drawNumber(graphics, 2, units[selected].hp, ScreenUtils.centerX + 34, ((ScreenUtils.centerY + 38) + 10 + offsetY) + 2, Graphics.LEFT | Graphics.TOP);
                gameScreen.drawNumber(graphics, 2, units[selected].maxHp, ScreenUtils.centerX + 69, ((ScreenUtils.centerY + 38) + 10 + offsetY) + 2, Graphics.LEFT | Graphics.TOP);
                gameScreen.drawNumber(graphics, 2, units[selected].getAttack(0), ScreenUtils.centerX + 34, ((ScreenUtils.centerY + 38) + 20 + offsetY) + 4, Graphics.LEFT | Graphics.TOP);
                gameScreen.drawNumber(graphics, 2, units[selected].getAttack(1), ScreenUtils.centerX + 69, ((ScreenUtils.centerY + 38) + 20 + offsetY) + 4, Graphics.LEFT | Graphics.TOP);
                gameScreen.drawNumber(graphics, 2, units[selected].getDefense(0), ScreenUtils.centerX + 34, ((ScreenUtils.centerY + 38) + 30 + offsetY) + 6, Graphics.LEFT | Graphics.TOP);
                gameScreen.drawNumber(graphics, 2, units[selected].getDefense(1), ScreenUtils.centerX + 69, ((ScreenUtils.centerY + 38) + 30 + offsetY) + 6, Graphics.LEFT | Graphics.TOP);
                gameScreen.drawSprite(graphics, "ui", 983, ScreenUtils.centerX, ((ScreenUtils.centerY + 61) + 19) + 20, Graphics.HCENTER | Graphics.TOP);
                if (state == 1) {
                    paintDialog(graphics, "复活中.", "", 0);
                }
                break;
            case 1:
                gameScreen.drawSprite(graphics, "ui", 974, ScreenUtils.centerX, ScreenUtils.centerY - 36, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0);
                // questIndex picks the quest title, and each quest has three questTextLines stored
                // together from questIndex * 3.
                graphics.drawString(questNames[questIndex], ScreenUtils.centerX, ScreenUtils.centerY - 35, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xffffff);
                graphics.drawString(questTextLines[questIndex * 3], ScreenUtils.centerX - 50, (ScreenUtils.centerY - 10) - 5, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(questTextLines[(questIndex * 3) + 1], ScreenUtils.centerX - 50, (ScreenUtils.centerY + 12) - 5, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(questTextLines[(questIndex * 3) + 2], ScreenUtils.centerX - 50, (ScreenUtils.centerY + 28) - 5, Graphics.LEFT | Graphics.TOP);
                // Only quest kinds 2, 3 and 5 show a counter. Progress is capped on screen at
                // questTargetCount, so overshoot reads as questTargetCount / questTargetCount.
                if ((questKind == 2) || (questKind == 3) || (questKind == 5)) {
                    if (questProgress >= questTargetCount) {
                        graphics.drawString(questTargetCount + " / " + questTargetCount, ScreenUtils.centerX - 45, ScreenUtils.centerY + 48, Graphics.LEFT | Graphics.TOP);
                    } else {
                        graphics.drawString(questProgress + " / " + questTargetCount, ScreenUtils.centerX - 45, ScreenUtils.centerY + 48, Graphics.LEFT | Graphics.TOP);
                    }
                }
                gameScreen.drawSprite(graphics, "ui", 978, ScreenUtils.centerX + 62, ((ScreenUtils.centerY + 61) + 19) + 20, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                paintSpacedMenu(graphics, selected, 5, ScreenUtils.centerY - 36);
                gameScreen.fillRect(graphics, 0x4870c0, ScreenUtils.centerX + 82, ScreenUtils.centerY - 36, 2, 79);
                graphics.setColor(0);
                // With no pages, only the empty list frame is drawn.
                if (pageCount != 0) {
                    // A single page lists every item from index 0, with no page counter and no
                    // scroll thumb.
                    if (pageCount == 1) {
                        for (int i = 0; i < itemCount; i++) {
                            graphics.drawString(itemNames[bagItems[i][0] - 1], (ScreenUtils.centerX - 51) - 18, (ScreenUtils.centerY - 36) + i * 22, Graphics.LEFT | Graphics.TOP);
                            graphics.drawString(bagItems[i][1] + "个", (ScreenUtils.centerX + 48) + 15, (ScreenUtils.centerY - 36) + i * 22, Graphics.RIGHT | Graphics.TOP);
                        }
                    } else if (pageCount == currentPage) {
                        // Bag page currentPage is 1-based and shows five items per page, so it starts at
                        // item (currentPage - 1) * 5. For example, page 3 starts at item 10.
                        int i = (currentPage - 1) * 5;
                        // On the last page, itemCount % 5 items are left unless the count is an
                        // exact multiple of five, when the page is full. For example, 12 items
                        // leave 2 on page 3.
                        if ((itemCount % 5) == 0) {
                            for (int j = 0; j < 5; j++) {
                                graphics.drawString(itemNames[bagItems[i][0] - 1], (ScreenUtils.centerX - 51) - 18, (ScreenUtils.centerY - 36) + j * 22, Graphics.LEFT | Graphics.TOP);
                                graphics.drawString(bagItems[i][1] + "个", (ScreenUtils.centerX + 48) + 15, (ScreenUtils.centerY - 36) + j * 22, Graphics.RIGHT | Graphics.TOP);
                                i++;
                            }
                        } else {
                            for (int j = 0; j < itemCount % 5; j++) {
                                graphics.drawString(itemNames[bagItems[i][0] - 1], (ScreenUtils.centerX - 51) - 18, (ScreenUtils.centerY - 36) + j * 22, Graphics.LEFT | Graphics.TOP);
                                graphics.drawString(bagItems[i][1] + "个", (ScreenUtils.centerX + 48) + 15, (ScreenUtils.centerY - 36) + j * 22, Graphics.RIGHT | Graphics.TOP);
                                i++;
                            }
                        }
                        paintCounters(graphics, ScreenUtils.centerX - 80, ScreenUtils.centerY + 61, currentPage, pageCount);
                        // On the last page, the thumb sits at the bottom of the track, 8 pixels
                        // above its end.
                        gameScreen.fillRect(graphics, 0xa6d0fe, ScreenUtils.centerX + 82, ((ScreenUtils.centerY - 36) + 79) - 8, 2, 8);
                    } else {
                        int i = (currentPage - 1) * 5;
                        for (int j = 0; j < 5; j++) {
                            graphics.drawString(itemNames[bagItems[i][0] - 1], (ScreenUtils.centerX - 51) - 18, (ScreenUtils.centerY - 36) + j * 22, Graphics.LEFT | Graphics.TOP);
                            graphics.drawString(bagItems[i][1] + "个", (ScreenUtils.centerX + 48) + 15, (ScreenUtils.centerY - 36) + j * 22, Graphics.RIGHT | Graphics.TOP);
                            i++;
                        }
                        paintCounters(graphics, ScreenUtils.centerX - 80, ScreenUtils.centerY + 81, currentPage, pageCount);
                        // The thumb moves down the 79-pixel track by whole steps of 79 /
                        // pageCount, which is integer division. For example, with 4 pages and page
                        // 3, the step is 19 and the offset is 38.
                        gameScreen.fillRect(graphics, 0xa6d0fe, ScreenUtils.centerX + 82, (ScreenUtils.centerY - 36) + 79 / pageCount * (currentPage - 1), 2, 8);
                    }
                }
                gameScreen.drawSprite(graphics, "ui", 978, ScreenUtils.centerX + 62, ((ScreenUtils.centerY + 61) + 19) + 20, Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                gameScreen.drawSprite(graphics, "ui", 975, ScreenUtils.centerX, ScreenUtils.centerY - 35, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0);
                graphics.drawString("保存游戏", ScreenUtils.centerX, ScreenUtils.centerY - 34, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xffffff);
                graphics.drawString("[ 游戏时间 ]", ScreenUtils.centerX, ScreenUtils.centerY - 15, Graphics.HCENTER | Graphics.TOP);
                // Two clocks are shown. The first is hours, minutes and seconds; the second
                // is the play-time fields. Values are printed without zero padding.
                graphics.drawString(hours + " : " + minutes + " : " + seconds, ScreenUtils.centerX, ScreenUtils.centerY + 2, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0x4870c0);
                graphics.drawLine(ScreenUtils.centerX - 86, ScreenUtils.centerY + 19, ScreenUtils.centerX + 85, ScreenUtils.centerY + 19);
                graphics.setColor(0xffffff);
                graphics.drawString("[已进行时间]", ScreenUtils.centerX, ScreenUtils.centerY + 25, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(playHours + " : " + playMinutes + " : " + playSeconds, ScreenUtils.centerX, ScreenUtils.centerY + 45, Graphics.HCENTER | Graphics.TOP);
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
                gameScreen.drawSprite(graphics, "ui", 983, ScreenUtils.centerX, ((ScreenUtils.centerY + 61) + 19) + 20, Graphics.HCENTER | Graphics.TOP);
                break;
            case 4:
                gameScreen.drawSprite(graphics, "ui", 981, ScreenUtils.centerX - 80, ((ScreenUtils.centerY + 61) + 19) + 20, Graphics.LEFT | Graphics.TOP);
                gameScreen.drawSprite(graphics, "ui", 941, (ScreenUtils.centerX - 80) + 59, ((ScreenUtils.centerY + 61) + 21) + 20, Graphics.LEFT | Graphics.TOP);
                // helpPage is zero-based, so one is added to show page numbers that start at
                // 1.
                gameScreen.drawNumber(graphics, 2, helpPage + 1, (ScreenUtils.centerX - 80) + 70, ((ScreenUtils.centerY + 61) + 21) + 20, Graphics.LEFT | Graphics.TOP);
                gameScreen.drawSprite(graphics, "ui", 943, (ScreenUtils.centerX - 80) + 78, ((ScreenUtils.centerY + 61) + 21) + 20, Graphics.LEFT | Graphics.TOP);
                gameScreen.drawNumber(graphics, 2, helpPageCount, (ScreenUtils.centerX - 80) + 89, ((ScreenUtils.centerY + 61) + 21) + 20, Graphics.LEFT | Graphics.TOP);
                gameScreen.drawSprite(graphics, "ui", 940, (ScreenUtils.centerX - 80) + 96, ((ScreenUtils.centerY + 61) + 21) + 20, Graphics.LEFT | Graphics.TOP);
                gameScreen.drawSprite(graphics, "ui", 978, ScreenUtils.centerX + 62, ((ScreenUtils.centerY + 61) + 19) + 20, Graphics.LEFT | Graphics.TOP);
                graphics.setColor(0xffffff);
                // Each help page shows four lines, so page helpPage starts at helpLines
                // index helpPage * 4.
                for (int i = 0; i < 4; i++) {
                    graphics.drawString(helpLines[i + (helpPage * 4)], ScreenUtils.centerX - 80, (ScreenUtils.centerY - 36) + i * 22, Graphics.LEFT | Graphics.TOP);
                }
                gameScreen.fillRect(graphics, 0x4870c0, ScreenUtils.centerX + 82, ScreenUtils.centerY - 36, 2, 89);
                // The thumb offset uses integer division, 90 / helpPageCount, times the zero-based
                // page. For example, with 3 pages and helpPage 2, the offset is 60.
                // helpPageCount must be nonzero here.
                gameScreen.fillRect(graphics, 0xa6d0fe, ScreenUtils.centerX + 82, (ScreenUtils.centerY - 36) + 90 / helpPageCount * helpPage, 2, 8);
                break;
            case 5:
                paintSpacedMenu(graphics, selected, 3, ScreenUtils.centerY - 36);
                gameScreen.fillRect(graphics, 0x4870c0, ScreenUtils.centerX + 82, ScreenUtils.centerY - 36, 2, 63);
                graphics.setColor(0);
                // A soundLevel of 0 shows the first option as off; any other value shows it as
                // on.
                if (gameScreen.soundLevel == 0) {
                    graphics.drawString(optionLines[0] + " 关闭", ScreenUtils.centerX, ScreenUtils.centerY - 34, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.drawString(optionLines[0] + " 开启", ScreenUtils.centerX, ScreenUtils.centerY - 34, Graphics.HCENTER | Graphics.TOP);
                }
                // gameSpeed is zero-based, so one is added for display.
                graphics.drawString(optionLines[1] + (gameScreen.gameSpeed + 1) + "阶段", ScreenUtils.centerX, (ScreenUtils.centerY - 36) + 24, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(optionLines[3], ScreenUtils.centerX, ((ScreenUtils.centerY - 36) + 44) + 2, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xffffff);
                for (int i = 0; i < 2; i++) {
                    // The help text for row 2 comes from the fixed entries 10 and 11. Other rows
                    // use the pair at 4 + selected * 2, so row 0 uses 4 and 5 and row 1 uses 6 and
                    // 7.
                    if (selected == 2) {
                        // The text is centred by hand from its measured width, because it is
                        // anchored LEFT.
                        graphics.drawString(optionLines[10], ScreenUtils.centerX - (graphics.getFont().stringWidth(optionLines[10]) / 2), (ScreenUtils.centerY + 29) + 19, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString(optionLines[11], ScreenUtils.centerX - (graphics.getFont().stringWidth(optionLines[11]) / 2), (ScreenUtils.centerY + 43) + 19, Graphics.LEFT | Graphics.TOP);
                    } else {
                        graphics.drawString(optionLines[4 + (selected * 2)], ScreenUtils.centerX - (graphics.getFont().stringWidth(optionLines[4 + (selected * 2)]) / 2), (ScreenUtils.centerY + 29) + 19, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString(optionLines[5 + (selected * 2)], ScreenUtils.centerX - (graphics.getFont().stringWidth(optionLines[5 + (selected * 2)]) / 2), (ScreenUtils.centerY + 43) + 19, Graphics.LEFT | Graphics.TOP);
                    }
                }
                gameScreen.drawSprite(graphics, "ui", 983, ScreenUtils.centerX, ((ScreenUtils.centerY + 61) + 19) + 20, Graphics.HCENTER | Graphics.TOP);
                // State 5 is the return-to-title confirmation, drawn last so it sits over the
                // page.
                if (state == 5) {
                    paintDialog(graphics, "返回主菜单吗?", "", 1);
                }
                break;
        }
    }

    // Unit detail window: tab picks the tab, index the potion row, unit the shown unit.
    private void drawUnitDetail(Graphics g, int tab, int index, int unit) {
        // The anchor constants come from Graphics. 17 is TOP|HCENTER, 20 is TOP|LEFT and 24 is
        // TOP|RIGHT, so labels start at a left edge while values end at a right edge.
        gameScreen.drawSprite(g, "ui", 971, ScreenUtils.centerX,
                ScreenUtils.centerY - 61, 17);
        gameScreen.fillRect(g, 16777215, ScreenUtils.centerX - 87,
                ScreenUtils.centerY - 49, 176, 12);
        gameScreen.fillRect(g, 6389898, ScreenUtils.centerX - 86,
                ScreenUtils.centerY - 40, 174, 85);
        gameScreen.fillRect(g, 863340, ScreenUtils.centerX - 86,
                ScreenUtils.centerY + 42, 174, 55);
        // 16777215 is 0xFFFFFF, which is white. The separator lines are drawn after the fills so
        // the fills do not cover them.
        g.setColor(16777215);
        g.drawLine(ScreenUtils.centerX - 87, ScreenUtils.centerY - 40,
                ScreenUtils.centerX - 87, ScreenUtils.centerY + 36);
        g.drawLine(ScreenUtils.centerX + 86, ScreenUtils.centerY - 40,
                ScreenUtils.centerX + 86, ScreenUtils.centerY + 36);
        gameScreen.fillRect(g, 16777215, ScreenUtils.centerX - 87,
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
        // Row spacing below assumes this font height.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (tab) {
        case 0:
            paintVerticalMenu(g, selected, 3, ScreenUtils.centerY - 38);
            gameScreen.fillRect(g, 16777215, ScreenUtils.centerX + 82,
                    ScreenUtils.centerY - 38, 2, 47);
            gameScreen.drawSprite(g, "ui", 926, ScreenUtils.centerX - 84,
                    ScreenUtils.centerY - 50, 20);
            gameScreen.drawSprite(g, "ui", 924, ScreenUtils.centerX - 40,
                    ScreenUtils.centerY - 50, 20);
            gameScreen.drawSprite(g, "ui", 925, ScreenUtils.centerX - 5,
                    ScreenUtils.centerY - 50, 20);
            // The extra tab sprite appears only for units after index 0, so unit 0 gets one tab
            // fewer in tabs 0–2.
            if (unit > 0)
                gameScreen.drawSprite(g, "ui", 969, ScreenUtils.centerX + 23,
                        ScreenUtils.centerY - 50, 20);
            gameScreen.drawSprite(g, "ui", 980, ScreenUtils.centerX - 85,
                    ScreenUtils.centerY + 37, 20);
            gameScreen.drawSprite(g, "ui", 984, ScreenUtils.centerX + 38,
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
            gameScreen.fillRect(g, 16777215, ScreenUtils.centerX + 82,
                    ScreenUtils.centerY - 38, 2, 47);
            gameScreen.drawSprite(g, "ui", 923, ScreenUtils.centerX - 84,
                    ScreenUtils.centerY - 50, 20);
            gameScreen.drawSprite(g, "ui", 927, ScreenUtils.centerX - 40,
                    ScreenUtils.centerY - 50, 20);
            gameScreen.drawSprite(g, "ui", 925, ScreenUtils.centerX - 5,
                    ScreenUtils.centerY - 50, 20);
            if (unit > 0)
                gameScreen.drawSprite(g, "ui", 969, ScreenUtils.centerX + 23,
                        ScreenUtils.centerY - 50, 20);
            gameScreen.drawSprite(g, "ui", 980, ScreenUtils.centerX - 85,
                    ScreenUtils.centerY + 37, 20);
            gameScreen.drawSprite(g, "ui", 984, ScreenUtils.centerX + 38,
                    ScreenUtils.centerY + 37, 20);
            g.setColor(0);
            // Item ids are 1-based and itemNames is 0-based, so id 1 reads itemNames[0]. A
            // weaponId or armorId of 0 would throw ArrayIndexOutOfBoundsException.
            g.drawString(itemNames[units[unit].weaponId - 1],
                    ScreenUtils.centerX - 63, ScreenUtils.centerY - 36 - 3, 20);
            g.drawString("+ " + units[unit].upgradeLevel, ScreenUtils.centerX
                    + 59, ScreenUtils.centerY - 36 - 3, 24);
            g.drawString(itemNames[units[unit].armorId - 1],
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
                                + units[unit].effectTimer / 10 % 60,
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
            gameScreen.fillRect(g, 16777215, ScreenUtils.centerX + 82,
                    ScreenUtils.centerY - 38, 2, 47);
            gameScreen.drawSprite(g, "ui", 923, ScreenUtils.centerX - 84,
                    ScreenUtils.centerY - 50, 20);
            gameScreen.drawSprite(g, "ui", 924, ScreenUtils.centerX - 40,
                    ScreenUtils.centerY - 50, 20);
            gameScreen.drawSprite(g, "ui", 928, ScreenUtils.centerX - 5,
                    ScreenUtils.centerY - 50, 20);
            if (unit > 0)
                gameScreen.drawSprite(g, "ui", 969, ScreenUtils.centerX + 23,
                        ScreenUtils.centerY - 50, 20);
            gameScreen.drawSprite(g, "ui", 980, ScreenUtils.centerX - 85,
                    ScreenUtils.centerY + 37, 20);
            gameScreen.drawSprite(g, "ui", 984, ScreenUtils.centerX + 38,
                    ScreenUtils.centerY + 37, 20);
            g.setColor(0);
            // Shows itemCount potion rows spaced 18 px apart. potionSlots[j] holds {item id,
            // count} and must have at least itemCount entries.
            for (int j = 0; j < itemCount; j++) {
                g.drawString(itemNames[potionSlots[j][0] - 1],
                        ScreenUtils.centerX - 61, ScreenUtils.centerY - 37 + j
                                * 18 - 2, 20);
                g.drawString(potionSlots[j][1] + "\u4E2A",
                        ScreenUtils.centerX + 58, ScreenUtils.centerY - 37 + j
                                * 18 - 2, 24);
            }
            // Only ids of 60 and above have a potionHealPercents entry, indexed from 60. For example, id 62
            // reads potionHealPercents[2].
            if (potionSlots[index][0] > 59) {
                g.setColor(16777215);
                g.drawString("\u4F53\u529B " + potionHealPercents[potionSlots[index][0] - 60] + "% \u6062\u590D",
                        ScreenUtils.centerX, ScreenUtils.centerY + 20 - 4, 17);
            }
            break;
        case 3:
            // This tab has two rows, so its white marker bar is 31 px high instead of 47.
            paintVerticalMenu(g, selected, 2, ScreenUtils.centerY - 38);
            gameScreen.fillRect(g, 16777215, ScreenUtils.centerX + 82,
                    ScreenUtils.centerY - 38, 2, 31);
            gameScreen.drawSprite(g, "ui", 923, ScreenUtils.centerX - 84,
                    ScreenUtils.centerY - 50, 20);
            gameScreen.drawSprite(g, "ui", 924, ScreenUtils.centerX - 40,
                    ScreenUtils.centerY - 50, 20);
            gameScreen.drawSprite(g, "ui", 925, ScreenUtils.centerX - 5,
                    ScreenUtils.centerY - 50, 20);
            gameScreen.drawSprite(g, "ui", 968, ScreenUtils.centerX + 23,
                    ScreenUtils.centerY - 50, 20);
            gameScreen.drawSprite(g, "ui", 984, ScreenUtils.centerX + 38,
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
            gameScreen.drawSprite(g, "ui", 919 + i, ScreenUtils.centerX - 76,
                    ScreenUtils.centerY + 44 + i * 10, 20);
            if (i == 1)
                gameScreen.drawSprite(g, "ui", 943, ScreenUtils.centerX + 46,
                        ScreenUtils.centerY + 46 + i * 10, 20);
            else {
                gameScreen.drawSprite(g, "ui", 941, ScreenUtils.centerX + 48,
                        ScreenUtils.centerY + 46 + i * 10, 20);
                gameScreen.drawSprite(g, "ui", 940, ScreenUtils.centerX + 77,
                        ScreenUtils.centerY + 46 + i * 10, 20);
            }
        }
        // Footer numbers are drawn after the icons so they sit on top. Column x + 34 shows the
        // first value of each pair and x + 69 the second.
        gameScreen.drawNumber(g, 2, units[unit].hp, ScreenUtils.centerX + 34,
                ScreenUtils.centerY + 46 + 10, 20);
        gameScreen.drawNumber(g, 2, units[unit].maxHp, ScreenUtils.centerX + 69,
                ScreenUtils.centerY + 46 + 10, 20);
        gameScreen.drawNumber(g, 2, units[unit].getAttack(0),
                ScreenUtils.centerX + 34, ScreenUtils.centerY + 46 + 20, 20);
        gameScreen.drawNumber(g, 2, units[unit].getAttack(1),
                ScreenUtils.centerX + 69, ScreenUtils.centerY + 46 + 20, 20);
        gameScreen.drawNumber(g, 2, units[unit].getDefense(0),
                ScreenUtils.centerX + 34, ScreenUtils.centerY + 46 + 30, 20);
        gameScreen.drawNumber(g, 2, units[unit].getDefense(1),
                ScreenUtils.centerX + 69, ScreenUtils.centerY + 46 + 30, 20);
    }

    /**
     * Four difficulty rows. Only the first highestDifficulty rows show a name; the rest show dashes. For
     * example, highestDifficulty 2 gives two names and two placeholder rows.
     */
    private void drawDifficultySelect(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        gameScreen.drawPanel(g, ScreenUtils.centerY - 67, 121);
        paintVerticalMenu(g, cursor, 4, ScreenUtils.centerY - 54);
        g.setColor(0);
        for (int i = 0; i < 4; i++)
            if (i < highestDifficulty)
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
        gameScreen.drawSprite(g, "ui", 983, ScreenUtils.centerX,
                ScreenUtils.centerY + 26 + 20, 17);
    }

    private void drawSoldierMenu(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // State 0 is the two-option choice. States 1 and 2 are lists. States 3–7 show only a
        // message.
        if (state == 0) {
            gameScreen.drawPanel(g, ScreenUtils.centerY - 46, 75);
            paintVerticalMenu(g, cursor, 2, ScreenUtils.centerY - 33);
            g.setColor(0);
            g.drawString("\u4F63\u5175\u4FDD\u7BA1", ScreenUtils.centerX,
                    ScreenUtils.centerY - 32, 17);
            g.drawString("\u53EC\u5524\u4F63\u5175", ScreenUtils.centerX,
                    ScreenUtils.centerY - 32 + 18, 17);
            gameScreen.drawSprite(g, "ui", 983, ScreenUtils.centerX,
                    ScreenUtils.centerY + 20, 17);
        } else if (state == 1) {
            gameScreen.drawFramedPanel(g, ScreenUtils.centerY - 55, 131);
            paintSpacedMenu(g, selected, 3, ScreenUtils.centerY - 41);
            g.setColor(0);
            // units[0] is skipped, so the list shows units 1..partySize-1. Row i is units[i + 1],
            // and jobId is 1-based in jobNames.
            for (int i = 0; i < partySize - 1; i++) {
                g.drawString(allyNames[units[i + 1].kind], ScreenUtils.centerX
                        - 41 - 5 - 20, ScreenUtils.centerY - 40 + i * 22, 20);
                g.drawString(jobNames[units[i + 1].jobId - 1],
                        ScreenUtils.centerX + 15 + 5, ScreenUtils.centerY - 40
                                + i * 22, 20);
            }

            for (int i = 0; i < 4; i++) {
                gameScreen.drawSprite(g, "ui", 919 + i, ScreenUtils.centerX - 76,
                        ScreenUtils.centerY + 8 + i * 12 + 12 + offsetY, 20);
                if (i == 1)
                    gameScreen.drawSprite(g, "ui", 943, ScreenUtils.centerX + 46,
                            ScreenUtils.centerY + 8 + i * 12 + 12 + 2
                                    + offsetY, 20);
                else {
                    gameScreen.drawSprite(g, "ui", 941, ScreenUtils.centerX + 48,
                            ScreenUtils.centerY + 8 + i * 12 + 12 + 2
                                    + offsetY, 20);
                    gameScreen.drawSprite(g, "ui", 940, ScreenUtils.centerX + 77,
                            ScreenUtils.centerY + 8 + i * 12 + 12 + 2
                                    + offsetY, 20);
                }
            }

            // selected is a list row, so + 1 skips units[0] in the same way the list does.
            gameScreen.drawNumber(g, 2, units[selected + 1].level,
                    ScreenUtils.centerX + 34, ScreenUtils.centerY + 8 + 12 + 2
                            + offsetY, 20);
            // The sprite drawn after this number sits just to its right, at x + 69.
            gameScreen.drawNumber(g, 2, units[selected + 1].getExpPercent(),
                    ScreenUtils.centerX + 62, ScreenUtils.centerY + 8 + 12 + 2
                            + offsetY, 20);
            gameScreen.drawSprite(g, "ui", 945, ScreenUtils.centerX + 69,
                    ScreenUtils.centerY + 8 + 12 + 2 + offsetY, 20);
            gameScreen.drawNumber(g, 2, units[selected + 1].hp,
                    ScreenUtils.centerX + 34, ScreenUtils.centerY + 8 + 12 + 10
                            + 2 + offsetY + 2, 20);
            gameScreen.drawNumber(g, 2, units[selected + 1].maxHp,
                    ScreenUtils.centerX + 69, ScreenUtils.centerY + 8 + 12 + 10
                            + 2 + offsetY + 2, 20);
            gameScreen.drawNumber(g, 2, units[selected + 1].getAttack(0),
                    ScreenUtils.centerX + 34, ScreenUtils.centerY + 8 + 12 + 20
                            + 2 + offsetY + 4, 20);
            gameScreen.drawNumber(g, 2, units[selected + 1].getAttack(1),
                    ScreenUtils.centerX + 69, ScreenUtils.centerY + 8 + 12 + 20
                            + 2 + offsetY + 4, 20);
            gameScreen.drawNumber(g, 2, units[selected + 1].getDefense(0),
                    ScreenUtils.centerX + 34, ScreenUtils.centerY + 8 + 12 + 30
                            + 2 + offsetY + 6, 20);
            gameScreen.drawNumber(g, 2, units[selected + 1].getDefense(1),
                    ScreenUtils.centerX + 69, ScreenUtils.centerY + 8 + 12 + 30
                            + 2 + offsetY + 6, 20);
            gameScreen.drawSprite(g, "ui", 983, ScreenUtils.centerX,
                    ScreenUtils.centerY + 68 + 20, 17);
        } else if (state == 2) {
            gameScreen.drawFramedPanel(g, ScreenUtils.centerY - 55, 131);
            paintSpacedMenu(g, selected, 3, ScreenUtils.centerY - 41);
            g.setColor(0);
            // Lists storedUnitCount entries from storedUnits. Column 0 indexes allyNames and column 1 is a
            // 1-based jobNames index.
            for (int i = 0; i < storedUnitCount; i++) {
                g.drawString(allyNames[storedUnits[i][0]],
                        ScreenUtils.centerX - 41 - 5 - 20,
                        ScreenUtils.centerY - 40 + i * 22, 20);
                g.drawString(jobNames[storedUnits[i][1] - 1],
                        ScreenUtils.centerX + 15 + 5, ScreenUtils.centerY - 40
                                + i * 22, 20);
            }
            for (int i = 0; i < 4; i++) {
                gameScreen.drawSprite(g, "ui", 919 + i, ScreenUtils.centerX - 76,
                        ScreenUtils.centerY + 8 + i * 12 + 12 + offsetY, 20);
                if (i == 1)
                    gameScreen.drawSprite(g, "ui", 943, ScreenUtils.centerX + 46,
                            ScreenUtils.centerY + 8 + i * 12 + 12 + 2
                                    + offsetY, 20);
                else {
                    gameScreen.drawSprite(g, "ui", 941, ScreenUtils.centerX + 48,
                            ScreenUtils.centerY + 8 + i * 12 + 12 + 2
                                    + offsetY, 20);
                    gameScreen.drawSprite(g, "ui", 940, ScreenUtils.centerX + 77,
                            ScreenUtils.centerY + 8 + i * 12 + 12 + 2
                                    + offsetY, 20);
                }
            }
            // Columns are read straight from storedUnits[selected]. Columns 11, 26, 14, 24, 25, 18 and
            // 19 fill the same slots that level, percentage, HP/max HP, attack and defence fill for a
            // party unit.
            gameScreen.drawNumber(g, 2, storedUnits[selected][11],
                    ScreenUtils.centerX + 34, ScreenUtils.centerY + 8 + 12 + 2
                            + offsetY, 20);
            gameScreen.drawNumber(g, 2, storedUnits[selected][26],
                    ScreenUtils.centerX + 62, ScreenUtils.centerY + 8 + 12 + 2
                            + offsetY, 20);
            gameScreen.drawSprite(g, "ui", 945, ScreenUtils.centerX + 69,
                    ScreenUtils.centerY + 8 + 12 + 2 + offsetY, 20);
            gameScreen.drawNumber(g, 2, storedUnits[selected][14],
                    ScreenUtils.centerX + 34, ScreenUtils.centerY + 8 + 12 + 10
                            + 2 + offsetY + 2, 20);
            gameScreen.drawNumber(g, 2, storedUnits[selected][14],
                    ScreenUtils.centerX + 69, ScreenUtils.centerY + 8 + 12 + 10
                            + 2 + offsetY + 2, 20);
            // The left attack value is the sum of columns 24 and 18. The right one is column 24
            // alone.
            gameScreen.drawNumber(g, 2, storedUnits[selected][24]
                    + storedUnits[selected][18], ScreenUtils.centerX + 34,
                    ScreenUtils.centerY + 8 + 12 + 20 + 2 + offsetY + 4, 20);
            gameScreen.drawNumber(g, 2, storedUnits[selected][24],
                    ScreenUtils.centerX + 69, ScreenUtils.centerY + 8 + 12 + 20
                            + 2 + offsetY + 4, 20);
            // The defence values follow the same rule with columns 25 and 19.
            gameScreen.drawNumber(g, 2, storedUnits[selected][25]
                    + storedUnits[selected][19], ScreenUtils.centerX + 34,
                    ScreenUtils.centerY + 8 + 12 + 30 + 2 + offsetY + 6, 20);
            gameScreen.drawNumber(g, 2, storedUnits[selected][25],
                    ScreenUtils.centerX + 69, ScreenUtils.centerY + 8 + 12 + 30
                            + 2 + offsetY + 6, 20);
            gameScreen.drawSprite(g, "ui", 983, ScreenUtils.centerX,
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
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (state == 0) {
            gameScreen.drawPanel(g, ScreenUtils.centerY - 46, 75);
            paintVerticalMenu(g, cursor, 2, ScreenUtils.centerY - 33);
            g.setColor(0);
            g.drawString("\u96C7\u4F63\u4F63\u5175", ScreenUtils.centerX,
                    ScreenUtils.centerY - 32, 17);
            g.drawString("\u8D29\u5356\u4F63\u5175", ScreenUtils.centerX,
                    ScreenUtils.centerY - 32 + 18, 17);
            gameScreen.drawSprite(g, "ui", 983, ScreenUtils.centerX,
                    ScreenUtils.centerY + 1 + 20, 17);
        } else if (state == 1) {
            gameScreen.drawPanel(g, ScreenUtils.centerY - 62, 136);
            // The list shows pages of four entries. itemCursor is the page, and entry index = i +
            // itemCursor * 4.
            paintVerticalMenu(g, selected, 4, ScreenUtils.centerY - 49);
            g.setColor(0);
            for (int i = 0; i < 4; i++) {
                // the second page has only three entries
                if ((itemCursor == 1) && (i == 3))
                    continue;
                g.drawString(allyNames[i + itemCursor * 4], ScreenUtils.centerX
                        - 46 - 5 - 10, ScreenUtils.centerY - 48 + i * 18, 20);
                // allyJobIndex maps an entry index to a jobNames index. It has nine entries, so the
                // index i + itemCursor * 4 must stay below 9.
                g.drawString(jobNames[allyJobIndex[i + itemCursor * 4]],
                        ScreenUtils.centerX + 15 + 5, ScreenUtils.centerY - 48
                                + i * 18, 20);
            }
            g.setColor(16777215);
            g.drawString("[\u6280\u80FD]", ScreenUtils.centerX,
                    ScreenUtils.centerY + 16 + 8, 17);
            // The description follows the highlighted row, using the same paged index as the list.
            g.drawString(
                    skillDescriptions[selected + itemCursor * 4],
                    ScreenUtils.centerX,
                    ScreenUtils.centerY + 16 + 8 + g.getFont().getHeight(), 17);
            gameScreen.drawSprite(g, "ui", 978, ScreenUtils.centerX + 62,
                    ScreenUtils.centerY + 46 + 20, 20);
            // The clip limits the next sprite to a 30×10 window. The sprite is offset 37 px left,
            // so only part of it shows.
            g.setClip(ScreenUtils.centerX - 58 + 20 - 46,
                    ScreenUtils.centerY + 46 + 20, 30, 10);
            gameScreen.drawSprite(g, "ui", 988, ScreenUtils.centerX - 58 + 20
                    - 37 - 46, ScreenUtils.centerY + 46 + 20, 20);
            // The clip is reset to 240×330 so later drawing is not cut to the small window.
            g.setClip(0, 0, 240, 330);
            // The page number is shown 1-based, so itemCursor 0 displays as 1.
            paintCounters(g, ScreenUtils.centerX
                    - 24 - 29, ScreenUtils.centerY + 46 + 20,
                    itemCursor + 1, 2);
        } else if (state == 2)
            drawCard(g, 119 + selected + itemCursor * 4, canCraft,
                    1);
        else if (state == 3) {
            drawCard(g, 119 + selected + itemCursor * 4, canCraft,
                    1);
            paintDialog(g, "\u96C7\u4F63\u6210\u529F", "", 0);
        } else if (state == 4) {
            // Draws a plain panel as the backdrop for the storage-full message.
            gameScreen.drawLightPanel(g, ScreenUtils.centerY - 36, 54);
            paintDialog(g, "\u4FDD\u7BA1\u7A7A\u95F4\u4E0D\u8DB3", "", 0);
        } else if (state == 5)
            drawSoldierSellList(g);
        else if (state == 6) {
            // States 6 and 7 draw the sell list first, then put a dialog on top of it. The price
            // dialog in state 6 passes 1 as the last argument; the others pass 0.
            drawSoldierSellList(g);
            paintDialog(g, "\u4EF7\u683C : " + price, "", 1);
        } else if (state == 7) {
            drawSoldierSellList(g);
            paintDialog(g, "\u6210\u529F\u8D29\u5356", "", 0);
        } else if (state == 8)
            paintDialog(g, "\u4F1A\u6240\u6CA1\u6709\u4F63\u5175", "", 0);
    }

    /**
     * Lists storedUnitCount rows from storedUnits, then shows the stat rows for the selected entry. In the
     * attack and defence rows the left number is the base plus a bonus column, the right the base alone.
     */
    private void drawSoldierSellList(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.gameScreen.drawFramedPanel(g, ScreenUtils.centerY - 55, 65 * 2 + 1);

        paintSpacedMenu(g, this.selected, 3, ScreenUtils.centerY - 55 + 14);
        g.setColor(0);
        for (int i = 0; i < storedUnitCount; i++) {
            g.drawString(allyNames[storedUnits[i][0]], ScreenUtils.centerX - 41 - 5 - 20,
                    ScreenUtils.centerY - 55 + 15 + i * 22, 20);
            // The job column holds 1-based values, so 0 is not valid here.
            g.drawString(jobNames[storedUnits[i][1] - 1], ScreenUtils.centerX + 15 + 5,
                    ScreenUtils.centerY - 55 + 15 + i * 22, 20);
        }
        for (int i = 0; i < 4; i++) {
            this.gameScreen.drawSprite(g, "ui", 919 + i, ScreenUtils.centerX - 76,
                    ScreenUtils.centerY + 8 + i * 12 + 10 + offsetY, 20);
            if (i == 1) {
                this.gameScreen.drawSprite(g, "ui", 943, ScreenUtils.centerX + 46,
                        ScreenUtils.centerY + 8 + i * 12 + 12 + offsetY, 20);
            } else {
                this.gameScreen.drawSprite(g, "ui", 941, ScreenUtils.centerX + 48,
                        ScreenUtils.centerY + 8 + i * 12 + 12 + offsetY, 20);
                this.gameScreen.drawSprite(g, "ui", 940, ScreenUtils.centerX + 48 + 29,
                        ScreenUtils.centerY + 8 + i * 12 + 12 + offsetY, 20);
            }
        }

        // The columns 11/26, 14, 24+18 and 25+19 fill the four stat rows, each row 10 pixels lower
        // plus 2 more per row. This keeps them in line with the icons drawn 12 pixels apart above.
        this.gameScreen.drawNumber(g, 2, storedUnits[selected][11], ScreenUtils.centerX + 48 - 14,
                ScreenUtils.centerY + 8 + 12 + offsetY, 20);
        this.gameScreen.drawNumber(g, 2, storedUnits[selected][26], ScreenUtils.centerX + 48 + 14,
                ScreenUtils.centerY + 8 + 12 + offsetY, 20);
        this.gameScreen.drawSprite(g, "ui", 945, ScreenUtils.centerX + 48 + 21,
                ScreenUtils.centerY + 8 + 12 + offsetY, 20);
        this.gameScreen.drawNumber(g, 2, storedUnits[selected][14], ScreenUtils.centerX + 48 - 14,
                ScreenUtils.centerY + 8 + 10 + 12 + offsetY + 2, 20);
        this.gameScreen.drawNumber(g, 2, storedUnits[selected][14], ScreenUtils.centerX + 48 + 21,
                ScreenUtils.centerY + 8 + 10 + 12 + offsetY + 2, 20);
        this.gameScreen.drawNumber(g, 2, storedUnits[selected][24] + storedUnits[selected][18], ScreenUtils.centerX + 48 - 14,
                ScreenUtils.centerY + 8 + 20 + 12 + offsetY + 4, 20);
        this.gameScreen.drawNumber(g, 2, storedUnits[selected][24], ScreenUtils.centerX + 48 + 21,
                ScreenUtils.centerY + 8 + 20 + 12 + offsetY + 4, 20);
        this.gameScreen.drawNumber(g, 2, storedUnits[selected][25] + storedUnits[selected][19], ScreenUtils.centerX + 48 - 14,
                ScreenUtils.centerY + 8 + 30 + 12 + offsetY + 6, 20);
        this.gameScreen.drawNumber(g, 2, storedUnits[selected][25], ScreenUtils.centerX + 48 + 21,
                ScreenUtils.centerY + 8 + 30 + 12 + offsetY + 6, 20);
        this.gameScreen.drawSprite(g, "ui", 989, ScreenUtils.centerX, ScreenUtils.centerY + 38 + 30 + 20,
                17);

    }

    /**
     * When mode is 0, this draws a recipe card with up to three ingredients and its cost. Any
     * other mode draws a hire card, and then id must be at least 119 so that the hireRequirements
     * lookup stays in range.
     */
    private void drawCard(Graphics g, int id, boolean requirementsMet, int mode) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int i;
        if (mode == 0) {
            this.gameScreen.drawFramedPanel(g, ScreenUtils.centerY - 55, 65 * 2);
        } else {
            this.gameScreen.drawPanel(g, ScreenUtils.centerY - 55, 90 * 2);
        }
        for (i = 0; i < 3; i++) {
            this.gameScreen.drawSprite(g, "ui", 974, ScreenUtils.centerX, ScreenUtils.centerY - 55 + 14 + i * 18, 17);
        }
        g.setColor(0);
        for (i = 0; i < 3; i++) {
            // Ingredient slots are stored as (item id + 1, count) pairs starting at column 3, so 0
            // marks an empty slot that is skipped. The name lookup then subtracts 1.
            if (itemRecipes[id][3 + i * 2] > 0) {
                g.drawString(itemNames[(itemRecipes[id][3 + i * 2] - 1)], ScreenUtils.centerX - 51 - 10 - 20,
                        ScreenUtils.centerY - 55 + 15 + i * 18, 20);
                g.drawString("x" + itemRecipes[id][4 + i * 2], ScreenUtils.centerX + 31 + 10,
                        ScreenUtils.centerY - 55 + 15 + i * 18, 20);
            }
        }
        // 255*65536 + 255*256 + 255 is 0xFFFFFF, which is white. The same expression is used below
        // for every white stat line.
        g.setColor(255 * 256 * 256 + 255 * 256 + 255);
        g.drawString("费用 : " + itemRecipes[id][2], ScreenUtils.centerX, ScreenUtils.centerY + 7 + 10, 17);
        if (mode == 0) {
            if (!requirementsMet) {
                this.gameScreen.drawSprite(g, "ui", 978, ScreenUtils.centerX + 60,
                        ScreenUtils.centerY + 67 + 20, 20);
                g.drawString("(不可操作)", ScreenUtils.centerX,
                        ScreenUtils.centerY + 17 + g.getFont().getHeight(), 17);
            } else {
                this.gameScreen.drawSprite(g, "ui", 989, ScreenUtils.centerX, ScreenUtils.centerY + 67 + 20, 17);
                g.drawString("(可以操作)", ScreenUtils.centerX,
                        ScreenUtils.centerY + 17 + g.getFont().getHeight(), 17);
            }
        } else {
            // This turns the card id into a row of the hero pair table. For example, id 121
            // becomes row 2, which reads entries 4 and 5.
            id -= 119;
            if (hireRequirements[id * 2] > -1) {
                // Only hero id 7 gets the first name. Any other value that is not -1 gets the
                // second.
                if (hireRequirements[id * 2] == 7) {
                    g.drawString("可以雇佣主角 : 范闲", ScreenUtils.centerX,
                            ScreenUtils.centerY + 7 + 10 + g.getFont().getHeight(), 17);
                } else {
                    g.drawString("可以雇佣主角 : 雨玲", ScreenUtils.centerX,
                            ScreenUtils.centerY + 7 + 10 + g.getFont().getHeight(), 17);
                }
                g.drawString("需要等级 : " + hireRequirements[id * 2 + 1], ScreenUtils.centerX,
                        ScreenUtils.centerY + 7 + 10 + 2 * g.getFont().getHeight(), 17);
            }
            if (!requirementsMet) {
                this.gameScreen.drawSprite(g, "ui", 978, ScreenUtils.centerX + 60,
                        ScreenUtils.centerY + 67 + 30 + 20, 20);
                g.drawString("(未满足雇佣条件)", ScreenUtils.centerX,
                        ScreenUtils.centerY + 7 + 10 + 3 * g.getFont().getHeight(), 17);
            } else {
                this.gameScreen.drawSprite(g, "ui", 989, ScreenUtils.centerX,
                        ScreenUtils.centerY + 67 + 30 + 20, 17);
                g.drawString("(可以雇佣)", ScreenUtils.centerX,
                        ScreenUtils.centerY + 7 + 10 + 3 * g.getFont().getHeight(), 17);
            }
        }
    }

    /**
     * state selects the screen. 0 is the craft or sell menu, 1 is the paged craft list, 2 to 4
     * show a recipe card with an optional result dialog, and 5 to 7 show the sell list with an
     * optional price or sold dialog.
     */
    private void drawWorkshop(Graphics g) {
        // Row spacing and text offsets assume this font.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (this.state == 0) {
            this.gameScreen.drawPanel(g, ScreenUtils.centerY - 46, 65);
            paintVerticalMenu(g, this.cursor, 2, ScreenUtils.centerY - 33);
            g.setColor(0);
            g.drawString("制造物品", ScreenUtils.centerX, ScreenUtils.centerY - 33 + 1, 17);
            g.drawString("贩卖物品", ScreenUtils.centerX, ScreenUtils.centerY - 33 + 19, 17);
            this.gameScreen.drawSprite(g, "ui", 983, ScreenUtils.centerX, ScreenUtils.centerY + 11, 17);
        } else if (this.state == 1) {
            this.gameScreen.drawPanel(g, ScreenUtils.centerY - 69, 79 * 2);
            this.gameScreen.fillRect(g, 4747456, ScreenUtils.centerX - 32, ScreenUtils.centerY - 57, 11 * 2, 16);
            for (int i = 0; i < 6; i++) {
                this.gameScreen.drawSprite(g, "ui", 946 + i, ScreenUtils.centerX - 26 + i * 16, ScreenUtils.centerY - 57, 20);
            }
            this.gameScreen.drawSprite(g, "ui", 1006, ScreenUtils.centerX + 44 + 26, ScreenUtils.centerY - 57, 20);
            // Category 6 uses its own header and corner sprites instead of the sprite ids offset
            // by category.
            if (this.category == 6) {
                this.gameScreen.drawSprite(g, "ui", 1000, ScreenUtils.centerX - 62 - 24, ScreenUtils.centerY - 57, 20);
                this.gameScreen.drawSprite(g, "ui", 1012, ScreenUtils.centerX + 44 + 26, ScreenUtils.centerY - 57, 20);
            } else {
                this.gameScreen.drawSprite(g, "ui", 991 + this.category, ScreenUtils.centerX - 62 - 24, ScreenUtils.centerY - 57,
                        20);
                this.gameScreen.drawSprite(g, "ui", 953 + this.category, ScreenUtils.centerX - 26 + this.category * 16,
                        ScreenUtils.centerY - 57, 20);
            }

            if (this.category == 0) {
                int i = 32;
                // Lists are paged in groups of 5, so this is the row inside the current page. For
                // example, page 2 with selected 7 highlights row 2. Category 0 has only three
                // entries, so it highlights a spaced menu of 3 rows.
                paintSpacedMenu(g, (this.selected - (this.currentPage - 1) * 5), 3, ScreenUtils.centerY - 36);
                this.gameScreen.drawSprite(g, "ui", 978, ScreenUtils.centerX + 62, ScreenUtils.centerY + 61 + 20, 20);
                this.gameScreen.drawSprite(g, "ui", 941, ScreenUtils.centerX + 15 - i, ScreenUtils.centerY + 61 + 2 + 21, 20);
                this.gameScreen.drawSprite(g, "ui", 943, ScreenUtils.centerX + 35 - i, ScreenUtils.centerY + 61 + 2 + 21, 20);
                this.gameScreen.drawSprite(g, "ui", 940, ScreenUtils.centerX + 53 - i, ScreenUtils.centerY + 61 + 2 + 21, 20);
                this.gameScreen.drawNumber(g, 2, this.currentPage, ScreenUtils.centerX + 27 - i, ScreenUtils.centerY + 61 + 2 + 21, 20);
                this.gameScreen.drawNumber(g, 2, this.pageCount, ScreenUtils.centerX + 46 - i, ScreenUtils.centerY + 61 + 2 + 21,
                        20);
                // The clip limits the sprite to a 30 by 10 window, so only part of sprite 988
                // shows. It must be reset afterwards, or later drawing this frame would also be
                // clipped.
                g.setClip(ScreenUtils.centerX - 58 + 20 - 46, ScreenUtils.centerY + 70 + 10 + 1, 30, 10);
                this.gameScreen.drawSprite(g, "ui", 988, ScreenUtils.centerX - 58 + 20 - 37 - 46, ScreenUtils.centerY + 70
                        + 10 + 1, 20);
                // This restores a 240 by 330 clip. Anything drawn after this point assumes that
                // full area.
                g.setClip(0, 0, 240, 330);
            } else if (this.category == 6) {
                int i = 10;
                // On the last page of category 6, the highlight menu covers only 1 row. This
                // implies that category holds one entry past its full pages.
                if (this.currentPage == this.pageCount) {
                    paintSpacedMenu(g, (this.selected - (this.currentPage - 1) * 5), 1, ScreenUtils.centerY - 36);
                } else {
                    paintSpacedMenu(g, (this.selected - (this.currentPage - 1) * 5), 5, ScreenUtils.centerY - 36);
                }
                this.gameScreen.drawSprite(g, "ui", 981, ScreenUtils.centerX - 44 - i + 1, ScreenUtils.centerY + 61 + 20, 20);
                this.gameScreen.drawSprite(g, "ui", 941, ScreenUtils.centerX + 15 - i, ScreenUtils.centerY + 61 + 2 + 21, 20);
                this.gameScreen.drawSprite(g, "ui", 943, ScreenUtils.centerX + 35 - i, ScreenUtils.centerY + 61 + 2 + 21, 20);
                this.gameScreen.drawSprite(g, "ui", 940, ScreenUtils.centerX + 53 - i, ScreenUtils.centerY + 61 + 2 + 21, 20);
                this.gameScreen.drawNumber(g, 2, this.currentPage, ScreenUtils.centerX + 27 - i, ScreenUtils.centerY + 61 + 2 + 21, 20);
                this.gameScreen.drawNumber(g, 2, this.pageCount, ScreenUtils.centerX + 46 - i, ScreenUtils.centerY + 61 + 2 + 21,
                        20);
                this.gameScreen.drawSprite(g, "ui", 978, ScreenUtils.centerX + 62, ScreenUtils.centerY + 61 + 20, 20);

                g.setClip(ScreenUtils.centerX - 58 + 20 - 46, ScreenUtils.centerY + 70 + 10 + 1, 30, 10);
                this.gameScreen.drawSprite(g, "ui", 988, ScreenUtils.centerX - 58 + 20 - 37 - 46, ScreenUtils.centerY + 70
                        + 10 + 1, 20);
                g.setClip(0, 0, 240, 330);
            } else {
                int i = 10;
                paintVerticalMenu(g, (this.selected - (this.currentPage - 1) * 5), 5, ScreenUtils.centerY - 36);
                this.gameScreen.drawSprite(g, "ui", 981, ScreenUtils.centerX - 44 - i + 1, ScreenUtils.centerY + 61 + 20, 20);
                this.gameScreen.drawSprite(g, "ui", 941, ScreenUtils.centerX + 15 - i, ScreenUtils.centerY + 61 + 2 + 21, 20);
                this.gameScreen.drawSprite(g, "ui", 943, ScreenUtils.centerX + 35 - i, ScreenUtils.centerY + 61 + 2 + 21, 20);
                this.gameScreen.drawSprite(g, "ui", 940, ScreenUtils.centerX + 53 - i, ScreenUtils.centerY + 61 + 2 + 21, 20);
                this.gameScreen.drawNumber(g, 2, this.currentPage, ScreenUtils.centerX + 27 - i, ScreenUtils.centerY + 61 + 2 + 21, 20);
                this.gameScreen.drawNumber(g, 2, this.pageCount, ScreenUtils.centerX + 46 - i, ScreenUtils.centerY + 61 + 2 + 21,
                        20);
                this.gameScreen.drawSprite(g, "ui", 978, ScreenUtils.centerX + 62, ScreenUtils.centerY + 61 + 20, 20);

                g.setClip(ScreenUtils.centerX - 58 + 20 - 46, ScreenUtils.centerY + 70 + 10 + 1, 30, 10);
                this.gameScreen.drawSprite(g, "ui", 988, ScreenUtils.centerX - 58 + 20 - 37 - 46, ScreenUtils.centerY + 70
                        + 10 + 1, 20);
                g.setClip(0, 0, 240, 330);
            }

            switch (this.category) {
            case 0:
                g.setColor(0);
                for (int i1 = 0; i1 < 3; i1++) {
                    // The three category 0 names are fixed at name ids 59 to 61 and are not paged.
                    g.drawString(itemNames[59 + i1], ScreenUtils.centerX - 51, ScreenUtils.centerY - 35 + i1 * 22, 20);
                }
                g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                // potionHealPercents is indexed by the raw selection, so category 0 only uses selected 0
                // to 2.
                g.drawString(
                            "体力 " + potionHealPercents[this.selected] + "% 恢复", ScreenUtils.centerX,
                            ScreenUtils.centerY + 44 + 20 - 3, 17);
                break;
            case 1:
                g.setColor(0);
                for (int i1 = 0; i1 < 5; i1++) {
                    // Each category has a 10-name block, and the page adds 5. For example,
                    // category 1 on page 2 starts at name 74. The "+0" is drawn right-aligned
                    // (anchor 24), because a newly crafted item has no upgrade yet.
                    g.drawString(itemNames[69 + i1 + (this.currentPage - 1) * 5], ScreenUtils.centerX - 51 - 10, ScreenUtils.centerY - 35 + i1 * 18, 20);
                    g.drawString("+0", ScreenUtils.centerX + 38 + 10 + 5, ScreenUtils.centerY - 35 + i1 * 18, 24);
                }
                g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                g.drawString("攻击力 : " + equipmentStats[this.selected][1], ScreenUtils.centerX, ScreenUtils.centerY + 44 + 20 - 3, 17);
                break;
            case 2:
                g.setColor(0);
                for (int i1 = 0; i1 < 5; i1++) {
                    g.drawString(itemNames[79 + i1 + (this.currentPage - 1) * 5], ScreenUtils.centerX - 51 - 10, ScreenUtils.centerY - 35 + i1 * 18, 20);
                    g.drawString("+0", ScreenUtils.centerX + 38 + 10 + 5, ScreenUtils.centerY - 35 + i1 * 18 + 1 - 3, 24);
                }
                g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                // equipmentStats is laid out as consecutive blocks of 10 per category, so category c
                // uses rows selected + (c - 1) * 10.
                g.drawString("攻击力 : " + equipmentStats[this.selected + 10][1], ScreenUtils.centerX, ScreenUtils.centerY + 44 + 20 - 3, 17);
                break;
            case 3:
                g.setColor(0);
                for (int i1 = 0; i1 < 5; i1++) {
                    g.drawString(itemNames[89 + i1 + (this.currentPage - 1) * 5], ScreenUtils.centerX - 51 - 10, ScreenUtils.centerY - 35 + i1 * 18, 20);
                    g.drawString("+0", ScreenUtils.centerX + 38 + 10 + 5, ScreenUtils.centerY - 35 + i1 * 18 + 1 - 3, 24);
                }
                g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                g.drawString("攻击力 : " + equipmentStats[this.selected + 20][1], ScreenUtils.centerX, ScreenUtils.centerY + 44 + 20 - 3,
                        17);
                break;
            case 4:
                g.setColor(0);
                for (int i1 = 0; i1 < 5; i1++) {
                    g.drawString(itemNames[99 + i1 + (this.currentPage - 1) * 5], ScreenUtils.centerX - 51 - 10, ScreenUtils.centerY - 35 + i1 * 18, 20);
                    g.drawString("+0", ScreenUtils.centerX + 38 + 10 + 5, ScreenUtils.centerY - 35 + i1 * 18 + 1 - 3, 24);
                }
                g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                g.drawString("攻击力 : " + equipmentStats[this.selected + 30][1], ScreenUtils.centerX, ScreenUtils.centerY + 44 + 20 - 3,
                        17);
                break;
            case 5:
                g.setColor(0);
                for (int i1 = 0; i1 < 5; i1++) {
                    g.drawString(itemNames[109 + i1 + (this.currentPage - 1) * 5], ScreenUtils.centerX - 51, ScreenUtils.centerY - 35 + i1 * 18, 20);
                }
                g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                g.drawString("防御力 : " + equipmentStats[this.selected + 40][1], ScreenUtils.centerX + 5, ScreenUtils.centerY + 44 + 20 - 3,
                        17);
                break;
            case 6:
                g.setColor(0);
                for (int i1 = 0; i1 < 5; i1++) {
                    // Category 6 names come from the block at 29, which matches the drawCard id
                    // selected + 29 used in states 2 to 4.
                    g.drawString(itemNames[29 + i1 + (this.currentPage - 1) * 5], ScreenUtils.centerX - 51, ScreenUtils.centerY - 35 + i1 * 22, 20);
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
            this.gameScreen.drawPanel(g, ScreenUtils.centerY - 69, 79 * 2);
            // The sell header shows five tabs, starting from sprite 947 and not 946. Its category
            // sprites sit one id above those used on the craft list.
            this.gameScreen.fillRect(g, 4747456, ScreenUtils.centerX - 32, ScreenUtils.centerY - 57, 59 * 2, 16);
            this.gameScreen.drawSprite(g, "ui", 992 + this.category, ScreenUtils.centerX - 62 - 24, ScreenUtils.centerY - 57, 20);
            for (int i = 0; i < 5; i++) {
                this.gameScreen.drawSprite(g, "ui", 947 + i, ScreenUtils.centerX - 26 + i * 16, ScreenUtils.centerY - 57, 20);
            }
            this.gameScreen.drawSprite(g, "ui", 954 + this.category, ScreenUtils.centerX - 26 + this.category * 16,
                    ScreenUtils.centerY - 57, 20);

            paintVerticalMenu(g, this.selected, 5, ScreenUtils.centerY - 36);
            // With nothing to sell, this shows the back sprite at the right instead of the centred
            // confirm sprite.
            if (this.itemCount == 0) {
                this.gameScreen.drawSprite(g, "ui", 978, ScreenUtils.centerX + 60, ScreenUtils.centerY + 61 + 20, 20);
            } else {
                this.gameScreen.drawSprite(g, "ui", 983, ScreenUtils.centerX, ScreenUtils.centerY + 61 + 20, 17);
            }
            switch (this.category) {
            case 0:
                g.setColor(0);
                // Each sell list holds rows of (item id + 1, upgrade level) for the first
                // itemCount entries. The name lookup subtracts 1.
                for (int i = 0; i < this.itemCount; i++) {
                    g.drawString(itemNames[swords[i][0] - 1], ScreenUtils.centerX - 51 - 10, ScreenUtils.centerY - 35 + i * 18, 20);
                    g.drawString("+" + swords[i][1], ScreenUtils.centerX + 38 + 10 + 5, ScreenUtils.centerY - 35 + i * 18, 24);
                }
                // The stat line appears only when the stored id is past the threshold for this
                // category. It then reads equipmentStats at id - 70 and adds the upgrade level. For
                // example, stored id 72 at +3 shows row 2's attack plus 3.
                if (swords[this.selected][0] > 69) {
                    g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                    g.drawString(
                                "攻击力 : " + (equipmentStats[swords[this.selected][0] - 70][1] + swords[this.selected][1]),
                                ScreenUtils.centerX, ScreenUtils.centerY + 44 + 20 - 3, 17);
                }
                break;
            case 1:
                g.setColor(0);
                for (int i = 0; i < this.itemCount; i++) {
                    g.drawString(itemNames[guns[i][0] - 1], ScreenUtils.centerX - 51 - 10, ScreenUtils.centerY - 35 + i * 18, 20);
                    g.drawString("+" + guns[i][1], ScreenUtils.centerX + 38 + 10 + 5, ScreenUtils.centerY - 35 + i * 18, 24);
                }
                if (guns[this.selected][0] > 79) {
                    g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                    g.drawString(
                                "攻击力 : " + (equipmentStats[guns[this.selected][0] - 70][1] + guns[this.selected][1]),
                                ScreenUtils.centerX, ScreenUtils.centerY + 44 + 20 - 3, 17);
                }
                break;
            case 2:
                g.setColor(0);
                for (int i = 0; i < this.itemCount; i++) {
                    g.drawString(itemNames[staffs[i][0] - 1], ScreenUtils.centerX - 51 - 10, ScreenUtils.centerY - 35 + i * 18, 20);
                    g.drawString("+" + staffs[i][1], ScreenUtils.centerX + 38 + 10 + 5, ScreenUtils.centerY - 35 + i * 18, 24);
                }
                if (staffs[this.selected][0] > 89) {
                    g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                    g.drawString(
                                "攻击力 : " + (equipmentStats[staffs[this.selected][0] - 70][1] + staffs[this.selected][1]),
                                ScreenUtils.centerX, ScreenUtils.centerY + 44 + 20 - 3, 17);
                }
                break;
            case 3:
                g.setColor(0);
                for (int i = 0; i < this.itemCount; i++) {
                    g.drawString(itemNames[tomes[i][0] - 1], ScreenUtils.centerX - 51 - 10, ScreenUtils.centerY - 35 + i * 18, 20);
                    g.drawString("+" + tomes[i][1], ScreenUtils.centerX + 38 + 10 + 5, ScreenUtils.centerY - 35 + i * 18, 24);
                }
                if (tomes[this.selected][0] > 99) {
                    g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                    g.drawString(
                                "攻击力 : " + (equipmentStats[tomes[this.selected][0] - 70][1] + tomes[this.selected][1]),
                                ScreenUtils.centerX, ScreenUtils.centerY + 44 + 20 - 3, 17);
                }
                break;
            case 4:
                g.setColor(0);
                for (int i = 0; i < this.itemCount; i++) {
                    // armors holds bare ids with no upgrade column, so no "+n" is drawn for
                    // this list.
                    g.drawString(itemNames[armors[i] - 1], ScreenUtils.centerX - 51, ScreenUtils.centerY - 35 + i * 18, 20);
                }
                if (armors[this.selected] > 109) {
                    g.setColor(255 * 256 * 256 + 255 * 256 + 255);
                    g.drawString("防御力 : " + equipmentStats[armors[this.selected] - 70][1], ScreenUtils.centerX,
                                ScreenUtils.centerY + 44 + 20 - 3, 17);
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

    /**
     * Paints the online shop: the notice, the top menu, the shop list, the gift number entry, the
     * received-gift list and the connection dialogs. It only reads the shop state and draws it.
     */
    private void paintOnlineShop(Graphics graphics) {
        // The font is set again in each paint method so that none depends on the font another
        // method left behind.
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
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
            gameScreen.drawPanel(graphics, ScreenUtils.centerY - 62, 100);
            // The highlight bars span three rows 18 pixels apart from 48 pixels above center, while
            // the three menu strings are drawn 16 pixels apart.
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
            gameScreen.drawSprite(graphics, "ui", 0x3d7,
                    ScreenUtils.centerX - 56, ScreenUtils.centerY + 30, 20);
            return;
        }
        if (state < 10) {
            return;
        }
        if (state < 30) {
            gameScreen.drawPanel(graphics, ScreenUtils.centerY - 65, 130);
            gameScreen.fillRect(graphics, 0x4870c0,
                    ScreenUtils.centerX - 55, ScreenUtils.centerY - 53, 141,
                    9);
            // Below 20, both tab sprites are drawn; from 20 upward only the first tab is drawn.
            if (state < 20) {
                gameScreen.drawSprite(graphics, "ui", 0x3c0,
                        ScreenUtils.centerX - 86, ScreenUtils.centerY - 53, 20);
                gameScreen.drawSprite(graphics, "ui", 0x3c1,
                        ScreenUtils.centerX - 55, ScreenUtils.centerY - 53, 20);
            } else {
                gameScreen.drawSprite(graphics, "ui", 0x3c0,
                        ScreenUtils.centerX - 86, ScreenUtils.centerY - 53, 20);
            }
            // The active category tab is drawn 31 pixels further right per category, over the
            // plain tabs.
            gameScreen.drawSprite(graphics, "ui", 0x3c2 + category,
                    ScreenUtils.centerX - 86 + 31 * category,
                    ScreenUtils.centerY - 53, 20);
            // The highlight covers five rows, one per entry on a page. The rows are 18 pixels
            // apart, while the entries below step 16 (i2 * 16).
            paintVerticalMenu(graphics, selected, 5, ScreenUtils.centerY - 42);
            graphics.setColor(0);
            // Five entries per page; the last page may hold fewer
            if (currentPage == pageCount) {
                if (itemCount % 5 == 0) {
                    for (int i2 = 0; i2 < 5; i2++) {
                        // Appending "" to the int is only a way to turn the number
                        // into a String for drawString.
                        graphics.drawString(
                                (session.entries[i2 + (currentPage - 1) * 5].index) + "",
                                ScreenUtils.centerX - 71,
                                ScreenUtils.centerY - 41 + i2 * 16, 20);
                        graphics.drawString(
                                (session.entries[i2 + (currentPage - 1) * 5].title),
                                ScreenUtils.centerX - 57,
                                ScreenUtils.centerY - 41 + i2 * 16, 20);
                        graphics.drawString(
                                (session.entries[i2 + (currentPage - 1) * 5].text),
                                ScreenUtils.centerX + 30,
                                ScreenUtils.centerY - 41 + i2 * 16, 20);
                    }
                } else {
                    // itemCount % 5 is the row count of a partial last page. It is nonzero here
                    // because the multiple-of-5 case is taken above.
                    for (int i2 = 0; i2 < itemCount % 5; i2++) {
                        graphics.drawString(
                                (session.entries[i2 + (currentPage - 1) * 5].index) + "",
                                ScreenUtils.centerX - 71,
                                ScreenUtils.centerY - 41 + i2 * 16, 20);
                        graphics.drawString(
                                (session.entries[i2 + (currentPage - 1) * 5].title),
                                ScreenUtils.centerX - 57,
                                ScreenUtils.centerY - 41 + i2 * 16, 20);
                        graphics.drawString(
                                (session.entries[i2 + (currentPage - 1) * 5].text),
                                ScreenUtils.centerX + 30,
                                ScreenUtils.centerY - 41 + i2 * 16, 20);
                    }
                }
            } else {
                for (int i2 = 0; i2 < 5; i2++) {
                    graphics.drawString(
                            (session.entries[i2 + (currentPage - 1) * 5].index) + "",
                            ScreenUtils.centerX - 71,
                            ScreenUtils.centerY - 41 + i2 * 16, 20);
                    graphics.drawString(
                            (session.entries[i2 + (currentPage - 1) * 5].title),
                            ScreenUtils.centerX - 57,
                            ScreenUtils.centerY - 41 + i2 * 16, 20);
                    graphics.drawString(
                            (session.entries[i2 + (currentPage - 1) * 5].text),
                            ScreenUtils.centerX + 30,
                            ScreenUtils.centerY - 41 + i2 * 16, 20);
                }
            }
            graphics.setColor(0xffffff);
            // Category 0 shows the money price and category 1 the space-coin price. Any other category shows no
            // price line.
            if (category == 0) {
                // The price shown is for the highlighted row of the current page, using the same
                // index rule as the list.
                graphics.drawString("\u4ef7\u683c : "
                        + (session.entries[selected + (currentPage - 1) * 5].moneyPrice) + "\u94b1",
                        ScreenUtils.centerX, ScreenUtils.centerY + 41, 17);
            } else if (category == 1) {
                graphics.drawString("\u4ef7\u683c : \u65f6\u7a7a\u5e01"
                        + (session.entries[selected + (currentPage - 1) * 5].spaceCoinPrice) + "\u4e2a",
                        ScreenUtils.centerX, ScreenUtils.centerY + 41, 17);
            }
            paintCounters(graphics, ScreenUtils.centerX - 18,
                    ScreenUtils.centerY + 57, currentPage, pageCount);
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
                        (session.entries[selected + (currentPage - 1) * 5].title),
                        "\u9700\u8981\u8d2d\u4e70\u5417?", 1);
            } else if (state == 21) {
                gameScreen.drawSprite(graphics, "ui", 0x3cb,
                        ScreenUtils.centerX, ScreenUtils.centerY - 29, 17);
                gameScreen.fillRect(graphics, 0xffffff,
                        ScreenUtils.centerX - 87, ScreenUtils.centerY - 18,
                        174, 62);
                gameScreen.fillRect(graphics, 0xbacdd3,
                        ScreenUtils.centerX - 86, ScreenUtils.centerY - 17,
                        172, 32);
                gameScreen.fillRect(graphics, 0xbacdd3,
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
                // A byte added to a String is widened to int, so each stored byte is printed
                // as its decimal value. A byte of 7 shows as "7", not as a character. Only the
                // first inputLength bytes are shown.
                String recipientNumber = "";
                for (int i3 = 0; i3 < inputLength; i3++) {
                    recipientNumber = recipientNumber + inputChars[i3];
                }
                graphics.drawString(recipientNumber, ScreenUtils.centerX,
                        ScreenUtils.centerY + 16, 17);
                gameScreen.drawSprite(graphics, "ui", 0x3db, ScreenUtils.centerX,
                        ScreenUtils.centerY + 34, 17);
            } else if (state == 22) {
                // session.recipient is shown as the recipient in the sent-gift notice.
                paintDialog(graphics, "\u7ed9" + (session.recipient) + "\u9001 ",
                        "\u793c\u7269.", 0);
            }
        } else if (state < 40) {
            gameScreen.drawPanel(graphics, ScreenUtils.centerY - 65, 130);
            gameScreen.fillRect(graphics, 0x4870c0,
                    ScreenUtils.centerX - 86, ScreenUtils.centerY - 53, 172, 9);
            // The received list has a single full-width header strip and no category tabs.
            paintVerticalMenu(graphics, selected, 5, ScreenUtils.centerY - 42);
            graphics.setColor(0);
            // The number column here is the entry's 1-based position in the whole list, not a
            // field of the entry. Row 0 of page 2 shows 6.
            if (currentPage == pageCount) {
                if (itemCount % 5 == 0) {
                    for (int i4 = 0; i4 < 5; i4++) {
                        graphics.drawString(
                                (i4 + (currentPage - 1) * 5 + 1) + "",
                                ScreenUtils.centerX - 71,
                                ScreenUtils.centerY - 41 + i4 * 16, 20);
                        // rewardType is 1-based into presentNames, so a value of 1 picks
                        // presentNames[0].
                        graphics.drawString(presentNames[
                                session.entries[i4 + (currentPage - 1) * 5].rewardType - 1],
                                ScreenUtils.centerX - 17,
                                ScreenUtils.centerY - 41 + i4 * 16, 20);
                    }
                } else {
                    for (int i4 = 0; i4 < itemCount % 5; i4++) {
                        graphics.drawString(
                                (i4 + (currentPage - 1) * 5 + 1) + "",
                                ScreenUtils.centerX - 71,
                                ScreenUtils.centerY - 41 + i4 * 16, 20);
                        graphics.drawString(presentNames[
                                session.entries[i4 + (currentPage - 1) * 5].rewardType - 1],
                                ScreenUtils.centerX - 17,
                                ScreenUtils.centerY - 41 + i4 * 16, 20);
                    }
                }
            } else {
                for (int i4 = 0; i4 < 5; i4++) {
                    graphics.drawString(
                            (i4 + (currentPage - 1) * 5 + 1) + "",
                            ScreenUtils.centerX - 71,
                            ScreenUtils.centerY - 41 + i4 * 16, 20);
                    graphics.drawString(presentNames[
                            session.entries[i4 + (currentPage - 1) * 5].rewardType - 1],
                            ScreenUtils.centerX - 17,
                            ScreenUtils.centerY - 41 + i4 * 16, 20);
                }
            }
            paintCounters(graphics, ScreenUtils.centerX - 18,
                    ScreenUtils.centerY + 57, currentPage, pageCount);
            // session.sender is shown as the sender in the received-gift notice.
            if (state == 31) {
                paintDialog(graphics, (session.sender) + "\u63a5\u6536",
                        "\u793c\u7269.", 0);
            } else if (state == 32) {
                paintDialog(graphics, "\u4f63\u5175", "\u6700\u591a5\u540d.", 0);
            } else if (state == 33) {
                paintDialog(graphics, "\u4fdd\u7ba1\u7a7a", "\u95f4\u4e0d\u8db3.", 0);
            } else if (state == 34) {
                paintDialog(graphics,
                        presentNames[session.entries[selected + (currentPage - 1) * 5].rewardType - 1],
                        "\u60f3\u8981\u63a5\u6536\u793c\u7269\u5417?", 1);
            }
        } else {
            if (state == 40) {
                paintDialog(graphics, "\u6ca1\u6709\u63a5\u6536", "\u7684\u793c\u7269.", 0);
                return;
            }
            if (state == 41) {
                String progressDots = "";
                // animTick % 9 cycles the dot count from 0 to 8, so the progress line grows and
                // then starts over.
                for (int i5 = 0; i5 < animTick % 9; i5++) {
                    progressDots = progressDots + ". ";
                }
                // Style 2 draws no prompt bar or key sprite, because nothing can be confirmed
                // while connecting.
                paintDialog(graphics, "\u8fde\u63a5\u4e2d...", progressDots, 2);
                return;
            }
            // State 42 shows the error text from the session with an empty second line. State 43
            // shows a fixed connection-problem message instead.
            if (state == 42) {
                paintDialog(graphics, (session.errorMessage), "", 0);
            } else if (state == 43) {
                paintDialog(graphics, "\u51fa\u73b0\u8fde", "\u63a5\u969c\u788d.", 0);
            }
        }
    }

    /**
     * The selected parameter shadows the field of the same name, so every row lookup and the
     * highlight here use the caller's value. kind 0–3 picks the swords, guns, staffs
     * or tomes table.
     */
    private void paintUpgrade(Graphics graphics, int kind, int selected) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        gameScreen.drawPanel(graphics, ScreenUtils.centerY - 69, 158);
        gameScreen.fillRect(graphics, 0x4870c0, ScreenUtils.centerX - 32,
                ScreenUtils.centerY - 57, 118, 16);
        gameScreen.drawSprite(graphics, "ui", 0x3e0 + kind,
                ScreenUtils.centerX - 86, ScreenUtils.centerY - 57, 20);
        for (int i = 0; i < 4; i++) {
            gameScreen.drawSprite(graphics, "ui", 0x3b3 + i,
                    ScreenUtils.centerX - 26 + i * 16,
                    ScreenUtils.centerY - 57, 20);
        }
        // The highlighted tab is drawn over the four plain tabs at the same 16-pixel step, so it
        // covers the plain tab at position kind.
        gameScreen.drawSprite(graphics, "ui", 0x3ba + kind,
                ScreenUtils.centerX - 26 + kind * 16,
                ScreenUtils.centerY - 57, 20);
        paintVerticalMenu(graphics, selected, 5, ScreenUtils.centerY - 36);
        // With an empty list, a different hint sprite is placed at the right instead of the
        // centered one.
        if (itemCount == 0) {
            gameScreen.drawSprite(graphics, "ui", 0x3d2,
                    ScreenUtils.centerX + 60, ScreenUtils.centerY + 61 + 20, 20);
        } else {
            gameScreen.drawSprite(graphics, "ui", 0x3d7, ScreenUtils.centerX,
                    ScreenUtils.centerY + 61 + 20, 17);
        }
        switch (kind) {
            case 0:
                graphics.setColor(0);
                for (int i2 = 0; i2 < itemCount; i2++) {
                    graphics.drawString(itemNames[(swords[i2][0]) - 1],
                            (ScreenUtils.centerX - 51 - 5),
                            (ScreenUtils.centerY - 35 + i2 * 18), 20);
                    // Anchor 24 is RIGHT | TOP, so the upgrade levels line up on their right edge.
                    graphics.drawString("+" + (swords[i2][1]),
                            (ScreenUtils.centerX + 48 + 5),
                            (ScreenUtils.centerY - 35 + i2 * 18), 24);
                }
                // Item ids are 1-based into itemNames. The stat line appears only for ids above
                // the threshold. Its value is column 1 of equipmentStats row (id - 70) plus the upgrade
                // level in column 1 of the slot. For example, id 72 at +3 shows equipmentStats[2][1] +
                // 3.
                if (swords[selected][0] > 69) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("\u653b\u51fb\u529b : "
                            + (equipmentStats[(swords[selected][0]) - 70][1] + swords[selected][1]),
                            ScreenUtils.centerX, ScreenUtils.centerY + 44 + 11, 17);
                }
                break;
            case 1:
                graphics.setColor(0);
                for (int i3 = 0; i3 < itemCount; i3++) {
                    graphics.drawString(
                            itemNames[(guns[i3][0]) - 1],
                            (ScreenUtils.centerX - 51 - 5),
                            (ScreenUtils.centerY - 35 + i3 * 18), 20);
                    graphics.drawString("+"
                            + (guns[i3][1]), (ScreenUtils.centerX + 48 + 5),
                            (ScreenUtils.centerY - 35 + i3 * 18), 24);
                }
                if (guns[selected][0] > 79) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("\u653b\u51fb\u529b : "
                            + (equipmentStats[(guns[selected][0]) - 70][1] + guns[selected][1]),
                            ScreenUtils.centerX, ScreenUtils.centerY + 44 + 11, 17);
                }
                break;
            case 2:
                graphics.setColor(0);
                for (int i4 = 0; i4 < itemCount; i4++) {
                    graphics.drawString(itemNames[(staffs[i4][0]) - 1],
                            (ScreenUtils.centerX - 51 - 5),
                            (ScreenUtils.centerY - 35 + i4 * 18), 20);
                    graphics.drawString("+"
                            + (staffs[i4][1]), (ScreenUtils.centerX + 48 + 5),
                            (ScreenUtils.centerY - 35 + i4 * 18), 24);
                }
                if (staffs[selected][0] > 89) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("\u653b\u51fb\u529b : "
                            + (equipmentStats[(staffs[selected][0]) - 70][1] + staffs[selected][1]),
                            ScreenUtils.centerX, ScreenUtils.centerY + 44 + 11, 17);
                }
                break;
            case 3:
                graphics.setColor(0);
                for (int i5 = 0; i5 < itemCount; i5++) {
                    graphics.drawString(itemNames[(tomes[i5][0]) - 1],
                            (ScreenUtils.centerX - 51 - 5),
                            (ScreenUtils.centerY - 35 + i5 * 18), 20);
                    graphics.drawString("+"
                            + (tomes[i5][1]), (ScreenUtils.centerX + 48 + 5),
                            (ScreenUtils.centerY - 35 + i5 * 18), 24);
                }
                if (tomes[selected][0] > 99) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("\u653b\u51fb\u529b : "
                            + (equipmentStats[(tomes[selected][0]) - 70][1] + tomes[selected][1]),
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
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        gameScreen.drawPanel(graphics, ScreenUtils.centerY - 73, 152);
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
                graphics.drawString(stageNames[i2],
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
        gameScreen.drawSprite(graphics, "ui", 0x3d7, ScreenUtils.centerX,
                ScreenUtils.centerY + 51 + 20, 17);
    }

    /**
     * style 0 shows the key sprite centred on centerX + 75, and style 1 centers sprite 0x3da
     * + 1. style 2 or more skips both the bar and the sprite.
     */
    private void paintDialog(Graphics graphics, String title, String message, int style) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        gameScreen.drawLightPanel(graphics, ScreenUtils.centerY - 36, 54);
        graphics.setColor(0);
        graphics.drawString(title, ScreenUtils.centerX,
                ScreenUtils.centerY - 23, 17);
        graphics.drawString(message, ScreenUtils.centerX,
                ScreenUtils.centerY - 23 + 16, 17);
        if (style < 2) {
            gameScreen.fillRect(graphics, 0xffffff,
                    ScreenUtils.centerX - 87, ScreenUtils.centerY + 6, 174,
                    10);
            if (style == 0) {
                gameScreen.drawSprite(graphics, "ui", 0x3da + style,
                        ScreenUtils.centerX + 75, ScreenUtils.centerY + 6,
                        17);
            } else {
                gameScreen.drawSprite(graphics, "ui", 0x3da + style,
                        ScreenUtils.centerX, ScreenUtils.centerY + 6, 17);
            }
        }
    }

    /**
     * This matches paintDialog but never draws a key sprite. The white bar is still drawn for
     * style below 2.
     */
    private void paintText(Graphics graphics, String title, String message, int style) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        gameScreen.drawLightPanel(graphics, ScreenUtils.centerY - 36, 54);
        graphics.setColor(0);
        graphics.drawString(title, ScreenUtils.centerX,
                ScreenUtils.centerY - 23, 17);
        graphics.drawString(message, ScreenUtils.centerX,
                ScreenUtils.centerY - 23 + 16, 17);
        if (style < 2) {
            gameScreen.fillRect(graphics, 0xffffff,
                    ScreenUtils.centerX - 87, ScreenUtils.centerY + 6, 174,
                    10);
        }
    }

    // Page indicator showing current / total
    private void paintCounters(Graphics graphics, int x, int y, int current, int total) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The counters are laid out as fixed offsets from x: an icon, then a bracket, then
        // current, a separator, total, and a closing bracket. Both numbers use drawNumber with 2,
        // so the layout leaves room for two digits.
        gameScreen.drawSprite(graphics, "ui", 0x3d5, x, y, 20);
        gameScreen.drawSprite(graphics, "ui", 0x3ad, x + 59, y + 2, 20);
        gameScreen.drawNumber(graphics, 2, current, x + 70, y + 2, 20);
        gameScreen.drawSprite(graphics, "ui", 0x3af, x + 78, y + 2, 20);
        gameScreen.drawNumber(graphics, 2, total, x + 89, y + 2, 20);
        gameScreen.drawSprite(graphics, "ui", 0x3ac, x + 96, y + 2, 20);
    }

    /**
     * Per-frame driver: updateFrame dispatches on sceneState (0 init, 500 loading, 2000 field with
     * NPCs, 3000 battle) and, inside the field and battle states, on popupState, where 0 means normal
     * play and every other value routes input to a popup handler.
     */
    /**
     * Runs one frame. Each branch reads pressedKey and releasedKey and mutates state; sceneState and
     * popupState set here take effect on the next frame, so no branch falls through into another
     * within the same call.
     */
    private void updateFrame() {
        switch (sceneState) {

        case 0: // init
            gameScreen.clearImages();
            gameScreen.resetState();
            gameScreen.onTick();
            loaded = false;
            animTick = -1;
            // Starts this object's run method on a new thread. Case 500 then waits on the loaded
            // flag, so the loading work and the frame loop overlap until loaded turns true.
            new Thread(this).start();
            // Moves on to loading at once so the init branch, which starts the thread, runs only
            // once per reload.
            sceneState = 500;
            break;

        case 500: // loading
            // Waits until at least 13 loading frames have passed (animTick counts up from -1) and
            // the loading thread has reported done, so the loading screen never just flashes.
            if (animTick > 12 && loaded) {
                gameScreen.requestSound(9, 0);
                gameScreen.playPendingSound();
                resetInput();
                bannerStep = 0;
                animTick = -1;
                // Hands control to whatever state ScreenUtils.stageKind names, not to a fixed value.
                sceneState = ScreenUtils.stageKind;
            }
            break;

        case 2000: // field with NPCs
            // bannerStep climbs by one per frame and stops at 23.
            if (bannerStep < 23) bannerStep++;
            updateCountdown();
            advanceQuest();

            if (popupState == 0) {
                keyCode = resolveKey(pressedKey, releasedKey);

                // skillEffects is a shared mailbox that other code fills in. Slot 0 is healing for
                // the whole party and slots 1 and 2 are a skill buff pair. Each is consumed once
                // and zeroed here so it applies for one frame only.
                if (skillEffects[0] > 0) {
                    for (int i = 0; i < partySize; i++)
                        units[i].addHealth(skillEffects[0]);
                    skillEffects[0] = 0;
                }
                if (skillEffects[1] > 0) {
                    for (int i = 0; i < partySize; i++)
                        units[i].applySkillBuff(skillEffects[1], skillEffects[2]);
                    skillEffects[1] = 0; skillEffects[2] = 0;
                }

                // While the hero's action runs, every key is dropped, but the per-frame updates
                // below still run.
                if (units[0].isActing()) {
                    // input ignored while the hero is acting
                } else if (keyCode == -1 || keyCode == -2 || keyCode == -3 || keyCode == -4) {
                    units[0].moveInField(keyCode, npcs);
                } else if (keyCode == -5) {
                    // When standing on a portal, a confirm reloads the level through sceneState
                    // 0 with previousStage set to the current stageId. Without portalArmed, the
                    // key falls through to a normal turn.
                    if (awaitingJump) {
                        if (portalArmed) {
                            nextScene = -1;
                            gameScreen.resetState();
                            previousStage = stageId;
                            sceneState = 0;
                        } else {
                            gameScreen.requestSound(4, 3);
                            units[0].startAttack(keyCode);
                        }
                    } else if (nearbyNpcIndex > -1) {
                        cursorCol = 0; cursor = 0; state = 0;
                        // Area indices 15 to 22, except 20, open a scripted talk. popupAfterDialog
                        // stores the popup state to return to after the dialog: (npcId - 14) *
                        // 100, so area 19 gives 500 and area 21 gives 700.
                        if (npcs[nearbyNpcIndex].npcId >= 15 && npcs[nearbyNpcIndex].npcId != 23 && npcs[nearbyNpcIndex].npcId != 20) {
                            if (npcs[nearbyNpcIndex].npcId < 23) {
                                gameScreen.resetState();
                                popupAfterDialog = (npcs[nearbyNpcIndex].npcId - 14) * 100;
                                parseMessages(gameScreen.readResource(
                                        "/Talk/" + npcs[nearbyNpcIndex].npcId + "-0.txt"));
                                if (popupAfterDialog == 500) { state = 0; }
                                else if (popupAfterDialog == 700) { itemCount = countFilledRows(5, swords); }
                                else if (popupAfterDialog == 800) { price = units[0].level * 20; }
                                popupState = 5;
                            }
                        } else if (questReportNpc == npcs[nearbyNpcIndex].npcId) {
                            if (questStatus == 1) {
                                int idx = -1;
                                if (questKind == 2) {
                                    itemCount = countFilledRows(50, bagItems);
                                    for (int i = 0; i < itemCount; i++) {
                                        if (questTargetId == bagItems[i][0]) { idx = i; break; }
                                    }
                                    if (questProgress >= questTargetCount && idx > -1) {
                                        // Deducts the required amount. When a stack reaches zero
                                        // or below, the row is removed so the filled rows stay
                                        // packed at the front, which countFilledRows relies on.
                                        bagItems[idx][1] -= questTargetCount;
                                        if (bagItems[idx][1] <= 0) bagItems = removeRow(bagItems, idx, itemCount);
                                        questStatus = 2;
                                    }
                                } else if (questKind == 5) {
                                    for (int i = 0; i < 3; i++) {
                                        if (questTargetId == potionSlots[i][0]) { idx = i; break; }
                                    }
                                    if (questProgress >= questTargetCount && idx > -1) {
                                        potionSlots[idx][1] -= questTargetCount;
                                        questStatus = 2;
                                    }
                                }
                            }
                            if (questStatus == 2) {
                                if (questRewardMode == 1) {
                                    // A positive questRewardAmount goes to the reward popup (1100)
                                    // first. popupAfterDialog 5 makes the dialog return to popup 5.
                                    if (questRewardAmount > 0) { popupAfterDialog = 5; popupState = 1100; }
                                    else {
                                        questIndex++;
                                        // The next quest loads right away. Its dialog shows only
                                        // when questType is 2.
                                        loadQuest(questIndex, difficultyLevel - 1, 0, 0);
                                        popupAfterDialog = 0;
                                        if (questType == 2) {
                                            parseMessages(gameScreen.readResource("/Quest/" + questIndex + ".txt"));
                                            questStatus = 1; popupState = 5;
                                        } else { popupState = 0; }
                                    }
                                } else if (questRewardMode == 2) {
                                } else if (questRewardMode == 3) {
                                }
                            } else {
                                popupAfterDialog = 0;
                                // Picks the dialog variant from the NPC's table, indexed by
                                // questIndex. The table must have an entry for every quest index
                                // reached, or this throws.
                                byte talkSuffix = gameScreen.readResource(
                                        "/Talk/npctalk" + npcs[nearbyNpcIndex].npcId + ".dat")[questIndex];
                                parseMessages(gameScreen.readResource(
                                        "/Talk/" + npcs[nearbyNpcIndex].npcId + "-" + talkSuffix + ".txt"));
                                popupState = 5;
                            }
                        } else {
                            popupAfterDialog = 0;
                            byte talkSuffix = gameScreen.readResource(
                                    "/Talk/npctalk" + npcs[nearbyNpcIndex].npcId + ".dat")[questIndex];
                            parseMessages(gameScreen.readResource(
                                    "/Talk/" + npcs[nearbyNpcIndex].npcId + "-" + talkSuffix + ".txt"));
                            popupState = 5;
                        }
                    } else {
                        gameScreen.requestSound(4, 3);
                        units[0].startAttack(keyCode);
                    }
                    resetInput();
                } else if (keyCode == 49) {
                    if (units[0].triggerUltimate()) { gameScreen.requestSound(5, 1); activeActor = 0; popupState = 3; }
                    resetInput();
                } else if (keyCode == 51) {
                    // The three quick-use keys consume the three potion slots. Item ids from 60
                    // upward map to potionHealPercents starting at 0, so slot ids must be 60 or more here.
                    if (potionSlots[0][1] > 0) { units[0].applyRecovery(potionHealPercents[potionSlots[0][0] - 60], 1); potionSlots[0][1]--; }
                } else if (keyCode == 55) {
                    if (potionSlots[1][1] > 0) { units[0].applyRecovery(potionHealPercents[potionSlots[1][0] - 60], 1); potionSlots[1][1]--; }
                } else if (keyCode == 57) {
                    if (potionSlots[2][1] > 0) { units[0].applyRecovery(potionHealPercents[potionSlots[2][0] - 60], 1); potionSlots[2][1]--; }
                } else if (keyCode == 42) {
                    // Finds the grid cell of the current stage in the 13x9 (117) map. If the stage
                    // appears more than once, the last match wins.
                    for (int i = 0; i < 117; i++) { if (stageId == worldMap[i]) { cursorCol = i % 13; cursor = i / 13; } }
                    state = 0; popupState = 1200;
                } else if (keyCode == -6) {
                    gameScreen.resetState();
                    byte[] helpData = gameScreen.readResource("/txt/help.txt");
                    helpLines = gameScreen.parseStrings(helpData, 56);
                    byte[] setupData = gameScreen.readResource("/txt/setup.txt");
                    optionLines = gameScreen.parseStrings(setupData, 12);
                    // Drops the raw byte buffers once they are parsed, to free memory early.
                    helpData = setupData = null;
                    loadQuestData();
                    helpPage = 0; helpPageCount = 14; cursorCol = 0; cursor = 0; state = 0;
                    popupState = 2; resetInput();
                } else if (keyCode == 35) {
                    gameScreen.resetState();
                    if (charmNames == null) {
                        byte[] charmData = gameScreen.readResource("/txt/charm_data.txt");
                        charmNames = gameScreen.parseStrings(charmData, 4);
                    }
                    cursorCol = 0; cursor = 0;
                    itemCount = countFilledRows(3, potionSlots);
                    popupState = 6; resetInput();
                } else if (keyCode == 48) {
                    // formation cycles through 0, 1, 2, 3.
                    gameScreen.formation++;
                    if (gameScreen.formation > 3) gameScreen.formation = 0;
                } else if (keyCode == -7) {
                    if (!hideHud) hideHud = true; else hideHud = false;
                } else if (keyCode == 0) {
                    units[0].stopInField(keyCode);
                }

                partyHpPercents[0] = units[0].getHpPercent();
                units[0].tick();
                units[0].updateTimers();
                units[0].regenHp(animTick);
                // Companions start at index 1 and follow the hero's facing and position. Index 0 is
                // always the hero.
                for (int i = 1; i < partySize; i++) {
                    partyHpPercents[i] = units[i].getHpPercent();
                    units[i].updateCompanionInField(units[0].facing, units[0].posX, units[0].posY, npcs);
                    units[i].tick();
                    units[i].updateTimers();
                    units[i].regenHp(animTick);
                }
                for (int i = 0; i < npcCount; i++) {
                    npcs[i].updateHint(difficultyLevel, questIndex, questStatus, questLocation, questRewardMode, questReportNpc, serviceUseFlags);
                }

                markDropHighlights();
                awaitingJump = findPortalAt();

                nearbyNpcIndex = -1;
                // Only the first active NPC whose box, padded by 10 on the sides, 5 below and 15
                // above, overlaps the hero is checked. If that NPC is the named merchant, nearbyNpcIndex
                // stays -1 and the loop still stops.
                for (int i = 0; i < npcCount; i++) {
                    if (!npcs[i].active) continue;
                    if (units[0].right < npcs[i].leftX - 10 || units[0].top > npcs[i].bottomY + 5
                            || units[0].bottom < npcs[i].topY - 15 || units[0].left > npcs[i].rightX + 10) continue;
                    if (!npcs[i].npcName.trim().equals("\u65f6\u7a7a\u5546\u4eba'\u5207\u514b'")) nearbyNpcIndex = i;
                    break;
                }

                // Once started (reloadTimer >= 0), the timer counts three frames and then forces a
                // full reload.
                if (reloadTimer > 2) sceneState = 0;
                else if (reloadTimer > -1) reloadTimer++;

                updateScroll(units[0].posX, units[0].posY);
                buildSortList(1);
                gameScreen.playPendingSound();

            } else if (popupState == 2) {
                gameScreen.musicStopped = 1;
                gameScreen.resetRequest();
                handleGameMenuInput();
            } else if (popupState == 3) {
                if (activeActor > -1) {
                    if (units[activeActor].finishUltimateInField()) { popupState = 0; activeActor = -1; }
                } else { popupState = 0; }
            } else if (popupState == 5) {
                keyCode = pressedKey;
                if (keyCode == -5 || keyCode == -6) {
                    // The dialog pager treats charCount as the count of revealed characters and
                    // charOffset as the page offset, with charsPerLine * 2 characters per page. The first
                    // press fills the page, the next press turns it, and at the end of a message
                    // it moves to the next one. After the last message it returns to popupState
                    // popupAfterDialog.
                    if (charCount >= messages[messageIndex].length() - charOffset) {
                        messageIndex++;
                        if (messageIndex < messageCount) { charCount = 0; charOffset = 0; }
                        else { popupState = popupAfterDialog; }
                    } else if (charCount >= charsPerLine * 2) { charOffset += charsPerLine * 2; charCount = 0; }
                    else { charCount = charsPerLine * 2; }
                } else if (keyCode == -7) {
                    // Skipping the whole dialog is allowed only when difficultyLevel is above 1.
                    if (difficultyLevel > 1) popupState = popupAfterDialog;
                }
                resetInput();

            } else if (popupState == 6) {
                handleInventoryInput();
            } else if (popupState == 7) {
                handleUnitDetailInput(cursor);
            } else if (popupState == 8) {
                handleItemInput();
            } else if (popupState == 100) {
                handleDifficultyInput();
            } else if (popupState == 200) {
                handleMercenaryStorageInput();
            } else if (popupState == 300) {
                handleMercenaryGuildInput();
            } else if (popupState == 400) {
                handleWorkshopInput();
            } else if (popupState == 500) {
                handleOnlineShopInput();
            } else if (popupState == 700) {
                handleUpgradeInput();
            } else if (popupState == 800) {
                handleStageSelect();
            } else if (popupState == 1100) {
                completeQuest();
            } else if (popupState == 1200) {
                handleMapCursor();
            }
            break;

        case 3000: // battle
            if (bannerStep < 23) bannerStep++;
            updateCountdown();
            advanceQuest();

            if (popupState == 0) {
                keyCode = resolveKey(pressedKey, releasedKey);

                boolean heroHitSound = false;
                boolean sndKill = false;
                // Applies the hits queued in pendingHeroDamage and then clears all 8 slots for each
                // actor, so a hit is never applied twice.
                for (int i = 0; i < partySize; i++) {
                    boolean hit = units[i].applyDamage(pendingHeroDamage[i], difficultyLevel);
                    if (i == 0 && hit) heroHitSound = true;
                    for (int j = 0; j < 8; j++) pendingHeroDamage[i][j] = 0;
                }
                for (int i = 0; i < enemyCount; i++) {
                    if (pendingEnemyDamage[i] > 0) {
                        boolean killed = enemies[i].applyDamage(pendingEnemyDamage[i], heavyHits[i]);
                        // The hero-hit sound takes priority over the kill sound.
                        if (!heroHitSound && killed) sndKill = true;
                        pendingEnemyDamage[i] = 0; heavyHits[i] = false;
                    }
                }
                if (heroHitSound) gameScreen.requestSound(8, 2);
                else if (sndKill) gameScreen.requestSound(7, 2);

                if (skillEffects[0] > 0) {
                    for (int i = 0; i < partySize; i++) units[i].addHealth(skillEffects[0]);
                    skillEffects[0] = 0;
                }
                if (skillEffects[1] > 0) {
                    for (int i = 0; i < partySize; i++) units[i].applySkillBuff(skillEffects[1], skillEffects[2]);
                    skillEffects[1] = 0; skillEffects[2] = 0;
                }

                if (units[0].isActing()) {
                } else if (keyCode == -3 || keyCode == -2 || keyCode == -4 || keyCode == -1) {
                    units[0].moveInBattle(keyCode, enemies);
                } else if (keyCode == -5) {
                    if (awaitingJump) {
                        if (portalArmed) {
                            gameScreen.resetState();
                            previousStage = stageId;
                            sceneState = 0;
                        } else {
                            gameScreen.requestSound(4, 3);
                            units[0].chooseTarget(keyCode, enemies);
                        }
                    } else {
                        gameScreen.requestSound(4, 3);
                        units[0].chooseTarget(keyCode, enemies);
                    }
                    resetInput();
                } else if (keyCode == 49) {
                    if (units[0].triggerUltimate()) { gameScreen.requestSound(5, 1); activeActor = 0; popupState = 3; }
                    resetInput();
                } else if (keyCode == 51) {
                    if (potionSlots[0][1] > 0) { units[0].applyRecovery(potionHealPercents[potionSlots[0][0] - 60], 1); potionSlots[0][1]--; }
                } else if (keyCode == 55) {
                    if (potionSlots[1][1] > 0) { units[0].applyRecovery(potionHealPercents[potionSlots[1][0] - 60], 1); potionSlots[1][1]--; }
                } else if (keyCode == 57) {
                    if (potionSlots[2][1] > 0) { units[0].applyRecovery(potionHealPercents[potionSlots[2][0] - 60], 1); potionSlots[2][1]--; }
                } else if (keyCode == 42) {
                    for (int i = 0; i < 117; i++) { if (stageId == worldMap[i]) { cursorCol = i % 13; cursor = i / 13; } }
                    state = 0; popupState = 1200;
                } else if (keyCode == -6) {
                    gameScreen.resetState();
                    byte[] helpData = gameScreen.readResource("/txt/help.txt");
                    helpLines = gameScreen.parseStrings(helpData, 56);
                    byte[] setupData = gameScreen.readResource("/txt/setup.txt");
                    optionLines = gameScreen.parseStrings(setupData, 12);
                    helpData = setupData = null;
                    loadQuestData();
                    helpPage = 0; helpPageCount = 14; cursorCol = 0; cursor = 0; state = 0;
                    popupState = 2; resetInput();
                } else if (keyCode == 35) {
                    gameScreen.resetState();
                    if (charmNames == null) {
                        byte[] charmData = gameScreen.readResource("/txt/charm_data.txt");
                        charmNames = gameScreen.parseStrings(charmData, 4);
                    }
                    cursorCol = 0; cursor = 0;
                    itemCount = countFilledRows(3, potionSlots);
                    popupState = 6; resetInput();
                } else if (keyCode == 48) {
                    gameScreen.formation++;
                    if (gameScreen.formation > 3) gameScreen.formation = 0;
                } else if (keyCode == -7) {
                    if (!hideHud) hideHud = true; else hideHud = false;
                } else if (keyCode == 0) {
                    units[0].stopInBattle(keyCode, enemies);
                }

                partyHpPercents[0] = units[0].getHpPercent();
                units[0].tick();
                units[0].updateTimers();
                // Hero death starts the defeat dialog in popup 1. That dialog's end costs level *
                // 100 gold, floored at 0, and reloads at stage 1.
                if (units[0].hasJustDied()) { parseMessages(gameScreen.readResource("/Talk/0-0.txt")); popupState = 1; }

                for (int i = 1; i < partySize; i++) {
                    partyHpPercents[i] = units[i].getHpPercent();
                    units[i].updateCompanionInBattle(units[0].facing, units[0].posX, units[0].posY, enemies, units[0].getTargetIndex());
                    units[i].tick();
                    units[i].updateTimers();
                }
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i].update(units, enemies);
                    enemies[i].updateTimers();
                    // The reward is given only while no popup is open, so a death on this same
                    // frame suppresses the loot.
                    if (enemies[i].hasJustDied() && popupState == 0) {
                        // Experience shares by party size, hero first: 1 gives 100%; 2 gives
                        // 60/40; 3 gives 40/30/30; 4 gives 40/20/20/20. For example, with xpReward 50
                        // and 3 members the split is 20/15/15, and integer division rounds it
                        // down.
                        switch (partySize) {
                        case 1: if (units[0].alive) units[0].addExperience(enemies[i].xpReward); break;
                        case 2:
                            if (units[0].alive) units[0].addExperience(enemies[i].xpReward * 60 / 100);
                            for (int j = 1; j < partySize; j++) { if (units[j].alive) units[j].addExperience(enemies[i].xpReward * 40 / 100); }
                            break;
                        case 3:
                            if (units[0].alive) units[0].addExperience(enemies[i].xpReward * 40 / 100);
                            for (int j = 1; j < partySize; j++) { if (units[j].alive) units[j].addExperience(enemies[i].xpReward * 30 / 100); }
                            break;
                        case 4:
                            if (units[0].alive) units[0].addExperience(enemies[i].xpReward * 40 / 100);
                            for (int j = 1; j < partySize; j++) { if (units[j].alive) units[j].addExperience(enemies[i].xpReward * 20 / 100); }
                            break;
                        }
                        lootId = enemies[i].rollReward();
                        // Loot 99 is a coin. spaceCoins is capped at 100000, and past the cap the gold
                        // increment is skipped. Ids below 51 go to the 50-slot bag and ids 51 to
                        // 64 to the three potion slots. Stacks stop at 999, and if there is no
                        // free slot the item is lost. Larger ids pay lootId / 100 gold, so 250
                        // pays 2.
                        if (lootId == 99) {
                            spaceCoins++;
                            if (spaceCoins > 100000) spaceCoins = 100000; else gold++;
                        } else if (lootId < 51) {
                            for (int j = 0; j < 50; j++) {
                                if (bagItems[j][0] == lootId) { bagItems[j][1]++; if (bagItems[j][1] > 999) bagItems[j][1] = 999; break; }
                                else if (bagItems[j][0] == 0) { bagItems[j][0] = lootId; bagItems[j][1]++; if (bagItems[j][1] > 999) bagItems[j][1] = 999; break; }
                            }
                        } else if (lootId < 65) {
                            for (int j = 0; j < 3; j++) {
                                if (potionSlots[j][0] == lootId) { potionSlots[j][1]++; if (potionSlots[j][1] > 999) potionSlots[j][1] = 999; break; }
                                else if (potionSlots[j][0] == 0) { potionSlots[j][0] = lootId; potionSlots[j][1]++; if (potionSlots[j][1] > 999) potionSlots[j][1] = 999; break; }
                            }
                        } else { bonusGold = lootId / 100; gold += bonusGold; }
                        lootBannerTimer = 0;
                        if (questStatus == 1) {
                            if (questKind == 2) { if (questTargetId == lootId) { questProgress++; questBannerTimer = 1; } }
                            else if (questKind == 3) { if (questTargetId == enemies[i].kind) { questProgress++; if (questProgress == questTargetCount) questStatus = 2; } }
                        }
                    }
                }

                markDropHighlights();
                awaitingJump = findPortalAt();
                updateScroll(units[0].posX, units[0].posY);

                // The loot banner shows for about 20 frames and then clears.
                if (lootBannerTimer > 19) { lootBannerTimer = -1; bonusGold = 0; lootId = 0; }
                else if (lootBannerTimer > -1) lootBannerTimer++;
                if (questBannerTimer > 20) questBannerTimer = 0;
                else if (questBannerTimer > 0) questBannerTimer++;

                buildSortList(2);
                gameScreen.playPendingSound();

            } else if (popupState == 1) {
                keyCode = pressedKey;
                if (keyCode == -5 || keyCode == -6) {
                    if (charCount >= messages[messageIndex].length() - charOffset) {
                        gold -= units[0].level * 100; if (gold < 0) gold = 0;
                        loadMode = 2; popupState = 0; previousStage = 0; sceneState = 0;
                    } else if (charCount >= charsPerLine * 2) { charOffset += charsPerLine * 2; charCount = 0; }
                    else { charCount = charsPerLine * 2; }
                } else if (keyCode == -7) {
                    if (difficultyLevel > 1) { gold -= units[0].level * 100; if (gold < 0) gold = 0; loadMode = 2; popupState = 0; previousStage = 0; sceneState = 0; }
                }
                resetInput();
            } else if (popupState == 2) {
                gameScreen.musicStopped = 1;
                gameScreen.resetRequest();
                handleGameMenuInput();
            } else if (popupState == 3) {
                if (activeActor > -1) {
                    if (units[activeActor].finishUltimateInBattle(enemies)) { popupState = 0; activeActor = -1; }
                } else { popupState = 0; }
            } else if (popupState == 5) {
                keyCode = pressedKey;
                if (keyCode == -5 || keyCode == -6) {
                    if (charCount >= messages[messageIndex].length() - charOffset) {
                        messageIndex++;
                        if (messageIndex < messageCount) { charCount = 0; charOffset = 0; }
                        else { popupState = popupAfterDialog; }
                    } else if (charCount >= charsPerLine * 2) { charOffset += charsPerLine * 2; charCount = 0; }
                    else { charCount = charsPerLine * 2; }
                } else if (keyCode == -7) {
                    if (difficultyLevel > 1) popupState = popupAfterDialog;
                }
                resetInput();
            } else if (popupState == 6) {
                handleInventoryInput();
            } else if (popupState == 7) {
                handleUnitDetailInput(cursor);
            } else if (popupState == 8) {
                handleItemInput();
            } else if (popupState == 1100) {
                completeQuest();
            } else if (popupState == 1200) {
                handleMapCursor();
            }
            break;
        }

        // Wraps animTick before it can overflow.
        if (animTick > 999999) animTick = 0;
        else animTick++;
    }

    /**
     * Fills the 24 draw slots by layout: 0 to 9 for drops, 10 to 19 for NPCs (mode 1) or enemies
     * (mode 2), 20 to 22 for companions, 23 for the hero. Each slot holds its y value and
     * sortPairs orders them. Unused slots keep -1, and counts beyond a range's width would
     * overwrite the next range.
     */
    private void buildSortList(int sortMode) {
        for (int i = 0; i < slotCount; i++) {
            drawBuffer[i] = -1;
            drawOrder[i] = -1;
        }
        for (int i = 0; i < dropCount; i++) {
            drawBuffer[i] = dropPositions[i][1];
            drawOrder[i] = i;
        }
        if (sortMode == 1) {
            for (int i = 0; i < npcCount; i++) {
                drawBuffer[i + 10] = npcs[i].baseY;
                drawOrder[i + 10] = i + 10;
            }
        } else if (sortMode == 2) {
            for (int i = 0; i < enemyCount; i++) {
                drawBuffer[i + 10] = enemies[i].posY;
                drawOrder[i + 10] = i + 10;
            }
        }
        for (int i = 1; i < partySize; i++) {
            drawBuffer[i + 19] = units[i].posY;
            drawOrder[i + 19] = i + 19;
        }
        drawBuffer[23] = units[0].posY;
        drawOrder[23] = 23;
        sortPairs(drawBuffer, drawOrder);
    }

    private void advanceQuest() {
        // questStatus moves quest progress from stage 0 to 1 to 2. Stage 0 waits for the player to
        // reach the quest's stage, stage 1 waits for the popup to close, and stage 2 pays out
        // according to questRewardMode.
        if (questStatus == 0) {
            if (questType == 1) {
                if (questLocation == stageId) {
                    bannerStep = 24;
                    // The quest file is loaded only after animTick passes 3; bannerStep 24 above
                    // hides the stage-name banner at once.
                    if (animTick > 3) {
                        this.parseMessages(this.gameScreen.readResource("/Quest/" + questIndex + ".txt"));
                        questStatus = 1;
                        popupAfterDialog = 0;
                        popupState = 5;
                    }
                }
            } else if (questType == 3 && questLocation == stageId) {
                questStatus = 1;
            }
        } else if (questStatus == 1) {
            if (questKind == 1) {
                if (popupState == 0) {
                    questStatus = 2;
                }
            } else if (questKind == 4 && popupState == 0) {
                questStatus = 2;
                if (questRewardMode == 2) {
                    // While questRewardAmount is above 0, popup 1100 is shown and the step does not
                    // advance. The reward branch below runs only once the amount is used up.
                    if (questRewardAmount > 0) {
                        popupAfterDialog = 5;
                        popupState = 1100;
                    } else {
                        questIndex++;
                        this.loadQuest(questIndex, difficultyLevel - 1, 0, 0);
                        popupAfterDialog = 0;
                        if (questType == 2) {
                            // Quest type 2 chains into the next quest at once by loading the next
                            // numbered file, because questIndex was just incremented.
                            this.parseMessages(this.gameScreen.readResource("/Quest/" + questIndex + ".txt"));
                            questStatus = 1;
                            popupState = 5;
                        } else {
                            popupState = 0;
                        }
                    }
                } else if (questRewardMode == 3) {
                    questIndex++;
                    this.loadQuest(questIndex, difficultyLevel - 1, 0, 0);
                    questStatus = 0;
                    previousStage = 0;
                    sceneState = 0;
                } else if (questRewardMode == 4) {
                    // Reward 4 resets the quest index to 4 and raises difficultyLevel, capped at
                    // 4. highestDifficulty only ever rises to match it, so it records the highest level
                    // reached.
                    questIndex = 4;
                    this.loadQuest(questIndex, difficultyLevel - 1, 2, 0);
                    difficultyLevel++;
                    if (difficultyLevel > 4) {
                        difficultyLevel = 4;
                    }

                    if (highestDifficulty < difficultyLevel) {
                        highestDifficulty = difficultyLevel;
                    }
                }
            }
        } else if (questStatus == 2) {
            // Stage 2 repeats the stage-1 reward branches with no popup check. The two copies must
            // be kept in step with each other.
            if (questRewardMode == 2) {
                if (questRewardAmount > 0) {
                    popupAfterDialog = 5;
                    popupState = 1100;
                } else {
                    questIndex++;
                    this.loadQuest(questIndex, difficultyLevel - 1, 0, 0);
                    popupAfterDialog = 0;
                    if (questType == 2) {
                        this.parseMessages(this.gameScreen.readResource("/Quest/" + questIndex + ".txt"));
                        questStatus = 1;
                        popupState = 5;
                    } else {
                        popupState = 0;
                    }
                }
            } else if (questRewardMode == 3) {
                questIndex++;
                this.loadQuest(questIndex, difficultyLevel - 1, 0, 0);
                questStatus = 0;
                previousStage = 0;
                sceneState = 0;
            } else if (questRewardMode == 4) {
                questIndex = 4;
                this.loadQuest(questIndex, difficultyLevel - 1, 2, 0);
                difficultyLevel++;
                if (difficultyLevel > 4) {
                    difficultyLevel = 4;
                }

                if (highestDifficulty < difficultyLevel) {
                    highestDifficulty = difficultyLevel;
                }
            }
        }
    }

    private boolean isFinalStage() {
        // Only two stage and quest-index pairs count as final: stage 13 at index 24, and stage 14
        // at index 31.
        if (stageId == 13) {
            if (questIndex == 24) {
                return true;
            }
        } else if (stageId == 14 && questIndex == 31) {
            return true;
        }
        return false;
    }

    private void markDropHighlights() {
        for (int index = 0; index < dropCount; index++) {
            dropHighlight[index] = false;
            // A drop is highlighted when the lead unit is within 30 horizontally of the drop and
            // from 20 to under 60 units above it, judged by the drop's y value.
            if (units[0].posX > dropPositions[index][0] - 30
                && units[0].posX < dropPositions[index][0] + 30
                && units[0].posY > dropPositions[index][1] - 60
                && units[0].posY <= dropPositions[index][1] - 20) {
                dropHighlight[index] = true;
            }
        }
    }

    private boolean findPortalAt() {
        // In a final stage, portals are not checked and portalArmed is never set.
        if (!isFinalStage()) {
            for (int index = 0; index < portalCount; index++) {
                if (units[0].posX > markers[index][0] - 30
                    && units[0].posX < markers[index][0] + 30
                    && units[0].posY > markers[index][1] - 60
                    && units[0].posY < markers[index][1]) {
                    chosenStage = portalIds[index];
                    return true;
                }
            }
            // Set only when no portal matched, so a hero arriving on a portal must step off first.
            portalArmed = true;
        }
        return false;
    }

    private void handleInventoryInput() {
        keyCode = pressedKey;
        if (keyCode == -3) {
            gameScreen.playSound(false, 10);
            cursorCol--;
            // Wraps around the seven item tabs, 0 to 6. Each tab counts its own list, and the two
            // short lists (the potion and consumable slots) have only 3 rows.
            if (cursorCol < 0) {
                cursorCol = 6;
            }

            cursor = 0;
            switch (cursorCol) {
                case 0:
                    itemCount = countFilledRows(3, potionSlots);
                    break;
                case 1:
                    itemCount = countFilledRows(5, swords);
                    break;
                case 2:
                    itemCount = countFilledRows(5, guns);
                    break;
                case 3:
                    itemCount = countFilledRows(5, staffs);
                    break;
                case 4:
                    itemCount = countFilledRows(5, tomes);
                    break;
                case 5:
                    itemCount = countPositive(5, armors);
                    break;
                case 6:
                    itemCount = countFilledRows(3, consumables);
                    break;
                default:
                    break;
            }
        } else if (keyCode == -4) {
            gameScreen.playSound(false, 10);
            cursorCol++;
            if (cursorCol > 6) {
                cursorCol = 0;
            }

            cursor = 0;
            switch (cursorCol) {
                case 0:
                    itemCount = countFilledRows(3, potionSlots);
                    break;
                case 1:
                    itemCount = countFilledRows(5, swords);
                    break;
                case 2:
                    itemCount = countFilledRows(5, guns);
                    break;
                case 3:
                    itemCount = countFilledRows(5, staffs);
                    break;
                case 4:
                    itemCount = countFilledRows(5, tomes);
                    break;
                case 5:
                    itemCount = countPositive(5, armors);
                    break;
                case 6:
                    itemCount = countFilledRows(3, consumables);
                    break;
                default:
                    break;
            }
        } else if (keyCode == -1) {
            gameScreen.playSound(false, 10);
            // When itemCount is 0 the cursor stays where it is, so an empty list is never indexed
            // with -1.
            if (itemCount > 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = itemCount - 1;
                }
            }

        } else if (keyCode == -2) {
            gameScreen.playSound(false, 10);
            if (itemCount > 0) {
                cursor++;
                if (cursor > itemCount - 1) {
                    cursor = 0;
                }
            }

        } else if (keyCode != -5 && keyCode != -6 && (keyCode == -7 || keyCode == 35)) {
            gameScreen.onTick();
            charmNames = null;
            popupState = 0;
        }

        resetInput();
    }

    private int countFilledRows(int limit, int[][] rows) {
        int count = 0;

        for (int index = 0; index < limit; index++) {
            // A row counts as filled only when its first column is positive. Rows are assumed
            // packed, so the count doubles as the cursor limit. The rows must hold at
            // least limit entries.
            if (rows[index][0] > 0) {
                count++;
            }
        }

        return count;
    }

    private int countPositive(int limit, int[] values) {
        int count = 0;

        for (int index = 0; index < limit; index++) {
            if (values[index] > 0) {
                count++;
            }
        }

        return count;
    }

    // Five entries per page.
    private int pageCountFor(int count) {
        // Pages of five, rounded up: 0 entries gives 0 pages, 5 gives 1, 6 gives 2, 11 gives 3.
        // The inner zero check is redundant because 0 / 5 is already 0, but it states the empty
        // case outright.
        return count % 5 == 0 ? (count == 0 ? 0 : count / 5) : count / 5 + 1;
    }

    private void saveGame() {
        updatePlayTime();
        // The save record is 851 bytes, laid out as two 44-byte blocks, 304 bytes of party at 88,
        // 342 bytes of state at 392 and 117 visited-cell flags at 734. The offsets must stay consistent
        // with each other, since 88 + 304 = 392, 392 + 342 = 734 and 734 + 117 = 851.
        byte[] data = new byte[851];
        // The freshly packed block goes into one of the two 44-byte blocks, chosen by selectedHero.
        // saveBuffer fills the other block, so the block not being written keeps whatever
        // saveBuffer held.
        if (this.gameScreen.selectedHero == 0) {
            System.arraycopy(this.packLeadHero(), 0, data, 0, 44);
            System.arraycopy(saveBuffer, 0, data, 44, 44);
        } else {
            System.arraycopy(this.saveBuffer, 0, data, 0, 44);
            System.arraycopy(this.packLeadHero(), 0, data, 44, 44);
        }

        System.arraycopy(this.packParty(), 0, data, 88, 304);
        System.arraycopy(this.packState(), 0, data, 392, 342);
        byte[] visitedData = new byte[117];

        // Each visited flag is stored as one byte, 1 for visited and 0 for not. Exactly 117 entries
        // are read, so worldMapVisited must have at least 117 elements.
        for (int index = 0; index < 117; index++) {
            if (worldMapVisited[index]) {
                visitedData[index] = 1;
            } else {
                visitedData[index] = 0;
            }
        }

        System.arraycopy(visitedData, 0, data, 734, 117);
        this.gameScreen.writeRecordStore("savedata.sav", data);
    }

    private void updatePlayTime() {
        // Elapsed seconds since playStartMillis, plus saveSeconds, which is added as a carried-over
        // second count. The millisecond clock is cut to int before the subtraction, so
        // playStartMillis must have been taken the same way for the difference to stay correct
        // when the cut value wraps.
        totalPlaySeconds = ((int) System.currentTimeMillis() - playStartMillis) / 1000 + saveSeconds;
        // Splits the total into h:m:s. For example, 3725 seconds gives 1 hour, then (3725 - 3600)
        // / 60 = 2 minutes and 125 % 60 = 5 seconds.
        playHours = totalPlaySeconds / 3600;
        playMinutes = (totalPlaySeconds - 3600 * playHours) / 60;
        playSeconds = (totalPlaySeconds - 3600 * playHours) % 60;
    }

    private void handleGameMenuInput() {
        // State 3 is the confirmed-save state. The hint flags are stored, then the save runs
        // once, and the state moves on to 4 so the save does not repeat on the next frame.
        if (state == 3) {
            this.gameScreen.recordStoreHelper.saveInts(new int[]{ScreenUtils.questHintShown, ScreenUtils.tutorialHintShown}, "sjm");
            saveGame();
            state = 4;
        } else {
            updatePlayTime();
        }

        keyCode = pressedKey;
        if (keyCode == -3) {
            if (state == 0) {
                gameScreen.playSound(false, 10);
                helpPage = 0;
                cursor = 0;
                cursorCol--;
                if (cursorCol < 0) {
                    cursorCol = 5;
                }

                // Entering tab 2 restarts the bag list at page 1. Pages are numbered from 1.
                if (cursorCol == 2) {
                    currentPage = 1;
                    itemCount = countFilledRows(50, bagItems);
                    pageCount = pageCountFor(itemCount);
                }
            }

        } else if (keyCode == -4) {
            if (state == 0) {
                gameScreen.playSound(false, 10);
                helpPage = 0;
                cursor = 0;
                cursorCol++;
                if (cursorCol > 5) {
                    cursorCol = 0;
                }

                if (cursorCol == 2) {
                    currentPage = 1;
                    itemCount = countFilledRows(50, bagItems);
                    pageCount = pageCountFor(itemCount);
                }
            }

        } else if (keyCode == -1) {
            if (state == 0) {
                if (cursorCol == 0) {
                    gameScreen.playSound(false, 10);
                    cursor--;
                    if (cursor < 0) {
                        cursor = partySize - 1;
                    }
                } else if (cursorCol == 2) {
                    gameScreen.playSound(false, 10);
                    if (pageCount > 0) {
                        cursor--;
                        if (cursor < 0) {
                            currentPage--;
                            if (currentPage < 1) {
                                currentPage = pageCount;
                                // Wrapping back past page 1 jumps to the last page, and the cursor
                                // lands on that page's last entry. For example, 12 entries put the
                                // cursor at index 1 of page 3.
                                if (itemCount % 5 == 0) {
                                    cursor = 4;
                                } else {
                                    cursor = itemCount % 5 - 1;
                                }
                            } else {
                                cursor = 4;
                            }
                        }
                    }
                } else if (cursorCol == 4) {
                    gameScreen.playSound(false, 10);
                    helpPage--;
                    if (helpPage < 0) {
                        helpPage = helpPageCount - 1;
                    }
                } else if (cursorCol == 5) {
                    gameScreen.playSound(false, 10);
                    cursor--;
                    if (cursor < 0) {
                        cursor = 2;
                    }
                }
            }

        } else if (keyCode == -2) {
            if (state == 0) {
                if (cursorCol == 0) {
                    gameScreen.playSound(false, 10);
                    cursor++;
                    if (cursor > partySize - 1) {
                        cursor = 0;
                    }
                } else if (cursorCol == 2) {
                    gameScreen.playSound(false, 10);
                    if (pageCount > 0) {
                        cursor++;
                        // On the last page the cursor wraps to page 1 once it passes the final
                        // entry, which is index itemCount % 5 - 1, or 4 when the page is full.
                        if (currentPage == pageCount) {
                            if (itemCount % 5 == 0) {
                                if (cursor > 4) {
                                    cursor = 0;
                                    currentPage = 1;
                                }
                            } else if (cursor > itemCount % 5 - 1) {
                                cursor = 0;
                                currentPage = 1;
                            }
                        } else if (cursor > 4) {
                            cursor = 0;
                            currentPage++;
                        }
                    }
                } else if (cursorCol == 4) {
                    gameScreen.playSound(false, 10);
                    helpPage++;
                    if (helpPage > helpPageCount - 1) {
                        helpPage = 0;
                    }
                } else if (cursorCol == 5) {
                    gameScreen.playSound(false, 10);
                    cursor++;
                    if (cursor > 2) {
                        cursor = 0;
                    }
                }
            }

        } else if (keyCode != -5 && keyCode != -6) {
            if (keyCode == -7) {
                if (state == 0) {
                    byte[] settings = new byte[]{(byte) this.gameScreen.soundLevel, (byte) this.gameScreen.gameSpeed, (byte) this.gameScreen.playerLives};
                    this.gameScreen.writeRecordStore("tntsetup.sav", settings);
                    helpLines = null;
                    optionLines = null;
                    questNames = null;
                    questTextLines = null;
                    this.gameScreen.onTick();
                    popupState = 0;
                    this.gameScreen.musicStopped = 0;
                    this.gameScreen.requestSound(5, 1);
                    this.gameScreen.playMusic(true, 1);
                } else if (state == 2) {
                    state = 0;
                } else if (state == 5) {
                    state = 0;
                }
            }

        } else if (state == 0) {
            if (cursorCol == 0) {
                gameScreen.playSound(false, 11);
                // Dead party members open no equipment popup. State 1 is used as a notice instead.
                if (units[cursor].alive) {
                    if (charmNames == null) {
                        byte[] charmData = this.gameScreen.readResource("/txt/charm_data.txt");
                        charmNames = this.gameScreen.parseStrings(charmData, 4);
                    }

                    category = 0;
                    selected = 0;
                    popupState = 7;
                } else {
                    state = 1;
                }
            } else if (cursorCol == 3) {
                gameScreen.playSound(false, 11);
                if (!isFinalStage()) {
                    state = 2;
                } else {
                    state = 6;
                }
            } else if (cursorCol == 5) {
                if (cursor == 0) {
                    // Toggles between 0 and 2. Any other value also becomes 2.
                    gameScreen.soundLevel = (gameScreen.soundLevel == 2 ? 0 : 2);
                    gameScreen.setVolume(gameScreen.soundLevel);
                    gameScreen.playSound(false, 11);
                } else if (cursor == 1) {
                    gameScreen.playSound(false, 11);
                    gameScreen.gameSpeed++;
                    if (gameScreen.gameSpeed > 3) {
                        gameScreen.gameSpeed = 0;
                    }

                    // Speeds 0 to 3 map to 110, 90, 70 and 50.
                    ScreenUtils.frameDelay = 110 - gameScreen.gameSpeed * 20;
                } else if (cursor == 2) {
                    gameScreen.playSound(false, 11);
                    gameScreen.playSound(false, 11);
                    state = 5;
                } else if (cursor == 3) {
                    gameScreen.playSound(false, 11);
                    state = 5;
                }
            }
        } else if (state == 2) {
            gameScreen.playSound(false, 11);
            state = 3;
        } else if (state == 5) {
            byte[] settings = new byte[]{(byte) this.gameScreen.soundLevel, (byte) this.gameScreen.gameSpeed, (byte) this.gameScreen.playerLives};
            this.gameScreen.writeRecordStore("tntsetup.sav", settings);
            this.gameScreen.onHide();
            this.gameScreen.screenState = this.gameScreen.stateMenu;
            this.gameScreen.musicStopped = 0;
            this.gameScreen.requestSound(5, 1);
            this.gameScreen.playMusic(true, 1);
        }

        // States 1, 4 and 6 are plain notices, and any -7 press returns to state 0.
        if ((state == 1 || state == 4 || state == 6) && keyCode == -7) {
            System.out.println("ddfgggh");
            state = 0;
        }

        resetInput();
    }

    private void handleUnitDetailInput(int slot) {
        keyCode = pressedKey;
        if (keyCode == -3) {
            if (state == 0) {
                gameScreen.playSound(false, 10);
                selected = 0;
                category--;
                // Slot 0 has three categories. The others have a fourth category, 3, which edits
                // controlMode.
                if (slot == 0) {
                    if (category < 0) {
                        category = 2;
                    }
                } else if (category < 0) {
                    category = 3;
                }

                if (category == 2) {
                    itemCount = countFilledRows(3, potionSlots);
                } else if (category == 3) {
                    selected = units[slot].controlMode;
                }
            }

        } else if (keyCode == -4) {
            if (state == 0) {
                gameScreen.playSound(false, 10);
                selected = 0;
                category++;
                if (slot == 0) {
                    if (category > 2) {
                        category = 0;
                    }
                } else if (category > 3) {
                    category = 0;
                }

                if (category == 2) {
                    itemCount = countFilledRows(3, potionSlots);
                } else if (category == 3) {
                    selected = units[slot].controlMode;
                }
            }

        } else if (keyCode == -1) {
            if (state == 0) {
                gameScreen.playSound(false, 10);
                if (category < 2) {
                    selected--;
                    if (selected < 0) {
                        selected = 2;
                    }
                } else if (category == 2) {
                    if (itemCount > 0) {
                        selected--;
                        if (selected < 0) {
                            selected = itemCount - 1;
                        }
                    }
                } else if (category == 3) {
                    selected--;
                    if (selected < 0) {
                        selected = 1;
                    }

                    // controlMode changes as soon as the cursor moves, with no confirm step. Its
                    // range is 0 to 1.
                    units[slot].controlMode = selected;
                }
            }

        } else if (keyCode == -2) {
            if (state == 0) {
                gameScreen.playSound(false, 10);
                if (category < 2) {
                    selected++;
                    if (selected > 2) {
                        selected = 0;
                    }
                } else if (category == 2) {
                    if (itemCount > 0) {
                        selected++;
                        if (selected > itemCount - 1) {
                            selected = 0;
                        }
                    }
                } else if (category == 3) {
                    selected++;
                    if (selected > 1) {
                        selected = 0;
                    }

                    units[slot].controlMode = selected;
                }
            }

        } else if (keyCode != -5 && keyCode != -6) {
            if (keyCode == -7) {
                if (state == 0) {
                    charmNames = null;
                    popupState = 2;
                }
            }

        } else if (state == 0) {
            gameScreen.playSound(false, 11);
            if (category == 0) {
                if (selected == 0) {
                    units[cursor].upgradeStat(0);
                } else if (selected == 1) {
                    units[cursor].upgradeStat(1);
                } else if (selected == 2) {
                    units[cursor].upgradeStat(2);
                }
            } else if (category == 1) {
                if (selected == 0) {
                    itemKind = units[cursor].getWeaponKind();
                    itemCursor = 0;
                    switch (itemKind) {
                        case 1:
                            itemCount = countFilledRows(5, swords);
                            popupState = 8;
                            break;
                        case 2:
                            itemCount = countFilledRows(5, guns);
                            popupState = 8;
                            break;
                        case 3:
                            itemCount = countFilledRows(5, staffs);
                            popupState = 8;
                            break;
                        case 4:
                            itemCount = countFilledRows(5, tomes);
                            popupState = 8;
                            break;
                        default:
                            break;
                    }
                } else if (selected == 1) {
                    itemKind = 5;
                    itemCursor = 0;
                    itemCount = countPositive(5, armors);
                    popupState = 8;
                } else if (selected == 2) {
                    if (units[cursor].actorIndex == 0) {
                        itemKind = 6;
                        itemCursor = 0;
                        itemCount = countFilledRows(3, consumables);
                        popupState = 8;
                    } else {
                        state = 1;
                    }
                }
            } else if (category == 2) {
                // Column 1 is the remaining count. Column 0, minus 60, indexes potionHealPercents, so ids
                // stored there must be at least 60.
                if (potionSlots[selected][1] > 0) {
                    units[cursor].applyRecovery(potionHealPercents[potionSlots[selected][0] - 60], 0);
                    potionSlots[selected][1]--;
                }
            }
        } else if (state == 1) {
            state = 0;
        }

        resetInput();
    }

    private void handleItemInput() {
        keyCode = pressedKey;
        if (keyCode == -1) {
            gameScreen.playSound(false, 10);
            if (itemCount > 0) {
                itemCursor--;
                if (itemCursor < 0) {
                    itemCursor = itemCount - 1;
                }
            }
        } else if (keyCode == -2) {
            gameScreen.playSound(false, 10);
            if (itemCount > 0) {
                itemCursor++;
                if (itemCursor > itemCount - 1) {
                    itemCursor = 0;
                }
            }
        } else if (keyCode != -5 && keyCode != -6) {
            if (keyCode == -7) {
                popupState = 7;
            }
        } else {
            gameScreen.playSound(false, 11);
            int[] previousItem = new int[2];
            switch (itemKind) {
                case 1:
                    if (swords[itemCursor][0] > 0) {
                        previousItem = units[cursor].unequip(1);
                        // Swap: the unit's current item is read first, the chosen one is equipped,
                        // and the old one is written back into the same slot. Reading first is
                        // what keeps the old item from being lost.
                        units[cursor].equip(equipmentStats, 1, swords[itemCursor][0], swords[itemCursor][1]);
                        swords[itemCursor][0] = previousItem[0];
                        swords[itemCursor][1] = previousItem[1];
                        popupState = 7;
                    }
                    break;
                case 2:
                    if (guns[itemCursor][0] > 0) {
                        previousItem = units[cursor].unequip(2);
                        units[cursor].equip(equipmentStats, 2, guns[itemCursor][0], guns[itemCursor][1]);
                        guns[itemCursor][0] = previousItem[0];
                        guns[itemCursor][1] = previousItem[1];
                        popupState = 7;
                    }
                    break;
                case 3:
                    if (staffs[itemCursor][0] > 0) {
                        previousItem = units[cursor].unequip(3);
                        units[cursor].equip(equipmentStats, 3, staffs[itemCursor][0], staffs[itemCursor][1]);
                        staffs[itemCursor][0] = previousItem[0];
                        staffs[itemCursor][1] = previousItem[1];
                        popupState = 7;
                    }
                    break;
                case 4:
                    if (tomes[itemCursor][0] > 0) {
                        previousItem = units[cursor].unequip(4);
                        units[cursor].equip(equipmentStats, 4, tomes[itemCursor][0], tomes[itemCursor][1]);
                        tomes[itemCursor][0] = previousItem[0];
                        tomes[itemCursor][1] = previousItem[1];
                        popupState = 7;
                    }
                    break;
                case 5:
                    if (armors[itemCursor] > 0) {
                        previousItem = units[cursor].unequip(5);
                        units[cursor].equip(equipmentStats, 5, armors[itemCursor], 0);
                        armors[itemCursor] = previousItem[0];
                        popupState = 7;
                    }
                    break;
                case 6:
                    if (consumables[itemCursor][1] > 0) {
                        // Each consumable is applied with 18000 as the effect duration. When the
                        // count reaches 0 the row is removed and the cursor resets so it cannot
                        // point past the shortened list.
                        units[cursor].setEffect(consumables[itemCursor][0], 18000);
                        consumables[itemCursor][1]--;
                        if (consumables[itemCursor][1] <= 0) {
                            consumables = removeRow(consumables, itemCursor, itemCount);
                            itemCount--;
                            itemCursor = 0;
                        }
                        popupState = 7;
                    }
                    break;
                default:
                    break;
            }
        }
        resetInput();
    }

    private void handleDifficultyInput() {
        keyCode = pressedKey;
        if (keyCode == -1) {
            if (state == 0) {
                gameScreen.playSound(false, 10);
                cursor--;
                if (cursor < 0) {
                    cursor = 3;
                }
            }
        } else if (keyCode == -2) {
            if (state == 0) {
                gameScreen.playSound(false, 10);
                cursor++;
                if (cursor > 3) {
                    cursor = 0;
                }
            }
        } else if (keyCode != -5 && keyCode != -6) {
            if (keyCode == -7) {
                if (state == 0) {
                    this.gameScreen.onTick();
                    popupState = 0;
                } else if (state == 2) {
                    state = 0;
                } else if (state == 3) {
                    state = 0;
                } else if (state == 1) {
                    state = 0;
                }
            }
        } else if (state == 0) {
            gameScreen.playSound(false, 11);
            // Picking the current level goes to notice 1. Picking an unlocked level goes to
            // confirm 2. Picking a locked level goes to notice 3.
            if (difficultyLevel == cursor + 1) {
                state = 1;
            } else if (highestDifficulty >= cursor + 1) {
                state = 2;
            } else {
                state = 3;
            }
        } else if (state == 2) {
            // The confirmed difficulty change resets the quest index to 4 for the chosen level.
            difficultyLevel = cursor + 1;
            questIndex = 4;
            this.loadQuest(questIndex, difficultyLevel - 1, 2, 0);
            state = 0;
        }

        resetInput();
    }

    /**
     * Input-driven menu logic for the mercenary screens; each update reads the pending key
     * once, acts on the current state, then clears input.
     */
    /**
     * Mercenary storage menu. State 0 chooses between storing (cursor 0) and calling back (cursor
     * 1); states 1 and 2 pick a unit; states 3 to 7 are message screens that any -7 key returns to
     * state 0.
     */
    private void handleMercenaryStorageInput() {
        keyCode = pressedKey;
        if (keyCode == -1) {
            if (state == 0) {
                gameScreen.playSound(false, 10);
                --cursor;
                if (cursor < 0) {
                    cursor = 1;
                }
            } else if (state == 1) {
                gameScreen.playSound(false, 10);
                --selected;
                // Slot 0 is never offered for dismissal, so the list holds partySize - 1 entries;
                // with fewer than two members the selection stays at 0.
                if (partySize < 2) {
                    selected = 0;
                } else if (selected < 0) {
                    selected = partySize - 2;
                }
            } else if (state == 2) {
                gameScreen.playSound(false, 10);
                --selected;
                if (storedUnitCount < 1) {
                    selected = 0;
                } else if (selected < 0) {
                    selected = storedUnitCount - 1;
                }
            }
        } else if (keyCode == -2) {
            if (state == 0) {
                gameScreen.playSound(false, 10);
                ++cursor;
                if (cursor > 1) {
                    cursor = 0;
                }
            } else if (state == 1) {
                gameScreen.playSound(false, 10);
                ++selected;
                if (partySize < 2) {
                    selected = 0;
                } else if (selected > partySize - 2) {
                    selected = 0;
                }
            } else if (state == 2) {
                gameScreen.playSound(false, 10);
                ++selected;
                if (storedUnitCount < 1) {
                    selected = 0;
                } else if (selected > storedUnitCount - 1) {
                    selected = 0;
                }
            }
        } else if (keyCode == -5 || keyCode == -6) {
            if (state == 0) {
                gameScreen.playSound(false, 11);
                if (cursor == 0) {
                    // A party of one has nobody dismissible, so go straight to message state 5.
                    if (partySize == 1) {
                        state = 5;
                    } else {
                        state = 1;
                        selected = 0;
                    }
                } else if (cursor == 1) {
                    if (storedUnitCount == 0) {
                        state = 6;
                    } else {
                        state = 2;
                        selected = 0;
                    }
                }
            } else if (state == 1) {
                gameScreen.playSound(false, 11);
                // Storage holds at most three saved units; a full store shows state 3 instead.
                if (storedUnitCount == 3) {
                    state = 3;
                } else if (units[selected + 1].alive) {
                    storedUnits[storedUnitCount] = units[selected + 1].saveState();
                    int index = selected + 1;
                    // Shift every later unit down one slot so the party array stays contiguous
                    // before the last slot is nulled.
                    while (index < partySize - 1) {
                        units[index].restoreState(units[index + 1].saveState(), equipmentStats, units[index].posX, units[index].posY);
                        ++index;
                    }
                    units[partySize - 1] = null;
                    --partySize;
                    ++storedUnitCount;
                    this.buildSortList(1);
                    state = 0;
                } else {
                    state = 7;
                }
            } else if (state == 2) {
                // serviceUseFlags 0 becomes 2 and 1 becomes 3 on entering a recruit confirmation; other
                // ids are left as they are.
                if (serviceUseFlags == 0) {
                    serviceUseFlags = 2;
                } else if (serviceUseFlags == 1) {
                    serviceUseFlags = 3;
                }
                gameScreen.playSound(false, 11);
                // Party capacity is four; a full party shows state 4 instead of recruiting.
                if (partySize == 4) {
                    state = 4;
                } else {
                    units[partySize] = new Hero(gameScreen, partySize);
                    // The recruit spawns at the position of units[0].
                    units[partySize].restoreState(storedUnits[selected], equipmentStats, units[0].posX, units[0].posY);
                    units[partySize].state = 70;
                    // Compact the 28-column stored rows so entries 0..storedUnitCount-1 stay packed,
                    // then zero the freed last row.
                    for (int i = selected; i < storedUnitCount - 1; ++i) {
                        for (int j = 0; j < 28; ++j) {
                            storedUnits[i][j] = storedUnits[i + 1][j];
                        }
                    }
                    ++partySize;
                    --storedUnitCount;
                    storedUnits[storedUnitCount][0] = 0;
                    for (int k = 1; k < 28; ++k) {
                        storedUnits[storedUnitCount][k] = 0;
                    }
                    gameScreen.onTick();
                    this.buildSortList(1);
                    popupState = 0;
                }
            }
        } else if (keyCode == -7) {
            if (state == 0) {
                gameScreen.onTick();
                popupState = 0;
            } else if (state == 1) {
                state = 0;
            } else if (state == 2) {
                state = 0;
            } else if (state == 3) {
                state = 0;
            } else if (state == 4) {
                state = 0;
            } else if (state == 5) {
                state = 0;
            } else if (state == 6) {
                state = 0;
            } else if (state == 7) {
                state = 0;
            }
        }
        this.resetInput();
    }

    /**
     * Mercenary guild menu. Cursor 0 hires from recipes 119..125, cursor 1 sells a stored
     * unit.
     */
    private void handleMercenaryGuildInput() {
        keyCode = pressedKey;
        if (keyCode == -1) {
            if (state == 0) {
                gameScreen.playSound(false, 10);
                --cursor;
                if (cursor < 0) {
                    cursor = 1;
                }
            } else if (state == 1) {
                gameScreen.playSound(false, 10);
                --selected;
                // Recipes are split over two pages: page 0 has four entries (selected 0..3), page
                // 1 has three (0..2). Moving past either end wraps onto the other page.
                if (itemCursor == 0) {
                    if (selected < 0) {
                        selected = 2;
                        itemCursor = 1;
                    }
                } else if (selected < 0) {
                    selected = 3;
                    itemCursor = 0;
                }
            } else if (state == 5) {
                gameScreen.playSound(false, 10);
                --selected;
                if (selected < 0) {
                    selected = storedUnitCount - 1;
                }
            }
        } else if (keyCode == -2) {
            if (state == 0) {
                gameScreen.playSound(false, 10);
                ++cursor;
                if (cursor > 1) {
                    cursor = 0;
                }
            } else if (state == 1) {
                gameScreen.playSound(false, 10);
                ++selected;
                if (itemCursor == 0) {
                    if (selected > 3) {
                        selected = 0;
                        itemCursor = 1;
                    }
                } else if (selected > 2) {
                    selected = 0;
                    itemCursor = 0;
                }
            } else if (state == 5) {
                gameScreen.playSound(false, 10);
                ++selected;
                if (selected > storedUnitCount - 1) {
                    selected = 0;
                }
            }
        } else if (keyCode == -5 || keyCode == -6) {
            if (state == 0) {
                gameScreen.playSound(false, 11);
                // Item data is loaded lazily as 126 rows of 9 ints, four bytes each; row r column
                // c sits at byte (r*9+c)*4. Cancelling from state 0 drops it again.
                if (itemRecipes == null) {
                    byte[] data = gameScreen.readResource("/txt/item.dat");
                    itemRecipes = new int[126][9];
                    for (int i = 0; i < 126; ++i) {
                        for (int j = 0; j < 9; ++j) {
                            itemRecipes[i][j] = gameScreen.readInt(data, (i * 9 + j) * 4);
                        }
                    }
                }
                if (cursor == 0) {
                    if (skillDescriptions == null) {
                        byte[] data = gameScreen.readResource("/txt/skill_data.txt");
                        skillDescriptions = gameScreen.parseStrings(data, 9);
                    }
                    itemCursor = 0;
                    state = 1;
                    selected = 0;
                } else if (cursor == 1) {
                    if (storedUnitCount == 0) {
                        state = 8;
                    } else {
                        state = 5;
                        selected = 0;
                    }
                }
            } else if (state == 1) {
                gameScreen.playSound(false, 11);
                itemCount = countFilledRows(50, bagItems);
                canCraft = false;
                // three ingredient checks plus the gold check must all pass
                int matches = 0;
                // Recipe row from page and position, e.g. page 1, selected 2 gives 119 + 2 + 4 =
                // 125.
                int recipeIndex = 119 + selected + itemCursor * 4;
                for (int ingredient = 0; ingredient < 3; ingredient++) {
                    // Columns 3/4, 5/6 and 7/8 hold ingredient id and required amount; an id of 0
                    // or less means the slot needs nothing and counts as met.
                    if (itemRecipes[recipeIndex][3 + ingredient * 2] > 0) {
                        for (int bagIndex = 0; bagIndex < itemCount; bagIndex++) {
                            // A bag row matching the id with enough quantity counts once;
                            // duplicate matching rows would each count.
                            if (itemRecipes[recipeIndex][3 + ingredient * 2] == bagItems[bagIndex][0] && itemRecipes[recipeIndex][4 + ingredient * 2] <= bagItems[bagIndex][1]) {
                                matches++;
                            }
                        }
                    } else {
                        matches++;
                    }
                }
                if (gold >= itemRecipes[recipeIndex][2]) {
                    matches++;
                }
                // hireRequirements is indexed in pairs per recipe, so recipe offset n reads entries
                // 2n and 2n+1; recipe offset 0 passes -1, -1.
                if (units[0].canUse(this.hireRequirements[(recipeIndex - 119) * 2], this.hireRequirements[(recipeIndex - 119) * 2 + 1]) && matches == 4) {
                    canCraft = true;
                }
                state = 2;
            } else if (state == 2) {
                gameScreen.playSound(false, 13);
                if (canCraft) {
                    // Crafting adds a stored unit, so dismissible members plus stored units must
                    // stay under five and the store under three.
                    if (partySize - 1 + storedUnitCount < 5) {
                        if (storedUnitCount < 3) {
                            int recipeIndex = 119 + selected + itemCursor * 4;
                            for (int ingredient = 0; ingredient < 3; ++ingredient) {
                                if (itemRecipes[recipeIndex][3 + ingredient * 2] > 0) {
                                    for (int i = 0; i < itemCount; ++i) {
                                        // Each matching bag row is reduced by the required amount;
                                        // when it falls to zero or below the row is removed.
                                        if (itemRecipes[recipeIndex][3 + ingredient * 2] != bagItems[i][0]) continue;
                                        this.decrementQuestCounter(bagItems[i][0], itemRecipes[recipeIndex][4 + ingredient * 2]);
                                        bagItems[i][1] -= itemRecipes[recipeIndex][4 + ingredient * 2];
                                        if (bagItems[i][1] > 0) continue;
                                        bagItems = this.removeRow(bagItems, i, itemCount);
                                    }
                                }
                            }
                            gold -= itemRecipes[recipeIndex][2];
                            // Stored unit rows are built from the recipe offset, which later sale
                            // pricing reads back from column 0.
                            storedUnits[storedUnitCount] = this.loadUnitStats(recipeIndex - 119);
                            ++storedUnitCount;
                            state = 3;
                        } else {
                            state = 4;
                        }
                    } else {
                        state = 4;
                    }
                }
            } else if (state == 5) {
                gameScreen.playSound(false, 11);
                // Sale price: recipe cost times column 11, plus column 7's item cost doubled and
                // column 10 times 100, plus column 8's item cost doubled. Columns 7 and 8 store
                // item index plus one, so 0 means empty. For example, cost 50 with column 11 at 3
                // gives a base of 150.
                int basePrice = itemRecipes[119 + storedUnits[selected][0]][2] * storedUnits[selected][11];
                int frontItemPrice = 0;
                int backItemPrice = 0;
                if (storedUnits[selected][7] > 0) {
                    frontItemPrice = itemRecipes[storedUnits[selected][7] - 1][2] * 2 + storedUnits[selected][10] * 100;
                }
                if (storedUnits[selected][8] > 0) {
                    backItemPrice = itemRecipes[storedUnits[selected][8] - 1][2] * 2;
                }
                price = basePrice + frontItemPrice + backItemPrice;
                state = 6;
            } else if (state == 6) {
                gameScreen.playSound(false, 11);
                gold += price;
                int row = selected;
                while (row < storedUnitCount - 1) {
                    for (int column = 0; column < 28; ++column) {
                        storedUnits[row][column] = storedUnits[row + 1][column];
                    }
                    ++row;
                }
                --storedUnitCount;
                selected = 0;
                // A sold slot is marked with -1 in column 0, unlike the recruit path, which writes
                // 0.
                storedUnits[storedUnitCount][0] = -1;
                for (int column = 1; column < 28; ++column) {
                    storedUnits[storedUnitCount][column] = 0;
                }
                state = 7;
            }
        } else if (keyCode == -7) {
            if (state == 0) {
                skillDescriptions = null;
                itemRecipes = null;
                gameScreen.onTick();
                popupState = 0;
            } else if (state == 1) {
                state = 0;
            } else if (state == 2) {
                state = 1;
            } else if (state == 5) {
                state = 0;
            } else if (state == 6) {
                state = 5;
            } else if (state == 8) {
                state = 0;
            } else if (state == 3) {
                state = 1;
            } else if (state == 4) {
                state = 1;
            } else if (state == 7) {
                // After a sale, return to the sell list only while stored units remain.
                if (storedUnitCount == 0) {
                    state = 0;
                } else {
                    state = 5;
                }
            }
        }
        this.resetInput();
    }

    // ==================== handleWorkshopInput() 输入处理 ====================
    private void handleWorkshopInput() {
        keyCode = pressedKey;
        if (keyCode == -1) {
            // up
            if (state == 0) {
                gameScreen.playSound(false, 0x0a);
                cursor--;
                if (cursor < 0) { cursor = 1; }
            } else if (state == 1) {
                gameScreen.playSound(false, 0x0a);
                selected--;
                if (category == 0) {
                    if (selected < 0) { selected = 2; }
                } else if (category == 6) {
                    // Category 6 lists 21 entries (0 to 20) in pages of five. currentPage is the
                    // page: 1 for 0..4 up to 5 for 20. Wrapping up from 0 goes to the last entry,
                    // 20.
                    if (selected < 0) { currentPage = 5; selected = 0x14; }
                    else if (selected < 5) { currentPage = 1; }
                    else if (selected < 10) { currentPage = 2; }
                    else if (selected < 15) { currentPage = 3; }
                    else if (selected < 20) { currentPage = 4; }
                    else { currentPage = 5; }
                } else {
                    // The other categories list 10 entries (0 to 9) in two pages. Wrapping up from
                    // 0 goes to 9 on page 2.
                    if (selected < 0) { currentPage = 2; selected = 9; }
                    else if (selected < 5) { currentPage = 1; }
                    else { currentPage = 2; }
                }
            } else if (state == 5) {
                gameScreen.playSound(false, 0x0a);
                if (itemCount > 0) {
                    selected--;
                    if (selected < 0) { selected = itemCount - 1; }
                }
            }
        } else if (keyCode == -2) {
            // down
            if (state == 0) {
                gameScreen.playSound(false, 10);
                cursor++;
                if (cursor > 1) { cursor = 0; }
            } else if (state == 1) {
                gameScreen.playSound(false, 10);
                selected++;
                if (category == 0) {
                    if (selected > 2) { selected = 0; }
                } else if (category == 6) {
                    // Going down only compares against the current page's upper bound, so
                    // currentPage must match selected before the key press.
                    if (currentPage == 1) { if (selected > 4) { currentPage = 2; } }
                    else if (currentPage == 2) { if (selected > 9) { currentPage = 3; } }
                    else if (currentPage == 3) { if (selected > 14) { currentPage = 4; } }
                    else if (currentPage == 4) { if (selected > 19) { currentPage = 5; } }
                    else if (currentPage == 5) { if (selected > 20) { currentPage = 1; selected = 0; } }
                } else {
                    if (currentPage == 1) { if (selected > 4) { currentPage = 2; } }
                    else if (currentPage == 2) { if (selected > 9) { selected = 0; currentPage = 1; } }
                }
            } else if (state == 5) {
                gameScreen.playSound(false, 10);
                if (itemCount > 0) {
                    selected++;
                    if (selected > itemCount - 1) { selected = 0; }
                }
            }
        } else if (keyCode == -3) {
            // left
            if (state == 1) {
                gameScreen.playSound(false, 0x0a);
                selected = 0;
                category--;
                if (category < 0) { category = 6; }
                currentPage = 1;
                // pageCount is set per category: 1 for category 0, 5 for category 6, 2 for the
                // rest.
                if (category == 0) { pageCount = 1; }
                else if (category == 6) { pageCount = 5; }
                else { pageCount = 2; }
            } else if (state == 5) {
                gameScreen.playSound(false, 0x0a);
                selected = 0;
                category--;
                // The sell screen has five categories (0 to 4) and the craft screen has seven (0
                // to 6). Each wraps around separately.
                if (category < 0) { category = 4; }
                // Categories 0 to 3 count filled rows of five; category 4 counts positive entries
                // of the single-column array.
                switch (category) {
                    case 0: itemCount = countFilledRows(5, swords); break;
                    case 1: itemCount = countFilledRows(5, guns); break;
                    case 2: itemCount = countFilledRows(5, staffs); break;
                    case 3: itemCount = countFilledRows(5, tomes); break;
                    case 4: itemCount = countPositive(5, armors); break;
                }
            }
        } else if (keyCode == -4) {
            // right
            if (state == 1) {
                gameScreen.playSound(false, 0x0a);
                selected = 0;
                category++;
                if (category > 6) { category = 0; }
                currentPage = 1;
                if (category == 0) { pageCount = 1; }
                else if (category == 6) { pageCount = 5; }
                else { pageCount = 2; }
            } else if (state == 5) {
                gameScreen.playSound(false, 0x0a);
                selected = 0;
                category++;
                if (category > 4) { category = 0; }
                switch (category) {
                    case 0: itemCount = countFilledRows(5, swords); break;
                    case 1: itemCount = countFilledRows(5, guns); break;
                    case 2: itemCount = countFilledRows(5, staffs); break;
                    case 3: itemCount = countFilledRows(5, tomes); break;
                    case 4: itemCount = countPositive(5, armors); break;
                }
            }
        } else if (keyCode == -5 || keyCode == -6) {
            // 确认
            if (state == 0) {
                gameScreen.playSound(false, 0x0b);
                // The table is loaded lazily on the first confirm. It has 126 rows of 9 ints read
                // as 4-byte values in row order, so row r, column c sits at byte (r * 9 + c) * 4.
                if (itemRecipes == null) {
                    byte[] data = gameScreen.readResource("/txt/item.dat");
                    itemRecipes = new int[0x7e][9];
                    for (int row = 0; row < 0x7e; row++) {
                        for (int col = 0; col < 9; col++) {
                            itemRecipes[row][col] = gameScreen.readInt(data, (row * 9 + col) * 4);
                        }
                    }
                }
                if (cursor == 0) {
                    currentPage = 1;
                    pageCount = 1;
                    category = 0;
                    selected = 0;
                    state = 1;
                } else if (cursor == 1) {
                    itemCount = countFilledRows(5, swords);
                    category = 0;
                    selected = 0;
                    state = 5;
                }
            } else if (state == 1) {
                gameScreen.playSound(false, 0x0b);
                // itemCount is reused here as the number of filled bag rows. The craft step in
                // state 2 depends on this count when it walks and shrinks the bag.
                itemCount = countFilledRows(50, bagItems);
                canCraft = false;
                int matches = 0;
                // Material rows: category 6 uses rows 29 + selected, other categories use 59 + selected +
                // category * 10. For example, category 2 at selected 3 reads row 82.
                int recipeIndex = category == 6 ? 29 + selected : 59 + selected + category * 10;
                // Each of the three material slots adds one to matches when its id is 0 or the
                // bag holds at least the needed count. Price adds one more, so 4 means every check
                // passed.
                for (int req = 0; req < 3; req++) {
                    // A material id of 0 or less is an empty requirement and counts as met. Only
                    // the first bag row with a matching id and enough quantity is counted.
                    if (itemRecipes[recipeIndex][3 + req * 2] > 0) {
                        for (int idx = 0; idx < itemCount; idx++) {
                            if (itemRecipes[recipeIndex][3 + req * 2] == bagItems[idx][0]
                                && itemRecipes[recipeIndex][4 + req * 2] <= bagItems[idx][1]) {
                                matches++;
                                break;
                            }
                        }
                    } else {
                        matches++;
                    }
                }
                if (gold >= itemRecipes[recipeIndex][2]) { matches++; }
                if (matches == 4) { canCraft = true; }
                // State 2 is always entered, even when crafting is not possible. canCraft
                // records the result, and state 2 only crafts when it is true.
                state = 2;
            } else if (state == 2) {
                gameScreen.playSound(false, 0x0d);
                if (canCraft) {
                    int recipe;
                    int slot;
                    // The materials are checked with row 29 + selected for category 6 and 59 + selected +
                    // category * 10 otherwise. Cases 0 to 5 here take their recipe as
                    // 59/69/79/89/99/109 + selected, so case 0 and case 6 both match the check.
                    switch (category) {
                        case 0:
                            recipe = 59 + selected;
                            slot = -1;
                            // A potion slot is reused when it already holds this item (recipe + 1);
                            // otherwise the first empty row is taken. A match after an empty row
                            // is never reached, because the loop stops at the first empty row.
                            for (int s = 0; s < 3; s++) {
                                if (potionSlots[s][0] == recipe + 1) { slot = s; break; }
                                if (potionSlots[s][0] == 0) { slot = s; break; }
                            }
                            // State 4 is the failure screen. It is used when no row is free or
                            // when the stack has reached 999. Nothing has been spent at that
                            // point.
                            if (slot <= -1) {
                                state = 4;
                                break;
                            }
                            if (potionSlots[slot][1] == 999) {
                                state = 4;
                                break;
                            }
                            for (int req = 0; req < 3; req++) {
                                if (itemRecipes[recipe][3 + req * 2] > 0) {
                                    for (int idx = 0; idx < itemCount; idx++) {
                                        if (itemRecipes[recipe][3 + req * 2] == bagItems[idx][0]) {
                                            // The quest counter drops by the amount used.
                                            decrementQuestCounter(bagItems[idx][0], itemRecipes[recipe][4 + req * 2]);
                                            bagItems[idx][1] -= itemRecipes[recipe][4 + req * 2];
                                            if (bagItems[idx][1] <= 0) {
                                                // After a row is removed the later rows shift up,
                                                // but idx still advances. The row that moved into
                                                // idx is then not checked again in this pass.
                                                bagItems = removeRow(bagItems, idx, itemCount);
                                            }
                                        }
                                    }
                                }
                            }
                            gold -= itemRecipes[recipe][2];
                            // Stored ids are the table row + 1, so 0 can mean an empty slot. Sale
                            // pricing subtracts 1 to get back to the row.
                            potionSlots[slot][0] = recipe + 1;
                            potionSlots[slot][1]++;
                            // The quest progress check compares against the stored id (row + 1),
                            // not the row.
                            if (questKind == 5 && questStatus == 1 && questTargetId == potionSlots[slot][0]) {
                                questProgress++;
                            }
                            state = 3;
                            break;
                        case 1:
                            recipe = 69 + selected;
                            slot = -1;
                            // Equipment slots do not stack. Each craft needs its own empty row
                            // among the five.
                            for (int s = 0; s < 5; s++) {
                                if (swords[s][0] == 0) { slot = s; break; }
                            }
                            if (slot <= -1) {
                                state = 4;
                                break;
                            }
                            for (int req = 0; req < 3; req++) {
                                if (itemRecipes[recipe][3 + req * 2] > 0) {
                                    for (int idx = 0; idx < itemCount; idx++) {
                                        if (itemRecipes[recipe][3 + req * 2] == bagItems[idx][0]) {
                                            decrementQuestCounter(bagItems[idx][0], itemRecipes[recipe][4 + req * 2]);
                                            bagItems[idx][1] -= itemRecipes[recipe][4 + req * 2];
                                            if (bagItems[idx][1] <= 0) {
                                                bagItems = removeRow(bagItems, idx, itemCount);
                                            }
                                        }
                                    }
                                }
                            }
                            gold -= itemRecipes[recipe][2];
                            swords[slot][0] = recipe + 1;
                            state = 3;
                            break;
                        case 2:
                            slot = -1;
                            recipe = 79 + selected;
                            for (int s = 0; s < 5; s++) {
                                if (guns[s][0] == 0) { slot = s; break; }
                            }
                            if (slot <= -1) {
                                state = 4;
                                break;
                            }
                            for (int req = 0; req < 3; req++) {
                                if (itemRecipes[recipe][3 + req * 2] > 0) {
                                    for (int idx = 0; idx < itemCount; idx++) {
                                        if (itemRecipes[recipe][3 + req * 2] == bagItems[idx][0]) {
                                            decrementQuestCounter(bagItems[idx][0], itemRecipes[recipe][4 + req * 2]);
                                            bagItems[idx][1] -= itemRecipes[recipe][4 + req * 2];
                                            if (bagItems[idx][1] <= 0) {
                                                bagItems = removeRow(bagItems, idx, itemCount);
                                            }
                                        }
                                    }
                                }
                            }
                            gold -= itemRecipes[recipe][2];
                            guns[slot][0] = recipe + 1;
                            state = 3;
                            break;
                        case 3:
                            slot = -1;
                            recipe = 89 + selected;
                            for (int s = 0; s < 5; s++) {
                                if (staffs[s][0] == 0) { slot = s; break; }
                            }
                            if (slot <= -1) {
                                state = 4;
                                break;
                            }
                            for (int req = 0; req < 3; req++) {
                                if (itemRecipes[recipe][3 + req * 2] > 0) {
                                    for (int idx = 0; idx < itemCount; idx++) {
                                        if (itemRecipes[recipe][3 + req * 2] == bagItems[idx][0]) {
                                            decrementQuestCounter(bagItems[idx][0], itemRecipes[recipe][4 + req * 2]);
                                            bagItems[idx][1] -= itemRecipes[recipe][4 + req * 2];
                                            if (bagItems[idx][1] <= 0) {
                                                bagItems = removeRow(bagItems, idx, itemCount);
                                            }
                                        }
                                    }
                                }
                            }
                            gold -= itemRecipes[recipe][2];
                            staffs[slot][0] = recipe + 1;
                            state = 3;
                            break;
                        case 4:
                            slot = -1;
                            recipe = 99 + selected;
                            for (int s = 0; s < 5; s++) {
                                if (tomes[s][0] == 0) { slot = s; break; }
                            }
                            if (slot <= -1) {
                                state = 4;
                                break;
                            }
                            for (int req = 0; req < 3; req++) {
                                if (itemRecipes[recipe][3 + req * 2] > 0) {
                                    for (int idx = 0; idx < itemCount; idx++) {
                                        if (itemRecipes[recipe][3 + req * 2] == bagItems[idx][0]) {
                                            decrementQuestCounter(bagItems[idx][0], itemRecipes[recipe][4 + req * 2]);
                                            bagItems[idx][1] -= itemRecipes[recipe][4 + req * 2];
                                            if (bagItems[idx][1] <= 0) {
                                                bagItems = removeRow(bagItems, idx, itemCount);
                                            }
                                        }
                                    }
                                }
                            }
                            gold -= itemRecipes[recipe][2];
                            tomes[slot][0] = recipe + 1;
                            state = 3;
                            break;
                        case 5:
                            slot = -1;
                            recipe = 109 + selected;
                            for (int s = 0; s < 5; s++) {
                                if (armors[s] == 0) { slot = s; break; }
                            }
                            if (slot <= -1) {
                                state = 4;
                                break;
                            }
                            for (int req = 0; req < 3; req++) {
                                if (itemRecipes[recipe][3 + req * 2] > 0) {
                                    for (int idx = 0; idx < itemCount; idx++) {
                                        if (itemRecipes[recipe][3 + req * 2] == bagItems[idx][0]) {
                                            decrementQuestCounter(bagItems[idx][0], itemRecipes[recipe][4 + req * 2]);
                                            bagItems[idx][1] -= itemRecipes[recipe][4 + req * 2];
                                            if (bagItems[idx][1] <= 0) {
                                                bagItems = removeRow(bagItems, idx, itemCount);
                                            }
                                        }
                                    }
                                }
                            }
                            gold -= itemRecipes[recipe][2];
                            armors[slot] = recipe + 1;
                            state = 3;
                            break;
                        case 6:
                            // serviceUseFlags only goes 0 to 1 and 2 to 3 here; other values stay as
                            // they are.
                            if (serviceUseFlags == 0) { serviceUseFlags = 1; }
                            else if (serviceUseFlags == 2) { serviceUseFlags = 3; }
                            recipe = 29 + selected;
                            int limit;
                            // The search covers the filled rows plus one, so the first empty row
                            // after them can be found. It is capped at 50, the bag size used by
                            // countFilledRows.
                            if (itemCount >= 50) { limit = 50; }
                            else { limit = itemCount + 1; }
                            slot = -1;
                            for (int s = 0; s < limit; s++) {
                                // A matching bag row is stacked onto; otherwise the first empty
                                // row is used.
                                if (bagItems[s][0] == recipe + 1) { slot = s; break; }
                                if (bagItems[s][0] == 0) { slot = s; break; }
                            }
                            if (slot <= -1) {
                                state = 4;
                                break;
                            }
                            if (bagItems[slot][1] == 999) {
                                state = 4;
                                break;
                            }
                            for (int req = 0; req < 3; req++) {
                                if (itemRecipes[recipe][3 + req * 2] > 0) {
                                    for (int idx = 0; idx < itemCount; idx++) {
                                        if (itemRecipes[recipe][3 + req * 2] == bagItems[idx][0]) {
                                            decrementQuestCounter(bagItems[idx][0], itemRecipes[recipe][4 + req * 2]);
                                            bagItems[idx][1] -= itemRecipes[recipe][4 + req * 2];
                                            if (bagItems[idx][1] <= 0) {
                                                bagItems = removeRow(bagItems, idx, itemCount);
                                                // 删除的行在目标行之前时，目标行随之前移
                                                if (idx < slot) {
                                                    slot--;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            gold -= itemRecipes[recipe][2];
                            // This overwrites the id, so after the index fix-up above slot must
                            // point at the stacked row or at an empty row.
                            bagItems[slot][0] = recipe + 1;
                            bagItems[slot][1]++;
                            if (questKind == 2 && questStatus == 1 && questTargetId == bagItems[slot][0]) {
                                questProgress++;
                            }
                            state = 3;
                            break;
                    }
                }
            } else if (state == 5) {
                gameScreen.playSound(false, 0x0b);
                // 卖出价格 = 价格 * 2 + 等级 * 100
                switch (category) {
                    case 0:
                        // An empty slot (id 0) does nothing and stays in state 5.
                        if (swords[selected][0] > 0) {
                            // price holds the pending sale price between state 5 and state 6;
                            // it is not an item count.
                            price = itemRecipes[swords[selected][0] - 1][2] * 2 + swords[selected][1] * 100;
                            state = 6;
                        }
                        break;
                    case 1:
                        if (guns[selected][0] > 0) {
                            price = itemRecipes[guns[selected][0] - 1][2] * 2 + guns[selected][1] * 100;
                            state = 6;
                        }
                        break;
                    case 2:
                        if (staffs[selected][0] > 0) {
                            price = itemRecipes[staffs[selected][0] - 1][2] * 2 + staffs[selected][1] * 100;
                            state = 6;
                        }
                        break;
                    case 3:
                        if (tomes[selected][0] > 0) {
                            price = itemRecipes[tomes[selected][0] - 1][2] * 2 + tomes[selected][1] * 100;
                            state = 6;
                        }
                        break;
                    case 4:
                        if (armors[selected] > 0) {
                            price = itemRecipes[armors[selected] - 1][2] * 2;
                            state = 6;
                        }
                        break;
                }
            } else if (state == 6) {
                gameScreen.playSound(false, 0x0b);
                switch (category) {
                    case 0:
                        // itemCount is assumed to be the filled-row count of the current category.
                        // It is set when the category changes or state 5 is entered.
                        swords = removeRow(swords, selected, itemCount);
                        break;
                    case 1:
                        guns = removeRow(guns, selected, itemCount);
                        break;
                    case 2:
                        staffs = removeRow(staffs, selected, itemCount);
                        break;
                    case 3:
                        tomes = removeRow(tomes, selected, itemCount);
                        break;
                    case 4:
                        armors = removeAt(armors, selected, itemCount);
                        break;
                }
                // itemCount is lowered by one to match the removed row. selected goes back to
                // 0, so it never points past the end of the list.
                itemCount--;
                selected = 0;
                gold += price;
                state = 7;
            }
        } else if (keyCode == -7) {
            // 返回
            if (state == 0) {
                // Leaving the menu drops the table so it gets reloaded on the next confirm from
                // state 0.
                itemRecipes = null;
                gameScreen.onTick();
                popupState = 0;
            } else if (state == 1) {
                state = 0;
            } else if (state == 2) {
                state = 1;
            } else if (state == 5) {
                state = 0;
            } else if (state == 6) {
                state = 5;
            } else if (state == 3) {
                state = 1;
            } else if (state == 4) {
                state = 1;
            } else if (state == 7) {
                state = 5;
            }
        }
        resetInput();
    }

    // ==================== removeRow() 删除数组行 ====================
    // 删除一行，后续行前移，末行清零
    private int[][] removeRow(int[][] rows, int index, int total) {
        // With one row, or when the last used row is removed, only that row is cleared.
        if (total == 1) {
            rows[index][0] = 0;
            rows[index][1] = 0;
        } else if (index == total - 1) {
            rows[index][0] = 0;
            rows[index][1] = 0;
        } else {
            for (int row = index; row < total - 1; row++) {
                rows[row][0] = rows[row + 1][0];
                rows[row][1] = rows[row + 1][1];
            }
            rows[total - 1][0] = 0;
            rows[total - 1][1] = 0;
        }
        return rows;
    }

    // ==================== removeAt() 删除数组元素 ====================
    private int[] removeAt(int[] arr, int index, int total) {
        if (total == 1) {
            arr[index] = 0;
        } else if (index == total - 1) {
            arr[index] = 0;
        } else {
            for (int i = index; i < total - 1; i++) {
                arr[i] = arr[i + 1];
            }
            arr[total - 1] = 0;
        }
        return arr;
    }

    // ==================== canAddItem() 物品容量查询 ====================
    private boolean canAddItem(int itemId, int qty) {
        if (itemId < 51) {
            for (int i = 0; i < 50; i++) {
                if (bagItems[i][0] == itemId) {
                    // A stack is refused when the new total would reach 999 or more. For example,
                    // 990 + 9 is refused, while 990 + 8 is accepted.
                    if (bagItems[i][1] + qty >= 999) { return false; }
                    return true;
                }
                // Scanning stops at the first empty row, which assumes filled rows are packed at
                // the front, as removeRow keeps them.
                if (bagItems[i][0] == 0) { return true; }
            }
        } else if (itemId < 65) {
            for (int i = 0; i < 3; i++) {
                if (potionSlots[i][0] == itemId) {
                    if (potionSlots[i][1] + qty >= 999) { return false; }
                    return true;
                }
                if (potionSlots[i][0] == 0) { return true; }
            }
        } else if (itemId < 70) {
            for (int i = 0; i < 3; i++) {
                if (consumables[i][0] == itemId) {
                    if (consumables[i][1] + qty >= 999) { return false; }
                    return true;
                }
                if (consumables[i][0] == 0) { return true; }
            }
        }
        return false;
    }

    // ==================== addItem() 添加物品到数组 ====================
    private void addItem(int itemId, int qty) {
        if (itemId < 51) {
            for (int i = 0; i < 50; i++) {
                if (bagItems[i][0] == itemId) {
                    bagItems[i][1] += qty;
                    return;
                }
                if (bagItems[i][0] == 0) {
                    bagItems[i][0] = itemId;
                    bagItems[i][1] = qty;
                    return;
                }
            }
        } else if (itemId < 65) {
            for (int i = 0; i < 3; i++) {
                if (potionSlots[i][0] == itemId) {
                    potionSlots[i][1] += qty;
                    return;
                }
                if (potionSlots[i][0] == 0) {
                    potionSlots[i][0] = itemId;
                    potionSlots[i][1] = qty;
                    return;
                }
            }
        } else if (itemId < 70) {
            for (int i = 0; i < 3; i++) {
                if (consumables[i][0] == itemId) {
                    consumables[i][1] += qty;
                    return;
                }
                if (consumables[i][0] == 0) {
                    consumables[i][0] = itemId;
                    consumables[i][1] = qty;
                    return;
                }
            }
        }
    }

    // ==================== closeOnlineSession() ====================
    protected void closeOnlineSession() {
        // Popup state 500 with an open session closes the session and moves to state 43.
        if (popupState == 500 && session != null) {
            session.close();
            state = 43;
        }
    }

   // Key handling and network state machine of the online menu; state 41 waits for a server reply.
   private void handleOnlineShopInput() {
      // State 41 is the wait state. It ends after 30 seconds of silence (state 43), on a status of
      // -2 (state 42, retry) or -1 (state 43, close), or on status 1, when the waiting sub-screen in
      // cursorCol becomes the state.
      if (this.state == 41) {
         if (System.currentTimeMillis() - this.lastActivity > 30000L) {
            this.state = 43;
         } else {
            switch(this.session.getStatus()) {
            case -2:
               this.state = 42;
               break;
            case -1:
               this.state = 43;
               break;
            case 1:
               // List replies fill pages of five entries, and pageCount rounds up. For example, 12
               // entries give 3 pages, and 10 entries give 2.
               if (this.cursorCol == 10 || this.cursorCol == 20) {
                  this.itemCount = this.session.entries.length;
                  if (this.itemCount % 5 > 0) {
                     this.pageCount = this.itemCount / 5 + 1;
                  } else {
                     this.pageCount = this.itemCount / 5;
                  }
               } else if (this.cursorCol == 30) {
                  this.itemCount = this.session.entries.length;
                  if (this.itemCount % 5 > 0) {
                     this.pageCount = this.itemCount / 5 + 1;
                  } else {
                     this.pageCount = this.itemCount / 5;
                  }
               } else if (this.cursorCol == 11 || this.cursorCol == 31) {
                  // The reply's rewardType picks the reward. Values below 8 add a unit record, 8 to 10
                  // add item 60 to 62 with amounts 50, 40 and 30, 11 to 13 add one of item 65 to
                  // 67, 14 adds ten of item 30, and 15 adds one of item 42.
                  int s = this.session.rewardType;
                  if (s < 8) {
                     this.storedUnits[this.storedUnitCount] = this.loadUnitStats(s - 1);
                     ++this.storedUnitCount;
                  } else if (s < 11) {
                     this.addItem(52 + s, 50 - (s - 8) * 10);
                  } else if (s < 14) {
                     this.addItem(54 + s, 1);
                  } else if (s == 14) {
                     this.addItem(30, 10);
                  } else if (s == 15) {
                     this.addItem(42, 1);
                  }

                  // The questHintShown and tutorialHintShown values are stored under "sjm" before the full save, so both
                  // are written on every granted reward.
                  this.gameScreen.recordStoreHelper.saveInts(new int[]{ScreenUtils.questHintShown, ScreenUtils.tutorialHintShown}, "sjm");
                  this.saveGame();
               }

               // Each list opens on its first page with category 0 and the first row selected.
               this.currentPage = 1;
               this.category = 0;
               this.selected = 0;
               this.state = this.cursorCol;
            }
         }
      } else if (this.state > 0) {
         // Outside the wait state a lost connection (status -1) still forces the close screen. The
         // null check covers state 0, which has no session yet.
         if (this.session != null && this.session.getStatus() == -1) {
            this.state = 43;
         }

         this.keyCode = this.pressedKey;
      } else {
         this.keyCode = this.pressedKey;
      }

      if (this.keyCode == -1) {
         if (this.state == 1) {
            this.gameScreen.playSound(false, 10);
            --this.cursor;
            if (this.cursor < 0) {
               this.cursor = 2;
            }
         } else if (this.state == 10 || this.state == 20 || this.state == 30) {
            // Moving up past row 0 wraps to the previous page. From page 1 it wraps to the last
            // row of the last page, which may be partly filled: 12 entries end on row 1 of page 3.
            this.gameScreen.playSound(false, 10);
            --this.selected;
            if (this.selected < 0) {
               --this.currentPage;
               if (this.currentPage == 0) {
                  this.currentPage = this.pageCount;
                  if (this.itemCount % 5 == 0) {
                     this.selected = 4;
                  } else {
                     this.selected = this.itemCount % 5 - 1;
                  }
               } else {
                  this.selected = 4;
               }
            }
         }
      } else if (this.keyCode == -2) {
         if (this.state == 1) {
            this.gameScreen.playSound(false, 10);
            ++this.cursor;
            if (this.cursor > 2) {
               this.cursor = 0;
            }
         } else if (this.state == 10 || this.state == 20 || this.state == 30) {
            this.gameScreen.playSound(false, 10);
            ++this.selected;
            // On the last page, moving down past the final filled row wraps to page 1, row 0. On
            // other pages it moves to the next page after row 4.
            if (this.currentPage == this.pageCount) {
               if (this.itemCount % 5 == 0) {
                  if (this.selected > 4) {
                     this.currentPage = 1;
                     this.selected = 0;
                  }
               } else if (this.selected > this.itemCount % 5 - 1) {
                  this.currentPage = 1;
                  this.selected = 0;
               }
            } else if (this.selected > 4) {
               ++this.currentPage;
               this.selected = 0;
            }
         }
      } else if (this.keyCode == -3) {
         // Only the state 10 list has the two-way category toggle (0 or 1).
         if (this.state == 10) {
            this.gameScreen.playSound(false, 10);
            --this.category;
            if (this.category < 0) {
               this.category = 1;
            }
         }
      } else if (this.keyCode == -4) {
         if (this.state == 10) {
            this.gameScreen.playSound(false, 10);
            ++this.category;
            if (this.category > 1) {
               this.category = 0;
            }
         }
      } else if (this.keyCode != -5 && this.keyCode != -6) {
         if (this.keyCode == -7) {
            if (this.state == 0) {
               this.presentNames = null;
               this.gameScreen.onTick();
               this.popupState = 0;
            } else if (this.state == 1) {
               this.presentNames = null;
               this.session.close();
               this.session = null;
               this.gameScreen.onTick();
               this.popupState = 0;
            } else if (this.state == 10) {
               this.state = 1;
            } else if (this.state == 15) {
               this.state = 10;
            } else if (this.state == 20) {
               this.state = 1;
            } else if (this.state == 21) {
               this.locked = false;
               this.state = 20;
            } else if (this.state == 30) {
               this.state = 1;
            } else if (this.state == 34) {
               this.state = 30;
            }
         } else if (this.keyCode > 47 && this.keyCode < 58 && this.state == 21) {
            if (this.inputLength < 11) {
               this.inputChars[this.inputLength] = (byte)(this.keyCode - 48);
               ++this.inputLength;
            }
         }
      } else if (this.state == 0) {
         // Confirming in state 0 opens a new session and waits for it with cursorCol 1. A retry from
         // state 42 with cursorCol 1 comes back here.
         this.session = null;
         this.session = new ProtocolSession("203.0.113.10", "8005");
         this.session.startSession(0, "");
         this.cursorCol = 1;
         this.animTick = 0;
         this.lastActivity = System.currentTimeMillis();
         this.state = 41;
      } else if (this.state == 1) {
         this.gameScreen.playSound(false, 11);
         if (this.cursor == 0) {
            this.session.sendCommand(11, "");
            this.animTick = 0;
            this.cursorCol = 10;
         } else if (this.cursor == 1) {
            this.session.sendCommand(11, "");
            this.animTick = 0;
            this.cursorCol = 20;
         } else if (this.cursor == 2) {
            // The present list also loads the present names, 15 strings from the text file, before
            // the reply arrives.
            this.session.sendCommand(14, "");
            byte[] data = this.gameScreen.readResource("/txt/present_name.txt");
            this.presentNames = this.gameScreen.parseStrings(data, 15);
            this.animTick = 0;
            this.cursorCol = 30;
         }

         this.lastActivity = System.currentTimeMillis();
         this.state = 41;
      } else if (this.state == 10) {
         this.gameScreen.playSound(false, 11);
         // The entry's index picks the reward type, using the same ranges as the reply handler.
         // The checks below only choose a screen: 15 to confirm, 12 or 13 to refuse. Nothing is
         // granted here.
         this.rewardType = this.session.entries[this.selected + (this.currentPage - 1) * 5].index;
         if (this.rewardType < 8) {
            // A unit fits only while the party's mercenaries plus stored units stay under 5 and fewer than 3
            // stored units are held.
            if (partySize - 1 + this.storedUnitCount < 5) {
               if (this.storedUnitCount < 3) {
                  this.state = 15;
               } else {
                  this.state = 13;
               }
            } else {
               this.state = 12;
            }
         } else if (this.rewardType < 11) {
            if (this.canAddItem(52 + this.rewardType, 50 - (this.rewardType - 8) * 10)) {
               this.state = 15;
            } else {
               this.state = 13;
            }
         } else if (this.rewardType < 14) {
            if (this.canAddItem(54 + this.rewardType, 1)) {
               this.state = 15;
            } else {
               this.state = 13;
            }
         } else if (this.rewardType == 14) {
            if (this.canAddItem(30, 10)) {
               this.state = 15;
            } else {
               this.state = 13;
            }
         } else if (this.rewardType == 15) {
            if (this.canAddItem(42, 1)) {
               this.state = 15;
            } else {
               this.state = 13;
            }
         }
      } else if (this.state == 11) {
         this.gameScreen.playSound(false, 11);
         this.selected = 0;
         this.state = 10;
      } else if (this.state != 12 && this.state != 13 && this.state != 14) {
         if (this.state == 15) {
            // Category 0 requests the reward from the server. Any other category pays the entry's
            // spaceCoinPrice out of spaceCoins on the spot and grants the reward without a server round
            // trip.
            if (this.category == 0) {
               this.session.sendCommand(12, this.rewardType + "");
               this.animTick = 0;
               this.cursorCol = 11;
               this.lastActivity = System.currentTimeMillis();
               this.state = 41;
            } else if (this.session.entries[this.selected + (this.currentPage - 1) * 5].spaceCoinPrice > this.spaceCoins) {
               this.state = 14;
            } else {
               // The entry's spaceCoinPrice was already checked to be no more than spaceCoins, so the clamp
               // to 0 only matters if spaceCoins was already below 0.
               this.spaceCoins -= this.session.entries[this.selected + (this.currentPage - 1) * 5].spaceCoinPrice;
               if (this.spaceCoins < 0) {
                  this.spaceCoins = 0;
               }

               if (this.rewardType < 8) {
                  this.storedUnits[this.storedUnitCount] = this.loadUnitStats(this.rewardType - 1);
                  ++this.storedUnitCount;
               } else if (this.rewardType < 11) {
                  this.addItem(52 + this.rewardType, 50 - (this.rewardType - 8) * 10);
               } else if (this.rewardType < 14) {
                  this.addItem(54 + this.rewardType, 1);
               } else if (this.rewardType == 14) {
                  this.addItem(30, 10);
               } else if (this.rewardType == 15) {
                  this.addItem(42, 1);
               }

               this.gameScreen.recordStoreHelper.saveInts(new int[]{ScreenUtils.questHintShown, ScreenUtils.tutorialHintShown}, "sjm");
               this.saveGame();
               this.state = 11;
            }
         } else if (this.state == 20) {
            this.gameScreen.playSound(false, 11);
            this.inputChars = new byte[11];
            this.inputLength = 0;
            this.locked = true;
            this.state = 21;
         } else if (this.state == 21) {
            this.gameScreen.playSound(false, 11);
            String recipientNumber = "";

            // Each stored digit is appended as its decimal value, so the string holds only the
            // digits typed.
            for(int i = 0; i < this.inputLength; ++i) {
               recipientNumber = recipientNumber + this.inputChars[i];
            }

            String paddedNumber;
            // A 10-digit number gets a "0" inserted after its first three digits.
            if (this.inputLength == 10) {
               paddedNumber = recipientNumber.substring(0, 3) + "0" + recipientNumber.substring(3, 10);
               // The request is sent as "number:digits". The 1-based entry number comes from the
               // page and row, so page 2, row 1 is entry 7.
               this.session.sendCommand(13, 1 + this.selected + (this.currentPage - 1) * 5 + ":" + paddedNumber);
            } else {
               this.session.sendCommand(13, 1 + this.selected + (this.currentPage - 1) * 5 + ":" + recipientNumber);
            }

            this.locked = false;
            this.animTick = 0;
            this.cursorCol = 22;
            this.lastActivity = System.currentTimeMillis();
            this.state = 41;
         } else if (this.state == 22) {
            this.gameScreen.playSound(false, 11);
            this.selected = 0;
            this.state = 20;
         } else if (this.state == 30) {
            this.gameScreen.playSound(false, 11);
            // In state 30 the reward type is read from the entry's rewardType field. The same capacity
            // checks then choose 34 to confirm, or 32 or 33 to refuse.
            this.rewardType = this.session.entries[this.selected + (this.currentPage - 1) * 5].rewardType;
            if (this.rewardType < 8) {
               if (partySize - 1 + this.storedUnitCount < 5) {
                  if (this.storedUnitCount < 3) {
                     this.state = 34;
                  } else {
                     this.state = 33;
                  }
               } else {
                  this.state = 32;
               }
            } else if (this.rewardType < 11) {
               if (this.canAddItem(52 + this.rewardType, 50 - (this.rewardType - 8) * 10)) {
                  this.state = 34;
               } else {
                  this.state = 33;
               }
            } else if (this.rewardType < 14) {
               if (this.canAddItem(54 + this.rewardType, 1)) {
                  this.state = 34;
               } else {
                  this.state = 33;
               }
            } else if (this.rewardType == 14) {
               if (this.canAddItem(30, 10)) {
                  this.state = 34;
               } else {
                  this.state = 33;
               }
            } else if (this.rewardType == 15) {
               if (this.canAddItem(42, 1)) {
                  this.state = 34;
               } else {
                  this.state = 33;
               }
            }
         } else if (this.state == 31) {
            this.gameScreen.playSound(false, 11);
            this.session.sendCommand(14, "");
            this.animTick = 0;
            this.cursorCol = 30;
            this.lastActivity = System.currentTimeMillis();
            this.state = 41;
         } else if (this.state != 32 && this.state != 33) {
            if (this.state == 34) {
               // Claiming a present sends the entry's index, not the reward type. The reward is
               // applied once the reply arrives, under cursorCol 31.
               this.session.sendCommand(15, this.session.entries[this.selected + (this.currentPage - 1) * 5].index + "");

               this.animTick = 0;
               this.cursorCol = 31;
               this.lastActivity = System.currentTimeMillis();
               this.state = 41;
            } else if (this.state == 40) {
               this.gameScreen.playSound(false, 11);
               this.state = 1;
            } else if (this.state == 42) {
               if (this.cursorCol == 1) {
                  this.state = 0;
               } else if (this.cursorCol != 10 && this.cursorCol != 20 && this.cursorCol != 30) {
                  if (this.cursorCol == 11) {
                     this.state = 10;
                  } else if (this.cursorCol == 22) {
                     this.state = 20;
                  } else if (this.cursorCol == 31) {
                     this.session.sendCommand(14, "");
                     this.state = 30;
                  }
               } else {
                  this.state = 1;
               }
            } else if (this.state == 43) {
               this.presentNames = null;
               this.session.close();
               this.session = null;
               this.gameScreen.onTick();
               this.popupState = 0;
            }
         } else {
            this.gameScreen.playSound(false, 11);
            this.state = 30;
         }
      } else {
         this.gameScreen.playSound(false, 11);
         this.selected = 0;
         this.state = 10;
      }

      this.resetInput();
   }

   private void handleUpgradeInput() {
      this.keyCode = this.pressedKey;
      if (this.keyCode == -1) {
         if (this.state == 0) {
            this.gameScreen.playSound(false, 10);
            --this.cursor;
            if (this.cursor < 0) {
               // The cursor wraps within the filled rows of the current equipment list. When
               // itemCount is 0, moving up sets it to -1.
               this.cursor = this.itemCount - 1;
            }
         }
      } else if (this.keyCode == -2) {
         if (this.state == 0) {
            this.gameScreen.playSound(false, 10);
            ++this.cursor;
            if (this.cursor > this.itemCount - 1) {
               this.cursor = 0;
            }
         }
      } else if (this.keyCode == -3) {
         if (this.state == 0) {
            this.gameScreen.playSound(false, 10);
            // Switching among the four equipment tabs puts the cursor back on the first row and
            // recounts the filled rows among the tab's five.
            --this.cursorCol;
            if (this.cursorCol < 0) {
               this.cursorCol = 3;
            }

            this.cursor = 0;
            switch(this.cursorCol) {
            case 0:
               this.itemCount = this.countFilledRows(5, this.swords);
               break;
            case 1:
               this.itemCount = this.countFilledRows(5, this.guns);
               break;
            case 2:
               this.itemCount = this.countFilledRows(5, this.staffs);
               break;
            case 3:
               this.itemCount = this.countFilledRows(5, this.tomes);
            }
         }
      } else if (this.keyCode == -4) {
         if (this.state == 0) {
            this.gameScreen.playSound(false, 10);
            ++this.cursorCol;
            if (this.cursorCol > 3) {
               this.cursorCol = 0;
            }

            this.cursor = 0;
            switch(this.cursorCol) {
            case 0:
               this.itemCount = this.countFilledRows(5, this.swords);
               break;
            case 1:
               this.itemCount = this.countFilledRows(5, this.guns);
               break;
            case 2:
               this.itemCount = this.countFilledRows(5, this.staffs);
               break;
            case 3:
               this.itemCount = this.countFilledRows(5, this.tomes);
            }
         }
      } else if (this.keyCode != -5 && this.keyCode != -6) {
         if (this.keyCode == -7) {
            if (this.state == 0) {
               this.gameScreen.onTick();
               this.popupState = 0;
            } else if (this.state == 1) {
               this.state = 0;
            } else if (this.state == 2) {
               this.state = 0;
            } else if (this.state == 3) {
               this.state = 0;
            } else if (this.state == 4) {
               this.state = 0;
            }
         }
      } else if (this.state == 0) {
         this.gameScreen.playSound(false, 11);
         // An empty tab ignores confirm. The upgrade price is (level + 1) * 100, so level 3 costs
         // 400 gold.
         if (this.itemCount > 0) {
            switch(this.cursorCol) {
            case 0:
               this.price = (this.swords[this.cursor][1] + 1) * 100;
               break;
            case 1:
               this.price = (this.guns[this.cursor][1] + 1) * 100;
               break;
            case 2:
               this.price = (this.staffs[this.cursor][1] + 1) * 100;
               break;
            case 3:
               this.price = (this.tomes[this.cursor][1] + 1) * 100;
            }

            int lv = 0;
            switch(this.cursorCol) {
            case 0:
               lv = this.swords[this.cursor][1];
               break;
            case 1:
               lv = this.guns[this.cursor][1];
               break;
            case 2:
               lv = this.staffs[this.cursor][1];
               break;
            case 3:
               lv = this.tomes[this.cursor][1];
            }

            // Level 14 is the maximum upgrade.
            if (lv == 14) {
               this.state = 2;
            } else if (this.gold >= this.price) {
               this.state = 1;
            } else {
               this.state = 4;
            }
         }
      } else if (this.state == 1) {
         // State 1 is the upgrade confirmation, and gold was already checked to cover the price.
         // State 3 shows the result, and back returns to the list.
         this.gameScreen.playSound(false, 11);
         this.gold -= this.price;
         switch(this.cursorCol) {
         case 0:
            this.swords[this.cursor][1]++;
            break;
         case 1:
            this.guns[this.cursor][1]++;
            break;
         case 2:
            this.staffs[this.cursor][1]++;
            break;
         case 3:
            this.tomes[this.cursor][1]++;
         }

         this.state = 3;
      }

      this.resetInput();
   }

   private void handleStageSelect() {
      this.keyCode = this.pressedKey;
      if (this.keyCode == -1) {
         this.gameScreen.playSound(false, 10);
         --this.cursor;
         if (this.cursor < 0) {
            this.cursor = 4;
         }
      } else if (this.keyCode == -2) {
         this.gameScreen.playSound(false, 10);
         ++this.cursor;
         if (this.cursor > 4) {
            this.cursor = 0;
         }
      } else if (this.keyCode == -5 || this.keyCode == -6) {
         // Travel is refused to the current stage (cursor is 0-based, stageId is 1-based), to
         // locked stages, and when gold is short of price.
         if (this.cursor != this.stageId - 1 && this.unlocked[this.cursor] && this.gold >= this.price) {
            this.gameScreen.playSound(false, 9);
            this.previousStage = this.stageId;
            this.chosenStage = this.cursor + 1;
            this.gameScreen.onTick();
            this.popupState = 0;
            this.loadMode = 4;
            this.gold -= this.price;

            // Only living heroes enter the travel state, state 60, with its timer restarted.
            for(int i = 0; i < partySize; ++i) {
               if (this.units[i].alive) {
                  this.units[i].stateTimer = 0;
                  this.units[i].state = 60;
               }
            }

            this.reloadTimer = 0;
         }
      } else if (this.keyCode == -7) {
         this.gameScreen.onTick();
         this.popupState = 0;
      }

      this.resetInput();
   }

   private void completeQuest() {
      this.keyCode = this.pressedKey;
      // Rewards stack up to 99 per slot. When the bag has no matching and no empty slot among its
      // 50, the reward is dropped.
      if (this.keyCode == -5 || this.keyCode == -6) {
         // Add the reward to a matching bag slot, or to the first empty one.
         for(int i = 0; i < 50; ++i) {
            if (this.bagItems[i][0] == this.questRewardItem) {
               this.bagItems[i][1] += this.questRewardAmount;
               if (this.bagItems[i][1] > 99) {
                  this.bagItems[i][1] = 99;
               }
               break;
            }

            if (this.bagItems[i][0] == 0) {
               this.bagItems[i][0] = this.questRewardItem;
               this.bagItems[i][1] = this.questRewardAmount;
               break;
            }
         }

         // questIndex serves as the current quest number. The next quest is loaded with reward slot
         // difficultyLevel - 1. Type 2 quests then open their message popup.
         ++this.questIndex;
         this.loadQuest(this.questIndex, this.difficultyLevel - 1, 0, 0);
         this.popupAfterDialog = 0;
         if (this.questType == 2) {
            byte[] data = this.gameScreen.readResource("/Quest/" + this.questIndex + ".txt");
            this.parseMessages(data);
            this.questStatus = 1;
            this.popupState = 5;
         } else {
            this.popupState = 0;
         }
      }

      this.resetInput();
   }

   private void decrementQuestCounter(int itemId, int amount) {
      // This only counts down while a kind 2 quest is active and this is its item, and the count
      // never goes below 0.
      if (this.questKind == 2 && this.questStatus == 1 && this.questTargetId == itemId) {
         this.questProgress -= amount;
         if (this.questProgress < 0) {
            this.questProgress = 0;
         }
      }
   }

   /**
    * The map cursor walks a 9-row by 13-column grid, cell row * 13 + column. It stops at the grid
    * edge and will not enter a cell that is not rendered or holds 0. Key 42 toggles cursor state.
    */
   private void handleMapCursor() {
      this.keyCode = this.pressedKey;
      if (this.keyCode == -1) {
         if (this.state == 1) {
            --this.cursor;
            if (this.cursor < 0) {
               this.cursor = 0;
            } else if (!this.worldMapVisited[this.cursor * 13 + this.cursorCol] || this.worldMap[this.cursor * 13 + this.cursorCol] == 0) {
               ++this.cursor;
            }
         }
      } else if (this.keyCode == -2) {
         if (this.state == 1) {
            ++this.cursor;
            if (this.cursor > 8) {
               this.cursor = 8;
            } else if (!this.worldMapVisited[this.cursor * 13 + this.cursorCol] || this.worldMap[this.cursor * 13 + this.cursorCol] == 0) {
               --this.cursor;
            }
         }
      } else if (this.keyCode == -3) {
         if (this.state == 1) {
            --this.cursorCol;
            if (this.cursorCol < 0) {
               this.cursorCol = 0;
            } else if (!this.worldMapVisited[this.cursor * 13 + this.cursorCol] || this.worldMap[this.cursor * 13 + this.cursorCol] == 0) {
               ++this.cursorCol;
            }
         }
      } else if (this.keyCode == -4) {
         if (this.state == 1) {
            ++this.cursorCol;
            if (this.cursorCol > 12) {
               this.cursorCol = 12;
            } else if (!this.worldMapVisited[this.cursor * 13 + this.cursorCol] || this.worldMap[this.cursor * 13 + this.cursorCol] == 0) {
               --this.cursorCol;
            }
         }
      } else if (this.keyCode == -7) {
         this.state = 0;
         this.cursorCol = 0;
         this.cursor = 0;
         this.popupState = 0;
      } else if (this.keyCode == 42) {
         if (this.state == 0) {
            this.state = 1;
         } else if (this.state == 1) {
            this.state = 0;
         }
      }

      this.resetInput();
   }

   // Builds a 28-value unit record from ally.dat (ten shorts per unit).
   private int[] loadUnitStats(int unitId) {
      // Three multipliers per unit, indexed by unitId * 3 + 0, 1 and 2. They scale fields 3, 4 and
      // 5 into fields 14, 24 and 25.
      int[] statTable = new int[]{2, 4, 1, 3, 2, 2, 2, 4, 1, 1, 2, 4, 3, 1, 3, 4, 1, 2, 1, 5, 1, 3, 3, 2, 2, 3, 2};
      byte[] data = this.gameScreen.readResource("/txt/ally.dat");
      short[] shorts = new short[10];

      for(int i = 0; i < 10; ++i) {
         // Each unit takes 20 bytes, so unit 2 starts at byte 40.
         shorts[i] = this.gameScreen.readShort(data, unitId * 20 + i * 2);
      }

      int[] unit = new int[28];
      // Field 0 holds the unit id and overwrites the file's first short.
      unit[0] = unitId;
      for(int i = 1; i < 10; ++i) {
         unit[i] = shorts[i];
      }

      unit[10] = 0;
      unit[11] = 1;
      unit[12] = 0;
      unit[13] = 0;
      unit[14] = unit[3] * statTable[unit[0] * 3];
      unit[15] = 0;
      unit[16] = 0;
      unit[17] = 0;
      unit[18] = 0;
      unit[19] = 10;
      unit[20] = 1;
      unit[21] = 0;
      // Fields 7 and 8 are item ids from 70 upward, used as indexes into equipmentStats.
      unit[22] = this.equipmentStats[unit[7] - 70][1];
      unit[23] = this.equipmentStats[unit[8] - 70][1];
      unit[24] = unit[4] * statTable[unit[0] * 3 + 1];
      unit[25] = unit[5] * statTable[unit[0] * 3 + 2];
      unit[26] = 0;
      // Field 27 starts equal to the scaled field 14.
      unit[27] = unit[14];
      return unit;
   }

   private void updateScroll(int targetX, int targetY) {
      // The view centers on the target but is clamped to the map. Near the left or top edge the
      // scroll is 0, and near the right or bottom edge the view ends at the map edge.
      if (targetX <= this.scrollX + ScreenUtils.centerX) {
         if (targetX <= ScreenUtils.centerX) {
            this.scrollX = 0;
            this.tileOffsetX = 0;
            this.tileColumn = 0;
         } else {
            this.scrollX = targetX - ScreenUtils.centerX;
            // Tiles are 20 pixels. A scroll of 47 gives column 2 with an offset of 7.
            this.tileOffsetX = this.scrollX % 20;
            this.tileColumn = this.scrollX / 20;
         }

         this.visibleTileColumns = this.ceilTiles(ScreenUtils.screenWidth, this.tileOffsetX);
      } else {
         if (targetX >= this.mapWidth - ScreenUtils.centerX) {
            this.scrollX = this.mapWidth - ScreenUtils.screenWidth;
         } else {
            this.scrollX = targetX - ScreenUtils.centerX;
         }

         this.tileOffsetX = this.scrollX % 20;
         this.tileColumn = this.scrollX / 20;
         this.visibleTileColumns = this.ceilTiles(ScreenUtils.screenWidth, this.tileOffsetX);
      }

      if (targetY <= this.scrollY + this.originY) {
         if (targetY <= this.originY) {
            this.scrollY = 0;
            this.tileOffsetY = 0;
            this.tileRow = 0;
         } else {
            this.scrollY = targetY - this.originY;
            this.tileOffsetY = this.scrollY % 20;
            this.tileRow = this.scrollY / 20;
         }

         this.visibleTileRows = this.ceilTiles(ScreenUtils.bottomY, this.tileOffsetY);
      } else {
         // The bottom clamp is tested against centerY, while the centered position uses originY.
         if (targetY >= this.mapHeight - ScreenUtils.centerY) {
            this.scrollY = this.mapHeight - ScreenUtils.bottomY;
         } else {
            this.scrollY = targetY - this.originY;
         }

         this.tileOffsetY = this.scrollY % 20;
         this.tileRow = this.scrollY / 20;
         this.visibleTileRows = this.ceilTiles(ScreenUtils.bottomY, this.tileOffsetY);
      }

   }

   private int ceilTiles(int pixels, int tileOffset) {
      int sum = pixels + tileOffset;
      // Rounds up the tile count needed to cover the pixel span plus the partial first tile. For
      // example, 176 + 7 = 183 pixels needs 10 tiles.
      return sum % 20 > 0 ? sum / 20 + 1 : sum / 20;
   }

   private int tileToPixel(boolean horizontal, int tile) {
      return horizontal ? 10 + tile * 20 : 20 + tile * 20;
   }

   // Quest records are 7 bytes each; rewards are two shorts per slot, four slots per quest.
   private void loadQuest(int questIndex, int slot, int status, int fallback) {
      byte[] questData = this.gameScreen.readResource("/Quest/Quest_data.dat");
      // Quest record fields are signed bytes at 7 * questIndex + 0 to 6.
      this.questType = questData[7 * questIndex];
      this.questLocation = questData[7 * questIndex + 1];
      this.questKind = questData[7 * questIndex + 2];
      this.questTargetId = questData[7 * questIndex + 3];
      this.questTargetCount = questData[7 * questIndex + 4];
      this.questRewardMode = questData[7 * questIndex + 5];
      this.questReportNpc = questData[7 * questIndex + 6];
      this.questStatus = status;
      this.questProgress = fallback;
      int i;
      if (this.questKind == 2) {
         // Kind 2 starts its progress from the bag count of the item, and only for item ids below
         // 51. Kind 5 reads from the three potion slots. When nothing matches, questProgress
         // stays at fallback.
         if (this.questTargetId < 51) {
            for(i = 0; i < 50; ++i) {
               if (this.bagItems[i][0] == this.questTargetId) {
                  this.questProgress = this.bagItems[i][1];
                  break;
               }
            }
         }
      } else if (this.questKind == 5) {
         for(i = 0; i < 3; ++i) {
            if (this.potionSlots[i][0] == this.questTargetId) {
               this.questProgress = this.potionSlots[i][1];
               break;
            }
         }
      }

      byte[] indemnityData = this.gameScreen.readResource("/Quest/Quest_indemnity.dat");
      // Each quest has 16 reward bytes, one 4-byte (id, amount) pair per slot. Quest 3, slot 1 is
      // read at byte 52.
      this.questRewardItem = this.gameScreen.readShort(indemnityData, 16 * questIndex + slot * 4);
      this.questRewardAmount = this.gameScreen.readShort(indemnityData, 16 * questIndex + slot * 4 + 2);
      this.questBannerTimer = 0;
   }

   private void loadQuestData() {
      byte[] nameData = this.gameScreen.readResource("/Quest/Quest_name.txt");
      this.questNames = this.gameScreen.parseStrings(nameData, 35);
      byte[] textData = this.gameScreen.readResource("/Quest/Quest_text.txt");
      this.questTextLines = this.gameScreen.parseStrings(textData, 105);

      // Only the current quest's name and three text lines are kept.
      for(int i = 0; i < 35; ++i) {
         if (i != this.questIndex) {
            this.questNames[i] = null;
            this.questTextLines[i * 3] = null;
            this.questTextLines[i * 3 + 1] = null;
            this.questTextLines[i * 3 + 2] = null;
         }
      }

      // Play time is the int at byte 720 of the save. For example, 3725 seconds is 1 h 2 min 5 s.
      if (this.gameScreen.recordStoreExists("savedata.sav")) {
         byte[] saveData = this.gameScreen.readRecordStore("savedata.sav");
         int totalSeconds = this.gameScreen.readInt(saveData, 720);
         this.hours = totalSeconds / 3600;
         this.minutes = (totalSeconds - 3600 * this.hours) / 60;
         this.seconds = (totalSeconds - 3600 * this.hours) % 60;
      } else {
         this.hours = 0;
         this.minutes = 0;
         this.seconds = 0;
      }

   }

   private void loadStage(int stage)
   {
      this.mapWidth = 400;
      this.mapHeight = 400;
      this.originY = ScreenUtils.bottomY - ScreenUtils.centerY;

      byte[] data = this.gameScreen.readResource("/Stage/stage" + stage + ".map");

      // The map is a 20 by 20 grid of tile shorts, 800 bytes, so the header fields start at offset
      // 800.
      GameLoop.mapTiles = new short[400];

      for(int i = 0; i < 400; ++i)
      {
         GameLoop.mapTiles[i] = this.gameScreen.readShort(data, i * 2);
      }

      this.dropSpriteId = this.gameScreen.readShort(data, 800);
      this.dropCount = this.gameScreen.readShort(data, 802);
      this.dropPositions = new int[this.dropCount][2];

      for(int offset = 0; offset < this.dropCount; ++offset)
      {
         // Drop entries are pairs of tile coordinates at 804 + 4i, turned into pixels here.
         this.dropPositions[offset][0] = this.tileToPixel(true, this.gameScreen.readShort(data, 804 + offset * 4));
         this.dropPositions[offset][1] = this.tileToPixel(false, this.gameScreen.readShort(data, 806 + offset * 4));
      }

      this.dropHighlight = new boolean[this.dropCount];

      // The portal table follows the drops directly; with 3 drops it starts at 816, and each
      // portal is six bytes of id, x and y.
      int offset = 804 + this.dropCount * 4;
      GameLoop.portalCount = this.gameScreen.readShort(data, offset);
      this.portalIds = new int[GameLoop.portalCount];
      GameLoop.markers = new int[GameLoop.portalCount][2];

      for(int j = 0; j < GameLoop.portalCount; ++j)
      {
         this.portalIds[j] = this.gameScreen.readShort(data, offset + 2 + j * 6);
         GameLoop.markers[j][0] = this.tileToPixel(true, this.gameScreen.readShort(data, offset + 4 + j * 6));
         GameLoop.markers[j][1] = this.tileToPixel(false, this.gameScreen.readShort(data, offset + 6 + j * 6));
      }

   }

   public void parseMessages(byte[] data)
   {
      int pos = 4;
      int byteOffset = 0;

      try
      {
         // The count is two ASCII decimal digits at the start of the data, e.g. bytes '0','7' give
         // 7; a non-digit byte yields a wrong count with no error raised.
         this.messageCount = (data[0] - 48) * 10 + (data[1] - 48);
         this.messageIndex = 0;
         this.charCount = 0;
         this.charOffset = 0;
         this.charsPerLine = 10;
         this.iconTypes = new int[this.messageCount];
         this.messages = new String[this.messageCount];

         for(int i = 0; i < this.messageCount; ++i)
         {
            // Each record opens with a two-digit ASCII icon type; the text itself starts three
            // bytes further on.
            this.iconTypes[i] = (data[pos] - 48) * 10 + (data[pos + 1] - 48);

            // each message ends at a carriage return, followed by one more byte
            for(int length = 0; length < 300; ++length)
            {
               // byteOffset counts the text bytes plus the carriage return and its following byte,
               // so pos lands on the next record's icon digits.
               ++byteOffset;
               if(data[pos + 3 + length] == '\r')
               {
                  this.messages[i] = new String(data, pos + 3, length, "UTF-8");
                  ++byteOffset;
                  break;
               }
            }

            // A record is two digit bytes, one more byte, then text, the carriage return and one
            // trailing byte; a five-byte text advances pos by 3 + 5 + 2 = 10.
            pos += 3 + byteOffset;
            byteOffset = 0;
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

   }

   private byte[] packLeadHero()
   {
      byte[] data = new byte[44];
      int[] ints = this.units[0].saveState();

      for(int i = 0; i < 22; ++i)
      {
         this.gameScreen.writeShort((short)ints[i], data, i * 2);
      }

      return data;
   }

   private byte[] packParty()
   {
      byte[] data = new byte[304];

      this.gameScreen.writeShort((short)GameLoop.partySize, data, 0);

      int j;
      for(int i = 1; i < GameLoop.partySize; ++i)
      {
         int[] unitInts = this.units[i].saveState();

         for(j = 0; j < 22; ++j)
         {
            // Units 1 onward are packed in 44-byte blocks from offset 2; unit 0 is stored
            // separately by packLeadHero, so units 1 to 3 fill bytes 2 to 133 before storedUnitCount
            // at 134.
            this.gameScreen.writeShort((short)unitInts[j], data, 2 + j * 2 + (i - 1) * 44);
         }
      }

      this.gameScreen.writeShort((short)this.storedUnitCount, data, 134);

      for(int i = 0; i < this.storedUnitCount; ++i)
      {
         for(j = 0; j < 28; ++j)
         {
            // Each stored-unit entry is 28 shorts, or 56 bytes, from offset 136; two entries end at 248
            // and three at 304, the buffer's size.
            this.gameScreen.writeShort((short)this.storedUnits[i][j], data, 136 + j * 2 + i * 56);
         }
      }

      return data;
   }

   private byte[] packState()
   {
      // State layout: 50 bag pairs in 0 to 199, four groups of five pairs at 200, 220, 240 and
      // 260, five armour item ids at 280, and three pairs each at 290 and 302, followed by scalar
      // fields to 341.
      byte[] data = new byte[342];

      int i;
      for(i = 0; i < 50; ++i)
      {
         this.gameScreen.writeShort((short)this.bagItems[i][0], data, i * 4);
         this.gameScreen.writeShort((short)this.bagItems[i][1], data, i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.gameScreen.writeShort((short)this.swords[i][0], data, 200 + i * 4);
         this.gameScreen.writeShort((short)this.swords[i][1], data, 200 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.gameScreen.writeShort((short)this.guns[i][0], data, 220 + i * 4);
         this.gameScreen.writeShort((short)this.guns[i][1], data, 220 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.gameScreen.writeShort((short)this.staffs[i][0], data, 240 + i * 4);
         this.gameScreen.writeShort((short)this.staffs[i][1], data, 240 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.gameScreen.writeShort((short)this.tomes[i][0], data, 260 + i * 4);
         this.gameScreen.writeShort((short)this.tomes[i][1], data, 260 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.gameScreen.writeShort((short)this.armors[i], data, 280 + i * 2);
      }

      for(i = 0; i < 3; ++i)
      {
         this.gameScreen.writeShort((short)this.potionSlots[i][0], data, 290 + i * 4);
         this.gameScreen.writeShort((short)this.potionSlots[i][1], data, 290 + i * 4 + 2);
      }

      for(i = 0; i < 3; ++i)
      {
         this.gameScreen.writeShort((short)this.consumables[i][0], data, 302 + i * 4);
         this.gameScreen.writeShort((short)this.consumables[i][1], data, 302 + i * 4 + 2);
      }

      this.gameScreen.writeInt(this.gold, data, 314);
      this.gameScreen.writeShort((short)this.questIndex, data, 318);
      this.gameScreen.writeShort((short)this.questProgress, data, 320);
      this.gameScreen.writeShort((short)this.questStatus, data, 322);
      this.gameScreen.writeShort((short)this.difficultyLevel, data, 324);
      this.gameScreen.writeShort((short)this.highestDifficulty, data, 326);
      this.gameScreen.writeInt(this.totalPlaySeconds, data, 328);

      for(i = 0; i < 5; ++i)
      {
         if(this.unlocked[i])
         {
            // Unlock flags are stored as one byte each; unpackState treats only the value 1 as
            // true.
            data[332 + i] = 1;
         }
         else
         {
            data[332 + i] = 0;
         }
      }

      this.gameScreen.writeInt(this.spaceCoins, data, 337);
      data[341] = this.serviceUseFlags;
      // Splits play time for display; 3725 seconds gives hours 1, minutes 2 and seconds 5.
      this.hours = this.totalPlaySeconds / 3600;
      this.minutes = (this.totalPlaySeconds - 3600 * this.hours) / 60;
      this.seconds = (this.totalPlaySeconds - 3600 * this.hours) % 60;
      return data;
   }

   private void unpackLeadHero(byte[] data, int[][] table, int startX, int startY)
   {
      int[] values = new int[22];
      this.units[0] = new Hero(this.gameScreen, 0);

      for(int index = 0; index < 22; ++index)
      {
         values[index] = this.gameScreen.readShort(data, 2 * index);
      }

      // A positive first value marks a stored hero; otherwise the hero is built fresh from
      // ally.dat as in a new game.
      if(values[0] > 0)
      {
         this.units[0].restoreState(values, table, startX, startY);
      }
      else
      {
         this.units[0].loadUnit(7 + this.gameScreen.selectedHero, this.gameScreen.readResource("/txt/ally.dat"), table, startX, startY);
      }

   }

   private void unpackParty(byte[] data, int[][] table, int startX, int startY)
   {
      int[] values = new int[22];
      // partySize must be restored before the loop since it decides how many 44-byte blocks are
      // read.
      GameLoop.partySize = this.gameScreen.readShort(data, 0);

      int j;
      for(int i = 1; i < GameLoop.partySize; ++i)
      {
         this.units[i] = new Hero(this.gameScreen, i);

         for(j = 0; j < 22; ++j)
         {
            values[j] = this.gameScreen.readShort(data, 2 + j * 2 + (i - 1) * 44);
         }

         this.units[i].restoreState(values, table, startX, startY);
      }

      this.storedUnitCount = this.gameScreen.readShort(data, 134);

      for(int i = 0; i < this.storedUnitCount; ++i)
      {
         for(j = 0; j < 28; ++j)
         {
            this.storedUnits[i][j] = this.gameScreen.readShort(data, 136 + j * 2 + i * 56);
         }
      }

   }

   private void unpackState(byte[] data)
   {
      int i;
      for(i = 0; i < 50; ++i)
      {
         this.bagItems[i][0] = this.gameScreen.readShort(data, i * 4);
         this.bagItems[i][1] = this.gameScreen.readShort(data, i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.swords[i][0] = this.gameScreen.readShort(data, 200 + i * 4);
         this.swords[i][1] = this.gameScreen.readShort(data, 200 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.guns[i][0] = this.gameScreen.readShort(data, 220 + i * 4);
         this.guns[i][1] = this.gameScreen.readShort(data, 220 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.staffs[i][0] = this.gameScreen.readShort(data, 240 + i * 4);
         this.staffs[i][1] = this.gameScreen.readShort(data, 240 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.tomes[i][0] = this.gameScreen.readShort(data, 260 + i * 4);
         this.tomes[i][1] = this.gameScreen.readShort(data, 260 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.armors[i] = this.gameScreen.readShort(data, 280 + i * 2);
      }

      for(i = 0; i < 3; ++i)
      {
         this.potionSlots[i][0] = this.gameScreen.readShort(data, 290 + i * 4);
         this.potionSlots[i][1] = this.gameScreen.readShort(data, 290 + i * 4 + 2);
      }

      for(i = 0; i < 3; ++i)
      {
         this.consumables[i][0] = this.gameScreen.readShort(data, 302 + i * 4);
         this.consumables[i][1] = this.gameScreen.readShort(data, 302 + i * 4 + 2);
      }

      this.gold = this.gameScreen.readInt(data, 314);
      this.questIndex = this.gameScreen.readShort(data, 318);
      this.questProgress = this.gameScreen.readShort(data, 320);
      this.questStatus = this.gameScreen.readShort(data, 322);
      this.difficultyLevel = this.gameScreen.readShort(data, 324);
      this.highestDifficulty = this.gameScreen.readShort(data, 326);
      // Offset 328 is written from totalPlaySeconds by packState but read here into saveSeconds, so the
      // two fields share the same four bytes.
      this.saveSeconds = this.gameScreen.readInt(data, 328);

      for(i = 0; i < 5; ++i)
      {
         if(data[332 + i] == 1)
         {
            this.unlocked[i] = true;
         }
         else
         {
            this.unlocked[i] = false;
         }
      }

      this.spaceCoins = this.gameScreen.readInt(data, 337);
      this.serviceUseFlags = data[341];
   }

   private void updateCountdown()
   {
      // The countdown runs for 15 calls, then triggers playback once and jumps to 20 so it never
      // fires again.
      if(this.gameScreen.musicCountdown < 15)
      {
         ++this.gameScreen.musicCountdown;
      }
      else if(this.gameScreen.musicCountdown == 15)
      {
         // Stages 1 to 6 use track 1, the listed stages track 3, and all others track 2; a default
         // placed before cases still only catches unlisted values.
         switch(this.stageId)
         {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
            this.gameScreen.playSound(true, 1);
            break;
         default:
            this.gameScreen.playSound(true, 2);
            break;
         case 8:
         case 12:
         case 13:
         case 14:
         case 18:
         case 24:
         case 28:
         case 29:
         case 30:
         case 31:
         case 34:
         case 40:
            this.gameScreen.playSound(true, 3);
         }

         this.gameScreen.musicCountdown = 20;
      }

   }

   public void run()
   {
      this.gameScreen.musicCountdown = 0;
      this.session = null;
      this.loadResources();
      this.gameScreen.stopMusic();
      GameLoop.pendingHeroDamage = new int[4][8];
      GameLoop.pendingEnemyDamage = new int[8];
      GameLoop.heavyHits = new boolean[8];
      GameLoop.skillEffects = new int[3];
      this.keyCode = 0;
      this.activeActor = -1;
      this.nearbyNpcIndex = -1;
      this.lootBannerTimer = -1;
      GameLoop.partyHpPercents = new int[4];
      this.reloadTimer = -1;
      this.locked = false;
      this.portalArmed = false;
      // previousStage of 0 means no stage was left before, so play starts at stage 1 at the fixed
      // start tile.
      if(this.previousStage == 0)
      {
         this.stageId = 1;
      }
      else
      {
         this.stageId = this.chosenStage;
      }

      this.loadStage(this.stageId);
      // stageKind selects the stage type below: 2000 loads NPCs for stages under 7, 3000 loads
      // enemies for stages 7 to 44; other stages load neither.
      if(this.stageId < 7)
      {
         ScreenUtils.stageKind = 2000;
      }
      else if(this.stageId < 45)
      {
         ScreenUtils.stageKind = 3000;
      }

      int startX = 0;
      int startY = 0;
      if(this.loadMode == 0)
      {
         // new game
         this.gameScreen.formation = 0;
         this.unlocked[0] = true;
         startX = this.tileToPixel(true, 12);
         startY = this.tileToPixel(false, 5);
         GameLoop.partySize = 1;
         this.units[0] = new Hero(this.gameScreen, 0);
         this.saveBuffer = new byte[44];

         for(int i = 0; i < 44; ++i)
         {
            this.saveBuffer[i] = 0;
         }

         byte[] allyData = this.gameScreen.readResource("/txt/ally.dat");
         this.units[0].loadUnit(7 + this.gameScreen.selectedHero, allyData, this.equipmentStats, startX, startY);
         this.gold = 200000;
         this.swords[0][0] = 70;
         this.swords[0][1] = 0;
         this.guns[0][0] = 80;
         this.guns[0][1] = 0;
         // The strongStart flag selects between two starting setups for bag items, storedUnits and
         // highestDifficulty.
         if(!ScreenUtils.strongStart)
         {
            this.bagItems[0][0] = 12;
            this.bagItems[0][1] = 1;
            this.bagItems[1][0] = 23;
            this.bagItems[1][1] = 1;
         }

         this.potionSlots[0][0] = 60;
         this.potionSlots[0][1] = 0;
         this.potionSlots[1][0] = 61;
         this.potionSlots[1][1] = 0;
         this.potionSlots[2][0] = 62;
         this.potionSlots[2][1] = 0;
         this.saveSeconds = 0;
         this.storedUnitCount = 1;
         if(ScreenUtils.strongStart)
         {
            if(this.gameScreen.selectedHero == 0)
            {
               this.storedUnits[0] = this.loadUnitStats(0);
               this.storedUnits[1] = this.loadUnitStats(1);
               this.storedUnits[2] = this.loadUnitStats(3);
            }
            else if(this.gameScreen.selectedHero == 1)
            {
               this.storedUnits[0] = this.loadUnitStats(0);
               this.storedUnits[1] = this.loadUnitStats(2);
               this.storedUnits[2] = this.loadUnitStats(4);
            }
         }
         else
         {
            this.storedUnits[0] = this.loadUnitStats(0);
            // A -1 in the first field marks an unused stored-unit record.
            this.storedUnits[1][0] = -1;
            this.storedUnits[2][0] = -1;
         }

         this.difficultyLevel = 1;
         if(ScreenUtils.strongStart)
         {
            this.highestDifficulty = 4;
         }
         else
         {
            this.highestDifficulty = 1;
         }

         this.loadQuest(0, this.difficultyLevel - 1, 0, 0);
         this.worldMapVisited = new boolean[117];
         this.worldMap = this.gameScreen.readResource("/txt/minimap.dat");

         // World-map cells whose minimap entry equals the current stage are marked visited on arrival.
         for(int i = 0; i < 117; ++i)
         {
            if(this.stageId == this.worldMap[i])
            {
               this.worldMapVisited[i] = true;
            }
         }

         // Every load path ends in loadMode 3, so the next call to run treats it as a stage
         // change.
         this.loadMode = 3;
      }
      else if(this.loadMode == 1)
      {
         // load from the save record: two 44-byte hero blocks, party, state, visited map cells
         startX = this.tileToPixel(true, 12);
         startY = this.tileToPixel(false, 5);
         byte[] save = this.gameScreen.readRecordStore("savedata.sav");
         byte[] heroData = new byte[44];
         this.saveBuffer = new byte[44];
         if(this.gameScreen.selectedHero == 0)
         {
            // The slot order depends on selectedHero: with 0 the active hero block comes first,
            // otherwise second; the other block is kept unchanged in saveBuffer so it can be
            // written back.
            System.arraycopy(save, 0, heroData, 0, 44);
            this.unpackLeadHero(heroData, this.equipmentStats, startX, startY);
            System.arraycopy(save, 44, this.saveBuffer, 0, 44);
         }
         else
         {
            System.arraycopy(save, 0, this.saveBuffer, 0, 44);
            System.arraycopy(save, 44, heroData, 0, 44);
            this.unpackLeadHero(heroData, this.equipmentStats, startX, startY);
         }

         byte[] partyData = new byte[304];
         // Save record layout: bytes 0 to 87 hold two 44-byte hero blocks, 88 to 391 the party,
         // 392 to 733 the state, and 734 to 850 one byte per visited world-map cell.
         System.arraycopy(save, 88, partyData, 0, 304);
         this.unpackParty(partyData, this.equipmentStats, startX, startY);
         byte[] stateData = new byte[342];
         System.arraycopy(save, 392, stateData, 0, 342);
         this.unpackState(stateData);
         byte[] visitedData = new byte[117];
         System.arraycopy(save, 734, visitedData, 0, 117);
         this.worldMapVisited = new boolean[117];

         for(int i = 0; i < 117; ++i)
         {
            if(visitedData[i] == 1)
            {
               this.worldMapVisited[i] = true;
            }
            else
            {
               this.worldMapVisited[i] = false;
            }
         }

         this.loadQuest(this.questIndex, this.difficultyLevel - 1, this.questStatus, this.questProgress);
         this.worldMap = this.gameScreen.readResource("/txt/minimap.dat");
         this.loadMode = 3;
      }
      else if(this.loadMode == 2)
      {
         startX = this.tileToPixel(true, 12);
         startY = this.tileToPixel(false, 5);

         for(int i = 0; i < GameLoop.partySize; ++i)
         {
            this.units[i].startEntrance(startX, startY);
            this.units[i].updateTimers();
         }

         this.loadMode = 3;
      }
      else if(this.loadMode == 3)
      {
         if(this.stageId < 6)
         {
            // Only stages 1 to 5 have an unlock flag; reaching one sets its entry.
            this.unlocked[this.stageId - 1] = true;
         }

         if(this.previousStage == 0)
         {
            startX = this.tileToPixel(true, 12);
            startY = this.tileToPixel(false, 5);
         }
         else
         {
            // The party appears 20 pixels above the portal leading back to the stage just left;
            // with no match the start stays at 0,0.
            for(int i = 0; i < GameLoop.portalCount; ++i)
            {
               if(this.previousStage == this.portalIds[i])
               {
                  startX = GameLoop.markers[i][0];
                  startY = GameLoop.markers[i][1] - 20;
               }
            }
         }

         for(int i = 0; i < GameLoop.partySize; ++i)
         {
            this.units[i].setPosition(startX, startY);
         }

         for(int i = 0; i < 117; ++i)
         {
            if(this.stageId == this.worldMap[i])
            {
               this.worldMapVisited[i] = true;
            }
         }
      }
      else if(this.loadMode == 4)
      {
         byte[] teleportData = this.gameScreen.readResource("/Stage/teleport.dat");
         // teleport.dat holds one four-byte x,y tile pair per stage, indexed from stage 1.
         startX = this.tileToPixel(true, this.gameScreen.readShort(teleportData, (this.stageId - 1) * 4));
         startY = this.tileToPixel(false, this.gameScreen.readShort(teleportData, (this.stageId - 1) * 4 + 2));

         for(int i = 0; i < GameLoop.partySize; ++i)
         {
            this.units[i].setPosition(startX, startY);
         }

         this.loadMode = 3;
      }

      this.updateScroll(startX, startY);

      for(int row = 0; row < this.visibleTileRows; ++row)
      {
         for(int column = 0; column < this.visibleTileColumns; ++column)
         {
            // Tiles are indexed row-major in a 20-wide grid: column 3 of row 2 is index 43.
            this.gameScreen.loadImage("map", GameLoop.mapTiles[this.tileColumn + column + (this.tileRow + row) * 20]);
         }
      }

      byte[] stageData = this.gameScreen.readResource("/Stage/stage" + this.stageId + ".dat");
      if(ScreenUtils.stageKind == 2000)
      {
         this.enemies = null;
         this.npcs = null;
         GameLoop.npcCount = this.gameScreen.readShort(stageData, 0);
         int[] npcIds = new int[GameLoop.npcCount];
         int[][] npcPositions = new int[GameLoop.npcCount][2];
         this.npcs = new AreaHint[GameLoop.npcCount];
         String[] names = this.gameScreen.parseStrings(this.gameScreen.readResource("/txt/npc_name.txt"), 23);

         for(int i = 0; i < GameLoop.npcCount; ++i)
         {
            // NPC records are ten bytes from offset 2: id, x, y and a progress range.
            npcIds[i] = this.gameScreen.readShort(stageData, 2 + i * 10);
            npcPositions[i][0] = this.gameScreen.readShort(stageData, 4 + i * 10);
            npcPositions[i][1] = this.gameScreen.readShort(stageData, 6 + i * 10);
            short fromProgress = this.gameScreen.readShort(stageData, 8 + i * 10);
            short toProgress = this.gameScreen.readShort(stageData, 10 + i * 10);
            npcPositions[i][0] = this.tileToPixel(true, npcPositions[i][0]);
            npcPositions[i][1] = this.tileToPixel(false, npcPositions[i][1]);
            this.npcs[i] = new AreaHint(this.gameScreen);
            // An NPC is active only while questIndex lies within its inclusive range.
            if(fromProgress <= this.questIndex && toProgress >= this.questIndex)
            {
               // NPC ids count from 1, so the name list is indexed with id minus 1.
               this.npcs[i].setArea(names[npcIds[i] - 1], npcPositions[i][0], npcPositions[i][1], npcIds[i], true);
            }
            else
            {
               this.npcs[i].setArea(names[npcIds[i] - 1], npcPositions[i][0], npcPositions[i][1], npcIds[i], false);
            }
         }

         this.buildSortList(1);
      }
      else if(ScreenUtils.stageKind == 3000)
      {
         this.enemies = null;
         this.npcs = null;
         short respawnDelay = this.gameScreen.readShort(stageData, 0);
         // Stage 13 holds its single enemy only when questIndex is 23 or 24; otherwise the stage is
         // empty.
         if(this.stageId == 13)
         {
            if(this.questIndex > 22 && this.questIndex < 25)
            {
               GameLoop.enemyCount = 1;
               int[] enemyTypes = new int[2];
               int[] enemyLevels = new int[2];
               int[][] enemyPositions = new int[GameLoop.enemyCount][2];
               this.enemies = new Enemy[GameLoop.enemyCount];
               enemyTypes[0] = this.gameScreen.readShort(stageData, 4);
               enemyLevels[0] = this.gameScreen.readShort(stageData, 6);
               enemyPositions[0][0] = this.tileToPixel(true, this.gameScreen.readShort(stageData, 12));
               enemyPositions[0][1] = this.tileToPixel(false, this.gameScreen.readShort(stageData, 14));
               byte[] nameData = this.gameScreen.readResource("/txt/enemy_name.txt");
               String[] names = this.gameScreen.parseStrings(nameData, 10);
               byte[] enemyData = this.gameScreen.readResource("/txt/enemy.dat");
               this.enemies[0] = new Enemy(this.gameScreen, 0);
               this.enemies[0].loadLevel(names, enemyTypes[0], enemyLevels[0], enemyData, enemyPositions[0][0], enemyPositions[0][1], this.difficultyLevel, respawnDelay);
            }
            else
            {
               GameLoop.enemyCount = 0;
            }
         }
         else
         {
            GameLoop.enemyCount = this.gameScreen.readShort(stageData, 2);
            this.enemies = new Enemy[GameLoop.enemyCount];
            int[] enemyTypes = new int[2];
            int[] enemyLevels = new int[2];
            int[][] enemyPositions = new int[GameLoop.enemyCount][2];
            enemyTypes[0] = this.gameScreen.readShort(stageData, 4);
            enemyTypes[1] = this.gameScreen.readShort(stageData, 8);
            enemyLevels[0] = this.gameScreen.readShort(stageData, 6);
            enemyLevels[1] = this.gameScreen.readShort(stageData, 10);

            for(int i = 0; i < GameLoop.enemyCount; ++i)
            {
               enemyPositions[i][0] = this.gameScreen.readShort(stageData, 12 + i * 4);
               enemyPositions[i][1] = this.gameScreen.readShort(stageData, 14 + i * 4);
               enemyPositions[i][0] = this.tileToPixel(true, enemyPositions[i][0]);
               enemyPositions[i][1] = this.tileToPixel(false, enemyPositions[i][1]);
            }

            byte[] nameData = this.gameScreen.readResource("/txt/enemy_name.txt");
            String[] names = this.gameScreen.parseStrings(nameData, 10);
            byte[] enemyData = this.gameScreen.readResource("/txt/enemy.dat");

            for(int i = 0; i < GameLoop.enemyCount; ++i)
            {
               // each enemy randomly takes one of the two kinds defined for the stage
               int kind = Math.abs(ScreenUtils.random.nextInt() % 2);
               this.enemies[i] = new Enemy(this.gameScreen, i);
               this.enemies[i].loadLevel(names, enemyTypes[kind], enemyLevels[kind], enemyData, enemyPositions[i][0], enemyPositions[i][1], this.difficultyLevel, respawnDelay);
            }

         }

         this.buildSortList(2);
      }

      this.awaitingJump = false;
      // State 70 is set on the lead hero only after all loading, just before loaded signals the
      // stage is ready.
      this.units[0].state = 70;
      this.loaded = true;
   }
}
