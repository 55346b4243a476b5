/*
 * Holds global game state and fixed lookup tables as static fields that the rest of the program
 * reads and writes directly. A static block derives scaleLog2 when the class loads, and stream
 * readers such as HitAction shift coordinates right by baseScale minus scaleLog2. The skill tables
 * are parallel arrays that share one index, while skillIdList maps both indices of
 * skillPrerequisites to skill numbers. Entry [a][b] lists the skill numbers on the route from
 * skillIdList[a] to skillIdList[b], both ends included, or is empty when no route exists; for
 * example [7][12], from 6 to 13, is 6, 5, 4, 11, 12, 13.
 */
package unnamed;

/**
 * 游戏配置类，负责游戏状态和资源的管理
 */
public final class GameConfig {

	/**
	 * 游戏缩放 因子
	 */
	public static int baseScale = 4,
	/**
	 * 16 的以2为底的对数
	 */
	scaleLog2 = 0;

	static {
		// Counts how many halvings take value down to 1: 16 → 8 → 4 → 2 → 1 is four steps, so
		// scaleLog2 ends at 4 and baseScale - scaleLog2 is 0, which leaves shifted stream
		// coordinates unchanged. Raising baseScale to 5 would make that shift 1 and halve every
		// coordinate. The initializer that sets scaleLog2 to 0 runs before this block because it
		// comes first in the source, so counting starts from zero. The do-while only stops if the
		// start value is a power of two of at least 2.
		int value = 16;
		do {
			scaleLog2++;
			value >>= 1;
		} while (value != 1);
	}

	/**
	 * Shared mutable ints: GAME_VICTORY starts at 80 and the other two at 0, and nothing in this
	 * class changes them after initialization.
	 */
	public static int GAME_VICTORY = 80, currentState = 0,
	currentIndex = 0;
	/**
	 * All three strings start null, so code that reads them before a first assignment has to
	 * handle null.
	 */
	public static String currentName = null,
	currentTitle = null,
	currentLabel = null;

	public static boolean paused = false;

	/** 游戏状态记录表 */
	public static int stateTable[][] = new int[2][7];

	/**
	 * stateTable above is a 2 by 7 grid created zero-filled, so indexes must stay within 0..1 and
	 * 0..6 or an ArrayIndexOutOfBoundsException follows. currentScreen below stays null until some
	 * caller assigns a screen.
	 */
	public static BaseScene currentScreen = null;

	/** 技能参数表，与技能名称表一一对应 */
	public static final int skillTable[][] = { { 9, 160, 3, 0, 0 },
			{ 6, 140, 7, 0, 0 }, { 3, 120, 5, 0, 0 }, { 5, 110, 8, 1, 0 },
			{ 8, 150, 4, 1, 0 }, { 6, 130, 6, 1, 0 }, { 3, 160, 10, 1, 1 },
			{ 3, 150, 6, 2, 0 }, { 10, 200, 3, 2, 0 }
	};

	/** 技能名称表 */
	public static final String skillNames[] = { "豪剑", "连斩", "音速斩", "二回旋", "地·落岩", "龙·卷风", "治愈", "战斧·双重",
			"战斧烈焰" };

	/** 技能说明表 */
	public static final String skillDescriptions[] = { "从四面八方发出无数的剑斩杀敌人。",
			"自上而下之后再自下而上的连续两剑，是一种流畅的连续攻击技能。",
			"可令剑气飞出的高度的必杀技。",
			"通过回旋镖的高速运转，可对敌人造成两次伤害的技巧。",
			"在空中召唤巨大岩石的魔法，给予敌人强烈的打击。",
			"召唤出强大的龙卷风，将敌人卷入空中。",
			"增加英雄30%生命",
			"挥动两次斧头进行攻击",
			"附加火焰精灵给予敌人强大的伤害" };

	/** 各技能对应的编号 */
	public static final int skillSlotIds[] = { 1, 3, 4, 5, 8, 11, 12, 13, 14 };

	/**
	 * The four skill arrays above are parallel: entry i of skillTable, skillNames,
	 * skillDescriptions and skillSlotIds describes one skill, so all four must keep nine entries
	 * in the same order, and every skillTable row has five ints. Each skillSlotIds value also
	 * occurs in skillIdList, for example 14 at position 13, which ties a skill to a row and column
	 * of skillPrerequisites below. Those routes follow one tree: 91–1, 1–2, 1–3, 3–4, 4–5–6–7–8
	 * and 4–11–12, with 13 and 14 both branching from 12, while 22 connects to nothing.
	 */
	public static int selectedSkill = 0;

	/**
	 * Each row's length is 1 plus 3 times its first value. Rows that start with 1 carry one group
	 * of three after it (4 entries), and rows that start with 3 carry three groups (10 entries).
	 * The first entry therefore acts as a group count and must be kept in step when groups are
	 * added. The '0' entries are char literals, stored as the int 48.
	 */
	public static final int comboTable[][] = {
			{ 1, 2, 1, 1 },
			{ 1, 7, 28, '0' },
			{ 1, 8, 27, 12 },
			{ 1, 6, 1, 1 },
			{ 1, 5, 1, 1 },
			{ 1, 7, 28, '0' },
			{ 1, 6, 45, 45 },
			{ 3, 12, 39, 18, 13, 15, 8, 14, 27, 8 },
			{ 1, 2, 58, 44 },
			{ 3, 2, 12, 10, 2, 11, 24, 2, 58, 25 },
			{ 1, 6, 1, 1 },
			{ 1, 8, 1, 1 },
	};

	/** 英雄名字表 */
	public static final String heroNames[] = { "艾文", "麦尔", "男爵" };

	/** 技能路径表 [起点][终点]，下标对应 skillIdList */
	public static int skillPrerequisites[][][] = {
			{ new int[] { 91 },
					new int[] { 91, 1 },
					new int[] {},
					new int[] { 91, 1, 2 },
					new int[] { 91, 1, 3 },
					new int[] { 91, 1, 3, 4 },
					new int[] { 91, 1, 3, 4, 5 },
					new int[] { 91, 1, 3, 4, 5, 6 },
					new int[] { 91, 1, 3, 4, 5, 6, 7 },
					new int[] { 91, 1, 3, 4, 5, 6, 7, 8 },
					new int[] { 91, 1, 3, 4, 11 },
					new int[] { 91, 1, 3, 4, 11, 12 },
					new int[] { 91, 1, 3, 4, 11, 12, 13 },
					new int[] { 91, 1, 3, 4, 11, 12, 14 }
			},
			{ new int[] {},
					new int[] { 1 },
					new int[] {},
					new int[] { 1, 2 },
					new int[] { 1, 3 },
					new int[] { 1, 3, 4 },
					new int[] { 1, 3, 4, 5 },
					new int[] { 1, 3, 4, 5, 6 },
					new int[] { 1, 3, 4, 5, 6, 7 },
					new int[] { 1, 3, 4, 5, 6, 7, 8 },
					new int[] { 1, 3, 4, 11 },
					new int[] { 1, 3, 4, 11, 12 },
					new int[] { 1, 3, 4, 11, 12, 13 },
					new int[] { 1, 3, 4, 11, 12, 14 }
			},
			{ new int[] {},
					new int[] {},
					new int[] { 22 },
					new int[] {},
					new int[] {},
					new int[] {},
					new int[] {},
					new int[] {},
					new int[] {},
					new int[] {},
					new int[] {},
					new int[] {},
					new int[] {},
					new int[] {}
			},
			{ new int[] {},
					new int[] { 2, 1 },
					new int[] {},
					new int[] { 2 },
					new int[] { 2, 1, 3 },
					new int[] { 2, 1, 3, 4 },
					new int[] { 2, 1, 3, 4, 5 },
					new int[] { 2, 1, 3, 4, 5, 6 },
					new int[] { 2, 1, 3, 4, 5, 6, 7 },
					new int[] { 2, 1, 3, 4, 5, 6, 7, 8 },
					new int[] { 2, 1, 3, 4, 11 },
					new int[] { 2, 1, 3, 4, 11, 12 },
					new int[] { 2, 1, 3, 4, 11, 12, 13 },
					new int[] { 2, 1, 3, 4, 11, 12, 14 }
			},
			{ new int[] {},
					new int[] { 3, 1 },
					new int[] {},
					new int[] { 3, 1, 2 },
					new int[] { 3 },
					new int[] { 3, 4 },
					new int[] { 3, 4, 5 },
					new int[] { 3, 4, 5, 6 },
					new int[] { 3, 4, 5, 6, 7 },
					new int[] { 3, 4, 5, 6, 7, 8 },
					new int[] { 3, 4, 11 },
					new int[] { 3, 4, 11, 12 },
					new int[] { 3, 4, 11, 12, 13 },
					new int[] { 3, 4, 11, 12, 14 }
			},
			{ new int[] {},
					new int[] { 4, 3, 1 },
					new int[] {},
					new int[] { 4, 3, 1, 2 },
					new int[] { 4, 3 },
					new int[] { 4 },
					new int[] { 4, 5 },
					new int[] { 4, 5, 6 },
					new int[] { 4, 5, 6, 7 },
					new int[] { 4, 5, 6, 7, 8 },
					new int[] { 4, 11 },
					new int[] { 4, 11, 12 },
					new int[] { 4, 11, 12, 13 },
					new int[] { 4, 11, 12, 14 }
			},
			{ new int[] {},
					new int[] { 5, 4, 3, 1 },
					new int[] {},
					new int[] { 5, 4, 3, 1, 2 },
					new int[] { 5, 4, 3 },
					new int[] { 5, 4 },
					new int[] { 5 },
					new int[] { 5, 6 },
					new int[] { 5, 6, 7 },
					new int[] { 5, 6, 7, 8 },
					new int[] { 5, 4, 11 },
					new int[] { 5, 4, 11, 12 },
					new int[] { 5, 4, 11, 12, 13 },
					new int[] { 5, 4, 11, 12, 14 }
			},
			{ new int[] {},
					new int[] { 6, 5, 4, 3, 1 },
					new int[] {},
					new int[] { 6, 5, 4, 3, 1, 2 },
					new int[] { 6, 5, 4, 3 },
					new int[] { 6, 5, 4 },
					new int[] { 6, 5 },
					new int[] { 6 },
					new int[] { 6, 7 },
					new int[] { 6, 7, 8 },
					new int[] { 6, 5, 4, 11 },
					new int[] { 6, 5, 4, 11, 12 },
					new int[] { 6, 5, 4, 11, 12, 13 },
					new int[] { 6, 5, 4, 11, 12, 14 }
			},
			{ new int[] {},
					new int[] { 7, 6, 5, 4, 3, 1 },
					new int[] {},
					new int[] { 7, 6, 5, 4, 3, 1, 2 },
					new int[] { 7, 6, 5, 4, 3 },
					new int[] { 7, 6, 5, 4 },
					new int[] { 7, 6, 5 },
					new int[] { 7, 6 },
					new int[] { 7 },
					new int[] { 7, 8 },
					new int[] { 7, 6, 5, 4, 11 },
					new int[] { 7, 6, 5, 4, 11, 12 },
					new int[] { 7, 6, 5, 4, 11, 12, 13 },
					new int[] { 7, 6, 5, 4, 11, 12, 14 }
			},
			{ new int[] {},
					new int[] { 8, 7, 6, 5, 4, 3, 1 },
					new int[] {},
					new int[] { 8, 7, 6, 5, 4, 3, 1, 2 },
					new int[] { 8, 7, 6, 5, 4, 3 },
					new int[] { 8, 7, 6, 5, 4 },
					new int[] { 8, 7, 6, 5 },
					new int[] { 8, 7, 6 },
					new int[] { 8, 7 },
					new int[] { 8 },
					new int[] { 8, 7, 6, 5, 4, 11 },
					new int[] { 8, 7, 6, 5, 4, 11, 12 },
					new int[] { 8, 7, 6, 5, 4, 11, 12, 13 },
					new int[] { 8, 7, 6, 5, 4, 11, 12, 14 }
			},
			{ new int[] {},
					new int[] { 11, 4, 3, 1 },
					new int[] {},
					new int[] { 11, 4, 3, 1, 2 },
					new int[] { 11, 4, 3 },
					new int[] { 11, 4 },
					new int[] { 11, 4, 5 },
					new int[] { 11, 4, 5, 6 },
					new int[] { 11, 4, 5, 6, 7 },
					new int[] { 11, 4, 5, 6, 7, 8 },
					new int[] { 11 },
					new int[] { 11, 12 },
					new int[] { 11, 12, 13 },
					new int[] { 11, 12, 14 }
			},
			{ new int[] {},
					new int[] { 12, 11, 4, 3, 1 },
					new int[] {},
					new int[] { 12, 11, 4, 3, 1, 2 },
					new int[] { 12, 11, 4, 3 },
					new int[] { 12, 11, 4 },
					new int[] { 12, 11, 4, 5 },
					new int[] { 12, 11, 4, 5, 6 },
					new int[] { 12, 11, 4, 5, 6, 7 },
					new int[] { 12, 11, 4, 5, 6, 7, 8 },
					new int[] { 12, 11 },
					new int[] { 12 },
					new int[] { 12, 13 },
					new int[] { 12, 14 }
			},
			{ new int[] {},
					new int[] { 13, 12, 11, 4, 3, 1 },
					new int[] {},
					new int[] { 13, 12, 11, 4, 3, 1, 2 },
					new int[] { 13, 12, 11, 4, 3 },
					new int[] { 13, 12, 11, 4 },
					new int[] { 13, 12, 11, 4, 5 },
					new int[] { 13, 12, 11, 4, 5, 6 },
					new int[] { 13, 12, 11, 4, 5, 6, 7 },
					new int[] { 13, 12, 11, 4, 5, 6, 7, 8 },
					new int[] { 13, 12, 11 },
					new int[] { 13, 12 },
					new int[] { 13 },
					new int[] { 13, 12, 14 }
			},
			{ new int[] {},
					new int[] { 14, 12, 11, 4, 3, 1 },
					new int[] {},
					new int[] { 14, 12, 11, 4, 3, 1, 2 },
					new int[] { 14, 12, 11, 4, 3 },
					new int[] { 14, 12, 11, 4 },
					new int[] { 14, 12, 11, 4, 5 },
					new int[] { 14, 12, 11, 4, 5, 6 },
					new int[] { 14, 12, 11, 4, 5, 6, 7 },
					new int[] { 14, 12, 11, 4, 5, 6, 7, 8 },
					new int[] { 14, 12, 11 },
					new int[] { 14, 12 },
					new int[] { 14, 12, 13 },
					new int[] { 14 }
			} };
	/**
	 * 技能Id列表
	 * **/
	public static int skillIdList[] = { 91, 1, 22, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14
	};
	/** 文字字符表 */
	public static String glyphs[] = { "艾", "文", "：", "梅", "尔", "…", "。", "麦", "松", "开", "！", "快", "醒", "别", "梦",
			"游", "啦", "我", "真", "是", "没", "想", "到", "啊", "，", "原", "来", "还", "有", "这", "样", "的", "怪", "癖", "才", "不",
			"你", "那", "个", "子", "呢", "又", "了", "最", "近", "好", "像", "总", "能", "够", "见", "奇", "在", "一", "神", "殿", "中",
			"而", "并", "去", "过", "但", "却", "特", "清", "晰", "预", "示", "着", "什", "么", "？", "或", "许", "吧", "矿", "工", "呼",
			"们", "里", "怎", "就", "事", "情", "慢", "说", "秃", "带", "群", "蒙", "面", "人", "冲", "入", "吉", "亚", "钢", "铁", "厂",
			"长", "让", "溜", "出", "找", "难", "道", "欧", "库", "托", "姆", "使", "徒", "为", "合", "金", "现", "必", "须", "要", "尽",
			"赶", "对", "寄", "养", "具", "店", "宠", "物", };

}
