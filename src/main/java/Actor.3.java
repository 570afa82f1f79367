final class Actor {
    int posX;
    int posY;
    int velX;
    int velY;
    int flags;
    int cooldown;
    int speed;
    final byte[] state;
    final short[] stats;
    int heading;
    int stateTimer;
    private int charge;
    private int targetX;
    private int targetY;
    private int waypointX;
    private int waypointY;
    static short[][] frameTable;
    static short[][] chaseSpeeds;
    static boolean enabledFlag;
    static boolean clampSweep;
    static boolean altMode;
    public boolean active;
    public static int[] palette;
    public static byte[] animBytes;
    public static int activeCount = 0;
    public static short[] shortBuffer;
    public static boolean paused = false;
    public static final int[] envelopes = new int[3];
    private static final SpritePlayer[] effects = new SpritePlayer[8];
    /**
     * One bit per entry of effects; bit n set means slot n is taken.
     */
    private static int activeMask;

    // The low byte of cmd selects the command, the higher bytes carry its argument.
    public final void processCommand(final int cmd, final Actor other) {
        // With overrideCommands set, every command goes to handlePlayerEvent as command 0 and the
        // original cmd is dropped.
        if (Game.overrideCommands) {
            handlePlayerEvent(0, other);
            return;
        }
        // state[0] picks the handler. Every branch of case 4 ends with break dispatch, so it never
        // falls through into case 5.
        dispatch: switch (this.state[0]) {
            case 4: {
                final Actor other2 = other;
                final int arg = cmd;
                final Actor self = this;
                switch (arg & 0xFF) {
                    case 2: {
                        if (self.isSilenced()) {
                            break dispatch;
                        }
                        self.flags &= 0xFFFFFFF7;
                        self.flags &= 0xFFFFFFFB;
                        // Nothing changes unless the exiting actor can be placed beside this one;
                        // tryStepAside only accepts actors in state 9 or 5.
                        if (Game.exitingActor.tryStepAside(self, true)) {
                            Game.prepareSwitch();
                            // The exiting actor's position is saved before the copy and the view
                            // refresh below, and written back after them.
                            final int oldX = Game.exitingActor.posX;
                            final int oldY = Game.exitingActor.posY;
                            // Computed from the outgoing player's speed before Game.player is
                            // reassigned, and integer division truncates at each step: speed 270
                            // with frameDelta 2 gives 10 * 10 / 2 = 50.
                            final int dist = Game.player.speed / 27 * (Game.player.speed / 27) / Game.frameDelta;
                            Game.reportEvent(self, 2);
                            self.state[0] = 6;
                            Game.player = Game.exitingActor;
                            Game.exitingActor = null;
                            Game.cameraTarget = Game.player;
                            self.copyTo(Game.player);
                            Game.player.state[0] = 5;
                            Game.player.flags = 2;
                            Game.player.stats[0] = Game.playerHealth;
                            Game.player.stats[1] = 100;
                            if (self.active) {
                                Game.player.speed = 0;
                                self.active = false;
                            }
                            else {
                                Game.player.speed = 1;
                            }
                            // Turns the heading a quarter of its 16 steps, wraps it to 0..15 and
                            // clears the low two bits, so it lands on 0, 4, 8 or 12: heading 13
                            // gives 17, then 1, then 0.
                            Game.player.state[1] += 4;
                            Game.player.state[1] &= 0xF;
                            Game.player.state[1] &= 0xFFFFFFFC;
                            if (dist >= 25) {
                                Game.player.flags |= 0x400;
                                Game.softExit = false;
                                // Shift binds tighter than |, so the argument is ((dist - 20) / 5)
                                // << 8 and the command is 0xA; dist 50 sends 0x60A, damage 6.
                                Game.player.handlePlayerEvent(0xA | (dist - 20) / 5 << 8, null);
                                Game.spawnImpact(Game.player.getLeftEdge(), Game.player.getTopEdge(), 1);
                            }
                            else {
                                self.speed = 0;
                                self.velY = 0;
                                self.velX = 0;
                                Game.player.updateVelocity();
                            }
                            Game.player.updateSpriteIndex();
                            Game.refreshView();
                            Game.player.posX = oldX;
                            Game.player.posY = oldY;
                            // keep the new player inside the visible area
                            if (Game.player.posX >> 8 < Game.viewX + 12) {
                                Game.player.posX += (Game.viewX + 12 << 8) - oldX;
                            }
                            else if (Game.player.posX >> 8 > Game.viewX + 176 - 12) {
                                Game.player.posX += (Game.viewX + 176 - 12 << 8) - oldX;
                            }
                            if (Game.player.posY >> 8 < Game.viewY + 12) {
                                Game.player.posY += (Game.viewY + 12 << 8) - oldY;
                            }
                            else if (Game.player.posY >> 8 > Game.viewY + 176 - 12) {
                                Game.player.posY += (Game.viewY + 176 - 12 << 8) - oldY;
                            }
                            Game.player.state[9] = Game.allocSlot((byte)1, Game.player);
                            Game.player.state[10] = 1;
                            Game.playerChanged = true;
                            Game.dirtyFlags |= 0x4;
                            Game.dirtyFlags |= 0x2;
                            // Every pursuer is pointed at the new player so none keeps chasing the
                            // old one.
                            for (int k = 0; k < Game.pursuerCount; ++k) {
                                Game.pursuers[k].setState((byte)2, Game.player);
                            }
                        }
                        break dispatch;
                    }
                    case 6: {
                        if (!Game.isFlagSet(1)) {
                            self.takeDamage(arg >> 8 & 0xFF);
                            break dispatch;
                        }
                        break dispatch;
                    }
                    case 8: {
                        if (!Game.quickSwitch) {
                            self.processCommand(2, self);
                        }
                        else {
                            Game.reportEvent(self, arg);
                        }
                        // Read before respawn() rewrites this actor's state, because it decides
                        // below whether the mission and the round end.
                        final boolean silenced = self.isSilenced();
                        Game.prepareSwitch();
                        self.respawn();
                        Game.vehicleDestroyed = true;
                        if (!Game.quickSwitch) {
                            Game.player.processCommand(8, null);
                        }
                        if (Game.activeMission >= 0 || silenced) {
                            Game.endMission();
                        }
                        // With no active mission, a silenced actor ends the round and stops the
                        // main loop.
                        if (Game.activeMission < 0 && silenced) {
                            Game.finishRound();
                            Game.running = false;
                            break dispatch;
                        }
                        break dispatch;
                    }
                    case 9: {
                        Game.previousArea = Game.currentArea;
                        // Each entry has 5 values; value 2 packs the area in byte 0, entry X in
                        // byte 1 and entry Y in byte 2, each cast to a signed byte.
                        Game.currentArea = (byte)Game.levelData[Game.levelIndex][Game.entryIndex * 5 + 2];
                        Game.areaEntryX = (byte)(Game.levelData[Game.levelIndex][Game.entryIndex * 5 + 2] >> 8);
                        Game.areaEntryY = (byte)(Game.levelData[Game.levelIndex][Game.entryIndex * 5 + 2] >> 16);
                        Game.storedVehicleType = self.state[14];
                        Game.storedVehicleHealth = self.stats[0];
                        Game.setScreen(6);
                        break dispatch;
                    }
                    case 10: {
                        self.takeDamage(arg >> 8 & 0xFF);
                        break dispatch;
                    }
                    case 11: {
                        // The first command 11 only sets flag 0x4 and resets idleTicks; a later
                        // one after 1500 idle ticks forces the exit and forwards 11 to the new
                        // player. Flag 0x2000 is set either way.
                        if (self.state[17] < 3) {
                            if ((self.flags & 0x4) != 0x4) {
                                self.flags |= 0x4;
                                Game.idleTicks = 0;
                            }
                            else if (Game.idleTicks >= 1500) {
                                self.processCommand(2, other2);
                                Game.player.processCommand(11, other2);
                            }
                        }
                        self.flags |= 0x2000;
                        break dispatch;
                    }
                    default: {
                        break dispatch;
                    }
                }
            }
            case 5: {
                this.handlePlayerEvent(cmd, other);
                return;
            }
            case 7:
            case 6: {
                final Actor other3 = other;
                final int arg2 = cmd;
                final Actor self2 = this;
                switch (arg2 & 0xFF) {
                    case 10: {
                        self2.takeDamage(arg2 >> 8 & 0xFF);
                        break;
                    }
                    case 6: {
                        self2.takeDamage(arg2 >> 8 & 0xFF);
                        Game.recordEvent(1);
                        if ((self2.flags & 0x20) != 0x0 && self2.state[0] != 6) {
                            Game.recordEvent(4);
                        }
                        if (self2.stats[0] <= 0 && self2.state[0] == 7) {
                            Game.recordEvent(3);
                            if ((self2.flags & 0x20) != 0x0 && self2.state[0] != 6) {
                                Game.recordEvent(5);
                            }
                        }
                        if ((self2.flags & 0x800) != 0x0) {
                            Game.reportEvent(self2, arg2);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        Game.recordEvent(7);
                        if ((self2.flags & 0x20) != 0x0 && self2.state[0] != 6) {
                            Game.recordEvent(8);
                        }
                        // 1048576 is bit 20 of the other actor's flags.
                        other3.flags |= 1048576;
                        if (self2.state[6] != 8) {
                            self2.setState((byte)8, other3);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if ((self2.flags & 0x800) != 0x0) {
                            Game.reportEvent(self2, arg2);
                        }
                        self2.respawn();
                        break;
                    }
                    case 2: {
                        // A second exit request is ignored once the actor is already in state 6.
                        if (self2.state[0] == 6) {
                            break;
                        }
                        if (Game.quickSwitch) {
                            self2.state[0] = 6;
                            self2.state[6] = 0;
                            break;
                        }
                        final Actor pedestrian = Game.spawnActor(2);
                        pedestrian.state[0] = 9;
                        pedestrian.flags = 1;
                        Game.placeActor(pedestrian, self2.posX, self2.posY, (self2.flags & 0x20) == 0x20, -1);
                        if (!pedestrian.tryStepAside(self2, true)) {
                            Game.despawn(2, pedestrian);
                            break;
                        }
                        self2.state[0] = 6;
                        self2.state[6] = 0;
                        if ((self2.flags & 0x20) == 0x0) {
                            if (self2.state[6] == 7) {
                                pedestrian.setState((byte)7, other3);
                            }
                            else {
                                pedestrian.setState((byte)4, other3);
                            }
                            pedestrian.speed = pedestrian.stats[7];
                            pedestrian.charge = -2000;
                        }
                        else {
                            pedestrian.setState((byte)7, other3);
                            pedestrian.speed = 0;
                            pedestrian.charge = Game.baseCharge[pedestrian.state[3]];
                        }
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
    
    private void respawn() {
        this.state[0] = 8;
        this.stateTimer = 0;
        this.flags &= ~0x800;
        this.setTarget(Game.sprites[21]);
        this.updateSpriteIndex();
        if (!Game.demoMode) {
            Game.playAnimation(Game.sprites[21], 25, 0, this.posX, this.posY, 0);
        }
        this.speed = 0;
        this.charge = 0;
        // Explosion size is twice stats[8].
        Game.explodeAt(this.posX, this.posY, 35, this.stats[8] << 1, this);
    }
    
    private void handleEvent(final int cmd, final Actor other) {
        switch (cmd & 0xFF) {
            case 2: {
                // Only actors whose state[6] is 1 or 3 respond to command 2.
                if (this.state[6] != 1 && this.state[6] != 3) {
                    break;
                }
                if (this.tryStepAside(other, false)) {
                    // state[10] is set first because it is passed to allocSlot on the next line.
                    this.state[10] = 1;
                    this.state[9] = Game.allocSlot(this.state[10], this);
                    boolean flag = false;
                    for (int k = 0; k < Game.pursuerCount; ++k) {
                        if (this == Game.pursuers[k]) {
                            this.setState((byte)2, Game.player);
                            // Pursuers restart their chase with both waypoints at -1; other actors
                            // take the state in the high byte of cmd.
                            this.waypointX = -1;
                            this.waypointY = -1;
                            flag = true;
                            break;
                        }
                    }
                    if (flag) {
                        break;
                    }
                    this.setState((byte)(cmd >> 8), other);
                }
                break;
            }
            case 1: {
                // The slot is released before state[9] and state[10] are reset, since they
                // identify it.
                Game.releaseSlot(this.state[10], this.state[9]);
                this.state[9] = 0;
                this.state[10] = -1;
                this.setState((byte)1, other);
                break;
            }
            case 12: {
                this.aimAt(other, false);
                if (Game.damageEnabled) {
                    // Compares speed in 8.8 units; with frameDelta 20 the limit is 50 << 8 =
                    // 12800. Faster hits deal the current health as damage, slower ones send 2570,
                    // which is 0x0A0A: command 10 with damage 10.
                    if (Math.abs(other.velX) + Math.abs(other.velY) > 1000 / Game.frameDelta << 8) {
                        this.handleEvent(0xA | this.stats[0] << 8, other);
                    }
                    else {
                        this.handleEvent(2570, other);
                    }
                }
                // Flag 0x400 limits the impact to one per hit; dirX and dirY offset it 8 units
                // away from the other actor.
                if ((this.flags & 0x400) == 0x0) {
                    final int dirX = (((this.posX - other.posX >= 0) ? 1 : -1) << 11);
                    final int dirY = (((this.posY - other.posY >= 0) ? 1 : -1) << 11);
                    Game.spawnImpact(this.getLeftEdge() + dirX, this.getTopEdge() + dirY, 1);
                    // Clears flags 0x8 and 0x10.
                    this.flags &= 0xFFFFFFE7;
                    this.flags |= 0x400;
                    if (this.state[2] >= 0) {
                        this.state[2] = -1;
                        if (this.state[6] == 0) {
                            this.setState((this.state[3] == 0 || this.state[12] >= 2) ? (byte)4 : (byte)5, other);
                        }
                    }
                }
                this.updateSpriteIndex();
                break;
            }
            case 6: {
                // Outside hard and demo mode, actors with flag 0x20 take no damage while state[6]
                // is 4.
                if (!Game.hardMode && (this.flags & 0x20) != 0x0 && !Game.demoMode && this.state[6] == 4) {
                    break;
                }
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
                if (this.stats[0] > 0) {
                    this.stats[0] -= (short)(cmd >> 8 & 0xFF);
                    if (this.stats[0] <= 0) {
                        this.stats[0] = 0;
                        this.aimAt(other, true);
                        this.flags |= 0x400;
                        this.updateSpriteIndex();
                    }
                    this.alertNearby(other, cmd);
                }
                if (this.stats[0] > 0) {
                    break;
                }
                // Actors with flag 0x20 do not die outside hard and demo mode; they return with 35
                // health and leave tracking once.
                if (Game.hardMode || (this.flags & 0x20) == 0x0 || Game.demoMode) {
                    this.processCommand(8, this);
                    break;
                }
                this.stats[0] = 35;
                this.setState((byte)4, Game.player);
                if (this.cooldown >= 0) {
                    this.cooldown = -1;
                    this.flags &= 0xFFFFF7FF;
                    --Game.trackedCount;
                    Game.trackedActor = null;
                    break;
                }
                break;
            }
            case 10: {
                this.stats[0] -= (short)(cmd >> 8 & 0xFF);
                if (this.stats[0] <= 0) {
                    this.stats[0] = 0;
                }
                this.alertNearby(other, cmd);
                if (Game.demoMode && this.state[6] == 0) {
                    this.setState((byte)4, null);
                }
                else if ((this.flags & 0x20) == 0x0 && this.state[6] == 0 && this.state[3] == 0) {
                    this.setState((byte)4, other);
                }
                // Without an attacker the actor targets its own position.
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
            case 8: {
                // Same revival rule as command 6: health 35 and state 4 instead of removal.
                if (!Game.hardMode && (this.flags & 0x20) != 0x0 && !Game.demoMode && this.cooldown < 0) {
                    this.stats[0] = 35;
                    this.setState((byte)4, Game.player);
                    break;
                }
                if (this.cooldown >= 0 && (this.flags & 0x20) == 0x0) {
                    --Game.trackedCount;
                    this.cooldown = -1;
                    if (Game.gameMode != 2 && Game.gameMode != 1) {
                        Game.endMission();
                    }
                }
                final Actor self = this;
                Game.unregister(2, self, 0);
                if (!Game.demoMode) {
                    // The carried item is dropped before the actor is unregistered and reset.
                    self.processCommand(13, null);
                }
                Game.reportEvent(self, 8);
                Game.releaseSlot(self.state[10], self.state[9]);
                self.state[9] = Game.allocSlot((byte)0, self);
                self.state[10] = 0;
                self.state[0] = 10;
                self.stateTimer = 0;
                self.targetX = 200;
                self.flags = 1;
                self.stats[0] = 0;
                self.velX = 0;
                self.velY = 0;
                self.speed = 0;
                // Keeps only the upper bits of the heading, as the exit code does.
                self.state[1] = (byte)(self.state[1] & 0xFC);
                self.updateSpriteIndex();
                if (Game.damageEnabled && !Game.demoMode) {
                    Game.playAnimation(Game.sprites[20], 0, 0, self.posX, self.posY + 2, 0);
                    break;
                }
                break;
            }
            case 7: {
                if ((this.state[2] != -1 || this.state[4] != -1) && this.state[6] != 7) {
                    this.setSpeed(0);
                    this.setState((this.state[12] >= 2) ? ((byte)4) : ((byte)6), other);
                }
                if (this.stats[0] <= 0) {
                    break;
                }
                this.stats[0] -= (short)(cmd >> 8 & 0xFF);
                if (this.stats[0] <= 0) {
                    this.stats[0] = 0;
                    this.aimAt(other, true);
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
            case 13: {
                if (this.state[8] >= 0) {
                    final Actor drop = Game.spawnActor(0);
                    this.copyTo(drop);
                    // 515 is 2 units and 3/256 below the dropping actor.
                    drop.posY += 515;
                    drop.state[0] = 2;
                    drop.flags = 0;
                    drop.stats[9] = 1;
                    // Type 6 carries 10 to 50, other types 1 to 5.
                    if (this.state[8] == 6) {
                        drop.stats[9] = (short)Game.randomRange(10, 50);
                    }
                    else {
                        if (this.state[8] == 7) {
                            break;
                        }
                        drop.stats[9] = (short)Game.randomRange(1, 5);
                    }
                    drop.velX = 0;
                    drop.velY = 0;
                    drop.speed = 0;
                    drop.state[1] = 0;
                    drop.setTarget(Game.sprites[18]);
                    drop.state[12] = this.state[8];
                    drop.updateSpriteIndex();
                    drop.state[9] = Game.allocSlot((byte)0, drop);
                    drop.state[10] = 0;
                    // state[8] is cleared so the item drops only once.
                    this.state[8] = -1;
                    break;
                }
                break;
            }
        }
    }
    
    private void aimAt(final Actor other, final boolean z1) {
        final int dx = this.posX - other.posX;
        final int dy = this.posY - other.posY;
        // Adds a 12-unit bias away from the other actor, so steps is always at least 1 and the
        // push never divides by zero: dx 0, dy -5 units give stepX 3072, stepY -4352, steps 30,
        // velX 3264, velY -4640.
        final int stepX = dx + (12 * ((dx >= 0) ? 1 : -1) << 8);
        final int stepY = dy + (12 * ((dy >= 0) ? 1 : -1) << 8);
        final int steps = (Math.abs(stepY) + Math.abs(stepX) >> 8) + 1;
        this.velX = 32 * (stepX / steps);
        this.velY = 32 * (stepY / steps);
        // With z1 set only the push is applied; heading, the sideways term, the other actor's
        // slowdown and updateAi are skipped.
        if (z1) {
            return;
        }
        this.velX += Math.abs(other.velY) * ((stepX >> 8) + ((stepX >= 0) ? 1 : -1)) / (steps << 1);
        this.velY += Math.abs(other.velX) * ((stepY >> 8) + ((stepY >= 0) ? 1 : -1)) / (steps << 1);
        // Because state[1] is zeroed first, the result is 12 for downward, 4 for upward, 0 for
        // rightward and 8 for leftward motion.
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
        // The other actor keeps 8/10 of its velocity: 1000 becomes 800.
        other.velX = (other.velX << 3) / 10;
        other.velY = (other.velY << 3) / 10;
        this.updateAi();
    }
    
    final void takeDamage(final int dmg) {
        // No damage while flag 2 is set and the actor is in state 4.
        if (Game.isFlagSet(2) && this.state[0] == 4) {
            return;
        }
        this.stats[0] -= (short)dmg;
        if (this.stats[0] <= 0) {
            this.stats[0] = 0;
            // The first hit that reaches zero health sets state[13] to 0 and clears charge; later
            // hits at zero add 50 per point of damage, so 4 damage adds 200.
            if (this.state[13] < 0) {
                this.state[13] = 0;
                this.charge = 0;
            }
            else {
                this.charge += dmg * 50;
            }
        }
        else if (this.state[11] < 0 && this.stats[0] <= 13) {
            // claim a free effect slot (one bit per slot in activeMask), or -1 if all are taken
            final byte[] state = this.state;
            final Actor self = this;
            byte slot = 0;
            byte next;
            while (true) {
                if (slot < 8) {
                    if ((Actor.activeMask & 1 << slot) != 0x0) {
                        ++slot;
                    }
                    else {
                        // The effect sits stats[8] / 3 whole units ahead along the heading.
                        Actor.effects[slot].x = self.getLeftEdge() + (self.stats[8] / 3 >> 8) * Game.cos(self.heading >> 8);
                        Actor.effects[slot].y = self.getTopEdge() + (self.stats[8] / 3 >> 8) * Game.sin(self.heading >> 8);
                        Actor.activeMask |= 1 << slot;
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
        if ((this.flags & 0x800) != 0x0 && this.state[2] != 0 && this.state[6] == 4 && this.stats[0] < 20) {
            for (int pass = 0; pass < 2; ++pass) {
                // state[0] is reset to 7 on each pass because command 2 leaves it at 6, and in
                // state 6 a further exit request returns at once.
                this.state[0] = 7;
                this.processCommand(2, null);
            }
        }
    }
    
    private void alertNearby(final Actor other, final int arg) {
        // Only hits from actors in state 5 or 4 are recorded.
        if (other == null || (other.state[0] != 5 && other.state[0] != 4)) {
            return;
        }
        Game.recordEvent(2);
        if ((this.flags & 0x20) != 0x0 && this.state[0] != 6) {
            Game.recordEvent(4);
        }
        if (this.stats[0] <= 0) {
            Game.recordEvent(3);
            if ((this.flags & 0x20) != 0x0 && this.state[0] != 6) {
                Game.recordEvent(5);
            }
            if ((this.flags & 0x800) == 0x800) {
                Game.reportEvent(this, arg);
            }
        }
    }
    
    private boolean tryStepAside(final Actor other, final boolean z1) {
        if (this.state[0] != 9 && this.state[0] != 5) {
            return false;
        }
        final int dir = other.state[1] << 4;
        // try the four sides of the other actor in turn until a free spot is found
        for (int k = z1 ? 0 : 1; k < 4; ++k) {
            int ox = 0;
            int oy = 0;
            if (k == 0) {
                ox += other.stats[8] * Game.cos(dir) / 12 - other.stats[9] * Game.sin(dir) / 2 >> 8;
                oy += -other.stats[9] * Game.cos(dir) / 2 - other.stats[8] * Game.sin(dir) / 12 >> 8;
                // 3584 and 2560 are 14 and 10 whole units of clearance beside the other actor.
                ox -= 3584 * Game.sin(dir) >> 8;
                oy -= 2560 * Game.cos(dir) >> 8;
                this.state[1] = (byte)(other.state[1] + 4 & 0xF);
            }
            else if (k == 1) {
                ox += other.stats[8] * Game.cos(dir) / 12 + other.stats[9] * Game.sin(dir) / 2 >> 8;
                oy += other.stats[9] * Game.cos(dir) / 2 - other.stats[8] * Game.sin(dir) / 12 >> 8;
                ox += 3584 * Game.sin(dir) >> 8;
                oy += 2560 * Game.cos(dir) >> 8;
                this.state[1] = (byte)(other.state[1] + 12 & 0xF);
            }
            else if (k == 2) {
                ox += other.stats[8] * Game.cos(dir) / 2 - other.stats[9] * Game.sin(dir) / 12 >> 8;
                oy += -other.stats[9] * Game.cos(dir) / 12 - other.stats[8] * Game.sin(dir) / 2 >> 8;
                ox += 3584 * Game.cos(dir) >> 8;
                oy -= 2560 * Game.sin(dir) >> 8;
                this.state[1] = (byte)(other.state[1] & 0xF);
            }
            else {
                ox += -other.stats[8] * Game.cos(dir) / 2 - other.stats[9] * Game.sin(dir) / 12 >> 8;
                oy += -other.stats[9] * Game.cos(dir) / 12 + other.stats[8] * Game.sin(dir) / 2 >> 8;
                ox -= 3584 * Game.cos(dir) >> 8;
                oy += 2560 * Game.sin(dir) >> 8;
                this.state[1] = (byte)(other.state[1] + 8 & 0xF);
            }
            this.posX = other.posX + ox;
            this.posY = other.posY + oy;
            // The exiting actor moves by the same offset so it stays with this actor.
            if (Game.exitingActor != null) {
                Game.exitingActor.posX += ox;
                Game.exitingActor.posY += oy;
            }
            this.layoutSprites();
            // For the exiting actor the Math.max test reduces to posY >= stats[3], so a spot above
            // that row is never accepted for it; any actor is also rejected if it slides against
            // walls or hits obstacle set 3.
            if ((this != Game.exitingActor || this.posY >= Math.max(0, this.posY - this.stats[3]) + this.stats[3]) && !this.slideAlongWalls(false) && !this.collideWith(Game.obstacles[3], true, false)) {
                break;
            }
            if (k != 3) {
                continue;
            }
            this.posX = other.posX;
            this.posY = other.posY;
        }
        // Returns true whenever the state check passes, even if no side was free; in that case
        // this actor is left on the other actor's position.
        return true;
    }

}
