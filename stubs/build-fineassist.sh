#!/bin/sh
# Builds the stand-in FineAssist agent (stubs/fineassist.c) into target/native/libFineAssist.so,
# the path the tests pass as the fr.fineassist system property.
set -e
cd "$(dirname "$0")/.."
JDK="${JDK_HOME:-/usr/lib/jvm/java-17-openjdk-amd64}"
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
    -o target/native/libFineAssist.so stubs/fineassist.c
