/*
 * Draws a square grid of circle drawables and turns a single touch gesture into an ordered list of
 * distinct cells. A touch down clears the previous pattern and error, each move adds the cell
 * under the finger when it is close enough to a circle's centre, and lifting reports a copy of the
 * list to the listener. Drawing uses the same cell geometry as touch handling, so what is hit is
 * what is shown; the error state only changes the path colour. Cells come from a shared pool, so
 * list comparisons work without an equals override.
 */
package com.jalriza.applocker.locker.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A size x size grid of circles; dragging a finger across it selects cells, and lifting it
 * reports the selected cells in order. In stealth mode nothing of the drawn pattern is shown.
 */
public class PatternView extends View {

    /**
     * One grid position. of() returns one shared instance per position, so lists of cells compare
     * with equals.
     */
    public static final class Cell {
        private static final Map<Integer, Cell> CELLS = new HashMap<>();
        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static synchronized Cell of(int row, int column) {
            // The key stays unique for each row and column pair while column is below 1000.
            Integer key = row * 1000 + column;
            Cell cell = CELLS.get(key);
            if (cell == null) {
                cell = new Cell(row, column);
                CELLS.put(key, cell);
            }
            return cell;
        }
    }

    public interface OnPatternListener {
        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Holds the current gesture's cells in the order they were selected, without duplicates.
     */
    private final List<Cell> pattern = new ArrayList<>();
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private Drawable circle;
    /**
     * Starts at 3 until setSize is called.
     */
    private int size = 3;
    private boolean stealth;
    private boolean error;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The width is in pixels and applies to both the connecting lines and the selection halos.
        pathPaint.setStrokeWidth(12);
    }

    public void setSize(int size) {
        this.size = size;
        // Cleared because cells of the old size may not fit the new grid.
        clear();
    }

    public void setCircleDrawable(int drawableRes) {
        circle = getContext().getDrawable(drawableRes);
        invalidate();
    }

    public void setStealth(boolean stealth) {
        this.stealth = stealth;
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /** Shows the drawn pattern as wrong until the next clear or touch. */
    public void showError() {
        error = true;
        invalidate();
    }

    public void clear() {
        pattern.clear();
        error = false;
        invalidate();
    }

    private float cellWidth() {
        return getWidth() / (float) size;
    }

    private float cellHeight() {
        return getHeight() / (float) size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = cellWidth();
        float h = cellHeight();
        // The radius is a quarter of the smaller cell side: in a 600 x 600 view with size 3 the
        // cells are 200 pixels, the radius is 50 and the centres sit at 100, 300 and 500.
        int radius = (int) (Math.min(w, h) / 4);
        pathPaint.setColor(error ? Color.RED : Color.WHITE);
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                int cx = (int) ((column + 0.5f) * w);
                int cy = (int) ((row + 0.5f) * h);
                // Stealth hides which cells are selected, though the circles are still drawn.
                boolean selected = !stealth && pattern.contains(Cell.of(row, column));
                if (selected) {
                    canvas.drawCircle(cx, cy, radius * 1.5f, pathPaint);
                }
                if (circle != null) {
                    circle.setBounds(cx - radius, cy - radius, cx + radius, cy + radius);
                    circle.draw(canvas);
                }
            }
        }
        // Lines join consecutive cells centre to centre, in the order they were selected.
        if (!stealth) {
            for (int i = 1; i < pattern.size(); i++) {
                Cell a = pattern.get(i - 1);
                Cell b = pattern.get(i);
                canvas.drawLine((a.column + 0.5f) * w, (a.row + 0.5f) * h,
                        (b.column + 0.5f) * w, (b.row + 0.5f) * h, pathPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clearing on touch down also removes any error shown from the previous attempt.
                clear();
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                // The listener gets a copy, so a later clear does not empty the list it holds; a
                // gesture that hit no cell reports nothing.
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                return true;
            default:
                // Returning true for down, move and up keeps the rest of the gesture coming to
                // this view.
                return super.onTouchEvent(event);
        }
    }

    /**
     * Selects the cell whose circle centre lies within a third of a cell of the touch, once.
     */
    private void addCellAt(float x, float y) {
        float w = cellWidth();
        float h = cellHeight();
        // Integer division picks the cell under the touch; touches outside the view give an index
        // out of range and are ignored.
        int column = (int) (x / w);
        int row = (int) (y / h);
        if (row < 0 || column < 0 || row >= size || column >= size) {
            return;
        }
        float dx = x - (column + 0.5f) * w;
        float dy = y - (row + 0.5f) * h;
        Cell cell = Cell.of(row, column);
        // The squared distance is compared with w*h/9: in a 200 x 200 cell, a touch 30 and 20
        // pixels from the centre gives 1300, under about 4444, and is selected, while one 80 and
        // 80 pixels off gives 12800 and is not.
        if (dx * dx + dy * dy <= (w * h) / 9 && !pattern.contains(cell)) {
            pattern.add(cell);
            invalidate();
        }
    }
}
