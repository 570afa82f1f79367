#!/usr/bin/env python3
"""Writes the game's resource packs into src/main/resources (Python 3, standard library only).

    python3 tools/makepacks.py

The data is the plainest set that lets the game run: plain placeholder sprites, a readable
5x7 font, minimal tables, an 8x8-chunk map, three short missions, twelve short tracks and the texts
of tools/texts.txt. Every value below can be changed here and the packs rebuilt.

Pack container (all values little-endian):
    u16 N, u32 off[N+1] (relative to the end of this table; off[N] = data size), data.
Table entry: u16 rows, then per row u16 len and len elements (s8, s16 or s32).
Sprite layout: Sprite.load (flags 0x01001000, ARGB4444 palettes, RLE pixels).
"""
import math
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


# ---- containers and tables -----------------------------------------------------------------

def pack(entries):
    """Entry-indexed pack: u16 N, u32 off[N+1], then the entries back to back."""
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return struct.pack('<H%dI' % len(offs), len(entries), *offs) + b''.join(entries)


def table(rows, fmt):
    """Table entry: u16 rows, per row u16 len + elements ('b' s8, 'h' s16, 'i' s32)."""
    out = struct.pack('<H', len(rows))
    for r in rows:
        out += struct.pack('<H%d%s' % (len(r), fmt), len(r), *r)
    return out


def text_table(strings):
    """Text entry: u16 count, u32 off[count+1], UTF-8 strings."""
    return pack([s.encode('utf-8') for s in strings])


# ---- sprites ---------------------------------------------------------------------------------

def rle(pixels):
    """Encoding 0x27F1: b < 128 is one pixel of index b; b >= 128 is b-128 pixels of the next byte."""
    out, i = bytearray(), 0
    while i < len(pixels):
        n = 1
        while i + n < len(pixels) and pixels[i + n] == pixels[i] and n < 127:
            n += 1
        out += bytes([pixels[i]]) if n == 1 else bytes([128 + n, pixels[i]])
        i += n
    return bytes(out)


def sprite(modules, frames, anims, palettes):
    """modules: (w, h, pixel indices); frames: lists of parts (module, x, y, flags);
    anims: lists of anim frames (frame, time, x, y, flags); palettes: lists of ARGB4444 colours.
    Equal part lists and equal anim lists are stored once and shared."""
    out = struct.pack('<BBIH', 0, 0, 0x01001000, len(modules))
    for w, h, _ in modules:
        out += struct.pack('<BBB', 0, w, h)
    parts, fstart = [], {}
    for f in frames:
        if tuple(f) not in fstart:
            fstart[tuple(f)] = len(parts)
            parts += f
    out += struct.pack('<H', len(parts))
    for m, x, y, fl in parts:
        out += struct.pack('<BbbB', m, x, y, fl)
    out += struct.pack('<H', len(frames))
    for f in frames:
        out += struct.pack('<BH', len(f), fstart[tuple(f)])
    aframes, astart = [], {}
    for a in anims:
        if tuple(a) not in astart:
            astart[tuple(a)] = len(aframes)
            aframes += a
    out += struct.pack('<H', len(aframes))
    for fr, t, x, y, fl in aframes:
        out += struct.pack('<BBbbB', fr, t, x, y, fl)
    out += struct.pack('<H', len(anims))
    for a in anims:
        out += struct.pack('<BH', len(a), astart[tuple(a)])
    out += struct.pack('<HBB', 0x4444, len(palettes), len(palettes[0]))
    for p in palettes:
        out += struct.pack('<%dH' % len(p), *p)
    out += struct.pack('<H', 0x27F1)
    for w, h, px in modules:
        data = rle(px)
        out += struct.pack('<H', len(data)) + data
    return out


def box(w, h, x, y, colour, frames=512, anims=128, time=0):
    """Plain placeholder: one w*h box of one colour drawn at (x, y); every frame draws it and
    every animation shows frame 0 for time ticks (0 holds it), so any frame or animation index
    the code uses is valid."""
    return sprite([(w, h, [1] * (w * h))], [[(0, x, y, 0)]] * frames,
                  [[(0, time, 0, 0, 0)]] * anims, [[0x0000, colour]])


# Title background ("/t" 2): frame 0 fills the screen (drawn at its centre); frame 1 holds the
# anchors of the five main-menu rows in parts 2..6 (selected row first, then the two below and
# the two above), on a 0x0 module that draws nothing.
MENU_ROWS = [(0, -50, 0), (0, -50, 0), (0, 40, 0), (0, 40, 16), (0, 40, 32), (0, 40, -16),
             (0, 40, -32)]
TITLE = sprite([(0, 0, []), (176, 208, [1] * (176 * 208))],
               [[(1, -88, -104, 0)], [(m, x, y, 0) for m, x, y in MENU_ROWS]],
               [[(0, 0, 0, 0, 0)]], [[0x0000, 0xF124]])

# Menu cursor ("/b" 1): frame 0 the highlight bar of list rows, frame 1 the arrow left of the
# selected prompt option, the other frames a small box.
CURSOR = sprite([(176, 15, [1] * (176 * 15)), (5, 5, [2] * 25), (8, 8, [2] * 64)],
                [[(0, 0, -2, 0)], [(1, -2, -2, 0)]] + [[(2, 0, 0, 0)]] * 6,
                [[(0, 0, 0, 0, 0)]] * 4, [[0x0000, 0xF733, 0xFFF0]])


# ---- font ------------------------------------------------------------------------------------

# 5x7 glyphs for ' ' .. '~' and the copyright sign: five column bytes each, bit 0 = top row.
GLYPHS = bytes.fromhex(
    '0000000000 00005f0000 0007000700 147f147f14 242a7f2a12 2313086462 3649552250 0005030000'
    '001c224100 0041221c00 082a1c2a08 08083e0808 0050300000 0808080808 0060600000 2010080402'
    '3e5149453e 00427f4000 4261514946 2141454b31 1814127f10 2745454539 3c4a494930 0171090503'
    '3649494936 064949291e 0036360000 0056360000 0814224100 1414141414 0041221408 0201510906'
    '324979413e 7e1111117e 7f49494936 3e41414122 7f4141221c 7f49494941 7f09090101 3e41415132'
    '7f0808087f 00417f4100 2040413f01 7f08142241 7f40404040 7f0204027f 7f0408107f 3e4141413e'
    '7f09090906 3e4151215e 7f09192946 4649494931 01017f0101 3f4040403f 1f2040201f 7f2018207f'
    '6314081463 0304780403 6151494543 007f414100 0204081020 0041417f00 0402010204 4040404040'
    '0001020400 2054545478 7f48444438 3844444420 384444487f 3854545418 087e090102 0814545438'
    '7f08040478 00447d4000 2040443d00 007f102844 00417f4000 7c04180478 7c08040478 3844444438'
    '7c14141408 081414187c 7c08040408 4854545420 043f444020 3c4040207c 1c2040201c 3c4030403c'
    '4428102844 0c5050503c 4464544c44 0008364100 00007f0000 0041360800 1008081008 3e455d553e')
FONT_CHARS = [chr(c) for c in range(32, 127)] + ['\u00a9']
FONT_COLOURS = [0xFFFF, 0xFCCF, 0xFFF4, 0xFF90]   # palettes 0-3: white, grey, yellow, orange


def font():
    """Font sprite ("/c" 1) and its char table ("/c" 3).
    Frame 0: metrics (baseline 7, height 9); frame 1: fallback box; frame 2+i: FONT_CHARS[i].
    Each glyph is a 6x8 module with a dark shadow; part 0 (0x0 module) gives the advance."""
    modules = [(0, 0, []), (5, 7, [1] * 35)]
    frames = [[(0, 0, -7, 0), (0, 0, 2, 0), (0, 0, 3, 0)], [(0, 6, 0, 0), (1, 0, -7, 0)]]
    for i, ch in enumerate(FONT_CHARS):
        cols = GLYPHS[i * 5:i * 5 + 5]
        on = lambda x, y: 0 <= x < 5 and 0 <= y < 7 and cols[x] >> y & 1
        px = [1 if on(x, y) else 2 if on(x - 1, y - 1) else 0 for y in range(8) for x in range(6)]
        frames.append([(0, 4 if ch == ' ' else 6, 0, 0), (len(modules), 0, -7, 0)])
        modules.append((6, 8, px))
    spr = sprite(modules, frames, [[(0, 0, 0, 0, 0)]],
                 [[0x0000, c, 0xF000] for c in FONT_COLOURS])
    # Hash table: [N, (char, frame) per slot, then (slot, k, (char, frame) * k) for overflow].
    n = 97
    slots = [[] for _ in range(n)]
    for i, ch in enumerate(FONT_CHARS):
        slots[ord(ch) % n].append((ord(ch), i + 2))
    vals = [n]
    for s in slots:
        vals += s[0] if s else (0, 1)
    for i, s in enumerate(slots):
        if len(s) > 1:
            vals += [i, len(s) - 1] + [v for p in s[1:] for v in p]
    return spr, b'\0\0\0' + struct.pack('<%dH' % len(vals), *vals)


# ---- level: map, tiles, backdrop, records --------------------------------------------------

# 8 x 8 chunks of 4 x 4 cells of 12 px (384 x 384 px). Chunk type 0 is street, type 1 a car
# park, type 2 a street with a road. The code itself places the player in chunks 49 and 56
# (respawns), so keep more than 56.
MAP_W, MAP_H = 8, 8
CHUNKS = [0] * 64
CHUNKS[0] = 1      # the car park: cell objects spawn only in the chunks under the view's four
                   # corners (updateNeighbors), and at the start the view's top-left corner is in chunk 0
CHUNKS[15::8] = [2] * 7  # the road, down the right-hand column below the items, away from the start and the missions
TYPES = 3
# Records per chunk type: (record type, [fields...] per record). Positions are inside the chunk.
STREET = [(2, [[24, 24, 0]]),                       # start spot: x, y, direction
          (9, [[12, 36, -255, -1, 1],               # walker path nodes: x, y, node to the
               [36, 36, -1, -256, 4]]),             # right/up, left/down (0xFF none), dir bits
          (10, [[12, 12, 24, 24, 0]])]              # area: x, y, w, h, direction
# Items: x, y, item type (0 ammo, 6 cash, 9 health), cell. Cell objects live while their chunk
# is under a corner of the view, so they lie in chunk 7, which the view's top-right corner holds
# while the player is near the map's top-right corner.
ITEMS = (5, [[12, 30, 0, 7], [24, 30, 6, 7], [36, 30, 9, 7]])
# Road (type 0): one node per chunk, where traffic spawns and turns; x, y, then the lane offsets
# of sides 0 and 2 (y, x, y, x) and of sides 1 and 3 (x, y, x, y) in 12-px steps, then two bits
# per side (0 right, 1 up, 2 left, 3 down): bit 0 the road goes on that way, bit 1 traffic can
# come in from there. Sides with no node beyond are closed when the level loads. Traffic keeps
# right: a car comes in on the lane one step to its right of the node.
ROAD = [(0, [[24, 24, -1, 0, 1, 0, -1, 0, 1, 0, 255]])]
RECORDS = [STREET + [ITEMS], STREET + [(6, [[36, 36, 1, 0]])],  # parked car: x, y, spawn kind, direction
           STREET + ROAD]

# Entrances (record type 1, in the street chunks' group): x, y in map cell 11, the area to load,
# the cell and spot to start at there (the loader starts at the area's own start unless the cell
# is 56), the map cell, w, h. Area 0's leads into area 1, area 1's back out to area 0.
AREA0_RECORDS = [RECORDS[0] + [(1, [[12, 12, 1, 9, 0, 11, 24, 24]])]] + RECORDS[1:]
AREA1_RECORDS = [RECORDS[0] + [(1, [[12, 12, 0, 9, 0, 11, 24, 24]])]] + RECORDS[1:]


def level(groups):
    mapdata = bytes([MAP_W, MAP_H, 0, TYPES] + CHUNKS)
    # Tiles: chunk size in cells, the chunk-type count, a frame id per cell, 2-bit flips.
    # The road's chunks show street tiles.
    tiles = (bytes([4, 4]) + struct.pack('<H', TYPES) + bytes([0] * 16 + [1] * 16 + [0] * 16) +
             bytes(TYPES * 4))
    # Backdrop: tile frames 0 (street) and 1 (car park), 12x12 with a darker edge.
    edge = [2 if x == 0 or y == 0 else 1 for y in range(12) for x in range(12)]
    backdrop = sprite([(12, 12, edge), (12, 12, [i + 2 if i else 0 for i in edge])],
                      [[(0, 0, 0, 0)], [(1, 0, 0, 0)]], [[(0, 0, 0, 0, 0)]],
                      [[0x0000, 0xF777, 0xF555, 0xF6A6, 0xF484]])
    collision = bytes(TYPES * 16 // 4)              # 2 bits per cell, all 0 (open)
    recs = b''
    for group in groups:
        recs += struct.pack('<b', sum(len(r) for _, r in group))
        for rtype, rows in group:
            recs += struct.pack('<BBB', rtype, len(rows), len(rows[0]))
            for r in rows:
                recs += struct.pack('<%dh' % len(r), *r)
    return pack([mapdata, tiles]), pack([backdrop, collision]), pack([recs])


# ---- "/e" tables (boot step 1: entries 0-2; loader: 3-14) --------------------------------------

DIRS = range(16)   # direction d points at angle d * 22.5 degrees, 0 = right, 4 = up
UNIT = [v for d in DIRS for v in (round(256 * math.cos(d * math.pi / 8)),
                                  -round(256 * math.sin(d * math.pi / 8)))]
BYTES = [                       # entry 0, byte rows
    [100, 100],                 # 0 pedestrian tier weights ([0] is the roll base)
    [0, 0],                     # 1 aggression thresholds
    [0, 20, 20, 20, 20, 0],     # 2 miss chance (%) per weapon slot 0-5
    [0, 10, 10, 10, 10, 10],    # 3 rounds per ammo slot 0-5
    [0] * 12,                   # 4 music priority of tracks 0-11 (all equal)
    [0], [0], [0],              # 5-7 (unused)
    [5] * 6,                    # 8 wanted-level timer per wanted level 0-5
    [1] * 27, [1] * 27,         # 9, 10 sprite slots 0-26 loaded on level 0 / level 1
    [1] * 27, [1] * 27,         # 11, 12 the same in battle
    [0, 1, 3, 2] * 16,          # 13 turn order of walkers (direction offsets)
    [5] * 15 + [50] * 5 + [5] * 25,   # 14 wanted-level progress per event 0-8 (3 a kill), at
                                      #    wanted levels 0-4
    [-1, -1, 100, 100, 100, 100],   # 15 police share (%) of walker spawns per wanted level; -1:
                                    #    none (0 still lets one come), so police come at level 2
    [0]]                        # 16 (unused)
SHORTS = [                      # entry 1, short rows
    UNIT, UNIT,                 # 0, 1 (dx, dy) of the 16 directions
    [500] * 6,                  # 2 reload time per weapon slot
    [500] * 6,                  # 3 fire delay per weapon slot
    [10, 20, 30, 40, 50, 100],  # 4 damage per weapon slot
    [0] * 8,                    # 5 shot spread of others, by shot type
    [1000] * 8,                 # 6 damage x 100 of a shot, by shot type
    [0] * 8,                    # 7 (unused)
    [1000] * 6,                 # 8 aiming period per weapon slot (a divisor: not 0)
    [0] * 8,                    # 9 shot spread of the player, by shot type
    [40] * 8, [40] * 8,         # 10, 11 shot speed by weapon tier: the player's, others'
    [12, 0, 158,                # 12 spawn kinds: sprite slot, variant, 158 + handling row;
     13, 0, 158,                #    kind 0 the flagged (0x20) car, 1 a plain car, 2 the battle car
     15, 1, 158]] + [[0]] * 14  # 13-26 (unused)
INTS = [                        # entry 2, int rows
    [1536] * 3,                 # 0 walker speed per sub-type
    [100, 115, 400, 600, 800, 1000],  # 1 progress threshold per wanted level (leaving level 0
                                      #    sets progress to 115, so the next kill makes level 2)
    [40000] * 5,                # 2 squared distance (px) beyond which actors of a layer go
    [TYPES, TYPES],             # 3 tile count of level 0 / other levels
    [1000] * 8,                 # 4 charge (ms) of a policeman leaving his car, by tier
    [0], [0],                   # 5, 6 marker ring tables (no ring markers on this map)
    [0xFFFF00, 0xFFC000, 0xFF8000, 0xFFC000],   # 7 colours a marker ring cycles through
    [0x808080, 0x60A060, 0x6080C0, 0x303030]]   # 8 city map colour of collision values 0-3

# Missions of level group 0 (entry 3) and 1 (entry 4): one row per mission, records
# [len, op, args]. The first record is the trigger: op, area slot, map cell, map icon.
# 96 = dialog (text id, portrait, name 240+n); 8 = go to an area (flags, area slot, map cell);
# 43 = the objective (text id): shown 3 s and kept for the pause menu's objective row;
# 56 = a time limit (seconds, label text id): the steps after it fail when it runs out;
# 80 = a battle, here a race (unused, route: a row of entry 11): the mission reloads into it in
# the battle car, and a lost battle's "Try again?" restarts from this record; 176 = a spawn list
# (a row of entries 5, 6); 88 = the race: a 3-2-1 start, then the route's points one by one; it
# is lost when a rival is further on (or finished) as the player reaches the last.
MISSIONS = [[4, 0, 0, 17, 0,
             4, 96, 300, 0, 0,
             2, 43, 257,
             4, 8, 0, 0, 36,
             4, 96, 301, 0, 0],
            [4, 0, 0, 44, 0,            # mission 2 (progress cell 1), below mission 1's end:
             3, 80, 0, 4,               # a race on route 4 down the road column
             2, 176, 0,                 # against the rival of spawn list 0
             1, 88],
            [4, 0, 0, 42, 0,            # mission 3 (progress cell 2), left of mission 2: 6 s to
             3, 56, 6, 76,              # reach an area, too few; its loss offers no retry
             4, 8, 0, 0, 46]]
# Entries 5, 6: op 176 spawn lists, records [len, type, args]. Type 1: a driver (spawn kind) at a
# road node, map cell, direction, route (row of entry 11), state[6]; in a battle it lines up
# ahead, and the player's car is placed beside the last one.
SPAWNS = [[7, 1, 1, 0, 23, 12, 4, 0]]
# Entries 7, 8: what each mission's success does, records [len, op, arg]: op 0 pays the
# argument and marks a win, op 3 makes a progress cell's mission available, op 7 with 1 turns
# the entrances on.
MISSION_END = [[2, 0, 100,
                2, 3, 1,
                2, 3, 2,
                2, 7, 1],
               [2, 0, 200],
               [2, 0, 300]]
MISSION_NUMBERS = [[1, 2, 3], [1, 2, 3]]  # entry 15: mission numbers by level, then mission
CAMERA = [[]]                   # entry 9: camera scripts (none)
# Entry 11: actor scripts (op 4 = wait); row 4 the race route, [2, road node, map cell] each:
# the player's points from the first, a rival's from the second.
ACTOR_SCRIPTS = [[2, 4, 1]] * 4 + [[2, 0, 39, 2, 0, 55]]
# Entries 13, 14: per handling model (spawn kind's 158 + row; battles use row 5), top speed and
# speed step per gear -1..5 (the reverse gear steps down); [0][6] is also a divisor.
HANDLING = [[-200, 300, 600, 900, 1200, 1500, 1800]] * 8
ACCEL = [[-20] + [20] * 6] * 8
# Entry 10: 11 bytes per level: map entry, tile entry, backdrop entry (its collision map is the
# next entry), record entry, mission group, start cell, start spot, tutorial cell and spot,
# respawn cell and spot.
LEVELS = [[0, 1, 0, 0, 0, 9, 0, 0, 0, 0, 0],
          [0, 1, 0, 0, 1, 9, 0, 0, 0, 0, 0]]


def tables():
    rows = bytes(v & 255 for r in LEVELS for v in r)
    return pack([table(BYTES, 'b'), table(SHORTS, 'h'), table(INTS, 'i'),
                 table(MISSIONS, 'h'), table(MISSIONS, 'h'), table(SPAWNS, 'h'),
                 table(SPAWNS, 'h'), table(MISSION_END, 'h'), table(MISSION_END, 'h'),
                 table(CAMERA, 'h'), struct.pack('<H', len(rows)) + rows,
                 table(ACTOR_SCRIPTS, 'b'), table([[0]], 'b'), table(HANDLING, 'h'),
                 table(ACCEL, 'h'), table(MISSION_NUMBERS, 'i')])


# ---- sound and the logo image --------------------------------------------------------------

def midi(note):
    """Format 0 SMF, 96 ticks a beat: one note of half a beat."""
    track = bytes([0, 0x90, note, 100, 48, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
            b'MTrk' + struct.pack('>I', len(track)) + track)


def wav():
    """8 kHz 8-bit mono, a tenth of a second of a quiet square wave."""
    data = bytes(112 if i // 8 % 2 else 144 for i in range(800))
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' +
            struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) +
            b'data' + struct.pack('<I', len(data)) + data)


def png(w, h, rgb):
    def chunk(tag, data):
        return (struct.pack('>I', len(data)) + tag + data +
                struct.pack('>I', zlib.crc32(tag + data) & 0xFFFFFFFF))
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# ---- texts -----------------------------------------------------------------------------------

def texts():
    """Reads texts.txt into {section: [strings by id]}."""
    found, section = {}, None
    with open(os.path.join(HERE, 'texts.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\r\n')
            if not line.strip() or line.startswith('#'):
                continue
            if line.startswith('['):
                section = found.setdefault(line.strip('[]'), {})
                continue
            num, _, text = line.partition(' ')
            section[int(num)] = text.replace('\\n', '\n')
    return {name: [d.get(i, '') for i in range(max(d) + 1)] for name, d in found.items()}


# ---- all packs -------------------------------------------------------------------------------

def main():
    spr_font, char_table = font()
    plain = box(8, 8, -4, -4, 0xFCCC)
    blank = box(8, 8, -4, -4, 0x0000, 256, 64)     # transparent
    person = box(8, 12, -4, -12, 0xFEEE, time=2)   # animations take time, as an attack does
    car = box(16, 16, -8, -8, 0xFC33)
    flagged_car = box(16, 16, -8, -8, 0xF36C)
    maps, backdrops, records = level(AREA0_RECORDS)
    records1 = level(AREA1_RECORDS)[2]
    text = texts()
    files = {
        'a': pack([struct.pack('<256i', *[round(256 * math.sin(2 * math.pi * i / 256))
                                          for i in range(256)])]),
        'b': pack([b'', CURSOR]),
        'c': pack([b'', spr_font, b'', char_table]),
        'd': pack([b'', b'', plain]),
        'e': tables(),
        'i': pack([person, plain]),         # sprite slots 2 (people), 3
        'k': pack([flagged_car, car, plain, car]),  # sprite slots 12-15 (cars)
        # Level sprite slots 0-25 (slots 2, 3 and 12-15 come from "/i" and "/k"): HUD, icons,
        # portraits, props and effects, all blank.
        'm': pack([b'' if k in (2, 3, 12, 13, 14, 15) else blank for k in range(26)]),
        'l': pack([text_table(text['game']), text_table(text['game']),
                   text_table(text['menu'])]),
        'n': pack([midi(60 + i) for i in range(11)] + [wav()]),
        'p': pack([b'', box(40, 8, -20, -40, 0xF888, 1, 1)]),
        't': pack([b'', box(40, 40, -20, -20, 0xF8AF, 1, 1), TITLE]),
        'r': backdrops, 'g': backdrops,     # level 0 / other levels
        's': maps, 'h': maps,
        'u': records, 'f': records1,
    }
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    with open(os.path.join(OUT, 'IGP.png'), 'wb') as f:
        f.write(png(16, 16, (0x80, 0x80, 0x80)))


if __name__ == '__main__':
    main()
