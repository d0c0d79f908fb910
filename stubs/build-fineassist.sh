#!/bin/sh
# Builds the stand-in FineAssist agent (stubs/fineassist.c) into target/native/libFineAssist.so,
# the path the tests pass as the fr.fineassist system property.
set -e
cd "$(dirname "$0")/.."
# the headers of $JDK_HOME, else of the JDK behind javac on the PATH
JDK="${JDK_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
    -o target/native/libFineAssist.so stubs/fineassist.c
