/*
 * Builds a widget tree from resource table rows, then measures, places, paints and hit-tests it.
 * inflate makes one widget per layout row and hangs it under the nearest shallower row, and a row
 * naming a menu table adds one button per menu row. layout runs measure bottom-up for preferred
 * sizes, then place top-down for bounds. paint and widgetAt read those bounds, so layout must run
 * again after text, visibility or size change. refresh re-evaluates conditions and reports
 * visibility changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Widget {
    /**
     * Layout table that addMenu inflates menu items from; shared by every widget and needed before
     * inflating a layout with menus.
     */
    static int rowLayouts;
    /**
     * Style row from init, matched by find and collect; -1 until init runs.
     */
    private int id = -1;
    private int type;
    private int style;
    private int layout;
    private int anchor;
    private int padding;
    private int margin;
    private int columns;
    private int fixedWidth;
    private int fixedHeight;
    private int textColor = 0xffffff;
    private int background;
    private int focusColor;
    private int highlightColor;
    private boolean highlighted;
    private boolean focusable;
    private int focusMode;
    private boolean expand;
    private boolean enabled = true;
    private boolean visible = true;
    private boolean disableOnly;
    /**
     * text, title and image are resource indices where a negative value means none.
     */
    private int text = -1;
    private int title = -1;
    private int image = -1;
    private int action;
    private int focusAction;
    private int condition;
    int target;
    int fillTable;
    int var;
    /**
     * Added to this widget's own bounds in place; in a row offsetX also pushes later siblings
     * right.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Shifts this widget's children up in place.
     */
    int scroll;
    private Rect bounds = new Rect();
    private Vector children = new Vector();
    private Widget parent;
    private Vector lines = new Vector();
    private int contentWidth;
    private int contentHeight;
    /**
     * Full size with padding and shown children, set by measure and read by the parent's place.
     */
    private int preferredWidth;
    private int preferredHeight;

    /**
     * Reads columns 0 to 14 of a style row. Only focus mode 1 makes the widget focusable here, and
     * a zero image column keeps the current image.
     */
    public void init(int table, int row) {
        int value;
        id = row;
        type = SoundResources.get(table, row, 0);
        layout = SoundResources.get(table, row, 1);
        anchor = SoundResources.get(table, row, 2);
        style = SoundResources.get(table, row, 3);
        textColor = SoundResources.get(table, row, 4);
        background = SoundResources.get(table, row, 5);
        padding = SoundResources.get(table, row, 6);
        margin = SoundResources.get(table, row, 7);
        focusMode = SoundResources.get(table, row, 8);
        focusable = focusMode == 1;
        fixedWidth = SoundResources.get(table, row, 9);
        fixedHeight = SoundResources.get(table, row, 10);
        columns = SoundResources.get(table, row, 11);
        expand = SoundResources.get(table, row, 12) != 0;
        focusColor = SoundResources.get(table, row, 13);
        if ((value = SoundResources.get(table, row, 14)) != 0) {
            image = value;
        }
    }

    // builds this widget and its children from the rows of a layout table that belong to layout id
    public void inflate(int styleTable, int layoutTable, int layoutId) {
        // Latest widget at each depth; a row at depth d joins stack[d-1], so rows must follow tree
        // order, each after its parent, with depth 0 to 7 for the eight slots.
        Widget[] stack = new Widget[8];
        int rows = SoundResources.getHeight(layoutTable);
        for (int row = 0; row < rows; row++) {
            if (SoundResources.get(layoutTable, row, 0) != layoutId) {
                continue;
            }
            int depth = SoundResources.get(layoutTable, row, 1);
            // A depth-0 row configures this widget instead of creating one.
            Widget widget = depth == 0 ? this : new Widget();
            // Style first, then the layout row, so the row can override text, image and expand.
            widget.init(styleTable, SoundResources.get(layoutTable, row, 2));
            widget.apply(layoutTable, row);
            stack[depth] = widget;
            if (depth > 0) {
                stack[depth - 1].add(widget);
            }
            int menu = SoundResources.get(layoutTable, row, 9);
            if (menu > 0) {
                widget.addMenu(styleTable, menu, SoundResources.get(layoutTable, row, 11));
            }
        }
    }

    /**
     * Copies columns 3 to 13 of a layout row. For text, image and column 13 a zero keeps the
     * style's value; in column 13 a positive value turns expand on and a negative one off.
     */
    private void apply(int table, int row) {
        int value;
        if ((value = SoundResources.get(table, row, 3)) != 0) {
            text = value;
        }
        if ((value = SoundResources.get(table, row, 4)) != 0) {
            image = value;
        }
        action = SoundResources.get(table, row, 5);
        focusAction = SoundResources.get(table, row, 6);
        condition = SoundResources.get(table, row, 7);
        target = SoundResources.get(table, row, 8);
        fillTable = SoundResources.get(table, row, 10);
        var = SoundResources.get(table, row, 12);
        if ((value = SoundResources.get(table, row, 13)) != 0) {
            expand = value > 0;
        }
        makeFocusable();
    }

    // style focus mode 0: focusable when clicking does something, 1: always, 2: never (soft keys)
    private void makeFocusable() {
        // With |= nothing here clears focusable once style mode 1 or setFocusable has set it.
        focusable |= focusMode == 0 && (action != 0 || target != 0);
    }

    // a button a row of a menu table [text, condition, target, action]; text goes where the item layout says -2
    private void addMenu(int styleTable, int menu, int itemLayout) {
        int rows = SoundResources.getHeight(menu);
        for (int row = 0; row < rows; row++) {
            Widget item = new Widget();
            item.inflate(styleTable, rowLayouts, itemLayout);
            // Only direct children are searched; without one holding -2, the item itself gets the
            // text.
            Widget slot = item.findText(-2);
            slot.text = SoundResources.get(menu, row, 0);
            item.condition = SoundResources.get(menu, row, 1);
            item.disableOnly = true;
            item.target = SoundResources.get(menu, row, 2);
            item.action = SoundResources.get(menu, row, 3);
            // Run again because target and action were set after inflate applied the item's own
            // row.
            item.makeFocusable();
            add(item);
        }
    }

    // the child showing that text, else this widget
    private Widget findText(int value) {
        for (int i = 0; i < children.size(); i++) {
            Widget child = childAt(i);
            if (child.text == value) {
                return child;
            }
        }
        return this;
    }

    public void add(Widget child) {
        child.parent = this;
        children.addElement(child);
    }

    /**
     * child keeps its parent link, so its getIndex then returns -1.
     */
    public void remove(Widget child) {
        children.removeElement(child);
    }

    public void replace(int position, Widget child) {
        child.parent = this;
        children.setElementAt(child, position);
    }

    public Widget childAt(int index) {
        return (Widget) children.elementAt(index);
    }

    public Widget getChild(int index) {
        return index < children.size() ? childAt(index) : null;
    }

    public Widget getItem(int index) {
        return childAt(index);
    }

    public Widget itemAt(int index) {
        return childAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public int getIndex() {
        return parent == null ? 0 : parent.children.indexOf(this);
    }

    public int getPosition() {
        return getIndex();
    }

    public Widget find(int widgetId) {
        return findItem(widgetId, -1);
    }

    public Widget findDeep(int widgetId) {
        return findItem(widgetId, -1);
    }

    // the first widget with that id below this one, at most depth levels down (-1: any)
    public Widget findItem(int widgetId, int depth) {
        // depth counts down each level, so -1 never reaches 0 and searches everything, while 1
        // checks direct children only. Pre-order: a child is tested before its subtree and earlier
        // children win.
        for (int i = 0; i < children.size() && depth != 0; i++) {
            Widget child = childAt(i);
            if (child.id == widgetId) {
                return child;
            }
            Widget found = child.findItem(widgetId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Writes matches below this widget into found from index count, in pre-order, and returns the
     * new count; matches beyond the array's length are dropped.
     */
    public int collect(int widgetId, Widget[] found, int count) {
        for (int i = 0; i < children.size() && count < found.length; i++) {
            Widget child = childAt(i);
            if (child.id == widgetId) {
                found[count++] = child;
            }
            count = child.collect(widgetId, found, count);
        }
        return count;
    }

    // the visible focusable widgets in reading order
    void collectFocusable(Vector found) {
        for (int i = 0; i < children.size(); i++) {
            Widget child = childAt(i);
            // A hidden widget hides its whole subtree; non-focusable containers are still
            // searched.
            if (child.isShown()) {
                if (child.focusable) {
                    found.addElement(child);
                }
                child.collectFocusable(found);
            }
        }
    }

    // the deepest clickable widget at a point
    Widget widgetAt(int x, int y) {
        // Last to first, since paint draws in list order and the topmost child wins.
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget child = childAt(i);
            if (child.isShown() && child.bounds.contains(x, y)) {
                Widget found = child.widgetAt(x, y);
                if (found != null) {
                    return found;
                }
                if (child.focusable || child.action != 0 || child.target != 0) {
                    return child;
                }
            }
        }
        return null;
    }

    // applies the conditions again; true when a widget appeared or disappeared
    boolean refresh(UiEngine engine) {
        boolean changed = false;
        // Condition 0 means the widget is not conditional.
        if (condition != 0) {
            boolean shown = engine.checkCondition(condition);
            // Menu items grey out instead of hiding, which never counts as a change.
            if (disableOnly) {
                enabled = shown;
            } else {
                changed = visible != shown;
                visible = shown;
            }
        }
        for (int i = 0; i < children.size(); i++) {
            changed |= childAt(i).refresh(engine);
        }
        return changed;
    }

    /**
     * Layout 2 puts children side by side, 1 hides the widget, other values stack them vertically.
     */
    private boolean isHorizontal() {
        return layout == 2;
    }

    // a child spanning the columns of a row goes on a line of its own below it
    private boolean spans(Widget child) {
        return isHorizontal() && child.columns > 1 && child.isShown();
    }

    /**
     * Sets preferred sizes for an available width, measuring shown children first. Example:
     * maxWidth 100 and padding 4 give inner 92; with 20 pixels of text and children 30 and 40 high
     * at margin 0, a column gets height 20+30+40+8 = 98 and width the widest part plus 8, capped
     * at 100, while a row adds the widths and takes the tallest height, 40+8 = 48.
     */
    private void measure(int maxWidth) {
        int inner = maxWidth - 2 * padding;
        if (fixedWidth > 0) {
            inner = Math.min(inner, fixedWidth - 2 * padding);
        }
        lines.removeAllElements();
        if (title >= 0) {
            lines.addElement(Texts.get(title));
        }
        if (text >= 0) {
            wrap(Texts.get(text), inner);
        }
        Font font = Texts.font(style);
        int width = 0;
        for (int i = 0; i < lines.size(); i++) {
            width = Math.max(width, font.stringWidth((String) lines.elementAt(i)));
        }
        int height = lines.size() * font.getHeight();
        if (image >= 0) {
            // Only the low ten bits of image pick the picture for sizing.
            width = Math.max(width, SoundResources.imageWidth(image & 0x3ff));
            height += SoundResources.imageHeight(image & 0x3ff);
        }
        contentWidth = width;
        contentHeight = height;
        int below = 0;
        for (int i = 0; i < children.size(); i++) {
            Widget child = childAt(i);
            if (!child.isShown()) {
                continue;
            }
            child.measure(inner - 2 * child.margin);
            int childWidth = child.preferredWidth + 2 * child.margin;
            int childHeight = child.preferredHeight + 2 * child.margin;
            if (isHorizontal() && !spans(child)) {
                width += childWidth;
                height = Math.max(height, childHeight);
            } else {
                width = Math.max(width, childWidth);
                below += childHeight;
            }
        }
        width += 2 * padding;
        height += below + 2 * padding;
        // A fixed size wins even beyond maxWidth; otherwise width is capped at maxWidth and height
        // is left uncapped, which overflow reports.
        preferredWidth = fixedWidth > 0 ? fixedWidth : Math.min(width, maxWidth);
        preferredHeight = fixedHeight > 0 ? fixedHeight : height;
    }

    /**
     * Splits value at newlines and breaks each piece at the last space that lets it fit width,
     * dropping that space; e.g. 'ab cd' where only 'ab' fits gives 'ab' then 'cd'. Without such a
     * space the cut moves back a character at a time, and if not even one character fits the piece
     * stays whole. An empty string adds one empty line, and a trailing newline adds a final empty
     * one.
     */
    private void wrap(String value, int width) {
        Font font = Texts.font(style);
        int start = 0;
        while (start <= value.length()) {
            int end = value.indexOf('\n', start);
            if (end < 0) {
                end = value.length();
            }
            int cut = end;
            while (cut > start && font.substringWidth(value, start, cut - start) > width) {
                int space = value.lastIndexOf(' ', cut - 1);
                cut = space > start ? space : cut - 1;
            }
            if (cut <= start) {
                cut = end;
            }
            lines.addElement(value.substring(start, cut));
            start = cut + 1;
            if (cut == value.length()) {
                break;
            }
        }
    }

    public void layout(Rect area, UiEngine engine) {
        measure(area.getWidth());
        place(area.left, area.top, area.getWidth(), area.getHeight());
    }

    /**
     * Sets bounds and positions shown children in two passes. The first finds the free space after
     * preferred sizes, the last shown child with expand, and the total height of spanning lines;
     * the second places each child, giving the free space to the expanding one. In a column
     * children start below the widget's own text and image, shifted up by scroll; in a row they
     * start right of it.
     */
    private void place(int x, int y, int width, int height) {
        bounds.set(x + offsetX, y + offsetY, width, height);
        int left = bounds.left + padding;
        int top = bounds.top + padding + (isHorizontal() ? 0 : contentHeight) - scroll;
        int inner = width - 2 * padding;
        int free = height - 2 * padding - (isHorizontal() ? 0 : contentHeight);
        if (isHorizontal()) {
            free = inner - contentWidth;
        }
        Widget expanding = null;
        int below = 0;
        for (int i = 0; i < children.size(); i++) {
            Widget child = childAt(i);
            if (spans(child)) {
                below += child.preferredHeight + 2 * child.margin;
            } else if (child.isShown()) {
                free -= isHorizontal() ? child.preferredWidth + 2 * child.margin + child.offsetX : child.preferredHeight + 2 * child.margin;
                if (child.expand) {
                    // Later expanding children replace earlier ones, so only the last one grows.
                    expanding = child;
                }
            }
        }
        // Row height is what the spanning lines leave; below then becomes the y of the first
        // spanning line, just under the row.
        int rowHeight = height - 2 * padding - below;
        below = top + rowHeight;
        // In a column, centres only with VCENTER set, no expanding child and spare space; e.g. 30
        // free pixels move every child down 15.
        if (expanding == null && !isHorizontal() && (anchor & Graphics.VCENTER) != 0 && free > 0) {
            top += free / 2;
        }
        int next = left + (isHorizontal() ? contentWidth : 0);
        for (int i = 0; i < children.size(); i++) {
            Widget child = childAt(i);
            if (!child.isShown()) {
                continue;
            }
            int m = child.margin;
            int childWidth = child.preferredWidth;
            int childHeight = child.preferredHeight;
            if (spans(child)) {
                child.place(left + m, below + m, inner - 2 * m, childHeight);
                below += childHeight + 2 * m;
            } else if (isHorizontal()) {
                if (child == expanding && free > 0) {
                    childWidth += free;
                }
                // Each cell is at least the row's height; a child with anchor 0 is stretched to
                // fill it, others keep their height and get an offset from Gfx.anchorY for the
                // rest.
                int cell = Math.max(childHeight + 2 * m, rowHeight);
                if (child.anchor == 0) {
                    childHeight = cell - 2 * m;
                }
                child.place(next + m, top + m + Gfx.anchorY(child.anchor, cell - 2 * m - childHeight), childWidth, childHeight);
                next += childWidth + 2 * m + child.offsetX;
            } else {
                if (child == expanding) {
                    childHeight = Math.max(0, childHeight + free);
                }
                // a child spanning both columns, stretched or expanding takes the whole width
                if (child.anchor == 0 || child.expand || child.columns > 1) {
                    childWidth = inner - 2 * m;
                }
                child.place(left + m + Gfx.anchorX(child.anchor, inner - 2 * m - childWidth), top + m, childWidth, childHeight);
                top += childHeight + 2 * m;
            }
        }
    }

    /**
     * Paints this widget, then its children in list order so later ones cover earlier ones.
     * Background, highlight and focus fills each cover the whole bounds, later fills over earlier
     * ones, and a color of 0 turns a fill off. Text lines are drawn from the top padding down,
     * with the image below them.
     */
    void paint(Gfx gfx, Widget focused) {
        if (!isShown()) {
            return;
        }
        Rect r = bounds;
        if (background != 0) {
            gfx.setColor(background);
            gfx.fillRect(r.left, r.top, r.getWidth(), r.getHeight());
        }
        if (highlighted && highlightColor != 0) {
            gfx.setColor(highlightColor);
            gfx.fillRect(r.left, r.top, r.getWidth(), r.getHeight());
        }
        if (this == focused && focusColor != 0) {
            gfx.setColor(focusColor);
            gfx.fillRect(r.left, r.top, r.getWidth(), r.getHeight());
        }
        int y = r.top + padding;
        Font font = Texts.font(style);
        // 12 is Graphics.LEFT | Graphics.RIGHT, so only the horizontal anchor bits are kept;
        // without them text is centred.
        int align = (anchor & 12) != 0 ? anchor & 12 : Graphics.HCENTER;
        // Enabled text gets its alpha byte forced opaque; disabled text always uses the same
        // opaque grey.
        gfx.setColor(enabled ? textColor | 0xff000000 : 0xff808080);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int x = r.left + padding + Gfx.anchorX(align, r.getWidth() - 2 * padding - font.stringWidth(line));
            gfx.drawString(line, x, y, style);
            y += font.getHeight();
        }
        if (image >= 0) {
            int sprite = image & 0x3ff;
            int x = r.left + padding + Gfx.anchorX(align, r.getWidth() - 2 * padding - SoundResources.imageWidth(sprite));
            // image >> 10 passes the bits above the sprite index to drawFrame; e.g. image 2053 is
            // sprite 5 with 2 above it.
            gfx.drawFrame(sprite, x, y, image >> 10);
        }
        // The clip is restored even when clipRect returns false, so siblings painted later are not
        // clipped to this widget; on false the children are skipped.
        gfx.saveClip();
        if (gfx.clipRect(r.left, r.top, r.getWidth(), r.getHeight())) {
            for (int i = 0; i < children.size(); i++) {
                childAt(i).paint(gfx, focused);
            }
        }
        gfx.restoreClip();
    }

    // how far the content reaches past the bounds
    int overflow() {
        // Based on the measured height, so meaningful only after layout.
        return preferredHeight - bounds.getHeight();
    }

    // the expanding list whose content reaches past it, or null
    Widget findOverflow() {
        if (expand && overflow() > 0) {
            return this;
        }
        for (int i = 0; i < children.size(); i++) {
            Widget found = childAt(i).findOverflow();
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Rect getBounds() {
        return bounds;
    }

    public void resetLayout() {
        fixedWidth = 0;
        fixedHeight = 0;
        scroll = 0;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getText() {
        return text;
    }

    public void setText(int text) {
        this.text = text;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    int getFocusAction() {
        return focusAction;
    }

    public void setFocusAction(int focusAction) {
        this.focusAction = focusAction;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setColor(int color) {
        highlightColor = color;
    }

    void setBackground(int color) {
        background = color;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    // hidden by its condition or by layout 1
    private boolean isShown() {
        return visible && layout != 1;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * A 0 leaves that dimension to measure.
     */
    public void setSize(int width, int height) {
        fixedWidth = width;
        fixedHeight = height;
    }
}
