#!/usr/bin/env python3
"""Stand-in for the spectrum analyzer with a tracking generator, for machines that lack the device.

python3 stubs/analyzer.py PATH opens a pseudo-terminal, links PATH to its slave end and serves until
it is killed. Each line ending in "\r\n" is echoed with "\r\n", followed by what the command yields
and "complete\r\n". The receiver sees the generator through a cable that loses 1 dB per GHz.
"""
import os
import sys
import tty

path = sys.argv[1]
master, slave = os.openpty()
tty.setraw(slave)
if os.path.lexists(path):
    os.remove(path)
os.symlink(os.ttyname(slave), path)

generator_on = False
level = 0.0
pending = b""
while True:
    pending += os.read(master, 4096)
    while b"\r\n" in pending:
        line, pending = pending.split(b"\r\n", 1)
        words = line.decode("ascii", "replace").split()
        reply = line + b"\r\n"
        if words[:1] == ["gon"]:
            generator_on = True
        elif words[:1] == ["sga"]:
            level = (int(words[1]) - 10000) / 100 - 15
        elif words[:1] == ["scn22"]:
            start, stop, step = int(words[1]), int(words[2]), int(words[3])
            for frequency in range(start, stop + 1, step):
                dbm = level - frequency / 1e9 if generator_on else -90.0
                raw = round(800 - 10 * dbm)
                reply += bytes([(raw >> 8) & 7, raw & 255])
            reply += b"\r\n"
        os.write(master, reply + b"complete\r\n")
