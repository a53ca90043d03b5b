package com.torrator.android.dyscan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A group of "lines" of text ({@link TextGroup} instances).
 */
final class LineSet {
    /**
     * @param lines      {@link #lines}
     * @param vertical   {@link #vertical}
     */
    LineSet(ArrayList<TextGroup> lines, Boolean vertical) {
        this.lines = lines;
        this.vertical = vertical;
        this.texts = new ArrayList<>();

        // Inverted starting extremes, as in TextGroup. An empty list leaves left 1, right 0, top
        // 1, bottom 0.
        float top = 1.0f, bottom = 0.0f, left = 1.0f, right = 0.0f;
        for (TextGroup l : lines) {
            if (l.bounds.top < top) {
                top = l.bounds.top;
            }
            if (l.bounds.bottom > bottom) {
                bottom = l.bounds.bottom;
            }
            if (l.bounds.left < left) {
                left = l.bounds.left;
            }
            if (l.bounds.right > right) {
                right = l.bounds.right;
            }
        }
        bounds = new BoundingBox(left, top, right, bottom);

        // Sorts the caller's list in place. A null vertical throws here on unboxing.
        Collections.sort(lines, vertical ? TextGroup.ORDER_BY_Y : TextGroup.ORDER_BY_POSITION);

        // Texts and boxes are filled in this sorted order, so boxes line up with texts read in
        // sequence.
        int ctr = 0;
        int boxCount = 0;
        for (TextGroup l : lines) {
            texts.add(l.text);
            // The array is sized by character count, so each group must hold exactly one box per
            // character of its text. More boxes overflow the array at the copy below; fewer leave
            // null slots at the end.
            boxCount += l.text.length();
        }
        boxes = new BoundingBox[boxCount];
        Iterator<TextGroup> iterator = lines.iterator();
        while (iterator.hasNext()) {
            for (BoundingBox box : iterator.next().boxes) {
                boxes[ctr++] = box;
            }
        }
    }

    List<TextGroup> lines;

    /**
     * Whether the {@link TextGroup} instances are organized vertically.
     */
    boolean vertical;

    /**
     * Bounding box of the whole line group.
     */
    BoundingBox bounds;

    /**
     * The textual information of each {@link TextGroup line} in the group.
     */
    ArrayList<String> texts;

    /**
     * All bounding boxes associated with line text.
     *
     * <p>This is a flat list of bounding boxes matching all characters of {@link #texts}.</p>
     */
    BoundingBox[] boxes;
}
