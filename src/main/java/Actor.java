/**
 * Models one moving entity on a grid of 20 by 20 tiles, each 20 pixels wide. placeAt turns a foot
 * position into a bounding box sized by kind, and the overlap tests compare that box, shifted,
 * grown or extended on one side, with another rectangle. tryMove reads the tile map ahead of posX
 * and posY and falls back to sideways probes when it is blocked. updateTimers advances a numeric
 * state machine and the hit, heal, flash and damage-number counters once per call. Direction codes
 * -1 to -4 mean up, down, left and right throughout. kind indexes every per-kind table, so it must
 * lie in 0..19.
 */
public class Actor {
	protected int level;
	protected int posX;
	protected int posY;
	protected int state;
	protected int facing;
	protected int actionCode;
	protected int stateTimer;
	protected int hitFrames;
	protected int respawnTimer;
	protected int healFrame;
	protected int flashFrame;
	protected int actorIndex;
	protected int maxHp;
	protected int hp;
	protected int attackMode;
	protected int kind;
	protected int spriteBase;
	protected int hitEffect;
	protected boolean alive;
	protected int left;
	protected int right;
	protected int top;
	protected int bottom;
	/**
	 * Five slots, one per floating damage number, indexed alike across these four arrays.
	 */
	protected int[] damageNumberFrames;
	protected int[] damageNumbers;
	protected int[] damageNumberOffsets;
	protected boolean[] damageNumberShown;
	/**
	 * Per kind, {width, height} of the box that placeAt builds.
	 */
	private byte[][] hitboxSizes;
	/**
	 * Per kind, the reach checkSideCollision adds: column 0 for either horizontal side, 1 above, 2
	 * below, and 3 the widening across the other axis.
	 */
	private byte[][] collisionBoxes;
	protected byte[] spriteYOffsets;
	/**
	 * Each row holds two probe points as x,y offsets and, last, the direction code that probeTiles
	 * returns when both points are walkable.
	 */
	private int[][] tileOffsets;

	public Actor() {
		// Starts in state 10, the resting state that updateTimers falls back to.
		this.state = 10;
		this.facing = 2;
		this.hitboxSizes = new byte[][]{{14, 22}, {16, 18}, {12, 24}, {12, 24}, {12, 22}, {12, 22}, {14, 24}, {12, 22}, {12, 22}, {0, 0}, {12, 18}, {12, 18}, {12, 18}, {18, 18}, {12, 18}, {32, 24}, {22, 22}, {26, 24}, {54, 54}, {44, 62}};
		this.collisionBoxes = new byte[][]{{15, 15, 15, 6}, {40, 40, 40, 5}, {15, 15, 15, 10}, {40, 40, 40, 5}, {40, 40, 40, 5}, {40, 40, 40, 5}, {15, 15, 15, 6}, {20, 20, 20, 6}, {20, 20, 20, 6}, {0, 0, 0, 0}, {15, 15, 15, 2}, {15, 15, 15, 2}, {15, 15, 15, 2}, {15, 15, 15, 2}, {40, 40, 40, 2}, {15, 15, 15, 2}, {15, 15, 15, 2}, {15, 15, 15, 2}, {30, 30, 30, 4}, {30, 30, 30, 4}};
		this.spriteYOffsets = new byte[]{18, 5, 5, 6, 7, 4, 14, 5, 18, 0, 12, 6, 5, 5, 8, 10, 7, 3, 13, 31};
		this.tileOffsets = new int[][]{{-11, 10, 0, 10, -2}, {-11, -21, 0, -21, -1}, {-11, -11, -11, 0, -3}, {10, -11, 10, 0, -4}, {10, 10, 10, -1, -4}, {-11, 10, -11, -1, -3}, {10, -21, 0, -21, -1}, {10, 10, 0, 10, -2}};
		this.damageNumberFrames = new int[5];
		this.damageNumbers = new int[5];
		this.damageNumberOffsets = new int[5];
		this.damageNumberShown = new boolean[5];
	}

	/**
	 * Centres the box on x with its bottom 3 pixels above y. For example, kind 0 (14 by 22) at
	 * (100, 50) gives left 93, right 107, top 25 and bottom 47. Odd widths lose a pixel through
	 * integer halving. Only left and top are clamped at 0; right and bottom are not limited.
	 */
	protected void placeAt(int x, int y) {
		this.left = x - (this.hitboxSizes[this.kind][0] / 2);
		this.right = x + (this.hitboxSizes[this.kind][0] / 2);
		this.top = y - this.hitboxSizes[this.kind][1] - 3;
		this.bottom = y - 3;
		if (this.left < 0) {
			this.left = 0;
		}
		if (this.top < 0) {
			this.top = 0;
		}
	}

	/**
	 * True only for state 100 with respawnTimer at 0, which is the pair updateTimers sets when
	 * state 90 runs out.
	 */
	protected boolean hasJustDied() {
		if (this.state == 100 && this.respawnTimer == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Side 0 extends the box left, 1 up, 2 down and 3 right, each also widened on the cross axis
	 * by column 3. Any other side gives false.
	 */
	protected boolean checkSideCollision(int side, int x1, int x2, int y1, int y2) {
		if (side == 1) {
			return overlapsRect(this.left - this.collisionBoxes[this.kind][3], this.right + this.collisionBoxes[this.kind][3], this.top - this.collisionBoxes[this.kind][1], this.bottom, x1, x2, y1, y2);
		} else if (side == 2) {
			return overlapsRect(this.left - this.collisionBoxes[this.kind][3], this.right + this.collisionBoxes[this.kind][3], this.top, this.bottom + this.collisionBoxes[this.kind][2], x1, x2, y1, y2);
		} else if (side == 0) {
			return overlapsRect(this.left - this.collisionBoxes[this.kind][0], this.right, this.top - this.collisionBoxes[this.kind][3], this.bottom + this.collisionBoxes[this.kind][3], x1, x2, y1, y2);
		} else if (side == 3) {
			return overlapsRect(this.left, this.right + this.collisionBoxes[this.kind][0], this.top - this.collisionBoxes[this.kind][3], this.bottom + this.collisionBoxes[this.kind][3], x1, x2, y1, y2);
		}
		return false;
	}

	/**
	 * Returns a code that closes the gap on one axis. With even chance it tries horizontal before
	 * vertical, otherwise vertical first, and it returns 0 when already on the target. For
	 * example, from (40, 60) to (80, 20) it returns -4 or -1.
	 */
	protected int stepToward(int x, int y, int targetX, int targetY) {
		if (randomInt(2) == 0) {
			if (x > targetX) {
				return -3;
			} else if (x < targetX) {
				return -4;
			} else if (y > targetY) {
				return -1;
			} else if (y < targetY) {
				return -2;
			}
		} else if (y > targetY) {
			return -1;
		} else if (y < targetY) {
			return -2;
		} else if (x > targetX) {
			return -3;
		} else if (x < targetX) {
			return -4;
		}
		return 0;
	}

	/**
	 * Each timed state returns to 10 when its timer runs out, except 90, which moves on to 100.
	 * State 20 only cycles its timer 0, 1. healFrame stops at 5, flashFrame stops at 3, and each
	 * damageNumberShown slot turns off once its damageNumberFrames entry passes 3.
	 */
	protected void updateTimers() {
		// stateTimer is only incremented or compared here, never reset, so each state counts from
		// whatever value it had on entry. Starting from 0, state 30 or 70 goes 0 to 1 to 2 and
		// switches to 10 on the third call.
		switch (this.state) {
			case 20:
				if (this.stateTimer <= 0) {
					this.stateTimer++;
					break;
				}
				this.stateTimer = 0;
				break;
			case 30:
			case 70:
				if (this.stateTimer <= 1) {
					this.stateTimer++;
					break;
				}
				this.state = 10;
				break;
			case 40:
				if (this.stateTimer <= 2) {
					this.stateTimer++;
					break;
				}
				this.state = 10;
				break;
			case 50:
				if (this.stateTimer <= 3) {
					this.stateTimer++;
					break;
				}
				this.state = 10;
				break;
			case 60:
				if (this.stateTimer <= 2) {
					this.stateTimer++;
					break;
				}
				this.state = 10;
				break;
			case 90:
				if (this.stateTimer <= 2) {
					this.stateTimer++;
					break;
				}
				this.state = 100;
				this.respawnTimer = 0;
				break;
		}
		// Starting from 0, healFrame reads 1, 2, 3, 4 and then stays pinned at 5.
		if (this.healFrame > 3) {
			this.healFrame = 5;
		} else {
			this.healFrame++;
		}
		if (this.flashFrame > 1) {
			this.flashFrame = 3;
		} else {
			this.flashFrame++;
		}
		// The effect clears on the call after hitFrames reaches 3, and hitFrames itself is left at
		// 3.
		if (this.hitEffect > 0) {
			if (this.hitFrames > 2) {
				this.hitEffect = 0;
			} else {
				this.hitFrames++;
			}
		}
		for (int i = 0; i < 5; i++) {
			if (this.damageNumberShown[i]) {
				if (this.damageNumberFrames[i] > 3) {
					this.damageNumberShown[i] = false;
				} else {
					this.damageNumberFrames[i]++;
				}
			}
		}
	}

	/**
	 * Returns 0..range-1, because the remainder's magnitude is below range before abs is taken.
	 * range must be positive; 0 throws ArithmeticException.
	 */
	protected int randomInt(int range) {
		return Math.abs(ScreenUtils.random.nextInt() % range);
	}

	/**
	 * Tests the box shifted 10 pixels by a direction code, the same step tryMove takes. Unknown
	 * codes give false.
	 */
	protected boolean checkMoveDir(int direction, int otherLeft, int otherRight, int otherTop, int otherBottom) {
		if (direction == -1) {
			return overlapsRect(this.left, this.right, this.top - 10, this.bottom - 10, otherLeft, otherRight, otherTop, otherBottom);
		} else if (direction == -2) {
			return overlapsRect(this.left, this.right, this.top + 10, this.bottom + 10, otherLeft, otherRight, otherTop, otherBottom);
		} else if (direction == -3) {
			return overlapsRect(this.left - 10, this.right - 10, this.top, this.bottom, otherLeft, otherRight, otherTop, otherBottom);
		} else if (direction == -4) {
			return overlapsRect(this.left + 10, this.right + 10, this.top, this.bottom, otherLeft, otherRight, otherTop, otherBottom);
		}
		return false;
	}

	/**
	 * The other rectangle is given by its edges otherLeft, otherRight, otherTop, otherBottom.
	 */
	protected boolean overlapsRect(int left, int right, int top, int bottom, int otherLeft, int otherRight, int otherTop, int otherBottom) {
		// Edges are inclusive, so rectangles that only share a border line count as overlapping.
		if (right < otherLeft || left > otherRight || bottom < otherTop || top > otherBottom) {
			return false;
		}
		return true;
	}

	/**
	 * Grows the box by size on all four sides before the test.
	 */
	protected boolean overlapsAt(int size, int otherLeft, int otherRight, int otherTop, int otherBottom) {
		return overlapsRect(this.left - size, this.right + size, this.top - size, this.bottom + size, otherLeft, otherRight, otherTop, otherBottom);
	}

	/**
	 * Returns the requested code when the tile ahead is walkable, or a sidestep code from
	 * probeTiles when that tile is blocked but a side is open. When no sidestep is found, the
	 * original code is restored. It returns 0 when the step would leave the map. Tile index is
	 * column + row*20; for example, posX 45 moving up from posY 65 tests (44/20)+(54/20)*20 = 42.
	 */
	protected int tryMove(int direction, short[] map) {
		int newY;
		int newX;
		int mapWidth = 20;
		int mapHeight = 20;
		int rightTile = 0;
		int leftTileBelow = 0;
		int leftTileAbove = 0;
		if (direction == -1) {
			newY = this.posY - 10;
			if (newY <= 0) {
				return 0;
			}
			// Up and down test the columns of both posX-1 and posX, so an actor standing on a
			// column border needs both columns free.
			leftTileAbove = ((this.posX - 1) / 20) + (((newY - 1) / 20) * mapWidth);
			rightTile = (this.posX / 20) + (((newY - 1) / 20) * mapWidth);
			if (!isWalkable(map, leftTileAbove)) {
				// Blocked upward: try sliding left (row 2), then right (row 3).
				direction = probeTiles(2, map, this.posX, this.posY, mapWidth, mapHeight);
				if (direction == 0) {
					direction = probeTiles(3, map, this.posX, this.posY, mapWidth, mapHeight);
				}
			} else if (!isWalkable(map, rightTile)) {
				direction = probeTiles(2, map, this.posX, this.posY, mapWidth, mapHeight);
				if (direction == 0) {
					direction = probeTiles(3, map, this.posX, this.posY, mapWidth, mapHeight);
				}
			}
			if (direction == 0) {
				direction = -1;
				this.posY += 10;
			}
		} else if (direction == -2) {
			newY = this.posY + 10;
			if (newY >= mapHeight * 20) {
				return 0;
			}
			leftTileBelow = ((this.posX - 1) / 20) + (((newY - 1) / 20) * mapWidth);
			rightTile = (this.posX / 20) + (((newY - 1) / 20) * mapWidth);
			if (!isWalkable(map, leftTileBelow)) {
				// Blocked downward: try right (row 4), then left (row 5).
				direction = probeTiles(4, map, this.posX, this.posY, mapWidth, mapHeight);
				if (direction == 0) {
					direction = probeTiles(5, map, this.posX, this.posY, mapWidth, mapHeight);
				}
			} else if (!isWalkable(map, rightTile)) {
				direction = probeTiles(4, map, this.posX, this.posY, mapWidth, mapHeight);
				if (direction == 0) {
					direction = probeTiles(5, map, this.posX, this.posY, mapWidth, mapHeight);
				}
			}
			if (direction == 0) {
				direction = -2;
				this.posY -= 10;
			}
		} else if (direction == -3) {
			newX = this.posX - 10;
			if (newX <= 0) {
				return 0;
			}
			if (!isWalkable(map, ((newX - 1) / 20) + (((this.posY - 1) / 20) * mapWidth))) {
				// Blocked left: try down (row 0), then up (row 1).
				direction = probeTiles(0, map, this.posX, this.posY, mapWidth, mapHeight);
				if (direction == 0) {
					direction = probeTiles(1, map, this.posX, this.posY, mapWidth, mapHeight);
				}
			}
			if (direction == 0) {
				direction = -3;
				this.posX += 10;
			}
		} else if (direction == -4) {
			newX = this.posX + 10;
			if (newX >= mapWidth * 20) {
				return 0;
			}
			if (!isWalkable(map, (newX / 20) + (((this.posY - 1) / 20) * mapWidth))) {
				// Blocked right: try up (row 6), then down (row 7).
				direction = probeTiles(6, map, this.posX, this.posY, mapWidth, mapHeight);
				if (direction == 0) {
					direction = probeTiles(7, map, this.posX, this.posY, mapWidth, mapHeight);
				}
			}
			if (direction == 0) {
				direction = -4;
				this.posX -= 10;
			}
		}
		return direction;
	}

	private boolean isWalkable(short[] map, int tileIndex) {
		// Values 0-64, 100-164, 200-214 and 220-251 block movement; every other value, negatives
		// included, is walkable. The index is used unchecked.
		if ((map[tileIndex] >= 0 && map[tileIndex] < 65) || (map[tileIndex] >= 100 && map[tileIndex] <= 164) 
				|| (map[tileIndex] >= 200 && map[tileIndex] <= 214) 
				|| (map[tileIndex] >= 220 && map[tileIndex] <= 251) ) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the row's code only when both probe points lie strictly inside the map on walkable
	 * tiles, otherwise 0. For example, row 2 at (45, 65) checks (34, 54) and (34, 65).
	 */
	private int probeTiles(int offsetIndex, short[] map, int x, int y, int mapWidth, int mapHeight) {
		int i = 0;
		int j = 0;
		int firstX = x + this.tileOffsets[offsetIndex][0];
		int firstY = y + this.tileOffsets[offsetIndex][1];
		int secondX = x + this.tileOffsets[offsetIndex][2];
		int secondY = y + this.tileOffsets[offsetIndex][3];
		if (firstX > 0 && firstX < mapWidth * 20 && firstY > 0 && firstY < mapHeight * 20 && isWalkable(map, ((firstX / 20) + ((firstY / 20) * mapWidth)))) {
			i = 1;
		}
		if (secondX > 0 && secondX < mapWidth * 20 && secondY > 0 && secondY < mapHeight * 20 && isWalkable(map, ((secondX / 20) + ((secondY / 20) * mapWidth)))) {
			j = 1;
		}
		if (i == 1 && j == 1) {
			return this.tileOffsets[offsetIndex][4];
		}
		return 0;
	}
}
