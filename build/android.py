#!/usr/bin/env python3
"""Android build step run by Maven (generate-sources): target dir as argument.

- puts each copied AAR's classes (classes.jar, libs/*.jar) into target/classes;
- links src/main/res with the AARs' resources using Debian's aapt 1 into R classes
  (target/generated-sources/r), a resource apk and a merged manifest;
- writes BuildConfig and the test_config.properties that Robolectric reads.

aapt 1 links against framework-res.apk (API 29): the public framework resources that later
APIs added are given to it in a second 'android' package, shim.apk, with their ids read from
android.R in android-all. AAR resources are rewritten into forms aapt 1 reads.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

TARGET = os.path.abspath(sys.argv[1])
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_ALL = sys.argv[2]
APP_PACKAGE = "com.alrovik.moon.pro.android"
R_PACKAGE = "com.alrovik.moon.android"
ANDROID_NS = "http://schemas.android.com/apk/res/android"
GEN = os.path.join(TARGET, "generated-sources", "r")
WORK = os.path.join(TARGET, "android")


def run(*args, **kw):
    result = subprocess.run(args, capture_output=True, text=True, **kw)
    if result.returncode != 0:
        sys.exit("failed: %s\n%s%s" % (" ".join(args), result.stdout, result.stderr))
    return result.stdout


def unpack_aars():
    """Extracts each AAR; its jars' classes go into target/classes. Returns the extract dirs."""
    classes = os.path.join(TARGET, "classes")
    dirs = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "*.aar"))):
        out = os.path.join(WORK, "aar", os.path.basename(aar)[:-4])
        dirs.append(out)
        if not os.path.exists(out + ".done"):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            open(out + ".done", "w").close()
        # Checked on every build: the compiler's clean-up of stale classes may remove some.
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for name in z.namelist():
                        if ((not name.startswith("META-INF/") or name.endswith(".kotlin_module"))
                                and not os.path.exists(os.path.join(classes, name))):
                            z.extract(name, classes)
    return dirs


def is_locale(qualifier):
    return bool(re.fullmatch(r"[a-z]{2}(-r[A-Z]{2})?|b\+.*", qualifier))


def rewrite_res(src, dst):
    """Copies an AAR's res dir, rewritten so that aapt 1 reads it. Translations are left out."""
    shutil.rmtree(dst, ignore_errors=True)
    for folder in sorted(os.listdir(src)):
        quals = folder.split("-")[1:]
        if any(is_locale(q) or is_locale("-".join(quals[i:i + 2])) for i, q in enumerate(quals)):
            continue
        os.makedirs(os.path.join(dst, folder))
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            target = os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                shutil.copy(path, target)
                continue
            text = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>',
                              lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
                text = re.sub(r'<dimen name="([^"]+)">([-0-9.]+%)</dimen>',
                              r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
                macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
                text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
                MACROS.update(macros)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            open(target, "w", encoding="utf-8").write(text)


MACROS = {}


def expand_macros(res_dirs):
    if not MACROS:
        return
    pattern = re.compile(r"@macro/([A-Za-z0-9_.]+)")
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "*", "*.xml")):
            text = open(path, encoding="utf-8").read()
            if "@macro/" in text:
                open(path, "w", encoding="utf-8").write(pattern.sub(lambda m: MACROS[m.group(1)], text))


FORMATS = {"attr": None, "id": '<item type="id" name="%s"/>', "style": '<style name="%s"/>',
           "string": '<string name="%s"></string>', "color": '<color name="%s">#0000</color>',
           "dimen": '<dimen name="%s">0dp</dimen>', "integer": '<integer name="%s">0</integer>',
           "bool": '<bool name="%s">false</bool>', "drawable": '<drawable name="%s">#0000</drawable>'}


def build_shim():
    """An 'android' package with the public framework resources that API 30-35 added."""
    shim = os.path.join(WORK, "shim.apk")
    if os.path.exists(shim):
        return shim
    known = set(re.findall(r"spec resource 0x[0-9a-f]+ android:(\w+/[\w.]+):",
                           run("aapt", "dump", "resources", FRAMEWORK)))
    publics, values = [], []
    for kind in FORMATS:
        dump = run("javap", "-constants", "-classpath", ANDROID_ALL, "android.R$" + kind)
        for name, value in re.findall(r"public static final int (\w+) = (-?\d+);", dump):
            res_name = name.replace("_", ".") if kind == "style" else name
            if "%s/%s" % (kind, res_name) in known:
                continue
            publics.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, res_name, int(value) & 0xffffffff))
            values.append('<attr name="%s"/>' % res_name if kind == "attr" else FORMATS[kind] % res_name)
    res = os.path.join(WORK, "shim", "res", "values")
    os.makedirs(res, exist_ok=True)
    open(os.path.join(res, "public.xml"), "w").write("<resources>\n%s\n</resources>\n" % "\n".join(publics))
    open(os.path.join(res, "values.xml"), "w").write("<resources>\n%s\n</resources>\n" % "\n".join(values))
    manifest = os.path.join(WORK, "shim", "AndroidManifest.xml")
    open(manifest, "w").write('<manifest xmlns:android="%s" package="android"/>\n' % ANDROID_NS)
    run("aapt", "package", "-f", "-x", "-M", manifest, "-S", os.path.dirname(res), "-F", shim)
    return shim


def merge_manifests(aar_dirs):
    """The app manifest with the AARs' permissions and application components merged in."""
    tools = "http://schemas.android.com/tools"
    ET.register_namespace("android", ANDROID_NS)
    ET.register_namespace("tools", tools)
    name = lambda e: e.get("{%s}name" % ANDROID_NS)
    text = open(os.path.join(ROOT, "src", "main", "AndroidManifest.xml"), encoding="utf-8").read()
    app = ET.fromstring(text.replace("${applicationId}", APP_PACKAGE))
    removed = {name(e) for e in app.iter() if e.get("{%s}node" % tools) == "remove"}
    for parent in list(app.iter()):
        for child in list(parent):
            if child.get("{%s}node" % tools) == "remove":
                parent.remove(child)
    application = app.find("application")
    components = {name(c): c for c in application}
    declared = {name(e) for e in app if e.tag in ("uses-permission", "permission")}
    for d in aar_dirs:
        text = open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read()
        lib = ET.fromstring(text.replace("${applicationId}", APP_PACKAGE))
        for perm in lib:
            if perm.tag in ("uses-permission", "permission") and name(perm) not in declared:
                declared.add(name(perm))
                app.insert(list(app).index(application), perm)
        for comp in lib.find("application") if lib.find("application") is not None else []:
            if comp.tag not in ("provider", "receiver", "service", "activity") or name(comp) in removed:
                continue
            for child in list(comp):
                if name(child) in removed:
                    comp.remove(child)
            if name(comp) in components:  # one provider, such as androidx.startup's, from several AARs
                have = {name(c) for c in components[name(comp)]}
                components[name(comp)].extend(c for c in comp if name(c) not in have)
            else:
                components[name(comp)] = comp
                application.append(comp)
    for e in app.iter():
        for key in [k for k in e.attrib if k.startswith("{%s}" % tools)]:
            del e.attrib[key]
    path = os.path.join(WORK, "AndroidManifest.xml")
    ET.ElementTree(app).write(path, encoding="utf-8", xml_declaration=True)
    return path


def write_build_config():
    path = os.path.join(GEN, *R_PACKAGE.split("."), "BuildConfig.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w").write(
        "package %s;\n\n// Generated by build/android.py.\npublic final class BuildConfig {\n"
        "    public static final boolean DEBUG = false;\n"
        '    public static final String APPLICATION_ID = "%s";\n'
        '    public static final String BUILD_TYPE = "release";\n'
        '    public static final String FLAVOR = "";\n'
        "    public static final int VERSION_CODE = %s;\n"
        '    public static final String VERSION_NAME = "%s";\n}\n'
        % (R_PACKAGE, APP_PACKAGE, VERSION_CODE, VERSION_NAME))


VERSION_CODE, VERSION_NAME = "0", "0"


def main():
    global VERSION_CODE, VERSION_NAME
    os.makedirs(WORK, exist_ok=True)
    aar_dirs = unpack_aars()
    res_dirs, packages = [os.path.join(ROOT, "src", "main", "res")], []
    MACROS.clear()
    for d in aar_dirs:
        if os.path.isdir(os.path.join(d, "res")) and os.listdir(os.path.join(d, "res")):
            rewritten = os.path.join(WORK, "res", os.path.basename(d))
            rewrite_res(os.path.join(d, "res"), rewritten)
            res_dirs.append(rewritten)
            manifest = open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    expand_macros(res_dirs[1:])
    shim = build_shim()
    manifest = merge_manifests(aar_dirs)
    VERSION_CODE = re.search(r'android:versionCode="(\d+)"', open(manifest).read()).group(1)
    VERSION_NAME = re.search(r'android:versionName="([^"]+)"', open(manifest).read()).group(1)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    args = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
            "-M", manifest, "-I", FRAMEWORK, "-I", shim, "-J", GEN,
            "-F", os.path.join(WORK, "resources.ap_"), "--custom-package", R_PACKAGE,
            "--extra-packages", ":".join(sorted(set(packages)))]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        args += ["-A", assets]
    for res in res_dirs:
        if os.path.isdir(res):
            args += ["-S", res]
    run(*args)
    write_build_config()
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, "test_config.properties"), "w").write(
        "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
        % (manifest, os.path.join(WORK, "resources.ap_"), R_PACKAGE))


if __name__ == "__main__":
    main()
