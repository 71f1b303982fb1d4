package edu.sc.seis.gee;

import javax.swing.JFrame;

/**
 * Knows the main window, the parent of the tasks' dialogs.
 */
public class FrameManager {

    public static FrameManager getManager() {
        return manager;
    }

    public JFrame getCurrentFrame() {
        return currentFrame;
    }

    public void setCurrentFrame(JFrame currentFrame) {
        this.currentFrame = currentFrame;
    }

    /**
     * Null until Start.start has built the main window.
     */
    JFrame currentFrame;

    static FrameManager manager = new FrameManager();
}
