#!/usr/bin/env python3
"""Makes the resource bundle under src/main/resources: /resources.dat and every file it names.

The layouts are the ones the loaders read (ResourceManager.init, FontCache.load, SoundManager.load,
StringTable.load and loadTable, FrameAnimator.loadAnimations). Art and sounds are blank
placeholders. The build does not run this script; its output is committed.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# Resource names by index. Index 1 has no file: the menu keeps the saved progress in the record
# store that ResourceManager falls back to for it.
NAMES = ["/strings.dat", "progress", "/music.wav", "/anim.dat", "/effect.wav",
         "/sheet.png", "/rider.png", "/board.png", "/scenery.png"]
STRINGS, SAVE, MUSIC, ANIMATIONS, EFFECT, SHEET, RIDER, BOARD, SCENERY = range(9)

STRING_TEXTS = {
    0: "Select", 1: "Exit", 2: "Loading...", 3: "Coin!", 4: "OK", 5: "On", 6: "Off", 7: "Music: ",
    8: "Quit the game?", 9: "Yes", 10: "No", 11: "Main menu",
    14: "Beginner", 13: "Amateur", 15: "Pro", 16: "Master", 12: "Legend",
    17: "Back", 18: "Coins: ", 19: "Two players", 20: "Turn: ", 21: "Level: ",
    22: "Level 1: ", 23: "Level 2: ", 24: "Level 3: ", 25: "Average: ",
    26: "Level 1: ", 27: "Level 2: ", 28: "Level 3: ", 29: "Average: ",
    30: "Ride, dive and do tricks for points", 31: "Score: ", 32: "Best score: ", 33: "Time: ",
    34: "Reach the goal to unlock the next difficulty", 35: "Goal: ", 36: "Level: ",
    37: "Last difficulty", 38: "Level 1: ", 39: "Level 2: ", 40: "Level 3: ", 41: "Average: ",
    42: "Unlocked: ", 43: "Every difficulty done!", 44: "Goal missed, try again",
    45: "Again", 46: "Quit", 47: "Left and right steer, fire and up and down start tricks",
    48: "Tricks score points", 49: "Power full: boost!", 50: "Difficulty", 51: "Bonus caught!",
    52: "Crash! Land straight", 53: "Deep dive!", 54: "Watch out for rockets!", 55: "Player setup",
    56: "Combo!", 57: "Flyer caught!", 58: "Good dive", 59: "Great dive", 60: "Perfect dive",
    61: "Round over", 62: "Level over", 63: "Turn over", 64: "Winner!", 65: "Draw!",
    66: "Goal missed", 67: "Resume", 68: "Quit", 69: "Back",
    74: "Free ride", 75: "Hints: ", 76: "Career best", 77: "Career", 78: "Practice best",
    79: "Total", 80: "Practice", 81: "Two players", 82: "Shop", 83: "Records", 84: "Options",
    85: "Exit", 86: "Start", 87: "Coins: ", 88: "Exit the game?",
    92: "Boards", 93: "Plank", 94: "Cruiser", 95: "Glider", 96: "Racer", 97: "Pro board",
    98: "Jet board", 99: "Extras", 100: "Double flyer points", 103: "Boost spin",
    104: "Boost flip", 105: "Boost dive", 106: "Alt. keys: ", 107: "Record", 108: "Score",
    111: "Sound", 116: "Plank", 117: "Cruiser", 118: "Glider", 119: "Racer", 120: "Pro board",
    121: "Jet board", 122: "Name", 123: "Colour 1", 124: "Colour 2", 125: "Colour 3",
    126: "Board", 148: "Locked", 149: "Done", 150: "Edit", 155: "Start",
}
STRING_COUNT = 156

# Image sizes on the blank sheet (resource SHEET), by image index; every other index gets 8 x 8.
SHEET_SIZE = (176, 40)
SHEET_IMAGES = {17: (60, 10), 18: (100, 12), 19: (40, 16), 20: (88, 14), 232: (40, 14), 233: (40, 14)}
for i in range(21, 26):
    SHEET_IMAGES[i] = (176, 20)
for i in list(range(26, 42)) + [214, 215]:
    SHEET_IMAGES[i] = (16, 8)
for i in (43, 44, 50, 51):
    SHEET_IMAGES[i] = (16, 16)
for i in range(45, 49):
    SHEET_IMAGES[i] = (32, 8)
for i in (52, 53):
    SHEET_IMAGES[i] = (16, 4)
for i in range(224, 229):
    SHEET_IMAGES[i] = (10, 10)
RIDER_SIZE = (16, 16)
BOARD_SIZE = (16, 4)
IMAGE_COUNT = 239

# Animation ids the play screen starts; every animation gets FRAMES frames of 100 ms.
ANIMATION_COUNT = 80
FRAMES = 4
FRAME_MS = 100

# Six system fonts: face, style, size (MIDP Font constants), leading, baseline.
FONTS = [(0, 1, 8, 0, 11), (0, 0, 8, 0, 11), (0, 0, 0, 0, 13), (0, 1, 0, 0, 13),
         (0, 0, 8, 0, 11), (0, 1, 8, 0, 11)]
LOCALES = [("en", "English")]


def utf(text):
    """Java's modified UTF-8, as DataOutputStream.writeUTF writes it."""
    data = bytearray()
    for ch in text:
        c = ord(ch)
        if 0 < c < 0x80:
            data.append(c)
        elif c < 0x800:
            data += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            data += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return struct.pack(">H", len(data)) + bytes(data)


def short_string(text):
    data = text.encode("ascii")
    return bytes([len(data)]) + data


def png(width, height, color_type, rows, palette=None):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + bytes(row) for row in rows)
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, color_type, 0, 0, 0))
    if palette:
        data += chunk(b"PLTE", bytes(palette))
    return data + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def indexed(size, colours, bands):
    """A palette image whose rows are filled in bands with the given palette indexes."""
    width, height = size
    rows = [[bands[y * len(bands) // height]] * width for y in range(height)]
    return png(width, height, 3, rows, [200, 40, 40] * colours)


def wav(millis):
    samples = 8000 * millis // 1000
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    return (b"RIFF" + struct.pack("<I", 36 + samples) + b"WAVE" + b"fmt " + struct.pack("<I", 16) + fmt
            + b"data" + struct.pack("<I", samples) + b"\x80" * samples)


def strings_table():
    texts = [STRING_TEXTS.get(i, "") for i in range(STRING_COUNT)]
    return utf("".join(texts)) + utf("".join(chr(len(t)) for t in texts))


def animations():
    data = bytearray([ANIMATION_COUNT])
    for n in range(ANIMATION_COUNT):
        data += struct.pack("<hh", 0, FRAME_MS) + bytes([FRAMES])
        for f in range(FRAMES):
            # The rider, one of the 16 headings 70..85, above its board 127.
            data += bytes([2, 70 + n % 16, 256 - 8, 256 - 16, 127, 256 - 8, 0])
    return bytes(data)


def font_cache():
    regions = []
    indices = []
    for i in range(IMAGE_COUNT):
        if i == 42:
            indices.append(3)  # slot 3 drawn whole
            continue
        if 70 <= i <= 85:
            slot, size = 1, RIDER_SIZE
        elif i == 127:
            slot, size = 2, BOARD_SIZE
        else:
            slot, size = 0, SHEET_IMAGES.get(i, (8, 8))
        indices.append(4 + len(regions))
        regions.append((slot, 0, 0, size[0], size[1], 0, 0, size[0], size[1]))
    data = struct.pack(">iH", 5242880, len(indices)) + struct.pack(">%dh" % len(indices), *indices)
    slots = [(SHEET, False), (RIDER, True), (BOARD, True), (SCENERY, True)]
    data += struct.pack(">H", len(slots)) + b"".join(struct.pack(">H?", r, p) for r, p in slots)
    data += struct.pack(">H", len(regions)) + b"".join(struct.pack(">9h", *r) for r in regions)
    data += struct.pack(">H", len(FONTS))
    for face, style, size, leading, baseline in FONTS:
        data += struct.pack(">bbbhh", face, style, size, leading, baseline)
    return data + struct.pack(">HH", 0, 0)


def bundle():
    data = bytes(3) + struct.pack(">H", len(NAMES)) + b"".join(short_string(n) for n in NAMES)
    data += font_cache()
    # Five sounds, each in its own player slot: 0 the music, 1..4 the effects; format 0 is WAV.
    data += struct.pack(">H5h", 5, 0, 1, 2, 3, 4)
    data += struct.pack(">H", 5) + b"".join(struct.pack(">HB", r, 0) for r in (MUSIC, EFFECT, EFFECT, EFFECT, EFFECT))
    data += struct.pack(">HBH", STRINGS, 1, STRING_COUNT)
    data += struct.pack(">HB", 0, len(LOCALES))
    for key, name in LOCALES:
        data += short_string(key) + utf(name)
    return data


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        "resources.dat": bundle(),
        NAMES[STRINGS]: strings_table(),
        NAMES[MUSIC]: wav(1000),
        NAMES[EFFECT]: wav(100),
        NAMES[ANIMATIONS]: animations(),
        NAMES[SHEET]: png(SHEET_SIZE[0], SHEET_SIZE[1], 6, [[0] * 4 * SHEET_SIZE[0]] * SHEET_SIZE[1]),
        # The rider's 64 colours are tinted in three ranges; its bands use one colour of each.
        NAMES[RIDER]: indexed(RIDER_SIZE, 64, [0, 8, 43]),
        NAMES[BOARD]: indexed(BOARD_SIZE, 16, [0, 3]),
        NAMES[SCENERY]: indexed((8, 8), 4, [0]),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name.lstrip("/")), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
