#!/usr/bin/env python3
"""Writes the game's data tables, levels and placeholder art into src/main/resources.

Run from the project root: python3 tools/make_resources.py
The formats are the ones GameCanvas reads (see its comments); the art is plain single-colour
images and the sounds plain short MIDI tunes.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(w, h, rgb):
    """A plain single-colour RGB PNG."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    row = b'\0' + bytes(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def midi(notes, ticks):
    """A plain tune: one note after another, each ticks long (96 ticks a beat)."""
    track = b''
    for note in notes:
        track += bytes([0, 0x90, note, 0x60, ticks, 0x80, note, 0x40])
    track += bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# Images: name -> (width, height, colour).
IMAGES = {
    'lz': (96, 48, (255, 255, 255)),
    'lp.png': (120, 60, (240, 200, 40)),
    'or.png': (160, 120, (30, 90, 160)),
    'or_f.png': (120, 36, (250, 130, 30)),
    'or2.png': (64, 60, (40, 130, 110)),
    'lo.png': (64, 40, (200, 60, 160)),
    'bk0.png': (240, 300, (70, 110, 170)),
    'l0.png': (20, 20, (140, 90, 40)),
    'l1.png': (20, 20, (220, 40, 40)),
    'u0.png': (18, 40, (255, 255, 255)),
    'u1.png': (6, 5, (255, 120, 0)),
    'u2.png': (20, 30, (200, 0, 0)),
    'u3.png': (20, 30, (150, 0, 200)),
    'u4.png': (60, 25, (120, 60, 0)),
    'u5.png': (70, 20, (255, 60, 60)),
    'u7.png': (8, 8, (128, 128, 128)),
    'u8.png': (20, 18, (80, 200, 255)),
    'u9.png': (20, 18, (60, 160, 220)),
    'u10.png': (20, 18, (40, 120, 190)),
    'u11.png': (48, 46, (100, 100, 100)),
    'u12.png': (28, 24, (0, 200, 0)),
    'u13.png': (24, 24, (200, 240, 255)),
    'u14.png': (48, 48, (255, 0, 255)),
    'u16.png': (20, 20, (255, 230, 0)),
}


def sprite_frames():
    """270 records of source x, y, width, height, draw offset x, y; a marker record
    (-1, -1, image, mirrored) starts a new image. Also returns the animation frame -> sprite map."""
    frames = [(0, 0, 0, 0, 0, 0)] * 270
    anim = {}
    index = [0]

    def marker(image, mirrored):
        frames[index[0]] = (-1, -1, image, mirrored, 0, 0)
        index[0] += 1

    def animated(first, last, w, h, left, top):
        for a in range(first, last + 1):
            frames[index[0]] = (0, 0, w, h, -left, top)
            anim[a] = index[0]
            index[0] += 1

    # Animated types are drawn from their centre, so the offsets are the definition's left and top
    # extents; the drawn height becomes the top extent.
    marker(0, 1)
    animated(0, 19, 18, 40, 9, 40)
    animated(20, 20, 18, 28, 9, 28)          # ducking
    marker(1, 1)
    animated(21, 25, 6, 5, 3, 5)             # walker
    marker(2, 1)
    animated(26, 30, 20, 30, 10, 10)
    marker(3, 1)
    animated(31, 35, 20, 30, 10, 10)
    marker(4, 1)
    animated(36, 40, 60, 25, 30, 10)
    animated(71, 73, 60, 25, 30, 10)         # turning
    marker(5, 1)
    animated(41, 45, 70, 20, 35, 10)
    animated(74, 76, 70, 20, 35, 10)
    animated(46, 50, 60, 20, 30, 10)         # type 6 uses image 5
    animated(77, 79, 60, 20, 30, 10)
    marker(0, 1)
    animated(51, 53, 18, 40, 9, 40)          # sinking after death
    for image in (8, 9, 10):
        marker(image, 1)
        animated(56 + (image - 8) * 5, 60 + (image - 8) * 5, 20, 18, 10, 9)

    # Fixed frames are drawn from the left edge of the actor's box, or at the point for effects.
    fixed = {
        225: (48, 20, 0, 20), 226: (35, 32, 0, 32), 227: (46, 46, 0, 23), 228: (10, 14, 7, 20),
        230: (28, 20, 0, 20), 231: (28, 14, 0, 14), 232: (28, 24, 0, 24),
        234: (6, 6, -8, 28), 235: (6, 6, 2, 12), 236: (6, 6, -8, 26), 237: (6, 6, 2, 12),
        238: (6, 6, -9, 22), 239: (6, 6, 3, 10), 240: (24, 24, 0, 30), 241: (24, 24, 0, 30),
        243: (48, 48, 0, 24),
        245: (14, 14, 1, 22), 246: (14, 14, 1, 22), 247: (14, 14, 1, 22),
        248: (10, 10, 3, 20), 249: (10, 10, 3, 20), 250: (10, 10, 3, 20),
        251: (14, 14, 1, 22), 252: (14, 14, 1, 22), 253: (14, 14, 1, 22), 254: (20, 20, 0, 30),
        255: (16, 16, 0, 23), 256: (16, 16, 0, 23), 257: (16, 16, 0, 23), 258: (16, 16, 0, 23),
        259: (16, 16, 0, 23), 260: (16, 16, 0, 23), 261: (8, 8, 4, 19), 262: (8, 8, 4, 19),
        263: (16, 16, 0, 23), 264: (16, 16, 0, 23), 265: (11, 8, 0, 0), 266: (11, 8, 0, 0),
        267: (11, 8, 0, 0), 268: (12, 12, 2, 20), 269: (8, 4, -4, 2),
    }
    markers = {224: 11, 229: 12, 233: 13, 242: 14, 244: 16}
    for f in range(224, 270):
        if f in markers:
            frames[f] = (-1, -1, markers[f], 0, 0, 0)
        elif f in fixed:
            w, h, x, y = fixed[f]
            frames[f] = (0, 0, w, h, x, y)
    return frames, anim


def signed(values):
    return bytes(v & 0xFF for v in values)


# Tiles: number -> (x, y, width, height, offset x, offset y). Sheet 1 (/l1.png) is marked by
# 128 added to y. Width and height 255 make a composite of the two tiles named by x and y.
SURFACE, FILL, STAIR_RIGHT, STAIR_LEFT, COMPOSITE, GRASS, SPIKE_A, SPIKE_B = 1, 2, 88, 96, 75, 110, 160, 161
TILES = {
    SURFACE: (0, 0, 20, 12, 0, 8),
    FILL: (0, 0, 20, 20, 0, 0),
    STAIR_RIGHT: (0, 128, 20, 12, 0, 8),
    STAIR_LEFT: (0, 128, 20, 12, 0, 8),
    COMPOSITE: (SURFACE, GRASS, 255, 255, 0, 0),
    GRASS: (0, 128, 20, 4, 0, 4),
    SPIKE_A: (0, 128, 16, 16, 2, 12),
    SPIKE_B: (0, 128, 16, 16, 2, 12),
}

TILE_CHARS = {'=': SURFACE, '#': FILL, '\\': STAIR_RIGHT, '/': STAIR_LEFT, 'C': COMPOSITE,
              '^': SPIKE_A, 'A': SPIKE_B}

ACTOR_CHARS = {'w': 1, '2': 2, '3': 3, '4': 4, '5': 5, '6': 6, 'x': 8, 'y': 9, 'z': 10, 'd': 11,
               's': 12, 'G': 14, 'F': 15, 'o': 16, 'i': 17, 'r': 18, 'R': 19, 'q': 20, 'k': 21,
               '!': 22, '@': 23, '$': 24, '%': 25, '&': 26, '*': 27, 'H': 28, 'L': 29, 'c': 30,
               'p': 32, 'm': 33, 'b': 35}

GROUND = ['=', '#', '#']

# Nine levels, 11 rows each, shorter lines padded with '.', on three ground rows that are added
# below. P is the player's start; tiles and actors use the characters above.
LEVELS = [
    (48, (90, 160, 230), [
        '', '', '', '', '', '', '',
        '.................!',
        '................====.............oio',
        '.P.....................................@...G',
        '.......w...o.o.c...........4......c',
    ]),
    (58, (60, 120, 200), [
        '', '', '',
        '...............................i..i',
        '.....................F.........====',
        '',
        '.........................................k',
        '..........................@..............====',
        '',
        '.P..............................................$.....G',
        '.......c....s........b...........5.......H',
    ]),
    (60, (40, 90, 160), [
        '', '', '', '', '',
        '....x..................y................z',
        '.P',
        '====\\.........................!',
        '####.\\',
        '####..\\.................p..........m......%..........G',
        '####...\\.....i....^A^A..........c...........w',
    ]),
    (60, (120, 90, 200), [
        '', '', '',
        '..............d',
        '', '',
        '.......................................L',
        '......................CCCC...........CCCCC',
        '..............3',
        '.P......................r.R.q.....2.........!....@.....G',
        '.......c.......................6',
    ]),
    (64, (30, 60, 110), [
        '', '', '', '', '',
        '..........................................................F',
        '........................................i.i.i',
        '......................................=====',
        '...................................../',
        '.P..............&..............c..../.........b......*.......G',
        '.......w....w.........4............/........H.........s',
    ]),
    (62, (100, 60, 60), [
        '', '', '', '',
        '...........................F',
        '',
        '.................oo',
        '................====.............k..........L',
        '...............................======',
        '.P..........................................................G',
        '.......c.....5....!.....@...^A^A.....$.....2......%.....w',
    ]),
    (70, (20, 100, 120), [
        '', '', '', '', '',
        '..................x.......y...........z',
        '', '', '',
        '.P..............p.........m...............b.........s.............G',
        '.......c....6.....................3.......H......@.......w.....!',
    ]),
    (70, (160, 90, 40), [
        '', '', '', '',
        '.........................................F',
        '',
        '....................rRq..........................i.i.i',
        '...................CCCCC........................=====',
        '',
        '.P................!.............@.........d..........$............G',
        '.......c..w....4.........^A^A.........5..........k.........L',
    ]),
    (74, (10, 40, 90), [
        '', '', '', '', '', '',
        '.P',
        '====\\',
        '####.\\',
        '####..\\.......!.........@..........$.........%..........&.......*.....G',
        '####...\\..c.......w.........4.........6.........5........H......c',
    ]),
]

# The main menu table: a row count, then each row as its length and bytes. Lists are
# {0, title or -1, count, cursor, rows...}, actions {1, label, enabled}, options
# {2, option count, chosen, enabled, labels...}; labels are lines of "tt" group 1.
MENU = {
    0: [0, -1, 6, 0, 9, 8, 7, 11, 12, 13],     # Play, Continue, Options, Help, About, Exit
    3: [0, 1, 9, 0] + list(range(16, 25)),     # Select level: levels 1 to 9
    4: [2, 2, 0, 1, 10, 11],                   # sound on / off
    5: [2, 2, 0, 1, 12, 13],                   # vibration on / off
    6: [2, 4, 3, 1, 14, 15, 16, 17],           # graphics quality 0 to 3
    7: [0, 7, 3, 0, 4, 5, 6],                  # Options
    8: [1, 4, 0],                              # Continue, enabled past level 1
    9: [0, 3, 2, 0, 14, 3],                    # Play: New game, Select level
    11: [1, 5, 1],                             # Help
    12: [1, 6, 1],                             # About
    13: [1, 2, 1],                             # Exit
    14: [1, 0, 1],                             # New game
}
for level in range(9):
    # Levels 1 and 2 have labels 8 and 9, levels 3 to 9 labels 18 to 24; enabled once unlocked.
    MENU[16 + level] = [1, 8 + level if level < 2 else 16 + level, 0]

PATTERNS = []


def pattern_id(cells):
    if cells not in PATTERNS:
        PATTERNS.append(cells)
    return PATTERNS.index(cells) + 1


def level_record(width, sky, rows):
    assert len(rows) == 11 and all(len(r) <= width for r in rows) and width <= 127
    rows = [r.ljust(width, '.') for r in rows] + [c * width for c in GROUND]
    height = len(rows)
    start, actors, blocks = None, [], []
    for r, line in enumerate(rows):
        for c, ch in enumerate(line):
            if ch == 'P':
                start = (c, r)
            elif ch in ACTOR_CHARS:
                actors.append((c, r, ACTOR_CHARS[ch]))
            else:
                assert ch == '.' or ch in TILE_CHARS, ch
    # Each 4x4 block of the map becomes a pattern; rows in a pattern go down the screen.
    for by in range(0, height, 4):
        for bx in range(0, width, 4):
            cells = tuple(TILE_CHARS.get(rows[by + dy][bx + dx], 0) if by + dy < height and bx + dx < width else 0
                          for dy in range(4) for dx in range(4))
            if any(cells):
                blocks.append((bx, by, pattern_id(cells)))
    assert len(actors) <= 244 and len(blocks) <= 300 and start
    record = bytes([width - 1, height - 1, 0]) + bytes(sky) + bytes([0, 0, 0, start[0], start[1], 0])
    record += b''.join(bytes(a) for a in actors) + bytes(3 * (244 - len(actors)))
    record += b''.join(bytes(b) for b in blocks) + bytes(3 * (300 - len(blocks)))
    assert len(record) == 1644
    return record


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, rgb) in IMAGES.items():
        write(name, png(w, h, rgb))
    for i in range(14):
        # Effects 0 to 13 are one short note each; 14 is the looping menu music.
        write('s%d.mid' % i, midi([60 + 2 * i], 24))
    write('s14.mid', midi([60, 64, 67, 72, 67, 64], 48))

    frames, anim = sprite_frames()
    write('cu', b''.join(signed(f) for f in frames))
    write('ca', b''.join(bytes([anim.get(a, 0)]) + bytes(6) for a in range(80)))
    write('cc', b''.join(signed(TILES.get(t, (0,) * 6)) for t in range(162)))
    table = [MENU.get(row, []) for row in range(25)]
    write('dm', bytes([len(table)]) + b''.join(bytes([len(row)]) + signed(row) for row in table))
    write('ll', b''.join(level_record(*level) for level in LEVELS))
    assert len(PATTERNS) <= 189
    write('obg', b''.join(bytes(p) for p in PATTERNS) + bytes(16 * (189 - len(PATTERNS))))


if __name__ == '__main__':
    main()
