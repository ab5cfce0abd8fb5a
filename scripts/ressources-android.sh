#!/usr/bin/env bash
# Builds the Android side with Debian's aapt: unpacks each AAR that Maven copied to target/aar,
# puts its classes on the class path (target/classes), links the app's resources with the
# libraries' ones into target/resources.apk and R sources, writes Robolectric's test_config, and
# makes the licence server stand-in's certificate (stubs/licences).
set -euo pipefail
racine=$(cd "$(dirname "$0")/.." && pwd)
cible="$racine/target"
dezip="$cible/aar-dezip"
rm -rf "$dezip" "$cible/generated-sources/r"
mkdir -p "$dezip" "$cible/classes" "$cible/generated-sources/r"

ressources=(-S "$racine/src/main/res")
paquets=()
for aar in "$cible"/aar/*.aar; do
    dossier="$dezip/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dossier"
    for jar in "$dossier"/classes.jar "$dossier"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$cible/classes"
    done
    paquets+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dossier/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dossier/res" ]; then
        # Forms that aapt2 accepts and aapt1 does not.
        find "$dossier/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        find "$dossier/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
        ressources+=(-S "$dossier/res")
    fi
done
rm -rf "$cible/classes/META-INF"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$racine/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${ressources[@]}" \
    -J "$cible/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${paquets[*]}")" \
    -F "$cible/resources.apk"

config="$cible/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPRIETES
android_resource_apk=$cible/resources.apk
android_merged_manifest=$racine/src/main/AndroidManifest.xml
android_custom_package=com.sydarex.prismalogistique
PROPRIETES

# Certificate of the licence server stand-in, for its two host names, and the trust store and
# hosts file that point the app at it on this machine.
licences="$cible/licences"
if [ ! -f "$licences/confiance.p12" ]; then
    mkdir -p "$licences"
    keytool -genkeypair -alias serveur -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=licences.example" -ext "SAN=dns:licences.example,dns:www.vendor.example" \
        -keystore "$licences/serveur.p12" -storetype PKCS12 -storepass licences -keypass licences
    keytool -exportcert -alias serveur -keystore "$licences/serveur.p12" -storepass licences \
        -file "$licences/serveur.cer"
    keytool -importcert -noprompt -alias serveur -file "$licences/serveur.cer" \
        -keystore "$licences/confiance.p12" -storetype PKCS12 -storepass licences
fi
printf '127.0.0.1 licences.example\n127.0.0.1 www.vendor.example\n' > "$licences/hosts"
