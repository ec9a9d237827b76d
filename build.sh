#!/bin/bash
# Run by Maven in generate-sources: puts each AAR's classes on the class path, makes R and
# target/resources.ap_ with Debian's aapt, and relocates the kotlin-android-extensions compiler
# plugin for the plain kotlin-compiler that kotlin-maven-plugin runs.
set -e
cd "$(dirname "$0")/target"
res=() pkgs=()
for aar in aar/*.aar; do
  d=${aar%.aar}
  unzip -qo "$aar" -d "$d"
  # the old support library's resources clash with androidx's; its R is made from those below
  case $aar in aar/com.android.support.*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
  [ -f "$d/classes.jar" ] || continue
  unzip -qo "$d/classes.jar" -d classes
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if unzip -p "$d/classes.jar" | grep -qa "${pkg//.//}/R\\$"; then pkgs+=("$pkg"); fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
echo 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1' > tools/rules
java -cp "tools/*" org.pantsbuild.jarjar.Main process tools/rules tools/kotlin-android-extensions.jar android-extensions.jar
