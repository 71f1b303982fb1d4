package edu.sc.seis.gee.task;

import edu.sc.seis.gee.configurator.ConfigurationException;

import java.util.Map;

import javax.swing.JComponent;

/**
 * A task of the program: configured once from its params, invoked by its TaskAction, and shown
 * through its GUI.
 */
public interface GUITask {

    /**
     * Start calls this once per task, after every TaskAction exists. Params also carry gee.task.id
     * and gee.task.taskAction.
     */
    public void configure(Map params) throws ConfigurationException;

    public void invoke() throws Exception;

    public void destroy();

    public JComponent getGUI();

    public JComponent getMoreOptionsGUI();

    public boolean hasMoreOptions();
}
