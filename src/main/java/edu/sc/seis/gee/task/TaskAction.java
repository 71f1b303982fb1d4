/*
 * One Swing action per task: it is named by the task id, and firing it runs the task's invoke. Any
 * exception from invoke goes to GlobalExceptionHandler, tagged with the id, and does not escape to
 * the caller. The action also owns a toolbar that starts empty and that the task fills through
 * addToToolBar.
 */
package edu.sc.seis.gee.task;

import edu.sc.seis.fissuresUtil.exceptionHandler.GlobalExceptionHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * The action that runs one task; it also holds the task's own toolbar.
 */
public class TaskAction extends AbstractAction {

    public TaskAction(String id, GUITask task) {
        // The id becomes NAME: the button text in the main toolbar and the name in error messages.
        super(id);
        this.task = task;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            task.invoke();
        } catch(Exception ex) {
            GlobalExceptionHandler.handle("Problem running task " + getValue(NAME), ex);
        }
    }

    public GUITask getTask() {
        return task;
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    public void addToToolBar(JComponent component) {
        toolBar.add(component);
    }

    GUITask task;

    JToolBar toolBar = new JToolBar();
}
