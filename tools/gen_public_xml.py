#!/usr/bin/env python3
"""Write src/main/res/values/public.xml and ids.xml: every resource that src/main/res defines and
that the committed R classes name keeps the committed id. The build runs this before aapt.

usage: gen_public_xml.py RES_DIR R.java [R.java ...]
"""
import os
import re
import sys

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "bool": "bool",
              "integer": "integer", "array": "array", "string-array": "array", "integer-array": "array",
              "plurals": "plurals", "attr": "attr"}


def entries(path):
    cur = None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)\s*\{", line)
        if m and m.group(1) != "R":
            cur = m.group(1)
            continue
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;", line)
        if m:
            yield cur, m.group(1), int(m.group(2), 0)


def defined(res):
    found = set()
    for d in os.listdir(res):
        typ = d.split("-")[0]
        for f in os.listdir(os.path.join(res, d)):
            if typ != "values":
                found.add((typ, f.split(".")[0]))
            elif f not in ("public.xml", "ids.xml"):
                text = open(os.path.join(res, d, f), encoding="utf-8").read()
                for tag, name in re.findall(r'<([\w-]+)\s[^>]*?name="([^"]+)"', text):
                    if tag in VALUE_TAGS:
                        found.add((VALUE_TAGS[tag], name.replace(".", "_")))
                for typ2, name in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
                    found.add((typ2, name))
    return found


def main(res, *r_files):
    seen = {}
    for f in r_files:
        for typ, name, value in entries(f):
            old = seen.setdefault((typ, name), value)
            if old != value:
                sys.exit("%s/%s has two ids: 0x%08x and 0x%08x" % (typ, name, old, value))
    have = defined(res)
    rows = sorted(((k, v) for k, v in seen.items() if k[0] == "id" or k in have), key=lambda kv: kv[1])
    values = os.path.join(res, "values")
    os.makedirs(values, exist_ok=True)
    write(os.path.join(values, "public.xml"),
          '<?xml version="1.0" encoding="utf-8"?>\n<!-- written by tools/gen_public_xml.py from the committed R classes -->\n<resources>\n'
          + "".join('    <public type="%s" name="%s" id="0x%08x"/>\n' % (t, n, v) for (t, n), v in rows) + "</resources>\n")
    write(os.path.join(values, "ids.xml"), '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
          + "".join('    <item type="id" name="%s"/>\n' % n for (t, n), v in rows if t == "id") + "</resources>\n")


def write(path, text):
    if not os.path.exists(path) or open(path, encoding="utf-8").read() != text:
        with open(path, "w", encoding="utf-8") as out:
            out.write(text)


if __name__ == "__main__":
    main(*sys.argv[1:])
