/*
 * Models one party member. The constructor loads per-kind multipliers, and loadUnit or
 * restoreState then fill in stats and equipment; max HP, attack and defense are each a stat times
 * its multiplier. Per-frame behaviour runs through a numeric state: 10 idle, 20 walking, 30
 * attacking, 40 ultimate, 50 level-up, 70 entrance, 90 dying and 100 waiting to respawn.
 * applyMove, the companion updates and the ultimate methods change that state, and paint reads it
 * to pick sprites. Attacks are queued rather than applied: they add to GameLoop.pendingEnemyDamage
 * or skillEffects, while incoming hits arrive through applyDamage. tick ages the effect, energy,
 * skill-buff and frame timers by one step per call.
 */
import javax.microedition.lcdui.Graphics;

public class Hero extends Actor {
    /**
     * Supplies resource reading, sprite and number drawing, sound requests, and the shared
     * formation and heroTargetIndex values.
     */
    private GameScreen screen;
    /**
     * Experience gathered toward the next level. addExperience subtracts xpNeeded on each
     * level-up, so this restarts near 0 rather than accumulating.
     */
    private int xp;
    /**
     * Experience needed to leave the current level. It is recomputed from level by xpForLevel in
     * every place it is set, and it is never saved.
     */
    private int xpNeeded;
    /**
     * Unspent stat points. upgradeStat spends one per call, and each level-up grants two.
     */
    private int points;
    private int strength;
    private int agility;
    private int intellect;
    protected int jobId;
    private int skillType;
    /**
     * Acts as a tenths multiplier: calcSkillPower and damageAllTargets both scale their output by
     * rage / 10.
     */
    private int rage;
    protected int weaponId;
    protected int upgradeLevel;
    /**
     * Table bonus of the weapon plus upgradeLevel. getAttack(0) adds it, and getAttack(2) reports
     * it alone.
     */
    private int weaponBonus;
    protected int armorId;
    private int armorBonus;
    protected int effectTimer;
    protected int effectType;
    /**
     * Temporary bonuses set by setEffect types 66 and 67. tick zeroes both once effectTimer has
     * run down to 0.
     */
    private int attackBonus;
    private int defenseBonus;
    private final int energyCap = 200;
    /**
     * Free-running counter for the upgrade glow in paintCharge. tick wraps it to 0 after 999999,
     * and its starting parity comes from actorIndex.
     */
    private int frameCounter;
    private int energy;
    /**
     * Holds -1 while no skill buff is active. applySkillBuff sets it to 0, and tick counts it up.
     */
    private int skillBuffTimer;
    /**
     * Health actually restored by the last addHealth call. paint shows it while healFrame is below
     * 5.
     */
    private int healNumber;
    /**
     * Flat bonuses from applySkillBuff. They are cleared when the buff timer expires, and also by
     * loadUnit, restoreState and startEntrance.
     */
    private int skillAttackBonus;
    private int skillDefenseBonus;
    /**
     * Agility times the attack multiplier of this kind. It is recomputed whenever agility or kind
     * changes.
     */
    private int attackPower;
    private int defensePower;
    /**
     * Index of the current target in the enemy array, or -1 for none. initDefaults and death both
     * reset it to -1.
     */
    private int targetIndex;
    /**
     * A value of 0 lets updateCompanionInBattle keep or pick its own target; any other value makes
     * it follow chosenTarget.
     */
    protected int controlMode;
    /**
     * Three multipliers per kind, in the order HP, attack, defense, read at kind*3, kind*3+1 and
     * kind*3+2. The 27 entries cover kinds 0 to 8.
     */
    private int[] statTable;
    /**
     * Twelve rows of four (dx, dy) pairs, one pair per dir, enough for actorIndex 1 to 3 across
     * formation values 0 to 3. For example, actorIndex 2 in formation 1 uses row 4, and dir 1 in
     * that row gives (-10, 40).
     */
    private int[][] moveOffsets = {
        {20, -10, 10, 20, -10, -20, -20, 10},
        {20, 10, -10, 20, 10, -20, -20, -10},
        {40, 0, 0, 40, 0, -40, -40, 0},
        {20, 0, 0, 20, 0, -20, -20, 0},
        {40, 10, -10, 40, 10, -40, -40, -10},
        {40, -10, 10, 40, -10, -40, -40, 10},
        {-20, -10, 10, -20, -10, 20, 20, 10},
        {-20, 10, -10, -20, 10, 20, 20, -10},
        {20, 0, 0, 20, 0, -20, -20, 0},
        {20, 0, 0, 20, 0, -20, -20, 0},
        {40, 0, 0, 40, 0, -40, -40, 0},
        {60, 0, 0, 60, 0, -60, -60, 0}};

    /**
     * Only the multiplier table is built here. The hero has no stats until loadUnit or
     * restoreState runs, and both of those read statTable.
     */
    public Hero(GameScreen screen, int actorIndex) {
        this.screen = screen;
        this.actorIndex = actorIndex;
        // The resource is read as 27 ints at 4-byte strides, so it must hold at least 108 bytes.
        byte[] data = screen.readResource("/txt/iplus.dat");
        this.statTable = new int[27];
        
        for (int idx = 0; idx < 27; ++idx) {
            this.statTable[idx] = screen.readInt(data, idx * 4);
        }
    }

    /**
     * Returns true when the item is unrestricted (type -1), or when this hero's kind equals type
     * and its level reaches the minimum. For example, kind 2 at level 10 passes (2, 8) but fails
     * (2, 12) and (1, 1).
     */
    protected boolean canUse(int type, int level) {
        if (type == -1) {
            return true;
        }
        if (this.kind == type && this.level >= level) {
            return true;
        }
        return false;
    }

    protected int getTargetIndex() {
        return this.targetIndex;
    }

    /**
     * Slot 5 is the armour slot, any other is the weapon. Reading a slot clears its bonus
     * until equip fills it again.
     */
    protected int[] unequip(int slot) {
        // result[0] is the removed item id. For a weapon, result[1] is its upgrade level; for
        // armour, result[1] stays 0. The id fields themselves keep their values.
        int[] result = new int[2];
        if (slot == 5) {
            result[0] = this.armorId;
            this.armorBonus = 0;
        } else {
            result[0] = this.weaponId;
            result[1] = this.upgradeLevel;
            this.weaponBonus = 0;
        }
        return result;
    }

    /**
     * itemId must be at least 70 and within equipmentStats, because row itemId - 70 is read. For
     * example, weapon id 73 with upgrade 2 and a table bonus of 5 yields weaponBonus 7.
     */
    protected void equip(int[][] equipmentStats, int slot, int itemId, int upgradeLevel) {
        if (slot == 5) {
            this.armorId = itemId;
            this.armorBonus = equipmentStats[this.armorId - 70][1];
        } else {
            this.weaponId = itemId;
            this.upgradeLevel = upgradeLevel;
            this.weaponBonus = equipmentStats[this.weaponId - 70][1] + this.upgradeLevel;
        }
    }

    /**
     * Fills a fresh hero from record number unit in data. Each record is ten shorts starting at
     * byte offset unit * 20, so unit 2 reads bytes 40 to 59. posX and posY must be set before
     * initDefaults runs, because it places the hero at them.
     */
    protected void loadUnit(int unit, byte[] data, int[][] equipmentStats, int posX, int posY) {
        short[] stats = new short[10];
        for (int idx = 0; idx < 10; ++idx) {
            // Offsets step by 2 bytes per short. Fields 1 to 9 hold jobId, skillType, strength,
            // agility, intellect, rage, weapon, armour and attackMode, in that order.
            stats[idx] = screen.readShort(data, unit * 20 + idx * 2);
        }
        this.kind = unit;
        this.jobId = stats[1];
        this.skillType = stats[2];
        this.strength = stats[3];
        this.agility = stats[4];
        this.intellect = stats[5];
        this.rage = stats[6];
        this.weaponId = stats[7];
        this.armorId = stats[8];
        this.attackMode = stats[9];
        this.upgradeLevel = 0;

        // With strongStart set, a new unit starts at level 30 with 60 points and +100 attack and defense
        // bonuses.
        if (ScreenUtils.strongStart) {
            this.level = 30;
        } else {
            this.level = 1;
        }

        this.xp = 0;
        // Level 1 needs 50 experience; a strongStart hero at level 30 needs 25 * 30 * 31 = 23250.
        this.xpNeeded = xpForLevel(this.level);

        if (ScreenUtils.strongStart) {
            this.points = 60;
        } else {
            this.points = 0;
        }

        this.energy = 0;

        if (ScreenUtils.strongStart) {
            this.attackBonus = 100;
            this.defenseBonus = 100;
        } else {
            this.attackBonus = 0;
            this.defenseBonus = 0;
        }

        this.effectType = 0;
        this.effectTimer = 0;
        // Item ids start at 70, so equipmentStats[id-70][1] is the item's bonus. The weapon bonus
        // also adds upgradeLevel.
        this.weaponBonus = equipmentStats[this.weaponId - 70][1] + this.upgradeLevel;
        this.armorBonus = equipmentStats[this.armorId - 70][1];
        // For example, strength 10 with a multiplier of 12 gives maxHp 120, and hp starts full.
        this.maxHp = this.strength * this.statTable[this.kind * 3];
        this.hp = this.maxHp;
        this.attackPower = this.agility * this.statTable[this.kind * 3 + 1];
        this.defensePower = this.intellect * this.statTable[this.kind * 3 + 2];
        // Each kind owns 28 sprite frames starting at 300 + kind * 28. paint adds facing * 7, so
        // each of the four facings has seven frames.
        this.spriteBase = this.kind * 28 + 300;
        this.posX = posX;
        this.posY = posY;
        this.initDefaults();

        // An odd actorIndex starts the frame counter at 1, so neighbouring units blink out of phase.
        if (this.actorIndex % 2 == 0) {
            this.frameCounter = 0;
        } else {
            this.frameCounter = 1;
        }

        this.skillAttackBonus = 0;
        this.skillDefenseBonus = 0;
        // A value of -1 means no skill buff is running; state 10 is idle, so the hero can step at
        // once.
        this.skillBuffTimer = -1;
        this.respawnTimer = 0;
        this.state = 10;
        this.alive = true;
        this.controlMode = 0;
    }

    /**
     * Rebuilds a hero from an array written by saveState. Indexes 0 to 21 are read; 22 to 27 are
     * ignored because every one of them is derived again here.
     */
    protected void restoreState(int[] values, int[][] equipmentStats, int posX, int posY) {
        this.kind = values[0];
        this.jobId = values[1];
        this.skillType = values[2];
        this.strength = values[3];
        this.agility = values[4];
        this.intellect = values[5];
        this.rage = values[6];
        this.weaponId = values[7];
        this.armorId = values[8];
        this.attackMode = values[9];
        this.upgradeLevel = values[10];
        this.level = values[11];
        this.xp = values[12];
        // xpNeeded is not stored in the array; it is rebuilt from the restored level.
        this.xpNeeded = xpForLevel(this.level);
        this.points = values[13];
        // hp is restored as saved, so a hero saved below full health stays there. maxHp is
        // computed further down and does not clamp it.
        this.hp = values[14];
        // The energy value is taken from values[15], which saveState always writes as 0.
        this.energy = values[15];
        this.respawnTimer = values[18];
        this.state = values[19];

        if (values[20] == 1) {
            this.alive = true;
        } else {
            this.alive = false;
        }

        this.controlMode = values[21];
        this.weaponBonus = equipmentStats[this.weaponId - 70][1] + this.upgradeLevel;
        this.armorBonus = equipmentStats[this.armorId - 70][1];
        this.attackPower = this.agility * this.statTable[this.kind * 3 + 1];
        this.defensePower = this.intellect * this.statTable[this.kind * 3 + 2];
        // The effect is restored through setEffect once the powers are recomputed, so the 66/67
        // bonuses are rebuilt from this unit's powers.
        this.setEffect(values[16], values[17]);
        this.maxHp = this.strength * this.statTable[this.kind * 3];
        this.spriteBase = this.kind * 28 + 300;
        this.posX = posX;
        this.posY = posY;
        this.initDefaults();

        // Same odd/even frame phase as in loadUnit.
        if (this.actorIndex % 2 == 0) {
            this.frameCounter = 0;
        } else {
            this.frameCounter = 1;
        }

        // Skill buffs are not part of the saved array, so any running buff ends on restore.
        this.skillAttackBonus = 0;
        this.skillDefenseBonus = 0;
        this.skillBuffTimer = -1;
    }

    /**
     * Revives the hero at the given spot with full health and an empty energy gauge, and enters
     * state 70, the entrance that paint draws under a beam.
     */
    protected void startEntrance(int posX, int posY) {
        this.screen.requestSound(9, 0);
        this.posX = posX;
        this.posY = posY;
        this.hp = this.maxHp;
        this.initDefaults();
        this.skillAttackBonus = 0;
        this.skillDefenseBonus = 0;
        this.skillBuffTimer = -1;
        this.respawnTimer = 0;
        this.energy = 0;
        // initDefaults has just set stateTimer to 0, so this -1 must come after that call.
        this.stateTimer = -1;
        this.state = 70;
        this.alive = true;
    }

    /**
     * Moves the hero without touching stats. initDefaults also clears the target, the facing, the
     * damage numbers and the effect frames.
     */
    protected void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
        this.initDefaults();
    }

    /**
     * Returns 28 ints. Indexes 0 to 21 are the fields that restoreState reads back in the same
     * order. Indexes 22 to 27 hold derived values (bonuses, powers, experience percent, maxHp)
     * that restoreState recomputes instead of reading.
     */
    protected int[] saveState() {
        int[] values = new int[28];
        values[0] = this.kind;
        values[1] = this.jobId;
        values[2] = this.skillType;
        values[3] = this.strength;
        values[4] = this.agility;
        values[5] = this.intellect;
        values[6] = this.rage;
        values[7] = this.weaponId;
        values[8] = this.armorId;
        values[9] = this.attackMode;
        values[10] = this.upgradeLevel;
        values[11] = this.level;
        values[12] = this.xp;
        values[13] = this.points;
        values[14] = this.hp;
        values[15] = 0;
        values[16] = this.effectType;
        values[17] = this.effectTimer;
        values[18] = this.respawnTimer;
        values[19] = this.state;

        // Stored as 1 or 0; restoreState treats any value other than 1 as dead.
        if (this.alive) {
            values[20] = 1;
        } else {
            values[20] = 0;
        }

        values[21] = this.controlMode;
        values[22] = this.weaponBonus;
        values[23] = this.armorBonus;
        values[24] = this.attackPower;
        values[25] = this.defensePower;
        values[26] = this.getExpPercent();
        values[27] = this.maxHp;
        return values;
    }

    /**
     * Resets per-position animation state. flashFrame 3 and healFrame 5 are the first values at
     * which paint stops drawing those effects. hitFrames -1 together with hitEffect 0 hides the
     * hit overlay.
     */
    private void initDefaults() {
        this.facing = 2;
        this.actionCode = 0;
        this.stateTimer = 0;
        this.hitFrames = -1;
        this.flashFrame = 3;
        this.healFrame = 5;
        this.hitEffect = 0;
        this.targetIndex = -1;
        this.healNumber = 0;

        // Five damage-number slots, matching the loop in applyDamage that fills the first free
        // one.
        for (int idx = 0; idx < 5; ++idx) {
            this.damageNumberShown[idx] = false;
        }

        // placeAt keeps the collision bounds in step with posX and posY; the movement methods also
        // call it after each step.
        this.placeAt(this.posX, this.posY);
    }

    /**
     * Draws nothing unless the anchor lies inside the given window: left < posX < right and top <
     * posY <= bottom. The switch picks the body sprite from state and stateTimer. Overlays shared
     * by every state below 90 are then layered on top.
     */
    protected void paint(Graphics g, int cameraX, int cameraY, int left, int right, int top, int bottom) {
        if (top < this.posY && bottom >= this.posY && left < this.posX && right > this.posX) {
            // Screen coordinates are the world position minus the camera position.
            int x = this.posX - cameraX;
            int y = this.posY - cameraY;
            switch (this.state) {
                case 10:
                    this.paintCharge(g, x, y, frameCounter);
                    // Idle uses frame 0 of the facing's seven frames. Walking uses frame 2 plus
                    // stateTimer, and attacking uses frame 4 plus stateTimer.
                    this.screen.drawSprite(g, "hero", this.spriteBase + this.facing * 7, x, y + this.spriteYOffsets[this.kind], 33);
                    this.paintSkillBuff(g, x, y);
                    break;
                case 20:
                    this.paintCharge(g, x, y, frameCounter);
                    this.screen.drawSprite(g, "hero", this.spriteBase + 2 + this.facing * 7 + this.stateTimer, x, y + this.spriteYOffsets[this.kind], 33);
                    this.paintSkillBuff(g, x, y);
                    break;
                case 30:
                    this.paintCharge(g, x, y, frameCounter);
                    // Kind 2 attack frames skip the facing offset, so it shows the same attack
                    // frames in every direction.
                    if (this.kind == 2) {
                        this.screen.drawSprite(g, "hero", this.spriteBase + 4 + this.stateTimer, x, y + this.spriteYOffsets[this.kind], 33);
                    } else {
                        this.screen.drawSprite(g, "hero", this.spriteBase + 4 + this.facing * 7 + this.stateTimer, x, y + this.spriteYOffsets[this.kind], 33);
                    }

                    this.paintSkillBuff(g, x, y);
                    break;
                case 40:
                    this.paintCharge(g, x, y, frameCounter);
                    if (this.kind == 2) {
                        this.screen.drawSprite(g, "hero", this.spriteBase + 4 + this.stateTimer, x, y + this.spriteYOffsets[this.kind], 33);
                    } else {
                        this.screen.drawSprite(g, "hero", this.spriteBase + 4 + this.facing * 7, x, y + this.spriteYOffsets[this.kind], 33);
                    }

                    this.paintSkillBuff(g, x, y);
                    // The effect drawn 20 pixels below the anchor uses 1080 at timer 0 and 1081 at
                    // timers 1 and 2. Every other value, including -1, uses 1082.
                    if (this.stateTimer == 0) {
                        this.screen.drawSprite(g, "effect", 1080, x, y + 20, 33);
                    } else if (this.stateTimer != 1 && this.stateTimer != 2) {
                        this.screen.drawSprite(g, "effect", 1082, x, y + 20, 33);
                    } else {
                        this.screen.drawSprite(g, "effect", 1081, x, y + 20, 33);
                    }
                    break;
                case 50:
                    this.paintCharge(g, x, y, frameCounter);
                    this.screen.drawSprite(g, "hero", this.spriteBase + this.facing * 7, x, y + this.spriteYOffsets[this.kind], 33);
                    this.paintSkillBuff(g, x, y);
                    // Level-up shows three sparkle frames, plus a marker that rises 8 pixels per
                    // timer step from 10 pixels above the anchor.
                    if (this.stateTimer < 3) {
                        this.screen.drawSprite(g, "effect", 1089 + this.stateTimer, x, y + 7, 33);
                    }

                    this.screen.drawSprite(g, "effect", 1094, x, y - this.stateTimer * 8 - 10, 33);
                    break;
                case 60:
                    // Draws a column of beam sprites every 5 pixels, from near the screen top down
                    // to the hero. With y 23, rows is 5 and rowShift is -3, so the sprites sit at
                    // 3, 8, 13, 18 and 23; the last one lands exactly on the hero.
                    int rows = y / 5 + 1;
                    int rowShift = 0 - y % 5;

                    if (this.stateTimer < 3) {
                        for (int r = 0; r < rows; ++r) {
                            this.screen.drawSprite(g, "effect", 1083 + this.stateTimer, x, r * 5 - rowShift, 33);
                        }
                    }
                    break;
                case 70:
                    rows = y / 5 + 1;
                    rowShift = 0 - y % 5;

                    // The entrance shows the hero only during the first three timer values, with
                    // the beam column drawn over it.
                    if (this.stateTimer < 3) {
                        this.screen.drawSprite(g, "hero", this.spriteBase + this.facing * 7, x, y + this.spriteYOffsets[this.kind], 33);

                        for (int r = 0; r < rows; ++r) {
                            this.screen.drawSprite(g, "effect", 1083 + this.stateTimer, x, r * 5 - rowShift, 33);
                        }
                    }
                    break;
                case 90:
                    // The dying sprite advances from 1076 with stateTimer and rises 8 pixels per
                    // step.
                    this.screen.drawSprite(g, "effect", 1076 + this.stateTimer, x, y - this.stateTimer * 8 - 10, 33);
            }

            // Dying and respawn-waiting heroes (state 90 and up) get no overlays.
            if (this.state < 90) {
                // Heal feedback: frames 0 to 2 show a sparkle and the number, and frames 3 and 4
                // show the number alone. The number rises 6 pixels per frame, and addHealth
                // restarts it at 0.
                if (this.healFrame < 3) {
                    this.screen.drawSprite(g, "effect", 1089 + this.healFrame, x, y + 7, 33);
                    this.screen.drawNumber(g, 1, this.healNumber, x, y - 13 - this.healFrame * 6, 33);
                } else if (this.healFrame < 5) {
                    this.screen.drawNumber(g, 1, this.healNumber, x, y - 13 - this.healFrame * 6, 33);
                }

                if (this.flashFrame < 3) {
                    this.screen.drawSprite(g, "effect", 1089 + this.flashFrame, x, y + 17, 33);
                }

                // The hit overlay appears only while hitFrames is positive, drawn with 160 passed
                // as the alpha.
                if (this.hitEffect == 1 && this.hitFrames > 0) {
                    this.screen.drawSpriteWithAlpha(g, "effect", 1085 + this.hitFrames, x, y, 33, 160);
                }

                // Each of the up to five damage numbers keeps its own random x offset and rise, so
                // overlapping hits stay apart.
                for (int slot = 0; slot < 5; ++slot) {
                    if (this.damageNumberShown[slot]) {
                        this.screen.drawNumber(g, 0, this.damageNumbers[slot], x - 15 + this.damageNumberOffsets[slot], y - 18 - this.damageNumberFrames[slot] * 6, 36);
                    }
                }
            }
        }
    }

    /**
     * The marker sits 30 pixels above the anchor, and nothing is drawn while skillBuffTimer is -1.
     */
    private void paintSkillBuff(Graphics g, int x, int y) {
        // After 90 ticks of the skill buff, its marker blinks on even ticks only. Before that it
        // draws every tick. A positive skillDefenseBonus alternates two sprites every 3 ticks.
        if (this.skillBuffTimer > 90) {
            if (this.skillBuffTimer % 2 == 0) {
                if (this.skillDefenseBonus > 0) {
                    if (this.skillBuffTimer % 6 < 3) {
                        this.screen.drawSprite(g, "effect", 1092, x, y - 30, 33);
                    } else {
                        this.screen.drawSprite(g, "effect", 1093, x, y - 30, 33);
                    }
                } else {
                    this.screen.drawSprite(g, "effect", 1092, x, y - 30, 33);
                }
            }
        } else if (this.skillBuffTimer > -1) {
            if (this.skillDefenseBonus > 0) {
                if (this.skillBuffTimer % 6 < 3) {
                    this.screen.drawSprite(g, "effect", 1092, x, y - 30, 33);
                } else {
                    this.screen.drawSprite(g, "effect", 1093, x, y - 30, 33);
                }
            } else {
                this.screen.drawSprite(g, "effect", 1092, x, y - 30, 33);
            }
        }
    }

    /**
     * Draws the weapon upgrade glow. Levels 1 to 7 cycle through 1070 to 1072, levels 8 to 14
     * cycle through 1073 to 1075, and 0 or 15 and up draw nothing. frame % 8 below 6 shows it on
     * six of every eight frames, and the division by 2 holds each sprite for two frames. For
     * example, frame 13 gives 5, which is sprite offset 2.
     */
    private void paintCharge(Graphics g, int x, int y, int frame) {
        if (this.upgradeLevel != 0) {
            if (this.upgradeLevel < 8) {
                if (frame % 8 < 6) {
                    this.screen.drawSprite(g, "effect", 1070 + frame % 8 / 2, x, y + 7, 33);
                }
            } else if (this.upgradeLevel < 15 && frame % 8 < 6) {
                this.screen.drawSprite(g, "effect", 1073 + frame % 8 / 2, x, y + 7, 33);
            }
        }
    }

    /**
     * Each party index owns a 30-pixel-wide HUD column. A dead hero shows a respawn bar that fills
     * as respawnTimer nears 300, the same limit the companion updates wait for. A living hero
     * shows health and energy bars at most 18 pixels long.
     */
    protected void paintHud(Graphics g, int index, int tick) {
        this.screen.drawSprite(g, "ui", 913, index * 30, 0, 20);
        this.screen.drawSprite(g, "ui", 915 + index, 11 + index * 30, 11, 40);

        if (!this.alive) {
            int bar = this.barLength(this.respawnTimer, 300);
            this.screen.fillRect(g, 65280, 6 + index * 30, 16, bar, 3);
            this.screen.drawSprite(g, "ui", 914, 5 + index * 30, 20, 20);
        } else {
            int bar = this.barLength(this.hp, this.maxHp);
            int energyBar = this.barLength(this.energy, this.energyCap);
            this.screen.fillRect(g, 16711680, 6 + index * 30, 16, bar, 3);

            // An energy bar of 18 means the gauge is full; it alternates between two fills every
            // three ticks.
            if (energyBar == 18) {
                if (tick % 6 < 3) {
                    this.screen.fillRect(g, 56319, 6 + index * 30, 21, energyBar, 3);
                } else {
                    this.screen.fillRect(g, 16777215, 6 + index * 30, 21, energyBar, 3);
                }
            } else {
                this.screen.fillRect(g, 56319, 6 + index * 30, 21, energyBar, 3);
            }
        }
    }

    /**
     * Steps the hero by action code after checking live enemies in its path. In applyMove, -3 and
     * -4 move x by -10 and +10, and -1 and -2 move y by -10 and +10.
     */
    protected void moveInBattle(int action, Enemy[] actors) {
        this.actionCode = action;
        this.targetIndex = -1;

        for (int idx = 0; idx < GameLoop.enemyCount; ++idx) {
            // On a blocked step the hero turns toward the enemy and is first shifted 10 pixels the
            // other way. When tryMove keeps the code and applyMove then steps forward, the two
            // offsets cancel and the hero stays in place. Only the first blocking enemy is
            // handled.
            if (actors[idx].alive && this.checkMoveDir(this.actionCode, actors[idx].left, actors[idx].right, actors[idx].top, actors[idx].bottom)) {
                this.setFacing(this.actionCode);

                if (this.actionCode == -3) {
                    this.posX += 10;
                } else if (this.actionCode == -4) {
                    this.posX -= 10;
                } else if (this.actionCode == -1) {
                    this.posY += 10;
                } else if (this.actionCode == -2) {
                    this.posY -= 10;
                }
                break;
            }
        }

        // tryMove checks the step against the map tiles; facing and movement follow whatever code
        // it returns.
        this.actionCode = this.tryMove(this.actionCode, GameLoop.mapTiles);
        this.setFacing(this.actionCode);
        this.applyMove(this.actionCode);
        this.placeAt(this.posX, this.posY);
    }

    /**
     * Picks the target for a manual attack. Enemies touching the facing side are preferred. Only
     * when none do does it consider enemies touching another side, turning to face that side.
     * Among candidates the lowest HP wins, and because the test is >=, a later enemy with equal HP
     * replaces an earlier one.
     */
    protected void chooseTarget(int action, Enemy[] actors) {
        this.actionCode = action;
        boolean[] inRange = new boolean[GameLoop.enemyCount];
        boolean[] canSwap = new boolean[GameLoop.enemyCount];
        int[] swapWith = new int[GameLoop.enemyCount];
        boolean anyInRange = false;
        // Any candidate with HP up to 100000 beats this starting score.
        int bestScore = 100000;
        int bestIndex = -1;

        for (int e = 0; e < GameLoop.enemyCount; ++e) {
            if (actors[e].alive) {
                if (this.checkSideCollision(this.facing, actors[e].left, actors[e].right, actors[e].top, actors[e].bottom)) {
                    anyInRange = true;
                    inRange[e] = true;
                } else {
                    // Sides are tried from 0 to 3, and the first one that touches is remembered
                    // for that enemy.
                    for (int s = 0; s < 4; ++s) {
                        if (s != this.facing && this.checkSideCollision(s, actors[e].left, actors[e].right, actors[e].top, actors[e].bottom)) {
                            canSwap[e] = true;
                            swapWith[e] = s;
                            break;
                        }
                    }
                }
            }
        }

        if (anyInRange) {
            for (int e = 0; e < GameLoop.enemyCount; ++e) {
                if (inRange[e] && bestScore >= actors[e].hp) {
                    bestScore = actors[e].hp;
                    bestIndex = e;
                }
            }
        } else {
            for (int e = 0; e < GameLoop.enemyCount; ++e) {
                if (canSwap[e] && bestScore >= actors[e].hp) {
                    bestScore = actors[e].hp;
                    // facing is rewritten for each better candidate, so after the loop it matches
                    // the chosen enemy.
                    this.facing = swapWith[e];
                    bestIndex = e;
                }
            }
        }

        if (bestIndex > -1) {
            this.targetIndex = bestIndex;
            // Queues this hero's full attack, on top of any damage already pending for that enemy,
            // and publishes the choice to screen.heroTargetIndex.
            GameLoop.pendingEnemyDamage[bestIndex] += this.getAttack(0);
            this.screen.heroTargetIndex = bestIndex;
        } else {
            this.targetIndex = -1;
        }

        // State 30 starts even with no target, so the attack animation plays with no damage
        // queued.
        this.stateTimer = -1;
        this.state = 30;
    }

    /**
     * applyMove(0) ends a walk by returning state 20 to 10; idle and other states are left as they
     * are.
     */
    protected void stopInBattle(int action, Enemy[] actors) {
        this.actionCode = action;
        this.applyMove(0);
    }

    /**
     * Field movement works like moveInBattle, but active blocking areas act as walls, and a
     * blocked step is cancelled outright instead of offset.
     */
    protected void moveInField(int action, AreaHint[] areas) {
        this.actionCode = action;
        this.targetIndex = -1;

        // Only an active area with blocksMovement set blocks movement. Facing it cancels the step.
        for (int idx = 0; idx < GameLoop.npcCount; ++idx) {
            if (areas[idx].blocksMovement && areas[idx].active && this.checkMoveDir(this.actionCode, areas[idx].leftX, areas[idx].rightX, areas[idx].topY, areas[idx].bottomY)) {
                this.setFacing(this.actionCode);
                this.actionCode = 0;
                break;
            }
        }

        this.actionCode = this.tryMove(this.actionCode, GameLoop.mapTiles);
        this.setFacing(this.actionCode);
        this.applyMove(this.actionCode);
        this.placeAt(this.posX, this.posY);
    }

    /**
     * Starts an attack animation without choosing a target or queuing damage.
     */
    protected void startAttack(int action) {
        this.actionCode = action;
        this.stateTimer = -1;
        this.state = 30;
    }

    protected void stopInField(int action) {
        this.actionCode = action;
        this.applyMove(0);
    }

    /**
     * Companion logic for one battle frame. It builds the formation spot (nx, ny) relative to (x,
     * y) and settles a target. It then either runs the acting states, or, when idle or walking,
     * chooses between the ultimate, an attack, approaching the target and returning to formation.
     */
    protected void updateCompanionInBattle(int dir, int x, int y, Enemy[] actors, int chosenTarget) {
        // Row selection in moveOffsets: actorIndex is taken as 1..3, and formation adds 3 per
        // step. Each row holds four (dx, dy) pairs indexed by dir 0..3. An actorIndex of 0 or a
        // dir above 3 would index out of range.
        int nx = x + this.moveOffsets[this.actorIndex - 1 + 3 * this.screen.formation][dir * 2];
        int ny = y + this.moveOffsets[this.actorIndex - 1 + 3 * this.screen.formation][dir * 2 + 1];

        if (this.controlMode == 0) {
            // In controlMode 0 an existing target is kept, because findNearestTarget returns it
            // unchanged. A hero without one adopts chosenTarget, or picks the nearest enemy in
            // range when none is given.
            if (chosenTarget > -1) {
                if (this.targetIndex > -1) {
                    this.targetIndex = this.findNearestTarget(actors);
                } else {
                    this.targetIndex = chosenTarget;
                }
            } else {
                this.targetIndex = this.findNearestTarget(actors);
            }
        } else {
            this.targetIndex = chosenTarget;
        }

        // A dead target is dropped here, so the code below sees only live targets or -1.
        if (this.targetIndex > -1 && !actors[this.targetIndex].alive) {
            this.targetIndex = -1;
        }

        // States 10 and 20 are idle and walking and take new input. Other states either apply the
        // ultimate's effect once stateTimer passes 1 (40) or count the respawn delay (100).
        if (this.state != 10 && this.state != 20) {
            if (this.state == 40) {
                if (this.stateTimer > 1) {
                    // Type 1 hits the adjacent enemies and moves to state 30; types 2 to 4 write
                    // calcSkillPower into GameLoop.skillEffects.
                    if (this.skillType == 1) {
                        this.damageAllTargets(actors);
                    } else if (this.skillType == 2) {
                        GameLoop.skillEffects[0] = this.calcSkillPower();
                    } else if (this.skillType == 3) {
                        GameLoop.skillEffects[1] = this.calcSkillPower();
                    } else if (this.skillType == 4) {
                        GameLoop.skillEffects[1] = this.calcSkillPower();
                        GameLoop.skillEffects[2] = this.calcSkillPower();
                    }
                }
            } else if (this.state == 100) {
                // After more than 300 frames in state 100, the hero clears the damage queued
                // against it and re-enters the field.
                if (this.respawnTimer > 300) {
                    for (int index = 0; index < GameLoop.enemyCount; ++index) {
                        GameLoop.pendingHeroDamage[this.actorIndex][index] = 0;
                    }

                    // startEntrance places the hero at (x, y), the point the formation offsets are
                    // measured from, not at its formation spot.
                    this.startEntrance(x, y);
                } else {
                    ++this.respawnTimer;
                }
            }
        } else {
            // Energy 200 is the full gauge. With a full gauge the ultimate fires if its skill
            // condition holds, and actionCode 49 marks it.
            if (this.energy >= this.energyCap) {
                if (this.skillType == 1) {
                    if (this.targetIndex > -1) {
                        if (actors[this.targetIndex].alive) {
                            // The four sides are tried in order 0 to 3; the first touching side
                            // becomes the facing and the ultimate fires. Otherwise the hero keeps
                            // approaching its target and the gauge stays full.
                            if (this.checkSideCollision(0, actors[this.targetIndex].left, actors[this.targetIndex].right, actors[this.targetIndex].top, actors[this.targetIndex].bottom)) {
                                this.facing = 0;
                                this.energy = 0;
                                this.actionCode = 49;
                            } else if (this.checkSideCollision(1, actors[this.targetIndex].left, actors[this.targetIndex].right, actors[this.targetIndex].top, actors[this.targetIndex].bottom)) {
                                this.facing = 1;
                                this.energy = 0;
                                this.actionCode = 49;
                            } else if (this.checkSideCollision(2, actors[this.targetIndex].left, actors[this.targetIndex].right, actors[this.targetIndex].top, actors[this.targetIndex].bottom)) {
                                this.facing = 2;
                                this.energy = 0;
                                this.actionCode = 49;
                            } else if (this.checkSideCollision(3, actors[this.targetIndex].left, actors[this.targetIndex].right, actors[this.targetIndex].top, actors[this.targetIndex].bottom)) {
                                this.facing = 3;
                                this.energy = 0;
                                this.actionCode = 49;
                            } else {
                                this.actionCode = this.engageTarget(dir, actors[this.targetIndex]);
                            }
                        }
                    } else {
                        // With no target, the full gauge is kept and the hero heads back to
                        // formation.
                        this.actionCode = this.resolveMove(dir, nx, ny);
                    }
                } else if (this.skillType == 2) {
                    // A healing ultimate waits until some party member's health is low enough.
                    int found = 0;
                    if (this.kind == 1) {
                        for (int s = 0; s < 4; ++s) {
                            // Kind 1 reacts to HP percents 1..50, other kinds to 1..30. A percent of 0
                            // does not count.
                            if (GameLoop.partyHpPercents[s] > 0 && GameLoop.partyHpPercents[s] < 51) {
                                found = 1;
                                break;
                            }
                        }
                    } else {
                        for (int s = 0; s < 4; ++s) {
                            if (GameLoop.partyHpPercents[s] > 0 && GameLoop.partyHpPercents[s] < 31) {
                                found = 1;
                                break;
                            }
                        }
                    }

                    if (found == 1) {
                        this.energy = 0;
                        this.actionCode = 49;
                    } else if (this.targetIndex > -1) {
                        this.actionCode = this.engageTarget(dir, actors[this.targetIndex]);
                    } else {
                        this.actionCode = this.resolveMove(dir, nx, ny);
                    }
                } else if (this.skillType == 3 || this.skillType == 4) {
                    // Skill types 3 and 4 fire only while no skill buff is running
                    // (skillBuffTimer is -1 when idle).
                    if (this.skillBuffTimer < 0) {
                        this.energy = 0;
                        this.actionCode = 49;
                    } else if (this.targetIndex > -1) {
                        this.actionCode = this.engageTarget(dir, actors[this.targetIndex]);
                    } else {
                        this.actionCode = this.resolveMove(dir, nx, ny);
                    }
                }
            } else if (this.targetIndex > -1) {
                this.actionCode = this.engageTarget(dir, actors[this.targetIndex]);
            } else {
                this.actionCode = this.resolveMove(dir, nx, ny);
            }

            // actionCode return codes: -5 means adjacent to the target, so attack; 0 means stay;
            // 49 means ultimate; -1..-4 are step directions handled below.
            if (this.actionCode == -5) {
                // Damage adds to whatever is already pending for that enemy, so several heroes can
                // stack hits on one target.
                GameLoop.pendingEnemyDamage[this.targetIndex] += this.getAttack(0);
                this.stateTimer = -1;
                this.state = 30;
            } else if (this.actionCode == 0) {
                this.applyMove(0);
            } else if (this.actionCode == 49) {
                this.screen.requestSound(5, 1);
                this.stateTimer = -1;
                this.state = 40;
            } else {
                // Same path check as in moveInBattle, except that a blocked step becomes 0 and the
                // hero only turns.
                for (int index = 0; index < GameLoop.enemyCount; ++index) {
                    if (actors[index].alive && this.checkMoveDir(this.actionCode, actors[index].left, actors[index].right, actors[index].top, actors[index].bottom)) {
                        this.setFacing(this.actionCode);
                        this.actionCode = 0;
                        break;
                    }
                }

                this.actionCode = this.tryMove(this.actionCode, GameLoop.mapTiles);
                this.setFacing(this.actionCode);
                this.applyMove(this.actionCode);
                this.placeAt(this.posX, this.posY);
            }
        }
    }

    /**
     * Field version with no targets or ultimates. It walks toward the formation spot, treats
     * active blocking areas as walls, and in state 100 counts the same respawn delay as in battle.
     */
    protected void updateCompanionInField(int dir, int x, int y, AreaHint[] areas) {
        // Same offset lookup as updateCompanionInBattle: it gives the spot the hero would step toward for this
        // dir.
        int nx = x + this.moveOffsets[this.actorIndex - 1 + 3 * this.screen.formation][dir * 2];
        int ny = y + this.moveOffsets[this.actorIndex - 1 + 3 * this.screen.formation][dir * 2 + 1];
        if (this.state != 10 && this.state != 20) {
            if (this.state == 100) {
                if (this.respawnTimer > 300) {
                    for (int index = 0; index < GameLoop.enemyCount; ++index) {
                        GameLoop.pendingHeroDamage[this.actorIndex][index] = 0;
                    }

                    this.startEntrance(x, y);
                } else {
                    ++this.respawnTimer;
                }
            }
        } else {
            // resolveMove returns 0 once the spot is reached, and in that case it also sets facing
            // to dir.
            this.actionCode = this.resolveMove(dir, nx, ny);

            if (this.actionCode != 0) {
                for (int index = 0; index < GameLoop.npcCount; ++index) {
                    if (areas[index].blocksMovement && areas[index].active && this.checkMoveDir(this.actionCode, areas[index].leftX, areas[index].rightX, areas[index].topY, areas[index].bottomY)) {
                        this.setFacing(this.actionCode);
                        this.actionCode = 0;
                        break;
                    }
                }

                this.actionCode = this.tryMove(this.actionCode, GameLoop.mapTiles);
                this.setFacing(this.actionCode);
                this.applyMove(this.actionCode);
                this.placeAt(this.posX, this.posY);
            } else {
                // applyMove(0) ends a walk once the spot has been reached.
                this.applyMove(0);
            }
        }
    }

    /**
     * Checks the four sides in order 0..3. The first side touching the target sets the facing and
     * returns -5 (attack). Otherwise it asks stepToward for a step toward the target. A dead
     * target yields 0.
     */
    private int engageTarget(int action, Enemy target) {
        if (target.alive) {
            if (this.checkSideCollision(0, target.left, target.right, target.top, target.bottom)) {
                this.facing = 0;
                return -5;
            }

            if (this.checkSideCollision(1, target.left, target.right, target.top, target.bottom)) {
                this.facing = 1;
                return -5;
            }

            if (this.checkSideCollision(2, target.left, target.right, target.top, target.bottom)) {
                this.facing = 2;
                return -5;
            }

            if (this.checkSideCollision(3, target.left, target.right, target.top, target.bottom)) {
                this.facing = 3;
                return -5;
            }

            return this.stepToward(this.posX, this.posY, target.posX, target.posY);
        }

        return 0;
    }

    /**
     * Returns one step code toward (x, y): -4 when x is larger, -3 when x is smaller, -2 when y is
     * larger, -1 when y is smaller. When both match it returns 0 and turns to dir. The coin flip
     * only decides which axis is tried first; for every dir one branch is x-first and the other
     * y-first, so both orders have equal odds. For posX 100, posY 50 and a target at (120, 70),
     * x-first gives -4 and y-first gives -2.
     */
    private int resolveMove(int dir, int x, int y) {
        if (this.randomInt(2) == 0) {
            switch (dir) {
                case 0: {
                    if (x > this.posX) {
                        return -4;
                    }

                    if (x < this.posX) {
                        return -3;
                    }

                    if (y > this.posY) {
                        return -2;
                    }

                    if (y < this.posY) {
                        return -1;
                    }

                    this.facing = dir;
                    break;
                }
                case 1: {
                    if (y > this.posY) {
                        return -2;
                    }

                    if (y < this.posY) {
                        return -1;
                    }

                    if (x > this.posX) {
                        return -4;
                    }

                    if (x < this.posX) {
                        return -3;
                    }

                    this.facing = dir;
                    break;
                }
                case 2: {
                    if (y > this.posY) {
                        return -2;
                    }

                    if (y < this.posY) {
                        return -1;
                    }

                    if (x > this.posX) {
                        return -4;
                    }

                    if (x < this.posX) {
                        return -3;
                    }

                    this.facing = dir;
                    break;
                }
                case 3: {
                    if (x > this.posX) {
                        return -4;
                    }

                    if (x < this.posX) {
                        return -3;
                    }

                    if (y > this.posY) {
                        return -2;
                    }

                    if (y < this.posY) {
                        return -1;
                    }

                    this.facing = dir;
                    break;
                }
            }
        } else {
            switch (dir) {
                case 0: {
                    if (y > this.posY) {
                        return -2;
                    }

                    if (y < this.posY) {
                        return -1;
                    }

                    if (x > this.posX) {
                        return -4;
                    }

                    if (x < this.posX) {
                        return -3;
                    }

                    this.facing = dir;
                    break;
                }
                case 1: {
                    if (x > this.posX) {
                        return -4;
                    }

                    if (x < this.posX) {
                        return -3;
                    }

                    if (y > this.posY) {
                        return -2;
                    }

                    if (y < this.posY) {
                        return -1;
                    }

                    this.facing = dir;
                    break;
                }
                case 2: {
                    if (x > this.posX) {
                        return -4;
                    }

                    if (x < this.posX) {
                        return -3;
                    }

                    if (y > this.posY) {
                        return -2;
                    }

                    if (y < this.posY) {
                        return -1;
                    }

                    this.facing = dir;
                    break;
                }
                case 3: {
                    if (y > this.posY) {
                        return -2;
                    }

                    if (y < this.posY) {
                        return -1;
                    }

                    if (x > this.posX) {
                        return -4;
                    }

                    if (x < this.posX) {
                        return -3;
                    }

                    this.facing = dir;
                    break;
                }
            }
        }

        return 0;
    }

    /**
     * Keeps the current target if there is one. Otherwise it gathers live enemies that pass
     * overlapsAt with 30 and returns the one at the smallest Manhattan distance. Ties keep the
     * lower index because the comparison is strict, and -1 means no candidate.
     */
    private int findNearestTarget(Enemy[] actors) {
        if (this.targetIndex > -1) {
            return this.targetIndex;
        } else {
            int count = 0;
            int[] candidates = new int[GameLoop.enemyCount];

            for (int e = 0; e < GameLoop.enemyCount; ++e) {
                if (actors[e].alive && this.overlapsAt(30, actors[e].left, actors[e].right, actors[e].top, actors[e].bottom)) {
                    candidates[count] = e;
                    ++count;
                }
            }

            if (count == 0) {
                return -1;
            } else if (count == 1) {
                return candidates[0];
            } else {
                int[] dist = new int[count];
                int best = 10000;
                int bestI = 0;
                for (int k = 0; k < count; ++k) {
                    // For example, a hero at (100, 50) and an enemy at (130, 70) are 30 + 20 = 50
                    // apart.
                    dist[k] = Math.abs(this.posX - actors[candidates[k]].posX) + Math.abs(this.posY - actors[candidates[k]].posY);
                    if (best > dist[k]) {
                        best = dist[k];
                        bestI = k;
                    }
                }
                return candidates[bestI];
            }
        }
    }

    /**
     * Effect 65 doubles the gain. At most one level is gained per call, and only when xp goes
     * strictly past xpNeeded. From level 1 (xpNeeded 50), gaining 60 gives level 2, xp 10 and
     * xpNeeded 150.
     */
    protected void addExperience(int amount) {
        if (this.effectType == 65) {
            this.xp += amount * 2;
        } else {
            this.xp += amount;
        }

        if (this.xp > this.xpNeeded) {
            ++this.level;
            // At level 99 the level stays capped and xp is reduced, but xpNeeded keeps its level
            // 99 value.
            if (this.level > 99) {
                this.level = 99;
                this.xp -= this.xpNeeded;
            } else {
                this.xp -= this.xpNeeded;
                this.xpNeeded = this.xpForLevel(this.level);
            }

            // A level-up heals to full, grants 2 points, and plays the state 50 animation with a
            // sound.
            this.hp = this.maxHp;
            this.points += 2;
            this.stateTimer = -1;
            this.state = 50;
            this.screen.requestSound(12, 0);
        }
    }

    protected int getExpPercent() {
        if (this.xp > 0) {
            // Integer percentage of progress toward the next level; e.g. xp 75 of 150 gives 50.
            // xpNeeded is at least 50 once level is 1 or more, so the division only fails if
            // level is 0 or below.
            return this.xp * 100 / this.xpNeeded;
        }

        return 0;
    }

    /**
     * Sums 50 * k for k = 1 to level, which equals 25 * level * (level + 1). Level 1 needs 50,
     * level 3 needs 300 and level 99 needs 247500; level 0 or below gives 0.
     */
    private int xpForLevel(int level) {
        int total = 0;

        for (int idx = 0; idx < level; ++idx) {
            total = (idx + 1) * 50 + total;
        }

        return total;
    }

    /**
     * Stat 0 is strength, 1 agility, 2 intellect and 3 unspent points; any other value returns 0.
     */
    protected int getStat(int stat) {
        if (stat == 0) {
            return this.strength;
        } else if (stat == 1) {
            return this.agility;
        } else if (stat == 2) {
            return this.intellect;
        } else {
            return stat == 3 ? this.points : 0;
        }
    }

    /**
     * Spends one point to raise a stat and refresh the value derived from it; nothing changes when
     * no points are left.
     */
    protected void upgradeStat(int stat) {
        if (this.points > 0) {
            if (stat == 0) {
                ++this.strength;
                // hp rises by exactly as much as maxHp grows, so missing health is kept. With
                // multiplier 12, strength going from 10 to 11 takes maxHp from 120 to 132 and hp
                // from 100 to 112.
                this.hp += this.strength * this.statTable[this.kind * 3] - this.maxHp;
                this.maxHp = this.strength * this.statTable[this.kind * 3];
            } else if (stat == 1) {
                ++this.agility;
                this.attackPower = this.agility * this.statTable[this.kind * 3 + 1];
            } else if (stat == 2) {
                ++this.intellect;
                this.defensePower = this.intellect * this.statTable[this.kind * 3 + 2];
            }

            --this.points;
        }
    }

    protected int getWeaponKind() {
        // Weapon ids in the 60s give kind 0, the 70s kind 1, and so on.
        return this.weaponId / 10 - 6;
    }

    /**
     * Applies a step only in states 10, 20 and 100; every other state ignores movement. From idle,
     * a step enters walking with stateTimer -1. A walking hero given 0 returns to idle. In state
     * 100 the hero moves without changing state.
     */
    private void applyMove(int dir) {
        switch (this.state) {
            case 10: {
                if (dir == -3) {
                    this.posX -= 10;
                    this.stateTimer = -1;
                    this.state = 20;
                } else if (dir == -1) {
                    this.posY -= 10;
                    this.stateTimer = -1;
                    this.state = 20;
                } else if (dir == -2) {
                    this.posY += 10;
                    this.stateTimer = -1;
                    this.state = 20;
                } else if (dir == -4) {
                    this.posX += 10;
                    this.stateTimer = -1;
                    this.state = 20;
                }
                break;
            }
            case 20: {
                if (dir == -3) {
                    this.posX -= 10;
                } else if (dir == -1) {
                    this.posY -= 10;
                } else if (dir == -2) {
                    this.posY += 10;
                } else if (dir == -4) {
                    this.posX += 10;
                } else if (dir == 0) {
                    this.state = 10;
                }
                break;
            }
            case 100: {
                if (dir == -3) {
                    this.posX -= 10;
                } else if (dir == -1) {
                    this.posY -= 10;
                } else if (dir == -2) {
                    this.posY += 10;
                } else if (dir == -4) {
                    this.posX += 10;
                }
                break;
            }
        }
    }

    /**
     * Hits each live enemy touching the facing side with the attack scaled by rage tenths. The
     * formula is split so the remainder keeps one decimal digit: attack 50 and rage 15 give 50 * 1
     * + 50 * 5 / 10 = 75. Each enemy hit is also flagged in heavyHits.
     */
    private void damageAllTargets(Enemy[] actors) {
        for (int idx = 0; idx < GameLoop.enemyCount; ++idx) {
            if (actors[idx].alive && this.checkSideCollision(this.facing, actors[idx].left, actors[idx].right, actors[idx].top, actors[idx].bottom)) {
                GameLoop.pendingEnemyDamage[idx] += this.getAttack(0) * (this.rage / 10) + this.getAttack(0) * (this.rage % 10) / 10;
                GameLoop.heavyHits[idx] = true;
            }
        }

        this.stateTimer = 0;
        this.state = 30;
    }

    /**
     * Level times rage divided by ten, truncated; level 20 and rage 15 give 30.
     */
    private int calcSkillPower() {
        return this.level * this.rage / 10;
    }

    /**
     * Restores percent of maxHp; for example, 25 percent of 120 is 30. Mode 0 heals quietly and
     * caps at maxHp. Mode 1 goes through addHealth, which shows the number and skips dead heroes.
     * Other modes do nothing.
     */
    protected void applyRecovery(int percent, int mode) {
        int amount = this.maxHp * percent / 100;

        if (mode == 0) {
            this.hp += amount;
            if (this.hp > this.maxHp) {
                this.hp = this.maxHp;
            }
        } else if (mode == 1) {
            this.addHealth(amount);
        }
    }

    protected void addHealth(int amount) {
        if (this.alive) {
            this.hp += amount;
            if (this.hp > this.maxHp) {
                // healNumber is the health actually gained. With maxHp 120, hp 110 and amount 30,
                // hp reaches 140, so healNumber is 120 + 30 - 140 = 10 and hp is then clamped to
                // 120.
                this.healNumber = this.maxHp + amount - this.hp;
                this.hp = this.maxHp;
            } else {
                this.healNumber = amount;
            }

            // healFrame 0 starts the heal number and sparkle in paint.
            this.healFrame = 0;
        }
    }

    /**
     * A live hero gets the bonuses, a restarted buff timer and a flash. A dead hero only has its
     * bonuses cleared, and its timer is left alone.
     */
    protected void applySkillBuff(int attack, int defense) {
        if (this.alive) {
            this.skillAttackBonus = attack;
            this.skillDefenseBonus = defense;
            this.skillBuffTimer = 0;
            this.flashFrame = 0;
        } else {
            this.skillAttackBonus = 0;
            this.skillDefenseBonus = 0;
        }
    }

    /**
     * Advances the per-frame timers. An effect set with timer N keeps its bonuses for N calls and
     * is cleared on the next call. Energy gains 1 per call up to 200.
     */
    protected void tick() {
        if (this.effectTimer > 0) {
            --this.effectTimer;
        } else {
            this.attackBonus = 0;
            this.defenseBonus = 0;
            this.effectType = 0;
            this.effectTimer = 0;
        }

        if (this.energy < this.energyCap) {
            ++this.energy;
        }

        // The skill buff runs from 0 up to just past 100. Its bonuses then reset and the
        // timer returns to -1 (idle).
        if (this.skillBuffTimer != -1) {
            // Counting from the call that sets it to 0, a buff lasts 102 calls: 101 increments up
            // to 101, then the reset.
            if (this.skillBuffTimer > 100) {
                this.skillAttackBonus = 0;
                this.skillDefenseBonus = 0;
                this.skillBuffTimer = -1;
            } else {
                ++this.skillBuffTimer;
            }
        }

        if (this.frameCounter > 999999) {
            this.frameCounter = 0;
        } else {
            ++this.frameCounter;
        }
    }

    /**
     * Fires the ultimate on demand. It requires a live hero with a full gauge; it empties the
     * gauge and enters state 40 with stateTimer -1. Otherwise it returns false and changes
     * nothing.
     */
    protected boolean triggerUltimate() {
        if (this.alive && this.energy >= this.energyCap) {
            this.energy = 0;
            this.state = 40;
            this.stateTimer = -1;
            return true;
        }

        return false;
    }

    /**
     * Called while in state 40. Each call advances stateTimer from -1. On the call that finds it
     * above 1 (the fourth, if nothing else moves the timer), the skill resolves and the hero
     * returns to idle. Type 1 hits adjacent enemies, and types 2 to 4 write skill power into
     * GameLoop.skillEffects; type 3 zeroes slot 2, where type 4 fills it.
     */
    protected boolean finishUltimateInBattle(Enemy[] actors) {
        if (this.stateTimer > 1) {
            if (this.skillType == 1) {
                this.damageAllTargets(actors);
            } else if (this.skillType == 2) {
                this.screen.requestSound(6, 1);
                GameLoop.skillEffects[0] = this.calcSkillPower();
            } else if (this.skillType == 3) {
                this.screen.requestSound(6, 1);
                GameLoop.skillEffects[1] = this.calcSkillPower();
                GameLoop.skillEffects[2] = 0;
            } else if (this.skillType == 4) {
                this.screen.requestSound(6, 1);
                GameLoop.skillEffects[1] = this.calcSkillPower();
                GameLoop.skillEffects[2] = this.calcSkillPower();
            }

            this.state = 10;
            return true;
        } else {
            ++this.stateTimer;
            return false;
        }
    }

    /**
     * Same timing as the battle version, but type 1 deals no damage here.
     */
    protected boolean finishUltimateInField() {
        if (this.stateTimer > 1) {
            if (this.skillType == 1) {
                this.stateTimer = 0;
                this.state = 30;
            } else if (this.skillType == 2) {
                this.screen.requestSound(6, 1);
                GameLoop.skillEffects[0] = this.calcSkillPower();
            } else if (this.skillType == 3) {
                this.screen.requestSound(6, 1);
                GameLoop.skillEffects[1] = this.calcSkillPower();
                GameLoop.skillEffects[2] = 0;
            } else if (this.skillType == 4) {
                this.screen.requestSound(6, 1);
                GameLoop.skillEffects[1] = this.calcSkillPower();
                GameLoop.skillEffects[2] = this.calcSkillPower();
            }

            this.state = 10;
            return true;
        } else {
            ++this.stateTimer;
            return false;
        }
    }

    /**
     * True in every state except idle and walking, the same split the companion updates use.
     */
    protected boolean isActing() {
        return this.state != 10 && this.state != 20;
    }

    /**
     * Regains 1 HP on ticks divisible by 5 while below max, so about one point per five ticks.
     */
    protected void regenHp(int tick) {
        if (tick % 5 == 0 && this.hp < this.maxHp) {
            ++this.hp;
            if (this.hp > this.maxHp) {
                this.hp = this.maxHp;
            }
        }
    }

    /**
     * Scales value to a bar at most 18 pixels long. Values up to max / 18 + 1 still show 1 pixel,
     * so a small nonzero amount stays visible. With max 120, hp 60 gives 60 * 18 / 120 = 9, hp 5
     * gives 1 and hp 0 gives 0.
     */
    private int barLength(int value, int max) {
        if (value <= 0) {
            return 0;
        }
        return max / 18 + 1 < value ? value * 18 / max : 1;
    }

    /**
     * Maps step codes to facings: -3 to 0, -1 to 1, -2 to 2 and -4 to 3. Other codes, such as 0,
     * -5 or 49, keep the current facing.
     */
    private void setFacing(int dir) {
        switch (dir) {
            case -4: {
                this.facing = 3;
                break;
            }
            case -3: {
                this.facing = 0;
                break;
            }
            case -2: {
                this.facing = 2;
                break;
            }
            case -1: {
                this.facing = 1;
                break;
            }
        }
    }

    protected int getHpPercent() {
        // Divides by max health; callers must not call this while maxHp is 0, e.g. with a
        // strength of 0.
        return this.hp * 100 / this.maxHp;
    }

    /**
     * Other types only record the type and timer; any bonus set earlier stays until tick clears
     * it.
     */
    protected void setEffect(int type, int timer) {
        this.effectType = type;
        this.effectTimer = timer;

        // Type 66 adds half of attack power as an attack bonus, and 67 adds half of defense power as
        // a defense bonus. The bonus stays fixed at the value taken here.
        if (this.effectType == 66) {
            this.attackBonus = this.attackPower / 2;
        } else if (this.effectType == 67) {
            this.defenseBonus = this.defensePower / 2;
        }
    }

    /**
     * Type 0 is the full attack with the weapon bonus, 1 is without the weapon bonus, 2 is the
     * weapon bonus alone, and others give 0.
     */
    protected int getAttack(int type) {
        if (type == 0) {
            return this.attackPower + this.skillAttackBonus + this.attackBonus + this.weaponBonus;
        } else if (type == 1) {
            return this.attackPower + this.skillAttackBonus + this.attackBonus;
        } else {
            return type == 2 ? this.weaponBonus : 0;
        }
    }

    /**
     * Mirrors getAttack using defense power, skillDefenseBonus and the armour bonus.
     */
    protected int getDefense(int type) {
        if (type == 0) {
            return this.defensePower + this.skillDefenseBonus + this.defenseBonus + this.armorBonus;
        } else if (type == 1) {
            return this.defensePower + this.skillDefenseBonus + this.defenseBonus;
        } else {
            return type == 2 ? this.armorBonus : 0;
        }
    }

    /**
     * Applies one frame of enemy hits, indexed by enemy, while state is below 90, and returns true
     * if any entry was positive. damages is rewritten in place with the defense-reduced values, so
     * the caller sees those afterwards. For example, a hit of 30 against defense 20 with
     * difficulty 2 leaves 12 in the array and adds 14 to total.
     */
    protected boolean applyDamage(int[] damages, int difficulty) {
        if (this.state < 90) {
            boolean anyHit = false;
            for (int t = 0; t < GameLoop.enemyCount; ++t) {
                if (damages[t] > 0) {
                    anyHit = true;
                    break;
                }
            }

            if (anyHit) {
                int total = 0;

                for (int k = 0; k < GameLoop.enemyCount; ++k) {
                    if (damages[k] > 0) {
                        // Each positive hit is reduced by full defense, and then difficulty is
                        // added back. A hit fully absorbed by defense still deals difficulty.
                        // Otherwise the reduced damage plus difficulty is counted again, so
                        // difficulty is applied twice on that path.
                        damages[k] = damages[k] - this.getDefense(0) + difficulty;
                        if (damages[k] <= 0) {
                            total += difficulty;
                        } else {
                            total += damages[k] + difficulty;
                        }
                    }
                }

                // The hero turns to GameLoop.hitDirection on every hit, whether or not invincible
                // is set.
                this.facing = GameLoop.hitDirection;
                this.hitEffect = 1;
                // While ScreenUtils.invincible is set, hits still play feedback but do not lower
                // health.
                if (!ScreenUtils.invincible) {
                    this.hp -= total;
                }

                if (this.hp > 0) {
                    // The total goes into the first free slot of five; when all are busy, it is
                    // not shown.
                    for (int k = 0; k < 5; ++k) {
                        if (!this.damageNumberShown[k]) {
                            this.damageNumbers[k] = total;
                            this.damageNumberOffsets[k] = this.randomInt(10) * 3;
                            this.damageNumberFrames[k] = -1;
                            this.damageNumberShown[k] = true;
                            break;
                        }
                    }

                    // Setting -1 restarts the hit overlay.
                    this.hitFrames = -1;
                } else {
                    // On death, health is clamped to 0, the target is dropped, and state 90 starts
                    // the dying animation.
                    this.hp = 0;
                    this.alive = false;
                    this.hitEffect = 0;
                    this.stateTimer = -1;
                    this.state = 90;
                    this.targetIndex = -1;
                }

                return true;
            }
        }

        return false;
    }
}
