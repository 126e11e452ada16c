public class GameLoop implements Runnable {
   private GameScreen game;
   private ProtocolSession singleton;
   private int exitCode;
   private int popupState;
   private int frameTimer;
   private int mode;
   private int subIndex;
   private int cursor;
   private int category;
   private int selected;
   private int itemCount;
   private int level;
   private int pageCount;
   private int keyCode;
   private int pendingKey2;
   private int char_MenuSelect;
   private int offsetY;
   private byte[] collMapData;
   private boolean[] collIsRender;
   private int[][] itemTable;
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
   private Hero[] hero;
   protected static int partySize;
   protected static int[] scores;
   private int stageId;
   private int chosenStage;
   private int previousStage;
   private int gold;
   private int houseLevel;
   private int[][] accessorySlots;
   private int[][] weapons;
   private int[][] armorSlots;
   private int[][] accessories;
   private int[][] charmSlots;
   private int[][] bagItems;
   private int bonusCount;
   private int[][] dialogs;
   private String[] labels2;
   private int npcside;
   private int posx;
   private int hours;
   private int minutes;
   private int playSeconds2;
   private int price;
   private boolean[] unlocked;
   private int heroHp;
   private int heroMp;
   private int questType;
   private int player_level;
   private int questKind;
   private int questItem2;
   private int maxStat;
   private int questProgress;
   private int questReward;
   private int active_npc_id;
   private int questItem;
   private int questAmount;
   private int flashTimer;
   private String[] labelNames;
   private String[] helpLines;
   private int difficultyLevel;
   private boolean confirmPending;
   private byte[] inputChars;
   private int inputLength;
   private String[] presentNames;
   private boolean pinEntry;
   private long lastActivity;
   private int delayCount;
   int loopCount;

   // Key handling and network state machine of the online menu; mode 41 waits for a server reply.
   private void update2() {
      // Mode 41 is the wait state. It ends after 30 seconds of silence (mode 43), on a status of
      // -2 (mode 42, retry) or -1 (mode 43, close), or on status 1, when the waiting sub-screen in
      // subIndex becomes the mode.
      if (this.mode == 41) {
         if (System.currentTimeMillis() - this.lastActivity > 30000L) {
            this.mode = 43;
         } else {
            switch(this.singleton.getStatus()) {
            case -2:
               this.mode = 42;
               break;
            case -1:
               this.mode = 43;
               break;
            case 1:
               // List replies fill pages of five entries, and pageCount rounds up. For example, 12
               // entries give 3 pages, and 10 entries give 2.
               if (this.subIndex == 10 || this.subIndex == 20) {
                  this.itemCount = this.singleton.entries.length;
                  if (this.itemCount % 5 > 0) {
                     this.pageCount = this.itemCount / 5 + 1;
                  } else {
                     this.pageCount = this.itemCount / 5;
                  }
               } else if (this.subIndex == 30) {
                  this.itemCount = this.singleton.entries.length;
                  if (this.itemCount % 5 > 0) {
                     this.pageCount = this.itemCount / 5 + 1;
                  } else {
                     this.pageCount = this.itemCount / 5;
                  }
               } else if (this.subIndex == 11 || this.subIndex == 31) {
                  // The reply sequence picks the reward. Values below 8 add a unit record, 8 to 10
                  // add item 60 to 62 with amounts 50, 40 and 30, 11 to 13 add one of item 65 to
                  // 67, 14 adds ten of item 30, and 15 adds one of item 42.
                  int s = this.singleton.sequence;
                  int[] ibuf;
                  if (s < 8) {
                     ibuf = this.loadUnitStats(s - 1);
                     this.dialogs[this.bonusCount] = ibuf;
                     ++this.bonusCount;
                  } else if (s < 11) {
                     this.addItem(52 + s, 50 - (s - 8) * 10);
                  } else if (s < 14) {
                     this.addItem(54 + s, 1);
                  } else if (s == 14) {
                     this.addItem(30, 10);
                  } else if (s == 15) {
                     this.addItem(42, 1);
                  }

                  // The frame and tick values are stored under "sjm" before the full save, so both
                  // are written on every granted reward.
                  ibuf = new int[]{ScreenUtils.frame, ScreenUtils.tick};
                  this.game.inputHandler.saveValues(ibuf, "sjm");
                  this.saveGame();
               }

               // Each list opens on its first page with category 0 and the first row selected.
               this.level = 1;
               this.category = 0;
               this.selected = 0;
               this.mode = this.subIndex;
            }
         }
      } else if (this.mode > 0) {
         // Outside the wait state a lost connection (status -1) still forces the close screen. The
         // null check covers mode 0, which has no session yet.
         if (this.singleton != null && this.singleton.getStatus() == -1) {
            this.mode = 43;
         }

         this.keyCode = this.pendingKey2;
      } else {
         this.keyCode = this.pendingKey2;
      }

      if (this.keyCode == -1) {
         if (this.mode == 1) {
            this.game.onPlayback(false, 10);
            --this.cursor;
            if (this.cursor < 0) {
               this.cursor = 2;
            }
         } else if (this.mode == 10 || this.mode == 20 || this.mode == 30) {
            // Moving up past row 0 wraps to the previous page. From page 1 it wraps to the last
            // row of the last page, which may be partly filled: 12 entries end on row 1 of page 3.
            this.game.onPlayback(false, 10);
            --this.selected;
            if (this.selected < 0) {
               --this.level;
               if (this.level == 0) {
                  this.level = this.pageCount;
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
         if (this.mode == 1) {
            this.game.onPlayback(false, 10);
            ++this.cursor;
            if (this.cursor > 2) {
               this.cursor = 0;
            }
         } else if (this.mode == 10 || this.mode == 20 || this.mode == 30) {
            this.game.onPlayback(false, 10);
            ++this.selected;
            // On the last page, moving down past the final filled row wraps to page 1, row 0. On
            // other pages it moves to the next page after row 4.
            if (this.level == this.pageCount) {
               if (this.itemCount % 5 == 0) {
                  if (this.selected > 4) {
                     this.level = 1;
                     this.selected = 0;
                  }
               } else if (this.selected > this.itemCount % 5 - 1) {
                  this.level = 1;
                  this.selected = 0;
               }
            } else if (this.selected > 4) {
               ++this.level;
               this.selected = 0;
            }
         }
      } else if (this.keyCode == -3) {
         // Only the mode 10 list has the two-way category toggle (0 or 1).
         if (this.mode == 10) {
            this.game.onPlayback(false, 10);
            --this.category;
            if (this.category < 0) {
               this.category = 1;
            }
         }
      } else if (this.keyCode == -4) {
         if (this.mode == 10) {
            this.game.onPlayback(false, 10);
            ++this.category;
            if (this.category > 1) {
               this.category = 0;
            }
         }
      } else if (this.keyCode != -5 && this.keyCode != -6) {
         if (this.keyCode == -7) {
            if (this.mode == 0) {
               this.presentNames = null;
               this.game.onTick();
               this.popupState = 0;
            } else if (this.mode == 1) {
               this.presentNames = null;
               this.singleton.close();
               this.singleton = null;
               this.game.onTick();
               this.popupState = 0;
            } else if (this.mode == 10) {
               this.mode = 1;
            } else if (this.mode == 15) {
               this.mode = 10;
            } else if (this.mode == 20) {
               this.mode = 1;
            } else if (this.mode == 21) {
               this.pinEntry = false;
               this.mode = 20;
            } else if (this.mode == 30) {
               this.mode = 1;
            } else if (this.mode == 34) {
               this.mode = 30;
            }
         } else if (this.keyCode > 47 && this.keyCode < 58 && this.mode == 21) {
            if (this.inputLength < 11) {
               this.inputChars[this.inputLength] = (byte)(this.keyCode - 48);
               ++this.inputLength;
            }
         }
      } else if (this.mode == 0) {
         // Confirming in mode 0 opens a new session and waits for it with subIndex 1. A retry from
         // mode 42 with subIndex 1 comes back here.
         this.singleton = null;
         this.singleton = new ProtocolSession("203.0.113.10", "8005");
         this.singleton.startRecord(0, "");
         this.subIndex = 1;
         this.char_MenuSelect = 0;
         this.lastActivity = System.currentTimeMillis();
         this.mode = 41;
      } else if (this.mode == 1) {
         this.game.onPlayback(false, 11);
         if (this.cursor == 0) {
            this.singleton.sendCommand(11, "");
            this.char_MenuSelect = 0;
            this.subIndex = 10;
         } else if (this.cursor == 1) {
            this.singleton.sendCommand(11, "");
            this.char_MenuSelect = 0;
            this.subIndex = 20;
         } else if (this.cursor == 2) {
            // The present list also loads the present names, 15 strings from the text file, before
            // the reply arrives.
            this.singleton.sendCommand(14, "");
            byte[] data = this.game.readResource("/txt/present_name.txt");
            this.presentNames = this.game.parseStrings(data, 15);
            this.char_MenuSelect = 0;
            this.subIndex = 30;
         }

         this.lastActivity = System.currentTimeMillis();
         this.mode = 41;
      } else if (this.mode == 10) {
         this.game.onPlayback(false, 11);
         // The entry's index picks the reward type, using the same ranges as the reply handler.
         // The checks below only choose a screen: 15 to confirm, 12 or 13 to refuse. Nothing is
         // granted here.
         this.delayCount = this.singleton.entries[this.selected + (this.level - 1) * 5].index;
         if (this.delayCount < 8) {
            // A unit fits only while the party plus bonus units stay under 5 and fewer than 3
            // bonus units are held.
            if (partySize - 1 + this.bonusCount < 5) {
               if (this.bonusCount < 3) {
                  this.mode = 15;
               } else {
                  this.mode = 13;
               }
            } else {
               this.mode = 12;
            }
         } else if (this.delayCount < 11) {
            if (this.canAddItem(52 + this.delayCount, 50 - (this.delayCount - 8) * 10)) {
               this.mode = 15;
            } else {
               this.mode = 13;
            }
         } else if (this.delayCount < 14) {
            if (this.canAddItem(54 + this.delayCount, 1)) {
               this.mode = 15;
            } else {
               this.mode = 13;
            }
         } else if (this.delayCount == 14) {
            if (this.canAddItem(30, 10)) {
               this.mode = 15;
            } else {
               this.mode = 13;
            }
         } else if (this.delayCount == 15) {
            if (this.canAddItem(42, 1)) {
               this.mode = 15;
            } else {
               this.mode = 13;
            }
         }
      } else if (this.mode == 11) {
         this.game.onPlayback(false, 11);
         this.selected = 0;
         this.mode = 10;
      } else if (this.mode != 12 && this.mode != 13 && this.mode != 14) {
         if (this.mode == 15) {
            // Category 0 requests the reward from the server. Any other category pays the entry's
            // level out of houseLevel on the spot and grants the reward without a server round
            // trip.
            if (this.category == 0) {
               this.singleton.sendCommand(12, this.delayCount + "");
               this.char_MenuSelect = 0;
               this.subIndex = 11;
               this.lastActivity = System.currentTimeMillis();
               this.mode = 41;
            } else if (this.singleton.entries[this.selected + (this.level - 1) * 5].level > this.houseLevel) {
               this.mode = 14;
            } else {
               // The entry's level was already checked to be no more than houseLevel, so the clamp
               // to 0 only matters if houseLevel was already below 0.
               this.houseLevel -= this.singleton.entries[this.selected + (this.level - 1) * 5].level;
               if (this.houseLevel < 0) {
                  this.houseLevel = 0;
               }

               int[] ibuf;
               if (this.delayCount < 8) {
                  ibuf = this.loadUnitStats(this.delayCount - 1);
                  this.dialogs[this.bonusCount] = ibuf;
                  ++this.bonusCount;
               } else if (this.delayCount < 11) {
                  this.addItem(52 + this.delayCount, 50 - (this.delayCount - 8) * 10);
               } else if (this.delayCount < 14) {
                  this.addItem(54 + this.delayCount, 1);
               } else if (this.delayCount == 14) {
                  this.addItem(30, 10);
               } else if (this.delayCount == 15) {
                  this.addItem(42, 1);
               }

               ibuf = new int[]{ScreenUtils.frame, ScreenUtils.tick};
               this.game.inputHandler.saveValues(ibuf, "sjm");
               this.saveGame();
               this.mode = 11;
            }
         } else if (this.mode == 20) {
            this.game.onPlayback(false, 11);
            this.inputChars = new byte[11];
            this.inputLength = 0;
            this.pinEntry = true;
            this.mode = 21;
         } else if (this.mode == 21) {
            this.game.onPlayback(false, 11);
            String pin = new String();

            // Each stored digit is appended as its decimal value, so the string holds only the
            // digits typed.
            for(int i = 0; i < this.inputLength; ++i) {
               pin = pin + this.inputChars[i];
            }

            String send;
            // A 10-digit number gets a "0" inserted after its first three digits.
            if (this.inputLength == 10) {
               send = pin.substring(0, 3);
               send = send + "0" + pin.substring(3, 10);
               // The request is sent as "number:digits". The 1-based entry number comes from the
               // page and row, so page 2, row 1 is entry 7.
               this.singleton.sendCommand(13, 1 + this.selected + (this.level - 1) * 5 + ":" + send);
            } else {
               this.singleton.sendCommand(13, 1 + this.selected + (this.level - 1) * 5 + ":" + pin);
            }

            this.pinEntry = false;
            this.char_MenuSelect = 0;
            this.subIndex = 22;
            this.lastActivity = System.currentTimeMillis();
            this.mode = 41;
         } else if (this.mode == 22) {
            this.game.onPlayback(false, 11);
            this.selected = 0;
            this.mode = 20;
         } else if (this.mode == 30) {
            this.game.onPlayback(false, 11);
            // In mode 30 the reward type is read from the entry's price field. The same capacity
            // checks then choose 34 to confirm, or 32 or 33 to refuse.
            this.delayCount = this.singleton.entries[this.selected + (this.level - 1) * 5].price;
            if (this.delayCount < 8) {
               if (partySize - 1 + this.bonusCount < 5) {
                  if (this.bonusCount < 3) {
                     this.mode = 34;
                  } else {
                     this.mode = 32;
                  }
               } else {
                  this.mode = 32;
               }
            } else if (this.delayCount < 11) {
               if (this.canAddItem(52 + this.delayCount, 50 - (this.delayCount - 8) * 10)) {
                  this.mode = 34;
               } else {
                  this.mode = 33;
               }
            } else if (this.delayCount < 14) {
               if (this.canAddItem(54 + this.delayCount, 1)) {
                  this.mode = 34;
               } else {
                  this.mode = 33;
               }
            } else if (this.delayCount == 14) {
               if (this.canAddItem(30, 10)) {
                  this.mode = 34;
               } else {
                  this.mode = 33;
               }
            } else if (this.delayCount == 15) {
               if (this.canAddItem(42, 1)) {
                  this.mode = 34;
               } else {
                  this.mode = 33;
               }
            }
         } else if (this.mode == 31) {
            this.game.onPlayback(false, 11);
            this.singleton.sendCommand(14, "");
            this.char_MenuSelect = 0;
            this.subIndex = 30;
            this.lastActivity = System.currentTimeMillis();
            this.mode = 41;
         } else if (this.mode != 32 && this.mode != 33) {
            if (this.mode == 34) {
               // Claiming a present sends the entry's index, not the reward type. The reward is
               // applied once the reply arrives, under subIndex 31.
               this.singleton.sendCommand(15, this.singleton.entries[this.selected + (this.level - 1) * 5].index + "");

               this.char_MenuSelect = 0;
               this.subIndex = 31;
               this.lastActivity = System.currentTimeMillis();
               this.mode = 41;
            } else if (this.mode == 40) {
               this.game.onPlayback(false, 11);
               this.mode = 1;
            } else if (this.mode == 42) {
               if (this.subIndex == 1) {
                  this.mode = 0;
               } else if (this.subIndex != 10 && this.subIndex != 20 && this.subIndex != 30) {
                  if (this.subIndex == 11) {
                     this.mode = 10;
                  } else if (this.subIndex == 22) {
                     this.mode = 20;
                  } else if (this.subIndex == 31) {
                     this.singleton.sendCommand(14, "");
                     this.mode = 30;
                  }
               } else {
                  this.mode = 1;
               }
            } else if (this.mode == 43) {
               this.presentNames = null;
               this.singleton.close();
               this.singleton = null;
               this.game.onTick();
               this.popupState = 0;
            }
         } else {
            this.game.onPlayback(false, 11);
            this.mode = 30;
         }
      } else {
         this.game.onPlayback(false, 11);
         this.selected = 0;
         this.mode = 10;
      }

      this.resetInput();
   }

   private void handleBuy() {
      this.keyCode = this.pendingKey2;
      if (this.keyCode == -1) {
         if (this.mode == 0) {
            this.game.onPlayback(false, 10);
            --this.cursor;
            if (this.cursor < 0) {
               // The cursor wraps within the filled rows of the current equipment list. When
               // itemCount is 0, moving up sets it to -1.
               this.cursor = this.itemCount - 1;
            }
         }
      } else if (this.keyCode == -2) {
         if (this.mode == 0) {
            this.game.onPlayback(false, 10);
            ++this.cursor;
            if (this.cursor > this.itemCount - 1) {
               this.cursor = 0;
            }
         }
      } else if (this.keyCode == -3) {
         if (this.mode == 0) {
            this.game.onPlayback(false, 10);
            // Switching among the four equipment tabs puts the cursor back on the first row and
            // recounts the filled rows, five rows at a time.
            --this.subIndex;
            if (this.subIndex < 0) {
               this.subIndex = 3;
            }

            this.cursor = 0;
            switch(this.subIndex) {
            case 0:
               this.itemCount = this.countFilledRows(5, this.weapons);
               break;
            case 1:
               this.itemCount = this.countFilledRows(5, this.armorSlots);
               break;
            case 2:
               this.itemCount = this.countFilledRows(5, this.accessories);
               break;
            case 3:
               this.itemCount = this.countFilledRows(5, this.charmSlots);
            }
         }
      } else if (this.keyCode == -4) {
         if (this.mode == 0) {
            this.game.onPlayback(false, 10);
            ++this.subIndex;
            if (this.subIndex > 3) {
               this.subIndex = 0;
            }

            this.cursor = 0;
            switch(this.subIndex) {
            case 0:
               this.itemCount = this.countFilledRows(5, this.weapons);
               break;
            case 1:
               this.itemCount = this.countFilledRows(5, this.armorSlots);
               break;
            case 2:
               this.itemCount = this.countFilledRows(5, this.accessories);
               break;
            case 3:
               this.itemCount = this.countFilledRows(5, this.charmSlots);
            }
         }
      } else if (this.keyCode != -5 && this.keyCode != -6) {
         if (this.keyCode == -7) {
            if (this.mode == 0) {
               this.game.onTick();
               this.popupState = 0;
            } else if (this.mode == 1) {
               this.mode = 0;
            } else if (this.mode == 2) {
               this.mode = 0;
            } else if (this.mode == 3) {
               this.mode = 0;
            } else if (this.mode == 4) {
               this.mode = 0;
            }
         }
      } else if (this.mode == 0) {
         this.game.onPlayback(false, 11);
         // An empty tab ignores confirm. The upgrade price is (level + 1) * 100, so level 3 costs
         // 400 gold.
         if (this.itemCount > 0) {
            switch(this.subIndex) {
            case 0:
               this.price = (this.weapons[this.cursor][1] + 1) * 100;
               break;
            case 1:
               this.price = (this.armorSlots[this.cursor][1] + 1) * 100;
               break;
            case 2:
               this.price = (this.accessories[this.cursor][1] + 1) * 100;
               break;
            case 3:
               this.price = (this.charmSlots[this.cursor][1] + 1) * 100;
            }

            int lv = 0;
            switch(this.subIndex) {
            case 0:
               lv = this.weapons[this.cursor][1];
               break;
            case 1:
               lv = this.armorSlots[this.cursor][1];
               break;
            case 2:
               lv = this.accessories[this.cursor][1];
               break;
            case 3:
               lv = this.charmSlots[this.cursor][1];
            }

            // Level 14 is the maximum upgrade.
            if (lv == 14) {
               this.mode = 2;
            } else if (this.gold >= this.price) {
               this.mode = 1;
            } else {
               this.mode = 4;
            }
         }
      } else if (this.mode == 1) {
         // Mode 1 is the purchase confirmation, and gold was already checked to cover the price.
         // Mode 3 shows the result, and back returns to the list.
         this.game.onPlayback(false, 11);
         this.gold -= this.price;
         switch(this.subIndex) {
         case 0:
            this.weapons[this.cursor][1]++;
            break;
         case 1:
            this.armorSlots[this.cursor][1]++;
            break;
         case 2:
            this.accessories[this.cursor][1]++;
            break;
         case 3:
            this.charmSlots[this.cursor][1]++;
         }

         this.mode = 3;
      }

      this.resetInput();
   }

   private void handleStageSelect() {
      this.keyCode = this.pendingKey2;
      if (this.keyCode == -1) {
         this.game.onPlayback(false, 10);
         --this.cursor;
         if (this.cursor < 0) {
            this.cursor = 4;
         }
      } else if (this.keyCode == -2) {
         this.game.onPlayback(false, 10);
         ++this.cursor;
         if (this.cursor > 4) {
            this.cursor = 0;
         }
      } else if (this.keyCode == -5 || this.keyCode == -6) {
         // Travel is refused to the current stage (cursor is 0-based, stageId is 1-based), to
         // locked stages, and when gold is short of price.
         if (this.cursor != this.stageId - 1 && this.unlocked[this.cursor] && this.gold >= this.price) {
            this.game.onPlayback(false, 9);
            this.previousStage = this.stageId;
            this.chosenStage = this.cursor + 1;
            this.game.onTick();
            this.popupState = 0;
            this.exitCode = 4;
            this.gold -= this.price;

            // Only living heroes enter the travel state, state 60, with its timer restarted.
            for(int i = 0; i < partySize; ++i) {
               if (this.hero[i].alive) {
                  this.hero[i].stateTimer = 0;
                  this.hero[i].state = 60;
               }
            }

            this.offsetY = 0;
         }
      } else if (this.keyCode == -7) {
         this.game.onTick();
         this.popupState = 0;
      }

      this.resetInput();
   }

   private void completeQuest() {
      this.keyCode = this.pendingKey2;
      // Rewards stack up to 99 per slot. When the bag has no matching and no empty slot among its
      // 50, the reward is dropped.
      if (this.keyCode == -5 || this.keyCode == -6) {
         // Add the reward to a matching bag slot, or to the first empty one.
         for(int i = 0; i < 50; ++i) {
            if (this.bagItems[i][0] == this.questItem) {
               this.bagItems[i][1] += this.questAmount;
               if (this.bagItems[i][1] > 99) {
                  this.bagItems[i][1] = 99;
               }
               break;
            }

            if (this.bagItems[i][0] == 0) {
               this.bagItems[i][0] = this.questItem;
               this.bagItems[i][1] = this.questAmount;
               break;
            }
         }

         // heroHp serves as the current quest number. The next quest is loaded with reward slot
         // difficultyLevel - 1. Type 2 quests then open their message popup.
         ++this.heroHp;
         this.loadQuest(this.heroHp, this.difficultyLevel - 1, 0, 0);
         this.frameTimer = 0;
         if (this.questType == 2) {
            byte[] data = this.game.readResource("/Quest/" + this.heroHp + ".txt");
            this.parseMessages(data);
            this.heroMp = 1;
            this.popupState = 5;
         } else {
            this.popupState = 0;
         }
      }

      this.resetInput();
   }

   private void decrementQuestCounter(int questId, int amount) {
      // This only counts down while a kind 2 quest is active and this is its item, and the count
      // never goes below 0.
      if (this.questKind == 2 && this.heroMp == 1 && this.questItem2 == questId) {
         this.questProgress -= amount;
         if (this.questProgress < 0) {
            this.questProgress = 0;
         }
      }
   }

   /**
    * The map cursor walks a 9-row by 13-column grid, cell row * 13 + column. It stops at the grid
    * edge and will not enter a cell that is not rendered or holds 0. Key 42 toggles cursor mode.
    */
   private void handleMapCursor() {
      this.keyCode = this.pendingKey2;
      if (this.keyCode == -1) {
         if (this.mode == 1) {
            --this.cursor;
            if (this.cursor < 0) {
               this.cursor = 0;
            } else if (!this.collIsRender[this.cursor * 13 + this.subIndex] || this.collMapData[this.cursor * 13 + this.subIndex] == 0) {
               ++this.cursor;
            }
         }
      } else if (this.keyCode == -2) {
         if (this.mode == 1) {
            ++this.cursor;
            if (this.cursor > 8) {
               this.cursor = 8;
            } else if (!this.collIsRender[this.cursor * 13 + this.subIndex] || this.collMapData[this.cursor * 13 + this.subIndex] == 0) {
               --this.cursor;
            }
         }
      } else if (this.keyCode == -3) {
         if (this.mode == 1) {
            --this.subIndex;
            if (this.subIndex < 0) {
               this.subIndex = 0;
            } else if (!this.collIsRender[this.cursor * 13 + this.subIndex] || this.collMapData[this.cursor * 13 + this.subIndex] == 0) {
               ++this.subIndex;
            }
         }
      } else if (this.keyCode == -4) {
         if (this.mode == 1) {
            ++this.subIndex;
            if (this.subIndex > 12) {
               this.subIndex = 12;
            } else if (!this.collIsRender[this.cursor * 13 + this.subIndex] || this.collMapData[this.cursor * 13 + this.subIndex] == 0) {
               --this.subIndex;
            }
         }
      } else if (this.keyCode == -7) {
         this.mode = 0;
         this.subIndex = 0;
         this.cursor = 0;
         this.popupState = 0;
      } else if (this.keyCode == 42) {
         if (this.mode == 0) {
            this.mode = 1;
         } else if (this.mode == 1) {
            this.mode = 0;
         }
      }

      this.resetInput();
   }

   // Builds a 28-value unit record from ally.dat (ten shorts per unit).
   private int[] loadUnitStats(int unitId) {
      // Three multipliers per unit, indexed by unitId * 3 + 0, 1 and 2. They scale fields 3, 4 and
      // 5 into fields 14, 24 and 25.
      int[] prom = new int[]{2, 4, 1, 3, 2, 2, 2, 4, 1, 1, 2, 4, 3, 1, 3, 4, 1, 2, 1, 5, 1, 3, 3, 2, 2, 3, 2};
      byte[] data = this.game.readResource("/txt/ally.dat");
      short[] shorts = new short[10];

      for(int i = 0; i < 10; ++i) {
         // Each unit takes 20 bytes, so unit 2 starts at byte 40.
         shorts[i] = this.game.readShort(data, unitId * 20 + i * 2);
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
      unit[14] = unit[3] * prom[unit[0] * 3];
      unit[15] = 0;
      unit[16] = 0;
      unit[17] = 0;
      unit[18] = 0;
      unit[19] = 10;
      unit[20] = 1;
      unit[21] = 0;
      // Fields 7 and 8 are item ids from 70 upward, used as indexes into itemTable.
      unit[22] = this.itemTable[unit[7] - 70][1];
      unit[23] = this.itemTable[unit[8] - 70][1];
      unit[24] = unit[4] * prom[unit[0] * 3 + 1];
      unit[25] = unit[5] * prom[unit[0] * 3 + 2];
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

         this.tileStartX = this.ceilTiles(ScreenUtils.screenWidth, this.tileOffsetX);
      } else {
         if (targetX >= this.mapWidth - ScreenUtils.centerX) {
            this.scrollX = this.mapWidth - ScreenUtils.screenWidth;
         } else {
            this.scrollX = targetX - ScreenUtils.centerX;
         }

         this.tileOffsetX = this.scrollX % 20;
         this.tileColumn = this.scrollX / 20;
         this.tileStartX = this.ceilTiles(ScreenUtils.screenWidth, this.tileOffsetX);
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

         this.tileStartY = this.ceilTiles(ScreenUtils.bottomY, this.tileOffsetY);
      } else {
         // The bottom clamp is tested against centerY, while the centered position uses originY.
         if (targetY >= this.mapHeight - ScreenUtils.centerY) {
            this.scrollY = this.mapHeight - ScreenUtils.bottomY;
         } else {
            this.scrollY = targetY - this.originY;
         }

         this.tileOffsetY = this.scrollY % 20;
         this.tileRow = this.scrollY / 20;
         this.tileStartY = this.ceilTiles(ScreenUtils.bottomY, this.tileOffsetY);
      }

   }

   private int ceilTiles(int pixels, int tile) {
      int sum = pixels + tile;
      // Rounds up the tile count needed to cover the pixel span plus the partial first tile. For
      // example, 176 + 7 = 183 pixels needs 10 tiles.
      return sum % 20 > 0 ? sum / 20 + 1 : sum / 20;
   }

   private int pixelOffset(boolean wide, int count) {
      return wide ? 10 + count * 20 : 20 + count * 20;
   }

   // Quest records are 7 bytes each; rewards are two shorts per slot, four slots per quest.
   private void loadQuest(int questIndex, int slot, int mp, int fallback) {
      byte[] questData = this.game.readResource("/Quest/Quest_data.dat");
      // Quest record fields are signed bytes at 7 * questIndex + 0 to 6.
      this.questType = questData[7 * questIndex + 0];
      this.player_level = questData[7 * questIndex + 1];
      this.questKind = questData[7 * questIndex + 2];
      this.questItem2 = questData[7 * questIndex + 3];
      this.maxStat = questData[7 * questIndex + 4];
      this.questReward = questData[7 * questIndex + 5];
      this.active_npc_id = questData[7 * questIndex + 6];
      this.heroMp = mp;
      int i;
      if (this.questKind == 2) {
         // Kind 2 starts its progress from the bag count of the item, and only for item ids below
         // 51. Kind 5 reads from the three accessory slots. When nothing matches, questProgress
         // keeps its old value.
         if (this.questItem2 < 51) {
            for(i = 0; i < 50; ++i) {
               if (this.bagItems[i][0] == this.questItem2) {
                  this.questProgress = this.bagItems[i][1];
                  break;
               }
            }
         }
      } else if (this.questKind == 5) {
         for(i = 0; i < 3; ++i) {
            if (this.accessorySlots[i][0] == this.questItem2) {
               this.questProgress = this.accessorySlots[i][1];
               break;
            }
         }
      } else {
         this.questProgress = fallback;
      }

      byte[] indemnityData = this.game.readResource("/Quest/Quest_indemnity.dat");
      // Each quest has 16 reward bytes, one 4-byte (id, amount) pair per slot. Quest 3, slot 1 is
      // read at byte 52.
      this.questItem = this.game.readShort(indemnityData, 16 * questIndex + slot * 4);
      this.questAmount = this.game.readShort(indemnityData, 16 * questIndex + slot * 4 + 2);
      Object released = null;
      this.flashTimer = 0;
   }

   private void loadQuestData() {
      byte[] nameData = this.game.readResource("/Quest/Quest_name.txt");
      this.labelNames = this.game.parseStrings(nameData, 35);
      byte[] textData = this.game.readResource("/Quest/Quest_text.txt");
      this.helpLines = this.game.parseStrings(textData, 105);
      Object released = null;

      // Only the current quest's name and three text lines are kept.
      for(int i = 0; i < 35; ++i) {
         if (i != this.heroHp) {
            this.labelNames[i] = null;
            this.helpLines[i * 3 + 0] = null;
            this.helpLines[i * 3 + 1] = null;
            this.helpLines[i * 3 + 2] = null;
         }
      }

      // Play time is the int at byte 720 of the save. For example, 3725 seconds is 1 h 2 min 5 s.
      if (this.game.recordStoreExists("savedata.sav")) {
         byte[] saveData = this.game.readRecordStore("savedata.sav");
         int totalSeconds = this.game.readInt(saveData, 720);
         this.hours = totalSeconds / 3600;
         this.minutes = (totalSeconds - 3600 * this.hours) / 60;
         this.playSeconds2 = (totalSeconds - 3600 * this.hours) % 60;
      } else {
         this.hours = 0;
         this.minutes = 0;
         this.playSeconds2 = 0;
      }

   }
}
