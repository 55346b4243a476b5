/*
 * Builds a pet actor whose inherited sprite is loaded from the pets animation binary and image.
 */
package unnamed;

/**
 * PetActor类：宠物角色类
 *
 * 继承自Actor基类，负责加载宠物的动画精灵
 */
public final class PetActor extends Actor {

	/**
	 * The pet's blessing: of kind 0, it raises attack, magic, defense and speed by values twentieths
	 * in chance battles out of a hundred.
	 */
	public int kind = 0;
	public int chance = 30;
	public int[] values = { 2, 2, 2, 2 };

	/**
	 * 构造函数，初始化宠物精灵
	 *
	 * 资源路径:
	 *- 动画数据: /AnmiationBin/pets
	 *- 图片数据: /AnmiationImg/pets.png
	 */
	public PetActor() {
		this.sprite = new AnimationSprite("/AnmiationBin/pets", "/AnmiationImg/pets.png", 0);
	}

}
