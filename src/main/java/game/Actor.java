/*
 * Runs a fixed pool of game objects that are claimed from free slots, stepped once per frame,
 * drawn and released; positions, speeds and box sizes are fixed-point values that the code shifts
 * right by 12 to get pixels. A spawn goes through spawnFromTable, which reads a row of actorDefs,
 * then activate, which claims a slot and does per-type setup such as attaching child guns or
 * turrets. Each frame updateAll calls update, which handles release, scrolling and bullet hits,
 * then runs behave (per-type logic) and stepAction (scripted steering from actionTable) before it
 * moves and animates the actor. applyDamage is the one path for hits, scoring, drops and death
 * effects. Nearly every method reads or writes shared state on GameScreen, and render sets the
 * hidden and onScreen flags that the next update uses to release actors that have left the view.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Actor {
	/**
	 * A new instance starts in the released state, so initPool can fill the array without further
	 * setup.
	 */
	public Actor() {
		reset();
	}

	/**
	 * Builds 23 slots. activate hands out only slots 1..21, slot 22 is the spare returned when the
	 * pool is full, and slot 0 is never handed out by activate. renderAir draws slot 0 in its
	 * player step.
	 */
	public static void initPool() {
		actors = new Actor[22 + 1];
		for (int i = 0; i < 22 + 1; i++) {
			actors[i] = new Actor();
		}
	}

	/**
	 * After this call, any method that indexes actors throws NullPointerException until initPool
	 * runs again.
	 */
	public static void freePool() {
		actors = null;
	}

	/**
	 * Spawns with slot -1, so the actor belongs to no spawn group and its release or death leaves
	 * GameScreen.spawnState untouched.
	 */
	public static Actor spawn(short type, int x, int y) {
		return activate(type, x, y, (byte) -1);
	}

	// Takes a free slot from 1..21; when the pool is full, the spare slot 22 is returned.
	private static Actor activate(short type, int x, int y, byte slot) {
		// Scans slots 1..21 in order, so the lowest free index always wins. Slot 0 and the spare
		// slot 22 are never claimed here.
		for (int i = 1; i < 22; i++) {
			// This check sits inside the loop but depends only on the arguments, so type 45 yields
			// null before any slot is scanned whenever gameMode is 0 or 1. Callers of
			// spawnTable must handle null.
			if ((GameScreen.gameMode == 0 || GameScreen.gameMode == 1) && type == 45) {
				return null;
			}
			if (!actors[i].inUse) {
				// reset must come first because the slot may still hold fields from its previous
				// user. Fields that reset leaves alone, such as flags, health and the box, are set
				// afterwards only when the spawn goes through spawnFromTable.
				actors[i].reset();
				actors[i].inUse = true;
				actors[i].type = type;
				actors[i].posX = x;
				actors[i].posY = y;
				actors[i].slot = slot;
				switch (type) {
					case 0: // fall through
					case 1: // fall through
					case 2: {
						// A random initial countdown, so that aircraft spawned together do not all
						// fire on the same frame. behave does nothing else for these types until
						// the timer reaches 0.
						actors[i].timer = (short) Util.random(32, 96);
						GameScreen.airTotal++;
						break;
					}

					case 3: // fall through
					case 4: // fall through
					case 5: {
						actors[i].timer = (short) Util.random(32, 96);
						GameScreen.airTotal++;
						break;
					}

					case 10: // fall through
					case 30: {
						// The last argument i ties these effects to this slot, so
						// cancelEffectsOwnedBy(index) can remove them when the actor is released
						// or destroyed.
						GameScreen.addEffectFull((byte) 10, -4096, -397312, 0, 0, (byte) 1, i);
						GameScreen.addEffectFull((byte) 11, -12288, 0, 0, 0, (byte) 1, i);
						// spawnTable returns the guns at their raw coordinates, and attachTo turns
						// those into offsets from the hull. For example, (-8192, -81920) becomes a
						// gun 2 px left and 20 px above the hull's position.
						Actor gun0 = spawnTable((short) 18, -8192, -81920);
						gun0.attachTo(actors[i]);
						Actor gun1 = spawnTable((short) 18, -8192, -315392);
						gun1.attachTo(actors[i]);
						GameScreen.groundTotal++;
						if (type == 30) {
							// Type 30 gets a fixed 128-tick period. behave then counts it down and
							// reloads it to 128 whenever it goes below 0.
							actors[i].timer = 128;
						}
						break;
					}

					case 12: // fall through
					case 13: // fall through
					case 19: // fall through
					case 21: // fall through
					case 25:
						GameScreen.groundTotal++;
						break;

					case 14: // fall through
					case 15: {
						GameScreen.groundTotal++;
						// The turret is spawned at (0, 0) before attachTo, so its offset from the
						// hull is zero. The hull is moved afterwards (by 49152 = 12 px on each
						// axis), and because update places children at parent position plus
						// offset, the turret follows.
						Actor turret = spawnTable((short) 20, 0, 0);
						turret.attachTo(actors[i]);
						// The turret starts facing the hull's heading. The hull's dropKind moves
						// to the turret and the hull's own is cleared, so the drop spawns through
						// the turret's death in applyDamage, not the hull's.
						turret.heading = turret.targetHeading = actors[i].heading;
						turret.dropKind = actors[i].dropKind;
						actors[i].dropKind = -1;
						actors[i].posX += 49152;
						actors[i].posY -= 49152;
						break;
					}

					case 16:
						GameScreen.addEffectFull((byte) 3, -57344, 0, 0, 0, (byte) 1, i);
						GameScreen.addEffectFull((byte) 3, -32768, 4096, 0, 0, (byte) 1, i);
						GameScreen.addEffectFull((byte) 3, 28672, 4096, 0, 0, (byte) 1, i);
						GameScreen.addEffectFull((byte) 3, 57344, 0, 0, 0, (byte) 1, i);
						GameScreen.airTotal++;
						break;

					case 17: {
						GameScreen.addEffectFull((byte) 3, -77824, -65536, 0, 0, (byte) 1, i);
						GameScreen.addEffectFull((byte) 3, -36864, -69632, 0, 0, (byte) 1, i);
						GameScreen.addEffectFull((byte) 3, 36864, -69632, 0, 0, (byte) 1, i);
						GameScreen.addEffectFull((byte) 3, 73728, -65536, 0, 0, (byte) 1, i);
						// In lesson mode this aircraft has no action script (setAction(-1, 0)),
						// moves at a fixed curSpeed, and opens fire after a short fixed 32-tick
						// delay instead of a random one.
						if (GameScreen.lessonMode) {
							actors[i].setAction(-1, 0);
							actors[i].curSpeed = 4096;
							actors[i].timer = 32;
						} else {
							actors[i].timer = (short) Util.random(32, 96);
						}
						GameScreen.airTotal++;
						break;
					}

					case 18: {
						GameScreen.groundTotal++;
						// This value is the starting phase of the countdown, which behave reloads
						// to 128 each time it goes below 0.
						actors[i].timer = (short) Util.random(64, 256);
						break;
					}

					case 20: {
						GameScreen.groundTotal++;
						actors[i].timer = (short) Util.random(64, 256);
						break;
					}

					case 22:
						// The timer runs down through 16, where behave adds an effect, to 0, where
						// behave sets the downward target speed. So the drop happens 65..70 ticks
						// after spawn, depending on the random start.
						actors[i].timer = (short) Util.random(65, 70);
						GameScreen.groundTotal++;
						break;

					case 23: {
						// Starts moving upward at -1024 per tick with a matching target, so the
						// approach logic in update keeps this speed.
						actors[i].targetVelY = -1024;
						actors[i].velY = -1024;
						actors[i].posX += 49152;
						GameScreen.groundTotal++;
						break;
					}

					case 24: {
						GameScreen.addEffectFull((byte) 10, 8192, -102400, 0, 0, (byte) 1, i);
						GameScreen.addEffectFull((byte) 11, 0, 204800, 0, 0, (byte) 1, i);
						GameScreen.groundTotal++;
						break;
					}

					case 27: {
						// This type takes player control and becomes the friendlyCraft. Turrets and
						// ground guns aim at the friendlyCraft on certain levels.
						GameScreen.controlsEnabled = false;
						GameScreen.friendlyCraft = actors[i];
						GameScreen.flags |= 8;
						// Five effects spread 6 px apart across the owner, each with a random last
						// argument so they do not all look alike.
						GameScreen.addEffectFull((byte) 11, -24576, 0, 0, 0, (byte) Util.random(0, 4), i);
						GameScreen.addEffectFull((byte) 11, -49152, 0, 0, 0, (byte) Util.random(0, 4), i);
						GameScreen.addEffectFull((byte) 11, 0, 0, 0, 0, (byte) Util.random(0, 4), i);
						GameScreen.addEffectFull((byte) 11, 24576, 0, 0, 0, (byte) Util.random(0, 4), i);
						GameScreen.addEffectFull((byte) 11, 49152, 0, 0, 0, (byte) Util.random(0, 4), i);
						break;
					}

					case 29: {
						GameScreen.addEffectFull((byte) 14, -4096, 57344, 0, 0, (byte) 1, i);
						actors[i].velY = -16384;
						actors[i].targetVelY = -16384;
						break;
					}

					case 31: // fall through
					case 32: // fall through
					case 33: // fall through
					case 34: // fall through
					case 35: // fall through
					case 36: {
						// timeScale starts at 1. The boss behaviour doubles it, and scales its
						// timer with it, while ceasefire is set.
						actors[i].timeScale = 1;
						// On level 6 the type 35 boss also disables player controls, on top of the
						// shared boss setup below.
						if (type == 35 && GameScreen.level == 6) {
							GameScreen.controlsEnabled = false;
						}
						// bossPatrolStep starts at +4096, so a parked boss first patrols to the
						// right. targetScroll is forced to -4096 except on level 0.
						GameScreen.bossPatrolStep = 4096;
						if (GameScreen.level != 0) {
							GameScreen.targetScroll = -4096;
						}
						actors[i].targetHeading = 0;
						actors[i].heading = 0;
						if (type == 32) {
							actors[i].timer = 160;
						} else {
							actors[i].timer = 128;
						}
						GameScreen.flags |= 8;
						GameScreen.airTotal++;
						break;
					}

					case 37:
						// Starts at four fifths of the current scroll speed (scroll << 2, then /
						// 5) and becomes the friendlyCraft that turrets and ground guns may aim
						// at.
						actors[i].velY = actors[i].targetVelY = (GameScreen.currentScroll << 2) / 5;
						actors[i].posX += 49152;
						GameScreen.friendlyCraft = actors[i];
						break;

					case 38: {
						actors[i].timer = 128;
						Util.playSound(4);
						// curSpeed ramps from 5376 to 13568 by 1024 per tick, so it reaches full
						// speed after 8 ticks. The timer of 128 limits its lifetime in behave.
						actors[i].curSpeed = 5376;
						actors[i].targetSpeed = 13568;
						actors[i].speedStep = 1024;
						break;
					}

					case 39: {
						Util.playSound(4);
						actors[i].curSpeed = 0;
						actors[i].targetSpeed = 8192;
						actors[i].speedStep = 256;
						actors[i].timer = 150;
						// Starts from rest, aimed straight at the player, and accelerates by 256
						// per tick to 8192, which takes 32 ticks. angleTo returns a 0..255 angle,
						// so it is shifted left by 8 into the 0..65535 heading range.
						actors[i].targetHeading = actors[i].heading = actors[i].angleTo(GameScreen.player) << 8;
						break;
					}

					case 40: {
						Util.playSound(3);
						break;
					}

					case 41: // fall through
					case 42: {
						Util.playSound(4);
						actors[i].curSpeed = 4096;
						actors[i].targetSpeed = 4096;
						actors[i].speedStep = 0;
						actors[i].timer = 180;
						actors[i].heading = 0;
						// onScreen starts true because behave ends these types whenever onScreen
						// is false. Without this, any update that ran before render first set the
						// flag would remove them at once.
						actors[i].onScreen = true;
						// isFacingLeft sends the next one of the pair to the left and fills
						// escortPair[1]. The flag is then cleared, so a following spawn goes right
						// into escortPair[0].
						if (GameScreen.isFacingLeft) {
							// The horizontal speed is twice curSpeed, ±8192. Because their flags
							// carry 4096, update only rewrites velY from heading, so this velX
							// stays as set.
							actors[i].velX = -2 * actors[i].curSpeed;
							GameScreen.escortPair[1] = actors[i];
							GameScreen.isFacingLeft = false;
						} else {
							actors[i].velX = 2 * actors[i].curSpeed;
							GameScreen.escortPair[0] = actors[i];
						}
						break;
					}

					case 43: // fall through
					case 44: // fall through
					case 45: // fall through
					case 46: // fall through
					case 47: // fall through
					case 48: // fall through
					case 49: // fall through
					case 50:
						// Action 8 is the bounce script. update keeps actors on that action inside
						// the view by jumping to its steps 5, 10, 15 and 20.
						actors[i].setAction(8, 0);
						break;

					default:
						break;
				}
				return actors[i];
			}
		}
		// The spare slot is returned still marked unused, so updateAll never steps it, and the
		// setup in the switch is skipped.
		return actors[22];
	}

	public static Actor spawnTable(short type, int x, int y) {
		// The short is a row index into actorDefs, not a type. Each row's first column gives the
		// type; the rows shown match their index except row 15, which makes type 14.
		return spawnFromTable(type, x, y, (byte) -1);
	}

	public static Actor spawnFromTable(short kind, int x, int y, byte slot) {
		if (kind == -1) {
			return null;
		}
		Actor actor;
		// A null result from activate, which happens for type 45 in game modes 0 and 1, is passed
		// straight to the caller.
		if ((actor = activate((short) actorDefs[kind][0], x, y, slot)) == null) {
			return null;
		}
		actor.frameMin = (short) actorDefs[kind][1];
		actor.frame = actor.frameMin;
		// Only the low 8 bits of the frameMax column are used, so values of 256 and up wrap
		// around.
		actor.frameMax = (short) (actorDefs[kind][2] & 255);
		actor.frameDelay = (byte) actorDefs[kind][3];
		actor.flags = actorDefs[kind][4];
		actor.setMaxHealth(actorDefs[kind][11]);
		// The sign comparison fixes frameDir. When min and max are equal, frameDir is 0, so
		// animation modes 4 and 8 leave the frame where it is.
		if (actor.frameMin > actor.frameMax) {
			actor.frameDir = 1;
		} else if (actor.frameMin < actor.frameMax) {
			actor.frameDir = -1;
		} else {
			actor.frameDir = 0;
		}
		// Columns 7..10 are the box edges in pixels (left, top, right, bottom); setBounds converts
		// them to fixed point.
		actor.setBounds(actorDefs[kind][7], actorDefs[kind][8], actorDefs[kind][9], actorDefs[kind][10]);
		return actor;
	}

	/**
	 * Returns a slot to its idle state. flags, health, maxHealth, targetVelX, targetVelY,
	 * targetSpeed, targeted, timeScale and the box edges are not touched here and keep their
	 * previous values.
	 */
	private void reset() {
		inUse = false;
		hidden = false;
		onScreen = false;
		action = -1;
		actionStep = 0;
		actionDelay = 0;
		targetHeading = 0;
		turnSpeed = 0;
		heading = 0;
		speedStep = 0;
		velY = 0;
		velX = 0;
		curSpeed = 0;
		accelY = 0;
		accelX = 0;
		frameMax = 0;
		frameMin = 0;
		frame = 0;
		frameTimer = 0;
		frameDelay = 0;
		type = -1;
		state = 0;
		timer = 0;
		pose = 0;
		parent = null;
		slot = -1;
		dropKind = -1;
		// drawParams[0] is cleared because render sets it to 1 only for type 29 and never clears
		// it.
		drawParams[0] = 0;
	}

	/**
	 * Steps slots 0..21 in index order; the spare slot 22 is never updated. Passing the index lets
	 * update stagger smoke by slot and tag effects by owner.
	 */
	public static void updateAll() {
		for (int index = 0; index < 22; index++) {
			if (actors[index].inUse) {
				actors[index].update(index);
			}
		}
	}

	/**
	 * The order of steps matters. Release comes first so a dead slot does nothing else. A bullet
	 * hit returns early, skipping behave and movement for that frame. Motion is worked out from
	 * the speeds that behave and stepAction have just set.
	 */
	private void update(int index) {
		// hidden is set by render whenever the actor was on screen, and onScreen is then refreshed
		// by drawing. An actor that was visible and is no longer drawn inside the view is released
		// on the next update. Actors that have never been on screen, and attached children, stay.
		if (parent == null && hidden && !onScreen) {
			if (slot != -1) {
				// spawnState is a signed count for the actor's spawn group. A positive count is
				// negated when a member leaves the view, and then moves up toward zero; zero is
				// replaced by -1. For example, 3 becomes -3, then -2 after this increment.
				if (GameScreen.spawnState[slot] > 0) {
					GameScreen.spawnState[slot] = (byte) (-GameScreen.spawnState[slot] & 255);
				}
				if (++GameScreen.spawnState[slot] == 0) {
					GameScreen.spawnState[slot] = -1;
				}
			}
			inUse = false;
			hidden = false;
			// Losing either escort clears both escortPair entries, so type 39 missiles stop
			// choosing between them.
			if (type == 41 || type == 42) {
				GameScreen.escortPair[0] = null;
				GameScreen.escortPair[1] = null;
			}
			if (this == GameScreen.friendlyCraft) {
				GameScreen.friendlyCraft = null;
			}
			// Attached children and effects owned by this slot are removed together with the
			// actor, so none keep following a free slot.
			releaseChildren();
			GameScreen.cancelEffectsOwnedBy(index);
			return;
		}
		// Flag bits 2048 or 512 make the actor move up with the full scroll. Other actors, except
		// slot 0 and the bosses 31..36, move at a quarter of the scroll, so the two groups drift
		// apart on screen.
		if ((flags & 2560) != 0) {
			posY -= GameScreen.currentScroll;
		} else if (this != actors[0] && (type < 31 || type > 36)) {
			posY -= GameScreen.currentScroll >> 2;
		}
		if ((flags & 32) != 0) {
			// Flag 32 marks an actor that player bullets can hit. A hit removes the bullet and
			// deals baseShotDamage times the combo multiplier, then skips the rest of the frame.
			result = GameScreen.findBulletAt(posX + boxLeft, posY + boxTop, posX + boxRight, posY + boxBottom, (byte) 3);
			// Two cases ignore the bullet even when one overlaps: the level 6 type 35 boss, and
			// type 30 once it is level with or below the player.
			if (GameScreen.level == 6 && type == 35) {
				result = -1;
			} else if (type == 30 && posY >= GameScreen.player.posY) {
				result = -1;
			}
			if (result != -1) {
				GameScreen.bulletHits++;
				GameScreen.clearBullet(result);
				// The damage is recomputed from the current weapon level on every hit and stored
				// in shotDamage. applyDamage receives it as a negative amount because damage is
				// subtracted.
				GameScreen.shotDamage = GameScreen.baseShotDamage * GameScreen.powersOfTwo[GameScreen.weaponLevel];
				applyDamage(-GameScreen.shotDamage);
				if (type == 30) {
					// Type 30 ignores this damage in applyDamage, since it only accepts -3333, but
					// it still shows a hit effect 3 px above the bullet.
					GameScreen.spawnSimple(6, GameScreen.bulletX[result], GameScreen.bulletY[result] - 12288);
				}
				return;
			}
		}
		// Smoke for damaged actors with flag 64. result is health as a fraction of maxHealth in
		// 1/256 units: health 40 of 100 gives 41 * 256 / 100 = 104, which is below 128, so smoke
		// starts below about half health. A result of 0 is excluded because it is used as a
		// modulus.
		if ((flags & 64) != 0 && (result = (health + 1 << 8) / maxHealth) < 128 && result != 0) {
			if (type == 10) {
				if ((result = Util.random(0, 31)) == 0) {
					GameScreen.spawnByType(4, posX, posY - 196608, Util.random(0, 255));
				} else if (result == 1) {
					GameScreen.spawnSimple(1, posX, posY - 196608);
				}
			} else if ((Background.frameCount + index) % result == 0) {
				if ((result = Util.random(0, 2)) == 0) {
					GameScreen.spawnByType(4, posX, posY, Util.random(0, 255));
				} else if (result == 1) {
					GameScreen.spawnSimple(1, posX, posY);
				}
			}
		}
		behave(index);
		stepAction();
		// Flag 1 turns with clamping: heading steps by turnSpeed until the remaining angleDelta is
		// shorter than one step, then snaps to targetHeading and stops. Without flag 1, heading
		// turns by turnSpeed forever. For example, from 65000 to 500 at +1024: delta 1036, so
		// heading becomes 66024 and wraps to 488; the next delta is 12, so it snaps to 500.
		if ((flags & 1) != 0) {
			turnDiff = angleDelta(heading, targetHeading, turnSpeed);
			if (turnSpeed > 0) {
				if (turnDiff >= turnSpeed) {
					heading += turnSpeed;
				} else {
					heading = targetHeading;
					turnSpeed = 0;
				}
			} else if (turnSpeed < 0) {
				if (turnDiff <= turnSpeed) {
					heading += turnSpeed;
				} else {
					heading = targetHeading;
					turnSpeed = 0;
				}
			}
			wrapHeading();
		} else {
			heading += turnSpeed;
			wrapHeading();
		}
		// Adds speedStep as given and clamps at targetSpeed when it would overshoot. The step's
		// sign must point toward the target, or the speed moves away from it.
		if (curSpeed < targetSpeed) {
			if ((curSpeed += speedStep) > targetSpeed) {
				curSpeed = targetSpeed;
			}
		} else if (curSpeed > targetSpeed) {
			if ((curSpeed += speedStep) < targetSpeed) {
				curSpeed = targetSpeed;
			}
		}
		// Flag 2 takes both velocity parts from heading and curSpeed. Flag 4096 takes only velY,
		// keeping velX. Otherwise, an unattached actor moves each velocity part toward its target
		// by its accel, with the same clamp as speed.
		if ((flags & 2) != 0) {
			velX = Util.velocityX(heading >> 8, curSpeed);
			velY = Util.velocityY(heading >> 8, curSpeed);
		} else if ((flags & 4096) != 0) {
			velY = Util.velocityY(heading >> 8, curSpeed);
		} else if (parent == null) {
			if (velX < targetVelX) {
				if ((velX += accelX) > targetVelX) {
					velX = targetVelX;
				}
			} else if (velX > targetVelX) {
				if ((velX += accelX) < targetVelX) {
					velX = targetVelX;
				}
			}
			if (velY < targetVelY) {
				if ((velY += accelY) > targetVelY) {
					velY = targetVelY;
				}
			} else if (velY > targetVelY) {
				if ((velY += accelY) < targetVelY) {
					velY = targetVelY;
				}
			}
		}
		// For an attached actor, velX and velY hold the fixed offset set by attachTo, so its
		// position is re-derived from the parent each frame instead of being integrated.
		if (parent == null) {
			posX += velX;
			posY += velY;
		} else {
			posX = parent.posX + velX;
			posY = parent.posY + velY;
		}
		// Action 8 bounces inside the visible area by jumping to other steps of its script.
		if (action == 8) {
			// Each edge test restarts a different script step with zero speed and no delay: right
			// edge to step 10, left edge to step 20, bottom (below 220 px) to step 5 while on the
			// early steps, top (above 10 px) to step 15 on later steps.
			if (posX + 20480 > GameScreen.baseX + 720896) {
				posX = GameScreen.baseX + 720896 - 20480;
				velX = 0;
				curSpeed = 0;
				actionDelay = 0;
				actionStep = 10;
			}
			if (posX - 20480 < GameScreen.baseX) {
				posX = GameScreen.baseX + 20480;
				velX = 0;
				curSpeed = 0;
				actionDelay = 0;
				actionStep = 20;
			}
			if (posY >> 12 > 220 && actionStep <= 5) {
				posY = 901120;
				velY = 0;
				curSpeed = 0;
				actionDelay = 0;
				actionStep = 5;
			}
			if (posY < 40960 && actionStep > 5) {
				posY = 40960;
				velY = 0;
				curSpeed = 0;
				actionDelay = 0;
				actionStep = 15;
			}
			// Below 270 px (1105920) the actor is dropped from the pool without the release
			// bookkeeping done at the top of update.
			if (posY > 1105920) {
				inUse = false;
			}
		}
		// A negative frameTimer freezes animation. Otherwise the frame advances when the countdown
		// reaches 0 and the countdown is reloaded with frameDelay; delays 0 and 1 both advance
		// every frame, delay 2 every second frame.
		if (frameTimer >= 0 && --frameTimer <= 0) {
			frameTimer = frameDelay;
			// Flag bits 4 and 8 pick the mode: 4 loops from frameMin to frameMax and wraps back to
			// frameMin, 8 swings back and forth by flipping frameDir at each end, and 12 steps
			// once toward frameMax and stops there.
			switch (flags & 12) {
				case 4:
					if (frameDir > 0) {
						if (frame < frameMax) {
							frame++;
						} else {
							frame = frameMin;
						}
					} else if (frameDir < 0) {
						if (frame > frameMax) {
							frame--;
						} else {
							frame = frameMin;
						}
					}
					break;

				case 8:
					if (frameDir > 0) {
						if (frame < frameMax) {
							frame++;
						} else {
							frameDir = (byte) -frameDir;
						}
					} else if (frameDir < 0) {
						if (frame > frameMin) {
							frame--;
						} else {
							frameDir = (byte) -frameDir;
						}
					}
					break;

				case 12:
					if (frame < frameMax) {
						frame++;
					} else if (frame > frameMax) {
						frame--;
					}
					break;

				default:
					break;
			}
		}
		// The pose is chosen from the heading in 0..255 units, using a table family chosen by
		// type. A heading of exactly 0 always uses pose 0, and types not listed keep their
		// previous pose.
		if (heading != 0) {
			if ((flags & 4096) != 0) {
				pose = Util.poseForAngle(heading >> 8);
			} else if (type >= 0 && type <= 2) {
				pose = Util.poseFor(heading >> 8, (byte) 0);
			} else if (type >= 3 && type <= 5) {
				pose = Util.poseFor(heading >> 8, (byte) 2);
			} else if (type == 16 || type == 17) {
				pose = Util.poseFor(heading >> 8, (byte) 4);
			} else if (type == 38 || type == 39 || type == 18 || type == 28) {
				pose = Util.poseFor(heading >> 8, (byte) 1);
			} else if (type == 14 || type == 20) {
				pose = Util.poseFor(heading >> 8, (byte) 3);
			}
		} else {
			pose = 0;
		}
	}

	/**
	 * Per-type logic run once per frame before stepAction and movement. Most cases use timer as a
	 * countdown and fire only while onScreen.
	 */
	private void behave(int index) {
		switch (type) {
			case 0: // fall through
			case 1: // fall through
			case 2: // fall through
			case 3: // fall through
			case 4: // fall through
			case 5: // fall through
			case 16: // fall through
			case 17: {
				// Every aircraft of these types bumps the same shared counter each frame, so the
				// hold ends sooner when more are alive: with three of them, it ends after about 11
				// frames instead of 31.
				if (GameScreen.enemiesHoldFire) {
					if (++GameScreen.holdFireTicks > 30) {
						GameScreen.enemiesHoldFire = false;
						GameScreen.holdFireTicks = 0;
					}
				}
				// In lesson mode, type 0 either rises off the top at twice the scroll when
				// lessonPlanesLeave is set, and is removed above -10 px, or cancels part of the
				// scroll drift. Either way it is kept from going below 30 px.
				if (GameScreen.lessonMode && type == 0) {
					if (GameScreen.lessonPlanesLeave) {
						posY += GameScreen.currentScroll << 1;
						if (posY < -40960) {
							inUse = false;
						}
					} else {
						posY -= GameScreen.currentScroll >> 2;
					}
					if (posY >= 122880) {
						posY = 122880;
					}
				}
				// While the countdown runs, this type only counts down. The shot below fires only
				// on the frame the timer is 0 and the actor is on screen.
				if (timer > 0) {
					timer--;
					return;
				}
				if (timer == 0 && onScreen) {
					// On levels 5 and 2, a live friendlyCraft draws most of the fire. Otherwise
					// the shot goes at the player unless a ceasefire or a hold-fire is active.
					if ((GameScreen.level == 5 || GameScreen.level == 2) && GameScreen.friendlyCraft != null && Util.random(0, 50) < 40 && onScreen) {
						GameScreen.addBulletAt((byte) 4, posX, posY, angleTo(GameScreen.friendlyCraft), 12288, (short) 60);
					} else if (!GameScreen.ceasefire && !GameScreen.enemiesHoldFire && onScreen) {
						GameScreen.addBulletAt((byte) 4, posX, posY, angleTo(GameScreen.player), 12288, (short) 60);
					}
					// Types 16 and 17 fire on a fixed 160-tick period; the others wait a random
					// 64..128 ticks.
					if (type == 16 || type == 17) {
						timer = 160;
					} else {
						timer = (short) Util.random(64, 128);
					}
				}
				return;
			}

			case 10: {
				// Once every child gun has been destroyed, the hull gains flags 32 and 64 (96),
				// becoming shootable and able to smoke. Setting timer to 1 stops this branch from
				// running again.
				if (timer == 0 && health > 0 && (flags & 32) == 0 && countChildren() == 0) {
					flags |= 96;
					timer = 1;
				}
				return;
			}

			case 12: {
				if (onScreen) {
					if (timer == 0) {
						timer = 32;
						// A three-shot fan around angle 128 out of 256 (124, 128 and 132), fired
						// from 1 px left of centre every 33 ticks. The effect and frame reset play
						// the firing animation.
						GameScreen.addBulletAt((byte) 4, posX - 4096, posY, 128, 12288, (short) 60);
						GameScreen.addBulletAt((byte) 4, posX - 4096, posY, 132, 12288, (short) 60);
						GameScreen.addBulletAt((byte) 4, posX - 4096, posY, 124, 12288, (short) 60);
						GameScreen.addEffect((byte) 13, posX, posY + 49152, 0, 0, (byte) Util.random(2, 4));
						frame = 109;
						frameMin = 109;
						frameDelay = 4;
						frameTimer = 4;
					} else {
						timer--;
					}
				}
				return;
			}

			case 13: {
				if (onScreen && frame != 107) {
					// A 257-tick cycle: at 251 an effect rises from 12 px above, at 1 the firing
					// frame is set, and at 0 a type 39 missile is launched from table row 39.
					// Frame 107 stops the cycle.
					if (timer == 251) {
						GameScreen.addEffect((byte) 1, posX, posY - 49152, 0, -6144, (byte) 3);
					}
					if (timer == 1) {
						frame = 106;
						frameMin = 106;
						frameDelay = 4;
						frameTimer = 4;
					}
					if (timer == 0 && onScreen) {
						timer = 256;
						spawnTable((short) 39, posX, posY);
					} else {
						timer--;
					}
				}
				return;
			}

			case 14: {
				// This rams the friendlyCraft on levels 7 and 2. The hull drops its turret, and both
				// sides take damage.
				if ((GameScreen.level != 7 && GameScreen.level != 2) || GameScreen.friendlyCraft == null || !collidesWith(0, 0, GameScreen.friendlyCraft)) {
					return;
				}
				releaseChildren();
				applyDamage(-300);
				GameScreen.friendlyCraft.applyDamage(-200);
				return;
			}

			case 15: {
				// Action 44 is swapped for action 62 once the actor passes 24 px (98304) down.
				if (action == 44 && posY > 98304) {
					setAction(62, 0);
				}
				// The post-decrement fires when timer is 0 and leaves it at -1 before the reload
				// to 128, so the launch repeats every 129 ticks. The timer only counts while state
				// is 1.
				if (state == 1 && timer-- == 0) {
					if (Util.random(0, 10) < 2) {
						spawnTable((short) 47, posX, posY);
					} else if (onScreen) {
						spawnTable((short) 39, posX, posY);
					}
					timer = 128;
				}
				return;
			}

			case 18: {
				// This gun faces the player directly every frame, with no turn rate.
				heading = angleTo(GameScreen.player) << 8;
				// With the countdown from 128 below 0, the values under 12 that are multiples of 4
				// are 8, 4 and 0, so each 129-tick cycle ends in a three-shot burst.
				if (timer < 12 && (timer & 3) == 0 && onScreen) {
					GameScreen.addBulletAt((byte) 4, posX, posY, heading >> 8, 12288, (short) 60);
				}
				if (--timer < 0) {
					timer = 128;
				}
				return;
			}

			case 20: {
				if ((GameScreen.level == 5 || GameScreen.level == 7 || GameScreen.level == 2) && GameScreen.friendlyCraft != null && GameScreen.friendlyCraft.health > 0) {
					targetHeading = angleTo(GameScreen.friendlyCraft) << 8;
				} else {
					targetHeading = angleTo(GameScreen.player) << 8;
				}
				// compareAngle gives the turn direction toward the target; flag 1 in update then
				// stops exactly on the target heading.
				turnSpeed = 1024 * compareAngle(heading, targetHeading);
				if (timer == 0 && onScreen) {
					GameScreen.addBulletAt((byte) 4, posX, posY, heading >> 8, 12288, (short) 60);
				}
				if (--timer < 0) {
					timer = 128;
				}
				return;
			}

			case 22: {
				// At 16 ticks left an effect is attached. At 0 a large downward target speed is
				// set and the timer is parked at -1, after which accelY is decreased by 3 each
				// frame while health remains.
				if (timer == 16) {
					GameScreen.addEffectFull((byte) 14, -4096, 40960, 0, 0, (byte) 1, index);
				} else if (timer == 0) {
					targetVelY = 59904;
					timer = -1;
					return;
				} else if (timer == -1 && health > 0) {
					accelY -= 3;
					return;
				}
				timer--;
				return;
			}

			case 23: {
				// From a resting frame, a roll of 2 or 1 (out of Util.random(0, 64)) starts one of
				// two short two-frame loops.
				if (frame == 125 || frame == 127 || frame == 129) {
					if ((result = Util.random(0, 64)) == 2) {
						frameMin = 126;
						frameMax = 127;
						frameDir = 1;
						frameDelay = 2;
					} else if (result == 1) {
						frameMin = 128;
						frameMax = 129;
						frameDir = 1;
						frameDelay = 2;
					}
				}
				return;
			}

			case 24: {
				if (onScreen) {
					// State 1 is set by applyDamage when this actor is destroyed. After that it
					// only emits a rising effect every 16 frames instead of launching missiles.
					if (state != 1) {
						if (timer == 251) {
							GameScreen.addEffect((byte) 1, posX, posY - 49152, 0, -6144, (byte) 3);
						}
						if (timer == 0 && onScreen) {
							timer = 256;
							spawnTable((short) 39, posX, posY);
						} else {
							timer--;
						}
					} else if ((Background.frameCount & 15) == 0) {
						GameScreen.addEffect((byte) 1, posX, posY - 49152, 0, 6144, (byte) 3);
					}
				}
				return;
			}

			case 25: {
				if (onScreen) {
					// Fires every 65 ticks while alive. On levels 7 and 2 the shot goes at a live
					// friendlyCraft when the random roll is under 40.
					if (timer == 0 && health > 0) {
						timer = 64;
						if ((GameScreen.level == 7 || GameScreen.level == 2) && GameScreen.friendlyCraft != null && Util.random(0, 50) < 40) {
							GameScreen.addBulletAt((byte) 4, posX, posY, angleTo(GameScreen.friendlyCraft), 12288, (short) 60);
						} else {
							GameScreen.addBulletAt((byte) 4, posX, posY, angleTo(GameScreen.player), 12288, (short) 60);
						}
					} else {
						timer--;
					}
				}
				return;
			}

			case 27: {
				int distance;
				// The gap is measured from 62 px below this actor to slot 0, in units of 12 px
				// (49152). Under 6 units, a player in state 0..2 switches to state 6, and slot 0
				// slows to a stop by a quarter of its current speed per frame.
				if ((distance = (actors[0].posY - (posY + 253952)) / 49152) < 6) {
					switch (GameScreen.player.state) {
						case 0: // fall through
						case 1: // fall through
						case 2: {
							GameScreen.player.state = 6;
							GameScreen.player.timer = 0;
							actors[0].targetVelY = 0;
							actors[0].accelY = -actors[0].velY >> 2;
						}

						default:
							break;
					}
				}
				// Holds the actor so its point 62 px lower stays at 220 px: 647168 is 158 px. From
				// then on it moves against the scroll at the scroll's speed.
				if ((posY >> 12) + 62 > 220) {
					posY = 647168;
					curSpeed = -GameScreen.currentScroll;
					targetSpeed = -GameScreen.currentScroll;
				}
				return;
			}

			case 28: {
				if (state == 1) {
					targetHeading = angleTo(GameScreen.friendlyCraft) << 8;
				} else {
					targetHeading = angleTo(GameScreen.player) << 8;
				}
				// The aim is clamped to 20480..45056, which is 80..176 out of 256, so this gun
				// only fires into that range.
				if (targetHeading > 45056) {
					targetHeading = 45056;
				} else if (targetHeading < 20480) {
					targetHeading = 20480;
				}
				turnSpeed = 1024 * compareAngle(heading, targetHeading);
				// Timer values under 32 that are multiples of 8 (24, 16, 8, 0) give a four-shot
				// burst. At 0 a roll under 30 sets state 1, so the next burst aims at
				// friendlyCraft.
				if (timer < 32 && (timer & 7) == 0 && targetHeading >= 20480) {
					GameScreen.addBulletAt((byte) 4, posX, posY, heading >> 8, 12288, (short) 60);
					if (timer == 0) {
						if (Util.random(0, 100) < 30) {
							state = 1;
						} else {
							state = 0;
						}
					}
				}
				if (--timer < 0) {
					timer = 64;
				}
				return;
			}

			case 30: {
				// This actor makes itself the global finisherTarget every frame, so homing shots in boost
				// mode find it.
				GameScreen.finisherTarget = this;
				// Moves against a third of the scroll, apart from the drift update already
				// applied.
				posY -= GameScreen.currentScroll / 3;
				if (--timer < 0) {
					timer = 128;
				}
				// The finisher window opens only while the actor shows frame 159, its spawn frame,
				// is between 120 and 250 px down, and the player is not in state 5, 8 or 9. It
				// closes once the actor passes 260 px.
				if (GameScreen.player.state != 9 && GameScreen.player.state != 5 && GameScreen.player.state != 8 && frame == 159
						&& posY <= 1024000 && posY > 491520 && !GameScreen.finisherWindow) {
					GameScreen.openFinisherWindow();
				}
				if (posY > 1064960) {
					GameScreen.finisherWindow = false;
				}
				if (GameScreen.finisherWindow) {
					GameScreen.checkFinisherWindow(this, 3000);
				}
				return;
			}

			case 31: {
				// While ceasefire is set, all boss periods are doubled. The running timer is
				// doubled once so it stays in the same phase.
				if (timeScale == 1 && GameScreen.ceasefire) {
					timeScale = 2;
					timer = (short) (timer * timeScale);
				}
				if (!GameScreen.ceasefire) {
					timeScale = 1;
				}
				if (GameScreen.bossFlashTimer != 0 && --GameScreen.bossFlashTimer < 0) {
					GameScreen.bossFlashTimer = 0;
				}
				GameScreen.bossReady = true;
				// The boss bar has 0..10 cells; for example, health 450 against a kind health of
				// 1000 gives 4 cells.
				GameScreen.bossBarCells = health * 10 / GameScreen.kindHealth[type];
				// Rides the scroll in until 72 px (294912) down, then stops its scripted speed.
				if (posY < 294912) {
					posY -= GameScreen.currentScroll;
				} else {
					curSpeed = 0;
					targetSpeed = 0;
				}
				// Action 59 (smoke) replaces all firing with explosion effects every 8 frames at
				// random points within 24 px.
				if (action == 59) {
					if ((Background.frameCount & 7) == 0) {
						GameScreen.spawnSimple(6, posX + Util.random(-98304, 98304), posY + Util.random(-98304, 98304));
					}
				} else {
					if (timer > 0) {
						timer--;
					}
					// With timeScale 1 and a timer starting at 128, the volleys fall at 120 (three
					// shots), at 60 (two shots), and at 0 the timer is reloaded to 128. Off screen
					// the timer can stick at 0, since the reload also needs onScreen.
					if (timer <= 60 * timeScale && onScreen) {
						if (timer > 0 && timer % (60 * timeScale) == 0 && onScreen) {
							GameScreen.addBulletAt((byte) 4, posX - 81920, posY + 61440, 128, 6144, (short) 90);
							GameScreen.addBulletAt((byte) 4, posX + 81920, posY + 61440, 128, 6144, (short) 90);
						}
						if (timer == 0) {
							timer = (short) (128 * timeScale);
						}
					} else if (timer % (120 * timeScale) == 0 && onScreen) {
						GameScreen.addBulletAt((byte) 4, posX - 81920, posY + 61440, 128, 6144, (short) 90);
						GameScreen.addBulletAt((byte) 4, posX + 81920, posY + 61440, 128, 6144, (short) 90);
						GameScreen.addBulletAt((byte) 4, posX, posY + 61440, 128, 6144, (short) 90);
					}
				}
				return;
			}

			case 32: {
				if (timeScale == 1 && GameScreen.ceasefire) {
					timeScale = 2;
					timer = (short) (timer * timeScale);
				}
				if (!GameScreen.ceasefire) {
					timeScale = 1;
				}
				if (GameScreen.bossFlashTimer != 0 && --GameScreen.bossFlashTimer < 0) {
					GameScreen.bossFlashTimer = 0;
				}
				GameScreen.bossReady = true;
				GameScreen.bossBarCells = health * 10 / GameScreen.kindHealth[type];
				// Comes down at twice the scroll until 65 px, then stops its scripted speed.
				if (posY >> 12 < 65) {
					posY -= 2 * GameScreen.currentScroll;
				} else {
					curSpeed = 0;
					targetSpeed = 0;
				}
				if (timer >= 0) {
					timer--;
				}
				if (timer < 0) {
					timer = (short) (160 * timeScale);
				}
				// isBossBattle is cleared on every frame of this boss, so the type 32 guard in
				// applyDamage does not block damage while it runs.
				GameScreen.isBossBattle = false;
				// A 161-tick cycle at timeScale 1: pairs at 150 and 130, type 39 missiles at 110
				// and 90, and another pair at 40. The last test is not scaled, so at timeScale 2
				// it still fires at 40.
				if ((timer == 150 * timeScale || timer == 130 * timeScale) && onScreen) {
					GameScreen.addBulletAt((byte) 4, posX - 81920, posY + 61440, 128, 6144, (short) 90);
					GameScreen.addBulletAt((byte) 4, posX + 81920, posY + 61440, 128, 6144, (short) 90);
				} else if ((timer == 110 * timeScale || timer == 90 * timeScale) && onScreen) {
					spawnTable((short) 39, posX, posY);
				} else if (timer == 40) {
					GameScreen.addBulletAt((byte) 4, posX - 81920, posY + 61440, 128, 6144, (short) 90);
					GameScreen.addBulletAt((byte) 4, posX + 81920, posY + 61440, 128, 6144, (short) 90);
				}
				return;
			}

			case 33: // fall through
			case 34: {
				if (timeScale == 1 && GameScreen.ceasefire) {
					timeScale = 2;
					timer = (short) (timer * timeScale);
				}
				if (!GameScreen.ceasefire) {
					timeScale = 1;
				}
				if (GameScreen.bossFlashTimer != 0 && --GameScreen.bossFlashTimer < 0) {
					GameScreen.bossFlashTimer = 0;
				}
				GameScreen.bossReady = true;
				GameScreen.bossBarCells = health * 10 / GameScreen.kindHealth[type];
				// After reaching 55 px it patrols sideways at ±4096 per frame between the two 72
				// px margins.
				if (posY >> 12 < 55) {
					posY -= GameScreen.currentScroll;
				} else {
					targetSpeed = 0;
					curSpeed = 0;
					// When parked, the boss patrols sideways. bossPatrolStep is used as a shared ±4096
					// step, and its sign flips at each edge of the margin.
					if (posX < GameScreen.baseX + 294912) {
						posX = GameScreen.baseX + 294912;
						GameScreen.bossPatrolStep = 4096;
					} else if (posX > GameScreen.worldWidth - 294912) {
						posX = GameScreen.worldWidth - 294912;
						GameScreen.bossPatrolStep = -4096;
					}
					posX += GameScreen.bossPatrolStep;
				}
				if (timer >= 0) {
					timer--;
				}
				if (timer < 0) {
					// On level 0 an expired timer makes the boss leave instead of reloading: it
					// rises at twice the scroll and is removed above -20 px.
					if (GameScreen.level == 0) {
						timer = 0;
						posY += 2 * GameScreen.currentScroll;
						if (posY < -81920) {
							GameScreen.bossReady = false;
							inUse = false;
						}
						GameScreen.flags &= ~8;
					} else {
						timer = (short) (64 * timeScale);
					}
				} else if (timer > 0 && timer <= 32 * timeScale && onScreen) {
					if (timer % (32 * timeScale) == 0) {
						GameScreen.addBulletAt((byte) 4, posX - 81920, posY + 61440, 108, 6144, (short) 90);
						GameScreen.addBulletAt((byte) 4, posX + 81920, posY + 61440, 148, 6144, (short) 90);
						if (type == 34) {
							GameScreen.addBulletAt((byte) 4, posX, posY + 61440, 128, 6144, (short) 90);
						}
					}
				} else if (timer > 0 && onScreen && timer % (63 * timeScale) == 0) {
					GameScreen.addBulletAt((byte) 4, posX - 81920, posY + 61440, 128, 6144, (short) 90);
					GameScreen.addBulletAt((byte) 4, posX + 81920, posY + 61440, 128, 6144, (short) 90);
					if (type == 34) {
						GameScreen.addBulletAt((byte) 4, posX, posY + 61440, 128, 6144, (short) 90);
					}
				}
				return;
			}

			case 35: {
				if (timeScale == 1 && GameScreen.ceasefire) {
					timeScale = 2;
					timer = (short) (timer * timeScale);
				}
				if (!GameScreen.ceasefire) {
					timeScale = 1;
				}
				if (GameScreen.bossFlashTimer != 0 && --GameScreen.bossFlashTimer < 0) {
					GameScreen.bossFlashTimer = 0;
				}
				GameScreen.bossReady = true;
				GameScreen.bossBarCells = health * 10 / GameScreen.kindHealth[type];
				// Once the door opens, the boss stops its descent and patrol, and the code further
				// down moves it away.
				if (!GameScreen.doorOpen) {
					if (posY >> 12 < 65) {
						posY -= GameScreen.currentScroll;
					} else {
						curSpeed = 0;
						targetSpeed = 0;
						if (GameScreen.level == 7) {
							if (posX < GameScreen.baseX + 163840) {
								posX = GameScreen.baseX + 163840;
								GameScreen.bossPatrolStep = 4096;
							} else if (posX > GameScreen.worldWidth - 163840) {
								posX = GameScreen.worldWidth - 163840;
								GameScreen.bossPatrolStep = -4096;
							}
							posX += GameScreen.bossPatrolStep;
						} else if (GameScreen.level == 6 && GameScreen.bossScriptStep == 0) {
							GameScreen.bossScriptStep = 2;
							GameScreen.animStep = 0;
						}
					}
				}
				if (timer >= 0) {
					timer--;
				}
				if (timer < 0) {
					timer = (short) (64 * timeScale);
				}
				int aim = angleTo(GameScreen.player) << 8;
				if (GameScreen.level == 6) {
					// Level 6 script: at step 2 a player below 20 health opens the finisher window
					// and moves to step 3. At step 4, player health below 0 opens the door
					// instead.
					if (GameScreen.bossScriptStep == 2 && GameScreen.player.health < 20 && !GameScreen.doorOpen) {
						GameScreen.openFinisherWindow();
						GameScreen.bossScriptStep = 3;
					} else if (GameScreen.bossScriptStep == 4 && GameScreen.player.health < 0 && !GameScreen.doorOpen) {
						GameScreen.doorOpen = true;
					}
					// A type 39 missile is launched when the 65-tick timer equals timeScale, only
					// at step 2 with player health of 20 or more, or at step 4.
					if (!GameScreen.doorOpen && onScreen && timer == timeScale && (GameScreen.bossScriptStep == 2 && GameScreen.player.health >= 20 || GameScreen.bossScriptStep == 4)) {
						spawnTable((short) 39, posX, posY);
					}
					if (GameScreen.finisherWindow && !GameScreen.doorOpen) {
						GameScreen.checkFinisherWindow(this, 3000);
					}
					if (GameScreen.doorOpen) {
						posY += 2 * GameScreen.currentScroll;
						if (posY < -81920) {
							GameScreen.bossReady = false;
							GameScreen.bossScriptStep = 5;
							// When the boss has left the top, steering speed drops to two thirds
							// and the script moves to step 5.
							GameScreen.steerSpeed = GameScreen.steerSpeed * 2 / 3;
							inUse = false;
						}
						GameScreen.flags &= ~8;
					}
				} else {
					// On other levels this boss makes itself finisherTarget and opens the window
					// once health falls to a fifth of its kind health, for example at 200 of 1000.
					GameScreen.finisherTarget = this;
					if (timer % (60 * timeScale) == 0 && onScreen) {
						GameScreen.addBulletAt((byte) 4, posX - 81920, posY + 61440, aim >> 8, 6144, (short) 90);
						GameScreen.addBulletAt((byte) 4, posX + 81920, posY + 61440, aim >> 8, 6144, (short) 90);
					}
					if (health <= GameScreen.kindHealth[type] / 5 && !GameScreen.finisherWindow) {
						GameScreen.openFinisherWindow();
					}
					if (GameScreen.finisherWindow) {
						GameScreen.checkFinisherWindow(this, 3000);
					}
				}
				return;
			}

			case 36: {
				if (timeScale == 1 && GameScreen.ceasefire) {
					timeScale = 2;
					timer = (short) (timer * timeScale);
				}
				if (!GameScreen.ceasefire) {
					timeScale = 1;
				}
				if (GameScreen.bossFlashTimer != 0 && --GameScreen.bossFlashTimer < 0) {
					GameScreen.bossFlashTimer = 0;
				}
				GameScreen.bossReady = true;
				GameScreen.bossBarCells = health * 10 / GameScreen.kindHealth[type];
				if (posY >> 12 < 65) {
					posY -= GameScreen.currentScroll;
				} else {
					curSpeed = 0;
					targetSpeed = 0;
					if (posX < GameScreen.baseX + 176128) {
						posX = GameScreen.baseX + 176128;
						GameScreen.bossPatrolStep = 4096;
					} else if (posX > GameScreen.worldWidth - 176128) {
						posX = GameScreen.worldWidth - 176128;
						GameScreen.bossPatrolStep = -4096;
					}
					posX += GameScreen.bossPatrolStep;
				}
				if (timer >= 0) {
					timer--;
				}
				if (timer < 0) {
					timer = (short) (128 * timeScale);
				}
				// At timeScale 1 the 129-tick cycle runs: pair at 119, triple at 90, spread triple
				// at 59, pairs at 58 and 29, and a type 39 missile at 0. Ticks 60 and 120 match no
				// modulus, so nothing fires there.
				if (timer <= 60 * timeScale && onScreen) {
					if (timer == 0) {
						spawnTable((short) 39, posX, posY);
					} else if (timer % (29 * timeScale) == 0) {
						GameScreen.addBulletAt((byte) 4, posX - 81920, posY + 61440, 128, 6144, (short) 90);
						GameScreen.addBulletAt((byte) 4, posX + 81920, posY + 61440, 128, 6144, (short) 90);
					} else if (timer % (59 * timeScale) == 0) {
						GameScreen.addBulletAt((byte) 4, posX - 81920, posY + 61440, 88, 6144, (short) 90);
						GameScreen.addBulletAt((byte) 4, posX + 81920, posY + 61440, 168, 6144, (short) 90);
						GameScreen.addBulletAt((byte) 4, posX, posY + 61440, 128, 6144, (short) 90);
					}
				} else if (timer <= 120 * timeScale && onScreen) {
					if (timer % (90 * timeScale) == 0) {
						GameScreen.addBulletAt((byte) 4, posX - 81920, posY + 61440, 128, 6144, (short) 90);
						GameScreen.addBulletAt((byte) 4, posX + 81920, posY + 61440, 128, 6144, (short) 90);
						GameScreen.addBulletAt((byte) 4, posX, posY + 61440, 128, 6144, (short) 90);
					} else if (timer % (119 * timeScale) == 0) {
						GameScreen.addBulletAt((byte) 4, posX - 81920, posY + 61440, 88, 6144, (short) 90);
						GameScreen.addBulletAt((byte) 4, posX + 81920, posY + 61440, 168, 6144, (short) 90);
					}
				}
				return;
			}

			case 37: {
				// Once it passes 158 px it takes targetScroll as its vertical speed, one time only
				// (state 1).
				if (state == 0 && posY > 647168) {
					velY = GameScreen.targetScroll;
					state = 1;
				}
				// After a hit, timer runs 32 ticks and hidden flips each tick, which makes it
				// blink.
				if (timer > 0) {
					timer--;
					if ((timer & 1) == 1) {
						hidden = false;
					} else {
						hidden = true;
					}
				}
				int bulletIndex;
				// This actor is damaged by enemy bullets (kind 4), unlike the flag 32 check that
				// handles player bullets.
				if (health > 0 && (bulletIndex = GameScreen.findBulletHitting(this, (byte) 4)) != -1) {
					GameScreen.clearBullet(bulletIndex);
					applyDamage(-GameScreen.enemyShotDamage);
					timer = 32;
				}
				if (frame == 163 || frame == 165 || frame == 167) {
					if ((result = Util.random(0, 64)) == 2) {
						frameMin = 164;
						frameMax = 165;
						frameDir = 1;
						frameDelay = 2;
					} else if (result == 1) {
						frameMin = 166;
						frameMax = 167;
						frameDir = 1;
						frameDelay = 2;
					}
				}
				return;
			}

			case 38: {
				// The lifetime ends at 0, or early when fewer than 33 ticks remain and it is off
				// screen. It clears boost and lock either way, leaving an effect.
				if (--timer == 0 || timer <= 32 && !onScreen) {
					inUse = false;
					GameScreen.boostActive = false;
					if (GameScreen.hasTarget) {
						GameScreen.hasTarget = false;
					}
					GameScreen.spawnSimple(0, posX, posY);
				}
				Actor target;
				// Target priority: the finisher target in boost mode, then the locked target, then
				// the nearest shootable actor.
				if (GameScreen.boostActive) {
					target = GameScreen.finisherTarget;
				} else if (GameScreen.hasTarget) {
					target = GameScreen.lockedTarget;
				} else {
					target = findNearestActor();
				}
				// findNearestActor returns the spare slot when nothing qualifies, so the missile
				// steers to heading 0.
				if (target == actors[22]) {
					targetHeading = 0;
				} else {
					targetHeading = angleTo(target) << 8;
				}
				// The turn rate is ±1536 per frame, fast enough to track targets. update clamps it
				// only for actors whose flags carry 1.
				turnSpeed = compareAngle(heading, targetHeading) * 1536;
				if (target != null) {
					if (collidesWith(32, 0, target)) {
						inUse = false;
						int childCount;
						int childIdx;
						if (GameScreen.boostActive) {
							if (GameScreen.finisherTarget.type == 30) {
								// -3333 is the only amount that applyDamage accepts for type 30.
								target.applyDamage(-3333);
								childCount = GameScreen.finisherTarget.countChildren();
								// findFirstChild is called afresh on each pass, so the loop relies
								// on each damaged child dropping out of use so that the next pass
								// reaches the next child.
								for (int i = 0; i < childCount; i++) {
									if ((childIdx = GameScreen.finisherTarget.findFirstChild()) < 22) {
										actors[childIdx].applyDamage(-3333);
									}
								}
								GameScreen.lessonMoves[6] = true;
							} else if (GameScreen.finisherTarget.type == 35 && GameScreen.level == 6) {
								target.applyDamage(-GameScreen.missileDamage);
								GameScreen.doorOpen = true;
							} else {
								// This huge amount kills any normal target outright, and it is the
								// one amount the level 7 type 35 boss accepts while the finisher
								// window is open.
								target.applyDamage(-200000000);
							}
							GameScreen.finisherWindow = false;
							GameScreen.boostActive = false;
							GameScreen.finisherTarget = null;
						} else {
							if (GameScreen.hasTarget) {
								GameScreen.hasTarget = false;
							}
							// Without boost, bosses lose a thirtieth of their kind health per
							// missile, so 30 hits finish one from full health.
							if (target.type >= 31 && target.type <= 36) {
								target.applyDamage(-GameScreen.kindHealth[target.type] / 30);
							} else {
								target.applyDamage(-GameScreen.missileDamage);
							}
						}
					}
					if (Background.frameCount % 3 == 0) {
						GameScreen.addEffectOn((byte) 15, this, 0, 0, (byte) Util.random(2, 3));
					}
				}
				return;
			}

			case 39: {
				Actor target = null;
				// With no escorts the missile chases the player. With one escort, it chases that
				// escort only if the escort is on screen, within 73 px vertically (299008), and
				// horizontally closer than the player.
				if (GameScreen.escortPair[0] == null && GameScreen.escortPair[1] == null) {
					target = GameScreen.player;
				} else if (GameScreen.escortPair[0] == null || GameScreen.escortPair[1] == null) {
					for (int i = 0; i < GameScreen.escortPair.length; i++) {
						if (GameScreen.escortPair[i] != null) {
							if (Math.abs(posY - GameScreen.escortPair[i].posY) < 299008 && GameScreen.escortPair[i].onScreen) {
								if (Math.abs(posX - GameScreen.escortPair[i].posX) < Math.abs(posX - GameScreen.player.posX)) {
									target = GameScreen.escortPair[i];
								} else {
									target = GameScreen.player;
								}
							} else {
								target = GameScreen.player;
							}
							break;
						}
					}
				} else if (Math.abs(posY - GameScreen.escortPair[0].posY) < 299008 && GameScreen.escortPair[0].onScreen || Math.abs(posY - GameScreen.escortPair[1].posY) < 299008 && GameScreen.escortPair[1].onScreen) {
					// With both escorts present and either in range, the horizontally nearer one
					// is chased, and lesson move 7 is recorded.
					GameScreen.lessonMoves[7] = true;
					if (Math.abs(posX - GameScreen.escortPair[0].posX) < Math.abs(posX - GameScreen.escortPair[1].posX)) {
						target = GameScreen.escortPair[0];
					} else {
						target = GameScreen.escortPair[1];
					}
				} else {
					target = GameScreen.player;
				}
				if (target == null) {
					target = GameScreen.player;
				}
				targetHeading = angleTo(target) << 8;
				// At ±384 per frame this missile turns a quarter as fast as type 38, so it can be
				// outrun.
				turnSpeed = compareAngle(heading, targetHeading) * 384;
				// Hitting the player costs 20 health unless the player is in state 3 or 4. Hitting
				// an escort removes both the missile and that escort.
				if (GameScreen.player.state != 3 && GameScreen.player.state != 4 && collidesWith(0, 0, GameScreen.player)) {
					inUse = false;
					GameScreen.player.applyDamage(-20);
					GameScreen.spawnSimple(11, posX, posY);
				}
				if (collidesWith(0, 0, target)) {
					inUse = false;
					if (target == GameScreen.escortPair[0]) {
						GameScreen.escortPair[0].inUse = false;
						GameScreen.escortPair[0] = null;
					}
					if (target == GameScreen.escortPair[1]) {
						GameScreen.escortPair[1].inUse = false;
						GameScreen.escortPair[1] = null;
					}
					GameScreen.spawnSimple(11, posX, posY);
				}
				// The type 39 lifetime is the 150 ticks set in activate.
				if (--timer == 0) {
					GameScreen.spawnSimple(0, posX, posY);
					inUse = false;
				}
				if (!inUse && GameScreen.hasTarget) {
					GameScreen.hasTarget = false;
				}
				return;
			}

			case 40: {
				// Frame 120 adds flag 512 so the blast moves with the full scroll. The work
				// happens when the animation reaches frame 124.
				if (frame == 120) {
					flags |= 512;
				} else if (frame == 124) {
					GameScreen.spawnSimple(7, posX, posY);
					// In attack step 1 the blast only records its position and advances the step.
					// Otherwise it damages each shootable actor in its 110 px box that also
					// carries ground-scroll flag 2048 or 512, and timer counts the hits.
					if (GameScreen.attackStep == 1) {
						Util.playSound(1);
						GameScreen.attackStep++;
						GameScreen.blastX = posX;
						GameScreen.blastY = posY;
					} else {
						timer = 0;
						GameScreen.clearPlayerEffects();
						for (int i = 1; i < 22; i++) {
							if (collidesWith(2560, 0, actors[i]) && (actors[i].flags & 32) != 0 && actors[i].health > 0) {
								GameScreen.lessonMoves[5] = true;
								actors[i].applyDamage(-GameScreen.blastDamage);
								timer++;
							}
						}
						if (timer == 0) {
							Util.playSound(1);
						}
					}
					inUse = false;
					return;
				}
				return;
			}

			case 41: // fall through
			case 42: {
				// Flags carry 4096 but not 1, so heading grows by 1024 each frame without
				// clamping, wrapping once every 64 frames. Only velY follows the heading, so the
				// pair bob up and down while drifting sideways.
				targetHeading = 65536;
				turnSpeed = 1024;
				if (--timer == 0 || !onScreen) {
					GameScreen.spawnSimple(0, posX, posY);
					inUse = false;
					GameScreen.escortPair[0] = null;
					GameScreen.escortPair[1] = null;
				}
				return;
			}

			default:
				return;
		}
	}

	/**
	 * Returns the shootable in-use actor in slots 1..21 closest to this one, or the spare slot 22
	 * when none is found. A tie keeps the lower index.
	 */
	private Actor findNearestActor() {
		int nearestDistSq = 8000000;
		int nearest = 22;
		for (int i = 1; i < 22; i++) {
			if (actors[i] != this && actors[i].inUse && (actors[i].flags & 32) != 0) {
				// The shift by 12 works in pixels, so the squared distance stays small enough not
				// to overflow an int.
				int deltaX = posX - actors[i].posX >> 12;
				int deltaY = posY - actors[i].posY >> 12;
				// The squared distance in pixels. The 8000000 bound means an actor farther than
				// about 2828 pixels is never chosen.
				int dist = deltaX * deltaX + deltaY * deltaY;
				if (nearestDistSq > dist) {
					nearestDistSq = dist;
					nearest = i;
				}
			}
		}
		return actors[nearest];
	}

	// Picks the on-screen shootable actor with the smallest y and marks it as targeted.
	public final Actor claimTopmost() {
		int minY = 8000000;
		int topIndex = -1;
		// Clears the targeted mark on every other on-screen actor, shootable or not, while
		// searching, so after this call at most the returned actor is marked.
		for (int i = 1; i < 22; i++) {
			if (actors[i] != this && actors[i].inUse && actors[i].onScreen) {
				if (actors[i].targeted) {
					actors[i].targeted = false;
				}
				int dist;
				if ((actors[i].flags & 32) != 0 && minY > (dist = (actors[i].posY >> 12))) {
					minY = dist;
					topIndex = i;
				}
			}
		}
		if (topIndex == -1) {
			return null;
		}
		actors[topIndex].targeted = true;
		return actors[topIndex];
	}

	/**
	 * Marks and returns the topmost on-screen shootable actor that is not yet marked, so repeated
	 * calls walk down the screen. The lowest one found is stored in GameScreen.lowestTargetSlot.
	 */
	public final Actor claimTarget() {
		int minY = 8000000;
		int maxY = 0;
		int topIndex = -1;
		for (int i = 1; i < 22; i++) {
			if (actors[i] != this && actors[i].inUse && actors[i].onScreen && !actors[i].targeted && (actors[i].flags & 32) != 0) {
				// The smallest y, which is the topmost untargeted actor, is claimed. The largest y
				// is recorded in lowestTargetSlot. If that one is already lockedTarget, or nothing is
				// free, the marks are reset through claimTopmost.
				int y = actors[i].posY >> 12;
				// maxY starts at 0, so actors at y 0 or above the top edge never update
				// lowestTargetSlot; it can then keep a slot from an earlier call.
				if (y > maxY) {
					maxY = y;
					GameScreen.lowestTargetSlot = i;
				}
				if (minY > y) {
					minY = y;
					topIndex = i;
				}
			}
		}
		// Example: unmarked actors at 30 px and 90 px, with the 90 px one locked. The lowest is
		// the lock, so claimTopmost clears all marks and returns the 30 px actor. Without a lock,
		// the 30 px actor is marked and returned.
		if (GameScreen.lockedTarget == actors[GameScreen.lowestTargetSlot] || topIndex == -1) {
			return claimTopmost();
		}
		actors[topIndex].targeted = true;
		return actors[topIndex];
	}

	/**
	 * Signed distance from `from` to `to` in the direction of `dir`, adding or subtracting a full
	 * turn (65536) so the result has dir's sign. With dir 0 the plain difference is returned.
	 */
	private static int angleDelta(int from, int to, int dir) {
		if (dir > 0) {
			if (to < from) {
				to += 65536;
			}
		} else if (dir < 0 && to > from) {
			to -= 65536;
		}
		return to - from;
	}

	/**
	 * Returns +1 or -1 for the shorter turn from a to b on the 65536 circle, and 0 when they are
	 * equal. For example, 1000 to 2000 gives +1, and 1000 to 60000 gives -1 because going
	 * backwards across 0 is shorter.
	 */
	private static int compareAngle(int a, int b) {
		if (a == b) {
			return 0;
		}
		if (a > b) {
			if (a - b > 32768) {
				return 1;
			}
			return -1;
		}
		if (b - a > 32768) {
			return -1;
		}
		return 1;
	}

	/**
	 * Sets a new animation and restarts its countdown at delay, so the first step comes after the
	 * full delay.
	 */
	public final void setFrameRange(short frame, short frameMin, short frameMax, byte direction, byte delay, int mode) {
		this.frame = frame;
		this.frameMin = frameMin;
		this.frameMax = frameMax;
		frameDir = direction;
		frameDelay = delay;
		frameTimer = delay;
		// -13 clears bits 4 and 8 (the animation mode), then mode is ORed in. mode is not masked,
		// so any bits outside 12 would also set other flags.
		this.flags &= -13;
		this.flags |= mode;
	}

	/**
	 * Draws ground actors (flag bits 256 or 512) through render. For flag 1024 actors and slot 0,
	 * render is called with ground true, which only updates the hidden and onScreen bookkeeping.
	 * Any exception is printed and the rest of the pass is skipped.
	 */
	public static void renderGround(Graphics g) {
		try {
			for (int i = 1; i < 22; i++) {
				if (actors[i].inUse) {
					if ((actors[i].flags & 768) != 0) {
						actors[i].render(g, false);
					}
					if ((actors[i].flags & 1024) != 0) {
						actors[i].render(g, true);
					}
				}
			}
			actors[0].render(g, true);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("DMActor::renderGroundLayer Exception " + e.getMessage());
		}
	}

	public static void renderAir(Graphics g) {
		try {
			if (GameScreen.player.state != 5) {
				if (GameScreen.player.inUse && GameScreen.player.state != 4 && GameScreen.player.state != 6 && GameScreen.player.state != 10 && GameScreen.player.state != 9) {
					// The exhaust sprite cycles through three images by frame count, freezing on
					// the first while paused. It is drawn 14 px below the player's position minus
					// one tick of velY.
					Util.drawSprite(g, 42 + (GameScreen.paused ? 0 : Background.frameCount % 3), GameScreen.player.posX - GameScreen.baseX >> 12, (GameScreen.player.posY - GameScreen.player.velY >> 12) + 14);
				}
				// Slot 0 is drawn only on even invulnTimer values, so it blinks while that timer
				// runs.
				if ((GameScreen.invulnTimer & 1) == 0) {
					actors[0].render(g, false);
				}
			}
			for (int i = 1; i < 22; i++) {
				// Only actors without the ground flag bits are drawn here; renderGround draws
				// those.
				if (actors[i].inUse && (actors[i].flags & 768) == 0) {
					if (actors[i].type >= 31 && actors[i].type <= 36) {
						// While bossFlashTimer is odd and the game is not paused, bosses are skipped.
						// This makes them flicker after a hit.
						if ((GameScreen.bossFlashTimer & 1) == 0 || GameScreen.paused) {
							actors[i].render(g, false);
						}
					} else {
						actors[i].render(g, false);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("DMGame::rendertoPlayer Exception " + e.getMessage());
		}
	}

	/**
	 * drawX and drawY are static scratch copies of the position, shared by every actor.
	 */
	public final void render(Graphics g, boolean ground) {
		drawX = posX;
		drawY = posY;
		// Marks the actor hidden before the draw refreshes onScreen. If the draw reports it off
		// screen, the next update releases it.
		if (onScreen) {
			hidden = true;
		}
		// Frame -1 draws nothing. The visibility test is then done by hand: x within 176 px right
		// of baseX, y between -24 and 220 px.
		if (frame == -1) {
			if (drawX > GameScreen.baseX && drawX < GameScreen.baseX + 720896 && drawY > -98304 && drawY < 901120) {
				onScreen = true;
			} else {
				onScreen = false;
			}
			return;
		}
		if (inUse) {
			// A ground pass never draws a framed actor, so calls with ground true only do the
			// bookkeeping above.
			if (ground) {
				return;
			}
			result = frame;
			if ((flags & 128) != 0) {
				// Flag 128 adds an underlay from sprite set 25 that advances every 3 frames
				// through 4 images.
				Sprites.draw(g, Sprites.sprites[25], (drawX >> 12) - (GameScreen.baseX >> 12), drawY >> 12, Background.frameCount / 3 % 4, -1, null, 20);
			}
			if (type == 29) {
				drawParams[0] = 1;
			}
			// drawActorFrame's return value becomes onScreen, so visibility always follows the
			// last draw.
			onScreen = Util.drawActorFrame(g, result, pose, (drawX >> 12) - (GameScreen.baseX >> 12), drawY >> 12, drawParams);
			if (type >= 3 && type <= 5) {
				Sprites.draw(g, Sprites.sprites[26], (drawX >> 12) - (GameScreen.baseX >> 12), drawY >> 12, Background.frameCount % 5, -1, null, 20);
			}
		}
	}

	/**
	 * Searches slots 0..21 only. The spare slot 22, or an actor outside the pool, gives -1.
	 */
	public static byte indexOf(Actor a) {
		for (byte i = 0; i < 22; i++) {
			if (actors[i] == a) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Keeps heading in 0..65535. A single correction is enough because one frame's turn is always
	 * far smaller than a full turn.
	 */
	private void wrapHeading() {
		if (heading >= 65536) {
			heading -= 65536;
		} else if (heading < 0) {
			heading += 65536;
		}
	}

	/**
	 * Sets full health; the smoke ratio in update divides by maxHealth, so it must not be 0 for
	 * actors with flag 64.
	 */
	public final void setMaxHealth(int value) {
		health = value;
		maxHealth = value;
	}

	/**
	 * Adds amount to health; damage is a negative amount. Returns false when the hit is refused or
	 * the actor dies, and true when it is applied and the actor survives, including positive
	 * amounts.
	 */
	public final boolean applyDamage(int amount) {
		// Refusals come before any change: type 30 takes only -3333, the level 7 type 35 boss
		// takes only -200000000 during the finisher window, nothing is hurt while some banners
		// show or on screen 10, type 32 is immune during isBossBattle, and the player is immune
		// during respawn grace.
		if (type == 30 && amount != -3333) {
			return false;
		}
		if (GameScreen.finisherWindow && GameScreen.level == 7 && type == 35 && amount != -200000000) {
			return false;
		}
		if (GameScreen.bannerShowing && (GameScreen.bannerId < 3 || GameScreen.bannerId > 6) || GameScreen.instance.screenId == 10) {
			return false;
		}
		if (GameScreen.isBossBattle && type == 32) {
			return false;
		}
		if (this == GameScreen.player && GameScreen.respawnGrace > 0) {
			return false;
		}
		health += amount;
		if (health <= 0) {
			if (this == GameScreen.lockedTarget) {
				GameScreen.hasTarget = false;
			}
			if (this == GameScreen.player) {
				GameScreen.killStreak = 0;
				if (GameScreen.isTimerActive) {
					GameScreen.isTimerActive = false;
					GameScreen.messageTimer = 0;
				}
				// During the level 6 boss script steps 2 and 3, a killed player is set back to 10
				// health and the death path is skipped.
				if (GameScreen.level == 6 && (GameScreen.bossScriptStep == 2 || GameScreen.bossScriptStep == 3)) {
					health = 10;
					GameScreen.spawnByType(14, posX, posY, Util.random(0, 255));
					return false;
				}
			}
			if (this != GameScreen.player) {
				GameScreen.comboCount++;
				GameScreen.killStreak++;
				// Ground kills are those with flag bits 256 or 512. Type 39 missiles count toward
				// neither tally.
				if ((flags & 768) != 0) {
					GameScreen.groundKills++;
				} else if (type != 39) {
					GameScreen.airKills++;
				}
				// The multiplier comes from the kill streak after this kill. For example, a
				// multiplier of 3 and a kind score of 100 add 300; bosses add a fixed score per
				// level instead.
				GameScreen.scoreMultiplier = GameScreen.getMultiplier(GameScreen.killStreak);
				if (type >= 31 && type <= 36) {
					GameScreen.playerScore += GameScreen.bossScores[GameScreen.level];
				} else if (type < 31 && type >= 0) {
					GameScreen.playerScore += GameScreen.scoreMultiplier * GameScreen.kindScores[type];
				}
			}
			// Boss deaths clear the boss bar and GameScreen flag 8. Type 33 shows no banner and
			// moves the map scroll.
			if (type >= 31 && type <= 36 && type != 33) {
				GameScreen.showBanner((short) 0, 0);
				GameScreen.bossReady = false;
				GameScreen.bossBarCells = 0;
				GameScreen.flags &= ~8;
			}
			if (type == 33) {
				GameScreen.bossReady = false;
				GameScreen.bossBarCells = 0;
				GameScreen.flags &= ~8;
				GameScreen.mapScrollY = 3440640;
			}
			// Spawn group bookkeeping: a positive count is decremented, and when it reaches 0 the
			// group's reward kind is spawned here. A negative count moves toward 0, and either way
			// the group ends at -1.
			if (slot != -1) {
				if (GameScreen.spawnState[slot] > 0) {
					if (--GameScreen.spawnState[slot] == 0) {
						spawnTable(GameScreen.spawnRewardKind[slot], posX, posY);
						GameScreen.spawnRemaining[slot] = -1;
						GameScreen.spawnState[slot] = -1;
					}
				} else if (++GameScreen.spawnState[slot] == 0) {
					GameScreen.spawnRemaining[slot] = -1;
					GameScreen.spawnState[slot] = -1;
				}
			}
			// dropKind is an actorDefs row index, cleared after use so a second call cannot drop
			// it twice.
			if (dropKind != -1) {
				spawnTable(dropKind, posX, posY);
				dropKind = -1;
			}
			switch (type) {
				case 10: // fall through
				case 30: {
					// These types stay in the pool as wrecks: action 60, no longer shootable (bit
					// 32 cleared), the next frame shown and state 1.
					setAction(60, 0);
					flags &= -33;
					frame++;
					state = 1;
					GameScreen.cancelEffectsOwnedBy(indexOf(this));
					break;
				}

				case 13: {
					inUse = false;
					flags &= -109;
					break;
				}

				case 15:
					GameScreen.flags &= ~8;
					inUse = false;
					break;

				case 18: {
					// The gun counts itself, since it is still in use here, so a count of 1 means
					// it was the last gun; the hull then becomes shootable.
					if (parent.countChildren() == 1) {
						parent.flags |= 32;
					}
					inUse = false;
					break;
				}

				case 19: // fall through
				case 21: // fall through
				case 25: {
					inUse = false;
					flags &= -97;
					break;
				}

				// A lost turret disables its hull: the hull slows to a stop at -16 per tick, loses
				// half its health and becomes shootable. On level 7 the hull also takes 300
				// damage. Then the turret falls through to the default removal.
				case 20: {
					parent.targetSpeed = 0;
					parent.speedStep = -16;
					parent.health >>= 1;
					parent.flags |= 32;
					if (GameScreen.level == 7) {
						parent.applyDamage(-300);
					}
				}
				// fall through
				default:
					// Most actors are removed with their effects and children. The player instead
					// enters state 8, loses all motion and starts a 64-tick timer, once only,
					// since states 5, 8 and 9 are skipped.
					if (this != GameScreen.player) {
						GameScreen.cancelEffectsOwnedBy(indexOf(this));
						releaseChildren();
						inUse = false;
					} else if (state != 5 && state != 8 && state != 9) {
						GameScreen.bombArmed = false;
						GameScreen.hasTarget = false;
						state = 8;
						GameScreen.shotDownTime = System.currentTimeMillis();
						timer = 64;
						accelX = 0;
						accelY = 0;
						velX = 0;
						velY = 0;
						targetVelX = 0;
						targetVelY = 0;
					}
					break;

				case 22: {
					// A wreck shows the next frame once, then stops, keeps its slot, and clears
					// flags 32 and 64 so it is neither shot at nor smoking.
					if (state != -1) {
						frame++;
					}
					accelY = 0;
					velY = 0;
					targetVelY = 0;
					state = -1;
					timer = -1;
					releaseChildren();
					GameScreen.cancelEffectsOwnedBy(indexOf(this));
					flags &= -97;
					break;
				}

				case 24: {
					setAction(60, 0);
					flags &= -33;
					frame++;
					state = 1;
					GameScreen.cancelEffectsOwnedBy(indexOf(this));
					break;
				}

				case 28: {
					// Losing this gun makes its parent shootable and smoking (96) and sets its
					// state to 1.
					parent.flags |= 96;
					parent.state = 1;
					inUse = false;
					break;
				}

				case 31: // fall through
				case 32: // fall through
				case 33: // fall through
				case 34: // fall through
				case 35: // fall through
				case 36: {
					GameScreen.flags &= ~8;
					flags &= -33;
					inUse = false;
					break;
				}

				case 37: {
					inUse = false;
					// livesLeft chooses the ending. Below -1 after the decrement gives ending
					// 6, exactly -1 depends on difficulty, and otherwise the game goes to the
					// normal ending path.
					if (--GameScreen.livesLeft < -1) {
						GameScreen.endingType = 6;
						GameScreen.switchScreen(10, false, -1);
						GameScreen.showBanner((short) 2, 0);
						Util.playSound(7);
						GameScreen.targetScroll = 0;
						GameScreen.currentScroll = 0;
						GameScreen.livesLeft = 0;
					} else if (GameScreen.livesLeft < 0) {
						GameScreen.switchScreen(10, false, -1);
						if (GameScreen.gameMode != 2) {
							GameScreen.openPausePage((byte) 47);
							GameScreen.endingType = 4;
							GameScreen.livesLeft = 0;
						} else {
							GameScreen.openPausePage((byte) 52);
						}
						GameScreen.phase = 6;
						GameScreen.targetScroll = 0;
						GameScreen.currentScroll = 0;
					} else {
						GameScreen.switchScreen(10, false, -1);
						GameScreen.openPausePage((byte) 47);
						GameScreen.endingType = 4;
						GameScreen.phase = 6;
						GameScreen.targetScroll = 0;
						GameScreen.currentScroll = 0;
						GameScreen.spawnSimple(7, posX, posY);
					}
					break;
				}

				case 39: {
					inUse = false;
					break;
				}
			}
			// The second switch adds the explosion and sound for each type after the state changes
			// above have been made.
			switch (type) {
				case 10: // fall through
				case 30: {
					GameScreen.spawnSimple(7, posX, posY - 196608);
					if (type == 30) {
						GameScreen.spawnSimple(18, posX, posY + 131072);
						GameScreen.showBanner((short) 5, 1);
					}
					Util.playSound(1);
					break;
				}

				case 13: {
					GameScreen.spawnSimple(7, posX - 49152, posY - 49152);
					Util.playSound(1);
					break;
				}

				case 14: // fall through
				case 20: // fall through
				case 22: // fall through
				case 23: // fall through
				case 37: {
					GameScreen.spawnSimple(6, posX, posY);
					Util.playSound(1);
					break;
				}

				case 16: // fall through
				case 17: {
					GameScreen.spawnSimple(7, posX, posY);
					GameScreen.spawnSimple(6, posX + Util.random(0, 98304), posY + Util.random(-49152, 49152));
					GameScreen.spawnSimple(6, posX + Util.random(-98304, 0), posY + Util.random(-49152, 49152));
					Util.playSound(1);
					break;
				}

				case 24: {
					GameScreen.spawnSimple(7, posX + Util.random(-12288, 12288), posY + Util.random(-12288, 12288));
					GameScreen.spawnSimple(6, posX, posY - 98304);
					GameScreen.spawnSimple(6, posX, posY + 98304);
					Util.playSound(1);
					break;
				}

				default:
					// Generic explosion for everything else, skipped for the player and for state
					// 9.
					if (state != 9 && this != GameScreen.player) {
						GameScreen.spawnSimple(7, posX, posY);
						Util.playSound(1);
					}
					break;
			}
			return false;
		}
		if (amount < 0) {
			// While playerEnergy is 0, the player slot ignores damage. It only sometimes shows an
			// effect.
			if (this == actors[0] && GameScreen.playerEnergy == 0) {
				if (Util.random(0, 10) < 2) {
					GameScreen.spawnSimple(1, posX, posY);
				}
				return true;
			}
			// A boss hit starts a 16-frame flash only if none is running, so repeated hits do not
			// extend it.
			if (type >= 31 && type <= 36 && GameScreen.bossFlashTimer == 0) {
				GameScreen.bossFlashTimer = 16;
			}
			if (this == GameScreen.player) {
				GameScreen.killStreak = 0;
				if (GameScreen.isTimerActive) {
					GameScreen.isTimerActive = false;
					GameScreen.messageTimer = 0;
				}
			}
			int roll;
			// One roll of 0..10 picks the hit effects: 0..2 spawn both kind 14 and kind 10, 3..4
			// only kind 10, 5..6 kind 15 with an effect (not for bosses), and the rest effect 11.
			if ((roll = Util.random(0, 10)) < 3) {
				GameScreen.spawnByType(14, posX, posY, Util.random(0, 255));
			}
			if (roll < 5) {
				GameScreen.spawnByType(10, posX, posY, Util.random(0, 255));
			} else if (roll < 7 && (type < 31 || type > 36)) {
				GameScreen.spawnByType(15, posX, posY, Util.random(0, 255));
				GameScreen.spawnSimple(1, posX, posY);
			} else {
				GameScreen.spawnSimple(11, posX, posY);
			}
		}
		return true;
	}

	/**
	 * Converts pixel offsets to fixed point; left -8 becomes -32768.
	 */
	public final void setBounds(int left, int top, int right, int bottom) {
		boxLeft = left << 12;
		boxRight = right << 12;
		boxTop = top << 12;
		boxBottom = bottom << 12;
	}

	/**
	 * Returns the lowest-index in-use actor in slots 0..21 whose box overlaps this one. The test
	 * asks whether this position lies inside the other box grown by this box, which is the same as
	 * the two boxes touching. Edges count as touching.
	 */
	public final Actor findCollider(int requiredFlags, int excludedFlags) {
		for (int index = 0; index < 22; index++) {
			if (actors[index].inUse && actors[index] != this && (requiredFlags == 0 || (actors[index].flags & requiredFlags) != 0) && (actors[index].flags & excludedFlags) == 0 && actors[index].posX + actors[index].boxLeft - boxRight <= posX && actors[index].posX + actors[index].boxRight - boxLeft >= posX && actors[index].posY + actors[index].boxTop - boxBottom <= posY && actors[index].posY + actors[index].boxBottom - boxTop >= posY) {
				return actors[index];
			}
		}
		return null;
	}

	/**
	 * World rectangle query on slots 0..21 in fixed point, with inclusive edges. requiredFlags 0
	 * means no flag is needed, and any excludedFlags bit set rules an actor out.
	 */
	public static Actor findAt(int requiredFlags, int excludedFlags, int left, int top, int right, int bottom) {
		for (int index = 0; index < 22; index++) {
			if (actors[index].inUse && (requiredFlags == 0 || (actors[index].flags & requiredFlags) != 0) && (actors[index].flags & excludedFlags) == 0 && actors[index].posX + actors[index].boxLeft <= right && actors[index].posX + actors[index].boxRight >= left && actors[index].posY + actors[index].boxTop <= bottom && actors[index].posY + actors[index].boxBottom >= top) {
				return actors[index];
			}
		}
		return null;
	}

	/**
	 * The same inclusive test as findAt for a single actor, with its flag filters.
	 */
	public static boolean overlaps(int requiredFlags, int excludedFlags, int left, int top, int right, int bottom, Actor actor) {
		if (actor.inUse && (requiredFlags == 0 || (actor.flags & requiredFlags) != 0) && (actor.flags & excludedFlags) == 0 && actor.posX + actor.boxLeft <= right && actor.posX + actor.boxRight >= left && actor.posY + actor.boxTop <= bottom && actor.posY + actor.boxBottom >= top) {
			return true;
		}
		return false;
	}

	/**
	 * Overlap test against one other actor. The player is not tested with its own box but with a
	 * cross of two fixed boxes: ±5 by ±16 px and ±12 px by -4..+6 px.
	 */
	public final boolean collidesWith(int requiredFlags, int excludedFlags, Actor other) {
		if (other.inUse && this != other && (requiredFlags == 0 || (other.flags & requiredFlags) != 0) && (other.flags & excludedFlags) == 0) {
			if (other == GameScreen.player) {
				if (other.posX - 20480 - boxRight <= posX && other.posX + 20480 - boxLeft >= posX && other.posY - 65536 - boxBottom <= posY && other.posY + 65536 - boxTop >= posY) {
					return true;
				}
				if (other.posX - 49152 - boxRight <= posX && other.posX + 49152 - boxLeft >= posX && other.posY - 16384 - boxBottom <= posY && other.posY + 24576 - boxTop >= posY) {
					return true;
				}
			} else if (other.posX + other.boxLeft - boxRight <= posX && other.posX + other.boxRight - boxLeft >= posX && other.posY + other.boxTop - boxBottom <= posY && other.posY + other.boxBottom - boxTop >= posY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Angle in 0..255 units, or 0 for a null target. Type 30 targets are aimed 60 px above their
	 * position.
	 */
	private int angleTo(Actor target) {
		if (target == null) {
			return 0;
		}
		return Util.headingTo(posX, posY, target.posX, target.type == 30 ? target.posY - 245760 : target.posY);
	}

	/**
	 * Marks children unused without their own death handling, so they score nothing and their
	 * effects are not cancelled here.
	 */
	private void releaseChildren() {
		for (int index = 0; index < 22; index++) {
			if (actors[index].parent == this) {
				actors[index].inUse = false;
			}
		}
	}

	/**
	 * Counts only in-use children, so a child being destroyed is counted until its inUse is
	 * cleared.
	 */
	private int countChildren() {
		int count = 0;
		for (int index = 0; index < 22; index++) {
			if (actors[index].inUse && actors[index].parent == this) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns 22, the spare slot's index, when there is no child; callers must check for values
	 * below 22 before indexing.
	 */
	public final int findFirstChild() {
		for (int index = 0; index < 22; index++) {
			if (actors[index].inUse && actors[index].parent == this) {
				return index;
			}
		}
		return 22;
	}

	// The current position becomes the offset from the new parent.
	private void attachTo(Actor newParent) {
		parent = newParent;
		// velX and velY hold the offset while attached. For example, a child spawned at (-8192,
		// -81920) stays 2 px left of and 20 px above the parent each frame.
		velX = posX;
		velY = posY;
		posX = newParent.posX + velX;
		posY = newParent.posY + velY;
	}

	/**
	 * Restarts the script at its first step. delay holds the first step back for that many ticks.
	 */
	public final void setAction(int action, int delay) {
		this.action = (short) action;
		actionStep = 0;
		actionDelay = (short) delay;
	}

	// Each script step holds: target heading, turn speed, target speed, speed step, delay.
	private void stepAction() {
		if (action > -1) {
			if (actionDelay > 0) {
				actionDelay--;
				return;
			}
			// -1 is checked only at a step's start, so a -1 turn speed inside a step is read as a
			// value. At the terminator the actor keeps its last step's targets.
			if (actionTable[action][actionStep] != -1) {
				// Headings and turn speeds in the table are in 0..255 units and are shifted into
				// the 65536 range; a turn of 0 snaps the heading at once.
				targetHeading = actionTable[action][actionStep++] << 8;
				turnSpeed = actionTable[action][actionStep++] << 8;
				if (turnSpeed == 0) {
					heading = targetHeading;
				}
				targetSpeed = actionTable[action][actionStep++];
				speedStep = actionTable[action][actionStep++];
				actionDelay = actionTable[action][actionStep++];
			}
		}
	}

	/**
	 * Behaviour selector used by activate, behave, applyDamage and render; -1 while the slot is
	 * free.
	 */
	public short type;

	/**
	 * Per-type sub-state, for example 1 for wrecks left by applyDamage and 8 for a shot-down
	 * player.
	 */
	public short state;

	public short frameMin;

	public short frameMax;

	public short frame;

	/**
	 * Frames left until the next animation step; a negative value freezes the animation.
	 */
	public byte frameTimer;

	/**
	 * 1 normally, 2 while a ceasefire stretches boss timing.
	 */
	public byte timeScale;

	/**
	 * Index into GameScreen.spawnState for the spawn group this actor belongs to, or -1 for none.
	 */
	public byte slot;

	/**
	 * General per-type countdown; behave gives it a different cycle for each type.
	 */
	public short timer;

	public byte frameDir;

	public short actionStep;
	public short actionDelay;
	public byte frameDelay;
	public short action;
	/**
	 * actorDefs row spawned when this actor dies, or -1 for none.
	 */
	public short dropKind;

	/**
	 * True while the slot is claimed. Clearing it is how most paths remove an actor, and updateAll
	 * and the render passes skip slots where it is false.
	 */
	public boolean inUse;

	/**
	 * Set by render when the actor was on screen. With onScreen false it triggers release in
	 * update; type 37 also flips it to blink.
	 */
	public boolean hidden;

	/**
	 * Refreshed by each render from the draw result, or from the bounds test for frame -1; many
	 * behaviours fire only while it is true.
	 */
	public boolean onScreen;

	/**
	 * Marks an actor already claimed by claimTarget; claimTopmost clears all marks.
	 */
	public boolean targeted;

	/**
	 * Box edges in fixed point, relative to posX and posY, set by setBounds from pixel values.
	 */
	public int boxLeft;
	public int boxRight;
	public int boxTop;
	public int boxBottom;
	/**
	 * Position in fixed point with 12 fractional bits; shifting right by 12 gives pixels.
	 */
	public int posX;
	public int posY;
	private int pose;
	/**
	 * Extra draw argument passed to Util.drawActorFrame; render sets element 0 to 1 for type 29,
	 * and reset clears it.
	 */
	public short[] drawParams = new short[1];
	/**
	 * Velocity per tick, or for an attached actor the fixed offset from its parent.
	 */
	public int velX;
	public int velY;
	public int targetVelX;
	public int targetVelY;
	public int accelX;
	public int accelY;
	/**
	 * Direction in 0..65535, a full turn; the top 8 bits (heading >> 8) are used for aiming and
	 * poses.
	 */
	public int heading;
	public int curSpeed;
	public int turnSpeed;
	public int targetSpeed;
	public int speedStep;
	public int targetHeading;
	/**
	 * Bit field read throughout: 1 clamps turning, 2 and 4096 take velocity from heading, 4/8/12
	 * choose the animation mode, 32 means player bullets hit it, 64 means smoke when damaged, 128
	 * adds an underlay, and 256, 512, 1024 and 2048 control ground drawing and scrolling.
	 */
	public int flags;
	public int health;
	public int maxHealth;
	/**
	 * Owner of an attached child; children follow it and are released with it.
	 */
	public Actor parent;
	/**
	 * The shared slot array: slot 0 is drawn as the player, slots 1..21 are handed out by
	 * activate, and slot 22 is the spare.
	 */
	public static Actor[] actors;
	/**
	 * Static scratch value shared by update, behave and render; it holds nothing between calls.
	 */
	public static int result;
	public static int turnDiff;
	/**
	 * Static scratch copies of the actor being drawn, overwritten by every render call.
	 */
	private static int drawX;
	private static int drawY;
	/**
	 * One script per action. Each step is five values (heading in 0..255, turn speed, target
	 * speed, speed step, delay), and -1 at a step start ends the script. Row 8 has steps at 0, 5,
	 * 10, 15, 20 and 25, which the action 8 edge handling in update jumps to.
	 */
	public static final short[][] actionTable = {
			{80, 0, 12544, 2048, 40, 100, 1, 12544, 2048, 40, -1},
			{69, 0, 12544, 2048, 40, 205, 2, 12544, 2048, 20, 80, 3, 12544, 2048, 20, -1},
			{100, 0, 12544, 2048, 40, 70, -1, 12544, 2048, 40, -1},
			{80, 0, 12544, 2048, 50, 100, 5, 9472, -512, 16, 40, -3, 12544, 2048, 20, -1},
			{69, 0, 12544, 2048, 50, 205, 5, 9472, -512, 40, 40, -3, 12544, 2048, 20, -1},
			{69, 0, 12544, 2048, 30, 115, 2, 12544, 2048, 20, 80, -3, 12544, 2048, 20, -1},
			{96, 0, 12544, 2048, 40, 36, -3, 12544, 2048, 19, 220, -4, 13568, 512, 15, 64, 3, 13568, 0, 40, -1},
			{40, 0, 12544, 2048, 40, -1},
			{0, 0, -9472, -9472, 2500, 32, 0, 9472, 9472, 2500, 96, 0, -9472, -9472, 2500, 96, 0, 9472, 9472, 2500, 96, 0, 9472, 9472, 30, 0, 0, -9472, -9472, 30, -1},
			new short[0],
			{176, 0, 12544, 2048, 40, 156, -1, 12544, 2048, 40, -1},
			{187, 0, 12544, 2048, 30, 51, -2, 12544, 2048, 20, 176, -3, 12544, 2048, 20, -1},
			{166, 0, 12544, 2048, 40, 186, 1, 12544, 2048, 40, -1},
			{176, 0, 12544, 2048, 50, 51, -5, 9472, -512, 40, 216, 3, 12544, 2048, 20, -1},
			{187, 0, 12544, 2048, 50, 166, -5, 9472, -512, 20, 216, 3, 12544, 2048, 20, -1},
			{187, 0, 12544, 2048, 30, 141, -2, 12544, 2048, 20, 176, 3, 12544, 2048, 20, -1},
			{160, 0, 12544, 2048, 40, 220, 3, 12544, 2048, 19, 36, 4, 13568, 512, 15, 192, -3, 13568, 0, 40, -1},
			new short[0],
			new short[0],
			new short[0],
			{128, 0, 12544, 2048, 60, 200, 5, 12544, 2048, 20, 0, 5, 12544, 2048, 40, -1},
			{128, 0, 12544, 2048, 60, 40, 6, 12544, 2048, 80, -1},
			{128, 0, 12544, 2048, 40, 170, 3, 12544, 2048, 80, -1},
			{180, 0, 12544, 2048, 40, 80, 3, 12544, 2048, 80, -1},
			{128, 0, 12544, 2048, 80, 0, 5, 12544, 2048, 80, -1},
			{128, 0, 12544, 2048, 60, 56, 5, 12544, 2048, 20, 0, 5, 12544, 2048, 40, -1},
			{128, 0, 12544, 2048, 60, 216, -6, 12544, 2048, 80, -1},
			{128, 0, 12544, 2048, 40, 86, -3, 12544, 2048, 80, -1},
			{76, 0, 12544, 2048, 40, 176, -3, 12544, 2048, 80, -1},
			{128, 0, 12544, 2048, 80, 0, -5, 12544, 2048, 80, -1},
			{0, 0, 3840, 512, 1, -1},
			{0, 0, 3840, 512, 1, -1},
			{0, 0, 3840, 512, 1, -1},
			{0, 0, 3840, 512, 1, -1},
			{0, 0, 3840, 512, 1, -1},
			{100, -1, 9472, 2048, 50, -1},
			{140, -1, 9472, 2048, 50, -1},
			{0, 0, 8192, 512, 1, -1},
			{20, 0, 9472, 2048, 50, -1},
			{236, 0, 9472, 2048, 50, -1},
			{80, 0, 9472, 2048, 40, 30, -1, 9472, 2048, 50, -1},
			{70, 0, 9472, 2048, 50, 110, 1, 9472, 2048, 40, -1},
			{176, 0, 9472, 2048, 40, 100, -1, 9472, 2048, 40, -1},
			{166, 0, 9472, 2048, 40, 70, 1, 9472, 2048, 40, -1},
			{0, 0, 2304, 256, 1, -1},
			{64, 0, 768, 256, 1, -1},
			{0, 0, 768, 256, 1, -1},
			{64, 0, 0, 256, 1, -1},
			{96, 0, 0, 256, 1, -1},
			{96, 0, 9472, 2048, 40, -1},
			{160, 0, 9472, 2048, 40, -1},
			{128, 0, 9472, 2048, 40, -1},
			{0, 0, 9472, 2048, 40, -1},
			{70, 0, 9472, 2048, 40, -1},
			{185, 0, 9472, 2048, 40, -1},
			{32, 0, 9472, 2048, 40, -1},
			{224, 0, 9472, 2048, 40, -1},
			{0, 0, -1024, -256, 1, -1},
			{0, 0, 0, 16, 1, -1},
			{0, 0, 2048, 128, 1, -1},
			{0, 0, 0, -128, 1, -1},
			{0, 0, 2048, 1024, 1, -1},
			{0, 0, 4096, 16, 1, -1},
			{192, 0, 768, 256, 1, -1},
			{0, 0, 1024, 256, 1, -1},
			{0, 0, -1024, -256, 1, -1},
	};
	/**
	 * Spawn definitions for spawnFromTable, indexed by kind. Health comes from
	 * GameScreen.kindHealth, so that array must be filled before this class is initialised.
	 */
	public static int[][] actorDefs = {
			{0, 24, 24, 0, 1075, 0, 0, -8, -8, 8, 8, GameScreen.kindHealth[0]},
			{1, 24, 24, 0, 1075, 0, 0, -8, -8, 8, 8, GameScreen.kindHealth[1]},
			{2, 24, 24, 0, 1075, 0, 0, -8, -8, 8, 8, GameScreen.kindHealth[2]},
			{3, 48, 48, 0, 1059, 0, 0, -10, -10, 10, 10, GameScreen.kindHealth[3]},
			{4, 48, 48, 0, 1059, 0, 0, -10, -10, 10, 10, GameScreen.kindHealth[4]},
			{5, 48, 48, 0, 1059, 0, 0, -10, -10, 10, 10, GameScreen.kindHealth[5]},
			{6, 49, 49, 0, 1122, 0, 0, -14, -8, 14, 8, GameScreen.kindHealth[6]},
			{7, 49, 49, 0, 1122, 0, 0, -14, -8, 14, 8, GameScreen.kindHealth[7]},
			{8, 49, 49, 0, 1122, 0, 0, -14, -8, 14, 8, GameScreen.kindHealth[8]},
			{9, 49, 49, 0, 1122, 0, 0, -14, -8, 14, 8, GameScreen.kindHealth[9]},
			{10, 81, 81, 0, 2370, 0, 0, -8, -80, 8, -8, GameScreen.kindHealth[10]},
			{11, 81, 81, 0, 2370, 0, 0, -8, -80, 8, -8, GameScreen.kindHealth[11]},
			{12, 108, 108, 0, 2412, 0, 0, -8, -23, 8, 0, GameScreen.kindHealth[12]},
			{13, 105, 105, 0, 2412, 0, 0, -8, -23, 8, 0, GameScreen.kindHealth[13]},
			{14, 93, 93, 0, 2370, 0, 0, -8, -13, 8, 5, GameScreen.kindHealth[14]},
			{14, 93, 93, 0, 2370, 0, 0, -8, -13, 8, 5, GameScreen.kindHealth[14]},
			{16, 49, 49, 0, 1122, 0, 0, -14, -8, 14, 8, GameScreen.kindHealth[16]},
			{17, 49, 49, 0, 1122, 0, 0, -14, -8, 14, 8, GameScreen.kindHealth[17]},
			{18, 151, 151, 0, 608, 0, 0, -8, -8, 8, 8, GameScreen.kindHealth[18]},
			{19, 91, 91, 0, 2400, 0, 0, -8, -20, 8, 0, GameScreen.kindHealth[19]},
			{20, 94, 94, 0, 609, 0, 0, -8, -13, 8, 3, GameScreen.kindHealth[20]},
			{21, 99, 99, 0, 2400, 0, 0, -8, -23, 8, 0, GameScreen.kindHealth[21]},
			{22, 103, 103, 0, 2400, 0, 0, -8, -8, 8, 8, GameScreen.kindHealth[22]},
			{23, 125, 125, 1, 2412, 0, 0, -8, -8, 8, 8, GameScreen.kindHealth[23]},
			{24, 130, 130, 0, 2402, 0, 0, -16, -80, 16, -8, GameScreen.kindHealth[24]},
			{25, 132, 132, 0, 2336, 0, 0, -8, -8, 8, 8, GameScreen.kindHealth[25]},
			{26, 143, 143, 0, 1024, 0, 0, -30, -10, 30, 10, GameScreen.kindHealth[26]},
			{27, 158, 158, 0, 2306, 0, 0, -10, -128, 10, 50, GameScreen.kindHealth[27]},
			{28, 162, 162, 0, 609, 0, 0, -8, -8, 8, 8, GameScreen.kindHealth[28]},
			{29, 0, 0, 0, 1024, 0, 0, -8, -8, 8, 8, GameScreen.kindHealth[29]},
			{30, 159, 159, 0, 2402, 0, 0, -8, -80, 8, -8, GameScreen.kindHealth[30]},
			{31, 144, 144, 0, 1122, 0, 0, -30, -8, 30, 8, GameScreen.kindHealth[31]},
			{32, 186, 186, 0, 1122, 0, 0, -30, 8, 30, 16, GameScreen.kindHealth[32]},
			{33, 187, 187, 0, 1122, 0, 0, -30, 8, 30, 16, GameScreen.kindHealth[33]},
			{34, 188, 188, 0, 1122, 0, 0, -30, 8, 30, 16, GameScreen.kindHealth[34]},
			{35, 189, 189, 0, 1122, 0, 0, -30, 8, 30, 16, GameScreen.kindHealth[35]},
			{36, 190, 190, 0, 1122, 0, 0, -30, 8, 30, 16, GameScreen.kindHealth[36]},
			{37, 163, 163, 1, 2380, 0, 0, -18, -18, 0, 0, 50},
			{38, 101, 101, 1, 11, 0, 0, -8, -8, 8, 8, 100},
			{39, 101, 102, 1, 43, 0, 0, -1, -1, 1, 1, 100},
			{40, 117, 124, 5, 12, 0, 0, -110, -110, 110, 110, 100},
			{41, 184, 184, 1, 4104, 0, 0, -8, -8, 8, 8, 100},
			{42, 185, 185, 1, 4104, 0, 0, -8, -8, 8, 8, 100},
			{43, 140, 140, 2, 1156, 0, 0, -8, -8, 8, 8, 0},
			{44, 135, 135, 2, 1156, 0, 0, -8, -8, 8, 8, 0},
			{45, 136, 136, 2, 1158, 0, 0, -8, -8, 8, 8, 0},
			{46, 137, 137, 2, 1158, 0, 0, -8, -8, 8, 8, 0},
			{47, 138, 138, 2, 1158, 0, 0, -8, -8, 8, 8, 0},
			{48, 139, 139, 2, 1158, 0, 0, -8, -8, 8, 8, 0},
			{49, 139, 139, 2, 1158, 0, 0, -8, -8, 8, 8, 0},
			{50, 135, 135, 2, 1158, 0, 0, -8, -8, 8, 8, 0},
	};
	public static final short[][] eventTable = {
			{1, 0, 0, 2, 4, 18, 0, 0, -1},
			{1, 1, 0, 2, 5, 16, 0, 1, -1},
			{1, 1, 0, 1, 6, 16, 0, 2, -1},
			{1, 2, 0, 1, 6, 16, 0, 3, -1},
			{1, 2, -2, 3, 6, 16, 0, 4, -1},
			{1, 2, 0, 4, 6, 16, 0, 5, -1},
			{1, 0, 0, 3, 6, 16, 0, 6, -1},
			{1, 0, 0, 0, 6, 16, 0, 7, -1},
			{1, 1, 0, 0, 6, 16, 0, 8, -1},
			{1, 1, 0, 0, 6, 16, 0, 9, -1},
			{1, 2, 0, 0, 4, 24, 0, 10, -1},
			{1, 2, 0, 3, 6, 16, 0, 11, -1},
			{1, 1, 0, 0, 6, 16, 0, 12, -1},
			{1, 2, 0, 0, 6, 16, 0, 13, -1},
			{1, 1, 0, 0, 6, 16, 0, 14, -1},
			{1, 1, 0, 2, 6, 16, 0, 15, -1},
			{1, 0, 0, 0, 6, 16, 0, 16, -1},
			{1, 0, 0, 0, 6, 16, 0, 17, -1},
			{1, 2, 0, 0, 6, 16, 0, 18, -1},
			{1, 0, 0, 0, 6, 16, 0, 19, -1},
			{1, 0, 0, -2, 6, 16, 0, 20, -1},
			{1, 0, 0, -2, 6, 16, 0, 21, -1},
			{1, 1, 0, -2, 6, 16, 0, 22, -1},
			{1, 1, 0, 5, 6, 16, 0, 23, -1},
			{1, 1, 0, -2, 6, 16, 0, 24, -1},
			{1, 2, 0, -2, 6, 16, 0, 25, -1},
			{1, 2, 2, -2, 6, 16, 0, 26, -1},
			{1, 1, 0, -2, 6, 16, 0, 27, -1},
			{1, 2, 0, 5, 6, 16, 0, 28, -1},
			{1, 2, 0, -2, 6, 16, 0, 29, -1},
			{0, 17, 0, 12, 34, -1},
			{0, 17, 0, 12, 34, -1},
			{0, 17, 0, 12, 34, -1},
			{0, 17, 0, 12, 34, -1},
			{0, 17, 0, 12, 34, -1},
			{0, 17, 0, 12, 37, -1},
			{0, 17, 0, -1, 64, -1},
			new short[0],
			{1, 3, 0, 11, 4, 24, 8, 38, -1},
			{1, 3, 0, 11, 4, 24, 8, 39, -1},
			{1, 3, 0, 4, 4, 24, 8, 40, -1},
			{1, 5, 0, 4, 4, 24, 8, 41, -1},
			{1, 4, 0, 2, 4, 24, 8, 42, -1},
			{1, 5, 0, 4, 4, 24, 8, 43, -1},
			{1, 3, 0, -1, 4, 24, 8, 35, -1},
			{1, 3, 0, -1, 4, 24, 8, 36, -1},
			{4, 0, 4096},
			{4, 1, 5632},
			{4, 2, 4352},
			{4, 3, 4608},
			{4, 4, 4864},
			{4, 5, 5120},
			{4, 6, 5376},
			{0, 10, 0, 0, 44, -1},
			{0, 19, 0, 0, -1, -1},
			{0, 14, 0, 0, 45, -1},
			{0, 44, 0, 0, -1, -1},
			{0, 21, 0, 0, -1, -1},
			{0, 38, 0, 0, -1, -1},
			{0, 6, 0, 0, 31, -1},
			{0, 13, 0, 0, -1, -1},
			{0, 12, 0, 0, -1, -1},
			{0, 14, 0, 0, 46, -1},
			{0, 7, 0, 0, 31, -1},
			{5, 1, 12},
			{0, 40, 0, 0, -1, -1},
			{0, 23, 0, 0, -1, -1},
			{0, 24, 0, -1, 44, -1},
			{0, 12, 0, 0, 0, -1},
			{7, 0},
			{7, 1},
			{7, 2},
			{7, 3},
			{7, 4},
			{7, 5},
			{7, 6},
			{7, 190},
			{7, 190},
			{0, 12, 0, 0, 0, -1},
			{0, 1, 0, 0, 10, -1},
			{8},
			{9, 0, 10},
			{9, 1, 16},
			{9, 2, 16},
			{9, 3, 16},
			{9, 4, 16},
			{9, 5, 16},
			{0, 14, 0, 0, 47, -1},
			{0, 1, -2, 8, 7, -1},
			{0, 1, -1, 8, 7, -1},
			{0, 0, -2, 10, 7, -1},
			{10},
			{0, 45, 0, 0, -1, -1},
			{0, 46, 0, 0, -1, -1},
			{0, 48, 0, 0, -1, -1},
			{0, 43, 0, 0, -1, -1},
			{0, 47, 0, 0, -1, -1},
			{0, 21, 0, 0, -1, 48},
			{0, 5, 0, 0, 49, -1},
			{0, 3, 0, 0, 50, -1},
			{0, 4, 0, 0, 51, -1},
			{0, 5, 0, 11, 52, -1},
			{0, 4, 0, 2, 53, -1},
			{0, 4, 0, 2, 54, -1},
			{0, 5, 0, 7, 55, -1},
			{0, 3, 0, 7, 56, -1},
			{0, 19, 0, 0, -1, 47},
			{0, 19, 0, 0, -1, 48},
			{0, 19, 0, 0, -1, 46},
			{0, 19, 0, 0, -1, -1},
			{0, 21, 0, 0, -1, 47},
			{0, 21, 0, 0, -1, -1},
			{0, 21, 0, 0, -1, 46},
			{0, 19, 0, 0, -1, -1},
			{0, 21, 0, 0, -1, 44},
			{0, 15, 0, 0, 48, -1},
			{0, 14, 0, 0, 48, 44},
			{1, 0, 0, 2, 5, 16, 0, 1, 45},
			{1, 0, 0, 5, 6, 16, 0, 23, 45},
			{0, 14, 0, 0, 47, 45},
			{0, 14, 0, 0, 47, 44},
			{0, 5, 0, 0, 50, -1},
			{0, 15, 0, 0, 47, 47},
			{0, 14, 0, 0, 47, 48},
			{0, 13, 0, 0, -1, 45},
			{0, 13, 0, 0, -1, 44},
			{0, 13, 0, 0, -1, -1},
			{0, 13, 0, 0, -1, 47},
			{0, 13, 0, 0, -1, 48},
			{0, 13, 0, 0, -1, 46},
			{0, 23, 0, 0, -1, 45},
			{0, 23, 0, 0, -1, 44},
			{0, 23, 0, 0, -1, 48},
			{0, 23, 0, 0, -1, 47},
			{0, 12, 0, 0, 0, 45},
			{0, 25, 0, 0, 0, 44},
			{0, 25, 0, 0, 0, 48},
			{0, 25, 0, 0, 0, 47},
			{1, 1, 0, -2, 6, 16, 0, 26, 45},
			{0, 3, 0, 2, 54, 48},
			{0, 26, 0, 0, 33, -1},
			{0, 31, 0, -1, 57, -1},
			{11},
			{12},
			{7, 72},
			{16, 5},
			{5, 8, 10},
			{0, 27, 0, -3, 61, -1},
			{0, 31, 0, -1, 57, -1},
			{5, 8, 30},
			{0, 17, 0, 12, 33, 48},
			{7, 70},
			{0, 37, 0, 0, -1, -1},
			{0, 30, 0, 0, 44, -1},
			{0, 15, 0, 0, 44, -1},
			{0, 21, 0, 0, -1, 45},
			{0, 17, 0, 12, 37, 45},
			{0, 17, 0, -1, 64, 47},
			{0, 17, 0, 12, 37, 44},
			{0, 17, 0, -1, 64, -1},
			{0, 3, 0, 11, 52, 44},
			{0, 4, 0, 11, 52, 45},
			{0, 1, 0, 11, 37, -1},
			{0, 0, 0, -1, 64, -1},
			{0, 2, 0, -1, 64, 47},
			{0, 0, 0, -1, 64, 44},
			{0, 1, 0, -1, 64, 45},
			{0, 1, 0, 1, 64, 46},
			{5, 8, 12},
			{0, 31, 0, -1, 57, -1},
			{0, 32, 0, -1, 57, -1},
			{0, 33, 0, -1, 57, -1},
			{0, 34, 0, -1, 57, -1},
			{0, 35, 0, -1, 57, -1},
			{0, 36, 0, -1, 57, -1},
			{9, 7, 0},
			{9, 8, 0},
			{9, 9, 0},
			{9, 10, 0},
			{9, 11, 0},
			{17, 0, 0},
			{17, 1, 0},
			{17, 2, 0},
	};
}
