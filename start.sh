#!/usr/bin/env bash
# The start command: runs NavigatorActivity under Robolectric (zh-CN, on a 360x640 dp phone
# screen) with the meter stand-in in range and the printer stand-in paired, and reads plain
# commands from standard input, one per line (stubs/host/java/com/clj/qilitech1/host/Host.java
# lists them). Example:
#   printf 'tapitem device_list 0\ntap glossvalue60\nshow\n' | ./start.sh --model 3 --sample 45.2,88.1,93.0
# Options: --model 0..3 (0 BGM, 1 MN BLE, 2 MN MR, 3 BTSMN; default 3), --sample g20,g60,g85
# (the sample's gloss at 20°, 60°, 85°), --code n (the meter's model code, byte 20 of its info),
# --angles n (its enabled-angle code, byte 18), --groups a,b and --records a,b (stored in the
# meter before the app connects), --data DIR (keeps the app's databases and shared preferences
# in DIR from one start to the next; without it each start begins with empty data).
# BUILD_DIR (default target) is the Maven build directory.
set -euo pipefail
base="$(cd "$(dirname "$0")" && pwd)"
build="${BUILD_DIR:-$base/target}"
case "$build" in /*) ;; *) build="$base/$build" ;; esac

props=()
while [ $# -gt 0 ]; do
    case "$1" in
        --model|--sample|--code|--angles|--groups|--records|--data)
            props+=("-D${1#--}=$2")
            shift 2
            ;;
        *)
            echo "unknown option $1" >&2
            exit 2
            ;;
    esac
done

(cd "$base" && mvn -B -ntp -q test-compile dependency:build-classpath -DbuildDir="$build" \
    -Dmdep.outputFile="$build/host.classpath" -Dmdep.excludeTypes=aar </dev/null >&2)

exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false "${props[@]}" \
    -cp "$build/test-classes:$build/classes:$(cat "$build/host.classpath")" \
    com.clj.qilitech1.host.Host
