#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for; run by maven-antrun-plugin (generate-sources).

1. Unpack every AAR that maven-dependency-plugin copied: target/aar-files/*.aar (the app's) and
   target/test-aar-files/*.aar (the tests'). Their classes.jar (and libs/*.jar) go into
   target/classes or target/test-classes, so Kotlin, javac and surefire see them.
2. Copy the libraries' res/ to target/res-prep and rewrite what Debian's aapt (aapt1, API 29)
   cannot read: aapt2-only <macro>, <id name=x/>, `format=` on android: attrs inside
   declare-styleable, -v30+ resource dirs, percent <dimen>, forward "@id/" references, and
   android:lStar (newer than API 29).
3. Link the app's res (src/main/res, ids pinned by res/values/public.xml to R.java) with the
   libraries' res against framework-res.apk into target/app-res.ap_, with the libraries' assets/
   (pdfbox-android's fonts and glyph lists) packed in as the app's assets, and write the libraries'
   R.java files to target/generated-sources/r (the app's own R.java stays the one in src/).
4. Put ColorStateListItem_android_lStar back into those R classes (androidx.core reads it).

5. Check that every app resource got the id R.java gives it. `--write-public` rewrites
   src/main/res/values/public.xml from R.java for the resources src/main/res defines.

usage: python3 build/android.py <project dir> <framework-res.apk> [--write-public]
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.abspath(sys.argv[1])
FRAMEWORK = sys.argv[2]
TARGET = os.path.join(BASE, 'target')
APP_PACKAGE = 'com.belnofen.office.android'
MAX_API = 29
NEW_ANDROID_ATTRS = {'lStar': 0x01010647}   # ids from android.R.attr (android-all 15)


def unpack(files_dir, aar_dir, classes_dir):
    libs = []
    if not os.path.isdir(files_dir):
        return libs
    for name in sorted(os.listdir(files_dir)):
        if not name.endswith('.aar'):
            continue
        dest = os.path.join(aar_dir, name[:-4])
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(files_dir, name)) as z:
            z.extractall(dest)
        jars = [os.path.join(dest, 'classes.jar')]
        libdir = os.path.join(dest, 'libs')
        if os.path.isdir(libdir):
            jars += [os.path.join(libdir, j) for j in os.listdir(libdir) if j.endswith('.jar')]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist()
                                               if not n.startswith('META-INF/MANIFEST')])
        libs.append(dest)
    return libs


def collect_macros(libs):
    macros = {}
    for lib in libs:
        res = os.path.join(lib, 'res')
        if not os.path.isdir(res):
            continue
        for d in os.listdir(res):
            if d.startswith('values'):
                for f in os.listdir(os.path.join(res, d)):
                    txt = open(os.path.join(res, d, f), encoding='utf-8').read()
                    for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', txt, re.S):
                        macros[m.group(1)] = m.group(2).strip()
    return macros


def rewrite_values(txt):
    txt = re.sub(r'\s*<macro\s+name="[^"]+"\s*>.*?</macro>', '', txt, flags=re.S)
    txt = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>',
                 r'<item name="\1" type="dimen" format="fraction">\2</item>', txt)
    txt = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', txt)

    def styleable(m):
        body = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', m.group(0))
        return re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>', r'<attr name="\1"/>', body)
    txt = re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, txt, flags=re.S)
    for attr in NEW_ANDROID_ATTRS:
        txt = re.sub(r'\s*<item\s+name="android:%s"\s*>[^<]*</item>' % attr, '', txt)
        txt = re.sub(r'\s*<attr\s+name="android:%s"\s*/>' % attr, '', txt)
    return txt


def prepare_res(libs, out):
    shutil.rmtree(out, ignore_errors=True)
    macros = collect_macros(libs)

    def macro(name, depth=0):
        m = re.fullmatch(r'@macro/(\S+)', macros[name])
        return macro(m.group(1), depth + 1) if m and depth < 10 else macros[name]
    dirs = []
    for lib in libs:
        res = os.path.join(lib, 'res')
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        dest_res = os.path.join(out, os.path.basename(lib), 'res')
        for d in sorted(os.listdir(res)):
            api = re.search(r'-v(\d+)$', d)
            if api and int(api.group(1)) > MAX_API:
                continue
            for f in sorted(os.listdir(os.path.join(res, d))):
                src, dst = os.path.join(res, d, f), os.path.join(dest_res, d, f)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                if not f.endswith('.xml'):
                    shutil.copyfile(src, dst)
                    continue
                txt = open(src, encoding='utf-8').read()
                if d.startswith('values'):
                    txt = rewrite_values(txt)
                else:
                    txt = txt.replace('"@id/', '"@+id/')
                for attr in NEW_ANDROID_ATTRS:
                    txt = re.sub(r'\s+android:%s="[^"]*"' % attr, '', txt)
                txt = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macro(m.group(1)), txt)
                with open(dst, 'w', encoding='utf-8') as fh:
                    fh.write(txt)
        if os.path.isdir(dest_res):
            pkg = re.search(r'package="([^"]+)"',
                            open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8').read()).group(1)
            dirs.append((dest_res, pkg))
    return dirs


def patch_r(src):
    for sty, (attr, attr_id) in {'ColorStateListItem': ('lStar', NEW_ANDROID_ATTRS['lStar'])}.items():
        m = re.search(r'(public static final int\[\] %s = \{)([^}]*)(\};)' % sty, src)
        if not m:
            continue
        old = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
        new = sorted(set(old) | {attr_id})
        if new == old:
            continue
        src = src[:m.start(2)] + ', '.join('0x%08x' % i for i in new) + src[m.end(2):]
        src = re.sub(r'(public static final int %s_\w+ = )(\d+);' % sty,
                     lambda mm: '%s%d;' % (mm.group(1), new.index(old[int(mm.group(2))])), src)
        end = src.index('};', src.index('public static final int[] %s = {' % sty)) + 2
        src = src[:end] + '\n        public static final int %s_android_%s = %d;' % (
            sty, attr, new.index(attr_id)) + src[end:]
    return src


def r_fields(path):
    """(type, name) -> id of every field of an R.java."""
    fields, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
        m = re.search(r'public static (?:final )?int (\w+) ?= ?(0x[0-9a-fA-F]+|\d+);', line)
        if m and kind:
            fields[(kind, m.group(1))] = int(m.group(2), 0)
    return fields


def defined_resources(res):
    """(type, name) of every resource src/main/res defines (names as R.java spells them)."""
    found = set()
    for d in os.listdir(res):
        kind = d.split('-')[0]
        for f in os.listdir(os.path.join(res, d)):
            path = os.path.join(res, d, f)
            if kind != 'values':
                found.add((kind, f.split('.')[0]))
            if not f.endswith('.xml') or f == 'public.xml':
                continue
            txt = open(path, encoding='utf-8').read()
            found |= {('id', n) for n in re.findall(r'@\+id/(\w+)', txt)}
            if kind == 'values':
                for tag, typ, name in re.findall(r'<(\w+)(?:\s+type="(\w+)")?\s+name="([^"]+)"', txt):
                    kind2 = typ or {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                    if tag != 'item' or typ:
                        found.add((kind2, name.replace('.', '_')))
    return found


def write_public(res, rjava, linked):
    """Pins what the app defines, and what R.java names that only a library defines."""
    fields, defined = r_fields(rjava), defined_resources(res) | set(linked)
    rows = ['    <public type="%s" name="%s" id="0x%08x"/>' % (t, n.replace('_', '.') if t == 'style' else n, v)
            for (t, n), v in sorted(fields.items(), key=lambda kv: kv[1]) if (t, n) in defined]
    with open(os.path.join(res, 'values', 'public.xml'), 'w', encoding='utf-8') as fh:
        fh.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Generated by build/android.py (write-public):'
                 ' pins each resource to the id R.java gives it. -->\n<resources>\n'
                 + '\n'.join(rows) + '\n</resources>\n')


def check_ids(generated, rjava):
    linked, wanted = r_fields(generated), r_fields(rjava)
    wrong = ['%s.%s: R.java 0x%08x, linked 0x%08x' % (t, n, v, linked[(t, n)])
             for (t, n), v in wanted.items() if (t, n) in linked and linked[(t, n)] != v]
    if wrong:
        sys.exit('app resource ids differ from R.java (run build/android.py . <apk> --write-public):\n  '
                 + '\n  '.join(wrong))


def main():
    res = os.path.join(BASE, 'src', 'main', 'res')
    rjava = os.path.join(BASE, 'src', 'main', 'java', *APP_PACKAGE.split('.'), 'R.java')
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    libs = unpack(os.path.join(TARGET, 'aar-files'), os.path.join(TARGET, 'aar'), classes)
    unpack(os.path.join(TARGET, 'test-aar-files'), os.path.join(TARGET, 'test-aar'), test_classes)
    res_dirs = prepare_res(libs, os.path.join(TARGET, 'res-prep'))

    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-I', FRAMEWORK,
           '-M', os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'),
           '-S', res]
    for d, _ in res_dirs:
        cmd += ['-S', d]
    cmd += [a for lib in libs if os.path.isdir(os.path.join(lib, 'assets')) for a in ('-A', os.path.join(lib, 'assets'))]
    cmd += ['-J', gen, '--extra-packages', ':'.join(sorted({p for _, p in res_dirs})),
            '-F', os.path.join(TARGET, 'app-res.ap_')]
    if '--write-public' in sys.argv:
        write_public(res, rjava, {})
    subprocess.run(cmd, check=True)
    generated = os.path.join(gen, *APP_PACKAGE.split('.'), 'R.java')
    if '--write-public' in sys.argv:
        write_public(res, rjava, r_fields(generated))
        subprocess.run(cmd, check=True)
    # The app's R.java is the first commit's, in src/; aapt's copy (same class) is dropped.
    check_ids(generated, rjava)
    shutil.rmtree(os.path.join(gen, *APP_PACKAGE.split('.')))
    for root, _, files in os.walk(gen):
        for f in files:
            p = os.path.join(root, f)
            with open(p, encoding='utf-8') as fh:
                src = fh.read()
            with open(p, 'w', encoding='utf-8') as fh:
                fh.write(patch_r(src))


if __name__ == '__main__':
    main()
