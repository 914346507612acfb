#!/bin/bash
# Builds libnative-lib.so against Debian's libnode and lays out target/plugin/node, the app's Plugins/node folder.
# Usage: build.sh JAVA_HOME (Maven runs it before the tests).
set -e
cd "$(dirname "$0")/../../.."
lib=/usr/lib/$(uname -m)-linux-gnu
deb=target/deb
out=target/plugin/node/$([ "$(uname -m)" = aarch64 ] && echo arm64-v8a || echo armeabi-v7a)
if [ ! -e $deb/usr/include/node/node.h ]; then
  # libnode108 conflicts with the machine's nodejs: unpacked here, not installed.
  apt-get update -q
  apt-get install -y -q libc-ares2 node-acorn node-cjs-module-lexer node-undici
  mkdir -p $deb
  (cd $deb && apt-get download libnode108 libnode-dev libuv1-dev)
  for f in $deb/*.deb; do dpkg -x "$f" $deb; done
fi
mkdir -p $out
g++ -std=c++17 -O2 -shared -fPIC -o $out/libnative-lib.so src/main/cpp/native-lib.cpp \
  -I"$1/include" -I"$1/include/linux" -I$deb/usr/include/node -I$deb/usr/include \
  $deb$lib/libnode.so.108 -pthread
# Links, not copies, so that the loader sees the libraries it already has as the same ones.
ln -sf "$(readlink -f $deb$lib/libnode.so.108)" $out/libnode.so
ln -sf "$(readlink -f $lib/libstdc++.so.6)" $out/libc++_shared.so
cp src/main/node/main.js target/plugin/node/
