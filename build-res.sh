#!/usr/bin/env bash
# Called by Maven (generate-sources) after it copied the androidx AARs into target/aar: puts their
# classes on the class paths, compiles the app's and the libraries' resources with aapt into
# target/app.apk (read by Robolectric) and compiles the libraries' R classes. R.java in
# src/main/java stays the app's R; res/values/public.xml keeps its ids.
set -eu
cd "$(dirname "$0")/target"
rm -rf aars gen && mkdir -p aars gen classes
res=() pkgs=()
for aar in aar/*.aar; do
    d=aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    [ -d "$d/res" ] || continue
    # aapt1 knows neither <id name=".."/> nor the API 31 attributes that the framework here lacks.
    rm -rf "$d/res/values-v31"
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm gen/com/velvenor/doctalk/R.java
# androidx.core reads this index; with the attribute gone it reads the library's own lStar.
sed -i '/int ColorStateListItem_lStar =/a public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;' \
    gen/androidx/core/R.java
javac -nowarn -d classes $(find gen -name R.java)
