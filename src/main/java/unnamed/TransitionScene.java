/*
 * Shows a black screen while scenes switch. The first update releases and clears the previous
 * scene. Every later update tries to load the next scene, making it current and clearing the
 * pending slot once load succeeds. load resets the timer and flag so the same instance can serve
 * another switch.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TransitionScene extends BaseScene {

	/**
	 * 场景状态标志 控制切换流程的各阶段转换
	 */
	private boolean started = false;

	/**
	 * 帧计数，在 0 到 10 之间循环
	 */
	private int timer = 0;

	/**
	 * 构造函数，初始化场景上下文
	 *
	 * @param host 游戏引擎实例，提供场景管理和渲染能力
	 */
	public TransitionScene(GameEngine host) {
		this.host = host;
	}

	/**
	 * 释放资源：过渡场景无需释放任何资源
	 */
	public final void release() {
	}

	/**
	 * 重置过渡动画状态
	 * 
	 * 初始化计时器和开始标志。
	 * 
	 * @return true表示重置成功
	 */
	public final boolean load() {
		this.timer = 0;
		this.started = false;
		return true;
	}

	/**
	 * 按键处理函数
	 * 
	 * @param keyCode 按键码
	 */
	public final void onKey(int keyCode) {
	}

	/**
	 * 按键释放函数
	 * 
	 * @param keyCode 按键码
	 */
	public final void onKeyReleased(int keyCode) {
	}

	/**
	 * 渲染函数：绘制全屏黑幕过渡
	 * 
	 * 使用纯黑色填充整个屏幕，作为过渡场景的底色。
	 * 
	 * @param graphics 图形绘制对象
	 */
	public final void render(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, Screen.width, Screen.height);
		graphics.fillRect(0, 0, Screen.width, Screen.height);
	}

	/**
	 * 逻辑更新函数：控制切换动画流程
	 * 
	 * 逻辑：
	 * 1. 定时器递增并取模循环
	 * 2. 首次更新时释放前一场景，之后加载下一场景，加载成功即切换为当前场景
	 */
	public final void update() {
		// Cycles 0 to 10: from 10 the increment gives 11, and the modulus wraps it back to 0.
		this.timer = ++this.timer % 11;
		if (this.timer > 10) {
			this.timer = 10;
		}

		if (!this.started) {
			this.started = true;
			if (GameEngine.previousScene != null) {
				GameEngine.previousScene.release();
				GameEngine.previousScene = null;
			}
		} else if (this.started && GameEngine.nextScene != null) {
			// A failed load leaves nextScene set, so loading is retried on the next frame.
			if (GameEngine.nextScene.load()) {
				GameEngine.currentScene = GameEngine.nextScene;
				GameEngine.nextScene = null;
			}
		}
	}
}
