#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar: its classes into target/classes, its res/ to
# aapt. Then Debian's aapt makes R (target/generated-sources/r) and target/resources.ap_.
set -euo pipefail
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res)
packages=com.karumi.dexter
for aar in target/aar/*.aar; do
  [ -e "$aar" ] || continue
  dir=target/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
      # Debian's framework-res (API 29) knows no android:lStar, and its aapt no <id name=.../>.
      find "$dir/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  # The old support library (Dexter's ActivityCompat/PermissionChecker) lends classes only: its
  # resources clash with androidx core's.
  if [ -d "$dir/res" ] && [[ $(basename "$aar") != support-compat-* ]]; then
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
# The assets go into the resource package too: Robolectric reads them from there.
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  --auto-add-overlay --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
