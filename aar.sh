# Unpacks the AARs that Maven copied, makes R with Debian's aapt and compiles it.
set -e
cd target
mkdir -p aars r classes
for a in aar/*.aar; do
  d=aars/$(basename $a .aar)
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  [ ! -d $d/res ] || res="$res -S $d/res"
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# aapt v1 knows no <id name=...>
sed -i 's/<id name=/<item type="id" name=/g' aars/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -J r -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -F app.apk
javac -nowarn -d classes $(find r -name R.java)
