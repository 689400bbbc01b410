#!/usr/bin/env bash
# Unpacks the .aar libraries copied into TARGET/aars: each classes.jar (and libs/*.jar) into
# TARGET/classes, each res/ into TARGET/res/NAME rewritten for Debian's aapt (v1), and the package
# of each library that has resources into TARGET/res-packages.txt.
set -euo pipefail
target=$1
rm -rf "$target/res" "$target/unpacked"
mkdir -p "$target/classes" "$target/res" "$target/unpacked"
: > "$target/res-packages.txt"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    rm -rf "$dir"/res/*-v3[0-9]
    find "$dir/res" -name '*.xml' -exec perl -0pi -e '
      s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
      s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g;
      s/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
    ' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec perl -pi -e 's/="\@id\//="\@+id\//g' {} +
    mv "$dir/res" "$target/res/$name"
    perl -ne 'print "$1\n" if /package="([^"]+)"/' "$dir/AndroidManifest.xml" >> "$target/res-packages.txt"
  fi
done
