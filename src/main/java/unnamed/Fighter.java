/*
 * Runs one fighter of a two-fighter duel as a numbered state machine over a MIDP Sprite. update
 * runs one tick of the current state: it sets sprite frames, steps x by moveSpeed, and most states
 * fall back to standing (state 0) when their frame count is reached. canAdvance and canRetreat
 * gate steps to the right and to the left on screen, not towards or away from the opponent.
 * decideAction reads timings and can call predictMove, which needs the moveHistory allocated only
 * when facingRight is false; chooseAttack maps a plain choice number to a state instead.
 * playAnimation must run before setPosition or update, since both use sprite.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.game.Sprite;

public final class Fighter extends Renderable {
	public boolean facingRight = true;

	/**
	 * State codes handled in updateState: 0 stand, 1 step right, 2 step left, 3 and 4 the two
	 * blocks, 11 to 13 strikes 1 to 3, 14 and 15 combos from plan 0 and plan 1, 21 pain, 22 dying,
	 * 23 dead, where update does nothing.
	 */
	public int state;

	public int health;

	public int maxHealth;

	public int energy;

	public int strike1Damage = 3;

	public int strike2Damage = 5;

	public int strike3Damage = 8;

	/**
	 * Two combo plans of strike codes 1 to 3. Slot 1 is matched against lastMove to start a combo,
	 * slot 2 is the first combo strike, and later slots follow as comboStep grows; slot 0 is not
	 * read here.
	 */
	public int[][] attackPlans;

	public int[] planLengths;

	public int comboTarget;

	/**
	 * Index into the running plan. decideAction sets it to 2 when a combo starts and adds one per
	 * later decision, and updateState reads it to pick each strike.
	 */
	public int comboStep = 1;

	public int olderMove = 0;

	public int previousMove = 0;

	/**
	 * Move codes held here and in olderMove and previousMove: 0 for a step left, 1 to 3 for
	 * strikes, 4 and 5 for the two blocks, as set by decideAction. predictMove reads the
	 * opponent's copies as moveHistory indexes.
	 */
	public int lastMove = 0;

	public Battlefield battlefield;

	private int stageRight;

	public int moveSpeed;

	/**
	 * Ticks spent in the current animation. setAnimation resets it, and each state ends when it
	 * reaches animLength, or 3 for blocks.
	 */
	public int frameCounter;

	public int animLength;

	public Sprite sprite;

	public int x;

	public int y;

	public int energyRate;

	/**
	 * Counts indexed by the opponent's olderMove, previousMove and lastMove. Each of these must
	 * stay in 0..5.
	 */
	public int[][][] moveHistory;

	public int predictedMove = 0;

	/**
	 * Compared with rolls of 0 to 99, so 100 lets every roll below attackBelow try a prediction.
	 */
	public int skill = 100;

	public Hashtable animations;

	public AnimSprite currentAnimation;

	/**
	 * Holds the bounds decideAction compares its rolls with, so it must be set before decideAction
	 * runs.
	 */
	public AttackTimings timings;

	/**
	 * True once a multi-tick state has called setAnimation, so later ticks advance frames instead
	 * of restarting; each state clears it when it ends.
	 */
	public boolean animStarted = false;

	public boolean wasHit = false;

	public Fighter(boolean facingRight, Battlefield battlefield) {
		this.facingRight = facingRight;
		// The history table is allocated only for the fighter not facing right.
		// predictMove depends on it being there.
		if (!this.facingRight) {
			this.moveHistory = new int[6][6][6];
			for (int i = 0; i < 6; i++)
				for (int j = 0; j < 6; j++)
					for (int k = 0; k < 6; k++)
						this.moveHistory[i][j][k] = 0;
		}
		this.battlefield = battlefield;
		this.attackPlans = new int[2][8];
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 8; j++)
				this.attackPlans[i][j] = 0;
		this.planLengths = new int[2];
		// designWidth is copied once here, so canAdvance keeps using the width seen at
		// construction.
		this.stageRight = this.battlefield.designWidth;
		this.moveSpeed = 6;
		this.energyRate = 100;
		// Starts well above the 4800 that canChain requires.
		this.energy = 10000;
		this.state = 0;
		this.animations = new Hashtable();
	}

	/**
	 * Keeps x and y in step with the sprite's position, as the movement helpers do.
	 */
	public final void setPosition(int newX, int newY) {
		this.x = newX;
		this.y = newY;
		this.sprite.setPosition(this.x, this.y);
	}

	/**
	 * Sets an animation's first frame and frame count by name; multi-frame animations then advance
	 * one frame per tick, so strike2 shows frames 12, 13 and 14. An unknown name only resets
	 * frameCounter.
	 */
	private void setAnimation(String animName) {
		if (animName.equals("stand")) {
			this.sprite.setFrame(0);
			this.animLength = 1;
		} else if (animName.equals("block1")) {
			this.sprite.setFrame(1);
			this.animLength = 1;
		} else if (animName.equals("block2")) {
			this.sprite.setFrame(2);
			this.animLength = 1;
		} else if (animName.equals("pain")) {
			this.sprite.setFrame(6);
			this.animLength = 1;
		} else if (animName.equals("go_forward")) {
			this.sprite.setFrame(3);
			this.animLength = 3;
		} else if (animName.equals("go_back")) {
			this.sprite.setFrame(5);
			this.animLength = 3;
		} else if (animName.equals("death")) {
			this.sprite.setFrame(6);
			this.animLength = 3;
		} else if (animName.equals("strike1")) {
			this.sprite.setFrame(9);
			this.animLength = 3;
		} else if (animName.equals("strike2")) {
			this.sprite.setFrame(12);
			this.animLength = 3;
		} else if (animName.equals("strike3")) {
			this.sprite.setFrame(15);
			this.animLength = 3;
		}
		this.frameCounter = 0;
	}

	/**
	 * Swaps in the sprite of the named AnimSprite and shows its frame 0. A name missing from
	 * animations leaves currentAnimation null, so the next line throws NullPointerException.
	 */
	public final void playAnimation(String animName) {
		this.currentAnimation = (AnimSprite) this.animations.get(animName);
		this.sprite = this.currentAnimation.sprite;
		this.sprite.setFrame(0);
		this.animLength = 1;
		this.frameCounter = 0;
	}

	public final void update() {
		this.updateState();
	}

	// Picks the next state; states 14 and 15 run a combo from attackPlans step by step
	public final void decideAction() {
		int roll = 0;
		if ((this.state != 14 && this.state != 15)
				|| this.comboStep >= this.comboTarget) {
			// Closing in comes first: whenever canRetreat holds and the battlefield is not
			// blocked, the fighter steps left. For a fighter not facing right, that means moving
			// towards the left fighter while their gap exceeds 30.
			if (canRetreat() && !this.battlefield.isBlocked()) {
				this.state = 2;
				this.lastMove = 0;
				return;
			}
			roll = this.battlefield.nextRandom();
			// With attackBelow 40 and blockBelow 70, rolls 70 to 99 stand still, 40 to 69 block
			// and 0 to 39 attack.
			if (roll >= this.timings.blockBelow) {
				this.state = 0;
				return;
			}
			if (roll >= this.timings.attackBelow) {
				int blockRoll = this.battlefield.nextRandom();
				// A second roll splits the blocks: below block1Below gives block1 (move 4),
				// otherwise block2 (move 5).
				if (blockRoll < this.timings.block1Below) {
					this.state = 3;
					this.lastMove = 4;
					return;
				}
				this.state = 4;
				this.lastMove = 5;
				return;
			}
			// The history-based pick applies only when skill is at least 30 and the roll is
			// below skill. Otherwise the roll is redrawn for the plain attack choice below.
			if (isAggressive() && roll < this.skill)
				this.predictedMove = predictMove();
			else {
				this.predictedMove = 0;
				roll = this.battlefield.nextRandom();
			}
			// A prediction of 0 falls through to the plain choice without a redraw, and since this
			// roll was already below attackBelow it still leads to an attack.
			if (this.predictedMove != 0) {
				// Predicted opponent moves map to replies: 1 gets strike3, 2 gets strike1 and 3
				// gets strike2.
				if (this.predictedMove == 1) {
					this.state = 13;
					this.lastMove = 3;
					return;
				}
				if (this.predictedMove == 2) {
					this.state = 11;
					this.lastMove = 1;
					return;
				}
				if (this.predictedMove == 3) {
					this.state = 12;
					this.lastMove = 2;
					return;
				}
				// Predicted moves 4 and 5 get the strikes used against 3 and 2.
				if (this.predictedMove == 4) {
					this.state = 12;
					this.lastMove = 2;
					return;
				}
				if (this.predictedMove == 5) {
					this.state = 11;
					this.lastMove = 1;
					return;
				}
			} else {
				// After a redraw the new roll may be at or above attackBelow, and then no state is
				// set, so the fighter keeps its current state.
				if (roll < this.timings.attackBelow) {
					int strikeRoll = this.battlefield.nextRandom();
					// A combo starts only when energy allows it, the opponent was just hit, and the
					// current lastMove matches the second slot of one of the plans.
					if (canChain() && strikeRoll < this.timings.skill - 40
							&& this.battlefield.leftFighter.wasHit
							&& (this.lastMove == this.attackPlans[0][1]
									|| this.lastMove == this.attackPlans[1][1])) {
						// This gives a target from 2 up to planLengths[0]. For example, with
						// planLengths[0] = 5, randomInt(4) plus 2 gives a value in 2..5. The
						// bound uses plan 0's length for both plans.
						this.comboTarget = this.battlefield
								.randomInt(this.planLengths[0] - 1) + 2;
						// Slot 1 was the move just made, so the combo continues from slot 2. When
						// lastMove matches slot 1 of both plans, plan 0 is chosen.
						this.comboStep = 2;
						if (this.lastMove == this.attackPlans[0][1]) {
							this.state = 14;
							if (this.attackPlans[0][2] == 1) {
								this.lastMove = 1;
								return;
							} else if (this.attackPlans[0][2] == 2) {
								this.lastMove = 2;
								return;
							} else if (this.attackPlans[0][2] == 3) {
								this.lastMove = 3;
								return;
							}
						} else {
							this.state = 15;
							if (this.attackPlans[1][2] == 1) {
								this.lastMove = 1;
								return;
							} else if (this.attackPlans[1][2] == 2) {
								this.lastMove = 2;
								return;
							} else if (this.attackPlans[1][2] == 3) {
								this.lastMove = 3;
								return;
							}
						}
					} else {
						// Rerolls until the value falls below strike3Below. It never ends unless
						// nextRandom can produce such a value.
						for (;;) {
							strikeRoll = this.battlefield.nextRandom();
							if (strikeRoll < this.timings.strike3Below)
								break;
						}

						// Bands: below strike1Below gives strike1, below strike2Below gives strike2,
						// and the rest below strike3Below gives strike3.
						if (strikeRoll < this.timings.strike1Below) {
							this.state = 11;
							this.lastMove = 1;
						} else {
							if (strikeRoll < this.timings.strike2Below) {
								this.state = 12;
								this.lastMove = 2;
							} else {
								this.state = 13;
								this.lastMove = 3;
							}
							return;
						}
					}
				}
			}
		} else {
			// Continues a combo by one step per decision until comboStep reaches comboTarget,
			// after which the next call takes the branch above. For example, comboTarget 4 gives
			// steps 3 and 4 here after the start at 2.
			this.comboStep++;
			if (this.state == 14) {
				if (this.attackPlans[0][this.comboStep] == 1) {
					this.lastMove = 1;
					return;
				} else if (this.attackPlans[0][this.comboStep] == 2) {
					this.lastMove = 2;
					return;
				} else if (this.attackPlans[0][this.comboStep] == 3) {
					this.lastMove = 3;
					return;
				}
			} else {
				if (this.attackPlans[1][this.comboStep] == 1) {
					this.lastMove = 1;
					return;
				} else if (this.attackPlans[1][this.comboStep] == 2) {
					this.lastMove = 2;
					return;
				} else if (this.attackPlans[1][this.comboStep] == 3)
					this.lastMove = 3;
			}
		}
	}

	/**
	 * Maps a choice to a state: below 2 stands, 2 gives strike3, 3 strike1, 4 strike2. Choice 5
	 * steps left unless the battlefield is blocked, then it gives strike2. Choice 6 steps left
	 * unless blocked, then picks strike1 or strike3 from randomInt(2). Other values leave the
	 * state unchanged, and no choice sets lastMove.
	 */
	public final void chooseAttack(int choice) {
		if (choice < 2)
			this.state = 0;
		else if(choice == 2)
			this.state = 13;
		else if(choice == 3)
			this.state = 11;
		else if(choice == 4)
			this.state = 12;
		else if(choice == 5) {
			if(!this.battlefield.isBlocked()) 
				this.state = 2;
			else 
				this.state = 12;
			return;
		}
		else if(choice == 6) {
			if(!this.battlefield.isBlocked()) 
				this.state = 2;
			else if(this.battlefield.randomInt(2) == 0)
				this.state = 11;
			else
				this.state = 13;
			return;
		}
	}

	// Records the opponent's last moves and returns the most frequent follow-up seen so far
	private int predictMove() {
		int maxCount = 0;
		// Records the triple ending at the opponent's lastMove, then reads the row keyed by
		// previousMove and lastMove, so the prediction is what followed that pair before. For
		// example, after the opponent went 1, 2, 3 once, a later pair 1, 2 finds count 1 at index
		// 3 and predicts 3.
		this.moveHistory[this.battlefield.leftFighter.olderMove][this.battlefield.leftFighter.previousMove][this.battlefield.leftFighter.lastMove]++;
		for (int i = 0; i < 6; i++)
			if (maxCount < this.moveHistory[this.battlefield.leftFighter.previousMove][this.battlefield.leftFighter.lastMove][i])
				maxCount = this.moveHistory[this.battlefield.leftFighter.previousMove][this.battlefield.leftFighter.lastMove][i];
		if (maxCount == 0)
			return 0;
		// Ties go to the lowest move code. An empty row also returns 0, the same value as a
		// predicted step left.
		for (int i = 0; i < 6; i++)
			if (maxCount == this.moveHistory[this.battlefield.leftFighter.previousMove][this.battlefield.leftFighter.lastMove][i])
				return i;
		return 0;
	}

	private void updateState() {
		if (this.state == 23)
			return;
		else if (this.state == 22) {
			// Dying shows frames 6, 7 and 8, since advanceFrame skips the first tick, then stays
			// in state 23 on the last frame.
			if (!this.animStarted) {
				this.setAnimation("death");
				this.animStarted = true;
			}
			this.frameCounter++;
			this.advanceFrame();
			if (this.frameCounter == this.animLength) {
				this.animStarted = false;
				this.state = 23;
			}
			
		} else if (this.state == 0) {
			// Standing resets the sprite to frame 0 on every tick.
			this.setAnimation("stand");
			this.animStarted = false;
		}
		else if (this.state == 1) {
			// State 1 moves right for both fighters. The facing only picks which end of frames 3
			// to 5 to start from, and stepForward walks through them in the matching direction.
			if (!this.animStarted) {
				if (this.facingRight)
					this.setAnimation("go_forward");
				else
					this.setAnimation("go_back");
				this.animStarted = true;
			}
			this.frameCounter++;
			this.stepForward();
			if (this.frameCounter == this.animLength) {
				this.animStarted = false;
				this.state = 0;
				this.frameCounter = 0;
			}
		}
		else if (this.state == 2) {
			if (!this.animStarted) {
				if (this.facingRight)
					this.setAnimation("go_back");
				else
					this.setAnimation("go_forward");
				this.animStarted = true;
			}
			this.frameCounter++;
			this.stepBack();
			if (this.frameCounter == this.animLength) {
				this.animStarted = false;
				this.state = 0;
				this.frameCounter = 0;
			}
		}
		else if (this.state == 3) {
			if (!this.animStarted) {
				this.setAnimation("block1");
				this.animStarted = true;
			}
			this.frameCounter++;
			// Blocks show a single frame but hold it for three ticks, because the end test uses 3
			// rather than animLength 1.
			if (this.frameCounter == 3) {
				this.animStarted = false;
				this.state = 0;
				this.frameCounter = 0;
			}
		}
		else if (this.state == 4) {
			if (!this.animStarted) {
				this.setAnimation("block2");
				this.animStarted = true;
			}
			this.frameCounter++;
			if (this.frameCounter == 3) {
				this.animStarted = false;
				this.state = 0;
				this.frameCounter = 0;
			}
		}
		else if (this.state == 11) {
			if (!this.animStarted) {
				this.setAnimation("strike1");
				this.animStarted = true;
			}
			this.frameCounter++;
			this.lungeStrike();
			if (this.frameCounter == this.animLength) {
				this.animStarted = false;
				this.state = 0;
				this.frameCounter = 0;
			}
		}
		else if (this.state == 12) {
			if (!this.animStarted) {
				this.setAnimation("strike2");
				this.animStarted = true;
			}
			this.frameCounter++;
			this.midStrike();
			if (this.frameCounter == this.animLength) {
				this.animStarted = false;
				this.state = 0;
				this.frameCounter = 0;
			}
		}
		else if (this.state == 13) {
			if (!this.animStarted) {
				this.setAnimation("strike3");
				this.animStarted = true;
			}
			this.frameCounter++;
			this.highStrike();
			if (this.frameCounter == this.animLength) {
				this.animStarted = false;
				this.state = 0;
				this.frameCounter = 0;
			}
		}
		else if (this.state == 21) {
			if (!this.animStarted) {
				this.setAnimation("pain");
				this.animStarted = true;
			}
			// Pain lasts one tick: the pain frame is set, the fighter is pushed away from the
			// opponent and the state returns to 0, whose next tick shows the stand frame.
			this.recoil();
			this.state = 0;
			this.animStarted = false;
			this.frameCounter = 0;	
		} else if (this.state == 14) {
			if (!this.animStarted) {
				if (this.attackPlans[0][this.comboStep] == 1)
					this.setAnimation("strike1");
				else if (this.attackPlans[0][this.comboStep] == 2)
					this.setAnimation("strike2");
				else if (this.attackPlans[0][this.comboStep] == 3)
					this.setAnimation("strike3");
				this.animStarted = true;
			}
			this.frameCounter++;
			if (this.attackPlans[0][this.comboStep] == 1)
				this.lungeStrike();
			else if (this.attackPlans[0][this.comboStep] == 2)
				this.midStrike();
			else if (this.attackPlans[0][this.comboStep] == 3)
				this.highStrike();
			if (this.frameCounter == this.animLength) {
				if (this.comboStep == this.planLengths[0])
					this.state = 0;
				this.animStarted = false;
				this.frameCounter = 0;
			}
		} else if (this.state == 15) {
			if (!this.animStarted) {
				if (this.attackPlans[1][this.comboStep] == 1)
					this.setAnimation("strike1");
				else if (this.attackPlans[1][this.comboStep] == 2)
					this.setAnimation("strike2");
				else if (this.attackPlans[1][this.comboStep] == 3)
					this.setAnimation("strike3");
				this.animStarted = true;
			}
			this.frameCounter++;
			if (this.attackPlans[1][this.comboStep] == 1)
				this.lungeStrike();
			else if (this.attackPlans[1][this.comboStep] == 2)
				this.midStrike();
			else if (this.attackPlans[1][this.comboStep] == 3)
				this.highStrike();
			if (this.frameCounter == this.animLength) {
				if (this.comboStep == this.planLengths[1])
					this.state = 0;
				this.animStarted = false;
				this.frameCounter = 0;
			}
		}
	}

	/**
	 * The right-facing fighter needs x + 30 below the right fighter's x before stepping, so with
	 * moveSpeed 6 a gap of 35 becomes 29. The other fighter needs x + 70 + moveSpeed within
	 * stageRight, allowing x up to 164 when stageRight is 240.
	 */
	public final boolean canAdvance() {
		if (this.facingRight) {
			if (this.x + 30 < this.battlefield.rightFighter.x)
				return true;
		} else if (this.x + 70 + this.moveSpeed <= this.stageRight)
			return true;
		return false;
	}

	/**
	 * The right-facing fighter keeps x from going below 0; the other needs a gap of more than 30
	 * to the left fighter.
	 */
	public final boolean canRetreat() {
		if (this.facingRight) {
			if (this.x >= this.moveSpeed)
				return true;
		} else if (this.x - this.battlefield.leftFighter.x > 30)
			return true;
		return false;
	}

	public final boolean canChain() {
		// Needs at least 4800 energy, skill of at least 50, and no combo already running.
		if (this.energy >= 4800 && this.skill >= 50
				&& this.state != 14 && this.state != 15)
			return true;
		return false;
	}

	private boolean isAggressive() {
		if (this.skill >= 30)
			return true;
		return false;
	}

	/**
	 * Moves right by moveSpeed when allowed and, on every tick but the first, steps the frame in
	 * the direction that matches the start frame chosen in updateState.
	 */
	private void stepForward() {
		if (this.canAdvance()) {
			this.sprite.move(this.moveSpeed, 0);
			this.x = this.x + this.moveSpeed;
		}
		if (this.frameCounter != 1)
			if (this.facingRight)
				this.sprite.nextFrame();
			else
				this.sprite.prevFrame();
	}

	private void stepBack() {
		if (this.canRetreat()) {
			this.sprite.move(-this.moveSpeed, 0);
			this.x = this.x - this.moveSpeed;
		}
		if (this.frameCounter != 1)
			if (this.facingRight)
				this.sprite.prevFrame();
			else
				this.sprite.nextFrame();
	}

	/**
	 * Used by strike1. On ticks 2 and 3 it moves towards the opponent by moveSpeed when there is
	 * room and advances the frame, so one strike can close up to 12 units at moveSpeed 6.
	 * midStrike and highStrike do the same.
	 */
	private void lungeStrike() {
		if (this.frameCounter != 1) {
			if (this.facingRight && this.canAdvance()) {
				this.sprite.move(this.moveSpeed, 0);
				this.x = this.x + this.moveSpeed;
			} else if (!this.facingRight && this.canRetreat()) {
				this.sprite.move(-this.moveSpeed, 0);
				this.x = this.x - this.moveSpeed;
			}
			this.sprite.nextFrame();
		}
	}

	private void midStrike() {
		if (this.frameCounter != 1) {
			if (this.facingRight && this.canAdvance()) {
				this.sprite.move(this.moveSpeed, 0);
				this.x = this.x + this.moveSpeed;
			} else if (!this.facingRight && this.canRetreat()) {
				this.sprite.move(-this.moveSpeed, 0);
				this.x = this.x - this.moveSpeed;
			}
			this.sprite.nextFrame();
		}
	}

	private void highStrike() {
		if (this.frameCounter != 1) {
			if (this.facingRight && this.canAdvance()) {
				this.sprite.move(this.moveSpeed, 0);
				this.x = this.x + this.moveSpeed;
			} else if (!this.facingRight && this.canRetreat()) {
				this.sprite.move(-this.moveSpeed, 0);
				this.x = this.x - this.moveSpeed;
			}
			this.sprite.nextFrame();
		}
	}

	/**
	 * Pushes the fighter one moveSpeed step away from the opponent if there is room.
	 */
	private void recoil() {
		if (this.facingRight) {
			if (this.canRetreat()) {
				this.sprite.move(-this.moveSpeed, 0);
				this.x = this.x - this.moveSpeed;
			}
		} else if (this.canAdvance()) {
			this.sprite.move(this.moveSpeed, 0);
			this.x = this.x + this.moveSpeed;
		}
	}

	/**
	 * Used only by the death state; the first tick keeps the start frame set by setAnimation.
	 */
	private void advanceFrame() {
		if (this.frameCounter != 1)
			this.sprite.nextFrame();
	}
}
