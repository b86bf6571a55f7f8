#!/usr/bin/env python3
"""Stand-in for the servo controller board: a device, not rebuilt here.

It makes a pseudo-terminal, links its far end where the serial library lists ports on Linux
(/dev/ttyUSB0, or the path given as the first argument), and serves the near end: it reads the
commands that the two sketches write (tokens ended by '.', and a bare '!'), keeps the board's
state from them, answers each with a text line and prints every command on this console.

    sudo python3 stubs/controller_board.py [/dev/ttyUSB0]
"""
import os
import signal
import sys
import tty

CHANNELS = 16


def csv(values):
    return ",".join(str(v) for v in values)


class Board:
    def __init__(self):
        self.reset()

    def reset(self):
        self.freq = 50              # SF: PWM frequency
        self.sel = 0                # ST: selected channel
        self.low = [500] * CHANNELS  # SL: lower limits
        self.val = [1500] * CHANNELS  # SV / SA: values
        self.up = [2400] * CHANNELS   # SU: upper limits
        self.on = [True] * CHANNELS   # SD: selected channel's output off
        self.lx_sel = 0             # LT: selected LX-16A servo
        self.lx_val = [0] * CHANNELS  # LV: LX-16A positions
        self.oe = 1                 # SO: output enable pin (1 = outputs off)
        self.joy = [0, 0]           # JX / JY: joystick channels

    def handle(self, token):
        """Applies one command and returns the text lines to answer it with."""
        if token == "!":
            self.reset()
            return ["RESET: defaults loaded"]
        name, arg = token[:2], token[2:]
        if name == "SE":
            return ["Controller stand-in",
                    "#F:" + str(self.freq),
                    "#L:" + csv(self.low),
                    "#R:" + csv(self.val),
                    "#U:" + csv(self.up)]
        try:
            v = int(arg)
        except ValueError:
            v = None
        if name == "SD":
            self.on[self.sel] = False
        elif name == "XX":
            print("program exited (XX)", flush=True)
        elif v is not None:
            if name == "SF":
                self.freq = v
            elif name == "ST" and 0 <= v < CHANNELS:
                self.sel = v
            elif name in ("SV", "SA"):
                self.val[self.sel] = v
                self.on[self.sel] = True
            elif name == "SL":
                self.low[self.sel] = v
            elif name == "SU":
                self.up[self.sel] = v
            elif name == "LT" and 0 <= v < CHANNELS:
                self.lx_sel = v
            elif name == "LV":
                self.lx_val[self.lx_sel] = v
            elif name == "SO":
                self.oe = v
            elif name == "JX":
                self.joy[0] = v
            elif name == "JY":
                self.joy[1] = v
        return [(name + " " + arg).strip()]


def tokens(buffer):
    """Splits complete commands off the buffer; returns them and the unfinished rest."""
    found, current = [], ""
    for ch in buffer:
        if ch == "!" and not current:
            found.append("!")
        elif ch == ".":
            found.append(current)
            current = ""
        elif not ch.isspace():
            current += ch
    return found, current


def main():
    link = sys.argv[1] if len(sys.argv) > 1 else "/dev/ttyUSB0"
    if os.path.exists(link) and not os.path.islink(link):
        sys.exit(link + " is a real device; name another path")
    master, slave = os.openpty()
    tty.setraw(slave)               # the far end stays open here, so a program may close and reopen it
    if os.path.islink(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("controller stand-in on " + link + " -> " + os.ttyname(slave), flush=True)
    board, rest = Board(), ""
    try:
        while True:
            found, rest = tokens(rest + os.read(master, 1024).decode("ascii", "replace"))
            if not found:
                continue
            print("rx: " + "".join(t if t == "!" else t + "." for t in found), flush=True)
            for token in found:
                for line in board.handle(token):
                    os.write(master, (line + "\n").encode("ascii"))
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(link)


if __name__ == "__main__":
    main()
