#!/bin/bash
# Called by exec-maven-plugin in generate-sources: aapt.sh <basedir> <builddir>
set -euo pipefail
BASE=$1; T=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AARS=$T/aars; GEN=$T/generated-sources/aapt
rm -rf "$AARS" "$T/aars-test" "$GEN"; mkdir -p "$AARS" "$GEN" "$T/classes"

# 1. unzip each AAR (copied by maven-dependency-plugin to $T/aar) into its own folder;
#    put its classes.jar (+ libs/*.jar) content into target/classes -> on compile & test class path
for f in "$T"/aar/*.aar; do
  d=$AARS/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*'
  done
done

# test-only AARs (in aar-test but not in aar): classes into target/test-classes
mkdir -p "$T/test-classes"
for f in "$T"/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$f")" ] && continue
  d=$T/aars-test/$(basename "$f" .aar); mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$T/test-classes" -x 'META-INF/*'
  done
done

# 2. make the AAR resources digestible for aapt v1 + API-29 framework-res
cd "$AARS"
#  a) qualifier folders for API >= 30 (reference attrs/colors missing from API-29 framework-res)
find . -mindepth 3 -maxdepth 3 -path '*/res/*' -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -prune -exec rm -rf {} +
#  b) values*.xml rewrites
find . -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e '/<attr name="android:lStar"\/>/d' \
  -e 's#<dimen name="([^"]+)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
  {} +
#  c) forward references to ids declared later in the same layout
find . -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
#  d) aapt v1 has no <macro>: inline the macro values, drop the definitions
for v in $(grep -l '<macro ' */res/values/*.xml || true); do
  script=$(mktemp)
  grep -oE '<macro name="[^"]+">[^<]*</macro>' "$v" \
    | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1\\b|\2|g#' > "$script"
  sed -i -E '/<macro name=.*<\/macro>/d' "$v"
  grep -rl '@macro/' "${v%%/res/*}/res" | xargs -r sed -i -f "$script"
  rm -f "$script"
done
cd "$BASE"

# 3. aapt: app res first (base), AAR res as auto-added overlays; one R per library package
#    (R classes only for the library packages whose R is referenced by some classes.jar: 17 of 41 here)
RES=(); PKGS=()
REFD=$(for j in "$AARS"/*/classes.jar; do unzip -p "$j"; done | grep -aoE '[A-Za-z0-9_/]+/R\$[a-z]+' | sed 's#/R\$.*##' | sort -u)
for d in "$AARS"/*; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  grep -qx "${p//.//}" <<< "$REFD" && PKGS+=("$p")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$T/resources.ap_"

# 4. androidx.core code reads R.styleable.ColorStateListItem_android_lStar (API 31 attr, removed above):
#    alias it to the index of core's own app:lStar attr in the same styleable
find "$GEN" -name R.java -exec sed -i -E \
  's/^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +

# 5. the app keeps its hand-written R.java: every name it shares with the generated app R must have
#    the same id (public.xml pins them); then the generated one is moved out of the source root
APP_R=$GEN/com/example/curtain/R.java
ids() { awk '/ class [A-Za-z_]+ *\{/ { match($0, /class [A-Za-z_]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
               /int [A-Za-z0-9_]+ *= *0x/ { match($0, /int [A-Za-z0-9_]+/); n = substr($0, RSTART + 4, RLENGTH - 4)
                                            match($0, /0x[0-9a-fA-F]+/); print c "." n " " tolower(substr($0, RSTART, RLENGTH)) }' "$1" | sort; }
BAD=$(join <(ids "$BASE/src/main/java/com/example/curtain/R.java") <(ids "$APP_R") | awk '$2 != $3')
echo "R check: $(join <(ids "$BASE/src/main/java/com/example/curtain/R.java") <(ids "$APP_R") | wc -l) shared names, mismatches: ${BAD:-none}"
[ -z "$BAD" ] || exit 1
mv "$APP_R" "$T/R.generated.java.txt"
