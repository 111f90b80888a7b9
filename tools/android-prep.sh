#!/bin/sh
# Usage: sh tools/android-prep.sh TARGET_DIR JAVA_HOME   (run from the project root by the pom)
# 1) For every AAR that maven-dependency-plugin copied to TARGET_DIR/aar: unpack its classes.jar into
# TARGET_DIR/classes (so it is on the compile and test class path) and generate + compile its R class
# from R.txt (AARs ship no R classes; ids get non-zero 0x7f.. values, same type/name -> same id).
set -e
T=$1; J=$2
# 2) Binary resource APK for Robolectric (package name, activities, launcher, label, assets come only from
#    it; see src/test/resources/com/android/tools/test_config.properties). Needs apt: aapt android-framework-res
A=; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -M src/main/AndroidManifest.xml $A \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.ap_"
cd "$T/aar"
rm -rf x rgen; mkdir -p x rgen ../classes
: > x/all.txt
for a in *.aar; do
  d=x/${a%.aar}; mkdir -p "$d"
  (cd "$d" && "$J/bin/jar" xf "../../$a" classes.jar R.txt AndroidManifest.xml)
  if [ -f "$d/classes.jar" ]; then (cd ../classes && "$J/bin/jar" xf "../aar/$d/classes.jar"); fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    sed "s/^/$pkg /" "$d/R.txt" >> x/all.txt
  fi
done
rm -rf ../classes/META-INF
awk '
{ p=$1; k=$2; t=$3; n=$4
  if (!(p in sp)) { sp[p]=1; ps[++np]=p }
  if (!((p,t) in st)) { st[p,t]=1; ts[p,++nt[p]]=t }
  if (k=="int[]") { v=$0; sub(/^[^{]*/,"",v); d="public static int[] " n " = " v ";" }
  else if (t=="styleable") d="public static int " n " = " $5 ";"
  else { if (!((t,n) in id)) { if (!(t in ti)) ti[t]=++ntt; id[t,n]=sprintf("0x7f%02x%04x", ti[t], ++c[t]) }
         d="public static int " n " = " id[t,n] ";" }
  b[p,t]=b[p,t] "    " d "\n" }
END { for (i=1;i<=np;i++) { p=ps[i]; dir="rgen/" p; gsub(/\./,"/",dir); system("mkdir -p " dir); f=dir "/R.java"
        printf "package %s;\npublic final class R {\n", p > f
        for (j=1;j<=nt[p];j++) { t=ts[p,j]; printf "  public static final class %s {\n%s  }\n", t, b[p,t] > f }
        print "}" > f; close(f) } }' x/all.txt
R=$(find rgen -name R.java)
if [ -n "$R" ]; then "$J/bin/javac" -nowarn -d ../classes $R; fi
