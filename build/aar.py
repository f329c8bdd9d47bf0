#!/usr/bin/env python3
"""Unpacks AARs into target/ and runs aapt; called by Maven in generate-sources."""
import os, re, shutil, subprocess, sys, zipfile

app_package = sys.argv[1]
base = os.path.abspath(os.path.dirname(os.path.dirname(__file__)))
target = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(base, "target")
src = os.path.join(base, "src", "main")
framework = "/usr/share/android-framework-res/framework-res.apk"


def unpack(kind, classes, skip=()):
    found = []
    folder = os.path.join(target, "aar", kind)
    for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        if not name.endswith(".aar") or name in skip:
            continue
        out = os.path.join(folder, name[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(folder, name)) as z:
            z.extractall(out)
        jars = [os.path.join(out, "classes.jar")]
        libs = os.path.join(out, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [m for m in z.namelist() if not m.startswith("META-INF/")])
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        res = os.path.join(out, "res")
        found.append((name, package, res if os.path.isdir(res) and os.listdir(res) else None))
    return found


main = unpack("main", os.path.join(target, "classes"))
test = unpack("test", os.path.join(target, "test-classes"), {n for n, _, _ in main})

manifest = os.path.join(src, "AndroidManifest.xml")
res_dirs = [os.path.join(src, "res")] + [r for _, _, r in main if r]
assets = os.path.join(src, "assets")
apk = os.path.join(target, "resources.ap_")
r_dir = os.path.join(target, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
packages = sorted({p for _, p, r in main if r} - {app_package})
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
       "-I", framework, "-J", r_dir, "-F", apk]
for r in res_dirs:
    if os.path.isdir(r):
        cmd += ["-S", r]
if os.path.isdir(assets):
    cmd += ["-A", assets]
if packages:
    cmd += ["--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
if not os.path.isdir(assets):
    assets = os.path.join(target, "empty-assets")
    os.makedirs(assets, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\n"
            "android_merged_assets=%s\nandroid_custom_package=%s\n"
            % (apk, manifest, assets, app_package))
