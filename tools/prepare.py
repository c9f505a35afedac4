#!/usr/bin/env python3
"""Android build step for Maven (generate-sources).

1. Copies the sources that are built (src/main/java less tools/not-built.txt, plus stubs/java)
   into target/src-built.
2. Unpacks the classes of every AAR dependency into target/classes (test-only AARs into
   target/test-classes).
3. Links src/main/res with the AARs' resources using Debian's aapt v1 (resource rewrites it
   needs are made on copies under target/), writes R.java for both app packages and an R class
   for every library package, and writes Robolectric's test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, 'target')
if len(sys.argv) > 2 and sys.argv[1] == '--target':
    target = sys.argv[2]
    del sys.argv[1:3]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP = 'za.co.melsania.standalonestock'
EXTRA = ['za.co.melsania.genesissystems']


def copy_sources():
    out = os.path.join(target, 'src-built')
    shutil.rmtree(out, ignore_errors=True)
    skip = set()
    with open(os.path.join(base, 'tools', 'not-built.txt')) as f:
        for line in f:
            line = line.strip()
            if line and not line.startswith('#'):
                skip.add(line)
    for root in ('src/main/java', 'stubs/java'):
        top = os.path.join(base, root)
        for path in glob.glob(os.path.join(top, '**', '*.java'), recursive=True):
            rel = os.path.relpath(path, top)
            if rel in skip:
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(path, dest)


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with z.open(name) as j, zipfile.ZipFile(j) as jar:
                    for entry in jar.namelist():
                        if not entry.endswith('/') and not entry.startswith('META-INF/'):
                            jar.extract(entry, dest)


def fix_xml(path, text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr\s+)format="[^"]*"\s+(name="android:[^"]+")', r'\1\2', text)
    text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = text.replace('"android:lStar"', '"android_lStar"').replace('android:lStar=', 'app:android_lStar=')
    if '/layout' in path:
        text = re.sub(r'"@id/', '"@+id/', text)
    return text


def prepare_res(aar, dest):
    """Extracts and rewrites an AAR's res folder; returns its package or None."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        pkg = None
        if 'AndroidManifest.xml' in names:
            m = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode('utf-8', 'replace'))
            pkg = m.group(1) if m else None
        macros = {}
        for name in names:
            if name.startswith('res/values') and name.endswith('.xml'):
                for mm in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(name).decode('utf-8')):
                    macros[mm.group(1)] = mm.group(2)
        has_res = False
        for name in names:
            if not name.startswith('res/') or name.endswith('/'):
                continue
            folder = name.split('/')[1]
            v = re.search(r'-v(\d+)', folder)
            if v and int(v.group(1)) > 29:
                continue
            data = z.read(name)
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if name.endswith('.xml'):
                text = data.decode('utf-8')
                text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
                for k, val in macros.items():
                    text = text.replace('@macro/' + k, val)
                text = fix_xml(name, text)
                if 'android_lStar' in text and '<declare-styleable name="ColorStateListItem"' in text:
                    text = text.replace('<resources>', '<resources><attr name="android_lStar" format="float"/>', 1)
                data = text.encode('utf-8')
            with open(out, 'wb') as f:
                f.write(data)
            has_res = True
        rtxt = z.read('R.txt').decode('utf-8') if 'R.txt' in names else ''
    return pkg, has_res, rtxt


def read_symbols(path):
    table = {}
    with open(path) as f:
        for line in f:
            parts = line.split(' ', 3)
            if len(parts) == 4:
                table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def write_library_r(pkg, rtxt, symbols, gen):
    lines = ['package %s;' % pkg, '', 'public final class R {']
    by_type = {}
    for line in rtxt.splitlines():
        parts = line.split(' ', 3)
        if len(parts) == 4 and (parts[1], parts[2]) in symbols:
            by_type.setdefault(parts[1], []).append(parts[2])
    for t in sorted(by_type):
        lines.append('  public static final class %s {' % t)
        for name in by_type[t]:
            jtype, value = symbols[(t, name)]
            lines.append('    public static final %s %s = %s;' % (jtype, name, value))
        lines.append('  }')
    lines.append('}')
    out = os.path.join(gen, *pkg.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w') as f:
        f.write('\n'.join(lines) + '\n')


def main():
    link_only = len(sys.argv) > 1
    if not link_only:
        copy_sources()
    aars = sorted(glob.glob(os.path.join(target, 'aars', '*.aar')))
    main_names = {os.path.basename(a) for a in aars}
    stamp = os.path.join(target, 'aars.stamp')
    listing = '\n'.join(os.path.basename(a) for a in aars)
    resdirs, libs = [], []
    fresh = not link_only and not (os.path.exists(stamp) and open(stamp).read() == listing)
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(target, 'aar-res', name)
        if fresh:
            unpack_classes(aar, os.path.join(target, 'classes'))
            shutil.rmtree(dest, ignore_errors=True)
            pkg, has_res, rtxt = prepare_res(aar, dest)
            with open(os.path.join(target, 'aar-res', name + '.pkg'), 'w') as f:
                f.write((pkg or '') + '\n' + rtxt)
        with open(os.path.join(target, 'aar-res', name + '.pkg')) as f:
            pkg, _, rtxt = f.read().partition('\n')
        if os.path.isdir(os.path.join(dest, 'res')):
            resdirs.append(os.path.join(dest, 'res'))
        if pkg and rtxt.strip():
            libs.append((pkg, rtxt))
    for aar in [] if link_only else sorted(glob.glob(os.path.join(target, 'test-aars', '*.aar'))):
        if os.path.basename(aar) not in main_names:
            unpack_classes(aar, os.path.join(target, 'test-classes'))
    if not link_only:
        with open(stamp, 'w') as f:
            f.write(listing)

    out = sys.argv[1] if link_only else target
    gen = os.path.join(out, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
           '-M', os.path.join(base, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(base, 'src/main/res')]
    for d in resdirs:
        cmd += ['-S', d]
    assets = os.path.join(base, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK, '-J', gen, '-F', os.path.join(out, 'resources.ap_'),
            '--output-text-symbols', out, '--extra-packages', ':'.join(EXTRA)]
    subprocess.run(cmd, check=True)
    symbols = read_symbols(os.path.join(out, 'R.txt'))
    done = {APP} | set(EXTRA)
    for pkg, rtxt in libs:
        if pkg not in done:
            done.add(pkg)
            write_library_r(pkg, rtxt, symbols, gen)

    if link_only:
        return 0
    cfg = os.path.join(target, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    with open(cfg, 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(base, 'src/main/AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % APP)


if __name__ == '__main__':
    sys.exit(main())
