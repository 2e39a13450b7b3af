# Run by android-prep.sh after aapt: give every generated R its ColorStateListItem_android_lStar (android.R.attr.lStar, 0x01010647 on SDK 35),
# which aapt1 cannot know (framework-res API 29). The id goes into the styleable array in sorted position.
import re, sys, pathlib
LSTAR = 0x01010647
for path in pathlib.Path(sys.argv[1]).rglob('R.java'):
    src = path.read_text()
    m = re.search(r'public static final int\[\] ColorStateListItem = \{([^}]*)\};', src)
    if not m or 'ColorStateListItem_android_lStar' in src:
        continue
    ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(1))]
    pos = sum(1 for i in ids if i < LSTAR)
    ids.insert(pos, LSTAR)
    src = src[:m.start(1)] + ' ' + ', '.join('0x%08x' % i for i in ids) + ' ' + src[m.end(1):]
    def shift(mm):
        idx = int(mm.group(2))
        return '%s%d;' % (mm.group(1), idx + 1 if idx >= pos else idx)
    src = re.sub(r'(public static final int ColorStateListItem_\w+ = )(\d+);', shift, src)
    src = src.replace('public static final int[] ColorStateListItem = {',
                      'public static final int ColorStateListItem_android_lStar = %d;\n        public static final int[] ColorStateListItem = {' % pos, 1)
    path.write_text(src)
