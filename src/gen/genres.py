#!/usr/bin/env python3
"""Builds every resource file of the game from the text sources in this folder.

Usage: python3 genres.py OUTDIR

Text sources (all in this folder):
  font.txt          glyph art of the bitmap font            -> /fnt, glyph sheets
  frames.txt        sprite frames 0..123 (placeholders)      -> /outfits, /images
  db.txt            data tables 5..55                        -> /db
  states.txt        screen flow, tables 0..4                 -> /db
  levels.txt        the 16 levels as character maps          -> /levels
  strings_XX.txt    the 148 texts of language XX             -> /XX
  audio.txt         sound slots as note lists                -> /audio
  check.txt         layout checks of sized strings           -> /$check
Splash screens /splash1.png../splash4.png are plain colour placeholders.
Only the Python standard library is used. All numbers are big-endian.
"""
import os
import struct
import sys
import unicodedata
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))

# Languages of the JAD/manifest property Multi-Language-Options, in that order.
# /fnt stores one (empty) override list per language, so this list and the
# property must agree.
LANGS = ['en', 'de']


def read_lines(name):
    """Lines of a text source without comments ('# ...') and blank lines."""
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        for raw in f:
            line = raw.rstrip('\n')
            if line.strip() == '' or line.startswith('# ') or line.strip() == '#':
                continue
            yield line


def u8(v):
    return struct.pack('>B', v & 0xFF)


def u16(v):
    return struct.pack('>H', v & 0xFFFF)


def s32(v):
    return struct.pack('>i', v)


def num(text):
    return int(text, 0)


# ---------------------------------------------------------------- font

CELL_W, CELL_H, SHEET_COLS = 6, 10, 16
OWN_GLYPHS = 'äöüÄÖÜß'          # drawn in font.txt; other accents use the base letter
SUBST = {'¡': '!', '¿': '?', '«': '<', '»': '>', '©': 'c', '°': 'o', '´': "'", '·': '.'}


def load_font():
    """Returns (glyphs in sheet order as (char, rows), width per char)."""
    glyphs, chars, rows = [], None, []
    for line in read_lines('font.txt'):
        if line.startswith('chars:'):
            chars = [' ' if t == 'space' else t for t in line[6:].split()]
            rows = []
            continue
        rows.append(line.split())
        if len(rows) == CELL_H:
            for i, c in enumerate(chars):
                glyphs.append((c, [r[i] for r in rows]))
            chars = None
    widths = {}
    cropped = []
    for c, art in glyphs:
        cols = [x for x in range(5) if any(r[x] == '#' for r in art)]
        if not cols:
            widths[c] = 3
            cropped.append((c, None))
            continue
        left = cols[0]
        widths[c] = cols[-1] - left + 2
        cropped.append((c, [r[left:] for r in art]))
    return cropped, widths


def glyph_map(glyphs):
    """Char -> glyph cell (or -1 = blank) for the ranges 0x20-0x7E and 0xA0-0xFF."""
    index = {c: i for i, (c, art) in enumerate(glyphs)}
    out = {}
    for code in list(range(0x20, 0x7F)) + list(range(0xA0, 0x100)):
        c = chr(code)
        base = c if c in index else SUBST.get(c, unicodedata.normalize('NFD', c)[0])
        if c == ' ' or base not in index or glyphs[index[base]][1] is None:
            out[c] = (-1, base)
        else:
            out[c] = (index[base], base)
    return out


RANGES = [(0x20, 0x7E), (0xA0, 0xFF)]


def rangeset(value_of):
    """s16 total bytes; u8 range count; per range u16 first, u16 last, one byte per char."""
    body, total = b'', 0
    for first, last in RANGES:
        body += u16(first) + u16(last) + bytes(value_of(chr(c)) & 0xFF for c in range(first, last + 1))
        total += last - first + 1
    return struct.pack('>h', total) + u8(len(RANGES)) + body


def build_fnt(glyphs, widths, font_frames):
    gmap = glyph_map(glyphs)
    out = b'\0\0\0' + u8(1)                       # one glyph table, shared by the 3 fonts
    out += b'\0\0' + rangeset(lambda c: gmap[c][0])
    out += struct.pack('>h', 0)                   # no shadow glyphs
    out += b'\0' * len(LANGS)                     # no per-language glyph overrides
    out += u8(3)
    for frame in font_frames:
        # type bitmap, default advance = cell width (so the width table gives the pitch),
        # advance 3 outside the ranges, top pad 0, descent 1, height term 1,
        # shadow dy 0, glyph frame, no shadow, shadow frame, width table, glyph table 0
        info = bytes([1, CELL_W, 3, 0, 1, 1, 0, frame, 0, frame, 1, 0])
        out += b'\0\0' + u16(len(info)) + info
        out += rangeset(lambda c: widths.get(gmap[c][1], 3) if gmap[c][0] != -1 or c == ' ' else 3)
    return out


def font_sheet(glyphs, ink):
    rows_n = (len(glyphs) + SHEET_COLS - 1) // SHEET_COLS
    w, h = SHEET_COLS * CELL_W, rows_n * CELL_H
    px = bytearray(w * h)
    for i, (c, art) in enumerate(glyphs):
        if art is None:
            continue
        x0, y0 = (i % SHEET_COLS) * CELL_W, (i // SHEET_COLS) * CELL_H
        for y, row in enumerate(art):
            for x, ch in enumerate(row):
                if ch == '#':
                    px[(y0 + y) * w + x0 + x] = ink
    return w, h, bytes(px)


# ---------------------------------------------------------------- sprites

ANCHORS = {'TL': 20, 'TC': 17, 'C': 3, 'BC': 33, 'BL': 36}


def build_sprites(glyphs):
    """Returns (/outfits bytes, /images bytes, font frame ids)."""
    colours, frames, fonts = [('clear', 0xFF00FF)], {}, []
    for line in read_lines('frames.txt'):
        t = line.split()
        if t[0] == 'colour':
            colours.append((t[1], int(t[2], 16)))
        elif t[0] == 'font':
            fonts.append((int(t[1]), t[2]))
        elif t[0] == 'frame':
            frames[int(t[1])] = (int(t[2]), int(t[3]), ANCHORS[t[4]], t[5].split(','))
        elif t[0] == 'range':
            for i in range(int(t[1]), int(t[2]) + 1):
                frames[i] = (int(t[3]), int(t[4]), ANCHORS[t[5]], t[6].split(','))
    cindex = {name: i for i, (name, rgb) in enumerate(colours)}

    images, image_of = [], {}             # images: (w, h, pixels); image_of: key -> index

    def image(key, w, h, px):
        if key not in image_of:
            assert w * h <= 8010 and w * h + h + 200 + 3 * len(colours) <= 8208, key
            image_of[key] = len(images)
            images.append((w, h, px))
        return image_of[key]

    table = []                            # per frame id: (w, h, anchor, image index)
    for fid, ink in fonts:                # font sheets first: loaded before any other image
        w, h, px = font_sheet(glyphs, cindex[ink])
        table.append((fid, CELL_W, CELL_H, 20, image(('font', ink), w, h, px)))
    font_ids = [fid for fid, ink in fonts]
    for fid in range(124):
        if fid in font_ids:
            continue
        w, h, anchor, cells = frames.get(fid, (1, 1, 20, ['grey']))
        px = bytearray(w * len(cells) * h)
        for k, name in enumerate(cells):
            for y in range(h):
                for x in range(w):
                    px[y * w * len(cells) + k * w + x] = cindex[name]
        table.append((fid, w, h, anchor, image((w, h, tuple(cells)), w * len(cells), h, bytes(px))))
    table.sort()

    out = b'\0\0\0' + u16(len(images))
    for i in range(len(images)):
        out += u8(0) + u16(i)              # transform none, pixel block i
    out += u16(124)
    for fid, w, h, anchor, img in table:
        # palette 0, anchor, frame time 1, dx 0, dy 0, cell w, h, layer 0 (image);
        # no animation banks; one image
        out += u16(0) + bytes([anchor, 1, 0, 0, w, h, 0]) + u8(0) + u16(1) + u16(img)
    out += u16(1) + u16(len(colours))
    for name, rgb in colours:
        out += bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255])
    out += u16(0)                          # default tRNS: palette index 0 transparent
    data = b'\0' * 5
    for w, h, px in images:
        data += u16(w) + u16(h) + px
    return out, data, font_ids


# ---------------------------------------------------------------- png (splash)

def png(w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b'\0' + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9))
            + chunk(b'IEND', b''))


# ---------------------------------------------------------------- strings

def load_strings(lang):
    texts = {}
    for line in read_lines('strings_%s.txt' % lang):
        sid, _, text = line.partition(' ')
        sid = int(sid)
        assert 0 <= sid < 148 and sid not in texts, (lang, sid)
        texts[sid] = text.strip().replace('\\n', '|')
    missing = [i for i in range(148) if i not in texts]
    assert not missing, (lang, missing)
    return texts


def build_lang(texts, gmap):
    out = b'\0\0\0' + u16(148)
    for sid in range(148):
        s = texts[sid]
        for c in s:
            assert c in gmap, (sid, c)     # every character must have a glyph (or be a blank)
        utf = s.encode('utf-8')            # = Java modified UTF-8 for these characters
        out += u16(sid) + u16(len(utf) + 2) + u16(len(utf)) + utf
    return out


# ---------------------------------------------------------------- data tables

def pack_table(sizes, rows):
    out = u8(len(sizes)) + bytes(sizes) + u16(len(rows))
    for row in rows:
        assert len(row) == len(sizes), row
        for v, n in zip(row, sizes):
            if n:
                lo, hi = -(1 << (8 * n - 1)), (1 << (8 * n)) - 1
                assert lo <= v <= hi, (v, n)
                out += (v & ((1 << (8 * n)) - 1)).to_bytes(n, 'big')
    return out


def load_db_txt():
    """db.txt: 'table N', 'cols s1 s2..', 'row v1 v2..', 'repeat COUNT v1 v2..'."""
    tables, cur = {}, None
    for line in read_lines('db.txt'):
        t = line.split('#')[0].split()
        if not t:
            continue
        if t[0] == 'table':
            cur = tables[int(t[1])] = [[], []]
        elif t[0] == 'cols':
            cur[0] = [int(x) for x in t[1:]]
        elif t[0] == 'row':
            cur[1].append([num(x) for x in t[1:]])
        elif t[0] == 'repeat':
            cur[1].extend([[num(x) for x in t[2:]]] * int(t[1]))
        elif t[0] == 'tables':            # tables A..B: empty tables with the given columns
            a, b = int(t[1]), int(t[2])
            for i in range(a, b + 1):
                tables[i] = [[int(x) for x in t[3:]], []]
    return tables


def build_db():
    tables = load_db_txt()
    tables.update(compile_states())
    tables[8] = level_table()
    n = max(tables) + 1
    out = b'\0\0\0' + u8(n)
    for i in range(n):
        sizes, rows = tables[i]
        assert sizes, i                   # never 0 columns: getRowCount divides by it
        out += pack_table(sizes, rows)
    assert len(out) <= 8010, len(out)     # read in one read() into an 8010-byte buffer
    return out


# ---------------------------------------------------------------- screen flow (tables 0..4)

TARGETS = {'back': -4, 'item': -2, 'done': -3, 'quit': -1, 'none': 0}


def compile_states():
    rows0 = [[0, 0xFF00, 0] for _ in range(81)]
    slots = [0] * 64
    bindings, blocks, order = [], {}, []
    current = None

    def word(parts):
        """'[if C] [do A] -> TARGET' -> cond | action<<8 | opcode<<16 (opcode resolved later)."""
        left, _, target = ' '.join(parts).partition('->')
        t = left.split()
        cond = act = 0
        while t:
            k, v = t.pop(0), t.pop(0)
            if k == 'if':
                cond = 128 + int(v[1:]) if v.startswith('!') else int(v)
            elif k == 'do':
                act = int(v)
        return cond, act, target.strip()

    for line in read_lines('states.txt'):
        t = line.split()
        if line.startswith((' ', '\t')):
            blocks[current].append(word(t))
            continue
        if t[0] == 'slot':
            slots[int(t[1])] = int(t[2])
        elif t[0] == 'block':
            current = t[1]
            blocks[current] = []
            order.append(current)
        elif t[0] == 'on':
            bindings.append((int(t[1]), int(t[2]), word(t[3:])))
        elif t[0] == 'state':
            sid, opt = int(t[1]), dict(x.split('=') if '=' in x else (x, '1') for x in t[2:])
            a = lambda k: int(opt.get(k, 0))
            col0 = a('every') | a('leave') << 8 | a('enter') << 16 | a('first') << 24
            col1 = (1 if 'redraw' in opt else 0) | int(opt.get('worker', 255)) << 8 | a('timeout') << 16
            col2 = 0
            if 'page' in opt:
                slot, text = opt['page'].split(':')
                col2 = 1 | int(slot) << 8 | int(text) << 16
            elif 'list' in opt:
                col2 = 2
            rows0[sid] = [col0 - (1 << 32) if col0 >= 1 << 31 else col0, col1, col2]

    def opcode(target):
        if target in TARGETS:
            return TARGETS[target]
        if target in blocks:
            return 81 + order.index(target)
        n = int(target)
        assert 1 <= n <= 80, target
        return n

    def pack(w):
        cond, act, target = w
        v = cond | act << 8 | (opcode(target) & 0xFFFF) << 16
        return v - (1 << 32) if v >= 1 << 31 else v

    starts, words = [], []
    for name in order:
        assert blocks[name][-1][0] == 0, name          # a block ends with an unconditional word
        starts.append([len(words)])
        words += [[pack(w)] for w in blocks[name]]
    keys = [[sid + key * 65536, pack(w)] for sid, key, w in bindings]
    return {0: [[4, 4, 4], rows0], 1: [[1], [[s] for s in slots]],
            2: [[2], starts or [[0]]], 3: [[4], words or [[0]]], 4: [[4, 4], keys]}


# ---------------------------------------------------------------- levels

LEGEND = {
    '.': (0, 0), '#': (10, 0), '=': (3, 0), '~': (9, 0),
    'a': (21, 0), 'b': (22, 0), 'c': (23, 0), 'd': (24, 0),
    'S': (1, 0), 's': (2, 0), '1': (56, 9), '2': (56, 10), '3': (56, 11),
    'B': (62, 0), 'k': (54, 0), 'K': (44, 0),
    'r': (48, 0), 'g': (49, 0), 'b!': (50, 0), 'R': (51, 0), 'G': (52, 0), 'U': (53, 0), 'Y': (52, 7),
    '<': (35, 0), '>': (36, 0), '(': (37, 0), ')': (38, 0),
    '[': (29, 0), ']': (30, 0), '{': (31, 0), '}': (32, 0),
    'D': (41, 0), 'E': (42, 0), 'F': (43, 0),
    'P': (46, 0), 'Q': (47, 0), 'T': (57, 9), '_': (0, 8),
}


def load_levels():
    levels, cur = {}, None
    for line in read_lines('levels.txt'):
        if line.startswith('level '):
            t = line.split()
            opt = dict(x.split('=') for x in t[2:])
            cur = levels[int(t[1])] = (opt, [])
        else:
            cur[1].append(line)
    assert sorted(levels) == list(range(16))
    return levels


def cell(ch, x, y, rows):
    if ch == 'b' and not (0 < x and rows[y][x - 1] == 'a'):
        ch = 'b!'                         # 'b' right of 'a' is rock, otherwise a blue plate
    return LEGEND[ch]


def build_levels():
    out = b''
    for n, (opt, rows) in sorted(load_levels().items()):
        w, h = len(rows[0]), len(rows)
        assert all(len(r) == w for r in rows) and w * h <= 1050 and w < 128 and h < 128, n
        assert sum(r.count('S') + r.count('s') for r in rows) == 1 and '1' in ''.join(rows), n
        cells = [cell(ch, x, y, rows) for y, r in enumerate(rows) for x, ch in enumerate(r)]
        body = bytes([w, h]) + bytes(op for op, p in cells) + bytes(p for op, p in cells)
        out += u16(len(body)) + body
    return out + u16(0)


def level_table():
    rows = []
    for n, (opt, grid) in sorted(load_levels().items()):
        ints = lambda k: [int(x, 0) for x in opt[k].split(',')]
        rows.append([0] + ints('items') + [int(opt['open'])] + ints('req')
                    + [int(opt['opens']), int(opt['teaches']), int(opt['par']), int(opt['tip'])])
    return [[1] * 5 + [4] * 3 + [1] * 2 + [2, 1], rows]


# ---------------------------------------------------------------- audio

def midi(notes, tempo):
    """A type-0 MIDI file: notes = [(pitch or 0 for a rest, length in 1/4 beats)], program 0."""
    ev = b'\x00\xff\x51\x03' + tempo.to_bytes(3, 'big') + b'\x00\xc0\x00'
    delta = 0
    for pitch, length in notes:
        ticks = length * 24
        if pitch:
            ev += varlen(delta) + bytes([0x90, pitch, 100]) + varlen(ticks) + bytes([0x80, pitch, 0])
            delta = 0
        else:
            delta += ticks
    ev += varlen(delta) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def varlen(v):
    out = bytes([v & 0x7F])
    while v > 0x7F:
        v >>= 7
        out = bytes([v & 0x7F | 0x80]) + out
    return out


NOTE = {'c': 0, 'd': 2, 'e': 4, 'f': 5, 'g': 7, 'a': 9, 'b': 11}


def build_audio():
    """audio.txt: 'sound SLOT loop=0|1 priority=P layer=L tempo=US notes...' (notes like c5/2, r/4)."""
    slots = {}
    for line in read_lines('audio.txt'):
        t = line.split('#')[0].split()
        opt = dict(x.split('=') for x in t[2:] if '=' in x)
        notes = []
        for x in t[2:]:
            if '=' in x:
                continue
            name, _, length = x.partition('/')
            pitch = 0 if name == 'r' else 12 * (int(name[-1]) + 1) + NOTE[name[0]] + name[1:-1].count('s')
            notes.append((pitch, int(length or 1)))
        slots[int(t[1])] = (opt, midi(notes, int(opt.get('tempo', 500000))))
    n = max(slots) + 1
    assert n <= 21
    out = b'\0\0\0' + u8(n)
    for i in range(n):
        if i not in slots:
            out += u8(0)
            continue
        opt, data = slots[i]
        # present, looping, priority, layer, format code 0 (MIDI), not compressed, own data
        out += bytes([1, int(opt.get('loop', 0)), int(opt.get('priority', 1)), int(opt.get('layer', 0)), 0, 0, 0xFF])
        out += s32(len(data)) + data
    return out


# ---------------------------------------------------------------- main

def main(outdir):
    os.makedirs(outdir, exist_ok=True)

    def write(name, data):
        with open(os.path.join(outdir, name), 'wb') as f:
            f.write(data)

    glyphs, widths = load_font()
    outfits, images, font_ids = build_sprites(glyphs)
    write('outfits', outfits)
    write('images', images)
    fnt = build_fnt(glyphs, widths, font_ids)
    assert len(fnt) <= 8010
    write('fnt', fnt)
    gmap = glyph_map(glyphs)
    for lang in LANGS:
        write(lang, build_lang(load_strings(lang), gmap))
    write('db', build_db())
    for i, rgb in enumerate([0xFFFFFF, 0xF0F0F0, 0xFFFFFF, 0xA5CF00]):
        write('splash%d.png' % (i + 1), png(128, 160, rgb))
    write('levels', build_levels())
    write('audio', build_audio())
    write('$check', build_check(gmap))


def build_check(gmap):
    """check.txt: 'ID WIDTH HEIGHT FONT HEADERFONT KIND' per line (9-byte records, end -1)."""
    out = b''
    for line in read_lines('check.txt'):
        t = [int(x) for x in line.split('#')[0].split()]
        out += struct.pack('>hHHBBb', *t)
    return out + struct.pack('>h', -1)


if __name__ == '__main__':
    if len(sys.argv) != 2:
        sys.exit('usage: genres.py OUTDIR')
    main(sys.argv[1])
