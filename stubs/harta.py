#!/usr/bin/env python3
"""Stand-in for the update site's offline map: writes a tiny mapsforge binary map (format
version 3, after the public "Mapsforge Binary Map File Format" specification) of a few streets
and a park around the seed orders. Usage: harta.py OUTPUT.map"""
import math
import struct
import sys

BASE_ZOOM, MIN_ZOOM, MAX_ZOOM = 14, 0, 21
WAY_TAGS = ["highway=primary", "highway=residential", "leisure=park"]
# (tag ids, nodes as (lat, lon) in degrees)
WAYS = [
    ([0], [(46.7700, 23.5780), (46.7700, 23.6000)]),
    ([1], [(46.7640, 23.5850), (46.7760, 23.5850)]),
    ([1], [(46.7640, 23.5930), (46.7760, 23.5930)]),
    ([2], [(46.7720, 23.5870), (46.7740, 23.5870), (46.7740, 23.5910), (46.7720, 23.5910), (46.7720, 23.5870)]),
]


def vbe_u(n):
    out = bytearray()
    while n >= 0x80:
        out.append((n & 0x7F) | 0x80)
        n >>= 7
    return bytes(out) + bytes([n])


def vbe_s(n):
    sign, n, out = (0x40 if n < 0 else 0), abs(n), bytearray()
    while n >= 0x40:
        out.append((n & 0x7F) | 0x80)
        n >>= 7
    return bytes(out) + bytes([n | sign])


def text(s):
    b = s.encode("utf-8")
    return vbe_u(len(b)) + b


def micro(degrees):
    return int(round(degrees * 1e6))


def tile_x(lon):
    return int((lon + 180) / 360 * (1 << BASE_ZOOM))


def tile_y(lat):
    r = math.radians(lat)
    return int((1 - math.log(math.tan(r) + 1 / math.cos(r)) / math.pi) / 2 * (1 << BASE_ZOOM))


def tile_lat(y):
    return math.degrees(math.atan(math.sinh(math.pi * (1 - 2 * y / (1 << BASE_ZOOM)))))


def tile_lon(x):
    return x / (1 << BASE_ZOOM) * 360 - 180


def main(path):
    lats = [p[0] for _, nodes in WAYS for p in nodes]
    lons = [p[1] for _, nodes in WAYS for p in nodes]
    bbox = (min(lats), min(lons), max(lats), max(lons))
    left, right, top, bottom = tile_x(bbox[1]), tile_x(bbox[3]), tile_y(bbox[2]), tile_y(bbox[0])

    tiles = []
    for y in range(top, bottom + 1):
        for x in range(left, right + 1):
            origin = (micro(tile_lat(y)), micro(tile_lon(x)))
            ways = b""
            for tags, nodes in WAYS:
                data = struct.pack(">H", 0xFFFF) + bytes([(5 << 4) | len(tags)])
                data += b"".join(vbe_u(t) for t in tags) + bytes([0]) + vbe_u(1) + vbe_u(len(nodes))
                prev = origin
                for lat, lon in nodes:
                    data += vbe_s(micro(lat) - prev[0]) + vbe_s(micro(lon) - prev[1])
                    prev = (micro(lat), micro(lon))
                ways += vbe_u(len(data)) + data
            zoom_table = vbe_u(0) + vbe_u(len(WAYS)) + (vbe_u(0) + vbe_u(0)) * (MAX_ZOOM - MIN_ZOOM)
            tiles.append(zoom_table + vbe_u(0) + ways)

    index, offset = b"", 5 * len(tiles)
    for t in tiles:
        index += struct.pack(">Q", offset)[3:]
        offset += len(t)
    subfile = index + b"".join(tiles)

    def header(start):
        h = struct.pack(">i", 3) + struct.pack(">q", start + len(subfile)) + struct.pack(">q", 1700000000000)
        h += struct.pack(">iiii", *(micro(v) for v in bbox)) + struct.pack(">h", 256) + text("Mercator")
        h += bytes([0]) + struct.pack(">h", 0) + struct.pack(">h", len(WAY_TAGS))
        h += b"".join(text(t) for t in WAY_TAGS)
        h += bytes([1, BASE_ZOOM, MIN_ZOOM, MAX_ZOOM]) + struct.pack(">qq", start, len(subfile))
        return b"mapsforge binary OSM" + struct.pack(">i", len(h)) + h

    start = len(header(0))
    with open(path, "wb") as f:
        f.write(header(start) + subfile)


if __name__ == "__main__":
    main(sys.argv[1])
