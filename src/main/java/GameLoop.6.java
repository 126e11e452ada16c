/**
 * Per-frame driver: updateFrame dispatches on pendingAction (0 init, 500 loading, 2000 field with
 * NPCs, 3000 battle) and, inside the field and battle states, on popupState, where 0 means normal
 * play and every other value routes input to a popup handler.
 */
public class GameLoop implements Runnable {

    private GameScreen screen;
    private int exitCode;
    private int pendingAction;
    private int popupState;
    private int frameTimer;
    private int state;
    /** X坐标游标 0-12 */
    private int cursorCol;
    /** Y坐标游标 0-8*/
    private int cursor;
    private int category;
    private int selected;
    private int itemCount;
    private int detailOffset;
    private int scrollLimit;
    private int keyCode;
    /** 当前捕获的原始按键常量 */
    private int pendingKey2;
    private int frameCounter;
    private int animTick;
    private int reloadTimer;
    private int blinkStep;
    private boolean busy;
    private boolean hideHud;
    private byte[] stageMap;
    private int[] itemIds;
    private boolean loaded;
    private Hero[] units;
    private Actor2[] enemies;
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
    private int dropCount;
    private int[][] dropPositions;
    private boolean[] dropHighlight;
    private int stageId;
    private int previousStage;
    private int chosenStage;
    private boolean awaitingJump;
    private int lootId;
    private int bonusGold;
    private int hitTimer;
    private int gold;
    private int budget;
    private int[][] accessorySlots;
    private int[][] weapons;
    private int[][] charmSlots;
    private int[] bombStock;
    private int[][] bagItems;
    private String[] jobNames;
    private String[] charmNames;
    private int messageCount;
    private int messageIndex;
    private int mode;
    private int charBase;
    private int chapter;
    private String[] messages;
    private String[] dialogLines;
    private String[] hintLines;
    private int hours;
    private int price;
    private int questIndex;
    private int selectedItem;
    private int questReward;
    private int playerLevel;
    private int questKind;
    private int questItem2;
    private int maxStat;
    private int questProgress;
    private int questType;
    private int activeNpcId;
    private int questAmount;
    private int flashTimer;
    private String[] labelNames;
    private byte musicId;
    private int difficultyLevel;
    private boolean pendingConfirm;
    private int delayCount;
    private int[] drawBuffer;
    private int[] drawOrder;
    public int nextScene;
    int sceneFlag;

    /**
     * Runs one frame. Each branch only reads pendingKey2 and mutates state; pendingAction and
     * popupState set here take effect on the next frame, so no branch falls through into another
     * within the same call.
     */
    private void updateFrame() {
        switch (pendingAction) {

        case 0: // init
            screen.clearImages();
            screen.resetState();
            screen.onTick();
            loaded = false;
            animTick = -1;
            // Starts this object's run method on a new thread. Case 500 then waits on the loaded
            // flag, so the loading work and the frame loop overlap until loaded turns true.
            new Thread(this).start();
            byte[] data = null;
            // Moves on to loading at once so the init branch, which starts the thread, runs only
            // once per reload.
            pendingAction = 500;
            break;

        case 500: // loading
            // Waits until at least 13 loading frames have passed (animTick counts up from -1) and
            // the loading thread has reported done, so the loading screen never just flashes.
            if (animTick > 12 && loaded) {
                screen.requestCommand(9, 0);
                screen.advanceDisplay();
                resetInput();
                blinkStep = 0;
                animTick = -1;
                // Hands control to whatever state Menu.startState names, not to a fixed value.
                pendingAction = Menu.startState;
            }
            break;

        case 2000: // field with NPCs
            // blinkStep climbs by one per frame and stops at 23.
            if (blinkStep < 23) blinkStep++;
            updateCountdown();
            advanceQuest();

            if (popupState == 0) {
                keyCode = resolveKey(pendingKey2, frameCounter);

                // choiceCounts is a shared mailbox that other code fills in. Slot 0 is healing for
                // the whole party and slots 1 and 2 are a knockback pair. Each is consumed once
                // and zeroed here so it applies for one frame only.
                if (choiceCounts[0] > 0) {
                    for (int i = 0; i < partySize; i++)
                        units[i].addHealth(choiceCounts[0]);
                    choiceCounts[0] = 0;
                }
                if (choiceCounts[1] > 0) {
                    for (int i = 0; i < partySize; i++)
                        units[i].applyKnockback(choiceCounts[1], choiceCounts[2]);
                    choiceCounts[1] = 0; choiceCounts[2] = 0;
                }

                // While the hero's action runs, every key is dropped, but the per-frame updates
                // below still run.
                if (units[0].isActing()) {
                    // input ignored while the hero is acting
                } else if (keyCode == -1 || keyCode == -2 || keyCode == -3 || keyCode == -4) {
                    units[0].applyChoice(keyCode, npcs);
                } else if (keyCode == -5) {
                    // When standing on a portal, a confirm reloads the level through pendingAction
                    // 0 with chosenStage set to the current stageId. Without pendingConfirm, the
                    // key falls through to a normal turn.
                    if (awaitingJump) {
                        if (pendingConfirm) {
                            nextScene = -1;
                            screen.resetState();
                            chosenStage = stageId;
                            pendingAction = 0;
                        } else {
                            screen.requestCommand(4, 3);
                            units[0].beginTurn(keyCode);
                        }
                    } else if (lastY > -1) {
                        cursorCol = 0; cursor = 0; state = 0;
                        // Area indices 15 to 22, except 20, open a scripted talk. frameTimer
                        // stores the popup state to return to after the dialog: (areaIndex - 14) *
                        // 100, so area 19 gives 500 and area 21 gives 700.
                        if (npcs[lastY].areaIndex >= 15 && npcs[lastY].areaIndex != 23 && npcs[lastY].areaIndex != 20) {
                            if (npcs[lastY].areaIndex < 23) {
                                screen.resetState();
                                frameTimer = (npcs[lastY].areaIndex - 14) * 100;
                                parseMessages(screen.readResource(
                                        "/Talk/" + npcs[lastY].areaIndex + "-" + 0 + ".txt"));
                                if (frameTimer == 500) { state = 0; }
                                else if (frameTimer == 700) { itemCount = countFilledRows(5, weapons); }
                                else if (frameTimer == 800) { price = units[0].level * 20; }
                                popupState = 5;
                            }
                        } else if (activeNpcId == npcs[lastY].areaIndex) {
                            if (selectedItem == 1) {
                                int idx = -1;
                                if (questKind == 2) {
                                    itemCount = countFilledRows(50, bagItems);
                                    for (int i = 0; i < itemCount; i++) {
                                        if (questItem2 == bagItems[i][0]) { idx = i; break; }
                                    }
                                    if (questProgress >= maxStat && idx > -1) {
                                        // Deducts the required amount. When a stack reaches zero
                                        // or below, the row is removed so the filled rows stay
                                        // packed at the front, which countFilledRows relies on.
                                        bagItems[idx][1] -= maxStat;
                                        if (bagItems[idx][1] <= 0) bagItems = removeRow(bagItems, idx, itemCount);
                                        selectedItem = 2;
                                    }
                                } else if (questKind == 5) {
                                    for (int i = 0; i < 3; i++) {
                                        if (questItem2 == accessorySlots[i][0]) { idx = i; break; }
                                    }
                                    if (questProgress >= maxStat && idx > -1) {
                                        accessorySlots[idx][1] -= maxStat;
                                        selectedItem = 2;
                                    }
                                }
                            }
                            if (selectedItem == 2) {
                                if (questType == 1) {
                                    // A positive questAmount goes to the reward popup (1100)
                                    // first. frameTimer 5 makes the dialog return to popup 5.
                                    if (questAmount > 0) { frameTimer = 5; popupState = 1100; }
                                    else {
                                        questIndex++;
                                        // The next quest loads right away. Its dialog shows only
                                        // when questReward is 2.
                                        loadQuest(questIndex, difficultyLevel - 1, 0, 0);
                                        frameTimer = 0;
                                        if (questReward == 2) {
                                            parseMessages(screen.readResource("/Quest/" + questIndex + ".txt"));
                                            selectedItem = 1; popupState = 5;
                                        } else { popupState = 0; }
                                    }
                                } else if (questType == 2) {
                                } else if (questType == 3) {
                                }
                            } else {
                                frameTimer = 0;
                                // Picks the dialog variant from the NPC's table, indexed by
                                // questIndex. The table must have an entry for every quest index
                                // reached, or this throws.
                                byte talkSuffix = screen.readResource(
                                        "/Talk/npctalk" + npcs[lastY].areaIndex + ".dat")[questIndex];
                                parseMessages(screen.readResource(
                                        "/Talk/" + npcs[lastY].areaIndex + "-" + talkSuffix + ".txt"));
                                popupState = 5;
                            }
                        } else {
                            frameTimer = 0;
                            byte talkSuffix = screen.readResource(
                                    "/Talk/npctalk" + npcs[lastY].areaIndex + ".dat")[questIndex];
                            parseMessages(screen.readResource(
                                    "/Talk/" + npcs[lastY].areaIndex + "-" + talkSuffix + ".txt"));
                            popupState = 5;
                        }
                    } else {
                        screen.requestCommand(4, 3);
                        units[0].beginTurn(keyCode);
                    }
                    resetInput();
                } else if (keyCode == 49) {
                    if (units[0].triggerUltimate()) { screen.requestCommand(5, 1); activeActor = 0; popupState = 3; }
                    resetInput();
                } else if (keyCode == 51) {
                    // The three quick-use keys consume the three accessory slots. Item ids from 60
                    // upward map to itemIds starting at 0, so slot ids must be 60 or more here.
                    if (accessorySlots[0][1] > 0) { units[0].applyRecovery(itemIds[accessorySlots[0][0] - 60], 1); accessorySlots[0][1]--; }
                } else if (keyCode == 55) {
                    if (accessorySlots[1][1] > 0) { units[0].applyRecovery(itemIds[accessorySlots[1][0] - 60], 1); accessorySlots[1][1]--; }
                } else if (keyCode == 57) {
                    if (accessorySlots[2][1] > 0) { units[0].applyRecovery(itemIds[accessorySlots[2][0] - 60], 1); accessorySlots[2][1]--; }
                } else if (keyCode == 42) {
                    // Finds the grid cell of the current stage in the 13x9 (117) map. If the stage
                    // appears more than once, the last match wins.
                    for (int i = 0; i < 117; i++) { if (stageId == stageMap[i]) { cursorCol = i % 13; cursor = i / 13; } }
                    state = 0; popupState = 1200;
                } else if (keyCode == -6) {
                    screen.resetState();
                    byte[] h1 = screen.readResource("/txt/help.txt");
                    dialogLines = screen.parseStrings(h1, 56);
                    byte[] h2 = screen.readResource("/txt/setup.txt");
                    hintLines = screen.parseStrings(h2, 12);
                    // Drops the raw byte buffers once they are parsed, to free memory early.
                    h1 = h2 = null;
                    loadQuestData();
                    detailOffset = 0; scrollLimit = 14; cursorCol = 0; cursor = 0; state = 0;
                    popupState = 2; resetInput();
                } else if (keyCode == 35) {
                    screen.resetState();
                    if (charmNames == null) {
                        byte[] c = screen.readResource("/txt/charm_data.txt");
                        charmNames = screen.parseStrings(c, 4);
                    }
                    cursorCol = 0; cursor = 0;
                    itemCount = countFilledRows(3, accessorySlots);
                    popupState = 6; resetInput();
                } else if (keyCode == 48) {
                    // busyFlag cycles through 0, 1, 2, 3.
                    screen.busyFlag++;
                    if (screen.busyFlag > 3) screen.busyFlag = 0;
                } else if (keyCode == -7) {
                    if (!hideHud) hideHud = true; else hideHud = false;
                } else if (keyCode == 0) {
                    units[0].setAction(keyCode);
                }

                scores[0] = units[0].getHpPercent();
                units[0].tick();
                units[0].updateTimers();
                units[0].regenHp(animTick);
                // Companions start at index 1 and follow the hero's speed and position. Index 0 is
                // always the hero.
                for (int i = 1; i < partySize; i++) {
                    scores[i] = units[i].getHpPercent();
                    units[i].updateChoice(units[0].speed, units[0].posX, units[0].posY, npcs);
                    units[i].tick();
                    units[i].updateTimers();
                    units[i].regenHp(animTick);
                }
                for (int i = 0; i < npcCount; i++) {
                    npcs[i].updateHint(difficultyLevel, questIndex, selectedItem, playerLevel, questType, activeNpcId, musicId);
                }

                markDropHighlights();
                awaitingJump = findPortalAt();

                lastY = -1;
                // Only the first active NPC whose box, padded by 10 on the sides, 5 below and 15
                // above, overlaps the hero is checked. If that NPC is the named merchant, lastY
                // stays -1 and the loop still stops.
                for (int i = 0; i < npcCount; i++) {
                    if (!npcs[i].active) continue;
                    if (units[0].right < npcs[i].leftX - 10 || units[0].top > npcs[i].anchorY + 5
                            || units[0].bottom < npcs[i].topY - 15 || units[0].left > npcs[i].rightX + 10) continue;
                    if (!npcs[i].areaName.trim().equals("\u65f6\u7a7a\u5546\u4eba'\u5207\u514b'")) lastY = i;
                    break;
                }

                // Once started (reloadTimer >= 0), the timer counts three frames and then forces a
                // full reload.
                if (reloadTimer > 2) pendingAction = 0;
                else if (reloadTimer > -1) reloadTimer++;

                updateScroll(units[0].posX, units[0].posY);
                buildSortList(1);
                screen.advanceDisplay();

            } else if (popupState == 2) {
                screen.musicEnabled = 1;
                screen.resetRequest();
                handleSetupInput();
            } else if (popupState == 3) {
                if (activeActor > -1) {
                    if (units[activeActor].isReady()) { popupState = 0; activeActor = -1; }
                } else { popupState = 0; }
            } else if (popupState == 5) {
                keyCode = pendingKey2;
                if (keyCode == -5 || keyCode == -6) {
                    // The dialog pager treats mode as the count of revealed characters and
                    // charBase as the page offset, with chapter * 2 characters per page. The first
                    // press fills the page, the next press turns it, and at the end of a message
                    // it moves to the next one. After the last message it returns to popupState
                    // frameTimer.
                    if (mode >= messages[messageIndex].length() - charBase) {
                        messageIndex++;
                        if (messageIndex < messageCount) { mode = 0; charBase = 0; }
                        else { popupState = frameTimer; }
                    } else if (mode >= chapter * 2) { charBase += chapter * 2; mode = 0; }
                    else { mode = chapter * 2; }
                } else if (keyCode == -7) {
                    // Skipping the whole dialog is allowed only when difficultyLevel is above 1.
                    if (difficultyLevel > 1) popupState = frameTimer;
                }
                resetInput();

            } else if (popupState == 6) {
                handleMenuInput();
            } else if (popupState == 7) {
                handleEquipInput(cursor);
            } else if (popupState == 8) {
                handleItemInput();
            } else if (popupState == 100) {
                handleTravelInput();
            } else if (popupState == 200) {
                updatePlacement();
            } else if (popupState == 300) {
                updateBattle();
            } else if (popupState == 400) {
                update();
            } else if (popupState == 500) {
                confirmPending();
            } else if (popupState == 700) {
                handleBuy();
            } else if (popupState == 800) {
                handleStageSelect();
            } else if (popupState == 1100) {
                completeQuest();
            } else if (popupState == 1200) {
                handleMapCursor();
            }
            break;

        case 3000: // battle
            if (blinkStep < 23) blinkStep++;
            updateCountdown();
            advanceQuest();

            if (popupState == 0) {
                keyCode = resolveKey(pendingKey2, frameCounter);

                boolean sndFlag = false;
                boolean sndKill = false;
                // Applies the hits queued in actorInputs and then clears all 8 slots for each
                // actor, so a hit is never applied twice.
                for (int i = 0; i < partySize; i++) {
                    boolean hit = units[i].applyDamage(actorInputs[i], difficultyLevel);
                    if (i == 0 && hit) sndFlag = true;
                    for (int j = 0; j < 8; j++) actorInputs[i][j] = 0;
                }
                for (int i = 0; i < enemyCount; i++) {
                    if (itemSlots[i] > 0) {
                        boolean killed = enemies[i].fire(itemSlots[i], flags[i]);
                        // The hero-hit sound takes priority over the kill sound.
                        if (!sndFlag && killed) sndKill = true;
                        itemSlots[i] = 0; flags[i] = false;
                    }
                }
                if (sndFlag) screen.requestCommand(8, 2);
                else if (sndKill) screen.requestCommand(7, 2);

                if (choiceCounts[0] > 0) {
                    for (int i = 0; i < partySize; i++) units[i].addHealth(choiceCounts[0]);
                    choiceCounts[0] = 0;
                }
                if (choiceCounts[1] > 0) {
                    for (int i = 0; i < partySize; i++) units[i].applyKnockback(choiceCounts[1], choiceCounts[2]);
                    choiceCounts[1] = 0; choiceCounts[2] = 0;
                }

                if (units[0].isActing()) {
                } else if (keyCode == -3 || keyCode == -2 || keyCode == -4 || keyCode == -1) {
                    units[0].handleAction(keyCode, enemies);
                } else if (keyCode == -5) {
                    if (awaitingJump) {
                        if (pendingConfirm) {
                            screen.resetState();
                            chosenStage = stageId;
                            pendingAction = 0;
                        } else {
                            screen.requestCommand(4, 3);
                            units[0].chooseTarget(keyCode, enemies);
                        }
                    } else {
                        screen.requestCommand(4, 3);
                        units[0].chooseTarget(keyCode, enemies);
                    }
                    resetInput();
                } else if (keyCode == 49) {
                    if (units[0].triggerUltimate()) { screen.requestCommand(5, 1); activeActor = 0; popupState = 3; }
                    resetInput();
                } else if (keyCode == 51) {
                    if (accessorySlots[0][1] > 0) { units[0].applyRecovery(itemIds[accessorySlots[0][0] - 60], 1); accessorySlots[0][1]--; }
                } else if (keyCode == 55) {
                    if (accessorySlots[1][1] > 0) { units[0].applyRecovery(itemIds[accessorySlots[1][0] - 60], 1); accessorySlots[1][1]--; }
                } else if (keyCode == 57) {
                    if (accessorySlots[2][1] > 0) { units[0].applyRecovery(itemIds[accessorySlots[2][0] - 60], 1); accessorySlots[2][1]--; }
                } else if (keyCode == 42) {
                    for (int i = 0; i < 117; i++) { if (stageId == stageMap[i]) { cursorCol = i % 13; cursor = i / 13; } }
                    state = 0; popupState = 1200;
                } else if (keyCode == -6) {
                    screen.resetState();
                    byte[] h1 = screen.readResource("/txt/help.txt");
                    dialogLines = screen.parseStrings(h1, 56);
                    byte[] h2 = screen.readResource("/txt/setup.txt");
                    hintLines = screen.parseStrings(h2, 12);
                    h1 = h2 = null;
                    loadQuestData();
                    detailOffset = 0; scrollLimit = 14; cursorCol = 0; cursor = 0; state = 0;
                    popupState = 2; resetInput();
                } else if (keyCode == 35) {
                    screen.resetState();
                    if (charmNames == null) {
                        byte[] c = screen.readResource("/txt/charm_data.txt");
                        charmNames = screen.parseStrings(c, 4);
                    }
                    cursorCol = 0; cursor = 0;
                    itemCount = countFilledRows(3, accessorySlots);
                    popupState = 6; resetInput();
                } else if (keyCode == 48) {
                    screen.busyFlag++;
                    if (screen.busyFlag > 3) screen.busyFlag = 0;
                } else if (keyCode == -7) {
                    if (!hideHud) hideHud = true; else hideHud = false;
                } else if (keyCode == 0) {
                    units[0].applyAction(keyCode, enemies);
                }

                scores[0] = units[0].getHpPercent();
                units[0].tick();
                units[0].updateTimers();
                // Hero death starts the defeat dialog in popup 1. That dialog's end costs level *
                // 100 gold, floored at 0, and reloads through stage 0.
                if (units[0].isDead()) { parseMessages(screen.readResource("/Talk/0-0.txt")); popupState = 1; }

                for (int i = 1; i < partySize; i++) {
                    scores[i] = units[i].getHpPercent();
                    units[i].updateInput(units[0].speed, units[0].posX, units[0].posY, enemies, units[0].getTargetIndex());
                    units[i].tick();
                    units[i].updateTimers();
                }
                for (int i = 0; i < enemyCount; i++) {
                    enemies[i].update(units, enemies);
                    enemies[i].updateTimers();
                    // The reward is given only while no popup is open, so a death on this same
                    // frame suppresses the loot.
                    if (enemies[i].isReady() && popupState == 0) {
                        // Experience shares by party size, hero first: 1 gives 100%; 2 gives
                        // 60/40; 3 gives 40/30/30; 4 gives 40/20/20/20. For example, with bonus 50
                        // and 3 members the split is 20/15/15, and integer division rounds it
                        // down.
                        switch (partySize) {
                        case 1: if (units[0].alive) units[0].addExperience(enemies[i].bonus); break;
                        case 2:
                            if (units[0].alive) units[0].addExperience(enemies[i].bonus * 60 / 100);
                            for (int j = 1; j < partySize; j++) { if (units[j].alive) units[j].addExperience(enemies[i].bonus * 40 / 100); }
                            break;
                        case 3:
                            if (units[0].alive) units[0].addExperience(enemies[i].bonus * 40 / 100);
                            for (int j = 1; j < partySize; j++) { if (units[j].alive) units[j].addExperience(enemies[i].bonus * 30 / 100); }
                            break;
                        case 4:
                            if (units[0].alive) units[0].addExperience(enemies[i].bonus * 40 / 100);
                            for (int j = 1; j < partySize; j++) { if (units[j].alive) units[j].addExperience(enemies[i].bonus * 20 / 100); }
                            break;
                        }
                        lootId = enemies[i].rollReward();
                        // Loot 99 is a coin. budget is capped at 100000, and past the cap the gold
                        // increment is skipped. Ids below 51 go to the 50-slot bag and ids 51 to
                        // 64 to the three accessory slots. Stacks stop at 999, and if there is no
                        // free slot the item is lost. Larger ids pay lootId / 100 gold, so 250
                        // pays 2.
                        if (lootId == 99) {
                            budget++;
                            if (budget > 100000) budget = 100000; else gold++;
                        } else if (lootId < 51) {
                            for (int j = 0; j < 50; j++) {
                                if (bagItems[j][0] == lootId) { bagItems[j][1]++; if (bagItems[j][1] > 999) bagItems[j][1] = 999; break; }
                                else if (bagItems[j][0] == 0) { bagItems[j][0] = lootId; bagItems[j][1]++; if (bagItems[j][1] > 999) bagItems[j][1] = 999; break; }
                            }
                        } else if (lootId < 65) {
                            for (int j = 0; j < 3; j++) {
                                if (accessorySlots[j][0] == lootId) { accessorySlots[j][1]++; if (accessorySlots[j][1] > 999) accessorySlots[j][1] = 999; break; }
                                else if (accessorySlots[j][0] == 0) { accessorySlots[j][0] = lootId; accessorySlots[j][1]++; if (accessorySlots[j][1] > 999) accessorySlots[j][1] = 999; break; }
                            }
                        } else { bonusGold = lootId / 100; gold += bonusGold; }
                        hitTimer = 0;
                        if (selectedItem == 1) {
                            if (questKind == 2) { if (questItem2 == lootId) { questProgress++; flashTimer = 1; } }
                            else if (questKind == 3) { if (questItem2 == enemies[i].kind) { questProgress++; if (questProgress == maxStat) selectedItem = 2; } }
                        }
                    }
                }

                markDropHighlights();
                awaitingJump = findPortalAt();
                updateScroll(units[0].posX, units[0].posY);

                // The loot banner shows for about 20 frames and then clears.
                if (hitTimer > 19) { hitTimer = -1; bonusGold = 0; lootId = 0; }
                else if (hitTimer > -1) hitTimer++;
                if (flashTimer > 20) flashTimer = 0;
                else if (flashTimer > 0) flashTimer++;

                buildSortList(2);
                screen.advanceDisplay();

            } else if (popupState == 1) {
                keyCode = pendingKey2;
                if (keyCode == -5 || keyCode == -6) {
                    if (mode >= messages[messageIndex].length() - charBase) {
                        gold -= units[0].level * 100; if (gold < 0) gold = 0;
                        exitCode = 2; popupState = 0; chosenStage = 0; pendingAction = 0;
                    } else if (mode >= chapter * 2) { charBase += chapter * 2; mode = 0; }
                    else { mode = chapter * 2; }
                } else if (keyCode == -7) {
                    if (difficultyLevel > 1) { gold -= units[0].level * 100; if (gold < 0) gold = 0; exitCode = 2; popupState = 0; chosenStage = 0; pendingAction = 0; }
                }
                resetInput();
            } else if (popupState == 2) {
                screen.musicEnabled = 1;
                screen.resetRequest();
                handleSetupInput();
            } else if (popupState == 3) {
                if (activeActor > -1) {
                    if (units[activeActor].isReadyAgainst(enemies)) { popupState = 0; activeActor = -1; }
                } else { popupState = 0; }
            } else if (popupState == 5) {
                keyCode = pendingKey2;
                if (keyCode == -5 || keyCode == -6) {
                    if (mode >= messages[messageIndex].length() - charBase) {
                        messageIndex++;
                        if (messageIndex < messageCount) { mode = 0; charBase = 0; }
                        else { popupState = frameTimer; }
                    } else if (mode >= chapter * 2) { charBase += chapter * 2; mode = 0; }
                    else { mode = chapter * 2; }
                } else if (keyCode == -7) {
                    if (difficultyLevel > 1) popupState = frameTimer;
                }
                resetInput();
            } else if (popupState == 6) {
                handleMenuInput();
            } else if (popupState == 7) {
                handleEquipInput(cursor);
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
        for (int i = 0; i < 24; i++) {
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

}
