package game;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseScreen implements PlayerListener {
    public static final long FIRE_BIT = 0x40000L | FIRE_KEY;
    public static final long BACK_BIT = 0x200000L | BACK_KEY;
    public static final long KEY_LEFT_MASK = 0x20000L | LEFT_KEY;
    public static final long FLAG_JUMP = 0x80000L | RIGHT_KEY;
    public static final long DOWN_BIT = 0x100000L | LEFT_KEY;
    public static final long FLAG_BOOST = 0x400000L | RIGHT_KEY;
    public static final long FIRE_ALT_BIT = 0x40000L | FIRE_KEY;
    public static final long BACK_ALT_BIT = 0x1000000L | BACK_KEY;
    public static final long ANY_DIRECTION_MASK = 0x2a0000L | LEFT_KEY | RIGHT_KEY | BACK_KEY;
    
    public static GameScreen instance;
    public static boolean paused;
    public static boolean digging;
    public static boolean isSoundOn;
    public static boolean controlsEnabled;
    public static boolean autoFireTimer;
    public static long frameTime;
    public static long frameTime2;
    public static short flags;
    public static int cooldown = 0;
    public static boolean hasShield;
    public static boolean cameraLock;
    public static int phase;
    public static long lastTick;
    public static int[] effectTypes = new int[5];
    public static byte difficulty3;
    public static short ammo2;
    public static short bombs;
    public static short hitTimer;
    public static short gearLevel;
    public static boolean hasTarget;
    public static boolean facingLeft = false;
    public static short enemyCount2;
    public static byte mode;
    public static boolean[] keyStates = new boolean[]{false, false, false, false, false, false, false, false, false, false};
    public static int currentScroll;
    public static int itemCount;
    public static byte endingType = 0;
    public static int counter;
    public static int attackStep;
    public static int pauseTicks;
    public static int elapsedTicks;
    public static byte facingDir = 1;
    public static short bonusPoints;
    public static int level = 0;
    public static boolean bonusUnlocked2;
    public static boolean hit = false;
    public static boolean blocked = false;
    public static int cacheSize = 9472;
    public static byte eventCode;
    public static byte eventNone = -1;
    public static int highlightIndex;
    public static short baseSpeed;
    public static short baseMagic;
    public static short aRight;
    public static short baseCharm;
    public static short bRight;
    public static short fallPenalty;
    public static short difficulty;
    public static short checkpointX;
    public static short ammoStep;
    public static short cameraMinX;
    public static short bombCost;
    public static Actor player;
    public static Actor backdrop;
    public static Actor activeItem2;
    public static short cursorX;
    public static short cursorY;
    public static byte comboCount2;
    public static byte brightness;
    public static byte contrast;
    public static int budget;
    public static int nextAnim;
    public static boolean godMode;
    public static byte deathCounter;
    public static boolean bossReady;
    public static boolean blockActions;
    public static byte bonusTier;
    public static int coinsCollected;
    public static long[] achievements;
    public static boolean aimed;
    public static int cameraSpeed;
    public static boolean[] forcedActions;
    public static int baseX;
    public static int coinCountMax;
    private static boolean isClipped;
    
    /**
     * Per-frame player update. flashed == 10 marks a pass where input-driven movement, budget
     * drain and edge clamps are skipped, except where state 6 re-enables them.
     */
    private static void updateScene(int flashed) {
    	if (paused) return;
    	// Actions are blocked on level 0 until bonusUnlocked2 is set, on level 6 once bossReady is
    	// set, or whenever blocked is true; the result gates every key-driven branch below.
    	if ((level == 0 && !bonusUnlocked2) || (level == 6 && bossReady) || blocked) {
    		blockActions = true;
    	} else {
    		blockActions = false;
    	}
    	resetLevel();
    	int spDiff;
    	// attackStep 1 is set when a blast is triggered; a value above 1 means the blast is
    	// running and it advances one step per frame.
    	if(attackStep > 1) {
    		attackStep++;
    		// Step 3 is the first frame of the run, so the jump animation and upward motion start
    		// once.
    		if(attackStep == 3) {
    			player.state = 4;
    			player.setFrameRange((short)14, (short)14, (short)22, (byte)1, (byte)4, 12);
    			player.velY = -8192;
    			player.targetVelY = -12288;
    			player.accelY = -1024;
    		}
    		
    		// The radius grows one ring every 16 steps. For example, attackStep 35 gives mV 3, and
    		// the run ends when mV passes 5 (attackStep 80).
    		int mV = (attackStep >> 4) + 1;
    		if(mV > 5) {
    			attackStep = 0;
    		} else {
    			// Half-width of the square hit box. For example, mV 2 gives 196608 on each side of
    			// the blast centre.
    			spDiff = mV * 98304;
    			// Damage is applied only on ring boundaries, so each actor is hit at most once per
    			// ring, not every frame.
    			if((attackStep & 0xF) == 0) {
    				// Slots 1..21 are scanned; slot 0 is skipped.
    				for(int k = 1; k < 22; k++) {
    					if(Actor.overlaps(32, 0, pauseTicks - spDiff, elapsedTicks - spDiff, pauseTicks + spDiff, elapsedTicks + spDiff, Actor.actors[k]) && Actor.actors[k].health > 0) {
    						Actor.actors[k].applyDamage(-100);
    					}
    				}
    			}
    		}
    	}
    	// The budget drains 64 per frame outside flashed passes. When it is empty, the player
    	// takes 1 damage every other tick unless in state 5.
    	if(flashed != 10) {
    		budget -= 64;
    	}
    	if(budget <= 0) {
    		budget = 0;
    		if(Background.tick % 2 == 0 && player.state != 5) {
    			player.applyDamage(-1);
    		}
    	}
    	if(autoFireTimer && System.currentTimeMillis() - frameTime > 5000L) {
    		autoFireTimer = false;
    		cameraLock = true;
    	}
    	
    	// brightness doubles as an invulnerability timer after a hit; no hit can land while it is
    	// non-zero or during states 3 and 4.
    	if(brightness == 0 && player.state != 4 && player.state != 3) {
    		int k;
    		if((k = findTargetSlot(player, (byte)4)) != -1) {
    			if(!hit && flashed != 10) {
    				autoFireTimer = false;
    				cameraLock = true;
      				clearBullet(k);
    				player.applyDamage(-fallPenalty);
    				// Sixteen frames of brightness, decremented on even ticks only, give about 32
    				// frames of invulnerability.
    				brightness = 16;
    			}
    		}
    	}
    	Actor collider;
    	// State -1 is the entry fall. Once the player rises above 802816, it eases to a stop over
    	// bonusPoints frames.
    	if(player.state == -1) {
    		player.inUse = true;
    		if(player.posY < 802816) {
    			player.targetVelY = 0;
    			// bonusPoints is set to 10 on respawn, so this divisor is non-zero after a
    			// respawn.
    			player.accelY = -player.velY / bonusPoints;
    			player.state = 0;
    			// Actors 1..4 still at state 100 are pushed out in opposite directions in pairs,
    			// at two speeds.
    			if(level != 0 && Actor.actors[1].state == 100) {
    				Actor[] actors = Actor.actors;
    				actors[1].targetVelX = 2048;
    				actors[1].accelX = 128;
    				actors[2].targetVelX = -2048;
    				actors[2].accelX = -128;
    				actors[3].targetVelX = 3072;
    				actors[3].accelX = 192;
    				actors[4].targetVelX = -3072;
    				actors[4].accelX = -192;
    			}
    		}
    	}
    	
    	if((player.state != 3 && player.state != 4 && player.state != -1) && 
    			(collider = player.findCollider(160, 768)) != null) {
    		// Colliders with flag 32 hurt on contact. Any other collider is a pickup, consumed
    		// below whatever its type.
    		if((collider.flags & 32) != 0) {
    			if(brightness == 0 && player.state != 3 && player.state != 4 && player.state != -1) {
    				collider.applyDamage(-10);
    				autoFireTimer = false;
    				cameraLock = true;
    				player.applyDamage(-10);
    				brightness = 16;
    			}
    		} else {
    			switch(collider.type) {
    			case 43:
    				Util.playSfx(2);
    				// Pickup gains are multiplied by facingDir, so a negative facingDir subtracts.
    				// Each total is capped at its maximum.
    				gearLevel += (facingDir * checkpointX);
    				if(gearLevel > bRight)
    					gearLevel = bRight;
    				break;
    			case 44:
    			case 50:
    				// Health pickup: fill up to baseSpeed, otherwise add 10% of it. For example,
    				// with baseSpeed 100 the gain is 10.
    				if(collider.health + (baseSpeed / 10) > baseSpeed) {
    					player.applyDamage(baseSpeed - collider.health);
    				} else {
    					player.applyDamage((baseSpeed * 10) / 100);
    				}
    				Util.playSfx(2);
    				break;
    			case 45:
    				Util.playSfx(8);
    				if(comboCount2 < 9) {
    					comboCount2++;
    				}
    				break;
    			case 46:
    				Util.playSfx(2);
    				// The budget is stored shifted by 12 bits. The gain is a tenth of baseMagic,
    				// capped at baseMagic << 12.
    				if(budget + (((baseMagic / 10) << 12)) > (baseMagic << 12)) {
    					budget += ((((baseMagic) << 12)) - budget);
    				} else {
    					budget += (((baseMagic / 10) << 12));
    				}
    				break;
    			case 47:
    				Util.playSfx(2);
    				ammo2 += (facingDir * ammoStep);
    				if(ammo2 > aRight)
    					ammo2 = aRight;
    				break;
    			case 48:
    				Util.playSfx(2);
    				bombs += (facingDir * difficulty);
    				if(bombs > baseCharm)
    					bombs = baseCharm;
    				break;
    			case 49:
    				Util.playSfx(2);
    				hitTimer++;
    				break;
    			}
    			// Effects attached to the pickup are cancelled before the slot is freed, so none
    			// keep pointing at a reused slot.
    			cancelEffectsOwnedBy(Actor.indexOf(collider));
    			collider.inUse = false;
    		}
    	}
    	
    	if(brightness != 0 && (Background.tick & 1) == 0) {
    		brightness--;
    	}
    	
    	// Horizontal bounds keep a 47104 margin from 0 and from coinCountMax.
    	if(player.posX < 47104 && flashed != 10) {
    		player.posX = 47104;
    		player.accelX = 0;
    		player.velX = 0;
    		player.targetVelX = 0;
    	} else if(player.posX > coinCountMax - 47104 && flashed != 10) {
    		player.posX = coinCountMax - 47104;
    		player.accelX = 0;
    		player.velX = 0;
    		player.targetVelX = 0;
    	}
    	
    	// Vertical bounds are 98304..831488, skipped during the entry fall (state -1).
    	if((flashed != 10 || player.state == 6) && player.state != -1) {
    		if(player.posY < 98304) {
    			player.posY = 98304;
    			player.accelY = 0;
    			player.velY = 0;
    			player.targetVelY = 0;
    		} else if(player.posY > 831488) {
    			player.posY = 831488;
    			player.accelY = 0;
    			player.velY = 0;
    			player.targetVelY = 0;
    		}
    	}
    	
    	if(enemyCount2 > 0) {
    		--enemyCount2;
    	}
    	
    	if(cooldown > 0) {
    		--cooldown;
    	}
    	
    	switch(player.state) {
	    	case 8:
	    		// State 8 lasts 2 s (timed by frameTime2) before turning into state 5, with random
	    		// spawns on about 20% of frames.
	    		if(System.currentTimeMillis() - frameTime2 > 2000L) {
	    			player.state = 5;
	    		} else if(player.state == 8) {
	    			int rS = Util.randRange(0, 10);
	    			if(rS < 2) {
	    				spawnSimple(1, player.posX, player.posY);
	    			}
	    		}
	    		break;
	    		
	    	case 1:
	    		// States 1 and 2 return to idle when the held direction is released, unless a
	    		// forced action keeps them going.
	    		if (!instance.hasGameFlag(KEY_LEFT_MASK) || flashed == 10) {
		            if (!forcedActions[0]) {
		                player.state = 0;
		                player.setFrameRange((short)2, (short)2, (short)0, (byte)1, (byte)2, 12);
		                player.targetVelX = 0;
		                player.accelX = 2560;
		                if (player.velX > 0) {
		                    player.velX = 0;
		                }
		            }
	        	}
	        	break;
	        case 2:
	        	if (!instance.hasGameFlag(FLAG_JUMP) || flashed == 10) {
	                if (!forcedActions[1]) {
	                    player.state = 0;
	                    player.setFrameRange((short)5, (short)5, (short)3, (byte)1, (byte)2, 12);
	                    player.targetVelX = 0;
	                    player.accelX = -2560;
	                    if (player.velX < 0) {
	                        player.velX = 0;
	                    }
	                }
	            }
	            break;
	        case 3:
	        	// The dash ends when the target frame is reached. Its cost is charged only then,
	        	// and its time is stored for the 5 s cooldown.
	        	if(player.frame == nextAnim) {
	        		player.state = 0;
	        		achievements[0] = System.currentTimeMillis();
	        		if(!godMode) {
	        			budget -= bombCost << 12;
	        		}
	        	}
	        	// The dash brakes on its last frame in either direction, with the speed decaying
	        	// by 1/8 each frame.
	        	if (player.targetVelX > 0 && player.frame == 13 || (player.targetVelX < 0 && player.frame == 7)) {
	                player.targetVelX = 0;
	                player.accelX = -player.velX >> 3;
	            }
	        	break;
	        case 4:
	        	// Jump frames 16, 18, 20 and 22 shape the arc: a fast drop, then a slow one, then
	        	// a rise, then landing.
	        	switch(player.frame) {
	        		case 16:
	        			player.targetVelY = 2048 << 3;
                    	player.accelY = 1 << 11;
	        			break;
	        		case 18:
	        			player.targetVelY = 1 << 10;
                    	player.accelY = 1 << 10;
	        			break;
                    case 20:
                    	player.targetVelY = -(1 << 13);
                    	player.accelY = -(1 << 9);
                    	break;
                    case 22:
                    	// On level 8 during a flashed pass the jump repeats without cost, looping
                    	// the animation.
                    	if(level != 8 || flashed != 10) {
                    		if(!godMode) {
                    			budget -= cameraMinX << 12;
                    		}
                    	}
                    	achievements[1] = System.currentTimeMillis();
                    	if(level == 8 && flashed == 10) {
        	        		player.state = 4;
        	        		player.setFrameRange((short)14, (short)14, (short)22, (byte)1, (byte)2, 12);
        	        		player.velY = -8192;
        	        		player.targetVelY = -12288;
        	        		player.accelY = -1024;
        	        	} else {
        	        		player.state = 0;
        	        		player.targetVelY = 0;
        	        		player.accelY = -(1 << 11);
        	        	}
                    	break;
	        	}
	        	break;
	        case 9:
	        	// The death animation has ended. deathCounter is a lives count: below -1 ends the
	        	// game, -1 gives a continue screen, otherwise the player respawns.
	        	if(player.frame == nextAnim && flashed != 10) {
	        		--deathCounter;
	        		if(deathCounter < -1) {
                        endingType = 6;
                        startLevel(10, false, -1);
                        setMenuState((short)2, 0);
                        Util.playSfx(7);
                        currentScroll = (itemCount = 0);
                        deathCounter = 0;
                        break;
                    } else if(deathCounter < 0) {
                        startLevel(10, false, -1);
                        if (difficulty3 != 2) {
                            init((byte)47);
                            endingType = 4;
                            deathCounter = 0;
                        } else {
                            init((byte)52);
                        }
                        phase = 6;
                        currentScroll = (itemCount = 0);
                        break;
	        		} else if (level == 6 && aimed) {
                        startLevel(10, false, -1);
                        init((byte)47);
                        endingType = 4;
                        phase = 6;
                        currentScroll = (itemCount = 0);
                        break;
                    }
	        		contrast++;
                    // Respawn gives 64 brightness frames of invulnerability and the same number
                    // for the cooldown.
                    brightness = 64;
                    player.inUse = true;
                    Actor.actors[0].inUse = true;
                    player.setMaxHealth(baseSpeed);
                    player.setFrameRange((short)0, (short)0, (short)0, (byte)1, (byte)1, 12);
                    digging = false;
                    budget = baseMagic << 12;
                    player.state = -1;
                    player.velY = -12288;
                    player.targetVelY = -12288;
                    bonusPoints = 10;
                    player.posX = baseX + 360448;
                    player.posY = 1097728;
                    isClipped = false;
                    cooldown = brightness;
	        	}
	        	break;
	        case 5:
	        	enemyCount2 = 0;
	            mode = 0;
	            bonusTier = 0;
	            // The dying timer counts down to the death animation and spawns effects every 16
	            // ticks until then.
	            if (--player.timer == 0) {
	                nextAnim = 194;
	                player.setFrameRange((short)191, (short)191, (short)194, (byte)1, (byte)10, 12);
	                player.state = 9;
	                break;
	            }
	            if ((player.timer & 15) == 0) {
	                spawnSimple(6, player.posX + Util.randRange(-24, 24), player.posY + Util.randRange(-24, 24));
	            }
	            break;
	        case 10:
	        case 0:
	        	if(flashed == 10) {
	        		break;
	        	}
	            // Dash and jump moves need a direction tapped within the last 16 frames
	            // (enemyCount2) and bit 1 of flags clear. Each direction has its own cooldown.
	            if (enemyCount2 > 0 && (flags & 1) == 0) {
	                if ((!blockActions && instance.hasFlag(FLAG_JUMP) && mode == 2) || forcedActions[5]) {
	                    if (System.currentTimeMillis() - achievements[0] < 5000L && !forcedActions[5]) {
	                        nextAnim = 6;
	                        player.setFrameRange((short)6, (short)6, (short)6, (byte)1, (byte)4, 12);
	                        break;
	                    }
	                    if (forcedActions[5]) {
	                        forcedActions[5] = false;
	                    }
	                    nextAnim = 13;
	                    player.state = 3;
	                    player.setFrameRange((short)6, (short)6, (short)13, (byte)1, (byte)4, 12);
	                    player.velX = 2048;
	                    player.targetVelX = 4096;
	                    player.accelX = 512;
	                    flags |= 2;
	                    break;
	                } else if ((!blockActions && instance.hasFlag(KEY_LEFT_MASK) && mode == 1) || forcedActions[4]) {
	                    if (System.currentTimeMillis() - achievements[0] < 5000L && !forcedActions[4]) {
	                        nextAnim = 13;
	                        player.setFrameRange((short)13, (short)13, (short)13, (byte)1, (byte)4, 12);
	                        break;
	                    }
	                    if (forcedActions[4]) {
	                        forcedActions[4] = false;
	                    }
	                    nextAnim = 6;
	                    player.state = 3;
	                    player.setFrameRange((short)13, (short)13, (short)6, (byte) - 1, (byte)4, 12);
	                    player.velX = -2048;
	                    player.targetVelX = -4096;
	                    player.accelX = -512;
	                    flags |= 2;
	                    break;
	                } else if ((!blockActions && instance.hasFlag(BACK_BIT) && mode == 3) || forcedActions[6]) {
	                    // The jump cooldown is 10 s and, unlike the dashes, also applies to forced
	                    // jumps.
	                    if (System.currentTimeMillis() - achievements[1] < 10000L) {
	                        nextAnim = 14;
	                        player.setFrameRange((short)14, (short)14, (short)14, (byte)1, (byte)4, 12);
	                        break;
	                    }
	                    if (forcedActions[6]) {
	                        forcedActions[6] = false;
	                    }
	                    player.state = 4;
	                    player.setFrameRange((short)14, (short)14, (short)22, (byte)1, (byte)4, 12);
	                    player.velY = -8192;
	                    player.targetVelY = -12288;
	                    player.accelY = -1024;
	                    flags |= 0x4;
	                    break;
	                }
	            }
	            
	            // This starts the blast with attackStep 1. The next frame's ++ reaches 2, and step
	            // 3 plays the jump.
	            if (!blockActions && instance.hasFlag(2097152L) && hitTimer > 0 && (flags & 1) == 0) {
	                --hitTimer;
	                attackStep = 1;
	                final Actor spawnTable;
	                (spawnTable = Actor.spawnTable((short)40, player.posX, player.posY)).velY = -12288;
	                spawnTable.targetVelY = 0;
	                spawnTable.accelY = -(spawnTable.velY >> 6);
	                break;
	            }
	            if ((!blockActions && instance.hasGameFlag(KEY_LEFT_MASK)) || forcedActions[0]) {
	                if (forcedActions[0]) {
	                    forcedActions[0] = false;
	                }
	                player.state = 1;
	                player.setFrameRange((short)1, (short)1, (short)2, (byte)1, (byte)2, 12);
	                player.targetVelX = -coinsCollected;
	                player.accelX = -coinsCollected;
	                keyStates[2] = true;
	            } else if ((!blockActions && instance.hasGameFlag(FLAG_JUMP)) || forcedActions[1]) {
	                if (forcedActions[1]) {
	                    forcedActions[1] = false;
	                }
	                player.state = 2;
	                player.setFrameRange((short)4, (short)4, (short)5, (byte)1, (byte)2, 12);
	                player.targetVelX = coinsCollected;
	                player.accelX = coinsCollected;
	                keyStates[3] = true;
	            } else if ((!blockActions && instance.hasFlag(1024L) && ammo2 > 0 && (flags & 1) == 0 && controlsEnabled) || forcedActions[7]) {
	                autoFireTimer = false;
	                cameraLock = true;
	                // With sfxOn off, the key only picks a target. With it on, the key fires
	                // directly.
	                if (!Util.sfxOn) {
	                    if (forcedActions[7]) {
	                        forcedActions[7] = false;
	                    }
	                    activeItem2 = player.claimTarget();
	                    hasTarget = (activeItem2 != null);
	                } else {
	                    if (forcedActions[7]) {
	                        forcedActions[7] = false;
	                    }
	                    --ammo2;
	                    keyStates[9] = true;
	                    Actor.spawnTable((short)38, player.posX, player.posY);
	                }
	            } else if ((!blockActions && hasTarget && instance.hasFlag(8388608L) && ammo2 > 0 && (flags & 1) == 0 && controlsEnabled) || forcedActions[8]) {
	                if (forcedActions[8]) {
	                    forcedActions[8] = false;
	                }
	                autoFireTimer = false;
	                --ammo2;
	                keyStates[4] = true;
	                Actor.spawnTable((short)38, player.posX, player.posY);
	            } else if ((!blockActions && !autoFireTimer && instance.hasFlag(8L) && gearLevel > 0 && (flags & 1) == 0 && controlsEnabled) || forcedActions[10]) {
	                if (forcedActions[10]) {
	                    forcedActions[10] = false;
	                }
	                --gearLevel;
	                Actor.spawnTable((short)41, player.posX, player.posY);
	                facingLeft = true;
	                Actor.spawnTable((short)42, player.posX, player.posY);
	            }
	            // Holding the key arms digging; releasing it drops a bomb, spending one. It is not
	            // available on levels 1 and 4.
	            if ((flags & 1) == 0) {
	                if (!digging) {
	                    if (bombs > 0 && ((!blockActions && instance.hasGameFlag(33554432L) && controlsEnabled) || forcedActions[9]) && level != 1 && level != 4) {
	                        if (forcedActions[9]) {
	                            forcedActions[9] = false;
	                        }
	                        digging = true;
	                    }
	                    break;
	                }
	                if (!instance.hasGameFlag(33554432L) && !forcedActions[9]) {
	                    autoFireTimer = false;
	                    cameraLock = true;
	                    --bombs;
	                    digging = false;
	                    final Actor spawnTable;
	                    (spawnTable = Actor.spawnTable((short)40, player.posX, player.posY)).velY = -12288;
	                    spawnTable.targetVelY = 0;
	                    spawnTable.accelY = -(spawnTable.velY >> 6);
	                    break;
	                }
	                // While armed, isSoundOn reports whether anything lies in a 225280 square
	                // above the player.
	                isSoundOn = false;
	                int centerX = player.posX;
	                int centerY = player.posY - 294912;
	                if (Actor.findAt(2560, 0, centerX - 225280, centerY - 225280, centerX + 225280, centerY + 225280) != null) {
	                    isSoundOn = true;
	                }
	                break;
	            }
	            digging = false;
	            break;
	        case 6: {
	        	digging = false;
	        	// depth below the backdrop, clamped to 0..5
	        	int depthStep = (player.posY - (backdrop.posY + 253952)) / 49152;
	        	if (++depthStep < 0) {
	        		depthStep = 0;
	        	}
	        	if (depthStep > 5) {
	        		depthStep = 5;
	        	}
	        	// Shallower depth selects a higher frame, in the range 152..157.
	        	player.frame = (short)(152 + (5 - depthStep) & 0xff);
                player.flags &= ~0xc;
                // Deeper means slower steering. For example, depthStep 5 gives 14336, and
                // depthStep 1 gives 2867.
                if (depthStep != 0 && !aimed) {
                    if ((!blockActions && instance.hasGameFlag(FLAG_JUMP)) || forcedActions[1]) {
                        if (forcedActions[1]) {
                            forcedActions[1] = false;
                        }
                        player.targetVelX = 14336 / (6 - depthStep);
                        player.velX = player.targetVelX >> 2;
                        player.accelX = player.targetVelX >> 3;
                    }
                    else if ((!blockActions && instance.hasGameFlag(KEY_LEFT_MASK)) || forcedActions[0]) {
                        if (forcedActions[0]) {
                            forcedActions[0] = false;
                        }
                        player.targetVelX = -(14336 / (6 - depthStep));
                        player.velX = player.targetVelX >> 2;
                        player.accelX = player.targetVelX >> 3;
                    }
                    else {
                        player.posX -= counter * 2;
                        highlightIndex = 8192 / (6 - depthStep);
                        // counter eases 1/8 of the way toward the target each frame, making a
                        // drift the player must steer against.
                        if (counter < highlightIndex || counter > highlightIndex) {
                            counter += highlightIndex - counter >> 3;
                        }
                        player.targetVelX = 0;
                        player.accelX = -player.velX >> 4;
                    }
                    cameraSpeed = -2048;
                    break;
                }
                // At depth 0 the player is captured: it rides the backdrop, dies if it slips off,
                // and is centred 1024 per frame with a snap inside 2048.
                aimed = true;
                player.curSpeed = 0;
                player.accelY = 0;
                player.velY = cameraSpeed;
                player.targetVelY = cameraSpeed;
                player.posY -= currentScroll;
                player.posY += backdrop.velY;
                if (!player.collidesWith(0, 0, backdrop)) {
                    player.applyDamage(-1000);
                    break;
                }
                if (player.posX > backdrop.posX) {
                    player.posX -= 1024;
                    if (Math.abs(player.posX - backdrop.posX) < 2048) {
                        player.posX = backdrop.posX;
                    }
                }
                else if (player.posX < backdrop.posX) {
                    player.posX += 1024;
                    if (Math.abs(player.posX - backdrop.posX) < 2048) {
                        player.posX = backdrop.posX;
                    }
                }
                // Tick 10 spawns the effects. Tick 64 leaves through the menu state and resets the
                // camera.
                if (++player.timer == 10) {
                    addEffectOn((byte)12, player, 0, 1024, (byte)4);
                    addEffect((byte)12, player.posX + 4096, player.posY, 0, 1024, (byte)4);
                }
                else if (player.timer == 64) {
                    setMenuState((short)0, 0);
                    lastTick = 0L;
                    cameraSpeed = 0;
                }
                player.velX = 0;
                player.accelX = 0;
                player.targetVelX = 0;
	        	break;
	        }
	        case 7:
	        	// After this animation, auto-fire runs for 5 s from frameTime.
	        	if(player.frame == nextAnim) {
	        		player.state = 0;
	        		autoFireTimer = true;
	        		frameTime = System.currentTimeMillis();
	        	}
	        	break;
	        default:
	        	break;
    	}
    	if(flashed != 10 || player.state == 6) {
	    	switch(player.state) {
	    		case 0:
	    		case 1:
	    		case 2: {
	    			if((!blockActions && instance.hasGameFlag(FIRE_BIT)) || forcedActions[2]) {
	    				if (forcedActions[2]) {
	                        forcedActions[2] = false;
	                    }
	    				// Vertical keys set the target speed directly. Releasing one brakes only
	    				// if the target still points in that direction.
	    				player.targetVelY = -coinsCollected;
	    				if(player.targetVelY < player.velY) {
    						player.accelY = -coinsCollected;
    					} else {
    						player.accelY = coinsCollected;
    					}
	    				keyStates[0] = true;
	    			} else {
	    				if(player.targetVelY < 0) {
	    					player.targetVelY = 0;
	    					player.accelY = 2560;
	    				}
	    			}
	    			if((!blockActions && instance.hasGameFlag(BACK_BIT)) || forcedActions[3]) {
	    				if (forcedActions[3]) {
                            forcedActions[3] = false;
                        }
	    				player.targetVelY = coinsCollected;
	    				player.accelY = coinsCollected;
	    				keyStates[1] = true;
	    			} else {
	    				if(player.targetVelY > 0) {
	    					player.targetVelY = 0;
	    					player.accelY = -2560;
	    				}
	    			}
	    			break;
	    		}
	    		default:
	    			break;
	    	}
	    	 if(!autoFireTimer) {
		            if (player.state != 5 && player.state != 8 && player.state != 9 && player.state != 4 && eventCode == eventNone && controlsEnabled) {
		                // cursorX counts frames between shots, and reloads from cursorY. Once
		                // bonusUnlocked2 is set, shots need hasShield.
		                if (cursorX == 0) {
		                    cursorX = cursorY;
		                    if (bonusUnlocked2) {
		                        if (hasShield) {
		                            addBulletAt((byte)1, player.posX + 0, player.posY - 57344, 0, 28672, (short)64);
		                        }
		                    }
		                    else {
		                        addBulletAt((byte)1, player.posX + 0, player.posY - 57344, 0, 28672, (short)64);
		                    }
		                }
		                else {
		                    --cursorX;
		                }
		            }
		        }
	    }
    	
    	
    	// Any direction press needs budget above 20480, which is 5 in budget units, and no blast
    	// running. It records the direction for 16 frames for the dash and jump checks; these
    	// early returns end the frame.
    	if((!blockActions && instance.hasFlag(ANY_DIRECTION_MASK)) && budget > 20480 && attackStep == 0 && (backdrop == null || backdrop.type != 27)) {
    		enemyCount2 = 16;
    		if (!instance.hasFlag(131072L) && !instance.hasFlag(LEFT_KEY)) {
                if (instance.hasFlag(524288L) || instance.hasFlag(RIGHT_KEY)) {
                    mode = 2;
                    return;
                }
                mode = 3;
                return;
            }
            mode = 1;
            return;
    	}
    }
}
