/*
 * Runs the screen layer of the game on shared static fields of GameState, which most methods here
 * read or write. Each tick, updateTick advances three HUD timers: mode/timer for the bottom number
 * bar, dialogState/dialogTimer for the dialog bar, and the low byte of state with stateTimer for
 * the top icon rows. drawHud then turns them into partial redraws of the 10-pixel top and bottom
 * strips, and stores in flags which parts it drew so the next call knows what to clear. The same
 * fields also drive the zoomed map, the clamped camera scroll, entity spawning and release, a
 * queued loading sequence run by processEvent, the menu and result screens, paged dialogs,
 * keyframed script tracks parsed from level bytes, and a 408-byte save record kept in a
 * RecordStore.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static and works on GameState fields, so the class holds no state of its own.
 */
final class GameScreen
{
    /**
     * paintLoading tests two stage values: 4 makes it copy the off-screen buffer to the screen,
     * and 6 makes it draw nothing.
     */
    public static final void setStage(final int nextStage)
    {
        GameState.stage = nextStage;
    }
    
    /**
     * The image and its Graphics are made only on the first call, so later calls keep the first
     * size even if they ask for another; processEvent asks for 192 by 220.
     */
    public static final void createBuffer(final int n, final int n2) {
        if (GameState.buffer == null) {
            GameState.buffer = Image.createImage(n, n2);
        }
        if (GameState.bufferGraphics == null) {
            GameState.bufferGraphics = GameState.buffer.getGraphics();
        }
    }

    /**
     * Anchor 20 is Graphics.TOP | LEGRAPHICS.LEFT in MIDP (16 + 4), so (n, n2) is where the
     * buffer's top-left corner lands.
     */
    public static final void drawBuffer(final Graphics graphics, final int n, final int n2) {
        graphics.drawImage(GameState.buffer, n, n2, 20);
    }

    /**
     * Repaints the world straight to the screen, then draws the buffer shifted by (n5 - n, n6 -
     * n2), which puts buffer point (n, n2) at screen point (n5, n6).
     */
    public static final void drawScrolledBuffer(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        GameState.paintWorld(GameState.graphics, false);
        drawBuffer(GameState.graphics, n5 - n, n6 - n2);
    }

    /**
     * Builds a sprite from resource n into slot i of cellSheets and applies palette n2; event 17
     * calls it only while that slot is still empty.
     */
    public static final void createCell(final int n, final int i, final int n2) {
        if (i == GameState.cellCount - 1) {
            return;
        }
        // Slot i must lie inside cellSheets, which event 17 sizes to its count plus one.
        GameState.cellSheets[i] = GameState.createSprite(n, true, false, 0);
        GameState.cellSheets[i].setPalette(n2);
    }

    /**
     * Sets bit n of word n2. Java masks the shift count to five bits, so n is read modulo 32; for
     * example setFlag(3, 1) ORs 8 into flagWords[1].
     */
    static final void setFlag(final int n, final int n2) {
        GameState.flagWords[n2] |= 1 << n;
    }

    /**
     * Returns the HUD to idle. The bottom number bar goes back to mode 0, the icon rows go to
     * phase 1, any highlight and menu selection are dropped, and flags is set to 32, the bit that
     * makes drawHud clear both strips on its next call.
     */
    public static final void resetState() {
        GameState.mode = 0;
        // Only the low byte holds the phase; bits 8 to 31 hold the counts drawHud caches for the
        // right-hand row, so the mask keeps them.
        GameState.state &= 0xFFFFFF00;
        GameState.state |= 0x1;
        GameState.highlight = 0;
        GameState.flags = 32;
        GameState.selection = -1;
        // The three SpriteLayers exist only in game type 1 and are built once, so their images and
        // positions carry over between resets. The flag changes after each block run on every
        // reset.
        if (GameState.gameType == 1) {
            if (GameState.topBar == null) {
                GameState.topBar = new SpriteLayer();
                GameState.topBar.image = GameState.getSheet(29, 0);
                GameState.topBar.add(0, -1, -1, -1, -1);
                GameState.topBar.setAnimation(2);
            }
            // Flag 16777216 (0x1000000) is added to the top and middle layers here and removed
            // from the bottom layer below; drawHud toggles it on the bottom layer while the dialog
            // bar shows.
            GameState.topBar.addFlags(16777216);
            if (GameState.midBar == null) {
                GameState.midBar = new SpriteLayer();
                GameState.midBar.add(0, -1, -1, -1, -1);
                GameState.midBar.setText(GameState.sheets[0], 0, 8222, 135, 5, 6, 0, -1);
            }
            // drawHud later replaces the first entry with stats[3] cast to short, or with 25 while
            // phase 2 flashes.
            final short[] offsets = { 0, 25 };
            GameState.midBar.setOffsets(offsets);
            GameState.midBar.addFlags(16777216);
            if (GameState.bottomBar == null) {
                GameState.bottomBar = new SpriteLayer();
                GameState.bottomBar.image = GameState.getSheet(28, 0);
                GameState.bottomBar.add(0, -1, -1, -1, -1);
                GameState.bottomBar.setAnimation(0);
                GameState.bottomBar.setPosition(84, 211);
            }
            GameState.bottomBar.removeFlags(16777216);
        }
    }

    /**
     * While selection is not -1, drawHud blinks the text with that id in the bottom strip, unless
     * the map is open.
     */
    public static final void setSelection(final int selection) {
        GameState.selection = selection;
    }

    /**
     * Only acts from idle phase 1. It moves to phase 2 for the given number of ticks; updateTick
     * counts stateTimer down and returns to phase 1 at zero, while drawHud flashes the middle
     * layer.
     */
    public static final void setPendingAction(final int timer) {
        if ((GameState.state >> 0 & 0xFF) == 0x1) {
            GameState.state &= 0xFFFFFF00;
            GameState.state |= 0x2;
            GameState.stateTimer = timer;
        }
    }

    public static final void pauseGame() {
        // drawHud treats bit 16384 (0x4000) as paused and shows no HUD part. Its final mask of
        // 0x6000 keeps this bit, so it stays set until other code clears it.
        GameState.flags |= 16384;
    }

    /**
     * Shows the bottom number bar for n ticks. -1 means the default of 168 ticks, and -2 means
     * Integer.MAX_VALUE, which at one decrement a tick does not run out in play.
     */
    public static final void showMessage(int n) {
        if (n == -1) {
            n = 168;
        }
        else if (n == -2) {
            n = Integer.MAX_VALUE;
        }
        // Bit 8192 (0x2000) lets drawHud show the number bar, mode 1 holds it on screen, and bit
        // 32 makes drawHud clear both strips on the next frame.
        GameState.flags |= 8192;
        GameState.mode = 1;
        GameState.timer = n;
        GameState.flags |= 32;
    }

    /**
     * Advances the HUD by one tick. The bottom number bar's mode/timer, the dialog bar's
     * dialogState/dialogTimer and the icon-row phase in the low byte of state each change
     * independently. drawHud reads all three to pick visibility and slide offsets.
     */
    public static final void updateTick() {
        // The three layers exist only in game type 1, where resetState builds them; resetState
        // must run before this in that mode.
        if (GameState.gameType == 1) {
            GameState.topBar.update();
            GameState.midBar.update();
            GameState.bottomBar.update();
        }
        // stats[6] is shown divided by 24 and rounded up, so 1440 is 60 on the display. At or
        // below it, the bar is forced on: if it is showing, its timer is reset to 10 each tick so
        // it stays; if it is idle, an 18-tick slide-in (mode 2) starts.
        if (GameState.stats[6] <= 1440) {
            GameState.flags |= 8192;
            if (GameState.mode == 1) {
                GameState.timer = 10;
            }
            else if (GameState.mode == 0) {
                GameState.timer = 18;
                GameState.mode = 2;
            }
        }
        // Because of the post-decrement, the timer moves to the next mode on the tick it was
        // already 0. The cycle is mode 2 (slide in, 18) to mode 1 (shown, 168) to mode 3 (slide
        // out, 18) to mode 0. Mode 0 leaves timer at -1, which the timer >= 0 test then skips.
        if (GameState.timer >= 0 && GameState.mode != 0 && GameState.timer-- == 0) {
            switch (GameState.mode) {
                case 1: {
                    GameState.timer = 18;
                    GameState.mode = 3;
                    break;
                }
                case 2: {
                    GameState.timer = 168;
                    GameState.mode = 1;
                    break;
                }
                case 3: {
                    GameState.mode = 0;
                    // Clears bit 0x2000 (8192), the bit showMessage sets, so drawHud stops showing
                    // the bar.
                    GameState.flags &= 0xFFFFDFFF;
                    break;
                }
            }
        }
        // The dialog bar cycles 0 (hidden) to 1 (sliding in, 18 ticks) to 2 (shown) to 3 (sliding
        // out, 18 ticks) to 0. dialogTimer falls every tick without limit, but states 1 and 3 test
        // it only after setting it to 18.
        --GameState.dialogTimer;
        switch (GameState.dialogState) {
            case 0: {
                // The bar is wanted when flag 6 is set and the player is not engaged on an active
                // level. This is the opposite of the engagement test in the icon-row cycle below.
                if (GameState.testFlag(6) != 0 && (!GameState.player.isActive() || GameState.testFlag(0) == 0 || Player.activeLevel == null)) {
                    GameState.dialogTimer = 18;
                    GameState.dialogState = 1;
                }
                break;
            }
            case 1: {
                if (GameState.dialogTimer == 0) {
                    GameState.dialogState = 2;
                }
                break;
            }
            case 2: {
                // State 2 holds while the same condition is still true and starts the slide-out as
                // soon as it fails.
                if (GameState.testFlag(6) != 0 && (!GameState.player.isActive() || GameState.testFlag(0) == 0 || Player.activeLevel == null)) {
                    break;
                }
                GameState.dialogTimer = 18;
                GameState.dialogState = 3;
                break;
            }
            case 3: {
                if (GameState.dialogTimer == 0) {
                    GameState.dialogState = 0;
                }
                break;
            }
        }
        // Icon-row phases: 1 idle, 2 timed flash, 4, 8, 16, 32 and 64. Each timed phase lasts 18
        // ticks. drawHud shows the right-hand row in phases 8, 16 and 32, and the bottom layers in
        // 1, 2, 4 and 64, so the two swap places.
        --GameState.stateTimer;
        switch (GameState.state >> 0 & 0xFF) {
            case 2: {
                // When the flash ends, the phase goes back to 1 here and the case-1 test below
                // runs in the same tick.
                if (GameState.stateTimer == 0) {
                    GameState.state &= 0xFFFFFF00;
                    GameState.state |= 0x1;
                }
            }
            // falls through to the idle check
            case 1: {
                // Engagement means the player is active, flag 0 is set, and an active level exists
                // whose category is not 36. Game type 1 then slides its bottom layers out first
                // (phase 4); other types go straight to phase 8.
                if (GameState.player.isActive() && GameState.testFlag(0) != 0 && Player.activeLevel != null && Player.activeLevel.category != 36) {
                    GameState.stateTimer = 18;
                    if (GameState.gameType == 1) {
                        GameState.state &= 0xFFFFFF00;
                        GameState.state |= 0x4;
                    }
                    else {
                        GameState.state &= 0xFFFFFF00;
                        GameState.state |= 0x8;
                    }
                }
                break;
            }
            case 4: {
                if (GameState.stateTimer == 0) {
                    GameState.stateTimer = 18;
                    GameState.state &= 0xFFFFFF00;
                    GameState.state |= 0x8;
                }
                break;
            }
            case 8: {
                if (GameState.stateTimer == 0) {
                    GameState.stateTimer = 18;
                    GameState.state &= 0xFFFFFF00;
                    GameState.state |= 0x10;
                }
                break;
            }
            // Phase 16 holds while engaged. Once engagement ends, the right-hand row slides out
            // (32) and the bottom layers return (64) before idle.
            case 16: {
                if (GameState.player.isActive() && GameState.testFlag(0) != 0 && Player.activeLevel != null && Player.activeLevel.category != 36) {
                    break;
                }
                GameState.stateTimer = 18;
                GameState.state &= 0xFFFFFF00;
                GameState.state |= 0x20;
                break;
            }
            case 32: {
                if (GameState.stateTimer == 0) {
                    GameState.stateTimer = 18;
                    GameState.state &= 0xFFFFFF00;
                    GameState.state |= 0x40;
                }
                break;
            }
            case 64: {
                if (GameState.stateTimer == 0) {
                    GameState.stateTimer = 18;
                    GameState.state &= 0xFFFFFF00;
                    GameState.state |= 0x1;
                }
                break;
            }
        }
        // drawHud ends by masking flags down to 0x6000, so this bit lasts only until the next
        // drawHud.
        if (GameState.gameType == 1 && GameState.testPad(8)) {
            GameState.flags |= 0x8;
        }
        GameState.tick = 0;
    }

	/**
	 * Draws the HUD strips for one frame. It works out which parts should show now, and compares
	 * them with the bits stored at the end of the last call (0x100 left row, 0x200 right row,
	 * 0x400 bottom layers, 0x800 menu button, 0x1000 number bar). From that it decides which
	 * 10-pixel strip to clear to black, draws the parts, and stores the new bits. Rows 0 to 9 form
	 * the top strip and rows 210 to 219 the bottom strip of the 176 by 220 screen.
	 */
	public static final void drawHud(boolean on, final boolean map) {
		final SpriteSheet sprite = GameState.getSheet(0, 15);
		final boolean unpaused = (GameState.flags & 16384) == 0;
		on &= unpaused;

		final boolean leftHud = unpaused;
		// 56 is 8 | 16 | 32, the phases in which the right-hand row is on screen.
		final boolean rightHud = unpaused && (GameState.state >> 0 & 255 & 56) != 0;
		// 71 is 1 | 2 | 4 | 64, the phases in which the bottom layers are on screen; they exist
		// only in game type 1.
		final boolean bottomHud = unpaused && GameState.gameType == 1
				&& (GameState.state >> 0 & 255 & 71) != 0;

		// The menu button wins the bottom strip over the dialog bar and the number bar, except on
		// the map, where the number bar is forced on instead.
		final boolean menuButton = on && GameState.selection != -1 && !map;
		final boolean mapButton = on && !menuButton && GameState.dialogState != 0;
		// On the map the number bar always shows. Elsewhere it needs bit 0x2000, no menu button,
		// and either a non-zero stats[6] or no dialog bar, so at zero the dialog bar takes
		// priority.
		final boolean menuHud = on
				&& (map || !menuButton && (GameState.flags & 8192) != 0
						&& (GameState.stats[6] != 0 || !mapButton));
		final boolean showBar = mapButton && !menuHud && !GameState.player.isStopped();
		// True only in phases 8 and 32, while the right-hand row is drawn with a slide offset. The
		// top strip is then cleared every frame so the moving icons leave no trail.
		final boolean rightHudNow = rightHud && (GameState.state >> 0 & 255 & 16) == 0;

		// The top strip is cleared when bit 32 forces it, when a part drawn last frame (bits
		// 0x100, 0x200, 0x400) is now hidden, or while the right-hand row slides.
		final boolean clearTop = (GameState.flags & 32) != 0
				|| (GameState.flags & 256) != 0 && !leftHud
				|| (GameState.flags & 512) != 0 && !rightHud
				|| (GameState.flags & 1024) != 0 && !bottomHud || rightHudNow;
		// Unlike the top strip, the bottom strip is cleared on every frame in which the menu
		// button or the number bar shows, and on the frame after the menu button was shown,
		// because both blink or slide.
		final boolean clearBottom = (GameState.flags & 32) != 0 || (GameState.flags & 16) != 0
				|| (GameState.flags & 4096) != 0 && !menuHud
				|| (GameState.flags & 2048) != 0 || menuButton || menuHud;

		// The left row is redrawn after a clear, on request (bit 1), when it was hidden last
		// frame, or while an icon is highlighted.
		final boolean updateLeft = leftHud
				&& (clearTop || (GameState.flags & 1) != 0 || (GameState.flags & 256) == 0 || GameState.highlight != 0);
		// The right-hand row is redrawn every frame except in the resting phase 16, where it needs
		// a clear, a request (bit 2) or to have been hidden last frame.
		final boolean updateRight = rightHud
				&& (clearTop || (GameState.flags & 2) != 0 || (GameState.flags & 512) == 0
						|| (GameState.state >> 0 & 255 & 16) == 0);

		GameState.graphics.setClip(0, 0, 176, 220);
		GameState.graphics.setColor(0);
		if (clearTop || clearBottom) {
			if (clearTop) {
				GameState.graphics.fillRect(0, 0, 176, 10);
			}
			if (clearBottom) {
				GameState.graphics.fillRect(0, 210, 176, 10);
			}
		}
		if (updateLeft) { // ##### STARFISH / HEART #####
			final int c = GameState.player.getCount();
			final int d = GameState.player.getMax();
			// blinkOn is false when pulseTimer % 4 is 2 or 3, so highlighted icons switch every
			// two calls.
			final boolean blinkOn = !(GameState.highlight != 0 && GameState.pulseTimer % 4 >= 2);
			// d icons are drawn 5 pixels apart from x = 2. After every 13th icon, x goes back to 2
			// and y moves 9 up, so icon 13 sits at x = 62 and icon 14 at (2, -8).
			for (int x = 2, y = 1, n = 1; n <= d; ++n) {
				final boolean filled;
				// A highlight value with bit 16 blinks every icon; any other non-zero value blinks
				// only icon number highlight. The rest show frame 3 up to the count and frame 2
				// beyond it.
				if (GameState.pulseTimer != 0 && ((GameState.highlight & 16) != 0 || GameState.highlight == n)) {
					filled = blinkOn;
				} else {
					filled = n <= c;
				}
				sprite.drawFrame(GameState.graphics, filled ? 3 : 2, x, y, 0, 0, 0);
				x += 5;
				if (n % 13 == 0) {
					x = 2;
					y -= 9;
				}
			}
		}
		// Post-decrement: the highlight is dropped on the call where pulseTimer reaches 0, and the
		// timer then keeps counting below zero.
		if (GameState.pulseTimer-- == 0) {
			GameState.highlight = 0;
		}
		if (updateRight) { // ##### FLEUR-DE-LIS #####
			int c = 0;
			switch (GameState.state >> 0 & 0xFF) {
			case 8:
				// In phase 8, stateTimer runs from 18 down to 0, so c goes from -10 to 0 and the
				// row slides down into view. In phase 32, c goes from 0 to -10 and the row slides
				// back up.
				c = -10 * GameState.stateTimer / 18;
				break;
			case 32:
				c = -10 + 10 * GameState.stateTimer / 18;
				break;
			}
			int a;
			int b;
			// While engaged, the live count and maximum are read from the level and stored in
			// 12-bit fields of state (bits 8 to 19 and 20 to 31), so values over 4095 wrap. When
			// not engaged, the stored values are used, so the row can slide away still showing its
			// last numbers.
			if (GameState.player.isActive() && GameState.testFlag(0) != 0
					&& Player.activeLevel != null && Player.activeLevel.category != 36) {
				a = Player.activeLevel.getCount();
				b = Player.activeLevel.getMax();
				GameState.state = (a & 0xFFF) << 8 | (b & 0xFFF) << 20 | GameState.state & 0xFF;
			} else {
				a = GameState.state >> 8 & 0xFFF;
				b = GameState.state >> 20 & 0xFFF;
			}
			// b is total, a is count left
			for (int x = 170, n = 1; n <= b; ++n) {
				// Icons run right to left from x = 170 in 5-pixel steps, using frame 1 for the
				// first a icons and frame 0 for the rest.
				sprite.drawFrame(GameState.graphics, n <= a ? 1 : 0, x, 1 + c, 0, 0, 0);
				x -= 5;
			}
		}
		if (GameState.gameType == 1) {
			if (bottomHud) {
				int c = 0;
				int frame = 0;
				// stats[3] is the first offset of the middle layer; resetState starts it at 0.
				short w = (short) GameState.stats[3];
				switch (GameState.state >> 0 & 0xFF) {
				case 2:
					w = 25;
					// During the phase-2 flash the offset is forced to 25, and frame 2 shows for 3
					// of every 6 ticks of stateTimer.
					if (GameState.stateTimer % 6 < 3) {
						frame = 2;
					}
					break;
				case 4:
					// Phase 4 moves the bottom layers from c = 0 up to c = -10, out of view. Phase
					// 64 reverses this as they return.
					c = -10 + 10 * GameState.stateTimer / 18;
					break;
				case 64:
					c = -10 * GameState.stateTimer / 18;
					break;
				}
				GameState.topBar.setPosition(125, 2 + c);
				final short[] wf = { w, 25 };
				GameState.midBar.setOffsets(wf);
				GameState.midBar.setFrame(frame);
				GameState.midBar.setPosition(135, 5 + c);
				// With hudStyle 19, the top layer follows !clearTop as the middle layer does.
				// Other styles paint an 8 by 10 black patch at its spot and pass clearTop instead.
				if (GameState.hudStyle == 19) {
					GameState.topBar.setVisible(!clearTop);
				}
				GameState.midBar.setVisible(!clearTop);
				// ##### CLONE FACE #####
				if (GameState.hudStyle != 19) {
					GameState.graphics.fillRect(125, -1, 8, 10);
					GameState.topBar.setVisible(clearTop);
				}
			}
			// ##### DIALOGUE BOX #####
			if (showBar) {
				int c = 0;
				switch (GameState.dialogState) {
				case 1:
					// State 1 moves the bar from y 221 (c = 10) up to 211, and state 3 moves it
					// back down, over the 18 ticks of dialogTimer.
					c = 10 * GameState.dialogTimer / 18;
					break;
				case 3:
					c = 10 - 10 * GameState.dialogTimer / 18;
					break;
				}
				// Flag 16777216 is set on the bottom layer only while the dialog bar shows, and
				// removed otherwise.
				GameState.bottomBar.addFlags(16777216);
				GameState.bottomBar.setPosition(84, 211 + c);
			} else {
				GameState.bottomBar.removeFlags(16777216);
			}
			// The 10 by 10 square at (84, 210) is blacked out every frame before the bottom
			// layer's visibility is set from clearBottom.
			GameState.graphics.fillRect(84, 210, 10, 10);
			GameState.bottomBar.setVisible(clearBottom);
		}
		// ##### MENU/MAP BAR #####
		if (menuHud) {
			// Mode 2 slides the number from 10 pixels below its place to 0 as timer runs down, and
			// mode 3 slides it back out.
			int c = 0;
			switch (GameState.mode) {
			case 2:
				c = 10 * GameState.timer / 18;
				break;
			case 3:
				c = 10 - 10 * GameState.timer / 18;
				break;
			}
			// Palette 2 shows when stats[6] is 0. In mode 1 at or below 1440 it also shows during
			// the off half of each 24-frame isBlinking(12) cycle; otherwise palette 0 is used.
			if (GameState.stats[6] != 0 && (GameState.mode != 1 || GameState.stats[6] > 1440 || isBlinking(12))) {
				GameState.sheets[0].setPalette(0);
			} else {
				GameState.sheets[0].setPalette(2);
			}
			// The clip stops the sliding number at the strip's top edge; the full-screen clip is
			// restored after drawing.
			GameState.graphics.setClip(0, 210, 176, 10);
			// (stats[6] + 23) / 24 rounds up, so 1440 shows 60, 1441 shows 61 and 1 shows 1.
			GameState.sheets[0].drawNumber(GameState.graphics, GameState.getSheetData(8221), (GameState.stats[6] + 24 - 1) / 24, 88,
					215 - c, 3);
			GameState.graphics.setClip(0, 0, 176, 220);
		}
		if (menuButton) { // ##### STATUS/INVENTORY/QUEST #####
			drawBlinking(GameState.graphics, 12, 88, 215, 3, GameState.selection, 0, 2);
		}
		// Keeps only bits 0x2000 and 0x4000, which drop one-shot requests such as 1, 2, 16 and 32,
		// and then records which parts this frame showed.
		GameState.flags &= 0x6000;
		if (leftHud) {
			GameState.flags |= 0x100;
		}
		if (rightHud) {
			GameState.flags |= 0x200;
		}
		if (bottomHud) {
			GameState.flags |= 0x400;
		}
		if (menuButton) {
			GameState.flags |= 0x800;
		}
		if (menuHud) {
			GameState.flags |= 0x1000;
		}
	}

    /**
     * Opens or closes the zoomed map. Zoom values are scales in 1/256 units, so 23 shrinks about
     * elevenfold. Positions are kept in map units and converted to pixels with (v * zoom) >> 8.
     */
    public static final void toggleMode() {
        GameState.zoomed = !GameState.zoomed;
        // dirty makes drawBottomBar repaint the legend panel on the next map frame.
        GameState.dirty = true;
        if (GameState.zoomed) {
            GameState.panX = GameState.scrollX;
            GameState.panY = GameState.scrollY;
            GameState.zoomX = 23;
            GameState.zoomY = 23;
            // 22528 is 88 << 8 and 13568 is 53 << 8, half of the 176-pixel width and half of the
            // 106-pixel map area, so n and n2 are the half-extents of the view in map units (979
            // and 589 at zoom 23).
            final int n = 22528 / GameState.zoomX;
            final int n2 = 13568 / GameState.zoomY;
            // Blocks span 30 cells of 12 units, so at zoom 23 one cell is 1 pixel and a block 30
            // pixels wide: 176 / 30 = 5, minus one gives n3 = 4, and offsetX = 192. The same way,
            // offsetY = 48 * (106 / 18) = 240.
            final int n3 = 176 / ((12 * GameState.zoomX >> 8) * 30) - 1;
            GameState.offsetX = 48 * n3;
            GameState.offsetY = 48 * (106 / ((12 * GameState.zoomY >> 8) * 18));
            // Clamped to n ..= mapW - n + offsetX, so the pan can move offsetX units past the
            // plain map width, room for the gaps drawn between blocks.
            GameState.panX = GameState.clamp(GameState.panX, n, GameState.mapW - n + GameState.offsetX);
            GameState.panY = GameState.clamp(GameState.panY, n2, GameState.mapH - n2 + GameState.offsetY);
            // Bits 1, 2, 4 and 8 select the left, right, up and down arrows that drawMapOverlay
            // draws. All are set here, and the ones that cannot move are then removed.
            GameState.hudBits |= 0xF;
            // The horizontal arrows stay only when n3 is below viewW / 30; each is then removed
            // when the pan sits at its limit on that side.
            if (n3 < GameState.viewW / 30) {
                if (GameState.panX == n) {
                    GameState.hudBits &= ~1;
                }
                if (GameState.panX == GameState.mapW - n + GameState.offsetX) {
                    GameState.hudBits &= ~2;
                }
            }
            else {
                GameState.hudBits &= ~1;
                GameState.hudBits &= ~2;
            }
            // Vertical check with the gaps counted: at zoom 23 a block with its gap is 18 + 4
            // pixels, so n5 = 106 / 22 = 4.
            final int n5 = 106 / ((12 * GameState.zoomY >> 8) * 18 + (48 * GameState.zoomY >> 8));
            if (n5 < GameState.viewH / 18) {
                if (GameState.panY == n2) {
                    GameState.hudBits &= ~4;
                }
                if (GameState.panY == GameState.mapH - n2 + GameState.offsetY) {
                    GameState.hudBits &= ~8;
                }
            }
            else {
                GameState.hudBits &= ~4;
                GameState.hudBits &= ~8;
            }
            // The pulse used by blendColor and the arrow frames starts at 0 and counts upward.
            GameState.zoomPhase = 0;
            GameState.zoomDir = true;
            GameState.zoomLayer = GameState.getSheet(0, 15);
            return;
        }
        GameState.zoomLayer = null;
        // Leaving the map sets bit 32 so drawHud clears both strips the map drew over.
        GameState.flags |= 32;
    }

    /**
     * Handles one tick of map input and returns the zoomed flag as it stands afterwards. Only one
     * action is taken per tick, in this order: exit, zoom toggle, then up, down, left or right.
     */
    public static final boolean handleInput() {
        if (!GameState.zoomed) {
            return false;
        }
        GameState.setSoftKeys(8212, -1);
        GameState.inputHandled = true;
        // updateMap writes the visible rectangle into panBuffer, so it is created here before the
        // first map frame.
        if (GameState.panBuffer == null) {
            GameState.panBuffer = new int[4];
        }
        int n = 0;
        int n2 = 0;
        boolean b = false;
        if (GameState.keyPressed(262144)) {
            GameState.exitMap();
        }
        else if (GameState.keyPressed(1)) {
            b = true;
            // Switches between scales 23 and 46. At 46, the half-width is 489 units, n5 = 176 / 60
            // - 1 = 1 (offsetX 48) and n6 = 106 / 36 = 2 (offsetY 96).
            GameState.zoomX = ((GameState.zoomX == 46) ? 23 : 46);
            GameState.zoomY = ((GameState.zoomY == 46) ? 23 : 46);
        }
        else if (GameState.keyHeld(16388)) {
            // A held direction pans 24 map units per tick, 2 pixels at scale 23.
            n2 = -24;
        }
        else if (GameState.keyHeld(33024)) {
            n2 = 24;
        }
        else if (GameState.keyHeld(4112)) {
            n = -24;
        }
        else if (GameState.keyHeld(8256)) {
            n = 24;
        }
        if (b || n != 0 || n2 != 0) {
            final int n3 = 22528 / GameState.zoomX;
            final int n4 = 13568 / GameState.zoomY;
            final int n5 = 176 / ((12 * GameState.zoomX >> 8) * 30) - 1;
            final int n6 = 106 / ((12 * GameState.zoomY >> 8) * 18);
            // A zoom change restarts the pan from the camera position and recomputes the gap
            // allowance for the new scale, as toggleMode does on entry.
            if (b) {
                GameState.panX = GameState.scrollX;
                GameState.panY = GameState.scrollY;
                GameState.offsetX = 48 * n5;
                GameState.offsetY = 48 * n6;
            }
            GameState.panX = GameState.clamp(GameState.panX + n, n3, GameState.mapW - n3 + GameState.offsetX);
            GameState.panY = GameState.clamp(GameState.panY + n2, n4, GameState.mapH - n4 + GameState.offsetY);
            GameState.hudBits |= 0xF;
            if (n5 < GameState.viewW / 30) {
                if (GameState.panX == n3) {
                    GameState.hudBits &= ~1;
                }
                if (GameState.panX == GameState.mapW - n3 + GameState.offsetX) {
                    GameState.hudBits &= ~2;
                }
            }
            else {
                GameState.hudBits &= ~1;
                GameState.hudBits &= ~2;
            }
            final int n7 = 106 / ((12 * GameState.zoomY >> 8) * 18 + (48 * GameState.zoomY >> 8));
            if (n7 < GameState.viewH / 18) {
                if (GameState.panY == n4) {
                    GameState.hudBits &= ~4;
                }
                if (GameState.panY == GameState.mapH - n4 + GameState.offsetY) {
                    GameState.hudBits &= ~8;
                }
            }
            else {
                GameState.hudBits &= ~4;
                GameState.hudBits &= ~8;
            }
        }
        return GameState.zoomed;
    }

    /**
     * Draws one map frame while zoomed: the legend panel and HUD, the block grid in the 106-pixel
     * area starting at y 50, and the title strip. It then steps the 0 to 14 pulse used for colours
     * and arrow frames.
     */
    public static final boolean updateMap() {
        if (!GameState.zoomed) {
            return false;
        }
        drawBottomBar();
        GameState.graphics.setClip(0, 50, 176, 106);
        final int n = 22528 / GameState.zoomX;
        final int n2 = 13568 / GameState.zoomY;
        // The lower edge of the view is extended by one scaled gap per block row after the first.
        final int n5 = (GameState.mapH / 216 - 1) * (48 * GameState.zoomY >> 8);
        // panBuffer holds the visible map rectangle as left, top, right, bottom, clamped to the
        // map below.
        GameState.panBuffer[0] = GameState.panX - n;
        GameState.panBuffer[1] = GameState.panY - n2;
        GameState.panBuffer[2] = GameState.panX + n;
        GameState.panBuffer[3] = GameState.panY + n2 + n5;
        if (GameState.panBuffer[0] < 0) {
            GameState.panBuffer[0] = 0;
        }
        if (GameState.panBuffer[1] < 0) {
            GameState.panBuffer[1] = 0;
        }
        if (GameState.panBuffer[2] > GameState.mapW) {
            GameState.panBuffer[2] = GameState.mapW;
        }
        if (GameState.panBuffer[3] > GameState.mapH + n5) {
            GameState.panBuffer[3] = GameState.mapH + n5;
        }
        int n6 = 0;
        // When the whole width fits, the map is centred: with mapW 720 at scale 23 it is 64 pixels
        // wide, so n6 = (176 - 64) >> 1 = 56.
        if (GameState.panBuffer[0] == 0 && GameState.panBuffer[2] == GameState.mapW) {
            n6 += (176 - (GameState.mapW * GameState.zoomX >> 8) >> 1);
        }
        int n7 = 50;
        if (GameState.panBuffer[1] == 0 && GameState.panBuffer[3] == GameState.mapH + n5) {
            n7 += (106 - ((GameState.mapH + n5) * GameState.zoomY >> 8) >> 1);
        }
        clearMapBackground();
        drawMap(GameState.panBuffer, n6, n7);
        drawMapOverlay();
        if (GameState.overlayDepth == 0) {
            GameState.closeResource();
        }
        if (GameState.zoomPhase < 14 || GameState.zoomPhase > 0) {
            if (GameState.zoomDir) {
                ++GameState.zoomPhase;
            }
            else {
                --GameState.zoomPhase;
            }
        }
        // The direction flips at the two ends, so zoomPhase runs 0, 1 and up to 14, then back down
        // to 0.
        if (GameState.zoomPhase == 0) {
            GameState.zoomDir = true;
        }
        else if (GameState.zoomPhase == 14) {
            GameState.zoomDir = false;
        }
        return GameState.zoomed;
    }

    /**
     * Draws the grid of 30 by 18 cell blocks (360 by 216 map units) that overlap the rectangle in
     * array. Each block is an n7 by n8 filled rectangle, separated by n9 and n10 gaps in which
     * drawTileEdges draws connectors. i and j are screen positions; n11 and n15 are the block's
     * first column and row in cells.
     */
    public static final void drawMap(final int[] array, final int n, final int n2) {
        // The start is moved by how far clampMapX and clampMapY place the first drawn block from
        // the rectangle's edge, scaled to pixels.
        final int n3 = n + ((GameState.clampMapX(array[0]) - array[0]) * GameState.zoomX >> 8);
        final int n4 = n2 + ((GameState.clampMapY(array[1]) - array[1]) * GameState.zoomY >> 8);
        final int n5 = n + ((GameState.clampMapX(array[2] + 360 - 1) - array[0]) * GameState.zoomX >> 8);
        final int n6 = n2 + ((GameState.clampMapY(array[3] + 216 - 1) - array[1]) * GameState.zoomY >> 8);
        final int n7 = 360 * GameState.zoomX >> 8;
        final int n8 = 216 * GameState.zoomY >> 8;
        final int n9 = 48 * GameState.zoomX >> 8;
        final int n10 = 48 * GameState.zoomY >> 8;
        int n11 = GameState.clampMapX(array[0]) / 12;
        for (int i = n3; i <= n5; i += n7 + n9) {
            int n15 = GameState.clampMapY(array[1]) / 12;
            // Drawing stops once the column index reaches the map width in cells.
            if (n11 >= GameState.mapW / 12) {
                return;
            }
            for (int j = n4; j < n6 - 1; j += n8 + n10) {
                final int tile = GameState.getTileAt(n11 * 12, n15 * 12);
                // A block is drawn only when not covered and when its tile has bit 1 or bit 2, or
                // when flag 7 is set.
                if (!GameState.isCovered(n11, n15) && (GameState.tileHas(tile, 1) || GameState.testFlag(7) != 0 || GameState.tileHas(tile, 2))) {
                    // The fill blends the two colours getTileColor gives for the tile, by
                    // zoomPhase / 14.
                    fillRect(i, j, blendColor(getTileColor(tile, true), getTileColor(tile, false), GameState.zoomPhase, 14), n7, n8);
                    if (GameState.tileHas(tile, 4)) {
                        // Bit 4 adds a centred marker whose colour depends on bit 8.
                        fillHighlight(i, j, n7, n8, GameState.tileHas(tile, 8) ? 16776960 : 16777215);
                    }
                    drawTileEdges(n11, n15, i, j, n7, n8, GameState.tileHas(tile, 1));
                    // In the selected block, the marker is placed at the player's cell inside the
                    // block: the cell offset (player.x / 12 - n11) times the scaled cell size.
                    if (GameState.selectedTile == tile) {
                        // marks the player's position
                        fillCursor(i + (GameState.player.x / 12 - n11) * (12 * GameState.zoomX >> 8), j + (GameState.player.y / 12 - n15) * (12 * GameState.zoomY >> 8),
                                blendColor(65280, 16777215, GameState.zoomPhase, 14));
                    }
                }
                // The next row starts 18 cells lower, one block; the next column 30 cells to the
                // right.
                n15 += 18;
            }
            n11 += 30;
        }
    }

    public static final void fillRect(final int n, final int n2, final int color, final int n3, final int n4) {
        GameState.graphics.setColor(color);
        GameState.graphics.fillRect(n, n2, n3, n4);
    }

    /**
     * Draws the connectors in the gaps above and to the left of the block at cell (n, n2), drawn
     * at (n3, n4) with height n6. The colour 1765 is the default. A neighbour with bit 1 next to a
     * bit-1 block gives 41727. A neighbour without bit 1, with flag 7 off, gives 17769, the same
     * value clearMapBackground fills with.
     */
    public static final void drawTileEdges(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b) {
        final int n8 = 48 * GameState.zoomX >> 8;
        final int n9 = 48 * GameState.zoomY >> 8;
        final int n10 = 12 * GameState.zoomX >> 8;
        final int n11 = 12 * GameState.zoomY >> 8;
        // Each of the three left segments is n12 pixels high with n11 between them: at scale 23,
        // n6 = 19 and n11 = 1, so n12 = 5 and segments start at 0, 6 and 12.
        final int n12 = (n6 - 2 * n11) / 3;
        int n13 = 1765;
        int n14 = 1765;
        int tile;
        // Column 0 has no left neighbour, so its left colour stays at the default.
        if (n != 0) {
            tile = GameState.getTileAt((n - 1) * 12, n2 * 12);
            if (GameState.tileHas(tile, 1) && b) {
                n14 = 41727;
            }
            else if (!GameState.tileHas(tile, 1) && GameState.testFlag(7) == 0) {
                n14 = 17769;
            }
        }
        tile = GameState.getTileAt(n * 12, (n2 - 1) * 12);
        if (GameState.tileHas(tile, 1) && b) {
            n13 = 41727;
        }
        else if (!GameState.tileHas(tile, 1) && GameState.testFlag(7) == 0) {
            n13 = 17769;
        }
        for (int k = n; k < n + 30; ++k) {
            // A cell-wide bar is drawn in the gap above for each column where this row and the row
            // above both hold -1.
            if (GameState.getCell(k, n2) == -1 && GameState.getCell(k, n2 - 1) == -1) {
                GameState.graphics.setColor(n13);
                GameState.graphics.fillRect(n3 + (k - n) * n10, n4 - n9, n10, n9);
            }
        }
        for (int l = n2; l < n2 + 18; ++l) {
            // Only rows whose cell value is one of 0, 2, 3, 4, 8, 9, 10 or 11 (the bits of 0xF1D)
            // get a left segment. For -1, the shift gives bit 31, which the mask drops.
            if ((1 << GameState.getCell(n, l) & 0xF1D) == 0x0) {
                continue;
            }
            if (GameState.getCell(n, l - 1) != -1) {
                continue;
            }
            if (GameState.getCell(n - 1, l - 1) != -1) {
                continue;
            }
            // Rows are grouped by six, so rows 0 to 5 share the first segment, rows 6 to 11 the
            // second and rows 12 to 17 the third.
            final int n18 = (l - n2) / 6 * (n12 + n11);
            GameState.graphics.setColor(n14);
            GameState.graphics.fillRect(n3 - n8, n4 + n18, n8, n12);
        }
    }

    public static final void clearMapBackground() {
        GameState.graphics.setColor(17769);
        GameState.graphics.fillRect(0, 50, 176, 106);
    }

    /**
     * Returns -1 for a cell equal to -1 or to the level's empty value (low 16 bits of entry 6 of
     * the level header). Odd values other than 255 are looked up through TileMap.getValue with
     * property 2. Others are shifted right one, so 10 gives 5 and 255 gives 127.
     */
    public static final int getTile(final int tileIndex, final int n2) {
        final int tile = GameState.getCellValue(tileIndex, n2);
        if (tile != (GameState.levelHeaders[GameState.getMapIndex()][6] & 0xFFFF) && tile != -1) {
            if ((tile & 0x1) != 0x0 && tile != 255) {
                return TileMap.getValue(tile, 2);
            }
            return tile >> 1 & 0xFFFF;
        }
        return -1;
    }

    /**
     * The marker is 72 by 72 units scaled (6 by 6 pixels at scale 23), centred on x and ending at
     * y.
     */
    public static final void fillCursor(final int n, final int n2, final int color) {
        final int n5 = 72 * GameState.zoomX >> 8;
        final int n6 = 72 * GameState.zoomY >> 8;
        GameState.graphics.setColor(color);
        GameState.graphics.fillRect(n - (n5 >> 1), n2 - n6, n5, n6);
    }

    /**
     * A 60 by 96 unit box (5 by 8 pixels at scale 23) centred in the n3 by n4 block.
     */
    public static final void fillHighlight(final int n, final int n2, final int n3, final int n4, final int color) {
        final int n7 = 60 * GameState.zoomX >> 8;
        final int n8 = 96 * GameState.zoomY >> 8;
        GameState.graphics.setColor(color);
        GameState.graphics.fillRect(n + (n3 >> 1) - (n7 >> 1), n2 + (n4 >> 1) - (n8 >> 1), n7, n8);
    }

    /**
     * b picks one end of the pulse that drawMap blends. Bits 4 and 2 give the same pair. For bit
     * 1, both ends are equal, so blendColor returns it unchanged and the block does not pulse.
     */
    static final int getTileColor(final int n, final boolean b) {
        int n2 = 0;
        if ((GameState.tileFlags[n] & 0x4) != 0x0) {
            if (b) {
                n2 = 16750080;
            }
            else {
                n2 = 16765440;
            }
        }
        else if ((GameState.tileFlags[n] & 0x2) != 0x0) {
            if (b) {
                n2 = 16750080;
            }
            else {
                n2 = 16765440;
            }
        }
        else if ((GameState.tileFlags[n] & 0x1) != 0x0) {
            if (b) {
                n2 = 41727;
            }
            else {
                n2 = 41727;
            }
        }
        else {
            n2 = 2047;
        }
        return n2;
    }

    /**
     * Repaints the 40-pixel title strip above the map. It shows the level name centred at x 88,
     * with arrows from hudBits placed 8 pixels beyond each side of the text, above it at y 12 and
     * below it at y 44. The animation frame is zoomPhase % 4.
     */
    public static final void drawMapOverlay() {
        GameState.graphics.setClip(0, 10, 176, 40);
        GameState.graphics.setColor(10301);
        GameState.graphics.fillRect(0, 10, 176, 40);
        // While another state is being painted underneath (overlayDepth > 0), only the background
        // fill is drawn.
        if (GameState.overlayDepth == 0) {
            final SpriteSheet wrappedText = GameState.sheets[0];
            final int length = wrappedText.measure(GameState.getSheetData(4134 + GameState.level));
            if ((GameState.hudBits & 0x1) != 0x0) {
                GameState.zoomLayer.drawAnimFrame(GameState.graphics, 5, GameState.zoomPhase % 4, 88 - length / 2 - 8, 26, 0, 0, 0);
            }
            if ((GameState.hudBits & 0x2) != 0x0) {
                GameState.zoomLayer.drawAnimFrame(GameState.graphics, 6, GameState.zoomPhase % 4, 88 + length / 2 + 8, 26, 0, 0, 0);
            }
            if ((GameState.hudBits & 0x4) != 0x0) {
                GameState.zoomLayer.drawAnimFrame(GameState.graphics, 7, GameState.zoomPhase % 4, 85, 12, 0, 0, 0);
            }
            if ((GameState.hudBits & 0x8) != 0x0) {
                GameState.zoomLayer.drawAnimFrame(GameState.graphics, 8, GameState.zoomPhase % 4, 85, 44, 0, 0, 0);
            }
            wrappedText.setPalette(0);
            wrappedText.drawText(GameState.graphics, GameState.getSheetData(4134 + GameState.level), 88, 30, 3);
        }
    }

    /**
     * Draws the HUD with the number bar forced on while zoomed, then the legend panel from y 156
     * to 219.
     */
    public static final void drawBottomBar() {
    	drawHud(true, GameState.zoomed);
    	// The static panel is repainted only when dirty, and dirty is cleared only in the
    	// top-level pass, so a repaint asked for during an overlay pass carries to the next frame.
    	if (GameState.dirty) {
            GameState.graphics.setColor(0);
            GameState.graphics.setClip(0, 156, 176, 64);
            GameState.graphics.fillRect(0, 156, 176, 64);
            GameState.graphics.setColor(16766976);
            GameState.graphics.fillRect(0, 156, 176, 2);
            GameState.graphics.fillRect(0, 208, 176, 2);
            if (GameState.overlayDepth == 0) {
                GameState.graphics.setColor(41727);
                // These two swatches use 41727 and 2047, the values getTileColor returns for bit-1
                // blocks and for plain blocks.
                GameState.graphics.fillRect(4, 173, 9, 9);
                GameState.graphics.setColor(2047);
                GameState.graphics.fillRect(4, 184, 9, 9);
                final SpriteSheet wrappedText = GameState.sheets[0];
                wrappedText.setPalette(0);
                wrappedText.drawText(GameState.graphics, GameState.getSheetData(16384), 18, 162, 20);
                wrappedText.drawText(GameState.graphics, GameState.getSheetData(16385), 18, 173, 20);
                wrappedText.drawText(GameState.graphics, GameState.getSheetData(16386), 18, 184, 20);
                wrappedText.drawText(GameState.graphics, GameState.getSheetData(16387), 18, 195, 20);
                wrappedText.setPalette(2);
                wrappedText.drawText(GameState.graphics, GameState.getSheetData(16391), 172, 173, 24);
                wrappedText.drawText(GameState.graphics, GameState.getSheetData(16392), 172, 184, 24);
                wrappedText.drawText(GameState.graphics, GameState.getSheetData(16393), 172, 195, 24);
                final int length = wrappedText.measure(GameState.getSheetData(16392));
                final int length2 = wrappedText.measure(GameState.getSheetData(16393));
                // n is the wider of the two right-hand labels plus 4 pixels, so the texts on rows
                // 184 and 195 end just left of them.
                final int n = ((length2 > length) ? length2 : length) + 4;
                wrappedText.setPalette(0);
                wrappedText.drawText(GameState.graphics, GameState.getSheetData(16388), 172, 162, 24);
                wrappedText.drawText(GameState.graphics, GameState.getSheetData(16389), 172 - n, 184, 24);
                wrappedText.drawText(GameState.graphics, GameState.getSheetData(16390), 172 - n, 195, 24);
                GameState.dirty = false;
            }
        }
        // These swatches are redrawn every frame with the same blends drawMap uses, so they pulse
        // in step with the map.
        if (GameState.overlayDepth == 0) {
            int color = blendColor(16750080, 16765440, GameState.zoomPhase, 14);
        	GameState.graphics.setColor(color);
        	GameState.graphics.fillRect(4, 162, 9, 9);
            color = blendColor(65280, 16777215, GameState.zoomPhase, 14);
        	GameState.graphics.setColor(color);
        	GameState.graphics.fillRect(4, 195, 9, 9);
        }
    }

    /**
     * Moves the camera centre toward a target once per tick. Speeds are in 8.8 fixed point (256 =
     * 1 pixel). Bits of scrollFlags: 0x10 freezes it, 0x4 keeps the old target, 0x1 follows
     * cameraTarget, and 0x2 computes the X target. 0x100000 and 0x200000 accelerate X and Y,
     * 0x10000 jumps straight there, 0x1000000 jumps once within reach, 0x400000 damps on reversal,
     * 0x800000 stops on reversal, and 0x80000 holds X while the target stands still.
     */
    public static final void updateScroll() {
        int scrollMode = GameState.scrollFlags;
        if ((scrollMode & 0x10) == 0x0) {
            final int scrollX = GameState.scrollX;
            final int scrollY = GameState.scrollY;
            // Without bit 0x4, the target starts at the current position each tick, so only the
            // follow or computed targets move the camera.
            if ((scrollMode & 0x4) == 0x0) {
                GameState.targetX = GameState.scrollX;
                GameState.targetY = GameState.scrollY;
            }
            if ((scrollMode & 0x1) != 0x0) {
                GameState.followTarget();
            }
            else if ((scrollMode & 0x2) != 0x0) {
                GameState.targetX = GameState.computeTargetX();
            }
            // The centre stays 88 units from the horizontal bounds and 100 from the vertical ones,
            // half of a 176 by 200 view.
            GameState.targetX = GameState.clamp(GameState.targetX, GameState.viewBounds[0] + 88, GameState.viewBounds[2] - 88);
            GameState.targetY = GameState.clamp(GameState.targetY, GameState.viewBounds[1] + 100, GameState.viewBounds[3] - 100);
            int n = 0;
            int n2 = 0;
            if (GameState.targetX != GameState.scrollX || GameState.targetY != GameState.scrollY) {
                // b is true when the target lies opposite to the current X speed.
                final boolean b = (GameState.targetX < GameState.scrollX && GameState.velX > 0) || (GameState.targetX > GameState.scrollX && GameState.velX < 0);
                if ((scrollMode & 0x800000) != 0x0 && b) {
                    GameState.velX = 0;
                    GameState.velY = 0;
                }
                if ((scrollMode & 0x100000) != 0x0) {
                    // Speed grows by 128 (half a pixel) a tick, up to 4096 (16 pixels) or the
                    // remaining distance, whichever is smaller. Target 40 pixels right from rest
                    // gives 128, then 256: the first tick moves 0 pixels, and the second moves 1.
                    final int x = GameState.targetX - GameState.scrollX << 8;
                    int a = 0;
                    if (x < 0) {
                        a = Math.max(-4096, x);
                        GameState.velX = GameState.clamp(GameState.velX - 128, a, 0);
                    }
                    else if (x > 0) {
                        a = Math.min(4096, x);
                        GameState.velX = GameState.clamp(GameState.velX + 128, 0, a);
                    }
                    n = GameState.velX;
                    // When the remaining distance is within the cap, the local copy of the flags
                    // gets 0x20000, so below the X move snaps to the full distance this tick.
                    // GameState.scrollFlags itself is not changed.
                    if ((scrollMode & 0x1000000) != 0x0 && a == x) {
                        scrollMode |= 0x20000;
                    }
                }
                if ((scrollMode & 0x200000) != 0x0) {
                    final int y = GameState.targetY - GameState.scrollY << 8;
                    int b2 = 0;
                    if (y < 0) {
                        b2 = Math.max(-4096, y);
                        GameState.velY = GameState.clamp(GameState.velY - 128, b2, 0);
                    }
                    else if (y > 0) {
                        b2 = Math.min(4096, y);
                        GameState.velY = GameState.clamp(GameState.velY + 128, 0, b2);
                    }
                    n2 = GameState.velY;
                    if ((scrollMode & 0x1000000) != 0x0 && b2 == y) {
                        scrollMode |= 0x40000;
                    }
                }
                if ((scrollMode & 0x10000) != 0x0) {
                    n = (GameState.targetX - GameState.scrollX << 8);
                    n2 = (GameState.targetY - GameState.scrollY << 8);
                }
                else if ((scrollMode & 0x20000) != 0x0 || (scrollMode & 0x40000) != 0x0) {
                    if ((scrollMode & 0x20000) != 0x0) {
                        final int targetX = GameState.targetX - GameState.scrollX << 8;
                        n = targetX * 256 >> 8;
                    }
                    if ((scrollMode & 0x40000) != 0x0) {
                        final int targetY = GameState.targetY - GameState.scrollY << 8;
                        n2 = targetY * 256 >> 8;
                    }
                }
                if ((scrollMode & 0x400000) != 0x0 && b) {
                    // Speeds under one pixel a tick in either direction are set to zero here.
                    GameState.velX = GameState.velX * 256 >> 8;
                    if (GameState.velX > -256 && GameState.velX < 256) {
                        GameState.velX = 0;
                    }
                    n = GameState.velX;
                }
                // Horizontal movement is cancelled while velocity[2] of cameraTarget is zero.
                if ((scrollMode & 0x80000) != 0x0 && Math.abs(GameState.cameraTarget.velocity[2]) <= 0) {
                    n = 0;
                }
                // The view moves in whole pixels and the fraction is dropped. velX and velY keep
                // the requested speed when the whole move was made, and are otherwise recomputed
                // from the pixels actually moved, so hitting an edge also stops the velocity.
                scrollBy(n >> 8, n2 >> 8);
            }
            GameState.velX = (GameState.scrollX - scrollX == n >> 8) ? n : GameState.scrollX - scrollX << 8;
            GameState.velY = (GameState.scrollY - scrollY == n2 >> 8) ? n2 : GameState.scrollY - scrollY << 8;
        }
        // While scrollDelay counts down, each tick moves the anchor (not the scroll position) by
        // one scrollHistory entry, applied equally to both axes and clamped to the bounds.
        if (GameState.scrollDelay > 0) {
            --GameState.scrollDelay;
            final int n3 = GameState.scrollHistory[GameState.scrollDelay % GameState.scrollHistory.length];
            moveScroll(n3, n3);
        }
    }

    /**
     * Makes one immediate camera jump to the followed target. 65569 is 0x10021, which sets follow
     * (0x1) and jump (0x10000). The caller's flags are restored afterwards. A frozen camera (0x10)
     * is left alone.
     */
    public static final void updateScrollOnce() {
        if ((GameState.scrollFlags & 0x10) == 0x0) {
            final int scrollFlags = GameState.scrollFlags;
            GameState.scrollFlags = 65569;
            updateScroll();
            GameState.scrollFlags = scrollFlags;
        }
    }

    /**
     * Stores position and bounds as six shorts, so array needs six slots and values outside 16
     * bits wrap.
     */
    public static final void saveScroll(final short[] array) {
        array[0] = (short)GameState.scrollX;
        array[1] = (short)GameState.scrollY;
        array[2] = (short)GameState.viewBounds[0];
        array[3] = (short)GameState.viewBounds[1];
        array[4] = (short)GameState.viewBounds[2];
        array[5] = (short)GameState.viewBounds[3];
    }

    /**
     * Mode 0 restores a saved view exactly, with no speed. Mode 1 pans back at speed 6 over the
     * whole map: to the player when array is null, otherwise to the saved position.
     */
    public static final void restoreScroll(final short[] array, final int n) {
        if (n == 0) {
            GameState.scrollX = array[0];
            GameState.scrollY = array[1];
            GameState.targetX = GameState.scrollX;
            GameState.targetY = GameState.scrollY;
            GameState.velX = 0;
            GameState.velY = 0;
            setViewBounds(array[2], array[3], array[4], array[5]);
        }
        else if (n == 1) {
            if (array == null) {
                setLevelData(GameState.player);
                GameState.followTarget();
            }
            else {
                GameState.targetX = array[0];
                GameState.targetY = array[1];
            }
            resetView();
            // Bit 0x4 keeps the target set above. Clearing 0x1 stops follow mode from replacing
            // it.
            GameState.scrollFlags |= 0x4;
            GameState.scrollFlags &= 0xFFFFFFFE;
            GameState.scrollFlags &= 0xFFFFFFDF;
            GameState.setScrollSpeed(6, 0);
        }
    }

    /**
     * Sets the entity that follow mode (scroll bit 0x1) tracks and whose velocity bit 0x80000
     * tests.
     */
    public static final void setLevelData(final TileMap target) {
        GameState.cameraTarget = target;
    }

    public static final void resetScroll() {
        // 24117281 is 0x1700021: follow (0x1), 0x20, acceleration on both axes, reversal damping
        // (0x400000) and jump-within-reach (0x1000000).
        GameState.scrollFlags = 24117281;
        resetView();
        GameState.velX = 0;
        GameState.velY = 0;
        GameState.scrollDelay = 0;
        GameState.cameraTarget = null;
    }

    /**
     * Clamps the centre inside the bounds and moves the anchor to match. With bounds 0 to 1000
     * across, x ends up in 88 ..= 912.
     */
    public static final void setScrollPos(final int n, final int n2) {
        GameState.scrollX = GameState.clamp(n, GameState.viewBounds[0] + 88, GameState.viewBounds[2] - 88);
        GameState.scrollY = GameState.clamp(n2, GameState.viewBounds[1] + 100, GameState.viewBounds[3] - 100);
        GameState.anchorX = GameState.scrollX;
        GameState.anchorY = GameState.scrollY;
    }

    /**
     * Moves only the anchor, offset from the current scroll position and clamped like the scroll
     * itself.
     */
    public static final void moveScroll(final int n, final int n2) {
        GameState.anchorX = GameState.clamp(GameState.scrollX + n, GameState.viewBounds[0] + 88, GameState.viewBounds[2] - 88);
        GameState.anchorY = GameState.clamp(GameState.scrollY + n2, GameState.viewBounds[1] + 100, GameState.viewBounds[3] - 100);
    }

    public static final void scrollBy(final int n, final int n2) {
        setScrollPos(GameState.scrollX + n, GameState.scrollY + n2);
    }

    public static final void resetView() {
        setViewBounds(0, 0, GameState.mapW, GameState.mapH);
    }

    /**
     * Each bound is clamped to the map first, then the scroll position is re-clamped, so a
     * narrowed view pulls the camera inside at once.
     */
    public static final void setViewBounds(final int n, final int n2, final int n3, final int n4) {
        GameState.viewBounds[0] = GameState.clamp(n, 0, GameState.mapW);
        GameState.viewBounds[1] = GameState.clamp(n2, 0, GameState.mapH);
        GameState.viewBounds[2] = GameState.clamp(n3, 0, GameState.mapW);
        GameState.viewBounds[3] = GameState.clamp(n4, 0, GameState.mapH);
        setScrollPos(GameState.scrollX, GameState.scrollY);
    }

    public static final void setViewBoundsFrom(final short[] array) {
        setViewBounds(array[0], array[1], array[2], array[3]);
    }

    /**
     * Number of ticks for which updateScroll replays scrollHistory offsets.
     */
    public static final void setPendingScroll(final int scrollDelay) {
        GameState.scrollDelay = scrollDelay;
    }

    /**
     * Stops any replay and puts the anchor back on the scroll position.
     */
    public static final void centerView() {
        GameState.scrollDelay = 0;
        GameState.anchorX = GameState.scrollX;
        GameState.anchorY = GameState.scrollY;
    }

    /**
     * Converts a world x to a screen x from 0 to 176, with the anchor at screen 88. With anchorX
     * 500: 450 gives 38, and 700 is clamped to 588, giving 176.
     */
    static final int clampX(final int n) {
        final int left = GameState.anchorX - 88;
        final int clamped = GameState.clamp(n, left, left + 176);
        return clamped - (GameState.anchorX - 88) + 0;
    }

    /**
     * Releases entity slot n once it is finished. On level 6, any entity with flag 0x2 is
     * released. On other levels, kinds 4, 5, 8 and 14 are released on flag 0x2, and other kinds
     * when hp is at or below zero with flag 0x4 set.
     */
    public static final void updateEntity(final TileMap tileMap, final int n) {
        if (GameState.level != 6) {
            final int kind = tileMap.kind;
            if (kind != 5 && kind != 8 && kind != 14 && kind != 4) {
                if (tileMap.hp <= 0 && (tileMap.flags & 0x4) != 0x0) {
                    GameState.entities[n].release();
                    return;
                }
            }
            else if ((tileMap.flags & 0x2) != 0x0) {
                GameState.entities[n].release();
                return;
            }
        }
        else if ((tileMap.flags & 0x2) != 0x0) {
            GameState.entities[n].release();
        }
    }

    public static final void updateEntities() {
        for (int i = 0; i < GameState.entityCount; ++i) {
            updateEntity(GameState.entities[i], i);
        }
        // After this, bit 0x2 records whether bit 0x1 was raised since the last call; bits 0x1 and
        // 0x4 start clear for the next tick.
        if ((GameState.dirtyFlags & 0x1) != 0x0) {
            GameState.dirtyFlags |= 0x2;
        }
        else {
            GameState.dirtyFlags &= ~0x2;
        }
        GameState.dirtyFlags &= ~0x1;
        GameState.dirtyFlags &= ~0x4;
    }

    public static final void updateEntityAt(final int n) {
        final byte slotIndex = GameState.slotIndex[n];
        // Empty slots (-1) and entities with the sign bit (0x80000000) of flags set are skipped.
        if (slotIndex != -1 && (GameState.entities[slotIndex].flags & Integer.MIN_VALUE) == 0x0) {
            GameState.entities[slotIndex].update();
        }
    }

    /**
     * Both arrays hold left, top, right, bottom. The test counts shared edges as overlap, so
     * [0,0,10,10] and [10,5,20,20] overlap.
     */
    public static final boolean isInView(final short[] array) {
        final short[] visibleRect = GameState.visibleRect;
        return array[2] >= visibleRect[0] && array[0] <= visibleRect[2] && array[3] >= visibleRect[1] && array[1] <= visibleRect[3];
    }

    /**
     * Spawns level entities entering the active area and releases those leaving it, and keeps a
     * looping sound on while an entity's hp is low. It does nothing while the player is engaged
     * and moving.
     */
    public static final void updateSprites() {
        if (Player.activeLevel != null && GameState.player.isActive() && !GameState.player.isStopped()) {
            return;
        }
        final int n = GameState.levelTable.length - 1;
        final short[] scrollState = GameState.getScrollState();
        // On level 6 while scriptMode is on, the area is narrowed to the 176 by 200 view around
        // the anchor.
        if (GameState.level == 6 && isPaused()) {
            final int left = GameState.anchorX - 88;
            final int top = GameState.anchorY - 100;
            TileMap.clip(scrollState, left, top, left + 176, top + 200);
        }
        final long spriteMask = GameState.getSpriteMask(scrollState);
        // slotIndex maps each entry of levelTable to a live entity slot, or -1 when none exists;
        // the last entry of levelTable is not visited.
        for (int i = 0; i < n; ++i) {
            final byte slotIndex = GameState.slotIndex[i];
            if (slotIndex == -1) {
                if ((GameState.spriteMask[i] & spriteMask) != 0x0L && (GameState.spriteFlags[i] & 0x20) == 0x0) {
                    final short n2 = GameState.levelTable[i];
                    final short n3 = GameState.cellTable[n2 + 0];
                    // An entry spawns when its mask overlaps the area, its spriteFlags lack 0x20
                    // and its cell is ready. Entries whose property 10 has bit 0x800 must also be
                    // in view, unless scriptMode is on.
                    if (GameState.isCellReady(GameState.cellTable[n2 + 4], n3) && ((TileMap.readProperty(n3, 10) & 0x800) == 0x0 || isInView(GameState.viewData[i]) || isPaused())) {
                        try {
                            GameState.createEntity(i, n2);
                        }
                        catch (Exception ex) {}
                    }
                }
            }
            else {
                final TileMap tileMap = GameState.entities[slotIndex];
                boolean release = false;
                if ((tileMap.flags & 0x1000) != 0x0 && (tileMap.flags & 0x100) == 0x0) {
                    release = true;
                }
                else if (slotIndex == 0) {
                    tileMap.hp = 0;
                    if (tileMap.soundHandle == -1) {
                        GameState.entities[slotIndex].soundHandle = GameState.startEntitySound(1, GameState.entities[slotIndex].soundId, GameState.entities[slotIndex].slot);
                    }
                }
                else if ((tileMap.flags & 0x20) != 0x0) {
                    release = true;
                }
                else if ((tileMap.flags & 0x100) == 0x0 && (tileMap.flags & 0x800) != 0x0 && !isInView(GameState.viewData[i]) && !isPaused()) {
                    release = true;
                }
                else {
                    // hp above 2 means healthy: the entity is released once outside the area,
                    // unless flag 0x100 holds it, and otherwise its sound is stopped. At hp 0 or
                    // below the sound starts; at 1 or 2 it stops.
                    tileMap.hp = GameState.computeHp(tileMap.getState(), tileMap.category);
                    if (tileMap.hp > 2) {
                        if ((GameState.spriteMask[i] & spriteMask) == 0x0L && (tileMap.flags & 0x100) == 0x0) {
                            release = true;
                        }
                        else if (tileMap.soundHandle != -1) {
                            GameState.stopEntitySound(tileMap.slot, 1, tileMap.soundHandle);
                            GameState.entities[slotIndex].soundHandle = -1;
                        }
                    }
                    else if (tileMap.hp <= 0 && tileMap.soundHandle == -1) {
                        GameState.entities[slotIndex].soundHandle = GameState.startEntitySound(1, GameState.entities[slotIndex].soundId, GameState.entities[slotIndex].slot);
                    }
                    else if (tileMap.hp > 0 && tileMap.soundHandle != -1) {
                        GameState.stopEntitySound(tileMap.slot, 1, tileMap.soundHandle);
                        GameState.entities[slotIndex].soundHandle = -1;
                    }
                }
                // The sound is stopped before release so no handle stays tied to a freed slot.
                if (release) {
                    if (tileMap.soundHandle != -1) {
                        GameState.stopEntitySound(tileMap.slot, 1, tileMap.soundHandle);
                        GameState.entities[slotIndex].soundHandle = -1;
                    }
                    GameState.releaseEntity(slotIndex);
                }
            }
        }
    }

    /**
     * Releases from the highest slot down to slot 1, keeping slot 0, then resets the level state.
     */
    public static final void clearEntities() {
        while (GameState.entityCount > 1) {
            GameState.releaseEntity(GameState.entityCount - 1);
        }
        GameState.resetLevelState();
    }

    /**
     * Same as clearEntities but also releases slot 0, and leaves the level state alone.
     */
    public static final void removeAllEntities() {
        while (GameState.entityCount > 0) {
            GameState.releaseEntity(GameState.entityCount - 1);
        }
    }

    static final void setCursor(final int cursorX, final int cursorY) {
        GameState.cursorX = cursorX;
        GameState.cursorY = cursorY;
    }

    public static final void resetBuffers() {
        GameState.soundTrack = null;
        GameState.soundTrack2 = null;
        GameState.soundCount = 0;
    }

    /**
     * Releases every entity but slot 0, resets the player and puts it on a layer with arguments -1
     * and 6.
     */
    public static final void restartGame() {
        clearEntities();
        GameState.resetPlayer();
        GameState.setLayer(GameState.player, -1, 6);
    }

    /**
     * Appends a step to the loading queue that processEvent runs in order; eventType keeps only
     * the low 8 bits of n.
     */
    static final void addEvent(final int n, final int n2) {
        GameState.eventType[GameState.eventCount] = (byte)n;
        GameState.eventArg[GameState.eventCount] = n2;
        ++GameState.eventCount;
    }

    /**
     * True only in mode 0x10 while the queue stands on its final step, which then waits for a key.
     */
    static final boolean isLastEvent() {
        return (GameState.eventFlags & 0x10) != 0x0 && GameState.eventIndex + 1 == GameState.eventCount;
    }

    /**
     * A step runs for eventLimit ticks, counted by eventTick; step 17 raises eventLimit to run
     * once per cell. When it ends, the queue moves on and the limit goes back to 1.
     */
    static final void advanceEvent() {
        if (++GameState.eventTick >= GameState.eventLimit) {
            ++GameState.eventIndex;
            GameState.eventTick = 0;
            GameState.eventLimit = 1;
        }
    }

    /**
     * Drives the loading queue by phase. 2 starts it and paints the first frame into the buffer, 0
     * runs the current step for one tick, 1 paints the screen, 3 empties the queue, and 5 asks for
     * a full repaint. Every phase ends with a garbage collection pass.
     */
    static final void processEvent(final int eventIndex) {
        if (eventIndex == 0) {
            if (!GameState.eventsEnabled) {
                return;
            }
            if (GameState.eventIndex == 0) {
                System.gc();
            }
            if (GameState.eventTrack != null) {
                GameState.eventTrack.update();
            }
            final byte n = GameState.eventType[GameState.eventIndex];
            final int n2 = GameState.eventArg[GameState.eventIndex];
            // In mode 0x10, the final step waits until the key mask 327712 is pressed.
            if (isLastEvent() && !GameState.keyPressed(327712)) {
                return;
            }
            try {
                switch (n) {
                	case 0: {
	                	createBuffer(192, 220);
	                	GameState.drawBuffer(16, 18);
	                    break;
                	}
                    case 1: {
                        GameState.loadStage(n2);
                        break;
                    }
                    case 2: {
                        GameState.sheets[0].reset();
                        GameState.sheets[0].setRange(0, 0, -1, -1);
                        break;
                    }
                    case 3: {
                        int n3 = 0;
                        int n4 = 0;
                        break;
                    }
                    case 4: {
                        GameState.rewindGame();
                        break;
                    }
                    case 6: {
                        GameState.startTime = (int)GameState.lastTime;
                        GameState.resetGame();
                        GameState.resetAll();
                        GameState.recordStart();
                        // When the application property "BLOOD" is exactly "0", bloodMode is set
                        // to 1; otherwise it keeps its value.
                        final String appProperty = ((MIDlet)GameState.midlet).getAppProperty("BLOOD");
                        if (appProperty != null && appProperty.compareTo("0") == 0) {
                            GameState.bloodMode = 1;
                        }
                        break;
                    }
                    case 7: {
                        GameState.loadChunk(GameState.level);
                        break;
                    }
                    case 8: {
                        resetScroll();
                        GameState.clearAll();
                        GameState.player.reset();
                        GameState.player.init();
                        setLevelData(GameState.player);
                        GameState.setSoftKeys(-1, -1);
                        GameState.setPaused(false);
                        GameState.levelStarted = true;
                        GameState.startMusic();
                        final SpriteSheet layer = GameState.getSheet(0, 15);
                        layer.setFrameRange(0, 4);
                        break;
                    }
                    case 9: {
                        GameState.leaveLevel();
                        break;
                    }
                    case 10: {
                        // scriptData is set only for the length of the advanceEventChunk call.
                        GameState.scriptData = GameState.getBytes(0);
                        GameState.advanceEventChunk();
                        GameState.scriptData = null;
                        break;
                    }
                    case 11: {
                        final byte[] bytes = GameState.getBytes(1);
                        loadLevelData(bytes);
                        break;
                    }
                    case 12: {
                        Player.play(9);
                        break;
                    }
                    case 14: {
                        GameState.loadStrings();
                        GameState.loadFonts();
                        GameState.loadGraphics();
                        break;
                    }
                    case 15: {
                        // Layer playing mode is 0 when a state is on the stack (stateDepth not -1)
                        // and 1 otherwise. The menu cursor layer is built only once.
                        GameState.setLayerPlaying((GameState.stateDepth != -1) ? 0 : 1);
                        if (GameState.cursor == null) {
                            GameState.cursor = new SpriteLayer();
                            GameState.cursor.image = GameState.getSheet(1, 15);
                            GameState.cursor.setAnimation(0);
                        }
                        break;
                    }
                    case 16: {
                        GameState.setOption(2, GameState.getOptionValue());
                        break;
                    }
                    case 17: {
                        // This step repeats for eventLimit ticks, one cell per tick with eventTick
                        // as the index. The array is made once, one slot longer than the count,
                        // and a cell is built only when missing and its resource id is not -1.
                        GameState.eventLimit = GameState.getCount();
                        if (GameState.cellSheets == null) {
                            GameState.cellSheets = new SpriteSheet[GameState.eventLimit + 1];
                        }
                        final int tick = GameState.eventTick;
                        final int tile = GameState.getTile(tick, 2);
                        final int tile2 = GameState.getTile(tick, 4);
                        if (GameState.cellSheets[tick] == null && tile != -1) {
                            createCell(tile, tick, tile2);
                        }
                        break;
                    }
                    case 18: {
                        readSave();
                        GameState.gameType = GameState.readType();
                        break;
                    }
                    case 20: {
                        stopPlayer(-1);
                        GameState.pendingSound = -1;
                        playSound(15);
                        break;
                    }
                    case 21: {
                        GameState.returnToMenu();
                        break;
                    }
                    case 22: {
                        GameState.tickTracks();
                        break;
                    }
                    case 23: {
                        GameState.stopAllTracks();
                        break;
                    }
                    case 26: {
                        GameState.updateBestScores();
                        break;
                    }
                    case 27: {
                        GameState.selectMenuItem(n2);
                        break;
                    }
                    case 28: {
                        refreshLayout();
                        break;
                    }
                }
            }
            catch (Exception ex) {}
            // The queue advances even when the step threw, because the exception is caught above,
            // so a failing step does not stop the sequence.
            advanceEvent();
            if (isLastEvent()) {
                // 3 sets both repaint bits, so paintScreen redraws the main area (bit 1) and
                // clears the bottom 22 rows (bit 2).
                GameState.repaintFlags = 3;
            }
        }
        else if (eventIndex == 1) {
            GameState.eventsEnabled = true;
            // Bit 4, set by phase 5, first repaints the state under the loader.
            if ((GameState.repaintFlags & 0x4) != 0x0) {
                paintScene2(false);
                GameState.repaintFlags &= 0xFFFFFFFB;
            }
            // In stage 6 the prepared buffer is copied to the screen once, when a full repaint is
            // pending.
            if (GameState.getStage() == 6 && GameState.repaintFlags == 3) {
                GameState.graphics.setClip(0, 0, 176, 220);
                drawBuffer(GameState.graphics, 0, 0);
                GameState.repaintFlags = 0;
            }
            paintScreen(GameState.graphics);
            GameState.repaintFlags = 0;
        }
        else if (eventIndex == 2) {
            GameState.eventsEnabled = false;
            GameState.eventIndex = 0;
            GameState.eventTick = 0;
            GameState.eventLimit = 1;
            if (GameState.hintText == -1) {
                // A random hint is chosen only when none is set; phase 3 resets it to -1.
                GameState.hintText = GameState.hintIds[GameState.randomInt(GameState.hintIds.length)];
            }
            if ((GameState.eventFlags & 0x10) != 0x0) {
                GameState.eventTrack = new SpriteLayer();
                GameState.eventTrack.setText(GameState.sheets[0], 2, 8192, 88, 209, 3, 0, 12);
                GameState.eventTrack.drawTo(GameState.buffer, 0, 0);
            }
            GameState.repaintFlags = 3;
            // Unless flag 0x8 is set, the first frame is painted into the 192 by 220 buffer. The
            // buffer is cleared to black first, except in stage 4, where it already holds the
            // background.
            if ((GameState.eventFlags & 0x8) == 0x0) {
                if (GameState.getStage() != 4) {
                    GameState.bufferGraphics.setColor(0);
                    GameState.bufferGraphics.setClip(0, 0, 192, 220);
                    GameState.bufferGraphics.fillRect(0, 0, 192, 220);
                }
                final byte eventFlags = GameState.eventFlags;
                // Bits 0x10 and 0x40 are turned off while painting into the buffer, which keeps
                // the final-step text and the progress bar out of it.
                GameState.eventFlags &= ~0x50;
                setStage(6);
                paintScreen(GameState.bufferGraphics);
                GameState.eventFlags = eventFlags;
                // Afterwards only bits 0x10 and 0x40 remain of eventFlags, so later paintScreen
                // calls skip the fills and hint box that needed bits 1, 2, 4 and 0x20.
                GameState.eventFlags &= 0x50;
                GameState.bufferGraphics.setClip(0, 0, 192, 220);
            }
        }
        else if (eventIndex == 3) {
            GameState.eventCount = 0;
            GameState.hintText = -1;
            GameState.repaintFlags = 0;
            if ((GameState.eventFlags & 0x10) != 0x0) {
                GameState.eventTrack = null;
            }
        }
        else if (eventIndex == 5) {
            // 7 adds bit 4, so the next paint phase first repaints the state beneath.
            GameState.repaintFlags = 7;
        }
        collectGarbage();
    }

    /**
     * Paints one loader frame from eventFlags and repaintFlags. Bit 1 fills the top 198 rows
     * black, bit 2 fills the screen, and bit 4 draws the background plus, with 0x20, a hint box.
     * The bottom 22 rows then show either the progress bar or, on the final step, the eventTrack
     * text.
     */
    static final void paintScreen(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        if ((GameState.eventFlags & 0x1) != 0x0) {
            if ((GameState.repaintFlags & 0x1) != 0x0) {
                graphics.setColor(0);
                graphics.setClip(0, 0, 176, 198);
                graphics.fillRect(0, 0, 176, 198);
            }
        }
        else if ((GameState.eventFlags & 0x2) != 0x0) {
            if ((GameState.repaintFlags & 0x1) != 0x0) {
                // Start and end colours are equal, so drawGradient takes its single-fill path.
                drawGradient(graphics, 0, 0, 176, 220, -16777216, -16777216, false, false);
            }
        }
        else if ((GameState.eventFlags & 0x4) != 0x0 && (GameState.repaintFlags & 0x1) != 0x0) {
            graphics.setClip(0, 0, 176, 198);
            paintLoading(graphics);
            if ((GameState.eventFlags & 0x20) != 0x0) {
                final byte[] sheetData = GameState.getSheetData(GameState.hintText);
                // The box is 11 pixels per wrapped line plus 16 and is centred on y 120: three
                // lines give height 49 at y 96.
                final int n = GameState.sheets[0].wrap(sheetData, 0, GameState.sheets[0].getLength(sheetData) - 1, 140, SpriteSheet.ALIGN) * 11 + 16 + 0;
                drawBorderBox(graphics, 0, 110 - (n >> 1) + 10, 176, n, 0, 11053311, true);
            }
        }
        graphics.setClip(0, 0, 176, 220);
        if ((GameState.eventFlags & 0x20) != 0x0 && (GameState.repaintFlags & 0x1) != 0x0) {
            GameState.sheets[0].setPalette(0);
            GameState.sheets[0].drawWrapped(graphics, GameState.getSheetData(GameState.hintText), 88, 120, 4099, 140, 0, -1);
        }
        final boolean b = (GameState.repaintFlags & 0x2) != 0x0;
        if (b) {
            graphics.setColor(0);
            graphics.setClip(0, 198, 176, 22);
            graphics.fillRect(0, 198, 176, 22);
        }
        // On the final step the eventTrack text is visible only when the bottom rows were not just
        // cleared, and no progress bar is drawn.
        if (isLastEvent()) {
            GameState.eventTrack.setVisible(!b);
            return;
        }
        if ((GameState.eventFlags & 0x40) != 0x0) {
            // Progress runs to eventCount - 1 across an 88-pixel bar centred on the screen.
            drawProgressBar(graphics, 44, 212, 88, 3, GameState.eventCount - 1, GameState.eventIndex, 16711680, 16777215);
        }
    }

    /**
     * True for the first n of every 2n frames: with n = 12, frames 0 to 11 are true and 12 to 23
     * false.
     */
    static final boolean isBlinking(final int n) {
        return GameState.frameCount % (n << 1) < n;
    }

    /**
     * Draws the text only during the on half of the blink and returns whether it drew.
     */
    static final boolean drawBlinking(final Graphics graphics, final int period, final int x, final int y, final int anchor, final int textId, final int font, final int palette) {
        if (isBlinking(period)) {
            GameState.sheets[font].setPalette(palette);
            GameState.sheets[font].drawText(graphics, GameState.getSheetData(textId), x, y, anchor);
            return true;
        }
        return false;
    }

    /**
     * done is clamped to 0 ..= total before scaling. total must not be zero, since it is the
     * divisor.
     */
    static final void drawProgressBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int total, int done, final int color, final int color2) {
        if (done > total) {
            done = total;
        }
        else if (done < 0) {
            done = 0;
        }
        // Width in 8.8 fixed point: 88 pixels, total 9, done 3 gives 22528 / 9 = 2503, times 3 =
        // 7509, and >> 8 gives 29 pixels.
        final int n7 = (n3 << 8) / total * done >> 8;
        // The clip is 2 pixels larger than the bar so the outline's right and bottom edges are not
        // cut off.
        graphics.setClip(n, n2, n3 + 2, n4 + 2);
        graphics.setColor(color);
        graphics.fillRoundRect(n + 1, n2, n7, n4, 2, 2);
        graphics.setColor(color2);
        graphics.drawRoundRect(n, n2, n3, n4, 2, 2);
    }

    /**
     * Blends two RGB colours linearly, step n3 of n4, per channel with 12 fractional bits. A red
     * of 0 toward 200 at step 7 of 14 gives ((200 << 12) * 7 / 14) >> 12 = 100. Bits above 24 are
     * dropped, and equal colours are returned unchanged.
     */
    static final int blendColor(final int n, final int n2, final int n3, final int n4) {
        if (n == n2) {
            return n;
        }
        final int n6 = n >> 16 & 0xFF;
        final int n7 = n >> 8 & 0xFF;
        final int n8 = n & 0xFF;
        return n6 + (((n2 >> 16 & 0xFF) - n6 << 12) * n3 / n4 >> 12) << 16 | n7 + (((n2 >> 8 & 0xFF) - n7 << 12) * n3 / n4 >> 12) << 8 | n8 + (((n2 & 0xFF) - n8 << 12) * n3 / n4 >> 12);
    }

    /**
     * Stops all sounds and the current player, reloads the shared resources, and collects garbage
     * before the next level loads.
     */
    public static final void exitLevel() {
        GameState.stopAllSounds();
        stopAndRelease(GameState.getHighScore(GameState.level));
        GameState.loadResources();
        System.gc();
    }

    /**
     * Stores the game type in save byte 406 before reloading level 0.
     */
    public static final void reloadLevel() {
        setSaveSlot(GameState.gameType);
        GameState.loadLevel(0, true, false);
    }

    /**
     * Runs the results screen by phase: 0 updates a tick, 1 paints, 2 enters and 3 leaves.
     * resultRow counts up through rows 0 to 7 one at a time, rests at 8, and is 9 while an unlock
     * message shows.
     */
    public static final void setLevelBits(final int n) {
        if (n == 0) {
            if (GameState.resultRow <= 7) {
                GameState.dirty = true;
                // The skip key completes the current row and jumps straight to row 8.
                if (GameState.keyPressed(327712)) {
                    GameState.resultValues[GameState.resultRow] = GameState.resultTarget;
                    GameState.resultRow = 8;
                    return;
                }
                if (GameState.resultValues[GameState.resultRow] == GameState.resultTarget) {
                    nextStage();
                    return;
                }
                // A row counts up 1000 a tick and stops at its target: for 3500 it shows 1000,
                // 2000, 3000, then 3500, and the next tick moves to the next row.
                GameState.resultValues[GameState.resultRow] += 1000;
                if (GameState.resultValues[GameState.resultRow] >= GameState.resultTarget) {
                    GameState.resultValues[GameState.resultRow] = GameState.resultTarget;
                    return;
                }
            }
            else {
                // The soft keys are set only when they differ, so the screen is not marked dirty
                // every tick.
                if (GameState.softKeys[0] != 8214 || GameState.softKeys[1] != 8211) {
                    GameState.setSoftKeys(8214, 8211);
                    GameState.dirty = true;
                }
                if (GameState.keyPressed(327712)) {
                    // Pressing confirm while a message shows clears the lowest pending unlock bit,
                    // so several unlocks are shown one per press.
                    if (GameState.resultRow == 9) {
                        if ((GameState.unlockFlags & 0x1) != 0x0) {
                            GameState.unlockFlags &= 0xFFFFFFFE;
                        }
                        else if ((GameState.unlockFlags & 0x2) != 0x0) {
                            GameState.unlockFlags &= 0xFFFFFFFD;
                        }
                        else if ((GameState.unlockFlags & 0x4) != 0x0) {
                            GameState.unlockFlags &= 0xFFFFFFFB;
                        }
                    }
                    GameState.resultRow = 9;
                    // With no unlock left to show, the level counts as cleared and the next level
                    // loads, up to level 5; after level 5, play returns to the menu.
                    if (GameState.unlockFlags == 0) {
                        GameState.levelCleared = true;
                        exitLevel();
                        if (GameState.level + 1 <= 5) {
                            GameState.loadLevel(GameState.level + 1, true, false);
                            return;
                        }
                        GameState.menuIndex = 0;
                        GameState.returnToMenu();
                        return;
                    }
                    GameState.dirty = true;
                    return;
                }
                if (GameState.keyPressed(131072)) {
                    GameState.resultRow = 8199;
                    GameState.playSoundEffect(14);
                    return;
                }
            }
        }
        else if (n == 1) {
            if (GameState.dirty || GameState.scrollingText) {
                paintLoading(GameState.graphics);
            }
            paintMenu();
        }
        else if (n == 2) {
            GameState.computeScore();
            GameState.stopAllTracks();
            showLoading();
            GameState.resetSoftKeys();
            GameState.setSoftKeys(8214, 8211);
            GameState.unlockFlags = 0;
            // Each newly earned stage unlock sets one bit of unlockFlags (1, 2 or 4), which
            // paintMenu turns into a message. Stage 3 also turns hints off.
            if (GameState.level == 0 && GameState.gameType == 1 && !isStageUnlocked(0, 2)) {
                GameState.unlockFlags |= 0x1;
                unlockStage(0, 2);
            }
            if (GameState.level == 2 && (GameState.gameType == 1 || GameState.gameType == 2) && !isStageUnlocked(0, 3)) {
                GameState.unlockFlags |= 0x2;
                GameState.hintsOn = false;
                unlockStage(0, 3);
            }
            if (GameState.level == 5) {
                if (GameState.gameType == 4) {
                    unlockAchievement(4);
                }
                if (!isStageUnlocked(0, 4)) {
                    GameState.unlockFlags |= 0x4;
                    unlockStage(0, 4);
                }
            }
            // The next level is unlocked for the current game type and recorded as its rank;
            // setStageRank caps the rank at 6.
            if (GameState.level + 1 < 7) {
                unlockStage(GameState.level + 1, GameState.gameType);
                setStageRank(GameState.level + 1, GameState.gameType);
            }
            setSaveSlot(GameState.gameType);
            updateBestScores();
            writeSave();
            // Row 3 is left at zero. Game type 3 shows stats[5] in row 2 instead of stats[9] in
            // row 1, matching the rows paintMenu shows.
            GameState.resultValues = new int[8];
            GameState.resultValues[0] = GameState.stats[8];
            if (GameState.gameType == 3) {
                GameState.resultValues[2] = GameState.stats[5];
            }
            else {
                GameState.resultValues[1] = GameState.stats[9];
            }
            GameState.resultValues[4] = GameState.stats[10];
            GameState.resultValues[5] = GameState.stats[11];
            GameState.resultValues[6] = GameState.stats[12];
            GameState.resultValues[7] = GameState.stats[13];
            // -1 lets nextStage bring the screen to row 0 with its target taken.
            GameState.resultRow = -1;
            nextStage();
        }
        else if (n == 3) {
            GameState.resultValues = null;
        }
    }

    /**
     * stats[6] starts at 86400 minus the par time, shown as 3600 after division by 24, and is held
     * at zero or above. Levels above 6 use the par time of level 6.
     */
    public static final void resetStats() {
        GameState.stats[0] = 0;
        GameState.stats[1] = 0;
        GameState.stats[2] = 0;
        GameState.stats[3] = 0;
        GameState.stats[4] = 0;
        GameState.stats[5] = 0;
        GameState.stats[7] = 0;
        GameState.stats[13] = -1;
        GameState.stats[6] = 86400 - GameState.getParTime(Math.min(6, GameState.level), GameState.gameType);
        if (GameState.stats[6] < 0) {
            GameState.stats[6] = 0;
        }
    }

    /**
     * Moves to the next row, keeps its final value in resultTarget and zeroes the shown value so
     * it counts up from 0; rows past 7 are left unchanged.
     */
    public static final void nextStage() {
        ++GameState.resultRow;
        if (GameState.resultRow <= 7) {
            GameState.resultTarget = GameState.resultValues[GameState.resultRow];
            GameState.resultValues[GameState.resultRow] = 0;
        }
    }

    /**
     * Paints the results panel, and nothing during an overlay pass. It redraws only when dirty or
     * while scrolling text.
     */
    public static final void paintMenu() {
        if (GameState.overlayDepth != 0) {
            return;
        }
        if (GameState.dirty || GameState.scrollingText) {
            final SpriteSheet wrappedText = GameState.sheets[0];
            if (GameState.resultRow == 9) {
                int n = -1;
                int n2 = -1;
                // The message pair follows the lowest pending unlock bit, the same order
                // setLevelBits clears them in.
                if ((GameState.unlockFlags & 0x1) != 0x0) {
                    n = 4117;
                    n2 = 4123;
                }
                else if ((GameState.unlockFlags & 0x2) != 0x0) {
                    n = 4115;
                    n2 = 4121;
                }
                else if ((GameState.unlockFlags & 0x4) != 0x0) {
                    n = 4116;
                    n2 = 4122;
                }
                final byte[] sheetData = GameState.getSheetData(n);
                final int n3 = wrappedText.wrap(sheetData, 0, wrappedText.getLength(sheetData) - 1, 160, SpriteSheet.ALIGN);
                final byte[] sheetData2 = GameState.getSheetData(n2);
                final int n4 = wrappedText.wrap(sheetData2, 0, wrappedText.getLength(sheetData2) - 1, 160, SpriteSheet.ALIGN);
                // The box holds both texts at 11 pixels a line plus 16, centred on y 110. n7 moves
                // from 110 by half the line difference: 2 and 3 lines give a 71-pixel box at y 75
                // and n7 = 104.
                final int n5 = (n3 + n4) * 11 + 16 + 0;
                final int n6 = 110 - (n5 >> 1);
                final int n7 = 110 + (n3 * 11 - n4 * 11 >> 1);
                drawBorderBox(GameState.graphics, 0, n6, 176, n5, 0, 11053311, true);
                wrappedText.setPalette(2);
                wrappedText.drawWrapped(GameState.graphics, sheetData, 88, n7 + 0, 4129, 160, 0, -1);
                wrappedText.setPalette(1);
                wrappedText.drawWrapped(GameState.graphics, sheetData2, 88, n7 + 2, 4113, 160, 0, -1);
            }
            else {
                drawBorderBox(GameState.graphics, 0, 72, 176, 93, 0, 11053311, true);
                drawHighlightBox(0, 54, 176, 18, 0, 16766976);
                wrappedText.setPalette(2);
                wrappedText.drawText(GameState.graphics, GameState.getSheetData(4233), 88, 63, 3);
                final int[] array = { 4234, 4235, 4236, 4127, 4237, 4238, 4239, 4240 };
                // Rows shown per game type: type 3 shows row 2 instead of rows 0, 1, 4 and 5, row
                // 6 is only for type 1, row 3 is hidden, and row 7 always shows.
                final boolean[] array2 = { GameState.gameType != 3, GameState.gameType != 3, GameState.gameType == 3, false, GameState.gameType != 3, GameState.gameType != 3, GameState.gameType == 1, true };
                int n7 = 1;
                for (int i = 0; i < 8; ++i) {
                    if (array2[i]) {
                        ++n7;
                    }
                }
                // n7 counts the shown rows plus one for the blank line before row 7, and the block
                // is centred on it. Type 1 shows six rows, so n7 = 7 and the first row sits at y
                // 80.
                final int n8 = 80 + ((7 - n7) * 11 >> 1);
                wrappedText.setPalette(0);
                int n10 = 0;
                for (int j = 0; j < 8; ++j) {
                    if (array2[j]) {
                        if (j == 7) {
                            ++n10;
                        }
                        else if (j == 1) {
                            // Prepares the minutes and seconds digits from stats[5] / 24: 3000
                            // gives 125, shown as 2:05.
                            final int n11 = GameState.stats[5] / 24;
                            final int n12 = n11 / 60;
                            final int n13 = n11 % 60;
                            SpriteSheet.setDigit(n12, 0);
                            SpriteSheet.setDigit(n13 / 10, 1);
                            SpriteSheet.setDigit(n13 % 10, 2);
                        }
                        wrappedText.drawText(GameState.graphics, GameState.getSheetData(array[j]), 17, n8 + n10 * 11, 20);
                        ++n10;
                    }
                }
                wrappedText.setPalette(1);
                final byte[] sheetData3 = GameState.getSheetData(8220);
                int n14 = 0;
                // Values are drawn only up to the row currently counting, so rows appear one after
                // another.
                for (int k = 0; k < 8 && k <= GameState.resultRow; ++k) {
                    if (array2[k]) {
                        if (k == 7) {
                            ++n14;
                        }
                        if (k != 2 && k != 3) {
                            SpriteSheet.setDigit(GameState.resultValues[k], 0);
                            wrappedText.drawText(GameState.graphics, sheetData3, 159, n8 + n14 * 11, 24);
                        }
                        else {
                            // Rows 2 and 3 show their value divided by 24 and rounded up, as the
                            // HUD number does.
                            wrappedText.drawNumber(GameState.graphics, GameState.getSheetData(8221), (GameState.resultValues[k] + 24 - 1) / 24, 159, n8 + n14 * 11, 24);
                        }
                        ++n14;
                    }
                }
            }
        }
        GameState.dirty = false;
        // Once every row has finished, the resource stream is closed.
        if (GameState.resultRow > 7) {
            GameState.closeResource();
        }
    }

    public static final void updateMenu() {
        if (GameState.cursor != null) {
            GameState.cursor.update();
        }
        collectBest();
    }

    /**
     * Returns whether the screen needed a repaint. When nothing changed, only the cursor is made
     * visible again, in list layouts where the item has no flag 8. Otherwise the state beneath, or
     * the background, is repainted first. advanceSelection then draws the menu.
     */
    public static final boolean paintScene(final boolean b) {
        final boolean b2 = GameState.dirty || GameState.scrollingText;
        if (!GameState.dirty && !GameState.scrollingText) {
            if (GameState.cursorEnabled && (GameState.itemFlags[GameState.menuIndex] & 0x8) == 0x0 && GameState.menuLayout != 1) {
                GameState.cursor.setVisible(true);
            }
        }
        else if (b) {
            paintScene2(true);
        }
        else {
            paintLoading(GameState.graphics);
        }
        advanceSelection();
        return b2;
    }

    /**
     * Only on the first call for a stage: it switches to stage 4 and draws the background into the
     * buffer at its centre, so later paintLoading calls just copy the buffer.
     */
    public static final void showLoading() {
        if (GameState.background == null) {
            return;
        }
        if (GameState.getStage() != 4) {
            setStage(4);
            GameState.drawToBuffer(GameState.background, 0, 88, 110);
        }
    }

    /**
     * Stage 4 copies the buffer, stage 6 draws nothing, and a missing background clears both
     * buffer and screen to black.
     */
    public static final void paintLoading(final Graphics graphics) {
        final int stage = GameState.getStage();
        if (stage == 4) {
            drawBuffer(graphics, 0, 0);
            return;
        }
        if (stage == 6) {
            return;
        }
        if (GameState.background == null) {
            GameState.bufferGraphics.setColor(0);
            GameState.bufferGraphics.fillRect(0, 0, 192, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            return;
        }
        GameState.background.drawFrame(graphics, 0, 88, 110, 0, 0, 0);
    }

    /**
     * Item ids -1, -2 and -3 show the on or off text for sound, hints and music; other ids leave
     * the hint unchanged.
     */
    public static final void showSoftKeyHint(final int n, final int n2) {
        if (n2 == -1) {
            SpriteSheet.setHint(GameState.soundOn ? 8205 : 8206, 0);
            return;
        }
        if (n2 == -2) {
            SpriteSheet.setHint(GameState.hintsOn ? 8205 : 8206, 0);
            return;
        }
        if (n2 == -3) {
            SpriteSheet.setHint(GameState.musicOn ? 8205 : 8206, 0);
        }
    }

    /**
     * Paints the menu box, items, title, footer and extras; nothing is painted during an overlay
     * pass. Item flags: 0x1 marked, 0x2 hidden, 0x4 disabled, 0x8 with arrows.
     */
    public static final void advanceSelection() {
        if (GameState.overlayDepth != 0) {
            return;
        }
        final int lineHeight = GameState.sheets[0].lineHeight;
        GameState.graphics.setClip(0, 0, 176, 220);
        paintCursorBox();
        // If the current item is hidden or disabled, the index moves one step forward; collectBest
        // does the full skip.
        if ((GameState.itemFlags[GameState.menuIndex] & 0x6) != 0x0) {
            GameState.menuIndex = GameState.menuIndex + 1;
        }
        // Layout 1 shows only the current item; arrows are added when it has flag 8 and more than
        // one value to pick from.
        if (GameState.menuLayout == 1) {
            final short n2 = GameState.itemIds[GameState.menuIndex];
            final byte[] sheetData = GameState.getSheetData(n2);
            showSoftKeyHint(GameState.itemFont, n2);
            int palette = GameState.itemPalette;
            if ((GameState.itemFlags[GameState.menuIndex] & 0x1) != 0x0) {
                palette = 3;
            }
            GameState.sheets[GameState.itemFont].setPalette(palette);
            if ((GameState.itemFlags[GameState.menuIndex] & 0x8) != 0x0 && GameState.getCountValue() > 1) {
                GameState.drawItemWithArrows(GameState.graphics, sheetData, GameState.sheets[GameState.itemFont], GameState.itemX, GameState.itemY, GameState.itemAlign, GameState.itemWidth, true, GameState.getSheet(0, 15), 5, 6);
            }
            else {
                GameState.drawItem(GameState.graphics, sheetData, GameState.sheets[GameState.itemFont], GameState.itemX, GameState.itemY, GameState.itemAlign, GameState.itemWidth, true);
            }
            if (GameState.titleId != -1 && GameState.menuType != 5) {
                if (GameState.titleBoxed) {
                    drawHighlightBox(GameState.titleBoxX, GameState.titleBoxY, GameState.titleBoxW, GameState.titleBoxH, 0, 16766976);
                }
                GameState.sheets[GameState.titleFont].setPalette(GameState.titlePalette);
                GameState.sheets[GameState.titleFont].drawWrapped(GameState.graphics, GameState.getSheetData(GameState.titleId), GameState.titleX, GameState.titleY, GameState.titleAnchor, GameState.titleWidth, 0, -1);
            }
        }
        else {
            if (GameState.titleId != -1 && GameState.menuType != 5) {
                if (GameState.titleBoxed) {
                    drawHighlightBox(GameState.titleBoxX, GameState.titleBoxY, GameState.titleBoxW, GameState.titleBoxH, 0, 16766976);
                }
                GameState.sheets[GameState.titleFont].setPalette(GameState.titlePalette);
                GameState.sheets[GameState.titleFont].drawWrapped(GameState.graphics, GameState.getSheetData(GameState.titleId), GameState.titleX, GameState.titleY, GameState.titleAnchor, GameState.titleWidth, 0, -1);
            }
            if (GameState.menuType != 5) {
                final int rowStart = GameState.getRowStart();
                final int rowEnd = GameState.getRowEnd(rowStart);
                int y = GameState.itemY;
                // Hidden rows are skipped without moving y; each shown row moves y down by its
                // wrapped line count.
                for (int i = rowStart; i < rowEnd; ++i) {
                    if ((GameState.itemFlags[i] & 0x2) == 0x0) {
                        int palette2 = GameState.itemPalette;
                        // Palette order: marked 3, then disabled 2, then the selected palette for
                        // the current item, else the normal one.
                        if ((GameState.itemFlags[i] & 0x1) != 0x0) {
                            palette2 = 3;
                        }
                        else if ((GameState.itemFlags[i] & 0x4) != 0x0) {
                            palette2 = 2;
                        }
                        else if (GameState.menuIndex == i) {
                            palette2 = GameState.selectedPalette;
                        }
                        final short n4 = GameState.itemIds[i];
                        final byte[] sheetData2 = (n4 >= 0) ? GameState.getSheetData(n4) : GameState.getSheetData(8225);
                        showSoftKeyHint(GameState.itemFont, n4);
                        // Item 4098 also shows a number right-aligned at x 168 on its row.
                        if (n4 == 4098) {
                            GameState.sheets[GameState.itemFont].setPalette(1);
                            SpriteSheet.setDigit(GameState.getNumber(), 0);
                            GameState.sheets[GameState.itemFont].drawText(GameState.graphics, GameState.getSheetData(8237), 168, y + 0, 24);
                        }
                        GameState.sheets[GameState.itemFont].setPalette(palette2);
                        if ((GameState.itemFlags[i] & 0x8) != 0x0 && GameState.menuIndex == i) {
                            GameState.drawItemWithArrows(GameState.graphics, sheetData2, GameState.sheets[GameState.itemFont], GameState.itemX, y, GameState.itemAlign, GameState.itemWidth, GameState.menuIndex == i, GameState.getSheet(0, 15), 5, 6);
                        }
                        else {
                            GameState.drawItem(GameState.graphics, sheetData2, GameState.sheets[GameState.itemFont], GameState.itemX, y, GameState.itemAlign, GameState.itemWidth, GameState.menuIndex == i);
                            if (GameState.cursorEnabled && GameState.menuIndex == i) {
                                int n5;
                                // The cursor's y offset follows the item alignment. One line with
                                // neither alignment bit gives (11 - 2 - 8) >> 1 = 0, and alignment
                                // 0x2 gives -4.
                                if ((GameState.itemAlign & 0x2) != 0x0) {
                                    n5 = -4;
                                }
                                else if ((GameState.itemAlign & 0x20) != 0x0) {
                                    n5 = -(8 + (GameState.itemLines[i] * 11 - 2) >> 1);
                                }
                                else {
                                    n5 = (GameState.itemLines[i] * 11 - 2 - 8 >> 1);
                                }
                                GameState.cursor.setPosition(GameState.itemCursorX[i], y + n5);
                                GameState.cursor.setVisible(false);
                            }
                        }
                        y += GameState.itemLines[i] * lineHeight;
                    }
                }
            }
            else if (GameState.scrollingText) {
                final int textId = GameState.textId;
                final byte[] sheetData3 = GameState.getSheetData(textId);
                if (textId == 4241) {
                    // The text with id 4241 is clipped to rows 55 to 209 and hides the soft key
                    // hint.
                    GameState.graphics.setClip(0, 55, 176, 155);
                    SpriteSheet.setHint(-1, 0);
                }
                GameState.sheets[GameState.itemFont].setPalette(GameState.itemPalette);
                GameState.textLines = GameState.sheets[GameState.itemFont].drawWrapped(GameState.graphics, sheetData3, 88, GameState.itemY + GameState.textScroll, 4113, 154, 0, -1);
            }
            else {
                GameState.paintItem(GameState.menuIndex);
            }
        }
        int n5 = -1;
        // A marked, shown item gets its footer from the first table, any other item from the
        // second; ids with no entry show no footer.
        if ((GameState.itemFlags[GameState.menuIndex] & 0x6) == 0x0 && (GameState.itemFlags[GameState.menuIndex] & 0x1) != 0x0) {
            switch (GameState.itemIds[GameState.menuIndex]) {
                case 4111: {
                    n5 = 4120;
                    break;
                }
                case 4112: {
                    n5 = 4118;
                    break;
                }
                case 4113: {
                    n5 = 4119;
                    break;
                }
            }
        }
        else {
            switch (GameState.itemIds[GameState.menuIndex]) {
                case 4110: {
                    n5 = 4124;
                    break;
                }
                case 4111: {
                    n5 = 4123;
                    break;
                }
                case 4112: {
                    n5 = 4121;
                    break;
                }
                case 4113: {
                    n5 = 4122;
                    break;
                }
            }
        }
        SpriteSheet.footerId = n5;
        if (n5 != -1) {
            GameState.sheets[GameState.itemFont].setPalette(1);
            // The footer is centred between the box bottom and the screen bottom: boxY 60 with
            // height 100 puts it at y 190.
            GameState.sheets[GameState.itemFont].drawWrapped(GameState.graphics, GameState.getSheetData(n5), 88, (220 + GameState.boxY + GameState.boxHeight >> 1) + 0, 4099, 160, 0, -1);
        }
        if (GameState.menuType == 2) {
            GameState.drawHint(GameState.menuIndex);
        }
        else if (GameState.menuType == 6) {
            GameState.drawRight();
        }
        else if (GameState.menuType == 3) {
            if (GameState.itemIds[GameState.menuIndex] == 4193) {
                GameState.setSoftKeyLabels(1, 8211);
            }
            else {
                GameState.setSoftKeyLabels(1, -1);
            }
        }
        GameState.closeResource();
        GameState.dirty = false;
    }

    public static final void paintCursorBox() {
        // The frame is drawn only on frames that repaint the menu.
        if (GameState.boxVisible && (GameState.dirty || GameState.scrollingText)) {
            drawBorderBox(GameState.graphics, GameState.boxX, GameState.boxY, GameState.boxWidth, GameState.boxHeight, 0, 11053311, true);
        }
    }

    /**
     * Fills the box, then draws gold lines one pixel above and one below it, each spanning width +
     * 1 pixels.
     */
    public static final void drawHighlightBox(final int n, final int n2, final int n3, final int n4, final int color, final int color2) {
        GameState.graphics.setColor(color);
        GameState.graphics.fillRect(n, n2, n3, n4);
        GameState.graphics.setColor(color2);
        GameState.graphics.drawLine(n, n2 - 1, n + n3, n2 - 1);
        GameState.graphics.drawLine(n, n2 + n4, n + n3, n2 + n4);
    }

    /**
     * The frame lines sit just outside the filled area, on all four sides.
     */
    public static final void drawBorderBox(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b) {
        graphics.setColor(n5);
        graphics.fillRect(n, n2, n3, n4);
        graphics.setColor(n6);
        graphics.drawLine(n - 1, n2 - 1, n + n3, n2 - 1);
        graphics.drawLine(n, n2 + n4, n + n3, n2 + n4);
        graphics.drawLine(n - 1, n2, n - 1, n2 + n4);
        graphics.drawLine(n + n3, n2, n + n3, n2 + n4);
    }

    /**
     * Moves the menu selection with the keys and wraps around. Up adds length - 1 modulo length,
     * so from 0 in a 5-item menu it goes to 4.
     */
    public static final void collectBest() {
        final int length = GameState.itemIds.length;
        if (length > 0) {
            int up;
            int down;
            // Layout 0 uses up and down key masks; other layouts use left and right.
            if (GameState.menuLayout == 0) {
                up = 16388;
                down = 33024;
            }
            else {
                up = 4112;
                down = 8256;
            }
            boolean b = false;
            final int previous = GameState.menuIndex;
            if (GameState.keyPressed(up)) {
                GameState.menuIndex += length - 1;
                b = true;
            }
            else if (GameState.keyPressed(down)) {
                GameState.menuIndex++;
            }
            GameState.menuIndex %= length;
            final int start = GameState.menuIndex;
            // skip hidden and disabled entries
            while ((GameState.itemFlags[GameState.menuIndex] & 0x6) != 0x0) {
                GameState.menuIndex += b ? length - 1 : 1;
                GameState.menuIndex %= length;
                // The skip stops after one full turn, so a menu whose items are all hidden or
                // disabled does not loop forever.
                if (GameState.menuIndex == start) {
                    break;
                }
            }
            if (previous != GameState.menuIndex) {
                GameState.dirty = true;
                // The right soft key is hidden while the new item is marked, hidden or disabled.
                GameState.setSoftKeys(GameState.leftSoftKey, ((GameState.itemFlags[GameState.menuIndex] & 0x7) != 0x0) ? -1 : GameState.rightSoftKey);
            }
        }
    }

    /**
     * Line count per item, stored as a byte: wrapped to itemWidth when alignment bit 0x1000 is
     * set, otherwise counted by newline characters.
     */
    public static final void layoutItems() {
        for (int i = 0; i < GameState.itemIds.length; ++i) {
            final byte[] sheetData = GameState.getSheetData(GameState.itemIds[i]);
            final int length = GameState.sheets[GameState.itemFont].getLength(sheetData);
            if ((GameState.itemAlign & 0x1000) != 0x0) {
                GameState.itemLines[i] = (byte)GameState.sheets[GameState.itemFont].wrap(sheetData, 0, length - 1, GameState.itemWidth, SpriteSheet.ALIGN);
            }
            else {
                GameState.itemLines[i] = (byte)SpriteSheet.countLines(sheetData, 0, length - 1, '\n', SpriteSheet.ALIGN);
            }
        }
    }

    /**
     * Sizes and centres the menu box. Height is (item lines + title lines) * lineHeight - 2 + 2 *
     * padding + gap + 16. With three one-line items, lineHeight 11, padding 4 and no title, that
     * is 55, giving boxY 83, titleY 96 and itemY 97.
     */
    public static final void layoutText(final int padding, final int offsetY, final int gap, final int margin) {
        int n4 = 0;
        if (GameState.menuLayout == 1) {
            n4 = 1;
        }
        else {
            for (int i = 0; i < GameState.itemIds.length; ++i) {
                if ((GameState.itemFlags[i] & 0x2) == 0x0) {
                    n4 += GameState.itemLines[i];
                    // A maxLines of -1 means no cap; otherwise the count stops at maxLines.
                    if (GameState.maxLines != -1 && n4 >= GameState.maxLines) {
                        n4 = GameState.maxLines;
                        break;
                    }
                }
            }
        }
        final int lineHeight = GameState.sheets[0].lineHeight;
        GameState.titleWidth = GameState.boxWidth - (margin << 1);
        int n5 = 0;
        // A boxed title sits outside the box, so only an unboxed title adds lines.
        if (GameState.titleId != -1 && !GameState.titleBoxed) {
            final byte[] sheetData = GameState.getSheetData(GameState.titleId);
            n5 = GameState.sheets[0].wrap(sheetData, 0, GameState.sheets[0].getLength(sheetData) - 1, GameState.titleWidth, SpriteSheet.ALIGN);
        }
        final int n6 = lineHeight * n5 + 1 >> 1;
        GameState.boxHeight = (n4 + n5) * lineHeight - 2 + (padding << 1) + gap + 16;
        GameState.boxY = 110 - (GameState.boxHeight >> 1) + offsetY;
        GameState.titleY = GameState.boxY + padding + n6 + 8 + 1;
        GameState.itemY = GameState.titleY + n6 + gap + 1;
        // A boxed title is placed just above the box, with its text centred in that box.
        if (GameState.titleId != -1 && GameState.titleBoxed) {
            GameState.titleBoxY = GameState.boxY - GameState.titleBoxH - 1;
            GameState.titleY = GameState.titleBoxY + (GameState.titleBoxH + 1 >> 1) + 1;
        }
    }

    /**
     * Paints the state one level further down the stack than the current pass. Raising
     * overlayDepth meanwhile makes the paint methods that check it skip their top-level parts, and
     * nested calls reach deeper states. An index below 0 paints black. dirty is restored so the
     * underlying paint does not clear it.
     */
    public static final void paintScene2(final boolean b) {
        final boolean dirty = GameState.dirty;
        final int i = GameState.stateDepth - GameState.overlayDepth++;
        if (i <= -1) {
            GameState.graphics.setColor(0);
            GameState.graphics.setClip(0, 0, 176, 220);
            GameState.graphics.fillRect(0, 0, 176, 220);
        }
        else if (b && GameState.stateStack[i] == 8) {
            GameState.paintGameScene();
        }
        else {
            GameState.paintState(GameState.stateStack[i], 1);
        }
        --GameState.overlayDepth;
        GameState.dirty = dirty;
    }

    /**
     * Switches the menu to scrolling text 4241, clears the hint and footer, and plays sound 15.
     */
    public static final void startQuit() {
        GameState.scrollingText = true;
        SpriteSheet.selectedHint = -1;
        SpriteSheet.footerId = -1;
        GameState.textId = 4241;
        GameState.playSoundEffect(15);
    }

    public static final void redrawAll() {
        updateEntities();
    }

    static final void applyFlag(final boolean b) {
        GameState.setFullRedraw(b);
        GameState.paintWorld(GameState.graphics, true);
    }

    /**
     * Fills the band, then draws one-pixel lines in topColor and bottomColor on its first and last
     * rows.
     */
    public static final void drawBand(final int x, final int y, final int width, final int height, final int color, final int unused, final int topColor, final int bottomColor) {
        GameState.graphics.setColor(color);
        GameState.graphics.fillRect(x, y, width, height);
        GameState.graphics.setColor(topColor);
        GameState.graphics.fillRect(x, y + 0, width, 1);
        GameState.graphics.setColor(bottomColor);
        GameState.graphics.fillRect(x, y + height - 0 - 1, width, 1);
    }

    /**
     * Types 1 and 2 clear the whole screen to black, types 0, 3 and 5 get a 51-pixel band, and
     * other types draw nothing.
     */
    public static final void drawDialogBackground() {
        if (GameState.dialogType != 0 && GameState.dialogType != 3 && GameState.dialogType != 5) {
            if (GameState.dialogType == 1 || GameState.dialogType == 2) {
                GameState.graphics.setColor(0);
                GameState.graphics.fillRect(0, 0, 176, 220);
            }
            return;
        }
        final short[] layout = GameState.dialogLayouts[GameState.dialogType];
        // The band is centred 25 pixels above its anchor. If the player's screen y plus 10 is
        // above layout[3] - 27, layout[3] is used; otherwise layout[4]. Flag 5 swaps the two
        // choices, and a layout[4] of -1 fixes it at layout[3].
        drawBand(0, (layout[4] == -1 ? layout[3]
                : GameState.player.y - (GameState.anchorY - 100) + 10 < layout[3] - 25 - 2 ? GameState.testFlag(5) == 0 ? layout[3] : layout[4]
                : GameState.testFlag(5) == 0 ? layout[4] : layout[3]) - 25, 176, 51, 0, 153, 16238119, 16238119);
    }

    public static final void drawDialogText() {
        final short[] layout = GameState.dialogLayouts[GameState.dialogType];
        final SpriteSheet font = GameState.sheets[layout[0]];
        final short x = layout[2];
        int count;
        int y;
        // Type 1 scrolls all lines; textScroll is in 8.8 fixed point, so >> 8 gives pixels.
        if (GameState.dialogType == 1) {
            count = GameState.messageLines;
            y = GameState.itemY + (GameState.textScroll >> 8);
        }
        else if (GameState.dialogType != 3 && GameState.dialogType != 5) {
            final int remaining = GameState.messageLines - GameState.firstLine;
            // At most layout[7] lines per page. A page that would leave exactly one line shows one
            // fewer: 7 lines with a limit of 6 become pages of 5 and 2.
            count = layout[7] < remaining ? (int) layout[7] : remaining;
            if (remaining - count == 1) {
                count--;
            }
            y = layout[4] == -1 ? (int) layout[3]
                    : GameState.player.y - (GameState.anchorY - 100) + 10 < layout[3] - 25 - 2 ? GameState.testFlag(5) == 0 ? (int) layout[3] : (int) layout[4]
                    : GameState.testFlag(5) == 0 ? (int) layout[4] : (int) layout[3];
        }
        else {
            // Types 3 and 5 draw a title one text height above the anchor and the body below it.
            final int titleY = (layout[4] == -1 ? layout[3]
                    : GameState.player.y - (GameState.anchorY - 100) + 10 < layout[3] - 25 - 2 ? GameState.testFlag(5) == 0 ? layout[3] : layout[4]
                    : GameState.testFlag(5) == 0 ? layout[4] : layout[3]) - font.getTextHeight();
            int title = 16394;
            if (GameState.dialogType == 5) {
                title = 16395;
            }
            font.setPalette(2);
            font.drawText(GameState.graphics, GameState.getSheetData(title), x, titleY, layout[8]);
            y = titleY + font.lineHeight;
            count = GameState.messageLines - GameState.firstLine;
            // The digit is set after the title is drawn, so it applies only to the body text.
            if (GameState.dialogType == 5) {
                SpriteSheet.setDigit(GameState.messageId, 0);
            }
        }
        if (GameState.dialogType == 1) {
            GameState.graphics.setClip(0, 35, 176, 150);
        }
        font.setPalette(layout[1]);
        // linesShown is what nextDialogPage adds to firstLine to reach the next page.
        GameState.linesShown = font.drawWrapped(GameState.graphics, GameState.dialogText, x, y, layout[8], layout[5], GameState.firstLine, count);
    }

    public static final void drawDialog() {
        if (GameState.dialogText == null) {
            return;
        }
        // Type 2's background also shows during overlay passes; text is drawn only at top level.
        if (GameState.overlayDepth == 0 || GameState.dialogType == 2) {
            drawDialogBackground();
        }
        if (GameState.overlayDepth == 0) {
            drawDialogText();
        }
    }

    /**
     * Advances the current dialog one tick and calls endDialog once no text remains. It returns
     * false on every path.
     */
    public static final boolean updateDialog() {
        if (GameState.dialogText == null) {
            return false;
        }
        // A confirm press may skip a page only when the player allows skipping, is not engaged,
        // and unlockFlags is -1.
        if (GameState.keyPressed(327712) && GameState.player.canSkip() && !GameState.player.isActive() && GameState.unlockFlags == -1) {
            nextDialogPage();
            GameState.messageTimer = GameState.messageDuration;
            GameState.resetSoftKeys();
        }
        if (GameState.dialogType == 1) {
            // Type 1 scrolls 384 (1.5 pixels) a tick. The next page comes once the text has moved
            // up by the shown height past row 35, the top of its clip.
            GameState.textScroll -= 384;
            final int lineHeight = GameState.sheets[GameState.dialogLayouts[1][0]].lineHeight;
            if (GameState.itemY + (GameState.textScroll >> 8) <= GameState.linesShown * -lineHeight + 35) {
                nextDialogPage();
                GameState.messageTimer = GameState.messageDuration;
            }
        }
        else if (GameState.messageTimer > 0) {
            GameState.messageTimer--;
            if (GameState.messageTimer == 0) {
                nextDialogPage();
                GameState.messageTimer = GameState.messageDuration;
            }
        }
        else if (GameState.keyPressed(327712)) {
            nextDialogPage();
            GameState.resetSoftKeys();
        }
        if (GameState.dialogText == null) {
            endDialog();
        }
        return false;
    }

    /**
     * Starts dialog messageId of the given type. Message 8235 as type 0 is skipped in game type 4,
     * and when the game is locked while a type 3 dialog was current; otherwise it plays sound 14.
     */
    public static final void startDialog(final int messageId, int duration, final int type) {
        final boolean intro = messageId == 8235 && type == 0;
        if (intro && (GameState.gameType == 4 || GameState.isLocked() && GameState.dialogType == 3)) {
            return;
        }
        if (intro) {
            playSound(14);
        }
        GameState.messageId = messageId;
        GameState.dialogType = type;
        if (GameState.dialogType == 4) {
            // Type 4 stays 32 ticks longer on each page.
            duration += 32;
        }
        GameState.messageTimer = duration;
        GameState.messageDuration = duration;
        GameState.dialogType = type;
        GameState.pageIndex = -1;
        GameState.firstLine = 0;
        GameState.messageLines = 0;
        GameState.linesShown = 0;
        if (type == 1) {
            // Type 1 starts at y 185 and scrolls upward from there.
            GameState.itemY = 185;
            GameState.textScroll = 0;
            GameState.sheets[0].reset();
            GameState.sheets[0].setRange(0, 0, -1, -1);
        }
        nextDialogPage();
        // Dialogs without a timer set selection 8192, so drawHud blinks that prompt text in the
        // bottom strip until endDialog clears it.
        if (duration <= 0) {
            setSelection(8192);
        }
    }

    public static final void endDialog() {
        if (GameState.dialogType == 1) {
            // Ending a scrolling dialog sets bit 0x20 so drawHud clears both strips it covered.
            GameState.flags |= 0x20;
            GameState.sheets[0].reset();
        }
        GameState.dialogText = null;
        setSelection(-1);
        GameState.dialogType = 7;
    }

    /**
     * Shows the rest of the current text first. Then it loads the next page: type 3 only from
     * messageIds, type 5 only text 16396, and others from messagePages until they run out. A null
     * text ends the dialog.
     */
    public static final void nextDialogPage() {
        if (GameState.firstLine + GameState.linesShown < GameState.messageLines) {
            GameState.firstLine += GameState.linesShown;
            return;
        }
        GameState.pageIndex++;
        GameState.dialogText = null;
        if (GameState.dialogType == 3) {
            if (GameState.pageIndex == 0) {
                GameState.dialogText = GameState.getSheetData(GameState.messageIds[GameState.messageId]);
            }
        }
        else if (GameState.dialogType == 5) {
            if (GameState.pageIndex == 0) {
                GameState.dialogText = GameState.getSheetData(16396);
            }
        }
        else if (GameState.pageIndex < GameState.messagePages[GameState.messageId].length) {
            GameState.dialogText = GameState.getSheetData(GameState.messagePages[GameState.messageId][GameState.pageIndex + 0]);
        }
        if (GameState.dialogText != null) {
            final short[] layout = GameState.dialogLayouts[GameState.dialogType];
            final SpriteSheet font = GameState.sheets[layout[0]];
            // The new text is wrapped at layout[5] pixels to get its total line count.
            GameState.messageLines = font.wrap(GameState.dialogText, 0, font.getLength(GameState.dialogText) - 1, layout[5], SpriteSheet.ALIGN);
            GameState.firstLine = 0;
            GameState.linesShown = 0;
        }
    }

    /**
     * Fills with a gradient from colour n to n2, by columns when b2 is set, otherwise by rows.
     * Channels step in fixed point with 7 fractional bits: 100 rows from 0 to 100 add 128 each,
     * one level per row. With b, the direction flips after the midpoint, so the colour returns to
     * the start.
     */
    public static final void drawGradient(final Graphics graphics, final int x, final int y, final int width, final int height, final int n, final int n2, final boolean b, final boolean b2) {
        if (n == n2) {
            graphics.setColor(n);
            graphics.fillRect(x, y, width, height);
            return;
        }
        int x2;
        int n3;
        int n4;
        if (b2) {
            x2 = x;
            n3 = x + width;
            n4 = (b ? (x2 + (width >> 1)) : n3);
        }
        else {
            x2 = y;
            n3 = y + height;
            n4 = (b ? (x2 + (height >> 1)) : n3);
        }
        final int n5 = b2 ? width : height;
        final int n6 = n >> 16 & 0xFF;
        final int n7 = n >> 8 & 0xFF;
        final int n8 = n >> 0 & 0xFF;
        int n9 = ((n2 >> 16 & 0xFF) - n6 << 7) / n5;
        int n10 = ((n2 >> 8 & 0xFF) - n7 << 7) / n5;
        int n11 = ((n2 >> 0 & 0xFF) - n8 << 7) / n5;
        int n12 = n6 << 7;
        int n13 = n7 << 7;
        int n14 = n8 << 7;
        for (int i = x2; i < n3; ++i) {
            if (i > n4) {
                n4 = n3;
                n9 = -n9;
                n10 = -n10;
                n11 = -n11;
            }
            // The colour always has alpha 0xFF; each channel is shifted down from its 7 fractional
            // bits.
            graphics.setColor(0xFF000000 | n12 >> 7 << 16 | n13 >> 7 << 8 | n14 >> 7);
            if (b2) {
                graphics.fillRect(i, y, 1, height);
            }
            else {
                graphics.fillRect(x, i, width, 1);
            }
            n12 += n9;
            n13 += n10;
            n14 += n11;
        }
    }

    public static final void enableSound() {
        GameState.soundOn = true;
    }

    public static final void disableSound() {
        // The current sound player is stopped before sound is turned off.
        stopPlayer(-1);
        GameState.soundOn = false;
    }

    public static final void toggleHint() {
        GameState.hintsOn = !GameState.hintsOn;
    }

    public static final void toggleMusic() {
        GameState.musicOn = !GameState.musicOn;
    }

    /**
     * Null sheets and sheets without frames are left untouched.
     */
    static final void releaseSprite(final SpriteSheet spriteSheet) {
        if (spriteSheet == null) {
            return;
        }
        if (spriteSheet.frames == null) {
            return;
        }
        spriteSheet.release(0);
    }

    /**
     * Requests a collection, then yields up to 10 times, returning early once free memory reads
     * lower than before the request.
     */
    public static final void collectGarbage() {
        final long freeMemory = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; ++i) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeMemory) {
                return;
            }
        }
    }

    /**
     * Releases slot 0 until no entities remain, and drops the player when b is true.
     */
    public static final void stopDialog(final boolean b) {
        while (GameState.entityCount > 0) {
            GameState.releaseEntity(0);
        }
        if (b && GameState.player != null) {
            GameState.player = null;
        }
        GameState.entityCount = 0;
    }

    /**
     * Closes the resource stream; any error while closing is ignored.
     */
    public static final void refreshLayout() {
        try {
            closeResource();
        }
        catch (Exception ex) {}
    }

    /**
     * Sets the n2 bits in progress word n.
     */
    public static final void setHudBits(final int n, final int n2) {
        GameState.progressFlags[n] |= n2;
    }

    public static final void clearHudBits(final int n, final int n2) {
        GameState.progressFlags[n] &= ~n2;
    }

    /**
     * Plays the animation unless it is -1 and makes the entity active; script command 22 calls it
     * for its target.
     */
    static final void attachLayer(final TileMap entity, final int animation) {
        if (animation != -1) {
            entity.animation.play(animation);
        }
        GameState.activeEntity = entity;
    }

    /**
     * Parses the level's script blob into tracks of channels. All numbers are little-endian. The
     * layout is a track count byte, then per track a 16-bit id, a channel count byte and 2 skipped
     * bytes. Each channel has a type byte, a skipped byte, a 16-bit target for type 2, and a
     * 16-bit keyframe count. Each keyframe has a 16-bit time, a command count byte and commands.
     */
    public static final void loadLevelData(final byte[] array) {
        GameState.pendingScript = -1;
        int n = 0;
        ++n;
        final short length = (short)array[0];
        GameState.scripts = new byte[length][][];
        GameState.scriptIds = new short[length];
        GameState.scriptPositions = new int[length][];
        GameState.scriptTargets = new int[length][];
        for (int i = 0; i < length; ++i) {
            GameState.scriptIds[i] = (short)((array[n] & 0xFF) + ((array[n + 1] & 0xFF) << 8));
            n += 2;
            final byte n3 = array[n++];
            n += 2;
            GameState.scripts[i] = new byte[n3][];
            GameState.scriptPositions[i] = new int[n3];
            GameState.scriptTargets[i] = new int[n3];
            for (int j = 0; j < n3; ++j) {
                final int n4 = n;
                final byte b = array[n++];
                ++n;
                switch (b) {
                    case 2: {
                        final int target = (array[n] & 0xFF) + ((array[n + 1] & 0xFF) << 8);
                        GameState.scriptTargets[i][j] = target;
                        n += 2;
                        break;
                    }
                }
                final short n5 = (short)((array[n] & 0xFF) + ((array[n + 1] & 0xFF) << 8));
                n += 2;
                final int n6 = n;
                for (int k = 0; k < n5; ++k) {
                    n += 2;
                    final byte b2 = array[n++];
                    for (int l = 0; l < b2; ++l) {
                        final byte b3 = array[n++];
                        // Commands 70 and above take getCommandSize bytes. Below 70: 11, 12 and 21
                        // take 4, 13 takes 5, 22 takes 2, 23 and 24 take 4, and the rest take
                        // none. tickTracks must read them with the same sizes.
                        if (b3 >= 70) {
                            n += GameState.getCommandSize(b3);
                        }
                        else {
                            switch (b3) {
                                case 11:
                                case 12:
                                case 21: {
                                    n += 2;
                                    n += 2;
                                    break;
                                }
                                case 13: {
                                    ++n;
                                    n += 2;
                                    n += 2;
                                    break;
                                }
                                case 22: {
                                    n += 2;
                                    break;
                                }
                                case 23:
                                case 24: {
                                    n += 4;
                                    break;
                                }
                            }
                        }
                    }
                }
                final int n7 = n - n4;
                GameState.scripts[i][j] = new byte[n7 + 2];
                // scriptPositions holds each channel's read offset; it starts at the first
                // keyframe, past the channel header.
                GameState.scriptPositions[i][j] = n6 - n4;
                System.arraycopy(array, n4, GameState.scripts[i][j], 0, n7);
                // the start offset is appended so the track can be rewound
                GameState.scripts[i][j][n7] = (byte)(GameState.scriptPositions[i][j] & 0xFF);
                GameState.scripts[i][j][n7 + 1] = (byte)(GameState.scriptPositions[i][j] >> 8 & 0xFF);
            }
        }
        GameState.scriptTimes = new short[length];
        resetLevelFlags();
    }

    /**
     * Rewinds every channel of track n to its first keyframe, using the offset stored in the two
     * trailer bytes.
     */
    public static final void resetLevelTable(final int n) {
        final byte[][] array = GameState.scripts[n];
        for (int i = 0; i < array.length; ++i) {
            final byte[] array2 = array[i];
            GameState.scriptPositions[n][i] = (array2[array2.length - 2] & 0xFF) + ((array2[array2.length - 1] & 0xFF) << 8);
        }
    }

    /**
     * Unpauses scripts, marks every track idle (-1) and rewinds all channels.
     */
    public static final void resetLevelFlags() {
        GameState.scriptsPaused = false;
        for (int i = 0; i < GameState.scriptTimes.length; ++i) {
            GameState.scriptTimes[i] = -1;
        }
        for (int j = 0; j < GameState.scriptIds.length; ++j) {
            final byte[][] array = GameState.scripts[j];
            for (int k = 0; k < array.length; ++k) {
                final byte[] array2 = array[k];
                GameState.scriptPositions[j][k] = (array2[array2.length - 2] & 0xFF) + ((array2[array2.length - 1] & 0xFF) << 8);
            }
        }
    }

    public static final void unloadLevelData() {
        GameState.scripts = null;
        GameState.scriptIds = null;
        GameState.scriptTimes = null;
        GameState.scriptPositions = null;
        GameState.scriptTargets = null;
    }

    /**
     * Time 0 starts track n on the next tickTracks; b rewinds it first.
     */
    public static final void releaseSlot(final int n, final boolean b) {
        if (b) {
            resetLevelTable(n);
        }
        GameState.scriptTimes[n] = 0;
    }

    /**
     * Starts the pending track unless scriptMode is on or none is pending, and reports whether it
     * started.
     */
    public static final boolean tryAcquire() {
        if (isPaused() || GameState.pendingScript < 0) {
            return false;
        }
        resetLevelTable(GameState.pendingScript);
        releaseSlot(GameState.pendingScript, false);
        GameState.pendingScript = -1;
        return true;
    }

    /**
     * -2 marks the track as finished; tickTracks skips any negative time, both this and idle -1.
     */
    public static final void reserveSlot(final int n) {
        GameState.endScript();
        GameState.scriptTimes[n] = -2;
    }

    /**
     * Sets scriptsPaused, which makes tickTracks stop advancing tracks.
     */
    public static final void enableUpdates() {
        GameState.scriptsPaused = true;
    }

    /**
     * Unpauses only when isRunning is false.
     */
    public static final void resumeUpdates() {
        if (GameState.isRunning()) {
            return;
        }
        GameState.scriptsPaused = false;
    }

    /**
     * Linear search for a track id; -1 when none matches.
     */
    public static final int indexOfLevel(final int n) {
        for (int i = 0; i < GameState.scriptIds.length; ++i) {
            if (GameState.scriptIds[i] == n) {
                return i;
            }
        }
        return -1;
    }

    public static final boolean isPaused() {
        return GameState.scriptMode;
    }

    public static final boolean canRun() {
        return !GameState.scriptsPaused && isPaused();
    }

    /**
     * Finishes every running track and sets a cooldown of 10 ticks.
     */
    public static final void stopAllTracks() {
        if (GameState.scripts == null) {
            return;
        }
        for (int i = 0; i < GameState.scriptIds.length; ++i) {
            if (GameState.scriptTimes[i] >= 0) {
                reserveSlot(i);
            }
        }
        GameState.scriptCooldown = 10;
        GameState.scriptsPaused = false;
        GameState.scriptSkipped = false;
    }

    /**
     * Advances every running track by one tick. n is the track's time before the increment. Each
     * channel reads the keyframe at its position, runs its commands, and moves past it once the
     * keyframe's time has come. A track ends when all its channels reach their trailer.
     */
    public static final void tickTracks() {
        GameState.updateScriptClock();
        if (GameState.scriptsPaused) {
            return;
        }
        for (int i = 0; i < GameState.scriptIds.length; ++i) {
            if (GameState.scriptTimes[i] < 0) {
                continue;
            }
            boolean b = true;
            final byte[][] array = GameState.scripts[i];
            final short n = GameState.scriptTimes[i]++;
            int n2 = 0;
            // The first channel of type 1 drives the camera: time 0 begins the script, and
            // reaching its end ends it.
            while (n2 < array.length && array[n2][0] != 1) {
                ++n2;
            }
            if (n2 < array.length) {
                if (n == 0) {
                    GameState.beginScript();
                }
                else if (GameState.scriptPositions[i][n2] >= array[n2].length - 2) {
                    GameState.endScript();
                }
            }
            for (int j = 0; j < array.length; ++j) {
                TileMap lb = null;
                final byte[] array2 = array[j];
                // Channels at their trailer (the last two bytes) are done and are skipped.
                if (GameState.scriptPositions[i][j] < array2.length - 2) {
                    final byte n3 = array2[0];
                    switch (n3) {
                        // Type 2 channels act on the entity found by their target id.
                        case 2: {
                            lb = GameState.findEntity(GameState.scriptTargets[i][j], true);
                            break;
                        }
                    }
                    int n4 = GameState.scriptPositions[i][j];
                    short n5 = 0;
                    short n6 = 0;
                    short n9 = -1;
                    final short n11 = (short)((array2[n4++] & 0xFF | (array2[n4++] & 0xFF) << 8) & 0xFFFF);
                    final byte b3 = (byte)(array2[n4++] & 0xFF);
                    int command = 0;
                    for (int k = 0; k < b3; ++k) {
                        if ((command = array2[n4++] & 0xFF) >= 70) {
                            // runCommand returns the bytes it used, so the read position stays in
                            // step.
                            n4 += GameState.runCommand(command, array2, n4, n, n11);
                        }
                        else {
                            switch (command) {
                                case 11:
                                case 12:
                                case 21: {
                                    n5 = (short)((array2[n4++] & 0xFF | (array2[n4++] & 0xFF) << 8) & 0xFFFF);
                                    n6 = (short)((array2[n4++] & 0xFF | (array2[n4++] & 0xFF) << 8) & 0xFFFF);
                                    // While the keyframe is still ahead (n <= n11), its time is
                                    // kept as the point to move toward.
                                    if (n <= n11) {
                                        n9 = n11;
                                    }
                                    break;
                                }
                                case 13: {
                                    ++n4;
                                    ++n4;
                                    ++n4;
                                    ++n4;
                                    ++n4;
                                    break;
                                }
                                case 22: {
                                    if (n11 <= n) {
                                        attachLayer(lb, (short)((array2[n4++] & 0xFF | (array2[n4++] & 0xFF) << 8) & 0xFFFF));
                                    }
                                    else {
                                        n4 += 2;
                                    }
                                    break;
                                }
                                case 23: {
                                    final int n8 = array2[n4++] & 0xFF | (array2[n4++] & 0xFF) << 8 | (array2[n4++] & 0xFF) << 16 | (array2[n4++] & 0xFF) << 24;
                                    if ((n8 & 0x1) != 0x0) {
                                        lb.setActive(true);
                                    }
                                    break;
                                }
                                case 24: {
                                    final int n8 = array2[n4++] & 0xFF | (array2[n4++] & 0xFF) << 8 | (array2[n4++] & 0xFF) << 16 | (array2[n4++] & 0xFF) << 24;
                                    if ((n8 & 0x1) != 0x0) {
                                        lb.setActive(false);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // The position moves past the keyframe only once its time is at or before n,
                    // so a future keyframe is read again each tick until then.
                    if (n11 == n) {
                        GameState.scriptPositions[i][j] = n4;
                    }
                    else if (n11 < n) {
                        GameState.scriptPositions[i][j] = n4;
                    }
                    if (GameState.scriptPositions[i][j] < array2.length - 2) {
                        b = false;
                    }
                    // A kept target time makes the camera channel move the camera, and an entity
                    // channel move its entity, toward (n5, n6).
                    if (n9 >= 0) {
                        if (n3 == 1) {
                            GameState.moveCameraTo(n5, n6, n, n9, command);
                        }
                        else if (n3 == 2 && lb != null) {
                            GameState.moveEntityTo(lb, n5, n6, n, n9, command);
                        }
                    }
                }
            }
            // The track is marked finished only if scripts were not paused during this tick.
            if (b && !GameState.scriptsPaused) {
                reserveSlot(i);
            }
        }
    }

    /**
     * Opens a chunked resource, unless it is already open. The header holds the total, the chunk
     * count and the chunk offsets; chunk 0 is then read.
     */
    static final void loadResource(final String name) throws Exception {
        if (GameState.resourceName != null && name.compareTo(GameState.resourceName) == 0) {
            return;
        }
        if (GameState.resourceStream != null) {
            closeResource();
        }
        GameState.resourceName = name;
        GameState.resourceStream = GameState.resourceName.getClass().getResourceAsStream(GameState.resourceName);
        GameState.resourcePos = 0;
        GameState.chunkTotal = (short)GameState.readShort();
        GameState.chunkCount = (short)GameState.readShort();
        GameState.chunkOffsets = new short[GameState.chunkCount];
        for (int i = 0; i < GameState.chunkCount; ++i) {
            GameState.chunkOffsets[i] = (short)GameState.readShort();
        }
        GameState.chunkIndex = 0;
        loadChunk();
    }

    public static final void loadChunk() throws Exception {
        // Chunk size is the gap to the next offset, or to the total for the last chunk; n + 1 ints
        // are read.
        final int n = (GameState.chunkIndex == GameState.chunkCount - 1) ? (GameState.chunkTotal - GameState.chunkOffsets[GameState.chunkIndex]) : (GameState.chunkOffsets[GameState.chunkIndex + 1] - GameState.chunkOffsets[GameState.chunkIndex]);
        GameState.chunkData = new int[n + 1];
        for (int i = 0; i < n + 1; ++i) {
            GameState.chunkData[i] = GameState.readInt();
        }
    }

    static final void closeResource() throws Exception {
        if (GameState.resourceStream != null) {
            GameState.resourceStream.close();
            GameState.resourceStream = null;
        }
        GameState.resourcePos = 0;
        System.gc();
    }

    /**
     * Forward seeks skip ahead from the current position. Backward seeks reopen the stream: the
     * base name for chunk 0, else name + "." + index. From 100, seeking 300 skips 200, and seeking
     * 40 reopens and skips 40.
     */
    static final void seekResource(int n) throws Exception {
        if (GameState.resourcePos == n) {
            return;
        }
        if (GameState.resourcePos > n) {
            closeResource();
            if (GameState.chunkIndex == 0) {
                GameState.resourceStream = GameState.resourceName.getClass().getResourceAsStream(GameState.resourceName);
            }
            else {
                GameState.resourceStream = GameState.resourceName.getClass().getResourceAsStream(new StringBuffer().append(GameState.resourceName).append(".").append(GameState.chunkIndex).toString());
            }
        }
        else {
            n -= GameState.resourcePos;
        }
        skipBytes(n);
    }

    /**
     * Reads through a shared 256-byte buffer: 600 bytes are read as 256, 256, then 88.
     */
    static final void skipBytes(int n) throws Exception {
        if (n == 0) {
            return;
        }
        if (GameState.skipBuffer == null) {
            GameState.skipBuffer = new byte[256];
        }
        while (n > 256) {
            GameState.readFully(GameState.skipBuffer, 0, 256);
            n -= 256;
        }
        if (n > 0) {
            GameState.readFully(GameState.skipBuffer, 0, n);
        }
    }

    /**
     * A save is valid only when record 1 exists and holds exactly 408 bytes.
     */
    public static final boolean hasSaveRecord(final RecordStore recordStore) throws Exception {
        return recordStore.getNumRecords() > 0 && recordStore.getRecordSize(1) == 408;
    }

    /**
     * Adds the save as record 1 the first time, and overwrites it afterwards. On an error, the
     * store is closed and the save is not written.
     */
    public static final void writeSave() {
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore("PopCla", true);
            if (!hasSaveRecord(open)) {
                open.addRecord(GameState.saveData, 0, 408);
            }
            else {
                open.setRecord(1, GameState.saveData, 0, 408);
            }
            open.closeRecordStore();
            System.gc();
        }
        catch (Exception ex) {
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (Exception ex2) {}
            }
        }
    }

    public static final void readSave() {
        try {
            final RecordStore open = RecordStore.openRecordStore("PopCla", true);
            // A store with a record of the wrong size is deleted and rebuilt from defaults.
            if (!hasSaveRecord(open)) {
                // an invalid record is replaced by a fresh save
                if (open.getNumRecords() > 0) {
                    open.getRecordSize(1);
                    open.closeRecordStore();
                    RecordStore.deleteRecordStore("PopCla");
                }
                else {
                    open.closeRecordStore();
                }
                System.gc();
                resetSave(true);
                writeSave();
                // The settings are then applied from the defaults in memory.
                readSettings();
                return;
            }
            final byte[] data = new byte[408];
            open.getRecord(1, data, 0);
            GameState.saveData = data;
            open.closeRecordStore();
            System.gc();
        }
        catch (Exception ex) {
            // After an error, defaults are built only when no save is held in memory yet.
            if (GameState.saveData == null) {
                resetSave(true);
            }
        }
        readSettings();
    }

    /**
     * Save bytes 1 to 4 hold sound, hints, music and language.
     */
    public static final void writeSettings() {
        GameState.saveData[1] = (byte)(GameState.soundOn ? 1 : 0);
        GameState.saveData[2] = (byte)(GameState.hintsOn ? 1 : 0);
        GameState.saveData[3] = (byte)(GameState.musicOn ? 1 : 0);
        GameState.saveData[4] = (byte)GameState.language;
        writeSave();
    }

    public static final void readSettings() {
        GameState.soundOn = (GameState.saveData[1] != 0);
        GameState.hintsOn = (GameState.saveData[2] != 0);
        GameState.musicOn = (GameState.saveData[3] != 0);
        GameState.language = GameState.saveData[4];
    }

    /**
     * Builds the default save. Bytes 1 to 4 are settings, bytes 6 to 9 an achievement int, byte
     * 406 the game type slot and byte 407 flag bits. From byte 10, each game type has 99 bytes: 7
     * unlock bytes, a rank byte, and 13-byte records per level. Four types end at 10 + 396 = 406.
     */
    public static final void resetSave(final boolean b) {
        GameState.saveData = new byte[408];
        for (int i = 0; i < GameState.saveData.length; ++i) {
            GameState.saveData[i] = 0;
        }
        // With b false, the current sound setting is kept; hints and music default to on.
        if (!b) {
            GameState.saveData[1] = (byte)(GameState.soundOn ? 1 : 0);
        }
        GameState.saveData[2] = 1;
        GameState.saveData[3] = 1;
        GameState.saveData[406] = 1;
        // Game types 1 to 4 get their flag bit cleared and rank -1; only level 0 of type 1 starts
        // unlocked.
        for (int i = 1; i <= 4; ++i) {
            markStage(i);
        }
        for (int j = 0; j <= 0; ++j) {
            unlockStage(j, 1);
        }
    }

    public static final void markStage(final int flag) {
        clearSaveFlag(flag);
        setStageRank(-1, flag);
    }

    /**
     * Keeps the best moves, score and level (higher is better) and the best time (lower is better;
     * 0 means none yet), then writes the save.
     */
    public static final void updateBestScores() {
        final int n2 = GameState.stats[2];
        if (n2 > GameState.getBestMoves(GameState.level, GameState.gameType)) {
            setBestMoves(GameState.level, GameState.gameType, n2);
        }
        final int n3 = GameState.computeScore();
        if (n3 > GameState.getBestScore(GameState.level, GameState.gameType)) {
            setBestScore(GameState.level, GameState.gameType, n3);
        }
        final int bestTime = GameState.getBestTime(GameState.level, GameState.gameType);
        if (bestTime == 0 || GameState.stats[5] < bestTime) {
            setBestTime(GameState.level, GameState.gameType, GameState.stats[5]);
        }
        final int n4 = GameState.stats[4];
        if (n4 > GameState.getBestLevel(GameState.level, GameState.gameType)) {
            setBestLevel(GameState.level, GameState.gameType, n4);
        }
        writeSave();
    }

    /**
     * Per-level record offset: level 2 in type 1 is at 10 + 8 + 26 = 44. Moves take 1 byte, and
     * time, score and level 4 bytes each after it.
     */
    public static final void setBestMoves(final int n, final int n2, final int i) {
        GameState.saveData[10 + (n2 - 1) * 99 + 8 + n * 13 + 0] = (byte)i;
    }

    public static final void setBestTime(final int n, final int n2, final int n3) {
        writeInt(10 + (n2 - 1) * 99 + 8 + n * 13 + 1, n3);
    }

    public static final void setBestScore(final int n, final int n2, final int n3) {
        writeInt(10 + (n2 - 1) * 99 + 8 + n * 13 + 5, n3);
    }

    public static final void setBestLevel(final int n, final int n2, final int n3) {
        writeInt(10 + (n2 - 1) * 99 + 8 + n * 13 + 9, n3);
    }

    /**
     * Bit 0 of the unlock byte for stage n of type n2.
     */
    public static final boolean isStageUnlocked(final int n, final int n2) {
        return (GameState.saveData[10 + (n2 - 1) * 99 + 0 + n] & 0x1) != 0x0;
    }

    public static final void clearStage(final int n, final int n2) {
        GameState.saveData[10 + (n2 - 1) * 99 + 0 + n] = 0;
    }

    public static final void unlockStage(final int n, final int n2) {
        GameState.saveData[10 + (n2 - 1) * 99 + 0 + n] = 1;
    }

    public static final void setSaveFlag(final int n) {
        GameState.saveData[407] |= 1 << n;
    }

    public static final void clearSaveFlag(final int n) {
        GameState.saveData[407] &= ~(1 << n);
    }

    public static final boolean isSaveFlagSet(final int n) {
        return (GameState.saveData[407] & 1 << n) != 0x0;
    }

    public static final void setSaveSlot(final int n) {
        GameState.saveData[406] = (byte)n;
    }

    /**
     * The rank is capped at 6 and stored in byte 7 of the type's block.
     */
    public static final void setStageRank(int rank, final int type) {
        if (rank >= 7) {
            rank = 6;
        }
        GameState.saveData[10 + (type - 1) * 99 + 7] = (byte)rank;
    }

    /**
     * The first time achievement n is earned, its bit is set in the int at byte 6, a type 3 dialog
     * shows for 96 ticks, and the save is written.
     */
    public static final void unlockAchievement(final int n) {
        final int x = GameState.getAchievements();
        if ((x & 1 << n) == 0x0) {
            startDialog(n, 96, 3);
            writeInt(6, x | 1 << n);
            writeSave();
        }
    }

    /**
     * Big-endian: 0x01020304 is stored as bytes 1, 2, 3, 4.
     */
    public static final void writeInt(final int n, final int n2) {
        GameState.saveData[n] = (byte)((n2 & 0xFF000000) >> 24);
        GameState.saveData[n + 1] = (byte)((n2 & 0xFF0000) >> 16);
        GameState.saveData[n + 2] = (byte)((n2 & 0xFF00) >> 8);
        GameState.saveData[n + 3] = (byte)(n2 & 0xFF);
    }

    /**
     * Counts attempts, restarting at 1 when attemptFlag is set. sceneRepeat goes to -1 on a scene
     * change and counts up when lastScene is non-zero, so entering scene 3 after scene 3 again
     * gives 1 more than before.
     */
    public static final void recordAttempt() {
        if (GameState.attemptFlag != 0) {
            GameState.attemptCount = 0;
        }
        ++GameState.attemptCount;
        if (GameState.lastScene != GameState.currentScene) {
            GameState.sceneRepeat = -1;
        }
        if (GameState.lastScene != 0) {
            ++GameState.sceneRepeat;
        }
        GameState.lastScene = GameState.currentScene;
        GameState.sceneTicks = 0;
        GameState.attemptFlag = 0;
    }

    /**
     * Plays a mapped sound once sound is on. Ids without an entry in the switch, and negative ids,
     * do nothing. The current sound is stopped before the new one loads.
     */
    static final void playSound(final int sound) {
        if (!GameState.soundOn) {
            return;
        }
        if (sound < 0) {
            return;
        }
        int n = 0;
        switch (sound) {
            case 9: {
                n = 9;
                break;
            }
            case 10: {
                n = 5;
                break;
            }
            case 11: {
                n = 7;
                break;
            }
            case 12: {
                n = 2;
                break;
            }
            case 13: {
                n = 1;
                break;
            }
            case 14: {
                n = 6;
                break;
            }
            case 15: {
                n = 4;
                break;
            }
            case 18: {
                n = 3;
                break;
            }
            case 21: {
                n = 8;
                break;
            }
        }
        if (n == 0) {
            return;
        }
        if (GameState.currentSound >= 0) {
            stopPlayer(GameState.currentSound);
        }
        GameState.loadSound(n);
        try {
            GameState.soundPlayer.play(1, 100);
            GameState.soundStartTime = System.currentTimeMillis();
            GameState.currentSound = sound;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static final void stopAndRelease(final int n) {
        stopSound();
        collectGarbage();
    }

    /**
     * Plays the queued sound, if any, then clears the queue.
     */
    static final void releaseSoundSlot() {
        if (GameState.queuedSound != -1) {
            playSound(GameState.queuedSound);
        }
        GameState.queuedSound = -1;
    }

    static final void stopSound() {
        stopPlayer(-1);
    }

    /**
     * Stops the player and drops it, so the next playSound loads a fresh one; currentSound goes
     * back to -1.
     */
    static final void stopPlayer(final int n) {
        if (GameState.soundPlayer == null) {
            return;
        }
        try {
            GameState.soundPlayer.stop();
            GameState.soundPlayer = null;
            GameState.currentSound = -1;
            GameState.soundStartTime = 0L;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
