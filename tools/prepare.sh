# Run by Maven (generate-sources) from the project folder: puts the AARs' classes on the class path,
# links the app's resources with theirs through Debian's aapt (R and the resource apk), writes
# Robolectric's test config, and makes the setting that points the placeholder hosts at this machine.
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/standin
res="-S src/main/res"
pkgs=""
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$aar")" classes.jar res AndroidManifest.xml)
  [ -f "$d/classes.jar" ] && (cd $T/classes && jar xf "../../$d/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    # Debian's aapt reads neither <id .../> nor the API 31 attribute android:lStar
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"/d' {} +
    res="$res -S $d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.veldenia.royalchat
CONF
# The placeholder hosts on this machine: a hosts file, the stand-in server's key and a trust store
S=$T/standin
printf '127.0.0.1 localhost\n127.0.0.1 webapp.example www.webapp.example tv-service.example\n' > $S/hosts
if [ ! -f $S/trust.p12 ]; then
  rm -f $S/server.p12
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=webapp.example \
    -ext SAN=dns:webapp.example,dns:www.webapp.example,dns:tv-service.example,dns:localhost,ip:127.0.0.1 \
    -storetype PKCS12 -keystore $S/server.p12 -storepass changeit -keypass changeit
  keytool -exportcert -alias standin -keystore $S/server.p12 -storepass changeit -file $S/server.cer
  keytool -importcert -noprompt -alias standin -file $S/server.cer -storetype PKCS12 \
    -keystore $S/trust.p12 -storepass changeit
fi
