#!/bin/sh
# Resource step, run by Maven before compiling: unpacks the AARs Maven fetched into target/aar,
# puts their classes on the class path (target/classes), links the app's resources with theirs
# by Debian's aapt into target/resources.ap_ and writes the libraries' R classes.
set -e
t=target
rm -rf $t/aar $t/r && mkdir -p $t/aar $t/r $t/classes
res="-S src/main/res" pkgs=
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  [ -d $d/res ] || continue
  # aapt 1 takes no <id> tag and no android:lStar
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
pkgs=${pkgs#:}
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/r \
  --custom-package ${pkgs%%:*} --extra-packages ${pkgs#*:}
