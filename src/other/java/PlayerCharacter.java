/*
 * Drives the player actor as a per-frame state machine. update skips the frame while certain
 * scripts run, lets update2 dispatch to a handler for the current state (these read keys and
 * terrain and call setState), then runs the terrain checks selected by flags2 bits, pushes allies,
 * moves and integrates velocity, and finally calls flushPosition to aim the view. setState resets
 * per-state data before choosing an animation subState, so handlers that need extra flags2 bits
 * add them after it. hit applies damage behind a five-frame cooldown and enters state 16, whose
 * handler either recovers or fades out and changes the game state. All bookkeeping fields are
 * static and therefore shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerCharacter extends Actor
{
    /**
     * flags2 bits are read by update: 1 and 2 let wallLeft and wallRight block horizontal
     * movement, 4 enables the pit and lost-ground checks, 8 enables ally pushing and 0x10 moves
     * without collision; setState resets it to 8.
     */
    static int startHealth, difficultyLevel, flags2;
    static boolean hasItem = false;
    /**
     * leftTarget and rightTarget feed tryHitTarget and handleRelease, and update clears them at
     * the end of every frame; grabbed is the actor state 40 snaps to.
     */
    static Actor leftTarget, rightTarget, grabbed;
    static boolean active = true;
    /**
     * holdCounter must be positive for key 1024 to open the menu, and opening it zeroes the
     * counter; defaultFlags supplies the low two view bytes whenever pendingFlags leaves them
     * zero.
     */
    static int holdCounter, lastState, defaultFlags;
    static boolean landed;
    /**
     * cooldown counts frames during which hit ignores other attackers; previousState delays
     * re-grabbing a ledge; pendingFlags holds view flags for a single flushPosition call.
     */
    static int cooldown, previousState, pendingFlags = 0;
    /**
     * When either blocker is set, flushPosition centres the view between it and this actor, and
     * handleRun uses them to choose its near and far side; update clears both every frame.
     */
    static Actor blockerA, blockerB;

    /**
     * While true, update skips flushPosition, leaving the view where it was; only the back-attack
     * turn in handleIdle sets it.
     */
    public static boolean suspended = false;

    /**
     * Level indices map in pairs onto difficulty 0 to 2, and index 6 gives 3; any other index
     * keeps the previous difficultyLevel. Health is 3 plus difficulty, so level 4 starts with 5.
     */
    final void reset()
    {
        switch (Game.levelIndex) {
            case 0:
            case 1:
                difficultyLevel = 0;
                break;
            case 2:
            case 3:
                difficultyLevel = 1;
                break;
            case 4:
            case 5:
                difficultyLevel = 2;
                break;
            case 6:
                difficultyLevel = 3;
                break;
        }
        startHealth = (3 + difficultyLevel);
        health = startHealth;
        blockerA = blockerB = null;
        pendingFlags = 0;

        super.reset();
        refresh();
        hasItem = false;
        // setState(0) only chooses subState 0, so the animation is started explicitly afterwards.
        setState(0);
        setAnimation(subState);
        // Aims the view at the start position at once instead of waiting for the first update.
        flushPosition();
    }

    /**
     * Resolves view flags into a target point: the low byte sets the vertical offset, the second
     * byte the horizontal offset, and the top byte holds mode bits.
     */
    final void flushPosition()
    {
        int masked = pendingFlags & 0xFF000000;
        int resolved;
        // A pendingFlags value without top-byte bits is used whole. Otherwise each low byte comes
        // from pendingFlags if nonzero there, else from defaultFlags, under pendingFlags' top
        // byte; with both pendingFlags 0 and defaultFlags 1548, resolved is 1548.
        if (pendingFlags != 0 && masked == 0)
            resolved = pendingFlags;
        else {
            int combined = masked | ((pendingFlags & 0xFF) != 0 ? pendingFlags : defaultFlags) & 0xFF;
            resolved = combined | ((pendingFlags & 0xFF00) != 0 ? pendingFlags : defaultFlags) & 0xFF00;
        }

        int bottom;
        // Only a top byte of exactly 0x2000000 pins bottom to viewAnchorY; the 0x3000000 that
        // handleFinish sets takes the computed path.
        if ((resolved & 0xFF000000) == 0x2000000) {
            bottom = Game.viewAnchorY;
        } else {
            // Each step of the low byte above 8 raises the target 7 units: 1548 has low byte 12,
            // so bottom is 28 above posY >> 8, and a low byte of 8 gives posY itself.
            bottom = (posY >> 8) - ((resolved & 0xFF) - 8) * 7;
            // With the top bit set, bottom is limited to at most viewAnchorY.
            if ((resolved & 0x80000000) != 0 && Game.viewAnchorY < bottom)
                bottom = Game.viewAnchorY;
        }

        if (blockerA == null && blockerB == null) {
            int offset;
            // Bit 0x1000000 makes posX minus the offset equal viewAnchorX, so the horizontal
            // target stays at the anchor.
            if ((resolved & 0x1000000) != 0)
                offset = (posX >> 8) - Game.viewAnchorX;
            else
                offset = ((resolved & 0xFF00) - 2048 >> 8) * 8;
            // Otherwise the second byte gives 8 units per step away from 8: 1548 has 0x600, so
            // (1536 - 2048) >> 8 is -2 and the offset is -16, aiming 16 units to larger x. When
            // pendingFlags leaves that byte to defaultFlags and the flip flag is set, the sign
            // flips and the aim goes 16 units to smaller x.
            if ((resolved & 0x1000000) == 0) {
                if ((pendingFlags & 0xFF00) == 0 && hasFlag(-2147483647))
                    offset = -offset;
            }
            Game.setViewTarget((posX >> 8) - offset, bottom);

        } else {
            // With one blocker, the x target is the midpoint: shifting the sum right by 9 halves
            // it and drops the 8 fractional bits in one step. With both blockers it stays on this
            // actor.
            int anchorX;
            if (blockerA == null)
                anchorX = blockerB.posX + posX >> 9;
            else if (blockerB == null)
                anchorX = blockerA.posX + posX >> 9;
            else
                anchorX = posX >> 8;
            Game.setViewTarget(anchorX, bottom);
        }
        // The flags apply once; handleFinish sets them again every frame it needs them.
        pendingFlags = 0;
    }

    /**
     * Switches state and resets per-state data: landed false, stateTimer 0, flags2 8 and
     * defaultFlags 1548, plus a set and clear of flags that the cases below partly undo. Most
     * cases only choose subState. Cases 7, 13 and 43 start the animation themselves; otherwise the
     * caller does, or update does when subState differs from animIndex.
     */
    final void setState(int newState)
    {
        int threshold;
        landed = false;
        // checkSpecialMoves reads previousState so that a ledge is not re-grabbed right after
        // leaving state 6.
        previousState = state;
        state = newState;
        stateTimer = 0;
        flags2 = 8;
        setFlag(1140850688);
        clearFlag(-2147483584);
        defaultFlags = 1548;
        switch (newState)
        {
            case 0:
                // Returning to idle drops any carried item and marks the HUD for redraw.
                if (hasItem) {
                    hasItem = false;
                    Game.hudDirty = true;
                }
                clearFlag(1140850688);
                subState = 0;
                flags2 |= 6;
                break;
            case 1:
                clearFlag(1140850688);
                subState = 1;
                flags2 |= 6;
                break;
            case 41:
                subState = 3;
                clearFlag(1140850688);
                clearFlag(1073807360);
                flags2 |= 1;
                break;
            case 42:
                clearFlag(1140850688);
                flags2 |= 7;
                subState = 29;
                break;
            case 2:
                subState = 2;
                clearFlag(1140850688);
                clearFlag(1073807360);
                flags2 |= 5;
                break;
            case 12:
                subState = 27;
                clearFlag(1140850688);
                clearFlag(1074266112);
                cooldown = 5;
                flags2 |= 6;
                break;
            case 15:
                flags2 |= 5;
                subState = 25;
                break;
            case 19:
                defaultFlags = 1548;
                landed = true;
                // Places posX at Actor.ceilingX, offset back by variable 8214 converted to the
                // 8-bit fractional scale.
                posX = Actor.ceilingX - (readVar((short) 8214) << 8);
                setSubState(20, (short) 8214, (short) -1);
                break;
            case 20:
                clearFlag(1140850688);
                flags2 |= 2;
                subState = 30;
                break;
            case 3:
                // Records the current height in variable 8194; state 21 measures the drop against
                // it, and state 5 records it the same way.
                writeVar((short) 8194, posY >> 8);
                // The state 9 handler sets flag 1073745920 before entering, takes this branch and
                // picks subState itself. Otherwise subState is 6 after handleGuardUp's flag
                // 1077936128, 4 while key 1 is pressed, and 5 in other cases.
                if (hasFlag(1073745920)) {
                    landed = true;
                    setFlag(1090519040);
                    clearFlag(1073745920);
                    break;
                }

                clearFlag(1090519040);
                setFlag(1073742848);
                if (hasFlag(1077936128)) {
                    subState = 6;
                    clearFlag(1077936128);
                    break;
                }

                if (Game.isKeyPressed(1))
                    subState = 4;
                else
                    subState = 5;
                break;
            case 4:
                subState = 13;
                break;
            case 5:
                landed = true;
                flags2 = 0;
                subState = 14;
                // Flag 1073742848 is kept only while moving horizontally, and checkSpecialMoves
                // requires it for its wall move.
                if (velX == 0)
                    clearFlag(1073742848);
                else
                    setFlag(1073742848);
                writeVar((short) 8194, posY >> 8);
                break;
            case 6:
                landed = true;
                flags2 = 0;
                subState = 16;
                break;
            case 7:
                cooldown = 5;
                flags2 = 0;
                // The animation comes from variable 8193, which every caller writes (17 or 18)
                // just before setState(7).
                subState = readVar((short) 8193);
                setFlag(0x42000000);
                setAnimation(subState);
                break;
            case 13:
                subState = 23;
                setAnimation(subState);
                break;
            case 43:
                subState = 24;
                setAnimation(subState);
                break;
            case 21:
                // Example: recorded height 100 and now 180 gives 80, which is within 96, so it
                // lands with subState 12 if handleMove set flag 1075838976, else 11. At 210 the
                // 110-unit drop calls hit(this, health), which self-hits always get past.
                threshold = readVar((short) 8194);
                int pos = posY >> 8;
                // Clearing the low 8 bits snaps posY to a whole unit before landing.
                posY &= 0xffff00;
                // a short drop lands, a long one is fatal
                if (pos - threshold <= 96 && health > 0) {
                    if (hasFlag(1075838976)) {
                        subState = 12;
                        clearFlag(1075838976);
                        break;
                    }

                    subState = 11;
                    break;
                }

                hit(this, health);
                subState = 31;
                break;
            case 16:
                flags2 |= 2;
                // Entered from hit; the cooldown of 5 matches the one hit sets.
                cooldown = 5;
                break;
            default:
                break;
        }
    }

    /**
     * Runs one frame for this actor; the order of its steps is described in the comments below.
     */
    final void update() {
        // The whole frame is skipped while a script runs and the script actor's variable 16394 is
        // 0 or 3.
        if (Game.scriptId >= 0 && (Game.scriptActor.readVar((short) 16394) == 0 ||
                Game.scriptActor.readVar((short) 16394) == 3)) {
            return;
        }
        // Falling more than 157 units below cameraY is fatal while a script runs or the top
        // pendingFlags bit is set.
        if ((Game.scriptId >= 0 || (pendingFlags & 0x80000000) != 0) &&
                (posY >> 8) > Game.cameraY + 157 && health > 0) {
            hit(this, health);
        }
        if (cooldown > 0) {
            cooldown--;
        }
        int blocked = 0;
        boolean prevFacing = hasFlag(-2147483647);
        // subState starts equal to animIndex, so the animation only changes when a handler picks a
        // new subState.
        subState = animIndex;
        // Key 1024 closes an open menu, or opens it if holdCounter is positive.
        if (Game.isKeyPressed(1024)) {
            if (Game.menuOpen) {
                Game.setMenuOpen(false);
            } else if (holdCounter > 0) {
                holdCounter = 0;
                Game.setMenuOpen(true);
            }
        }
        update2();
        // The animation also restarts when the flip flag's change disagrees with flag 1074003968:
        // a flip while that flag is clear, or no flip while it is set.
        if (subState != animIndex || (prevFacing ^ hasFlag(-2147483647)) != hasFlag(1074003968)) {
            setAnimation(subState);
        }
        if ((flags2 & 7) != 0) {
            Game.scanTerrain(0);
            if ((flags2 & 1) != 0 && wallLeft) {
                blocked = 1;
            }
            if ((flags2 & 2) != 0 && wallRight) {
                blocked = 1;
            }
            // Bit 4: a pit is fatal. Losing ground during animation 19 with flag 1073758208 clear
            // grabs down the drop edge (state 7, animation 18); otherwise the actor moves one unit
            // in Game.controlledActor's direction and falls (state 5, animation 14).
            if ((flags2 & 4) != 0) {
                if (pitAhead) {
                    hit(this, health);
                    setAnimation(31);
                } else if (!solidContact || ledgeDown && !midSolid) {
                    if (animIndex == 19 && !hasFlag(1073758208)) {
                        setFacing(dropDir);
                        posX = dropX;
                        posY = dropY;
                        writeVar((short) 8193, 18);
                        setState(7);
                        setAnimation(subState);
                    } else {
                        posX += 1 * Game.controlledActor.direction() << 8;
                        setState(5);
                        setAnimation(14);
                    }
                }
            }
        }
        // Bit 8: the push direction is velX in whole units, or the flip side when still. If a wall
        // already blocks, the ally is moved to the gap; otherwise this actor is. Either way
        // horizontal motion is blocked this frame.
        if ((flags2 & 8) != 0) {
            int dir = velX >> 8;
            if (dir == 0) {
                dir = hasFlag(-2147483647) ? -1 : 1;
            }
            Actor target;
            if ((target = findAlly(dir)) != null) {
                if (blocked != 0) {
                    target.posX = target.gapToward(this);
                } else {
                    posX = gapToward(target);
                }
                blocked = 1;
            }
        }
        if (velX != 0 || velY != 0) {
            if ((flags2 & 0x10) == 0) {
                // A blocked frame still applies velY but passes zero horizontal velocity.
                moveWithCollision(blocked != 0 ? 0 : velX, velY);
            } else {
                posX += velX;
                posY += velY;
            }
        }
        // Acceleration is added after moving, so the new velocity first takes effect next frame.
        velX += accelX;
        velY += accelY;
        if (!suspended) {
            flushPosition();
        }
        // Targets and blockers last one frame and must be supplied again before the next update.
        leftTarget = rightTarget = null;
        blockerA = blockerB = null;
    }

    /**
     * stateTimer is incremented before dispatch, so the first handled frame of a state sees 1.
     */
    final void update2() {
        stateTimer++;
        switch (state)
        {
            case 5:
                checkSpecialMoves();
                suspended = false;
                return;
            case 0:
                handleIdle();
                return;
            case 1:
                handleRun();
                return;
            case 21:
                handleCheck();
                return;
            case 2:
                handleAttack();
                return;
            case 41:
                handleGuardUp();
                return;
            case 42:
                // Carrying with an attack held: the terrain bits stay on, losing the item goes to
                // 43, and releasing the forward attack key goes back to 1.
                flags2 |= 7;
                if (!hasItem) {
                    setState(43);
                    return;
                }
                if (!Game.isKeyHeld(getAttackFlag(true))) {
                    setState(1);
                    return;
                }
                return;
            case 43:
                // Leaving state 43 finalises the item drop; state 44 just returns to carrying.
                if (hasFlag(1207959552)) {
                    hasItem = false;
                    Game.hudDirty = true;
                    setState(0);
                    return;
                }
                return;
            case 44:
                if (hasFlag(1207959552)) {
                    setState(1);
                }
                return;
            case 15:
                handleRelease();
                return;
            case 16:
                handleFinish();
                return;
            case 4:
                // In animation 13, key 97 with no floor below returns to idle, key 2 or the
                // forward attack picks subState 19 with wall checks, and the back attack turns.
                // Animation 19 returns to 13 on flag 1207959552.
                if (animIndex == 13) {
                    flags2 |= 4;
                    if (Game.isKeyPressed(97)) {
                        Game.scanTerrain(0);
                        if (!floorBelow) {
                            setState(0);
                        }
                    } else if (Game.isKeyPressed(2 | getAttackFlag(true))) {
                        subState = 19;
                        flags2 |= 5;
                    } else  if (Game.isKeyPressed(getAttackFlag(false))) {
                        reflect();
                    }

                } else if (animIndex == 19) {
                    flags2 |= 5;
                    if (hasFlag(1207959552)) {
                        subState = 13;
                    }
                }
                return;
            case 20:
                // Without midSolid the item is dropped and the companion is moved 10 units (2560
                // in the fractional scale) against direction(); with the item, releasing the back
                // attack key returns to 1.
                flags2 |= 6;
                Game.scanTerrain(0);
                if (!midSolid) {
                    hasItem = false;
                    Game.hudDirty = true;
                    Game.companion.posX -= (direction() * 2560);
                } else if (hasItem) {
                    if (!Game.isKeyHeld(getAttackFlag(false))) {
                        setState(1);
                    }
                } else {
                    setState(43);
                }
                return;
            case 13:
                if (hasFlag(1207959552)) {
                    hasItem = true;
                    Game.hudDirty = true;
                    setState(1);
                }
                return;
            case 12:
                handleTurn();
                return;
            case 3:
                handleMove();
                return;
            case 6:
                handleGuard();
                return;
            case 19:
                handleFall();
                return;
            case 7:
                // Animation 17 restores the position saved before the scan when a wall or floor is
                // reported and switches to animation 18; otherwise it attacks, pushes an ally
                // found 16 units to the flip side, and goes idle on flag 1207959552.
                if (animIndex == 17) {
                    int savedX = posX, savedY = posY;
                    Game.scanTerrain(0);
                    if (wallLeft || floorBelow) {
                        posX = savedX;
                        posY = savedY;
                        subState = 18;
                        return;
                    }
                    tryHitTarget(-1);
                    Actor target;
                    if ((target = findAlly(hasFlag(-2147483647) ? -16 : 16)) != null) {
                        target.posX = target.gapToward(this);
                    }
                    if (hasFlag(1207959552)) {
                        setState(0);
                        setSubState(subState, (short) 8214, (short) -1);
                    }
                } else if (animIndex == 18 && hasFlag(1207959552)) {
                    setState(6);
                }
                return;
            case 9:
                // Turns around and shifts back by half the difference of variables 8214 and 8215.
                // The flag set before setState(3) sends it into its landed branch, and the flag
                // cleared after undoes what that branch set. subState becomes 10 after
                // handleGuard's flag 1073742080, else 8.
                if (hasFlag(1207959552)) {
                    reflect();
                    posX += -((readVar((short) 8214) - readVar((short) 8215)) / 2 << 8);
                    setFlag(1073742848);
                    setFlag(1073745920);
                    setState(3);
                    clearFlag(1090519040);
                    if (hasFlag(1073742080)) {
                        clearFlag(1073742080);
                        subState = 10;
                    } else {
                        subState = 8;
                    }
                }
                return;
            case 40:
                flags2 |= 0x2;
                // Animation 29 keeps snapping to grabbed. When flag 1207959552 is set, it turns,
                // shifts by half the sum of variables 8214 and 8215, returns to carrying and
                // releases grabbed.
                if (animIndex == 29) {
                    flags2 |= 0x4;
                    posX = gapY(grabbed);
                    if (hasFlag(1207959552)) {
                        reflect();
                        posX += ((readVar((short) 8214) + readVar((short) 8215)) << 8) / 2;
                        setState(1);
                        grabbed = null;
                    }
                } else if ((animIndex == 29 || animIndex == 30) && hasFlag(1207959552))
                    setState(0);
                return;
        }
    }

    /**
     * Checks keys in priority order; the first match acts and returns. Nothing is checked while
     * active is false, though the terrain scan still runs.
     */
    final void handleIdle() {
        Game.scanTerrain(0);
        if (!active) {
            return;
        }
        if (Game.isKeyPressed(2)) {
            // Key 2 next to a drop edge, unless both corners are set, grabs down the edge;
            // otherwise it crouches in state 4.
            if (ledgeDown && (!leftCorner || !rightCorner)) {
                setFacing(dropDir);
                posX = dropX;
                posY = dropY;
                writeVar((short) 8193, 18);
                setState(7);
            } else {
                setState(4);
            }
            suspended = false;
            return;
        }
        if (Game.isKeyPressed(getAttackFlag(true)) ||
                Game.isKeyHeld(getAttackFlag(true))) {
            setState(2);
            suspended = false;
            return;
        }
        // The back attack only turns in place and sets suspended, freezing the view for this
        // frame.
        if (Game.isKeyPressed(getAttackFlag(false))) {
            reflect();
            flags2 |= 1;
            suspended = true;
            return;
        }
        if (Game.isKeyPressed(1 | getDirectionFlag(true))) {
            // Under a ceiling without an item the actor enters state 19; otherwise it enters state
            // 3.
            if (!hasItem && ceilingHit) {
                setState(19);
            } else {
                clearFlag(1073745920);
                setState(3);
            }
            suspended = false;
            return;
        }
        if (Game.isKeyPressed(getDirectionFlag(false))) {
            reflect();
            setState(3);
            suspended = false;
            return;
        }
        // Key 16384 enters state 3 without an item, or state 15 with one.
        if (Game.isKeyPressed(16384)) {
            if (!hasItem) {
                setState(3);
            } else {
                setState(15);
                setFlag(1073872896);
            }
            suspended = false;
        }
    }

    /**
     * Carrying state. near and far blockers swap with the flip flag, and targetCount only records
     * whether any blocker exists.
     */
    final void handleRun() {
        if (!hasItem) {
            setState(43);
            return;
        }
        int targetCount = blockerA == null && blockerB == null ? 0 : 1;
        Actor near = hasFlag(-2147483647) ? blockerB : blockerA;
        Actor far = hasFlag(-2147483647) ? blockerA : blockerB;
        flags2 |= 2;
        if (Game.isKeyPressed(getAttackFlag(true)) ||
                Game.isKeyHeld(getAttackFlag(true))) {
            if (hasItem) {
                setState(42);
            }
            return;
        }
        // Back attack: a far blocker leads to state 20, a near one only turns, and with none it
        // turns and drops the item.
        if (Game.isKeyPressed(getAttackFlag(false))) {
            if (far != null) {
                setState(20);
                return;
            }
            if (near != null) {
                reflect();
                return;
            }
            reflect();
            hasItem = false;
            Game.hudDirty = true;
            setState(43);
            return;
        } else if (Game.isKeyPressed(3) ||
                Game.isKeyHeld(3)) {
            // Keys 3 start the turn state when a blocker is present; otherwise the item is
            // dropped.
            if (targetCount != 0) {
                setState(12);
            } else {
                hasItem = false;
                Game.hudDirty = true;
                setState(43);
            }
            return;
        }
        // A forward press without blockers drops the item but does not return, so key 16384 is
        // still checked this frame.
        if (Game.isKeyPressed(getDirectionFlag(true))) {
            if (targetCount == 0) {
                hasItem = false;
                Game.hudDirty = true;
                setState(43);
            }
        }
        if (Game.isKeyPressed(16384)) {
            setState(15);
            setFlag(1073872896);
        }
    }

    /**
     * The cooldown is held at 5 while turning; releasing keys 3 during animation 27 zeroes it
     * before returning to carrying.
     */
    final void handleTurn() {
        cooldown = 5;
        if (animIndex == 27) {
            if (!Game.isKeyHeld(3)) {
                cooldown = 0;
                setState(1);
            }
        } else {
            flags2 |= 2;
            if (hasFlag(1207959552)) {
                setState(1);
            }
        }
    }

    /**
     * On flag 1207959552 without an item, flag 1073807360 is set (setState clears it again for
     * states 2 and 41); releasing the attack key goes to 41.
     */
    final void handleAttack() {
        Game.scanTerrain(0);
        flags2 |= 5;
        if (hasFlag(1207959552) && !hasItem) {
            setFlag(1073807360);
        }
        if (!Game.isKeyHeld(getAttackFlag(true))) {
            setState(41);
        }
    }

    final void handleGuardUp() {
        Game.scanTerrain(0);
        flags2 |= 5;
        // Flag 1077936128 makes state 3 pick subState 6. If flag 1207959552 is also set, the later
        // setState(0) wins.
        if (Game.isKeyPressed(1)) {
            setFlag(1077936128);
            setState(3);
        }
        if (hasFlag(1207959552)) {
            setState(0);
        }
    }

    /**
     * Airborne check: a ledge found is grabbed first, then a floor lands in state 5, and otherwise
     * flag 1207959552 enters state 9 with subState 21.
     */
    final void handleFall() {
        Game.scanTerrain(0);
        if (ledgeFound) {
            posX = ledgeX;
            posY = ledgeY;
            setState(6);
            return;
        }
        if (floorBelow) {
            setFlag(1073742848);
            setState(5);
            setSubState(14, (short) 8214, (short) -1);

        } else if (hasFlag(1207959552)) {
            setState(9);
            subState = 21;
        }
    }

    final void handleRelease() {
        // The target is read from the flip side, with left used when the flip flag is set.
        Actor target = hasFlag(-2147483647) ? leftTarget : rightTarget;
        flags2 |= 1;
        if (!tryHitTarget(-1)) {
            if (facing == -1 && target != null) {
                setState(44);
                subState = 26;
                return;
            }
        }
        if (hasFlag(1207959552)) {
            setState(1);
        }
    }

    /**
     * Tests leftTarget before rightTarget. The first whose box 1 overlaps this actor's box 2, and
     * that lacks kind flag 8 or has line of sight from its posY plus variable 8221, receives
     * hit(this, 1), and that result is returned. An overlap without sight falls through to the
     * next target; if neither qualifies, the result is false.
     */
    final boolean tryHitTarget(int dir)
    {
        facing = 1;
        getBounds(2, boxA);
        if (leftTarget != null) {
            leftTarget.getBounds(1, boxB);
            if (Game.intersects(boxA, boxB)) {
                if (0 == (8 & Game.kindFlags[leftTarget.kind]) ||
                        Game.hasLineOfSight(leftTarget.posX >> 8, (leftTarget.posY >> 8) +
                                leftTarget.readVar((short) 8221), posX >> 8, posY >> 8)) {
                    return leftTarget.hit(this, 1);
                }
            }
        }
        if (rightTarget != null) {
            rightTarget.getBounds(1, boxB);
            if (Game.intersects(boxA, boxB)) {
                if (0 == (8 & Game.kindFlags[rightTarget.kind]) ||
                        Game.hasLineOfSight(rightTarget.posX >> 8, (rightTarget.posY >> 8) +
                                rightTarget.readVar((short) 8221), posX >> 8, posY >> 8)) {
                    return rightTarget.hit(this, 1);
                }
            }
        }
        return false;
    }

    /**
     * Landing state: idles once flag 1207959552 is set.
     */
    final void handleCheck() {
        Game.scanTerrain(0);
        if (hasFlag(1207959552)) {
            setState(0);
        }
    }

    final void handleMove() {
        switch (animIndex) {
            // Animations 4 to 6: a ledge found is grabbed; otherwise flag 1207959552 advances to
            // 7, 8 or 9 respectively with wall checks, restarting stateTimer.
            case 4:
            case 5:
            case 6:
                Game.scanTerrain(0);
                if (ledgeFound) {
                    posX = ledgeX;
                    posY = ledgeY;
                    setState(6);
                    clearFlag(1075838976);
                    return;
                }
                if (hasFlag(1207959552)) {
                    if (animIndex == 4) {
                        subState = 7;
                    } else if (animIndex == 5) {
                        subState = 8;
                    } else if (animIndex == 6) {
                        subState = 9;
                    }
                    flags2 |= 1;
                    stateTimer = 0;
                    landed = true;
                }
                return;
            case 7:
            case 8:
            case 9:
            case 10:
                // Animations 7 to 10 count as landed. Animations 8 and 9 set flag 1075838976 so
                // that state 21 picks subState 12.
                landed = true;
                if (!hasFlag(1075838976) && (animIndex == 8 || animIndex == 9)) {
                    setFlag(1075838976);
                }
                if (checkSpecialMoves()) {
                    return;
                }
                if (!hasItem && ceilingHit) {
                    setState(19);
                    clearFlag(1075838976);
                }
                return;
        }
    }

    /**
     * Maps a side relative to the flip flag onto a key mask: with the flip flag clear, true gives
     * 8 and false gives 4; with it set, the two swap.
     */
    final int getAttackFlag(boolean flag) {
        if (flag ^ hasFlag(-2147483647)) {
            return 8;
        }
        return 4;
    }

    /**
     * Same mapping for movement keys: with the flip flag clear, true gives 64 and false gives 32;
     * with it set, they swap.
     */
    final int getDirectionFlag(boolean flag) {
        if (flag != hasFlag(-2147483647)) {
            return 64;
        }
        return 32;
    }

    /**
     * Key 1 climbs (animation 17). Key 2, or a tile value below 3 two units to the flip side and
     * two units down, drops into state 5.
     */
    final boolean tryClimb() {
        if (Game.isKeyPressed(1)) {
            writeVar((short) 8193, 17);
            setState(7);
            return true;
        }
        if (Game.isKeyPressed(2) ||
                tileAt(((posX >> 8) + (hasFlag(-2147483647) ? -2 : 2)) / 8,
                        ((posY >> 8) + 2) / 8) < 3) {
            setState(5);
            // Snaps to the multiple of 8 at or below y + 32: y 101 gives 133 / 8 = 16, so y is set
            // to 128.
            posY = ((posY >> 8) + 32) / 8 * 8 << 8;
            setSubState(14, (short) 8214, (short) -1);
            return true;
        }
        return false;
    }

    /**
     * Returns true once it has changed state or killed the actor. The checks run in order: pit,
     * ledge, wall move, landing.
     */
    final boolean checkSpecialMoves() {
        Game.scanTerrain(0);
        if (velX == 0) {
            accelX = 0;
        }
        // Above 4000 the downward acceleration stops, so falling speed stops increasing.
        if (velY > 4000) {
            accelY = 0;
        }
        if (pitAhead) {
            hit(this, health);
            subState = 31;
            return true;
        }
        // A ledge is grabbed unless state 6 was left within the last 5 frames, and only while velY
        // is below 4096.
        if (ledgeFound && (previousState != 6 || stateTimer > 5) && velY < 4096) {
            posX = ledgeX;
            posY = ledgeY;
            setState(6);
            return true;
        }
        if (wallLeft) {
            velX = 0;
            accelX = 0;
            // The wall move into state 9 (subState 22) needs velY below 4096, flag 1073742848, key
            // 96 or flag 1090519040, and bottomSolid.
            if (velY < 4096 && hasFlag(1073742848) &&
                    (Game.isKeyPressed(96) || hasFlag(1090519040))) {
                if (bottomSolid) {
                    setState(9);
                    setSubState(22, (short) 8214, (short) -1);
                    return true;
                }
            }
        }
        if (landed && solidContact) {
            // On a drop edge with rightCorner clear: carrying moves the companion 5 units and puts
            // it in state 5 while this actor stays put; otherwise the actor grabs down the edge.
            if (ledgeDown && !rightCorner && velY < 4096) {
                if (hasItem) {
                    Game.companion.posX -= (direction() * 1280);
                    Game.companion.setState(5);
                } else {
                    posX = dropX;
                    posY = dropY;
                    setFacing(dropDir);
                    writeVar((short) 8193, 18);
                    setState(7);
                }
            } else {
                setState(21);
            }
            return true;
        }
        if (floorBelow && velY < 0) {
            velY = 0;
        }
        return false;
    }

    /**
     * Ledge-hang input: climbing takes priority. The back direction drops off through state 9,
     * whose handler turns flag 1073742080 into subState 10, and the forward direction climbs.
     */
    final void handleGuard() {
        if (!tryClimb()) {
            if (Game.isKeyPressed(getDirectionFlag(false))) {
                defaultFlags = 1548;
                setState(9);
                setSubState(21, (short) -1, (short) 8223);
                setFlag(1073742080);
            } else if (Game.isKeyPressed(getDirectionFlag(true))) {
                writeVar((short) 8193, 17);
                setState(7);
            }
        }
    }

    /**
     * Returns true only when damage was applied. facing doubles as an outcome marker: it ends at
     * -1 when the actor was already dead, blocked the attack or died.
     */
    final boolean hit(Actor attacker, int damage) {
        boolean wasLanded;
        facing = 1;
        if (health <= 0) {
            facing = -1;
            return false;
        }
        boolean handled = false;

        if (state == 12) {
            // In the turn state, an attack that blocksAttackFrom accepts does no damage. Otherwise
            // other attackers are ignored during the cooldown, while self-hits, including fatal
            // falls, are never ignored.
            if (blocksAttackFrom(attacker)) {
                damage = 0;
                Game.playSound(7);
                setFlag(1140850688);
                handled = true;
                facing = -1;
            }
        } else if (cooldown > 0 && attacker != this) {
            return false;
        }

        if (state == 21) {
            // In the landing state the hit reduces health but changes no state or animation.
            handled = true;
        }
        if (attacker != this) {
            faceOther(attacker);
        }
        if (attacker.kind == 9) {
            applyFrame();
            posX = gapX(attacker);
        }
        if (damage > 0) {
            cooldown = 5;
            // Example: health 3 and damage 5 gives -2, which is clamped to 0 and leads to death.
            health -= damage;
            if (health < 0) {
                health = 0;
            }
            Game.hudDirty = true;
        }
        subState = animIndex;

        // Every living, unhandled hit picks subState 28; only a hit while airborne adds the ground
        // checks of flags2 bit 4.
        if (health > 0) {
            if (handled) {
                return damage > 0;
            }
            if (state == 4) {
                subState = 28;
            } else if (landed) {
                subState = 28;
            } else {
                subState = 28;
                flags2 |= 4;
            }
        } else {
            subState = 31;
            facing = -1;
            Game.playSound(3);
            setFlag(0x42000000);
        }

        if (health <= 0) {
            setSubState(subState, (short) -1, (short) 8223);
        } else {
            setAnimation(subState);
        }
        // setState clears landed, so it is saved and restored for state 16.
        wasLanded = landed;
        setState(16);
        landed = wasLanded;
        return damage > 0;
    }

    final void handleFinish() {
        flags2 |= 2;
        switch (animIndex) {
            // Non-recovery animations: horizontal motion stops, a falling body stops on solid
            // contact and switches to animation 31, and flag 1207959552 starts the fade. Game
            // state 24 is set on the frame when stateTimer is exactly 30.
            default:

                accelX = 0;
                velX = 0;
                if (velY > 0) {
                    Game.scanTerrain(0);
                    if (solidContact) {
                        velY = 0;
                        accelY = 0;
                        if (animIndex != 31) {
                            setSubState(31, (short) -1, (short) 8223);
                        }
                    }
                }
                if (hasFlag(1207959552)) {
                    Game.fadingOut = true;
                    if (stateTimer == 30) {
                        Game.fadingOut = false;
                        Game.setGameState(24);
                    }
                }
                // Set every frame so the view x stays on viewAnchorX; bottom is still computed
                // because the top byte is not 0x2000000.
                pendingFlags |= 0x3000000;
                break;

            case 28:
                // A hurt animation plays sound 4 and returns to carrying or idle, depending on
                // hasItem.
                if (hasFlag(1207959552)) {
                    Game.playSound(4);
                    if (hasItem) {
                        setState(1);
                    } else {
                        setState(0);
                    }
                }
        }

    }

    /**
     * Draws the current animation frame relative to the camera, mirrored by the flip flag.
     */
    final void render(Graphics g) {
        // drawn slightly raised unless a script is running for a scripted actor
        int shift;
        if ((shift = Game.scriptId >= 0 && scriptIndex >= 0 ? 0 : 1) != 0) {
            // 1536 is 6 whole units; posY is restored after drawing, so the shift only affects the
            // picture.
            posY -= 1536;
        }

        SpriteFrame frame;
        // The frame id is taken from bits 6 to 15 of the animation group entry.
        int frameId = (frame = Game.sprites[modelIndex]).groups[animIndex][frameIndex] >> 6 & 0x3ff;
        frame.image = Game.spriteImages[frame.kind][0];
        frame.flippedImage = Game.spriteImages[frame.kind][1];
        frame.drawEntries(frameId, (posX >> 8) - Game.cameraX, (posY >> 8) - Game.cameraY, hasFlag(-2147483647));
        if (shift != 0) {
            posY += 1536;
        }
    }
}
