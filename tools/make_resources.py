#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources, in the layout RacingCanvas reads.

The art is placeholder: plain single-colour boxes and flat colour bands. Run from the project
root: python3 tools/make_resources.py. No build step runs it; its output is committed.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u16(v):
    return struct.pack('<H', v & 0xffff)


def rgb(c):
    return bytes([(c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff])


def pak(entries):
    """u16 count, count x u32 offsets from the end of the header, the data; the last entry is
    an empty sentinel whose offset is the data length."""
    entries = list(entries) + [b'']
    head, pos = u16(len(entries)), 0
    for e in entries:
        head += struct.pack('<I', pos)
        pos += len(e)
    return head + b''.join(entries)


def argb4444(c):
    return 0xf000 | ((c >> 20) & 0xf) << 8 | ((c >> 12) & 0xf) << 4 | (c >> 4) & 0xf


def sprite(modules, frames, anims, palettes):
    """modules: (w, h, pixels) with pixels a colour index or a list of w*h indices;
    frames: lists of parts (module, dx, dy, flags); anims: lists of (frame, duration, flags);
    palettes: lists of 0xRRGGBB colours, None for transparent. Pixels are packed 4 bits each."""
    out = u16(len(modules)) + b''.join(bytes([w, h]) for w, h, _ in modules)
    parts = [p for f in frames for p in f]
    out += u16(len(parts)) + b''.join(struct.pack('<BbbB', *p) for p in parts)
    out += u16(len(frames)) + bytes(len(f) for f in frames)
    first = 0
    for f in frames:
        out += u16(first)
        first += len(f)
    records = [r for a in anims for r in a]
    out += u16(len(records)) + b''.join(bytes(r) for r in records)
    out += u16(len(anims)) + bytes(len(a) for a in anims)
    first = 0
    for a in anims:
        out += u16(first)
        first += len(a)
    out += bytes([len(palettes), len(palettes[0])])
    for pal in palettes:
        out += b''.join(u16(0 if c is None else argb4444(c)) for c in pal)
    out += u16(0x1600)
    for w, h, px in modules:
        px = [px] * (w * h) if isinstance(px, int) else px
        px = px + [0] * (len(px) & 1)
        data = bytes(px[i] << 4 | px[i + 1] for i in range(0, len(px), 2))
        out += u16(len(data)) + data
    return out


def still(frame_count):
    """One animation of one frame per frame."""
    return [[(f, 1, 0)] for f in range(frame_count)]


def car_body(colours, w=48, h=20):
    """A race car seen from behind: anims 0 straight, 1 left, 2 right, 3 wrecked. Palette
    entries: 1 the paint, 2 the window, 3 the wreck; ten palettes, the paints first."""
    modules = [(w, h, 1), (w - 16, 6, 2), (w, h, 3)]
    body = lambda dx: [(0, dx - w // 2, -h, 0), (1, dx - w // 2 + 8, -h + 3, 0)]
    frames = [body(0), body(-3), body(3), [(2, -w // 2, -h, 0)]]
    palettes = [[None, colours[i % len(colours)], 0x203040, 0x404040] for i in range(10)]
    return sprite(modules, frames, still(4), palettes)


def ten(palette):
    return [palette] * 10


PAINTS = [[0xd02020, 0x2040d0, 0xe0c020, 0x202020], [0x20a040], [0xf0f0f0, 0xe07010, 0x8020a0],
          [0xc0c0c0, 0x101060, 0xa01010, 0x10a0a0]]


def sprites():
    e = {}
    # 0 -> set 23: a backdrop per track, 128 x 48 from two halves, sky above hills; opaque.
    sky = [(0x7090d0, 0x406030), (0xd09060, 0x705040), (0x90b0e0, 0x909090), (0x303050, 0x202020)]
    modules = [(64, 48, [1 + 2 * t] * (64 * 30) + [2 + 2 * t] * (64 * 18)) for t in range(4)]
    frames = [[(t, 0, 0, 0), (t, 64, 0, 0)] for t in range(4)]
    pal = [None] + [c for pair in sky for c in pair]
    e[0] = sprite(modules, frames, still(4), ten(pal))
    # 1 -> set 27: the road's texture row, edge at column 0 and centre at the last; a palette per
    # backdrop.
    roads = [0x606060, 0x705848, 0x505060, 0x383838]
    e[1] = sprite([(16, 1, [1, 1] + [2] * 14)], [[(0, 0, 0, 0)]], still(1),
                  [[None, 0xf0f0f0, roads[i % 4]] for i in range(10)])
    # 2 -> set 8: the player's effects: 0 boost flame, 1 sparks, 2 smoke.
    e[2] = sprite([(8, 6, 1), (10, 8, 2), (24, 12, 3)],
                  [[(0, -4, 0, 0)], [(1, -24, -26, 0)], [(2, -12, -34, 0)]], still(3),
                  ten([None, 0xff8000, 0xffff40, 0x808080]))
    # 3 -> set 24: the chase car.
    e[3] = car_body([0x101010])
    # 4 -> set 0: its one module's height spaces the menu lines.
    e[4] = sprite([(6, 8, 1)], [[(0, 0, 0, 0)]], still(1), ten([None, 0xffffff]))
    # 5 -> set 9: the loading logo.
    e[5] = sprite([(48, 24, 1)], [[(0, -24, -12, 0)]], still(1), ten([None, 0xf0c020]))
    # 6 -> set 1: countdown 3, 2, 1, go (animations 8..11), also the medals (8..10).
    lights = [0xd02020, 0xe08020, 0xe0e020, 0x20c020]
    e[6] = sprite([(20, 20, 1 + i) for i in range(4)], [[(i, -10, -10, 0)] for i in range(4)],
                  [[(0, 1, 0)]] * 8 + still(4), ten([None] + lights))
    # 7 -> set 2: the level bar, empty (0) and full (2).
    e[7] = sprite([(88, 6, 1), (88, 6, 2)], [[(0, 0, 0, 0)], [(1, 0, 0, 0)]],
                  [[(0, 1, 0)], [(0, 1, 0)], [(1, 1, 0)]], ten([None, 0x404040, 0xf0d020]))
    # 8 -> set 17: the interface. Modules 0 and 2 arrows, 1 a small arrow, 3..10 the part group
    # icons, 11 a bar, 12 a line, 13 an icon. Palette 1 greys everything out.
    icons = [0xd02020, 0x20a0d0, 0x20c040, 0xe0a020, 0x808080, 0xc04080, 0x6060e0, 0xe0e0e0]
    modules = [(5, 7, 1), (7, 4, 1), (5, 7, 1)] + [(10, 8, 3 + i) for i in range(8)]
    modules += [(127, 2, 2), (127, 1, 2), (24, 24, 2)]
    frames = [[(0, 0, -3, 0)], [(2, 0, -3, 0)]] + [[(3 + i, -5, -4, 0)] for i in range(8)]
    frames += [[(11, 0, 0, 0)]]
    anims = [[(0, 1, 0)], [(1, 1, 0)], [(0, 1, 0)], [(1, 1, 0)]] + [[(2 + i, 1, 0)] for i in range(8)]
    normal = [None, 0xffffff, 0xf0c020] + icons
    grey = [None] + [0x606060] * (len(normal) - 1)
    e[8] = sprite(modules, frames, anims, [normal, grey] + [normal] * 8)
    # 9..12 -> sets 12..15: the car previews. 0 the body, 1 a marker, 5 and 6 the part layers of
    # groups 1 and 2 (flags 0x80 and 0x40: recoloured by the choice from palettes 7 and 4 on).
    for car in range(4):
        modules = [(36, 14, 1), (3, 12, 2), (16, 3, 3), (36, 3, 3)]
        frames = [[(0, -18, -8, 0)], [(1, 0, 0, 0)], [(2, -8, -11, 0x80)], [(3, -18, 6, 0x40)]]
        anims = [[(0, 1, 0)], [(1, 1, 0)], [(0, 1, 0)], [(0, 1, 0)], [(0, 1, 0)], [(2, 1, 0)], [(3, 1, 0)]]
        layers = [0x404040, 0x808080, 0xc0c0c0] * 2
        palettes = [[None, PAINTS[car][i % len(PAINTS[car])], 0xf0c020, 0x404040] for i in range(4)]
        palettes += [[None, 0, 0xf0c020, layers[i]] for i in range(6)]
        e[9 + car] = sprite(modules, frames, anims, palettes)
    # 13..16 -> sets 3..6: the race cars, in the car's paints.
    for car in range(4):
        e[13 + car] = car_body(PAINTS[car])
    # 17 -> set 7: the rival in the traffic, a van.
    e[17] = car_body([0xe0e0e0], 44, 28)
    # 18 -> set 18: the track objects: 0 tree, 1 lamp post, 2 crate, 3 barrel, 4 sign, 5 cone.
    objects = [(16, 36, 0x208020), (4, 40, 0xa0a0a0), (24, 20, 0x906030), (16, 20, 0xc02020),
               (32, 20, 0x2040c0), (8, 12, 0xff8000)]
    e[18] = sprite([(w, h, 1 + i) for i, (w, h, _) in enumerate(objects)],
                   [[(i, -(w // 2), -h, 0)] for i, (w, h, _) in enumerate(objects)], still(len(objects)),
                   ten([None] + [c for _, _, c in objects]))
    e[19] = b'\0'
    # 20: key map, |key code| -> bit: up 1, down 2, left 3, right 4, fire 7, right soft 8,
    # left soft 9, '*' 12 and '#' 13 (the cheat bits); 2/8/4/6/5 as the arrows and fire.
    keys = [0] * 58
    for code, bit in {1: 1, 2: 2, 3: 3, 4: 4, 5: 7, 6: 9, 7: 8, 42: 12, 35: 13, 50: 1, 56: 2, 52: 3, 54: 4,
                      53: 7}.items():
        keys[code] = bit
    e[20] = bytes(keys)
    # 21: two stats per part group (0 speed, 1 acceleration, 2 braking, 3 handling), the prizes of
    # places 1..3 in hundreds, and the tracks' ratings.
    e[21] = bytes([0, 3, 3, 0, 0, 3, 0, 1, 3, 2, 2, 1, 3, 2, 0, 1, 100, 60, 30, 0, 1, 1, 2])
    return pak(e[i] for i in range(22))


# Texts of TEXT entry 0, by id; ids not listed are empty.
TEXTS = {
    9: 'Loading...', 12: 'Quick race', 13: 'Modes', 15: 'Options', 16: 'Help', 17: 'Guide', 18: 'Exit',
    19: 'Units', 20: 'Sound', 22: 'off', 23: 'on', 24: 'km/h', 25: 'mph', 26: 'Easy', 27: 'Fair',
    28: 'Hard', 29: 'Back', 30: 'Next', 31: 'Yes', 32: 'No', 33: 'OK', 34: 'Quit race', 35: 'Race',
    36: 'Continue', 38: 'Bonus', 39: 'BOOST', 40: 'Lap ', 41: 'Price ', 42: 'LOCKED', 43: '???',
    44: 'Cash ', 45: 'Sound on?', 46: 'Are you sure?', 47: 'Race mode', 48: 'Points mode',
    49: 'Hatch', 50: 'Coupe', 51: 'Roadster', 52: 'Supercar', 53: 'Speed', 54: 'Accel', 55: 'Brake',
    56: 'Handling', 58: 'Parts', 59: 'Race', 60: 'Paint', 61: 'Spoiler', 62: 'Body kit', 63: 'Engine',
    64: 'Tires', 65: 'Brakes', 66: 'Chassis', 67: 'Turbo', 69: 'Harbour', 70: 'Desert', 71: 'Hills',
    72: 'Night', 73: ' city', 74: ' road', 75: ' pass', 76: ' run', 77: '4.9 km', 78: '6.6 km',
    79: '8.2 km', 80: '9.8 km', 81: '3.0 mi', 82: '4.1 mi', 83: '5.1 mi', 84: '6.1 mi', 85: 'Lvl',
    86: 'Len', 127: 'Results', 128: 'Place', 130: 'Total', 131: 'Takedowns', 132: 'Chasers down',
    133: 'Hits', 134: 'Traffic hits', 135: 'Smashed', 136: 'Wrong way', 137: 'Boost', 138: 'Speed',
    139: 'Other', 140: 'Other', 141: 'Prize', 147: '1st', 148: '2nd', 149: '3rd', 150: '4th',
    151: '5th', 152: '6th', 153: '7th', 155: 'Resume', 156: 'Wrong way!', 157: 'Boost!',
    158: 'Top speed!', 159: 'Shortcut!', 160: 'Overtake!', 161: 'Near miss!', 162: 'Smash!',
    163: 'Traffic hit', 164: 'Block!', 165: 'Payback!', 166: 'Racer hit', 167: 'Heavy hit',
    168: 'Chaser hit', 169: 'Heavy chaser hit', 170: 'Hit!', 171: 'TAKEDOWN!', 172: 'Wall takedown!',
    173: 'Chaser down!', 174: 'Chaser wall down!', 175: 'REC', 176: 'CRASHED', 177: 'Score halved:',
    178: '\nFire: drive on', 179: 'points', 181: 'FINISH', 183: 'Tip: up or fire\nspends the boost',
    184: 'Tip: push racers\ninto the wall', 185: 'Tip: down brakes', 186: 'Tip: parts make\nthe car faster',
    187: 'Tip: the chaser\ncan be wrecked', 188: 'Stock', 189: 'None', 190: 'Street', 191: 'Sport',
    192: 'Race', 193: 'Paint 1', 194: 'Paint 2', 195: 'Paint 3', 196: 'Paint 4', 197: 'Sharp turn',
    198: 'Tunnel', 199: 'Bridge', 200: 'Hills ahead',
}

HELP = [
    'Race three laps\nand finish first.\nv~',
    'The car drives\nby itself.',
    'Left and right,\nor 4 and 6, steer.',
    'Down or 8 brakes.',
    'Up, 2, fire or 5\nspends the boost\ngauge for speed.',
    'Stunts fill the\nboost gauge and\npay cash.',
    'Hit racers and the\nchaser to wreck\nthem.',
    'Push racers into\nthe wall for a\ntakedown.',
    'Too many hits and\nyou crash: fire\ndrives on.',
    'The left soft key\npauses the race.',
    'Cash buys tracks,\ncars and parts.',
]


def guide():
    pages = ['The %s:\n%s' % (TEXTS[49 + i], d) for i, d in
             enumerate(['cheap, slow', 'quick off\nthe line', 'fast and light', 'the fastest'])]
    pages += ['%s%s:\n%s' % (TEXTS[69 + i], TEXTS[73 + i], d) for i, d in
              enumerate(['short and flat', 'long curves,\na tunnel', 'up and down', 'long, at night'])]
    pages += ['%s:\n%s' % (TEXTS[60 + i], d) for i, d in
              enumerate(['the colour', 'a wing', 'a body kit', 'more speed', 'more grip', 'better brakes',
                         'better handling', 'more speed'])]
    pages += ['%s\n%s' % (TEXTS[156 + i], d) for i, d in
              enumerate(['drive on the\noncoming lanes', 'boost', 'pass 200 km/h', 'a shortcut',
                         'pass a racer', 'just miss traffic', 'smash an object', 'hit the traffic',
                         'hit back a racer', 'a quick hit back', 'a light hit', 'a hard hit',
                         'hit the chaser', 'hit it hard', 'you were hit', 'wreck a racer',
                         'wall a racer', 'wreck the chaser', 'wall the chaser'])]
    return pages


def strings(texts):
    return b''.join(t.encode('utf-8') + b'\0' for t in texts)


def text():
    main = [TEXTS.get(i, '') for i in range(max(TEXTS) + 1)]
    return pak([strings(main), strings(guide() + HELP)])


# Cars 0..3 to choose, 4 the rival, 5 the chase car: gear accelerations (0 the brakes), gear top
# speeds (0 off the road), handling, and the menu's stats.
CARS = [
    ([-40, 22, 16, 11, 7], [40, 45, 65, 85, 100], [25, 10, 18, 18], (200, 92, 38, 60)),
    ([-44, 26, 19, 13, 8], [42, 50, 70, 92, 110], [24, 10, 19, 19], (220, 80, 36, 64)),
    ([-48, 28, 21, 15, 9], [45, 55, 78, 100, 120], [22, 10, 21, 21], (240, 70, 33, 70)),
    ([-52, 32, 24, 17, 11], [48, 60, 85, 110, 135], [20, 10, 23, 23], (270, 58, 30, 78)),
    ([-30, 14, 10, 7, 5], [30, 35, 45, 55, 70], [30, 10, 12, 12], (140, 120, 50, 40)),
    ([-50, 34, 26, 18, 12], [50, 60, 85, 110, 125], [20, 10, 24, 24], (250, 60, 30, 75)),
]
# Per part group: the effect type and the percent of choices 1..3.
EFFECTS = [(0, 0), (0, 2), (7, 3), (2, 4), (0, 4), (4, 2), (1, 2), (5, 5)]


def car(i):
    accel, speeds, handling, stats = CARS[i]
    out = b'\0\0' + bytes(a & 0xff for a in accel) + bytes(speeds)
    out += bytes(handling + [0] * 8) + u16(stats[0]) + bytes(stats[1:]) + u16(0) + u16(0)
    if i >= 4:
        return out
    for group in range(8):
        kind, percent = EFFECTS[group]
        for choice in range(4):
            if group == 0:
                name = 193 + choice if choice < len(PAINTS[i]) else -1
            elif i == 3 and group in (1, 2) and choice == 3:
                name = -1
            else:
                name = (189 if group in (1, 2) else 188) if choice == 0 else 189 + choice
            price = [0, 5, 15, 30][choice] * (i + 1) if group else 0
            effect = kind << 8 | percent * choice if choice else 0
            out += u16(name) + u16(price) + u16(effect)
    return out + bytes([len(PAINTS[i])]) + b''.join(rgb(c) for c in PAINTS[i])


def s16(v):
    return u16(v)


def track(t):
    """Four tracks that differ in length, curves, hills, lanes and colours."""
    n = [48, 64, 80, 96][t]
    lanes = [(3, 0x07), (4, 0x3f), (2, 0x13), (3, 0x16)][t]
    half = [660, 700, 640, 680][t]
    out = bytes([t]) + rgb([0x7090d0, 0xd09060, 0x90b0e0, 0x303050][t]) + rgb([0x306020, 0xc0a060, 0x408030,
                                                                                  0x102010][t])
    out += s16(half * 2) + s16(120 * 2) + s16(0) + bytes(lanes) + s16(n)
    for s in range(n):
        curve = [0, 4, -4, 5, 3, -6][(s // 8 + t) % 6] if s >= 8 else 0
        hill = ([0, 5, 0, -5][(s // 6) % 4] if s >= 12 else 0) if t >= 2 else 0
        out += bytes([curve & 0xff, hill & 0xff, 100])
    for c in [0x505050, 0x303030, 0x606060, 0x404040, 0x806040]:
        out += rgb(c)
    # Bridge height, its frame's height and width, the side blocks' spread, three unused.
    out += s16(900) + s16(200) + s16(100 * 2) + s16(150 * 3 // 2) + s16(0) * 3
    out += s16(2) + rgb(0x807060) + s16(400 * 2) + s16(600) + rgb(0x605080) + s16(300 * 2) + s16(1200)
    # Objects: sprite entry 18, its animation, the spawn bytes (-1 -1: never an effect car; the
    # second is the variant, 1 rolls and may be skipped), height, size, depth, two spare bytes.
    objects = [(0, -1, -1), (1, -1, -1), (2, 0, 0), (3, 0, 1), (4, -1, -1), (5, 0, 0)]
    out += s16(len(objects))
    for anim, a, b in objects:
        out += struct.pack('<bbbb', 18, anim, a, b) + s16(0) + s16(200) + s16(0) + b'\0\0'
    # Shapes: 0 tunnel lamps (also drawn on odd tunnel and bridge segments), 1 a gantry over the
    # road, 2 rock walls on both sides.
    out += s16(3)
    out += bytes([3]) + s16(0) + bytes([0, 255, 230, 120]) + bytes([1]) + s16(-half * 2) + s16(800) \
        + s16(60 * 2) + s16(40) + bytes([1]) + s16(half * 2 - 120) + s16(800) + s16(60 * 2) + s16(40)
    out += bytes([4]) + s16(0) + bytes([0, 40, 60, 160]) + bytes([1]) + s16(-half * 2) + s16(700) \
        + s16(half * 4) + s16(150) + bytes([3]) + s16(-half * 2) + s16(0) + s16(-half * 2) + s16(700) \
        + bytes([3]) + s16(half * 2) + s16(0) + s16(half * 2) + s16(700)
    out += bytes([2]) + s16(0) + bytes([0, 110, 90, 70]) + bytes([4]) + s16(3) + s16((half + 200) * 2)
    # Placements: object and side offset.
    placements = [(0, half + 300), (0, -half - 300), (1, half + 100), (2, 0), (3, -half // 2),
                  (4, half + 250), (5, half // 2), (0x80, 0)]
    out += s16(len(placements))
    for kind, offset in placements:
        out += bytes([kind]) + s16(offset * 2)
    flags = [0] * n
    for s in range(3, n - 2, 3):
        flags[s] = 0x3000 | [0, 1, 2, 5, 0, 1][(s // 3) % 6]
    for s in range(4, n - 2, 6):
        flags[s] = 0x2000 | (s // 6 % 2) | (0x800 if s % 4 else 0)
    for s in range(20, 26):
        flags[s] = 0x1001 if t % 2 else 0x1000 if s < 23 else 0
    for s in range(30 + t, 33 + t):
        flags[s] = 0x1000 if t % 2 else 0x1001
    # Effect cars, signs and shapes, clear of the tunnels and bridges.
    flags[5] = 0x6000 | 3
    flags[n // 2 + 3] = 0x6000 | 4
    flags[n - 9] = 0x6000 | 6
    flags[10] = 0x4000
    flags[n - 6] = 0x4000 | 1
    flags[14] = 0x5000 | 1
    for s in range(n - 14, n - 11):
        flags[s] = 0x5000 | 2
    out += b''.join(s16(f) for f in flags)
    racers = [(85, 9000, 3, 100, 0), (80, 7000, 3, 100, 2), (75, 5000, 4, 100, 1), (70, 3500, 4, 100, 0),
              (65, 2200, 5, 100, 2), (60, 1200, 5, 100, 1)][:[4, 5, 5, 6][t]]
    out += bytes([len(racers)])
    for pct, start, accel, health, lane in racers:
        out += bytes([pct]) + s16(start) + bytes([accel, health]) + s16(lane % lanes[0])
    labels = [[197, 198], [198, 199], [200, 197], [199, 198]][t]
    return out + s16(len(labels)) + b''.join(s16(i) for i in labels)


def tone(notes, tempo):
    """A ringing tone: the programming command, one pattern of notes (note 1..12, duration
    0..5), and the end command, packed in bits."""
    bits = '00000010' + '0100101' + '0' + '0011101' + '001' + '0000' + '00000001'
    bits += '000' + '00' + '0000' + format(len(notes) + 2, '08b')
    bits += '100' + format(tempo, '05b') + '010' + '10'
    for note, duration in notes:
        bits += '001' + format(note, '04b') + format(duration, '03b') + '00'
    bits += '0' * (-len(bits) % 8) + '00000000'
    return bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))


def sounds():
    tunes = [[(1, 4)], [(1, 2), (0, 3), (1, 3)], [(5, 4)], [(8, 4), (10, 4), (12, 3)], [(10, 5)],
             [(9, 3), (5, 3), (9, 3), (5, 3)], [(3, 4), (1, 4)], [(1, 3), (5, 3), (8, 3)], [(8, 4), (12, 4)],
             [(1, 3), (5, 3), (8, 3), (1, 2)], [(8, 3), (5, 3), (1, 2)], [(6, 3)], [(11, 2)], [(10, 4)], [(6, 5)],
             [(1, 3), (3, 3), (5, 3), (6, 3), (8, 3), (6, 3), (5, 3), (3, 3)]]
    return pak(tone(t, 12) for t in tunes)


def png(w, h, colour, box=None):
    """A plain image, with an optional box (x, y, w, h, colour) on it."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''
    for y in range(h):
        row = bytearray(rgb(colour) * w)
        if box and box[1] <= y < box[1] + box[3]:
            row[box[0] * 3:(box[0] + box[2]) * 3] = rgb(box[4]) * box[2]
        rows += b'\0' + bytes(row)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def main():
    files = {
        'SPRITE1.pak': sprites(),
        'TEXT.pak': text(),
        'CAR.pak': pak(car(i) for i in range(6)),
        'TRACK.pak': pak(track(t) for t in range(4)),
        'SFX.pak': sounds(),
        's.png': png(128, 128, 0x182838, (0, 40, 128, 48, 0x284868)),
        'bbox111.png': png(96, 64, 0x2050a0, (8, 24, 80, 16, 0xf0c020)),
    }
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
