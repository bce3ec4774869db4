#!/usr/bin/env bash
# Stand-in phone (not the product): starts the MobileTar suite in MicroEmulator 2.0.4's window,
# whose launcher lists the suite's three MIDlets. The phone's file system roots c: (with other/)
# and e: are folders under target/phone, where -Duser.home points MicroEmulator; its device,
# org/microemu/device/default/sonyericsson.xml beside this script, adds the back key (Escape).
# With no display: xvfb-run -a bash stubs/phone.sh
set -eu
cd "$(dirname "$0")/.."
home=target/phone
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/phone.classpath \
    -DincludeArtifactIds=microemulator,microemu-jsr-75
mkdir -p "$home/.microemulator/filesystem/c:/other" "$home/.microemulator/filesystem/e:"
exec java -Duser.home="$home" -cp "$(cat target/phone.classpath):stubs" org.microemu.app.Main \
    -d org/microemu/device/default/sonyericsson.xml --impl org.microemu.cldc.file.FileSystem \
    target/mobiletar.jar
