# Run by Maven before compiling: unpacks the AARs' classes into target/classes, links every
# resource with Debian's aapt into target/app.apk and writes the libraries' R classes to target/gen.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
args=() pkgs=
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir" && unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' "$dir"/res/values/values.xml 2>/dev/null || true
  pkgs+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
mkdir -p target/gen
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -A $cap/assets \
  -F target/app.apk -m -J target/gen --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
