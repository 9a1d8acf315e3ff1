/*
 * Runs a turn-based fight between the player sprite and one monster on a 176x220 area. setup
 * builds two 8x10 tile layers from the current map id, loads menu images and seeds the HP and MP
 * figures. Menu keys go through handleInput and handleKey, or through the item and skill
 * callbacks, and each choice sets state, subAction and subState. tick calls updateState, which
 * moves the fight forward using frame counters and the Actor's needsRefresh and turnEnded flags,
 * while paint draws the scene and then paintState, which also advances two states. At stateEnd the
 * outcome (1 enemy HP gone, 2 player HP gone, 3 escaped) is queued for the server and the fight is
 * left, and finishBattle then resets the monster slot.
 */
package app.ui;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import app.command.CommandQueue;
import app.config.GameConfig;
import app.config.UiRenderer;
import app.game.BugbearSprite;
import app.game.GameWorld;
import app.game.PlayerSprite;
import app.game.Task;
import app.game.entity.ItemRecord;
import app.game.entity.Record;
import app.game.entity.Skill;
import app.net.PacketWriter;
import game.client.res.ImageCache;
import game.client.store.RecordFile;
import prirevel.GameCanvasView;

public class FightScene {
	/**
	 * Numeric state codes set in the constructor. updateState, paintState and isShowing switch on
	 * the literal values (20, 25, 30, 35, 36, 75, 80, 85, 86), so any value changed here must also
	 * be changed in those switches.
	 */
	public final byte stateDamage;
	public final byte stateAttack;
	public final byte stateEnemyTurn;
	public final byte stateHitResult;
	public final byte stateShow;
	public final byte stateStart;
	public final byte stateRunStart;
	public final byte stateFightRound;
	public final byte stateHealText;
	public final byte stateHealShow;
	public final byte stateSkillPick;
	public final byte stateEnd;
	public final byte stateFleeCheck;
	public final byte stateTargetHit;
	public final byte stateSkillHit;
	public final byte stateRunAway;
	public final byte stateSkillRun;
	public static final boolean debugEnabled = false;
	private BugbearSprite role;
	private PlayerSprite player = null;
	/**
	 * Handshake with handleInput: paint sets painting to 1 while it draws, and handleInput waits
	 * for 0 and then sets paintBlocked to 1 so that paint returns at once while a key changes
	 * state.
	 */
	int paintBlocked;
	int painting;
	public boolean battleOver;
	private boolean escaped;
	private boolean effectActive;
	private boolean escapeSuccess;
	public boolean loading;
	public boolean enemyHidden;
	/**
	 * Animates both combatants. updateState polls its needsRefresh flag (animation finished) and
	 * turnEnded flag (damage still to apply) to decide when to move on, and clears both itself.
	 */
	public Actor fighter;
	private int maxSlots;
	private int hpHeal;
	private int mpHeal;
	private int textY;
	private int playerAtk;
	/**
	 * Enemy HP kept by this scene. It starts at role.hp in setup, is lowered by hitEnemy,
	 * applySkillHit and applyMultiHit, and state 35 ends the fight with outcome 1 once it is at or
	 * below 0.
	 */
	private int enemyHpLeft;
	private int enemyMp;
	private int playerDef;
	private int subState;
	private int damageShown;
	private int damageTextY;
	private int enemyMaxHp;
	private int maxMp;
	private int hitIndex;
	/**
	 * Per-hit tables for applyMultiHit, indexed by hitIndex: divisor, defense multiplier and
	 * attack multiplier. setup allocates four entries each.
	 */
	private int[] hitDamages;
	private int[] hitRates;
	private int[] hitAtk;
	public int roundCount;
	private int stepCount;
	private int stepIndex;
	/**
	 * Fight gauge value. Menu actions add to it or subtract from it through setProgress, and
	 * drawTopBar and getLevelIndex read it against maxProgress split into barSegments equal parts.
	 */
	private int progress;
	private int frameCount;
	/**
	 * Battle map of 8 columns by 10 rows of 24-pixel cells. setup builds its TiledLayers with the
	 * same numbers written as literals, so both places must agree.
	 */
	public final byte cellH;
	public final byte cellW;
	public final byte mapCols;
	public final byte mapRows;
	public int state;
	private int actionCount;
	private int hitRoll;
	private int halfH;
	private int imgW;
	private int skillPower;
	private int maxProgress;
	private int skillBase;
	private int pillarX;
	private int pillarY;
	private int playerDamage;
	private int textY2;
	public int subAction;
	/**
	 * Animation code of the pending action. FightLoader compares it with savedCode to decide
	 * whether the previous subAction can be reused.
	 */
	private int fightCode;
	private int lastIndex;
	public int savedAction;
	private int savedCode;
	private int fightLevel;
	/**
	 * Offsets added to every coordinate in drawRoller. shake accumulates them, which makes the
	 * whole menu move.
	 */
	private int shakeX;
	private int shakeY;
	private int skillUsed;
	private int barSegments;
	/**
	 * Menu lock. The value is -1 before setup and after finishBattle, and 0 when the menu accepts
	 * keys and the roller is drawn. handleKey, castSkill and the callbacks set it to non-zero
	 * values (1 action, 2 skill or equipment, 3, 4 bag). handleInput only forwards keys while it
	 * is 0.
	 */
	public int busy;
	/**
	 * Result read at stateEnd: 1 when enemy HP reached 0, 2 when player HP reached 0, 3 when the
	 * escape succeeded.
	 */
	public int outcome;
	/**
	 * Row-major cell values for the field and object layers, 80 entries each (8 x 10). setup fills
	 * them according to the map id.
	 */
	private int[] tileIds;
	private int[] tileTypes;
	private int selectedSlot;
	private Image iconImg;
	private Image digitImg;
	private Image barImg;
	private Image portraitImg;
	private Image textImg;
	private Image nameImg;
	private Image bgImg;
	public Image battleImg;
	public Image fightingImg;
	public Image enemyImg;
	private Image enemyPicImg;
	/**
	 * Kind of the pending action: 1 for a plain attack (handleKey) and 2 for a skill (castSkill).
	 * FightLoader turns it into subAction 50 or 60, and -1 means nothing has been chosen yet.
	 */
	byte roundType;
	private GameCanvasView game;
	private FightLoader loader;
	private TiledLayer fieldLayer;
	private TiledLayer objLayer;
	public Vector items;

	/**
	 * Only fixes codes and defaults. No battle is ready until setup supplies the player and the
	 * monster, and paint, updateState and finishBattle all dereference objects that setup creates.
	 */
	public FightScene(GameCanvasView game) {
		this.role = null;
		this.loader = null;
		this.stateStart = 20;
		this.stateFleeCheck = 25;
		this.stateFightRound = 26;
		this.stateAttack = 30;
		this.stateHitResult = 35;
		this.stateEnemyTurn = 36;
		this.stateSkillPick = 40;
		this.stateRunStart = 50;
		this.stateSkillRun = 51;
		this.stateRunAway = 55;
		this.stateTargetHit = 60;
		this.stateSkillHit = 65;
		this.stateDamage = 70;
		this.stateShow = 75;
		this.stateHealText = 80;
		this.stateHealShow = 85;
		this.stateEnd = 86;
		this.outcome = 0;
		this.mapCols = 8;
		this.mapRows = 10;
		this.cellW = 24;
		this.cellH = 24;
		this.roundCount = 0;
		this.hpHeal = 0;
		this.mpHeal = 0;
		this.textY = 0;
		this.effectActive = false;
		this.lastIndex = -1;
		this.hitIndex = 0;
		this.skillBase = 1;
		this.hitRoll = 1;
		this.skillPower = 1;
		this.hitAtk = null;
		this.hitRates = null;
		this.hitDamages = null;
		this.game = null;
		this.busy = -1;
		this.fightCode = 0;
		this.savedCode = 0;
		this.savedAction = 0;
		this.progress = 0;
		this.maxProgress = 0;
		this.barSegments = 0;
		this.fightLevel = 0;
		this.stepIndex = 0;
		this.stepCount = 0;
		this.shakeX = 0;
		this.shakeY = 0;
		this.pillarX = -72;
		this.pillarY = 172;
		this.skillUsed = 0;
		this.escaped = false;
		this.loading = false;
		this.maxSlots = 0;
		this.battleOver = false;
		this.tileIds = null;
		this.tileTypes = null;
		this.fieldLayer = null;
		this.objLayer = null;
		this.roundType = -1;
		this.paintBlocked = 0;
		this.painting = 0;
		this.game = game;
	}

	/**
	 * battle end callback
	 */
	public void finishBattle() {
		// Needs setup to have run first, because fighter, role and player are dereferenced here.
		// The scene returns to the idle state and busy -1, which blocks the menu.
		this.busy = -1;
		this.progress = 0;
		this.frameCount = 0;
		this.actionCount = 0;
		this.state = this.stateStart;
		this.subAction = 0;
		this.subState = 0;
		this.fighter.releaseResources();
		this.fighter = null;
		this.role.clearFrames();
		// Marks the fought monster's slot, chosen by player.targetIndex, as -1 in the monster's
		// state table.
		this.role.states[this.player.targetIndex] = -1;
		// Respawn delay chosen from the monster group label. A label not listed here keeps
		// whatever respawnTime the monster already had.
		if (this.role.label.equals("11")) {
			this.role.respawnTime = 15;
		} else if (this.role.label.equals("12")) {
			this.role.respawnTime = 30;
		} else if (this.role.label.equals("13")) {
			this.role.respawnTime = 50;
		} else if (this.role.label.equals("14")) {
			this.role.respawnTime = 70;
		} else if (this.role.label.equals("21")) {
			this.role.respawnTime = 250;
		} else if (this.role.label.equals("22")) {
			this.role.respawnTime = 300;
		} else if (this.role.label.equals("23")) {
			this.role.respawnTime = 350;
		} else if (this.role.label.equals("31")) {
			this.role.respawnTime = 300;
		} else if (this.role.label.equals("32")) {
			this.role.respawnTime = 280;
		} else if (this.role.label.equals("33")) {
			this.role.respawnTime = 380;
		} else if (this.role.label.equals("41")) {
			this.role.respawnTime = 420;
		} else if (this.role.label.equals("42")) {
			this.role.respawnTime = 450;
		} else if (this.role.label.equals("43")) {
			this.role.respawnTime = 500;
		} else if (this.role.label.equals("44")) {
			this.role.respawnTime = 500;
		} else if (this.role.label.equals("45")) {
			this.role.respawnTime = 400;
		} else if (this.role.label.equals("46")) {
			this.role.respawnTime = 600;
		}
		// Moves the monster slot back to its spawn point and deactivates it, then records the
		// index in defeatedMonsters.
		this.role.posX[this.player.targetIndex] = this.role.spawnX[this.player.targetIndex];
		this.role.posY[this.player.targetIndex] = this.role.spawnY[this.player.targetIndex];
		this.role.activeFlags[this.player.targetIndex] = false;
		GameWorld.getInstance().defeatedMonsters.addElement(new Integer(this.player.targetIndex));
		// Every group except "902" flags respawnPending on the canvas. For "902" a loss (outcome
		// 2) reactivates the slot at once.
		if (!this.role.label.equals("902")) {
			this.game.respawnPending = true;
		} else if (this.outcome == 2) {
			this.role.activeFlags[this.player.targetIndex] = true;
		}
		this.player.resetState();
		this.items = null;
		this.loader = null;
		GameWorld.getInstance().endFight();
	}

	private void hitEnemy() {
		// Damage is a random value between player attackPower and player defense, minus the
		// monster's defense, plus 1, with a minimum of 1. For example, attack 10, defense 14 and
		// monster defense 8 give a roll of 10..14 and damage of 3..7.
		this.damageShown = this.randomRange(this.player.attackPower, this.player.defense) - this.role.defense + 1;
		System.out.println("Bug伤害::" + this.damageShown);
		if (this.damageShown <= 0) {
			this.damageShown = 1;
		}
		// For group "902" the damage figure is only displayed: a HUD flag of 0 for this target
		// empties enemy HP, and any other flag leaves it unchanged.
		if (GameWorld.getInstance().monsterGroup.label.equals("902")) {
			System.out.println(this.player.targetIndex + "    ]]]]]");
			if (this.game.hud.flags[this.player.targetIndex] == 0) {
				this.enemyHpLeft = 0;
			} else {
				this.enemyHpLeft -= 0;
			}
		} else {
			this.enemyHpLeft -= this.damageShown;
		}
		// Hands the remaining enemy HP to the monster sprite.
		this.role.setTargetX(this.enemyHpLeft);
	}

	private boolean rollEscape() {
		// The unsigned shift makes the random int non-negative, so the remainder falls in 0..99
		// and the escape succeeds in about half of the attempts.
		return (new Random().nextInt() >>> 1) % 100 < 50;
	}

	private void hitPlayer(int kind) {
		// Player defence is rolled between minDefence and maxDefence. Damage is the monster's
		// moveCount minus that roll plus 1, at least 1. For example, moveCount 20 with defence
		// 12..15 gives 6..9.
		int defense = this.randomRange(this.player.minDefence, this.player.maxDefence);
		this.playerDamage = this.role.moveCount - defense + 1;
		System.out.println("Player伤害::" + this.playerDamage);
		if (this.playerDamage <= 0) {
			this.playerDamage = 1;
		}
		int hp = this.player.getHp();
		// For group "902" a HUD flag of 1 knocks the player to 0 HP, and any other flag leaves HP
		// unchanged.
		if (GameWorld.getInstance().monsterGroup.label.equals("902")) {
			if (this.game.hud.flags[this.player.targetIndex] == 1) {
				hp = 0;
			} else {
				hp -= 0;
			}
		} else {
			hp -= this.playerDamage;
		}
		this.player.setHp(hp);
		// Needs getMaxHp to be non-zero. With HP 45 of 60, for example, the HUD bar is set to 75
		// percent.
		int percent = this.player.getHp() * 100 / this.player.getMaxHp();
		GameWorld.getInstance().client.hud.setBarPercent(percent);
	}

	/**
	 * state machine tick
	 */
	public void updateState() {
		switch (this.state) {
		// State 25 is a hub, and subAction picks the step: 40 shows the escape result, 50 waits on
		// a plain attack, 51 starts the loader, 60 waits on a skill, and 65 plays a multi-hit.
		case 25:
			switch (this.subAction) {
			// Shows the escape result for 20 ticks. A success ends the fight with outcome 3, and a
			// failure hands the turn to the monster's attack (state 30, subState 70).
			case 40:
				if (this.escapeSuccess) {
					if (this.frameCount < 20) {
						++this.frameCount;
						break;
					}
					this.outcome = 3;
					this.state = this.stateEnd;
					this.frameCount = 0;
					break;
				}
				if (this.frameCount < 20) {
					++this.frameCount;
					break;
				}
				this.state = this.stateAttack;
				this.fighter.state = 2;
				this.fighter.battle.setSpeed((byte) 1);
				this.subState = 70;
				this.frameCount = 0;
				break;
			case 50:
				// Waits for the animation to finish. The turnEnded check applies the damage only
				// once, even if several ticks see needsRefresh.
				if (this.fighter.needsRefresh) {
					if (this.fighter.turnEnded) {
						this.hitEnemy();
						this.fighter.turnEnded = false;
					}
					this.state = this.stateHitResult;
					this.subAction = 0;
				}
				break;
			case 51:
				// Starts a FightLoader only once per action, because loading stays true until
				// handleKey or castSkill clears it. The earlier loader thread is joined before a
				// new one is created.
				if (!this.loading) {
					this.loading = true;
					try {
						this.loader.join();
					} catch (Exception e) {
					}
					this.loader = null;
					System.gc();
					this.loader = new FightLoader(this);
					this.loader.start();
				}
				break;
			case 60:
				if (this.fighter.needsRefresh) {
					if (this.fighter.turnEnded) {
						this.applySkillHit();
						this.fighter.turnEnded = false;
					}
					this.state = this.stateHitResult;
					this.subAction = 0;
				}
				break;
			case 65:
				// Each turnEnded applies one hit and restarts the floating damage text at y 105.
				// When the animation reports needsRefresh, the multi-hit counters and the player's
				// hit tracking are reset before the hit result is shown. Otherwise the text rises
				// 2 pixels per tick.
				if (this.fighter.turnEnded) {
					this.applyMultiHit();
					this.effectActive = true;
					this.damageTextY = 105;
					this.fighter.turnEnded = false;
					break;
				}
				if (this.fighter.needsRefresh) {
					this.state = this.stateHitResult;
					this.subAction = 0;
					this.lastIndex = -1;
					this.hitIndex = 0;
					this.player.flagN = false;
					this.player.mobIndex = -1;
					this.player.hitCount = 0;
					this.player.kills = 0;
					this.effectActive = false;
					this.damageTextY = 105;
					break;
				}
				if (this.effectActive) {
					this.damageTextY -= 2;
				}
				break;
			default:
				break;
			}
			break;
		case 30:
			switch (this.subState) {
			// Monster attack: once its animation ends, the damage is applied once, the gauge gains
			// 20 and the enemy-turn display (state 36) follows.
			case 70:
				if (this.fighter.needsRefresh) {
					if (this.fighter.turnEnded) {
						if (!this.fighter.enemyTurn) {
							this.hitPlayer(1);
						} else {
							this.hitPlayer(1);
						}
						this.fighter.turnEnded = false;
						this.setProgress(this.getProgress() + 20);
					}
					this.state = this.stateEnemyTurn;
					this.subState = 0;
				}
				break;
			default:
				break;
			}
			break;
		case 35:
			// Lets the damage number float for 20 ticks before checking for a win. After that the
			// fight ends with outcome 1, or the monster attacks next through enterAttack.
			if (this.frameCount < 20) {
				++this.frameCount;
				--this.damageTextY;
				break;
			}
			if (this.enemyHpLeft <= 0) {
				this.outcome = 1;
				this.state = this.stateEnd;
				this.subAction = 0;
				this.fighter.needsRefresh = false;
				this.fighter.enemyTurn = false;
				this.frameCount = 0;
				this.damageTextY = 95;
				break;
			}
			if (this.fighter.dead) {
				this.fighter.dead = false;
			}
			this.enterAttack();
			this.fighter.needsRefresh = false;
			this.fighter.enemyTurn = false;
			this.frameCount = 0;
			this.damageTextY = 95;
			break;
		case 36:
			// Shows the player's damage for 20 ticks. Then one of three things happens: a defeat
			// ends with outcome 2, a fighter that is not dead returns to the idle menu (busy 0,
			// state 20), or a dead fighter goes on to the multi-hit step (25 / 65).
			if (this.frameCount < 20) {
				++this.frameCount;
				--this.textY2;
				break;
			}
			if (this.player.getHp() <= 0) {
				this.outcome = 2;
				this.state = this.stateEnd;
				this.subAction = 0;
				this.frameCount = 0;
				this.textY2 = 95;
				this.fighter.needsRefresh = false;
				this.fighter.enemyTurn = false;
				// On defeat, player HP and enemy HP are both set to 1 before the end state is
				// processed.
				this.player.setHp(1);
				this.enemyHpLeft = 1;
				break;
			}
			if (!this.fighter.dead) {
				this.subState = 0;
				this.frameCount = 0;
				this.textY2 = 95;
				this.fighter.needsRefresh = false;
				this.fighter.enemyTurn = false;
				this.busy = 0;
				this.state = this.stateStart;
				break;
			}
			this.subState = 0;
			this.frameCount = 0;
			this.textY2 = 95;
			this.fighter.needsRefresh = false;
			this.state = this.stateFleeCheck;
			this.subAction = this.stateSkillHit;
			break;
		case 80:
			// Waits for the heal animation, then hands over to state 85. frameCount is started at
			// 1 so that the counter in paintState runs a full cycle.
			if (this.fighter.needsRefresh) {
				this.player.animState = 4;
				this.state = this.stateHealShow;
				this.frameCount = 1;
				this.fighter.needsRefresh = false;
			}
			break;
		case 86:
			// Runs on every tick while state is 86. For group "902" the outcome is also passed to
			// the HUD, and a win sets showStoneWin.
			if (GameWorld.getInstance().monsterGroup.label.equals("902")) {
				this.game.hud.turn = this.outcome;
				this.game.hud.menuState = 2;
				this.game.hud.gameOver = true;
			}
			if (this.outcome == 1) {
				if (GameWorld.getInstance().monsterGroup.label.equals("902")) {
					this.game.showStoneWin = true;
				}
				if (!GameWorld.getInstance().monsterGroup.label.equals("902")) {
					// A win outside "902" reports drops, notes the kill in the chat buffer,
					// advances quest counters when the player has a task list, sends any collected
					// items and leaves the fight.
					this.sendDrops(this.role.label);
					String message = "你杀死了:" + this.role.labels[this.player.targetIndex] + ",";
					this.game.chatBuffer.append(message);
				}
				if (GameWorld.getInstance().player.routeNodes != null) {
					this.updateQuestProgress(this.role.label);
				}
				if (this.items != null && this.items.size() != 0) {
					GameWorld.getInstance().sendItemList(this.items);
				}
				GameWorld.getInstance().client.exitFight();
				break;
			}
			// A defeat reports the result packet and the chat line before items are sent and the
			// fight is left. An escape (3) only sends items and leaves.
			if (this.outcome == 2) {
				if (GameWorld.getInstance().monsterGroup.label.equals("902")) {
					this.game.tipCode = 34;
					this.game.showTip = true;
				}
				this.reportResult();
				this.game.chatBuffer.append("你被" + this.role.labels[this.player.targetIndex] + "打败了,");
				if (this.items != null && this.items.size() != 0) {
					GameWorld.getInstance().sendItemList(this.items);
				}
				GameWorld.getInstance().client.exitFight();
				break;
			}
			if (this.outcome == 3) {
				if (this.items != null && this.items.size() != 0) {
					GameWorld.getInstance().sendItemList(this.items);
				}
				GameWorld.getInstance().client.exitFight();
			}
			break;
		default:
			break;
		}
	}

	public void paintState(Graphics g) {
		// Draws the per-state overlays. It also advances states 75 and 85, because their frame
		// counters are stepped here on each paint rather than in updateState.
		g.setColor(255, 0, 0);
		g.setClip(0, 0, 176, 220);
		switch (this.state) {
		case 25:
			switch (this.subAction) {
			case 40:
				// The escape message is drawn every paint while updateState counts its 20 ticks,
				// and both sprites are advanced one frame each time.
				UiRenderer.getInstance().drawFrame(g);
				if (this.escapeSuccess) {
					g.setColor(0);
					UiRenderer.getInstance().drawText(g, "逃跑成功", 50, 115, 16776960, 0);
					((Sprite) this.player).nextFrame();
					((Sprite) this.role).nextFrame();
					break;
				}
				g.setColor(0);
				UiRenderer.getInstance().drawText(g, "逃跑失败", 50, 115, 16776960, 0);
				((Sprite) this.player).nextFrame();
				((Sprite) this.role).nextFrame();
				break;
			case 50:
				this.fighter.updateBasePosition();
				break;
			case 60:
				this.fighter.updateBasePosition();
				break;
			case 65:
				if (this.effectActive) {
					g.setClip(0, 0, 176, 220);
					UiRenderer.getInstance().drawColoredText(g, "-" + this.damageShown, 122, this.damageTextY,
							0xFF0000, 0xFFFFFF, 20);
				}
				break;
			default:
				break;
			}
			break;
		case 30:
			switch (this.subState) {
			case 70:
				this.fighter.onEventStep(0);
				break;
			default:
				break;
			}
			break;
		case 35:
			if (!GameWorld.getInstance().monsterGroup.label.equals("902") && !this.fighter.dead) {
				this.drawOutlinedText(g, "-" + this.damageShown, 122, this.damageTextY, 0xFF0000, 0xFFFFFF);
			}
			break;
		case 36:
			if (!GameWorld.getInstance().monsterGroup.label.equals("902")) {
				this.drawOutlinedText(g, "-" + this.playerDamage, 25, this.textY2, 0xFF0000, 0xFFFFFF);
			}
			break;
		case 75:
			// Waits for a multiple of 20. With frameCount started at 1, paints 1 to 19 only
			// increment it, and the paint that sees 20 resets it to 1 and moves on to state 25.
			if (this.frameCount % 20 != 0) {
				++this.frameCount;
				return;
			}
			this.frameCount = 1;
			this.state = this.stateFleeCheck;
			break;
		case 80:
			this.fighter.onEnemyTurn(10);
			break;
		case 85: {
			// Heal text starts at y 91 and rises 1 pixel per paint. The MP line sits 10 pixels
			// below the HP line only when both amounts are positive. After the cycle the monster
			// attacks, as in enterAttack.
			if (this.frameCount % 20 != 0) {
				++this.frameCount;
				if (this.hpHeal > 0 && this.mpHeal > 0) {
					this.drawOutlinedText(g, "HP+" + this.hpHeal, 23, this.textY, 0xFF00, 0xFFFFFF);
					this.drawOutlinedText(g, "MP+" + this.mpHeal, 23, this.textY + 10, 0xFF00, 0xFFFFFF);
				} else if (this.hpHeal > 0) {
					this.drawOutlinedText(g, "HP+" + this.hpHeal, 23, this.textY, 0xFF00, 0xFFFFFF);
				} else if (this.mpHeal > 0) {
					this.drawOutlinedText(g, "MP+" + this.mpHeal, 23, this.textY, 0xFF00, 0xFFFFFF);
				}
				--this.textY;
				return;
			}
			this.frameCount = 1;
			this.textY = 91;
			this.state = this.stateAttack;
			this.fighter.state = 2;
			this.fighter.battle.setSpeed((byte) 1);
			this.subState = 70;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Hands the turn to the monster's attack: state 30 with subState 70, and the fighter in
	 * animation state 2 at speed 1. The same four assignments also appear inline in updateState,
	 * paintState and handleKey.
	 */
	private void enterAttack() {
		this.state = this.stateAttack;
		this.fighter.state = 2;
		this.fighter.battle.setSpeed((byte) 1);
		this.subState = 70;
	}

	/**
	 * free cached resources
	 */
	public void releaseImages() {
		// Drops the references to every scene image and both tile layers, then asks for garbage
		// collection. setup must run again before the next paint.
		this.textImg = null;
		this.nameImg = null;
		this.enemyPicImg = null;
		this.iconImg = null;
		this.digitImg = null;
		this.barImg = null;
		this.portraitImg = null;
		this.bgImg = null;
		this.battleImg = null;
		this.enemyImg = null;
		this.fightingImg = null;
		this.tileIds = null;
		this.tileTypes = null;
		this.fieldLayer = null;
		this.objLayer = null;
		System.gc();
	}

	private void applyMultiHit() {
		// Multi-hit damage: roll between attackPower times hitAtk and defense times hitRates for
		// the current hit, divide by hitDamages (0 becomes 50), subtract monster defense and add a
		// level bonus, with a minimum of 1.
		int roll = this.randomRange(this.player.attackPower * this.hitAtk[this.hitIndex], this.player.defense * this.hitRates[this.hitIndex]);
		// The bonus is half of (player mode + 2 - monster level), never below 0. For example, mode
		// 10 against level 6 gives (12 - 6) / 2 = 3.
		int levelBonus = (this.player.mode + 2 - this.role.level) / 2;
		if (levelBonus < 0) {
			levelBonus = 0;
		}
		if (this.hitDamages[this.hitIndex] == 0) {
			this.hitDamages[this.hitIndex] = 50;
		}
		this.damageShown = roll / this.hitDamages[this.hitIndex] - this.role.defense + levelBonus;
		if (this.damageShown <= 0) {
			this.damageShown = 1;
		}
		if (GameWorld.getInstance().monsterGroup.label.equals("902")) {
			if (this.game.hud.flags[this.player.targetIndex] == 0) {
				this.enemyHpLeft = 0;
			} else {
				this.enemyHpLeft -= 0;
			}
		} else {
			this.enemyHpLeft -= this.damageShown;
		}
		this.role.setTargetX(this.enemyHpLeft);
		// Moves on to the next table entry after each hit.
		if (this.hitIndex < 4) {
			++this.hitIndex;
		}
	}

	private void applySkillHit() {
		// Skill damage: roll between attackPower times skillBase and defense times skillPower,
		// divide by hitRoll (0 becomes 50), subtract monster defense and add 1. For example, 10x3
		// to 12x3 gives 30..36, divided by 2 gives 15..18, and with defense 8 the damage is 8..11.
		int roll = this.randomRange(this.player.attackPower * this.skillBase, this.player.defense * this.skillPower);
		if (this.hitRoll == 0) {
			this.hitRoll = 50;
		}
		this.damageShown = roll / this.hitRoll - this.role.defense + 1;
		if (this.damageShown <= 0) {
			this.damageShown = 1;
		}
		if (GameWorld.getInstance().monsterGroup.label.equals("902")) {
			if (this.game.hud.flags[this.player.targetIndex] == 0) {
				this.enemyHpLeft = 0;
			} else {
				this.enemyHpLeft -= 0;
			}
		} else {
			this.enemyHpLeft -= this.damageShown;
		}
		this.role.setTargetX(this.enemyHpLeft);
	}

	private void drawHpBar(Graphics g, int x, int y, int percent) {
		// A 26x4 white frame, a 24x2 black inside and a red fill of percent*24/100 pixels. At 50
		// percent, for example, 12 pixels are filled. The clip is widened to 240x320 first.
		g.setClip(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, 26, 4);
		g.setColor(0);
		g.fillRect(x + 1, y + 1, 24, 2);
		g.setColor(0xFF0202);
		g.fillRect(x + 1, y + 1, percent * 24 / 100, 2);
	}

	private void drawTopBar(Graphics g) {
		g.setClip(48, 0, 24, 24);
		g.drawImage(this.iconImg, 48, 0, 0);
		for (int i = 0; i < 7; ++i) {
			g.setClip(72 + i * 12, 0, 12, 19);
			g.drawImage(this.digitImg, 72 + i * 12, 0, 0);
		}
		// With barSegments 0 the gauge is skipped entirely, which also avoids dividing by zero
		// below.
		if (this.barSegments > 0) {
			int threshold;
			// Each segment is maxProgress/barSegments wide. stepIndex counts completed segments.
			// Reaching maxProgress clamps progress and marks every segment full. Otherwise
			// crossing the next boundary advances stepIndex and stepCount by one.
			if (this.stepIndex <= 1) {
				threshold = this.maxProgress / this.barSegments;
			} else {
				threshold = this.maxProgress / this.barSegments * this.stepIndex;
			}
			if (this.progress >= threshold) {
				if (this.progress >= this.maxProgress) {
					this.progress = this.maxProgress;
					if (this.stepIndex == 0) {
						this.stepIndex = 1;
					}
					this.stepIndex = this.barSegments;
				} else if (this.stepIndex != this.barSegments && this.progress >= this.maxProgress / this.barSegments * (this.stepIndex + 1)) {
					this.stepIndex++;
					this.stepCount++;
					if (this.stepIndex == 1) {
					}
				}
			}
			int percent;
			if (this.stepIndex != this.barSegments) {
				// Fill inside the current segment. For example, maxProgress 300, 3 segments,
				// stepIndex 1 and progress 150 give (150-100)*100/100 = 50 percent, drawn as
				// 50*15/100 = 7 tiles 6 pixels apart.
				percent = (this.progress - this.maxProgress / this.barSegments * this.stepIndex) * 100 / (this.maxProgress / this.barSegments);
			} else {
				percent = 100;
			}
			for (int i = 0; i < percent * 15 / 100; ++i) {
				g.setClip(68, 8, 90, 19);
				g.drawImage(this.barImg, 68 + i * 6, 8, 0);
			}
		}
		g.setClip(156, 0, 12, 19);
		g.drawImage(this.digitImg, 144, 0, 0);
		g.setClip(168, 0, 24, 24);
		g.drawImage(this.iconImg, 144, 0, 0);
		g.setClip(158, 2, 15, 15);
		// The portrait strip shifts left 15 pixels per stepCount to show the frame of the current
		// segment.
		if (this.stepIndex == 0) {
			g.drawImage(this.portraitImg, 158, 2, 0);
		} else {
			g.drawImage(this.portraitImg, 158 - 15 * this.stepCount, 2, 0);
		}
	}

	private void drawRoller(Graphics g, int offset) {
		// textImg holds six slot-wide columns, and its two vertical halves are the two looks of
		// the menu. The clip rectangles choose which columns and which half appear at each
		// position.
		int slotW = this.imgW / 6;
		int width = this.enemyPicImg.getWidth();
		int height = this.enemyPicImg.getHeight();
		g.setClip(88 - this.imgW / 2 + this.shakeX, 176 - this.halfH - offset + this.shakeY, this.imgW, this.halfH);
		// The first two draws paint the menu from the lower half of textImg (y shifted up by
		// halfH), and enemyPicImg covers the first slot unless enemyHidden is set.
		g.drawImage(this.textImg, 88 - this.imgW / 2 - this.imgW - slotW + this.shakeX, 176 - this.halfH - offset - this.halfH + this.shakeY, 0);
		g.setClip(88 - this.imgW / 2 + slotW + this.shakeX, 176 - this.halfH - offset + this.shakeY, this.imgW - slotW, this.halfH);
		g.drawImage(this.textImg, 88 - this.imgW / 2 + slotW + this.shakeX, 176 - this.halfH - offset - this.halfH + this.shakeY, 0);
		if (!this.enemyHidden) {
			g.setClip(88 - this.imgW / 2 + this.shakeX, 176 - this.halfH - offset + this.shakeY, width, height);
			g.drawImage(this.enemyPicImg, 88 - this.imgW / 2 + this.shakeX, 176 - this.halfH - offset + this.shakeY, 0);
		}
		// The selected slot is redrawn from the upper half of textImg. For slots 0..4, image
		// column selectedSlot appears at screen slot selectedSlot+1. For slot 5, column 5 is
		// shifted left to appear in slot 0.
		if (this.selectedSlot < 5) {
			g.setClip(88 - this.imgW / 2 + slotW + this.selectedSlot * slotW + this.shakeX, 176 - this.halfH - offset + this.shakeY, slotW, this.halfH);
			g.drawImage(this.textImg, 88 - this.imgW / 2 + slotW + this.selectedSlot * slotW - this.selectedSlot * slotW + this.shakeX, 176 - this.halfH - offset + this.shakeY, 0);
		} else {
			g.setClip(88 - this.imgW / 2 + this.shakeX, 176 - this.halfH - offset + this.shakeY, slotW, this.halfH);
			g.drawImage(this.textImg, 88 - this.imgW / 2 - this.selectedSlot * slotW + this.shakeX, 176 - this.halfH - offset + this.shakeY, 0);
		}
	}

	/**
	 * player and monster names
	 */
	private void drawNames(Graphics g) {
		// Draws the same name plate at the left for the player and at the right edge for the
		// monster, and centres each name on its plate using the default font's width.
		int top = 10;
		int playerNameW = GameConfig.DEFAULT_FONT.stringWidth(this.player.tagName);
		int monsterNameW = GameConfig.DEFAULT_FONT.stringWidth(this.role.labels[this.player.targetIndex]);
		int width = this.nameImg.getWidth();
		g.drawImage(this.nameImg, 0, top, 0);
		g.setColor(16775065);
		g.setFont(GameConfig.DEFAULT_FONT);
		g.drawString(this.player.tagName, width / 2 - playerNameW / 2, top + 4, 0);
		g.drawImage(this.nameImg, 176 - width, top, 0);
		g.drawString(this.role.labels[this.player.targetIndex], 176 - width + width / 2 - monsterNameW / 2, top + 4, 0);
	}

	private void updateBar() {
		// Turns the fight level into gauge segments: below 20 gives 0 (no gauge), 20..29 gives 1,
		// 30..39 gives 2, and 40 or more gives 3. Step counters always restart at 0.
		if (this.fightLevel < 20) {
			this.stepIndex = 0;
			this.barSegments = 0;
			this.stepCount = 0;
		} else if (this.fightLevel >= 20 && this.fightLevel < 30) {
			this.stepIndex = 0;
			this.barSegments = 1;
			this.stepCount = 0;
		} else if (this.fightLevel >= 30 && this.fightLevel < 40) {
			this.stepIndex = 0;
			this.barSegments = 2;
			this.stepCount = 0;
		} else if (this.fightLevel >= 40) {
			this.stepIndex = 0;
			this.barSegments = 3;
			this.stepCount = 0;
		}
	}

	public boolean isShowing() {
		// True only in state 75, the short pause counted down in paintState.
		return this.state == 75;
	}

	/**
	 * drops the canvas reference once the fight is over
	 */
	public void destroy() {
		this.game = null;
	}

	public int getLevelIndex() {
		// Requires barSegments > 0 and maxProgress at least barSegments, otherwise the integer
		// division throws. For example, 300 split into 3 with progress 150 gives 150/100+1 = 2.
		return this.progress / (this.maxProgress / this.barSegments) + 1;
	}

	public int getProgress() {
		return this.progress;
	}

	/**
	 * random within range
	 *
	 * @param min    min
	 * @param max    maximum
	 * @return random value
	 */
	public int randomRange(int min, int max) {
		// Inclusive range: 10..14, for example, takes a non-negative random mod 5, plus 10. When
		// min is greater than max, or equal to it, the result is min.
		if (min > max) {
			return min;
		}
		if (min < max) {
			return (new Random().nextInt() >>> 1) % (max - min + 1) + min;
		}
		return min;
	}

	/**
	 * init battle with player and monster
	 */
	public void setup(PlayerSprite playerSprite, BugbearSprite monster) {
		// Order matters: the Actor needs both sprites, and updateBar needs fightLevel, taken from
		// player mode. maxProgress comes from player money.
		this.player = playerSprite;
		this.role = monster;
		this.fighter = new Actor();
		this.fighter.setContext(this.player, this.role);
		this.enemyHidden = false;
		this.progress = 0;
		this.fightLevel = this.player.mode;
		this.maxProgress = this.player.money;
		this.updateBar();
		this.fighter.enemyTurn = false;
		this.escapeSuccess = false;
		this.state = 20;
		this.fighter.state = 0;
		this.subAction = 0;
		this.subState = 0;
		this.actionCount = 0;
		this.damageTextY = 95;
		this.textY2 = 95;
		this.textY = 91;
		this.frameCount = 0;
		// Copies the monster's attack (moveCount) and defense. Enemy HP and MP start full, taken
		// from role.hp and getTargetY.
		this.playerAtk = this.role.moveCount;
		this.playerDef = this.role.defense;
		System.out.println("bug攻击::" + this.playerAtk);
		System.out.println("bug防御::" + this.playerDef);
		this.enemyMaxHp = this.role.hp;
		this.maxMp = this.role.getTargetY();
		this.enemyHpLeft = this.enemyMaxHp;
		this.enemyMp = this.maxMp;
		// enemyHidden was just cleared, so this picks 5 slots. handleKey wraps selectedSlot within
		// 0..maxSlots-1.
		if (!this.enemyHidden) {
			this.maxSlots = 5;
		} else {
			this.maxSlots = 6;
		}
		// mapId must be a numeric string, otherwise parseInt throws. A map id outside the ranges
		// below keeps whatever tile arrays the fields already hold.
		int mapId = Integer.parseInt(this.game.mapId);
		if (mapId >= 11 && mapId <= 30) {
			this.tileIds = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 0, 0, 2, 0, 2, 2, 2, 2, 2, 2, 3, 4, 4, 5, 3, 4, 4,
					5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 8, 9, 9, 10, 8, 9, 9, 10, 2, 2, 2, 2, 2, 2, 2, 2,
					0, 0, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			this.tileTypes = new int[]{4, 5, 6, 7, 6, 7, 4, 5, 6, 7, 0, 0, 0, 0, 6, 7, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					4, 5, 0, 0, 0, 0, 4, 5, 6, 7, 3, 4, 5, 1, 6, 7};
		} else if (mapId >= 101 && mapId <= 110) {
			this.tileIds = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0,
					0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0};
			this.tileTypes = new int[]{13, 13, 2, 3, 4, 2, 2, 13, 2, 2, 10, 11, 12, 10, 10, 2, 10, 10, 0, 0, 0, 0, 6, 10, 7, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 6, 5, 5, 0, 0, 0,
					0, 5, 5, 13, 13, 6, 0, 7, 5, 13, 13, 13, 13, 0, 0, 0, 13, 13, 13};
		} else if (mapId >= 111 && mapId <= 120) {
			this.tileIds = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1,
					1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0,
					0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0};
			this.tileTypes = new int[]{13, 13, 2, 3, 4, 2, 2, 13, 2, 2, 10, 11, 12, 10, 10, 2, 10, 10, 0, 0, 0, 0, 6, 10, 7, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 6, 5, 5, 0, 0, 0,
					0, 5, 5, 13, 13, 6, 0, 7, 5, 13, 13, 13, 13, 0, 0, 0, 13, 13, 13};
		} else if (mapId == 901) {
			this.tileIds = new int[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1, 1, 1, 1, 3, 3, 1, 1, 1, 0, 1, 1, 1, 1,
					1, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
					1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1};
			this.tileTypes = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 12, 12, 14, 0, 0, 11, 12, 10, 3, 0, 17,
					12, 12, 11, 4, 0, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 19, 21, 18, 5, 6, 7, 19, 21, 16};
		} else if (mapId == 37) {
			this.tileIds = new int[]{0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 4, 3, 0, 0, 0, 2, 0, 2, 2, 1, 2, 1, 2, 4, 3, 4, 4, 3, 4, 3,
					4, 4, 3, 4, 4, 3, 4, 3, 4, 2, 1, 2, 2, 1, 2, 1, 2, 4, 3, 4, 4, 3, 4, 3, 4, 2, 1, 2, 2, 1, 2, 0, 2,
					0, 0, 4, 4, 3, 4, 0, 0, 2, 1, 2, 0, 1, 2, 0, 0};
			this.tileTypes = new int[]{6, 1, 2, 0, 4, 5, 6, 1, 15, 10, 11, 0, 0, 14, 15, 10, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					16, 0, 12, 13, 0, 0, 0, 0, 8, 9, 0, 0, 0, 7, 0, 0, 17, 18};
		} else if (mapId >= 31 && mapId <= 36) {
			this.tileIds = new int[]{1, 0, 1, 1, 2, 3, 0, 0, 4, 5, 4, 0, 0, 6, 0, 0, 1, 2, 1, 1, 2, 2, 1, 2, 4, 5, 4, 4, 5, 5, 4,
					5, 1, 2, 1, 1, 2, 2, 1, 0, 1, 2, 1, 1, 2, 2, 1, 2, 0, 5, 4, 4, 5, 5, 4, 5, 1, 2, 1, 1, 2, 2, 1, 2,
					4, 0, 0, 4, 5, 5, 0, 0, 1, 2, 1, 0, 2, 2, 0, 0};
			this.tileTypes = new int[]{0, 1, 0, 0, 0, 0, 2, 3, 0, 0, 0, 13, 14, 0, 9, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 6, 7, 0, 0, 0, 4, 5, 0, 0, 0, 1, 0, 0, 11, 12};
		} else if (mapId >= 121 && mapId <= 128) {
			this.tileIds = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 5, 6, 1, 0, 0, 4, 3, 0, 3, 4, 0, 4,
					3, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 4, 3, 4, 3, 4, 3, 4, 3, 2, 1, 2, 1, 2, 1, 2, 1,
					4, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			this.tileTypes = new int[]{1, 1, 3, 8, 9, 3, 1, 1, 5, 2, 12, 17, 18, 12, 2, 4, 14, 11, 21, 0, 0, 21, 11, 13, 21, 20, 10,
					0, 0, 10, 20, 21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0,
					0, 0, 0, 0, 16, 19, 19, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		}
		// Both layers use 24-pixel cells on an 8x10 grid, taken from the shared tile and object
		// images of ImageCache.
		this.fieldLayer = new TiledLayer(8, 10, ImageCache.getInstance().tileImage, 24, 24);
		this.objLayer = new TiledLayer(8, 10, ImageCache.getInstance().objectImage, 24, 24);
		int count = this.tileIds.length;
		// Index i maps row-major to column i%8 and row i/8. For example, i=19 lands at column 3,
		// row 2.
		for (int i = 0; i < count; ++i) {
			int col = i % 8;
			int row = (i - col) / 8;
			this.fieldLayer.setCell(col, row, this.tileIds[i]);
			this.objLayer.setCell(col, row, this.tileTypes[i]);
			System.out.println(this.tileIds[i] + "  == " + this.tileTypes[i]);
		}
		this.textImg = UiRenderer.getInstance().loadImageChecked("/res/fight_text.png", 1);
		this.nameImg = UiRenderer.getInstance().loadImageChecked("/res/fight_name.png", 1);
		this.enemyPicImg = UiRenderer.getInstance().loadImageChecked("/res/fight_te.png", 1);
		// drawRoller relies on these two values: the menu image is split into an upper and a lower
		// half, and its width is cut into six slots.
		this.halfH = this.textImg.getHeight() / 2;
		this.imgW = this.textImg.getWidth();
		// busy 0 opens the menu for input.
		this.busy = 0;
		this.hitAtk = new int[4];
		this.hitRates = new int[4];
		this.hitDamages = new int[4];
		this.items = new Vector();
	}

	/**
	 * counts a use of the skill and reports it once the upgrade count is reached
	 *
	 * @param skillId skill number
	 */
	public void checkSkillRecord(String skillId) {
		// Looks up the skill by id among the player's skills and stops at the first match. Below
		// the skill's required level nothing changes.
		int size = GameWorld.getInstance().player.events.size();
		for (int i = 0; i < size; ++i) {
			Skill skill = (Skill) GameWorld.getInstance().player.events.elementAt(i);
			if (skillId.equals(skill.getId())) {
				if (GameWorld.getInstance().player.mode >= skill.getNeedLevel()) {
					// Each use adds one to the skill's experience. Once the count reaches nextExp,
					// command 22 is queued, and this repeats on every later use while the count
					// stays at or above it.
					int useCount = skill.getCurrentExp() + 1;
					((Skill) GameWorld.getInstance().player.events.elementAt(i)).setCurrentExp(useCount);
					if (useCount >= skill.getNextExp()) {
						CommandQueue.getInstance().enqueue(22, this.game.userName, this.game.roleName, this.game.mapId, skillId, null, null, this.game);
					}
				}
				break;
			}
		}
	}

	/**
	 * cast skill in battle
	 *
	 * @param skillIndex skill number
	 * @param cost       skill cost
	 */
	public void castSkill(int skillIndex, int cost) {
		// The new MP is computed first and stored after the animation has been chosen. The gauge
		// gains 20 and the use is counted toward the skill's upgrade.
		int mp = this.player.getMp() - cost;
		++this.actionCount;
		this.busy = 2;
		// roundType 2 makes FightLoader choose subAction 60, so applySkillHit handles the damage.
		this.roundType = 2;
		this.game.subState = -1;
		this.setProgress(this.getProgress() + 20);
		this.checkSkillRecord(String.valueOf(skillIndex));
		this.loading = false;
		this.state = this.stateFleeCheck;
		this.fighter.state = 1;
		System.out.println("技能编号： " + skillIndex);
		// Animation index is skillIndex+3 for mode2 "1" and skillIndex+13 otherwise. For example,
		// skill 2 gives 5 or 15.
		if (this.player.mode2.equals("1")) {
			this.fighter.scene.setHorizontal((byte) (skillIndex + 3));
		} else {
			this.fighter.scene.setHorizontal((byte) (skillIndex + 13));
		}
		// subAction 51 with loading false makes the next updateState tick start a FightLoader.
		this.subAction = this.stateSkillRun;
		this.player.setMp(mp);
		int mpPercent = this.player.getMp() * 100 / this.player.getMaxMp();
	}

	/**
	 * paint to screen
	 */
	public void paint(Graphics g) {
		try {
			// Skipped while a key is being handled and in the end state, because the fight is then
			// being left.
			if (this.paintBlocked == 1) {
				return;
			}
			if (this.state == 86) {
				return;
			}
			this.painting = 1;
			g.setClip(0, 0, 176, 220);
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			// Layers are drawn back to front: cleared background, field, objects, HUD, the menu
			// roller (only while busy is 0), HP bars and names (not for group "902"), the fighter
			// animation, and last the state overlays.
			this.fieldLayer.paint(g);
			this.objLayer.paint(g);
			GameWorld.getInstance().client.hud.render(g);
			if (this.busy == 0) {
				this.drawRoller(g, 5);
			}
			int playerPercent = this.player.getHp() * 100 / this.player.getMaxHp();
			// Needs getMaxHp and enemyMaxHp to be non-zero. Any exception while drawing is printed
			// and the frame is abandoned.
			int enemyPercent = this.enemyHpLeft * 100 / this.enemyMaxHp;
			if (!GameWorld.getInstance().monsterGroup.label.equals("902")) {
				// The player's bar waits until the fighter has loaded. Both bars sit 10 pixels
				// left of and 50 pixels above the Actor positions.
				if (this.fighter.loaded) {
					this.drawHpBar(g, Actor.baseX - 10, Actor.baseY - 50, playerPercent);
				}
				this.drawHpBar(g, Actor.currentX - 10, Actor.currentY - 50, enemyPercent);
				this.drawNames(g);
			}
			this.fighter.renderFrame(g);
			this.paintState(g);
			this.painting = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reportResult() {
		// Defeat report. Outside group "902" battleOver is set. The packet carries command 16,
		// user and role names, "2", current HP and MP, and a drop count of 0.
		if (!GameWorld.getInstance().monsterGroup.label.equals("902")) {
			this.battleOver = true;
		}
		String hp = String.valueOf(GameWorld.getInstance().player.hp);
		String mp = String.valueOf(GameWorld.getInstance().player.mp);
		PacketWriter writer = new PacketWriter();
		writer.setCommand(16);
		writer.writeString(this.game.userName);
		writer.writeString(this.game.roleName);
		writer.writeString("2");
		writer.writeString(hp);
		writer.writeString(mp);
		writer.writeInt(0);
		CommandQueue.getInstance().enqueue(16, writer, this.game);
	}

	public void resetPlayerPose() {
		// Puts the player back at its saved position, with direction (-1, 1) and sprite type 9.
		this.player.dirX = -1;
		this.player.dirY = 1;
		this.player.setPosition(this.player.savedX, this.player.savedY);
		this.player.setSpriteByType(9, 0);
	}

	public void reportSkill(String skillId) {
		// Queues command 16 with "1", the skill id and the current HP and MP.
		String hp = String.valueOf(GameWorld.getInstance().player.hp);
		String mp = String.valueOf(GameWorld.getInstance().player.mp);
		CommandQueue.getInstance().enqueue(16, this.game.userName, this.game.roleName, "1", skillId, hp, mp, this.game);
	}

	public void sendDrops(String monsterId) {
		int size = GameWorld.getInstance().player.routeNodes.size();
		String[] dropIds = null;
		int dropCount = 0;
		Vector candidates = null;
		Vector spare = null;
		// Candidates are the player's tasks with flag 4 whose monster id equals the fought
		// monster's label.
		for (int i = 0; i < size; ++i) {
			int type = ((Task) GameWorld.getInstance().player.routeNodes.elementAt(i)).getFlag();
			String dropMonster = ((Task) GameWorld.getInstance().player.routeNodes.elementAt(i)).getStrF();
			if (type == 4 && dropMonster.equals(this.role.label)) {
				Task task = (Task) GameWorld.getInstance().player.routeNodes.elementAt(i);
				if (candidates == null) {
					candidates = new Vector(3);
				}
				if (spare == null) {
					spare = new Vector(3);
				}
				if (dropIds == null) {
					dropIds = new String[3];
				}
				candidates.addElement(task);
			}
		}
		if (candidates != null) {
			int candidateCount = candidates.size();
			for (int i = 0; i < candidateCount; ++i) {
				Task task = (Task) candidates.elementAt(i);
				// Each candidate drops with chance numC in 1000, because the absolute value of the
				// remainder falls in 0..999. For example, numC 250 gives about a 25 percent
				// chance.
				if (Math.abs(new Random().nextInt() % 1000) < task.getNumC()) {
					dropIds[dropCount++] = task.getStrG();
				}
			}
		}
		String hp = String.valueOf(GameWorld.getInstance().player.hp);
		String mp = String.valueOf(GameWorld.getInstance().player.mp);
		// Win packet: command 16, user and role names, "1", monster id, HP, MP, then the drop
		// count followed by each drop id with a quantity of 1.
		PacketWriter writer = new PacketWriter();
		writer.setCommand(16);
		writer.writeString(this.game.userName);
		writer.writeString(this.game.roleName);
		writer.writeString("1");
		writer.writeString(monsterId);
		writer.writeString(hp);
		writer.writeString(mp);
		writer.writeInt(dropCount);
		for (int i = 0; i < dropCount; ++i) {
			writer.writeString(dropIds[i]);
			writer.writeInt(1);
		}
		CommandQueue.getInstance().enqueue(16, writer, this.game);
		dropIds = null;
		candidates = null;
		spare = null;
	}

	/**
	 * handle menu choice in battle
	 *
	 * @param key    key code
	 */
	public void handleKey(int key) {
		// Key 2 moves left and key 5 moves right, both wrapping within maxSlots. Keys 8 and -6
		// confirm the slot. Every action needs busy 0, and key -7 is ignored.
		if (key != -7) {
			if (key == 2) {
				--this.selectedSlot;
				if (this.selectedSlot < 0) {
					this.selectedSlot = this.maxSlots - 1;
				}
			} else if (key == 5) {
				++this.selectedSlot;
				if (this.selectedSlot > this.maxSlots - 1) {
					this.selectedSlot = 0;
				}
			} else if (key == 8 || key == -6) {
				switch (this.selectedSlot) {
				// Plain attack: fightCode 1 or 51 and animation 0 or 11 depending on mode2, then
				// subAction 51 so that the loader runs next, and the gauge gains 10.
				case 0:
					if (this.busy == 0) {
						++this.actionCount;
						this.busy = 1;
						this.loading = false;
						this.roundType = 1;
						if (this.player.mode2.equals("1")) {
							this.fightCode = 1;
						} else {
							this.fightCode = 51;
						}
						this.state = this.stateFleeCheck;
						this.fighter.state = 1;
						if (this.player.mode2.equals("1")) {
							this.fighter.scene.setHorizontal((byte) 0);
						} else {
							this.fighter.scene.setHorizontal((byte) 11);
						}
						this.subAction = this.stateSkillRun;
						this.setProgress(this.getProgress() + 10);
					}
					break;
				case 1:
					if (this.busy == 0) {
						this.game.openEquip();
						this.busy = 2;
					}
					break;
				case 2:
					if (this.busy == 0) {
						this.game.openBag();
						this.busy = 4;
					}
					break;
				case 3:
					// Sets enemyTurn and goes straight to the monster's attack, adding 30 to the
					// gauge.
					if (this.busy == 0) {
						++this.actionCount;
						this.busy = 1;
						this.fighter.enemyTurn = true;
						this.state = this.stateAttack;
						this.subState = 70;
						this.fighter.state = 2;
						this.fighter.battle.setSpeed((byte) 1);
						this.setProgress(this.getProgress() + 30);
					}
					break;
				case 4:
					if (this.busy == 0) {
						++this.actionCount;
						this.busy = 1;
						// Escape attempt: a failure costs 50 gauge points. Either way the result
						// is shown through subAction 40.
						if (this.rollEscape()) {
							this.escapeSuccess = true;
						} else {
							this.escapeSuccess = false;
							this.setProgress(this.getProgress() - 50);
						}
						this.state = this.stateFleeCheck;
						this.subAction = this.stateSkillPick;
						System.out.println("逃跑成功？" + this.escapeSuccess);
					}
					break;
				case 5:
					System.out.println("5555");
					if (this.busy == 0) {
						this.busy = 3;
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * item use result callback
	 *
	 * @param key     key code
	 * @param item    the chosen item
	 */
	public void onFightResult(int key, Record item) {
		// Key -7 closes the item list and reopens the menu. Key -6 with an item uses its price as
		// the HP heal and its stock as the MP heal.
		if (key == -7) {
			this.busy = 0;
			this.game.subState = -1;
		} else if (key == -6) {
			if (item != null) {
				// An item that heals nothing returns to the menu without using a turn. Otherwise
				// state 80 plays the heal animation.
				if (((ItemRecord) item).getPrice() <= 0 && ((ItemRecord) item).getStock() <= 0) {
					this.busy = 0;
				} else {
					this.hpHeal = ((ItemRecord) item).getPrice();
					this.mpHeal = ((ItemRecord) item).getStock();
					this.state = this.stateHealText;
				}
			} else {
				this.busy = 0;
			}
		}
	}

	/**
	 * handle menu/skill confirm
	 *
	 * @param key     key code
	 * @param skill   skill data
	 */
	public void onSkillSelect(int key, Skill skill) {
		// Key -7 cancels. Keys 8 and -6 cast a skill whose numeric id is 1..5: the id becomes the
		// fighter target index and fightCode becomes id+1 or id+51 depending on mode2.
		if (key == -7) {
			this.busy = 0;
			this.game.subState = -1;
		} else if (key == 8 || key == -6) {
			switch (Integer.parseInt(skill.getId())) {
			case 1: {
				this.fighter.targetIndex = 1;
				if (this.player.mode2.equals("1")) {
					this.fightCode = 2;
				} else {
					this.fightCode = 52;
				}
				// The skill's three factors feed applySkillHit: attack multiplier, defense
				// multiplier and divisor. The MP cost goes to castSkill. Any other id does nothing
				// and leaves busy unchanged.
				this.skillBase = skill.getNbs();
				this.skillPower = skill.getNjf();
				this.hitRoll = skill.getNwt();
				int cost = skill.getUseMp();
				this.castSkill(this.fighter.targetIndex, cost);
				break;
			}
			case 2: {
				this.fighter.targetIndex = 2;
				if (this.player.mode2.equals("1")) {
					this.fightCode = 3;
				} else {
					this.fightCode = 53;
				}
				this.skillBase = skill.getNbs();
				this.skillPower = skill.getNjf();
				this.hitRoll = skill.getNwt();
				int cost = skill.getUseMp();
				this.castSkill(this.fighter.targetIndex, cost);
				break;
			}
			case 3: {
				this.fighter.targetIndex = 3;
				if (this.player.mode2.equals("1")) {
					this.fightCode = 4;
				} else {
					this.fightCode = 54;
				}
				this.skillBase = skill.getNbs();
				this.skillPower = skill.getNjf();
				this.hitRoll = skill.getNwt();
				int cost = skill.getUseMp();
				this.castSkill(this.fighter.targetIndex, cost);
				break;
			}
			case 4: {
				this.fighter.targetIndex = 4;
				if (this.player.mode2.equals("1")) {
					this.fightCode = 5;
				} else {
					this.fightCode = 55;
				}
				this.skillBase = skill.getNbs();
				this.skillPower = skill.getNjf();
				this.hitRoll = skill.getNwt();
				int cost = skill.getUseMp();
				this.castSkill(this.fighter.targetIndex, cost);
				break;
			}
			case 5: {
				this.fighter.targetIndex = 5;
				if (this.player.mode2.equals("1")) {
					this.fightCode = 6;
				} else {
					this.fightCode = 56;
				}
				this.skillBase = skill.getNbs();
				this.skillPower = skill.getNjf();
				this.hitRoll = skill.getNwt();
				int cost = skill.getUseMp();
				this.castSkill(this.fighter.targetIndex, cost);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * set turn progress
	 */
	public void setProgress(int progress) {
		// Values are stored as given, with no clamping. drawTopBar clamps progress only when it
		// exceeds maxProgress.
		this.progress = progress;
	}

	public void setSelectedSlot(int slot) {
		this.selectedSlot = slot;
	}

	/**
	 * offsets the menu roller
	 */
	public void shake(int dx, int dy) {
		// The offsets add up over calls. Nothing in this class resets them.
		this.shakeX += dx;
		this.shakeY += dy;
	}

	private void drawOutlinedText(Graphics g, String text, int x, int y, int fillColor, int outlineColor) {
		// Outline first, drawn one pixel left, right, up and down, then the fill colour on top.
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(fillColor);
		g.drawString(text, x, y, 20);
	}

	private void updateQuestProgress(String monsterId) {
		int size = GameWorld.getInstance().player.routeNodes.size();
		for (int i = 0; i < size; ++i) {
			// Kill quests are tasks with flag 3 whose target id equals the monster id. Their
			// counter rises by one without going past numA.
			if (((Task) GameWorld.getInstance().player.routeNodes.elementAt(i)).getFlag() == 3 && ((Task) GameWorld.getInstance().player.routeNodes.elementAt(i)).getStrD().equals(monsterId)) {
				int current = ((Task) GameWorld.getInstance().player.routeNodes.elementAt(i)).getState();
				int required = ((Task) GameWorld.getInstance().player.routeNodes.elementAt(i)).getNumA();
				String message = ((Task) GameWorld.getInstance().player.routeNodes.elementAt(i)).getStrE();
				if (current + 1 <= required) {
					((Task) GameWorld.getInstance().player.routeNodes.elementAt(i)).setState(current + 1);
				}
				// The notice is raised only on the kill that reaches numA exactly. For example,
				// with numA 5, state going from 4 to 5 sets hasNewQuest and stores the task's
				// message, and later kills change nothing.
				if (current + 1 == required) {
					GameWorld.getInstance().hasNewQuest = true;
					GameWorld.getInstance().lastQuestName = message;
				}
			}
		}
	}

	/**
	 * handle user input in battle
	 *
	 * @param key    key code
	 */
	public void handleInput(int key) {
		// wait until the current frame has been painted
		while (this.painting == 1) {
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
		}
		// Blocks paint while the key changes state, so one frame does not draw half-updated
		// fields. Keys that arrive while busy is non-zero are dropped.
		this.paintBlocked = 1;
		if (this.busy == 0) {
			this.handleKey(key);
		}
		this.paintBlocked = 0;
	}

	/**
	 * game tick - state update
	 */
	public void tick() {
		// One logic step per call. The counters of states 75 and 85 advance in paintState instead.
		this.updateState();
	}

	/**
	 * reads the skill picture record
	 */
	static class FightLoader extends Thread {
		/**
		 * Runs on its own thread, started from updateState at subAction 51. It sets loading, opens
		 * and closes the skill picture record for the player's mode2, and then writes the
		 * subAction that the next step uses.
		 */
		private final FightScene scene;

		public FightLoader(FightScene scene) {
			this.scene = scene;
		}

		public void run() {
			this.scene.loading = true;
			// A non-zero fightCode that matches the previous one reuses savedAction. For example,
			// two plain attacks in a row with mode2 "1" first go through the else branch
			// (subAction 50, saved 1/50) and then take this branch, which restores 50.
			if (this.scene.fightCode != 0 && this.scene.fightCode == this.scene.savedCode) {
				this.scene.enemyImg = null;
				try {
					if (GameWorld.getInstance().player.mode2.equals("1")) {
						RecordFile record = new RecordFile();
						record.open("record_rolemanskillpic");
						record.close();
					} else {
						RecordFile record = new RecordFile();
						record.open("record_rolewomanskillpic");
						int skillIndex = this.scene.fightCode - 50;
						record.close();
					}
				} catch (Exception e) {
				}
				this.scene.subAction = this.scene.savedAction;
			} else {
				try {
					this.scene.enemyImg = null;
					if (GameWorld.getInstance().player.mode2.equals("1")) {
						RecordFile record = new RecordFile();
						record.open("record_rolemanskillpic");
						record.close();
					} else {
						RecordFile record = new RecordFile();
						record.open("record_rolewomanskillpic");
						int skillIndex = this.scene.fightCode - 50;
						record.close();
					}
				} catch (Exception e) {
					System.out.println("read fight config failed");
				}
				// Turns roundType into the waiting step (1 gives 50 for a plain attack, 2 gives 60
				// for a skill) and remembers the code and the step for the next comparison.
				switch (this.scene.roundType) {
				case 1:
					this.scene.subAction = 50;
					break;
				case 2:
					this.scene.subAction = 60;
					break;
				default:
					break;
				}
				this.scene.savedCode = this.scene.fightCode;
				this.scene.savedAction = this.scene.subAction;
			}
		}
	}
}
