package edu.sc.seis.gee;

import edu.sc.seis.fissuresUtil.xml.DataSet;
import edu.sc.seis.gee.task.TaskAction;

import java.io.File;
import java.util.HashMap;

/**
 * What the tasks share: the task actions by task id, the root dataset and the cache directory.
 */
public class CommonAccess {

    public static CommonAccess getCommonAccess() {
        return commonAccess;
    }

    public TaskAction getTaskAction(String id) {
        return (TaskAction)taskActions.get(id);
    }

    public void addTaskAction(String id, TaskAction taskAction) {
        taskActions.put(id, taskAction);
    }

    public DataSet getDataSetRoot() {
        return dataSetRoot;
    }

    public void setDataSetRoot(DataSet dataSetRoot) {
        this.dataSetRoot = dataSetRoot;
    }

    /**
     * The system property cacheDirectory, else gee-cache under java.io.tmpdir; always absolute.
     */
    public static String getCacheDirectory() {
        String defaultDirectory = System.getProperty("java.io.tmpdir") + "/gee-cache";
        // The property is read on each call, so a cacheDirectory set later, as the tests do, still
        // takes effect.
        return new File(System.getProperty("cacheDirectory", defaultDirectory)).getAbsolutePath();
    }

    HashMap taskActions = new HashMap();

    DataSet dataSetRoot;

    /**
     * Created eagerly; every caller shares this one instance.
     */
    static CommonAccess commonAccess = new CommonAccess();
}
