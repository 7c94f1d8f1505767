#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric: ./build.sh [more Maven arguments]
# First it does what Maven can't do itself: it installs the aar-handler build extension, puts each
# AAR's classes.jar beside the AAR as A-V.jar (so AARs go on the class path like jars), and runs
# Debian's aapt over the app's and the AARs' resources (target/resources.ap_ and the libraries' R).
set -euo pipefail
cd "$(dirname "$0")"
repo=${MAVEN_REPO:-$HOME/.m2/repository}
mvn="mvn -B -q -Dmaven.repo.local=$repo"
dep=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
out=target/aars
rm -rf "$out" target/generated-sources/r && mkdir -p "$out/empty" "$out/r" target/generated-sources/r

jar cf "$out/aar-handler.jar" -C aar-handler META-INF
(cd "$out" && $mvn install:install-file -Dfile=aar-handler.jar -DgroupId=com.dranoto.pcspeaker \
  -DartifactId=aar-handler -Dversion=1 -Dpackaging=jar)
$mvn $dep:tree -DoutputFile="$out/tree.txt"

# Every node whose POM says packaging aar; fetch those AARs alone, with no extension.
grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:(jar|aar):[^:]+:[a-z]+' "$out/tree.txt" | sort -u |
while IFS=: read -r g a t v s; do
  if grep -q '<packaging>aar</packaging>' "$repo/${g//.//}/$a/$v/$a-$v.pom"; then echo "$g:$a:$v"; fi
done > "$out/aars.txt"
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>aars</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done < "$out/aars.txt"
  echo '</dependencies></project>'; } > "$out/pom.xml"
$mvn -f "$out/pom.xml" $dep:resolve
jar cf "$out/empty.jar" -C "$out/empty" .

res=(-S src/main/res) packages=()
while IFS=: read -r g a v; do
  f=$repo/${g//.//}/$a/$v/$a-$v
  unzip -p "$f.aar" classes.jar > "$f.jar" 2>/dev/null || cp "$out/empty.jar" "$f.jar"
  d=$out/$g.$a
  unzip -qo "$f.aar" 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done < "$out/aars.txt"

# aapt v1 reads neither aapt2's <id name="x"/> nor the API 31 attribute android:lStar.
find "$out" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J "$out/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --non-constant-id
# The app's own R is the committed one; only the libraries' R classes join the build.
(cd "$out/r" && find . -name R.java ! -path ./com/dranoto/pcspeaker/R.java -exec cp --parents {} ../../generated-sources/r/ \;)

mvn -B -Dmaven.repo.local="$repo" test "$@"
