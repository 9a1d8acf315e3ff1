/*
 * Runs one turn-based battle between a PlayerRole and a BugbearSprite on a 128x160 screen. init
 * copies both sides' stats and builds the 6x7 arena layers and menu images. handleInput gates key
 * presses into handleKey, whose menu choices set state codes; update advances the state machine in
 * updateState, and render draws the layers, HP bars and names, then the per-state overlays in
 * paint. The fields state, subState and subPhase pick both the logic branch and the overlay,
 * frameTick paces 20-tick pauses between them, and attack or skill choices start a FightLoader
 * thread that selects the hit sub-state. State 86 reports the outcome through NetClient and saves;
 * endFight then resets the screen and returns the enemy to its spawn point, and init must run
 * again before render or update, since both dereference what init creates.
 */
package app.ui;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import app.core.api.MessageBuilder;
import app.draw.GameConfig;
import app.draw.ScreenDrawer;
import app.draw.SpriteBank;
import app.game.BugbearSprite;
import app.game.GameContext;
import app.game.PlayerRole;
import app.game.QuestEntry;
import app.game.entity.ItemRecord;
import app.game.entity.Record;
import app.game.entity.Skill;
import app.protocol.NetClient;
import app.storage.RecordReader;
import prirevel.GameCanvas;

/**
 * Turn-based fight screen: draws the arena, both fighters and the action
 * menu, runs the battle state machine and reports the result to the server.
 */
public class FightScreen {
    /** Battle state codes. */
    public final byte phaseEnd;
    /**
     * Within this class the state machine compares state against the literal values these codes
     * receive in the constructor (for example 25, 30, 35, 36, 80, 85 and 86); isAnimationDone is
     * the only reader of one of the named fields.
     */
    public final byte phaseCheck;
    public final byte phaseStart;
    public final byte phaseIntro;
    public final byte phaseHit;
    public final byte phaseFinish;
    public final byte phaseState;
    public final byte phaseAttack;
    public final byte phaseTurn;
    public final byte phaseExit;
    public final byte phaseResult;
    public final byte phaseBattle;
    public final byte phaseExiting;
    public final byte phaseDefend;
    public final byte phaseEscape;
    public final byte phaseCount;
    public final byte phaseLoad;
    public static final boolean DEBUG = false;
    private BugbearSprite enemy = null;
    private PlayerRole player = null;
    /**
     * Set to 1 by handleInput for the duration of a key press; render returns at once while it is
     * 1, so no new frame starts while handleKey is changing state.
     */
    int paused;
    /**
     * Set to 1 while render draws and back to 0 when it finishes; handleInput sleeps in 10 ms
     * steps until it reads 0 before touching any state.
     */
    int rendering;
    /** True once a lost battle has been reported. */
    public boolean battleOver;
    private boolean cancelled;
    /** True while the combo damage number floats up. */
    private boolean retreating;
    /** True when this escape attempt succeeds. */
    private boolean escapeSucceeded;
    /** True while the skill picture loader is running. */
    public boolean loading;
    /** When false, the menu has 5 options, otherwise 6. */
    public boolean noPortrait;
    /**
     * Animation object created in init and released in endFight. The state machine polls its
     * flags: outOfBounds marks the end of an attack animation, paused marks a hit whose damage is
     * not yet applied, guarding marks a guard turn and comboPending asks for a follow-up combo
     * hit.
     */
    public PlayerSprite view;
    /** Number of bottom-menu options. */
    private int menuCount;
    /** HP and MP restored by the used item. */
    private int healHp;
    /**
     * Companion of healHp: both are copied from the chosen ItemRecord (price and stock) in
     * onItemResult and drawn as green HP+ and MP+ lines during state 85.
     */
    private int healMp;
    /**
     * Y of the heal popup; starts at 46, rises 1 px per painted frame of state 85 and is reset to
     * 46 when the popup ends.
     */
    private int floatY;
    /**
     * Snapshot of the enemy's moveCount taken in init and only printed; the damage code reads
     * enemy.moveCount directly.
     */
    private int attackStat;
    /**
     * Current enemy HP, starting at enemy.getTargetX(). Each damage method subtracts from it and
     * writes it back through enemy.setTargetX, and state 35 treats any value at or below 0 as a
     * win.
     */
    private int enemyHp;
    private int enemyMpMax;
    private int defenseStat;
    /**
     * Sub-state of state 30, the enemy's turn: 70 means the enemy attack animation is running, 0
     * means idle.
     */
    private int subPhase;
    /**
     * Last damage dealt to the enemy, drawn as "-N" at x 88 during state 35 and during combo hits.
     */
    private int damageToEnemy;
    /**
     * Y of the enemy damage number: reset to 50 after every exchange, set to 60 at each combo hit,
     * then lowered 1 px per tick in state 35 or 2 px per tick while a combo number floats.
     */
    private int damageTextY;
    /**
     * Divisor for the enemy HP bar percentage in render, read from getTargetX in init.
     */
    private int enemyMaxHp;
    private int enemyMp;
    /**
     * Index into skillPowers, skillRates and skillDivisors for the current combo hit;
     * applySkillDamage advances it and the end of a combo in updateState resets it to 0.
     */
    private int comboIndex;
    /**
     * Per-hit divisor for combo damage, allocated with four zero entries in init; applySkillDamage
     * replaces a zero entry with 50 the first time it reads it.
     */
    private int[] skillDivisors;
    /**
     * Per-hit factor applied to player.maxAttack in applySkillDamage.
     */
    private int[] skillRates;
    /**
     * Per-hit factor applied to player.minAttack in applySkillDamage.
     */
    private int[] skillPowers;
    public int turnCount;
    /**
     * Counts tier-ups inside drawTopBar; each step moves the portrait strip 15 px left so a
     * different 15x15 frame shows in its clip.
     */
    private int gaugeShift;
    /**
     * Number of gauge tiers currently filled, from 0 up to gaugeTiers.
     */
    private int gaugeLevel;
    /**
     * Action gauge. Attacks add 10, skills and enemy hits add 20, guarding adds 30 and a failed
     * escape subtracts 50; setGauge does not clamp, so it can drop below 0, and only drawTopBar
     * caps it at maxGauge.
     */
    private int gauge;
    /**
     * Tick counter for the 20-step pauses: updateState counts it from 0 to 20, while states 75 and
     * 85 in paint count from 1 until it reaches a multiple of 20.
     */
    private int frameTick;
    /**
     * Arena cell size and grid; init builds its TiledLayers from the same literal values, 6
     * columns by 7 rows of 24x24 cells, i.e. 144x168 px.
     */
    public final byte cellWidth;
    public final byte cellHeight;
    public final byte layerCols;
    public final byte layerRows;
    /**
     * Number of actions the player started this battle; each attack, guard, escape or skill adds
     * one, and init and endFight reset it.
     */
    private int actionCount;
    /**
     * Divisor for applyDamage, taken from the chosen skill; a 0 is replaced by 50 before dividing.
     */
    private int attackRate;
    /**
     * Half the height of fight_text.png, which drawSkillEffect treats as two stacked rows of this
     * height; effectWidth is the image's full width, split into six menu cells.
     */
    private int effectHalfHeight;
    private int effectWidth;
    /**
     * skillMultiplier scales player.maxAttack and atkFactor scales player.minAttack in
     * applyDamage; both start at 1 and are replaced by the chosen skill's values in
     * onSkillSelected.
     */
    private int skillMultiplier;
    /**
     * Top of the gauge, copied from player.gaugeMax in init; drawTopBar splits it into gaugeTiers
     * equal parts.
     */
    private int maxGauge;
    private int atkFactor;
    private int posX;
    private int posY;
    /**
     * Last damage dealt to the player, drawn as "-N" at x 16 during state 36 at height
     * playerTextY.
     */
    private int playerDamage;
    private int playerTextY;
    /**
     * Main battle state: 20 waits for a menu choice, 25 runs the player's action chosen by
     * subState, 30 the enemy's turn chosen by subPhase, 35 and 36 pause after a hit on the enemy
     * or the player, 80 and 85 play an item use, 75 counts down into 25, and 86 reports the
     * result.
     */
    public int state;
    /**
     * Action id of the pending attack: 1 to 6 when the player's gender is "1", 51 to 56 otherwise.
     * FightLoader compares it with savedSkill to detect a repeat of the previous attack.
     */
    private int nextSkill;
    /**
     * Sub-state of state 25: 40 shows the escape outcome, 51 starts FightLoader, 50 and 60 wait
     * for a normal attack or a skill to land, and 65 runs combo hits.
     */
    public int subState;
    private int selectedSkill;
    /**
     * savedSkill and savedSubState record what FightLoader last chose, so a repeat of the same
     * attack reuses the same hit sub-state.
     */
    public int savedSubState;
    private int savedSkill;
    /**
     * Copy of player.combo taken in init; updateComboLevel turns it into the number of gauge
     * tiers.
     */
    private int comboPoints;
    /**
     * Accumulated by shiftOffset and added to every coordinate in drawSkillEffect, moving the
     * whole menu strip.
     */
    private int offsetX;
    private int offsetY;
    private int shakeTimer;
    /**
     * Number of equal tiers the gauge is split into, 0 to 3, set by updateComboLevel from
     * comboPoints.
     */
    private int gaugeTiers;
    /**
     * Input gate: 0 means the menu accepts keys, 1 an attack, guard or escape is running, 2 the
     * item list is open or a skill is running, 3 the sixth option was chosen and 4 the skill list
     * is open; -1 before init and after endFight. handleInput forwards keys only at 0, and the end
     * of the enemy's turn in state 36 sets it back to 0.
     */
    public int actionState;
    /** 1 = enemy defeated, 2 = player defeated, 3 = escaped. */
    public int battleResult;
    /**
     * 42 tile indices, one per cell of the 6x7 grid in row-major order: tileIds fill floorLayer
     * and tileAttrs fill wallLayer.
     */
    private int[] tileIds;
    private int[] tileAttrs;
    /** Selected index in the bottom menu. */
    private int cursor;
    // --- Graphics resources ---
    private Image iconImage;
    private Image gaugeMidImage;
    private Image gaugeImage;
    private Image portraitImage;
    private Image textImage;
    private Image nameImage;
    private Image backImage;
    public Image cachedImage;
    public Image spriteImage;
    /**
     * Set to null by FightLoader before each attack and by releaseImages.
     */
    public Image roleImage;
    private Image panelImage;
    /**
     * 1 for a normal attack and 2 for a skill; FightLoader maps these to subState 50 and 60.
     */
    byte battleMode;
    private GameCanvas game;
    /**
     * The FightLoader thread for the current attack; sub-state 51 joins the previous one before
     * creating the next, so the old thread has ended before a new one starts.
     */
    private FightLoader loader;
    private TiledLayer floorLayer;
    private TiledLayer wallLayer;
    /**
     * Items gathered during the battle; init creates it empty, each battle outcome passes it to
     * sendPending when it is non-empty, and endFight sets it to null.
     */
    public Vector pendingItems;

    /**
     * Only stores the canvas and assigns the phase codes and defaults; the arena layers, images,
     * view, player and enemy stay null until init runs.
     */
    public FightScreen(GameCanvas canvas) {
        enemy = null;
        loader = null;
        phaseStart = 20;
        phaseIntro = 25;
        phaseExiting = 26;
        phaseHit = 30;
        phaseEscape = 35;
        phaseCheck = 36;
        phaseFinish = 40;
        phaseState = 75;
        phaseBattle = 50;
        phaseCount = 51;
        phaseLoad = 55;
        phaseTurn = 60;
        phaseDefend = 65;
        phaseAttack = 70;
        phaseResult = 80;
        phaseEnd = 85;
        phaseExit = 86;
        battleResult = 0;
        layerCols = 6;
        layerRows = 7;
        cellHeight = 24;
        cellWidth = 24;
        turnCount = 0;
        healHp = 0;
        healMp = 0;
        floatY = 0;
        retreating = false;
        selectedSkill = -1;
        comboIndex = 0;
        atkFactor = 1;
        attackRate = 1;
        skillMultiplier = 1;
        skillPowers = null;
        skillRates = null;
        skillDivisors = null;
        game = null;
        actionState = -1;
        nextSkill = 0;
        savedSkill = 0;
        savedSubState = 0;
        gauge = 0;
        maxGauge = 0;
        gaugeTiers = 0;
        comboPoints = 0;
        gaugeLevel = 0;
        gaugeShift = 0;
        offsetX = 0;
        offsetY = 0;
        posX = -72;
        posY = 124;
        shakeTimer = 0;
        cancelled = false;
        loading = false;
        menuCount = 0;
        battleOver = false;
        tileIds = null;
        tileAttrs = null;
        floorLayer = null;
        wallLayer = null;
        battleMode = -1;
        paused = 0;
        rendering = 0;
        game = canvas;
    }

    /**
     * Tears down the finished battle: resets the state, puts the enemy back
     * at its spawn point and clears the battle context.
     */
    public void endFight() {
        // Setting actionState to -1 closes the input gate, and state 20 with zeroed counters
        // leaves the screen ready for the next init.
        actionState = -1;
        gauge = 0;
        frameTick = 0;
        actionCount = 0;
        state = 20;
        subState = 0;
        subPhase = 0;
        // view is nulled here, so render, paint and updateState, which all dereference it, must
        // not run again before the next init.
        view.release();
        view = null;
        enemy.clearFrames();
        // Enemy slots are indexed by the static BugbearSprite.currentIndex; this slot's state,
        // position and active flag are reset below.
        enemy.states[BugbearSprite.currentIndex] = -1;
        // Picks the enemy's targetXValue from its label; for example label "21" gets 250 and label
        // "44" gets 500, while a label not listed keeps its current value.
        if (enemy.label.equals("11")) {
            enemy.targetXValue = 15;
        } else if (enemy.label.equals("12")) {
            enemy.targetXValue = 30;
        } else if (enemy.label.equals("13")) {
            enemy.targetXValue = 50;
        } else if (enemy.label.equals("14")) {
            enemy.targetXValue = 70;
        } else if (enemy.label.equals("21")) {
            enemy.targetXValue = 250;
        } else if (enemy.label.equals("22")) {
            enemy.targetXValue = 300;
        } else if (enemy.label.equals("23")) {
            enemy.targetXValue = 350;
        } else if (enemy.label.equals("31")) {
            enemy.targetXValue = 300;
        } else if (enemy.label.equals("32")) {
            enemy.targetXValue = 280;
        } else if (enemy.label.equals("33")) {
            enemy.targetXValue = 380;
        } else if (enemy.label.equals("41")) {
            enemy.targetXValue = 420;
        } else if (enemy.label.equals("42")) {
            enemy.targetXValue = 450;
        } else if (enemy.label.equals("43")) {
            enemy.targetXValue = 500;
        } else if (enemy.label.equals("44")) {
            enemy.targetXValue = 500;
        } else if (enemy.label.equals("45")) {
            enemy.targetXValue = 400;
        } else if (enemy.label.equals("46")) {
            enemy.targetXValue = 600;
        }
        // Returns the enemy to its spawn point, marks it inactive and records its index in
        // completedIds.
        enemy.xPositions[BugbearSprite.currentIndex] =
                enemy.spawnX[BugbearSprite.currentIndex];
        enemy.yPositions[BugbearSprite.currentIndex] =
                enemy.spawnY[BugbearSprite.currentIndex];
        enemy.activeFlags[BugbearSprite.currentIndex] = false;
        GameContext.getInstance().completedIds.addElement(
                new Integer(BugbearSprite.currentIndex));

        // For every label except "902" a save is requested; for "902" nothing is marked for saving
        // and a lost battle (result 2) turns the enemy active again.
        if (!enemy.label.equals("902")) {
            game.needSave = true;
        } else if (battleResult == 2) {
            enemy.activeFlags[BugbearSprite.currentIndex] = true;
        }
        // Hands the player to recover, then drops the pending items, the loader reference and the
        // battle context.
        player.recover();
        pendingItems = null;
        loader = null;
        GameContext.getInstance().clearBattleState();
    }

    /**
     * Applies a normal attack to the enemy: a rolled player attack minus
     * the enemy's defense, at least 1.
     */
    private void dealDamageToEnemy() {
        // Rolls between the player's minAttack and maxAttack, subtracts the enemy defense and adds
        // 1. Example: attack 10 to 14 against defense 8 gives 3 to 7; against defense 20 the
        // result is negative and is raised to 1 below.
        damageToEnemy = randomBetween(player.minAttack,
                player.maxAttack) - enemy.defense + 1;
        System.out.println(new StringBuffer()
                .append("Bug\u4f24\u5bb3::")
                .append(damageToEnemy)
                .toString());

        if (damageToEnemy <= 0) {
            damageToEnemy = 1;
        }

        // In stage "902" the damage figure is not subtracted: battleView.flags for this enemy
        // decides, 0 setting enemyHp to 0 at once and any other value leaving it unchanged.
        if (GameContext.getInstance().currentStage.code.equals("902")) {
            System.out.println(new StringBuffer()
                    .append(BugbearSprite.currentIndex)
                    .append("    ]]]]]").toString());

            if (game.battleView.flags[BugbearSprite.currentIndex] == 0) {
                enemyHp = 0;
            } else {
                enemyHp -= 0;
            }
        } else {
            enemyHp -= damageToEnemy;
        }

        // Writes the new HP back to the enemy, the same value init read through getTargetX as the
        // enemy's HP.
        enemy.setTargetX(enemyHp);
    }

    /** Escape succeeds with a 50% chance. */
    private boolean rollEscape() {
        // The unsigned shift drops the sign bit so the modulo yields 0 to 99, and values 0 to 49,
        // half of that range, count as success.
        return (new Random().nextInt() >>> 1) % 100 < 50;
    }

    /**
     * Applies the enemy's attack to the player: enemy attack minus a rolled
     * player defense, at least 1.
     */
    private void dealDamageToPlayer(int damageScale) {
        // Uses enemy.moveCount as the enemy's attack and a defense rolled between the player's
        // minDefense and maxDefense. Example: moveCount 12 against defense 5 to 7 gives 6 to 8
        // damage; anything at or below 0 becomes 1.
        int defense = randomBetween(
                player.minDefense, player.maxDefense);
        playerDamage = enemy.moveCount - defense + 1;
        System.out.println(new StringBuffer()
                .append("Player\u4f24\u5bb3::")
                .append(playerDamage)
                .toString());

        if (playerDamage <= 0) {
            playerDamage = 1;
        }

        int currentHp = player.getHp();

        // In stage "902" battleView.flags decides instead: 1 drops the player's HP to 0, any other
        // value leaves it as it was.
        if (GameContext.getInstance().currentStage.code.equals("902")) {
            if (game.battleView.flags[BugbearSprite.currentIndex] == 1) {
                currentHp = 0;
            } else {
                currentHp -= 0;
            }
        } else {
            currentHp -= playerDamage;
        }

        player.setHp(currentHp);
        int hpPercent = player.getHp() * 100 / player.getMaxHp();
    }

    /**
     * Advances the battle state machine by one tick.
     */
    public void updateState() {
        // Called once per update; each branch waits for an animation flag or a frameTick count,
        // then moves to the next code. The exits from states 75 and 85 happen in paint instead, so
        // those advance only as frames are drawn.
        switch (state) {
            case 25: /* phaseIntro */
                switch (subState) {
                    // After 20 ticks a successful escape ends the battle with result 3; a failed
                    // one hands the turn to the enemy with the same steps as startAttackPhase.
                    case 40: /* escape result */ {
                        if (escapeSucceeded) {
                            if (frameTick < 20) {
                                frameTick++;
                            } else {
                                battleResult = 3;
                                state = 86;
                                frameTick = 0;
                            }
                        } else {
                            if (frameTick < 20) {
                                frameTick++;
                            } else {
                                state = 30;
                                view.mode = 2;
                                view.game.setSpeed((byte) 1);
                                subPhase = 70;
                                frameTick = 0;
                            }
                        }
                        break;
                    }
                    case 51: /* loading skill pictures */
                        // loading keeps this branch from starting another loader on every tick
                        // while the thread runs; handleKey and useSkill clear it before entering
                        // sub-state 51. On the first attack loader is still null, so join throws
                        // and the exception is caught.
                        if (!loading) {
                            loading = true;

                            try {
                                loader.join();
                            } catch (Exception ignored) {
                            }

                            loader = null;
                            System.gc();
                            // The new thread sets subState to 50, 60 or the saved value, which
                            // moves this switch on to the matching hit branch.
                            loader = new FightLoader(this);
                            loader.start();
                        }
                        break;
                    case 50: /* normal attack hits */
                        // outOfBounds signals that the attack animation has finished; paused is
                        // cleared once the damage is applied, so each landed hit subtracts HP only
                        // once.
                        if (view.outOfBounds) {
                            if (view.paused) {
                                dealDamageToEnemy();
                                view.paused = false;
                            }

                            state = 35;
                            subState = 0;
                        }
                        break;
                    case 60: /* skill hits */
                        if (view.outOfBounds) {
                            if (view.paused) {
                                applyDamage();
                                view.paused = false;
                            }

                            state = 35;
                            subState = 0;
                        }
                        break;
                    // Each time the animation marks a hit (paused), one combo hit is applied and
                    // its number starts floating from y 60; when the animation ends (outOfBounds)
                    // the combo fields here and on the player are reset and the state-35 pause
                    // follows; between hits the number rises 2 px per tick.
                    case 65: /* combo hits */ {
                        if (view.paused) {
                            applySkillDamage();
                            retreating = true;
                            damageTextY = 60;
                            view.paused = false;
                        } else if (view.outOfBounds) {
                            state = 35;
                            subState = 0;
                            selectedSkill = -1;
                            comboIndex = 0;
                            player.escaping = false;
                            player.targetIndex = -1;
                            player.comboStep = 0;
                            player.comboCount = 0;
                            retreating = false;
                            damageTextY = 60;
                        } else if (retreating) {
                            damageTextY -= 2;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 30: /* phaseHit */
                switch (subPhase) {
                    // Both branches make the same call; the gauge gains 20 per enemy hit before
                    // state 36 shows the damage.
                    case 70: /* enemy attacks */ {
                        if (view.outOfBounds) {
                            if (view.paused) {
                                if (!view.guarding) {
                                    dealDamageToPlayer(1);
                                } else {
                                    dealDamageToPlayer(1);
                                }

                                view.paused = false;
                                setGauge(getGauge() + 20);
                            }

                            state = 36;
                            subPhase = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            // For 20 ticks the damage number rises 1 px per tick; then an enemy at 0 HP or below
            // ends the battle with result 1, otherwise the enemy takes its turn. Both paths reset
            // the view flags, frameTick and the text position for the next exchange.
            case 35: /* after the player's hit */ {
                if (frameTick < 20) {
                    frameTick++;
                    damageTextY--;
                } else {
                    if (enemyHp <= 0) {
                        battleResult = 1;
                        state = 86;
                        subState = 0;
                        view.outOfBounds = false;
                        view.guarding = false;
                        frameTick = 0;
                        damageTextY = 50;
                    } else {
                        if (view.comboPending) {
                            view.comboPending = false;
                        }
                        startAttackPhase();
                        view.outOfBounds = false;
                        view.guarding = false;
                        frameTick = 0;
                        damageTextY = 50;
                    }
                }
                break;
            }
            // After the same 20-tick pause, player HP at 0 or below ends the battle with result 2;
            // a pending combo returns to sub-state 65 for the next hit; otherwise the menu opens
            // again with actionState 0 and state 20.
            case 36: /* after the enemy's hit */ {
                if (frameTick < 20) {
                    frameTick++;
                    playerTextY--;
                } else {
                    if (player.getHp() <= 0) {
                        battleResult = 2;
                        state = 86;
                        subState = 0;
                        frameTick = 0;
                        playerTextY = 50;
                        view.outOfBounds = false;
                        view.guarding = false;
                        // Both sides are left at 1 HP after a loss.
                        player.setHp(1);
                        enemyHp = 1;
                    } else if (view.comboPending) {
                        subPhase = 0;
                        frameTick = 0;
                        playerTextY = 50;
                        view.outOfBounds = false;
                        state = 25;
                        subState = 65;
                    } else {
                        subPhase = 0;
                        frameTick = 0;
                        playerTextY = 50;
                        view.outOfBounds = false;
                        view.guarding = false;
                        actionState = 0;
                        state = 20;
                    }
                }
                break;
            }
            // Waits for the item animation to finish, then moves to the heal popup; frameTick
            // starts at 1 so the modulo test in paint does not end the popup on its first frame.
            case 80: /* item used */
                if (view.outOfBounds) {
                    player.frameState = 4;
                    state = 85;
                    frameTick = 1;
                    view.outOfBounds = false;
                }
                break;
            case 86: /* battle ended */ {
                // Nothing in this branch leaves state 86, so it runs again on each update until
                // endFight changes the state, while render draws nothing. In stage "902" the
                // result is handed to battleView.
                if (GameContext.getInstance().currentStage.code.equals("902")) {
                    game.battleView.result = battleResult;
                    game.battleView.mode = 2;
                    game.battleView.finished = true;
                }

                // Result 1: outside stage "902" the win is reported with sendBattleResult and
                // appended to the battle log; kill-quest progress and pending items follow, then
                // everything is saved.
                if (battleResult == 1) {
                    if (GameContext.getInstance().currentStage.code.equals("902")) {
                        game.winFlag = true;
                    }

                    if (!GameContext.getInstance().currentStage.code.equals("902")) {
                        sendBattleResult(enemy.label);
                        String message = new StringBuffer()
                                .append("\u4f60\u6740\u6b7b\u4e86:")
                                .append(enemy.labels[5])
                                .append(",")
                                .toString();
                        game.battleLog.append(message);
                    }

                    if (GameContext.getInstance().playerData.quests != null) {
                        markQuestProgress(enemy.label);
                    }

                    if (pendingItems != null
                            && pendingItems.size() != 0) {
                        GameContext.getInstance().sendPending(pendingItems);
                    }

                    GameContext.getInstance().gameState.saveAll();
                } else if (battleResult == 2) {
                    if (GameContext.getInstance().currentStage.code.equals("902")) {
                        game.defeatCode = 34;
                        game.defeatFlag = true;
                    }

                    sendDefeat();
                    game.battleLog.append(new StringBuffer()
                            .append("\u4f60\u88ab")
                            .append(enemy.labels[5])
                            .append("\u6253\u8d25\u4e86,").toString());

                    if (pendingItems != null
                            && pendingItems.size() != 0) {
                        GameContext.getInstance().sendPending(pendingItems);
                    }

                    GameContext.getInstance().gameState.saveAll();
                } else if (battleResult == 3) {
                    if (pendingItems != null
                            && pendingItems.size() != 0) {
                        GameContext.getInstance().sendPending(pendingItems);
                    }

                    GameContext.getInstance().gameState.saveAll();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the overlays of the current battle state: escape messages,
     * damage numbers and heal popups.
     */
    public void paint(Graphics g) {
        // Sets red and the full 128x160 clip first; the branches below draw on top of the frame
        // render has already painted.
        g.setColor(255, 0, 0);
        g.setClip(0, 0, 128, 160);
        switch (state) {
            case 25: /* phaseIntro */
                switch (subState) {
                    // The escape panel shows one of two fixed strings depending on
                    // escapeSucceeded, and both sprites step one frame per paint.
                    case 40: /* escape result */
                        ScreenDrawer.getInstance().drawPanel(g);

                        if (escapeSucceeded) {
                            g.setColor(0);
                            ScreenDrawer.getInstance().drawText(
                                    g, "\u9003\u8dd1\u6210\u529f", 50, 64,
                                    16776960, 0);
                            ((Sprite) player).nextFrame();
                            ((Sprite) enemy).nextFrame();
                        } else {
                            g.setColor(0);
                            ScreenDrawer.getInstance().drawText(
                                    g, "\u9003\u8dd1\u5931\u8d25", 50, 64,
                                    16776960, 0);
                            ((Sprite) player).nextFrame();
                            ((Sprite) enemy).nextFrame();
                        }
                        break;
                    case 50: /* normal attack */
                        view.updateCamera();
                        break;
                    case 60: /* skill */
                        view.updateCamera();
                        break;
                    case 65: /* combo hits */
                        // Floats the combo damage number at x 88 while retreating is set;
                        // updateState moves damageTextY.
                        if (retreating) {
                            g.setClip(0, 0, 128, 160);
                            ScreenDrawer.getInstance()
                                    .drawTextWithAnchor(g, new StringBuffer()
                                            .append("-")
                                            .append(damageToEnemy)
                                            .toString(), 88,
                                            damageTextY, 16711680, 16777215,
                                            20);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 30: /* phaseHit */
                switch (subPhase) {
                    case 70: /* enemy attacks */
                        view.changeState(0);
                        break;
                    default:
                        break;
                }
                break;
            case 35: /* damage dealt to the enemy */
                // Hidden in stage "902" and while a combo is pending, since the combo sub-state
                // draws its own number.
                if (!GameContext.getInstance().currentStage.code.equals("902")
                        && !view.comboPending) {
                    drawOutlinedText(g, new StringBuffer()
                            .append("-")
                            .append(damageToEnemy)
                            .toString(), 88,
                            damageTextY, 16711680, 16777215);
                }
                break;
            case 36: /* damage dealt to the player */
                if (!GameContext.getInstance().currentStage.code.equals("902")) {
                    drawOutlinedText(g, new StringBuffer()
                            .append("-")
                            .append(playerDamage)
                            .toString(), 16, playerTextY, 16711680,
                            16777215);
                }
                break;
            case 75: /* phaseState */
                // Counts frameTick up to the next multiple of 20, then enters state 25 with
                // frameTick 1; if frameTick is 0 on entry the switch happens on the first paint.
                if (frameTick % 20 != 0) {
                    frameTick++;
                } else {
                    frameTick = 1;
                    state = 25;
                }
                return;
            case 80: /* item used */
                view.handleEvent(10);
                break;
            case 85: /* heal popup */
                if (frameTick % 20 != 0) {
                    frameTick++;

                    if (healHp > 0
                            && healMp > 0) {
                        drawOutlinedText(g, new StringBuffer()
                                .append("HP+")
                                .append(healHp)
                                .toString(), 14, floatY, 65280,
                                16777215);
                        drawOutlinedText(g, new StringBuffer()
                                .append("MP+")
                                .append(healMp)
                                .toString(), 14, floatY + 10,
                                65280, 16777215);
                    } else if (healHp > 0) {
                        drawOutlinedText(g, new StringBuffer()
                                .append("HP+")
                                .append(healHp)
                                .toString(), 14, floatY, 65280,
                                16777215);
                    } else if (healMp > 0) {
                        drawOutlinedText(g, new StringBuffer()
                                .append("MP+")
                                .append(healMp)
                                .toString(), 14, floatY, 65280,
                                16777215);
                    }

                    floatY--;
                } else {
                    frameTick = 1;
                    floatY = 46;
                    state = 30;
                    view.mode = 2;
                    view.game.setSpeed((byte) 1);
                    subPhase = 70;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Starts the enemy's turn: the view switches to mode 2 at speed 1, and subPhase 70 makes
     * updateState wait for the enemy attack to land.
     */
    private void startAttackPhase() {
        state = 30;
        view.mode = 2;
        view.game.setSpeed((byte) 1);
        subPhase = 70;
    }

    /**
     * Releases cached images and layers and hints a garbage collection.
     */
    public void releaseImages() {
        // Drops every image, the tile arrays and both layers; init rebuilds them all, and render
        // must not run in between since it paints the layers.
        textImage = null;
        nameImage = null;
        panelImage = null;
        iconImage = null;
        gaugeMidImage = null;
        gaugeImage = null;
        portraitImage = null;
        backImage = null;
        cachedImage = null;
        roleImage = null;
        spriteImage = null;
        tileIds = null;
        tileAttrs = null;
        floorLayer = null;
        wallLayer = null;
        System.gc();
    }

    private void applySkillDamage() {
        // The local named defense holds the rolled attack, between minAttack times skillPowers and
        // maxAttack times skillRates for this hit. It is divided by the hit's divisor, reduced by
        // the enemy defense and raised by half of (player.combo + 2 - enemy.targetX), floored at
        // 0. Example: roll 30, divisor 2, defense 8, combo 30 and targetX 20 give 15 - 8 + 6 = 13.
        int defense = randomBetween(
                player.minAttack * skillPowers[comboIndex],
                player.maxAttack * skillRates[comboIndex]);
        int offset = (player.combo + 2 - enemy.targetX) / 2;
        if (offset < 0) {
            offset = 0;
        }

        if (skillDivisors[comboIndex] == 0) {
            skillDivisors[comboIndex] = 50;
        }
        damageToEnemy = defense
                / skillDivisors[comboIndex] - enemy.defense + offset;
        if (damageToEnemy <= 0) {
            damageToEnemy = 1;
        }

        if (GameContext.getInstance().currentStage.code.equals("902")) {
            if (game.battleView.flags[BugbearSprite.currentIndex] == 0) {
                enemyHp = 0;
            } else {
                enemyHp -= 0;
            }
        } else {
            enemyHp -= damageToEnemy;
        }

        enemy.setTargetX(enemyHp);
        // comboIndex moves on to the next hit's entries and stops once it reaches 4.
        if (comboIndex < 4) {
            comboIndex++;
        }
    }

    private void applyDamage() {
        // Rolls between minAttack times atkFactor and maxAttack times skillMultiplier, divides by
        // attackRate, subtracts the enemy defense and adds 1, with 1 as the floor. Example: attack
        // 10 to 14 with both factors 150 and rate 100 rolls 1500 to 2100, giving 15 to 21 and then
        // 8 to 14 damage against defense 8.
        int defense =
                randomBetween(player.minAttack * atkFactor,
                        player.maxAttack * skillMultiplier);

        if (attackRate == 0) {
            attackRate = 50;
        }

        damageToEnemy = defense / attackRate
                - enemy.defense + 1;
        if (damageToEnemy <= 0) {
            damageToEnemy = 1;
        }

        // As in dealDamageToEnemy, stage "902" sets enemyHp from battleView.flags instead of
        // subtracting.
        if (GameContext.getInstance().currentStage.code.equals("902")) {
            if (game.battleView.flags[BugbearSprite.currentIndex] == 0) {
                enemyHp = 0;
            } else {
                enemyHp -= 0;
            }
        } else {
            enemyHp -= damageToEnemy;
        }

        enemy.setTargetX(enemyHp);
    }

    /**
     * Draws a 26x4 white frame, a 24x2 black track and a red fill of percent * 24 / 100 px.
     * Example: 50 percent gives a 12 px fill; a negative percent from HP below 0 gives a negative
     * width, which fillRect draws as nothing.
     */
    private void drawHpBar(Graphics g, int x, int y, int percent) {
        g.setClip(0, 0, 240, 320);

        g.setColor(16777215);
        g.fillRect(x, y, 26, 4);
        g.setColor(0);
        g.fillRect(x + 1, y + 1, 24, 2);
        g.setColor(16712194);
        g.fillRect(x + 1, y + 1,
                percent * 24 / 100, 2);
    }

    /**
     * Draws the gauge strip: a 24 px icon, seven 12 px middle pieces, up to 15 fill segments 6 px
     * apart and a 15x15 portrait frame. While drawing it also clamps gauge to maxGauge and raises
     * gaugeLevel, so the tier state changes here rather than in setGauge.
     */
    private void drawTopBar(Graphics g) {
        g.setClip(48, 0, 24, 24);
        g.drawImage(iconImage, 48, 0, 0);

        for (int i = 0; i < 7; i++) {
            g.setClip(72 + i * 12, 0, 12, 19);
            g.drawImage(gaugeMidImage, 72 + i * 12, 0,
                    0);
        }

        int threshold = 0;

        // threshold is the gauge value where the current tier starts, one tier size for levels 0
        // and 1. Example: maxGauge 90 with 3 tiers gives a tier size of 30, so level 2 starts at
        // 60.
        if (gaugeTiers > 0) {
            if (gaugeLevel <= 1) {
                threshold = maxGauge / gaugeTiers;
            } else {
                threshold = maxGauge
                        / gaugeTiers * gaugeLevel;
            }
        }

        // Reaching maxGauge fills every tier at once; otherwise gaugeLevel rises by one when the
        // gauge passes the start of the next tier, at 60 for level 1 in the example above.
        if (gaugeTiers > 0) {
            if (gauge >= threshold) {
                if (gauge >= maxGauge) {
                    gauge = maxGauge;
                    int fullPercent = 100;

                    if (gaugeLevel == 0) {
                        gaugeLevel = 1;
                    }

                    gaugeLevel = gaugeTiers;
                } else if (gaugeLevel != gaugeTiers
                        && gauge >= maxGauge
                        / gaugeTiers * (gaugeLevel + 1)) {
                    gaugeLevel++;
                    gaugeShift++;

                    if (gaugeLevel == 1) {
                    }
                }
            }
        }

        int percent = 0;

        // percent is the fill inside the current tier. Example: gauge 45 at level 1 gives (45 -
        // 30) * 100 / 30 = 50, so 50 * 15 / 100 = 7 segments are drawn; a full gauge shows all 15.
        if (gaugeTiers > 0) {
            if (gaugeLevel != gaugeTiers) {
                percent = (gauge - maxGauge
                        / gaugeTiers * gaugeLevel) * 100
                        / (maxGauge / gaugeTiers);
            } else {
                percent = 100;
            }
        }
        for (int i = 0; i < percent * 15 / 100; i++) {
            g.setClip(68, 8, 90, 19);
            g.drawImage(gaugeImage, 68 + i * 6, 8, 0);
        }

        g.setClip(156, 0, 12, 19);
        g.drawImage(gaugeMidImage, 144, 0, 0);
        g.setClip(168, 0, 24, 24);
        g.drawImage(iconImage, 144, 0, 0);
        g.setClip(158, 2, 15, 15);

        // The portrait image is a row of 15 px frames; shifting it 15 px left per gaugeShift
        // brings the next frame into the 15x15 clip.
        if (gaugeLevel == 0) {
            g.drawImage(portraitImage, 158, 2, 0);
        } else {
            g.drawImage(portraitImage, 158
                    - 15 * gaugeShift, 2, 0);
        }
    }

    /**
     * fight_text.png holds two rows of effectHalfHeight: drawing it one row above the clip shows
     * the lower row, drawing it at the clip top shows the upper row. The strip is centred on x 64
     * with its bottom offset px above y 128, split into six cells of effectWidth / 6 px.
     */
    private void drawSkillEffect(Graphics g, int offset) {
        int step = effectWidth / 6;
        int width = panelImage.getWidth();
        int height = panelImage.getHeight();
        g.setClip(64 - effectWidth / 2 + offsetX, 128
                - effectHalfHeight - offset + offsetY,
                effectWidth, effectHalfHeight);
        g.drawImage(textImage, 64
                - effectWidth / 2 - effectWidth - step
                + offsetX, 128 - effectHalfHeight - offset
                - effectHalfHeight + offsetY, 0);
        // This clip and draw fill the five right-hand cells with the lower row's first five cell
        // slices, shifted one cell right; the leftmost cell holds panelImage unless noPortrait is
        // set.
        g.setClip(64 - effectWidth / 2 + step
                + offsetX, 128 - effectHalfHeight - offset
                + offsetY, effectWidth - step, effectHalfHeight);
        g.drawImage(textImage, 64 - effectWidth / 2 + step
                + offsetX, 128 - effectHalfHeight - offset
                - effectHalfHeight + offsetY, 0);

        if (!noPortrait) {
            g.setClip(64 - effectWidth / 2 + offsetX, 128
                    - effectHalfHeight - offset + offsetY,
                    width, height);
            g.drawImage(panelImage, 64
                    - effectWidth / 2 + offsetX, 128 - effectHalfHeight
                    - offset + offsetY, 0);
        }

        // Cursor 0 to 4 highlights cell cursor + 1 with the upper row's slice for that option; the
        // cursor terms in the x position cancel, so the clip alone picks the slice. Example:
        // effectWidth 120 gives 20 px cells starting at x 4, and cursor 2 clips x 64 to 84,
        // showing upper-row pixels 40 to 60.
        if (cursor < 5) {
            g.setClip(64 - effectWidth / 2 + step
                    + cursor * step + offsetX,
                    128 - effectHalfHeight - offset + offsetY, step,
                    effectHalfHeight);
            g.drawImage(textImage, 64
                    - effectWidth / 2 + step + cursor * step
                    - cursor * step + offsetX, 128
                    - effectHalfHeight - offset + offsetY, 0);
        } else {
            // Cursor 5 is highlighted in the leftmost cell, with the image moved left so its sixth
            // slice falls inside that clip.
            g.setClip(64 - effectWidth / 2 + offsetX, 128
                    - effectHalfHeight - offset + offsetY, step,
                    effectHalfHeight);
            g.drawImage(textImage, 64
                    - effectWidth / 2 - cursor * step
                    + offsetX, 128 - effectHalfHeight - offset
                    + offsetY, 0);
        }
    }

    /**
     * Draws the name plate at the top-left and top-right of the 128 px screen, 10 px down, and
     * centres each name on its plate. Example: a 50 px plate and a 30 px name put the player's
     * name at x 10.
     */
    private void drawNames(Graphics g) {
        int nameY = 10;
        int playerWidth = GameConfig.defaultFont.stringWidth(player.name);
        int enemyWidth =
                GameConfig.defaultFont.stringWidth(enemy.labels[5]);
        int width = nameImage.getWidth();
        g.drawImage(nameImage, 0, nameY, 0);
        g.setColor(16775065);
        g.setFont(GameConfig.defaultFont);
        g.drawString(player.name, width / 2
                - playerWidth / 2, nameY + 4, 0);
        g.drawImage(nameImage, 128 - width, nameY, 0);
        g.drawString(enemy.labels[5], 128
                - width + width / 2 - enemyWidth / 2, nameY + 4, 0);
    }

    /**
     * Maps comboPoints to tier counts: below 20 gives 0 tiers, 20 to 29 gives 1, 30 to 39 gives 2
     * and 40 or more gives 3; every branch also restarts gaugeLevel and gaugeShift at 0.
     */
    private void updateComboLevel() {
        if (comboPoints < 20) {
            gaugeLevel = 0;
            gaugeTiers = 0;
            gaugeShift = 0;
        } else if (comboPoints >= 20
                && comboPoints < 30) {
            gaugeLevel = 0;
            gaugeTiers = 1;
            gaugeShift = 0;
        } else if (comboPoints >= 30
                && comboPoints < 40) {
            gaugeLevel = 0;
            gaugeTiers = 2;
            gaugeShift = 0;
        } else if (comboPoints >= 40) {
            gaugeLevel = 0;
            gaugeTiers = 3;
            gaugeShift = 0;
        }
    }

    /**
     * Returns true while the state is phaseState.
     */
    public boolean isAnimationDone() {
        return state == phaseState;
    }

    /**
     * Gauge divided by the tier size, plus 1. Example: maxGauge 90, 3 tiers and gauge 65 give 65 /
     * 30 + 1 = 3. It divides by maxGauge / gaugeTiers, so it needs gaugeTiers above 0 and maxGauge
     * at least gaugeTiers.
     */
    public int getCurrentLevel() {
        return gauge / (maxGauge / gaugeTiers)
                + 1;
    }

    public int getGauge() {
        return gauge;
    }

    /**
     * The unsigned shift makes the random value non-negative, so the modulo gives 0 up to the
     * span. Example: 5 and 8 give a span of 4 and results 5 to 8. Equal bounds, or a minimum above
     * the maximum, return baseMin without rolling.
     */
    public int randomBetween(int baseMin, int baseMax) {
        if (baseMin > baseMax) {
            return baseMin;
        } else if (baseMin < baseMax) {
            return (new Random().nextInt() >>> 1)
                    % (baseMax - baseMin + 1) + baseMin;
        } else {
            return baseMin;
        }
    }

    /**
     * Sets up a new battle between the player and the enemy: stats, gauge,
     * arena tiles and images.
     */
    public void init(PlayerRole player, BugbearSprite enemy) {
        // Order matters: player and enemy are stored before the view attaches to them, and
        // noPortrait is reset before menuCount is derived from it, so the menu has 5 options after
        // init.
        this.player = player;
        this.enemy = enemy;
        view = new PlayerSprite();
        view.attachToWorld(this.player, this.enemy);
        noPortrait = false;
        gauge = 0;
        comboPoints = this.player.combo;
        maxGauge = this.player.gaugeMax;
        updateComboLevel();
        view.guarding = false;
        escapeSucceeded = false;
        state = 20;
        view.mode = 0;
        subState = 0;
        subPhase = 0;
        actionCount = 0;
        damageTextY = 50;
        playerTextY = 50;
        floatY = 46;
        frameTick = 0;
        // The enemy's getTargetX is read as both its maximum and its starting HP, and getTargetY
        // as its MP.
        attackStat = this.enemy.moveCount;
        defenseStat = this.enemy.defense;
        System.out.println(new StringBuffer()
                .append("bug\u653b\u51fb::")
                .append(attackStat).toString());
        System.out.println(new StringBuffer()
                .append("bug\u9632\u5fa1::")
                .append(defenseStat).toString());
        enemyMaxHp = this.enemy.getTargetX();
        enemyMp = this.enemy.getTargetY();
        enemyHp = enemyMaxHp;
        enemyMpMax = enemyMp;

        if (!noPortrait) {
            menuCount = 5;
        } else {
            menuCount = 6;
        }

        int index = 0;
        // The canvas's stageId is parsed as a number to choose the arena layout, and a non-numeric
        // id throws. For a stage outside every listed range, tileIds and tileAttrs keep their
        // previous contents, which are null after releaseImages, and tileIds.length below then
        // throws.
        int stageId = Integer.parseInt(game.stageId);
        if (stageId >= 11
                && stageId <= 30) {
            tileIds = new int[]{0, 0, 0, 0, 0, 0, 3, 4, 4, 4, 4, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 8, 9, 9, 9, 9, 10, 0,
                    0, 2, 2, 2, 0, 0, 0, 0, 0, 0, 2};
            tileAttrs = new int[]{6, 7, 1, 2, 6, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4,
                    5, 0, 0, 0, 1, 6, 7, 3, 4, 5, 0};
        } else if (stageId >= 101
                && stageId <= 110) {
            tileIds = new int[]{0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0,
                    1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0};
            tileAttrs = new int[]{2, 10, 11, 12, 10, 2, 10, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 5, 0, 0, 0, 0, 5, 13, 6, 0, 7, 5, 3};
        } else if (stageId >= 111
                && stageId <= 120) {
            tileIds = new int[]{0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0,
                    1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0};
            tileAttrs = new int[]{2, 10, 11, 12, 10, 2, 10, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 5, 0, 0, 0, 0, 5, 13, 6, 0, 7, 5, 3};
        } else if (stageId == 901) {
            tileIds = new int[]{3, 3, 3, 3, 3, 3, 1, 1, 1, 1, 3, 3, 1, 0, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                    1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1};
            tileAttrs = new int[]{0, 0, 0, 0, 0, 0, 10, 12, 12, 14, 0, 0, 10, 3, 0, 17, 12, 12, 0, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0};
        } else if (stageId == 37) {
            tileIds = new int[]{0, 0, 4, 3, 0, 0, 0, 2, 2, 1, 2, 1, 3, 4, 4, 3, 4, 3, 1, 2, 2, 1, 2, 1, 3, 4, 4, 3, 4, 3, 1,
                    2, 2, 1, 2, 0, 0, 4, 4, 3, 4, 0};
            tileAttrs = new int[]{10, 11, 0, 0, 14, 15, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 16, 13, 0, 0, 0, 0, 8};
        } else if (stageId >= 31
                && stageId <= 36) {
            tileIds = new int[]{1, 0, 1, 3, 0, 0, 4, 5, 4, 6, 0, 0, 1, 2, 1, 2, 1, 2, 0, 5, 4, 5, 4, 5, 1, 2, 1, 2, 1, 2, 4,
                    0, 0, 5, 0, 0, 1, 2, 1, 2, 0, 0};
            tileAttrs = new int[]{0, 1, 0, 0, 2, 3, 0, 0, 0, 0, 9, 10, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    6, 7, 0, 4, 5, 0, 0, 0, 0, 11, 12};
        } else if (stageId >= 121
                && stageId <= 128) {
            tileIds = new int[]{0, 0, 0, 0, 0, 0, 0, 2, 5, 6, 1, 0, 3, 0, 3, 4, 0, 4, 1, 2, 1, 2, 1, 2, 3, 4, 3, 4, 3, 4, 1,
                    2, 1, 2, 1, 2, 3, 0, 0, 0, 0, 0};
            tileAttrs = new int[]{2, 12, 17, 18, 12, 2, 11, 21, 0, 0, 21, 11, 20, 10, 0, 0, 10, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 19, 1, 1, 1, 1, 1};
        }

        floorLayer = new TiledLayer(6, 7, SpriteBank.getInstance().floorTiles, 24,
                24);
        wallLayer = new TiledLayer(6, 7, SpriteBank.getInstance().wallTiles, 24,
                24);
        int length = tileIds.length;

        // Fills the grid in row-major order: index i goes to column i % 6 and row i / 6, so index
        // 13 lands in column 1, row 2, and the 42 entries cover all 6x7 cells.
        for (int i = 0; i < length; i++) {
            int col = i % 6;
            int row = (i - col) / 6;
            floorLayer.setCell(col, row, tileIds[i]);
            wallLayer.setCell(col, row, tileAttrs[i]);
        }

        // The loaded text image's size sets the menu strip geometry used by drawSkillEffect.
        textImage = ScreenDrawer.getInstance().loadImageSafe("/res/fight_text.png",
                1);
        nameImage = ScreenDrawer.getInstance().loadImageSafe("/res/fight_name.png",
                1);
        panelImage = ScreenDrawer.getInstance().loadImageSafe("/res/fight_te.png",
                1);
        effectHalfHeight = textImage.getHeight() / 2;
        effectWidth = textImage.getWidth();
        actionState = 0;
        // Four entries each for the combo hit parameters, all starting at 0.
        skillPowers = new int[4];
        skillRates = new int[4];
        skillDivisors = new int[4];
        pendingItems = new Vector();
    }

    public void recordItemUse(String itemId) {
        // Finds the first skill whose id equals itemId; the search stops there even when the
        // player's level is below the skill's required level, in which case nothing changes.
        int size = GameContext.getInstance().playerData.skills.size();
        int index = 0;

        while (index < size) {
            Skill skill = (Skill) GameContext.getInstance().playerData.skills
                    .elementAt(index);
            if (itemId.equals(skill.getId())) {
                if (GameContext.getInstance().playerData.level >= skill
                        .getRequiredLevel()) {
                    // Example: a use count of 4 with a maximum of 5 becomes 5, which reaches the
                    // maximum and sends message 22 with the canvas's user name, token, stage id
                    // and the id.
                    int count = skill.getCount() + 1;
                    ((Skill) GameContext.getInstance()
                            .playerData.skills.elementAt(index)).setUseCount(count);
                    if (count >= skill.getMaxCount()) {
                        NetClient.getInstance()
                                .send(22, game.userName, game.token,
                                        game.stageId, itemId, null, null,
                                        game);
                    }
                }
                break;
            }
            index++;
        }
    }

    /**
     * Starts the attack animation of the given skill and records its use.
     */
    public void useSkill(int itemId, int action) {
        // MP is read first and written back after the skill starts, so using a skill leaves MP
        // where it was. actionState 2 locks the menu, the gauge gains 20 and recordItemUse counts
        // the use.
        int mpSnapshot = player.getMp();
        actionCount++;
        actionState = 2;
        battleMode = 2;
        game.targetIndex = -1;
        setGauge(getGauge() + 20);
        recordItemUse(String.valueOf(itemId));
        loading = false;
        state = 25;
        view.mode = 1;
        System.out.println(new StringBuffer()
                .append("\u6280\u80fd\u7f16\u53f7\uff1a ")
                .append(itemId).toString());
        // The animation action id is the skill number plus 3 for gender "1" and plus 13 otherwise;
        // skill 2, for example, sets action 5 or 15. Sub-state 51 then starts FightLoader.
        if (player.gender.equals("1")) {
            view.world.setAction((byte) (itemId + 3));
        } else {
            view.world.setAction((byte) (itemId + 13));
        }
        subState = 51;
        player.setMp(mpSnapshot);
        int mpPercent = player.getMp() * 100
                / player.getMaxMp();
    }

    /**
     * Draws the whole fight screen; skipped while a key is being handled or
     * once the battle has ended.
     */
    public void render(Graphics g) {
        // Paints in layers: black background, floor, walls, battleView, the menu strip only while
        // actionState is 0, then HP bars and names outside stage "902", the view's sprites and
        // finally the state overlays from paint.
        try {
            if (paused == 1) {
                return;
            }

            if (state == 86) {
                return;
            }
            rendering = 1;
            g.setClip(0, 0, 128, 160);
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            floorLayer.paint(g);
            wallLayer.paint(g);
            GameContext.getInstance().gameState.battleView.paint(g);
            if (actionState == 0) {
                drawSkillEffect(g, 5);
            }
            int playerPercent = player.getHp() * 100
                    / player.getMaxHp();
            // Percentages for the HP bars, using the HP read in init as the enemy's maximum.
            // Example: 30 of 120 HP gives 25.
            int enemyPercent = enemyHp * 100 / enemyMaxHp;
            if (!GameContext.getInstance().currentStage.code.equals("902")) {
                if (view.playerVisible) {
                    drawHpBar(g, PlayerSprite.drawX - 10,
                            PlayerSprite.drawY - 50,
                            playerPercent);
                }

                drawHpBar(g, PlayerSprite.targetXStatic - 10,
                        PlayerSprite.targetYStatic - 50,
                        enemyPercent);
                drawNames(g);
            }
            view.update(g);
            paint(g);
            rendering = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a loss as message 16 with result "2", the player's money and points and an item
     * count of 0; outside stage "902" it also sets battleOver.
     */
    public void sendDefeat() {
        if (!GameContext.getInstance().currentStage
                .code.equals("902")) {
            battleOver = true;
        }

        String moneyText =
                String.valueOf(GameContext.getInstance().playerData.money);
        String pointsText =
                String.valueOf(GameContext.getInstance().playerData.points);
        MessageBuilder builder = new MessageBuilder();
        builder.begin(16);
        builder.append(game.userName);
        builder.append(game.token);
        builder.append("2");
        builder.append(moneyText);
        builder.append(pointsText);
        builder.appendCount(0);
        NetClient.getInstance().send(16, builder, game);
    }

    /**
     * Turns the player to direction (-1, 1), moves it back to its start position and sets pose 9,
     * 0.
     */
    public void resetPlayerSprite() {
        player.dirX = -1;
        player.dirY = 1;
        ((Layer) player).setPosition(player.startX, player.startY);
        player.setPose(9, 0);
    }

    /**
     * Sends message 16 with result "1" and the given result string through the field-based send
     * overload, not the builder that sendBattleResult uses.
     */
    public void sendPlayResult(String result) {
        String moneyText =
                String.valueOf(GameContext.getInstance().playerData.money);
        String pointsText =
                String.valueOf(GameContext.getInstance().playerData.points);
        NetClient.getInstance().send(16, game.userName, game.token,
                "1", result, moneyText, pointsText, game);
    }

    /**
     * Reports a win (type "1") with the enemy label, money, points and the dropped items, each
     * with count 1. A null playerData.quests gives no drops. Drops come from type 4 quests whose
     * getNpcName equals the enemy label. At most three may match, the size of itemNames.
     */
    public void sendBattleResult(String enemyName) {
        int size = GameContext.getInstance().playerData.quests == null
                ? 0 : GameContext.getInstance().playerData.quests.size();
        int looted = 0;
        Vector itemVector = null;
        String[] itemNames = null;
        int itemCount = 0;
        QuestEntry quest = null;
        Vector questVector = null;
        Vector chanceVector = null;

        for (int i = 0; i < size; i++) {
            int questType =
                    ((QuestEntry) GameContext.getInstance().playerData.quests
                            .elementAt(i)).getType();
            String target =
                    ((QuestEntry) GameContext.getInstance().playerData.quests
                            .elementAt(i)).getNpcName();
            // Matches against enemy.label, not the enemyName parameter, which is only written into
            // the message.
            if (questType == 4 && target.equals(enemy.label)) {
                quest = (QuestEntry) GameContext
                        .getInstance().playerData.quests.elementAt(i);
                if (questVector == null) {
                    questVector = new Vector(3);
                }

                if (chanceVector == null) {
                    chanceVector = new Vector(3);
                }

                if (itemNames == null) {
                    itemNames = new String[3];
                }

                questVector.addElement(quest);
            }
        }

        if (questVector != null) {
            int size1 = questVector.size();
            // Example: a chance of 250 succeeds for remainders 0 to 249 out of 0 to 999, about one
            // time in four. Each winning quest adds its item name in order.
            for (int i = 0; i < size1; i++) {
                int itemType = 0;
                quest = (QuestEntry) questVector.elementAt(i);
                // drop chance is given per mille
                if (Math.abs(new Random().nextInt() % 1000) < quest
                        .getChance()) {
                    itemNames[itemCount++] = quest.getItemName();
                }
            }
        }

        String moneyText =
                String.valueOf(GameContext.getInstance().playerData.money);
        String pointsText =
                String.valueOf(GameContext.getInstance().playerData.points);
        // Message 16 layout: user name, token, "1", enemy name, money, points, the drop count,
        // then each dropped item name followed by a count of 1.
        MessageBuilder builder = new MessageBuilder();
        builder.begin(16);
        builder.append(game.userName);
        builder.append(game.token);
        builder.append("1");
        builder.append(enemyName);
        builder.append(moneyText);
        builder.append(pointsText);
        builder.appendCount(itemCount);

        for (int i = 0; i < itemCount; i++) {
            builder.append(itemNames[i]);
            builder.appendCount(1);
        }

        NetClient.getInstance().send(16, builder, game);
        questVector = null;
        chanceVector = null;
        chanceVector = null;
        itemVector = null;
        quest = null;
    }

    /**
     * Key -7 is ignored here; 2 and 5 move the cursor back and forward through menuCount options
     * with wrap-around, so 2 from option 0 of 5 goes to option 4. Keys 8 and -6 confirm the option
     * under the cursor, and each option acts only while actionState is 0.
     */
    public void handleKey(int keyCode) {
        if (keyCode != -7) {
            if (keyCode == 2) {
                cursor--;

                if (cursor < 0) {
                    cursor = menuCount - 1;
                }
            } else if (keyCode == 5) {
                cursor++;

                if (cursor > menuCount - 1) {
                    cursor = 0;
                }
            } else if (keyCode == 8
                    || keyCode == -6) {
                switch (cursor) {
                    // Attack picks action 1 or 51 by gender, sets the first attack animation, adds
                    // 10 to the gauge and enters sub-state 51 so a FightLoader chooses the hit
                    // sub-state.
                    case 0: /* Attack */
                        if (actionState == 0) {
                            actionCount++;
                            actionState = 1;
                            loading = false;
                            battleMode = 1;

                            if (player.gender.equals("1")) {
                                nextSkill = 1;
                            } else {
                                nextSkill = 51;
                            }

                            state = 25;
                            view.mode = 1;

                            if (player.gender.equals("1")) {
                                view.world.setAction((byte) 0);
                            } else {
                                view.world.setAction((byte) 11);
                            }

                            subState = 51;
                            setGauge(getGauge() + 10);
                        }
                        break;
                    // Opens the item list and locks the menu with actionState 2; the choice comes
                    // back through onItemResult.
                    case 1:
                        if (actionState == 0) {
                            game.openItems();
                            actionState = 2;
                        }
                        break;
                    // Opens the skill list with actionState 4; the choice comes back through
                    // onSkillSelected.
                    case 2:
                        if (actionState == 0) {
                            game.openSkills();
                            actionState = 4;
                        }
                        break;
                    // Guard skips the player's hit: view.guarding is set and the enemy's turn
                    // starts at once, with 30 added to the gauge.
                    case 3:
                        if (actionState == 0) {
                            actionCount++;
                            actionState = 1;
                            view.guarding = true;
                            state = 30;
                            subPhase = 70;
                            view.mode = 2;
                            view.game.setSpeed((byte) 1);
                            setGauge(getGauge() + 30);
                        }
                        break;
                    // Escape rolls once, and a failure costs 50 gauge. Sub-state 40 then shows the
                    // outcome for 20 ticks before updateState ends the battle or hands the turn to
                    // the enemy.
                    case 4: /* Escape */
                        if (actionState == 0) {
                            actionCount++;
                            actionState = 1;

                            if (rollEscape()) {
                                escapeSucceeded = true;
                            } else {
                                escapeSucceeded = false;
                                setGauge(getGauge() - 50);
                            }

                            state = 25;
                            subState = 40;
                            System.out.println(new StringBuffer()
                                    .append("\u9003\u8dd1\u6210\u529f\uff1f")
                                    .append(escapeSucceeded).toString());
                        }
                        break;
                    // The cursor reaches 5 only through setCursor or a six-option menu; this
                    // option sets actionState 3 and starts nothing else.
                    case 5:
                        System.out.println("5555");
                        if (actionState == 0) {
                            actionState = 3;
                        }
                        break;
                }
            }
        }
    }

    /**
     * -7 closes the item list and reopens the menu. -6 uses the item when its price (HP) or stock
     * (MP) is above 0, copying both to healHp and healMp and entering state 80; a null record, or
     * one with both at 0, just reopens the menu. Other keys change nothing.
     */
    public void onItemResult(int keyCode, Record itemRec) {
        if (keyCode == -7) {
            actionState = 0;
            game.targetIndex = -1;
        } else if (keyCode == -6) {
            if (itemRec != null) {
                if (((ItemRecord) itemRec).getPrice() > 0
                        || ((ItemRecord) itemRec).getStock() > 0) {
                    healHp = ((ItemRecord) itemRec).getPrice();
                    healMp = ((ItemRecord) itemRec).getStock();
                    state = 80;
                } else {
                    actionState = 0;
                }
            } else {
                actionState = 0;
            }
        }
    }

    /**
     * -7 cancels back to the menu. On 8 or -6 the skill's numeric id 1 to 5 sets facing and the
     * attack action (id + 1 for gender "1", id + 51 otherwise), copies the skill's attack factor,
     * multiplier and rate for applyDamage and calls useSkill. An id outside 1 to 5 matches no case
     * and actionState stays 4.
     */
    public void onSkillSelected(int keyCode, Skill skillRec) {
        if (keyCode == -7) {
            actionState = 0;
            game.targetIndex = -1;
        } else if (keyCode == 8
                || keyCode == -6) {
            int action = 0;

            switch (Integer.parseInt(skillRec.getId())) {
                case 1: /* Skill 1 */ {
                    view.facing = 1;

                    if (player.gender.equals("1")) {
                        nextSkill = 2;
                    } else {
                        nextSkill = 52;
                    }

                    atkFactor = skillRec.getAttackFactor();
                    skillMultiplier = skillRec.getMultiplier();
                    attackRate = skillRec.getRate();
                    int cost = skillRec.getPower();
                    useSkill(view.facing, cost);
                    break;
                }
                case 2: /* Skill 2 */ {
                    view.facing = 2;

                    if (player.gender.equals("1")) {
                        nextSkill = 3;
                    } else {
                        nextSkill = 53;
                    }

                    atkFactor = skillRec.getAttackFactor();
                    skillMultiplier = skillRec.getMultiplier();
                    attackRate = skillRec.getRate();
                    int cost = skillRec.getPower();
                    useSkill(view.facing, cost);
                    break;
                }
                case 3: /* Skill 3 */ {
                    view.facing = 3;

                    if (player.gender.equals("1")) {
                        nextSkill = 4;
                    } else {
                        nextSkill = 54;
                    }

                    atkFactor = skillRec.getAttackFactor();
                    skillMultiplier = skillRec.getMultiplier();
                    attackRate = skillRec.getRate();
                    int cost = skillRec.getPower();
                    useSkill(view.facing, cost);
                    break;
                }
                case 4: /* Skill 4 */ {
                    view.facing = 4;

                    if (player.gender.equals("1")) {
                        nextSkill = 5;
                    } else {
                        nextSkill = 55;
                    }

                    atkFactor = skillRec.getAttackFactor();
                    skillMultiplier = skillRec.getMultiplier();
                    attackRate = skillRec.getRate();
                    int cost = skillRec.getPower();
                    useSkill(view.facing, cost);
                    break;
                }
                case 5: /* Skill 5 */ {
                    view.facing = 5;

                    if (player.gender.equals("1")) {
                        nextSkill = 6;
                    } else {
                        nextSkill = 56;
                    }

                    atkFactor = skillRec.getAttackFactor();
                    skillMultiplier = skillRec.getMultiplier();
                    attackRate = skillRec.getRate();
                    int cost = skillRec.getPower();
                    useSkill(view.facing, cost);
                    break;
                }
            }
        }
    }

    /**
     * Sets the current gauge value.
     */
    public void setGauge(int value) {
        // Stores the value as given; drawTopBar caps it at maxGauge when it draws.
        gauge = value;
    }

    /**
     * Set the menu cursor to a specific index (for programmatic navigation).
     */
    public void setCursor(int val) {
        // Not bounds-checked; handleKey wraps the cursor only on its next move.
        this.cursor = val;
    }

    /**
     * Shifts the skill effect drawing offset by (x, y).
     */
    public void shiftOffset(int x, int y) {
        // Offsets accumulate, so repeated calls keep moving the strip; nothing in this class
        // resets them.
        offsetX += x;
        offsetY += y;
    }

    private void drawOutlinedText(Graphics g, String text, int x, int y,
                                  int textColor, int outlineColor) {
        // Draws the text four times at 1 px offsets in the outline colour, then once in the text
        // colour on top; anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4), placing the text's
        // top-left corner at (x, y).
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(textColor);
        g.drawString(text, x, y, 20);
    }

    /**
     * Advances every type 3 quest whose target name matches. Progress never exceeds required, and
     * completion is flagged only on the step that reaches it: progress 4 of 5 becomes 5 and sets
     * questComplete with that quest's message, while 5 of 5 changes nothing. With several matches
     * the message of the last quest completed is kept.
     */
    private void markQuestProgress(String targetName) {
        int size = GameContext.getInstance().playerData.quests.size();
        QuestEntry quest = null;

        for (int i = 0; i < size; i++) {
            if (((QuestEntry) GameContext.getInstance().playerData.quests
                    .elementAt(i)).getType() == 3
                    && ((QuestEntry) GameContext.getInstance().playerData.quests
                    .elementAt(i)).getTargetName().equals(targetName)) {
                int progress =
                        ((QuestEntry) GameContext.getInstance().playerData.quests
                                .elementAt(i)).getProgress();
                int required =
                        ((QuestEntry) GameContext.getInstance().playerData.quests
                                .elementAt(i)).getRequired();
                String message =
                        ((QuestEntry) GameContext.getInstance().playerData.quests
                                .elementAt(i)).getMessage();
                if (progress + 1 <= required) {
                    ((QuestEntry) GameContext.getInstance()
                            .playerData.quests.elementAt(i)).setProgress(progress + 1);
                }

                if (progress + 1 == required) {
                    GameContext.getInstance().questComplete = true;
                    GameContext.getInstance().questMessage = message;
                }
            }
        }
    }

    /**
     * Handles a key press once the current frame has finished drawing.
     */
    public void handleInput(int keyCode) {
        // Waits for render to finish the current frame, then holds paused at 1 so no new frame
        // starts while handleKey changes state; keys are passed on only while actionState is 0.
        while (rendering == 1) {
            try {
                Thread.currentThread();
                Thread.sleep(10L);
            } catch (Exception ignored) {
            }
        }

        paused = 1;
        if (actionState == 0) {
            handleKey(keyCode);
        }
        paused = 0;
    }

    /**
     * Advances the battle by one tick.
     */
    public void update() {
        updateState();
    }

    /**
     * Background thread that opens the role's skill picture record store and
     * then moves on to the pending attack state.
     */
    static class FightLoader extends Thread {
        /**
         * The screen whose fields the thread reads and writes.
         */
        private final FightScreen screen;

        public FightLoader(FightScreen screen) {
            this.screen = screen;
        }

        /**
         * Opens and closes the skill picture record store for the player's gender, then sets the
         * sub-state. A repeat of the last attack (nextSkill equal to savedSkill and not 0)
         * restores savedSubState; otherwise battleMode 1 or 2 selects sub-state 50 or 60, and both
         * values are saved for the next repeat. loading stays true after the thread ends.
         */
        public void run() {
            screen.loading = true;

            if (screen.nextSkill != 0
                    && screen.nextSkill == screen.savedSkill) {
                screen.roleImage = null;

                try {
                    if (GameContext.getInstance().playerData.gender.equals("1")) {
                        RecordReader store = new RecordReader();
                        store.open("record_rolemanskillpic");
                        store.close();
                        store = null;
                    } else {
                        RecordReader store = new RecordReader();
                        store.open("record_rolewomanskillpic");
                        int index = screen.nextSkill - 50;
                        store.close();
                        store = null;
                    }
                } catch (Exception ignored) {
                }

                screen.subState = screen.savedSubState;
            } else {
                try {
                    screen.roleImage = null;
                    if (GameContext.getInstance().playerData.gender.equals("1")) {
                        RecordReader store = new RecordReader();
                        store.open("record_rolemanskillpic");
                        store.close();
                        store = null;
                    } else {
                        RecordReader store = new RecordReader();
                        store.open("record_rolewomanskillpic");
                        int index = screen.nextSkill - 50;
                        store.close();
                        store = null;
                    }
                } catch (Exception e) {
                    System.out.println("read fight config failed");
                }

                // A battleMode other than 1 or 2 leaves subState at 51, and with loading still
                // true updateState starts no further loader.
                switch (screen.battleMode) {
                    case 1:
                        screen.subState = 50;
                        break;
                    case 2:
                        screen.subState = 60;
                        break;
                }

                screen.savedSkill = screen.nextSkill;
                screen.savedSubState = screen.subState;
            }
        }
    }
}
