#!/bin/bash
# usage: aapt.sh FRAMEWORK_RES MANIFEST RES_DIR ASSETS_DIR AAR_DIR GEN_DIR OUT_AP R_PACKAGE SRC_ASSETS
# Runs aapt (1) once: R.java for the app (in R_PACKAGE, not the manifest package) plus
# R.java for every AAR package that has an R.txt, and the resource apk (.ap_) with assets
# (SRC_ASSETS copied in beside the built ones).
set -euo pipefail
fw="$1"; manifest="$2"; res="$3"; assets="$4"; aars="$5"; gen="$6"; out="$7"; rpkg="$8"
mkdir -p "$gen" "$assets"
cp -r "$9"/. "$assets"/
args=(-S "$res")
extra=""
shopt -s nullglob
for x in "$aars"/*.x; do
  [ -d "$x/res" ] && args+=(-S "$x/res")
  if [ -s "$x/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    extra="$extra:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay \
  --custom-package "$rpkg" ${extra:+--extra-packages "${extra#:}"} \
  -J "$gen" -M "$manifest" "${args[@]}" -A "$assets" -I "$fw" -F "$out"
