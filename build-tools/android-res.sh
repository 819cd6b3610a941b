#!/usr/bin/env bash
# Called by Maven (maven-antrun-plugin, phase generate-sources) after
# maven-dependency-plugin has copied the AARs to target/aar/{main,all}.
#
#  1. installs Debian's aapt + android-framework-res if missing (apt-get)
#  2. unpacks every AAR: classes.jar (+ libs/*.jar) -> target/classes
#     (test-scope-only AARs -> target/test-classes), res/ -> target/aars/<name>/res
#  3. runs aapt over the app's res + all AAR res: writes R.java for the app
#     and for each library package whose classes use their own R
#     (except the packages in R_SKIP), and target/app.ap_ for Robolectric.
#
# usage: android-res.sh <basedir> <build dir>     (env R_SKIP="pkg1 pkg2")
set -euo pipefail

BASE=${1:?basedir}
OUT=${2:?build dir}
R_SKIP=${R_SKIP:-androidx.recyclerview}
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
log() { echo "[android-res] $*"; }

# ---------- 1. tools ----------
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  log "aapt or framework-res.apk missing: apt-get install aapt android-framework-res"
  SUDO=; [ "$(id -u)" -ne 0 ] && SUDO=sudo
  export DEBIAN_FRONTEND=noninteractive
  $SUDO apt-get update -qq
  $SUDO apt-get install -y -qq --no-install-recommends aapt android-framework-res >/dev/null
fi
command -v unzip >/dev/null 2>&1 || { log "unzip missing"; exit 1; }

# ---------- 2. unpack AARs ----------
AARS="$OUT/aars"
mkdir -p "$AARS" "$OUT/classes" "$OUT/test-classes"

# AAR res/ is written for aapt2 and a newer framework; rewrite what Debian's aapt (v1,
# framework-res of API 29) rejects:
#  - <id name="x"/>            (aapt2 shorthand)  -> <item type="id" name="x"/>
#  - <attr name="android:lStar"/> (API 31 attr, androidx.core >= 1.7 styleable ColorStateListItem)
#    -> a local attr "android_lStar": R.styleable.ColorStateListItem_android_lStar keeps its name
fix_res() {
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
}

unpack() {  # $1=aar file  $2=class output dir
  local aar=$1 dest=$2 name dir
  name=$(basename "$aar" .aar)
  dir="$AARS/$name"
  if [ ! -f "$dir/.stamp" ] || [ "$aar" -nt "$dir/.stamp" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -d "$dir/res" ] && fix_res "$dir/res"
    touch "$dir/.stamp"
  fi
  # classes go straight into the output dir that javac and surefire already use
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
  if [ -d "$dir/libs" ]; then
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  fi
  return 0
}

MAIN_AARS=()
for aar in "$OUT"/aar/main/*.aar; do
  [ -f "$aar" ] || continue
  unpack "$aar" "$OUT/classes"
  MAIN_AARS+=("$(basename "$aar" .aar)")
done
for aar in "$OUT"/aar/all/*.aar; do        # test-scope-only AARs (e.g. androidx.test:monitor)
  [ -f "$aar" ] || continue
  [ -f "$OUT/aar/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$OUT/test-classes"
done
log "unpacked ${#MAIN_AARS[@]} main AARs"

# ---------- 3. aapt ----------
RES_ARGS=(-S "$BASE/src/main/res")
EXTRA=(kr.ixtevio.lib.zoneplayer)   # the player library reads its own R
for name in "${MAIN_AARS[@]}"; do
  dir="$AARS/$name"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  case " $R_SKIP " in *" $pkg "*) log "not generating R for $pkg (R_SKIP)"; continue;; esac
  # only packages whose classes read their own R
  # (grep -c, not -q: with pipefail an early grep exit would SIGPIPE unzip and fail the test)
  if [ -f "$dir/classes.jar" ] && \
     [ "$(unzip -p "$dir/classes.jar" | LC_ALL=C grep -ac "${pkg//.//}/R\\$" || true)" != 0 ]; then
    EXTRA+=("$pkg")
  fi
done
EXTRA_PKGS=$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)
log "R also for: $EXTRA_PKGS"

# Packages in R_SKIP ship a hand-written R.java with fixed ids. Pin those ids in aapt's table
# (a generated public.xml) so that e.g. R.dimen.item_touch_helper_* resolve at run time.
# aapt (v1) can pin every type but attr ("First type is not attr!"): attr ids stay aapt's own.
PIN_RES="$OUT/r-pins/res"
rm -rf "$OUT/r-pins"; mkdir -p "$PIN_RES/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  for pkg in $R_SKIP; do
    rjava="$BASE/src/main/java/${pkg//.//}/R.java"
    [ -f "$rjava" ] || continue
    rtxt=$(grep -l "package=\"$pkg\"" "$AARS"/*/AndroidManifest.xml | head -1 | xargs -r dirname)/R.txt
    awk -v rtxt="$rtxt" '
      BEGIN { while ((getline l < rtxt) > 0) { split(l, f, " "); if (f[1] == "int") known[f[2] "/" f[3]] = 1 } }
      /static +(final +)?class +[A-Za-z_]+/ {
        match($0, /class +[A-Za-z_]+/); type = substr($0, RSTART, RLENGTH); sub(/class +/, "", type) }
      type != "attr" && type != "styleable" && match($0, /int +[A-Za-z_0-9]+ *= *(0[xX][0-9a-fA-F]+|[0-9]+) *;/) {
        s = substr($0, RSTART, RLENGTH); sub(/^int +/, "", s); gsub(/[ ;]/, "", s); split(s, kv, "=")
        id = (kv[2] ~ /^0[xX]/) ? kv[2] : sprintf("0x%08x", kv[2])
        if ((type "/" kv[1]) in known) printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, kv[1], id
      }' "$rjava"
  done
  echo '</resources>'
} > "$PIN_RES/values/public.xml"
RES_ARGS=(-S "$PIN_RES" "${RES_ARGS[@]}")   # first -S = base package; app res next (wins over libraries)

GEN="$OUT/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
ASSET_ARGS=()
[ -d "$BASE/src/main/assets" ] && ASSET_ARGS=(-A "$BASE/src/main/assets")

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  --extra-packages "$EXTRA_PKGS" \
  -F "$OUT/app.ap_"
log "wrote $OUT/app.ap_ and R.java under $GEN"
