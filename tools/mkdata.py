#!/usr/bin/env python3
# Writes the game's data and placeholder art into src/main/resources:
# the track, the car specs, the animation tables (anim0..anim5.bin) and the sprite
# sheets (*.spr) in SpriteSheet's own format. The art is placeholder: plain
# one-colour frames, magenta where a frame is transparent.
import os, struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
MAGENTA = 0xFF0F


def put(name, data):
	with open(os.path.join(OUT, name), 'wb') as f:
		f.write(data)


def sheet(palettes, frames):
	"""palettes: lists of 4444 colours; frames: (w, h, [palette index per pixel])."""
	data, sizes = b'', []
	for w, h, px in frames:
		enc, i = b'', 0
		while i < len(px):
			n = 1
			while i + n < len(px) and px[i + n] == px[i] and n < 16:
				n += 1
			enc += bytes([((n - 1) << 4) | px[i]])
			i += n
		sizes.append(len(enc))
		data += enc
	out = struct.pack('>iBi', 0x00080000 | 0x00200000, 4, len(data))
	out += struct.pack('>BB', len(palettes), len(palettes[0]))
	for pal in palettes:
		out += b''.join(struct.pack('>H', c) for c in pal)
	out += data + struct.pack('>H', len(frames))
	out += b''.join(struct.pack('>BB', w, h) for w, h, px in frames)
	out += b''.join(struct.pack('>h', n) for n in sizes)
	return out


def rect(w, h, c=1, holes=()):
	"""A one-colour frame; holes are (x, y, w, h) left transparent (index 0)."""
	px = [c] * (w * h)
	for hx, hy, hw, hh in holes:
		for y in range(hy, hy + hh):
			for x in range(hx, hx + hw):
				px[y * w + x] = 0
	return (w, h, px)


def anims(frames, sizes, seqs=()):
	"""frames: lists of parts (sheet frame, dy, dx, flip); sizes: (w, h) of the sheet's
	frames; seqs: animations, each a list of (frame, ticks)."""
	offs, meta = [0], b''
	for parts in frames:
		for fid, dy, dx, flip in parts:
			meta += struct.pack('>Bbbb', fid, dy, dx, flip)
		offs.append(len(meta))
	rects = b''.join(struct.pack('>bbbb', 0, 0, w, h) for w, h in sizes)
	starts, cols, rows = [0], b'', b''
	for seq in seqs:
		for f, t in seq:
			cols += bytes([f])
			rows += bytes([t])
		starts.append(len(cols))
	shorts = lambda a: struct.pack('>h', len(a)) + b''.join(struct.pack('>h', v) for v in a)
	blob = lambda b: struct.pack('>h', len(b)) + b
	return (shorts(offs) + blob(meta) + blob(rects) + shorts(starts) + blob(cols) + blob(rows)
			+ blob(bytes(2 * len(cols))))


def art():
	# car: frames 0..3 straight, slight, medium and hard turn; 64 x 36 (over 2048 pixels)
	cab = lambda s: rect(64, 36, 1, [(0, 0, 14 + s, 10), (50 + s, 0, 14 - s, 10)])
	car = [cab(0), cab(-3), cab(-6), cab(-9)]
	put('car.spr', sheet([[MAGENTA, 0xFD22, 0xF000], [MAGENTA, 0xF25E, 0xF000]], car))
	# one animation frame per steerLevel 0..6: turn frames mirrored to the right
	put('anim0.bin', anims([[(3 - abs(3 - l), -36, -32, 1 if l > 3 else 0)] for l in range(7)],
						   [(64, 36)] * 4))
	# parts: 5 slots x 3 variants, painted onto the car by SpriteSheet.buildFrames
	slots = [(52, 4, 6, 10), (8, 26, 28, 10), (12, 8, 2, 28), (12, 4, 4, 14), (16, 6, 24, 24)]
	parts, sizes, frames = [], [], []
	for s, (w, h, x, y) in enumerate(slots):
		for v in range(3):
			parts.append(rect(w, h, 1 + v))
			sizes.append((w, h))
	for s, (w, h, x, y) in enumerate(slots):
		for v in range(3):
			for i in range(4):
				p = [(s * 3 + v, y - 36, x - 32, 0)]
				if s in (2, 3):
					p.append((s * 3 + v, y - 36, 64 - x - w - 32, 0))
				frames.append(p)
	put('parts.spr', sheet([[MAGENTA, 0xFFF0, 0xF0F0, 0xF0FF]], parts))
	put('anim1.bin', anims(frames, sizes))
	# effects: wreck poses, dust, sparks, smoke, gravel, flash, flames
	fx = [rect(60, 24, 1), rect(40, 40, 1), rect(24, 8, 2), rect(40, 14, 2), rect(12, 12, 3),
		  rect(30, 20, 4), rect(20, 8, 5), rect(40, 40, 6), rect(6, 10, 7), rect(6, 8, 3),
		  rect(8, 16, 7), rect(8, 14, 3)]
	sz = [(w, h) for w, h, px in fx]
	part = lambda f: [(f, -sz[f][1], -sz[f][0] // 2, 0)]
	frames = [part(f) for f in range(8)] + [[]] * 70 + [part(f) for f in (8, 9, 10, 11, 8, 9, 10, 11)]
	seq = [[(0, 2), (1, 2)] * 3, [(1, 2), (0, 2)] * 3] + [[(2, 2)]] * 6 + [[(2, 2), (3, 2)],
		   [(4, 2), (4, 2)], [(4, 2), (4, 2)], [(2, 2)], [(2, 2)], [(6, 2), (6, 2)], [(6, 2), (6, 2)],
		   [(3, 2), (6, 2)], [(5, 2), (3, 2)], [(3, 2), (5, 2)], [(5, 2), (5, 2)], [(7, 2)]]
	put('fx.spr', sheet([[MAGENTA, 0xF666, 0xFDCA, 0xFFF4, 0xFAAA, 0xF852, 0xFFFF, 0xFF80]], fx))
	put('anim2.bin', anims(frames, sz, seq))
	# ui: nitro gauge, cursor, place badges (1st .. 6th)
	ui = [rect(60, 6, 1), rect(8, 8, 2)] + [rect(16, 16, c) for c in (3, 4, 5, 6, 6, 6)]
	frames = [[(0, 0, 0, 0)], [(1, 0, 0, 0)], []] + [[]] * 12 + [[(b, -16, -8, 0)] for b in range(2, 8)]
	put('ui.spr', sheet([[MAGENTA, 0xF0CF, 0xFFF0, 0xFFC0, 0xFCCC, 0xFC84, 0xF888]], ui))
	put('anim3.bin', anims(frames, [(w, h) for w, h, px in ui], [[(1, 4), (2, 4)]]))
	# the car's shadow, a frame per steerLevel
	put('shadow.spr', sheet([[MAGENTA, 0x8000]], [rect(68, 8, 1)]))
	put('anim4.bin', anims([[(0, -4, -34, 0)]] * 7, [(68, 8)]))
	# objects drawn scaled: 0 oncoming, 1 traffic, 2..6 pickups, 8 rival, 9 rival turning
	objs = [rect(64, 40, c, [(0, 0, 12, 14), (52, 0, 12, 14)]) for c in (1, 2)] + [rect(24, 24, c) for c in (3, 4, 5, 6, 7)] + \
		   [rect(64, 36, 8, [(0, 0, 14, 10), (50, 0, 14, 10)]), rect(64, 36, 9, [(0, 0, 20, 10), (56, 0, 8, 10)])]
	frames = [[(f, 0, 0, 0)] for f in range(7)] + [[]] + [[(7, 0, 0, 0)], [(8, 0, 0, 0)]]
	put('objects.spr', sheet([[MAGENTA, 0xFEEE, 0xFFC0, 0xFC0F, 0xF0FF, 0xF08F, 0xF0F0, 0xF8F8,
							   0xF0A4, 0xF073]], objs))
	put('anim5.bin', anims(frames, [(w, h) for w, h, px in objs]))


def track():
	n = 200
	delta, slope, flags, marks = [0] * n, [0] * n, [0] * n, [0] * n
	event, spx = [-4096] * n, [0] * n
	for a, b, v in ((20, 45, 6), (75, 95, -8), (165, 180, 5)):
		for s in range(a, b):
			delta[s] = v
	for a, b, v in ((36, 48, 30), (48, 60, -30), (130, 140, 20), (140, 150, -20)):
		for s in range(a, b):
			slope[s] = v
	for s in range(100, 120):
		flags[s] = 3                      # walls both sides
	for s in range(120, 128):
		flags[s] = 0x04                   # a lane closed on the left
	for s in range(128, 136):
		flags[s] = 0x10                   # a lane closed on the right
	for s in range(155, 165):
		marks[s] = 208                    # a deadly edge
	event[4] = -0x7000 + 3                # 0x9003: traffic every 3000 / 4096 s
	event[98] = -0x7000 + 4095            # 0x9fff: traffic off
	event[136] = -0x7000 + 2
	event[190] = -0x7000 + 4095
	event[62] = 0x3000                    # an obstacle line
	event[82] = 0x3800                    # the same, flipped
	event[96] = -0x5000 + 1               # 0xb001: fade to dusk
	event[196] = -0x5000 + 0              # 0xb000: back to day
	for s, t, x in ((10, 1, 150), (14, 3, -150), (66, 0, 150), (70, 4, -150), (140, 2, 150),
					(144, 1, -150), (170, 4, 150)):
		event[s], spx[s] = t, x
	head = [0] * 19
	head[8], head[9], head[18] = 600, 150, n
	out = struct.pack('>B', len(head)) + b''.join(struct.pack('>h', v) for v in head)
	out += struct.pack('>BhhBB', 4, 300, -450, 0x3, 2)
	for s in range(n):
		out += struct.pack('>bbBBhh', delta[s], slope[s], flags[s], marks[s], event[s], spx[s])
	lines = [[-600, -150]]
	out += struct.pack('>B', len(lines))
	for l in lines:
		out += struct.pack('>B', len(l)) + b''.join(struct.pack('>h', v) for v in l)
	put('track.bin', out)


def cars():
	# drag, topSpeed (acceleration), gearSpeeds, curveSpeeds, stats, steerLimit, slots, exhaust
	kmh = lambda v: v * 4096 * 10 // 36
	specs = [(163840, 1600, [0, kmh(200), kmh(250), kmh(290)], 1100, 700, 100, 900),
			 (204800, 2200, [0, kmh(190), kmh(235), kmh(270)], 800, 500, 92, 1100),
			 (163840, 1600, [0, kmh(130), kmh(130), kmh(130)], 1000, 1000, 96, 600)]
	out = struct.pack('>B', len(specs))
	for drag, top, gears, sin, sout, half, steer in specs:
		out += struct.pack('>ii', drag, top) + b''.join(struct.pack('>i', g) for g in gears)
		curve = [0, kmh(60), kmh(120), kmh(180), kmh(240)]
		out += struct.pack('>B', len(curve)) + b''.join(struct.pack('>i', c) for c in curve)
		stats = [sin, sout, 0, 0, half + 8, half + 4, half, half + 4, half + 8, 450, 1, 2]
		out += b''.join(struct.pack('>h', v) for v in stats) + struct.pack('>iBB', steer, 0, 1)
		for l in range(7):
			out += struct.pack('>bbbbb', 0, -20 + l, -2, 14 + l, -2)
	put('cars.bin', out)


if __name__ == '__main__':
	os.makedirs(OUT, exist_ok=True)
	art()
	track()
	cars()
