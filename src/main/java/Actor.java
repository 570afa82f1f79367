/*
 * Keeps one pooled game entity with 8.8 fixed-point position, velocity and heading, plus a 19-byte
 * state array and a 10-short stats array whose slots the methods share by index. Each frame,
 * tick() raises the timers and dispatches on state[0] to driving physics, on-foot control, path or
 * route-script following, or removal; the branches that move go through updateAi. updateAi runs
 * buildSweepBoxes before slideAlongWalls and collideWith, because both read the static sweep
 * arrays it fills. Commands arrive through processCommand, which routes by state[0] to its vehicle
 * branch, handlePlayerEvent or handleEvent. draw() renders the actor and advances its animation,
 * and eight effect players are shared through a bitmask.
 */
import javax.microedition.lcdui.Graphics;

final class Actor {

	/**
	 * World X in 8.8 fixed point. init stores the pixel coordinate shifted left by 8, and drawing,
	 * distance checks and tile lookups shift it back right by 8 to get whole pixels.
	 */
	int posX; // pos.x
	int posY; // pos.y
	/**
	 * Per-tick displacement in the same fixed-point scale. moveByVelocity adds velX * 100 >> 8 to
	 * posX, so 256 moves 100 units. When velX and velY both hold exactly 1, tick() treats it as
	 * the marker for a finished knock-back.
	 */
	int velX; // dir.x, 이동을 위함
	int velY; // dir.y
	/**
	 * Bit set shared by every state. The low two bits pick the body model: 3 gives the three-box
	 * body in buildSweepBoxes and one frame per facing, while 1 and 2 give the two on-foot frame
	 * layouts. Among the other bits, 0x18 marks the attack pose, 0x400 a knock-back, 0x200000 a
	 * collision in the last move and 0x400000 a skid.
	 */
	int flags;
	/**
	 * Holds -1 when unset. updateAi resets it once its upper 16 bits no longer match the current
	 * tile index. draw reads its low byte as a collisionTable row and its next byte as the entry
	 * within that row.
	 */
	int spawnCellRef;
	/**
	 * A value of zero or more marks an actor tracked by a mission: it shows a health bar, and
	 * handleEvent lowers GameCanvas.activeCount and sets this back to -1 when the actor is killed
	 * or revived as a chaser.
	 */
	int spawnTag;
	/**
	 * Scalar speed along the facing in state[1]. updateVelocity turns it into velX and velY, and
	 * the collision code recomputes it from the velocity after an impact.
	 */
	int speed; // 현재 속도
	/**
	 * Slots by use: 0 main state, 1 facing 0..15, 2 route script or -1, 3 weapon slot or turn
	 * sign, 4 and 5 path node and cell, 6 and 7 substate and previous substate, 8 drop kind, 9 and
	 * 10 list node handle and list number, 11 effect slot, 12 kind or animation, 13 burn frame, 14
	 * vehicle kind, 15 wanted facing, 16 script position, 17 drive level.
	 */
	final byte[] state;
	/**
	 * Slots by use: 0 health and 1 its maximum; 2 to 5 the bounds offset and size written by
	 * updateSpritePosition; 6 the per-call speed step and 7 the top speed used by accelerate; 8
	 * and 9 the body length and width of three-box actors.
	 */
	final short[] stats;
	int heading; // 0 ~ 0xFFFF 범위의 방향 각도 (>> 8 하면 256단위 각도)
	/**
	 * Raised by 100 each tick, so a threshold of 200 is two ticks. setState resets it, and many AI
	 * branches set it to 0 after acting, so the next decision waits a fixed number of ticks.
	 */
	int stateTimer;
	/**
	 * Also raised by 100 per tick. setState, attacks and turns reset it, and it gates reloading,
	 * how often a turn may happen and how long a wreck burns before it explodes.
	 */
	private int charge;
	/**
	 * Steering goal in 8.8 fixed point. In state 10, targetX is reused as the lifetime that
	 * stateTimer must reach before the actor is released.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Turn point in 8.8, or -1 when none is pending. Some branches reuse waypointX as a pause
	 * length and waypointY as the elapsed pause. State 4 uses waypointY to count the time since
	 * flag 0x2000 was last set.
	 */
	private int waypointX;
	private int waypointY;
	/**
	 * Actor being followed, chased or attacked. refreshFollowTarget copies its centre into targetX
	 * and targetY, so the steering code only reads the target point.
	 */
	private Actor target;
	/**
	 * List links. collideWith walks next when it is asked to test a whole list starting at a given
	 * actor.
	 */
	Actor prevNode;
	Actor next;
	/**
	 * One row per vehicleClass, with columns indexed by the drive level state[17] + 1, so level -1
	 * reads column 0. Column 2 also serves as the reference speed for skids, sparks and steering,
	 * and gearTopSpeeds[0][6] divides every impact-damage formula.
	 */
	static short[][] gearTopSpeeds;
	static short[][] gearAccels;
	/**
	 * Row of the gear tables for the driven actor. handlePlayerEvent sets it from
	 * GameCanvas.mapTiles when the player takes a vehicle, and it is shared by every actor.
	 */
	static int vehicleClass;
	/**
	 * Steering accumulator filled by applySteering. updateDriving turns it into a heading change
	 * each tick and lets it decay.
	 */
	int turnRate;
	boolean attacking = false;
	/**
	 * Input state read by the driving code. throttleHeld allows shifting up and blocks the
	 * automatic shift down. Either throttleHeld or brakeHeld keeps a slow player vehicle from
	 * being stopped outright.
	 */
	static boolean throttleHeld;
	static boolean clampSweep;
	static boolean flagB;
	static boolean brakeHeld;
	/**
	 * Holds -1 when unset. While it is 0..15 and the actor is in state 4, updateDriving moves
	 * straight toward that facing at twice the speed instead of steering, and sets it back to -1
	 * when the move hits something.
	 */
	static byte pendingFacing = -1;
	private static int lastFarDistance = 0;
	/**
	 * When set, leaving the vehicle gives the on-foot player speed 0 instead of 1, and the flag is
	 * cleared.
	 */
	public boolean scriptedExit = false;

	/**
	 * Frame player for this actor's sprite. Its animation index, frame bounds and last-frame test
	 * drive the frame choice, the collision sizes in stats and the removal of explosions in tick.
	 */
	private final SpritePlayer animator;
	/**
	 * Set by attackFrame while an attack frame of the animation is still playing. AI substate 6
	 * waits for this flag on the player.
	 */
	private boolean hasAttacked;
	/**
	 * Colours cycled every four frames for the ring drawn around state-11 actors.
	 */
	public static int[] palette;
	/**
	 * Rows of four quarter-turn offsets. tick picks a row at random and tries its four entries in
	 * order when it chooses a branch at a path node.
	 */
	public static byte[] turnOffsets;
	/**
	 * Count of actors whose route script has not ended. When it reaches 0 the level is completed,
	 * and it is then set to -1.
	 */
	public static int unfinishedScripts = 0;
	/**
	 * Makes sure this actor decrements unfinishedScripts only once.
	 */
	public boolean scriptFinished = false;
	/**
	 * Set by advanceScript to operand * 1000 for a wait opcode.
	 */
	private static int animTimer = 0;
	/**
	 * Pairs of x and y steps per facing, read at index facing << 1. updateVelocity multiplies them
	 * by speed / speedDivisor, and the path code uses their signs as the direction of travel.
	 */
	public static short[] dirDeltas;
	/**
	 * Pairs of x and y per facing, read at index facing << 1. tickAttack aims a shot without a
	 * target along them, and updateAi uses them to tell which side of a state-9 actor this actor
	 * passes.
	 */
	public static short[] facingVectors;
	public static boolean paused = false;
	public static final int[] lengths = new int[3];
	public static final int[] envelopes = new int[3];
	/**
	 * Number of valid entries in sweepX and sweepY: 3 for three-box bodies, 1 for states 5 and 9,
	 * and 0 otherwise.
	 */
	private static int sweepBoxCount = 0;
	private static int offsetX = 0;
	private static int offsetY = 0;
	public static int masterA = 0;
	public static int counter = 0;
	/**
	 * Position at the start of the current updateAi call. A move that ends in a collision is
	 * undone by restoring it, and updateDriving draws skid lines starting from it.
	 */
	private static int moveStartX = 0;
	private static int moveStartY = 0;
	/**
	 * Rotation used for the start corners of the skid lines in updateDriving; heading gives the
	 * end corners.
	 */
	int angle = 0;
	private static final int[] hitX = new int[4];
	private static final int[] hitY = new int[4];
	private static int countA;
	private static int countB;
	private static int backupAngle;
	private static int countD;
	/**
	 * Bit i set means effects[i] is in use and is drawn by drawEffects.
	 */
	private static int usedEffectSlots;
	/**
	 * Eight effect players shared by all actors and created by initEffects. An actor holds one
	 * through the slot number stored in state[11].
	 */
	private static final SpritePlayer[] effects = new SpritePlayer[8];
	/**
	 * The actor last touched by collideWith, or null after a wall hit in slideAlongWalls. It is
	 * shared by all actors, so it only describes the most recent test.
	 */
	private static Actor lastCollider;
	private static int[] hitOffsets = new int[4];

	/**
	 * The arrays are allocated before reset() runs, because reset writes most slots of both and
	 * frees any node or effect slot they point at.
	 */
	public Actor() {
		animator = new SpritePlayer();
		state = new byte[19];
		stats = new short[10];
		reset();
	}

	/**
	 * Places a listed actor at pixel position (x, y), with health starting at limit, the route
	 * script set to group, and the actor linked into list 1. For three-box actors the body length
	 * and width are taken from the sprite bounds, so setSprite and setAnimation must run before
	 * those bounds are read. spanX and spanY become the top speed and the speed step used by
	 * accelerate.
	 */
	public final void init(byte newState, int x, int y, Sprite sprite, int animation, byte slot, int newFlags,
			int spanX, int spanY, int limit, int group) {
		state[0] = newState;
		stats[1] = (short) limit;
		posX = x << 8;
		posY = y << 8;
		flags = newFlags;
		stats[0] = stats[1];
		state[2] = (byte) group;
		// state[16] starts at -1 when the low flag bits are 1, so the first advanceScript moves to
		// position 0. Otherwise it starts at 0 when a route is set.
		if ((newFlags & 3) == 1) {
			state[16] = -1;
		} else if (state[2] >= 0) {
			state[16] = 0;
		}

		state[12] = (byte) animation;
		setSprite(sprite);

		// The node handle goes into state[9] and the list number into state[10]; reset and
		// freeNode need both to unlink the actor.
		state[9] = GameCanvas.allocNode((byte) 1, this);
		state[10] = 1;
		// The animation is set and the bounds refreshed first, so stats[4] and stats[5] hold the
		// sprite size. The body length copies stats[4] and the body width is 70% of stats[5], so a
		// height of 20 gives 14.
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

	/**
	 * Variant for actors without health or a route: both health slots and state[2] are -1. An
	 * actor created in state 3 only records slot in state[10] and is not linked into a list. Other
	 * actors are linked only when a sprite is given.
	 */
	public final void init(byte newState, int x, int y, Sprite sprite, int animation, byte slot, int newFlags) {
		state[0] = newState;
		stats[1] = -1;
		posX = x << 8;
		posY = y << 8;
		flags = newFlags;
		stats[0] = -1;
		state[2] = -1;

		state[12] = (byte) animation;
		setSprite(sprite);
		if (newState == 3) {
			state[10] = slot;
		} else {
			if (sprite != null) {
				state[9] = GameCanvas.allocNode(slot, this);
				state[10] = slot;
				updateSpriteIndex();
			}
		}
	}

	/**
	 * Copies motion, facing, speed, flags and both health slots from this actor to dest. Sprite,
	 * list node and the remaining state slots stay with dest. It is used when control moves
	 * between a vehicle and the on-foot actor, and when an item is dropped.
	 */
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

	/**
	 * Returns the actor to its idle values so the pool can hand it out again.
	 */
	public final void reset() {
		// The effect slot and list node are released before their slot numbers are overwritten
		// with -1, because those numbers are the only record of what to free.
		if (state[11] >= 0) {
			deactivateEffect(state[11]);
		}

		state[0] = 0;
		posX = 0;
		posY = 0;
		spawnCellRef = -1;
		spawnTag = -1;
		state[4] = -1;
		state[12] = 0;
		animator.setFrameSet(null);
		if (state[9] > 0) {
			GameCanvas.freeNode(state[10], state[9]);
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
		prevNode = null;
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
		turnRate = 0;
		heading = 0;
		// Unlinks the actor from whatever list GameCanvas keeps it in, after all fields are
		// cleared.
		GameCanvas.removeFromList(this);
	}

	/**
	 * Attaches a frame set and moves the frame player to the current position. The frame bounds
	 * are refreshed only by updateSpritePosition.
	 */
	private void setSprite(Sprite sprite) {
		animator.setFrameSet(sprite);
		animator.x = posX;
		animator.y = posY;
	}

	/**
	 * Moves speed through the drive levels kept in state[17], from -1 up to 5. At level 0 the
	 * first call sets the level to delta, so +1 starts level 1 and -1 starts reverse. A positive
	 * delta adds the level's step: accel 10 at blastScale 100 gives 2 * 1000 / 100 = 20 per call.
	 * It shifts up at the level's top speed only while throttleHeld. A negative delta brakes by
	 * twice the column-2 step and shifts down when speed falls to the lower level's top.
	 */
	public final void applyThrottle(int delta) {
		if (state[17] == 0) {
			state[17] = (byte) delta;
		}
		// Level −1 maps to column 0. Levels go up to 5, so rows of gearAccels and gearTopSpeeds need
		// at least 7 entries.
		int idx = state[17] + 1;
		int prevSpeed = this.speed;
		int step = 2 * (gearAccels[vehicleClass][idx] * 100) / GameCanvas.blastScale;
		int stepBack = 2 * (gearAccels[vehicleClass][2] * 100) / GameCanvas.blastScale;
		if (delta > 0) {
			// In reverse, forward throttle adds twice the column-2 step until speed reaches the
			// level-0 top speed in column 1, and then the level becomes 0.
			if (state[17] == -1) {
				this.speed += stepBack * 2;
				if (this.speed >= gearTopSpeeds[vehicleClass][idx + 1]) {
					this.speed = gearTopSpeeds[vehicleClass][idx + 1];
					state[17] = 0;
				}
			} else {
				this.speed += step;
				if (this.speed >= gearTopSpeeds[vehicleClass][idx]) {
					if (state[17] < 5 && throttleHeld) {
						state[17]++;
					} else {
						this.speed = gearTopSpeeds[vehicleClass][idx];
					}
				}
			}
		} else if (delta < 0) {
			// In reverse, further braking adds the reverse step and stops at the column-0 value.
			// In a forward level, speed falls and the level steps down once it reaches the lower
			// level's top speed.
			if (state[17] == -1) {
				this.speed += step;
				if (this.speed <= gearTopSpeeds[vehicleClass][idx]) {
					this.speed = gearTopSpeeds[vehicleClass][idx];
				}
			} else {
				this.speed -= stepBack * 2;
				if (idx >= 1 && this.speed <= gearTopSpeeds[vehicleClass][idx - 1]) {
					this.speed = gearTopSpeeds[vehicleClass][idx - 1];
					state[17]--;
				}
			}
		}
		// idx still holds the old level + 1, so either a level change or any speed change requests
		// a redraw through flag 0x2.
		if (state[17] + 1 != idx || prevSpeed != this.speed) {
			GameCanvas.redrawFlags |= 0x2;
		}
	}

	/**
	 * Adds to turnRate in the direction of dir, scaled by the current speed; dir 0 stops turning.
	 * For example, speed 1000 below the tier-2 top speed is boosted to 1500, so one call adds 1500
	 * * 100 / 100 = 1500 at blastScale 100, and later calls add nothing while the size of turnRate
	 * is 1000 or more.
	 */
	public final void applySteering(int dir) {
		if (dir == 0) {
			turnRate = 0;
			return;
		}
		int prevSpeed = this.speed;
		if (this.speed < 0) {
			// Speed is scaled only for the turnRate limit below and is restored at the end.
			// Negative speeds get ×1.7, speeds under tier 2 get ×1.5, and speeds under tier 3 get
			// ×1.25.
			this.speed *= 17;
			this.speed /= 10;
		} else if (this.speed < gearTopSpeeds[vehicleClass][2]) {
			this.speed *= 3;
			this.speed /= 2;
		} else if (this.speed < gearTopSpeeds[vehicleClass][3]) {
			this.speed *= 5;
			this.speed /= 4;
		}
		if (dir > 0) {
			// turnRate grows only while its size is under two thirds of the scaled speed.
			if (Math.abs(turnRate) < Math.abs((this.speed << 1) / 3)) {
				turnRate += this.speed * 100 / GameCanvas.blastScale;
			}
		} else {
			if (Math.abs(turnRate) < Math.abs((this.speed << 1) / 3)) {
				turnRate -= this.speed * 100 / GameCanvas.blastScale;
			}
		}
		this.speed = prevSpeed;
	}

	/**
	 * True only for an actor in state 4 whose frame set is GameCanvas.sprites[15]. isHidden makes
	 * the same sprite test in any state.
	 */
	public final boolean isInLockedVehicle() {
		if (state[0] == 4) {
			if (animator.frameSet == GameCanvas.sprites[15]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Driving physics for one tick. Velocity is pulled toward the motion that facing and speed ask
	 * for, turnRate rotates heading, updateAi moves and collides, sideways slip is corrected and
	 * may leave skid lines, and friction lowers speed. state[1] is recomputed from heading at the
	 * end, so a facing set without changing heading is overwritten here.
	 */
	private void updateDriving() {
		// A maximum of 32000 pins health at 32000 on every tick.
		if (stats[1] == 32000) {
			stats[0] = 32000;
		}

		int moveX, moveY, dirX, dirY;
		// A pending facing replaces steering: velocity points at the angle 128 - 16 *
		// pendingFacing at twice the speed. Flag 0x200000 is cleared first so that after updateAi
		// it shows only whether this move collided.
		if (state[0] == 4 && pendingFacing >= 0) {
			velX = (speed << 1) * GameCanvas.cos(128 - 16 * pendingFacing) / GameCanvas.blastScale;
			velY = (speed << 1) * GameCanvas.sin(128 - 16 * pendingFacing) / GameCanvas.blastScale;
			flags &= 0xFFDFFFFF;
			updateAi();
			if ((flags & 0x200000) != 0) {
				speed = 0;
				state[17] = 0;
				GameCanvas.redrawFlags |= 0x2;
				pendingFacing = -1;
			}
			return;
		}
		moveY = 0;
		moveX = 0;
		// moveX and moveY are the motion that speed and facing ask for, in the same units as
		// velocity. While skidding (flag 0x400000), only a quarter of it pushes on the velocity.
		if (speed != 0) {
			moveX = speed * GameCanvas.cos(256 - 16 * state[1]) / GameCanvas.blastScale;
			moveY = speed * GameCanvas.sin(256 - 16 * state[1]) / GameCanvas.blastScale;
			int pushX = moveX;
			int pushY = moveY;
			if ((flags & 0x400000) != 0) {
				pushX = moveX >> 2;
				pushY = moveY >> 2;
			}

			if (pushX != 0) {
				if (velX != pushX) {
					// Velocity gains a tenth of the push (push * 100 >> 10) only when it is zero,
					// opposite to the push, or no larger than the push in the same direction, so
					// it grows toward the push without overshooting it. The product test comes
					// first, so a zero velX never reaches the division.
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

		// dirX is this tick's heading change in 1/65536 of a turn. turnRate 1500 at blastScale 100
		// adds 1500, about 6 of the 256 angle steps.
		dirX = turnRate * 100 / GameCanvas.blastScale;
		if (clampSweep && Math.abs(dirX) > 16) {
			dirX = 16 * (dirX >= 0 ? 1 : -1);
		}
		// Automatic shift down with the throttle released: the level drops to the highest one
		// whose top speed is not above the current speed, and applyThrottle(1) then applies that
		// level's step and limit.
		if (!throttleHeld && dirX < 1024 && state[0] == 4 && state[17] > 0) {
			byte level = state[17];
			while (level > 0 && speed < gearTopSpeeds[vehicleClass][level]) {
				level--;
			}
			if (state[17] != level) {
				state[17] = level;
				applyThrottle(1);
			}
		}
		// With no velocity there is no skid, so flag 0x400000 is cleared and the movement, turning
		// and slip steps are skipped.
		if (velX == 0 && velY == 0) {
			flags &= 0xFFBFFFFF;
		} else {
			updateAi();

			// Below 512 (2 pixels) on both axes the actor stops and its level resets to 0. The
			// only exception is the player's vehicle while the throttle or brake is held.
			if (Math.abs(velX) < 512 && Math.abs(velY) < 512 && (state[0] != 4 || (!throttleHeld && !brakeHeld))) {
				state[17] = 0;
				setSpeed(0);
				GameCanvas.redrawFlags |= 0x2;
				return;
			}

			if (turnRate != 0) {
				byte prevFacing = state[1];
				heading += dirX;

				// Turning costs the player's vehicle speed: above half the column-2 top speed,
				// speed is scaled by the cosine of the turn step, but it does not drop below that
				// half plus 1.
				if (state[0] == 4) {
					int kick = speed * GameCanvas.cos(dirX >> 8) >> 8;
					int half = gearTopSpeeds[vehicleClass][2] / 2;
					if (speed > half) {
						speed = Math.max(kick, half + 1);
						GameCanvas.redrawFlags |= 0x2;
					}
				}
				// normalize
				if (heading < 0) {
					heading += 0x10000;
				} else if (heading >= 0x10000) {
					heading -= 0x10000;
				}

				// Facing from heading, rounded to the nearest of 16: heading 0x8000 gives (256 -
				// 128 + 7) >> 4 = 8, and heading 0 gives 263 >> 4 = 16, which the mask turns into
				// 0.
				int newDir = (256 - (heading >> 8) + 7) >> 4 & 15;
				state[1] = (byte) newDir;

				if (state[1] != prevFacing) { // 방향이 바뀜
					updateSpriteIndex();
				}
				// turnRate decays by dirX / 16 per tick, or by twice that when not skidding, and
				// is zeroed once its size is 32 or less.
				if (Math.abs(turnRate) > 32) {
					if ((flags & 0x400000) != 0) {
						turnRate -= dirX / 16;
					} else {
						turnRate -= dirX * 2 / 16;
					}
				} else {
					turnRate = 0;
				}
			}
			// dirX and dirY are reused for the slip, which is the part of the velocity not
			// explained by the wanted motion.
			dirX = velX - moveX;
			dirY = velY - moveY;
			int absX = Math.abs(dirX);
			int absY = Math.abs(dirY);
			if (dirX != 0 || dirY != 0) {
				// cross is the sideways velocity relative to the facing, in whole pixels times
				// blastScale. ratio compares the forward speed with it and is 10 when there is no
				// sideways part.
				int cross = ((velY >> 8) * GameCanvas.cos(256 - (state[1] << 4)) - (velX >> 8) * GameCanvas.sin(256 - (state[1] << 4))
						>> 8)
						* GameCanvas.blastScale;
				int ratio = 10;
				if (cross != 0) {
					ratio = Math.abs(speed) / Math.abs(cross);
				}
				// A skid counts when the sideways part is over half the column-2 top speed while
				// speed is under four times that part, or whenever speed is under twice the
				// sideways part (ratio 0 or 1).
				boolean inRange = (Math.abs(cross) > gearTopSpeeds[vehicleClass][2] / 2 && ratio < 4) || ratio <= 1;

				if (inRange && Math.abs(cross) < gearTopSpeeds[vehicleClass][3] && !isInLockedVehicle()) {
					int cosA = GameCanvas.cos(angle >> 8);
					int sinA = GameCanvas.sin(angle >> 8);
					int cosH = GameCanvas.cos(heading >> 8);
					int sinH = GameCanvas.sin(heading >> 8);
					// Corner offsets of the body, a third of its length and width, rotated once by
					// angle and once by heading. Each skid line joins matching corners between
					// moveStartX, moveStartY and the current position.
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
					// gearTopSpeeds[vehicleClass][3]. The check above keeps |cross| below max, so shade
					// stays under 153 and fits one byte. Copying it into three bytes gives a grey.
					// At |cross| = max/2, shade is 38.
					int color = (shade = Math.abs(cross) * (Math.abs(cross) * 153 / gearTopSpeeds[vehicleClass][3])
							/ gearTopSpeeds[vehicleClass][3])
							| shade << 8
							| shade << 16;
					// With turnRate 0 all four lines are drawn. A negative turnRate draws only the
					// -ax2 line of the mirrored pair, a positive one only the -ax1 line, and ratio
					// 0 draws all four.
					if (turnRate == 0 || ratio == 0) {
						GameCanvas.drawWrappedLine(moveStartX + ax1, moveStartY + ay1, posX + bx1, posY + by1, 0x2, color);
						GameCanvas.drawWrappedLine(moveStartX + ax2, moveStartY + ay2, posX + bx2, posY + by2, 0x2, color);
					}
					if (turnRate <= 0 || ratio == 0) {
						GameCanvas.drawWrappedLine(moveStartX - ax2, moveStartY - ay2, posX - bx2, posY - by2, 0x3, color);
					}
					if (turnRate >= 0 || ratio == 0) {
						GameCanvas.drawWrappedLine(moveStartX - ax1, moveStartY - ay1, posX - bx1, posY - by1, 0x3, color);
					}
				}

				// Grip is four times the column-2 accel, or two thirds of that while skidding. The
				// slip is scaled so its two parts sum to the grip: slip (3000, 1000) with grip 40
				// at blastScale 100 gives steps 30 and 10, each removed twice from the velocity.
				int accel = gearAccels[vehicleClass][2] << 2;
				if ((flags & 0x400000) != 0) {
					accel = (accel << 1) / 3;
				}
				int stepX = dirX * accel * 100 / (GameCanvas.blastScale * (absY + absX));
				dirY = dirY * accel * 100 / (GameCanvas.blastScale * (absY + absX));
				// A slip under 1024 (4 pixels) on one axis is removed at once by setting that
				// velocity to the wanted motion.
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
				// Reversing with a correction larger than two thirds of the grip starts a skid;
				// otherwise the skid flag is cleared.
				if (speed < 0 && (Math.abs(stepX) + Math.abs(dirY)) * 3 / 2 > accel) {
					flags |= 0x400000;
				} else {
					flags &= 0xFFBFFFFF;
				}
			} else {
				turnRate = 0;
				flags &= 0xFFBFFFFF;
			}
		}

		if (speed != 0) {
			if (state[0] != 4) {
				// Friction per tick: speed 100 at blastScale 100 loses 20000/1600 = 12. When the step
				// rounds to 0, speed is zeroed so it cannot stall at a tiny value.
				if ((moveX = (speed * 100 << 1) / (16 * GameCanvas.blastScale)) == 0) {
					speed = 0;
				} else {
					speed -= moveX;
				}
			} else if (Math.abs(speed) < gearTopSpeeds[vehicleClass][2] / 2 && !throttleHeld && !brakeHeld) {
				// The player's vehicle coasts only when slow and with no input. At blastScale 100,
				// speed 400 loses 401 * 100 / 200 = 200 in one tick.
				speed -= (speed + 1) * 100 / (GameCanvas.blastScale << 1);
				GameCanvas.redrawFlags |= 0x2;
			}
		}
		// Recomputed even without a turn, because slideAlongWalls and collisions can change
		// heading during updateAi.
		int newFacing = (256 - (heading >> 8) + 7) >> 4 & 0xF;
		if (state[1] != newFacing) { // 방향이 바뀜
			state[1] = (byte) newFacing;
			updateSpriteIndex();
		}
	}







    private static int sharedTick = 0;
    /**
     * Shared by all actors: script opcode 4 takes 200 from it on each evaluation and moves on once it reaches 0.
     */

    private static int scriptWaitTimer = 0;
    /**
     * Compared with the position in the on-foot branch of tick, and used as a line end in the
     * state-9 branch.
     */
    private static int destX = 0;
    private static int destY = 0;
    /**
     * lastCollider is static. Any non-null value makes every actor back off four delta steps before
     * turning.
     */


    // 每帧更新：推进计时器，并按 state[0] 分派各状态的处理逻辑
    public final void tick() {
        // Timers count in steps of 100 per tick, so a threshold of 25000 is 250 ticks.
        stateTimer += 100;
        charge += 100;
        // holdTimer grows only on the player's own tick. The enter and exit handling compares it
        // with 375, 750 and 1500, which are reached after about 4, 8 and 15 ticks.
        if (this == GameCanvas.player) {
            GameCanvas.holdTimer += 100;
        }
        switch (this.state[0]) {
            // State 2 holds pickups, such as those handleEvent 13 drops. They are released after
            // 250 ticks unless flag 0x800 is set or spawnCellRef holds a cell.
            case 2:
                if ((this.flags & 0x800) == 0 && this.spawnCellRef == -1 && this.stateTimer > 25000) {
                    GameCanvas.releaseActor(0, this);
                    break;
                }
                break;
            // State 4 is the vehicle the player drives. waypointY counts the ticks since command
            // 11 last set flag 0x2000. Above 200, which is the third tick without it, flag 4 is
            // cleared; flag 0x2000 itself is consumed on each tick it is seen.
            case 4:
                if ((this.flags & 0x2000) == 0) {
                    this.waypointY += 100;
                    if (this.waypointY > 200) {
                        this.flags &= -5;
                    }
                } else {
                    this.waypointY = 0;
                    this.flags &= -8193;
                }
                // At drive level 3 or above (state[17] >= 3), flag 4 is cleared at once.
                if (this.state[17] >= 3 && (this.flags & 4) == 4) {
                    this.flags &= -5;
                }
                // 继续执行状态6的逻辑
            case 6:
                updateDriving();
                if (this.state[11] >= 0) {
                    updateEffect(this.state[11], this);
                }
                if (GameCanvas.cinematicMode) {
                    this.charge -= 100;
                }
                if (this.stats[0] <= 0 && this.charge > 500) {
                    deactivateEffect(this.state[11]);
                    this.state[11] = -1;
                    this.state[13] = -1;
                    processCommand(8, null);
                    // The driven vehicle asks for a status redraw after its own explosion.
                    if (this.state[0] == 4) {
                        GameCanvas.redrawFlags |= 2;
                        break;
                    }
                }
                break;
            // State 5 is the on-foot player. Flag 0x200, set while holding at a vehicle, skips all
            // movement. Otherwise, when GameCanvas.playerTurn is false, flags choose free movement
            // (0x100), knock-back decay (0x400), moving beside chaseActor (0x2000000) or following
            // target.
            case 5:
                moveBlock: {
                    if ((this.flags & 512) != 512) {
                        if (!GameCanvas.playerTurn) {
                            if ((this.flags & 256) == 256) {
                                this.moveByVelocity();
                                break moveBlock;
                            }
                            if ((this.flags & 1024) == 1024) {
                                // Each tick removes about 28 parts per 100 of the velocity's
                                // share: velX 2560 with velY 0 gives mag 11, then 10 * 100 / 11 =
                                // 90, and 2560 - 28 * 90 = 40.
                                if (this.velX != 1 && this.velY != 1) {
                                    // 被击退：按速度移动并逐步减速
                                    this.moveByVelocity();
                                    this.updateSpriteIndex();
                                    this.setFlashing(true);
                                    this.playEffect(GameCanvas.sprites[3], true, true);
                                    int signx = (this.velX >= 0) ? 1 : -1;
                                    int signy = (this.velY >= 0) ? 1 : -1;
                                    int mag = (signx * this.velX + signy * this.velY >> 8) + 1;
                                    this.velX -= 28 * ((this.velX >> 8) * 100 / mag);
                                    this.velY -= 28 * ((this.velY >> 8) * 100 / mag);
                                    // A component that would change sign is set to 0 instead of
                                    // reversing.
                                    if (signx * this.velX < 0) {
                                        this.velX = 0;
                                    }
                                    if (signy * this.velY < 0) {
                                        this.velY = 0;
                                    }
                                    // Once both components are under 256 (one pixel), the (1, 1)
                                    // marker is stored and stateTimer restarts for the recovery
                                    // wait.
                                    if (Math.abs(this.velX) < 256 && Math.abs(this.velY) < 256) {
                                        this.velX = 1;
                                        this.velY = 1;
                                        this.stateTimer = 0;
                                    }
                                    break moveBlock;
                                }
                                // Recovery waits 10 ticks and for the actor to be clear of every
                                // list-3 box. hitsSprite(true) also drains one health point from
                                // the player while it is inside one.
                                if (this.stateTimer > 1000 && !this.hitsSprite(true)) {
                                    this.velX = 0;
                                    this.velY = 0;
                                    // The player's facing is advanced by one of its 16 steps,
                                    // wrapping at 16.
                                    GameCanvas.player.state[1]++;
                                    GameCanvas.player.state[1] &= 0xF;
                                    this.flags &= -1025;
                                    this.setFlashing(false);
                                    this.playEffect(null, false, false);
                                    if (this.stats[0] <= 0) {
                                        this.stats[0] = 0;
                                        processCommand(8, null);
                                    }
                                    GameCanvas.playerTurn = true;
                                    this.updateSpriteIndex();
                                }
                                break moveBlock;
                            }
                            if ((this.flags & 33554432) == 33554432) {
                                // 向点选目标移动，横向取两侧较近的偏移
                                int dx = GameCanvas.chaseActor.posX + 3072 - this.posX;
                                int leftSideDx = GameCanvas.chaseActor.posX - 3072 - this.posX;
                                if (Math.abs(dx) >= Math.abs(leftSideDx)) {
                                    dx = leftSideDx;
                                }
                                int y = GameCanvas.chaseActor.posY - this.posY;
                                // Speed 1536 gives a step of 2304 along the longer axis (speed * 3
                                // / 2). The other axis uses the integer ratio of the two
                                // distances, which is 0 unless both distances are equal.
                                this.speed = 1536;
                                if (Math.abs(dx) > Math.abs(y)) {
                                    this.state[1] = (dx > 0 ? (byte) 0 : 8);
                                    this.velX = (dx > 0 ? 1 : -1) * this.speed * 3 / 2;
                                    this.velY = this.velX * (y / dx);
                                } else {
                                    this.state[1] = (y > 0 ? (byte) 12 : 4);
                                    this.velY = (y > 0 ? 1 : -1) * this.speed * 3 / 2;
                                    this.velX = (y == 0) ? 0 : this.velY * (dx / y);
                                }
                                int tempX = this.posX;
                                int tempY = this.posY;
                                // While a full step remains on both axes the actor walks through
                                // updateAi. A blocked move zeroes the velocity, which ends the
                                // chase and hands the turn back.
                                if (Math.abs(dx) >= Math.abs(this.velX) && Math.abs(y) >= Math.abs(this.velY)) {
                                    this.updateAi();
                                    if (this.velX == 0 && this.velY == 0) {
                                        GameCanvas.playerTurn = true;
                                        GameCanvas.chaseActor = null;
                                        GameCanvas.player.flags &= -33554433;
                                    }
                                } else {
                                    // Otherwise the actor snaps to the end spot and checks the
                                    // four corners of a 14 by 10 pixel box (1792 and 2560 in 8.8)
                                    // for collision value 3. If any corner is blocked, the snap is
                                    // undone.
                                    this.posX += dx;
                                    this.posY = GameCanvas.chaseActor.posY;
                                    boolean collision = false;
                                    if (GameCanvas.collisionAt(this.posX - 1792, this.posY - 2560) == 3) {
                                        collision = true;
                                    } else if (GameCanvas.collisionAt(this.posX - 1792, this.posY) == 3) {
                                        collision = true;
                                    } else if (GameCanvas.collisionAt(this.posX + 1792, this.posY - 2560) == 3) {
                                        collision = true;
                                    } else if (GameCanvas.collisionAt(this.posX + 1792, this.posY) == 3) {
                                        collision = true;
                                    }
                                    if (collision) {
                                        this.posX = tempX;
                                        this.posY = tempY;
                                        GameCanvas.playerTurn = true;
                                        GameCanvas.chaseActor = null;
                                        GameCanvas.player.flags &= -33554433;
                                        break moveBlock;
                                    }
                                    GameCanvas.player.flags &= -33554433;
                                    this.setSpeed(0);
                                }
                                this.updateSpriteIndex();
                                break moveBlock;
                            }
                            // Default movement: walk after target, braking within 5 pixels
                            // (squared distance 25) and accelerating otherwise, both by amounts
                            // derived from GameCanvas.startVehicleKind.
                            this.refreshFollowTarget();
                            this.steerTowardTarget(1000);
                            if (this.target == null || this.distanceSquaredTo(this.target) <= 25) {
                                this.brake(GameCanvas.startVehicleKind * 3);
                            } else {
                                this.accelerate(GameCanvas.startVehicleKind);
                            }
                        }
                        // Reaching destX, destY while still moving, with none of flags 0x1C0 set,
                        // ends the move and hands the turn back.
                        this.updateAi();
                        if (this.posX == destX
                                && this.posY == destY
                                && (this.velX != 0 || this.velY != 0)
                                && (this.flags & 448) == 0) {
                            GameCanvas.playerTurn = true;
                            this.target = null;
                            GameCanvas.nearbyVehicle = null;
                            this.stateTimer = 0;
                            this.flags &= -513;
                        }
                    }
                }
                // Runs on every tick, even while holding: health is mirrored to the canvas, and
                // the event menu opens when key slot 1 is pressed inside a hit region while the
                // player is alive.
                GameCanvas.playerHealth = this.stats[0];
                GameCanvas.hitZone = GameCanvas.findHitRegion();
                if (GameCanvas.keyStates[1] < 0
                        && GameCanvas.hitZone != -1
                        && GameCanvas.player.stats[0] > 0) {
                    GameCanvas.eventMenuOpen = true;
                    GameCanvas.selectedIndex = 1;
                    GameCanvas.clearKeys();
                    GameCanvas.frameCounter = 0;
                    pendingFacing = -1;
                    GameCanvas.ageTicks = 0;
                }
                // Animations come in groups of 35 per direction, so the remainder is the phase.
                // The attack below runs only when none of these holds: a hint showing during a
                // script, a living ally as target, an unfinished animation, a phase other than 3
                // or 6..29, flag 8 clear, or weapon slot 5.
                int phaseIndex = GameCanvas.player.getAnimFrame() % 35;
                if (GameCanvas.hintTimer > 0 && (GameCanvas.hintTimer <= 0 || GameCanvas.activeScript >= 0)
                        || GameCanvas.player.target != null
                                && GameCanvas.isAlly(GameCanvas.player.target)
                                && GameCanvas.player.target.stats[0] > 0
                        || !GameCanvas.player.isAnimationDone()
                        || phaseIndex != 3 && (phaseIndex < 6 || phaseIndex > 29)
                        || (GameCanvas.player.flags & 8) == 0
                        || GameCanvas.player.state[3] == 5) {
                    break;
                }
                // Phase 3 only steps the animation forward by one. Any other phase fires command 4
                // at lockedTarget with an action delay of -30.
                if (phaseIndex == 3) {
                    GameCanvas.player.setAnimFrame(GameCanvas.player.getAnimFrame() + 1);
                } else {
                    GameCanvas.actionDelay = -30;
                    GameCanvas.player.processCommand(4, GameCanvas.lockedTarget);
                }
                GameCanvas.player.flags &= -9;
                break;
            // State 7 is an AI-driven vehicle. While alive, it runs the substate in state[6] when
            // it has one and that substate is 9 or there is no route. Otherwise it follows path
            // nodes or its route script. At health 0 it keeps driving and explodes once charge
            // passes 500.
            case 7:
                if (this.stats[0] > 0) {
                    if (this.state[6] != 0 && (this.state[6] == 9 || this.state[2] < 0)) {
                        if (this.state[6] == 9)
                            updateDriving();
                        else if (this.speed != 0) {
                            updateAi();
                        }
                        // stateTimer is 100 or more from the tick after any reset to 0, so these
                        // decisions run every tick unless a branch set the timer lower.
                        if (this.stateTimer >= 100) {
                            // When the event menu or a cinematic is active and the target is the
                            // player, the vehicle drops to substate 0 instead of acting.
                            if (!GameCanvas.eventMenuOpen && !GameCanvas.cinematicMode || this.target != GameCanvas.player) {
                                switch (this.state[6]) {
                                    // Substate 10 drives to targetX, targetY. After a blocked move
                                    // it brakes by 256 and clears the flag. Once charge passes 250
                                    // (every third tick) it either turns one step toward state[15]
                                    // at reduced speed or, when already facing right, speeds up
                                    // and aligns. It ends within stats[8] >> 8 pixels while on an
                                    // axis facing.
                                    case 10:
                                        if ((this.flags & 2097152) != 0) {
                                            this.brake(256);
                                            this.flags &= -2097153;
                                            break;
                                        }
                                        if (this.charge > 250) {
                                            computeFacing();
                                            if (this.state[15] != this.state[1]) {
                                                if (this.state[3] > 0) {
                                                    applyTurnSteer(false);
                                                } else {
                                                    applyTurnForce(false);
                                                }
                                                adjustSpeedToTarget(true);
                                            } else {
                                                adjustSpeedToTarget(false);
                                                alignVelocity();
                                            }
                                            this.charge = 0;
                                        }
                                        if (distanceSquaredToPoint(this.targetX, this.targetY)
                                                        < (this.stats[8] >> 8) * (this.stats[8] >> 8)
                                                && (this.state[1] & 3) == 0) {
                                            setState((byte) 0, (Actor) null);
                                        }
                                        break;
                                    // Substate 9 waits until both velocity parts are at most 512,
                                    // then returns to the previous substate, or to 10 when there
                                    // is no route. Returning to 7 or 4 also ejects the occupant
                                    // with command 2.
                                    case 9:
                                        if (Math.abs(this.velX) > 512 || Math.abs(this.velY) > 512) {
                                            break;
                                        }
                                        if (this.state[2] == -1) {
                                            setState((byte) 10, (Actor) null);
                                            break;
                                        }
                                        setState(this.state[7], (Actor) null);
                                        if (this.state[7] == 7 || this.state[7] == 4) {
                                            processCommand(2, this.target);
                                        }
                                        break;
                                    case 8:
                                        // The roll happens only on the tick charge first reaches
                                        // 500, and succeeds 5% of the time (randomRange at least
                                        // 95).
                                        if ((this.flags & 2048) == 0
                                                && this.charge >= 500
                                                && this.charge - 100 < 500
                                                && GameCanvas.randomRange(0, 100) >= 95) {
                                            this.speed = 2050;
                                            this.updateVelocity();
                                            this.state[6] = 10;
                                            this.stateTimer = 0;
                                            this.charge = 0;
                                            break;
                                        }
                                        // brake caps each call at 700, so a fast vehicle takes
                                        // several ticks to stop.
                                        this.brake(this.speed);
                                        break;
                                    // Substate 7 chases target, with a saved or parked player
                                    // replaced by the on-foot player. It turns only after charge
                                    // passes 500. Within 80 pixels of a target that is not a
                                    // three-box body, it slows to 500 and then ejects its
                                    // occupant.
                                    case 7:
                                        if (this.target == null) {
                                            this.state[13] = -1;
                                            setState((byte) 0, (Actor) null);
                                            break;
                                        }
                                        if (this.state[13] < 0) {
                                            this.state[13] = 0;
                                        }
                                        if (this.target == GameCanvas.savedPlayer) {
                                            this.target = GameCanvas.player;
                                        } else if (this.target.state[0] == 6 && GameCanvas.onFoot) {
                                            this.target = GameCanvas.player;
                                        }
                                        refreshFollowTarget();
                                        computeFacing();
                                        if (this.state[15] == this.state[1]) {
                                            alignVelocity();
                                        } else if (this.charge > 500) {
                                            if (this.state[3] > 0) {
                                                applyTurnSteer(false);
                                            } else {
                                                applyTurnForce(false);
                                            }
                                            this.charge = 0;
                                        }
                                        // (flags & 3) < 3 means the target is not a three-box
                                        // body; 6400 is 80 pixels squared.
                                        if ((this.target.flags & 3) < 3
                                                && distanceSquaredTo(this.target) < 6400) {
                                            if (this.speed > 500) {
                                                brake(this.speed - 500);
                                            } else {
                                                processCommand(2, null);
                                            }
                                        } else if ((this.flags & 2097152) == 0) {
                                            adjustSpeedToTarget(false);
                                        } else {
                                            // After a collision (flag 0x200000) the vehicle
                                            // accelerates by the gap to 2050 instead of going
                                            // through adjustSpeedToTarget.
                                            accelerate(2050 - this.speed);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                setState((byte) 0, (Actor) null);
                            }
                        }
                    } else {
                        // Path following: from level 3 on, flag-32 vehicles switch to chasing the
                        // player. Vehicles without a wanted facing or a path node fall back to
                        // substate 10.
                        if (GameCanvas.currentLevel >= 3 && (this.flags & 32) == 32) {
                            setState((byte) 7, GameCanvas.player);
                            break;
                        }
                        if (this.state[15] == -1 || this.state[4] == -1) {
                            setState((byte) 10, (Actor) null);
                            break;
                        }
                        if (this.speed != 0) {
                            updateAi();
                        }
                        // Decisions run every 2 ticks, or at once in battle when the node has been
                        // passed. In battle, route vehicles also report their standings.
                        if (GameCanvas.inBattle && isOutOfRange() || this.stateTimer >= 200) {
                            if (GameCanvas.inBattle && this.state[2] != -1) {
                                GameCanvas.updateRaceStandings(this);
                            }
                            // At the node, a vehicle without a route picks a branch from the
                            // node's exits, and a vehicle with a route takes its goal from the
                            // next script record.
                            if (isOutOfRange()) {
                                byte currentCell = this.state[5];
                                if (this.state[2] == -1) {
                                    int action = GameCanvas.pathNodes[currentCell][this.state[4] * 7 + 2];
                                    int idx = 0;
                                    // idx is 2 when the first roll is under 25 and 0 otherwise,
                                    // plus 1 when the second roll is above 50, which selects one
                                    // of four turnOffsets rows.
                                    if (GameCanvas.randomRange(0, 100) < 25) {
                                        idx = 2;
                                    }
                                    if (GameCanvas.randomRange(0, 100) > 50) {
                                        idx++;
                                    }
                                    int k = 0;
                                    int dir;
                                    // Up to four candidate directions are tried. Each is the
                                    // current quarter-turn, state[1] / 4, plus an offset from an
                                    // turnOffsets row of four. Negative sums get 4 added; others are
                                    // masked into 0..3. actionTable keeps two bits per direction,
                                    // hence bit dir << 1. If no bit matches, the last candidate is
                                    // used anyway.
                                    do {
                                        dir = this.state[1] / 4 + turnOffsets[(idx << 2) + k++];
                                        if (dir < 0) {
                                            dir += 4;
                                        } else {
                                            dir &= 3;
                                        }
                                    } while ((action & 1 << (dir << 1)) == 0 && k < 4);

                                    // getPathValue packs the linked cell into the high byte and
                                    // the node into the low byte. A cell of 0xFF reads as -1,
                                    // which means no link, and the vehicle keeps its old target.
                                    short result = getPathValue(currentCell, this.state[4], dir);
                                    byte nextCell = (byte) (result >>> 8 & 0xFF);
                                    short nextNode = (short) (result & 0xFF);
                                    if (nextCell != -1) {
                                        this.state[15] = (byte) (dir << 2);
                                        // dir ^ 2 is the opposite quarter (0 with 2, 1 with 3),
                                        // and it selects which lane offset of the next node is
                                        // used.
                                        updateWaypoint(nextCell, nextNode, dir ^ 2);
                                        this.stateTimer = 0;
                                    }
                                } else {
                                    // Route records have the form length, point, cell and so on.
                                    // Adding length + 1 moves to the next record, so a record
                                    // starting with 2 spans three bytes.
                                    if (this.state[16] < GameCanvas.routeScripts[this.state[2]].length) {
                                        this.state[16] =
                                            (byte)
                                                (this.state[16]
                                                        + GameCanvas.routeScripts[this.state[2]][this.state[16]]
                                                        + 1);
                                    }
                                    // Finds this actor's slot in battleSlots to publish its script
                                    // progress; the loop expects the actor to be listed there.
                                    if (GameCanvas.inBattle) {
                                        int idx = 0;
                                        while (GameCanvas.battleSlots[idx] != this) {
                                            idx++;
                                        }
                                        GameCanvas.slotProgress[idx] = this.state[16];
                                    }
                                    if (this.state[16] >= GameCanvas.routeScripts[this.state[2]].length) {
                                        brake(this.speed);
                                    } else {
                                        short goalPoint = GameCanvas.routeScripts[this.state[2]][this.state[16] + 1];
                                        byte goalCell = GameCanvas.routeScripts[this.state[2]][this.state[16] + 2];
                                        int dx, dy;
                                        // Non-negative point and cell index into pathNodes.
                                        // Negative ones are negated and passed to
                                        // GameCanvas.computeX and computeY.
                                        if (goalPoint >= 0 && goalCell >= 0) {
                                            dx = getPathX(goalCell, goalPoint) - this.posX;
                                            dy = getPathY(goalCell, goalPoint) - this.posY;
                                        } else {
                                            dx = GameCanvas.computeX(-goalCell, -goalPoint) - this.posX;
                                            dy = GameCanvas.computeY(-goalCell, -goalPoint) - this.posY;
                                        }
                                        // The wanted facing is the axis of the longer distance: 0
                                        // for +x, 8 for -x, 12 for +y and 4 for -y.
                                        if (Math.abs(dx) > Math.abs(dy)) {
                                            this.state[15] = (dx > 0 ? (byte) 0 : 8);
                                        } else {
                                            this.state[15] = (dy > 0 ? (byte) 12 : 4);
                                        }
                                        updateWaypoint(goalCell, goalPoint, this.state[15] >> 2 ^ 2);
                                        // 133 makes the next check come after one tick (233 >=
                                        // 200) instead of two.
                                        this.stateTimer = 133;
                                    }
                                }
                            } else if (this.state[1] == this.state[15]) {
                                // When the facing is already right, speed is kept at 2050 or more
                                // (stats[7] for battle route vehicles) and the lane is held.
                                int minSpeed = 2050;
                                if (GameCanvas.inBattle && this.state[2] >= 0) {
                                    minSpeed = this.stats[7];
                                }
                                if (this.speed < minSpeed) {
                                    this.accelerate(minSpeed - this.speed);
                                }
                                alignVelocity();
                                this.stateTimer = 0;
                            } else {
                                // While turning, speed is held in a band: 800 to 1000, or 1000 to
                                // 1800 for battle route vehicles.
                                int maxSpeed = 1000;
                                int minSpeed = 800;
                                if (GameCanvas.inBattle && this.state[2] >= 0) {
                                    maxSpeed = 1800;
                                    minSpeed = 1000;
                                }
                                if (this.speed > maxSpeed) {
                                    brake(this.speed - maxSpeed);
                                } else if (this.speed < minSpeed) {
                                    accelerate(maxSpeed - this.speed);
                                }
                                // With no pending turn point (-1) the vehicle turns one step now,
                                // and the next decision waits two ticks (66, then 166, then 266).
                                if (this.waypointX == -1) {
                                    if (this.state[3] > 0) {
                                        applyTurnSteer(false);
                                    } else {
                                        applyTurnForce(false);
                                    }
                                    this.stateTimer = 66;
                                } else {
                                    // The turn point is cleared once it has been passed along the
                                    // current axis, so the next decision makes the turn.
                                    switch (this.state[1]) {
                                        case 0:
                                            if (this.posX >= this.waypointX) {
                                                this.waypointX = -1;
                                            }
                                            break;
                                        case 4:
                                            if (this.posY <= this.waypointY) {
                                                this.waypointX = -1;
                                            }
                                            break;
                                        case 8:
                                            if (this.posX <= this.waypointX) {
                                                this.waypointX = -1;
                                            }
                                            break;
                                        case 12:
                                            if (this.posY >= this.waypointY) {
                                                this.waypointX = -1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    this.stateTimer = 0;
                                }
                            }
                        }
                    }
                } else {
                    // A wreck keeps rolling under updateDriving and explodes once charge passes
                    // 500.
                    updateDriving();
                    if (this.charge > 500) {
                        deactivateEffect(this.state[11]);
                        this.state[11] = -1;
                        this.state[13] = -1;
                        processCommand(8, null);
                    }
                }
                if (this.state[11] >= 0) {
                    updateEffect(this.state[11], this);
                }
                break;
            // State-9 actors clear the attack pose at the start of every tick; tickAttack sets it
            // again when it fires.
            case 9:
                this.flags &= -25;
                behavior: {
                    if ((this.flags & 1024) != 0) {
                        // Knock-back decay works as in the on-foot branch, with factor 26. The (1,
                        // 1) marker ends it. Recovery then waits 10 ticks clear of list-3 boxes,
                        // or happens at once when health is 0.
                        if (this.velX != 1 && this.velY != 1) {
                            updateAi();
                            int signx = (this.velX >= 0) ? 1 : -1;
                            int signy = (this.velY >= 0) ? 1 : -1;
                            int mag = (signx * this.velX + signy * this.velY >> 8) + 1;
                            this.velX -= 26 * ((this.velX >> 8) * 100 / mag);
                            this.velY -= 26 * ((this.velY >> 8) * 100 / mag);
                            if (signx * this.velX < 0) {
                                this.velX = 0;
                            }
                            if (signy * this.velY < 0) {
                                this.velY = 0;
                            }
                            if (GameCanvas.logicPaused && this.stats[0] <= 0 && mag < 6400) {
                                GameCanvas.drawWrappedLine(destX, destY, this.posX, this.posY, 1, 14483456);
                                GameCanvas.drawWrappedLine(destX + 768, destY + 1024, this.posX + 1024,
                                        this.posY + 768, 1, 16711680);
                            }
                            if (Math.abs(this.velX) < 256 && Math.abs(this.velY) < 256) {
                                this.velX = 1;
                                this.velY = 1;
                                this.stateTimer = 0;
                            }
                        } else if (this.stateTimer > 1000 && !hitsSprite(true) || this.stats[0] <= 0) {
                            this.flags &= -1025;
                            if (this.stats[0] <= 0) {
                                // Unless cops may be killed, flag-32 actors that may attack come back with 35
                                // in stats[0] and chase the player in state 4.
                                if (!GameCanvas.copsKillable) {
                                    if ((this.flags & 32) != 0 && !GameCanvas.hasFixedStart) {
                                        this.stats[0] = 35;
                                        setState((byte) 4, GameCanvas.player);
                                    } else {
                                        processCommand(8, null);
                                    }
                                } else {
                                    processCommand(8, null);
                                }
                            }
                            this.updateSpriteIndex();
                        }
                    } else if (this.state[2] >= 0) {
                        // Route script: for 2 ticks after each step the actor only moves. Then the
                        // current record runs, unless a fleeing or shooting actor is close to the
                        // player.
                        if (this.stateTimer < 200) {
                            updateAi();
                        } else {
                            int dist;
                            // The script runs unless substate 4 is within 80 pixels of the player
                            // (squared distance 1 to 6399) or substate 5 is within 100 pixels
                            // (below 10000); in those cases the route is dropped.
                            if (this.state[6] != 4 && this.state[6] != 5
                                    || ((dist = distanceSquaredTo(GameCanvas.player)) <= 0
                                            || this.state[6] != 4 || dist >= 6400)
                                        && (this.state[6] != 5 || dist >= 10000)) {
                                if (this.state[16] >= GameCanvas.routeScripts[this.state[2]].length) {
                                    // The scriptFinished flag makes sure each actor decrements
                                    // unfinishedScripts only once, whichever way its script ends.
                                    if (!this.scriptFinished) {
                                        this.scriptFinished = true;
                                        unfinishedScripts--;
                                    }
                                    // A finished script sends an idle actor (substate 0) back to
                                    // free path following.
                                    if (this.state[6] == 0) {
                                        this.state[2] = -1;
                                        setState((byte) 0, (Actor) null);
                                    }
                                } else {
                                    byte opcode = GameCanvas.routeScripts[this.state[2]][this.state[16] + 1];
                                    byte operand = GameCanvas.routeScripts[this.state[2]][this.state[16] + 2];
                                    switch (opcode) {
                                        // Opcode 9 kills the actor outright through command 8.
                                        case 9:
                                            this.flags &= -1025;
                                            this.stats[0] = 0;
                                            processCommand(8, null);
                                            this.updateSpriteIndex();
                                            break;
                                        // Opcode 7 releases the actor to pool 2 and counts its
                                        // script as finished.
                                        case 7:
                                            GameCanvas.releaseActor(2, this);
                                            if (!this.scriptFinished) {
                                                this.scriptFinished = true;
                                                unfinishedScripts--;
                                            }
                                            break;
                                        case 6:
                                            // Jump opcode: rewind to the start, then advance operand
                                            // records.
                                            this.state[16] = 0;
                                            for (int n = 0; n < operand; n++) {
                                                advanceScript();
                                            }
                                            if (!this.scriptFinished) {
                                                this.scriptFinished = true;
                                                unfinishedScripts--;
                                            }
                                            break;
                                        case 4:
                                            // scriptWaitTimer is static and shared by all actors, and
                                            // each evaluation takes 200 from it. When the wait
                                            // ends, break behavior skips the stateTimer reset, so
                                            // the next step is tried on the following tick.
                                            if ((scriptWaitTimer -= 200) <= 0) {
                                                advanceScript();
                                                break behavior;
                                            }
                                            break;
                                        // Opcodes 3 and 10 walk to the node set by advanceScript,
                                        // with 10 at twice stats[7]. On arrival the actor stops
                                        // and moves to the next record.
                                        case 10:
                                        case 3:
                                            if (GameCanvas.routeScripts[this.state[2]][this.state[16] + 1] == 10) {
                                                setSpeed(this.stats[7] << 1);
                                            } else {
                                                setSpeed(this.stats[7]);
                                            }
                                            updateAi();
                                            this.updateSpriteIndex();
                                            if (isNearTarget()) {
                                                this.speed = 0;
                                                this.velX = this.velY = 0;
                                                this.updateSpriteIndex();
                                                advanceScript();
                                                break;
                                            }
                                            steerTowardTarget(500);
                                            break;
                                        // Opcode 8 attacks the actor found by advanceScript;
                                        // tickAttack advances the script after each shot.
                                        case 8:
                                            tickAttack(true);
                                            break;
                                        // Opcode 2 turns the actor to facing operand.
                                        case 2:
                                            setDirection(operand);
                                            advanceScript();
                                            break;
                                        // Opcode 1 teleports the actor to node operand of the cell
                                        // given in the following byte, facing 12 and standing
                                        // still.
                                        case 1:
                                            byte tileData = GameCanvas.routeScripts[this.state[2]][this.state[16] + 2 + 1];
                                            int tileValue = GameCanvas.mapCells[tileData] & 0x1F;
                                            this.posX = getTileOriginX(tileValue, operand) + (GameCanvas.tileToPixelX(tileData) << 8);
                                            this.posY = getTileOriginY(tileValue, operand) + (GameCanvas.tileToPixelY(tileData) << 8);
                                            setDirection(12);
                                            setSpeed(0);
                                            advanceScript();
                                            break;
                                        // Opcode 0 sets the kind in state[12] and the on-foot
                                        // sprite; kind 1 also gains flag 32.
                                        case 0:
                                            this.state[12] = operand;
                                            setSprite(GameCanvas.sprites[2]);
                                            if (this.state[12] >= 1 && this.state[12] < 2) {
                                                this.flags |= 32;
                                            }
                                            advanceScript();
                                            break;
                                    }
                                }
                                // Setting unfinishedScripts to -1 lets the level advance only once.
                                // Later decrements never bring it back to 0 from here.
                                if (unfinishedScripts == 0) {
                                    unfinishedScripts = -1;
                                    GameCanvas.levelComplete = true;
                                    GameCanvas.advanceMissionScript();
                                }
                                this.stateTimer = 0;
                            } else {
                                // Near the player in substate 4 or 5, the route is dropped for
                                // good.
                                this.state[2] = -1;
                            }
                        }
                    } else if (this.state[6] == 0) {
                        // Free path following (substate 0): flag-32 actors from level 1 on chase
                        // the player, and decisions run every 2 ticks.
                        if (GameCanvas.currentLevel > 0 && (this.flags & 32) != 0 && !GameCanvas.hasFixedStart) {
                            setState((byte) 7, GameCanvas.player);
                        }
                        updateAi();
                        if (this.stateTimer >= 200) {
                            this.flags &= -65;
                            // Blocked: back off four steps if an actor was hit, turn hard, and
                            // wait four ticks (stateTimer -200 needs 400 more). The first block
                            // sets a detour 24 steps ahead. A repeated block takes the node linked
                            // in the new direction, or another detour when there is none.
                            if ((this.flags & 2097152) != 0) {
                                if (lastCollider != null) {
                                    this.posX -= Actor.dirDeltas[this.state[1] << 1] << 2;
                                    this.posY -= Actor.dirDeltas[(this.state[1] << 1) + 1] << 2;
                                }
                                applyTurnForce(true);
                                this.flags &= -2097153;
                                this.stateTimer = -200;
                                if ((this.flags & 256) == 0) {
                                    this.waypointX = this.posX + (Actor.dirDeltas[this.state[1] << 1] * 12 << 1);
                                    this.waypointY = this.posY + (Actor.dirDeltas[(this.state[1] << 1) + 1] * 12 << 1);
                                    this.flags |= 256;
                                } else {
                                    byte tile = getTileByte(this.state[5], this.state[4], this.state[1] >> 2);
                                    if (tile == -1) {
                                        this.waypointX = this.posX + (Actor.dirDeltas[this.state[1] << 1] * 12 << 1);
                                        this.waypointY = this.posY + (Actor.dirDeltas[(this.state[1] << 1) + 1] * 12 << 1);
                                    } else {
                                        setTile(this.state[5], tile);
                                    }
                                }
                            } else if ((this.flags & 256) != 0) {
                                // Detour: isNearTarget is checked against the detour point by
                                // swapping it into targetX and targetY, and the real target is put
                                // back afterwards.
                                int tempX = this.targetX;
                                int tempY = this.targetY;
                                this.targetX = this.waypointX;
                                this.targetY = this.waypointY;
                                if (isNearTarget()) {
                                    this.flags &= -257;
                                    this.waypointY = (this.waypointX = -1);
                                }
                                this.targetX = tempX;
                                this.targetY = tempY;
                                this.accelerate(this.stats[7] - this.speed);
                                this.stateTimer = 0;
                            } else {
                                // A waypointX above 0 is a pause length measured by stateTimer.
                                // Until it has passed, the actor brakes and nothing else runs.
                                if (this.waypointX > 0) {
                                    this.brake(this.stats[6]);
                                    if (this.stateTimer < this.waypointX) {
                                        break behavior;
                                    }
                                    this.waypointX = 0;
                                    this.stateTimer = 0;
                                    this.flags &= -513;
                                    this.updateSpriteIndex();
                                }
                                // After 200 ticks (charge 20000), each decision has a 15% chance
                                // to start a pause of randomRange(2, 30) * 100 stateTimer units.
                                if (this.charge > 20000 && GameCanvas.randomRange(0, 100) < 15) {
                                    this.waypointX = GameCanvas.randomRange(2, 30) * 100;
                                    this.charge = 0;
                                }
                                // Lane keeping: the cross axis of the facing moves at chaseStep
                                // toward the target while it is more than 3 pixels (768) off.
                                // axisVelX and axisVelY keep that value so it can be restored
                                // after accelerate recomputes the velocity.
                                int axisVelX = 0;
                                int axisVelY = 0;
                                if ((this.state[1] & 4) == 0) {
                                    int diff = this.targetY - this.posY;
                                    if (Math.abs(diff) > 768) {
                                        this.velY = GameCanvas.chaseStep * ((diff >= 0) ? 1 : -1) * 12 / 12;
                                        axisVelY = this.velY;
                                    } else {
                                        this.velY = 0;
                                    }
                                } else {
                                    int diff = this.targetX - this.posX;
                                    if (Math.abs(diff) > 768) {
                                        this.velX = GameCanvas.chaseStep * ((diff >= 0) ? 1 : -1) * 12 / 12;
                                        axisVelX = this.velX;
                                    } else {
                                        this.velX = 0;
                                    }
                                }
                                // At the node, an exit is chosen from the bit mask in the node's
                                // fifth word, with one bit per quarter (bit dir), using the same
                                // turnOffsets scheme as vehicle path nodes.
                                if (isNearTarget()) {
                                    int region = this.state[5];
                                    int dirsHere = GameCanvas.pathData[region][this.state[4] * 5 + 4] & 0xFF;
                                    int direction = 0;
                                    if (GameCanvas.randomRange(0, 100) < 30) {
                                        direction = 2;
                                    }
                                    if (GameCanvas.randomRange(0, 100) > 50) {
                                        direction++;
                                    }
                                    int attempts = 0;
                                    int dir;
                                    do {
                                        dir = this.state[1] / 4 + turnOffsets[(direction << 2) + attempts++];
                                        if (dir < 0) {
                                            dir += 4;
                                        } else {
                                            dir &= 3;
                                        }
                                    } while ((dirsHere & 1 << dir) == 0 && attempts < 4);

                                    byte nextNode = getTileByte(region, this.state[4], dir);
                                    byte nextCell = -1;
                                    // With no linked node, or no open exit, the nearest node of
                                    // the neighbouring tile ahead is searched for instead.
                                    if (nextNode == -1 || attempts == 4) {
                                        // 在相邻格中寻找与前进方向一致、距离最近的路径点
                                        int prevShapeIdx = region;
                                        byte prevTileBase = this.state[4];
                                        byte prevDir = (byte) (this.state[1] / 4);
                                        int prevShapeX = GameCanvas.pathData[prevShapeIdx][prevTileBase * 5];
                                        int prevShapeY = GameCanvas.pathData[prevShapeIdx][prevTileBase * 5 + 1];
                                        int currentTile = GameCanvas.tileIndexAt(this.posX, this.posY);
                                        int nextTile = currentTile + new int[]{1, -GameCanvas.chunkColumns, -1, GameCanvas.chunkColumns}[prevDir];
                                        int deltaX = (dirDeltas[prevDir << 2 << 1] > 0 ? 1 : ((dirDeltas[prevDir << 2 << 1] == 0 ? 0 : -1))) * GameCanvas.tileWidth;
                                        int deltaY = (dirDeltas[(prevDir << 2 << 1) + 1] > 0 ? 1 : ((dirDeltas[(prevDir << 2 << 1) + 1] == 0 ? 0 : -1))) * GameCanvas.tileHeight;
                                        short bestResult = -1;
                                        if (((prevDir & 1) == 1 || currentTile / GameCanvas.chunkColumns == nextTile / GameCanvas.chunkColumns)
                                                && nextTile >= 0
                                                && nextTile < GameCanvas.cellTotal) {
                                            int nextRegion = GameCanvas.mapCells[nextTile] & 0x1F;
                                            if (GameCanvas.pathData[nextRegion] != null) {
                                                int bestIdx = -1;
                                                int minDist = 75;
                                                // A node is accepted when its offset from the old
                                                // node has the same signs as the direction of
                                                // travel; the old node is moved into the neighbour's
                                                // coordinates by subtracting one tile step. The
                                                // nearest accepted node within a Manhattan distance
                                                // of 75 pixels is kept.
                                                for (int idx = 0; idx < GameCanvas.pathData[nextRegion].length; idx += 5) {
                                                    int dx = GameCanvas.pathData[nextRegion][idx] - (prevShapeX - deltaX);
                                                    int dy = GameCanvas.pathData[nextRegion][idx + 1] - (prevShapeY - deltaY);
                                                    if ((dx > 0 ? 1 : ((dx == 0 ? 0 : -1))) == (dirDeltas[prevDir << 2 << 1] > 0 ? 1 : ((dirDeltas[prevDir << 2 << 1] == 0 ? 0 : -1)))
                                                            && (dy > 0 ? 1 : ((dy == 0 ? 0 : -1))) == (dirDeltas[(prevDir << 2 << 1) + 1] > 0 ? 1 : ((dirDeltas[(prevDir << 2 << 1) + 1] == 0 ? 0 : -1)))) {
                                                        int manhattan = Math.abs(dx) + Math.abs(dy);
                                                        if (manhattan < minDist) {
                                                            minDist = manhattan;
                                                            bestIdx = idx;
                                                        }
                                                    }
                                                }
                                                if (bestIdx >= 0) {
                                                    // Packs the tile index into the high byte and the
                                                    // node index into the low byte, the same layout
                                                    // getPathValue uses.
                                                    bestResult = (short) ((nextTile << 8) | (bestIdx / 5 & 0xFF));
                                                }
                                            }
                                        }
                                        short result = bestResult;
                                        if (result != -1) {
                                            nextNode = (byte) (result & 0xFF);
                                            nextCell = (byte) (result >>> 8 & 0xFF);
                                            region = GameCanvas.mapCells[nextCell] & 0x1F;
                                        } else if (nextNode == -1) {
                                            break behavior;
                                        }
                                    }
                                    // Without a neighbour the node lies in the current tile, so
                                    // setTile aligns it to this tile's origin. Otherwise the
                                    // target is built from the neighbour tile's pixel origin.
                                    if (nextCell == -1) {
                                        setTile(region, nextNode);
                                    } else {
                                        this.targetX =
                                            getTileOriginX(region, nextNode)
                                                                + (GameCanvas.tileToPixelX(nextCell) << 8);
                                        this.targetY =
                                                getTileOriginY(region, nextNode)
                                                                + (GameCanvas.tileToPixelY(nextCell) << 8);
                                        this.state[4] = nextNode;
                                        this.state[5] = (byte) region;
                                    }
                                    // A dead end in the current tile starts a pause of
                                    // randomRange(1, 30) * 500.
                                    if (attempts == 4 && nextCell == -1) {
                                        this.waypointX = GameCanvas.randomRange(1, 30) * 500;
                                        this.stateTimer = 0;
                                    }
                                }
                                this.accelerate(this.stats[7] - this.speed);
                                if (axisVelX != 0 && this.velX == 0) {
                                    this.velX = axisVelX;
                                }
                                if (axisVelY != 0 && this.velY == 0) {
                                    this.velY = axisVelY;
                                }
                                steerTowardTarget(1000);
                                this.stateTimer = 0;
                            }
                        }
                    } else {
                        // Other substates need a target (except fleeing, 4). They give up and
                        // leave their list when the target is the player during the event menu or
                        // a cinematic.
                        if ((this.target == null && this.state[6] != 4)
                                || (this.target == GameCanvas.player && (GameCanvas.eventMenuOpen || GameCanvas.cinematicMode))) {
                            setState((byte) 0, (Actor) null);
                            this.flags &= -8388609;
                            GameCanvas.removeFromList(this);
                        } else {
                            if (this.speed != 0) {
                                updateAi();
                            }
                            // Between decisions only the movement runs, and the attack pose is
                            // dropped.
                            if (this.stateTimer < 200) {
                                if ((this.flags & 24) == 24) {
                                    this.flags &= -25;
                                }
                            } else {
                                if (this.target != null) {
                                    if (this.target == GameCanvas.savedPlayer) {
                                        this.target = GameCanvas.player;
                                    } else if (this.target.state[0] == 6 && GameCanvas.onFoot) {
                                        this.target = GameCanvas.player;
                                    }
                                    refreshFollowTarget();
                                }
                                // Blocked: turn to the cross axis toward the target (away from it
                                // when fleeing), then set a detour 6 steps ahead, or snap to the
                                // nearest path node if a detour is already running.
                                if ((this.flags & 2097152) != 0) {
                                    if (lastCollider != null) {
                                        this.posX -= Actor.dirDeltas[this.state[1] << 1] << 2;
                                        this.posY -= Actor.dirDeltas[(this.state[1] << 1) + 1] << 2;
                                    }
                                    int xDiff = this.targetX - this.posX;
                                    int yDiff = this.targetY - this.posY;
                                    if (this.state[6] == 4) {
                                        yDiff = -yDiff;
                                        xDiff = -xDiff;
                                    }
                                    if ((this.state[1] & 4) == 0) {
                                        setDirection((yDiff >= 0) ? 12 : 4);
                                    } else {
                                        setDirection((xDiff > 0) ? 0 : 8);
                                    }
                                    this.flags &= -2097153;
                                    if ((this.flags & 256) == 0) {
                                        this.waypointX = this.posX + Actor.dirDeltas[this.state[1] << 1] * 6;
                                        this.waypointY = this.posY + Actor.dirDeltas[(this.state[1] << 1) + 1] * 6;
                                        this.flags |= 256;
                                    } else {
                                        snapToNearestPath();
                                    }
                                } else if ((this.flags & 256) != 0) {
                                    // The detour runs at the fixed speed 1280 until its point is
                                    // reached.
                                    int tempX = this.targetX;
                                    int tempY = this.targetY;
                                    this.targetX = this.waypointX;
                                    this.targetY = this.waypointY;
                                    if (isNearTarget()) {
                                        this.flags &= -257;
                                        this.waypointY = (this.waypointX = -1);
                                    }
                                    this.targetX = tempX;
                                    this.targetY = tempY;
                                    if (this.speed != 1280) {
                                        this.speed = 1280;
                                        this.updateVelocity();
                                        this.updateSpriteIndex();
                                    }
                                    this.stateTimer = 0;
                                } else {
                                    // Here waypointY counts the pause (100 per tick) against the
                                    // length stored in waypointX.
                                    this.waypointY += 100;
                                    if (this.waypointX > 0) {
                                        this.brake(this.stats[6]);
                                        if (this.waypointY < this.waypointX) {
                                            break behavior;
                                        }
                                        this.waypointY = (this.waypointX = 0);
                                        this.flags &= -513;
                                        this.updateSpriteIndex();
                                    }
                                    switch (this.state[6]) {
                                        // Substate 7 attacks target. It gives up when the target
                                        // is dead, or when this is a flag-32 actor on level 0 or
                                        // with a fixed start.
                                        case 7:
                                            if (this.target.stats[0] <= 0
                                                    || ((this.flags & 32) != 0
                                                            && (GameCanvas.currentLevel == 0
                                                                    || GameCanvas.hasFixedStart))) {
                                                setState((byte) 0, (Actor) null);
                                                break;
                                            }
                                            int targetDist = this.distanceSquaredTo(this.target);
                                            // A living three-box target within 40 pixels: the
                                            // actor brakes, and a flag-32 actor sends it command
                                            // 11.
                                            if ((this.target.flags & 3) == 3
                                                    && targetDist <= 1600
                                                    && this.target.stats[0] > 0) {
                                                brake(this.stats[6]);
                                                if (!GameCanvas.cinematicMode && (this.flags & 32) != 0) {
                                                    this.target.processCommand(11, this);
                                                }
                                                break;
                                            }
                                            steerTowardTarget(500);
                                            // Attack range, never during a cinematic: with a
                                            // weapon, within 60 pixels unless the target is a
                                            // three-box body and this flag-32 actor is on level 2
                                            // or below; with bare hands, overlapping the player.
                                            // In range the actor stops, shows the attack pose near
                                            // each spawnIntervals period and tries to attack.
                                            if (!GameCanvas.cinematicMode
                                                    && (((this.target.flags & 3) < 3
                                                                    || (this.flags & 32) == 0
                                                                    || GameCanvas.currentLevel > 2)
                                                            && targetDist <= 3600
                                                            && this.state[3] != 0
                                                        || this.state[3] == 0
                                                                && GameCanvas.overlaps(
                                                                        GameCanvas.player, this, 15, 3))) {
                                                if (this.state[3] == 0) {
                                                    this.speed = 0;
                                                }
                                                brake(this.stats[6]);
                                                if (this.stateTimer
                                                        % GameCanvas.spawnIntervals[this.state[3]]
                                                        <= 200) {
                                                    this.flags |= 24;
                                                }
                                                this.tickAttack(false);
                                                break;
                                            }
                                            // Within 80 pixels the actor accelerates by
                                            // startVehicleKind; farther away it runs at 1280.
                                            if (targetDist <= 6400) {
                                                this.accelerate(GameCanvas.startVehicleKind);
                                                this.stateTimer = 0;
                                                break;
                                            }
                                            if (this.speed != 1280) {
                                                this.speed = 1280;
                                                this.updateVelocity();
                                                this.updateSpriteIndex();
                                            }
                                            this.stateTimer = 0;
                                            break;
                                        case 6:
                                            // Waits for the player's hasAttacked flag, then switches to
                                            // substate 4 or 5 depending on state[3].
                                            if (GameCanvas.player.hasAttacked) {
                                                if (this.state[3] <= 0) {
                                                    setState((byte) 4, this.target);
                                                } else {
                                                    setState((byte) 5, this.target);
                                                }
                                            } else {
                                                steerTowardTarget(1000);
                                                this.updateSpriteIndex();
                                                this.stateTimer = 0;
                                            }
                                            break;
                                        // Substate 5 shoots from range. Without a weapon it
                                        // switches to fleeing. Beyond 100 pixels or during a
                                        // cinematic it stops attacking, and it goes idle unless
                                        // flag 0x800 is set.
                                        case 5:
                                            if (this.state[3] <= 0) {
                                                setState((byte) 4, this.target);
                                            } else {
                                                steerTowardTarget(1000);
                                                if (GameCanvas.cinematicMode
                                                        || distanceSquaredTo(this.target) > 10000) {
                                                    if ((this.flags & 2048) == 0) {
                                                        setState((byte) 0, (Actor) null);
                                                        break;
                                                    }
                                                } else {
                                                    this.tickAttack(false);
                                                }
                                                this.stateTimer = 0;
                                            }
                                            break;
                                        // Substate 4 flees from targetX, targetY. Beyond 200
                                        // pixels it goes idle at speed 512. Otherwise it faces
                                        // away along the longer axis, checking again after 10
                                        // ticks or when stopped, and runs at 1280.
                                        case 4:
                                            if (distanceSquaredToPoint(this.targetX, this.targetY) > 40000) {
                                                setState((byte) 0, (Actor) null);
                                                this.speed = 512;
                                                this.updateVelocity();
                                                this.updateSpriteIndex();
                                                break;
                                            }
                                            if (this.charge > 1000 || this.speed == 0) {
                                                int dist = this.targetX - this.posX;
                                                int distY = this.targetY - this.posY;
                                                byte oldDir = this.state[1];
                                                if (Math.abs(dist) > Math.abs(distY)) {
                                                    this.setDirection((dist < 0) ? 0 : 8);
                                                } else {
                                                    this.setDirection((distY < 0) ? 12 : 4);
                                                }
                                                if (oldDir != this.state[1]) {
                                                    this.charge = 0;
                                                }
                                            }
                                            if (this.speed != 1280) {
                                                this.speed = 1280;
                                                this.updateVelocity();
                                                this.updateSpriteIndex();
                                            }
                                            this.stateTimer = 0;
                                            break;
                                        // Substate 3 attacks GameCanvas.lockedTarget, and goes
                                        // back to following the player (2) when there is none.
                                        case 3:
                                            this.target = GameCanvas.lockedTarget;
                                            if (this.target == null) {
                                                setState((byte) 2, GameCanvas.player);
                                            } else {
                                                this.brake(this.stats[6]);
                                                this.steerTowardTarget(1000);
                                                this.tickAttack(false);
                                                this.stateTimer = 0;
                                            }
                                            break;
                                        // Substate 2 follows the player and switches to 3 when a
                                        // target is locked and the player's weapon slot is not 5.
                                        // It stops inside 32 pixels (squared 1024) and otherwise
                                        // speeds up while at or below 1280.
                                        case 2:
                                            if (GameCanvas.lockedTarget != null
                                                    && GameCanvas.player.state[3] != 5) {
                                                setState((byte) 3, GameCanvas.lockedTarget);
                                                this.stateTimer = 0;
                                                break;
                                            }
                                            this.target = GameCanvas.player;
                                            this.steerTowardTarget(1000);
                                            int playerDistSq = this.distanceSquaredTo(this.target);
                                            if (playerDistSq > 0 && playerDistSq < 1024) {
                                                if (this.speed >= 0) {
                                                    brake(this.speed);
                                                    this.updateSpriteIndex();
                                                }
                                            } else {
                                                if (this.speed <= 1280) {
                                                    this.accelerate(this.stats[6]);
                                                    this.updateSpriteIndex();
                                                }
                                            }
                                            this.stateTimer = 0;
                                            break;
                                        // Substate 1 rides with its target, copying its position
                                        // while the target is in state 7 or 4. Afterwards the
                                        // actor sends itself command 2 and goes idle.
                                        case 1:
                                            if (this.target.state[0] == 7 || this.target.state[0] == 4) {
                                                this.posX = this.target.posX;
                                                this.posY = this.target.posY;
                                                this.stateTimer = 0;
                                                break;
                                            }
                                            processCommand(2, null);
                                            setState((byte) 0, (Actor) null);
                                            this.stateTimer = 0;
                                            break;
                                        default:
                                            this.stateTimer = 0;
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Unless cops may be killed or attacks are off, defeated flag-32 actors are revived with 35
                // through command 8.
                if (!GameCanvas.copsKillable && this.stats[0] <= 0
                        && (this.flags & 32) != 0 && !GameCanvas.hasFixedStart) {
                    this.stats[0] = 35;
                    processCommand(8, null);
                }
                // A flag-32 actor that is fleeing and is not an ally is moved to list 2 and
                // released.
                if (!GameCanvas.copsKillable
                        && (this.flags & 32) != 0
                        && !GameCanvas.hasFixedStart
                        && this.state[6] == 4
                        && !GameCanvas.isAlly(this)) {
                    GameCanvas.moveToFirstList(2, this, 0);
                    GameCanvas.releaseActor(0, this);
                }
                break;
            // State 10 stays until stateTimer reaches the lifetime in targetX. handleEvent sets
            // that lifetime to 200, which is two ticks.
            case 10:
                if (this.stateTimer >= targetX) {
                    GameCanvas.releaseActor(0, this);
                }
                break;
            case 8:
                // Removal waits for the last animation frame, or for 20 ticks of charge for
                // non-allies, and never happens while this actor is the nearby vehicle.
                if (GameCanvas.nearbyVehicle != this
                        && (this.animator.isLastFrame() || !GameCanvas.isAlly(this) && this.charge > 2000)) {
                    GameCanvas.handleEvent(this, 8);
                    GameCanvas.releaseActor(3, this);
                }
                break;
            case 11:
                break;
            default:
                break;
        }
    }

    static boolean altMode;


    // The low byte of cmd selects the command, the higher bytes carry its argument.
    public final void processCommand(final int cmd, final Actor other) {
        // While a script cinematic runs (cinematicMode), every command goes to handlePlayerEvent as
        // command 0 and the original cmd is dropped.
        if (GameCanvas.cinematicMode) {
            handlePlayerEvent(0, other);
            return;
        }
        // Dispatch by main state: 4 is the player's vehicle, 5 the on-foot player, 6 and 7
        // vehicles the player is not driving, and 9 other on-foot actors. Commands to any other
        // state are ignored.
        dispatch: switch (this.state[0]) {
            case 4: {
                switch (cmd & 0xFF) {
                    // Command 2 leaves the vehicle. savedPlayer is placed beside it, control and
                    // the camera move to it, and this actor becomes a parked state-6 vehicle.
                    // Nothing happens in a locked vehicle, or when savedPlayer is not in state 5
                    // or 9.
                    case 2: {
                        if (this.isInLockedVehicle()) {
                            break dispatch;
                        }
                        // The attack pose and flag 4 are dropped first.
                        this.flags &= 0xFFFFFFF7;
                        this.flags &= 0xFFFFFFFB;
                        if (GameCanvas.savedPlayer.tryStepAside(this, true)) {
                            GameCanvas.stopPlayback();
                            final int oldX = GameCanvas.savedPlayer.posX;
                            final int oldY = GameCanvas.savedPlayer.posY;
                            // Computed from the outgoing player's speed before GameCanvas.player is
                            // reassigned, and integer division truncates at each step: speed 1890
                            // with blastScale 100 gives 70 * 70 / 100 = 49.
                            final int dist = GameCanvas.player.speed / 27 * (GameCanvas.player.speed / 27) / GameCanvas.blastScale;
                            GameCanvas.handleEvent(this, 2);
                            this.state[0] = 6;
                            GameCanvas.player = GameCanvas.savedPlayer;
                            GameCanvas.savedPlayer = null;
                            GameCanvas.focusSprite = GameCanvas.player;
                            // The parked actor still holds its own health; copyTo below gives it
                            // the car's.
                            GameCanvas.savedPlayerHealth = GameCanvas.player.stats[0];
                            this.copyTo(GameCanvas.player);
                            // copyTo gave the on-foot actor the vehicle's flags and health; the
                            // on-foot values replace them here.
                            GameCanvas.player.state[0] = 5;
                            GameCanvas.player.flags = 2;
                            GameCanvas.player.stats[0] = GameCanvas.savedPlayerHealth;
                            GameCanvas.player.stats[1] = 100;
                            if (this.scriptedExit) {
                                GameCanvas.player.speed = 0;
                                this.scriptedExit = false;
                            }
                            else {
                                GameCanvas.player.speed = 1;
                            }
                            // The new facing is the vehicle's facing turned by 4 and rounded down
                            // to an axis facing: facing 6 gives 10, then 8.
                            GameCanvas.player.state[1] += 4;
                            GameCanvas.player.state[1] &= 0xF;
                            GameCanvas.player.state[1] &= 0xFFFFFFFC;
                            // A fast exit knocks the player down. dist 49 sends event 10 with
                            // damage (49 - 20) / 5 = 5 and spawns a hit effect. A slower exit
                            // stops the vehicle instead.
                            if (dist >= 25) {
                                GameCanvas.player.flags |= 0x400;
                                GameCanvas.playerTurn = false;
                                GameCanvas.player.handlePlayerEvent(0xA | (dist - 20) / 5 << 8, null);
                                GameCanvas.spawnEffect(GameCanvas.player.getCenterX(), GameCanvas.player.getCenterY(), 1);
                            }
                            else {
                                this.speed = 0;
                                this.velY = 0;
                                this.velX = 0;
                                GameCanvas.player.updateVelocity();
                            }
                            GameCanvas.player.updateSpriteIndex();
                            GameCanvas.refreshScreen();
                            // copyTo had moved the actor onto the vehicle, so the spot from
                            // tryStepAside is restored and then pushed inside the view by at least
                            // 12 pixels.
                            GameCanvas.player.posX = oldX;
                            GameCanvas.player.posY = oldY;
                            // keep the new player inside the visible area
                            if (GameCanvas.player.posX >> 8 < GameCanvas.cameraBaseX + 12) {
                                GameCanvas.player.posX += (GameCanvas.cameraBaseX + 12 << 8) - oldX;
                            }
                            else if (GameCanvas.player.posX >> 8 > GameCanvas.cameraBaseX + Config.SCREEN_WIDTH - 12) {
                                GameCanvas.player.posX += (GameCanvas.cameraBaseX + Config.SCREEN_WIDTH - 12 << 8) - oldX;
                            }
                            if (GameCanvas.player.posY >> 8 < GameCanvas.cameraBaseY + 12) {
                                GameCanvas.player.posY += (GameCanvas.cameraBaseY + 12 << 8) - oldY;
                            }
                            else if (GameCanvas.player.posY >> 8 > GameCanvas.cameraBaseY + 172 - 12) {
                                GameCanvas.player.posY += (GameCanvas.cameraBaseY + 172 - 12 << 8) - oldY;
                            }
                            // The on-foot actor gets a list-1 node again; handlePlayerEvent freed
                            // its node on entering.
                            GameCanvas.player.state[9] = GameCanvas.allocNode((byte)1, GameCanvas.player);
                            GameCanvas.player.state[10] = 1;
                            GameCanvas.onFoot = true;
                            GameCanvas.redrawFlags |= 0x4;
                            GameCanvas.redrawFlags |= 0x2;
                            // The first followerCount actors of actorList go back to following the
                            // new player.
                            for (int k = 0; k < GameCanvas.followerCount; ++k) {
                                GameCanvas.actorList[k].setState((byte)2, GameCanvas.player);
                            }
                        }
                        break dispatch;
                    }
                    case 6: {
                        // Command 6 damages the vehicle by the second byte of cmd unless
                        // GameCanvas.isUnlocked(1).
                        if (!GameCanvas.isUnlocked(1)) {
                            this.takeDamage(cmd >> 8 & 0xFF);
                            break dispatch;
                        }
                        break dispatch;
                    }
                    // Command 8 wrecks the player's vehicle. Outside battle the player is first
                    // ejected, and the on-foot player then dies through command 8 as well.
                    case 8: {
                        if (!GameCanvas.inBattle) {
                            this.processCommand(2, this);
                        }
                        else {
                            GameCanvas.handleEvent(this, cmd);
                        }
                        // Read before blowUp() rewrites this actor's state, because it decides
                        // below whether the mission and the round end.
                        final boolean wasInLockedVehicle = this.isInLockedVehicle();
                        GameCanvas.stopPlayback();
                        this.blowUp();
                        if (!GameCanvas.inBattle) {
                            GameCanvas.player.processCommand(8, null);
                        }
                        if (GameCanvas.activeScript >= 0 || wasInLockedVehicle) {
                            GameCanvas.failMission();
                        }
                        // With no active mission, an actor in a locked vehicle ends the round and stops the
                        // main loop.
                        if (GameCanvas.activeScript < 0 && wasInLockedVehicle) {
                            GameCanvas.onMissionEnd();
                            GameCanvas.running = false;
                            break dispatch;
                        }
                        break dispatch;
                    }
                    // Command 9 enters the area of GameCanvas.hitZone. The layout word holds the
                    // level in its low byte, the start cell in the next byte and the start point
                    // in the third; the vehicle kind and health are kept for the new area.
                    case 9: {
                        GameCanvas.returnArea = GameCanvas.levelIndex;
                        GameCanvas.levelIndex = (byte)GameCanvas.entityLayouts[GameCanvas.layoutIndex][GameCanvas.hitZone * 5 + 2];
                        GameCanvas.startCell = (byte)(GameCanvas.entityLayouts[GameCanvas.layoutIndex][GameCanvas.hitZone * 5 + 2] >> 8);
                        GameCanvas.startPoint = (byte)(GameCanvas.entityLayouts[GameCanvas.layoutIndex][GameCanvas.hitZone * 5 + 2] >> 16);
                        GameCanvas.startVehicleKind = this.state[14];
                        GameCanvas.vehicleHealth = this.stats[0];
                        GameCanvas.animSpeed = 0;
                        GameCanvas.setState(6);
                        break dispatch;
                    }
                    case 10: {
                        this.takeDamage(cmd >> 8 & 0xFF);
                        break dispatch;
                    }
                    case 11: {
                        // The first command 11 only sets flag 0x4 and resets holdTimer; a later
                        // one after 1500 ms of holdTimer forces the exit and forwards 11 to the new
                        // player. Flag 0x2000 is set either way.
                        if (this.state[17] < 3) {
                            if ((this.flags & 0x4) != 0x4) {
                                this.flags |= 0x4;
                                GameCanvas.holdTimer = 0;
                            }
                            else if (GameCanvas.holdTimer >= 1500) {
                                this.processCommand(2, other);
                                GameCanvas.player.processCommand(11, other);
                            }
                        }
                        this.flags |= 0x2000;
                        break dispatch;
                    }
                    default: {
                        break dispatch;
                    }
                }
            }
            // The on-foot player handles every command in handlePlayerEvent.
            case 5: {
                this.handlePlayerEvent(cmd, other);
                return;
            }
            case 7:
            case 6: {
                switch (cmd & 0xFF) {
                    case 10: {
                        this.takeDamage(cmd >> 8 & 0xFF);
                        break;
                    }
                    // Command 6 (a shot) damages the vehicle and reports progress events; only a
                    // state-7 vehicle counts its destruction here.
                    case 6: {
                        this.takeDamage(cmd >> 8 & 0xFF);
                        GameCanvas.addProgress(1);
                        if ((this.flags & 0x20) != 0x0 && this.state[0] != 6) {
                            GameCanvas.addProgress(4);
                        }
                        if (this.stats[0] <= 0 && this.state[0] == 7) {
                            GameCanvas.addProgress(3);
                            if ((this.flags & 0x20) != 0x0 && this.state[0] != 6) {
                                GameCanvas.addProgress(5);
                            }
                        }
                        if ((this.flags & 0x800) != 0x0) {
                            GameCanvas.handleEvent(this, cmd);
                            break;
                        }
                        break;
                    }
                    // Command 3: other starts taking this vehicle. other is marked with 0x100000,
                    // and this vehicle enters substate 8.
                    case 3: {
                        GameCanvas.addProgress(7);
                        if ((this.flags & 0x20) != 0x0 && this.state[0] != 6) {
                            GameCanvas.addProgress(8);
                        }
                        other.flags |= 1048576;
                        if (this.state[6] != 8) {
                            this.setState((byte)8, other);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if ((this.flags & 0x800) != 0x0) {
                            GameCanvas.handleEvent(this, cmd);
                        }
                        this.blowUp();
                        break;
                    }
                    // Command 2 ejects the occupant as a new state-9 actor taken from pool 2 and
                    // placed beside the vehicle, which is then parked in state 6. In battle the
                    // vehicle is only parked.
                    case 2: {
                        if (this.state[0] == 6) {
                            break;
                        }
                        if (GameCanvas.inBattle) {
                            this.state[0] = 6;
                            this.state[6] = 0;
                            break;
                        }
                        final Actor pedestrian = GameCanvas.obtainActor(2);
                        pedestrian.state[0] = 9;
                        pedestrian.flags = 1;
                        GameCanvas.configureUnit(pedestrian, this.posX, this.posY, (this.flags & 0x20) == 0x20, -1);
                        if (!pedestrian.tryStepAside(this, true)) {
                            GameCanvas.releaseActor(2, pedestrian);
                            break;
                        }
                        this.state[0] = 6;
                        // An unflagged occupant flees or keeps attacking at top speed after a
                        // 20-tick delay (charge -2000). A flag-32 occupant attacks standing, with
                        // a starting charge taken from GameCanvas.colorTable by weapon slot.
                        if ((this.flags & 0x20) == 0x0) {
                            if (this.state[6] == 7) {
                                pedestrian.setState((byte)7, other);
                            }
                            else {
                                pedestrian.setState((byte)4, other);
                            }
                            pedestrian.speed = pedestrian.stats[7];
                            pedestrian.charge = -2000;
                        }
                        else {
                            pedestrian.setState((byte)7, other);
                            pedestrian.speed = 0;
                            pedestrian.charge = GameCanvas.colorTable[pedestrian.state[3]];
                        }
                        this.state[6] = 0;
                        pedestrian.updateSpriteIndex();
                        break;
                    }
                }
                return;
            }
            case 9: {
                this.handleEvent(cmd, other);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Turns the actor into an explosion: state 8 with the explosion sprite, a spawned blast sprite
     * unless hasFixedStart, and GameCanvas.applyBlast with damage 35 and size stats[8] << 1. tick
     * removes the actor once the animation ends.
     */
    private void blowUp() {
        this.state[0] = 8;
        this.stateTimer = 0;
        this.flags &= ~0x800;
        this.setSprite(GameCanvas.sprites[21]);
        this.updateSpriteIndex();
        if (!GameCanvas.hasFixedStart) {
            GameCanvas.spawnSprite(GameCanvas.sprites[21], 25, 0, this.posX, this.posY, 0);
        }
        this.speed = 0;
        this.charge = 0;
        GameCanvas.applyBlast(this.posX, this.posY, 35, this.stats[8] << 1, this);
    }
    
    /**
     * Event handling for on-foot actors other than the player (state 9). The low byte of cmd
     * selects the event, and the next byte carries an amount or a new substate.
     */
    private void handleEvent(final int cmd, final Actor other) {
        switch (cmd & 0xFF) {
            // Event 2 takes the actor out of a vehicle. Only riders (substate 1) and attackers of
            // the locked target (3) react: they are placed beside other, rejoin list 1, and then
            // follow the player if they are followers or take the substate from the second byte.
            case 2: {
                if (this.state[6] != 1 && this.state[6] != 3) {
                    break;
                }
                if (this.tryStepAside(other, false)) {
                    // state[10] is set first because it is passed to allocNode on the next line.
                    this.state[10] = 1;
                    this.state[9] = GameCanvas.allocNode(this.state[10], this);
                    boolean isPursuer = false;
                    for (int k = 0; k < GameCanvas.followerCount; ++k) {
                        if (this == GameCanvas.actorList[k]) {
                            this.setState((byte)2, GameCanvas.player);
                            this.waypointX = -1;
                            this.waypointY = -1;
                            isPursuer = true;
                            break;
                        }
                    }
                    if (isPursuer) {
                        break;
                    }
                    this.setState((byte)(cmd >> 8), other);
                }
                break;
            }
            // Event 1 boards: the actor leaves its list and rides with other in substate 1.
            case 1: {
                GameCanvas.freeNode(this.state[10], this.state[9]);
                this.state[9] = 0;
                this.state[10] = -1;
                this.setState((byte)1, other);
                break;
            }
            // Event 12 is a hit by a vehicle: knock-back, plus damage when blood is enabled. The
            // hit effect and the switch from route to fleeing or shooting happen only when the
            // actor is not already knocked back (flag 0x400).
            case 12: {
                this.knockBackFrom(other, false);
                if (GameCanvas.bloodEnabled) {
                    // Compares speed in 8.8 units; with blastScale 100 the limit is 10 << 8 =
                    // 2560. Faster hits deal the current health as damage, slower ones send 2570,
                    // which is 0x0A0A: command 10 with damage 10.
                    if (Math.abs(other.velX) + Math.abs(other.velY) > 1000 / GameCanvas.blastScale << 8) {
                        this.handleEvent(0xA | this.stats[0] << 8, other);
                    }
                    else {
                        this.handleEvent(2570, other);
                    }
                }
                if ((this.flags & 0x400) == 0x0) {
                    final int dirX = (((this.posX - other.posX >= 0) ? 1 : -1) << 11);
                    final int dirY = (((this.posY - other.posY >= 0) ? 1 : -1) << 11);
                    GameCanvas.spawnEffect(this.getCenterX() + dirX, this.getCenterY() + dirY, 1);
                    this.flags &= 0xFFFFFFE7;
                    this.flags |= 0x400;
                    if (this.state[2] >= 0) {
                        this.state[2] = -1;
                        if (this.state[6] == 0) {
                            // The new substate is fleeing (4) for bare hands or kind 2 and above,
                            // and shooting from range (5) otherwise.
                            this.setState((this.state[3] == 0 || this.state[12] >= 2) ? (byte)4 : (byte)5, other);
                        }
                    }
                }
                this.updateSpriteIndex();
                break;
            }
            case 6: {
                // Unless flagged actors may die (copsKillable: no Cop-Censor) or the sniper view is on
                // (hasFixedStart), actors with flag 0x20 take no damage while state[6] is 4.
                if (!GameCanvas.copsKillable && (this.flags & 0x20) != 0x0 && !GameCanvas.hasFixedStart && this.state[6] == 4) {
                    break;
                }
                // A hit actor on a route or path stops and reacts. On a route it drops the route
                // and, when idle, flees or shoots; off a route, any substate other than 7 is
                // replaced the same way.
                if (this.state[2] != -1 || this.state[4] != -1) {
                    this.setSpeed(0);
                    byte newState = this.state[6];
                    if (this.state[2] >= 0) {
                        this.state[2] = -1;
                        if (this.state[6] == 0) {
                            newState = ((this.state[3] == 0 || this.state[12] >= 2) ? (byte)4 : (byte)5);
                        }
                    }
                    else if (this.state[6] != 7) {
                        newState = ((this.state[3] == 0 || this.state[12] >= 2) ? (byte)4 : (byte)5);
                    }
                    this.setState(newState, other);
                }
                // At 0 health the actor is knocked back and flagged 0x400, and progress events go
                // to the canvas when the shooter is the player.
                if (this.stats[0] > 0) {
                    this.stats[0] -= cmd >> 8 & 0xFF;
                    if (this.stats[0] <= 0) {
                        this.stats[0] = 0;
                        this.knockBackFrom(other, true);
                        this.flags |= 0x400;
                        this.updateSpriteIndex();
                    }
                    this.alertNearby(other, cmd);
                }
                if (this.stats[0] > 0) {
                    break;
                }
                // Actors with flag 0x20 do not die unless copsKillable or the sniper view is on; they
                // return with 35 health and leave tracking once.
                if (GameCanvas.copsKillable || (this.flags & 0x20) == 0x0 || GameCanvas.hasFixedStart) {
                    this.processCommand(8, this);
                    break;
                }
                this.stats[0] = 35;
                this.setState((byte)4, GameCanvas.player);
                // A mission-tracked actor revived this way stops being tracked: activeCount drops
                // and missionTarget is cleared.
                if (this.spawnTag >= 0) {
                    this.spawnTag = -1;
                    this.flags &= 0xFFFFF7FF;
                    --GameCanvas.activeCount;
                    GameCanvas.missionTarget = null;
                    break;
                }
                break;
            }
            // Event 10 is plain damage. An idle actor flees, from the shooter or, with a fixed
            // start, from nothing. The threat point becomes the shooter's position, or the actor's
            // own when there is no shooter.
            case 10: {
                this.stats[0] -= cmd >> 8 & 0xFF;
                if (this.stats[0] <= 0) {
                    this.stats[0] = 0;
                }
                this.alertNearby(other, cmd);
                if (GameCanvas.hasFixedStart && this.state[6] == 0) {
                    this.setState((byte)4, null);
                }
                else if ((this.flags & 0x20) == 0x0 && this.state[6] == 0 && this.state[3] == 0) {
                    this.setState((byte)4, other);
                }
                if (other == null) {
                    this.targetX = this.posX;
                    this.targetY = this.posY;
                }
                else {
                    this.targetX = other.posX;
                    this.targetY = other.posY;
                }
                if (this.stats[0] <= 0) {
                    this.processCommand(8, this);
                    break;
                }
                break;
            }
            // Event 8 kills the actor. Flag-32 actors not tracked by a mission revive with 35
            // health and chase the player unless copsKillable or a fixed start. A tracked
            // unflagged actor lowers activeCount and fails the mission unless the script opcode is
            // 1 or 2.
            case 8: {
                if (!GameCanvas.copsKillable && (this.flags & 0x20) != 0x0 && !GameCanvas.hasFixedStart && this.spawnTag < 0) {
                    this.stats[0] = 35;
                    this.setState((byte)4, GameCanvas.player);
                    break;
                }
                if (this.spawnTag >= 0 && (this.flags & 0x20) == 0x0) {
                    --GameCanvas.activeCount;
                    this.spawnTag = -1;
                    if (GameCanvas.scriptOpcode != 2 && GameCanvas.scriptOpcode != 1) {
                        GameCanvas.failMission();
                    }
                }
                // The body becomes state 10 with a list-0 node and a lifetime of 200 (two ticks),
                // flags 1, no motion and an axis facing. Command 13 first drops its item.
                GameCanvas.moveToFirstList(2, this, 0);
                if (!GameCanvas.hasFixedStart) {
                    this.processCommand(13, null);
                }
                GameCanvas.handleEvent(this, 8);
                GameCanvas.freeNode(this.state[10], this.state[9]);
                this.state[9] = GameCanvas.allocNode((byte)0, this);
                this.state[10] = 0;
                this.state[0] = 10;
                this.stateTimer = 0;
                this.targetX = 200;
                this.flags = 1;
                this.stats[0] = 0;
                this.velX = 0;
                this.velY = 0;
                this.speed = 0;
                this.state[1] = (byte)(this.state[1] & 0xFC);
                this.updateSpriteIndex();
                if (GameCanvas.bloodEnabled && !GameCanvas.hasFixedStart) {
                    GameCanvas.spawnSprite(GameCanvas.sprites[20], 0, 0, this.posX, this.posY + 2, 0);
                    break;
                }
                break;
            }
            // Event 7 is a melee hit. A pathing actor not already attacking switches to fleeing
            // (kind 2 and up) or to waiting for the player's attack (6). Health then drops, and a
            // surviving actor shows one hit frame through flag 0x1000000.
            case 7: {
                if ((this.state[2] != -1 || this.state[4] != -1) && this.state[6] != 7) {
                    this.setSpeed(0);
                    this.setState((this.state[12] >= 2) ? ((byte)4) : ((byte)6), other);
                }
                if (this.stats[0] <= 0) {
                    break;
                }
                this.stats[0] -= cmd >> 8 & 0xFF;
                if (this.stats[0] <= 0) {
                    this.stats[0] = 0;
                    this.knockBackFrom(other, true);
                    this.flags |= 0x400;
                    this.updateSpriteIndex();
                    break;
                }
                if ((this.flags & 0x8) == 0x8) {
                    this.flags &= 0xFFFFFFF7;
                }
                this.flags |= 0x1000000;
                this.updateSpriteIndex();
                break;
            }
            // Event 13 drops the item kind in state[8] as a new state-2 actor 515 units lower,
            // with its amount in stats[9]. The kind is then cleared, so the item drops only once.
            case 13: {
                if (this.state[8] >= 0) {
                    final Actor drop = GameCanvas.obtainActor(0);
                    this.copyTo(drop);
                    drop.posY += 515;
                    drop.state[0] = 2;
                    drop.flags = 0;
                    drop.stats[9] = 1;
                    // Type 6 carries 10 to 50, type 7 keeps 1, other types 1 to 5.
                    if (this.state[8] == 6) {
                        drop.stats[9] = (short)GameCanvas.randomRange(10, 50);
                    }
                    else {
                        if (this.state[8] != 7) {
                            drop.stats[9] = (short)GameCanvas.randomRange(1, 5);
                        }
                    }
                    drop.velX = 0;
                    drop.velY = 0;
                    drop.speed = 0;
                    drop.state[1] = 0;
                    drop.setSprite(GameCanvas.sprites[18]);
                    drop.state[12] = this.state[8];
                    drop.updateSpriteIndex();
                    drop.state[9] = GameCanvas.allocNode((byte)0, drop);
                    drop.state[10] = 0;
                    this.state[8] = -1;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Pushes this actor away from other with a 12-pixel bias on each axis. dx 0 and dy 2560 give
     * steps (3072, 5632), 35 pixel steps, and a velocity of 32 * 87 = 2784 by 32 * 160 = 5120. The
     * full form also adds a sideways part from other's speed, faces the push, slows other to 80%
     * and moves once through updateAi.
     */
    private void knockBackFrom(final Actor other, final boolean pushOnly) {
        final int dx = this.posX - other.posX;
        final int dy = this.posY - other.posY;
        final int stepX = dx + (12 * ((dx >= 0) ? 1 : -1) << 8);
        final int stepY = dy + (12 * ((dy >= 0) ? 1 : -1) << 8);
        final int steps = (Math.abs(stepY) + Math.abs(stepX) >> 8) + 1;
        this.velX = 32 * (stepX / steps);
        this.velY = 32 * (stepY / steps);
        // With pushOnly set only the push is applied; heading, the sideways term, the other actor's
        // slowdown and updateAi are skipped.
        if (pushOnly) {
            return;
        }
        this.velX += Math.abs(other.velY) * ((stepX >> 8) + ((stepX >= 0) ? 1 : -1)) / (steps << 1);
        this.velY += Math.abs(other.velX) * ((stepY >> 8) + ((stepY >= 0) ? 1 : -1)) / (steps << 1);
        // Facing from the push: 12 when velY is positive and 4 when it is negative, otherwise 0 or
        // 8 by the sign of velX. -4 is stored first and wrapped to 12 below.
        this.state[1] = 0;
        if (this.velY > 0) {
            this.state[1] = -4;
        }
        else if (this.velY < 0) {
            this.state[1] = 4;
        }
        else if (this.velX > 0) {
            this.state[1] /= 2;
        }
        else if (this.velX < 0) {
            this.state[1] = (byte)(8 - this.state[1] / 2);
        }
        if (this.state[1] < 0) {
            this.state[1] += 16;
        }
        other.velX = (other.velX << 3) / 10;
        other.velY = (other.velY << 3) / 10;
        this.updateAi();
    }
    
    /**
     * Lowers health by dmg unless GameCanvas.isUnlocked(2) shields the player's vehicle. At 0 the
     * burning animation starts, and later hits add dmg * 50 to charge, which brings the explosion
     * in tick sooner: a hit of 4 adds 200, worth two ticks.
     */
    final void takeDamage(final int dmg) {
        if (GameCanvas.isUnlocked(2) && this.state[0] == 4) {
            return;
        }
        this.stats[0] -= dmg;
        if (this.stats[0] <= 0) {
            this.stats[0] = 0;
            if (this.state[13] < 0) {
                this.state[13] = 0;
                this.charge = 0;
            }
            else {
                this.charge += dmg * 50;
            }
        }
        else if (this.state[11] < 0 && this.stats[0] <= 13) {
            // claim a free effect slot (one bit per slot in usedEffectSlots), or -1 if all are taken
            byte slot = 0;
            byte next;
            while (true) {
                if (slot < 8) {
                    if ((Actor.usedEffectSlots & 1 << slot) != 0x0) {
                        ++slot;
                    }
                    else {
                        // The slot is placed a third of the body length ahead of the centre along
                        // heading, and updateEffect moves it again each time its animation loops.
                        Actor.effects[slot].x = this.getCenterX() + (this.stats[8] / 3 >> 8) * GameCanvas.cos(this.heading >> 8);
                        Actor.effects[slot].y = this.getCenterY() + (this.stats[8] / 3 >> 8) * GameCanvas.sin(this.heading >> 8);
                        Actor.usedEffectSlots |= 1 << slot;
                        next = slot;
                        break;
                    }
                }
                else {
                    next = -1;
                    break;
                }
            }
            state[11] = next;
        }
        // A mission actor with flag 0x800, whose state[2] is not 0 and that is fleeing below 20
        // health, ejects its occupants. Each pass forces state 7 so that command 2 takes its eject
        // branch, which parks the vehicle, so up to two state-9 actors appear.
        if ((this.flags & 0x800) != 0x0 && this.state[2] != 0 && this.state[6] == 4 && this.stats[0] < 20) {
            for (int pass = 0; pass < 2; ++pass) {
                this.state[0] = 7;
                this.processCommand(2, null);
            }
        }
    }
    
    /**
     * Reports progress events only when the attacker is the player on foot (5) or driving (4): 2
     * for a hit, 4 for a flag-32 victim, 3 and 5 for a kill. Kills of 0x800 actors are also
     * forwarded to the canvas.
     */
    private void alertNearby(final Actor other, final int cmd) {
        if (other == null || (other.state[0] != 5 && other.state[0] != 4)) {
            return;
        }
        GameCanvas.addProgress(2);
        if ((this.flags & 0x20) != 0x0 && this.state[0] != 6) {
            GameCanvas.addProgress(4);
        }
        if (this.stats[0] <= 0) {
            GameCanvas.addProgress(3);
            if ((this.flags & 0x20) != 0x0 && this.state[0] != 6) {
                GameCanvas.addProgress(5);
            }
            if ((this.flags & 0x800) == 0x800) {
                GameCanvas.handleEvent(this, cmd);
            }
        }
    }
    
    /**
     * Places this actor beside other and turns it relative to other's facing; only state-9 and
     * state-5 actors can be placed. Up to four spots around other's body are tried, rotated by its
     * facing and widened by this actor's 14 by 10 pixel box. The first spot with no wall or list-3
     * actor is kept; if the last spot fails, the actor stands on other's position. The result is
     * true for any state-5 or state-9 actor.
     */
    private boolean tryStepAside(final Actor other, final boolean allSides) {
        if (this.state[0] != 9 && this.state[0] != 5) {
            return false;
        }
        final int dir = other.state[1] << 4;
        // try the four sides of the other actor in turn until a free spot is found
        for (int k = allSides ? 0 : 1; k < 4; ++k) {
            int ox = 0;
            int oy = 0;
            if (k == 0) {
                ox += other.stats[8] * GameCanvas.cos(dir) / 12 - other.stats[9] * GameCanvas.sin(dir) / 2 >> 8;
                oy += -other.stats[9] * GameCanvas.cos(dir) / 2 - other.stats[8] * GameCanvas.sin(dir) / 12 >> 8;
                ox -= 3584 * GameCanvas.sin(dir) >> 8;
                oy -= 2560 * GameCanvas.cos(dir) >> 8;
                this.state[1] = (byte)(other.state[1] + 4 & 0xF);
            }
            else if (k == 1) {
                ox += other.stats[8] * GameCanvas.cos(dir) / 12 + other.stats[9] * GameCanvas.sin(dir) / 2 >> 8;
                oy += other.stats[9] * GameCanvas.cos(dir) / 2 - other.stats[8] * GameCanvas.sin(dir) / 12 >> 8;
                ox += 3584 * GameCanvas.sin(dir) >> 8;
                oy += 2560 * GameCanvas.cos(dir) >> 8;
                this.state[1] = (byte)(other.state[1] + 12 & 0xF);
            }
            else if (k == 2) {
                ox += other.stats[8] * GameCanvas.cos(dir) / 2 - other.stats[9] * GameCanvas.sin(dir) / 12 >> 8;
                oy += -other.stats[9] * GameCanvas.cos(dir) / 12 - other.stats[8] * GameCanvas.sin(dir) / 2 >> 8;
                ox += 3584 * GameCanvas.cos(dir) >> 8;
                oy -= 2560 * GameCanvas.sin(dir) >> 8;
                this.state[1] = (byte)(other.state[1] & 0xF);
            }
            else {
                ox += -other.stats[8] * GameCanvas.cos(dir) / 2 - other.stats[9] * GameCanvas.sin(dir) / 12 >> 8;
                oy += -other.stats[9] * GameCanvas.cos(dir) / 12 + other.stats[8] * GameCanvas.sin(dir) / 2 >> 8;
                ox -= 3584 * GameCanvas.cos(dir) >> 8;
                oy += 2560 * GameCanvas.sin(dir) >> 8;
                this.state[1] = (byte)(other.state[1] + 8 & 0xF);
            }
            this.posX = other.posX + ox;
            this.posY = other.posY + oy;
            // The exiting actor moves by the same offset so it stays with this actor; when it is
            // this actor, it is already placed.
            if (GameCanvas.savedPlayer != null && GameCanvas.savedPlayer != this) {
                GameCanvas.savedPlayer.posX += ox;
                GameCanvas.savedPlayer.posY += oy;
            }
            this.buildSweepBoxes();
            // For the saved player, a spot also needs its top edge, posY - stats[3], to be at 0 or
            // more.
            if ((this != GameCanvas.savedPlayer || this.posY >= Math.max(0, this.posY - this.stats[3]) + this.stats[3]) && !this.slideAlongWalls(false) && !this.collideWith(GameCanvas.layers[3], true, false)) {
                break;
            }
            if (k != 3) {
                continue;
            }
            this.posX = other.posX;
            this.posY = other.posY;
        }
        return true;
    }



    public static int globalCounter = 0;

    // The low byte of cmd selects the event; the next byte carries its amount.
    private void handlePlayerEvent(int cmd, Actor other) {
        // Only the on-foot player reaches this method, through the state-5 case of processCommand.
        switch (cmd & 0xFF) {
            // Event 0 ends the attack pose. It is also what every command becomes during a
            // cinematic.
            case 0:
                this.flags &= -9;
                updateSpriteIndex();
                break;
            // Event 1 takes the vehicle other. It needs a distance within 75 pixels and a vehicle
            // speed of 1366 or less. The player first stops and holds (flag 0x200), then gets in
            // after a wait on holdTimer; the vehicle becomes state 4 and GameCanvas.player.
            case 1:
                int otherDistSq;
                if ((otherDistSq = distanceSquaredTo(other)) < 0 || otherDistSq > 5625) {
                    GameCanvas.playerTurn = true;
                    this.flags &= -513;
                    return;
                }
                GameCanvas.playerTurn = false;
                target = other;
                // Beyond a squared distance of 1600 (40 units), a new distance is only recorded in
                // the shared lastFarDistance, and the hold bit is dropped. The hold goes on only when
                // the same far distance comes back on a later call, or once the other actor is
                // within 40.
                if (otherDistSq > 1600 && otherDistSq != lastFarDistance) {
                    this.flags &= -513;
                    lastFarDistance = otherDistSq;
                    return;
                }
                // A vehicle moving faster than 1366 cannot be taken: the attempt is dropped and
                // the vehicle switches to substate 10.
                if (other.speed > 1366) {
                    GameCanvas.playerTurn = true;
                    target = null;
                    GameCanvas.nearbyVehicle = null;
                    GameCanvas.holdTimer = 0;
                    this.flags &= -513;
                    this.flags &= -9;
                    updateSpriteIndex();
                    other.state[6] = 10;
                    return;
                }
                // First contact: command 3 makes the vehicle react, and the player stops and
                // holds. holdTimer restarts, and the following calls wait on it.
                if ((this.flags & 512) == 0) {
                    other.processCommand(3, this);
                    if (other.state[0] != 6) {
                        this.flags |= 8;
                    }
                    this.speed = 0;
                    updateVelocity();
                    updateSpriteIndex();
                    this.flags |= 512;
                    GameCanvas.holdTimer = 0;
                    return;
                }
                // An AI vehicle's occupant is ejected first. For a flag-32 vehicle this happens
                // after 375 (about 4 ticks) and also ends the attempt with the player's flags
                // reset to 2; other vehicles wait 1500. A parked vehicle needs 750.
                if (other.state[0] == 7) {
                    if ((other.flags & 32) == 32 && GameCanvas.holdTimer > 375) {
                        other.processCommand(2, other);
                        GameCanvas.queueTrack(10);
                        GameCanvas.playerTurn = true;
                        this.flags = 2;
                        updateSpriteIndex();
                        return;
                    }
                    if (GameCanvas.holdTimer < 1500) {
                        return;
                    }
                    other.processCommand(2, other);
                } else if (GameCanvas.holdTimer < 750) {
                    return;
                }
                if ((other.flags & 1048576) == 0) {
                    GameCanvas.queueTrack(6);
                }
                other.flags |= 1048576;
                GameCanvas.savedPlayer = this;
                GameCanvas.freeNode(this.state[10], this.state[9]);
                this.state[9] = 0;
                this.state[10] = -1;
                GameCanvas.player = other;
                GameCanvas.focusSprite = other;
                other.state[0] = 4;
                // Heading from facing: facing 4 gives (256 - 64) << 8 = 0xC000.
                other.heading = 256 - (other.state[1] << 4) << 8;
                other.state[17] = 0;
                other.turnRate = 0;
                other.spawnCellRef = -1;
                other.state[6] = 0;
                other.updateSpriteIndex();
                GameCanvas.onFoot = false;
                GameCanvas.playerTurn = true;
                GameCanvas.handleEvent(other, 1);
                // vehicleClass selects the gear-table row for this vehicle kind, read from
                // GameCanvas.mapTiles.
                vehicleClass = GameCanvas.mapTiles[0][other.state[14] * 3 + 2] - 158;
                pendingFacing = -1;
                GameCanvas.redrawFlags |= 4;
                GameCanvas.redrawFlags |= 2;
                break;
            // Event 4 fires weapon state[3], or slot 3 while driving, at other. It fires at most
            // once per GameCanvas.actionTimes interval and not while reloading; a hidden victim is
            // not shot at all.
            case 4:
                if (other != null && other.isHidden()) {
                    return;
                }
                Actor victim = other;
                Actor shooter = this;
                shooter.target = victim;
                byte weaponSlot;
                weaponSlot = shooter.state[3];
                if (shooter.state[0] == 4) {
                    weaponSlot = 3;
                }
                fire:
                if (!GameCanvas.reloadPending && shooter.stateTimer > GameCanvas.actionTimes[weaponSlot]) {
                    if (shooter.state[3] == 1 || shooter.state[3] == 2 || shooter.state[3] == 4) {
                        GameCanvas.playEffect(10);
                    }
                    int currAmmo = GameCanvas.ammoCounts[weaponSlot];
                    shooter.stateTimer = 0;
                    if (weaponSlot == 0) {
                        if (victim != null) {
                            shooter.state[1] = victim.posX - shooter.posX > 0 ? (byte) 0 : (byte) 8;
                        }
                    } else {
                        // Ammo is taken before the shot. reloadPending starts when the low 16 bits
                        // reach 0 while higher bits remain.
                        if (currAmmo <= 0 || --currAmmo < 0) {
                            break fire;
                        }
                        GameCanvas.ammoCounts[weaponSlot] = currAmmo;
                        GameCanvas.redrawFlags |= 4;
                        if ((currAmmo & 65535) == 0 && (currAmmo & -65536) != 0) {
                            GameCanvas.reloadPending = true;
                        }
                    }
                    if ((shooter.flags & 24) != 24) {
                        shooter.flags |= 24;
                        shooter.updateSpriteIndex();
                    }
                    GameCanvas.syncTick = GameCanvas.frameCounter;
                    GameCanvas.handleEvent(GameCanvas.player, 4);
                    // The track is queued for any weapon shot, and for bare hands only when the
                    // locked target overlaps the player.
                    if (weaponSlot != 0 || weaponSlot == 0 && GameCanvas.overlaps(GameCanvas.player, GameCanvas.lockedTarget, 15, 3)) {
                        GameCanvas.queueTrack(0);
                    }
                    if (victim != null) {
                        int shotDamage;
                        shotDamage = GameCanvas.weaponDamage[weaponSlot];
                        // Bare hands only hit state-9 victims whose ±3 pixel vertical span meets
                        // the shooter's and that are within 15 pixels horizontally; both then turn
                        // to face each other.
                        if (weaponSlot == 0) {
                            int shooterTop = (shooter.posY >> 8) - 3;
                            int shooterBottom = (shooter.posY >> 8) + 3;
                            int victimTop = (victim.posY >> 8) - 3;
                            int victimBottom = (victim.posY >> 8) + 3;
                            int inRange = shooterBottom < victimTop ? 0 : (shooterTop > victimBottom ? 0 : (shooter.posX - victim.posX >> 8 >= -15 && shooter.posX - victim.posX >> 8 <= 15 ? 1 : 0));
                            if (weaponSlot != 0 || inRange != 0) {
                                if (victim.state[0] == 9) {
                                    if (victim.posX - shooter.posX > 0) {
                                        shooter.state[1] = 0;
                                        victim.state[1] = 8;
                                    } else {
                                        shooter.state[1] = 8;
                                        victim.state[1] = 0;
                                    }
                                    victim.processCommand((shotDamage & 255) << 8 | 7, shooter);
                                    GameCanvas.playEffect(11);
                                }
                            }
                        } else {
                            int distance;
                            int hX = 0;
                            int hY = 0;
                            distance = shooter.distanceSquaredTo(victim);
                            // Beyond 30 pixels (squared 900) a shot misses with
                            // GameCanvas.missChance[slot] percent, except for slot 5.
                            if (weaponSlot != 5 && distance > 900 && GameCanvas.randomRange(0, 100) < GameCanvas.missChance[weaponSlot]) {
                                if (weaponSlot > 1) {
                                    GameCanvas.spawnEffect(victim.getCenterX() + (GameCanvas.randomRange(-32, 33) << 8), victim.getCenterY() + (GameCanvas.randomRange(-32, 33) << 8), 0);
                                }
                            } else {
                                int dx;
                                int dy;
                                dx = shooter.posX - victim.posX;
                                dy = shooter.posY - victim.posY;
                                // The hit effect sits 8 pixels (2048) from the victim's centre on
                                // the side away from the shooter, on the axis of the larger
                                // distance.
                                if (victim.state[0] == 9) {
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        hX = -(dx >= 0 ? 1 : -1) << 11;
                                    } else {
                                        hY = -(dy >= 0 ? 1 : -1) << 11;
                                    }
                                    GameCanvas.spawnEffect(victim.getCenterX() + hX, victim.getCenterY() + hY, 1);
                                    // Point-blank shots against state 9 get 15 extra damage.
                                    // weaponDamage[weaponSlot] + 15 must stay below 256 to survive the &
                                    // 255 below.
                                    if (distance < 900) {
                                        shotDamage += 15;
                                    }
                                } else if (victim.state[0] == 7 || victim.state[0] == 6) {
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        hX = -(dx >= 0 ? 1 : -1) << 11;
                                    } else {
                                        hY = -(dy >= 0 ? 1 : -1) << 11;
                                    }
                                    GameCanvas.spawnEffect(victim.getCenterX() + hX, victim.getCenterY() + hY, 0);
                                }
                                // Slot 5 blasts around the victim at a small random offset toward
                                // the shooter; the other slots send command 6 with the damage.
                                if (weaponSlot == 5) {
                                    GameCanvas.spawnEffect(victim.getCenterX(), victim.getCenterY(), 3);
                                    GameCanvas.applyBlast(victim.posX + (dx >= 0 ? 1 : -1) * (GameCanvas.randomRange(1, 4) * GameCanvas.randomRange(1, 4) << 8), victim.posY + (dy >= 0 ? 1 : -1) * (GameCanvas.randomRange(1, 4) * GameCanvas.randomRange(1, 4) << 8), shotDamage, 22500, shooter);
                                    GameCanvas.spawnSprite(GameCanvas.sprites[21], 25, 0, victim.posX, victim.posY, 0);
                                } else {
                                    if (weaponSlot > 1) {
                                        GameCanvas.spawnEffect(victim.getCenterX() + (dx >= 0 ? 1 : -1) * (GameCanvas.randomRange(10, 24) << 8), victim.getCenterY() + (dy >= 0 ? 1 : -1) * (GameCanvas.randomRange(10, 24) << 8), 0);
                                    }
                                    victim.processCommand((shotDamage & 255) << 8 | 6, shooter);
                                }
                            }
                        }
                    } else if (weaponSlot >= 1) {
                        int hitX = -1;
                        int hitY = -1;
                        // With no victim, the shot lands 2560 (10 units) inside the view edge the
                        // shooter faces. That edge is cameraX + 45056 for direction 0, cameraY for 1,
                        // cameraX for 2 and cameraY + 44032 for 3.
                        switch (shooter.getDirection()) {
                            case 0:
                                hitX = GameCanvas.cameraX + 45056 - 2560;
                                hitY = shooter.posY;
                                break;
                            case 1:
                                hitX = shooter.posX;
                                hitY = GameCanvas.cameraY + 2560;
                                break;
                            case 2:
                                hitX = GameCanvas.cameraX + 2560;
                                hitY = shooter.posY;
                                break;
                            case 3:
                                hitX = shooter.posX;
                                hitY = GameCanvas.cameraY + 44032 - 2560;
                                break;
                        }
                        if (weaponSlot == 5) {
                            GameCanvas.applyBlast(hitX, hitY, GameCanvas.weaponDamage[5], 22500, shooter);
                            GameCanvas.spawnEffect(hitX, hitY, 3);
                            GameCanvas.spawnSprite(GameCanvas.sprites[21], 25, 0, hitX, hitY, 0);
                        } else {
                            GameCanvas.spawnEffect(hitX, hitY, 0);
                        }
                    }
                }
                // Out of ammo: the next slot with ammo is chosen, cycling through all 6. If none
                // has any, a message is shown and bare hands (0) are taken.
                if (GameCanvas.ammoCounts[this.state[3]] <= 0 && this.state[3] != 0) {
                    byte startWeapon = this.state[3];
                    do {
                        this.state[3]++;
                        this.state[3] %= 6;
                    } while (GameCanvas.ammoCounts[this.state[3]] <= 0 && this.state[3] != startWeapon);
                    if (this.state[3] == startWeapon) {
                        GameCanvas.addMessage(GameCanvas.getString(62), 0, true);
                        this.state[3] = 0;
                        break;
                    } else {
                        if (this.state[3] == 5) {
                            GameCanvas.aimAheadOfPlayer();
                        }
                        GameCanvas.redrawFlags |= 4;
                        break;
                    }
                }
                break;
            // Event 6 is a shot: damage comes from the second byte, plus 6 while nearbyVehicle is
            // set outside the player's turn, and command 8 follows at 0.
            case 6:
                if (GameCanvas.isUnlocked(1)) {
                    return;
                }
                this.stats[0] -= (cmd >> 8 & 255);
                if (!GameCanvas.playerTurn && GameCanvas.nearbyVehicle != null) {
                    this.stats[0] -= 6;
                }
                GameCanvas.redrawFlags |= 258;
                if (this.stats[0] <= 0) {
                    this.stats[0] = 0;
                    processCommand(8, other);
                    break;
                }
                break;
            // Event 7 is a melee hit: the player stops, loses health and dies through command 8 at
            // 0.
            case 7:
                setSpeed(0);
                if (this.stats[0] > 0) {
                    this.stats[0] -= (cmd >> 8 & 255);
                    if (this.stats[0] <= 0) {
                        this.stats[0] = 0;
                        processCommand(8, other);
                        return;
                    }
                    // A hit clears flag 0x8 and sets 0x1000000. updateSpriteIndex turns that into a
                    // single hit frame and then clears it.
                    if ((this.flags & 0x8) == 0x8) {
                        this.flags &= -9;
                    }
                    this.flags |= 16777216;
                    updateSpriteIndex();
                }
                GameCanvas.redrawFlags |= 258;
                break;
            case 8:
                // The static GameCanvas.playerKilled makes death run only once until something resets it.
                if (GameCanvas.playerKilled) break;
                this.speed = 0;
                this.flags = 2;
                this.stats[0] = 0;
                GameCanvas.frameCounter = 0;
                updateVelocity();
                updateSpriteIndex();
                if (GameCanvas.bloodEnabled && !GameCanvas.hasFixedStart) {
                    GameCanvas.spawnSprite(GameCanvas.sprites[20], 0, 0, this.posX, this.posY + 2, 0);
                }
                if (other != null) {
                    GameCanvas.savedPlayer = other;
                }
                GameCanvas.playerKilled = true;
                // Death costs 100 points, with the score floored at 0.
                if (GameCanvas.score >= 100) {
                    GameCanvas.score -= 100;
                } else {
                    GameCanvas.score = 0;
                }
                GameCanvas.clearKeys();
                // Death ends the round only when GameCanvas.activeScript is above 0, whereas case 11 also ends
                // it at 0.
                if (GameCanvas.activeScript > 0) {
                    GameCanvas.failMission();
                    return;
                }
                break;
            // Event 9 enters the area of hitZone like command 9 in the vehicle branch, but carries
            // no vehicle data.
            case 9: {
                GameCanvas.returnArea = GameCanvas.levelIndex;
                GameCanvas.levelIndex = (byte) GameCanvas.entityLayouts[GameCanvas.layoutIndex][GameCanvas.hitZone * 5 + 2];
                GameCanvas.startCell = (byte) (GameCanvas.entityLayouts[GameCanvas.layoutIndex][GameCanvas.hitZone * 5 + 2] >> 8);
                GameCanvas.startPoint = (byte) (GameCanvas.entityLayouts[GameCanvas.layoutIndex][GameCanvas.hitZone * 5 + 2] >> 16);
                GameCanvas.animSpeed = 0;
                GameCanvas.setState(6);
                break;
            }
            // Event 10 is damage read with an unsigned shift. Any nonzero amount adds redraw bit
            // 0x100 to bit 0x2.
            case 10:
                if (GameCanvas.isUnlocked(1)) {
                    return;
                }
                this.stats[0] -= (cmd >>> 8 & 255);
                GameCanvas.redrawFlags |= 2;
                if ((cmd >>> 8 & 255) > 0) {
                    GameCanvas.redrawFlags |= 256;
                }
                if (this.stats[0] <= 0) {
                    this.stats[0] = 0;
                    processCommand(8, null);
                    break;
                }
                break;
            // Event 11 arrests the player: it stops with the knock-back flag 0x400, the round
            // ends, and every positive ammo count is cleared.
            case 11:
                this.speed = 0;
                this.flags = 2;
                this.flags |= 1024;
                updateVelocity();
                updateSpriteIndex();
                GameCanvas.playerArrested = true;
                GameCanvas.onMissionEnd();
                for (int i = 0; i < GameCanvas.ammoCounts.length; ++i) {
                    if (GameCanvas.ammoCounts[i] > 0) {
                        GameCanvas.ammoCounts[i] = 0;
                    }
                }
                GameCanvas.clearKeys();
                if (GameCanvas.activeScript >= 0) {
                    GameCanvas.failMission();
                    return;
                }
                break;
            // Event 12 is a hit by a vehicle. The player is knocked back, and when the hit is fast
            // and the player was not already knocked back it also takes 10 damage (2570 is event
            // 10 with amount 10) and a hit effect. Control is taken away, and only flag 0x100 is
            // kept.
            case 12:
                knockBackFrom(other, false);
                if ((this.flags & 1024) == 0 && Math.abs(other.velX) + Math.abs(other.velY) > 1000 / GameCanvas.blastScale << 8) {
                    handlePlayerEvent(2570, other);
                    final int dirX = ((this.posX - other.posX >= 0) ? 1 : (-1)) << 11;
                    final int dirY = (this.posY - other.posY >= 0) ? 1 : (-1);
                    GameCanvas.spawnEffect(this.getCenterX() + dirX, this.getCenterY() + (dirY << 11), 1);
                }
                this.speed = 0;
                this.flags = (2 | (this.flags & 0x100));
                this.flags |= 1024;
                GameCanvas.nearbyVehicle = null;
                GameCanvas.lockedTarget = null;
                GameCanvas.playerTurn = false;
                updateSpriteIndex();
                return;
            // Event 14 puts the player into other at once, like the end of event 1 but reporting
            // event 14.
            case 14:
                if ((other.flags & 1048576) == 0) {
                    GameCanvas.queueTrack(6);
                }
                other.flags |= 1048576;
                GameCanvas.savedPlayer = this;
                GameCanvas.freeNode(this.state[10], this.state[9]);
                this.state[9] = 0;
                this.state[10] = -1;
                GameCanvas.player = other;
                GameCanvas.focusSprite = other;
                other.state[0] = 4;
                other.heading = 256 - (other.state[1] << 4) << 8;
                other.state[17] = 0;
                other.turnRate = 0;
                other.spawnCellRef = -1;
                other.state[6] = 0;
                other.updateSpriteIndex();
                GameCanvas.onFoot = false;
                GameCanvas.playerTurn = true;
                GameCanvas.handleEvent(other, 14);
                vehicleClass = GameCanvas.mapTiles[0][other.state[14] * 3 + 2] - 158;
                pendingFacing = -1;
                GameCanvas.redrawFlags |= 4;
                GameCanvas.redrawFlags |= 2;
                break;
        }
    }

    /**
     * Quarter direction 0..3 from the 16 facings. Facings without bit 1 give facing >> 2, so 0 and
     * 1 give 0 and 4 and 5 give 1. Facings 2 and 14 give 0, and every other facing with bit 1 set
     * gives 2.
     */
    public final int getDirection() {
        if ((this.state[1] & 0x2) != 0x0) {
            return (this.state[1] == 2 || this.state[1] == 14) ? 0 : 2;
        }
        return this.state[1] >> 2;
    }

    /**
     * The facing as setDirection takes it, 0 to 15; getDirection gives the quarter instead.
     */
    public final int getFacing() {
        return this.state[1];
    }

    /**
     * Sets the charge count, which tick raises by 100 and the AI compares with its thresholds;
     * the canvas gives each attacker it places a starting value.
     */
    public final void setCharge(int value) {
        this.charge = value;
    }

    public final void updateSpriteIndex() {
        int frame = -1;
        switch (this.flags & 0x3) {
            case 0:
                if (this.state[0] == 11) {
                    if (this.state[12] >= 2) {
                        frame = 15;
                        if (this.stats[0] <= 0) {
                            frame += 4;
                        }
                        frame += 244 + (this.state[12] - 2) * 20;
                    } else {
                        frame = 39;
                        if (this.stats[0] <= 0) {
                            frame += 12;
                        }
                        frame += 140 + this.state[12] * 52;
                    }
                } else {
                    frame = this.state[12];
                }
                break;
            case 1: {
                if (this.state[12] < 2) {
                    frame = (this.state[1] >> 2) * 13;
                    int base = 140 + this.state[12] * 52;
                    if ((this.animator.animIndex - base) % 13 == 11 && !this.animator.isLastFrame()) {
                        frame = this.animator.animIndex;
                        break;
                    }
                    if (this.stats[0] <= 0 || (this.flags & 1024) == 0x400) {
                        frame += 12;
                    } else if (this.speed == 0) {
                        if ((this.flags & 0x1000000) == 0x1000000) {
                            frame += 11;
                            this.flags &= -16777217;
                        } else if ((this.flags & 0x8) == 0x8) {
                            frame = idleFrame();
                        }
                    } else if ((this.flags & 0x1000000) == 0x1000000) {
                        frame += 11;
                        setSpeed(0);
                        this.flags &= -16777217;
                    } else if (this.speed < 1280) {
                        frame++;
                    } else {
                        frame += 2;
                    }
                    frame += 140 + this.state[12] * 52;
                    break;
                }
                frame = (this.state[1] >> 2) * 5;
                if (this.stats[0] <= 0 || (this.flags & 1024) == 0x400) {
                    frame += 4;
                } else if (this.speed > 0) {
                    if (this.speed < 1280) {
                        frame++;
                    } else {
                        frame += 2;
                    }
                }
                frame += 244 + (this.state[12] - 2) * 20;
                break;
            }
            case 2: {
                frame = getDirection() * 35;
                if (this.stats[0] <= 0 || (this.flags & 1024) == 0x400) {
                    frame += 32;
                    break;
                }
                if ((this.flags & 256) == 0x100) {
                    frame += 30;
                    break;
                }
                if (this.speed == 0) {
                    if ((this.flags & 0x8) == 0x8) {
                        frame = attackFrame();
                    }
                    if ((this.flags & 0x1000000) == 0x1000000) {
                        frame += 31;
                        setSpeed(0);
                        this.flags &= -16777217;
                    }
                    break;
                }
                frame += 2;
                break;
            }
            case 3:
                if (this.state[0] == 8) {
                    frame = (this.state[1] >> 1) + 16;
                    break;
                }
                frame = this.state[1] + (this.state[12] << 4);
                break;
        }
        this.animator.setAnimation(frame);
        updateSpritePosition();
    }

    private int chooseFrame(int base, final Actor target, final int axisOffset, final int firstDiagonalOffset, final int secondDiagonalOffset, final int stride, final boolean updateHeading) {
        int frame;
        if (target == null) {
            frame = base + axisOffset;
        } else {
            int roundedDir;
            int snappedStepRow;
            // With a target, the row comes from the direction towards it instead of the base.
            if ((roundedDir = GameCanvas.directionIndex(target.posX - this.posX, target.posY - this.posY)) % 3 == 0) {
                snappedStepRow = axisOffset;
            } else if (roundedDir % 3 == 1) {
                snappedStepRow = firstDiagonalOffset;
            } else {
                snappedStepRow = secondDiagonalOffset;
            }
            frame = snappedStepRow + stride * ((roundedDir + 1) % 12 / 3);
            if (updateHeading) {
                this.state[1] = (byte) (frame / stride << 2);
            }
        }
        return frame;
    }

    private int idleFrame() {
        int base = (this.state[1] >> 2) * 13;
        if (this.state[3] == 0) {
            base += 3;
        } else {
            base = chooseFrame(base, this.target, 5, 9, 7, 13, false);
        }
        if (this.target != null && (this.flags & 0x18) == 0x18) {
            ++base;
        }
        return base;
    }

    private int attackFrame() {
        int frame = getDirection() * 35;
        int rounds = 1;
        int step = this.state[3];
        if (this.state[3] == 3) {
            step = 1;
        } else if (this.state[3] > 3) {
            --step;
        }
        if (step == 0) {
            frame += 3;
            rounds = 2;
        } else {
            frame = chooseFrame(frame, GameCanvas.lockedTarget, 6, 22, 14, 35, true);
            frame += step - 1 << 1;
        }
        for (int i = 1; i <= rounds; ++i) {
            // An unfinished attack frame keeps playing and hasAttacked is set. The index returned is
            // absolute.
            if (this.animator.animIndex == frame + i && !this.animator.isLastFrame()) {
                this.hasAttacked = true;
                return this.animator.animIndex;
            }
        }
        if ((this.flags & 0x18) == 0x18) {
            frame += GameCanvas.randomRange(1, rounds + 1);
        }
        return frame;
    }

    private void updateSpritePosition() {
        this.animator.x = this.posX;
        this.animator.y = this.posY;
        final SpritePlayer sprite = this.animator;
        // Bounds come from the current frame while ticking, else the whole animation, else the
        // single frame. With none set, the bounds keep their old values.
        if (sprite.frameSet != null) {
            if (sprite.tick >= 0) {
                sprite.frameSet.getAnimFrameBounds(sprite.boundsRect, sprite.animIndex, sprite.frameIndex, sprite.x, sprite.y, 0);
            } else if (sprite.animIndex >= 0) {
                sprite.frameSet.getAnimBounds(sprite.boundsRect, sprite.animIndex, sprite.x, sprite.y, 0);
            } else if (sprite.frameIndex >= 0) {
                sprite.frameSet.getFrameBounds(sprite.boundsRect, sprite.frameIndex, sprite.x, sprite.y, 0);
            }
        }
        // The bounds are read only after the bounds call, so that call must come first.
        final int[] bounds = this.animator.boundsRect;
        this.stats[2] = (short) (this.posX - bounds[0] << 8);
        this.stats[3] = (short) (this.posY - bounds[1] << 8);
        this.stats[4] = (short) (bounds[2] - bounds[0] << 8);
        this.stats[5] = (short) (bounds[3] - bounds[1] << 8);
    }













    int tag;










    // Draws the actor with its overlays (ring, health bar, markers) and advances its animation.
    public final void draw() {
        Graphics g = GameCanvas.screenGraphics;
        if (!GameCanvas.isActorVisible(this)) return;
        if (state[0] == 5 && GameCanvas.hasFixedStart) return;

        int sx = (posX >> 8) + GameCanvas.viewOffsetX;
        int sy = (posY >> 8) + GameCanvas.viewOffsetY;
        final int bobPhase = (GameCanvas.frameCounter + sx - GameCanvas.viewOffsetX + sy - GameCanvas.viewOffsetY & 255) << 8;
        final int idx = (bobPhase / 16) & 255;

        final int bobOffset = GameCanvas.sin(idx) * 3 >> 8;

        // Type 11 actors draw a ring around their shape and, where set, a slot icon above it.
        if (state[0] == 11 && (flags & 2048) == 0
                && spawnCellRef != -1) {
            short[] shapeData = GameCanvas.collisionTable[(spawnCellRef & 0xFF)];
            int shapeEntry = (spawnCellRef >> 8)
                    & 0xFF;
            g.setColor(palette[(GameCanvas.frameCounter >> 2) % palette.length]);

            byte type = (byte) shapeData[(shapeEntry * 6) + 3];
            g.drawArc(sx + (byte) shapeData[(shapeEntry * 6) + 4],
                    sy + (shapeData[(shapeEntry * 6) + 4] >> 8),
                    (shapeData[(shapeEntry * 6) + 5] & 0xFF),
                    (shapeData[(shapeEntry * 6) + 5] >>> 8), 0, 360);
            g.drawArc(sx + (byte) shapeData[(shapeEntry * 6) + 4] - 1,
                    sy + (shapeData[(shapeEntry * 6) + 4] >> 8) - 1,
                    (shapeData[(shapeEntry * 6) + 5] & 0xFF) + 2,
                    (shapeData[(shapeEntry * 6) + 5] >>> 8) + 2, 0, 360);

            if ((type & 15) == 2 && GameCanvas.slotTable[(((type >>> 4) & 15) * 10) + 5] == -1) {
                GameCanvas.sprites[1].drawFrame(g, 5, 0, sx
                                + (byte) shapeData[(shapeEntry *
                                6) + 4] + (shapeData[(shapeEntry * 6) + 5] & 255) / 2,
                        (sy + (shapeData[(shapeEntry * 6) + 4] >> 8)) - bobOffset, 0, 0, 0);
            } else if ((type & 15) != 0) {
                GameCanvas.sprites[1].drawFrame(g, GameCanvas.slotFrames[((type & 15) * 8) + 7], 0, sx + (byte) shapeData[(shapeEntry * 6) + 4] + (shapeData[(shapeEntry * 6) + 5] & 255) / 2,
                        (sy + (shapeData[(shapeEntry * 6) + 4] >> 8)) - bobOffset,
                        0, 0, 0);
            }

            if (type != 0) {
                return;
            }
        }

        if (state[0] != 9 && state[0] != 5 && GameCanvas.bloodEnabled) {
            if (GameCanvas.mapMode && state[0] == 10 ) {
                GameCanvas.sprites[20].paintFrame(GameCanvas.mapGraphics, 0, (posX >> 8) - GameCanvas.scrollX - GameCanvas.cameraBaseX, ((posY >> 8) - GameCanvas.scrollY - GameCanvas.cameraBaseY) + 5, 0, 0, 0);
            }
        }
        if (state[0] == 2) sy -=  bobOffset + 4;
        if (state[0] == 5 && GameCanvas.logicPaused) {
            animator.setAnimation((animator.animIndex / 35) * 35);
        }

        animator.x = sx;
        animator.y = sy;
        if (overlay != null && !overlayOver) {
            drawOverlay(sx, sy);
        }
        // While flashing, the actor is left out on odd world ticks.
        if (!flashing || (GameCanvas.frameCounter & 1) == 0) {
            animator.paint(GameCanvas.screenGraphics);
        }
        if (overlay != null && overlayOver) {
            drawOverlay(sx, sy);
        }

        // Health bar above the actor.
        if (spawnTag >= 0 && attacking && stats[0] > 0 && !isHidden()) {
            int healthFill = (29 * stats[0]) / stats[1];
            GameCanvas.screenGraphics.setColor(0xffffff);
            GameCanvas.fillRect(g, sx - 15, sy, 31, 4);
            GameCanvas.screenGraphics.setColor(0xff0000);
            GameCanvas.fillRect(g, sx - 15 + 1, sy + 1, healthFill, 2);
        }

        if (isInLockedVehicle()) {
            GameCanvas.sprites[3].drawFrame(GameCanvas.screenGraphics, animator
                    .animIndex % 16, 0, sx,
                    sy, 0, 0, 0);
        }

        // Marker at the current frame's anchor point, shown on sync ticks.
        if (state[0] == 4 && ((flags & 24) == 24) &&
                (GameCanvas.syncTick == GameCanvas.frameCounter ||
                        GameCanvas.syncTick == GameCanvas.frameCounter + 1)) {
            // The animation's first 5-byte frame record names the frame; the offset of that
            // frame's first module gives the anchor.
            int anchorFrame = animator.frameSet.animFrameRecords[animator.frameSet.animFrameStart[ animator.animIndex ]*5] & 255;
            int x1 = sx + animator.frameSet.getFrameModuleX(anchorFrame, 0);
            int y1 = sy + animator.frameSet.getFrameModuleY(anchorFrame, 0);

            GameCanvas.sprites[2].paintFrame(GameCanvas.screenGraphics, 382 + (state[1] / 2), x1,
                   y1, 0, 0, 0);
        }

        if (state[0] == 6 || state[0] == 7 || state[0] == 4) {
            int vehicleCode = GameCanvas.mapTiles[0][state[14] * 3
                    + 2];
            int id = -1;
            if (vehicleCode == 158 || vehicleCode == 165) {
                id = state[1];
                int time = 0;
                if (state[6] == 7) {
                    time = GameCanvas.frameCounter;
                    time %= 4;
                } else {
                    id += 16;
                }
                GameCanvas.sprites[23].drawFrame(GameCanvas.screenGraphics, id,
                        time, sx, sy, 0, 0, 0);
            }

            if (state[13] >= 0) {
                byte idIn = state[1];
                Sprite spr = GameCanvas.sprites[(stats[0] <= 0) ? 21 : 23];

                    if (spr != null) {
                        if (state[13] >= spr.getAnimFrameCount(idIn)) {
                            state[13] = 0;
                        }
                        spr.drawFrame(GameCanvas.screenGraphics, idIn, state[13], sx,
                                sy, 0, 0,
                                0);
                        state[13] += (GameCanvas.frameCounter & 1);
                    }
            }

            // Squad members show their slot number above them.
            if (GameCanvas.inBattle && state[2] >= 0) {
                byte squadIndex = 0;
                while (GameCanvas.battleSlots[squadIndex] != this) {
                    squadIndex++;
                }
                if (squadIndex < 3) {
                    GameCanvas.sprites[24].paintFrame(g, squadIndex + 1, sx, sy - 10, 0, 0, 0);
                }
            }
        }
        if (state[0] == 3) {
            GameCanvas.sprites[17].drawFrameSimple(g, 0, posX >> 8,
                    posY >> 8, flags);
        }

        if (state[0] == 5 || state[0] == 9) {
            if ((flags & 24) != 0)  {
                // Animation to restart once the current one has played through:
                // by direction or heading, or the attack/idle set, offset for type 9.
                int animId = 0;
                if ((flags & 2) == 2) {
                    animId = getDirection() * 35;
                } else  animId = (state[1] >> 2) * 13;
                if ((flags & 8) == 8) {
                    animId = (state[0] == 5 ? attackFrame() : idleFrame());
                }

                if (state[0] == 9) animId += 140 + 52 * state[12];

                int duration;
                // Stepped by hand so the chosen animation restarts once the last frame has played.
                // A zero duration or a negative tick stops it.
                if (animator.frameSet != null && animator.tick >= 0
                        && (duration = animator.frameSet.getAnimFrameTime(animator.animIndex, animator.frameIndex)) != 0) {
                    animator.tick++;
                    if (duration <= animator.tick) {
                        animator.tick = 0;
                        animator.frameIndex++;
                        if (animator.frameIndex >= animator.frameSet.getAnimFrameCount(animator.animIndex)) {
                            animator.frameIndex = 0;
                            animator.setAnimation(animId);
                        }
                    }
                }

            } else animator.advance();
        } else {
            animator.advance();
        }
    }

    // Draws four arrowheads pointing at the actor. The colour follows health unless
    // one is given; the distance from the centre shrinks as index grows.
    public final void drawSelectionMarker(int color, int unused, int index) {
        int cx = getCenterX() >> 8;
        int cy = getCenterY() >> 8;
        int sx = cx + GameCanvas.viewOffsetX;
        int sy = cy + GameCanvas.viewOffsetY;
        Graphics g = GameCanvas.screenGraphics;
        if (color >= 0) {
            g.setColor(color);
        } else if (stats[0] <= 0) {
            g.setColor(0);
        } else if (stats[0] < stats[1] / 2) {
            g.setColor(255, (stats[0] * 255) / stats[1], 0);
        } else {
            g.setColor(255 - (((stats[0] - (stats[1] / 2)) * 255) / stats[1]), 255, 0);
        }
        int arrowDistance = (index > 12) ? 12 : 300 / ((index + 1) << 1);

        GameCanvas.drawLine(g, sx - arrowDistance, sy - 3, sx - arrowDistance, sy + 3);
        GameCanvas.drawLine(g, sx - arrowDistance + 1, sy - 2, sx - arrowDistance + 1, sy + 2);
        GameCanvas.drawLine(g, sx - arrowDistance + 2, sy - 1, sx - arrowDistance + 2, sy + 1);
        GameCanvas.drawLine(g, sx - arrowDistance + 3, sy, sx - arrowDistance + 3, sy);

        GameCanvas.drawLine(g, sx + arrowDistance, sy - 3, sx + arrowDistance, sy + 3);
        GameCanvas.drawLine(g, sx + arrowDistance - 1, sy - 2, sx + arrowDistance - 1, sy + 2);
        GameCanvas.drawLine(g, sx + arrowDistance - 2, sy - 1, sx + arrowDistance - 2, sy + 1);
        GameCanvas.drawLine(g, sx + arrowDistance - 3, sy, sx + arrowDistance - 3, sy);

        GameCanvas.drawLine(g, sx - 3, sy - arrowDistance, sx + 3, sy - arrowDistance);
        GameCanvas.drawLine(g, sx - 2, sy - arrowDistance + 1, sx + 2, sy - arrowDistance + 1);
        GameCanvas.drawLine(g, sx - 1, sy - arrowDistance + 2, sx + 1, sy - arrowDistance + 2);
        GameCanvas.drawLine(g, sx, sy - arrowDistance + 3, sx, sy - arrowDistance + 3);

        GameCanvas.drawLine(g, sx - 3, sy + arrowDistance, sx + 3, sy + arrowDistance);
        GameCanvas.drawLine(g, sx - 2, sy + arrowDistance - 1, sx + 2, sy + arrowDistance - 1);
        GameCanvas.drawLine(g, sx - 1, sy + arrowDistance - 2, sx + 1, sy + arrowDistance - 2);
        GameCanvas.drawLine(g, sx, sy + arrowDistance - 3, sx, sy + arrowDistance - 3);
    }

    // Draws corner brackets around the actor, tinted by index.
    public final void drawCornerMarkers(int unused, int index) {
        int cx = getCenterX() >> 8;
        int cy = getCenterY() >> 8;
        int sx = cx + GameCanvas.viewOffsetX;
        int sy = cy + GameCanvas.viewOffsetY;
        Graphics g;
        (g = GameCanvas.screenGraphics).setColor((index * 10) & 0xff, 255, (index * 10) & 0xff);

        GameCanvas.drawLine(g, sx - 12, sy - 12, sx - 6, sy - 12);
        GameCanvas.drawLine(g, sx - 12, sy - 12, sx - 12, sy - 6);

        GameCanvas.drawLine(g, sx - 12, sy + 12, sx - 6, sy + 12);
        GameCanvas.drawLine(g, sx - 12, sy + 12, sx - 12, sy + 6);

        GameCanvas.drawLine(g, sx + 12, sy - 12, sx + 6, sy - 12);
        GameCanvas.drawLine(g, sx + 12, sy - 12, sx + 12, sy - 6);

        GameCanvas.drawLine(g, sx + 12, sy + 12, sx + 6, sy + 12);
        GameCanvas.drawLine(g, sx + 12, sy + 12, sx + 12, sy + 6);
    }

    // Draws the animated icon at the actor's position; skipped while hidden or when flag bit 0x20000 is set.
    public final void drawStatusIcon() {
        if (isHidden()) {
            return;
        }
        animator.x = posX;
        animator.y = posY;
        int sx = posX >> 8;
        int sy = posY >> 8;
        int ox = sx + GameCanvas.viewOffsetX;
        int oy = sy + GameCanvas.viewOffsetY;
        if ((flags & 0x20000) != 0) {
            return;
        }
        GameCanvas.sprites[1].drawFrame(GameCanvas.screenGraphics, 0,
                (GameCanvas.frameCounter & 255) % GameCanvas.sprites[1].getAnimFrameCount(0), ox, oy, 0, 0, 0);
    }

    // Knock-back look, set from tick(): a flashing actor is drawn on even world ticks only, and the
    // overlay animation plays over it (or under it) until it is removed.
    private boolean flashing;
    private SpritePlayer overlay;
    private boolean overlayLoops;
    private boolean overlayOver;

    final void setFlashing(boolean on) {
        flashing = on;
    }

    // Shows animation 0 of sprite with this actor, over it or under it. Called again with the same
    // sprite it keeps the running animation; a null sprite removes it. Without loop the overlay is
    // removed after its last frame.
    final void playEffect(Sprite sprite, boolean loop, boolean over) {
        if (sprite == null) {
            overlay = null;
            return;
        }
        if (overlay == null || overlay.frameSet != sprite) {
            overlay = new SpritePlayer();
            overlay.setFrameSet(sprite);
        }
        overlayLoops = loop;
        overlayOver = over;
    }

    // Draws the overlay at the actor's screen position and advances it.
    private void drawOverlay(int sx, int sy) {
        overlay.x = sx;
        overlay.y = sy;
        overlay.paint(GameCanvas.screenGraphics);
        if (!overlayLoops && overlay.isLastFrame()) {
            overlay = null;
        } else {
            overlay.advance();
        }
    }
    // True while the animator uses sprite set 15.
    public final boolean isHidden() {
        return animator.frameSet != null && animator.frameSet == GameCanvas.sprites[15];
    }

    public final void setState(byte newState, Actor target) {
        if (state[6] != newState) {
            state[7] = state[6];
            state[6] = newState;
            this.target = target;
            stateTimer = 0;
            charge = 0;
        }
        if (state[6] == 0 && (flags & 3) != 3) {
            snapToNearestPath();
        }
        if (state[6] == 10 && !seekNearestPath(true) && !seekNearestPath(false)) {
            processCommand(2, null);
            state[0] = 6;
        }
    }

    private int alignedX() {
        // Rounds the pixel position down to a tile multiple and returns it in 8.8. With tileWidth
        // 16, posX 0x2580 (37 px) gives 0x2000.
        return (posX >> 8) / GameCanvas.tileWidth * GameCanvas.tileWidth << 8;
    }

    private int alignedY() {
        return (posY >> 8) / GameCanvas.tileHeight * GameCanvas.tileHeight << 8;
    }

    public static int getTileOriginX(int region, int nodeIndex) {
        return GameCanvas.pathData[region][nodeIndex * 5] << 8;
    }

    public static int getTileOriginY(int region, int nodeIndex) {
        return GameCanvas.pathData[region][nodeIndex * 5 + 1] << 8;
    }

    // Each node takes 5 shorts: X, Y, then two words holding packed bytes;
    // returns byte byteIndex of those two words.
    private static byte getTileByte(int region, int nodeIndex, int byteIndex) {
        if (byteIndex < 2) {
            return (byte) (GameCanvas.pathData[region][nodeIndex * 5 + 2] >>> (byteIndex << 3));
        } else {
            return (byte) (GameCanvas.pathData[region][nodeIndex * 5 + 3] >>> ((byteIndex - 2) << 3));
        }
    }

    public final void setTile(int region, int nodeIndex) {
        targetX = getTileOriginX(region, nodeIndex) + alignedX();
        targetY = getTileOriginY(region, nodeIndex) + alignedY();
        state[4] = (byte)nodeIndex;
        state[5] = (byte)region;
    }

    private void snapToNearestPath() {
        int tileX = (posX - alignedX()) >> 8;
        int tileY = (posY - alignedY()) >> 8;
        if (GameCanvas.tileIndexAt(posX, posY) < 0 ||
                GameCanvas.tileIndexAt(posX, posY) >= GameCanvas.cellTotal) {
            return;
        }
        int region = GameCanvas.tileTypeAt(posX, posY);
        int bestIndex = -1;
        int bestDist = 0x0FFFFFFF;
        if (GameCanvas.pathData[region] == null) {
            return;
        }
        short[] tile = GameCanvas.pathData[region];
        for (int i = 0; i < tile.length / 5; i++) {
            int dx = tile[i * 5] - tileX;
            int dy = tile[i * 5 + 1] - tileY;
            int dist = Math.abs(dx) + Math.abs(dy);
            if (dist < bestDist) {
                bestDist = dist;
                bestIndex = i;
            }
        }
        setTile(region, bestIndex);
    }

    public static int getPathX(int cell, int pointIndex) {
        return GameCanvas.pathNodes[cell][pointIndex * 7] << 8;
    }

    public static int getPathY(int cell, int pointIndex) {
        return GameCanvas.pathNodes[cell][pointIndex * 7 + 1] << 8;
    }

    public static short getPathValue(int cell, int pointIndex, int which) {
        int value = 0;
        switch (which) {
            case 0:
                value = GameCanvas.pathNodes[cell][pointIndex * 7 + 5] >> 16;
                break;
            case 1:
                value = (short) GameCanvas.pathNodes[cell][pointIndex * 7 + 5];
                break;
            case 2:
                value = GameCanvas.pathNodes[cell][pointIndex * 7 + 6] >> 16;
                break;
            case 3:
                value = (short) GameCanvas.pathNodes[cell][pointIndex * 7 + 6];
                break;
        }
        return (short) value;
    }

    public static int computePathX(int cell, int pointIndex, int perpDir, int extentPx) {
        int px = getPathX(cell, pointIndex);
        switch (perpDir) {
            case 0:
                px += ((GameCanvas.pathNodes[cell][pointIndex * 7 + 3] >>> 24) - 128) * 12 << 8;
                px += (extentPx >> 1) << 8;
                break;
            case 1:
                px += ((GameCanvas.pathNodes[cell][pointIndex * 7 + 4] >>> 24) - 128) * 12 << 8;
                break;
            case 2:
                px += (((GameCanvas.pathNodes[cell][pointIndex * 7 + 3] >>> 8) & 0xFF) - 128) * 12 << 8;
                px -= (extentPx >> 1) << 8;
                break;
            case 3:
                px += (((GameCanvas.pathNodes[cell][pointIndex * 7 + 4] >>> 8) & 0xFF) - 128) * 12 << 8;
                break;
        }
        return px;
    }

    public static int computePathY(int cell, int pointIndex, int perpDir, int extentPx) {
        int py = getPathY(cell, pointIndex);
        switch (perpDir) {
            case 0:
                py += (((GameCanvas.pathNodes[cell][pointIndex * 7 + 3] >>> 16) & 0xFF) - 128) * 12 << 8;
                break;
            case 1:
                py += (((GameCanvas.pathNodes[cell][pointIndex * 7 + 4] >>> 16) & 0xFF) - 128) * 12 << 8;
                py -= (extentPx >> 1) << 8;
                break;
            case 2:
                py += ((GameCanvas.pathNodes[cell][pointIndex * 7 + 3] & 0xFF) - 128) * 12 << 8;
                break;
            case 3:
                py += ((GameCanvas.pathNodes[cell][pointIndex * 7 + 4] & 0xFF) - 128) * 12 << 8;
                py += (extentPx >> 1) << 8;
                break;
        }
        return py;
    }

    public final void setPositionFromTile(int cell, int pointIndex, int perpDir) {
        posX = computePathX(cell, pointIndex, perpDir, stats[4] >> 8);
        posY = computePathY(cell, pointIndex, perpDir, stats[5] >> 8);
    }

    public final void setPositionNegated(int tx, int ty) {
        posX = GameCanvas.computeX(-tx, -ty);
        posY = GameCanvas.computeY(-tx, -ty);
    }

    public final void updateWaypoint(int cell, int pointIndex, int perpDir) {
        if (state[1] == state[15]) {
            waypointX = -1;
            waypointY = -1;
            state[3] = 0;
        } else {
            int pointX;
            int pointY;
            if (cell < 0) {
                pointX = GameCanvas.computeX(-cell, -pointIndex);
                pointY = GameCanvas.computeY(-cell, -pointIndex);
            } else {
                pointX = getPathX(cell, pointIndex);
                pointY = getPathY(cell, pointIndex);
            }
            int largeHalfW = stats[4] * 9 / 10;
            int smallHalfW = stats[4] / 4;
            int largeHalfH = stats[5] * 9 / 10;
            int smallHalfH = stats[5] / 4;
            if (GameCanvas.inBattle && state[2] >= 0) {
                smallHalfW = largeHalfW;
                smallHalfH = largeHalfH;
            }
            switch (state[1]) {
                case 0:
                    if (state[15] == 12) {
                        waypointX = pointX - largeHalfW;
                        state[3] = -1;
                    } else {
                        waypointX = pointX - smallHalfW;
                        state[3] = 1;
                    }
                    waypointY = pointY;
                    break;
                case 4:
                    waypointX = pointX;
                    if (state[15] == 0) {
                        waypointY = pointY + largeHalfH;
                        state[3] = -1;
                    } else {
                        waypointY = pointY + smallHalfH;
                        state[3] = 1;
                    }
                    break;
                case 8:
                    if (state[15] == 4) {
                        waypointX = pointX + largeHalfW;
                        state[3] = -1;
                    } else {
                        waypointX = pointX + smallHalfW;
                        state[3] = 1;
                    }
                    waypointY = pointY;
                    break;
                case 12:
                    waypointX = pointX;
                    if (state[15] == 8) {
                        waypointY = pointY - largeHalfH;
                        state[3] = -1;
                    } else {
                        waypointY = pointY - smallHalfH;
                        state[3] = 1;
                    }
                    break;
            }
        }
        if (cell < 0) {
            targetX = GameCanvas.computeX(-cell, -pointIndex);
            targetY = GameCanvas.computeY(-cell, -pointIndex);
        } else {
            targetX = computePathX(cell, pointIndex, perpDir, stats[4] >> 8);
            targetY = computePathY(cell, pointIndex, perpDir, stats[5] >> 8);
            state[4] = (byte)pointIndex;
            state[5] = (byte)cell;
        }
    }

    private boolean seekNearestPath(boolean preferForward) {
        int pixelX = posX >> 8;
        int pixelY = posY >> 8;
        int currentCell = GameCanvas.tileIndexAt(posX, posY);
        int bestCell = -1;
        int bestPointIndex = -1;
        int bestDist = 0x0FFFFFFF;
        int neighborCell = currentCell;
        int[] neighborOff = new int[] {1, -GameCanvas.chunkColumns, -1, GameCanvas.chunkColumns};
        for (int scanPass = 0; scanPass < 5; scanPass++) {
            // Odd passes are the left and right neighbours, which are only taken on the same row
            // so a cell at a row's edge doesn't wrap into the next row. Even passes rely on the
            // 0..cellTotal bounds check below.
            if ((scanPass & 1) == 0 ||
                    currentCell / GameCanvas.chunkColumns == neighborCell / GameCanvas.chunkColumns) {
                if (neighborCell >= 0 && neighborCell < GameCanvas.cellTotal && GameCanvas.pathNodes[neighborCell] != null) {
                    int[] waypoints = GameCanvas.pathNodes[neighborCell];
                    int k = 0;
                    for (int i = 0; i < waypoints.length; i += 7) {
                        int wx = waypoints[i];
                        int wy = waypoints[i + 1];
                        int dx = wx - pixelX;
                        int dy = wy - pixelY;

                        // When asked to, only take waypoints whose offset signs match
                        // the sign of the current direction's step.
                        if (preferForward) {
                            int xDir = dx >= 0 ? 1 : -1;
                            int axisSign = dirDeltas[state[1] << 1] >= 0 ? 1 : -1;
                            if (xDir != axisSign) { k++; continue; }
                            int yDir = dy >= 0 ? 1 : -1;
                            if (yDir != (dirDeltas[(state[1] << 1) + 1] >= 0 ? 1 : -1)) { k++; continue; }
                        }
                        int dist = Math.abs(dx) + Math.abs(dy);
                        if (dist < bestDist) {
                            bestDist = dist;
                            bestPointIndex = k;
                            bestCell = neighborCell;
                        }
                        k++;
                    }
                }
            }
            if (scanPass < 4) neighborCell = currentCell + neighborOff[scanPass];
        }
        // Distances are in whole pixels, since pixelX, pixelY and the waypoint coordinates are not
        // fixed point.
        if (bestDist > 300 || bestPointIndex == -1) {
            return false;
        }
        targetX = getPathX(bestCell, bestPointIndex);
        targetY = getPathY(bestCell, bestPointIndex);
        state[4] = (byte)bestPointIndex;
        state[5] = (byte)bestCell;
        int dx = targetX - posX;
        int dy = targetY - posY;
        if (Math.abs(dx) > Math.abs(dy)) {
            state[15] = (dx > 0) ? (byte)0 : 8;
        } else {
            state[15] = (dy >= 0) ? (byte)12 : 4;
        }
        byte savedDir = state[1];
        state[1] = state[15];
        if ((state[15] & 3) > 2) {
            updateWaypoint(bestCell, bestPointIndex, 3 - ((((state[15] + 4) & ~3) >> 2)));
        } else {
            updateWaypoint(bestCell, bestPointIndex, 3 - (((state[15] & ~3) >> 2)));
        }
        state[1] = savedDir;
        return true;
    }

    private boolean isNearTarget() {
        // For example, speed 6 at speedDivisor 2 gives 6, so the margin is 1200 (about 4.7 px in 8.8).
        // The *12/12 leaves the value unchanged. speedDivisor must be nonzero.
        int threshold = Math.max(2, (speed << 1) / GameCanvas.speedDivisor);
        int margin = threshold * 200 * 12 / 12;
        if (state[6] == 2 || state[6] == 3) {
            switch ((state[1] + 1) & 15 & ~3) {
                case 0:
                    if (posX > targetX - margin) return true;
                    break;
                case 4:
                    if (posY < targetY + margin) return true;
                    break;
                case 8:
                    if (posX < targetX + margin) return true;
                    break;
                case 12:
                    if (posY > targetY - margin) return true;
                    break;
            }
        } else if (posX > targetX - margin && posX < targetX + margin &&
                posY > targetY - margin && posY < targetY + margin) {
            return true;
        }
        return false;
    }

    private boolean isOutOfRange() {
        if (GameCanvas.inBattle) {
            if (state[16] < GameCanvas.routeScripts[state[2]].length) {
                int waypointIndex = GameCanvas.routeScripts[state[2]][state[16] + 1];
                int zoneIndex = GameCanvas.routeScripts[state[2]][state[16] + 2];
                int x1 = getPathX(zoneIndex, waypointIndex) - 8192;
                int y1 = getPathY(zoneIndex, waypointIndex) - 8192;
                return overlapsRect(x1, y1, x1 + 16384, y1 + 16384);
            }
            return true;
        }

        // At speedDivisor 2 this is 200, under one pixel in 8.8.
        int range = 400 / GameCanvas.speedDivisor * 12 / 12;

        switch ((state[15] + 1) & 0xF & ~0x3) { // &~3 rounds to one of the four directions
            case 0:
                if (posX > targetX - range) return true;
                break;
            case 4:
                if (posY < targetY + range) return true;
                break;
            case 8:
                if (posX < targetX + range) return true;
                break;
            case 12:
                if (posY > targetY - range) return true;
                break;
        }
        return false;
    }

    static boolean scripted;
    static boolean scriptPoint;
    static boolean frozen;
    static boolean suspended;
    public static boolean quickSwim = false;


    final void advanceScript()
    {
        if (state[16] == -1)
            state[16] = 0;
        else
            state[16] += GameCanvas.routeScripts[state[2]][state[16]] + 1;
        targetX = targetY = -1;
        if (state[16] >= GameCanvas.routeScripts[state[2]].length)
            return;
        byte operand = GameCanvas.routeScripts[state[2]][state[16]+2];	// script argument
        switch (GameCanvas.routeScripts[state[2]][state[16]+1])
        {
            case 3:
            case 10:
            {
                byte cell = GameCanvas.routeScripts[state[2]][state[16]+2+1];
                int region = GameCanvas.mapCells[cell] & 0x1f;
                targetX = getTileOriginX(region, operand) + (GameCanvas.tileToPixelX(cell) << 8);
                targetY = getTileOriginY(region, operand) + (GameCanvas.tileToPixelY(cell) << 8);
                state[4] = operand;
                state[5] = (byte) region;
                return;
            }
            case 4:
                animTimer = operand * 1000;
                stateTimer = 0;
                setSpeed(0);
                updateSpriteIndex();
                return;
            case 8:
                target = GameCanvas.findActor(2, -1, operand);
                if (target == null)
                    target = GameCanvas.findActor(3, -1, operand);
                break;
            default:
                break;
        }
    }

    private void tickAttack(boolean fromScript)
    {
        if (speed > 0)
            return;
        if (!fromScript && (flags & 8) == 0)
        {
            flags |= 8;
            updateSpriteIndex();
        }

        // Nothing fires until charge reaches the reload time for state[3], and the charge then
        // restarts from zero.
        if (charge < GameCanvas.actionTimes[state[3]])
            return;
        charge = 0;
        if (GameCanvas.isActorVisible(this))
        {
            int x = posX;
            int y = posY;
            flags |= 0x18;
            if (state[3] == 0)
            {
                byte meleeDamage = (byte) GameCanvas.weaponDamage[state[3]];
                int a;
                // step back from the player before turning to face each other
                if (Math.abs(a = GameCanvas.player.posX - posX) >> 8 <= 7)
                {
                    if (a > 0)
                        posX -= 1792;
                    else
                        posX += 1792;
                }
                state[1] = (a > 0) ? (byte) 0 : (byte) 8;
                GameCanvas.player.state[1] = (a > 0) ? (byte) 8 : (byte) 0;
                // The command number sits in the low byte and meleeDamage in the next byte. Masking with
                // 0xFF stops a negative byte from filling the high bits.
                GameCanvas.player.processCommand(7 | (meleeDamage & 0xFF) << 8, this);
            }
            else
            {
                int tx, ty;
                if (target == null)
                {
                    tx = x - facingVectors[state[1] << 1] * 88;
                    ty = y - facingVectors[(state[1] << 1) + 1] * 86;
                }
                else
                {
                    tx = target.getCenterX();
                    ty = target.getCenterY();
                }
                int dx = tx - x;
                int dy = ty - y;
                short shotSpeed;
                if (this == GameCanvas.player)
                    shotSpeed = GameCanvas.playerSpeeds[state[3]];
                else
                    shotSpeed = GameCanvas.enemySpeeds[state[3]];
                int a;
                // Skipping a zero length avoids dividing by zero when the target is the start
                // point. The velocity then has length shotSpeed: dx = 300, dy = 400 and shotSpeed 10 give
                // 6 and 8.
                if ((a = GameCanvas.isqrt(dx * dx + dy * dy)) > 0)
                {
                    int vx = dx * shotSpeed / a;
                    int vy = dy * shotSpeed / a;
                    GameCanvas.addShot(x, y, vx, vy, this);
                    if (state[3] == 3 || state[3] == 4)
                        GameCanvas.addShot(x, y, vx / 2, vy / 2, this);
                }
            }
        }
        updateSpriteIndex();
        if (fromScript)
            advanceScript();
    }

    private void adjustSpeedToTarget(boolean slow)
    {
        if (slow)
        {
            if (speed > 1000)
            {
                brake(speed - 1000);
                return;
            }
            if (speed < 1000)
            {
                accelerate(1000 - speed);
                return;
            }
        }
        else if (speed < 2050)
        {
            accelerate(2050 - speed);
        }
    }

    private void alignVelocity()
    {
        int a;
        if ((state[1] & 3) != 0)
            return;
        if ((state[1] & 4) == 0)
        {
            if (Math.abs(a = targetY - posY) <= 512)
                velY = 0;
            else
                velY = GameCanvas.chaseStep * (a >= 0 ? 1 : -1);
        }
        else
        {
            if (Math.abs(a = targetX - posX) <= 512)
                velX = 0;
            else
                velX = GameCanvas.chaseStep * (a >= 0 ? 1 : -1);
        }
    }

    public final int getCenterX()
    {
        // posX - stats[2] is the left edge and stats[4] the width, so this is the horizontal
        // centre.
        return posX - stats[2] + stats[4] / 2;
    }

    public final int getCenterY()
    {
        return posY - stats[3] + stats[5] / 2;
    }

    public final void setTarget(int x, int y)
    {
        targetX = x;
        targetY = y;
    }

    public final void setFollowTarget(Actor newTarget)
    {
        target = newTarget;
        refreshFollowTarget();
    }

    public final void refreshFollowTarget()
    {
        if (target == null)
            return;
        targetX = target.getCenterX();
        targetY = target.getCenterY();
        if (state[0] == 5 && (target.state[0] == 6 || target.state[0] == 7))
        {
            // heading >> 8 gives back the 256 - direction * 16 angle stored by setDirection. The
            // target is the vehicle's left side: above it for direction 0, left of it for 4.
            targetX += (target.stats[4]/2 >> 8) * GameCanvas.sin(target.heading >> 8);
            targetY -= (target.stats[5]/2 >> 8) * GameCanvas.cos(target.heading >> 8);
        }
    }

    public final void steerTowardTarget(int chargeLimit)
    {
        if (target == GameCanvas.player && spawnTag >= 0 && state[6] == 7)
        {
            targetX = GameCanvas.player.posX;
            targetY = GameCanvas.player.posY;
        }
        int dx = targetX - posX;
        int dy = targetY - posY;
        if (charge > chargeLimit || speed == 0)
        {
            byte dir = state[1];
            if (Math.abs(dy) < Math.abs(dx) && (Math.abs(dy) > 24 || state[6] != 7))
                setDirection((dx > 0) ? 0 : 8);
            else if (Math.abs(dy) <= 3 && state[6] == 7)
                setDirection((dx > 0) ? 0 : 8);
            else
                setDirection((dy >= 0) ? 12 : 4);

            if ((state[1] & 4) == 0)
            {
                if (Math.abs(dy) * 3 > Math.abs(dx) << 1)
                    setDirection((dy >= 0) ? 12 : 4);
            }
            else
            {
                if (Math.abs(dx) * 3 > Math.abs(dy) << 1)
                    setDirection((dx > 0) ? 0 : 8);
            }

            if (dir != state[1])
                charge = 0;
        }
    }

    private void computeFacing()
    {
        int dx = targetX - posX;
        int dy;
        if ((dy = targetY - posY) == 0)
        {
            state[15] = (dx > 0) ? (byte) 0 : (byte) 8;
            return;
        }
        int a;
        byte targetFacing;
        if ((a = Math.abs((dx << 8) / dy)) < 128)
            targetFacing = 3;
        else if (a < 256)
            targetFacing = 2;
        else if (a < 384)
            targetFacing = 1;
        else
            targetFacing = 0;
        if (dx > 0)
        {
            if (dy > 0)
                targetFacing = (byte) (16 - targetFacing);
        }
        else
        {
            if (dy > 0)
                targetFacing += 8;
            else
                targetFacing = (byte) (8 - targetFacing);
        }
        state[15] = (byte) (targetFacing & 0xF);
        // turn direction towards the target facing: -1, 0 or 1
        state[3] = (byte) ((targetFacing - state[1]) > 0 ? 1 : (targetFacing - state[1]) == 0 ? 0 : -1);
        if (Math.abs(targetFacing - state[1]) > Math.abs(targetFacing + 16 - state[1]) || Math.abs(targetFacing - state[1]) > Math.abs(targetFacing - 16 - state[1]))
            state[3] = (byte) -state[3];
    }

    public final int distanceSquaredTo(Actor otherActor)
    {
        int dx = (otherActor.posX - posX) >> 8;
        int dy = (otherActor.posY - posY) >> 8;
        return dx * dx + dy * dy;
    }

    public final int distanceSquaredToPoint(int posX, int posY)
    {
        int dx = (posX - this.posX) >> 8;
        int dy = (posY - this.posY) >> 8;
        return dx * dx + dy * dy;
    }

    /**
     * Sets the current speed of the entity.
     */
    public final void setSpeed(int newSpeed)
    {
        speed = newSpeed;
        turnRate = 0;
        updateVelocity();
    }

    public final int getSpeed()
    {
        return speed;
    }

    /**
     * Accelerates the entity.
     */
    public final void accelerate(int rate)
    {
        // previousSpeed is compared below so that nothing is
        // refreshed when the speed did not change.
        int previousSpeed = speed;
        if (state[0] == 5)
        {
            if (speed == 1536 && stateTimer < 1200)
                return;
            speed += rate > stats[6] ? stats[6] : rate;
            if (previousSpeed < 1536 && speed >= 1536)
            {
                speed = 1536;
                stateTimer = 0;
            }
            else if (speed > stats[7])
                speed = stats[7];
        }
        else
        {
            speed += rate > stats[6] ? stats[6] : rate;
            if (speed > stats[7])
                speed = stats[7];
        }

        if (speed == previousSpeed)
            return;
        // A speed change clears flags 0x18, which tickAttack sets while standing. A start from
        // rest also refreshes the sprite.
        if ((flags & 0x18) != 0)
        {
            flags &= ~0x18;
            updateSpriteIndex();
        }
        else if (previousSpeed == 0 && speed > 0)
            updateSpriteIndex();

        updateVelocity();
    }

    private void brake(int rate)
    {
        if (speed <= 0)
            return;
        speed -= (rate > 700 ? 700 : rate);
        if (speed <= 0)
        {
            speed = 0;
            updateSpriteIndex();
        }
        updateVelocity();
    }

    private void updateVelocity()
    {
        // speed / GameCanvas.speedDivisor is truncated before the multiply, so any part of speed
        // smaller than one speedDivisor step adds no velocity.
        velX = dirDeltas[state[1] << 1] * (speed / GameCanvas.speedDivisor);
        velY = dirDeltas[(state[1] << 1) + 1] * (speed / GameCanvas.speedDivisor);
    }

    private void moveByVelocity()
    {
        posX += ((((velX*100) >> 8)*12) / 12);
        posY += ((((velY*100) >> 8)*12) / 12);
    }

    private void updateAi()
    {
        moveStartX = posX;
        moveStartY = posY;

        byte dir = state[1];

        // A fully stopped actor with no turn rate is only pushed out of walls, and only when both
        // low flag bits are set. It skips the motion cases and the posY clamp.
        if (speed == 0 && velX == 0 && velY == 0 && turnRate == 0)
        {
            if ((flags & 3) == 3)
                slideAlongWalls(true);
            flags &= ~0x40;
            return;
        }

        if ((flags & 0x800) == 0 && spawnCellRef != -1)
        {
            // The upper 16 bits of spawnCellRef hold the path cell it was chosen in. Leaving that cell
            // drops it unless flag 0x800 is set.
            if (spawnCellRef >> 16 != GameCanvas.tileIndexAt(posX, posY))
                spawnCellRef = -1;
        }

        movement:
        switch (state[0])
        {
            case 1:
                break;

            case 4:
            case 6:
                moveByVelocity();
                buildSweepBoxes();
                if (state[0] == 4 && GameCanvas.isUnlocked(9))
                    break;
                slideAlongWalls(true);
                collideWith(GameCanvas.layers[2], true, true);
                collideWith(GameCanvas.layers[3], true, true);
                break;

            case 5:
                if (!GameCanvas.isUnlocked(9))
                {
                    if (!GameCanvas.playerTurn && (flags & 0x400) == 0)
                    {
                        moveByVelocity();
                        buildSweepBoxes();
                        if (!slideAlongWalls(false) && !collideWith(GameCanvas.layers[3], true, true))
                            break;
                        posX = moveStartX;
                        posY = moveStartY;
                        velX = 0;
                        velY = 0;
                        break;
                    }

                    moveByVelocity();
                    buildSweepBoxes();
                    boolean hitWall;
                    if (!(hitWall = slideAlongWalls(false)) && !collideWith(GameCanvas.layers[3], true, false)
                        && !collideWith(GameCanvas.layers[2], true, false))
                    {
                        quickSwim = false;
                        flags &= ~0xc0;
                        break;
                    }
                    posX = moveStartX;
                    posY = moveStartY;
                    if (hitWall)
                    {
                        speed--;
                        // try sliding to one side of the wall
                        if ((flags & 0x40) == 0 || (flags & 0x80) != 0)
                        {
                            flags &= ~0xc0;
                            int turn;
                            if ((state[1] & 2) == 0)
                                turn = state[1] + 12;
                            else
                                turn = state[1] + 14;
                            int slideDir = turn % 16;
                            if ((state[1] & 2) != 0 && (slideDir & 4) == 0)
                            {
                                velX = dirDeltas[slideDir << 1] * (speed / GameCanvas.speedDivisor);
                                velY = 0;
                            }
                            else
                            {
                                velX = dirDeltas[slideDir << 1] * (512 / GameCanvas.speedDivisor);
                                velY = dirDeltas[(slideDir << 1) + 1] * (512 / GameCanvas.speedDivisor);
                            }
                            moveByVelocity();
                            buildSweepBoxes();
                            if (!slideAlongWalls(false) && !collideWith(GameCanvas.layers[3], true, false))
                            {
                                flags |= 0xc0;
                                break;
                            }
                            posX = moveStartX;
                            posY = moveStartY;
                        }
                        // then to the other side
                        if ((flags & 0x40) == 0 || (flags & 0x80) == 0)
                        {
                            flags &= ~0xc0;
                            int turn;
                            if ((state[1] & 2) != 0)
                                turn = state[1] + 2;
                            else
                                turn = state[1] + 4;
                            int slideDir = turn % 16;
                            if ((state[1] & 2) != 0 && (slideDir & 4) == 0)
                            {
                                velX = dirDeltas[slideDir << 1] * (speed / GameCanvas.speedDivisor);
                                velY = 0;
                            }
                            else
                            {
                                velX = dirDeltas[slideDir << 1] * (512 / GameCanvas.speedDivisor);
                                velY = dirDeltas[(slideDir << 1) + 1] * (512 / GameCanvas.speedDivisor);
                            }
                            moveByVelocity();
                            buildSweepBoxes();
                            if (!slideAlongWalls(true) && !collideWith(GameCanvas.layers[3], true, true))
                            {
                                flags |= 0x40;
                                break;
                            }
                            posX = moveStartX;
                            posY = moveStartY;
                        }
                        speed = 0;
                        velX = 0;
                        velY = 0;
                        break;
                    }

                    Actor other;
                    if ((other = lastCollider) != this)
                    {
                        switch (other.state[0])
                        {
                            case 6:
                            case 7:
                            {
                                int left = other.posX - other.stats[2];
                                int top = other.posY - other.stats[3];
                                byte side = state[1];
                                if ((state[1] & 2) != 0)
                                {
                                    if (state[1] != 2 && state[1] != 14)
                                        side = 8;
                                    else
                                        side = 0;
                                }
                                // place the actor just beside the other one
                                if ((side & 4) == 0)
                                {
                                    targetX = left;
                                    targetY = posY;
                                    if (side == 0)
                                    {
                                        targetX += other.stats[4];
                                        targetX += 1024;
                                        targetX += 1793;
                                    }
                                    else
                                    {
                                        targetX -= 1024;
                                        targetX -= 1793;
                                    }
                                }
                                else
                                {
                                    targetX = posX;
                                    targetY = top;
                                    if (side == 12)
                                    {
                                        targetY += other.stats[5];
                                        targetY += 1281;
                                        targetY += 1024;
                                    }
                                    else
                                    {
                                        targetY -= 1281;
                                        targetY -= 1024;
                                    }
                                }
                                posX = targetX;
                                posY = targetY;
                                buildSweepBoxes();
                                if (!slideAlongWalls(false) && !collideWith(GameCanvas.layers[3], true, false))
                                {
                                    if ((flags & 0x40) == 0)
                                    {
                                        charge = 0;
                                        flags |= 0x40;
                                    }
                                    else if (charge > 200)
                                    {
                                        GameCanvas.playerTurn = false;
                                        GameCanvas.nearbyVehicle = null;
                                        GameCanvas.lockedTarget = null;
                                        state[1] = side;
                                        speed = 1792;
                                        updateVelocity();
                                        quickSwim = false;
                                        flags &= ~0x40;
                                        flags |= 0x100;
                                    }
                                    else
                                        quickSwim = true;
                                }
                                else
                                {
                                    if (collideWith(GameCanvas.layers[3], true, false))
                                        quickSwim = true;
                                    flags &= ~0x100;
                                }
                                posX = moveStartX;
                                posY = moveStartY;
                                updateSpriteIndex();
                                break movement;
                            }
                            case 9:
                            {
                                moveByVelocity();
                                if (other.velX == 0 && other.velY == 0)
                                    break movement;
                                int side;
                                if (facingVectors[state[1] << 1] == 0)
                                    side = (posX - other.posX >= 0 ? 1 : -1) * (facingVectors[(state[1] << 1) + 1] >= 0 ? 1 : -1);
                                else
                                    side = (posY - other.posY >= 0 ? 1 : -1) * -(facingVectors[state[1] << 1] >= 0 ? 1 : -1);
                                int pushDir;
                                if ((pushDir = state[1] + side * 3) < 0)
                                    pushDir += 16;
                                else
                                    pushDir %= 16;
                                other.speed = 0;
                                other.velX = dirDeltas[pushDir << 1] * (512 / GameCanvas.speedDivisor);
                                other.velY = dirDeltas[(pushDir << 1) + 1] * (512 / GameCanvas.speedDivisor);
                                other.flags |= 0x40;
                                other.stateTimer = 0;
                                break movement;
                            }
                            default:
                                break;
                        }
                    }
                    velX = 0;
                    velY = 0;
                    speed = 0;
                    break;
                }
                // falls through when cheat 9 is on (GameCanvas.isUnlocked(9))
            default:
                moveByVelocity();
                break;

            case 7:
            {
                if (state[6] != 0)
                {
                    moveByVelocity();
                    buildSweepBoxes();
                    slideAlongWalls(true);
                    if (!GameCanvas.onFoot)
                        collideWith(GameCanvas.player, false, true);
                    collideWith(GameCanvas.layers[2], true, true);
                    collideWith(GameCanvas.layers[3], true, true);
                    break;
                }

                if (state[1] != state[15] && waypointX == -1 && speed >= 800 && speed <= 1000)
                    moveByVelocity();
                else
                {
                    int stepX = stats[8] * velX / (Math.abs(velX) + Math.abs(velY) + 1);
                    int stepY = stats[8] * velY / (Math.abs(velX) + Math.abs(velY) + 1);

                    int dx = (stats[8] * GameCanvas.cos(256 - (state[1] << 4)) >> 8) / 4;
                    int dy = (stats[8] * GameCanvas.sin(256 - (state[1] << 4)) >> 8) / 4;

                    if (Math.abs(dx) + Math.abs(dy) > Math.abs(stepX) + Math.abs(stepY))
                    {
                        stepX = dx;
                        stepY = dy;
                    }

                    posX += stepX;
                    posY += stepY;
                }

                buildSweepBoxes();
                if (collideWith(GameCanvas.player, false, false) || collideWith(GameCanvas.layers[3], true, false)
                    || slideAlongWalls(true))
                {
                    if (lastCollider != null)
                    {
                        // Speed drops by 10% of stats[7] while far from lastCollider and by 20%
                        // otherwise. For stats[7] = 2000 that is 200 or 400. Below 400 the actor
                        // stops.
                        if (lastCollider.distanceSquaredToPoint(moveStartX, moveStartY) > (stats[8] >> 8) * (stats[8] >> 8) * 3 / 2)
                            speed -= stats[7] * 100 / 1000;
                        else
                            speed -= 2 * stats[7] * 100 / 1000;
                    }
                    else
                        speed -= 2 * stats[7] * 100 / 1000;
                    if (speed < 400)
                        speed = 0;
                    updateVelocity();
                    if (state[1] != state[15])
                    {
                        posX = moveStartX;
                        posY = moveStartY;
                        state[1] = dir;
                        heading = (256 - (state[1] << 4)) << 8;
                        updateVelocity();
                        updateSpriteIndex();
                        return;
                    }
                }
                posX = moveStartX;
                posY = moveStartY;

                if (speed == 0 && velX == 0 && velY == 0)
                    break;

                moveByVelocity();
                buildSweepBoxes();
                collideWith(GameCanvas.player, false, true);
                collideWith(GameCanvas.layers[3], true, true);
                collideWith(GameCanvas.layers[2], true, true);
                break;
            }
            case 9:
                moveByVelocity();
                buildSweepBoxes();
                if (!slideAlongWalls(false) && !collideWith(GameCanvas.layers[3], true, true))
                    break;
                stateTimer = 0;
                charge = 0;
                posX = moveStartX;
                posY = moveStartY;
                velX = 0;
                velY = 0;
                speed = 0;
                break;
        }
        if (posY < 6144)
            posY = 6144;
    }

    public final boolean isPastTarget()
    {
        switch (state[1] & ~3)
        {
            case 0:
                if (posX > targetX)
                    return true;
                break;
            case 4:
                if (posY < targetY)
                    return true;
                break;
            case 8:
                if (posX < targetX)
                    return true;
                break;
            case 12:
                if (posY > targetY)
                    return true;
                break;
            default:
                break;
        }
        return false;
    }

    private void applyTurnForce(boolean hard)
    {
        if (!hard && speed == 0)
            return;
        switch (flags & 3)
        {
            case 1:
                state[1] += 12;
                break;
            case 2:
                state[1] += 14;
                break;
            case 3:
                state[1] += 15;
                break;
            default:
                break;
        }
        state[1] &= 0xf;
        heading = (256 - (state[1] << 4)) << 8;
        updateVelocity();
        updateSpriteIndex();
    }

    public final void applyTurnSteer(boolean turn)
    {
        // A stopped actor does not turn. Instead, pendingFacing and the player's state[17] are
        // cleared. Otherwise the steps match applyTurnForce but go toward higher directions.
        if (speed == 0)
        {
            pendingFacing = -1;
            GameCanvas.player.state[17] = 0;
            return;
        }
        switch (flags & 3)
        {
            case 1:
                state[1] += 4;
                break;
            case 2:
                state[1] += 2;
                break;
            case 3:
                state[1] += 1;
                break;
            default:
                break;
        }
        state[1] &= 0xf;
        heading = (256 - (state[1] << 4)) << 8;
        updateVelocity();
        updateSpriteIndex();
    }

    public final void setDirection(int newDir)
    {
        if (state[1] == newDir)
            return;
        state[1] = (byte) newDir;
        heading = (256 - (state[1] << 4)) << 8;
        if (speed > 0)
            updateVelocity();
        updateSpriteIndex();
    }

    int spriteTimer;
    private int botRandom;
    private Actor targetActor;
    int spinSpeed;
    public static int[] sharedInts;
    public static byte[] sharedBytes;
    public static short[] sharedShorts;
    public static boolean sharedFlag = false;
    // Collision boxes swept by this actor, filled in by buildSweepBoxes()
    public static final int[] sweepX = new int[3];
    public static final int[] sweepY = new int[3];

    private static int halfWidth = 0;
    private static int halfHeight = 0;
    public static int sweepWidth = 0;
    public static int sweepHeight = 0;
    private static int baseAngle = 0;
    private static final int[] otherBoxX = new int[4];
    private static final int[] otherBoxY = new int[4];
    private static int[] collisionBuffer = new int[4];
    private static int lastX;
    private static int lastY;
    private static int lastDir;
    private static int restoreTimer;

    // Computes the sweep boxes used for the collision tests of this actor.
    final void buildSweepBoxes() {
        baseAngle = this.heading;
        halfWidth = halfHeight = this.stats[9] / 2;
        this.flags &= 0xfff3ffff;
        if ((this.flags & 3) == 3) {
            Actor.sweepBoxCount = 3;
            int spanX = this.stats[8] * GameCanvas.cos((256 - (this.state[1] << 4))) / 3 >> 8;
            int spanY = this.stats[8] * GameCanvas.sin((256 - (this.state[1] << 4))) / 3 >> 8;
            switch (this.state[1] % 8) {
                case 0: {
                    halfHeight = halfHeight / 7 * 10;
                    break;
                }
                case 1:
                case 7: {
                    spanY = spanY * 65 / 100;
                    halfHeight = halfHeight / 8 * 10;
                    halfWidth = halfWidth / 9 * 10;
                    break;
                }
                case 2:
                case 6: {
                    spanX = spanX * 100 / 100;
                    spanY = spanY * 80 / 100;
                    halfWidth = halfWidth / 7 * 10;
                    break;
                }
                case 3:
                case 5: {
                    spanX = spanX * 90 / 100;
                    spanY = spanY * 70 / 100;
                    halfWidth = halfWidth / 7 * 10;
                    break;
                }
                case 4: {
                    spanY = spanY * 75 / 100;
                    halfWidth = halfWidth / 8 * 10;
                    break;
                }
            }
            Actor.sweepWidth = halfWidth << 1;
            Actor.sweepHeight = halfHeight << 1;
            Actor.sweepX[0] = this.posX - halfWidth;
            Actor.sweepY[0] = this.posY - halfHeight;
            Actor.sweepX[1] = this.posX + ((this.state[17] >= 0) ? 1 : -1) * spanX - halfWidth;
            Actor.sweepY[1] = this.posY + ((this.state[17] >= 0) ? 1 : -1) * spanY - halfHeight;
            Actor.sweepX[2] = this.posX - ((this.state[17] >= 0) ? 1 : -1) * spanX - halfWidth;
            Actor.sweepY[2] = this.posY - ((this.state[17] >= 0) ? 1 : -1) * spanY - halfHeight;
        } else if (this.state[0] == 5 || this.state[0] == 9) {
            Actor.sweepWidth = 3584;
            Actor.sweepHeight = 2560;
            Actor.sweepBoxCount = 1;
            Actor.sweepX[0] = this.posX - Actor.sweepWidth / 2;
            Actor.sweepY[0] = this.posY - Actor.sweepHeight * 3 / 4;
        } else {
            Actor.sweepBoxCount = 0;
            halfWidth = (halfHeight = (Actor.sweepHeight = (Actor.sweepWidth = 0)));
        }
    }

    // Tests the sweep boxes against wall tiles and, if asked to, pushes the actor out of them.
    final boolean slideAlongWalls(boolean restitution) {
        int rotationSkew = 0;
        boolean collided = false;
        int clampX = 0;
        int clampY = 0;
        int absClampX = 0;
        int absClampY = 0;
        int box = 0;
        boolean hit;
        search:
        {
            for (; box < Actor.sweepBoxCount; box++) {
                for (int corner = 0; corner < 4; corner++) {
                    Actor.collisionBuffer[corner] = 0;
                }
                int dxSweep = Actor.sweepX[box] - Actor.sweepX[0];
                int dySweep = Actor.sweepY[box] - Actor.sweepY[0];
                for (int corner = 0; corner < 4; corner++) {
                    int probeX = Actor.sweepX[box] + corner % 2 * (Actor.sweepWidth - 512);
                    int probeY = Actor.sweepY[box] + corner / 2 * Actor.sweepHeight;
                    if (GameCanvas.collisionAt(probeX, probeY) == 3) {
                        this.flags |= 0x200000;
                        if (!restitution) {
                            lastCollider = null;
                            hit = true;
                            break search;
                        }
                        if (probeX < 0) {
                            probeX += 3072;
                        }
                        if (probeY < 0) {
                            probeY += 3072;
                        }
                        int pushY = -((probeY >> 8) % 12) + 12 * (1 - corner / 2) - 1;
                        int pushX = -((probeX >> 8) % 12) + 12 * (1 - corner % 2) - 1;
                        if (Actor.collisionBuffer[2 + corner % 2] != 0) {
                            Actor.collisionBuffer[2 + corner % 2] = 0;
                        } else {
                            Actor.collisionBuffer[2 + corner % 2] = pushY;
                        }
                        if (Actor.collisionBuffer[corner / 2] != 0) {
                            Actor.collisionBuffer[corner / 2] = 0;
                        } else {
                            Actor.collisionBuffer[corner / 2] = pushX;
                        }
                        collided = true;
                        int dir = this.speed >= 0 ? 1 : -1;
                        int skew;
                        if (corner / 2 == 0) {
                            skew = rotationSkew + dxSweep * dir / 2;
                        } else {
                            skew = rotationSkew - dxSweep * dir / 2;
                        }
                        if (corner % 2 == 0) {
                            rotationSkew = skew - dySweep * dir / 2;
                        } else {
                            rotationSkew = skew + dySweep * dir / 2;
                        }
                    }
                }
                if (collided) {
                    break;
                }
            }
            if (collided) {
                clampX = ((Math.abs(Actor.collisionBuffer[0]) > Math.abs(Actor.collisionBuffer[1])) ? Actor.collisionBuffer[0] : Actor.collisionBuffer[1]);
                clampY = ((Math.abs(Actor.collisionBuffer[2]) > Math.abs(Actor.collisionBuffer[3])) ? Actor.collisionBuffer[2] : Actor.collisionBuffer[3]);
                absClampX = Math.abs(clampX);
                absClampY = Math.abs(clampY);
                if (clampX != 0 || clampY != 0) {
                    if (clampX != 0) {
                        this.flags |= 0x40000;
                    }
                    if (clampY != 0) {
                        this.flags |= 0x80000;
                    }
                    if (clampX != 0 && absClampX <= absClampY || clampY == 0) {
                        this.posX += clampX << 8;
                        this.posY += (absClampX << 8) * ((clampY > 0) ? 1 : ((clampY == 0) ? 0 : -1));
                        if (Actor.sweepBoxCount == 3) {
                            // Impact damage scales with speed into the wall. gearTopSpeeds[0][6] must
                            // be non-zero.
                            this.takeDamage((Math.abs(this.velX) >> 8) * GameCanvas.speedDivisor * 5 / Actor.gearTopSpeeds[0][6]);
                        }
                        this.velX = 0;
                    } else {
                        this.posY += clampY << 8;
                        this.posX += (absClampY << 8) * ((clampX > 0) ? 1 : ((clampX == 0) ? 0 : -1));
                        if (Actor.sweepBoxCount == 3) {
                            this.takeDamage((Math.abs(this.velY) >> 8) * GameCanvas.speedDivisor * 5 / Actor.gearTopSpeeds[0][6]);
                        }
                        this.velY = 0;
                    }
                }
                // Starts from the angle saved by buildSweepBoxes, so repeated calls do not compound
                // the turn.
                this.heading = baseAngle;
                if (rotationSkew != 0) {
                    // The full speed is applied as a one-time turn. A fifth of it is kept in
                    // spinSpeed as leftover spin.
                    this.spinSpeed = this.speed * ((rotationSkew >= 0) ? 1 : -1);
                    this.heading += this.spinSpeed;
                    this.updateSpriteIndex();
                    this.spinSpeed /= 5;
                }
                if (Actor.sweepBoxCount == 3) {
                    if (this.speed > Actor.gearTopSpeeds[Actor.vehicleClass][2]) {
                        GameCanvas.spawnEffect(Actor.sweepX[box] + Actor.sweepWidth / 2, Actor.sweepY[box] + Actor.sweepHeight / 2, 2);
                    }
                    this.speed = (this.velY * GameCanvas.sin((256 - (this.state[1] << 4))) + this.velX * GameCanvas.cos((256 - (this.state[1] << 4))) >> 8) * GameCanvas.speedDivisor >> 8;
                }
                if (this.state[0] == 4) {
                    if (this.state[17] > 0) {
                        // Steps state[17] down until its gearTopSpeeds threshold no longer exceeds
                        // the new speed. A negative value is reset to 0, so state[17] ends at 0 or
                        // above.
                        while (this.state[17] > 0 && Actor.gearTopSpeeds[Actor.vehicleClass][this.state[17]] > this.speed) {
                            this.state[17]--;
                        }
                    } else if (this.state[17] < 0) {
                        this.state[17] = 0;
                    }
                    GameCanvas.redrawFlags |= 2;
                }
                this.flags |= 0x200000;
                lastCollider = null;
                hit = true;
            } else {
                this.flags &= 0xffdfffff;
                hit = false;
            }
        }
        if (this == GameCanvas.player) {
            if (hit) {
                this.velX >>= 1;
                this.velY >>= 1;
                this.speed >>= 1;
                // Stuck for too long: jump back to the last free position
                if (Actor.restoreTimer <= 0) {
                    this.posX = Actor.lastX;
                    this.posY = Actor.lastY;
                    this.heading = Actor.lastDir;
                    Actor.restoreTimer = 2;
                }
                --Actor.restoreTimer;
            } else {
                Actor.lastX = this.posX;
                Actor.lastY = this.posY;
                Actor.lastDir = this.heading;
                Actor.restoreTimer = 2;
            }
        }
        return hit;
    }

    // Tests the sweep boxes against another actor (or the list starting at it) and resolves the hit.
    final boolean collideWith(Actor other, boolean walkList, boolean resolve) {
        if (other == null) {
            return false;
        }
        if (Actor.sweepBoxCount == 3 && this.speed == 0 && this.velX == 0 && this.velY == 0 && this.spinSpeed == 0) {
            return false;
        }
        boolean hitVehicle = false;
        while (other != null) {
            if (other != this && other.state[0] != 11) {
                int reachX = (Math.max(this.stats[8], this.stats[4]) + Math.max(other.stats[8], other.stats[4])) / 2;
                int reachY = (Math.max(this.stats[8], this.stats[5]) + Math.max(other.stats[8], other.stats[5])) / 2;
                if (Math.abs(this.posX - other.posX) <= reachX && Math.abs(this.posY - other.posY) <= reachY) {
                    int boxCount;
                    int boxHeight;
                    int boxWidth;
                    // Rebuilds the other actor's boxes into otherBoxX/otherBoxY, so this actor's
                    // sweep arrays stay intact. The per-heading factors differ from buildSweepBoxes,
                    // and the sign of state[17] is ignored.
                    if ((other.flags & 3) == 3) {
                        boxCount = 3;
                        short size = other.stats[8];
                        int spanX = size * GameCanvas.cos(256 - (other.state[1] << 4)) / 3 >> 8;
                        int spanY = size * GameCanvas.sin(256 - (other.state[1] << 4)) / 3 >> 8;
                        int otherHalfHeight;
                        int otherHalfWidth = otherHalfHeight = other.stats[9] / 2;
                        int facing;
                        if ((facing = other.state[1] % 8) != 2 && facing != 6) {
                            if (facing != 1 && facing != 7) {
                                if (facing != 3 && facing != 5) {
                                    if (facing == 4) {
                                        spanY = spanY * 60 / 100;
                                        otherHalfWidth = otherHalfHeight / 7 * 10;
                                    } else if (facing == 0) {
                                        otherHalfHeight = otherHalfHeight / 7 * 10;
                                    }
                                } else {
                                    spanX = spanX * 120 / 100;
                                    spanY = spanY * 60 / 100;
                                }
                            } else {
                                spanY = spanY * 60 / 100;
                            }
                        } else {
                            spanX = spanX * 110 / 100;
                            spanY = spanY * 60 / 100;
                        }
                        boxHeight = otherHalfHeight << 1;
                        boxWidth = otherHalfWidth << 1;
                        Actor.otherBoxX[0] = other.posX - otherHalfWidth;
                        Actor.otherBoxY[0] = other.posY - otherHalfHeight;
                        Actor.otherBoxX[1] = other.posX + spanX - otherHalfWidth;
                        Actor.otherBoxY[1] = other.posY + spanY - otherHalfHeight;
                        Actor.otherBoxX[2] = other.posX - spanX - otherHalfWidth;
                        Actor.otherBoxY[2] = other.posY - spanY - otherHalfHeight;
                    } else {
                        if ((this.flags & 3) == 3 && other.state[6] == 1 && other.target == this
                                || other.state[0] == 1 && (other.flags & 8) == 0) {
                            if (walkList) {
                                other = other.next;
                                continue;
                            }
                            other = null;
                            continue;
                        }
                        Actor.otherBoxY[0] = other.posY - other.stats[3];
                        boxHeight = other.stats[5];
                        Actor.otherBoxX[0] = other.posX - other.stats[2];
                        boxWidth = other.stats[4];
                        if (other.state[0] == 9 || other.state[0] == 5 || other.state[0] == 1) {
                            Actor.otherBoxY[0] += other.stats[5] * 3 / 4;
                            boxHeight /= 4;
                            Actor.otherBoxX[0] += other.stats[4] / 4;
                            boxWidth /= 2;
                        }
                        boxCount = 1;
                    }
                    for (int box = Actor.sweepBoxCount - 1; box >= 0; box--) {
                        int left = Actor.sweepX[box];
                        int top = Actor.sweepY[box];
                        int right = left + Actor.sweepWidth;
                        int bottom = top + Actor.sweepHeight;
                        for (int part = boxCount - 1; part >= 0; part--) {
                            if (Actor.otherBoxX[part] <= right && Actor.otherBoxX[part] + boxWidth >= left
                                    && Actor.otherBoxY[part] <= bottom && Actor.otherBoxY[part] + boxHeight >= top) {
                                if (resolve && Actor.sweepBoxCount == 3 && other.state[0] == 7) {
                                    other.handleEvent(9, this);
                                }
                                lastCollider = other;
                                if (Actor.sweepBoxCount == 3 && other.state[0] != 1) {
                                    hitVehicle = true;
                                }
                                if (this.state[0] != 5 && this.state[0] != 4 || other.state[0] != 2) {
                                    if (Actor.sweepBoxCount == 1 && boxCount == 3) {
                                        this.flags |= 0x200000;
                                        lastCollider = other;
                                        return true;
                                    }
                                    if (!resolve && (Actor.sweepBoxCount != 3 || other.state[0] != 1)) {
                                        lastCollider = other;
                                        return true;
                                    }
                                    if (this.speed >= other.speed) {
                                        this.flags |= 0x200000;
                                    } else {
                                        other.flags |= 0x200000;
                                    }
                                    if (boxCount == 3) {
                                        if (this.speed > Actor.gearTopSpeeds[Actor.vehicleClass][2] || other.speed > Actor.gearTopSpeeds[Actor.vehicleClass][2]) {
                                            GameCanvas.spawnEffect((left + Actor.otherBoxX[part] + boxWidth) / 2, (top + Actor.otherBoxY[part] + boxHeight) / 2, 2);
                                        }
                                        int offsetX = Actor.sweepX[box] - Actor.otherBoxX[0];
                                        int offsetY = Actor.otherBoxY[0] - Actor.sweepY[box];
                                        if ((Actor.otherBoxX[part] - Actor.sweepX[box]) * this.velX < 0) {
                                            offsetX /= 4;
                                        }
                                        if ((Actor.otherBoxY[part] - Actor.sweepY[box]) * this.velY < 0) {
                                            offsetY /= 4;
                                        }
                                        int avgSize = (other.stats[8] + this.stats[8]) / 2;
                                        int momentum;
                                        int speedSum = (momentum = Math.abs(this.velX) + Math.abs(this.velY)) + 1;
                                        if (this.state[0] == 4) {
                                            momentum <<= 1;
                                        }
                                        int spin = (this.velY * offsetX + this.velX * offsetY) / avgSize;
                                        if ((other.flags & 0x40000) == 0 && (this.flags & 0x40000) == 0) {
                                            other.takeDamage(Math.abs((spin - other.spinSpeed) * 5 / Actor.gearTopSpeeds[0][6]));
                                            other.spinSpeed = spin;
                                            if ((other.flags & 4) != 0) {
                                                other.spinSpeed /= 4;
                                            }
                                        }
                                        int otherSpeedSum = Math.abs(other.velX) + Math.abs(other.velY) + 1;
                                        int myWeight = speedSum >> 8 >> 8;
                                        int otherWeight = otherSpeedSum >> 8 >> 8;
                                        if (this.state[0] == 4) {
                                            myWeight <<= 1;
                                        } else if (other.state[0] == 4) {
                                            otherWeight <<= 1;
                                        }
                                        if ((this.flags & 0x10000) != 0) {
                                            myWeight = (myWeight << 2) / 2;
                                        }
                                        if ((other.flags & 4) != 0) {
                                            myWeight /= 1000;
                                            otherWeight += 300;
                                        }
                                        if (myWeight == 0) {
                                            myWeight = 1;
                                        }
                                        if (otherWeight == 0) {
                                            otherWeight = 1;
                                        }
                                        // With myWeight 2 and otherWeight 1, otherShare is 50 and
                                        // myShare is 200. The other actor then takes 200/250 of the
                                        // push and this actor 50/250.
                                        int otherShare = otherWeight * 100 / myWeight;
                                        int myShare = myWeight * 100 / otherWeight;
                                        if ((other.flags & 0x40000) == 0 && (this.flags & 0x40000) == 0) {
                                            if ((Actor.otherBoxX[0] - Actor.sweepX[0]) * this.velX > 0) {
                                                int blended = (this.velX * Math.abs(spin) + (other.velX * otherShare + this.velX * myShare) / (otherShare + myShare)
                                                        * (momentum + 1 - Math.abs(spin))) / (momentum + 1);
                                                other.velX = blended;
                                                this.velX = blended;
                                            }
                                        } else {
                                            this.velX = 0;
                                            other.velX = 0;
                                        }
                                        if ((other.flags & 0x80000) == 0 && (this.flags & 0x80000) == 0) {
                                            if ((Actor.otherBoxY[0] - Actor.sweepY[0]) * this.velY > 0) {
                                                int blended = (this.velY * Math.abs(spin) + (other.velY * otherShare + this.velY * myShare) / (otherShare + myShare)
                                                        * (momentum + 1 - Math.abs(spin))) / (momentum + 1);
                                                other.velY = blended;
                                                this.velY = blended;
                                            }
                                        } else {
                                            this.velY = 0;
                                            other.velY = 0;
                                        }
                                        int otherOldSpeed = other.speed;
                                        other.speed = (other.velY * GameCanvas.sin(256 - (other.state[1] << 4))
                                                + other.velX * GameCanvas.cos(256 - (other.state[1] << 4)) >> 8 >> 8) * GameCanvas.speedDivisor;
                                        if ((other.flags & 3) == 3) {
                                            other.takeDamage(Math.abs((other.speed - otherOldSpeed) * 5 / Actor.gearTopSpeeds[0][6]));
                                        }
                                        int myOldSpeed = this.speed;
                                        this.speed = (this.velY * GameCanvas.sin(256 - (this.state[1] << 4)) + this.velX * GameCanvas.cos(256 - (this.state[1] << 4)) >> 8
                                                >> 8) * GameCanvas.speedDivisor;
                                        if ((this.flags & 3) == 3) {
                                            this.takeDamage(Math.abs((this.speed - myOldSpeed) * 5 / Actor.gearTopSpeeds[0][6]));
                                        }
                                        if (this.state[0] == 4) {
                                            // A state-4 actor meeting one with flag 0x20 (not
                                            // state 6) raises event 11, whichever
                                            // side it is on.
                                            if ((other.flags & 0x20) != 0 && other.state[0] != 6) {
                                                GameCanvas.addProgress(11);
                                            }
                                            if (this.state[17] > 0) {
                                                while (this.state[17] > 0 && Actor.gearTopSpeeds[Actor.vehicleClass][this.state[17]] > this.speed) {
                                                    this.state[17]--;
                                                }
                                            } else if (this.state[17] < 0) {
                                                this.state[17] = 0;
                                            }
                                            GameCanvas.redrawFlags |= 2;
                                        } else if (other.state[0] == 4 && (this.flags & 0x20) != 0 && this.state[0] != 6) {
                                            GameCanvas.addProgress(11);
                                        }
                                        int pushX;
                                        if (Actor.otherBoxX[part] >= left) {
                                            pushX = -(Actor.otherBoxX[part] - right);
                                        } else {
                                            pushX = -(Actor.otherBoxX[part] + boxWidth - left);
                                        }
                                        int pushY;
                                        if (Actor.otherBoxY[part] >= top) {
                                            pushY = -(Actor.otherBoxY[part] - bottom);
                                        } else {
                                            pushY = -(Actor.otherBoxY[part] + boxHeight - top);
                                        }
                                        // Separate the two actors; one blocked by a wall takes no share of the push
                                        if ((other.flags & 0xc0000) != 0) {
                                            if ((other.flags & 0x40000) != 0) {
                                                this.posX -= pushX;
                                                this.flags |= 0x40000;
                                            }
                                            if ((other.flags & 0x80000) != 0) {
                                                this.posY -= pushY;
                                                this.flags |= 0x80000;
                                            }
                                        } else if ((this.flags & 0xc0000) != 0) {
                                            if ((this.flags & 0x40000) != 0) {
                                                other.posX += pushX;
                                            }
                                            if ((this.flags & 0x80000) != 0) {
                                                other.posY += pushY;
                                            }
                                        } else {
                                            other.posX += pushX * myShare / (otherShare + myShare);
                                            other.posY += pushY * myShare / (otherShare + myShare);
                                            this.posX -= pushX * otherShare / (otherShare + myShare);
                                            this.posY -= pushY * otherShare / (otherShare + myShare);
                                        }
                                        if (!walkList) {
                                            return true;
                                        }
                                    } else if (Actor.sweepBoxCount == 3 && (other.state[0] == 9 || other.state[0] == 5)) {
                                        if ((other.flags & 0x400) == 0) {
                                            if ((other.flags & 0x100) == 0 || other.state[0] == 9) {
                                                other.handleEvent(12, this);
                                            }
                                            if (this.state[0] == 4) {
                                                int event = 3;
                                                if ((other.flags & 0x20) != 0) {
                                                    event = 5;
                                                }
                                                GameCanvas.addProgress(event);
                                            }
                                        }
                                        if (!walkList) {
                                            return hitVehicle;
                                        }
                                    }
                                    // Leave both loops
                                    box = -1;
                                    part = -1;
                                } else if ((GameCanvas.onFoot || other.state[12] == 8) && (other.state[12] != 8 || GameCanvas.currentLevel != 0)
                                        && (other.state[12] != 9 || GameCanvas.playerHealth != 100)) {
                                    GameCanvas.collectItem(other.state[12], other.stats[9]);
                                    GameCanvas.releaseActor(0, other);
                                    return true;
                                }
                            }
                        }
                    }
                }
                if (walkList) {
                    other = other.next;
                    continue;
                }
                other = null;
                continue;
            }
            if (!walkList) {
                return false;
            }
            other = other.next;
        }
        return hitVehicle;
    }

    /**
     * Returns true when this actor's position lies strictly inside a box of any actor in list 3.
     * Each buildSweepBoxes call overwrites the shared sweep fields. With `wrap` set, and only for
     * the player, stats[0] is lowered by one and kept at 0 or above.
     */
    final boolean hitsSprite(final boolean drainHealth) {
        for (Actor other = GameCanvas.actorLists[3]; other != null; other = other.next) {
            other.buildSweepBoxes();
            for (int i = 0; i < Actor.sweepBoxCount; ++i) {
                if (this.posX > Actor.sweepX[i] && this.posX < Actor.sweepX[i] + Actor.sweepWidth && this.posY > Actor.sweepY[i] && this.posY < Actor.sweepY[i] + Actor.sweepHeight) {
                    if (this == GameCanvas.player && drainHealth) {
                        --this.stats[0];
                        if (this.stats[0] < 0) {
                            this.stats[0] = 0;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    public final boolean overlaps(final Actor other) {
        final int thisLeft = this.posX - this.stats[2];
        final int thisTop = this.posY - this.stats[3];
        final int thisRight = thisLeft + this.stats[4];
        final int thisBottom = thisTop + this.stats[5];
        final int otherLeft = other.posX - other.stats[2];
        final int otherTop = other.posY - other.stats[3];
        final int otherRight = otherLeft + other.stats[4];
        final int otherBottom = otherTop + other.stats[5];
        return thisLeft < otherRight && thisRight > otherLeft && thisTop < otherBottom && thisBottom > otherTop;
    }
    
    public final boolean overlapsRect(final int left, final int top, final int right, final int bottom) {
        final int thisLeft = this.posX - this.stats[2];
        final int thisTop = this.posY - this.stats[3];
        final int thisRight = thisLeft + this.stats[4];
        final int thisBottom = thisTop + this.stats[5];
        return thisLeft < right && thisRight > left && thisTop < bottom && thisBottom > top;
    }
    
    /**
     * Bit i of usedEffectSlots marks effect slot i as in use. All eight slots start inactive.
     */
    static void initEffects() {
        for (int i = 0; i < 8; ++i) {
            Actor.effects[i] = new SpritePlayer();
            Actor.effects[i].setFrameSet(GameCanvas.sprites[21]);
            Actor.effects[i].setAnimation(24);
        }
        Actor.usedEffectSlots = 0;
    }
    
    static void clearEffects() {
        for (int i = 0; i < 8; ++i) {
            Actor.effects[i] = null;
        }
        Actor.usedEffectSlots = 0;
        System.gc();
    }
    
    static void drawEffects() {
        for (int i = 0; i < 8; ++i) {
            // Only slots whose bit is set in usedEffectSlots are drawn and advanced.
            if ((Actor.usedEffectSlots & 1 << i) != 0x0) {
                final int oldX = Actor.effects[i].x;
                final int oldY = Actor.effects[i].y;
                Actor.effects[i].x = (oldX >> 8) + GameCanvas.viewOffsetX;
                Actor.effects[i].y = (oldY >> 8) + GameCanvas.viewOffsetY;
                Actor.effects[i].paint(GameCanvas.screenGraphics);
                Actor.effects[i].x = oldX;
                Actor.effects[i].y = oldY;
                Actor.effects[i].advance();
            }
        }
    }
    
    private static void updateEffect(final int effectIndex, final Actor owner) {
        if (Actor.effects[effectIndex].isLastFrame()) {
            Actor.effects[effectIndex].x = owner.getCenterX() + (owner.stats[8] / 3 >> 8) * GameCanvas.cos(owner.heading >> 8);
            Actor.effects[effectIndex].y = owner.getCenterY() + (owner.stats[8] / 3 >> 8) * GameCanvas.sin(owner.heading >> 8);
        }
    }
    
    private static void deactivateEffect(final int effectIndex) {
        Actor.usedEffectSlots &= ~(1 << effectIndex);
    }
    
    public final int getAnimFrame() {
        return this.animator.animIndex;
    }
    
    public final void setAnimFrame(final int index) {
        this.animator.setAnimation(index);
    }
    
    public final boolean isAnimationDone() {
        return this.animator.isLastFrame();
    }
}
