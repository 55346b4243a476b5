/*
 * Builds the hero actor, loading its animation from the hero01 binary and image resources into the
 * inherited sprite.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * 英雄Actor类，负责主角的动画加载
 * 继承自基础Actor类
 *
 */
public final class HeroActor extends Actor {

	/**
	 * 默认初始化为 不可见 状态
	 */
	public boolean visible = false;

	/** The walk the direction keys ask for, -1, 0 or 1 on each axis. */
	public int moveX = 0;
	public int moveY = 0;
	/** Set by script -27: the keys do not move the hero. */
	public boolean locked = false;
	/** The sub-screen takes the keys; menuCursor 0 is the auto-battle switch, 1 the way back. */
	public boolean menuOpen = false;
	public int menuCursor = 0;

	/**
	 * 主角动画精灵的构造处理：
	 * 从 /AnmiationBin、 /AnmiationImg资源包加载主角单体动画
	 */
	public HeroActor() {
		this.sprite = new AnimationSprite("/AnmiationBin" + "/hero01", "/AnmiationImg" + "/hero01.png", 0);
	}

	/**
	 * Keys of the sub-screen: up and down move the cursor, confirm toggles the auto-battle switch
	 * or leaves, and 0 or back leave for the world.
	 */
	public final void onKey(int key) {
		if (!this.menuOpen)
			return;
		switch (key) {
		case -1:
		case -2:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM8:
			this.menuCursor = 1 - this.menuCursor;
			break;
		case -5:
		case Canvas.KEY_NUM5:
			if (this.menuCursor == 0) {
				GameController.swordMode = !GameController.swordMode;
				break;
			}
			// Confirm on the way back leaves like the keys below.
		case -7:
		case Canvas.KEY_NUM0:
		case Canvas.KEY_POUND:
			this.menuOpen = false;
			GameController.beginTransitionFade(1);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the hero on a map: at the spawn point of Session.section, or where Session.startX and
	 * startY put him when Session.transition is off.
	 */
	public final void enterMap(GameWorld.MapData map) {
		if (Session.transition) {
			this.x = map.spawns[Session.section][0];
			this.y = map.spawns[Session.section][1];
			this.direction = map.spawns[Session.section][2];
		}
		else {
			this.x = Session.startX;
			this.y = Session.startY;
		}
		this.visible = true;
		this.moveX = 0;
		this.moveY = 0;
		this.frame = 0;
		this.layer = this.y;
	}
}
