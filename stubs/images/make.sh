#!/bin/sh
# Remakes cover.png: a 64x64 solid teal square (the picture on the device's Pictures folder).
cd "$(dirname "$0")"
python3 - <<'PY'
import struct, zlib
def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
size = 64
rows = b"".join(b"\0" + b"\x00\x80\x80" * size for _ in range(size))
png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)) \
    + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b"")
open("cover.png", "wb").write(png)
PY
