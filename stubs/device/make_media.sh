#!/bin/sh
# Fills a storage folder for the device stand-in, as a dashcam's SD card:
# record/ and protect/ hold 2 s H.264 + AAC .avi recordings with their .jpg thumbnails,
# picture/ holds photos. Every frame is a key frame with SPS and PPS in front (-g 1): x264 can't
# write the P slices that the app's playback check takes from the camera's own encoder.
# Usage: make_media.sh <dir>
set -e
dir=${1:?usage: make_media.sh dir}
mkdir -p "$dir/record" "$dir/protect" "$dir/picture"
ff="ffmpeg -v error -y"

video() { # folder name tone
	$ff -f lavfi -i testsrc=size=640x360:rate=15 -f lavfi -i sine=frequency=$3:sample_rate=11025 -t 2 \
		-c:v libx264 -preset veryfast -profile:v baseline -pix_fmt yuv420p -g 1 \
		-c:a aac -b:a 32k -ac 1 "$dir/$1/$2.avi"
	$ff -i "$dir/$1/$2.avi" -frames:v 1 -s 160x90 "$dir/$1/$2.jpg"
}
photo() { # name source
	$ff -f lavfi -i $2=size=640x360 -frames:v 1 "$dir/picture/$1.jpg"
}

video record 2024_01_02_03_04_05 440
video record 2024_01_02_03_07_05 550
video record 2024_01_03_10_00_00 660
video protect 2024_01_02_03_05_05 770
photo 2024_01_02_03_04_30 testsrc
photo 2024_01_03_10_01_00 smptebars
