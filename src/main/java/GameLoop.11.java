public class GameLoop implements Runnable
{
   private GameScreen renderer;
   private ProtocolSession callback;
   private int exitCode;
   private int category;
   private int selected;
   private int keyCode;
   private int frameCounter;
   private int selectedItem;
   protected static short[] mapTiles;
   private byte[] minimapData;
   private boolean[] chestOpened;
   private int[][] itemTable;
   private int mapWidth;
   private int mapHeight;
   private int originY;
   private int tileStartX;
   private int tileStartY;
   private int tileColumn;
   private int tileRow;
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
   private int hitTimer;
   private int gold;
   private int budget;
   private int[][] accessorySlots;
   private int[][] weapons;
   private int[][] armorSlots;
   private int[][] accessories;
   private int[][] charmSlots;
   private int[] bombStock;
   private int[][] bagItems;
   private int[][] consumables;
   private int bonusCount;
   private int[][] dialogs;
   private int messageCount;
   private int messageIndex;
   private int mode;
   private int charBase;
   private int chapter;
   private int[] iconTypes;
   private String[] messages;
   private int heroLevel;
   private int playSeconds3;
   private int hours;
   private int minutes;
   private int playSeconds2;
   private boolean[] unlocked;
   private int heroHp;
   private int heroMp;
   private int questProgress;
   private byte busy;
   private int difficultyLevel;
   private int heroSpeed;
   private boolean confirmPending;
   private boolean pinEntry;
   private byte[] saveBuffer;
   private int delayCount;

   private void loadStage(int stage)
   {
      this.mapWidth = 400;
      this.mapHeight = 400;
      this.originY = ScreenUtils.bottomY - ScreenUtils.centerY;

      byte[] data = this.renderer.readResource(new StringBuffer().append("/Stage/stage").append(stage).append(".map").toString());

      // The map is a 20 by 20 grid of tile shorts, 800 bytes, so the header fields start at offset
      // 800.
      GameLoop.mapTiles = new short[400];

      for(int i = 0; i < 400; ++i)
      {
         GameLoop.mapTiles[i] = this.renderer.readShort(data, i * 2);
      }

      this.startRow = this.renderer.readShort(data, 800);
      this.dropCount = this.renderer.readShort(data, 802);
      this.dropPositions = new int[this.dropCount][2];

      for(int offset = 0; offset < this.dropCount; ++offset)
      {
         // Drop entries are pairs of tile coordinates at 804 + 4i, turned into pixels here.
         this.dropPositions[offset][0] = this.pixelOffset(true, this.renderer.readShort(data, 804 + offset * 4));
         this.dropPositions[offset][1] = this.pixelOffset(false, this.renderer.readShort(data, 806 + offset * 4));
      }

      this.dropHighlight = new boolean[this.dropCount];

      // The portal table follows the drops directly; with 3 drops it starts at 816, and each
      // portal is six bytes of id, x and y.
      int offset = 804 + this.dropCount * 4;
      GameLoop.portalCount = this.renderer.readShort(data, offset);
      this.portalIds = new int[GameLoop.portalCount];
      GameLoop.markers = new int[GameLoop.portalCount][2];

      for(int j = 0; j < GameLoop.portalCount; ++j)
      {
         this.portalIds[j] = this.renderer.readShort(data, offset + 2 + j * 6);
         GameLoop.markers[j][0] = this.pixelOffset(true, this.renderer.readShort(data, offset + 4 + j * 6));
         GameLoop.markers[j][1] = this.pixelOffset(false, this.renderer.readShort(data, offset + 6 + j * 6));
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
         this.mode = 0;
         this.charBase = 0;
         this.chapter = 10;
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

   private byte[] packFirstStage()
   {
      byte[] data = new byte[44];
      int[] ints = this.units[0].saveState();

      for(int i = 0; i < 22; ++i)
      {
         this.renderer.writeShort((short)ints[i], data, i * 2);
      }

      return data;
   }

   private byte[] packStages()
   {
      byte[] data = new byte[304];
      int[] ints = new int[22];

      this.renderer.writeShort((short)GameLoop.partySize, data, 0);

      int j;
      for(int i = 1; i < GameLoop.partySize; ++i)
      {
         int[] unitInts = this.units[i].saveState();

         for(j = 0; j < 22; ++j)
         {
            // Units 1 onward are packed in 44-byte blocks from offset 2; unit 0 is stored
            // separately by packFirstStage, so units 1 to 3 fill bytes 2 to 133 before bonusCount
            // at 134.
            this.renderer.writeShort((short)unitInts[j], data, 2 + j * 2 + (i - 1) * 44);
         }
      }

      this.renderer.writeShort((short)this.bonusCount, data, 134);

      for(int i = 0; i < this.bonusCount; ++i)
      {
         for(j = 0; j < 28; ++j)
         {
            // Each bonus entry is 28 shorts, or 56 bytes, from offset 136; two entries end at 248
            // and three at 304, the buffer's size.
            this.renderer.writeShort((short)this.dialogs[i][j], data, 136 + j * 2 + i * 56);
         }
      }

      return data;
   }

   private byte[] packState()
   {
      // State layout: 50 bag pairs in 0 to 199, four groups of five pairs at 200, 220, 240 and
      // 260, five bomb counts at 280, and three pairs each at 290 and 302, followed by scalar
      // fields to 341.
      byte[] data = new byte[342];

      int i;
      for(i = 0; i < 50; ++i)
      {
         this.renderer.writeShort((short)this.bagItems[i][0], data, i * 4);
         this.renderer.writeShort((short)this.bagItems[i][1], data, i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.renderer.writeShort((short)this.weapons[i][0], data, 200 + i * 4);
         this.renderer.writeShort((short)this.weapons[i][1], data, 200 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.renderer.writeShort((short)this.armorSlots[i][0], data, 220 + i * 4);
         this.renderer.writeShort((short)this.armorSlots[i][1], data, 220 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.renderer.writeShort((short)this.accessories[i][0], data, 240 + i * 4);
         this.renderer.writeShort((short)this.accessories[i][1], data, 240 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.renderer.writeShort((short)this.charmSlots[i][0], data, 260 + i * 4);
         this.renderer.writeShort((short)this.charmSlots[i][1], data, 260 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.renderer.writeShort((short)this.bombStock[i], data, 280 + i * 2);
      }

      for(i = 0; i < 3; ++i)
      {
         this.renderer.writeShort((short)this.accessorySlots[i][0], data, 290 + i * 4);
         this.renderer.writeShort((short)this.accessorySlots[i][1], data, 290 + i * 4 + 2);
      }

      for(i = 0; i < 3; ++i)
      {
         this.renderer.writeShort((short)this.consumables[i][0], data, 302 + i * 4);
         this.renderer.writeShort((short)this.consumables[i][1], data, 302 + i * 4 + 2);
      }

      this.renderer.writeInt(this.gold, data, 314);
      this.renderer.writeShort((short)this.heroHp, data, 318);
      this.renderer.writeShort((short)this.questProgress, data, 320);
      this.renderer.writeShort((short)this.heroMp, data, 322);
      this.renderer.writeShort((short)this.difficultyLevel, data, 324);
      this.renderer.writeShort((short)this.heroSpeed, data, 326);
      this.renderer.writeInt(this.playSeconds3, data, 328);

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

      this.renderer.writeInt(this.budget, data, 337);
      data[341] = this.busy;
      // Splits play time for display; 3725 seconds gives hours 1, minutes 2 and playSeconds2 5.
      this.hours = this.playSeconds3 / 3600;
      this.minutes = (this.playSeconds3 - 3600 * this.hours) / 60;
      this.playSeconds2 = (this.playSeconds3 - 3600 * this.hours) % 60;
      return data;
   }

   private void loadFirstStage(byte[] data, int[][] table, int startX, int startY)
   {
      int[] values = new int[22];
      this.units[0] = new Hero(this.renderer, 0);

      for(int unit = 0; unit < 22; ++unit)
      {
         values[unit] = this.renderer.readShort(data, 2 * unit);
      }

      // A positive first value marks a stored hero; otherwise the hero is built fresh from
      // ally.dat as in a new game.
      if(values[0] > 0)
      {
         this.units[0].restoreState(values, table, startX, startY);
      }
      else
      {
         this.units[0].loadUnit(7 + this.renderer.frameLimit, this.renderer.readResource("/txt/ally.dat"), table, startX, startY);
      }

   }

   private void loadStages(byte[] data, int[][] table, int startX, int startY)
   {
      int[] values = new int[22];
      // partySize must be restored before the loop since it decides how many 44-byte blocks are
      // read.
      GameLoop.partySize = this.renderer.readShort(data, 0);

      int j;
      for(int i = 1; i < GameLoop.partySize; ++i)
      {
         this.units[i] = new Hero(this.renderer, i);

         for(j = 0; j < 22; ++j)
         {
            values[j] = this.renderer.readShort(data, 2 + j * 2 + (i - 1) * 44);
         }

         this.units[i].restoreState(values, table, startX, startY);
      }

      this.bonusCount = this.renderer.readShort(data, 134);

      for(int i = 0; i < this.bonusCount; ++i)
      {
         for(j = 0; j < 28; ++j)
         {
            this.dialogs[i][j] = this.renderer.readShort(data, 136 + j * 2 + i * 56);
         }
      }

   }

   private void unpackState(byte[] data)
   {
      int i;
      for(i = 0; i < 50; ++i)
      {
         this.bagItems[i][0] = this.renderer.readShort(data, i * 4);
         this.bagItems[i][1] = this.renderer.readShort(data, i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.weapons[i][0] = this.renderer.readShort(data, 200 + i * 4);
         this.weapons[i][1] = this.renderer.readShort(data, 200 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.armorSlots[i][0] = this.renderer.readShort(data, 220 + i * 4);
         this.armorSlots[i][1] = this.renderer.readShort(data, 220 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.accessories[i][0] = this.renderer.readShort(data, 240 + i * 4);
         this.accessories[i][1] = this.renderer.readShort(data, 240 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.charmSlots[i][0] = this.renderer.readShort(data, 260 + i * 4);
         this.charmSlots[i][1] = this.renderer.readShort(data, 260 + i * 4 + 2);
      }

      for(i = 0; i < 5; ++i)
      {
         this.bombStock[i] = this.renderer.readShort(data, 280 + i * 2);
      }

      for(i = 0; i < 3; ++i)
      {
         this.accessorySlots[i][0] = this.renderer.readShort(data, 290 + i * 4);
         this.accessorySlots[i][1] = this.renderer.readShort(data, 290 + i * 4 + 2);
      }

      for(i = 0; i < 3; ++i)
      {
         this.consumables[i][0] = this.renderer.readShort(data, 302 + i * 4);
         this.consumables[i][1] = this.renderer.readShort(data, 302 + i * 4 + 2);
      }

      this.gold = this.renderer.readInt(data, 314);
      this.heroHp = this.renderer.readShort(data, 318);
      this.questProgress = this.renderer.readShort(data, 320);
      this.heroMp = this.renderer.readShort(data, 322);
      this.difficultyLevel = this.renderer.readShort(data, 324);
      this.heroSpeed = this.renderer.readShort(data, 326);
      // Offset 328 is written from playSeconds3 by packState but read here into heroLevel, so the
      // two fields share the same four bytes.
      this.heroLevel = this.renderer.readInt(data, 328);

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

      this.budget = this.renderer.readInt(data, 337);
      this.busy = data[341];
   }

   private void updateCountdown()
   {
      // The countdown runs for 15 calls, then triggers playback once and jumps to 20 so it never
      // fires again.
      if(this.renderer.timer < 15)
      {
         ++this.renderer.timer;
      }
      else if(this.renderer.timer == 15)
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
            this.renderer.onPlayback(true, 1);
            break;
         default:
            this.renderer.onPlayback(true, 2);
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
            this.renderer.onPlayback(true, 3);
         }

         this.renderer.timer = 20;
      }

   }

   public void run()
   {
      this.renderer.sceneState = 0;
      this.callback = null;
      this.prepareStage();
      this.renderer.callSafe();
      GameLoop.actorInputs = new int[4][8];
      GameLoop.itemSlots = new int[8];
      GameLoop.flags = new boolean[8];
      GameLoop.choiceCounts = new int[3];
      this.keyCode = 0;
      this.activeActor = -1;
      this.lastY = -1;
      this.hitTimer = -1;
      GameLoop.scores = new int[4];
      this.selectedItem = -1;
      this.pinEntry = false;
      this.confirmPending = false;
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
      // menuIndex selects the stage type below: 2000 loads NPCs for stages under 7, 3000 loads
      // enemies for stages 7 to 44; other stages load neither.
      if(this.stageId < 7)
      {
         ScreenUtils.menuIndex = 2000;
      }
      else if(this.stageId < 45)
      {
         ScreenUtils.menuIndex = 3000;
      }

      int startX = 0;
      int startY = 0;
      if(this.exitCode == 0)
      {
         // new game
         this.renderer.busyFlag = 0;
         this.unlocked[0] = true;
         startX = this.pixelOffset(true, 12);
         startY = this.pixelOffset(false, 5);
         GameLoop.partySize = 1;
         this.units[0] = new Hero(this.renderer, 0);
         this.saveBuffer = new byte[44];

         for(int i = 0; i < 44; ++i)
         {
            this.saveBuffer[i] = 0;
         }

         byte[] allyData = this.renderer.readResource("/txt/ally.dat");
         this.units[0].loadUnit(7 + this.renderer.frameLimit, allyData, this.itemTable, startX, startY);
         this.gold = 200000;
         this.weapons[0][0] = 70;
         this.weapons[0][1] = 0;
         this.armorSlots[0][0] = 80;
         this.armorSlots[0][1] = 0;
         // The paused flag selects between two starting setups for bag items, dialogs and
         // heroSpeed.
         if(!ScreenUtils.paused)
         {
            this.bagItems[0][0] = 12;
            this.bagItems[0][1] = 1;
            this.bagItems[1][0] = 23;
            this.bagItems[1][1] = 1;
         }

         this.accessorySlots[0][0] = 60;
         this.accessorySlots[0][1] = 0;
         this.accessorySlots[1][0] = 61;
         this.accessorySlots[1][1] = 0;
         this.accessorySlots[2][0] = 62;
         this.accessorySlots[2][1] = 0;
         this.heroLevel = 0;
         this.bonusCount = 1;
         if(ScreenUtils.paused)
         {
            if(this.renderer.frameLimit == 0)
            {
               this.dialogs[0] = this.loadUnitStats(0);
               this.dialogs[1] = this.loadUnitStats(1);
               this.dialogs[2] = this.loadUnitStats(3);
            }
            else if(this.renderer.frameLimit == 1)
            {
               this.dialogs[0] = this.loadUnitStats(0);
               this.dialogs[1] = this.loadUnitStats(2);
               this.dialogs[2] = this.loadUnitStats(4);
            }
         }
         else
         {
            this.dialogs[0] = this.loadUnitStats(0);
            // A -1 in the first field marks an unused dialog entry.
            this.dialogs[1][0] = -1;
            this.dialogs[2][0] = -1;
         }

         this.difficultyLevel = 1;
         if(ScreenUtils.paused)
         {
            this.heroSpeed = 4;
         }
         else
         {
            this.heroSpeed = 1;
         }

         this.loadQuest(0, this.difficultyLevel - 1, 0, 0);
         this.chestOpened = new boolean[117];
         this.minimapData = this.renderer.readResource("/txt/minimap.dat");

         // Chests whose minimap entry equals the current stage are marked opened on arrival.
         for(int i = 0; i < 117; ++i)
         {
            if(this.stageId == this.minimapData[i])
            {
               this.chestOpened[i] = true;
            }
         }

         // Every load path ends in exitCode 3, so the next call to run treats it as a stage
         // change.
         this.exitCode = 3;
      }
      else if(this.exitCode == 1)
      {
         // load from the save record: two 44-byte hero blocks, party, state, chests
         startX = this.pixelOffset(true, 12);
         startY = this.pixelOffset(false, 5);
         byte[] save = this.renderer.readRecordStore("savedata.sav");
         byte[] heroData = new byte[44];
         this.saveBuffer = new byte[44];
         if(this.renderer.frameLimit == 0)
         {
            // The slot order depends on frameLimit: with 0 the active hero block comes first,
            // otherwise second; the other block is kept unchanged in saveBuffer so it can be
            // written back.
            System.arraycopy(save, 0, heroData, 0, 44);
            this.loadFirstStage(heroData, this.itemTable, startX, startY);
            System.arraycopy(save, 44, this.saveBuffer, 0, 44);
         }
         else
         {
            System.arraycopy(save, 0, this.saveBuffer, 0, 44);
            System.arraycopy(save, 44, heroData, 0, 44);
            this.loadFirstStage(heroData, this.itemTable, startX, startY);
         }

         byte[] partyData = new byte[304];
         // Save record layout: bytes 0 to 87 hold two 44-byte hero blocks, 88 to 391 the party,
         // 392 to 733 the state, and 734 to 850 one byte per chest flag.
         System.arraycopy(save, 88, partyData, 0, 304);
         this.loadStages(partyData, this.itemTable, startX, startY);
         byte[] stateData = new byte[342];
         System.arraycopy(save, 392, stateData, 0, 342);
         this.unpackState(stateData);
         byte[] chestData = new byte[117];
         System.arraycopy(save, 734, chestData, 0, 117);
         this.chestOpened = new boolean[117];

         for(int i = 0; i < 117; ++i)
         {
            if(chestData[i] == 1)
            {
               this.chestOpened[i] = true;
            }
            else
            {
               this.chestOpened[i] = false;
            }
         }

         this.loadQuest(this.heroHp, this.difficultyLevel - 1, this.heroMp, this.questProgress);
         this.minimapData = this.renderer.readResource("/txt/minimap.dat");
         this.exitCode = 3;
      }
      else if(this.exitCode == 2)
      {
         startX = this.pixelOffset(true, 12);
         startY = this.pixelOffset(false, 5);

         for(int i = 0; i < GameLoop.partySize; ++i)
         {
            this.units[i].startEntrance(startX, startY);
            this.units[i].updateTimers();
         }

         this.exitCode = 3;
      }
      else if(this.exitCode == 3)
      {
         if(this.stageId < 6)
         {
            // Only stages 1 to 5 have an unlock flag; reaching one sets its entry.
            this.unlocked[this.stageId - 1] = true;
         }

         if(this.previousStage == 0)
         {
            startX = this.pixelOffset(true, 12);
            startY = this.pixelOffset(false, 5);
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
            if(this.stageId == this.minimapData[i])
            {
               this.chestOpened[i] = true;
            }
         }
      }
      else if(this.exitCode == 4)
      {
         byte[] teleportData = this.renderer.readResource("/Stage/teleport.dat");
         // teleport.dat holds one four-byte x,y tile pair per stage, indexed from stage 1.
         startX = this.pixelOffset(true, this.renderer.readShort(teleportData, (this.stageId - 1) * 4));
         startY = this.pixelOffset(false, this.renderer.readShort(teleportData, (this.stageId - 1) * 4 + 2));

         for(int i = 0; i < GameLoop.partySize; ++i)
         {
            this.units[i].setPosition(startX, startY);
         }

         this.exitCode = 3;
      }

      this.updateScroll(startX, startY);

      for(int row = 0; row < this.tileStartY; ++row)
      {
         for(int column = 0; column < this.tileStartX; ++column)
         {
            // Tiles are indexed row-major in a 20-wide grid: column 3 of row 2 is index 43.
            this.renderer.loadImage("map", GameLoop.mapTiles[this.tileColumn + column + (this.tileRow + row) * 20]);
         }
      }

      byte[] stageData = this.renderer.readResource(new StringBuffer().append("/Stage/stage").append(this.stageId).append(".dat").toString());
      if(ScreenUtils.menuIndex == 2000)
      {
         this.enemies = null;
         this.npcs = null;
         GameLoop.npcCount = this.renderer.readShort(stageData, 0);
         int[] npcIds = new int[GameLoop.npcCount];
         int[][] npcPositions = new int[GameLoop.npcCount][2];
         this.npcs = new AreaHint[GameLoop.npcCount];
         String[] names = this.renderer.parseStrings(this.renderer.readResource("/txt/npc_name.txt"), 23);
         int counter = 0;
         int cursor = 0;

         for(int i = 0; i < GameLoop.npcCount; ++i)
         {
            // NPC records are ten bytes from offset 2: id, x, y and a progress range.
            npcIds[i] = this.renderer.readShort(stageData, 2 + i * 10);
            npcPositions[i][0] = this.renderer.readShort(stageData, 4 + i * 10);
            npcPositions[i][1] = this.renderer.readShort(stageData, 6 + i * 10);
            short fromProgress = this.renderer.readShort(stageData, 8 + i * 10);
            short toProgress = this.renderer.readShort(stageData, 10 + i * 10);
            npcPositions[i][0] = this.pixelOffset(true, npcPositions[i][0]);
            npcPositions[i][1] = this.pixelOffset(false, npcPositions[i][1]);
            this.npcs[i] = new AreaHint(this.renderer);
            // An NPC is active only while heroHp lies within its inclusive range.
            if(fromProgress <= this.heroHp && toProgress >= this.heroHp)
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
      else if(ScreenUtils.menuIndex == 3000)
      {
         this.enemies = null;
         this.npcs = null;
         short stageLevel = this.renderer.readShort(stageData, 0);
         // Stage 13 holds its single enemy only when heroHp is 23 or 24; otherwise the stage is
         // empty.
         if(this.stageId == 13)
         {
            if(this.heroHp > 22 && this.heroHp < 25)
            {
               GameLoop.enemyCount = 1;
               int[] enemyTypes = new int[2];
               int[] enemyLevels = new int[2];
               int[][] enemyPositions = new int[GameLoop.enemyCount][2];
               this.enemies = new Actor2[GameLoop.enemyCount];
               enemyTypes[0] = this.renderer.readShort(stageData, 4);
               enemyLevels[0] = this.renderer.readShort(stageData, 6);
               enemyPositions[0][0] = this.pixelOffset(true, this.renderer.readShort(stageData, 12));
               enemyPositions[0][1] = this.pixelOffset(false, this.renderer.readShort(stageData, 14));
               Object releasedNames = null;
               byte[] nameData = this.renderer.readResource("/txt/enemy_name.txt");
               String[] names = this.renderer.parseStrings(nameData, 10);
               Object releasedList = null;
               byte[] enemyData = this.renderer.readResource("/txt/enemy.dat");
               this.enemies[0] = new Actor2(this.renderer, 0);
               this.enemies[0].loadLevel(names, enemyTypes[0], enemyLevels[0], enemyData, enemyPositions[0][0], enemyPositions[0][1], this.difficultyLevel, stageLevel);
               Object releasedData = null;
               Object releasedTypes = null;
               int[][] releasedPositions = (int[][])null;
            }
            else
            {
               GameLoop.enemyCount = 0;
            }
         }
         else
         {
            GameLoop.enemyCount = this.renderer.readShort(stageData, 2);
            this.enemies = new Actor2[GameLoop.enemyCount];
            int[] enemyTypes = new int[2];
            int[] enemyLevels = new int[2];
            int[][] enemyPositions = new int[GameLoop.enemyCount][2];
            enemyTypes[0] = this.renderer.readShort(stageData, 4);
            enemyTypes[1] = this.renderer.readShort(stageData, 8);
            enemyLevels[0] = this.renderer.readShort(stageData, 6);
            enemyLevels[1] = this.renderer.readShort(stageData, 10);

            for(int i = 0; i < GameLoop.enemyCount; ++i)
            {
               enemyPositions[i][0] = this.renderer.readShort(stageData, 12 + i * 4);
               enemyPositions[i][1] = this.renderer.readShort(stageData, 14 + i * 4);
               enemyPositions[i][0] = this.pixelOffset(true, enemyPositions[i][0]);
               enemyPositions[i][1] = this.pixelOffset(false, enemyPositions[i][1]);
            }

            Object releasedNames = null;
            byte[] nameData = this.renderer.readResource("/txt/enemy_name.txt");
            String[] names = this.renderer.parseStrings(nameData, 10);
            Object releasedList = null;
            int counter = 0;
            byte[] enemyData = this.renderer.readResource("/txt/enemy.dat");

            for(int i = 0; i < GameLoop.enemyCount; ++i)
            {
               // each enemy randomly takes one of the two kinds defined for the stage
               int kind = Math.abs(ScreenUtils.random.nextInt() % 2);
               this.enemies[i] = new Actor2(this.renderer, i);
               this.enemies[i].loadLevel(names, enemyTypes[kind], enemyLevels[kind], enemyData, enemyPositions[i][0], enemyPositions[i][1], this.difficultyLevel, stageLevel);
            }

            Object releasedData = null;
            Object releasedTypes = null;
            int[][] releasedPositions = (int[][])null;
         }

         this.buildSortList(2);
      }

      Object releasedStage = null;
      this.awaitingJump = false;
      // State 70 is set on the lead hero only after all loading, just before loaded signals the
      // stage is ready.
      this.units[0].state = 70;
      this.loaded = true;
   }
}
