/*
 * Builds the hero actor, loading its animation from the hero01 binary and image resources into the
 * inherited sprite.
 */
package unnamed;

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

	/**
	 * 主角动画精灵的构造处理：
	 * 从 /AnmiationBin、 /AnmiationImg资源包加载主角单体动画
	 */
	public HeroActor() {
		this.sprite = new AnimationSprite("/AnmiationBin" + "/hero01", "/AnmiationImg" + "/hero01.png", 0);
	}
}
