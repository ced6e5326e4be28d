#!/usr/bin/env bash
# Fetches android-libs.txt (type aar unless named) without dependencies, unpacks its classes
# into target/classes, and packs all resources with aapt into target/android/app.apk.
set -e
cd "$(dirname "$0")"
t=target/android cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t target/gen && mkdir -p $t/aar $t/assets target/gen target/classes target/test-classes/com/android/tools
x='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v p; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${p:-aar}</type>$x</dependency>"
  done < android-libs.txt
  echo '</dependencies></project>'; } > $t/pom.xml
mvn -B -q -f $t/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=lib
for f in $t/lib/*.jar; do unzip -qo $f -d target/classes; done
for f in $t/lib/*.aar; do
  d=$t/aar/$(basename $f .aar) && unzip -qo $f -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
  pk=$pk$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml):
done
# aapt v1 takes neither <id name=…/> nor API 31 attributes.
sed -i 's/<id name=/<item type="id" name=/' $t/aar/*/res/values/values.xml
sed -i 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' $t/aar/core-1.*/res/values/values.xml
rm -r $t/aar/core-splashscreen-*/res/values-v31
cp -r src/main/assets/. $cap/assets/. $t/assets
aapt package -f -m --auto-add-overlay --extra-packages ${pk}com.getcapacitor.android -M src/main/AndroidManifest.xml \
  -S src/main/res -S $cap/res $(printf -- '-S %s ' $t/aar/*/res) -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F $t/app.apk
# The committed R.java is the app's.
rm target/gen/zm/co/tuwasha/agent/R.java
echo android_resource_apk=$t/app.apk > target/test-classes/com/android/tools/test_config.properties
