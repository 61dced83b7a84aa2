#!/usr/bin/env python3
"""Builds the game's resources from the text inputs under data/ (see data/README.txt).

Writes into src/main/resources/ (the classpath root): the archives /m.pak, /co and the level
packs, the .dat animations, blank PNG placeholders and silent sounds. Stdlib only.
"""
import os, struct, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, 'data')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
BOM = b'\xef\xbb\xbf'  # loadString drops the first decoded character
PACKS = [('co', 'co'), ('l1', 'l1.pak'), ('l2', 'l2.pak'), ('l3', 'l3.pak')]  # data dir, resource
TILES = {'.': (1, 0), '#': (2, -2), 'D': (3, 0), 'X': (4, 0)}  # map char: (tile byte, flag byte)


def lines(path, comment):
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.strip()
            if line and not line.startswith(comment):
                yield line


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def pack(entries):
    """PackedResources: total size, index size, count, index (size + name + CR each, then one
    byte that is never read as a name), entries stored back to back."""
    index = b''.join(struct.pack('>i', len(d)) + n.encode() + b'\r' for n, d in entries) + b'\0'
    body = b''.join(d for n, d in entries)
    for n, d in entries:
        assert len(d) < 32768 and d[:3] != bytes([10, 11, 12]), n  # stored, under 32 KiB
    return struct.pack('>iii', 12 + len(index) + len(body), len(index), len(entries)) + index + body


def script(path):  # one command a line; '#' lines are comments and are not copied
    return BOM + '\r\n'.join(lines(path, '#')).encode('utf-8')


def game_map(path):
    """Header (columns, rows, 16, 16), per cell row by row a tile and a flag byte, then the event
    table: count, then per event a 2-byte cell index x + y * columns, name length, name."""
    rows, events = [], []
    for line in lines(path, '//'):
        if line.startswith('event '):
            x, y, name = line.split()[1:]
            events.append((int(x), int(y), name))
        else:
            rows.append(line)
    w, h = len(rows[0]), len(rows)
    out = bytearray([w, h, 16, 16])
    for row in rows:
        assert len(row) == w, path
        for c in row:
            out += struct.pack('bb', *TILES[c])
    out.append(len(events))
    for x, y, name in events:
        out += struct.pack('>HB', x + y * w, len(name)) + name.encode()
    return bytes(out)


def sprites():
    """spr.spr: count, then per type 14 big-endian shorts (the first unused); spr.sps: label|file|."""
    recs = [l.split() for l in lines(os.path.join(DATA, 'sprites.txt'), '#')]
    spr = struct.pack('>H', len(recs))
    for i, r in enumerate(recs):
        assert int(r[0]) == i and len(r) == 16, r
        spr += struct.pack('>14H', 0, *map(int, r[3:]))
    sps = BOM + ''.join(r[1] + '|' + r[2] + '|' for r in recs).encode()
    return spr, sps


def animations():
    """Animation.load: 0, frame count, rects (x y w h bytes), frames (0, part count, parts of
    rect/flags/dx/dy, 4 bound and 4 extent bytes), entries (length, pair count, frame/duration
    pairs, flags). Here every frame has one part."""
    sections, cur = {}, None
    for line in lines(os.path.join(DATA, 'anim.txt'), '#'):
        w = line.split()
        if line.startswith('['):
            cur = {'r': [], 'f': [], 'a': {}}
            for name in line.strip('[]').split():
                sections[name] = cur
        elif w[0] == 'use':
            cur['a'].update(sections[w[1]]['a'])
        elif w[0] in 'rf':
            cur[w[0]].append([int(v) for v in w[1:]])
        elif w[0] == 'a':
            pairs = []
            for p in w[2:]:
                fd, _, n = p.partition('*')
                pairs += [tuple(map(int, fd.split(':')))] * int(n or 1)
            cur['a'][int(w[1])] = pairs
    for name, s in sections.items():
        out = struct.pack('>HHH', 0, len(s['f']), len(s['r']))
        for r in s['r']:
            out += bytes(r)
        out += struct.pack('>H', len(s['f']))
        for rect, dx, dy in s['f']:
            rw, rh = s['r'][rect][2:]
            box = struct.pack('bbbb', dx, dy, rw, rh)
            out += struct.pack('>BBBBbb', 0, 1, rect, 0, dx, dy) + box + box
        out += struct.pack('>H', len(s['a']))
        for i in range(len(s['a'])):
            pairs = s['a'][i]
            out += struct.pack('BB', 2 * len(pairs) + 2, len(pairs))
            out += b''.join(bytes(p) for p in pairs) + b'\0'
        write(name, out)


def png(w, h, fills):
    """RGBA PNG: fills are (x, y, w, h, 'rrggbb') rectangles over a transparent image."""
    px = [bytearray(4 * w) for _ in range(h)]
    for x, y, fw, fh, col in fills:
        rgba = bytes.fromhex(col) + b'\xff'
        for row in px[y:y + fh]:
            row[4 * x:4 * (x + fw)] = rgba * fw
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + bytes(r) for r in px)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def images():
    """images.txt: names (a{0-3} expands to a0..a3) WxH colour [x,y,w,h:colour ...]."""
    for line in lines(os.path.join(DATA, 'images.txt'), '#'):
        names, size, col, *rects = line.split()
        w, h = map(int, size.split('x'))
        fills = [(0, 0, w, h, col)] if col != '-' else []
        for r in rects:
            xywh, c = r.split(':')
            fills.append(tuple(map(int, xywh.split(','))) + (c,))
        data = png(w, h, fills)
        for name in names.split(','):
            if '{' in name:
                pre, rng = name.split('{')
                rng, post = rng.split('}')
                a, b = map(int, rng.split('-'))
                for i in range(a, b + 1):
                    write(pre + str(i) + post, data)
            else:
                write(name, data)


def sounds():
    """Silent placeholders: a MIDI file with one empty track, 0.1 s of 8-bit 8 kHz silence."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20\x83\x00\xff\x2f\x00'
    write('0.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
          + b'MTrk' + struct.pack('>I', len(track)) + track)
    pcm = b'\x80' * 800
    wav = (b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt '
           + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data'
           + struct.pack('<I', len(pcm)) + pcm)
    for i in range(1, 5):
        write('%d.wav' % i, wav)


def main():
    os.makedirs(OUT, exist_ok=True)
    spr, sps = sprites()
    write('m.pak', pack([('spr.spr', spr), ('spr.sps', sps)]))
    for src, name in PACKS:
        d = os.path.join(DATA, src)
        entries = []
        for f in sorted(os.listdir(d)):
            if f.endswith('.s'):
                entries.append((f, script(os.path.join(d, f))))
            elif f.endswith('.map'):
                entries.append((f[:-4], game_map(os.path.join(d, f))))
        write(name, pack(entries))
    animations()
    images()
    sounds()


if __name__ == '__main__':
    main()
