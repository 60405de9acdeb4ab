#!/bin/bash
# Android resources for a Maven build, with Debian's aapt (v1) and API 29 framework-res.
#   apt-get install -y aapt android-framework-res
# Called by Maven (antrun, generate-sources) from the project dir:
#   tools/aapt-build.sh <target dir> <android-all jar>
# Before it runs, maven-dependency-plugin copied every AAR into <target>/aar-files/.
# It writes:  <target>/aars/<name>/ (each AAR unpacked; res patched for aapt v1),
#             <target>/classes/ (the AARs' classes.jar and libs/*.jar, and their R classes),
#             <target>/aapt/resources.ap_ (for Robolectric) and <target>/aapt/R.txt.
# The app's own R is NOT generated: src/main/java/<pkg>/R.java is hand-written and aapt is made to
# use its ids (public.xml generated from it); the build fails if an id differs.
set -euo pipefail
T=$(readlink -f "${1:-target}")
MAIN=src/main
AARS=$T/aars
OUT=$T/aapt
FW=/usr/share/android-framework-res/framework-res.apk
JAVAC=${JAVA_HOME:+$JAVA_HOME/bin/}javac
JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$OUT"; mkdir -p "$OUT/shim/res/values" "$OUT/public/values" "$OUT/rsrc" "$OUT/unused" "$AARS" "$T/classes"
unz() { if command -v unzip >/dev/null; then unzip -qqo "$1" -d "$2"; else (cd "$2" && "$JAR" xf "$1"); fi; }

# 0. Unpack each AAR once (released files never change), drop AARs no longer in the build;
#    their classes (and libs/*.jar) into target/classes.
for f in "$T"/aar-files/*.aar; do
  d="$AARS/$(basename "$f" .aar)"
  [ -f "$d/.unpacked" ] || { rm -rf "$d"; mkdir -p "$d"; unz "$f" "$d"; touch "$d/.unpacked"; }
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$T/classes"; done
done
for d in "$AARS"/*/; do [ -f "$T/aar-files/$(basename "$d").aar" ] || rm -rf "$d"; done
# the same class in two AARs (misaligned versions, e.g. activity-ktx 1.8 beside activity 1.13): last one wins
if command -v unzip >/dev/null; then
  for j in "$AARS"/*/classes.jar; do unzip -Z1 "$j" '*.class' 2>/dev/null || true; done | sort | uniq -d \
    | head -3 | sed 's/^/warning: class in several AARs: /' >&2
fi
rm -rf "$T/aar-files"   # copy-dependencies fills it afresh next time (it never deletes old versions)

# 1. Make AAR resources digestible for aapt v1 (in place, idempotent): <id name> -> <item type="id">,
#    no format on android: attrs in declare-styleable, percent dimens as fractions, macros inlined.
for r in "$AARS"/*/res; do
  [ -d "$r" ] || continue
  find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">(-?[0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  # aapt2 <macro>s (material 1.9+): inline them (all single-line references in practice)
  if grep -rqs '<macro ' "$r"; then
    grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$r" \
      | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#\1\t\2#' \
      | awk -F'\t' '{ v=$2; gsub(/[\\&#]/,"\\\\&",v); printf "s#@macro/%s([^A-Za-z0-9_]|$)#%s\\1#g\n", $1, v }' > "$OUT/macros.sed"
    find "$r" -name '*.xml' -exec sed -i -E -f "$OUT/macros.sed" -e 's#<macro name="[^"]+">[^<]*</macro>##g' {} +
  fi
  # aapt v1 wants every @id/x declared before use (forward references in layouts)
  ids=$({ grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$r" --include='*.xml' || true; } | sed -E 's#@\+?id/##' | sort -u)
  mkdir -p "$r/values"
  { echo '<resources>'; for i in $ids; do echo "<item type=\"id\" name=\"$i\"/>"; done; echo '</resources>'; } > "$r/values/aapt1-ids.xml"
done

# 2. Shim: framework resources newer than API 29 (lStar, system_* colors, ...) with their public ids,
#    as a second "android" package next to framework-res.apk (tools/gen-aapt-shim.sh made the list).
cat > "$OUT/shim/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
# (made once per target dir from the android-all jar by tools/gen-aapt-shim.sh)
[ -s "$T/aapt-shim.xml" ] || { bash "$(dirname "$0")/gen-aapt-shim.sh" "$2" > "$T/aapt-shim.xml.tmp"; mv "$T/aapt-shim.xml.tmp" "$T/aapt-shim.xml"; }
cp "$T/aapt-shim.xml" "$OUT/shim/res/values/values.xml"
aapt package -f -x -M "$OUT/shim/AndroidManifest.xml" -S "$OUT/shim/res" -F "$OUT/android-shim.apk"

# 3. public.xml from the hand-written R.java: every R field keeps its id.
RJAVA=$(grep -rl --include=R.java -E '^public final class R\b' $MAIN/java | head -1) || true
[ -n "$RJAVA" ] || { echo "no hand-written R.java under $MAIN/java" >&2; exit 1; }
awk 'function num(x,  i, n) { if (x !~ /^0[xX]/) return x + 0; n = 0
       for (i = 3; i <= length(x); i++) n = n * 16 + index("0123456789abcdef", tolower(substr(x, i, 1))) - 1; return n }
     /static final class|static class/ { for (i=1;i<=NF;i++) if ($i=="class") t=$(i+1); sub(/\{/,"",t) }
     /public static (final )?int [A-Za-z0-9_]+ *= *(0[xX][0-9a-fA-F]+|-?[0-9]+);/ { l=$0; sub(/.*static (final )?int +/,"",l); sub(/;.*/,"",l)
       split(l,a,"="); gsub(/ /,"",a[1]); gsub(/ /,"",a[2]); printf "%s %s %d\n", t, a[1], num(a[2]) }' "$RJAVA" > "$OUT/rjava.txt"
# resources defined in res/, by type, with their names as written (styles may have dots where R
# has underscores): "type r_name name"
{ { grep -rhoE '<[a-z-]+ [^>]*name="[^"]+"' $MAIN/res/values* || true; } \
    | awk '{ t=substr($1, 2); n=$0; sub(/.*name="/, "", n); sub(/".*/, "", n)
             if (match($0, /type="[^"]+"/)) t=substr($0, RSTART + 6, RLENGTH - 7)
             if (t ~ /-array$/) t="array"; print t, n }'
  find $MAIN/res -type f ! -path '*/values*' | awk -F/ '{ t=$(NF-1); sub(/-.*/, "", t); n=$NF; sub(/\..*/, "", n); print t, n }'
} | sort -u | awk '{ n=$2; gsub(/\./,"_",n); print $1, n, $2 }' > "$OUT/resnames.txt"
awk 'NR==FNR { name[$1" "$2]=$3; next }
     { t=$1; k=t" "$2; if (t != "id" && !(k in name)) next   # not defined (yet): nothing to pin
       n=((k in name) ? name[k] : $2)
       if ($3 >= 2130771968 && $3 < 2130837504 && t != "attr") { printf "<!-- %s/%s: type 0x01 is attr in aapt v1 -->\n", t, n >"/dev/stderr"; next }
       printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, $3
       if (t == "id") printf "<item type=\"id\" name=\"%s\"/>\n", n }' \
  "$OUT/resnames.txt" "$OUT/rjava.txt" > "$OUT/public.body" 2> "$OUT/public.skipped"
{ echo '<resources>'; cat "$OUT/public.body"; echo '</resources>'; } > "$OUT/public/values/public.xml"

# 4. Link: app res first (wins), then public.xml, then every AAR's res; framework API 29 + shim.
S=(-S $MAIN/res -S "$OUT/public")
for r in "$AARS"/*/res; do [ -d "$r" ] && S+=(-S "$r"); done
A=(); [ -d $MAIN/assets ] && A=(-A $MAIN/assets)
aapt package -f --auto-add-overlay --no-version-vectors -M $MAIN/AndroidManifest.xml "${S[@]}" "${A[@]}" \
  -I $FW -I "$OUT/android-shim.apk" -F "$OUT/resources.ap_" -J "$OUT/unused" --output-text-symbols "$OUT" \
  2> >(grep -vE 'ResourceType W|Package not found for resource #0101' >&2)

# 5. The hand-written R must match what aapt assigned.
awk 'NR==FNR { if ($1=="int") v[$2" "$3]=$4; next }
     { k=$1" "$2; want=sprintf("0x%08x", $3)
       if (!(k in v)) { missing++ }
       else if (v[k]!=want) { print "R.java: R."$1"."$2" = "want" but aapt gave "v[k]; if ($3 >= 2130837504) bad=1 } }
     END { if (missing) print "R.java: " missing " names have no resource yet"; exit bad }' "$OUT/R.txt" "$OUT/rjava.txt" >&2

# 6. R classes of the libraries: for each package (from the AAR manifests) the fields its AARs' R.txt
#    name, with the values aapt just assigned (small, unlike aapt -J --extra-packages: all fields x 30).
for d in "$AARS"/*/; do
  if [ -s "$d/R.txt" ]; then grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 | sed "s#\$# $d/R.txt#"; fi
done | sort > "$OUT/packages.txt"
for p in $(cut -d' ' -f1 "$OUT/packages.txt" | uniq); do
  f="$OUT/rsrc/${p//.//}/R.java"; mkdir -p "$(dirname "$f")"
  awk -v p="$p" '$1 == p { print $2 }' "$OUT/packages.txt" | xargs cat | sort -k2,2 -s \
  | awk -v pkg="$p" 'NR==FNR { k=$2" "$3; sub(/^[^ ]+ [^ ]+ [^ ]+ /,""); val[k]=$0; next }
    FNR==1 { printf "package %s;\npublic final class R {\n", pkg }
    { k=$2" "$3; if (!(k in val) || (k in done)) next; done[k]=1
      if ($2!=cur) { if (cur!="") print "}"; cur=$2; printf "public static final class %s {\n", cur }
      printf "public static final %s %s = %s;\n", $1, $3, val[k] }
    END { if (cur!="") print "}"; print "}" }' "$OUT/R.txt" - > "$f"
done
"$JAVAC" -nowarn -encoding UTF-8 --release 8 -d "$T/classes" $(find "$OUT/rsrc" -name R.java)
