#!/usr/bin/env bash
# Builds the native stand-ins into shared libraries: build.sh OUT_DIR JAVA_HOME
set -e
out="$1"
jdk="$2"
src="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$out"
cc=(gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -I"$src")
core=("$src/face_core.c" "$src/image.c")
"${cc[@]}" -o "$out/libFaceMatchV72.so" "$src/facedetect_jni.c" "${core[@]}" -lm -lpthread
cp "$out/libFaceMatchV72.so" "$out/libFaceMatchV811.so"
"${cc[@]}" -o "$out/libTHIDFaceSDK.so" "$src/thid_jni.c" "${core[@]}" -lm
"${cc[@]}" -o "$out/libinputuvc_jni.so" "$src/uvc_jni.c" "$src/image.c" -lpthread
for name in THIDWrapper EightBitGemm DeepV817 THIDDeepFeatExtract_int8 DNN_Engine HardInfo; do
    "${cc[@]}" -o "$out/lib$name.so" "$src/empty.c"
done
