/*
 * Loads the root dataset and a properties file, builds one TaskAction per listed task id,
 * configures each task and lays out the main window. Every TaskAction is stored in the
 * CommonAccess singleton before any task's configure runs, so a task can look up another task's
 * action by id while it is configured. The dataset root is stored before any task is built, and
 * the finished frame is stored in FrameManager. main turns a wrong argument count or a
 * ConfigurationException into exit status 1; start itself throws.
 */
package edu.sc.seis.gee;

import edu.sc.seis.fissuresUtil.xml.DataSet;
import edu.sc.seis.gee.configurator.ConfigurationException;
import edu.sc.seis.gee.task.GUITask;
import edu.sc.seis.gee.task.TaskAction;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Starts the program: java -jar gee.jar CONFIG DATASET. CONFIG is a properties file whose
 * "tasks" lists the task ids, "ID.class" names each task's GUITask class and every other
 * "ID.KEY" becomes the task's param KEY; DATASET is the root dataset's XML.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        if(args.length != 2) {
            System.err.println("usage: java -jar gee.jar CONFIG DATASET");
            System.exit(1);
        }
        // Only a ConfigurationException becomes a message and exit status 1; any other exception,
        // such as an unreadable file or an unknown class name, leaves main as thrown.
        try {
            start(args[0], args[1]);
        } catch(ConfigurationException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Loads the dataset and the tasks, registers every TaskAction before any task is configured,
     * configures the tasks in order and opens the main window.
     */
    public static JFrame start(String configFile, String dataSetFile) throws Exception {
        // This must come before the tasks are instantiated, because DataSetBrowser's constructor
        // reads the root to build its tree.
        CommonAccess.getCommonAccess().setDataSetRoot(DataSet.load(new File(dataSetFile)));
        Properties config = new Properties();
        FileInputStream in = new FileInputStream(configFile);
        config.load(in);
        in.close();
        // Ids may be separated by commas, whitespace or both, so "browser, viewer" gives
        // {"browser", "viewer"}.
        String[] ids = config.getProperty("tasks").trim().split("[\\s,]+");
        TaskAction[] taskActions = new TaskAction[ids.length];
        for(int i = 0; i < ids.length; i++) {
            // The named class is built through its no-argument constructor and must implement
            // GUITask, or the cast fails.
            GUITask task = (GUITask)Class.forName(config.getProperty(ids[i] + ".class"))
                    .newInstance();
            taskActions[i] = new TaskAction(ids[i], task);
            CommonAccess.getCommonAccess().addTaskAction(ids[i], taskActions[i]);
        }
        // A second pass, run once every action is registered, so each configure can reach all the
        // others.
        for(int i = 0; i < ids.length; i++) {
            Map params = new HashMap();
            Iterator it = config.keySet().iterator();
            while(it.hasNext()) {
                String key = (String)it.next();
                // A key belongs to a task when it starts with the id and a dot; for example,
                // "viewer.image_url_map=map.png" reaches the viewer as param "image_url_map".
                if(key.startsWith(ids[i] + ".") && !key.equals(ids[i] + ".class")) {
                    params.put(key.substring(ids[i].length() + 1), config.getProperty(key));
                }
            }
            // These two are put last, so they replace any configured "ID.gee.task.id" or
            // "ID.gee.task.taskAction".
            params.put("gee.task.id", ids[i]);
            params.put("gee.task.taskAction", taskActions[i]);
            // Tasks are configured in the listed order; a ConfigurationException stops start
            // before any window exists.
            taskActions[i].getTask().configure(params);
        }
        JFrame frame = new JFrame("Image Viewer");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JToolBar toolBar = new JToolBar();
        // One row with one cell per task, so the tasks sit side by side; each cell holds that
        // task's own toolbar above its GUI.
        JPanel tasksPanel = new JPanel(new GridLayout(1, ids.length));
        for(int i = 0; i < ids.length; i++) {
            // The main toolbar gets one button per task, labelled with its id, which calls invoke.
            toolBar.add(taskActions[i]);
            JPanel taskPanel = new JPanel(new BorderLayout());
            taskPanel.add(taskActions[i].getToolBar(), BorderLayout.NORTH);
            taskPanel.add(taskActions[i].getTask().getGUI(), BorderLayout.CENTER);
            tasksPanel.add(taskPanel);
        }
        frame.getContentPane().add(toolBar, BorderLayout.NORTH);
        frame.getContentPane().add(tasksPanel, BorderLayout.CENTER);
        FrameManager.getManager().setCurrentFrame(frame);
        frame.setSize(1000, 600);
        frame.setVisible(true);
        return frame;
    }
}
