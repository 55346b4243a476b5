/*
 * Runs a turn-based battle between the party in GameController.party and the enemies passed to
 * startBattle, driven each tick by updateBattle, paintBattle and handleKey. loadBattleImages reads
 * raw asset bytes over several calls; startBattle decodes them, builds the units, may boost stats
 * and seeds a tree of BattleNode nodes. Each node's state number picks what update, paint and
 * keys do; prependState nests steps under a node, appendState queues siblings after it, and
 * advanceState walks to the next unstarted node, falling back to state 10 when the tree empties.
 * Sword mode skips this and trades blows automatically.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗场景
 */
public final class BattleScene {

    /**
     * Horizontal step between the party panels at the bottom: screen width minus the two 3-pixel
     * margins and one 78-pixel panel, later divided by the party size minus one in the
     * constructor. Panel i starts at 3 + i * slotWidth. Example: width 240 and three members give
     * (240 - 84) / 2 = 78, so panels start at 3, 81 and 159, and the last ends at 237, leaving the
     * right margin.
     */
    public int slotWidth = Screen.width - 6 - 78;

    /**
     * Root of the BattleNode tree created by startBattle. It is the node advanceState falls back
     * to, resetting it to state 10, when every queued step has finished.
     */
    public BattleNode rootState     = null;

    /**
     * Node whose state number drives updateBattle, paintBattle and handleKey. Code often rewrites
     * currentState.state in place instead of queuing a node, so one node can pass through many
     * states before advanceState moves on.
     */
    public BattleNode currentState  = null;

    /**
     * One unit per party member, in the same order as GameController.party, so index i here and index i
     * there describe the same fighter: HP and stats live in GameController.party, position, animation and
     * the dead flag live here.
     */
    public PlayerUnit[] playerUnits;

    /**
     * One unit per entry of the enemyTypes array given to startBattle. findBlockingUnit reports
     * enemies with indices offset by playerUnits.length, so combined index playerUnits.length + j
     * means enemyUnits[j].
     */
    public EnemyUnit[] enemyUnits;

    /**
     * Effect animation played over party members while healing in state 9 and over every member
     * during state 39. Created in startBattle outside sword mode and released in releaseResources.
     */
    public AnimationSprite magicAnimation  = null;
    public AnimationSprite faceAnimation   = null; // 人物头动画

    /**
     * Only created when GameController.swordMode is set; paintBattle then draws its sequences 0 and 1 side
     * by side and keeps each one's frame in heroSwordFrame and enemySwordFrame.
     */
    public AnimationSprite swordAnimation  = null; // 兵刃模式

    /**
     * Created whenever an attack or skill is launched and polled in state 15; once pick returns
     * something other than -1 it is closed and set back to null.
     */
    public SkillMenu     skillMenu      = null;

    /**
     * Strip image tiled along the bottom by drawTurnHighlight: its first 16 columns form the left
     * end, its second 16 columns repeat in the middle and its last 16 columns form the right end.
     */
    public Image groundTile        = null;

    public Image headIcon          = null; // 头像

    public Image cardFrame         = null;

    public Image barIcon           = null; // 等级图标

    public Image magicCircle       = null; // 魔法阵

    public Image[]    optionImages   = null; // 选项

    public Image[]    optionIcons    = null; // 选项文字

    public Image selectionBox      = null; // 选项框

    public Image enemyFrame        = null; // 敌人目标框

    public Image blackOverlay      = null; // 黑色半透明

    public Image allyFrame         = null; // 我方目标框

    public Image healIcon          = null; // 加血

    public Image damageIcon        = null; // 掉血

    public Image manaIcon          = null; // 加蓝

    public Image critIcon          = null; // 暴击

    /**
     * Image stretched across the middle of the screen by drawBottomBar, using its first 49 columns
     * as end caps and a 20-column slice as the repeated middle.
     */
    public Image backgroundImage   = null;

    /**
     * The byte arrays below are filled by loadBattleImages and decoded into the matching images in
     * startBattle. releaseResources drops only the images, so the bytes stay until destroy clears
     * them.
     */
    public byte[]    statusBarBytes        = null;

    public byte[]    heroHeadBytes         = null; // 主角头像

    public byte[]    barBytes              = null;

    public byte[]    levelBytes            = null; // 等级

    public byte[]    selectionBoxBytes     = null; // 选择框

    public byte[]    magicCircleBytes      = null;

    public byte[]    enemyFrameBytes       = null; // 目标框

    public byte[]    overlayBytes          = null; // 盖住没选中的

    public byte[]    allyFrameBytes        = null;

    public byte[]    healBytes             = null; // 加血

    public byte[]    damageBytes           = null; // 掉血

    public byte[]    manaBytes             = null; // 加蓝

    public byte[]    critBytes             = null; // 暴击

    public byte[][]  optionBytes           = null;

    public byte[][]  optionIconBytes       = null;

    public byte[]    backgroundBytes       = null;

    // current offsets of the five command icons around the centre
    public int[][] FRAME_OFFSET = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};

    // final positions of the five command icons
    public int[][] BUTTONS = {{0, -34}, {34, 0}, {18, 34}, {-18, 34}, {-34, 0}};

    /**
     * Set by a direction key in state 1 and cleared by updateBattle once the five command icons
     * have slid one slot; while either flag is set, a further direction or confirm key is ignored.
     */
    public boolean movingRight       = false; // 动画

    public boolean movingLeft        = false; // 动画

    /**
     * Guards drawTurnHighlight, which paints the party panels into the game's buffer graphics only
     * when this is true and then clears it; code that changes HP, MP or the active unit sets it to
     * get the panels repainted.
     */
    public boolean needsRedraw       =  true; // 画面底部循环图片的缓存

    /**
     * Only read in sword mode: true while party members take their automatic swings, false while
     * enemies answer.
     */
    public boolean playerTurn        =  true; // 玩家起手，否则敌人起手

    /**
     * Static so it survives between scene objects; true when startBattle rolled the stat bonus,
     * which means savedAttack and the other saved stats hold the unboosted values that a victory,
     * a flight or a defeat writes back.
     */
    public static boolean petBonusActive = false;

    /**
     * True while a battle runs, from startBattle until releaseResources.
     */
    public static boolean busy = false;

    /**
     * Which of the five commands the ring points at, always 0 to 4. Confirm in state 1 treats 0 as
     * attack, 1 as item, 2 as passing to the next unit, 3 as flee and 4 as skill.
     */
    public int cursorIndex         = 0;

    /**
     * Index of the party member acting now. After victory the reward states 35 to 38 reuse it to
     * walk through the members while experience is handed out, and sword mode reuses it for the
     * member being hit.
     */
    public int activeUnitIndex     = 0;

    /**
     * Index into enemyUnits of the enemy being targeted or, during the enemy phase, the enemy
     * taking its turn.
     */
    public int activeTargetIndex   = 0;

    /**
     * Incremented once per updateBattle; drawEnemyMarker uses animTick % 3 to cycle the target
     * marker through three 13-pixel frames.
     */
    public int animTick            = 0;

    public int heroSwordFrame      = 0;

    public int enemySwordFrame     = 0;

    /**
     * Sword-mode delay counter. It is never reset inside updateBattle, so the first exchange waits
     * 30 ticks and every later call resolves one blow at once; startBattle sets it back to 0.
     */
    public int waitTicks           = 0;

    /**
     * Position in rewards of the entry shown in state 37; reset to 0 when a victory builds the
     * reward list.
     */
    public int rewardIndex         = 0;

    /**
     * Indices into Audio.inventory returned by ItemData.listItems for the item window; null means
     * there is nothing to use, and the key handler then only shows a fixed hint.
     */
    public int[] itemList          = null;

    /**
     * First visible row of the item window; at most five rows show, so the selected entry is
     * itemList[itemScroll + itemCursor].
     */
    public int itemScroll          = 0;

    /**
     * Party index chosen as the receiver of an item or a supporting skill; state 9 applies the
     * heal to every unit but revives only this one.
     */
    public int selectedTargetIndex = 0;

    public int itemCursor          = 0; // 可选择道具光标

    /**
     * Counts from 0 to 15 in states 6 and 21: damage is applied on tick 0, the floating number
     * rises one pixel per tick, and tick 15 clears the hit markers and advances.
     */
    public int pulseTicks          = 0;

    /**
     * Number of completed enemy phases, bumped in state 22. The tutorial script in updateBattle
     * and handleKey checks it to decide which command and target the player must pick.
     */
    public int battleRound         = 0;

    public int skillScroll         = 0;

    public int skillCursor         = 0;

    /**
     * Row of GameConfig.skillTable chosen in the skill list; column 4 of that row decides whether
     * states 13 and its keys target enemies (0) or allies (1).
     */
    public int selectedSkill       = 0;

    /**
     * Description text wrapped to 166 pixels, shown under the item or skill list; replaced
     * whenever the selection moves.
     */
    public String[] hintLines      = null;

    /**
     * Rows of {item id, count} built by addReward on victory and handed to Audio.addItem one per
     * confirm in state 37; null between battles.
     */
    public int[][] rewards         = null;

    /**
     * Cell the moving unit walks to in states 3 and 18, chosen by planMove before the walk starts.
     */
    public int targetX;

    public int targetY;

    /**
     * Holds the decoded battle background only long enough to draw it into the buffer graphics in
     * startBattle; it is set back to null straight after.
     */
    public Image battleBackground  = null;

    public byte[] battleBackgroundBytes = null;

    /**
     * Frame counter of the enemy fade in state 25. paintBattle sets the fading pixels' alpha to
     * 255 - fadeTicks * 25, so at 10 alpha is 5; at 11 the dead enemies are marked vanished and no
     * longer drawn, before the alpha term would go negative.
     */
    public int fadeTicks           = 0;

    /**
     * Finishes the slotWidth set up by its initializer. A party of one member skips the division,
     * so a single panel keeps the whole remaining width.
     */
    public BattleScene() {
        if (GameController.party.length - 1 != 0) {
            slotWidth /= GameController.party.length - 1;
        }
    }

    public static boolean isBusy() {
        return busy;
    }

    /**
     * Loads the battle assets in four steps keyed on GameController.loadProgress 7 to 10, reading one group of
     * files per call and bumping GameController.loadProgress, so the caller keeps calling it until it returns
     * true. Step 10 returns true without bumping the state; any other state does nothing and
     * returns false. startBattle needs all of these bytes outside sword mode.
     */
    public final boolean loadBattleImages() {
        switch (GameController.loadProgress) {
        case 7:
            statusBarBytes         = Resources.loadBytes("/battle/shuxingkuang.png");
            heroHeadBytes          = Resources.loadBytes("/systemMenu/heroheadicon.png");
            barBytes               = Resources.loadBytes("/battle/shugang.png");
            levelBytes             = Resources.loadBytes("/battle/dengji.png");
            magicCircleBytes       = Resources.loadBytes("/battle/xuanxiangmofazhen.png");
            battleBackgroundBytes  = Resources.loadBytes("/battle/battle1.png");
            GameController.loadProgress++;
            break;

        case 8:
            // The two image arrays are only allocated here; startBattle later fills them from
            // these bytes, and releaseResources clears their slots.
            optionBytes            = new byte[5][];
            optionImages           = new Image[5];
            optionIconBytes        = new byte[5][];
            optionIcons            = new Image[5];
            for (int i = 0; i < 5; i++) {
                // File names are built from the loop index, so the five command images and their
                // labels are files 0 to 4 of each series, matching the five cursorIndex values.
                optionBytes[i]     = Resources.loadBytes(new StringBuffer().append("/battle/xuanxiang").append(i).append(".png").toString());
                optionIconBytes[i] = Resources.loadBytes(new StringBuffer().append("/battle/xuanxiangzi").append(i).append(".png").toString());
            }
            GameController.loadProgress++;
            break;

        case 9:
            selectionBoxBytes      = Resources.loadBytes("/battle/xuanxiangkuang.png");
            enemyFrameBytes        = Resources.loadBytes("/battle/difangkuang.png");
            overlayBytes           = Resources.loadBytes("/battle/heisetouming.png");
            allyFrameBytes         = Resources.loadBytes("/battle/wofangkuang.png");
            GameController.loadProgress++;
            break;

        case 10:
            healBytes              = Resources.loadBytes("/battle/jiaxue.png");
            damageBytes            = Resources.loadBytes("/battle/diaoxue.png");
            manaBytes              = Resources.loadBytes("/battle/jialan.png");
            critBytes              = Resources.loadBytes("/battle/baoji.png");
            backgroundBytes        = Resources.loadBytes("/battle/beijing.png");
            return true;

        default:
            break;
        }
        return false;
    }

    /**
     * Sets up one fight: builds the units from the party and enemyTypes, resets the state tree,
     * may roll a stat bonus, and outside sword mode decodes every image, draws the background once
     * and queues any opening steps. Expects loadBattleImages to have completed, since it decodes
     * the arrays that call fills.
     */
    public final void startBattle(int[] enemyTypes) {
        playerUnits = new PlayerUnit[GameController.party.length];
        enemyUnits  = new EnemyUnit[enemyTypes.length];
        rewards = null;
        busy = true;

        for (int i = 0; i < playerUnits.length; i++) {
            playerUnits[i]        = new PlayerUnit(GameController.party[i].roleId);
            // Shift has lower precedence than addition, so this is 1 << (GameConfig.scaleLog2 + 1): a
            // scaleLog2 of 4 gives 32 by 32 units.
            playerUnits[i].width  = 1 << GameConfig.scaleLog2 + 1;
            playerUnits[i].height = 1 << GameConfig.scaleLog2 + 1;
            // Spreads units evenly: n units sit at width / (n + 1) times 1 to n. Example: two
            // units on a 240-wide screen stand at 80 and 160.
            playerUnits[i].x      = Screen.width / (playerUnits.length + 1) * (i + 1);
            // The party stands 80 pixels above the bottom edge, above the panels, while enemies
            // stand near the top at 64 >> (baseScale - scaleLog2).
            playerUnits[i].y      = Screen.height - 80;
            playerUnits[i].setAnimation(0);
            playerUnits[i].placeAt(0, 32 >> GameConfig.baseScale - GameConfig.scaleLog2, 96 >> GameConfig.baseScale - GameConfig.scaleLog2, false);
        }

        for (int i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i]        = new EnemyUnit(enemyTypes[i]);
            enemyUnits[i].width  = 1 << GameConfig.scaleLog2 + 1;
            enemyUnits[i].height = 1 << GameConfig.scaleLog2 + 1;
            enemyUnits[i].x      = Screen.width / (enemyUnits.length + 1) * (i + 1);
            enemyUnits[i].y      = 64 >> GameConfig.baseScale - GameConfig.scaleLog2;
            enemyUnits[i].setAnimation(1);
            enemyUnits[i].placeAt(0, 32 >> GameConfig.baseScale - GameConfig.scaleLog2, 96 >> GameConfig.baseScale - GameConfig.scaleLog2, false);
        }

        // A fresh root in state 0 opens with the command ring sliding out; earlier queued steps
        // are discarded.
        rootState = new BattleNode(0);
        currentState = rootState;

        activeUnitIndex   = 0;
        activeTargetIndex = 0;

        battleRound = 0;

        petBonusActive = false;
        // The bonus only applies to kind 0, and chance is compared with Resources.random(100),
        // so a larger chance wins more rolls.
        if (GameController.worldScene.pet.kind == 0 && GameController.worldScene.pet.chance > Resources.random(100)) {
            petBonusActive = true;
            for (int i = 0; i < GameController.party.length; i++) {
                // Unboosted values are kept so victory, flight and defeat can restore them;
                // without this the boost would remain after the battle.
                GameController.party[i].savedAttack = GameController.party[i].attack;
                GameController.party[i].savedMagic = GameController.party[i].magic;
                GameController.party[i].savedDefense = GameController.party[i].defense;
                GameController.party[i].savedSpeed = GameController.party[i].speed;
                // Integer bonus of value points of one twentieth each, truncated first. Example:
                // attack 57 and value 2 give 57 / 20 = 2, times 2 = 4, so attack becomes 61.
                GameController.party[i].attack += GameController.party[i].attack / 20 * GameController.worldScene.pet.values[0];
                GameController.party[i].magic += GameController.party[i].magic / 20 * GameController.worldScene.pet.values[1];
                GameController.party[i].defense += GameController.party[i].defense / 20 * GameController.worldScene.pet.values[2];
                GameController.party[i].speed += GameController.party[i].speed / 20 * GameController.worldScene.pet.values[3];
            }
        }

        if (!GameController.swordMode) {
            // The background is drawn once into the buffer graphics and the decoded image is
            // dropped at once, leaving only the raw bytes in memory.
            battleBackground = Resources.createImage(battleBackgroundBytes);
            GameController.worldScene.bufferGraphics.setClip(0, 0, Screen.width, Screen.height);
            GameController.worldScene.bufferGraphics.drawImage(battleBackground, 0, 0, 0);
            battleBackground = null;

            // Collapses the command icons back onto the centre so state 0 slides them out again.
            cursorIndex = 0;
            for (int i = 0; i < FRAME_OFFSET.length; i++) {
                FRAME_OFFSET[i][0] = 0;
                FRAME_OFFSET[i][1] = 0;
            }

            magicAnimation = new AnimationSprite("/AnmiationBin/mofa3", "/AnmiationImg/mofa3.png", 0);
            faceAnimation = new AnimationSprite("/AnmiationBin/zdface", "/AnmiationImg/zdface.png", 0);

            groundTile       = Resources.createImage(statusBarBytes);
            headIcon         = Resources.createImage(heroHeadBytes);
            cardFrame        = Resources.createImage(barBytes);
            barIcon          = Resources.createImage(levelBytes);
            selectionBox     = Resources.createImage(selectionBoxBytes);
            magicCircle      = Resources.createImage(magicCircleBytes);
            enemyFrame       = Resources.createImage(enemyFrameBytes);
            blackOverlay     = Resources.createImage(overlayBytes);
            allyFrame        = Resources.createImage(allyFrameBytes);
            healIcon         = Resources.createImage(healBytes);
            damageIcon       = Resources.createImage(damageBytes);
            manaIcon         = Resources.createImage(manaBytes);
            critIcon         = Resources.createImage(critBytes);
            backgroundImage  = Resources.createImage(backgroundBytes);
            // Requests a collection between the two decoding batches, so the memory freed so far
            // can be reclaimed before the option images are created.
            System.gc();
            for (int i = 0; i < 5; i++) {
                optionImages[i] = Resources.createImage(optionBytes[i]);
                optionIcons[i]  = Resources.createImage(optionIconBytes[i]);
            }

            // Each prependState nests under the deepest child, so the chain runs in call order:
            // the dialog (24), then the bonus effect (39), the bonus message (40) and finally the
            // command ring (0).
            if (GameController.tutorial) {
                GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 1);
                currentState.state = 24;
                prependState(39, currentState);
                prependState(40, currentState);
                prependState(0, currentState);
            } else if (petBonusActive) {
                // Without the tutorial the root itself shows the bonus effect, then the message
                // (40), then the ring (0).
                currentState.state = 39;
                prependState(40, currentState);
                prependState(0, currentState);
            }
        } else {
            // Sword mode decodes none of the battle images; paintBattle only clears the screen and
            // draws this animation.
            swordAnimation = new AnimationSprite("/AnmiationBin/daojian", "/AnmiationImg/daojian.png", 0);
        }

        // The music path is set before playback starts, and music only plays when
        // Session.musicOn is set.
        Session.musicPath = "/zhandou.mid";
        if (Session.musicOn) {
            Resources.playMusic();
        }

        // Forces the party panels to be painted on the first frame, since drawTurnHighlight skips
        // when this is false.
        needsRedraw = true;
        waitTicks = 0;
    }

    /**
     * Advances the battle by one tick. Sword mode has its own automatic exchange; otherwise the
     * current node's state number picks a case, and cases that break fall through to advanceState
     * at the end while cases that return either keep waiting or have already rewritten the state.
     */
    public final void updateBattle() {
        animTick++;

        if (GameController.swordMode) {
            waitTicks++;
            if (waitTicks < 30) {
                return;
            }
            if (playerTurn) {
                // Each swing goes to the first living enemy; with none left the tick does nothing.
                activeTargetIndex = firstLiveEnemyIndex();
                if (activeTargetIndex == -1) {
                    return;
                }

                // Damage is attack minus defence, and a negative result becomes 1. Example: attack
                // 5 against defence 8 gives -3, which deals 1.
                int damage = GameController.party[activeUnitIndex].attack - enemyUnits[activeTargetIndex].defense;
                if (damage < 0) {
                    damage = 1;
                }
                enemyUnits[activeTargetIndex].hp -= damage;
                if (enemyUnits[activeTargetIndex].hp <= 0) { // dead
                    enemyUnits[activeTargetIndex].dead = true;

                    int deadEnemies = 0;
                    // Counts dead enemies so victory is declared only when the last one falls.
                    for (int x = 0; x < enemyUnits.length; x++) {
                        if (enemyUnits[x].dead) {
                            deadEnemies++;
                        }
                    }
                    if (deadEnemies == enemyUnits.length) { // victory
                        // Fallen members come back with 1 HP so nobody leaves the battle at zero.
                        for (int x = 0; x < playerUnits.length; x++) {
                            if (playerUnits[x].dead) {
                                GameController.party[x].hp = 1;
                            }
                        }

                        activeUnitIndex = 0;

                        // Experience here is 10 per enemy plus 10 per level of the first enemy,
                        // minus 10 per level the first member is above it. Example: three level-5
                        // enemies and a level-7 leader give 30 + 50 - 20 = 60; results below zero
                        // become 1.
                        int exp = enemyUnits.length * 10 + (enemyUnits[0].level * 10 - (GameController.party[0].level - enemyUnits[0].level) * 10);
                        if (exp < 0) {
                            exp = 1;
                        }
                        rewardIndex = 0;

                        // give rewards
                        addReward(0, exp);
                        // The node switches straight to the experience screen; its keys then hand
                        // out shares per member.
                        currentState.state = 35;

                        // restore from bonus
                        restoreBonus();
                        return;
                    }
                }

                // Moves to the next living member; if one exists, it swings on the next call,
                // otherwise the enemies answer.
                while (true) {
                    activeUnitIndex++;
                    if (activeUnitIndex >= playerUnits.length) {
                        break;
                    }
                    if (!playerUnits[activeUnitIndex].dead) {
                        return;
                    }
                }
                playerTurn        = false;
                activeTargetIndex = firstLiveEnemyIndex();
                return;
            }

            // Enemies hit the first living member; if all are down the tick does nothing.
            activeUnitIndex = findFreePlayer();
            if (activeUnitIndex == -1) {
                return;
            }

            int damage = enemyUnits[activeTargetIndex].attack - GameController.party[activeUnitIndex].defense;
            if (damage < 0) {
                damage = 1;
            }
            GameController.party[activeUnitIndex].hp -= damage;
            if (GameController.party[activeUnitIndex].hp <= 0) { // dead
                playerUnits[activeUnitIndex].dead = true;

                int deadAllies = 0;
                for (int x = 0; x < playerUnits.length; x++) {
                    if (playerUnits[x].dead) {
                        deadAllies++;
                    }
                }
                if (deadAllies == playerUnits.length) { // defeat
                    // Every member fallen ends the battle through GameController.beginTransitionFade(5).
                    restoreBonus();
                    GameController.beginTransitionFade(5);
                }
            }

            // Steps activeTargetIndex to the next living enemy, which strikes on the next call;
            // once past the last enemy the party gets the turn back.
            while (true) {
                activeTargetIndex++;
                if (activeTargetIndex >= enemyUnits.length) {
                    break;
                }
                if (!enemyUnits[activeTargetIndex].dead) {
                    return;
                }
            }
            playerTurn      = true;
            activeUnitIndex = findFreePlayer();
            return;
        }

        // a case that breaks out of this switch advances to the next queued state
        switch (currentState.state) {
        // Slides every command icon halfway towards its home position in BUTTONS each tick; once
        // all five are home, state 1 is queued under this node and entered by advanceState.
        case 0: {
            boolean finished = true;
            for (int i = 0; i < FRAME_OFFSET.length; i++) {
                FRAME_OFFSET[i][0] += approach(FRAME_OFFSET[i][0], BUTTONS[i][0]);
                FRAME_OFFSET[i][1] += approach(FRAME_OFFSET[i][1], BUTTONS[i][1]);
                if (FRAME_OFFSET[i][0] != BUTTONS[i][0] ||
                    FRAME_OFFSET[i][1] != BUTTONS[i][1]) {
                    finished = false;
                }
            }

            if (finished) {
                prependState(1, currentState);
                break;
            }
            return;
        }

        // Runs the ring rotation requested by a direction key. Rotating right sends icon i to slot
        // (i + cursorIndex + 1) % 5 and then raises cursorIndex modulo 5, so 4 becomes 0; the node
        // stays in state 1, waiting for input.
        case 1:
            if (movingRight) {
                for (int i = 0; i < FRAME_OFFSET.length; i++) {
                    FRAME_OFFSET[i][0] += approach(FRAME_OFFSET[i][0], BUTTONS[(i + cursorIndex + 1) % 5][0]);
                    FRAME_OFFSET[i][1] += approach(FRAME_OFFSET[i][1], BUTTONS[(i + cursorIndex + 1) % 5][1]);
                }
                boolean moving = false;
                for (int i = 0; i < FRAME_OFFSET.length; i++) {
                    if (FRAME_OFFSET[i][0] != BUTTONS[(i + cursorIndex + 1) % 5][0] &&
                        FRAME_OFFSET[i][1] != BUTTONS[(i + cursorIndex + 1) % 5][1]) {
                        moving = true;
                    }
                }
                if (!moving) {
                    movingRight = false;
                    cursorIndex = ++cursorIndex % 5;
                }
                return;
            }
            // Rotating left sends icon i to slot (i + cursorIndex - 1) % 5, using slot 4 when that
            // index would be negative, and then lowers cursorIndex, wrapping 0 to 4.
            if (movingLeft) {
                for (int i = 0; i < FRAME_OFFSET.length; i++) {
                    FRAME_OFFSET[i][0] += approach(FRAME_OFFSET[i][0], BUTTONS[i + cursorIndex - 1 < 0 ? 4 : (i + cursorIndex - 1) % 5][0]);
                    FRAME_OFFSET[i][1] += approach(FRAME_OFFSET[i][1], BUTTONS[i + cursorIndex - 1 < 0 ? 4 : (i + cursorIndex - 1) % 5][1]);
                }
                boolean moving = false;
                for (int i = 0; i < FRAME_OFFSET.length; i++) {
                    if (FRAME_OFFSET[i][0] != BUTTONS[i + cursorIndex - 1 < 0 ? 4 : (i + cursorIndex - 1) % 5][0] &&
                        FRAME_OFFSET[i][1] != BUTTONS[i + cursorIndex - 1 < 0 ? 4 : (i + cursorIndex - 1) % 5][1]) {
                        moving = true;
                    }
                }
                if (!moving) {
                    movingLeft = false;
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 4;
                    }
                }
            }
            return;

        // Walks the active member 8 pixels per tick, finishing the vertical distance before the
        // horizontal one, and sets action to 1 down, 0 up, 3 right or 2 left. Each step is
        // clamped: from y 100 towards 110 it goes to 108 and then 110 instead of 116.
        case 3:
            if (playerUnits[activeUnitIndex].y < targetY) { // 下
                playerUnits[activeUnitIndex].action = 1;
                playerUnits[activeUnitIndex].y += 8;
                if (playerUnits[activeUnitIndex].y > targetY) {
                    playerUnits[activeUnitIndex].y = targetY;
                }
            } else if (playerUnits[activeUnitIndex].y > targetY) {
                playerUnits[activeUnitIndex].action = 0;
                playerUnits[activeUnitIndex].y -= 8;
                if (playerUnits[activeUnitIndex].y < targetY) {
                    playerUnits[activeUnitIndex].y = targetY;
                }
            } else if (playerUnits[activeUnitIndex].x < targetX) { // 右
                playerUnits[activeUnitIndex].action = 3;
                playerUnits[activeUnitIndex].x += 8;
                if (playerUnits[activeUnitIndex].x > targetX) {
                    playerUnits[activeUnitIndex].x = targetX;
                }
            } else if (playerUnits[activeUnitIndex].x > targetX) {
                playerUnits[activeUnitIndex].action = 2;
                playerUnits[activeUnitIndex].x -= 8;
                if (playerUnits[activeUnitIndex].x < targetX) {
                    playerUnits[activeUnitIndex].x = targetX;
                }
            }

            // Role 1 stops as soon as it is within 150 >> (baseScale - scaleLog2) of its target
            // rather than walking to the cell; if its own box overlaps another unit, or
            // findBlockingUnit reports 100000 for leaving the field, it keeps walking.
            if (GameController.party[activeUnitIndex].roleId == 1) {
                if (Resources.inRange(playerUnits[activeUnitIndex].x, playerUnits[activeUnitIndex].y, enemyUnits[activeTargetIndex].x, enemyUnits[activeTargetIndex].y, 150 >> GameConfig.baseScale - GameConfig.scaleLog2)) {
                    int targetMinX = playerUnits[activeUnitIndex].x + playerUnits[activeUnitIndex].bounds[0];
                    int targetMinY = playerUnits[activeUnitIndex].y + playerUnits[activeUnitIndex].bounds[1];
                    int targetMaxX = playerUnits[activeUnitIndex].x + playerUnits[activeUnitIndex].bounds[2];
                    int targetMaxY = playerUnits[activeUnitIndex].y + playerUnits[activeUnitIndex].bounds[3];

                    int hitUnitIndex;
                    if ((hitUnitIndex = findBlockingUnit(targetMinX, targetMinY, targetMaxX, targetMaxY, activeUnitIndex)) != -1) {
                        if (hitUnitIndex == activeUnitIndex) {
                            facePlayer();
                            // action / 2 * 2 + (action + 1) % 2 swaps 0 with 1 and 2 with 3, so
                            // the enemy turns the opposite way to its attacker. Example: a member
                            // facing right (3) makes the enemy face left (2).
                            enemyUnits[activeTargetIndex].action = playerUnits[activeUnitIndex].action / 2 * 2 + (playerUnits[activeUnitIndex].action + 1) % 2;
                            break;
                        }
                        return;
                    }
                    facePlayer();
                    enemyUnits[activeTargetIndex].action = playerUnits[activeUnitIndex].action / 2 * 2 + (playerUnits[activeUnitIndex].action + 1) % 2;
                    break;
                }
                return;
            }
            // Other roles stop only on the exact cell chosen by planMove, then face the enemy and
            // hand over to the next queued step.
            if (targetX == playerUnits[activeUnitIndex].x && targetY == playerUnits[activeUnitIndex].y) {
                facePlayer();
                break;
            }
            return;

        // Applies the damage stored on each living enemy once, on the first tick, clamping HP to 0
        // and flagging the dead; any kill queues state 23 so the death animations play before the
        // next step.
        case 6: {
            boolean killed = false;
            if (pulseTicks == 0) { // damage
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (!enemyUnits[i].dead) {
                        enemyUnits[i].hp -= enemyUnits[i].damage;
                        if (enemyUnits[i].hp <= 0) {
                            killed = true;
                            enemyUnits[i].hp = 0;
                            enemyUnits[i].dead = true;
                        }
                    }
                }
                if (killed) {
                    prependState(23, currentState);
                }
            }
            pulseTicks++;
            // After 15 ticks the numbers disappear, the damage fields are zeroed for the next hit,
            // and newly dead enemies start animation 4 unless they already play a later one.
            if (pulseTicks == 15) {
                for (int i = 0; i < enemyUnits.length; i++) {
                    enemyUnits[i].hit = false;
                    enemyUnits[i].damage = 0;
                    if (enemyUnits[i].dead && enemyUnits[i].action < 4) {
                        enemyUnits[i].setAnimation(4);
                    }
                }
                pulseTicks = 0;
                break;
            }
            return;
        }

        case 9:
            // Heals land when the effect animation reaches frame 1, capped at the maximums; the
            // member chosen in selectedTargetIndex is also revived and put back into standing
            // animation 0.
            if (magicAnimation.frame == 1) {
                for (int i = 0; i < playerUnits.length; i++) {
                    GameController.party[i].hp += playerUnits[i].healHp;
                    if (GameController.party[i].hp > GameController.party[i].maxHp) {
                        GameController.party[i].hp = GameController.party[i].maxHp;
                    }
                    GameController.party[i].mp += playerUnits[i].healMp;
                    if (GameController.party[i].mp > GameController.party[i].maxMp) {
                        GameController.party[i].mp = GameController.party[i].maxMp;
                    }
                    needsRedraw = true;

                    if (playerUnits[selectedTargetIndex].dead) {
                        playerUnits[selectedTargetIndex].dead = false;
                        playerUnits[selectedTargetIndex].setAnimation(0);
                    }
                }
            }
            // step returning true ends the effect: the item selection and heal amounts are reset
            // so the next use starts clean, and the node moves on to state 10.
            if (magicAnimation.step()) {
                itemCursor = 0;
                itemScroll = 0;
                selectedTargetIndex = 0;
                for (int i = 0; i < playerUnits.length; i++) {
                    playerUnits[i].healHp = 0;
                    playerUnits[i].healMp = 0;
                }
                currentState.state = 10;
                return;
            }
            return;

        // Picks the next member to act. In the first three tutorial rounds the party acts once and
        // this jumps straight to the enemy phase.
        case 10:
            if (GameController.tutorial && activeUnitIndex != -1 &&
                    (battleRound == 0 || battleRound == 1 || battleRound == 2)) {
                activeTargetIndex = 0;
                currentState.state = 22;
                return;
            }

            // Each pass raises activeUnitIndex and skips the fallen; a living member gets a
            // freshly collapsed ring (state 0), and running past the last member starts the enemy
            // phase in state 16.
            while (true) {
                activeUnitIndex++;
                cursorIndex = 0;
                if (activeUnitIndex < playerUnits.length) {
                    if (playerUnits[activeUnitIndex].dead) {
                        continue;
                    }
                    for (int i = 0; i < FRAME_OFFSET.length; i++) {
                        FRAME_OFFSET[i][0] = 0;
                        FRAME_OFFSET[i][1] = 0;
                    }
                    // In tutorial round 3 the second member first gets a dialog, and the ring
                    // opens once it is dismissed.
                    if (GameController.tutorial && battleRound == 3 && activeUnitIndex == 1) {
                        GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 8);
                        currentState.state = 24;
                        prependState(0, currentState);
                        break;
                    }
                    currentState.state = 0;
                } else {
                    activeTargetIndex = 0;
                    currentState.state = 16;
                }
                break;
            }
            needsRedraw = true;
            return;

        // The skill menu runs its own sequence; pick returns -1 until it finishes, then the state
        // it returns becomes this node's state and the menu is released.
        case 15: {
            int nextState;
            if ((nextState = skillMenu.pick()) != -1) {
                currentState.state = nextState;
                skillMenu.close();
                skillMenu = null;
            }
            return;
        }

        // The enemy phase starts with the first living enemy; if none lives the node stays here.
        case 16:
            for (int i = 0; i < enemyUnits.length; i++) {
                if (!enemyUnits[i].dead) {
                    activeTargetIndex = i;
                    currentState.state = 17;
                    return;
                }
            }
            return;

        case 17: {
            // Chooses a random living member: pick is the rank among the living, and
            // activeUnitIndex counts living members until that rank is reached. Example: members 0
            // dead, 1 and 2 alive, pick 1: member 1 has rank 0, member 2 has rank 1, so member 2
            // is attacked. The tutorial always picks the first.
            int alivePlayers = 0;
            for (int i = 0; i < playerUnits.length; i++) {
                if (!playerUnits[i].dead) {
                    alivePlayers++;
                }
            }
            int pick = Resources.random(alivePlayers);
            if (GameController.tutorial) {
                pick = 0;
            }
            activeUnitIndex = 0;
            for (int i = 0; i < playerUnits.length; i++) {
                if (!playerUnits[i].dead) {
                    if (activeUnitIndex == pick) {
                        activeUnitIndex = i;
                        playerUnits[activeUnitIndex].hit = true;
                        // Queues, in order, the enemy's walk (18) and its attack sequence (15)
                        // under this node, then appends state 22 as a sibling, so the next enemy
                        // is chosen after both children finish.
                        planMove(false);
                        prependState(18, currentState);
                        prependState(15, currentState);
                        skillMenu = new SkillMenu(GameController.party[activeUnitIndex].roleId, enemyUnits[activeTargetIndex].kind, this, enemyUnits[activeTargetIndex].kind, true);
                        appendState(22, currentState);
                        advanceState();
                        faceAnimation.setSequence(GameController.party[activeUnitIndex].roleId);
                        return;
                    }
                    activeUnitIndex++;
                }
            }
            return;
        }

        // Same walk as state 3 but for the enemy: 8 pixels per tick, vertical first, clamped at
        // the target cell, with the face animation advancing while it moves.
        case 18:
            if (enemyUnits[activeTargetIndex].y < targetY) {
                enemyUnits[activeTargetIndex].action = 1;
                enemyUnits[activeTargetIndex].y += 8;
                if (enemyUnits[activeTargetIndex].y > targetY) {
                    enemyUnits[activeTargetIndex].y = targetY;
                }
            } else if (enemyUnits[activeTargetIndex].y > targetY) {
                enemyUnits[activeTargetIndex].action = 0;
                enemyUnits[activeTargetIndex].y -= 8;
                if (enemyUnits[activeTargetIndex].y < targetY) {
                    enemyUnits[activeTargetIndex].y = targetY;
                }
            } else if (enemyUnits[activeTargetIndex].x < targetX) {
                enemyUnits[activeTargetIndex].action = 3;
                enemyUnits[activeTargetIndex].x += 8;
                if (enemyUnits[activeTargetIndex].x > targetX) {
                    enemyUnits[activeTargetIndex].x = targetX;
                }
            } else if (enemyUnits[activeTargetIndex].x > targetX) {
                enemyUnits[activeTargetIndex].action = 2;
                enemyUnits[activeTargetIndex].x -= 8;
                if (enemyUnits[activeTargetIndex].x < targetX) {
                    enemyUnits[activeTargetIndex].x = targetX;
                }
            }
            // On arrival the enemy faces the member and the member turns the opposite way using
            // the same swap of 0 with 1 and 2 with 3.
            if (targetX == enemyUnits[activeTargetIndex].x && targetY == enemyUnits[activeTargetIndex].y) {
                faceEnemy();
                playerUnits[activeUnitIndex].action = enemyUnits[activeTargetIndex].action / 2 * 2 + (enemyUnits[activeTargetIndex].action + 1) % 2;
                break;
            }
            faceAnimation.step();
            return;

        // Mirror of state 6 for the party: stored damage comes off GameController.party HP on the first
        // tick, kills queue the fall animation (28), and tick 15 clears the markers and starts
        // animation 8 for the fallen.
        case 21: {
            boolean killed = false;
            if (pulseTicks == 0) { // damage
                for (int i = 0; i < playerUnits.length; i++) {
                    if (!playerUnits[i].dead) {
                        GameController.party[i].hp -= playerUnits[i].damage;
                        needsRedraw = true;
                        if (GameController.party[i].hp <= 0) {
                            killed = true;
                            GameController.party[i].hp = 0;
                            playerUnits[i].dead = true;
                        }
                    }
                }
                if (killed) {
                    prependState(28, currentState);
                }
            }
            pulseTicks++;
            if (pulseTicks == 15) {
                for (int i = 0; i < playerUnits.length; i++) {
                    playerUnits[i].hit = false;
                    playerUnits[i].damage = 0;
                    if (playerUnits[i].dead && playerUnits[i].action < 8) {
                        playerUnits[i].setAnimation(8);
                    }
                }
                pulseTicks = 0;
                break;
            }
            return;
        }

        // Moves to the next living enemy and returns to state 17 for its turn. In tutorial rounds
        // 0 and 1 reaching enemy 1 makes the node wait one tick, so enemy 1 never acts there and
        // the next tick continues from enemy 2.
        case 22:
            while (true) {
                activeTargetIndex++;
                if (GameController.tutorial && (battleRound == 0 || battleRound == 1) && activeTargetIndex == 1) {
                    currentState.state = 22;
                    return;
                }
                if (activeTargetIndex >= enemyUnits.length) {
                    break;
                }
                if (!enemyUnits[activeTargetIndex].dead) {
                    currentState.state = 17;
                    return;
                }
            }
            // With every enemy done, the first living member becomes active, the ring reopens and
            // battleRound goes up; tutorial rounds 2 and 3 show a dialog first.
            for (int i = 0; i < playerUnits.length; i++) {
                if (!playerUnits[i].dead) {
                    activeUnitIndex = i;
                    break;
                }
            }
            currentState.state = 0;
            battleRound++;
            if (GameController.tutorial) {
                if (battleRound == 2) {
                    GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 4);
                    currentState.state = 24;
                    prependState(0, currentState);
                } else if (battleRound == 3) {
                    GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 6);
                    currentState.state = 24;
                    prependState(0, currentState);
                }
                cursorIndex = 0;
            }
            needsRedraw = true;
            return;

        // Waits until every enemy in death animation 4 has finished it and switched to the fade
        // (action 5), copying the animation frame meanwhile; then queues the fade (25) with
        // fadeTicks reset.
        case 23: {
            boolean finished = true;
            for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i].action == 4) {
                    if (enemyUnits[i].animationDone()) {
                        enemyUnits[i].setAnimation(5);
                    } else {
                        enemyUnits[i].frame = enemyUnits[i].sprite.frame;
                        finished = false;
                    }
                }
            }
            if (finished) {
                prependState(25, currentState);
                fadeTicks = 0;
                break;
            }
            return;
        }

        // Only forwards ticks to the dialog; handleKey advances the state tree once the dialog
        // reports it is done.
        case 24:
            GameController.worldScene.dialog.update();
            return;

        case 25:
            // After 11 ticks every dead enemy is marked vanished so paintBattle stops drawing it.
            fadeTicks++;
            if (fadeTicks == 11) {
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].dead && !enemyUnits[i].vanished) {
                        enemyUnits[i].vanished = true;
                    }
                }
                int deadEnemies = 0;
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].dead) {
                        deadEnemies++;
                    }
                }
                // Victory when all enemies are dead: fallen members are revived with 1 HP and
                // experience is computed from the first enemy's level.
                if (deadEnemies == enemyUnits.length) { // victory
                    for (int i = 0; i < playerUnits.length; i++) {
                        if (playerUnits[i].dead) {
                            GameController.party[i].hp = 1;
                        }
                    }

                    activeUnitIndex = 0;

                    // Experience is level times enemy count times 10, minus 10 per level the
                    // leader is above the first enemy. Example: two level-3 enemies and a level-4
                    // leader give 60 - 10 = 50; results below zero become 1.
                    int exp = enemyUnits[0].level * enemyUnits.length * 10 - (GameController.party[0].level - enemyUnits[0].level) * 10;
                    if (exp < 0) {
                        exp = 1;
                    }
                    rewardIndex = 0;

                    // give rewards
                    addReward(0, exp);

                    // Each enemy has its own drop roll against 5 out of randomInt(100); kind 0
                    // adds item 90 and kind 1 adds item 91, after the experience entry.
                    for (int i = 0; i < enemyUnits.length; i++) {
                        if (Resources.random(100) < 5) {
                            if (enemyUnits[i].kind == 0) {
                                addReward(90, 1);
                            } else if (enemyUnits[i].kind == 1) {
                                addReward(91, 1);
                            }
                        }
                    }

                    // restore from bonus
                    restoreBonus();
                    // Bonus stats are restored above before the node becomes the experience
                    // screen, so the boost never outlasts the fight.
                    currentState.state = 35;
                    return;
                }
                // In tutorial round 0 the first kill opens a dialog in this same node; other kills move on.
                if (GameController.tutorial) {
                    if (battleRound == 0) {
                        GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 2);
                        currentState.state = 24;
                        return;
                    }
                }
                break;
            }
            return;

        // Plays animation 8 for each fallen member, keeping the stored frame when the animation
        // finishes; once all are done a full party wipe revives everyone with 1 HP and leaves
        // through GameController.beginTransitionFade(5).
        case 28: {
            boolean finished = true;
            for (int i = 0; i < playerUnits.length; i++) {
                if (playerUnits[i].action == 8) {
                    int savedFrame = playerUnits[i].frame;
                    playerUnits[i].sprite.setSequence(playerUnits[i].action);
                    playerUnits[i].sprite.frame = playerUnits[i].frame;
                    if (playerUnits[i].sprite.step()) {
                        playerUnits[i].frame = savedFrame;
                    } else {
                        playerUnits[i].frame = playerUnits[i].sprite.frame;
                        finished = false;
                    }
                }
            }
            if (finished) {
                int deadPlayers = 0;
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i].dead) {
                        deadPlayers++;
                    }
                }
                if (deadPlayers == playerUnits.length) { // defeat
                    for (int i = 0; i < playerUnits.length; i++) {
                        if (playerUnits[i].dead) {
                            GameController.party[i].hp = 1;
                        }
                    }
                    restoreBonus();
                    GameController.beginTransitionFade(5);
                    return;
                }
                break;
            }
            return;
        }

        case 29:
            return;

        // The bonus effect plays until its animation ends, then the queued message (40) follows.
        case 39:
            if (magicAnimation.step()) {
                break;
            }
            return;

        default:
            return;
        }
        advanceState();
    }

    // step used to slide a value halfway towards its target
    private static int approach(int from, int to) {
        if (from < to) {
            if (to - from == 1) {
                return 1;
            }
            if (from + (to - from) / 2 > to) {
                return to - from;
            }
            return (to - from) / 2;
        }
        if (from > to) {
            if (from - to == 1) {
                return -1;
            }
            if (from - (from - to) / 2 < to) {
                return -(from - to);
            }
            return -((from - to) / 2);
        }
        return 0;
    }

    /**
     * Draws one frame. State 15 gives the whole screen to the skill menu; otherwise the backdrop,
     * units sorted by depth, the cached panels and a state-specific overlay are drawn, and states
     * 35 to 38 and sword mode share the tail switch.
     */
    public final void paintBattle(Graphics g) {
        if (!GameController.swordMode) {
            if (currentState.state == 15) {
                skillMenu.draw(g);
                return;
            }

            g.setFont(Resources.font);
            Resources.clearScreen(g, 0);
            g.drawImage(GameController.worldScene.worldImage, 0, 0, 0);

            // sort units by y so lower ones are drawn on top
            int[] units = new int[playerUnits.length + enemyUnits.length];
            // Slot values below playerUnits.length name party members; higher values name
            // enemyUnits[value - playerUnits.length].
            for (int i = 0; i < units.length; i++) {
                units[i] = i;
            }
            // Insertion sort by y: each unit is moved in front of the first earlier unit standing
            // lower on screen, so equal y keeps the original order. Example: y values 100, 40, 70
            // give the order 1, 2, 0.
            for (int i = 0; i < units.length; i++) {
                Actor unit = units[i] >= playerUnits.length ? enemyUnits[units[i] - playerUnits.length] : playerUnits[units[i]];
                int j = 0;
                while (j < i) {
                    Actor earlier = units[j] >= playerUnits.length ? enemyUnits[units[j] - playerUnits.length] : playerUnits[units[j]];
                    if (unit.y < earlier.y) {
                        int moved = units[i];
                        for (int k = i; k > j; k--) {
                            units[k] = units[k - 1];
                        }
                        units[j] = moved;
                        break;
                    }
                    j++;
                }
            }

            for (int i = 0; i < units.length; i++) {
                if (units[i] < playerUnits.length) { // player units
                    // Each unit keeps its own action and frame; they are loaded into the unit's
                    // animation before drawing, and only living units advance, so the dead hold
                    // their last frame.
                    playerUnits[units[i]].sprite.setSequence(playerUnits[units[i]].action);
                    playerUnits[units[i]].sprite.frame = playerUnits[units[i]].frame;
                    playerUnits[units[i]].draw(g);
                    if (!playerUnits[units[i]].dead) {
                        playerUnits[units[i]].sprite.step();
                        playerUnits[units[i]].frame = playerUnits[units[i]].sprite.frame;
                    }
                } else if (enemyUnits[units[i] - playerUnits.length].action == 5) { // fading out
                    if (!enemyUnits[units[i] - playerUnits.length].vanished) {
                        int[] pixels = enemyUnits[units[i] - playerUnits.length].pixels;
                        for (int j = 0; j < pixels.length; j++) {
                            if ((pixels[j] & 0xFFFFFF) != 0xFFFFFF) {
                                pixels[j] = pixels[j] & 0xFFFFFF | 255 - fadeTicks * 25 << 24;
                            }
                        }
                        g.setClip(0, 0, Screen.width, Screen.height);
                        g.drawRGB(pixels, 0, 32, enemyUnits[units[i] - playerUnits.length].x - 16,
                                enemyUnits[units[i] - playerUnits.length].y - 48, 32, 50, true);
                    }
                } else {
                    enemyUnits[units[i] - playerUnits.length].sprite.setSequence(enemyUnits[units[i] - playerUnits.length].action);
                    enemyUnits[units[i] - playerUnits.length].sprite.frame = enemyUnits[units[i] - playerUnits.length].frame;
                    enemyUnits[units[i] - playerUnits.length].draw(g);
                    if (!enemyUnits[units[i] - playerUnits.length].dead) {
                        enemyUnits[units[i] - playerUnits.length].sprite.step();
                        enemyUnits[units[i] - playerUnits.length].frame = enemyUnits[units[i] - playerUnits.length].sprite.frame;
                    }
                }
            }

            // Picks whose panel the cached bottom strip shows undimmed: the acting member during
            // the ring, item list and skill list, the item receiver while it is chosen, and nobody
            // otherwise.
            int highlightUnitIndex;
            switch (currentState.state) {
            case 0:
            case 1:
            case 2:
                highlightUnitIndex = activeUnitIndex;
                break;

            case 7:
                highlightUnitIndex = activeUnitIndex;
                break;

            case 8:
                highlightUnitIndex = selectedTargetIndex;
                break;

            case 11:
                highlightUnitIndex = activeUnitIndex;
                break;

            default:
                highlightUnitIndex = -1;
                break;
            }
            // Draws into the game's buffer graphics rather than g, and only when needsRedraw is
            // set, so the panels are painted once and reused.
            drawTurnHighlight(GameController.worldScene.bufferGraphics, highlightUnitIndex);

            g.setClip(0, 0, Screen.width, Screen.height);

            int[] p = new int[2];

            switch (currentState.state) {
            case 0:
            case 1: {
                // The ring: magic circle and the label of the current command in the centre, the
                // five icons at their current offsets, and the selection box over one icon.
                Resources.drawImageAt(magicCircle, Screen.centerX, Screen.centerY,
                        Graphics.HCENTER | Graphics.VCENTER, g);
                g.drawImage(optionIcons[cursorIndex], Screen.centerX,
                        Screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                for (int i = 0; i < 5; i++) {
                    g.drawImage(optionImages[i], FRAME_OFFSET[i][0] + Screen.centerX,
                            FRAME_OFFSET[i][1] + Screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                }
                // After k rotations to the right, icon (5 - k) % 5 sits on the top slot
                // BUTTONS[0], so the box is drawn over it. Example: cursorIndex 2 puts the box on
                // icon 3.
                int selectionIndex = 0;
                if (cursorIndex != 0) {
                    selectionIndex = 5 - cursorIndex;
                }
                Resources.drawImageAt(selectionBox, FRAME_OFFSET[selectionIndex][0] +
                        Screen.centerX, FRAME_OFFSET[selectionIndex][1] + Screen.centerY,
                        Graphics.HCENTER | Graphics.VCENTER, g);
                break;
            }

            case 2:
                drawEnemyMarker(g, activeTargetIndex);
                break;

            case 6:
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].hit) {
                        p[0] = enemyUnits[i].x;
                        p[1] = enemyUnits[i].y;
                        // Damage numbers are centred by moving left 5 pixels per digit, half of
                        // the 10-pixel digit width, and rise by pulseTicks. Example: 123 has three
                        // digits and starts 15 pixels left of the enemy.
                        Resources.drawIconCount(g, damageIcon, p[0] -
                                Resources.digitCount(enemyUnits[i].damage) * 5, p[1] - pulseTicks, 10, 11,
                                Resources.digitCount(enemyUnits[i].damage), enemyUnits[i].damage
                        );
                    }
                }
                break;

            case 7: {
                drawBattleFrame(g);
                // The 176 by 200 window is centred on screen; everything below uses window
                // coordinates until the matching translate back.
                g.translate((Screen.width - 176) / 2, (Screen.height - 200) / 2);
                Resources.drawScrollBar(165, 13, itemList != null ? itemList.length : 0, 100, itemScroll, g, 4);
                if (itemList != null) {
                    // Shows up to five rows from itemScroll. Items of type 0 are always bright;
                    // type 1 is bright only while a member has fallen, matching the check that
                    // refuses it otherwise.
                    for (int row = itemScroll; row < itemScroll + 5 && row < itemList.length; row++) {
                        int[] item;
                        if ((item = ItemData.itemRow(Audio.inventory[itemList[row]][0]))[6] == 0) {
                            g.setColor(0xF8F1DE);
                        } else if (item[6] == 1) {
                            if (hasFallenPlayer()) {
                                g.setColor(0xF8F1DE);
                            } else {
                                g.setColor(0x333333);
                            }
                        }
                        g.drawString(ItemData.itemName(Audio.inventory[itemList[row]][0]), 88,
                                10 + (row - itemScroll) * 21, Graphics.TOP | Graphics.HCENTER);
                    }
                    // The cursor sits 21 pixels per row, one row lower than its index, beside the
                    // name column.
                    g.drawImage(GameController.worldScene.hud.cursorImage, 80, (itemCursor + 1) * 21, 0);
                }
                g.setColor(0xF8F1DE);
                for (int i = 0; i < hintLines.length; i++) {
                    g.drawString(hintLines[i], 5, 135 + i * 21, 0);
                }
                g.translate(-(Screen.width - 176) / 2, -(Screen.height - 200) / 2);
                g.setClip(0, 0, Screen.width, Screen.height);
                break;
            }

            case 8:
                drawPlayerSelector(g, selectedTargetIndex);
                break;

            case 9:
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i].healHp != 0 || playerUnits[i].healMp != 0) { // healing
                        p[0] = playerUnits[i].x;
                        p[1] = playerUnits[i].y;
                        magicAnimation.draw(g, p[0], p[1]);
                        if (playerUnits[i].healHp != 0) {
                            // Heal numbers rise with the effect animation's frame; the HP number
                            // is drawn 11 pixels above the MP number so both stay readable.
                            Resources.drawIconCount(g, healIcon, p[0] -
                                    Resources.digitCount(playerUnits[i].healHp) * 5, p[1] -
                                            magicAnimation.frame - 11, 10, 11,
                                            Resources.digitCount(playerUnits[i].healHp), playerUnits[i].healHp
                            );
                        }
                        if (playerUnits[i].healMp != 0) {
                            Resources.drawIconCount(g, manaIcon, p[0] -
                                    Resources.digitCount(playerUnits[i].healMp) * 5, p[1] -
                                            magicAnimation.frame, 10, 11,
                                            Resources.digitCount(playerUnits[i].healMp), playerUnits[i].healMp
                            );
                        }
                    }
                }
                break;

            case 11:
                drawBattleFrame(g);
                g.translate((Screen.width - 176) / 2, (Screen.height - 200) / 2);
                g.setColor(0xF8F1DE);
                g.setClip(0, 0, Screen.width, Screen.height);
                // A skill is bright when current MP covers its cost, magic divided by column 2 of
                // its skill row, and grey otherwise. Example: magic 60 and column 2 equal to 4
                // give a cost of 15.
                for (int row = skillScroll; row < skillScroll + 5 && row < GameController.party[activeUnitIndex].skills.length; row++) {
                    if (GameController.party[activeUnitIndex].mp >= GameController.party[activeUnitIndex].magic / GameConfig.skillTable[GameController.party[activeUnitIndex].skills[row]][2]) {
                        g.setColor(-1);
                    } else {
                        g.setColor(0x333333);
                    }
                    g.drawString(GameConfig.skillNames[GameController.party[activeUnitIndex].skills[row]], 10, 10 + (row - skillScroll) * 21, 0);
                }
                g.setColor(-1);
                // The highlight box is 21 pixels tall per row, matching the text rows, and offset
                // by skillCursor, not by the scroll.
                g.drawRect(5, 10 + skillCursor * 21, 146, 21);
                for (int i = 0; i < hintLines.length; i++) {
                    g.drawString(hintLines[i], 10, 135 + i * 21, 0);
                }
                Resources.drawScrollBar(165, 13, GameController.party[activeUnitIndex].skills.length, 100, skillScroll, g, 4);
                g.translate(-(Screen.width - 176) / 2, -(Screen.height - 200) / 2);
                break;

            case 13:
                // Column 4 of the chosen skill decides the marker: 0 marks the enemy target, 1 the
                // party receiver.
                if (GameConfig.skillTable[selectedSkill][4] == 0) {
                    drawEnemyMarker(g, activeTargetIndex);
                    break;
                }
                if (GameConfig.skillTable[selectedSkill][4] == 1) {
                    drawPlayerSelector(g, selectedTargetIndex);
                }
                break;

            case 18:
                faceAnimation.draw(g, enemyUnits[activeTargetIndex].x,
                        enemyUnits[activeTargetIndex].y - 48);
                break;

            case 21:
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i].hit) {
                        p[0] = playerUnits[i].x;
                        p[1] = playerUnits[i].y;
                        Resources.drawIconCount(g, damageIcon, p[0] -
                                Resources.digitCount(playerUnits[i].damage) * 5, p[1] -
                                        pulseTicks, 10, 11, Resources.digitCount(playerUnits[i].damage), playerUnits[i].damage
                        );
                    }
                }
                break;

            case 24:
                GameController.worldScene.dialog.draw(g);
                break;

            case 27:
                Resources.drawMessage(g, "\u9003\u8dd1\u5931\u8d25");
                break;

            case 39:
                GameController.worldScene.pet.sprite.setSequence(1);
                GameController.worldScene.pet.sprite.draw(g, Screen.centerX, Screen.centerY);
                for (int i = 0; i < playerUnits.length; i++) {
                    magicAnimation.draw(g, playerUnits[i].x, playerUnits[i].y);
                }
                break;

            case 40:
                GameController.worldScene.pet.sprite.setSequence(1);
                GameController.worldScene.pet.sprite.draw(g, Screen.centerX, Screen.centerY);
                Resources.drawMessage(g, "\u83b7\u5f97\u5ba0\u7269\u795d\u798f");
                break;

            default:
                break;
            }
        } else {
            Resources.clearScreen(g, 0);
        }

        // The reward states draw their message on top of whatever was drawn above and in both
        // modes, then return.
        switch (currentState.state) {
        case 35: {
            // 50 experience per enemy, 2000 extra for each enemy of kind 4 and the square of each
            // enemy's level, split evenly with truncation. Example: two level-3 enemies and two
            // members give 100 + 18 = 118, so 59 each. The key handler repeats the same formula
            // when it hands the share out.
            int exp = enemyUnits.length * 50;
            for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i].kind == 4) {
                    exp += 2000;
                }
                exp += enemyUnits[i].level * enemyUnits[i].level;
            }
            int share = exp / playerUnits.length;

            Resources.drawMessage(g, new StringBuffer().append(GameConfig.heroNames[GameController.party[activeUnitIndex].roleId]).append("\u83b7\u5f97").append(share).append("\u7ecf\u9a8c").toString());
            // Each frame of this screen clears BattleFlags.fleeBlocked, which the flee command
            // checks.
            BattleFlags.fleeBlocked = false;
            return;
        }

        case 36:
            Resources.drawMessage(g, new StringBuffer().append(GameConfig.heroNames[GameController.party[activeUnitIndex].roleId]).append("\u5347\u7ea7").toString());
            return;

        case 37:
            Resources.drawMessage(g, new StringBuffer().append("\u83b7\u5f97").append(ItemData.itemName(rewards[rewardIndex][0])).append("*").append(rewards[rewardIndex][1]).toString());
            return;

        case 38: {
            String skillName = null;
            // Finds the skill whose column 0 equals the member's new level and whose column 3
            // equals the role; the last matching row wins.
            for (int i = 0; i < GameConfig.skillTable.length; i++) {
                if (GameConfig.skillTable[i][0] == GameController.party[activeUnitIndex].level && GameConfig.skillTable[i][3] == GameController.party[activeUnitIndex].roleId) {
                    skillName = GameConfig.skillNames[i];
                }
            }
            Resources.drawMessage(g, new StringBuffer().append(GameConfig.heroNames[GameController.party[activeUnitIndex].roleId]).append("\u9886\u609f").append(skillName).append("\u6280\u80fd").toString());
            return;
        }

        default:
            // While both sides still have someone alive, both sequences of the one sword animation
            // are drawn, each resuming from its stored frame so the two sequences do not disturb
            // each other.
            if (GameController.swordMode && firstLiveEnemyIndex() != -1 && findFreePlayer() != -1) {
                g.setColor(-1);
                swordAnimation.setSequence(0);
                swordAnimation.frame = heroSwordFrame;
                swordAnimation.step();
                heroSwordFrame = swordAnimation.frame;
                swordAnimation.draw(g, Screen.centerX - 50, Screen.centerY);
                swordAnimation.setSequence(1);
                swordAnimation.frame = enemySwordFrame;
                swordAnimation.step();
                enemySwordFrame = swordAnimation.frame;
                swordAnimation.draw(g, Screen.centerX - 30, Screen.centerY);
            }
            return;
        }
    }

    /**
     * Handles one key for the current state. -5 and KEY_NUM5 confirm, -7 and KEY_POUND go back,
     * and the negative direction codes pair with the number keys 2, 4, 6 and 8; states not listed
     * ignore keys.
     */
    public final void handleKey(int keyCode) {
        switch (currentState.state) {
        case 1:
            switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                // Confirm is ignored while the ring is turning, so the command cannot change under
                // the cursor.
                if (movingRight || movingLeft) {
                    return;
                }
                // The tutorial demands one command per round: 0 in rounds 0 and 1, 4 in round 2, 1
                // for the first member and 4 for the second in round 3, and 4 in round 4. A wrong
                // pick shows a tip dialog and, once closed, reopens a collapsed ring on command 0.
                if (GameController.tutorial) {
                    if (battleRound == 0 && cursorIndex != 0) {
                        GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 1);
                        currentState.state = 24;
                        prependState(0, currentState);
                        cursorIndex = 0;
                        for (int i = 0; i < FRAME_OFFSET.length; i++) {
                            FRAME_OFFSET[i][0] = 0;
                            FRAME_OFFSET[i][1] = 0;
                        }
                        return;
                    } else if (battleRound == 1 && cursorIndex != 0) {
                        GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 3);
                        currentState.state = 24;
                        prependState(0, currentState);
                        cursorIndex = 0;
                        for (int i = 0; i < FRAME_OFFSET.length; i++) {
                            FRAME_OFFSET[i][0] = 0;
                            FRAME_OFFSET[i][1] = 0;
                        }
                        return;
                    } else if (battleRound == 2 && cursorIndex != 4) {
                        GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 5);
                        currentState.state = 24;
                        prependState(0, currentState);
                        cursorIndex = 0;
                        for (int i = 0; i < FRAME_OFFSET.length; i++) {
                            FRAME_OFFSET[i][0] = 0;
                            FRAME_OFFSET[i][1] = 0;
                        }
                        return;
                    } else if (battleRound == 3) {
                        if (activeUnitIndex == 0 && cursorIndex != 1) {
                            GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 7);
                            currentState.state = 24;
                            prependState(0, currentState);
                            cursorIndex = 0;
                            for (int i = 0; i < FRAME_OFFSET.length; i++) {
                                FRAME_OFFSET[i][0] = 0;
                                FRAME_OFFSET[i][1] = 0;
                            }
                            return;
                        } else if (activeUnitIndex == 1 && cursorIndex != 4) {
                            GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 9);
                            currentState.state = 24;
                            prependState(0, currentState);
                            cursorIndex = 0;
                            for (int i = 0; i < FRAME_OFFSET.length; i++) {
                                FRAME_OFFSET[i][0] = 0;
                                FRAME_OFFSET[i][1] = 0;
                            }
                            return;
                        }
                    } else if (battleRound == 4 && cursorIndex != 4) {
                        GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 9);
                        currentState.state = 24;
                        prependState(0, currentState);
                        cursorIndex = 0;
                        for (int i = 0; i < FRAME_OFFSET.length; i++) {
                            FRAME_OFFSET[i][0] = 0;
                            FRAME_OFFSET[i][1] = 0;
                        }
                        return;
                    }
                }

                switch (cursorIndex) {
                case 0: // attack
                    // Attacks start on the first living enemy; state 2 then lets the player move
                    // the marker.
                    for (int i = 0; i < enemyUnits.length; i++) {
                        if (!enemyUnits[i].dead) {
                            activeTargetIndex = i;
                            break;
                        }
                    }
                    currentState.state = 2;
                    break;

                case 1: // item
                    itemScroll  = 0;
                    itemCursor  = 0;
                    currentState.state = 7;
                    // The hint describes the first item; with no items the fixed text is wrapped
                    // instead, and confirm in state 7 then does nothing.
                    itemList = ItemData.listItems();
                    if (itemList == null) {
                        hintLines = Resources.wrapText(166, "\u65e0\u9053\u5177");
                    } else {
                        hintLines = Resources.wrapText(166, ItemData.itemDescription(Audio.inventory[itemList[itemScroll + itemCursor]][0]));
                    }
                    break;

                case 2:
                    // State 10 moves straight on to the next living member, so the current one
                    // passes its turn.
                    currentState.state = 10;
                    break;

                case 3: { // flee
                    // Fleeing succeeds on half of the randomInt(100) rolls unless
                    // BattleFlags.fleeBlocked is set; success revives the fallen with 1 HP and
                    // leaves through GameController.beginTransitionFade(1), failure shows state 27 until confirmed.
                    boolean canFlee = true;
                    if (BattleFlags.fleeBlocked) {
                        canFlee = false;
                    }
                    if (Resources.random(100) < 50 && canFlee) {
                        for (int i = 0; i < playerUnits.length; i++) {
                            if (playerUnits[i].dead) {
                                GameController.party[i].hp = 1;
                            }
                        }
                        restoreBonus();
                        GameController.beginTransitionFade(1);
                    } else {
                        currentState.state = 27;
                    }
                    break;
                }

                case 4: // skill
                    currentState.state = 11;
                    skillCursor = 0;
                    skillScroll = 0;
                    // The hint starts on the member's first skill, so the member needs at least
                    // one skill here.
                    hintLines = Resources.wrapText(166, GameConfig.skillDescriptions[GameController.party[activeUnitIndex].skills[0]]);
                    break;

                default:
                    return;
                }
                break;

            // Down and right keys turn the ring one way, up and left the other; a new turn only
            // starts when the previous one has finished.
            case -4:
            case -2:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                if (!movingRight && !movingLeft) {
                    movingLeft = true;
                }
                break;

            case -3:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                if (!movingRight && !movingLeft) {
                    movingRight = true;
                }
                break;

            default:
                break;
            }
            return;

        case 2:
            switch (keyCode) {
            case -7:
            case Canvas.KEY_POUND:
                // Lowering activeUnitIndex first means state 10's increment lands on the same
                // member again, who gets a fresh ring.
                activeUnitIndex--;
                currentState.state = 10;
                break;

            case -5:
            case Canvas.KEY_NUM5:
                if (GameController.tutorial) {
                    // Tutorial rounds 0 and 1 require enemy 0 and enemy 2 respectively; another
                    // target shows a tip and returns to this same target choice afterwards.
                    if (battleRound == 0 && activeTargetIndex != 0) {
                        GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 1);
                        currentState.state = 24;
                        prependState(2, currentState);
                        return;
                    }
                    if (battleRound == 1 && activeTargetIndex != 2) {
                        GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 3);
                        currentState.state = 24;
                        prependState(2, currentState);
                        return;
                    }
                }

                // Marks the target for its damage number, picks the attack cell, then queues the
                // walk (3) and the attack sequence (15) and starts them. The basic attack passes
                // roleId + GameConfig.skillTable.length, an id past every skill row.
                enemyUnits[activeTargetIndex].hit = true;
                planMove(true);
                prependState(3, currentState);
                prependState(15, currentState);
                skillMenu = new SkillMenu(GameController.party[activeUnitIndex].roleId, enemyUnits[activeTargetIndex].kind, this, GameController.party[activeUnitIndex].roleId + GameConfig.skillTable.length, false);
                advanceState();
                break;

            case -4:
            case -2:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                // Steps through enemies with wrap-around, skipping the dead; this relies on at
                // least one enemy being alive.
                do {
                    activeTargetIndex = ++activeTargetIndex % enemyUnits.length;
                } while (enemyUnits[activeTargetIndex].dead);
                break;

            case -3:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                do {
                    activeTargetIndex--;
                    if (activeTargetIndex < 0) {
                        activeTargetIndex = enemyUnits.length - 1;
                    }
                } while (enemyUnits[activeTargetIndex].dead);
                break;

            default:
                break;
            }
            return;

        case 7:
            switch (keyCode) {
            case -7:
            case Canvas.KEY_POUND:
                activeUnitIndex--;
                currentState.state = 10;
                break;

            case -5:
            case Canvas.KEY_NUM5:
                if (itemList != null) {
                    int[] item;
                    // Item ids are offset by 90 to index ItemData.itemTable; column 6 is the item
                    // type, and type 1 is refused unless someone has fallen.
                    if ((item = ItemData.itemTable[Audio.inventory[itemList[itemScroll + itemCursor]][0] - 90])[6] == 1 && !hasFallenPlayer()) {
                        return;
                    }
                    currentState.state = 8;
                    // The default receiver is the first living member for type 0 and the first
                    // fallen member for type 1.
                    for (int i = 0; i < playerUnits.length; i++) {
                        if (item[6] == 0) {
                            if (!playerUnits[i].dead) {
                                selectedTargetIndex = i;
                                break;
                            }
                        } else if (item[6] == 1 && playerUnits[i].dead) {
                            selectedTargetIndex = i;
                            break;
                        }
                    }
                    needsRedraw = true;
                }
                break;

            case -2:
            case Canvas.KEY_NUM8:
                // Moves the cursor inside the five visible rows and scrolls once it sits on the
                // last. Example: seven items with cursor 4 and scroll 0 become scroll 1, showing
                // items 1 to 5.
                if (itemList != null && itemCursor + itemScroll + 1 < itemList.length) {
                    if (itemCursor < 4) {
                        itemCursor++;
                        hintLines = Resources.wrapText(166, ItemData.itemDescription(Audio.inventory[itemList[itemScroll + itemCursor]][0]));
                    } else {
                        itemScroll++;
                        hintLines = Resources.wrapText(166, ItemData.itemDescription(Audio.inventory[itemList[itemScroll + itemCursor]][0]));
                    }
                }
                break;

            case -1:
            case Canvas.KEY_NUM2:
                // The mirror of the down key: the cursor moves up until row 0, after which the
                // window scrolls back.
                if (itemList != null && itemCursor + itemScroll - 1 >= 0) {
                    if (itemCursor == 0) {
                        itemScroll--;
                        hintLines = Resources.wrapText(166, ItemData.itemDescription(Audio.inventory[itemList[itemScroll + itemCursor]][0]));
                    } else {
                        itemCursor--;
                        hintLines = Resources.wrapText(166, ItemData.itemDescription(Audio.inventory[itemList[itemScroll + itemCursor]][0]));
                    }
                }
                break;

            default:
                break;
            }
            return;

        case 8:
            switch (keyCode) {
            case -7:
            case Canvas.KEY_POUND:
                currentState.state = 7;
                break;

            case -5:
            case Canvas.KEY_NUM5:
                // The tutorial only accepts the first member as receiver.
                if (GameController.tutorial && selectedTargetIndex != 0) {
                    GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 7);
                    currentState.state = 24;
                    prependState(8, currentState);
                    return;
                }

                currentState.state = 9;

                // Percentage heal in 16.16 fixed point plus a flat amount. Example: maxHp 250,
                // column 2 equal to 20 and column 3 equal to 10 give ((250 << 16) / 100 * 20 >>
                // 16) + 10 = 50 + 10 = 60 HP; columns 4 and 5 do the same for MP.
                playerUnits[selectedTargetIndex].healHp = ((GameController.party[selectedTargetIndex].maxHp << 16) / 100 * ItemData.itemTable[Audio.inventory[itemList[itemScroll + itemCursor]][0] % 10][2] >> 16) + ItemData.itemTable[Audio.inventory[itemList[itemScroll + itemCursor]][0] % 10][3];
                playerUnits[selectedTargetIndex].healMp = ((GameController.party[selectedTargetIndex].maxMp << 16) / 100 * ItemData.itemTable[Audio.inventory[itemList[itemScroll + itemCursor]][0] % 10][4] >> 16) + ItemData.itemTable[Audio.inventory[itemList[itemScroll + itemCursor]][0] % 10][5];

                // One unit of the item is taken as soon as it is confirmed; state 9 then plays the
                // effect and applies the amounts.
                Audio.removeItem(itemList[itemScroll + itemCursor], 1);
                break;

            case -4:
            case -2:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8: {
                int[] item;
                // Cycles through members with wrap-around, stopping on a living one for type 0
                // items and on a fallen one for type 1 items.
                do {
                    selectedTargetIndex = ++selectedTargetIndex % playerUnits.length;
                } while ((item = ItemData.itemTable[Audio.inventory[itemList[itemScroll + itemCursor]][0] - 90])[6] == 0
                        ? playerUnits[selectedTargetIndex].dead
                        : item[6] != 1 || !playerUnits[selectedTargetIndex].dead);
                needsRedraw = true;
                break;
            }

            case -3:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4: {
                int[] item;
                do {
                    selectedTargetIndex--;
                    if (selectedTargetIndex < 0) {
                        selectedTargetIndex = playerUnits.length - 1;
                    }
                } while ((item = ItemData.itemTable[Audio.inventory[itemList[itemScroll + itemCursor]][0] - 90])[6] == 0
                        ? playerUnits[selectedTargetIndex].dead
                        : item[6] != 1 || !playerUnits[selectedTargetIndex].dead);
                needsRedraw = true;
                break;
            }

            default:
                break;
            }
            return;

        case 11:
            switch (keyCode) {
            case -7:
            case Canvas.KEY_POUND:
                activeUnitIndex--;
                currentState.state = 10;
                break;

            case -5:
            case Canvas.KEY_NUM5:
                if (GameController.tutorial) {
                    // Tutorial rounds 2 and 3 require skill rows 0 and 2 of the list; other
                    // choices show a tip and return to the list.
                    if (battleRound == 2 && skillScroll + skillCursor != 0) {
                        GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 5);
                        currentState.state = 24;
                        prependState(11, currentState);
                        return;
                    }
                    if (battleRound == 3 && skillScroll + skillCursor != 2) {
                        GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 9);
                        currentState.state = 24;
                        prependState(11, currentState);
                        return;
                    }
                }
                // Nothing happens when MP is below the cost, magic divided by column 2 of the
                // skill row; otherwise the target is chosen in state 13.
                if (GameController.party[activeUnitIndex].mp >= GameController.party[activeUnitIndex].magic / GameConfig.skillTable[GameController.party[activeUnitIndex].skills[skillScroll + skillCursor]][2]) {
                    currentState.state = 13;
                    selectedSkill = GameController.party[activeUnitIndex].skills[skillScroll + skillCursor];
                    if (GameConfig.skillTable[selectedSkill][4] == 0) {
                        for (int i = 0; i < enemyUnits.length; i++) {
                            if (!enemyUnits[i].dead) {
                                activeTargetIndex = i;
                                break;
                            }
                        }
                        return;
                    }
                    if (GameConfig.skillTable[selectedSkill][4] == 1) {
                        for (int i = 0; i < playerUnits.length; i++) {
                            if (!playerUnits[i].dead) {
                                selectedTargetIndex = i;
                                break;
                            }
                        }
                    }
                }
                break;

            case -2:
            case Canvas.KEY_NUM8:
                if (skillCursor + skillScroll + 1 < GameController.party[activeUnitIndex].skills.length) {
                    // Same five-row window as the item list; the hint always follows the selected
                    // skill.
                    if (skillCursor < 4) {
                        skillCursor++;
                    } else {
                        skillScroll++;
                    }
                    hintLines = Resources.wrapText(166, GameConfig.skillDescriptions[GameController.party[activeUnitIndex].skills[skillScroll + skillCursor]]);
                }
                break;

            case -1:
            case Canvas.KEY_NUM2:
                if (skillCursor + skillScroll - 1 >= 0) {
                    if (skillCursor > 0) {
                        skillCursor--;
                    } else {
                        skillScroll--;
                    }
                    hintLines = Resources.wrapText(166, GameConfig.skillDescriptions[GameController.party[activeUnitIndex].skills[skillScroll + skillCursor]]);
                }
                break;

            default:
                break;
            }
            return;

        case 13:
            switch (keyCode) {
            case -7:
            case Canvas.KEY_POUND:
                currentState.state = 11;
                break;

            case -5:
            case Canvas.KEY_NUM5:
                // Tutorial round 2 requires enemy 2 as the skill target.
                if (GameController.tutorial && battleRound == 2 && activeTargetIndex != 2) {
                    GameController.worldScene.dialog.loadPage(GameWorld.TUTORIAL_TIP + 5);
                    currentState.state = 24;
                    prependState(13, currentState);
                    return;
                }

                // The cost is paid on confirm. An enemy skill walks and attacks like a basic
                // attack with selectedSkill passed to the menu; an ally skill heals 30 percent of
                // max HP, so 250 gives 75, through state 9.
                GameController.party[activeUnitIndex].mp -= GameController.party[activeUnitIndex].magic / GameConfig.skillTable[selectedSkill][2];
                if (GameConfig.skillTable[selectedSkill][4] == 0) {
                    planMove(true);
                    prependState(3, currentState);
                    prependState(15, currentState);
                    skillMenu = new SkillMenu(GameController.party[activeUnitIndex].roleId, enemyUnits[activeTargetIndex].kind, this, selectedSkill, false);
                    advanceState();
                } else if (GameConfig.skillTable[selectedSkill][4] == 1) {
                    playerUnits[selectedTargetIndex].healHp = GameController.party[selectedTargetIndex].maxHp * 30 / 100;
                    prependState(9, currentState);
                    advanceState();
                }
                break;

            case -4:
            case -2:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                if (GameConfig.skillTable[selectedSkill][4] == 0) {
                    do {
                        activeTargetIndex = ++activeTargetIndex % enemyUnits.length;
                    } while (enemyUnits[activeTargetIndex].dead);
                } else if (GameConfig.skillTable[selectedSkill][4] == 1) {
                    do {
                        selectedTargetIndex = ++selectedTargetIndex % playerUnits.length;
                    } while (playerUnits[selectedTargetIndex].dead);
                }
                break;

            case -3:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                if (GameConfig.skillTable[selectedSkill][4] == 0) {
                    do {
                        activeTargetIndex--;
                        if (activeTargetIndex < 0) {
                            activeTargetIndex = enemyUnits.length - 1;
                        }
                    } while (enemyUnits[activeTargetIndex].dead);
                } else if (GameConfig.skillTable[selectedSkill][4] == 1) {
                    do {
                        selectedTargetIndex--;
                        if (selectedTargetIndex < 0) {
                            selectedTargetIndex = playerUnits.length - 1;
                        }
                    } while (playerUnits[selectedTargetIndex].dead);
                }
                break;

            default:
                break;
            }
            return;

        case 24:
            switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                // advanceTyping returns true once the dialog is finished, and only then does the
                // tree move on to whatever was queued after the dialog.
                if (GameController.worldScene.dialog.advanceTyping()) {
                    advanceState();
                }
                break;

            default:
                break;
            }
            return;

        case 27:
            switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                // After a failed escape the turn passes to the next member.
                currentState.state = 10;
                break;

            default:
                break;
            }
            return;

        case 35:
            switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5: {
                // Gives the current member the same share paintBattle shows. A level-up queues its
                // message (36); otherwise the last member moves on to the item rewards (37) and
                // any other member hands the screen to the next one (35).
                int exp = enemyUnits.length * 50;
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].kind == 4) {
                        exp += 2000;
                    }
                    exp += enemyUnits[i].level * enemyUnits[i].level;
                }
                int share = exp / playerUnits.length;
                if (GameController.party[activeUnitIndex].addExperience(share)) {
                    prependState(36, currentState);
                } else if (activeUnitIndex + 1 == playerUnits.length) {
                    prependState(37, currentState);
                } else {
                    prependState(35, currentState);
                    activeUnitIndex++;
                }
                advanceState();
                break;
            }

            default:
                break;
            }
            return;

        case 36:
            switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5: {
                int next;
                // A member with more skills than learnLimit gets the new-skill message (38) before
                // the next member or the rewards.
                if (GameController.party[activeUnitIndex].skills.length > GameController.party[activeUnitIndex].learnLimit) {
                    next = 38;
                } else if (activeUnitIndex + 1 == playerUnits.length) {
                    next = 37;
                } else {
                    activeUnitIndex++;
                    next = 35;
                }
                prependState(next, currentState);
                advanceState();
                break;
            }

            default:
                break;
            }
            return;

        case 37:
            switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                // Each confirm adds the shown reward to the inventory; after the last one the
                // tutorial refills the first two members' MP, the tutorial flag is cleared and the
                // battle leaves through GameController.beginTransitionFade(1).
                Audio.addItem(rewards[rewardIndex][0], rewards[rewardIndex][1]);
                if (rewardIndex + 1 == rewards.length) {
                    if (GameController.tutorial) {
                        GameController.party[0].mp = GameController.party[0].maxMp;
                        GameController.party[1].mp = GameController.party[1].maxMp;
                    }
                    GameController.tutorial = false;
                    GameController.beginTransitionFade(1);
                    return;
                }
                rewardIndex++;
                break;

            default:
                break;
            }
            return;

        case 38:
            switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5: {
                int next;
                if (activeUnitIndex + 1 == playerUnits.length) {
                    next = 37;
                } else {
                    activeUnitIndex++;
                    next = 35;
                }
                prependState(next, currentState);
                advanceState();
                break;
            }

            default:
                break;
            }
            return;

        case 40:
            // Any key ends the bonus message, dropping the pet animation's sheet image before
            // moving on.
            GameController.worldScene.pet.sprite.sheet.image = null;
            advanceState();
            break;

        default:
            break;
        }
    }

    /**
     * Adds a sibling at the end of the next chain of state; advanceState reaches it only after the
     * node and all of its children have finished.
     */
    private static void appendState(int mode, BattleNode state) {
        BattleNode cursor = state;
        while (cursor.next != null) {
            cursor = cursor.next;
        }

        cursor.next = new BattleNode(mode);
        cursor.next.prev = cursor;
    }

    /**
     * Adds a child below the deepest child of state, so several calls run in the order they were
     * made and all of them run before the node's siblings.
     */
    private static void prependState(int mode, BattleNode state) {
        BattleNode cursor = state;
        while (cursor.child != null) {
            cursor = cursor.child;
        }

        cursor.child = new BattleNode(mode);
        cursor.child.parent = cursor;
    }

    // marks the current state as started and moves to the next state that still has to run
    private void advanceState() {
        // Marks the current node as started, then walks: down through children, along next links,
        // and up through parents, unlinking finished nodes as it climbs. It stops on the first
        // node not yet started.
        BattleNode destination = currentState;
        boolean started = true;

        outer:
        while (true) {
            destination.started = started;
            while (currentState != null) {
                while (currentState != null) {
                    // An unstarted node is the next step to run, so the walk ends here with
                    // currentState pointing at it.
                    if (!currentState.started) {
                        return;
                    }
                    // Children go first, which is why steps added with prependState run before the
                    // node's siblings.
                    if (currentState.child != null) {
                        currentState = currentState.child;
                        continue;
                    }
                    if (currentState.next == null) {
                        break;
                    }
                    currentState = currentState.next;
                }
                if (currentState.next != null && currentState.next.started) {
                    currentState = currentState.next;
                    return;
                }
                // A node without a parent is a sibling in a next chain: the walk steps back along
                // prev, unlinking the finished node, and continues.
                if (currentState.parent == null) {
                    if (currentState.prev != null) {
                        currentState = currentState.prev;
                        currentState.next.prev = null;
                        currentState.next = null;
                        continue;
                    }
                    // Reaching the root with nothing left turns it into state 10, the
                    // pick-next-member step, marked unstarted so the restarted walk stops on it at
                    // once.
                    currentState.state = 10;
                    destination = currentState;
                    started = false;
                    continue outer;
                }
                // Climbing to the parent unlinks the finished child, so a later prependState
                // builds a new chain below it.
                currentState = currentState.parent;
                currentState.child.parent = null;
                currentState.child = null;
            }
            return;
        }
    }

    /**
     * Paints the bottom strip and the party panels into the given graphics, once per needsRedraw.
     * All panels are drawn and dimmed by the black overlay, then the panel matching turn is drawn
     * again on top so it stands out.
     */
    private void drawTurnHighlight(Graphics g, int turn) {
        if (!needsRedraw) {
            return;
        }
        needsRedraw = false;

        g.setClip(0, 0, 16, Screen.height);
        g.drawImage(groundTile, 0, Screen.height - groundTile.getHeight(), 0);

        // Loop background image
        for (int i = 1; i < Screen.width >> 4; i++) {
            // Middle columns: a 16-pixel clip at column i with the image shifted 16 pixels left
            // repeats its second 16 columns. Example: a 240-wide screen fills columns 1 to 14.
            g.setClip(i << 4, 0, 16, Screen.height);
            g.drawImage(groundTile, (i << 4) - 16, Screen.height - groundTile.getHeight(), 0);
        }

        // Right align last background image
        g.setClip(Screen.width - 16, 0, 16, Screen.height);
        // Anchored bottom-right at the screen corner so the image's last 16 columns close the
        // strip.
        g.drawImage(groundTile, Screen.width, Screen.height, Graphics.BOTTOM | Graphics.RIGHT);

        for (int i = 0; i < GameController.party.length; i++) {
            if (GameController.party[i].roleId != turn) {
                drawUnitPanel(g, GameController.party[i].roleId);
            }

            g.drawImage(blackOverlay, 3 + i * slotWidth, Screen.height - 50 + 4, 0);
        }

        for (int i = 0; i < GameController.party.length; i++) {
            if (GameController.party[i].roleId == turn) {
                drawUnitPanel(g, GameController.party[i].roleId);
            }
        }
    }

    /**
     * Draws one member's panel at slot unitIndex: dark red background, the head picked as a
     * 31-pixel column of the head strip by role, level digits, HP and MP bars 60 pixels wide, and
     * the frame image on both edges.
     */
    private void drawUnitPanel(Graphics g, int unitIndex) {
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setClip(3 + unitIndex * slotWidth, Screen.height - 46, 78, 42);
        g.setColor(50, 8, 0);
        g.fillRect(3 + unitIndex * slotWidth, Screen.height - 46, 78, 42);
        g.setClip(13 + unitIndex * slotWidth, Screen.height - 45, 31, 30);
        // The head strip holds one 31-pixel head per role; shifting it left by roleId * 31 inside
        // a 31 by 30 clip shows that role's head.
        g.drawImage(headIcon, 13 + unitIndex * slotWidth - GameController.party[unitIndex].roleId * 31, Screen.height - 45, 0);
        Resources.drawDigits(g, GameController.worldScene.hud.digitImage, 59 + unitIndex * slotWidth, Screen.height - 38, 5, 7, Resources.digitCount(GameController.party[unitIndex].level), GameController.party[unitIndex].level);
        g.setClip(0, 0, Screen.width, Screen.height);
        g.drawImage(barIcon, 59 + unitIndex * slotWidth, Screen.height - 40, 0);
        Resources.drawBar(g, 13 + unitIndex * slotWidth, Screen.height - 20, GameController.worldScene.hud.barBack, GameController.worldScene.hud.hpBar, GameController.party[unitIndex].hp, GameController.party[unitIndex].maxHp, GameController.worldScene.hud.digitImage, GameController.worldScene.hud.barColor, 60);
        Resources.drawBar(g, 13 + unitIndex * slotWidth, Screen.height - 10, GameController.worldScene.hud.barBack, GameController.worldScene.hud.mpBar, GameController.party[unitIndex].mp, GameController.party[unitIndex].maxMp, GameController.worldScene.hud.digitImage, GameController.worldScene.hud.barColor, 60);
        g.drawImage(cardFrame, 3 + unitIndex * slotWidth + 78 - 16, Screen.height - 50, 0);
        Resources.drawImagePart(cardFrame, 0, 0, cardFrame.getWidth(), cardFrame.getHeight(), 3 + unitIndex * slotWidth, Screen.height - 50, 1, g);
    }

    /**
     * Turns the enemy towards the active member along the axis with the larger distance and
     * restarts its animation at frame 0.
     */
    private void faceEnemy() {
        if (facingAxis(playerUnits[activeUnitIndex].x, playerUnits[activeUnitIndex].y, enemyUnits[activeTargetIndex].x, enemyUnits[activeTargetIndex].y) == 0) { // 左右
            if (playerUnits[activeUnitIndex].x < enemyUnits[activeTargetIndex].x) {
                enemyUnits[activeTargetIndex].action = 2;
            } else {
                enemyUnits[activeTargetIndex].action = 3;
            }
        } else if (playerUnits[activeUnitIndex].y < enemyUnits[activeTargetIndex].y) {
            enemyUnits[activeTargetIndex].action = 0;
        } else {
            enemyUnits[activeTargetIndex].action = 1;
        }
        enemyUnits[activeTargetIndex].frame = 0;
    }

    /**
     * Turns the active member towards its target enemy along the axis with the larger distance and
     * restarts its animation at frame 0.
     */
    private void facePlayer() {
        if (facingAxis(playerUnits[activeUnitIndex].x, playerUnits[activeUnitIndex].y, enemyUnits[activeTargetIndex].x, enemyUnits[activeTargetIndex].y) == 0) { // 左右
            if (playerUnits[activeUnitIndex].x < enemyUnits[activeTargetIndex].x) {
                playerUnits[activeUnitIndex].action = 3;
            } else {
                playerUnits[activeUnitIndex].action = 2;
            }
        } else if (playerUnits[activeUnitIndex].y < enemyUnits[activeTargetIndex].y) {
            playerUnits[activeUnitIndex].action = 1;
        } else {
            playerUnits[activeUnitIndex].action = 0;
        }
        playerUnits[activeUnitIndex].frame = 0;
    }

    /**
     * Returns 0 when the horizontal distance is strictly larger, 1 otherwise, so a tie counts as
     * vertical. Example: dx 30 and dy 30 give 1.
     */
    private static int facingAxis(int x1, int y1, int x2, int y2) {
        if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
            return 0;
        }
        return 1;
    }

    /**
     * Draws the centred 176 by 200 black window with light borders and a divider near y 130,
     * splitting the list from the hint text, then undoes the translation.
     */
    private static void drawBattleFrame(Graphics g) {
        g.translate((Screen.width - 176) / 2, (Screen.height - 200) / 2);

        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 200);

        g.drawLine(0, 129, 176, 129);
        g.drawLine(0, 131, 176, 131);

        g.drawLine(0, 3, 176, 3);

        g.drawRect(0, 0, 176, 200);

        g.setColor(0xFFBE64);
        g.drawRect(1, 1, 174, 198);

        g.setColor(0x000000);
        g.drawRect(2, 2, 172, 196);

        g.drawLine(0, 201, 176, 201);

        g.setColor(0xFFBE64);
        g.drawLine(1, 130, 174, 130);

        g.translate(-((Screen.width - 176) / 2), -((Screen.height - 200) / 2));
    }

    /**
     * Appends one {id, count} row by copying into an array one longer, so rewards keep the order
     * they were added: experience first, then drops.
     */
    private void addReward(int itemId, int count) {
        if (rewards == null) {
            rewards = new int[1][2];
            rewards[0][0] = itemId;
            rewards[0][1] = count;
            return;
        }
        int[][] temp = new int[rewards.length + 1][2];
        // Copies the row references; the new last row is a fresh array from the allocation above.
        System.arraycopy(rewards, 0, temp, 0, rewards.length);
        temp[temp.length - 1][0] = itemId;
        temp[temp.length - 1][1] = count;
        rewards = temp;
    }

    private void drawEnemyMarker(Graphics g, int target) {
        // The marker normally floats 40 >> (baseScale - scaleLog2) pixels above the enemy; near
        // the top edge it is lowered by the missing distance. Example with a shift of 0: an enemy
        // at y 50 gives 40 - 14 = 26.
        int height = enemyUnits[target].y < 64 >> GameConfig.baseScale - GameConfig.scaleLog2
                ? (40 >> GameConfig.baseScale - GameConfig.scaleLog2) - ((64 >> GameConfig.baseScale - GameConfig.scaleLog2) - enemyUnits[target].y)
                : 40 >> GameConfig.baseScale - GameConfig.scaleLog2;
        // 设置裁剪位置
        g.setClip(enemyUnits[target].x - 7, enemyUnits[target].y - height - 50, 13, 50);
        // A 13-pixel-wide clip shows one frame of a three-frame strip, with animTick % 3 choosing
        // which.
        g.drawImage(enemyFrame, enemyUnits[target].x - 7 - animTick % 3 * 13, enemyUnits[target].y - height, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void drawPlayerSelector(Graphics g, int target) {
        g.setClip(0, 0, Screen.width, Screen.height);
        // The receiver marker sits at the unit's feet, 3 pixels below its position, centred.
        Resources.drawImageAt(allyFrame, playerUnits[target].x,
                playerUnits[target].y + 3, Graphics.BOTTOM | Graphics.HCENTER, g);
    }

    /**
     * Stretches backgroundImage across the screen, centred vertically: its first 49 columns on the
     * left, its columns 49 to 68 repeated in 20-pixel slices, and the first 49 columns again on
     * the right through drawImagePart with transform 1.
     */
    public final void drawBottomBar(Graphics g) {
        g.setClip(0, Screen.centerY - (backgroundImage.getHeight() >> 1), 49, backgroundImage.getHeight());
        g.drawImage(backgroundImage, 0, Screen.centerY - (backgroundImage.getHeight() >> 1), 0);

        for (int i = 49; i < Screen.width - 49; i += 20) {
            g.setClip(i, Screen.centerY - (backgroundImage.getHeight() >> 1), 20, backgroundImage.getHeight());
            g.drawImage(backgroundImage, i - 49, Screen.centerY - (backgroundImage.getHeight() >> 1), 0);
        }

        g.setClip(Screen.width - 49, Screen.centerY - (backgroundImage.getHeight() >> 1), 49, backgroundImage.getHeight());
        Resources.drawImagePart(backgroundImage, 0, 0, 49, backgroundImage.getHeight(), Screen.width - 49, Screen.centerY - (backgroundImage.getHeight() >> 1), 1, g);
    }

    // picks the free cell next to the target that the attacker moves to
    private boolean planMove(boolean forAttack) {
        // The first two entries order the vertical cells and the next two the horizontal ones,
        // nearer side first; the loop below tries dirs[0] to dirs[3] and takes the first free
        // cell.
        int[] dirs = {0, 1, 2, 3, 4, 5, 6, 7};

        if (forAttack) { // player attacks enemy
            // When the attacker stands above the enemy, the cell above the enemy is tried first.
            // Example: member at y 200 and enemy at y 60 try the cell below first.
            if (playerUnits[activeUnitIndex].y < enemyUnits[activeTargetIndex].y) {
                dirs[0] = 0;
                dirs[1] = 1;
            } else {
                dirs[0] = 1;
                dirs[1] = 0;
            }
            if (playerUnits[activeUnitIndex].x < enemyUnits[activeTargetIndex].x) {
                dirs[2] = 2;
                dirs[3] = 3;
            } else {
                dirs[2] = 3;
                dirs[3] = 2;
            }
        } else { // enemy attacks player
            // For an enemy attacking a member the cells are around the member, and the one on the
            // enemy's side is tried first.
            if (playerUnits[activeUnitIndex].y > enemyUnits[activeTargetIndex].y) {
                dirs[0] = 0;
                dirs[1] = 1;
            } else {
                dirs[0] = 1;
                dirs[1] = 0;
            }
            if (playerUnits[activeUnitIndex].x > enemyUnits[activeTargetIndex].x) {
                dirs[2] = 2;
                dirs[3] = 3;
            } else {
                dirs[2] = 3;
                dirs[3] = 2;
            }
        }

        // Hit boxes are the unit position plus its bounds, as min and max x and y.
        int pUnitMinX = playerUnits[activeUnitIndex].x + playerUnits[activeUnitIndex].bounds[0];
        int pUnitMinY = playerUnits[activeUnitIndex].y + playerUnits[activeUnitIndex].bounds[1];
        int pUnitMaxX = playerUnits[activeUnitIndex].x + playerUnits[activeUnitIndex].bounds[2];
        int pUnitMaxY = playerUnits[activeUnitIndex].y + playerUnits[activeUnitIndex].bounds[3];
        int eUnitMinX = enemyUnits[activeTargetIndex].x + enemyUnits[activeTargetIndex].bounds[0];
        int eUnitMinY = enemyUnits[activeTargetIndex].y + enemyUnits[activeTargetIndex].bounds[1];
        int eUnitMaxX = enemyUnits[activeTargetIndex].x + enemyUnits[activeTargetIndex].bounds[2];
        int eUnitMaxY = enemyUnits[activeTargetIndex].y + enemyUnits[activeTargetIndex].bounds[3];

        int hitUnitIndex;
        for (int i = 0; i < 4; i++) {
            switch (dirs[i]) {
            case 0: // up
                if (forAttack) {
                    // The enemy's box moved one 32-pixel cell is tested; the attacker itself is
                    // ignored, so the cell is taken when nothing else overlaps it. An off-field
                    // result of 100000 counts as blocked.
                    if ((hitUnitIndex = findBlockingUnit(eUnitMinX, eUnitMinY - 32, eUnitMaxX, eUnitMaxY - 32, activeUnitIndex)) != activeUnitIndex && hitUnitIndex != -1) {
                        break;
                    }
                    targetX = enemyUnits[activeTargetIndex].x;
                    targetY = enemyUnits[activeTargetIndex].y - 32;
                    return true;
                }
                // Subtracting playerUnits.length compares the result with the attacking enemy's
                // own index; ignoreIndex already skips that enemy, so its old spot never blocks
                // its new cell.
                if ((hitUnitIndex = findBlockingUnit(pUnitMinX, pUnitMinY - 32, pUnitMaxX, pUnitMaxY - 32, activeTargetIndex + playerUnits.length)) - playerUnits.length != activeTargetIndex && hitUnitIndex != -1) {
                    break;
                }
                targetX = playerUnits[activeUnitIndex].x;
                targetY = playerUnits[activeUnitIndex].y - 32;
                return true;

            case 1: // down
                if (forAttack) {
                    if ((hitUnitIndex = findBlockingUnit(eUnitMinX, eUnitMinY + 32, eUnitMaxX, eUnitMaxY + 32, activeUnitIndex)) != activeUnitIndex && hitUnitIndex != -1) {
                        break;
                    }
                    targetX = enemyUnits[activeTargetIndex].x;
                    targetY = enemyUnits[activeTargetIndex].y + 32;
                    return true;
                }
                if ((hitUnitIndex = findBlockingUnit(pUnitMinX, pUnitMinY + 32, pUnitMaxX, pUnitMaxY + 32, activeTargetIndex + playerUnits.length)) - playerUnits.length != activeTargetIndex && hitUnitIndex != -1) {
                    break;
                }
                targetX = playerUnits[activeUnitIndex].x;
                targetY = playerUnits[activeUnitIndex].y + 32;
                return true;

            case 2: // left
                if (forAttack) {
                    if ((hitUnitIndex = findBlockingUnit(eUnitMinX - 32, eUnitMinY, eUnitMaxX - 32, eUnitMaxY, activeUnitIndex)) != activeUnitIndex && hitUnitIndex != -1) {
                        break;
                    }
                    targetX = enemyUnits[activeTargetIndex].x - 32;
                    targetY = enemyUnits[activeTargetIndex].y;
                    return true;
                }
                if ((hitUnitIndex = findBlockingUnit(pUnitMinX - 32, pUnitMinY, pUnitMaxX - 32, pUnitMaxY, activeTargetIndex + playerUnits.length)) - playerUnits.length != activeTargetIndex && hitUnitIndex != -1) {
                    break;
                }
                targetX = playerUnits[activeUnitIndex].x - 32;
                targetY = playerUnits[activeUnitIndex].y;
                return true;

            case 3: // right
                if (forAttack) {
                    if ((hitUnitIndex = findBlockingUnit(eUnitMinX + 32, eUnitMinY, eUnitMaxX + 32, eUnitMaxY, activeUnitIndex)) != activeUnitIndex && hitUnitIndex != -1) {
                        break;
                    }
                    targetX = enemyUnits[activeTargetIndex].x + 32;
                    targetY = enemyUnits[activeTargetIndex].y;
                    return true;
                }
                if ((hitUnitIndex = findBlockingUnit(pUnitMinX + 32, pUnitMinY, pUnitMaxX + 32, pUnitMaxY, activeTargetIndex + playerUnits.length)) - playerUnits.length != activeTargetIndex && hitUnitIndex != -1) {
                    break;
                }
                targetX = playerUnits[activeUnitIndex].x + 32;
                targetY = playerUnits[activeUnitIndex].y;
                return true;

            case 4: // down left
                if (forAttack) {
                    if ((hitUnitIndex = findBlockingUnit(eUnitMinX - 32, eUnitMinY + 32, eUnitMaxX - 32, eUnitMaxY + 32, activeUnitIndex)) != activeUnitIndex && hitUnitIndex != -1) {
                        break;
                    }
                    targetX = enemyUnits[activeTargetIndex].x - 32;
                    targetY = enemyUnits[activeTargetIndex].y + 32;
                    return true;
                }
                if ((hitUnitIndex = findBlockingUnit(pUnitMinX - 32, pUnitMinY + 32, pUnitMaxX - 32, pUnitMaxY + 32, activeTargetIndex + playerUnits.length)) - playerUnits.length != activeTargetIndex && hitUnitIndex != -1) {
                    break;
                }
                targetX = playerUnits[activeUnitIndex].x - 32;
                targetY = playerUnits[activeUnitIndex].y + 32;
                return true;

            case 5: // down right
                if (forAttack) {
                    if ((hitUnitIndex = findBlockingUnit(eUnitMinX + 32, eUnitMinY + 32, eUnitMaxX + 32, eUnitMaxY + 32, activeUnitIndex)) != activeUnitIndex && hitUnitIndex != -1) {
                        break;
                    }
                    targetX = enemyUnits[activeTargetIndex].x + 32;
                    targetY = enemyUnits[activeTargetIndex].y + 32;
                    return true;
                }
                if ((hitUnitIndex = findBlockingUnit(pUnitMinX + 32, pUnitMinY + 32, pUnitMaxX + 32, pUnitMaxY + 32, activeTargetIndex + playerUnits.length)) - playerUnits.length != activeTargetIndex && hitUnitIndex != -1) {
                    break;
                }
                targetX = playerUnits[activeUnitIndex].x + 32;
                targetY = playerUnits[activeUnitIndex].y + 32;
                return true;

            case 6: // up left
                if (forAttack) {
                    if ((hitUnitIndex = findBlockingUnit(eUnitMinX - 32, eUnitMinY - 32, eUnitMaxX - 32, eUnitMaxY - 32, activeUnitIndex)) != activeUnitIndex && hitUnitIndex != -1) {
                        break;
                    }
                    targetX = enemyUnits[activeTargetIndex].x - 32;
                    targetY = enemyUnits[activeTargetIndex].y - 32;
                    return true;
                }
                if ((hitUnitIndex = findBlockingUnit(pUnitMinX - 32, pUnitMinY - 32, pUnitMaxX - 32, pUnitMaxY - 32, activeTargetIndex + playerUnits.length)) - playerUnits.length != activeTargetIndex && hitUnitIndex != -1) {
                    break;
                }
                targetX = playerUnits[activeUnitIndex].x - 32;
                targetY = playerUnits[activeUnitIndex].y - 32;
                return true;

            case 7: // up right
                if (forAttack) {
                    if ((hitUnitIndex = findBlockingUnit(eUnitMinX + 32, eUnitMinY - 32, eUnitMaxX + 32, eUnitMaxY - 32, activeUnitIndex)) != activeUnitIndex && hitUnitIndex != -1) {
                        break;
                    }
                    targetX = enemyUnits[activeTargetIndex].x + 32;
                    targetY = enemyUnits[activeTargetIndex].y - 32;
                    return true;
                }
                if ((hitUnitIndex = findBlockingUnit(pUnitMinX + 32, pUnitMinY - 32, pUnitMaxX + 32, pUnitMaxY - 32, activeTargetIndex + playerUnits.length)) - playerUnits.length != activeTargetIndex && hitUnitIndex != -1) {
                    break;
                }
                targetX = playerUnits[activeUnitIndex].x + 32;
                targetY = playerUnits[activeUnitIndex].y - 32;
                return true;

            default:
                break;
            }
        }

        // All four tried cells blocked: targetX and targetY keep their previous values.
        return false;
    }

    // returns the unit overlapping the box (enemies offset by the player count), -1 if none, 100000 if off the field
    private int findBlockingUnit(int minX, int minY, int maxX, int maxY, int ignoreIndex) {
        // A box counts as on the field when its bottom lies between 63 and 70 pixels above the
        // bottom edge and it stays within the screen width. Example: a 320-high screen allows
        // bottoms up to 250.
        if (maxY >= 63 && maxY <= Screen.height - 70 && minX >= 0 && maxX <= Screen.width) {
            for (int j = 0; j < playerUnits.length; j++) {
                if (j != ignoreIndex) {
                    int targetMinX = playerUnits[j].x + playerUnits[j].bounds[0];
                    int targetMinY = playerUnits[j].y + playerUnits[j].bounds[1];
                    int targetMaxX = playerUnits[j].x + playerUnits[j].bounds[2];
                    int targetMaxY = playerUnits[j].y + playerUnits[j].bounds[3];
                    // Both boxes are passed to Resources.intersects as their four corner points
                    // each. Party members are tested whether fallen or not.
                    if (Resources.intersects(minX, minY, maxX, minY, minX, maxY, maxX, maxY, targetMinX, targetMinY, targetMaxX, targetMinY, targetMinX, targetMaxY, targetMaxX, targetMaxY)) {
                        return j;
                    }
                }
            }
            for (int j = 0; j < enemyUnits.length; j++) {
                // Dead enemies never block a cell, and the result carries the player offset so
                // callers can tell the sides apart.
                if (!enemyUnits[j].dead && j + playerUnits.length != ignoreIndex) {
                    int targetMinX = enemyUnits[j].x + enemyUnits[j].bounds[0];
                    int targetMinY = enemyUnits[j].y + enemyUnits[j].bounds[1];
                    int targetMaxX = enemyUnits[j].x + enemyUnits[j].bounds[2];
                    int targetMaxY = enemyUnits[j].y + enemyUnits[j].bounds[3];
                    if (Resources.intersects(minX, minY, maxX, minY, minX, maxY, maxX, maxY, targetMinX, targetMinY, targetMaxX, targetMinY, targetMinX, targetMaxY, targetMaxX, targetMaxY)) {
                        return j + playerUnits.length;
                    }
                }
            }
            return -1;
        }
        return 100000;
    }

    /**
     * True when any member's unit is flagged dead; type 1 items depend on it.
     */
    private boolean hasFallenPlayer() {
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].dead) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index of the first living member, or -1 when all have fallen.
     */
    private int findFreePlayer() {
        for (int i = 0; i < playerUnits.length; i++) {
            if (!playerUnits[i].dead) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first living enemy, or -1 when all are dead; sword mode and paintBattle use -1
     * to stop the exchange.
     */
    private int firstLiveEnemyIndex() {
        for (int j = 0; j < enemyUnits.length; j++) {
            if (!enemyUnits[j].dead) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Writes back the stats saved when startBattle rolled the bonus; victory, flight and defeat
     * each call it as the battle ends.
     */
    private void restoreBonus() {
        if (petBonusActive) {
            for (int i = 0; i < GameController.party.length; i++) {
                GameController.party[i].attack = GameController.party[i].savedAttack;
                GameController.party[i].magic = GameController.party[i].savedMagic;
                GameController.party[i].defense = GameController.party[i].savedDefense;
                GameController.party[i].speed = GameController.party[i].savedSpeed;
            }
        }
    }

    /**
     * Frees what one battle created: the units, the decoded images and animations, and the reward
     * list, while keeping the raw bytes read by loadBattleImages. Sword mode only holds the units
     * and the sword animation, so it frees just those.
     */
    public final void releaseResources() {
        busy = false;
        if (playerUnits != null) {
            for (int i = 0; i < playerUnits.length; i++) {
                playerUnits[i].release();
            }
        }
        if (enemyUnits != null) {
            for (int i = 0; i < enemyUnits.length; i++) {
                enemyUnits[i].release();
            }
        }

        if (!GameController.swordMode) {
            groundTile      = null;
            headIcon        = null;
            cardFrame       = null;
            barIcon         = null;
            selectionBox    = null;
            magicCircle     = null;
            enemyFrame      = null;
            blackOverlay    = null;
            allyFrame       = null;
            healIcon        = null;
            damageIcon      = null;
            manaIcon        = null;
            critIcon        = null;
            backgroundImage = null;
            for (int i = 0; i < 5; i++) {
                optionImages[i] = null;
                optionIcons[i]  = null;
            }
            if (magicAnimation != null) {
                magicAnimation.release();
                magicAnimation = null;
                faceAnimation.release();
                faceAnimation = null;
            }
            if (skillMenu != null) {
                skillMenu.close();
            }

            cursorIndex = 0;
            rewards = null;
            battleBackground = null;

            // Requests a collection once the references are dropped so the image memory can be
            // reclaimed before the next scene loads.
            System.gc();
            return;
        }
        if (swordAnimation != null) {
            swordAnimation.release();
            swordAnimation = null;
        }
    }

    /**
     * Frees everything releaseResources does plus the raw asset bytes, so a later battle has to
     * run loadBattleImages again before startBattle.
     */
    public final void destroy() {
        releaseResources();
        statusBarBytes         = null;
        heroHeadBytes          = null;
        barBytes               = null;
        levelBytes             = null;
        magicCircleBytes       = null;
        if (!GameController.swordMode) {
            // The option byte slots only exist when loadBattleImages filled them, which the
            // non-sword path relies on.
            for (int i = 0; i < 5; i++) {
                optionBytes[i]     = null;
                optionIconBytes[i] = null;
            }
        }
        optionBytes            = (byte[][]) null;
        optionImages           = null;
        optionIconBytes        = (byte[][]) null;
        optionIcons            = null;
        selectionBoxBytes      = null;
        enemyFrameBytes        = null;
        overlayBytes           = null;
        allyFrameBytes         = null;
        healBytes              = null;
        damageBytes            = null;
        manaBytes              = null;
        critBytes              = null;
        magicCircle            = null;
    }
}
