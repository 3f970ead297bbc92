#!/usr/bin/env python3
"""A small manifest merger for the Robolectric build: merge-manifest.py APP_ID OUT MAIN AAR_MANIFEST...
Writes MAIN with each library manifest's permissions and <application> entries added, as an app's
build would merge them (Firebase finds its components through the merged ComponentDiscoveryService).
${applicationId} becomes APP_ID; an entry already present by name gets the new children it lacks;
tools: attributes are dropped and tools:node="remove" entries skipped."""
import sys
import xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
T = '{http://schemas.android.com/tools}'
ET.register_namespace('android', A[1:-1])
ET.register_namespace('tools', T[1:-1])


def load(path, app_id):
    return ET.fromstring(open(path, encoding='utf-8').read().replace('${applicationId}', app_id))


def key(e):
    return (e.tag, e.get(A + 'name'))


def strip_tools(e):
    for k in [k for k in e.attrib if k.startswith(T)]:
        del e.attrib[k]
    for c in e:
        strip_tools(c)


def merge_into(parent, child, at=None):
    if child.get(T + 'node') == 'remove':
        return
    same = [e for e in parent if child.get(A + 'name') and key(e) == key(child)]
    if not same:
        parent.insert(len(parent) if at is None else list(parent).index(at), child)
        return
    have = {ET.tostring(e) for e in same[0]}
    for c in child:
        if ET.tostring(c) not in have:
            same[0].append(c)


def main(app_id, out, main_path, libs):
    root = load(main_path, app_id)
    app = root.find('application')
    for path in libs:
        lib = load(path, app_id)
        for e in lib:
            if e.tag in ('uses-permission', 'permission'):
                merge_into(root, e, app)
        lib_app = lib.find('application')
        if lib_app is not None:
            for k, v in lib_app.attrib.items():
                app.attrib.setdefault(k, v)
            for e in lib_app:
                merge_into(app, e)
    strip_tools(root)
    ET.ElementTree(root).write(out, encoding='utf-8', xml_declaration=True)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2], sys.argv[3], sys.argv[4:])
