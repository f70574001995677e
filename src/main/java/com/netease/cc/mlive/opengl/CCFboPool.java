/*
 * Keeps two CCVImageFBO objects and an index naming the current one, so one can be drawn into
 * while the other is read, and transpose then swaps their roles. Only the index reads and writes
 * take the lock. Init, onInputSizeChange and clear act on the FBOs directly without it.
 */
package com.netease.cc.mlive.opengl;

public class CCFboPool
{
    private CCVImageFBO[] ccFBO = new CCVImageFBO[2];
    private int curIndex = 0;
    private final Object locker = new Object();

    public CCFboPool()
    {
        ccFBO[0] = new CCVImageFBO();
        ccFBO[1] = new CCVImageFBO();
    }

    public void Init(int width, int height)
    {
        // Only the first FBO is checked, because both are always initialized together; once set
        // up, further Init calls do nothing.
        if (this.ccFBO[0].FboId() <= 0) {
            this.ccFBO[0].Init(width, height);
            this.ccFBO[1].Init(width, height);
        }
    }

    /**
     * Recreates both FBOs at the new size whatever their current state, since CCVImageFBO.Init
     * deletes the old objects first.
     */
    public void onInputSizeChange(int width, int height)
    {
        if (this.ccFBO[0] != null)
            this.ccFBO[0].Init(width, height);
        if (this.ccFBO[1] != null)
            this.ccFBO[1].Init(width, height);
    }

    public void transpose()
    {
        synchronized (this.locker) {
            this.curIndex += 1;
            this.curIndex %= 2;
        }
    }

    public CCVImageFBO getCurFBO()
    {
        synchronized (this.locker) {
            return this.ccFBO[this.curIndex];
        }
    }

    public CCVImageFBO getNextFBO()
    {
        synchronized (this.locker) {
            return this.ccFBO[((1 + this.curIndex) % 2)];
        }
    }

    /**
     * With two buffers this gives the same FBO as getNextFBO: a curIndex of 0 gives index 1, and 1
     * gives index 0.
     */
    public CCVImageFBO getPreFBO() {
        synchronized (this.locker){
            return this.ccFBO[((1 - this.curIndex) % 2)];
        }
    }

    /**
     * Afterwards both slots are null, so the getters return null.
     */
    public void clear()
    {
        this.ccFBO[0].Clear();
        this.ccFBO[0] = null;
        this.ccFBO[1].Clear();
        this.ccFBO[1] = null;
    }
}
