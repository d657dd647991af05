#!/usr/bin/env bash
# Run by Maven before javac (generate-sources): unpacks each AAR that Maven copied out, puts its
# classes where javac and the tests see them, then has Debian's aapt make R and the resource apk
# that Robolectric loads.
set -euo pipefail
mkdir -p target/classes target/generated-sources/r
for aar in "$PWD"/target/aar/*.aar; do
  dir="${aar%.aar}"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  (cd target/classes && jar xf "$dir/classes.jar")
done
rm -rf target/classes/META-INF
aapt package -f -m --auto-add-overlay --extra-packages com.yanzhenjie.permission \
  -M src/main/AndroidManifest.xml -S src/main/res -S target/aar/permission/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
