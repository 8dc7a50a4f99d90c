#!/usr/bin/env python3
"""The Android steps Maven has no plugin for, run in generate-sources (see pom.xml).

- Puts each AAR's classes on the class path: classes.jar and libs/*.jar are unpacked into
  target/classes (target/test-classes for test-only AARs).
- Builds R for the app and every library package, and the resource package Robolectric loads,
  with Debian's aapt from src/main/res plus the AARs' res/.
- Links the sources that compile (src/main/java and stubs/src, less pom.xml's exclude list) into
  target/app-sources, which both compilers read.

Usage: python3 tools/android_build.py <framework-res.apk> <excludes, one path per line>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
APP_RES = os.path.join(ROOT, "src", "main", "res")
SOURCE_ROOTS = [os.path.join(ROOT, "src", "main", "java"), os.path.join(ROOT, "stubs", "src")]
# Replacements in stubs/ whose R class the app's code names.
STUB_PACKAGES = ["es.dmoral.toasty"]
# AARs used for their classes only: their resources need libraries that are not served.
CLASSES_ONLY = ["/material-dialogs/"]


def listed(name):
    path = os.path.join(TARGET, name)
    text = open(path).read().strip() if os.path.exists(path) else ""
    return [p for p in text.split(os.pathsep) if p]


def unpack(aar, classes_dir):
    """Unpacks an AAR once; returns (res dir or None, package if it has resources)."""
    dest = os.path.join(TARGET, "aars", os.path.basename(aar)[:-4])
    if not os.path.isdir(dest):
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith("META-INF/MANIFEST")])
        for values in glob.glob(os.path.join(dest, "res", "values*", "*.xml")):
            # aapt 1 knows ids only as <item type="id" .../>.
            text = open(values, encoding="utf-8").read()
            fixed = re.sub(r"<id\s+name=", '<item type="id" name=', text)
            if fixed != text:
                open(values, "w", encoding="utf-8").write(fixed)
    res = os.path.join(dest, "res")
    res = res if os.path.isdir(res) and os.listdir(res) else None
    rtxt = os.path.join(dest, "R.txt")
    package = None
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
    return res, package


def write_ids(res_dirs):
    """aapt 1 wants every @+id declared before use: declare them all in the lowest -S dir."""
    ids = set()
    for res in res_dirs:
        for xml in glob.glob(os.path.join(res, "*", "*.xml")):
            ids.update(re.findall(r"@\+id/([A-Za-z0-9_.]+)", open(xml, encoding="utf-8").read()))
    out = os.path.join(TARGET, "res-ids", "values")
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for i in sorted(ids):
            f.write('    <item type="id" name="%s"/>\n' % i)
        f.write("</resources>\n")
    return os.path.dirname(out)


def link_sources(excludes):
    farm = os.path.join(TARGET, "app-sources")
    shutil.rmtree(farm, ignore_errors=True)
    for root in SOURCE_ROOTS:
        for dirpath, _, files in os.walk(root):
            for name in files:
                path = os.path.join(dirpath, name)
                rel = os.path.relpath(path, root)
                if rel in excludes or not name.endswith((".kt", ".java")):
                    continue
                link = os.path.join(farm, rel)
                os.makedirs(os.path.dirname(link), exist_ok=True)
                os.symlink(path, link)


def main():
    framework = sys.argv[1]
    excludes = {line.strip() for line in (sys.argv[2] if len(sys.argv) > 2 else "").splitlines() if line.strip()}
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    res_dirs, packages = [APP_RES], list(STUB_PACKAGES)
    main_aars = listed("aars.txt")
    for aar in main_aars + [a for a in listed("aars-test.txt") if a not in main_aars]:
        res, package = unpack(aar, classes if aar in main_aars else test_classes)
        if any(c in aar for c in CLASSES_ONLY):
            continue
        if res and aar in main_aars:
            res_dirs.append(res)
        if package and aar in main_aars and package not in packages:
            packages.append(package)
    for link, dest in (("lib-classes", classes), ("lib-test-classes", test_classes)):
        os.makedirs(dest, exist_ok=True)
        path = os.path.join(TARGET, link)
        if not os.path.islink(path):
            os.symlink(dest, path)
    res_dirs.append(write_ids(res_dirs))

    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"), "-I", framework,
           "-J", gen, "--extra-packages", ":".join(packages), "-F", os.path.join(TARGET, "resources.ap_")]
    for res in res_dirs:
        cmd += ["-S", res]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)
    link_sources(excludes)


if __name__ == "__main__":
    main()
