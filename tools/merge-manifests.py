#!/usr/bin/env python3
"""Merges the libraries' manifests into the app's, as Android's build would: the components and
permissions each library declares join the app's <application>; same-named ones share their children.
Usage: merge-manifests.py APP_MANIFEST OUT LIB_MANIFEST..."""
import sys
import xml.etree.ElementTree as ET

A = "{http://schemas.android.com/apk/res/android}"
ET.register_namespace("android", A[1:-1])
ET.register_namespace("tools", "http://schemas.android.com/tools")
app_manifest, out, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
root = ET.parse(app_manifest).getroot()
package = root.get("package")
application = root.find("application")

def key(e):
    return e.tag, e.get(A + "name")

def merge(into, children):
    known = {key(c): c for c in into}
    for child in children:
        if child.tag in ("uses-sdk", "application", "queries"):
            continue
        if key(child) in known:
            merge(known[key(child)], list(child))
        else:
            into.append(child)
            known[key(child)] = child

for lib in libs:
    text = open(lib, encoding="utf-8").read().replace("${applicationId}", package)
    lib_root = ET.fromstring(text)
    merge(root, [e for e in lib_root if e.tag.startswith("uses-permission") or e.tag == "permission"])
    lib_app = lib_root.find("application")
    if lib_app is not None:
        merge(application, list(lib_app))
ET.ElementTree(root).write(out, encoding="utf-8", xml_declaration=True)
