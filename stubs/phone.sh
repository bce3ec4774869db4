#!/usr/bin/env bash
# Stand-in phone (not the product): starts the MobileTar suite in MicroEmulator 2.0.4's window.
# With no argument it opens the suite's jar: the launcher lists the three MIDlets, but Start always
# starts the first, MobileTar (MicroEmulator 2.0.4 re-opens the jar and starts its first entry
# whichever is highlighted). With a MIDlet's class, e.g. controlboard.ControlBoard, it starts that
# MIDlet of the suite. The phone's file system roots c: (with other/) and e: are folders under
# target/phone, where -Duser.home points MicroEmulator; both ways of starting share the suite's
# record stores, as on a phone. Its device, org/microemu/device/default/sonyericsson.xml beside
# this script, adds the back key (Escape).
# With no display: xvfb-run -a bash stubs/phone.sh
set -eu
cd "$(dirname "$0")/.."
home=target/phone/.microemulator
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/phone.classpath \
    -DincludeArtifactIds=microemulator,microemu-jsr-75
mkdir -p "$home/filesystem/c:/other" "$home/filesystem/e:" "$home/suite-MobileTar"
ln -sfn suite-MobileTar "$home/suite-null" # the record stores of a MIDlet started by its class
if [ $# -gt 0 ]; then
    suite=(--appclasspath target/mobiletar.jar --propertiesjad target/classes/META-INF/MANIFEST.MF "$1")
else
    suite=(target/mobiletar.jar)
fi
exec java -Duser.home=target/phone -cp "$(cat target/phone.classpath):stubs" org.microemu.app.Main \
    -d org/microemu/device/default/sonyericsson.xml --impl org.microemu.cldc.file.FileSystem "${suite[@]}"
