#!/usr/bin/env bash
# Packages src/main/res and src/main/assets with Debian's aapt for Robolectric. Every resource that
# src/main/res defines gets the id that the committed R.java gives it (a generated public.xml), so
# the code compiled against R.java finds it; a resource that R.java lacks stops the build.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
r_java=src/main/java/com/miletor/fr/R.java
out=target
gen=$out/generated-res
sym=$out/aapt-symbols
rm -rf "$gen" "$sym"
mkdir -p "$gen/values" "$sym/first" "$sym/final" "$out/test-classes/com/android/tools"

# 1. What src/main/res defines, with the ids aapt would pick itself.
aapt package -f -m -J "$sym/first" --output-text-symbols "$sym/first" \
  -M src/main/AndroidManifest.xml -S src/main/res -I "$framework"

# 2. The ids of R.java, one "type name id" a line.
awk '/public static final class/ { type = $5 }
     /public static final int [A-Za-z0-9_]+=0x/ { split($5, kv, "[=;]"); print type, kv[1], kv[2] }' \
  "$r_java" > "$sym/r-java.txt"

# 3. A public entry for each defined resource; a missing one is reported.
awk 'NR == FNR { id[$1 " " $2] = $3; next }
     $1 == "int" && $2 != "styleable" {
       key = $2 " " $3
       if (!(key in id)) { print "resource not in R.java: " key > "/dev/stderr"; missing = 1; next }
       if ($2 == "id") print "  <item type=\"id\" name=\"" $3 "\"/>"
       print "  <public type=\"" $2 "\" name=\"" $3 "\" id=\"" id[key] "\"/>"
     }
     END { exit missing }' "$sym/r-java.txt" "$sym/first/R.txt" > "$sym/public.body"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$sym/public.body"; echo '</resources>'; } \
  > "$gen/values/public.xml"

# 4. The package Robolectric reads.
aapt package -f -m -J "$sym/final" --output-text-symbols "$sym/final" --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$gen" -A src/main/assets \
  -I "$framework" -F "$out/resources.ap_"

root=$(pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
PROPS
