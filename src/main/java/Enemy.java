/*
 * Defines an enemy actor: loadLevel reads its type stats from a packed short table and scales them
 * by level and difficulty, update runs one tick of its behaviour, paint draws it by state, and
 * applyDamage takes hits. loadLevel must run first, since it sets the stats, the start state 10
 * and the first life through reset. update moves through the states seen here: idle 10 and walk 20
 * pick a move or chase a hero, in-range hits start attack 30, a kill in applyDamage sets 90, and a
 * clear respawn wait 100 restarts at 70. Hits on heroes go into the shared
 * GameLoop.pendingHeroDamage table, and the renderer's heroTargetIndex is cleared when this
 * actor's death is drawn.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends Actor {
    /**
     * Used to draw sprites and numbers and to read stat shorts; its heroTargetIndex is reset to -1
     * when that index points at this actor while it dies.
     */
    private GameScreen renderer;
    private int dropItemId;
    private int goldReward;
    protected int xpReward;
    /**
     * Index into the heroes array of the hero being chased, or -1 when there is none.
     */
    private int targetIndex;
    /**
     * Set from stats[2] being nonzero; when true, aggro stays on after a target is lost and reset
     * turns it on for each life.
     */
    private boolean persistent;
    /**
     * While true and there is no target, update looks for a hero with findNearestTarget each
     * movement tick.
     */
    private boolean aggro;
    private int respawnDelay;
    protected String label;
    private int damage;
    /**
     * Held at 0 during the attack state 30, so the first movement tick afterwards is spent on the
     * -1000 pause.
     */
    private int pauseCounter;
    /**
     * Set by every accepted hit in applyDamage and turned into aggro at the start of the next
     * update, so even a non-persistent enemy goes looking for a hero once struck.
     */
    private boolean rearmRequested;
    private int spawnCount;

    public Enemy(GameScreen renderer, int actorIndex) {
        this.renderer = renderer;
        this.actorIndex = actorIndex;
    }

    protected void paint(Graphics graphics, int cameraX, int cameraY, int minX, int maxX, int minY, int maxY) {
        // The visible test is strict on minX, maxX and minY but inclusive on maxY, so an actor
        // standing exactly on maxY is still drawn.
        if (minY < posY && maxY >= posY && minX < posX && maxX > posX) {
            int screenX = posX - cameraX;
            int screenY = posY - cameraY;
            // Each type owns 24 frames from spriteBase; facing rows are 6 frames apart, with idle
            // at +0, walk at +1 and attack at +3 plus stateTimer. Kinds 18 and 19 use the single
            // row at +12; for example spriteBase 608 walking with stateTimer 1 draws 608+1+12+1 =
            // 622.
            switch(state) {
                case 10:
                    if (kind == 18) {
                        // Anchor 33 is the MIDP HCENTER|BOTTOM pair, so the sprite stands on its
                        // position, shifted by the per-kind spriteYOffsets entry.
                        renderer.drawSprite(graphics, "mon", spriteBase + 12, screenX, screenY + spriteYOffsets[kind], 33);
                    } else if (kind == 19) {
                        renderer.drawSprite(graphics, "mon", spriteBase + 13, screenX, screenY + spriteYOffsets[kind], 33);
                    } else {
                        renderer.drawSprite(graphics, "mon", spriteBase + facing * 6, screenX, screenY + spriteYOffsets[kind], 33);
                    }
                    break;
                case 20:
                    if (kind < 18) {
                        renderer.drawSprite(graphics, "mon", spriteBase + 1 + facing * 6 + stateTimer, screenX, screenY + spriteYOffsets[kind], 33);
                    } else {
                        renderer.drawSprite(graphics, "mon", spriteBase + 1 + 12 + stateTimer, screenX, screenY + spriteYOffsets[kind], 33);
                    }
                    break;
                case 30:
                    // The attack row switch is at kind 16 rather than 18, so kinds 16 and 17 walk
                    // with facing rows but attack with the shared row at +12.
                    if (kind < 16) {
                        renderer.drawSprite(graphics, "mon", spriteBase + 3 + facing * 6 + stateTimer, screenX, screenY + spriteYOffsets[kind], 33);
                    } else {
                        renderer.drawSprite(graphics, "mon", spriteBase + 3 + 12 + stateTimer, screenX, screenY + spriteYOffsets[kind], 33);
                    }
                    break;
                case 70:
                    renderer.drawSprite(graphics, "effect", 1098 + stateTimer, screenX, screenY, 33);
                    break;
                case 90:
                    // When the death effect is drawn, any hero target still pointing at this actor
                    // is dropped.
                    if (renderer.heroTargetIndex == actorIndex) {
                        renderer.heroTargetIndex = -1;
                        if (renderer.playerLives == 1) {
                            ;
                        }
                    }

                    // The death effect starts 10 pixels above the feet and rises 8 pixels for each
                    // stateTimer step.
                    renderer.drawSprite(graphics, "effect", 1076 + stateTimer, screenX, screenY - stateTimer * 8 - 10, 33);
            }

            if (hitEffect > 0 && hitFrames > 0) {
                // The hit effect's frame 1 also drops a hero target pointing at this actor.
                if (hitFrames == 1 && renderer.heroTargetIndex == actorIndex) {
                    renderer.heroTargetIndex = -1;
                    if (renderer.playerLives == 1) {
                        ;
                    }
                }

                if (hitEffect == 1) {
                    renderer.drawSpriteWithAlpha(graphics, "effect", 1085 + hitFrames, screenX, screenY, 33, 160);
                } else if (hitEffect == 2) {
                    renderer.drawSpriteWithAlpha(graphics, "effect", 1094 + hitFrames, screenX, screenY + 25, 33, 160);
                }
            }

            // floating damage numbers
            for(int slot = 0; slot < 5; ++slot) {
                if (damageNumberShown[slot]) {
                    // Each number starts 15 pixels left of the actor plus the random offset set in
                    // applyDamage, and climbs 6 pixels per frame of damageNumberFrames.
                    renderer.drawNumber(graphics, 0, damageNumbers[slot], screenX - 15 + damageNumberOffsets[slot], screenY - 18 - damageNumberFrames[slot] * 6, 36);
                }
            }

        }
    }

    protected void update(Hero[] heroes, Enemy[] actors) {
        if (rearmRequested) {
            aggro = true;
            rearmRequested = false;
        }

        // Only the idle and walking states (10 and 20) run movement and targeting; every
        // other state is handled by the checks below or left to play out.
        if (state != 10 && state != 20) {
            // State 100 is the respawn wait; spawnCount counts spawns, so an actor respawns at most ten
            // times before respawnTimer is pinned at 1.
            if (state == 100) {
                if (spawnCount < 11) {
                    if (kind < 18) {
                        // respawnTimer counts update ticks in the wait; with respawnDelay 40 the
                        // actor may respawn on the 42nd tick, when respawnTimer reaches 41.
                        if (respawnTimer > respawnDelay) {
                            // respawn only when nothing overlaps the spawn area
                            int clear = 1;

                            int i;
                            for(i = 0; i < GameLoop.partySize; ++i) {
                                // left, right, top and bottom are this actor's own bounds, which
                                // placeAt refreshed when it last moved or was reset.
                                if (heroes[i].alive && overlapsRect(left, right, top, bottom, heroes[i].left, heroes[i].right, heroes[i].top, heroes[i].bottom)) {
                                    clear = 0;
                                    break;
                                }
                            }

                            for(i = 0; i < GameLoop.enemyCount; ++i) {
                                if (i != actorIndex && actors[i].alive && overlapsRect(left, right, top, bottom, actors[i].left, actors[i].right, actors[i].top, actors[i].bottom)) {
                                    clear = 0;
                                    break;
                                }
                            }

                            if (clear == 1) {
                                respawnTimer = 0;

                                for(i = 0; i < GameLoop.partySize; ++i) {
                                    GameLoop.pendingEnemyDamage[actorIndex] = 0;
                                }

                                // State 70 plays the appearance effect in paint; reset then
                                // restores full health, facing and alive, and bumps spawnCount.
                                state = 70;
                                reset();
                                return;
                            }
                        } else {
                            ++respawnTimer;
                        }
                    } else {
                        // Kinds 18 and up never leave the wait; pinning respawnTimer at 1 keeps
                        // the counter from growing.
                        respawnTimer = 1;
                    }
                } else {
                    respawnTimer = 1;
                }
            } else if (state == 30) {
                // Setting this through the whole attack keeps the one-tick pause armed for when
                // the state returns to 10 or 20.
                pauseCounter = 0;
            }
        } else {
            int i;
            // The first movement tick after an attack only sets the -1000 sentinel and skips
            // the rest, giving a one-tick pause before moving again.
            if (pauseCounter < 1) {
                ++pauseCounter;
                actionCode = -1000;
            } else {
                if (targetIndex > -1) {
                    // A target that has died is given up; a non-persistent enemy also stops
                    // looking until it is hit again.
                    if (heroes[targetIndex].alive) {
                        actionCode = engageTarget(heroes[targetIndex]);
                    } else {
                        if (!persistent) {
                            aggro = false;
                        }

                        targetIndex = -1;
                        actionCode = 0;
                    }
                } else {
                    if (aggro) {
                        targetIndex = findNearestTarget(heroes);
                    }

                    if (targetIndex > -1) {
                        actionCode = engageTarget(heroes[targetIndex]);
                    } else if (state == 20) {
                        // While walking, a stateTimer other than 0 leaves actionCode as it was, so
                        // the last move code is repeated; only at 0 is a new random move picked.
                        if (stateTimer != 0) {
                            actionCode = pickRandomMove();
                        }
                    } else {
                        actionCode = pickRandomMove();
                    }
                }

                // -5: in attack range
                if (actionCode == -5) {
                    // attackMode 0 hits just the target hero; attackMode 1 hits every living hero
                    // touching any of the four sides, adding at most one damage per hero.
                    if (attackMode == 0) {
                        GameLoop.pendingHeroDamage[targetIndex][actorIndex] += damage;
                        // hitDirection is set from the facing (0 to 3), giving a value from 3
                        // down to 0.
                        GameLoop.hitDirection = 3 - facing;
                    } else if (attackMode == 1) {
                        for(i = 0; i < GameLoop.partySize; ++i) {
                            if (heroes[i].alive) {
                                for(int side = 0; side < 4; ++side) {
                                    if (checkSideCollision(side, heroes[i].left, heroes[i].right, heroes[i].top, heroes[i].bottom)) {
                                        GameLoop.pendingHeroDamage[i][actorIndex] += damage;
                                        GameLoop.hitDirection = 3 - facing;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Starting the attack animation and returning skips all movement this tick;
                    // pauseCounter stays 0 while in state 30.
                    stateTimer = -1;
                    state = 30;
                    return;
                }

                if (actionCode == 0) {
                    // Move 0 lets applyMove drop a walk back to idle and clear the target and,
                    // unless persistent, the aggro.
                    applyMove(0);
                    return;
                }

                if (actionCode == -1000) {
                    return;
                }

                // Move codes map to facings as -3 left to 0, -1 up to 1, -2 down to 2 and -4 right
                // to 3, matching the 10-pixel steps in applyMove.
                switch(actionCode) {
                    case -4:
                        facing = 3;
                        break;
                    case -3:
                        facing = 0;
                        break;
                    case -2:
                        facing = 2;
                        break;
                    case -1:
                        facing = 1;
                }

                // back off when the move runs into a hero
                for(int h = 0; h < GameLoop.partySize; ++h) {
                    if (heroes[h].alive && checkMoveDir(actionCode, heroes[h].left, heroes[h].right, heroes[h].top, heroes[h].bottom)) {
                        if (actionCode == -3) {
                            posX += 10;
                        } else if (actionCode == -4) {
                            posX -= 10;
                        } else if (actionCode == -1) {
                            posY += 10;
                        } else if (actionCode == -2) {
                            posY -= 10;
                        }

                        targetIndex = -1;
                        break;
                    }
                }

                // back off when the move runs into another actor
                for(int a = 0; a < GameLoop.enemyCount; ++a) {
                    if (a != actorIndex && actors[a].alive && checkMoveDir(actionCode, actors[a].left, actors[a].right, actors[a].top, actors[a].bottom)) {
                        if (actionCode == -3) {
                            posX += 10;
                        } else if (actionCode == -4) {
                            posX -= 10;
                        } else if (actionCode == -1) {
                            posY += 10;
                        } else if (actionCode == -2) {
                            posY -= 10;
                        }

                        targetIndex = -1;
                        break;
                    }
                }

                for(i = 0; i < GameLoop.portalCount; ++i) {
                    // Each portal marker blocks a box 60 pixels wide and 60 tall standing on the
                    // marker point; a move into it becomes 0, so the actor stops.
                    if (checkMoveDir(actionCode, GameLoop.markers[i][0] - 30, GameLoop.markers[i][0] + 30, GameLoop.markers[i][1] - 60, GameLoop.markers[i][1])) {
                        actionCode = 0;
                        targetIndex = -1;
                        break;
                    }
                }

                // tryMove checks the code against the map tiles and may change it; placeAt then
                // refreshes the bounds used by the next collision tests.
                actionCode = tryMove(actionCode, GameLoop.mapTiles);
                applyMove(actionCode);
                placeAt(posX, posY);
            }

        }
    }

    /**
     * Only living heroes that pass overlapsAt with 30 are candidates; with two or more, the
     * smallest Manhattan distance wins. Ties keep the lower index since the compare is strict; for
     * example distances 40 and 40 pick the first, and if every distance is 10000 or more the first
     * candidate is returned.
     */
    private int findNearestTarget(Hero[] heroes) {
        int count = 0;
        int[] candidates = new int[GameLoop.partySize];

        int i;
        for(i = 0; i < GameLoop.partySize; ++i) {
            if (heroes[i].alive && overlapsAt(30, heroes[i].left, heroes[i].right, heroes[i].top, heroes[i].bottom)) {
                candidates[count] = i;
                ++count;
            }
        }

        if (count == 0) {
            return -1;
        } else if (count == 1) {
            return candidates[0];
        } else {
            int[] distances = new int[count];
            // i is reused here as the best distance found so far.
            i = 10000;
            int nearest = 0;

            for(int k = 0; k < count; ++k) {
                distances[k] = Math.abs(posX - heroes[candidates[k]].posX) + Math.abs(posY - heroes[candidates[k]].posY);
                if (i > distances[k]) {
                    i = distances[k];
                    nearest = k;
                }
            }

            return candidates[nearest];
        }
    }

    /**
     * Returns -5 with the facing set when the hero touches a side, checking up, down, left, right
     * in that order; otherwise the move code toward the hero from stepToward.
     */
    private int engageTarget(Hero hero) {
        if (checkSideCollision(1, hero.left, hero.right, hero.top, hero.bottom)) {
            facing = 1;
            return -5;
        } else if (checkSideCollision(2, hero.left, hero.right, hero.top, hero.bottom)) {
            facing = 2;
            return -5;
        } else if (checkSideCollision(0, hero.left, hero.right, hero.top, hero.bottom)) {
            facing = 0;
            return -5;
        } else if (checkSideCollision(3, hero.left, hero.right, hero.top, hero.bottom)) {
            facing = 3;
            return -5;
        } else {
            return stepToward(posX, posY, hero.posX, hero.posY);
        }
    }

    /**
     * Each of the values 0, 5, 10 and 15 picks one direction; every other value gives 0, which
     * stands still.
     */
    private int pickRandomMove() {
        switch(randomInt(20)) {
            case 0:
                return -3;
            case 5:
                return -2;
            case 10:
                return -4;
            case 15:
                return -1;
            default:
                return 0;
        }
    }

    /**
     * Only states 10 and 20 react: in idle a direction steps 10 pixels and starts walking with
     * stateTimer -1, and in walk it just steps. A 0 ends the chase in both, and in walk also
     * returns to idle.
     */
    private void applyMove(int move) {
        switch(state) {
            case 10:
                if (move == -3) {
                    posX -= 10;
                    stateTimer = -1;
                    state = 20;
                    return;
                } else if (move == -1) {
                    posY -= 10;
                    stateTimer = -1;
                    state = 20;
                    return;
                } else if (move == -2) {
                    posY += 10;
                    stateTimer = -1;
                    state = 20;
                    return;
                } else if (move == -4) {
                    posX += 10;
                    stateTimer = -1;
                    state = 20;
                    return;
                } else if (move == 0) {
                    if (!persistent) {
                        aggro = false;
                    }

                    targetIndex = -1;
                    return;
                }
                break;
            case 20:
                if (move == -3) {
                    posX -= 10;
                    return;
                } else if (move == -1) {
                    posY -= 10;
                    return;
                } else if (move == -2) {
                    posY += 10;
                    return;
                } else if (move == -4) {
                    posX += 10;
                    return;
                } else if (move == 0) {
                    state = 10;
                    if (!persistent) {
                        aggro = false;
                    }

                    targetIndex = -1;
                    return;
                }
        }

    }

    protected int rollReward() {
        int roll = randomInt(100);
        // A 25% chance gives dropItemId, 5% gives 99, and the other 70% gives goldReward times 100;
        // for example, goldReward 6 gives 600.
        return roll < 25 ? this.dropItemId : (roll < 30 ? 99 : this.goldReward * 100);
    }

    protected void loadLevel(String[] names, int typeId, int level, byte[] data, int x, int y, int difficulty, int respawnDelay) {
        short[] stats = new short[11];
        // Type ids map as kind = typeId - 180, so typeId 190 gives kind 10, stats row 0, name 0
        // and spriteBase 608; typeId 192 gives kind 12, row offset 44 bytes and spriteBase 656.
        this.kind = typeId - 180;
        this.spriteBase = 608 + (typeId - 190) * 24;
        this.posX = x;
        this.posY = y;
        this.level = level;

        // each type has 11 shorts (22 bytes) of stats
        for(int i = 0; i < stats.length; ++i) {
            stats[i] = renderer.readShort(data, (this.kind - 10) * 22 + i * 2);
        }

        this.attackMode = stats[1];
        if (stats[2] == 0) {
            this.persistent = false;
        } else {
            this.persistent = true;
        }

        // The multiplier is 1 for difficulty 1 or less, then 2, 4 and 6 for difficulties 2, 3 and
        // 4.
        int multiplier;
        if (difficulty <= 1) {
            multiplier = 1;
        } else {
            multiplier = 2 * (difficulty - 1);
        }

        // For example, stats[3] 50 at level 3 and difficulty 3 gives health 70 and maxHp 280;
        // stats[4] 8 gives attack 12 and damage 48.
        int health = stats[3] + 10 * (level - 1);
        int attack = stats[4] + 2 * (level - 1);
        int reward = stats[5] * level;
        this.maxHp = health * multiplier;
        this.damage = attack * multiplier;
        this.goldReward = reward * multiplier;
        if (difficulty <= 1) {
            this.xpReward = stats[6] + level;
        } else {
            // xpReward uses its own multiplier, 6*(d-1); for example, stats[6]=5, level 2, difficulty
            // 3 gives 7*12=84.
            this.xpReward = (stats[6] + level) * (6 * (difficulty - 1));
        }

        // The stats rows hold per-difficulty drop item ids from index 7, so difficulty must be 1 to
        // 4 to stay in the 11-short row.
        this.dropItemId = stats[6 + difficulty];
        this.label = names[this.kind - 10];
        this.respawnDelay = respawnDelay;
        this.spawnCount = 0;
        this.state = 10;
        reset();
    }

    private void reset() {
        // Counts lives; loadLevel zeroes spawnCount so the first reset makes it 1.
        ++this.spawnCount;
        // Each life starts facing down with no target, hit effect or shown damage numbers.
        this.facing = 2;
        if (this.persistent) {
            this.aggro = true;
        } else {
            this.aggro = false;
        }

        this.actionCode = 0;
        this.targetIndex = -1;
        this.stateTimer = -1;
        this.hitFrames = -1;
        this.hitEffect = 0;

        for(int i = 0; i < 5; ++i) {
            this.damageNumberShown[i] = false;
        }

        // maxHp holds maximum health and hp holds current health, so each life starts
        // full.
        this.hp = this.maxHp;
        this.placeAt(this.posX, this.posY);
        this.alive = true;
    }

    /**
     * Hits count only below state 90, so a dying or waiting enemy returns false and takes no
     * damage.
     */
    protected boolean applyDamage(int amount, boolean heavy) {
        if (this.state < 90) {
            if (!heavy) {
                this.hitEffect = 1;
            } else {
                this.hitEffect = 2;
            }

            this.hp -= amount;
            int slot;
            if (this.hp > 0) {
                // show the damage in the first free number slot
                for(slot = 0; slot < 5; ++slot) {
                    if (!this.damageNumberShown[slot]) {
                        this.damageNumbers[slot] = amount;
                        this.damageNumberOffsets[slot] = randomInt(10) * 3;
                        this.damageNumberFrames[slot] = -1;
                        this.damageNumberShown[slot] = true;
                        break;
                    }
                }

                this.hitFrames = -1;
            } else {
                // A kill clamps hp at 0, clears alive and starts the death effect in state 90,
                // which paint draws rising from stateTimer -1.
                this.hp = 0;
                this.alive = false;
                this.hitEffect = 0;
                this.stateTimer = -1;
                this.state = 90;
            }

            this.rearmRequested = true;
            return true;
        } else {
            return false;
        }
    }
}
