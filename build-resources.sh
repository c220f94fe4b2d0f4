#!/usr/bin/env bash
# Unpacks the aar dependencies, compiles the resources with Debian's aapt into R.java and an
# apk of resources, and writes the test config that tells Robolectric where they are.
set -e
t=target; mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools; S=; P=
for a in $t/aar/*.aar; do
  d=$t/aar/$(basename $a .aar); rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $t/classes; fi
  if [ -d $d/res ]; then
    # aapt v1 rejects <id name=.../> in values files, and its API 29 framework has no android:lStar:
    # that styleable entry becomes a local attr of the same R field name, which no colour list sets.
    grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/'
    grep -rl 'name="android:lStar"' $d/res | xargs -r sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/'
    S="$S -S $d/res"
  fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S --extra-packages ${P#:} \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $PWD/$t/resources.ap_ $PWD/src/main/AndroidManifest.xml \
  > $t/test-classes/com/android/tools/test_config.properties
