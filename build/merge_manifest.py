"""Merges the AARs' manifests into the app's, as Android's build does, for aapt and Robolectric.

Usage: merge_manifest.py APP_MANIFEST OUT AAR_MANIFEST...
Each library's permissions and application components are added; a component that is declared
again (same tag and android:name) gets the other declaration's children, such as meta-data.
"""
import sys
import xml.etree.ElementTree as ET

ANDROID = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', ANDROID[1:-1])
ET.register_namespace('tools', 'http://schemas.android.com/tools')

app_manifest, out, libraries = sys.argv[1], sys.argv[2], sys.argv[3:]
root = ET.parse(app_manifest).getroot()
package = root.get('package')
application = root.find('application')
permissions = {e.get(ANDROID + 'name') for e in root.findall('uses-permission')}
components = {(e.tag, e.get(ANDROID + 'name')): e for e in application}

for library in libraries:
    with open(library, encoding='utf-8') as f:
        library_root = ET.fromstring(f.read().replace('${applicationId}', package))
    for permission in library_root.findall('uses-permission'):
        if permission.get(ANDROID + 'name') not in permissions:
            permissions.add(permission.get(ANDROID + 'name'))
            root.insert(list(root).index(application), permission)
    for element in library_root.findall('application/*'):
        key = (element.tag, element.get(ANDROID + 'name'))
        if key in components:
            components[key].extend(list(element))
        else:
            components[key] = element
            application.append(element)

ET.ElementTree(root).write(out, encoding='utf-8', xml_declaration=True)
