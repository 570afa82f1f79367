final class Actor {
	int posX; // pos.x
	int posY; // pos.y
	int velX; // dir.x, 이동을 위함
	int velY; // dir.y
	int flags;
	int aimIndex;
	int cooldown;
	int speed; // 현재 속도
	final byte[] state;
	final short[] stats;
	int heading; // 0 ~ 0xFFFF 범위의 방향 각도 (>> 8 하면 256단위 각도)
	int stateTimer;
	private int charge;
	private int targetX;
	private int targetY;
	private int waypointX;
	private int waypointY;
	private Actor target;
	Actor firstNode;
	Actor next;
	static short[][] frameTable;
	static short[][] chaseSpeeds;
	static int tableIndex;
	int idleTicks;
	boolean attacking = false;
	static boolean enabledFlag;
	static boolean clampSweep;
	static boolean flagB;
	static boolean flagC;
	static byte lastAction = -1;
	private static int tickCount = 0;
	public boolean active = false;

	private final SpritePlayer animator;
	private boolean dirty;
	public static int[] palette;
	public static byte[] animBytes;
	public static int activeCount = 0;
	public boolean collided = false;
	private static int animTimer = 0;
	public static short[] dirDeltas;
	public static short[] shortBuffer;
	public static boolean paused = false;
	public static final int[] lengths = new int[3];
	public static final int[] envelopes = new int[3];
	private static int mode = 0;
	private static int offsetX = 0;
	private static int offsetY = 0;
	public static int masterA = 0;
	public static int counter = 0;
	private static int centerX = 0;
	private static int centerY = 0;
	private static int angle = 0;
	private static final int[] hitX = new int[4];
	private static final int[] hitY = new int[4];
	private static int countA;
	private static int countB;
	private static int backupAngle;
	private static int countD;
	private static int activeMask;
	private static final SpritePlayer[] effects = new SpritePlayer[8];
	private static Actor leader;
	private static int[] hitOffsets = new int[4];

	public Actor() {
		// animator and both arrays must exist before reset(), which writes them.
		animator = new SpritePlayer();
		state = new byte[19];
		stats = new short[10];
		reset();
	}

	public final void initFull(byte newState, int x, int y, Sprite sprite, int animation, byte slot, int newFlags,
			int spanX, int spanY, int limit, int group) {
		state[0] = newState;
		stats[1] = (byte) limit;
		posX = x << 8;
		posY = y << 8;
		flags = newFlags;
		stats[0] = stats[1];
		state[2] = (byte) group;
		// When neither case matches, state[16] keeps its earlier value.
		if ((newFlags & 3) == 1) {
			state[16] = -1;
		} else if (state[2] >= 0) {
			state[16] = 0;
		}

		state[12] = (byte) animation;
		setTarget(sprite);

		state[9] = Game.allocSlot((byte) 1, this);
		state[10] = 1;
		if ((flags & 3) == 3) {
			animator.setAnimation((state[12]) << 4);
			updateSpritePosition();
			stats[8] = stats[4];
			stats[9] = (short) (stats[5] * 7 / 10);
			state[13] = -1;
		}

		stats[7] = (short) spanX;
		stats[6] = (short) spanY;
		updateSpriteIndex();
	}

	public final void initShort(byte newState, int x, int y, Sprite sprite, int animation, byte slot, int newFlags) {
		state[0] = newState;
		stats[1] = -1;
		posX = x << 8;
		posY = y << 8;
		flags = newFlags;
		stats[0] = -1;
		state[2] = -1;

		state[12] = (byte) animation;
		setTarget(sprite);
		// State 3 records the slot without allocating one.
		if (newState == 3) {
			state[10] = slot;
		} else {
			if (sprite != null) {
				state[9] = Game.allocSlot(slot, this);
				state[10] = slot;
				updateSpriteIndex();
			}
		}
	}

	private void copyTo(Actor dest) {
		dest.posX = this.posX;
		dest.posY = this.posY;
		dest.velX = this.velX;
		dest.velY = this.velY;
		dest.state[1] = this.state[1];
		dest.speed = this.speed;
		dest.flags = this.flags;
		dest.stats[0] = this.stats[0];
		dest.stats[1] = this.stats[1];
		dest.heading = this.heading;
	}

	public final void reset() {
		if (state[11] >= 0) {
			deactivateEffect(state[11]);
		}

		state[0] = 0;
		posX = 0;
		posY = 0;
		aimIndex = -1;
		cooldown = -1;
		state[4] = -1;
		state[12] = 0;
		animator.setFrameSet(null);
		// The slot is freed before the index is cleared. Otherwise it would stay held.
		if (state[9] > 0) {
			Game.freeSlot(state[10], state[9]);
		}
		state[9] = 0;
		state[10] = -1;
		stats[4] = 1;
		stats[5] = 1;
		stats[8] = 1;
		stats[9] = 1;
		flags = 0;
		stats[7] = 0;
		stats[6] = 0;
		state[2] = -1;
		state[16] = -1;
		firstNode = null;
		next = null;
		velX = 0;
		velY = 0;
		state[1] = 0;
		speed = 0;
		stateTimer = 0;
		state[6] = 0;
		target = null;
		state[3] = -1;
		waypointX = -1;
		waypointY = -1;
		state[8] = -1;
		state[11] = -1;
		state[13] = -1;
		state[17] = 0;
		idleTicks = 0;
		heading = 0;
		Game.onActorReset(this);
	}

	private void setTarget(Sprite sprite) {
		animator.setFrameSet(sprite);
		animator.x = posX;
		animator.y = posY;
	}

	public final void adjustVolume(int delta) {
		// A level of 0 is first replaced by the direction of this call.
		if (state[17] == 0) {
			state[17] = (byte) delta;
		}
		// Level −1 maps to column 0. Levels go up to 5, so rows of chaseSpeeds and frameTable need
		// at least 7 entries.
		int idx = state[17] + 1;
		int prevSpeed = this.speed;
		int step = 2 * (chaseSpeeds[tableIndex][idx] * 100) / Game.tickRate;
		int stepBack = 2 * (chaseSpeeds[tableIndex][2] * 100) / Game.tickRate;
		if (delta > 0) {
			if (state[17] == -1) {
				this.speed += stepBack * 2;
				if (this.speed >= frameTable[tableIndex][idx + 1]) {
					this.speed = frameTable[tableIndex][idx + 1];
					state[17] = 0;
				}
			} else {
				this.speed += step;
				if (this.speed >= frameTable[tableIndex][idx]) {
					if (state[17] < 5 && enabledFlag) {
						state[17]++;
					} else {
						this.speed = frameTable[tableIndex][idx];
					}
				}
			}
		} else if (delta < 0) {
			if (state[17] == -1) {
				this.speed += step;
				if (this.speed <= frameTable[tableIndex][idx]) {
					this.speed = frameTable[tableIndex][idx];
				}
			} else {
				this.speed -= stepBack * 2;
				// The idx ≥ 1 test keeps idx − 1 from going below column 0.
				if (idx >= 1 && this.speed <= frameTable[tableIndex][idx - 1]) {
					this.speed = frameTable[tableIndex][idx - 1];
					state[17]--;
				}
			}
		}
		// Sets dirty bit 0x2 only when the level or the speed actually changed.
		if (state[17] + 1 != idx || prevSpeed != this.speed) {
			Game.dirtyFlags |= 0x2;
		}
	}

	public final void adjustSweep(int dir) {
		if (dir == 0) {
			idleTicks = 0;
			return;
		}
		int prevSpeed = this.speed;
		if (this.speed < 0) {
			// Speed is scaled only for the idleTicks limit below and is restored at the end.
			// Negative speeds get ×1.7, speeds under tier 2 get ×1.5, and speeds under tier 3 get
			// ×1.25.
			this.speed *= 17;
			this.speed /= 10;
		} else if (this.speed < frameTable[tableIndex][2]) {
			this.speed *= 3;
			this.speed /= 2;
		} else if (this.speed < frameTable[tableIndex][3]) {
			this.speed *= 5;
			this.speed /= 4;
		}
		if (dir > 0) {
			// idleTicks grows only while its size is under two thirds of the scaled speed.
			if (Math.abs(idleTicks) < Math.abs((this.speed << 1) / 3)) {
				idleTicks += this.speed * 100 / Game.tickRate;
			}
		} else {
			if (Math.abs(idleTicks) < Math.abs((this.speed << 1) / 3)) {
				idleTicks -= this.speed * 100 / Game.tickRate;
			}
		}
		this.speed = prevSpeed;
	}

	public final boolean isSilenced() {
		if (state[0] == 4) {
			if (animator.frameSet == Game.sprites[15]) {
				return true;
			}
		}
		return false;
	}

	private void updateFrequency() {
		if (stats[1] == 32000) {
			stats[0] = 32000;
		}

		int moveX, moveY, dirX, dirY;
		if (state[0] == 4 && lastAction >= 0) {
			velX = (speed << 1) * Game.cos(128 - 16 * lastAction) / Game.tickRate;
			velY = (speed << 1) * Game.sin(128 - 16 * lastAction) / Game.tickRate;
			// The bit is cleared first, so any 0x200000 seen below was set by this updateAi call.
			flags &= 0xFFDFFFFF;
			updateAi();
			if ((flags & 0x200000) != 0) {
				speed = 0;
				state[17] = 0;
				Game.dirtyFlags |= 0x2;
				lastAction = -1;
			}
			return;
		}
		moveY = 0;
		moveX = 0;
		if (speed != 0) {
			moveX = speed * Game.cos(256 - 16 * state[1]) / Game.tickRate;
			moveY = speed * Game.sin(256 - 16 * state[1]) / Game.tickRate;
			int pushX = moveX;
			int pushY = moveY;
			if ((flags & 0x400000) != 0) {
				pushX = moveX >> 2;
				pushY = moveY >> 2;
			}

			if (pushX != 0) {
				if (velX != pushX) {
					// Neither division can hit zero: when velX is 0 the product is 0 and the test
					// stops there. The quotient is positive only when both have the same sign and
					// |pushX| ≥ |velX|. So velocity is nudged only when it is zero, opposed, or
					// smaller than the push.
					if (pushX * velX <= 0 || pushX / velX > 0) {
						velX += (pushX * 100 >> 10);
					}
				}
			}
			if (pushY != 0) {
				if (velY != pushY) {
					if (pushY * velY <= 0 || pushY / velY > 0) {
						velY += (pushY * 100 >> 10);
					}
				}
			}
		}

		dirX = idleTicks * 100 / Game.tickRate;
		if (clampSweep && Math.abs(dirX) > 16) {
			dirX = 16 * (dirX >= 0 ? 1 : -1);
		}
		if (!enabledFlag && dirX < 1024 && state[0] == 4 && state[17] > 0) {
			byte level = state[17];
			while (level > 0 && speed < frameTable[tableIndex][level]) {
				level--;
			}
			if (state[17] != level) {
				state[17] = level;
				adjustVolume(1);
			}
		}
		if (velX == 0 && velY == 0) {
			flags &= 0xFFBFFFFF;
		} else {
			updateAi();

			// Below 512 (two units in 8.8 fixed point) on both axes, the actor is stopped
			// outright.
			if (Math.abs(velX) < 512 && Math.abs(velY) < 512 && (state[0] != 4 || (!enabledFlag && !flagC))) {
				state[17] = 0;
				setSpeed(0);
				Game.dirtyFlags |= 0x2;
				return;
			}

			if (idleTicks != 0) {
				byte prevHeading = state[1];
				heading += dirX;

				if (state[0] == 4) {
					int kick = speed * Game.cos(dirX >> 8) >> 8;
					int half = frameTable[tableIndex][2] / 2;
					if (speed > half) {
						speed = Math.max(kick, half + 1);
						Game.dirtyFlags |= 0x2;
					}
				}
				// normalize
				if (heading < 0) {
					heading += 0x10000;
				} else if (heading >= 0x10000) {
					heading -= 0x10000;
				}

				int newDir = (256 - (heading >> 8) + 256 - 8) / 16 & 15;
				state[1] = (byte) newDir;

				if (state[1] != prevHeading) { // 방향이 바뀜
					updateSpriteIndex();
				}
				// Turning input decays by dirX/16, or dirX/8 without 0x400000, until its size is
				// 32 or less, then it is zeroed.
				if (Math.abs(idleTicks) > 32) {
					if ((flags & 0x400000) != 0) {
						idleTicks -= dirX / 16;
					} else {
						idleTicks -= dirX * 2 / 16;
					}
				} else {
					idleTicks = 0;
				}
			}
			dirX = velX - moveX;
			dirY = velY - moveY;
			int absX = Math.abs(dirX);
			int absY = Math.abs(dirY);
			if (dirX != 0 || dirY != 0) {
				int cross = ((velY >> 8) * Game.cos(256 - (state[1] << 4)) - (velX >> 8) * Game.sin(256 - (state[1] << 4))
						>> 8)
						* Game.tickRate;
				int ratio = 10;
				if (cross != 0) {
					// Stays 10 when cross is 0, which avoids dividing by zero.
					ratio = Math.abs(speed) / Math.abs(cross);
				}
				boolean inRange = (Math.abs(cross) > frameTable[tableIndex][2] / 2 && ratio < 4) || ratio <= 1;

				if (inRange && Math.abs(cross) < frameTable[tableIndex][3] && !isSilenced()) {
					int cosA = Game.cos(angle >> 8);
					int sinA = Game.sin(angle >> 8);
					int cosH = Game.cos(heading >> 8);
					int sinH = Game.sin(heading >> 8);
					int ax1 = (stats[8] * cosA - stats[9] * sinA) / 3 >> 8;
					int ay1 = (stats[9] * cosA + stats[8] * sinA) / 3 >> 8;
					int bx1 = (stats[8] * cosH - stats[9] * sinH) / 3 >> 8;
					int by1 = (stats[9] * cosH + stats[8] * sinH) / 3 >> 8;
					int ax2 = (stats[8] * cosA + stats[9] * sinA) / 3 >> 8;
					int ay2 = (-stats[9] * cosA + stats[8] * sinA) / 3 >> 8;
					int bx2 = (stats[8] * cosH + stats[9] * sinH) / 3 >> 8;
					int by2 = (-stats[9] * cosH + stats[8] * sinH) / 3 >> 8;
					int shade;
					// The two divisions give cross² · 153 / max², where max is
					// frameTable[tableIndex][3]. The check above keeps |cross| below max, so shade
					// stays under 153 and fits one byte. Copying it into three bytes gives a grey.
					// At |cross| = max/2, shade is 38.
					int color = (shade = Math.abs(cross) * (Math.abs(cross) * 153 / frameTable[tableIndex][3])
							/ frameTable[tableIndex][3])
							| shade << 8
							| shade << 16;
					if (idleTicks == 0 || ratio == 0) {
						Game.addTrail(centerX + ax1, centerY + ay1, posX + bx1, posY + by1, 0x2, color);
						Game.addTrail(centerX + ax2, centerY + ay2, posX + bx2, posY + by2, 0x2, color);
					}
					if (idleTicks <= 0 || ratio == 0) {
						Game.addTrail(centerX - ax2, centerY - ay2, posX - bx2, posY - by2, 0x3, color);
					}
					if (idleTicks >= 0 || ratio == 0) {
						Game.addTrail(centerX - ax1, centerY - ay1, posX - bx1, posY - by1, 0x3, color);
					}
				}

				int accel = chaseSpeeds[tableIndex][2] << 2;
				if ((flags & 0x400000) != 0) {
					accel = (accel << 1) / 3;
				}
				// absX + absY is nonzero because this branch needs dirX or dirY to be nonzero, so
				// the division is safe.
				int stepX = dirX * accel * 100 / (Game.tickRate * (absY + absX));
				dirY = dirY * accel * 100 / (Game.tickRate * (absY + absX));
				// Components under 1024 snap straight to the thrust vector instead of decaying
				// toward it.
				if (absX < 1024) {
					velX = moveX;
				} else {
					velX -= stepX * 2;
				}
				if (absY < 1024) {
					velY = moveY;
				} else {
					velY -= dirY * 2;
				}
				// Sets 0x400000 on a hard reversal. That flag quarters the push and cuts accel to
				// two thirds.
				if (speed < 0 && (Math.abs(stepX) + Math.abs(dirY)) * 3 / 2 > accel) {
					flags |= 0x400000;
				} else {
					flags &= 0xFFBFFFFF;
				}
			} else {
				idleTicks = 0;
				flags &= 0xFFBFFFFF;
			}
		}

		if (speed != 0) {
			if (state[0] != 4) {
				// Friction per tick: speed 100 at tickRate 50 loses 20000/800 = 25. When the step
				// rounds to 0, speed is zeroed so it cannot stall at a tiny value.
				if ((moveX = (speed * 100 << 1) / (16 * Game.tickRate)) == 0) {
					speed = 0;
				} else {
					speed -= moveX;
				}
			} else if (Math.abs(speed) < frameTable[tableIndex][2] / 2 && !enabledFlag && !flagC) {
				speed -= (speed + 1) * 100 / (Game.tickRate << 1);
				Game.dirtyFlags |= 0x2;
			}
		}
		// Maps the 0..0xFFFF heading to one of 16 sectors. For example, heading 0x4000 gives (256
		// − 64 + 7) >> 4 = 12.
		int newFrame = (256 - (heading >> 8) + 7) >> 4 & 0xF;
		if (state[1] != newFrame) { // 방향이 바뀜
			state[1] = (byte) newFrame;
			updateSpriteIndex();
		}
	}

}
