#!/bin/sh
# Remakes the sample songs in this folder (the device's Music folder) from sox tones with lame.
# Usage: sh stubs/music/make.sh   (needs Debian's sox and lame)
set -e
cd "$(dirname "$0")"
song() { # file seconds frequency title artist album year track genre
	mkdir -p "$(dirname "$1")"
	sox -n -r 8000 -c 1 -b 16 /tmp/tone.wav synth "$2" sine "$3" vol 0.5
	lame --quiet -m m -b 8 --resample 8 --add-id3v2 --tt "$4" --ta "$5" --tl "$6" --ty "$7" --tn "$8" --tg "$9" /tmp/tone.wav "$1"
}
song morning.mp3        2 440 "Morning Light" "Ana Sol"   "Daylight"    2015 1 Pop
song afternoon.mp3      1 494 "Afternoon"     "Ana Sol"   "Daylight"    2015 2 Pop
song river_bend.mp3     3 330 "River Bend"    "Bo Rivers" "River Songs" 2020 1 Folk
song stone_bridge.mp3   2 392 "Stone Bridge"  "Bo Rivers" "River Songs" 2020 2 Folk
song Night/moonrise.mp3 2 262 "Moonrise"      "Ana Sol"   "Night Sky"   2018 1 Ambient
song Night/starfall.mp3 1 523 "Starfall"      "Ana Sol"   "Night Sky"   2018 2 Ambient
rm -f /tmp/tone.wav
