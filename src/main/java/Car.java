/**
 * One car of the race. kind 0 is the player, 1 an AI racer (a row of racers shown near the
 * player), 2 the rival in the traffic, 3 the chase car and 4 an effect car spawned by the track.
 * Distances are in segmentPos units, 1024 to a segment; a speed of 2048 covers 1000 of them a
 * second.
 */
public class Car {
    /**
     * Per racer: [0] speed factor in 8.8 of the top gear's speed, [1] start offset ahead of the
     * player, [2] acceleration per second, [3] lane, [4] above zero while racing, [5] the value
     * [4] starts with, [6] rank, or -2 once the player has left the racer behind.
     */
    public static int[][] racers;
    /**
     * Each racer's distance from the start line, and its speed.
     */
    private static int[] racerDistance;
    private static int[] racerSpeed;
    /**
     * Health of the cars that can be wrecked: the player, the AI racers and the chase car.
     */
    private static final int HEALTH = 1000;
    public int kind;
    public int racerIndex = -1;
    public boolean active;
    public int segment;
    public int segmentPos;
    public int laneX;
    public int speed;
    public int state;
    public int stateTime;
    public int damage;
    public int launchBoost;
    public int phase;
    public int timer;
    public int variant;
    public int spawnSegment;
    public int[] slots;
    public int[] gearAccel = new int[5];
    public int[] gearSpeeds = new int[5];
    public short[] handling;
    public boolean secondModel;
    /**
     * Distance covered since the start line; steering -1 left, 0 none, 1 right; set during a
     * contact with the player so that one contact counts once.
     */
    private int distance;
    private int steer;
    private boolean touching;

    public Car(int kind, int slotCount) {
        this.kind = kind;
        slots = new int[slotCount];
        for (int i = 0; i < slotCount; i++) {
            slots[i] = RacingCanvas.allocSlot(-1);
        }
    }

    /**
     * Runs once a race, after the track and the cars are loaded: every racer starts again from
     * its start offset, standing.
     */
    public static void resetRacers() {
        racerDistance = new int[racers.length];
        racerSpeed = new int[racers.length];
        for (int i = 0; i < RacingCanvas.checkpointCount; i++) {
            racers[i][4] = racers[i][5];
            racers[i][6] = -1;
            racerDistance[i] = racers[i][1];
        }
        RacingCanvas.player.distance = 0;
    }

    public static void playBoostSound() {
        RacingCanvas.playSound(8);
    }

    /**
     * Puts the car at a place on the track, standing and undamaged, in the middle of the road.
     */
    public void setPosition(int segment, int segmentPos) {
        this.segment = segment;
        this.segmentPos = segmentPos;
        speed = 0;
        damage = 0;
        laneX = 0;
        touching = false;
    }

    public int getHealth() {
        return kind == 2 || kind == 4 ? HEALTH : HEALTH - damage;
    }

    /**
     * Distance from the player along the track, the shorter way round: negative when behind.
     */
    public int compareToPlayer() {
        int length = RacingCanvas.segmentCount << 10;
        int d = (segment << 10) + segmentPos - (RacingCanvas.player.segment << 10) - RacingCanvas.player.segmentPos;
        if (d >= length >> 1) {
            d -= length;
        } else if (d < -(length >> 1)) {
            d += length;
        }
        return d;
    }

    /**
     * Advances along the track by the speed; the player also drifts outward in curves, steers and
     * is held on the road, and an AI racer or the chase car pushed off it is wrecked.
     */
    public void move(int dt) {
        int step = speed * dt >> 11;
        distance += step;
        if (kind == 1 && racerIndex >= 0) {
            racerDistance[racerIndex] = distance;
        }
        advance(step);
        int edge = RacingCanvas.roadHalfWidth;
        if (kind == 0) {
            // A curve pushes outward in proportion to speed and handling[0].
            laneX += RacingCanvas.segCurve[segment] * (speed >> 8) * handling[0] / 278 * dt / 1000;
            laneX += steer * handling[2] * dt / 1000;
            if (laneX > edge || laneX < -edge) {
                // Scraping the wall costs speed.
                laneX = laneX > 0 ? edge : -edge;
                speed -= speed * dt / 2000;
            }
        } else if ((kind == 1 || kind == 3) && getHealth() > 0 && (laneX > edge || laneX < -edge)) {
            // Pushed into the wall by the player: a takedown.
            damage = HEALTH;
            wreck();
            if (RacingCanvas.saveData[2] == 2) {
                RacingCanvas.countCheckpoint(this);
            }
            RacingCanvas.awardEvent(kind == 1 ? 17 : 19);
        }
    }

    /**
     * Moves step units along the track, wrapping round it.
     */
    private void advance(int step) {
        segmentPos += step;
        while (segmentPos >= 1024) {
            segmentPos -= 1024;
            if (++segment >= RacingCanvas.segmentCount) {
                segment = 0;
            }
        }
        while (segmentPos < 0) {
            segmentPos += 1024;
            if (--segment < 0) {
                segment = RacingCanvas.segmentCount - 1;
            }
        }
    }

    public void animate(int dt) {
        stateTime += dt;
        if (kind == 1 && state == 1) {
            RacingCanvas.spareCounter = stateTime;
        }
    }

    /**
     * Speeds up or slows down by the acceleration of the gear the speed falls in, toward top.
     */
    private void accelerate(int top, int dt) {
        int gear = 1;
        while (gear < 4 && speed >= gearSpeeds[gear]) {
            gear++;
        }
        if (speed < top) {
            speed += gearAccel[gear] * dt / 1000;
            if (speed > top) {
                speed = top;
            }
        } else if (speed > top) {
            speed += gearAccel[0] * dt / 2000;
            if (speed < top) {
                speed = top;
            }
        }
    }

    private void steerTo(int x, int rate, int dt) {
        int d = rate * dt / 1000;
        laneX = laneX < x - d ? laneX + d : laneX > x + d ? laneX - d : x;
    }

    private int laneCentre(int lane) {
        return RacingCanvas.laneOffset + lane * RacingCanvas.laneWidth;
    }

    /**
     * The player: the throttle is automatic; left and right steer, down brakes, and up or fire
     * spends 190 of the boost gauge for a burst of speed. At the start a press during the go
     * launches the car. After the finish the car brakes to a stop.
     */
    public void updatePlayer(int dt) {
        if (state == 9) {
            speed = 0;
            return;
        }
        int keys = RacingCanvas.keysHeld;
        steer = (keys & 8) != 0 ? -1 : (keys & 0x10) != 0 ? 1 : 0;
        if ((RacingCanvas.keysPressed & 0x82) != 0) {
            if (RacingCanvas.gameState == 15 && RacingCanvas.introTimer > 4200) {
                RacingCanvas.launchTimer = 1000;
                launchBoost = gearSpeeds[4] >> 2;
                speed = gearSpeeds[1];
            } else if (RacingCanvas.gameState == 14 && RacingCanvas.boostGauge >= 190 && RacingCanvas.launchTimer < 0) {
                RacingCanvas.boostGauge -= 190;
                RacingCanvas.launchTimer = 2000;
                launchBoost = gearSpeeds[4] >> 2;
                RacingCanvas.playSound(3);
            }
        }
        if (dt == 0) {
            return;
        }
        int before = speed;
        if (RacingCanvas.lapCount > 3 || (keys & 4) != 0) {
            speed += gearAccel[0] * dt / 1000;
            if (speed < 0) {
                speed = 0;
            }
        } else {
            int edge = RacingCanvas.roadHalfWidth - RacingCanvas.stripWidth;
            accelerate(laneX > edge || laneX < -edge ? gearSpeeds[0] : gearSpeeds[4] + launchBoost, dt);
        }
        if (before <= 7111 && speed > 7111) {
            RacingCanvas.awardEvent(3);
        }
        if (launchBoost > 0) {
            RacingCanvas.awardEvent(2);
        }
        int lane = (laneX - RacingCanvas.laneOffset + (RacingCanvas.laneWidth >> 1)) / RacingCanvas.laneWidth;
        if (speed > 0 && lane >= 0 && lane < RacingCanvas.laneCount && (RacingCanvas.laneDirMask >> lane & 1) != 0) {
            // Driving against the traffic.
            RacingCanvas.awardEvent(1);
        }
    }

    /**
     * Drives every racer that no AI car shows, then lets this AI car show the nearest racer in
     * reach of the player, or drive the one it shows. A racer that falls two segments behind the
     * player is left behind for good.
     */
    public void updateAi(int dt) {
        Car player = RacingCanvas.player;
        if (this == RacingCanvas.aiCars[0]) {
            for (int r = 0; r < RacingCanvas.checkpointCount; r++) {
                if (racers[r][4] <= 0 || racers[r][6] == -2 || shownBy(r) != null) {
                    continue;
                }
                int top = racers[r][0] * gearSpeeds[4] >> 8;
                racerSpeed[r] = Math.min(top, racerSpeed[r] + racers[r][2] * dt / 1000);
                racerDistance[r] += racerSpeed[r] * dt >> 11;
                if (racerDistance[r] < player.distance - 2048) {
                    leaveBehind(r);
                }
            }
        }
        if (!active) {
            for (int r = 0; r < RacingCanvas.checkpointCount; r++) {
                int ahead = racerDistance[r] - player.distance;
                if (racers[r][4] > 0 && racers[r][6] != -2 && shownBy(r) == null && ahead > -640 && ahead < 6144) {
                    active = true;
                    racerIndex = r;
                    distance = racerDistance[r];
                    int length = RacingCanvas.segmentCount << 10;
                    int place = (distance % length + length) % length;
                    segment = place >> 10;
                    segmentPos = place & 0x3ff;
                    speed = racerSpeed[r];
                    laneX = laneCentre(racers[r][3]);
                    damage = 0;
                    state = 0;
                    touching = false;
                    return;
                }
            }
            return;
        }
        int rel = distance - player.distance;
        if (rel < -2048 || rel > 7168) {
            if (rel < 0 && racers[racerIndex][4] > 0) {
                leaveBehind(racerIndex);
            }
            active = false;
            racerIndex = -1;
            return;
        }
        if (getHealth() <= 0) {
            speed -= speed * dt / 1000;
            return;
        }
        // Alongside the player the racer tries to ram it (state 1), two seconds after its last
        // contact at the soonest.
        if (state == 0 && stateTime > 2000 && rel > -1024 && rel < 1024) {
            state = 1;
            stateTime = 0;
        } else if (state == 1 && (rel < -2048 || rel > 2048)) {
            state = 0;
        }
        accelerate(racers[racerIndex][0] * gearSpeeds[4] >> 8, dt);
        racerSpeed[racerIndex] = speed;
        steerTo(state == 1 ? player.laneX : laneCentre(racers[racerIndex][3]), 600, dt);
    }

    private static Car shownBy(int r) {
        Car[] ai = RacingCanvas.aiCars;
        for (int i = 0; i < ai.length; i++) {
            if (ai[i].active && ai[i].racerIndex == r) {
                return ai[i];
            }
        }
        return null;
    }

    private static void leaveBehind(int r) {
        racers[r][6] = -2;
        RacingCanvas.awardEvent(5);
    }

    /**
     * The rival comes up in a free traffic lane ahead of the player, drives with the lane's
     * traffic (oncoming in the lanes of laneDirMask) and leaves once out of reach.
     */
    public void updateRival(int dt) {
        Car player = RacingCanvas.player;
        if (!active) {
            if (RacingCanvas.gameState != 14 || player.speed == 0) {
                return;
            }
            int lane = RacingCanvas.randomInRange(0, RacingCanvas.laneCount, -1);
            if ((RacingCanvas.laneMask >> lane & 1) == 0 || RacingCanvas.laneTimers[lane] > 0) {
                return;
            }
            RacingCanvas.laneTimers[lane] = 120;
            boolean oncoming = (RacingCanvas.laneDirMask >> lane & 1) != 0;
            active = true;
            phase = 0;
            touching = false;
            segment = player.segment;
            segmentPos = player.segmentPos;
            advance(7 * 1024);
            laneX = laneCentre(lane);
            speed = oncoming ? -(gearSpeeds[4] >> 1) : gearSpeeds[4] >> 1;
            return;
        }
        move(dt);
        int rel = compareToPlayer();
        if (rel < -2048 || rel > 8192) {
            active = false;
        }
    }

    /**
     * The chase car turns up behind the player every 20 seconds of the race, closes in at more
     * than the player's speed and rams it; it gives up after 30 seconds or once far behind.
     */
    public void updateChase(int dt) {
        Car player = RacingCanvas.player;
        timer += dt;
        if (!active) {
            if (timer > 20000 && RacingCanvas.lapCount >= 1 && RacingCanvas.lapCount <= 3 && player.speed > 0) {
                active = true;
                timer = 0;
                damage = 0;
                touching = false;
                segment = player.segment;
                segmentPos = player.segmentPos;
                advance(-1536);
                laneX = player.laneX;
                speed = player.speed;
                RacingCanvas.playSound(5);
            }
            return;
        }
        int rel = compareToPlayer();
        if (rel < -4096 || getHealth() > 0 && timer > 30000 || getHealth() <= 0 && rel < -1024) {
            active = false;
            timer = 0;
            return;
        }
        if (getHealth() <= 0) {
            speed -= speed * dt / 1000;
            return;
        }
        accelerate(Math.min(gearSpeeds[4], player.speed + 1536), dt);
        steerTo(player.laneX, handling[2], dt);
    }

    /**
     * Effect cars: variant 0 stands, others roll toward the player; once smashed (phase 1) the
     * car flies off the road. It goes once behind the camera.
     */
    public void update() {
        if (!active) {
            return;
        }
        int dt = RacingCanvas.gameState == 14 ? RacingCanvas.frameDelta : 0;
        timer += dt;
        speed = variant == 0 ? 0 : -1536;
        if (phase == 1) {
            laneX += (laneX < RacingCanvas.player.laneX ? -3000 : 3000) * dt / 1000;
        }
        move(dt);
        if (compareToPlayer() < -1024) {
            active = false;
        }
    }

    /**
     * Detects contact with the player by track distance and lane offset. Each contact counts
     * once: the faster car is the hitter, the hit car takes damage by the closing speed and is
     * pushed aside, and onCollision pays for it after the damage is applied.
     */
    public void collide(Car player, int dt) {
        int rel = compareToPlayer();
        int dx = laneX - player.laneX;
        if (kind == 2 && phase == 0 && rel < 0) {
            // The player passed the rival: close but untouched is a near miss.
            phase = 1;
            if (!touching && dx > -500 && dx < 500) {
                RacingCanvas.awardEvent(6);
                RacingCanvas.playSound(4);
            }
        }
        if (rel <= -300 || rel >= 300 || dx <= -200 || dx >= 200 || kind == 4 && phase != 0) {
            touching = false;
            return;
        }
        if (touching) {
            return;
        }
        touching = true;
        int impact = Math.abs(player.speed - speed);
        int hurt = 150 + impact / 8;
        boolean playerHits = player.speed >= speed;
        if (kind == 4) {
            phase = 1;
            player.speed -= player.speed / 5;
            RacingCanvas.playSound(6);
        } else {
            if (playerHits && kind != 2) {
                damage += hurt;
                player.damage += hurt >> 2;
            } else {
                player.damage += kind == 2 ? hurt >> 1 : hurt;
            }
            // The slower car is shoved to the side, and the cars come apart.
            laneX += dx >= 0 ? 300 : -300;
            if (playerHits) {
                player.speed = speed + (player.speed - speed >> 2);
            } else {
                speed = player.speed;
            }
            player.stateTime = 0;
            stateTime = 0;
            state = 0;
            phase = 1;
            RacingCanvas.addShake(4, 2, 1, 2);
            RacingCanvas.playSound(2);
            if (getHealth() <= 0) {
                wreck();
            }
        }
        if (playerHits) {
            RacingCanvas.onCollision(player, this);
        } else {
            RacingCanvas.onCollision(this, player);
        }
        if (player.getHealth() <= 0) {
            player.state = 9;
            player.stateTime = 0;
            player.speed = 0;
            RacingCanvas.startCrash((byte) kind);
            RacingCanvas.playSound(1);
        }
    }

    /**
     * A wrecked AI racer leaves the race; a takedown starts the slow-motion replay.
     */
    private void wreck() {
        if (kind == 1 && racerIndex >= 0) {
            racers[racerIndex][4] = 0;
        }
        RacingCanvas.slowMotionTimer = 1800;
        RacingCanvas.addShake(8, 3, 2, 3);
        RacingCanvas.playSound(7);
    }

    /**
     * Animation of a car: 0 straight, 1 steering left, 2 steering right, 3 wrecked.
     */
    private int anim() {
        return getHealth() <= 0 || state == 9 ? 3 : steer < 0 ? 1 : steer > 0 ? 2 : 0;
    }

    /**
     * Projects the car on visible segment n and draws the slot at the size of width at that
     * depth, lifted by lift.
     */
    private void drawAt(int n, int slot, int width, int lift) {
        int depth = RacingCanvas.segDepths[n] + RacingCanvas.segDzs[n] * segmentPos / 1024;
        if (depth <= 300) {
            return;
        }
        int x = RacingCanvas.segXs[n] + RacingCanvas.segDxs[n] * segmentPos / 1024 + laneX;
        int y = RacingCanvas.segYs[n] + RacingCanvas.segDys[n] * segmentPos / 1024 + lift;
        RacingCanvas.playSlotSized(slot, 64 + x * 128 / depth, RacingCanvas.horizon - y * 128 / depth,
                width * 128 / depth, 0);
    }

    public void draw(int n) {
        int slot = kind == 1 ? 9 : kind == 2 ? 7 : slots[0];
        if (kind == 4) {
            int object = slots[0] - 13;
            drawAt(n, slot, RacingCanvas.objectSizes[object], RacingCanvas.objectHeights[object]);
            return;
        }
        if (kind == 1) {
            RacingCanvas.slotPalette[9] = (byte) RacingCanvas.aiCarColor;
        }
        RacingCanvas.setSlotAnim(slot, anim());
        drawAt(n, slot, 3000, 0);
    }

    /**
     * The player's body in the chosen colour, then the boost flame, the sparks of a fresh hit and
     * the smoke of a wreck or heavy damage.
     */
    public void drawPlayer(int n) {
        RacingCanvas.slotPalette[slots[0]] = (byte) RacingCanvas.saveData[4 + RacingCanvas.saveData[0] * 8];
        RacingCanvas.setSlotAnim(slots[0], anim());
        drawAt(n, slots[0], 3000, 0);
        if (launchBoost > 0) {
            RacingCanvas.setSlotAnim(slots[1], 0);
            drawAt(n, slots[1], 3000, 0);
        }
        if (damage > 0 && stateTime < 500) {
            RacingCanvas.setSlotAnim(slots[2], 1);
            drawAt(n, slots[2], 3000, 0);
        }
        if (state == 9 || getHealth() < HEALTH / 3) {
            RacingCanvas.setSlotAnim(slots[4], 2);
            drawAt(n, slots[4], 3000, 0);
        }
    }

    public void release() {
        slots = null;
        gearAccel = null;
        gearSpeeds = null;
        handling = null;
    }
}
