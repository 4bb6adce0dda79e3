# Part of the sound-card stand-in (see asoundrc beside it): copies the PCM that ALSA pipes in
# to the output file at the line's real byte rate. A pause is not caught up in a burst.
# Usage: pace.py RATE CHANNELS BITS OUTFILE
import sys
import time

rate, channels, bits = (int(a) for a in sys.argv[1:4])
bytes_per_s = rate * channels * bits / 8
with open(sys.argv[4], "ab") as out:
    due = time.monotonic()
    while True:
        b = sys.stdin.buffer.read1(4096)
        if not b:
            break
        out.write(b)
        out.flush()
        due = max(due, time.monotonic()) + len(b) / bytes_per_s
        time.sleep(max(0.0, due - time.monotonic()))
