package com.torrator.android.dyscan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Represents a group of {@link OcrWord}s joined into one text with a common bounding box.
 */
final class TextGroup {
    /**
     * Orders groups by their bounding boxes' own compareTo.
     */
    public static final Comparator<TextGroup> ORDER_BY_POSITION = (a, b) -> a.bounds.compareTo(b.bounds);

    /**
     * Despite the name, this compares the left edge of each group's box.
     */
    public static final Comparator<TextGroup> ORDER_BY_Y = (a, b) -> Float.compare(a.bounds.left, b.bounds.left);

    /**
     * Constructs a sequence of {@link OcrWord} into a "text group".
     *
     * <p>The bounding box expands to fit the character boxes of each {@link OcrWord}.</p>
     *
     * @param words the collection of {@link OcrWord} to build the group.
     */
    TextGroup(ArrayList<OcrWord> words) {
        // Starts from inverted extremes in 0..1 coordinates so the first word sets every edge.
        // With no words the box stays inverted (left 1, right 0).
        float top = 1.0f, bottom = 0.0f, left = 1.0f, right = 0.0f;
        for (OcrWord l : words) {
            if (l.box.top < top) {
                top = l.box.top;
            }
            if (l.box.bottom > bottom) {
                bottom = l.box.bottom;
            }
            if (l.box.left < left) {
                left = l.box.left;
            }
            if (l.box.right > right) {
                right = l.box.right;
            }
        }
        bounds = new BoundingBox(left, top, right, bottom);
        // Sorts the caller's list in place. The bounds above do not depend on order, but text and
        // boxes below must follow it.
        Collections.sort(words, OcrWord.ORDER_BY_POSITION);
        boxes = new ArrayList<>();
        String text = "";
        // Text and boxes are appended in the same sorted order, so their positions stay aligned.
        for (OcrWord w : words) {
            // Words are joined without separators.
            text = text.concat(w.text);
            boxes.add(w.box);
        }
        this.text = text;
    }

    /**
     * Bounding box of the whole group.
     */
    BoundingBox bounds;

    /**
     * All bounding boxes associated with the group's text.
     *
     * <p>This is a flat list of bounding boxes matching all characters of {@link #text}.</p>
     */
    ArrayList<BoundingBox> boxes;

    /**
     * The textual information of the group (without separators).
     */
    String text;
}
