public class GameLoop implements Runnable {
    private GameEngine renderer;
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
    private int pendingKey2;
    private int frameCounter;
    private int animTick;
    private int blinkStep;
    private boolean[] chestOpened;
    private int[][] itemTable;
    private int[] itemIds;
    private Unit[] units;
    protected static int partySize;
    protected static int[] stageTable;
    private int dropCount;
    private int[][] dropPositions;
    private boolean[] dropHighlight;
    private int stageId;
    private int chosenStage;
    private int previousStage;
    protected static int portalCount;
    protected static int[][] markers;
    private int[] portalIds;
    private int[][] accessorySlots;
    private int[][] weapons;
    private int[][] armorSlots;
    private int[][] accessories;
    private int[][] charmSlots;
    private int[] bombStock;
    private int[][] helpLines;
    private int[][] consumables;
    private String[] charmNames;
    private int mode;
    private int chapter;
    private String[] labelNames;
    private String[] dialogLines;
    private int heroLevel;
    private int playStartMillis;
    private int playSeconds3;
    private int playHours;
    private int playMinutes;
    private int playSeconds;
    private int heroHp;
    private int heroMp;
    private int questType;
    private int playerLevel;
    private int questKind;
    private int questReward;
    private int questAmount;
    private String[] hintLines;
    private String[] tipLines;
    private int difficultyLevel;
    private int heroSpeed;
    private boolean confirmPending;
    private byte[] saveBuffer;
    private int dataOffset;

    private void advanceQuest() {
        // heroMp moves quest progress from stage 0 to 1 to 2. Stage 0 waits for the player to
        // reach the quest's stage, stage 1 waits for the popup to close, and stage 2 pays out
        // according to questReward.
        if (heroMp == 0) {
            if (questType == 1) {
                if (playerLevel == stageId) {
                    blinkStep = 24;
                    // The quest file is loaded only after animTick passes 3, so the blink set by
                    // blinkStep shows for a few ticks before the popup opens.
                    if (animTick > 3) {
                        this.loadQuest(this.renderer.readResource(new StringBuffer().append("/Quest/").append(heroHp).append(".txt").toString()));
                        heroMp = 1;
                        frameTimer = 0;
                        popupState = 5;
                    }
                }
            } else if (questType == 3 && playerLevel == stageId) {
                heroMp = 1;
            }
        } else if (heroMp == 1) {
            if (questKind == 1) {
                if (popupState == 0) {
                    heroMp = 2;
                }
            } else if (questKind == 4 && popupState == 0) {
                heroMp = 2;
                if (questReward == 2) {
                    // While questAmount is above 0, popup 1100 is shown and the step does not
                    // advance. The reward branch below runs only once the amount is used up.
                    if (questAmount > 0) {
                        frameTimer = 5;
                        popupState = 1100;
                    } else {
                        heroHp++;
                        this.applyQuestState(heroHp, difficultyLevel - 1, 0, 0);
                        frameTimer = 0;
                        if (questType == 2) {
                            // Quest type 2 chains into the next quest at once by loading the next
                            // numbered file, because heroHp was just incremented.
                            this.loadQuest(this.renderer.readResource(new StringBuffer().append("/Quest/").append(heroHp).append(".txt").toString()));
                            heroMp = 1;
                            popupState = 5;
                        } else {
                            popupState = 0;
                        }
                    }
                } else if (questReward == 3) {
                    heroHp++;
                    this.applyQuestState(heroHp, difficultyLevel - 1, 0, 0);
                    heroMp = 0;
                    previousStage = 0;
                    pendingAction = 0;
                } else if (questReward == 4) {
                    // Reward 4 resets the quest index to 4 and raises difficultyLevel, capped at
                    // 4. heroSpeed only ever rises to match it, so it records the highest level
                    // reached.
                    heroHp = 4;
                    this.applyQuestState(heroHp, difficultyLevel - 1, 2, 0);
                    difficultyLevel++;
                    if (difficultyLevel > 4) {
                        difficultyLevel = 4;
                    }

                    if (heroSpeed < difficultyLevel) {
                        heroSpeed = difficultyLevel;
                    }
                }
            }
        } else if (heroMp == 2) {
            // Stage 2 repeats the stage-1 reward branches with no popup check. The two copies must
            // be kept in step with each other.
            if (questReward == 2) {
                if (questAmount > 0) {
                    frameTimer = 5;
                    popupState = 1100;
                } else {
                    heroHp++;
                    this.applyQuestState(heroHp, difficultyLevel - 1, 0, 0);
                    frameTimer = 0;
                    if (questType == 2) {
                        this.loadQuest(this.renderer.readResource(new StringBuffer().append("/Quest/").append(heroHp).append(".txt").toString()));
                        heroMp = 1;
                        popupState = 5;
                    } else {
                        popupState = 0;
                    }
                }
            } else if (questReward == 3) {
                heroHp++;
                this.applyQuestState(heroHp, difficultyLevel - 1, 0, 0);
                heroMp = 0;
                previousStage = 0;
                pendingAction = 0;
            } else if (questReward == 4) {
                heroHp = 4;
                this.applyQuestState(heroHp, difficultyLevel - 1, 2, 0);
                difficultyLevel++;
                if (difficultyLevel > 4) {
                    difficultyLevel = 4;
                }

                if (heroSpeed < difficultyLevel) {
                    heroSpeed = difficultyLevel;
                }
            }
        }
    }

    private boolean isFinalStage() {
        // Only two stage and quest-index pairs count as final: stage 13 at index 24, and stage 14
        // at index 31.
        if (stageId == 13) {
            if (heroHp == 24) {
                return true;
            }
        } else if (stageId == 14 && heroHp == 31) {
            return true;
        }
        return false;
    }

    private void markDropHighlights() {
        for (int index = 0; index < dropCount; index++) {
            dropHighlight[index] = false;
            // A drop is highlighted when the lead unit is within 30 horizontally of the drop and
            // from 20 to under 60 units above it, judged by the drop's y value. speed is compared
            // against x here.
            if (units[0].speed > dropPositions[index][0] - 30
                && units[0].speed < dropPositions[index][0] + 30
                && units[0].posY > dropPositions[index][1] - 60
                && units[0].posY <= dropPositions[index][1] - 20) {
                dropHighlight[index] = true;
            }
        }
    }

    private boolean findPortalAt() {
        // In a final stage, portals are not checked and confirmPending is never set.
        if (!isFinalStage()) {
            for (int index = 0; index < portalCount; index++) {
                if (units[0].speed > markers[index][0] - 30
                    && units[0].speed < markers[index][0] + 30
                    && units[0].posY > markers[index][1] - 60
                    && units[0].posY < markers[index][1]) {
                    chosenStage = portalIds[index];
                    return true;
                }
            }
            // Set only when no portal matched, so the caller can ask for confirmation.
            confirmPending = true;
        }
        return false;
    }

    private void handleMenuInput() {
        keyCode = pendingKey2;
        if (keyCode == -3) {
            renderer.onPlayback(false, 10);
            cursorCol--;
            // Wraps around the seven item tabs, 0 to 6. Each tab counts its own list, and the two
            // short lists (the accessory and consumable slots) have only 3 rows.
            if (cursorCol < 0) {
                cursorCol = 6;
            }

            cursor = 0;
            switch (cursorCol) {
                case 0:
                    itemCount = countFilledRows(3, accessorySlots);
                    break;
                case 1:
                    itemCount = countFilledRows(5, weapons);
                    break;
                case 2:
                    itemCount = countFilledRows(5, armorSlots);
                    break;
                case 3:
                    itemCount = countFilledRows(5, accessories);
                    break;
                case 4:
                    itemCount = countFilledRows(5, charmSlots);
                    break;
                case 5:
                    itemCount = countPositive(5, bombStock);
                    break;
                case 6:
                    itemCount = countFilledRows(3, consumables);
                    break;
                default:
                    break;
            }
        } else if (keyCode == -4) {
            renderer.onPlayback(false, 10);
            cursorCol++;
            if (cursorCol > 6) {
                cursorCol = 0;
            }

            cursor = 0;
            switch (cursorCol) {
                case 0:
                    itemCount = countFilledRows(3, accessorySlots);
                    break;
                case 1:
                    itemCount = countFilledRows(5, weapons);
                    break;
                case 2:
                    itemCount = countFilledRows(5, armorSlots);
                    break;
                case 3:
                    itemCount = countFilledRows(5, accessories);
                    break;
                case 4:
                    itemCount = countFilledRows(5, charmSlots);
                    break;
                case 5:
                    itemCount = countPositive(5, bombStock);
                    break;
                case 6:
                    itemCount = countFilledRows(3, consumables);
                    break;
                default:
                    break;
            }
        } else if (keyCode == -1) {
            renderer.onPlayback(false, 10);
            // When itemCount is 0 the cursor stays where it is, so an empty list is never indexed
            // with -1.
            if (itemCount > 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = itemCount - 1;
                }
            }

        } else if (keyCode == -2) {
            renderer.onPlayback(false, 10);
            if (itemCount > 0) {
                cursor++;
                if (cursor > itemCount - 1) {
                    cursor = 0;
                }
            }

        } else if (keyCode != -5 && keyCode != -6 && (keyCode == -7 || keyCode == 35)) {
            renderer.onTick();
            charmNames = null;
            popupState = 0;
        }

        resetInput();
    }

    private int countFilledRows(int limit, int[][] rows) {
        int count = 0;

        for (int index = 0; index < limit; index++) {
            // A row counts as filled only when its first column is positive. Rows are assumed
            // packed, so the count doubles as the cursor limit. Both rows and values must hold at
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
        // The save record is 851 bytes, laid out as two 44-byte blocks, 304 bytes of stages at 88,
        // 342 bytes of state at 392 and 117 chest flags at 734. The offsets must stay consistent
        // with each other, since 88 + 304 = 392, 392 + 342 = 734 and 734 + 117 = 851.
        byte[] data = new byte[851];
        // The freshly packed block goes into one of the two 44-byte blocks, chosen by frameLimit.
        // saveBuffer fills the other block, so the block not being written keeps whatever
        // saveBuffer held.
        if (this.renderer.frameLimit == 0) {
            System.arraycopy(this.packFirstStage(), 0, data, 0, 44);
            System.arraycopy(saveBuffer, 0, data, 44, 44);
        } else {
            System.arraycopy(this.saveBuffer, 0, data, 0, 44);
            System.arraycopy(this.packFirstStage(), 0, data, 44, 44);
        }

        System.arraycopy(this.packStages(), 0, data, 88, 304);
        System.arraycopy(this.packState(), 0, data, 392, 342);
        byte[] flags = new byte[117];

        // Each chest flag is stored as one byte, 1 for opened and 0 for not. Exactly 117 entries
        // are read, so chestOpened must have at least 117 elements.
        for (int index = 0; index < 117; index++) {
            if (chestOpened[index]) {
                flags[index] = 1;
            } else {
                flags[index] = 0;
            }
        }

        System.arraycopy(flags, 0, data, 734, 117);
        this.renderer.writeRecordStore("savedata.sav", data);
    }

    private void updatePlayTime() {
        // Elapsed seconds since playStartMillis, plus heroLevel, which is added as a carried-over
        // second count. The millisecond clock is cut to int before the subtraction, so
        // playStartMillis must have been taken the same way for the difference to stay correct
        // when the cut value wraps.
        playSeconds3 = ((int) System.currentTimeMillis() - playStartMillis) / 1000 + heroLevel;
        // Splits the total into h:m:s. For example, 3725 seconds gives 1 hour, then (3725 - 3600)
        // / 60 = 2 minutes and 125 % 60 = 5 seconds.
        playHours = playSeconds3 / 3600;
        playMinutes = (playSeconds3 - 3600 * playHours) / 60;
        playSeconds = (playSeconds3 - 3600 * playHours) % 60;
    }

    private void handleSetupInput() {
        // State 3 is the confirmed-save state. The map position is stored, then the save runs
        // once, and the state moves on to 4 so the save does not repeat on the next frame.
        if (state == 3) {
            int[] position = new int[2];
            position[0] = ScreenUtils.mapX;
            position[1] = ScreenUtils.mapY;
            this.renderer.recordStore.saveMapPosition(position, "sjm");
            saveGame();
            state = 4;
        } else {
            updatePlayTime();
        }

        keyCode = pendingKey2;
        if (keyCode == -3) {
            if (state == 0) {
                renderer.onPlayback(false, 10);
                detailOffset = 0;
                cursor = 0;
                cursorCol--;
                if (cursorCol < 0) {
                    cursorCol = 5;
                }

                // Entering tab 2 restarts the help list at page 1. Pages are numbered from 1.
                if (cursorCol == 2) {
                    level = 1;
                    itemCount = countFilledRows(50, helpLines);
                    pageCount = pageCountFor(itemCount);
                }
            }

        } else if (keyCode == -4) {
            if (state == 0) {
                renderer.onPlayback(false, 10);
                detailOffset = 0;
                cursor = 0;
                cursorCol++;
                if (cursorCol > 5) {
                    cursorCol = 0;
                }

                if (cursorCol == 2) {
                    level = 1;
                    itemCount = countFilledRows(50, helpLines);
                    pageCount = pageCountFor(itemCount);
                }
            }

        } else if (keyCode == -1) {
            if (state == 0) {
                if (cursorCol == 0) {
                    renderer.onPlayback(false, 10);
                    cursor--;
                    if (cursor < 0) {
                        cursor = partySize - 1;
                    }
                } else if (cursorCol == 2) {
                    renderer.onPlayback(false, 10);
                    if (pageCount > 0) {
                        cursor--;
                        if (cursor < 0) {
                            level--;
                            if (level < 1) {
                                level = pageCount;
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
                    renderer.onPlayback(false, 10);
                    detailOffset--;
                    if (detailOffset < 0) {
                        detailOffset = scrollLimit - 1;
                    }
                } else if (cursorCol == 5) {
                    renderer.onPlayback(false, 10);
                    cursor--;
                    if (cursor < 0) {
                        cursor = 2;
                    }
                }
            }

        } else if (keyCode == -2) {
            if (state == 0) {
                if (cursorCol == 0) {
                    renderer.onPlayback(false, 10);
                    cursor++;
                    if (cursor > partySize - 1) {
                        cursor = 0;
                    }
                } else if (cursorCol == 2) {
                    renderer.onPlayback(false, 10);
                    if (pageCount > 0) {
                        cursor++;
                        // On the last page the cursor wraps to page 1 once it passes the final
                        // entry, which is index itemCount % 5 - 1, or 4 when the page is full.
                        if (level == pageCount) {
                            if (itemCount % 5 == 0) {
                                if (cursor > 4) {
                                    cursor = 0;
                                    level = 1;
                                }
                            } else if (cursor > itemCount % 5 - 1) {
                                cursor = 0;
                                level = 1;
                            }
                        } else if (cursor > 4) {
                            cursor = 0;
                            level++;
                        }
                    }
                } else if (cursorCol == 4) {
                    renderer.onPlayback(false, 10);
                    detailOffset++;
                    if (detailOffset > scrollLimit - 1) {
                        detailOffset = 0;
                    }
                } else if (cursorCol == 5) {
                    renderer.onPlayback(false, 10);
                    cursor++;
                    if (cursor > 2) {
                        cursor = 0;
                    }
                }
            }

        } else if (keyCode != -5 && keyCode != -6) {
            if (keyCode == -7) {
                if (state == 0) {
                    byte[] settings = new byte[]{(byte) this.renderer.playerLevel, (byte) this.renderer.playerSpeed, (byte) this.renderer.playerLives};
                    this.renderer.writeRecordStore("tntsetup.sav", settings);
                    labelNames = null;
                    dialogLines = null;
                    hintLines = null;
                    tipLines = null;
                    this.renderer.onTick();
                    popupState = 0;
                    this.renderer.musicEnabled = 0;
                    this.renderer.requestCommand(5, 1);
                    this.renderer.playMusic(true, 1);
                } else if (state == 2) {
                    state = 0;
                } else if (state == 5) {
                    state = 0;
                }
            }

        } else if (state == 0) {
            if (cursorCol == 0) {
                renderer.onPlayback(false, 11);
                // Dead party members open no equipment popup. State 1 is used as a notice instead.
                if (units[cursor].alive) {
                    if (charmNames == null) {
                        byte[] charmData = this.renderer.readResource("/txt/charm_data.txt");
                        charmNames = this.renderer.parseStrings(charmData, 4);
                    }

                    category = 0;
                    selected = 0;
                    popupState = 7;
                } else {
                    state = 1;
                }
            } else if (cursorCol == 3) {
                renderer.onPlayback(false, 11);
                if (!isFinalStage()) {
                    state = 2;
                } else {
                    state = 6;
                }
            } else if (cursorCol == 5) {
                if (cursor == 0) {
                    // Toggles between 0 and 2. Any other value also becomes 2.
                    renderer.playerLevel = (renderer.playerLevel == 2 ? 0 : 2);
                    renderer.setVolume(renderer.playerLevel);
                    renderer.onPlayback(false, 11);
                } else if (cursor == 1) {
                    renderer.onPlayback(false, 11);
                    renderer.playerSpeed++;
                    if (renderer.playerSpeed > 3) {
                        renderer.playerSpeed = 0;
                    }

                    // Speeds 0 to 3 map to 110, 90, 70 and 50.
                    ScreenUtils.mode = 110 - renderer.playerSpeed * 20;
                } else if (cursor == 2) {
                    renderer.onPlayback(false, 11);
                    renderer.onPlayback(false, 11);
                    state = 5;
                } else if (cursor == 3) {
                    renderer.onPlayback(false, 11);
                    state = 5;
                }
            }
        } else if (state == 2) {
            renderer.onPlayback(false, 11);
            state = 3;
        } else if (state == 5) {
            byte[] settings = new byte[]{(byte) this.renderer.playerLevel, (byte) this.renderer.playerSpeed, (byte) this.renderer.playerLives};
            this.renderer.writeRecordStore("tntsetup.sav", settings);
            this.renderer.onHide();
            this.renderer.screenState = 200;
            this.renderer.musicEnabled = 0;
            this.renderer.requestCommand(5, 1);
            this.renderer.playMusic(true, 1);
        }

        // States 1, 4 and 6 are plain notices, and any -7 press returns to state 0.
        if ((state == 1 || state == 4 || state == 6) && keyCode == -7) {
            System.out.println("ddfgggh");
            state = 0;
        }

        resetInput();
    }

    private void handleEquipInput(int slot) {
        keyCode = pendingKey2;
        if (keyCode == -3) {
            if (state == 0) {
                renderer.onPlayback(false, 10);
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
                    itemCount = countFilledRows(3, accessorySlots);
                } else if (category == 3) {
                    selected = units[slot].controlMode;
                }
            }

        } else if (keyCode == -4) {
            if (state == 0) {
                renderer.onPlayback(false, 10);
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
                    itemCount = countFilledRows(3, accessorySlots);
                } else if (category == 3) {
                    selected = units[slot].controlMode;
                }
            }

        } else if (keyCode == -1) {
            if (state == 0) {
                renderer.onPlayback(false, 10);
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
                renderer.onPlayback(false, 10);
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
            renderer.onPlayback(false, 11);
            if (category == 0) {
                if (selected == 0) {
                    units[cursor].setEffect(0);
                } else if (selected == 1) {
                    units[cursor].setEffect(1);
                } else if (selected == 2) {
                    units[cursor].setEffect(2);
                }
            } else if (category == 1) {
                if (selected == 0) {
                    itemKind = units[cursor].getRow();
                    itemCursor = 0;
                    switch (itemKind) {
                        case 1:
                            itemCount = countFilledRows(5, weapons);
                            popupState = 8;
                            break;
                        case 2:
                            itemCount = countFilledRows(5, armorSlots);
                            popupState = 8;
                            break;
                        case 3:
                            itemCount = countFilledRows(5, accessories);
                            popupState = 8;
                            break;
                        case 4:
                            itemCount = countFilledRows(5, charmSlots);
                            popupState = 8;
                            break;
                        default:
                            break;
                    }
                } else if (selected == 1) {
                    itemKind = 5;
                    itemCursor = 0;
                    itemCount = countPositive(5, bombStock);
                    popupState = 8;
                } else if (selected == 2) {
                    if (units[cursor].unitType == 0) {
                        itemKind = 6;
                        itemCursor = 0;
                        itemCount = countFilledRows(3, consumables);
                        popupState = 8;
                    } else {
                        state = 1;
                    }
                }
            } else if (category == 2) {
                // Column 1 is the remaining count. Column 0, minus 60, indexes itemIds, so ids
                // stored there must be at least 60.
                if (accessorySlots[selected][1] > 0) {
                    units[cursor].applyRecovery(itemIds[accessorySlots[selected][0] - 60], 0);
                    accessorySlots[selected][1]--;
                }
            }
        } else if (state == 1) {
            state = 0;
        }

        resetInput();
    }

    private void handleItemInput() {
        keyCode = pendingKey2;
        if (keyCode == -1) {
            renderer.onPlayback(false, 10);
            if (itemCount > 0) {
                itemCursor--;
                if (itemCursor < 0) {
                    itemCursor = itemCount - 1;
                }
            }
        } else if (keyCode == -2) {
            renderer.onPlayback(false, 10);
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
            renderer.onPlayback(false, 11);
            int[] offsets = new int[2];
            switch (itemKind) {
                case 1:
                    if (weapons[itemCursor][0] > 0) {
                        offsets = units[cursor].getTileOffsets(1);
                        // Swap: the unit's current item is read first, the chosen one is equipped,
                        // and the old one is written back into the same slot. Reading first is
                        // what keeps the old item from being lost.
                        units[cursor].setTileOffsets(itemTable, 1, weapons[itemCursor][0], weapons[itemCursor][1]);
                        weapons[itemCursor][0] = offsets[0];
                        weapons[itemCursor][1] = offsets[1];
                        popupState = 7;
                    }
                    break;
                case 2:
                    if (armorSlots[itemCursor][0] > 0) {
                        offsets = units[cursor].getTileOffsets(2);
                        units[cursor].setTileOffsets(itemTable, 2, armorSlots[itemCursor][0], armorSlots[itemCursor][1]);
                        armorSlots[itemCursor][0] = offsets[0];
                        armorSlots[itemCursor][1] = offsets[1];
                        popupState = 7;
                    }
                    break;
                case 3:
                    if (accessories[itemCursor][0] > 0) {
                        offsets = units[cursor].getTileOffsets(3);
                        units[cursor].setTileOffsets(itemTable, 3, accessories[itemCursor][0], accessories[itemCursor][1]);
                        accessories[itemCursor][0] = offsets[0];
                        accessories[itemCursor][1] = offsets[1];
                        popupState = 7;
                    }
                    break;
                case 4:
                    if (charmSlots[itemCursor][0] > 0) {
                        offsets = units[cursor].getTileOffsets(4);
                        units[cursor].setTileOffsets(itemTable, 4, charmSlots[itemCursor][0], charmSlots[itemCursor][1]);
                        charmSlots[itemCursor][0] = offsets[0];
                        charmSlots[itemCursor][1] = offsets[1];
                        popupState = 7;
                    }
                    break;
                case 5:
                    if (bombStock[itemCursor] > 0) {
                        offsets = units[cursor].getTileOffsets(5);
                        units[cursor].setTileOffsets(itemTable, 5, bombStock[itemCursor], 0);
                        bombStock[itemCursor] = offsets[0];
                        popupState = 7;
                    }
                    break;
                case 6:
                    if (consumables[itemCursor][1] > 0) {
                        // Each consumable is applied with 18000 as the effect duration. When the
                        // count reaches 0 the row is removed and the cursor resets so it cannot
                        // point past the shortened list.
                        units[cursor].applyTimedEffect(consumables[itemCursor][0], 18000);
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

    private void handleTravelInput() {
        keyCode = pendingKey2;
        if (keyCode == -1) {
            if (state == 0) {
                renderer.onPlayback(false, 10);
                cursor--;
                if (cursor < 0) {
                    cursor = 3;
                }
            }
        } else if (keyCode == -2) {
            if (state == 0) {
                renderer.onPlayback(false, 10);
                cursor++;
                if (cursor > 3) {
                    cursor = 0;
                }
            }
        } else if (keyCode != -5 && keyCode != -6) {
            if (keyCode == -7) {
                if (state == 0) {
                    this.renderer.onTick();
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
            renderer.onPlayback(false, 11);
            // Picking the current level goes to notice 1. Picking an unlocked level goes to
            // confirm 2. Picking a locked level goes to notice 3.
            if (difficultyLevel == cursor + 1) {
                state = 1;
            } else if (heroSpeed >= cursor + 1) {
                state = 2;
            } else {
                state = 3;
            }
        } else if (state == 2) {
            // The confirmed travel resets the quest index to 4 for the chosen level.
            difficultyLevel = cursor + 1;
            heroHp = 4;
            this.applyQuestState(heroHp, difficultyLevel - 1, 2, 0);
            state = 0;
        }

        resetInput();
    }

}
