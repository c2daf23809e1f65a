#!/usr/bin/env python3
"""Prepares the Android side of the Maven build: unpacks the AAR libraries (jetifying the
support-library ones), puts their classes on the class path, runs Debian's aapt over the app's
and the libraries' resources (R.java for every package, the resource APK Robolectric reads),
writes BuildConfig and Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
GEN = os.path.join(TARGET, "generated-sources", "aapt")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
JETIFY = ("core-0.9.6.0.aar", "sectioned-recyclerview-0.5.0.aar")
TEST_ONLY = ("monitor-",)
PACKAGE = "sg.melvora.sgnextbus"


def extract_classes(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if not name.endswith("/") and (not name.startswith("META-INF/") or name.endswith(".kotlin_module")):
                z.extract(name, dest)


def fix_values(res):
    """Rewrites what aapt v1 does not take in newer libraries' values: id tags, formats on
    android: attributes and attributes repeated in one declare-styleable."""
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'<attr [^>]*name="android:[^>]*>',
                       lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), fixed)

        def dedupe(block):
            seen, lines = set(), []
            for line in block.group(0).split("\n"):
                attr = re.search(r'<attr name="([^"]+)"', line)
                if attr and attr.group(1) in seen and line.strip().endswith("/>"):
                    continue
                if attr:
                    seen.add(attr.group(1))
                lines.append(line)
            return "\n".join(lines)
        fixed = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, fixed, flags=re.S)
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)
    for path in glob.glob(os.path.join(res, "layout*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        if '"@id/' in text:
            open(path, "w", encoding="utf-8").write(text.replace('"@id/', '"@+id/'))


def main():
    unpacked = os.path.join(TARGET, "aar")
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        name = os.path.basename(aar)
        if name in JETIFY:
            jetified = os.path.join(TARGET, "jetified-" + name)
            if not os.path.exists(jetified):
                subprocess.run(["java", "-cp", os.path.join(TARGET, "jetifier", "*"),
                                os.path.join(BASE, "build", "Jetify.java"), aar, jetified], check=True)
            aar = jetified
        dest = os.path.join(unpacked, name[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        classes = os.path.join(TARGET, "test-classes" if name.startswith(TEST_ONLY) else "classes")
        for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
            if os.path.exists(jar):
                extract_classes(jar, classes)
        if name.startswith(TEST_ONLY):
            continue
        manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        if os.path.isdir(os.path.join(dest, "res")) and os.listdir(os.path.join(dest, "res")):
            fix_values(os.path.join(dest, "res"))
            res_dirs.append(os.path.join(dest, "res"))

    os.makedirs(GEN, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "-J", GEN,
           "-M", os.path.join(BASE, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(BASE, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-A", os.path.join(BASE, "src", "main", "assets"), "--auto-add-overlay",
            "--extra-packages", ":".join(p for p in packages if p != PACKAGE),
            "-I", FRAMEWORK, "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(cmd, check=True)

    build_config = os.path.join(GEN, *PACKAGE.split("."), "BuildConfig.java")
    with open(build_config, "w") as f:
        f.write("package %s;\n\npublic final class BuildConfig {\n"
                "  public static final boolean DEBUG = true;\n"
                "  public static final String APPLICATION_ID = \"%s\";\n"
                "  public static final String BUILD_TYPE = \"debug\";\n"
                "  public static final int VERSION_CODE = 210802;\n"
                "  public static final String VERSION_NAME = \"2.1.8\";\n}\n" % (PACKAGE, PACKAGE))

    config_dir = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(BASE, "src", "main", "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_merged_assets=%s\n" % os.path.join(BASE, "src", "main", "assets"))
        f.write("android_custom_package=%s\n" % PACKAGE)


if __name__ == "__main__":
    sys.exit(main())
