#!/usr/bin/env python3
"""Writes the placeholder tunes src/main/resources/snd/*: one-note near-silent MIDI files."""
import os, struct

out = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'snd')
for i, name in enumerate(['copyright', 'bg1', 'bg2', 'bg3', 'bg4']):
    note = 60 + i
    # note on at velocity 1, off after 4 beats (4 * 96 ticks as a variable-length 0x83 0x00), end
    track = bytes([0, 0x90, note, 1, 0x83, 0, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    with open(os.path.join(out, name), 'wb') as f:
        f.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)
