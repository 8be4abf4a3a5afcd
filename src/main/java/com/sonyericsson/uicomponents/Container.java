/*
 * A node of a scene drawn on a Canvas: it sits at its parent's position plus its own and holds
 * children that sit relative to it. A hidden node is not drawn, nor are its children. With child
 * ordering considered, children are drawn from the lowest order to the highest, so the highest
 * lies on top; otherwise in the order they were added.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Container {

    private static final Comparator<Container> ORDER = new Comparator<Container>() {
        @Override
        public int compare(Container c1, Container c2) {
            return Float.compare(c1.mOrder, c2.mOrder);
        }
    };

    private final ArrayList<Container> mChildren = new ArrayList<Container>();

    /**
     * The children in drawing order, sorted again on every draw.
     */
    private final ArrayList<Container> mDrawOrder = new ArrayList<Container>();

    private final float mWidth, mHeight;

    protected float mX, mY;

    protected float mOrder;

    protected boolean mVisible = true;

    private boolean mChildOrderingConsidered;

    public Container() {
        this(0, 0);
    }

    public Container(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    public void setOrder(float order) {
        mOrder = order;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void addChild(Container child) {
        mChildren.add(child);
    }

    public Container getChild(int index) {
        return mChildren.get(index);
    }

    public int getNbrChildren() {
        return mChildren.size();
    }

    public void clearAllDescendants() {
        for (Container child : mChildren) {
            child.clearAllDescendants();
        }
        mChildren.clear();
    }

    public void setChildOrderingConsidered(boolean considered) {
        mChildOrderingConsidered = considered;
    }

    public void draw(Canvas canvas) {
        draw(canvas, 0, 0);
    }

    /**
     * @param x The parent's x position on the canvas.
     * @param y The parent's y position on the canvas.
     */
    protected void draw(Canvas canvas, float x, float y) {
        if (mVisible) {
            x += mX;
            y += mY;
            onDraw(canvas, x - 0.5f * getWidth(), y - 0.5f * getHeight());
            mDrawOrder.clear();
            mDrawOrder.addAll(mChildren);
            if (mChildOrderingConsidered) {
                Collections.sort(mDrawOrder, ORDER);
            }
            for (Container child : mDrawOrder) {
                child.draw(canvas, x, y);
            }
        }
    }

    /**
     * Draws this node itself; a plain container draws nothing.
     *
     * @param x The left edge on the canvas.
     * @param y The top edge on the canvas.
     */
    public void onDraw(Canvas canvas, float x, float y) {
    }
}
