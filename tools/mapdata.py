"""Writes /res/176x208.jMef, the map file that GameMapManager.loadStage reads.

Layout (big-endian, as DataInputStream reads it):
  int   size of the global block (everything up to the stage count)
  global block:
    sprite global data: short 29, per sprite type: short 1, short animation id
    loadGameData: short table count (50), short 0, then per table: short n, n x writeUTF
    short 0
  short stage count (42)
  int x 42: stage offsets, each counted from the end of its own entry
  per stage: short 1 (sub-stages), int 0 (data follows), then the sub-stage:
    short origin x, y (0, 0), short layer count (5), short width, height (grids)
    per layer: byte 4 (type), byte 31 (animation), short 3, short rows, rows x (x, y, frame + 1)
    three sprite blocks (readSpriteData): stageData, then two empty ones
Only layer 1 holds objects (floor, platforms, stairs); layers 0, 2, 3 and 4 are empty.
"""
import os
import struct
import sys

ANIM = [8, 9, 10, 11, 12, 7, 3, 4] + [13] * 17 + [27] * 4

T = [None] * 50
T[0] = ["继续游戏", "开始游戏", "读取进度", "保存进度", "音乐", "游戏简介", "游戏帮助", "排行榜",
        "竞技模式", "剧情模式", "游戏暂停", "关于", "退出游戏", "确定", "返回", "开", "关", "是",
        "否", "游戏结束", "过关", "生命", "魔法", "得分", "游戏菜单", "回到标题"]
T[1] = ["边城多年太平，直到一伙山贼占了黑风岭。",
        "少年林风奉师命下山除贼，一路上结识了萧云与铁牛。",
        "三人的故事，从这里开始。"]
T[2] = ["方向键左右：行走。", "方向键上下：在楼梯处上下楼。",
        "确认键：攻击，再按一次可以连击。", "*键/#键：特技，消耗魔法。",
        "打倒敌人可能掉落物品，走过去即可拾取。",
        "左软键：确认；右软键：返回/菜单。", "生命为零时游戏结束。"]
T[3] = ["横版动作游戏", "版本 1.0", "感谢您的游玩！"]
T[4] = ["黑风岭上聚起了一伙山贼，", "他们烧村劫寨，百姓苦不堪言。", "青云山上的少年林风，",
        "奉师父之命下山，", "誓要荡平黑风岭。"]
T[5] = ["无名小卒", "初出茅庐", "小有名气", "身手不凡", "一方好手", "名震一方", "威震江湖",
        "一代宗师", "武林至尊", "天下无双"]
T[6] = ["第一章 下山", "第二章 山道", "第三章 村落", "第四章 古寺", "第五章 黑风岭",
        "第六章 决战", "第一章 归来", "第二章 密林", "第三章 河岸", "第四章 关隘",
        "第五章 王城", "第六章 终局"]
T[7] = ["……"]
T[8] = ["……"]
T[9] = ["第一部 初出茅庐", "第二部 风云再起", "终章 天下无双"]
T[10] = ["林风", "萧云", "铁牛"]
T[11] = ["擂台主：欢迎来到竞技场！", "擂台主：撑过三轮挑战，你就是今天的胜者。"]
T[12] = ["林风：山贼就在前面，", "林风：先把拦路的家伙打发掉！"]
T[13] = ["村长：少侠留步！", "村长：山贼昨夜又来过，抢走了全村的粮食。"]
T[14] = ["林风：前面有动静，", "林风：小心埋伏。"]
T[15] = ["林风：放心，我这就去把粮食夺回来。"]
T[16] = ["林风：这里已经安全了，", "林风：继续赶路吧。"]
T[17] = ["山贼：就凭你一个人？", "山贼：兄弟们，一起上！"]
T[18] = ["铁牛：这位兄弟好身手！", "铁牛：我叫铁牛，山贼也烧了我的家，", "铁牛：算我一个！"]
T[19] = ["……"]
T[20] = ["林风：寺里的和尚都被赶走了，", "林风：山贼的老巢应该不远了。"]
T[21] = ["林风：敌人都退了，", "林风：回头去找大家会合。"]
T[22] = ["萧云：林风，你也来了。", "萧云：黑风岭的路我熟，跟我走。"]
T[23] = ["山贼头目：哈哈，终于等到你了！"]
T[24] = ["林风：还有埋伏？", "林风：来多少我打多少！"]
T[25] = ["萧云：前面就是黑风岭，", "萧云：我先去探路，你随后就来。"]
T[26] = ["萧云：林风，对不住了。", "萧云：寨主答应放了我妹妹，我只能拦住你。"]
T[27] = ["林风：萧云，醒醒！", "林风：我们一起去救你妹妹！"]
T[28] = ["萧云：谢谢你……", "萧云：这份恩情，我记下了。"]
T[29] = ["萧云：山路难走，", "萧云：跟紧我。"]
T[30] = ["萧云：这条河过去就是关隘，", "萧云：守军已被寨主收买了。"]
T[31] = ["萧云：关隘的守将来了，", "萧云：打倒他，大门自然会开。"]
T[32] = ["萧云：我妹妹就关在王城里，", "萧云：这次一定要救她出来。"]
T[33] = ["萧云：前面还有敌人，", "萧云：继续前进！"]
T[34] = ["寨主：萧云，你竟敢背叛我！"]
T[35] = ["黑风岭一战之后，山贼四散。", "萧云带着妹妹的下落回到王城，",
         "却发现寨主早已投靠了城中的奸臣。", "为了救出妹妹，萧云再次踏上征途。"]
T[36] = ["萧云：废话少说，", "萧云：今天就做个了断！"]
T[37] = ["铁牛：萧云兄弟，我来助你！"]
T[38] = ["萧云：来得正好！"]
T[39] = ["奸臣：来人！给我拿下他们！"]
T[40] = ["萧云：王城就在眼前，", "萧云：妹妹，再等我一会儿。"]
T[41] = ["林风：萧云，好久不见。", "林风：让我看看你的功夫长进了多少！"]
T[42] = ["萧云：林风？你怎么在这里？"]
T[43] = ["林风：好功夫！", "林风：看来我可以放心回山了。"]
T[44] = ["寨主：萧云，你终于来了。", "寨主：你妹妹就在我身后，有本事就来抢！"]
T[45] = ["萧云：这一次，我不会再输！"]
T[46] = ["……"]
T[47] = ["恭喜过关！", "山贼已被一扫而空，", "百姓重新过上了太平日子。", "--",
         "江湖路远，", "后会有期。"]
T[48] = ["胜负已分。", "--", "江湖依旧，", "来日再战！"]
T[49] = ["萧云：妹妹，我来接你回家了。", "--", "终于，兄妹二人团聚了。"]

# Map objects (layer 1, animation 31): frames 0..5 solid 24x24 blocks, 6 a stair rising to the
# right (foot cell at (x, y + 1), top cell at (x + 1, y - 1)), 8 one rising to the left (foot
# at (x - 1, y + 1), top at (x - 2, y - 1)).
H = 8
F = H - 2  # stored y of floor objects and of actors standing on the floor (feet on row F + 1)


def layout(w, stairs):
    objs = [(x, F, 0) for x in range(w)]  # the bottom row
    if stairs:
        objs += [(x, F - 2, 2) for x in range(6, 9)]  # right-rising stair at 4..5 leads here
        objs += [(x, F - 2, 2) for x in range(w - 8, w - 5)]
        objs += [(4, F, 6), (w - 3, F, 8)]  # left-rising: foot w - 4, top w - 5
    return objs


# Per type: weapon kind (stageData[0]); actors of types 0 and 1 need one below 7.
WEAPON = [0, 1, 2, 3, 4, 4, 5, 6]
HERO_STATS = {6: (25, 18, 2000, 1000), 7: (28, 16, 2300, 800), 5: (32, 27, 2800, 1000)}
ENEMY_STATS = [(15, 8, 300, 100), (18, 10, 350, 100), (16, 6, 300, 100), (22, 12, 450, 100),
               (20, 10, 400, 100), (30, 20, 1500, 500), (28, 18, 1500, 500), (28, 16, 1500, 500)]


def row(typ, x, facing, group, active, ai, side):
    if ai == 0:
        atk, dfn, hp, mp = HERO_STATS[typ]
        speed, sight = 4, 0
    else:
        atk, dfn, hp, mp = ENEMY_STATS[typ]
        speed, sight = 3, 80
    # patrol: how far (px) an enemy walks either side of its start
    return [WEAPON[typ], 0, facing, sight, 48, atk, dfn, hp, mp, 10, 20, speed, group, active,
            -1, x, F, typ, 0, ai, side]


# Stage designs: width, hero at the right end (scripts that end at x <= 20), enemy groups as
# (group, active, types). Groups that a stage's script counts on while they are queued start
# queued; elsewhere all enemies start active (a later {2, g, _} then finds nobody to bring in,
# and scripts that need every enemy dead never stall).
DESIGNS = {
    "arena": (10, 0, [(0, 1, [0, 1]), (1, 0, [1, 2]), (2, 0, [3, 4])]),
    "arena1": (10, 0, [(0, 1, [1]), (2, 1, [3]), (1, 0, [0, 2]), (3, 0, [4])]),
    "start": (16, 0, [(1, 0, [0, 1, 2])]),
    "walk": (16, 0, [(0, 1, [0, 2]), (1, 1, [3])]),
    "back": (16, 1, [(0, 1, [2, 0]), (1, 1, [3])]),
    "s20": (16, 0, [(1, 1, [3, 4]), (1, 0, [0, 1])]),
    "s22": (16, 0, [(1, 1, [7, 3]), (2, 0, [0, 1]), (0, 0, [2, 4])]),
    "s38": (16, 0, [(1, 1, [0, 2]), (2, 0, [5]), (3, 0, [1, 3])]),
    "s40": (16, 0, [(0, 1, [6]), (2, 0, [1, 3]), (3, 0, [0, 4])]),
    "s41": (16, 0, [(0, 1, [1, 2]), (2, 1, [5]), (1, 1, [3, 4])]),
}
STAGES = ["arena", "arena1", "arena", "start"] + ["walk"] * 38
for s in (10, 11, 15, 16, 18):
    STAGES[s] = "back"
for s in (20, 22, 38, 40, 41):
    STAGES[s] = "s%d" % s
STAGES[23] = "start"


def stage(s):
    w, right, groups = DESIGNS[STAGES[s]]
    # Only the first stage of each level keeps the row's hero type (createStageSprites); level 2 = type 7.
    hero_type = 7 if s == 23 else 6
    hx = w - 2 if right else 1
    rows = [row(hero_type, hx, 0 if right else 1, 0, 1, 0, 0)]
    slots = list(range(4, w - 2)) if not right else list(range(1, w - 4))
    i = 0
    for grp, active, types in groups:
        for t in types:
            x = slots[(i * 3) % len(slots)]
            i += 1
            facing = 1 if x < hx else 0
            # The rival of stage 40 fights on a side of its own until the script turns it.
            rows.append(row(t, x, facing, grp, active, 1, 2 if t == 6 else 1))
    return w, layout(w, w >= 16), rows


def sprite_block(rows):
    b = struct.pack(">h", len(rows))
    for r in rows:
        b += struct.pack(">h", len(r)) + struct.pack(">%dh" % len(r), *r)
    return b


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def build():
    g = sprite_block([[a] for a in ANIM])
    g += struct.pack(">hh", len(T), 0)
    for t in T:
        g += struct.pack(">h", len(t)) + b"".join(utf(x) for x in t)
    g += struct.pack(">h", 0)
    stages = []
    for s in range(42):
        w, objs, rows = stage(s)
        b = struct.pack(">hi", 1, 0) + struct.pack(">hhhhh", 0, 0, 5, w, H)
        for l in range(5):
            o = objs if l == 1 else []
            b += struct.pack(">bbhh", 4, 31, 3, len(o))
            b += b"".join(struct.pack(">bbb", x, y, f + 1) for x, y, f in o)
        b += sprite_block(rows) + sprite_block([]) + sprite_block([])
        stages.append(b)
    # One block per stage, in order; each offset counts from the end of its own table entry.
    n = len(stages)
    out = struct.pack(">i", len(g)) + g + struct.pack(">h", n)
    pos = 0
    for i, b in enumerate(stages):
        out += struct.pack(">i", 4 * (n - 1 - i) + pos)
        pos += len(b)
    return out + b"".join(stages)


def write(resdir):
    d = os.path.join(resdir, "res")
    os.makedirs(d, exist_ok=True)
    data = build()
    with open(os.path.join(d, "176x208.jMef"), "wb") as f:
        f.write(data)


if __name__ == "__main__":
    write(sys.argv[1] if len(sys.argv) > 1 else
          os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources"))
