#!/usr/bin/env bash
# Android resource + AAR step run by Maven (exec-maven-plugin, phase generate-sources).
#  1. explode every AAR that maven-dependency-plugin copied to target/aar/{main,test}
#  2. put each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test)
#  3. copy library res, expand <macro> (unknown to Debian's aapt2 2.19), aapt2 compile each
#  4. aapt2 link app res + library res against the API-34 framework table (android-all 14's
#     resources.arsc; API 35's uses sparse entries that aapt2 2.19 cannot read), ids pinned to
#     the committed R.java via --stable-ids; check the ids; never write the app's R.java
#  5. write library R classes (symbols from each AAR's R.txt, values from the linked table)
#  6. write com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail

BASE=${1:?basedir}
T=$BASE/target
APP_PKG=${APP_PKG:-com.obneren.aistalk}
APP_R=${APP_R:-$BASE/src/main/java/${APP_PKG//.//}/R.java}
MANIFEST=$BASE/src/main/AndroidManifest.xml
W=$T/aapt
GEN=$T/generated-sources/android-r
MIN_SDK=${MIN_SDK:-24}
TARGET_SDK=${TARGET_SDK:-34}
AAPT2=${AAPT2:-aapt2}

t0=$(date +%s)
rm -rf "$W" "$GEN"
mkdir -p "$W/lib" "$W/res" "$W/flat" "$GEN" "$T/classes" "$T/test-classes"

# ---- 1+2: explode AARs, classes onto the class path --------------------------------------
explode() { # $1 = aar dir, $2 = classes dest
  local aar n d
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename "$aar" .aar); d=$W/lib/$n
    mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$2"; done
    echo "$n" >> "$W/libs-$(basename "$1").txt"
  done
}
explode "$T/aar/main" "$T/classes"
explode "$T/aar/test" "$T/test-classes"
rm -rf "$T/classes/META-INF/versions" "$T/classes/module-info.class" "$T/test-classes/META-INF/versions" "$T/test-classes/module-info.class"

# ---- framework table for -I ------------------------------------------------------------
FW=$T/android-fw
[ -f "$FW/resources.arsc" ] || { echo "missing $FW/resources.arsc (dependency:unpack android-all)"; exit 1; }
(cd "$FW" && jar cfM0 "$W/android.apk" resources.arsc AndroidManifest.xml)

# ---- 3: library res ----------------------------------------------------------------------
LINK_LIBS=()
EXTRA_PKGS=()
while read -r n; do
  d=$W/lib/$n
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  echo "$n $pkg" >> "$W/lib-packages.txt"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    r=$W/res/$n; cp -r "$d/res" "$r"
    # <macro name="x">?attr/y</macro> (aapt2 >= 7.x) -> inline the value, drop the definition
    if grep -rqs '<macro ' "$r"/values*; then
      cat "$r"/values*/*.xml | perl -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g' > "$W/macros-$n.tsv"
      find "$r" -name '*.xml' -print0 | xargs -0 grep -lZ -e '@macro/' -e '<macro ' | \
        xargs -0 -r perl -i -e 'open(M,"<",shift) or die; while(<M>){chomp; my($k,$v)=split/\t/; $m{$k}=$v} close M;
             while(<>){ next if /^\s*<macro /; 1 while s/\@macro\/([A-Za-z0-9_.]+)/exists $m{$1} ? $m{$1} : die "macro $1"/e; print }' "$W/macros-$n.tsv"
    fi
    "$AAPT2" compile --no-crunch --dir "$r" -o "$W/flat/$n.zip"
    LINK_LIBS+=(-R "$W/flat/$n.zip")
  fi
  [ -s "$d/R.txt" ] && EXTRA_PKGS+=("$n:$pkg")
done < "$W/libs-main.txt"

"$AAPT2" compile --no-crunch --dir "$BASE/src/main/res" -o "$W/flat/app.zip"

# ---- 4: link ---------------------------------------------------------------------------
# stable ids from the committed R.java ("public static int name = 0x7f...;" inside "class type")
awk -v pkg="$APP_PKG" '
  /static final class [a-z]+ *\{/ { for (i=1;i<=NF;i++) if ($i=="class") t=$(i+1) }
  /static (final )?int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/ {
    match($0,/int [A-Za-z0-9_]+/); n=substr($0,RSTART+4,RLENGTH-4)
    match($0,/0x[0-9a-fA-F]+/); v=substr($0,RSTART,RLENGTH)
    if (t=="style") gsub("_",".",n)
    print pkg ":" t "/" n " = " v }' "$APP_R" > "$W/stable-ids.txt"

"$AAPT2" link -I "$W/android.apk" --manifest "$MANIFEST" -o "$W/resources.ap_" \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  --auto-add-overlay --no-version-vectors --warn-manifest-validation \
  --stable-ids "$W/stable-ids.txt" --output-text-symbols "$W/R.txt" -A "$BASE/src/main/assets" \
  "${LINK_LIBS[@]}" -R "$W/flat/app.zip"

# every id in the committed R.java must be what the table gave
awk 'FNR==NR { if ($1=="int") v[$2" "$3]=$4; next }
  /static final class [a-z]+ *\{/ { for (i=1;i<=NF;i++) if ($i=="class") t=$(i+1) }
  /static (final )?int [A-Za-z0-9_]+ *= *0x/ {
    match($0,/int [A-Za-z0-9_]+/); n=substr($0,RSTART+4,RLENGTH-4)
    match($0,/0x[0-9a-fA-F]+/); x=tolower(substr($0,RSTART,RLENGTH)); k=t" "n
    if (!(k in v)) { print "R.java: " k " not in resource table"; bad++ }
    else if (tolower(v[k])!=x) { print "R.java: " k " = " x " but table has " v[k]; bad++ }
    ok++ }
  END { if (bad) exit 1; print "R.java ids verified: " ok }' "$W/R.txt" "$APP_R"

# ---- 5: library R classes -----------------------------------------------------------------
for e in "${EXTRA_PKGS[@]}"; do
  n=${e%%:*}; pkg=${e#*:}
  out=$GEN/${pkg//.//}/R.java; mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" -v lib="$n" '
    FNR==NR { k=$2" "$3; t[k]=$1; s=$0; sub(/^[^ ]+ [^ ]+ [^ ]+ /,"",s); val[k]=s; next }
    { k=$2" "$3
      if (!(k in val)) { miss++; next }
      if (!($2 in seen)) { seen[$2]=1; order[++nc]=$2 }
      body[$2]=body[$2] "    public static final " t[k] " " $3 " = " val[k] ";\n" }
    END { print "package " pkg ";\n\n/** Generated from " lib "/R.txt */\npublic final class R {\n  private R() {}"
          for (i=1;i<=nc;i++) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", order[i], order[i], body[order[i]]
          print "}"
          if (miss) print lib ": " miss " R.txt symbols not in table" > "/dev/stderr" }' \
    "$W/R.txt" "$W/lib/$n/R.txt" > "$out"
done

# ---- 6: Robolectric config ---------------------------------------------------------------
cp "$MANIFEST" "$W/AndroidManifest.xml"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$W/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$W/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-res: ${#LINK_LIBS[@]} library res sets, ${#EXTRA_PKGS[@]} library R classes, $(( $(date +%s) - t0 ))s"
