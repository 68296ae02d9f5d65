#!/bin/sh
# Builds the JNI libraries for the host JVM into $1/jni (gcc + the JDK headers of $2): libsampler
# against Debian's FFmpeg, the libgif stand-in, and links FFmpeg there under the names the app loads.
set -eu
B=$(cd "$(dirname "$0")" && pwd)
T=$1/jni
J="-shared -fPIC -O2 -Wall -I$2/include -I$2/include/linux"
mkdir -p "$T"
gcc $J -o "$T/libsampler.so" "$B/src/main/jni/sampler.c" $(pkg-config --cflags --libs libavformat libavcodec libswscale libavutil)
gcc $J -o "$T/libgif.so" "$B/stubs/jni/gif.c"
for l in avutil-52 avcodec-55 avformat-55 swscale-2; do
    ln -sf "$(readlink -f "$(gcc -print-file-name=lib${l%-*}.so)")" "$T/lib$l.so"
done
