public class GameLoop implements Runnable {

    // ==================== 核心系统 ====================
    private GameScreen screen;
    private ProtocolSession session;
    private int mapId;
    private int currentState;
    private int cursorIndex;
    private int itemCategory;
    private int selectedSlot;
    private int itemCount;
    private int equipLevel;
    private int inventoryBase;
    private int pendingInput;
    private int inputBuffer;

    // ==================== 物品 ====================
    // 物品表：每行 [2]=价格，[3+2k]/[4+2k]=第 k 种材料的 id/数量
    private int[][] itemTable;
    protected static int[] sharedTable;
    private int currency;
    private int[][] toolStacks;
    private int[][] equipWeapons;
    private int[][] equipArmor;
    private int[][] equipAccessory;
    private int[][] equipCharm;
    private int[] equipExtra;
    private int[][] potions;
    private int[][] originalMapId;
    private int tempValue;
    private int tempIndex;
    private boolean dialogueMode;
    private int maxItems;
    private int questStage;
    private int questId;
    private int eventTrigger;
    private int eventParam;
    private byte minigameScore;

    // ==================== update() 输入处理 ====================
    private void update() {
        pendingInput = inputBuffer;
        if (pendingInput == -1) {
            // KEY_UP
            if (currentState == 0) {
                screen.pixelOffset(false, 0x0a);
                cursorIndex--;
                if (cursorIndex < 0) { cursorIndex = 1; }
            } else if (currentState == 1) {
                screen.pixelOffset(false, 0x0a);
                selectedSlot--;
                if (itemCategory == 0) {
                    if (selectedSlot < 0) { selectedSlot = 2; }
                } else if (itemCategory == 6) {
                    // Category 6 lists 21 entries (0 to 20) in pages of five. equipLevel is the
                    // page: 1 for 0..4 up to 5 for 20. Wrapping up from 0 goes to the last entry,
                    // 20.
                    if (selectedSlot < 0) { equipLevel = 5; selectedSlot = 0x14; }
                    else if (selectedSlot < 5) { equipLevel = 1; }
                    else if (selectedSlot < 10) { equipLevel = 2; }
                    else if (selectedSlot < 15) { equipLevel = 3; }
                    else if (selectedSlot < 20) { equipLevel = 4; }
                    else { equipLevel = 5; }
                } else {
                    // The other categories list 10 entries (0 to 9) in two pages. Wrapping up from
                    // 0 goes to 9 on page 2.
                    if (selectedSlot < 0) { equipLevel = 2; selectedSlot = 9; }
                    else if (selectedSlot < 5) { equipLevel = 1; }
                    else { equipLevel = 2; }
                }
            } else if (currentState == 5) {
                screen.pixelOffset(false, 0x0a);
                if (itemCount > 0) {
                    selectedSlot--;
                    if (selectedSlot < 0) { selectedSlot = itemCount - 1; }
                }
            }
        } else if (pendingInput == -2) {
            // KEY_DOWN
            if (currentState == 0) {
                screen.pixelOffset(false, 10);
                cursorIndex++;
                if (cursorIndex > 1) { cursorIndex = 0; }
            } else if (currentState == 1) {
                screen.pixelOffset(false, 10);
                selectedSlot++;
                if (itemCategory == 0) {
                    if (selectedSlot > 2) { selectedSlot = 0; }
                } else if (itemCategory == 6) {
                    // Going down only compares against the current page's upper bound, so
                    // equipLevel must match selectedSlot before the key press.
                    if (equipLevel == 1) { if (selectedSlot > 4) { equipLevel = 2; } }
                    else if (equipLevel == 2) { if (selectedSlot > 9) { equipLevel = 3; } }
                    else if (equipLevel == 3) { if (selectedSlot > 14) { equipLevel = 4; } }
                    else if (equipLevel == 4) { if (selectedSlot > 19) { equipLevel = 5; } }
                    else if (equipLevel == 5) { if (selectedSlot > 20) { equipLevel = 1; selectedSlot = 0; } }
                } else {
                    if (equipLevel == 1) { if (selectedSlot > 4) { equipLevel = 2; } }
                    else if (equipLevel == 2) { if (selectedSlot > 9) { selectedSlot = 0; equipLevel = 1; } }
                }
            } else if (currentState == 5) {
                screen.pixelOffset(false, 10);
                if (itemCount > 0) {
                    selectedSlot++;
                    if (selectedSlot > itemCount - 1) { selectedSlot = 0; }
                }
            }
        } else if (pendingInput == -3) {
            // KEY_LEFT
            if (currentState == 1) {
                screen.pixelOffset(false, 0x0a);
                selectedSlot = 0;
                itemCategory--;
                if (itemCategory < 0) { itemCategory = 6; }
                equipLevel = 1;
                // inventoryBase is set per category: 1 for category 0, 5 for category 6, 2 for the
                // rest.
                if (itemCategory == 0) { inventoryBase = 1; }
                else if (itemCategory == 6) { inventoryBase = 5; }
                else { inventoryBase = 2; }
            } else if (currentState == 5) {
                screen.pixelOffset(false, 0x0a);
                selectedSlot = 0;
                itemCategory--;
                // The sell screen has five categories (0 to 4) and the craft screen has seven (0
                // to 6). Each wraps around separately.
                if (itemCategory < 0) { itemCategory = 4; }
                // Categories 0 to 3 count filled rows of five; category 4 counts positive entries
                // of the single-column array.
                switch (itemCategory) {
                    case 0: itemCount = countFilledRows(5, equipWeapons); break;
                    case 1: itemCount = countFilledRows(5, equipArmor); break;
                    case 2: itemCount = countFilledRows(5, equipAccessory); break;
                    case 3: itemCount = countFilledRows(5, equipCharm); break;
                    case 4: itemCount = countPositive(5, equipExtra); break;
                }
            }
        } else if (pendingInput == -4) {
            // KEY_RIGHT
            if (currentState == 1) {
                screen.pixelOffset(false, 0x0a);
                selectedSlot = 0;
                itemCategory++;
                if (itemCategory > 6) { itemCategory = 0; }
                equipLevel = 1;
                if (itemCategory == 0) { inventoryBase = 1; }
                else if (itemCategory == 6) { inventoryBase = 5; }
                else { inventoryBase = 2; }
            } else if (currentState == 5) {
                screen.pixelOffset(false, 0x0a);
                selectedSlot = 0;
                itemCategory++;
                if (itemCategory > 4) { itemCategory = 0; }
                switch (itemCategory) {
                    case 0: itemCount = countFilledRows(5, equipWeapons); break;
                    case 1: itemCount = countFilledRows(5, equipArmor); break;
                    case 2: itemCount = countFilledRows(5, equipAccessory); break;
                    case 3: itemCount = countFilledRows(5, equipCharm); break;
                    case 4: itemCount = countPositive(5, equipExtra); break;
                }
            }
        } else if (pendingInput == -5 || pendingInput == -6) {
            // 确认
            if (currentState == 0) {
                screen.pixelOffset(false, 0x0b);
                // The table is loaded lazily on the first confirm. It has 126 rows of 9 ints read
                // as 4-byte values in row order, so row r, column c sits at byte (r * 9 + c) * 4.
                if (itemTable == null) {
                    byte[] data = screen.readResource("/txt/item.dat");
                    itemTable = new int[0x7e][9];
                    for (int row = 0; row < 0x7e; row++) {
                        for (int col = 0; col < 9; col++) {
                            itemTable[row][col] = screen.readInt(data, (row * 9 + col) * 4);
                        }
                    }
                }
                if (cursorIndex == 0) {
                    equipLevel = 1;
                    inventoryBase = 1;
                    itemCategory = 0;
                    selectedSlot = 0;
                    currentState = 1;
                } else if (cursorIndex == 1) {
                    itemCount = countFilledRows(5, equipWeapons);
                    itemCategory = 0;
                    selectedSlot = 0;
                    currentState = 5;
                }
            } else if (currentState == 1) {
                screen.pixelOffset(false, 0x0b);
                // itemCount is reused here as the number of filled potion rows. The craft step in
                // state 2 depends on this count when it walks and shrinks the bag.
                itemCount = countFilledRows(50, potions);
                dialogueMode = false;
                int recipeId = 0;
                int material = 0;
                // Material rows: category 6 uses rows 29 + slot, other categories use 59 + slot +
                // category * 10. For example, category 2 at slot 3 reads row 82.
                int fuel = itemCategory == 6 ? 29 + selectedSlot : 59 + selectedSlot + itemCategory * 10;
                // Each of the three material slots adds one to material when its id is 0 or the
                // bag holds at least the needed count. Price adds one more, so 4 means every check
                // passed.
                for (int req = 0; req < 3; req++) {
                    // A material id of 0 or less is an empty requirement and counts as met. Only
                    // the first bag row with a matching id and enough quantity is counted.
                    if (itemTable[fuel][3 + req * 2] > 0) {
                        for (int idx = 0; idx < itemCount; idx++) {
                            if (itemTable[fuel][3 + req * 2] == potions[idx][0]
                                && itemTable[fuel][4 + req * 2] <= potions[idx][1]) {
                                material++;
                                break;
                            }
                        }
                    } else {
                        material++;
                    }
                }
                if (currency >= itemTable[fuel][2]) { material++; }
                if (material == 4) { dialogueMode = true; }
                // State 2 is always entered, even when crafting is not possible. dialogueMode
                // records the result, and state 2 only crafts when it is true.
                currentState = 2;
            } else if (currentState == 2) {
                screen.pixelOffset(false, 0x0d);
                if (dialogueMode) {
                    int recipe;
                    int slot;
                    // The materials are checked with row 29 + slot for category 6 and 59 + slot +
                    // category * 10 otherwise. Cases 0 to 5 here take their recipe as
                    // 59/69/79/89/99/109 + slot, so case 0 and case 6 both match the check.
                    switch (itemCategory) {
                        case 0:
                            recipe = 59 + selectedSlot;
                            slot = -1;
                            // A tool stack is reused when it already holds this item (recipe + 1);
                            // otherwise the first empty row is taken. A match after an empty row
                            // is never reached, because the loop stops at the first empty row.
                            for (int s = 0; s < 3; s++) {
                                if (toolStacks[s][0] == recipe + 1) { slot = s; break; }
                                if (toolStacks[s][0] == 0) { slot = s; break; }
                            }
                            // State 4 is the failure screen. It is used when no row is free or
                            // when the stack has reached 999. Nothing has been spent at that
                            // point.
                            if (slot <= -1) {
                                currentState = 4;
                                break;
                            }
                            if (toolStacks[slot][1] == 999) {
                                currentState = 4;
                                break;
                            }
                            for (int req = 0; req < 3; req++) {
                                if (itemTable[recipe][3 + req * 2] > 0) {
                                    for (int idx = 0; idx < itemCount; idx++) {
                                        if (itemTable[recipe][3 + req * 2] == potions[idx][0]) {
                                            // The quest counter is updated with the id and
                                            // quantity from before the subtraction, so this call
                                            // must stay ahead of the decrement.
                                            decrementQuestCounter(potions[idx][0], potions[idx][1]);
                                            potions[idx][1] -= itemTable[recipe][4 + req * 2];
                                            if (potions[idx][1] <= 0) {
                                                // After a row is removed the later rows shift up,
                                                // but idx still advances. The row that moved into
                                                // idx is then not checked again in this pass.
                                                potions = removeRow(potions, idx, itemCount);
                                            }
                                        }
                                    }
                                }
                            }
                            currency -= itemTable[recipe][2];
                            // Stored ids are the table row + 1, so 0 can mean an empty slot. Sale
                            // pricing subtracts 1 to get back to the row.
                            toolStacks[slot][0] = recipe + 1;
                            toolStacks[slot][1]++;
                            // The quest progress check compares against the stored id (row + 1),
                            // not the row.
                            if (questId == 5 && questStage == 1 && eventTrigger == toolStacks[slot][0]) {
                                eventParam++;
                            }
                            currentState = 3;
                            break;
                        case 1:
                            recipe = 69 + selectedSlot;
                            slot = -1;
                            // Equipment slots do not stack. Each craft needs its own empty row
                            // among the five.
                            for (int s = 0; s < 5; s++) {
                                if (equipWeapons[s][0] == 0) { slot = s; break; }
                            }
                            if (slot <= -1) {
                                currentState = 4;
                                break;
                            }
                            for (int req = 0; req < 3; req++) {
                                if (itemTable[recipe][3 + req * 2] > 0) {
                                    for (int idx = 0; idx < itemCount; idx++) {
                                        if (itemTable[recipe][3 + req * 2] == potions[idx][0]) {
                                            decrementQuestCounter(potions[idx][0], potions[idx][1]);
                                            potions[idx][1] -= itemTable[recipe][4 + req * 2];
                                            if (potions[idx][1] <= 0) {
                                                potions = removeRow(potions, idx, itemCount);
                                            }
                                        }
                                    }
                                }
                            }
                            currency -= itemTable[recipe][2];
                            equipWeapons[slot][0] = recipe + 1;
                            currentState = 3;
                            break;
                        case 2:
                            slot = -1;
                            recipe = 79 + selectedSlot;
                            for (int s = 0; s < 5; s++) {
                                if (equipArmor[s][0] == 0) { slot = s; break; }
                            }
                            if (slot <= -1) {
                                currentState = 4;
                                break;
                            }
                            for (int req = 0; req < 3; req++) {
                                if (itemTable[recipe][3 + req * 2] > 0) {
                                    for (int idx = 0; idx < itemCount; idx++) {
                                        if (itemTable[recipe][3 + req * 2] == potions[idx][0]) {
                                            decrementQuestCounter(potions[idx][0], potions[idx][1]);
                                            potions[idx][1] -= itemTable[recipe][4 + req * 2];
                                            if (potions[idx][1] <= 0) {
                                                potions = removeRow(potions, idx, itemCount);
                                            }
                                        }
                                    }
                                }
                            }
                            currency -= itemTable[recipe][2];
                            equipArmor[slot][0] = recipe + 1;
                            currentState = 3;
                            break;
                        case 3:
                            slot = -1;
                            recipe = 89 + selectedSlot;
                            for (int s = 0; s < 5; s++) {
                                if (equipAccessory[s][0] == 0) { slot = s; break; }
                            }
                            if (slot <= -1) {
                                currentState = 4;
                                break;
                            }
                            for (int req = 0; req < 3; req++) {
                                if (itemTable[recipe][3 + req * 2] > 0) {
                                    for (int idx = 0; idx < itemCount; idx++) {
                                        if (itemTable[recipe][3 + req * 2] == potions[idx][0]) {
                                            decrementQuestCounter(potions[idx][0], potions[idx][1]);
                                            potions[idx][1] -= itemTable[recipe][4 + req * 2];
                                            if (potions[idx][1] <= 0) {
                                                potions = removeRow(potions, idx, itemCount);
                                            }
                                        }
                                    }
                                }
                            }
                            currency -= itemTable[recipe][2];
                            equipAccessory[slot][0] = recipe + 1;
                            currentState = 3;
                            break;
                        case 4:
                            slot = -1;
                            recipe = 99 + selectedSlot;
                            for (int s = 0; s < 5; s++) {
                                if (equipCharm[s][0] == 0) { slot = s; break; }
                            }
                            if (slot <= -1) {
                                currentState = 4;
                                break;
                            }
                            for (int req = 0; req < 3; req++) {
                                if (itemTable[recipe][3 + req * 2] > 0) {
                                    for (int idx = 0; idx < itemCount; idx++) {
                                        if (itemTable[recipe][3 + req * 2] == potions[idx][0]) {
                                            decrementQuestCounter(potions[idx][0], potions[idx][1]);
                                            potions[idx][1] -= itemTable[recipe][4 + req * 2];
                                            if (potions[idx][1] <= 0) {
                                                potions = removeRow(potions, idx, itemCount);
                                            }
                                        }
                                    }
                                }
                            }
                            currency -= itemTable[recipe][2];
                            equipCharm[slot][0] = recipe + 1;
                            currentState = 3;
                            break;
                        case 5:
                            slot = -1;
                            recipe = 109 + selectedSlot;
                            for (int s = 0; s < 5; s++) {
                                if (equipExtra[s] == 0) { slot = s; break; }
                            }
                            if (slot <= -1) {
                                currentState = 4;
                                break;
                            }
                            for (int req = 0; req < 3; req++) {
                                if (itemTable[recipe][3 + req * 2] > 0) {
                                    for (int idx = 0; idx < itemCount; idx++) {
                                        if (itemTable[recipe][3 + req * 2] == potions[idx][0]) {
                                            decrementQuestCounter(potions[idx][0], potions[idx][1]);
                                            potions[idx][1] -= itemTable[recipe][4 + req * 2];
                                            if (potions[idx][1] <= 0) {
                                                potions = removeRow(potions, idx, itemCount);
                                            }
                                        }
                                    }
                                }
                            }
                            currency -= itemTable[recipe][2];
                            equipExtra[slot] = recipe + 1;
                            currentState = 3;
                            break;
                        case 6:
                            // minigameScore only goes 0 to 1 and 2 to 3 here; other values stay as
                            // they are.
                            if (minigameScore == 0) { minigameScore = 1; }
                            else if (minigameScore == 2) { minigameScore = 3; }
                            recipe = 29 + selectedSlot;
                            int limit;
                            // The search covers the filled rows plus one, so the first empty row
                            // after them can be found. It is capped at 50, the bag size used by
                            // countFilledRows.
                            if (itemCount >= 50) { limit = 50; }
                            else { limit = itemCount + 1; }
                            slot = -1;
                            for (int s = 0; s < limit; s++) {
                                // A matching potion row is stacked onto; otherwise the first empty
                                // row is used.
                                if (potions[s][0] == recipe + 1) { slot = s; break; }
                                if (potions[s][0] == 0) { slot = s; break; }
                            }
                            if (slot <= -1) {
                                currentState = 4;
                                break;
                            }
                            if (potions[slot][1] == 999) {
                                currentState = 4;
                                break;
                            }
                            for (int req = 0; req < 3; req++) {
                                if (itemTable[recipe][3 + req * 2] > 0) {
                                    for (int idx = 0; idx < itemCount; idx++) {
                                        if (itemTable[recipe][3 + req * 2] == potions[idx][0]) {
                                            decrementQuestCounter(potions[idx][0], potions[idx][1]);
                                            potions[idx][1] -= itemTable[recipe][4 + req * 2];
                                            if (potions[idx][1] <= 0) {
                                                potions = removeRow(potions, idx, itemCount);
                                                // 删除的行在目标行之前时，目标行随之前移
                                                if (idx < slot) {
                                                    slot--;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            currency -= itemTable[recipe][2];
                            // This overwrites the id, so after the index fix-up above slot must
                            // point at the stacked row or at an empty row.
                            potions[slot][0] = recipe + 1;
                            potions[slot][1]++;
                            if (questId == 2 && questStage == 1 && eventTrigger == potions[slot][0]) {
                                eventParam++;
                            }
                            currentState = 3;
                            break;
                    }
                }
            } else if (currentState == 5) {
                screen.pixelOffset(false, 0x0b);
                // 卖出价格 = 价格 * 2 + 等级 * 100
                switch (itemCategory) {
                    case 0:
                        // An empty slot (id 0) does nothing and stays in state 5.
                        if (equipWeapons[selectedSlot][0] > 0) {
                            // maxItems holds the pending sale price between state 5 and state 6;
                            // it is not an item count.
                            maxItems = itemTable[equipWeapons[selectedSlot][0] - 1][2] * 2 + equipWeapons[selectedSlot][1] * 100;
                            currentState = 6;
                        }
                        break;
                    case 1:
                        if (equipArmor[selectedSlot][0] > 0) {
                            maxItems = itemTable[equipArmor[selectedSlot][0] - 1][2] * 2 + equipArmor[selectedSlot][1] * 100;
                            currentState = 6;
                        }
                        break;
                    case 2:
                        if (equipAccessory[selectedSlot][0] > 0) {
                            maxItems = itemTable[equipAccessory[selectedSlot][0] - 1][2] * 2 + equipAccessory[selectedSlot][1] * 100;
                            currentState = 6;
                        }
                        break;
                    case 3:
                        if (equipCharm[selectedSlot][0] > 0) {
                            maxItems = itemTable[equipCharm[selectedSlot][0] - 1][2] * 2 + equipCharm[selectedSlot][1] * 100;
                            currentState = 6;
                        }
                        break;
                    case 4:
                        if (equipExtra[selectedSlot] > 0) {
                            maxItems = itemTable[equipExtra[selectedSlot] - 1][2] * 2;
                            currentState = 6;
                        }
                        break;
                }
            } else if (currentState == 6) {
                screen.pixelOffset(false, 0x0b);
                switch (itemCategory) {
                    case 0:
                        // itemCount is assumed to be the filled-row count of the current category.
                        // It is set when the category changes or state 5 is entered.
                        equipWeapons = removeRow(equipWeapons, selectedSlot, itemCount);
                        break;
                    case 1:
                        equipArmor = removeRow(equipArmor, selectedSlot, itemCount);
                        break;
                    case 2:
                        equipAccessory = removeRow(equipAccessory, selectedSlot, itemCount);
                        break;
                    case 3:
                        equipCharm = removeRow(equipCharm, selectedSlot, itemCount);
                        break;
                    case 4:
                        equipExtra = removeAt(equipExtra, selectedSlot, itemCount);
                        break;
                }
                // itemCount is lowered by one to match the removed row. selectedSlot goes back to
                // 0, so it never points past the end of the list.
                itemCount--;
                selectedSlot = 0;
                currency += maxItems;
                currentState = 7;
            }
        } else if (pendingInput == -7) {
            // 返回
            if (currentState == 0) {
                // Leaving the menu drops the table so it gets reloaded on the next confirm from
                // state 0.
                itemTable = null;
                screen.onTick();
                mapId = 0;
            } else if (currentState == 1) {
                currentState = 0;
            } else if (currentState == 2) {
                currentState = 1;
            } else if (currentState == 5) {
                currentState = 0;
            } else if (currentState == 6) {
                currentState = 5;
            } else if (currentState == 3) {
                currentState = 1;
            } else if (currentState == 4) {
                currentState = 1;
            } else if (currentState == 7) {
                currentState = 5;
            }
        }
        resetInput();
    }

    // ==================== removeRow() 删除数组行 ====================
    // 删除一行，后续行前移，末行清零
    private int[][] removeRow(int[][] bag, int index, int total) {
        // With one row, or when the last used row is removed, only that row is cleared.
        if (total == 1) {
            bag[index][0] = 0;
            bag[index][1] = 0;
        } else if (index == total - 1) {
            bag[index][0] = 0;
            bag[index][1] = 0;
        } else {
            for (int row = index; row < total - 1; row++) {
                bag[row][0] = bag[row + 1][0];
                bag[row][1] = bag[row + 1][1];
            }
            bag[total - 1][0] = 0;
            bag[total - 1][1] = 0;
        }
        return bag;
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
                if (potions[i][0] == itemId) {
                    // A stack is refused when the new total would reach 999 or more. For example,
                    // 990 + 9 is refused, while 990 + 8 is accepted.
                    if (potions[i][1] + qty >= 999) { return false; }
                    return true;
                }
                // Scanning stops at the first empty row, which assumes filled rows are packed at
                // the front, as removeRow keeps them.
                if (potions[i][0] == 0) { return true; }
            }
        } else if (itemId < 65) {
            for (int i = 0; i < 3; i++) {
                if (toolStacks[i][0] == itemId) {
                    if (toolStacks[i][1] + qty >= 999) { return false; }
                    return true;
                }
                if (toolStacks[i][0] == 0) { return true; }
            }
        } else if (itemId < 70) {
            for (int i = 0; i < 3; i++) {
                if (originalMapId[i][0] == itemId) {
                    if (originalMapId[i][1] + qty >= 999) { return false; }
                    return true;
                }
                if (originalMapId[i][0] == 0) { return true; }
            }
        }
        return false;
    }

    // ==================== addItem() 添加物品到数组 ====================
    private void addItem(int itemId, int qty) {
        if (itemId < 51) {
            for (int i = 0; i < 50; i++) {
                if (potions[i][0] == itemId) {
                    potions[i][1] += qty;
                    return;
                }
                if (potions[i][0] == 0) {
                    potions[i][0] = itemId;
                    potions[i][1] = qty;
                    return;
                }
            }
        } else if (itemId < 65) {
            for (int i = 0; i < 3; i++) {
                if (toolStacks[i][0] == itemId) {
                    toolStacks[i][1] += qty;
                    return;
                }
                if (toolStacks[i][0] == 0) {
                    toolStacks[i][0] = itemId;
                    toolStacks[i][1] = qty;
                    return;
                }
            }
        } else if (itemId < 70) {
            for (int i = 0; i < 3; i++) {
                if (originalMapId[i][0] == itemId) {
                    originalMapId[i][1] += qty;
                    return;
                }
                if (originalMapId[i][0] == 0) {
                    originalMapId[i][0] = itemId;
                    originalMapId[i][1] = qty;
                    return;
                }
            }
        }
    }

    // ==================== checkTimeout() ====================
    protected void checkTimeout() {
        // Map id 500 with an open session closes the session and moves to state 43.
        if (mapId == 500 && session != null) {
            session.close();
            currentState = 43;
        }
    }

}
