#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class path
# (target/classes), then compiles src/main/res with each AAR's res into one resource package
# with Debian's aapt, generating every package's R, and tells Robolectric where it is.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aar"
gen="$target/generated-sources/r"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res_args=()
packages=(com.cynetor.vncore com.cynetor.vnfoodmerchandise com.cynetor.vntickets com.cynetor.vnexplore
          com.cynetor.vngamecenter com.cynetor.vnprofile com.pelvinex.checkout)
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        (cd "$dir" && unzip -qo "$aar")
        # androidx.test:monitor is for tests only
        case "$(basename "$dir")" in
            androidx.test.monitor) dest="$target/test-classes" ;;
            *) dest="$target/classes" ;;
        esac
        [ -f "$dir/classes.jar" ] && (cd "$dest" && unzip -qo "$dir/classes.jar" -x 'META-INF/*' || [ $? = 11 ])
    fi
    case "$(basename "$dir")" in androidx.test.monitor) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # androidx's resources repeat the support library's under the same names: its R comes from those
        case "$(basename "$dir")" in androidx.*) ;; *) res_args+=(-S "$dir/res") ;; esac
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cynetor.stadium
PROPS
