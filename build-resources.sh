#!/usr/bin/env bash
# Called by the pom in generate-sources: puts the classes of each AAR that the pom copied to
# target/aar into the class folders, then Debian's aapt makes R and the resource table.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r
res=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  case $aar in aar/androidx.test*) out=test-classes ;; *) out=classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:com.afollestad.materialdialogs:com.github.amlcurran.showcaseview:me.zhanghai.android.materialprogressbar \
  -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_ -S ../src/main/res "${res[@]}"
