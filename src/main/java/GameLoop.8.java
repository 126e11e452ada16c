/**
 * Input-driven menu logic for placement and battle screens; each update reads the pending key
 * once, acts on the current state, then clears input.
 */
public class GameLoop implements Runnable {

    private GameScreen renderer;
    private int popupState;
    private int state;
    private int cursor;
    private int category;
    private int selected;
    private int itemCursor;
    private int itemCount;
    private int keyCode;
    private int pendingKey2;
    private int[][] cardData;
    private int[][] itemTable;
    private Hero[] units;
    protected static int partySize;
    protected static int[] scores;
    private int gold;
    private int[][] bagItems;
    private int bonusCount;
    private int[][] dialogs;
    private String[] descriptions;
    private int mode;
    private int chapter;
    private boolean canCraft;
    private int price;
    private byte musicId;
    private int[] cursorOffsets = {-1, -1, 7, 10, 8, 10, 7, 20, 8, 20, 7, 30, 8, 30};

    /**
     * Party management menu. State 0 chooses between dismissing (cursor 0) and recruiting (cursor
     * 1); states 1 and 2 pick a unit; states 3 to 7 are message screens that any -7 key returns to
     * state 0.
     */
    private void updatePlacement() {
        keyCode = pendingKey2;
        if (keyCode == -1) {
            if (state == 0) {
                renderer.pixelOffset(false, 10);
                --cursor;
                if (cursor < 0) {
                    cursor = 1;
                }
            } else if (state == 1) {
                renderer.pixelOffset(false, 10);
                --selected;
                // Slot 0 is never offered for dismissal, so the list holds partySize - 1 entries;
                // with fewer than two members the selection stays at 0.
                if (partySize < 2) {
                    selected = 0;
                } else if (selected < 0) {
                    selected = partySize - 2;
                }
            } else if (state == 2) {
                renderer.pixelOffset(false, 10);
                --selected;
                if (bonusCount < 1) {
                    selected = 0;
                } else if (selected < 0) {
                    selected = bonusCount - 1;
                }
            }
        } else if (keyCode == -2) {
            if (state == 0) {
                renderer.pixelOffset(false, 10);
                ++cursor;
                if (cursor > 1) {
                    cursor = 0;
                }
            } else if (state == 1) {
                renderer.pixelOffset(false, 10);
                ++selected;
                if (partySize < 2) {
                    selected = 0;
                } else if (selected > partySize - 2) {
                    selected = 0;
                }
            } else if (state == 2) {
                renderer.pixelOffset(false, 10);
                ++selected;
                if (bonusCount < 1) {
                    selected = 0;
                } else if (selected > bonusCount - 1) {
                    selected = 0;
                }
            }
        } else if (keyCode == -5 || keyCode == -6) {
            if (state == 0) {
                renderer.pixelOffset(false, 11);
                if (cursor == 0) {
                    // A party of one has nobody dismissible, so go straight to message state 5.
                    if (partySize == 1) {
                        state = 5;
                    } else {
                        state = 1;
                        selected = 0;
                    }
                } else if (cursor == 1) {
                    if (bonusCount == 0) {
                        state = 6;
                    } else {
                        state = 2;
                        selected = 0;
                    }
                }
            } else if (state == 1) {
                renderer.pixelOffset(false, 11);
                // Storage holds at most three saved units; a full store shows state 3 instead.
                if (bonusCount == 3) {
                    state = 3;
                } else if (units[selected + 1].alive) {
                    dialogs[bonusCount] = units[selected + 1].saveState();
                    int index = selected + 1;
                    // Shift every later unit down one slot so the party array stays contiguous
                    // before the last slot is nulled.
                    while (index < partySize - 1) {
                        units[index].restoreState(units[index + 1].saveState(), itemTable, units[index].posX, units[index].posY);
                        ++index;
                    }
                    units[partySize - 1] = null;
                    --partySize;
                    ++bonusCount;
                    this.buildSortList(1);
                    state = 0;
                } else {
                    state = 7;
                }
            } else if (state == 2) {
                // Music id 0 becomes 2 and 1 becomes 3 on entering a recruit confirmation; other
                // ids are left as they are.
                if (musicId == 0) {
                    musicId = 2;
                } else if (musicId == 1) {
                    musicId = 3;
                }
                renderer.pixelOffset(false, 11);
                // Party capacity is four; a full party shows state 4 instead of recruiting.
                if (partySize == 4) {
                    state = 4;
                } else {
                    units[partySize] = new Hero(renderer, partySize);
                    // The recruit spawns at the position of units[0].
                    units[partySize].restoreState(dialogs[selected], itemTable, units[0].posX, units[0].posY);
                    units[partySize].state = 70;
                    // Compact the 28-column stored rows so entries 0..bonusCount-1 stay packed,
                    // then zero the freed last row.
                    for (int i = selected; i < bonusCount - 1; ++i) {
                        for (int j = 0; j < 28; ++j) {
                            dialogs[i][j] = dialogs[i + 1][j];
                        }
                    }
                    ++partySize;
                    --bonusCount;
                    dialogs[bonusCount][0] = 0;
                    for (int k = 1; k < 28; ++k) {
                        dialogs[bonusCount][k] = 0;
                    }
                    renderer.updateScroll();
                    this.buildSortList(1);
                    popupState = 0;
                }
            }
        } else if (keyCode == -7) {
            if (state == 0) {
                renderer.updateScroll();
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
     * Crafting and selling menu. Cursor 0 crafts from recipes 119..125, cursor 1 sells a stored
     * unit.
     */
    private void updateBattle() {
        keyCode = pendingKey2;
        if (keyCode == -1) {
            if (state == 0) {
                renderer.pixelOffset(false, 10);
                --cursor;
                if (cursor < 0) {
                    cursor = 1;
                }
            } else if (state == 1) {
                renderer.pixelOffset(false, 10);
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
                renderer.pixelOffset(false, 10);
                --selected;
                if (selected < 0) {
                    selected = bonusCount - 1;
                }
            }
        } else if (keyCode == -2) {
            if (state == 0) {
                renderer.pixelOffset(false, 10);
                ++cursor;
                if (cursor > 1) {
                    cursor = 0;
                }
            } else if (state == 1) {
                renderer.pixelOffset(false, 10);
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
                renderer.pixelOffset(false, 10);
                ++selected;
                if (selected > bonusCount - 1) {
                    selected = 0;
                }
            }
        } else if (keyCode == -5 || keyCode == -6) {
            if (state == 0) {
                renderer.pixelOffset(false, 11);
                // Item data is loaded lazily as 126 rows of 9 ints, four bytes each; row r column
                // c sits at byte (r*9+c)*4. Cancelling from state 0 drops it again.
                if (cardData == null) {
                    byte[] data = renderer.readResource("/txt/item.dat");
                    cardData = new int[126][9];
                    for (int i = 0; i < 126; ++i) {
                        for (int j = 0; j < 9; ++j) {
                            cardData[i][j] = renderer.readInt(data, (i * 9 + j) * 4);
                        }
                    }
                }
                if (cursor == 0) {
                    if (descriptions == null) {
                        byte[] data = renderer.readResource("/txt/skill_data.txt");
                        descriptions = renderer.parseStrings(data, 9);
                    }
                    itemCursor = 0;
                    state = 1;
                    selected = 0;
                } else if (cursor == 1) {
                    if (bonusCount == 0) {
                        state = 8;
                    } else {
                        state = 5;
                        selected = 0;
                    }
                }
            } else if (state == 1) {
                renderer.pixelOffset(false, 11);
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
                    if (cardData[recipeIndex][3 + ingredient * 2] > 0) {
                        for (int bagIndex = 0; bagIndex < itemCount; bagIndex++) {
                            // A bag row matching the id with enough quantity counts once;
                            // duplicate matching rows would each count.
                            if (cardData[recipeIndex][3 + ingredient * 2] == bagItems[bagIndex][0] && cardData[recipeIndex][4 + ingredient * 2] <= bagItems[bagIndex][1]) {
                                matches++;
                            }
                        }
                    } else {
                        matches++;
                    }
                }
                if (gold >= cardData[recipeIndex][2]) {
                    matches++;
                }
                // cursorOffsets is indexed in pairs per recipe, so recipe offset n reads entries
                // 2n and 2n+1; recipe offset 0 passes -1, -1.
                if (units[0].canUse(this.cursorOffsets[(recipeIndex - 119) * 2], this.cursorOffsets[(recipeIndex - 119) * 2 + 1]) && matches == 4) {
                    canCraft = true;
                }
                state = 2;
            } else if (state == 2) {
                renderer.pixelOffset(false, 13);
                if (canCraft) {
                    // Crafting adds a stored unit, so dismissible members plus stored units must
                    // stay under five and the store under three.
                    if (partySize - 1 + bonusCount < 5) {
                        if (bonusCount < 3) {
                            int recipeIndex = 119 + selected + itemCursor * 4;
                            for (int ingredient = 0; ingredient < 3; ++ingredient) {
                                if (cardData[recipeIndex][3 + ingredient * 2] > 0) {
                                    for (int i = 0; i < itemCount; ++i) {
                                        // Each matching bag row is reduced by the required amount;
                                        // when it falls to zero or below the row is removed.
                                        if (cardData[recipeIndex][3 + ingredient * 2] != bagItems[i][0]) continue;
                                        this.decrementQuestCounter(bagItems[i][0], bagItems[i][1]);
                                        int[] row = bagItems[i];
                                        row[1] = row[1] - cardData[recipeIndex][4 + ingredient * 2];
                                        if (bagItems[i][1] > 0) continue;
                                        bagItems = this.removeRow(bagItems, i, itemCount);
                                    }
                                }
                            }
                            gold -= cardData[recipeIndex][2];
                            // Stored unit rows are built from the recipe offset, which later sale
                            // pricing reads back from column 0.
                            dialogs[bonusCount] = this.loadUnitStats(recipeIndex - 119);
                            ++bonusCount;
                            state = 3;
                        } else {
                            state = 4;
                        }
                    } else {
                        state = 4;
                    }
                }
            } else if (state == 5) {
                renderer.pixelOffset(false, 11);
                // Sale price: recipe cost times column 11, plus column 7's item cost doubled and
                // column 10 times 100, plus column 8's item cost doubled. Columns 7 and 8 store
                // item index plus one, so 0 means empty. For example, cost 50 with column 11 at 3
                // gives a base of 150.
                int basePrice = cardData[119 + dialogs[selected][0]][2] * dialogs[selected][11];
                int slotPrice1 = 0;
                int slotPrice2 = 0;
                if (dialogs[selected][7] > 0) {
                    slotPrice1 = cardData[dialogs[selected][7] - 1][2] * 2 + dialogs[selected][10] * 100;
                }
                if (dialogs[selected][8] > 0) {
                    slotPrice2 = cardData[dialogs[selected][8] - 1][2] * 2;
                }
                price = basePrice + slotPrice1 + slotPrice2;
                state = 6;
            } else if (state == 6) {
                renderer.pixelOffset(false, 11);
                gold += price;
                int row = selected;
                while (row < bonusCount - 1) {
                    for (int column = 0; column < 28; ++column) {
                        dialogs[row][column] = dialogs[row + 1][column];
                    }
                    ++row;
                }
                --bonusCount;
                // A sold slot is marked with -1 in column 0, unlike the recruit path, which writes
                // 0.
                dialogs[bonusCount][0] = -1;
                for (int column = 1; column < 28; ++column) {
                    dialogs[bonusCount][column] = 0;
                }
                state = 7;
            }
        } else if (keyCode == -7) {
            if (state == 0) {
                descriptions = null;
                cardData = null;
                renderer.updateScroll();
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
                if (bonusCount == 0) {
                    state = 0;
                } else {
                    state = 5;
                }
            }
        }
        this.resetInput();
    }

}
