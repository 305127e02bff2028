#!/usr/bin/env python3
"""Writes the episode library's sample transcripts (src/main/assets/transcripts.tfft), one for each episode
of assets/episodes.json in its order: the form TranscriptStore reads. Header "TFFT0001", the entry count,
then per entry four little-endian ints (offset from the end of the table, compressed size, size, line
count); each entry is raw deflate of its line records (start in seconds, offset of the line's text) and
then the text. Run from the project: python3 stubs/data/transcripts.py > src/main/assets/transcripts.tfft"""
import struct, sys, zlib

TRANSCRIPTS = [
    [(0, "Welcome to the first episode. Today we talk about recording at home."),
     (12, "A quiet room matters more than an expensive microphone."),
     (31, "Hang a blanket behind you and the echo is gone.")],
    [(0, "This week we edit a video on a phone, start to finish."),
     (18, "Cut the silences first, then the mistakes."),
     (40, "Export at the size you recorded and the picture stays sharp.")],
    [(0, "Our guest explains how public domain footage can be reused."),
     (22, "Anything a federal agency films is free to use, with a few exceptions."),
     (47, "Always keep a note of where each clip came from.")],
]

table, blobs = b"", b""
for lines in TRANSCRIPTS:
    records, text = b"", b""
    for seconds, line in lines:
        records += struct.pack("<ii", seconds, len(text))
        text += line.encode() + b"\n"
    raw = records + text
    packer = zlib.compressobj(9, zlib.DEFLATED, -15)
    packed = packer.compress(raw) + packer.flush()
    table += struct.pack("<iiii", len(blobs), len(packed), len(raw), len(lines))
    blobs += packed
sys.stdout.buffer.write(b"TFFT0001" + struct.pack("<i", len(TRANSCRIPTS)) + table + blobs)
