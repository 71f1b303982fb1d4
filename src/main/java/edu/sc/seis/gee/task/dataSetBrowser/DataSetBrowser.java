/*
 * Builds a JTree that mirrors the CommonAccess root dataset when it is constructed, so the root
 * must already be set; a later setDataSetRoot does not rebuild the tree. Dataset nodes carry their
 * DataSet, and parameter nodes carry their name as a String and are leaves. Each change to the
 * selection of a parameter node becomes a ParameterSelectionEvent, sent to the listeners in the
 * order they were added. getSelectedDataSets reads the dataset nodes of the current selection.
 * configure, invoke and destroy do nothing.
 */
package edu.sc.seis.gee.task.dataSetBrowser;

import edu.sc.seis.fissuresUtil.xml.DataSet;
import edu.sc.seis.gee.CommonAccess;
import edu.sc.seis.gee.task.GUITask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * Shows the root dataset as a tree: a node for each dataset, with its child datasets and its
 * parameters under it. Selecting parameters tells the ParameterSelectedListeners.
 */
public class DataSetBrowser implements GUITask {

    public DataSetBrowser() {
        tree = new JTree(makeNode(CommonAccess.getCommonAccess().getDataSetRoot()));
        tree.addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {
                // getPaths holds both added and removed paths. Moving the selection from "map" to
                // "report" sends one event for map with selected false and one for report with
                // selected true.
                TreePath[] paths = e.getPaths();
                for(int i = 0; i < paths.length; i++) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)paths[i].getLastPathComponent();
                    // A String user object marks a parameter node; makeNode only puts those
                    // directly under a dataset node, so the parent's user object is that DataSet.
                    if(node.getUserObject() instanceof String) {
                        DataSet dataSet = (DataSet)((DefaultMutableTreeNode)node.getParent()).getUserObject();
                        fireParameterSelected(new ParameterSelectionEvent(dataSet,
                                                                          (String)node.getUserObject(),
                                                                          e.isAddedPath(i)));
                    }
                }
            }
        });
        scrollPane = new JScrollPane(tree);
    }

    /**
     * Recursive: each node gets its child datasets first and then its parameters, each in the
     * order the dataset returns them. A root with child "event" and parameter "map" gets the
     * children [event, map]. The false makes parameter nodes unable to hold children.
     */
    static DefaultMutableTreeNode makeNode(DataSet dataSet) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(dataSet);
        String[] names = dataSet.getDataSetNames();
        for(int i = 0; i < names.length; i++) {
            node.add(makeNode(dataSet.getDataSet(names[i])));
        }
        names = dataSet.getParameterNames();
        for(int i = 0; i < names.length; i++) {
            node.add(new DefaultMutableTreeNode(names[i], false));
        }
        return node;
    }

    /**
     * Listeners run one after another on the thread that changed the selection, so a slow listener
     * delays the tree.
     */
    void fireParameterSelected(ParameterSelectionEvent event) {
        logger.debug("parameter " + event.getName() + " selected=" + event.isSelected());
        Iterator it = listeners.iterator();
        while(it.hasNext()) {
            ((ParameterSelectedListener)it.next()).parameterSelected(event);
        }
    }

    public void addParameterSelectedListener(ParameterSelectedListener listener) {
        listeners.add(listener);
    }

    /**
     * The datasets whose nodes are selected; an empty array when there are none.
     */
    public DataSet[] getSelectedDataSets() {
        ArrayList selected = new ArrayList();
        // getSelectionPaths gives null when nothing is selected, which the loop condition covers;
        // parameter nodes in the selection are skipped.
        TreePath[] paths = tree.getSelectionPaths();
        for(int i = 0; paths != null && i < paths.length; i++) {
            Object userObject = ((DefaultMutableTreeNode)paths[i].getLastPathComponent()).getUserObject();
            if(userObject instanceof DataSet) {
                selected.add(userObject);
            }
        }
        return (DataSet[])selected.toArray(new DataSet[0]);
    }

    /**
     * The browser takes no params; even gee.task.id and gee.task.taskAction from Start are
     * ignored.
     */
    public void configure(Map params) {}

    public void invoke() {}

    public void destroy() {}

    public JComponent getGUI() {
        return scrollPane;
    }

    public JComponent getMoreOptionsGUI() {
        return null;
    }

    public boolean hasMoreOptions() {
        return false;
    }

    JTree tree;

    JScrollPane scrollPane;

    ArrayList listeners = new ArrayList();

    static Logger logger = Logger.getLogger(DataSetBrowser.class);
}
