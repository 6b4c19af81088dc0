"""The animation file /res/game.jAni and its placeholder images (flat-colour PNGs, res/img/N.png).

game.jAni, big-endian as java.io.DataInputStream reads it:
  short imageCount; imageCount x UTF image resource path
  short animCount; animCount x short: actions of animation id 0, 1, ...
  for every action in that order: short frame count
  for every frame in that order: short duration (ticks), short part count
  for every part in that order: short n, n x short values (value 0 is the part type)
Part types (values by index):
  1 image, 2 image mirrored, 3 image upside down: 1 image, 2 unused, 3 w, 4 h, 5 dx, 6 dy, 7 src x, 8 src y
  4 text, calls GameBase.drawFrame: 1 x, 2 y, 3 w, 4 h, 5 style, 6 styleArg, 7 text colour, 8 back
    colour (both 15-bit 0RRRRRGGGGGBBBBB), 9 param, 10 text type
  5 sprite reference, calls GameBase.drawSprite: 1 dx, 2 dy, 3 drawRef, 4 drawOpt
  6 layer, calls GameBase.drawLayer: 1 kind (a part index of the frame: its attack box), 2 dx, 3 dy,
    4 w, 5 h, 6 type, 7 part
  7, 8: types 5 and 6 as events, run only while the animation plays (not suspended, not preparing)
  17 box: 1 x, 2 y, 3 w, 4 h (relative to the sprite's position, its feet)
Actors, items and objects have their body box as part 0 of every frame (hit checks and heights read it).
"""
import os, struct, zlib

images = []      # (w, h, rgb, shape)


def img(w, h, rgb, shape=0):
    """Index of a flat-colour image; shape 1 fills the triangle under a rising diagonal."""
    key = (w, h, rgb, shape)
    if key not in images:
        images.append(key)
    return images.index(key)


def png(w, h, rgb, shape):
    rows = b''
    for y in range(h):
        row = b'\0'
        for x in range(w):
            row += bytes(rgb) + (b'\xff' if shape == 0 or x + y >= w - 1 else b'\0')
        rows += row

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def c15(r, g, b):
    return (r >> 3) << 10 | (g >> 3) << 5 | b >> 3


BLACK, WHITE, YELLOW = 0, c15(255, 255, 255), c15(255, 240, 0)


def pic(i, dx, dy, t=1):
    w, h = images[i][:2]
    return [t, i, 0, w, h, dx, dy, 0, 0]


def box(x, y, w, h):
    return [17, x, y, w, h]


def text(x, y, w, h, kind, fg=BLACK, bg=WHITE, style=0, arg=0, param=0):
    return [4, x, y, w, h, style, arg, fg, bg, param, kind]


def ref(dx, dy, draw_ref, opt, event=0):
    return [5 + event, dx, dy, draw_ref, opt]


def layer(kind, dx, dy, w, h, t, part, event=0):
    return [6 + event, kind, dx, dy, w, h, t, part]


def shade(rgb, k):
    return tuple(min(255, c + 40 * k) for c in rgb)


SOFT_KEYS = [layer(0, 2, 204, 172, 14, -1, -2), layer(0, 2, 204, 172, 14, -1, 1)]  # confirm, back


def actor(rgb, w, h, left, n, attack=None, spawn=None, extra=lambda k: []):
    """n frames of a body of w x h standing on the sprite's position; attack = frame of a type 9 hit,
    spawn = frame that throws a type 25 projectile; extra(k): more parts of frame k."""
    body = [img(w, h, rgb), img(w, h, shade(rgb, 1))]
    eye = img(4, 4, (0, 0, 0))
    frames = []
    for k in range(n):
        parts = [box(-w // 2, -h, w, h), pic(body[k % 2], -w // 2, -h),
                 pic(eye, -w // 2 + 2 if left else w // 2 - 6, 6 - h)] + extra(k)
        if k == attack:
            ax = -w // 2 - 26 if left else w // 2 - 2
            parts += [box(ax, 8 - h, 28, h - 16), pic(img(28, 6, (255, 255, 160)), ax, 14 - h),
                      layer(len(parts), ax, 8 - h, 28, h - 16, 9, 0, 2)]
        if k == spawn:
            parts.append(ref(w // 2 + 4, h // 2, 12, 0 if left else 1, 2))
        frames.append((1, parts))
    return frames


def portrait(rgb):
    return [(1, [pic(img(16, 16, rgb), 0, 0)])]


def hero(rgb, table5):
    """Actions 0..24 of a hero; facing 0 (left) uses 1..10, 21, 23 and facing 1 uses the others."""
    acts = {0: portrait(rgb)}
    hits = (3, 7, 6) if table5 else (3, 7, 4)
    for a in range(1, 25):
        base = a - 10 if 11 <= a <= 20 else a - 1 if a in (22, 24) else a
        left = a <= 10 or a in (21, 23)
        n = {1: 1, 2: 4, 4: 5, 8: 2, 9: 4, 21: 4, 23: 2}.get(base, 3 if base in (5, 6, 10) else 4)
        acts[a] = actor(rgb, 20, 40, left, n, attack=(3 if base == 4 else 2) if base in hits else None,
                        spawn=2 if base == 9 else None)
    return acts


def enemy(rgb, w, h):
    """Actions 0..13 of an enemy: weapon (drawRef 2) and status tile (drawRef 3) in every frame."""
    acts = {0: portrait(rgb)}
    for a in range(1, 14):
        base = {6: 1, 7: 2, 8: 3, 9: 4, 10: 5, 12: 11}.get(a, a)
        n = {1: 1, 2: 4, 3: 4, 4: 3, 5: 2, 11: 2, 13: 4}[base]
        acts[a] = actor(rgb, w, h, a <= 5 or a in (11, 13), n, 2 if base == 3 else None, extra=lambda k, b=base:
                        [ref(0, 0, 2, (1 if k < 2 else 2) if b == 3 else 0), ref(-4, -h - 12, 3, 0)])
    return acts


def one(*parts, dur=1):
    return [(dur, list(parts))]


def build():
    A = {}
    A[0] = {0: one(box(48, 50, 80, 110)), 1: one(box(0, 0, 176, 220))}
    A[5] = {1: one(box(-10, -40, 20, 40))}
    A[3] = hero((60, 110, 230), False)
    A[4] = hero((40, 170, 70), False)
    A[7] = hero((40, 180, 190), True)
    for i, (rgb, w, h) in enumerate([((200, 50, 50), 24, 36), ((220, 120, 30), 24, 36),
                                     ((150, 60, 170), 24, 36), ((120, 80, 40), 32, 48), ((90, 90, 90), 32, 48)]):
        A[8 + i] = enemy(rgb, w, h)
    obj = img(20, 20, (170, 140, 60))
    A[13] = {a: one(box(-10, -20, 20, 20), pic(obj, -10, -20), ref(0, -28, 5, 0)) for a in range(3)}
    # effects: weapon companions by facing (GameScreen.weaponFrames), hit stars 16/17, status tiles 14/20/22
    left = (0, 1, 2, 6, 7, 8, 24, 26, 28, 29, 30)
    right = (3, 4, 5, 9, 10, 11, 25, 27, 31, 32, 33)
    weapon = [img(16, 4, (230, 230, 230)), img(16, 4, (200, 200, 120))]
    star, tile = img(12, 12, (255, 230, 60)), img(8, 8, (120, 255, 120))
    A[20] = {}
    for a in range(34):
        if a in (14, 20, 22):
            A[20][a] = one(pic(tile, 0, 0))
        elif a in left or a in right:
            A[20][a] = [(2, [pic(weapon[k], -24 if a in left else 8, -22)]) for k in range(2)]
        else:
            A[20][a] = [(1, [pic(star, -6 + k, -6 - k)]) for k in range(3)]
    A[24] = {k: one(box(-6, -12, 12, 12), pic(img(12, 12, (255, 60 + 20 * k, 200)), -6, -12)) for k in range(10)}
    A[25] = {k: one(pic(img(176, 179, shade((100, 150, 220), k)), 0, 0)) for k in range(4)}
    hp, mp = img(60, 5, (220, 30, 30)), img(60, 5, (40, 80, 230))
    well = img(62, 7, (40, 40, 40))
    A[26] = {1: one(), 2: one(), 4: one(pic(hp, 0, 0)), 5: one(pic(mp, 0, 0)),
             6: one(pic(img(12, 12, (255, 200, 0)), 0, 0)), 7: one(pic(img(20, 20, (60, 60, 60)), 0, 0)),
             3: one(pic(img(176, 41, (190, 190, 190)), 0, 179), ref(2, 184, 4, 1),
                    pic(well, 19, 183), layer(0, 20, 184, 60, 5, 2, 1), pic(well, 19, 191), layer(0, 20, 192, 60, 5, 2, 2),
                    text(20, 200, 30, 16, 5), text(54, 200, 30, 16, 6),
                    pic(well, 85, 183), layer(0, 86, 184, 60, 5, 3, 1), pic(well, 85, 191), layer(0, 86, 192, 60, 5, 3, 2),
                    text(86, 200, 28, 16, 7), text(118, 200, 28, 16, 8),
                    ref(152, 183, 13, 2), ref(154, 185, 4, 2))}
    ball = img(12, 12, (255, 140, 0))
    shot = [(1, [box(-6, -6, 12, 12), pic(ball, -6, -6), layer(0, -6, -6, 12, 12, 10, 0, 2)]),
            (1, [box(-6, -6, 12, 12), pic(ball, -5, -7), layer(0, -6, -6, 12, 12, 10, 0, 2)])]
    A[27] = {a: shot if a == 2 or 8 <= a <= 13 else one(box(-6, -6, 12, 12), pic(ball, -6, -6)) for a in range(19)}
    A[27][18] = [(2, [text(-40, -60 - 3 * k, 80, 16, 12, YELLOW)]) for k in range(6)]
    screen = img(176, 220, (240, 230, 200))
    prompt = img(120, 60, (250, 250, 250))
    # level select, character select and ranking (its new entry, at highlightedRank, in red), headed by type 3
    red = c15(200, 0, 0)
    A[28] = {4: one(pic(screen, 0, 0), text(0, 4, 176, 16, 3), text(30, 60, 116, 100, 22), *SOFT_KEYS),
             5: one(pic(screen, 0, 0), text(0, 4, 176, 16, 3), ref(88, 150, 9, 0), text(10, 164, 80, 40, 23),
                    text(100, 164, 30, 16, 5), text(134, 164, 30, 16, 6), *SOFT_KEYS),
             10: one(pic(screen, 0, 0), text(0, 4, 176, 16, 3), text(24, 24, 50, 176, 4, bg=red),
                     text(0, 24, 20, 176, 11, bg=red), text(76, 24, 26, 176, 9, bg=red),
                     text(104, 24, 72, 176, 10, bg=red), SOFT_KEYS[1])}
    # start screen, title menu and in-game menu: text type 2 shows the chosen line of the menu
    A[28][1] = one(pic(screen, 0, 0), pic(img(136, 40, (200, 60, 40)), 20, 60), dur=40)
    A[28][2] = one(pic(screen, 0, 0), pic(img(136, 40, (200, 60, 40)), 20, 60),
                   pic(prompt, 28, 130), text(28, 150, 120, 16, 2), *SOFT_KEYS)
    A[28][3] = one(pic(prompt, 28, 80), text(28, 100, 120, 16, 2), *SOFT_KEYS)
    for a in (11, 12, 13, 14):  # save/load prompts (openSavePrompt): text type 27 names them
        A[28][a] = one(pic(prompt, 28, 80), text(28, 102, 120, 16, 27), *SOFT_KEYS, dur=1 if a in (11, 14) else 10)
    # the result of a run: score (text type 20) and title (21); 16 after a cleared level adds type 19
    A[28][15] = one(pic(screen, 0, 0), text(0, 80, 176, 16, 20), text(0, 104, 176, 16, 21), SOFT_KEYS[0])
    A[28][16] = one(pic(screen, 0, 0), text(0, 50, 176, 16, 19), text(0, 80, 176, 16, 20),
                    text(0, 104, 176, 16, 21), SOFT_KEYS[0])
    # text pages; the prologue (type 16) and the story (type 18) scroll up, and the story's panel
    # then shows the chapter title (type 15) until confirmed
    A[1] = {1: one(pic(screen, 0, 0), text(0, 4, 176, 16, 3), text(8, 24, 160, 176, 4), SOFT_KEYS[1]),
            2: one(pic(screen, 0, 0), text(8, 24, 160, 170, 16), SOFT_KEYS[0]),
            3: one(pic(screen, 0, 0), pic(img(136, 40, (200, 60, 40)), 20, 60), text(0, 130, 176, 16, 15),
                   SOFT_KEYS[0]),
            4: one(pic(screen, 0, 0), text(8, 24, 160, 170, 18), SOFT_KEYS[0])}
    black = img(176, 220, (0, 0, 0))
    curtain = [(1, [[1, black, 0, 176, 220 * (k + 1) // 3, 0, 0, 0, 0]]) for k in range(3)]
    A[2] = {1: curtain, 4: curtain[:2] + [(25, curtain[2][1] + [text(0, 80, 176, 16, 14, WHITE, BLACK),
                                                                text(0, 100, 176, 16, 15, WHITE, BLACK)])],
            6: [(1, [pic(prompt, 28, 80)]), (45, [pic(img(160, 100, (250, 250, 250)), 8, 40),
                                                  text(12, 44, 152, 92, 26)])],
            # a stage's dialogue (runAction op 0): text type 24 wraps the lines in the prepare pass
            7: [(20, [pic(img(168, 60, (250, 250, 250)), 4, 4), text(8, 8, 160, 52, 24)])]}
    A[30] = {4: one(pic(img(8, 8, (255, 255, 255)), -4, -4)), 11: one(pic(img(6, 6, (0, 200, 0)), -3, 0)),
             12: one(pic(img(6, 6, (255, 140, 0)), -3, 0)), 13: one()}
    # map objects: drawn at the top of the cell below their anchor, so the bottom edge is at y + 24
    A[31] = {a: one(pic(img(24, 24, shade((110, 80, 50), a % 3)), 0, 0)) for a in range(6)}
    step = img(48, 48, (130, 100, 70), 1)
    for a in range(6, 14):
        A[31][a] = one(pic(step, 0, -24) if a in (6, 7, 10, 11) else pic(step, -48, -24, 2))
    return A


def encode(A):
    out = struct.pack('>h', len(images))
    for i in range(len(images)):
        out += struct.pack('>H', len('/res/img/%d.png' % i)) + ('/res/img/%d.png' % i).encode()
    n = max(A) + 1
    acts = [[A[i].get(a, one()) for a in range(max(A[i]) + 1)] if i in A else [] for i in range(n)]
    out += struct.pack('>h', n) + b''.join(struct.pack('>h', len(a)) for a in acts)
    frames = [f for a in acts for fr in a for f in fr]
    out += b''.join(struct.pack('>h', len(fr)) for a in acts for fr in a)
    out += b''.join(struct.pack('>hh', d, len(p)) for d, p in frames)
    for d, parts in frames:
        for p in parts:
            out += struct.pack('>h%dh' % len(p), len(p), *p)
    return out


def write(resdir):
    data = encode(build())
    os.makedirs(os.path.join(resdir, 'res', 'img'), exist_ok=True)
    with open(os.path.join(resdir, 'res', 'game.jAni'), 'wb') as f:
        f.write(data)
    for i, (w, h, rgb, shape) in enumerate(images):
        with open(os.path.join(resdir, 'res', 'img', '%d.png' % i), 'wb') as f:
            f.write(png(w, h, rgb, shape))
